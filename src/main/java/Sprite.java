/*
 * Holds one pooled game object and drives it frame by frame. init() reads the image, hit radius
 * and hit points from a 5-byte record in spriteData, then sets flag bits, a velocity and, for some
 * types, a movement action or a weapon. update() applies the 16.16 fixed-point velocity, advances
 * animation, runs the movement routine chosen by action once wait reaches zero, and runs the
 * attack chosen by weapon once cooldown reaches zero; it returns false when one of its removal
 * conditions is met. Movement routines steer by setting angle and calling setVelocity, attack
 * routines create shots through spawnChild, and the boss routines share the static dx, dy,
 * targetX, targetY and finished fields across all instances. draw() first fills the shared static
 * screen coordinates through updateScreen() and centerOffset().
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
    /**
     * Camera position in whole pixels, subtracted in updateScreen only for objects with flag bit
     * 8.
     */
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    /**
     * Index handed to TileMap for drawing, sizing and frame counts; a value of -1 from spriteData
     * makes update skip motion and animation and makes draw return at once.
     */
    private short imageId;
    /**
     * Counts down once per update while flag 256 is set; when it reaches zero the frame advances
     * and it is reloaded from frameDelay. Kind 5 uses it as a lifetime counter instead.
     */
    public short frameTimer;
    public short frameDelay;
    /**
     * The raw type passed to init, stored before the per-world remap; update checks it for kind 5.
     */
    public byte kind;
    /**
     * Frame that animation jumps back to after frameCount; for kind 5 it is instead a countdown
     * that toggles visibility.
     */
    public byte phase;
    /**
     * Index of the last animation frame rather than a count, since init stores TileMap.frameCount
     * minus one.
     */
    public byte frameCount;
    public short hitPoints;
    public byte drop;

    private byte frame;

    /**
     * With flag bit 8 these are 16.16 fixed point, because updateScreen shifts them right by 16 to
     * get pixels; for example 15728640 is 240 << 16.
     */
    public int posX;
    public int posY;
    /**
     * Bit field read in this class: 1 draws the tile, 8 converts from fixed point with the camera,
     * 16 is passed to drawTile, 32 centers the tile, 64 removes the object outside a margin, 128
     * removes it below the bottom, 256 animates, 512 removes it at the end of the animation, and
     * 1024 overlays tile 17.
     */
    public int flags;
    /**
     * Added to the position at the start of each update when imageId is not -1; setVelocity and
     * burst also use these fields as scratch.
     */
    public int velX;
    public int velY;
    public int hitRadius;
    /**
     * Selects the movement routine in update; 0 means none, and 7, 8 and 18 only hand out a weapon
     * and then clear themselves.
     */
    public byte action;
    /**
     * Step within the current movement routine; 0 runs the routine's setup on its first call, and
     * the boss routines treat 99 as a dying sequence.
     */
    public byte state;
    /**
     * update calls the movement routine only while this is 0 and otherwise decrements it, so a
     * value of 14 skips the routine for 14 updates.
     */
    public byte wait;
    /**
     * Direction in 256 steps per turn, kept in range by masking with 0xff; several routines use it
     * as a frame counter instead.
     */
    public short angle;
    /**
     * Attack routine chosen in update; 0 means the object never fires.
     */
    public byte weapon;
    /**
     * 0 means arm (pick a cooldown) and 1 means fire; bossAttackSequence uses stages 0 to 5.
     */
    public byte attackState;
    /**
     * Updates left before the attack routine runs again; update only decrements it while the
     * object is inside the firing box.
     */
    public int cooldown;
    /**
     * Volley or step counter used within a single attack.
     */
    public int counter;
    /**
     * Five bytes per data kind; init reads bytes 0, 1 and 3 of a record.
     */
    public static byte[] spriteData;
    /**
     * Shared results of updateScreen and centerOffset, overwritten by every object's draw; renderX
     * and renderY keep the uncentered values.
     */
    public static int screenX;
    public static int screenY;
    public static int renderX;
    public static int renderY;

    /**
     * Must run before any init, because init indexes spriteData.
     */
    public static void loadSpriteData() {
        spriteData = GameMain.loadBytes("od");
    }

    public void setVelocity(int angle, int speed) {
        //essentialy we're calculating magnitude here, and sin and cos of different qantized angles
        velX = (GameMain.sinTable[angle & 0xff] << 1) * speed;
        // The +64 reads the table a quarter turn ahead for the second axis; precedence makes this
        // (angle + 64) & 0xff, so a negative angle such as -16 reads entries 240 and 48.
        velY = (GameMain.sinTable[angle + 64 & 0xff] << 1) * speed;
    }

    /**
     * Precedence makes this ((n + 15) >> 5) + 4, masked to 0..7; for example n=0 gives frame 4,
     * n=64 gives 79>>5=2 and then 6, n=128 gives 8&7=0, and n=192 gives 10&7=2.
     */
    public void setFrameForAngle(int n) {
        setFrame((n + 15 >> 5) + 4 & 7);
    }

    /**
     * Starts at angle 0 after a 14-update pause, turns by +4 until angle 64, then keeps that
     * velocity and ends the object once posX passes 240 << 16.
     */
    public boolean moveArcRight() {
        int speed = 5;
        switch (state) {
            case 0:
                setFrame(4);
                wait = 14;
                state++;
                angle = 0;
                setVelocity(angle, speed);
                break;
            case 1:
                // Turning by 4 reaches 64 after 16 calls, and the velocity and frame are refreshed
                // at each step.
                angle += 4;
                angle &= 0xff;
                if (angle == 64) {
                    state++;
                }
                setVelocity(angle, speed);
                setFrameForAngle(angle);
                break;
            case 2:
                // Velocity is left as last set; wait 10 means this check runs only on every
                // eleventh update.
                if (posX > 15728640) {
                    return false;
                }
                wait = 10;
                break;
        }
        return true;
    }

    /**
     * Mirror of moveArcRight: the angle drops by 4, so 0 wraps to 252 through the mask and reaches
     * 192 after 16 calls, and the object ends once posX falls below -16 << 16.
     */
    public boolean moveArcLeft() {
        int speed = 5;
        switch (state) {
            case 0:
                setFrame(4);
                wait = 14;
                state++;
                angle = 0;
                setVelocity(angle, speed);
                break;
            case 1:
                angle -= 4;
                angle &= 0xff;
                if (angle == 192) {
                    state++;
                }
                setVelocity(angle, speed);
                setFrameForAngle(angle);
                break;
            case 2:
                if (posX < -1048576) {
                    return false;
                }
                wait = 10;
                break;
        }
        return true;
    }


    /**
     * The exit test at 200 << 16 comes before the switch, so it applies from the first call
     * onward.
     */
    public boolean spiralRight() {
        if (posY > 13107200) {
            return false;
        }
        switch (state) {
            case 0:
                // Falls at a fixed 3 << 16 per update, while the sideways swing is added straight
                // to posX on each call instead of going through velX.
                velY = 196608;
                setFrame(4);
                wait = 0;
                state++;
                angle = 64;
                // Clearing weapon here means the object never fires, whatever init chose.
                weapon = 0;
                break;
            case 1:
                // The table is indexed without a mask; angle stays in 0..255 because it starts at
                // 64 and is masked after each step of 16, so one full swing takes 16 calls.
                posX += (GameMain.sinTable[angle] << 1) * 4;
                angle += 16;
                angle &= 0xff;
                break;
        }
        return true;
    }

    /**
     * Variant of spiralRight with a slower fall of 2 << 16, a wider swing multiplier of 7 and a
     * step of 8, so one swing takes 32 calls.
     */
    public boolean spiralLeft() {
        int speed = 2;
        if (posY > 13107200) {
            return false;
        }
        switch (state) {
            case 0:
                velY = 131072;
                setFrame(4);
                wait = 0;
                state++;
                angle = 64;
                break;
            case 1:
                posX += (GameMain.sinTable[angle] << 1) * 7;
                angle += 8;
                angle &= 0xff;
                break;
        }
        return true;
    }

    /**
     * Case 0 falls through into case 1, so the first call already turns angle from 60 to 59 and
     * sets the velocity; after that angle drops by one per call, a slow curve.
     */
    public boolean bobDown() {
        int speed = 4;
        if (posY > 13107200) {
            return false;
        }
        switch (state) {
            case 0:
                wait = 14;
                state++;
                angle = 60;
            case 1:
                angle--;
                angle &= 0xff;
                setVelocity(angle, speed);
                setFrameForAngle(angle);
                break;
        }
        return true;
    }

        /**
         * Mirror of bobDown: case 0 falls through, so the first call moves angle from 196 to 197,
         * and angle then rises by one per call.
         */
        public boolean bobUp() {
            int speed = 4;
            if (posY > 13107200) {
                return false;
            }
            switch (state) {
                case 0:
                    wait = 14;
                    state++;
                    angle = 196;
                case 1:
                    angle++;
                    angle &= 0xff;
                    setVelocity(angle, speed);
                    setFrameForAngle(angle);
                    break;
            }
            return true;
        }

    /**
     * Heads along angle 64, holds that heading until posX reaches 110 << 16, turns one full loop
     * in steps of -4, then keeps heading 64 until posX passes 240 << 16.
     */
    public boolean sweepDownRight() {
        int speed = 5;
        switch (state) {
            case 0:
                wait = 0;
                state++;
                angle = 64;
                setVelocity(angle, speed);
                setFrameForAngle(angle);
                return true;
            case 1:
                // When the threshold is reached, state advances and control falls into case 2 in
                // the same call.
                if (posX < 7208960) {
                    return true;
                }
                state++;
            case 2:
                // From 64, steps of -4 wrap around through the mask and return to 64 after 64
                // calls; the break leads to the shared setVelocity and setFrameForAngle below.
                angle -= 4;
                angle &= 0xff;
                if (angle == 64) {
                    state++;
                }
                break;
            case 3:
                if (posX > 15728640) {
                    return false;
                }
                return true;
            default:
                return true;
        }
        setVelocity(angle, speed);
        setFrameForAngle(angle);
        return true;
    }

    /**
     * Same route as sweepDownRight, but with a step of -8, so the loop takes 32 calls.
     */
    public boolean sweepDownLeft() {
        int speed = 5;
        switch (state) {
            case 0:
                wait = 0;
                state++;
                angle = 64;    //right
                setVelocity(angle, speed);
                setFrameForAngle(angle);
                return true;
            case 1:
                if (posX < 7208960) {    //half way across the screen
                    return true;
                }
                state++;
            case 2:
                angle -= 8;
                angle &= 0xff;
                if (angle == 64) {
                    state++;
                }
                break;
            case 3:
                if (posX > 15728640) {
                    return false;
                }
                return true;
            default:
                return true;
        }
        setVelocity(angle, speed);
        setFrameForAngle(angle);
        return true;
    }

    /**
     * Starts at angle 192 and holds it while posX is above 110 << 16, loops once in steps of +4
     * (64 calls), then ends once posX falls below -22 << 16.
     */
    public boolean sweepUpRight() {
        int speed = 5;
        switch (state) {
            case 0:
                wait = 0;
                state++;
                angle = 192;
                setVelocity(angle, speed);
                setFrameForAngle(angle);
                return true;
            case 1:
                if (posX > 7208960) {
                    return true;
                }
                state++;
            case 2:
                angle += 4;
                angle &= 0xff;
                if (angle == 192) {
                    state++;
                }
                break;
            case 3:
                if (posX < -1441792) {
                    return false;
                }
                return true;
            default:
                return true;
        }
        setVelocity(angle, speed);
        setFrameForAngle(angle);
        return true;
    }

    /**
     * Same route as sweepUpRight with a step of +8, so the loop takes 32 calls.
     */
    public boolean sweepUpLeft() {
        int speed = 5;
        switch (state) {
            case 0:
                wait = 0;
                state++;
                angle = 192;
                setVelocity(angle, speed);
                setFrameForAngle(angle);
                return true;
            case 1:
                if (posX > 7208960) {
                    return true;
                }
                state++;
            case 2:
                angle += 8;
                angle &= 0xff;
                if (angle == 192) {
                    state++;
                }
                break;
            case 3:
                if (posX < -1441792) {
                    return false;
                }
                return true;
            default:
                return true;
        }
        setVelocity(angle, speed);
        setFrameForAngle(angle);
        return true;
    }

    /**
     * Holds angle 0 until posY reaches 88 << 16, loops once in steps of -8 (32 calls), then ends
     * once posY passes 190 << 16.
     */
    public boolean patrolDown() {
        int speed = 5;
        switch (state) {
            case 0:
                wait = 0;
                state++;
                angle = 0;
                setVelocity(angle, speed);
                setFrameForAngle(angle);
                return true;
            case 1:
                if (posY < 5767168) {
                    return true;
                }
                state++;
            case 2:
                angle -= 8;
                angle &= 0xff;
                if (angle == 0) {
                    state++;
                }
                break;
            case 3:
                if (posY > 12451840) {
                    return false;
                }
                return true;
            default:
                return true;
        }
        setVelocity(angle, speed);
        setFrameForAngle(angle);
        return true;
    }

    /**
     * Same as patrolDown but turning the other way, in steps of +8.
     */
    public boolean patrolUp() {
        int speed = 5;
        switch (state) {
            case 0:
                wait = 0;
                state++;
                angle = 0;
                setVelocity(angle, speed);
                setFrameForAngle(angle);
                return true;
            case 1:
                if (posY < 5767168) {
                    return true;
                }
                state++;
            case 2:
                angle += 8;
                angle &= 0xff;
                if (angle == 0) {
                    state++;
                }
                break;
            case 3:
                if (posY > 12451840) {
                    return false;
                }
                return true;
            default:
                return true;
        }
        setVelocity(angle, speed);
        setFrameForAngle(angle);
        return true;
    }

    /**
     * Same thresholds as patrolDown, but it starts and finishes its loop at angle 32 and turns in
     * steps of +8.
     */
    public boolean patrolHorizontal() {
        int speed = 5;
        switch (state) {
            case 0:
                wait = 0;
                state++;
                angle = 32;
                setVelocity(angle, speed);
                setFrameForAngle(angle);
                return true;
            case 1:
                if (posY < 5767168) {
                    return true;
                }
                state++;
            case 2:
                angle += 8;
                angle &= 0xff;
                if (angle == 32) {
                    state++;
                }
                break;
            case 3:
                if (posY > 12451840) {
                    return false;
                }
                return true;
            default:
                return true;
        }
        setVelocity(angle, speed);
        setFrameForAngle(angle);
        return true;
    }

    /**
     * Starts and finishes its loop at angle 224, turning in steps of -8, with the same posY
     * thresholds as patrolDown.
     */
    public boolean patrolBackDown() {
        int speed = 5;
        switch (state) {
            case 0:
                wait = 0;
                ++state;
                angle = 224;
                setVelocity(angle, speed);
                setFrameForAngle(angle);
                return true;
            case 1:
                if (posY < 5767168) {
                    return true;
                }
                ++state;
            case 2:
                angle -= 8;
                angle&=255;
                if (angle == 224) {
                    ++state;
                }
                break;
            case 3:
                if (posY > 12451840) {
                    return false;
                }
                return true;
            default:
                return true;
        }
        setVelocity(angle, speed);
        setFrameForAngle(angle);
        return true;
    }

    /**
     * Waits until posY reaches 100 << 16, then turns in steps of +8 from 0 to 128 (16 calls, half
     * a turn), and ends once posY falls below -22 << 16.
     */
    public boolean patrolBackUp() {
        int speed = 5;
        switch (state) {
            case 0:
                wait = 0;
                ++state;
                angle = 0;
                setVelocity(angle, speed);
                setFrameForAngle(angle);
                return true;
            case 1:
                if (posY < 6553600) {
                    return true;
                }
                ++state;
            case 2:
                angle += 8;
                angle&=255;
                if (angle == 128) {
                    ++state;
                }
                break;
            case 3:
                if (posY < -1441792) {
                    return false;
                }
                return true;
            default:
                return true;
        }
        setVelocity(angle, speed);
        setFrameForAngle(angle);
        return true;
    }

//	chases the player
    public boolean chase() {
        switch (state) {
            case 0:
                wait = 0;
                ++state;
                angle = 0;
                velY = 393216;
                velX = 0;
                break;
            case 1:
                // velX moves by 2 << 16 per call toward the player and is clamped to plus or minus
                // 5 << 16; for example 4 << 16 plus 2 << 16 gives 6 << 16, which is clamped to 5
                // << 16.
                if (GameMain.player.posX < posX) {
                    velX-=131072;
                } else {
                    velX+=131072;
                }
                if (velX > 327680) {
                    velX = 327680;
                } else if (velX < -327680) {
                    velX = -327680;
                }
                if (posY >= 7864320) {
                    ++state;
                }
                break;
            case 2:
                // Damps velX by 2.5 << 16 per call and clamps at zero so it never reverses; for
                // example 5 << 16 becomes 2.5 << 16 and then 0.
                if (velX > 0) {
                    velX-=163840;
                    if(velX < 0){
                        velX = 0;
                    }
                } else if(velX < 0){
                    velX+=163840;
                    if(velX > 0){
                        velX = 0;
                    }
                }
                if (posY >= 11796480) {
                    return false;
                }
                break;
           }
        return true;
    }

    /**
     * Takes a shot of kind 25 + kindOffset from GameMain.enemyShots at this position plus dx and
     * dy in fixed point. Speed 0 gives zero velocity, because 0 << 16 is 0. It returns null when
     * the pool does, so callers must check before using the result.
     */
    private Sprite spawnChild(int kindOffset, int angle, int speed, int dx, int dy) {
        Sprite child = GameMain.spawnFromPool(GameMain.enemyShots, 25 + kindOffset, posX + dx, posY + dy);
        if (child != null) {
            if (speed == 0) {
                child.velY = speed << 16;
                child.velX = 0;
            } else {
                child.setVelocity(angle, speed);
            }
        }
        return child;
    }

    /**
     * Works over two calls: with attackState 0 it arms a cooldown; update counts that down, and
     * the next call at zero fires one kind-25 shot at angle 0 and speed 7, then rearms.
     */
    public void attackSingle() {
        switch (attackState) {
            case 0:
                cooldown = GameMain.randomMask(15, 10);
                ++attackState;
                break;
            case 1:
                spawnChild(0, 0, 7, 0, 0);
                attackState = 0;
                break;
        }
    }

    /**
     * Fires three kind-26 shots at speed 6 at angles 0 and plus or minus 16; setVelocity masks -16
     * to 240.
     */
    public void attackTriple() {
        switch (attackState) {
            case 0:
                cooldown = GameMain.randomMask(15, 10);
                ++attackState;
                break;
            case 1:
                spawnChild(1, 0, 6, 0, 0);
                spawnChild(1, 16, 6, 0, 0);
                spawnChild(1, -16, 6, 0, 0);
                attackState = 0;
                break;
        }
    }

    /**
     * Each volley fires two shots 11 << 16 to either side. A cooldown of 2 places the second
     * volley on the third update after the first, and counter ends the attack after two volleys,
     * four shots in all.
     */
    public void attackDouble() {
        switch (attackState) {
            case 0:
                cooldown = GameMain.randomMask(15, 10);
                ++attackState;
                counter = 0;
                break;
            case 1:
                spawnChild(0, 0, 7, 720896, 0);
                spawnChild(0, 0, 7, -720896, 0);
                cooldown = 2;
                counter ++;
                if (counter == 2) {
                    attackState = 0;
                }
                break;
        }
    }

    /**
     * Fires three volleys centered on angles 0, 32 and -32, each fanned by plus or minus 16, from
     * 4 << 16 below the object, with a cooldown of 3 between volleys.
     */
    public void attackRing() {
        switch (attackState) {
            case 0:
                cooldown = GameMain.randomMask(15, 20);
                ++attackState;
                counter = 0;
                break;
            case 1:
                int angle = 0;
                if (counter == 1) {
                    angle += 32;
                } else if (counter == 2) {
                    angle -= 32;
                }
                spawnChild(1, angle, 6, 0, 262144);
                spawnChild(1, angle - 16, 6, 0, 262144);
                spawnChild(1, angle + 16, 6, 0, 262144);
                cooldown = 3;
                counter ++;
                if (counter == 3) {
                    attackState = 0;
                }
                break;
        }
    }

    /**
     * Fires sixteen shots at angles 0, 16, ..., 240, evenly spaced around the full circle.
     */
    public void attackRadial() {
        switch (attackState) {
            case 0:
                cooldown = GameMain.randomMask(15, 20);
                ++attackState;
                break;
            case 1:
                for (int i = 0; i < 16; i++) {
                    spawnChild(1, i << 4, 6, 0, 0);
                }
                attackState = 0;
                break;
        }
    }

    /**
     * Fires one shot per call, using counter as its angle. With a cooldown of 1 a shot leaves
     * every second update, and the sixteenth shot brings counter to 256, which ends the attack.
     * The dy offset of 4 is in raw fixed-point units.
     */
    public void attackSpread() {
        switch (attackState) {
            case 0:
                cooldown = GameMain.randomMask(15, 20);
                ++attackState;
                counter = 0;
                break;
            case 1:
                spawnChild(1, counter, 6, 0, 4);
                counter += 16;
                cooldown = 1;
                if (counter == 256) {
                    attackState = 0;
                }
                break;
        }
    }

    /**
     * Weapon 7 behaves exactly like weapon 8.
     */
    public void attackAimed() {
       aimedShot();
    }

    /**
     * Arms a cooldown from GameMain.randomMask(7, 15), then fires one burst aimed at the player
     * from the object's own position.
     */
    public void aimedShot() {
        switch (attackState) {
            case 0:
                cooldown = GameMain.randomMask(7, 15);
                ++attackState;
                counter = 0;
                break;
            case 1:
                burst(0, 0);
                attackState = 0;
                break;
        }
    }

    /**
     * Finds the table angle that points closest to the player by a halving search, then fires
     * eight jittered kind-26 shots along it, offset by dx and dy.
     */
    private void burst(int dx, int dy) {
        int low = -64;
        int high = 64;
        // Precedence makes this (player.posX - posX) >> 16, the offset in whole pixels.
        int targetDx = GameMain.player.posX - posX >> 16;
        int targetDy = GameMain.player.posY - posY >> 16;
        // The search covers -64..64 when targetDy is zero or more and 64..192 when it is negative;
        // either span is 128 steps.
        if (targetDy < 0) {
            low = 64;
            high = 192;
        }
        // setVelocity overwrites velX and velY inside the loop, so they are saved here and
        // restored at the end.
        int savedVelX = velX;
        int savedVelY = velY;
        int step;
        // binary search for the angle that points closest to the player
        do {
            // Each pass builds speed-32 vectors for both ends, scales them to pixels, and compares
            // the squared distances from their tips to the player, keeping the closer end.
            setVelocity(low, 32);
            velX >>= 16;
            velY >>= 16;
            int lowDx = targetDx - velX;
            int lowDy = targetDy - velY;
            int lowDist = lowDx * lowDx + lowDy * lowDy;
            setVelocity(high, 32);
            velX >>= 16;
            velY >>= 16;
            int highDx = targetDx - velX;
            int highDy = targetDy - velY;
            int highDist = highDx * highDx + highDy * highDy;
            // The span halves on each pass, with steps of 64, 32, 16, 8, 4, 2 and 1, so the loop
            // runs seven times and stops with low and high one step apart; low is then used.
            step = high - low >> 1;
            if (lowDist < highDist) {
                high -= step;
            } else {
                low += step;
            }
        } while (step != 1);
        // Each shot is placed at a random offset below 6 << 16 on both axes plus dx and dy, and
        // fired along angle low at speed 8.
        for (int i = 0; i < 8; ++i) {
            int offsetX = Math.abs(GameMain.random.nextInt()) % 393216;
            int offsetY = Math.abs(GameMain.random.nextInt()) % 393216;
            GameMain.random.nextInt();
            Sprite sprite = spawnChild(1, low, 8, offsetX + dx, offsetY + dy);
            if (sprite != null) {
                // (value & 131071) - 65536 lies in -65536..65535, a velocity nudge of under one
                // unit in either direction.
                sprite.velX += (Math.abs(GameMain.random.nextInt()) & 131071) - 65536;
                sprite.velY += (Math.abs(GameMain.random.nextInt()) & 131071) - 65536;
            }
        }
        velX = savedVelX;
        velY = savedVelY;
    }

    /**
     * In the first firing call it shoots four kind-26 shots on the axes (0, 64, 128, 192) and
     * picks a new random cooldown; in the second it shoots four on the diagonals (32, 96, 160,
     * 224) and disarms.
     */
    public void attackSweep() {
        switch (attackState) {
            case 0:
                cooldown = GameMain.randomMask(15, 20);
                ++attackState;
                counter = 0;
                break;
            case 1:
                switch (counter) {
                    case 0:
                        spawnChild(1, 0, 6, 0, 0);
                        spawnChild(1, 64, 6, 0, 0);
                        spawnChild(1, 128, 6, 0, 0);
                        spawnChild(1, 192, 6, 0, 0);
                        cooldown = GameMain.randomMask(15, 20);
                        ++counter;
                        break;
                    case 1:
                        spawnChild(1, 32, 6, 0, 0);
                        spawnChild(1, 96, 6, 0, 0);
                        spawnChild(1, 160, 6, 0, 0);
                        spawnChild(1, 224, 6, 0, 0);
                        attackState = 0;
                        break;
                }
                break;
        }
    }

    /**
     * Runs motion and animation, then the movement routine, then the attack; any false return ends
     * the object for the caller before the later steps run.
     */
    public boolean update() {
        if (this.imageId != -1) {
            // Motion is applied before the action routine, so a velocity set by a routine takes
            // effect on the next update.
            this.posX += this.velX;
            this.posY += this.velY;
            // Bit 64 removes the object outside x from -64 << 16 to 284 << 16 or y from -64 << 16
            // to 240 << 16.
            if ((this.flags & 64) != 0 && (this.posX < -4194304 || this.posX > 18612224 || this.posY < -4194304 || this.posY > 15728640)) {
                return false;
            }
            // Precedence makes the limit (176 + tile height) << 16.
            if ((this.flags & 128) != 0 && this.posY > 176 + TileMap.tileHeight(this.imageId) << 16) {
                return false;
            }
            // Because of short-circuiting, frameTimer is decremented here only while bit 256 is
            // set.
            if ((this.flags & 256) != 0 && --this.frameTimer == 0) {
                this.frameTimer = this.frameDelay;
                byte nextFrame = (byte)(this.frame + 1);
                // Past the last frame index, bit 512 ends the object, as with types 3 and 4;
                // otherwise the animation restarts at phase, so type 25 loops frames 3 to 5.
                if (nextFrame > this.frameCount) {
                    if ((this.flags & 512) != 0) {
                        return false;
                    }
                    nextFrame = this.phase;
                }
                this.frame = nextFrame;
            }
            // Kind 5 dies on its 140th update. Its phase of 60 runs out first, after which bit 1
            // toggles every two updates, so the object blinks until it is removed.
            if (this.kind == 5) {
                if (--this.frameTimer == 0) {
                    return false;
                }
                if (--this.phase == 0) {
                    this.flags ^= 1;
                    this.phase = 2;
                }
            }
        }

        if (this.action != 0) {
            if (this.wait == 0) {
                boolean alive = true;
                switch (this.action) {
                    case 1:
                        alive = this.moveArcRight();
                        break;
                    case 2:
                        alive = this.moveArcLeft();
                        break;
                    case 3:
                        alive = this.spiralRight();
                        break;
                    case 4:
                        alive = this.spiralLeft();
                        break;
                    case 5:
                        alive = this.bobDown();
                        break;
                    case 6:
                        alive = this.bobUp();
                        break;
                    case 7:
                        // Actions 7, 8 and 18 only assign weapons 6, 5 and 9, count the object in
                        // enemiesSpawned, and clear action so they run once.
                        this.weapon = 6;
                        GameMain.enemiesSpawned++;
                        this.action = 0;
                        break;
                    case 8:
                        this.weapon = 5;
                        GameMain.enemiesSpawned++;
                        this.action = 0;
                        break;
                    case 9:
                        alive = this.sweepDownRight();
                        break;
                    case 10:
                        alive = this.sweepDownLeft();
                        break;
                    case 11:
                        alive = this.sweepUpRight();
                        break;
                    case 12:
                        alive = this.sweepUpLeft();
                        break;
                    case 13:
                        alive = this.patrolDown();
                        break;
                    case 14:
                        alive = this.patrolUp();
                        break;
                    case 15:
                        alive = this.patrolHorizontal();
                        break;
                    case 16:
                        alive = this.patrolBackDown();
                        break;
                    case 17:
                        alive = this.patrolBackUp();
                        break;
                    case 18:
                        this.weapon = 9;
                        GameMain.enemiesSpawned++;
                        this.action = 0;
                        break;
                    case 19:
                        alive = this.chase();
                        break;
                    case 64:
                        alive = this.bossPatrol();
                        break;
                    case 65:
                        alive = this.bossDescend();
                        break;
                    case 66:
                        alive = this.bossSpawnPhase();
                        break;
                    case 67:
                        alive = this.bossDrift();
                        break;
                    case 68:
                        alive = this.orbitBoss();
                        break;
                }
                // A finished route ends the object before its weapon step runs.
                if (!alive) {
                    return false;
                }
            } else {
                --this.wait;
            }
        }

        if (this.weapon != 0) {
            // Attacks run only inside x from 0 to 220 << 16 and y from 0 to 176 << 16, exclusive;
            // outside that box the cooldown does not count down either.
            if (this.posX > 0 && this.posX < 14417920 && this.posY > 0 && this.posY < 11534336) {

                    // The attack routine runs only when cooldown is 0, and most routines set a new
                    // cooldown, so arming and firing happen on separate calls.
                    if (this.cooldown == 0) {
                        switch (this.weapon) {
                            case 1:
                                this.attackSingle();
                                break;
                            case 2:
                                this.attackTriple();
                                break;
                            case 3:
                                this.attackDouble();
                                break;
                            case 4:
                                this.attackRing();
                                break;
                            case 5:
                                this.attackRadial();
                                break;
                            case 6:
                                this.attackSpread();
                                break;
                            case 7:
                                this.attackAimed();
                                break;
                            case 8:
                                this.aimedShot();
                                break;
                            case 9:
                                this.attackSweep();
                                break;
                        }
                    } else {
                        --this.cooldown;
                    }
            }
        }

            return true;
    }

    /**
     * Without bit 8, posX and posY are taken directly as pixel coordinates with no camera offset;
     * renderX and renderY keep this corner position.
     */
    public void updateScreen() {
        screenX = posX;
        screenY = posY;
        if ((flags & 8) != 0) {
            screenY = (screenY >> 16) - cameraOffsetY;
            screenX = (screenX >> 16) - cameraOffsetX;
        }
        renderX = screenX;
        renderY = screenY;
    }

    /**
     * Must follow updateScreen because it shifts the shared screenX and screenY by half the tile
     * size, so that the stored position names the tile's center.
     */
    public void centerOffset() {
        if ((flags & 32) != 0) {
            screenX -= TileMap.tileWidth(imageId) >> 1;
            screenY -= TileMap.tileHeight(imageId) >> 1;
        }
    }

    public void draw(Graphics graphics) {
        if (imageId == -1) {
            return;
        }
        // The non-short-circuit OR below lets either bit trigger the position calculation; each
        // bit then decides its own drawing.
        boolean visible = (flags & 1) != 0;
        boolean marked = (flags & 1024) != 0;
        if (visible | marked) {
            updateScreen();
            centerOffset();
            if (visible) {
                TileMap.drawTile(graphics, imageId, screenX, screenY, frame, (flags & 16) == 16);
            }
            if (marked) {
                // Centers tile 17 over the object using half the size difference; for example a
                // 32-pixel-wide image and a 16-pixel-wide marker give an offset of 8.
                int offsetX = TileMap.tileWidth(imageId) - TileMap.tileWidth(17) >> 1;
                int offsetY = TileMap.tileHeight(imageId) - TileMap.tileHeight(17) >> 1;
                TileMap.drawTile(graphics, 17, screenX + offsetX, screenY + offsetY, 0, false);
            }
        }
    }

    /**
     * Loads one record and sets up per-type flags and motion. The object keeps the raw type as
     * kind, and the per-type switches use type, so the world remap changes only which data record
     * is read.
     */
    public void init(int type, int x, int y) {
        this.kind = (byte)type;
        // In worlds 0 to 2, every member of each group 6-8, 9-11, 14-16, 17-19 and 22-24 reads one
        // member's record; for example world 0 sends 14 and 15 to 16, and world 1 sends 14 and 16
        // to 15. Other world indices use type directly.
        int dataKind = type;
        if (GameMain.worldIndex == 0) {
            if (type == 7 || type == 8) {
                dataKind = 6;
            } else if (type == 10 || type == 11) {
                dataKind = 9;
            } else if (type == 14 || type == 15) {
                dataKind = 16;
            } else if (type == 18 || type == 19) {
                dataKind = 17;
            } else if (type == 22 || type == 24) {
                dataKind = 23;
            }
        } else if (GameMain.worldIndex == 1) {
            if (type == 6 || type == 8) {
                dataKind = 7;
            } else if (type == 9 || type == 11) {
                dataKind = 10;
            } else if (type == 14 || type == 16) {
                dataKind = 15;
            } else if (type == 17 || type == 19) {
                dataKind = 18;
            } else if (type == 23 || type == 24) {
                dataKind = 22;
            }
        } else if (GameMain.worldIndex == 2) {
            if (type == 6 || type == 7) {
                dataKind = 8;
            } else if (type == 9 || type == 10) {
                dataKind = 11;
            } else if (type == 15 || type == 16) {
                dataKind = 14;
            } else if (type == 17 || type == 18) {
                dataKind = 19;
            } else if (type == 22 || type == 23) {
                dataKind = 24;
            }
        }
        // Five bytes per record; for example type 10 in world 0 becomes dataKind 9, which reads
        // bytes 45 to 49.
        int dataOffset = dataKind * 5;
        this.imageId = (short)Sprite.spriteData[dataOffset];
        // Only objects with an image get their per-object state cleared; with -1 only action is
        // cleared, and the other fields keep whatever the pooled object held before.
        if (this.imageId != -1) {
            this.hitRadius = Sprite.spriteData[dataOffset + 1];
            this.hitPoints = (short)Sprite.spriteData[dataOffset + 3];
            this.frame = 0;
            this.action = 0;
            this.state = 0;
            this.wait = 0;
            this.weapon = 0;
            this.attackState = 0;
            this.cooldown = 0;
            this.counter = 0;
            this.drop = 0;
        } else {
            this.action = 0;
        }
        this.posX = x;
        this.posY = y;
        this.velX = 0;
        this.velY = 0;
        switch (type) {
            case 1: {
                // 41 sets bits 32, 8 and 1: centered, camera-relative and drawn.
                this.flags = 41;
                break;
            }
            case 2: {
                // 105 adds bit 64 for removal at the margin; the object moves up at 11 << 16 per
                // update.
                this.flags = 105;
                this.velY = -720896;
                break;
            }
            case 3:
            case 4: {
                // 873 is 512+256+64+32+8+1: plays every frame once at one frame per update, then
                // the object is removed.
                this.flags = 873;
                this.phase = 0;
                this.frameCount = (byte)(TileMap.frameCount(this.imageId) - 1);
                this.frameDelay = 1;
                this.frameTimer = 1;
                break;
            }
            case 5: {
                // 169 is 128+32+8+1. The lifetime and blink counters set here are consumed by the
                // kind 5 branch of update.
                this.flags = 169;
                this.velY = 131072;
                this.frameTimer = 140;
                this.phase = 60;
                break;
            }
            case 6:
            case 7:
            case 8: {
                // 262569 is 262144 plus 256+128+32+8+1: the object is shifted 1 << 16 right, falls
                // at 1 << 16 per update, and loops its animation.
                this.velY = 65536;
                this.posX += 65536;
                this.flags = 262569;
                this.phase = 0;
                this.frameCount = (byte)(TileMap.frameCount(this.imageId) - 1);
                this.frameDelay = 1;
                this.frameTimer = 1;
                break;
            }
            case 9:
            case 10:
            case 11: {
                // 22696 is 16384+4096+2048+128+32+8 and has no bit 1, so the object is not drawn.
                // After the offsets, the shift pair clears the low 16 bits of posY, rounding
                // toward negative infinity.
                this.flags = 22696;
                this.posX += 655360;
                this.posY -= 786432;
                this.posY >>= 16;
                this.posY <<= 16;
                this.velY = 65536;
                break;
            }
            case 12:
            case 13: {
                this.flags = 105;
                // Copies motion and frame from ScriptRunner.current when one is set; otherwise the
                // velocity stays zero.
                if (ScriptRunner.current != null) {
                    this.velX = ScriptRunner.current.velX;
                    this.velY = ScriptRunner.current.velY;
                    this.frame = ScriptRunner.current.frame;
                    break;
                }
                break;
            }
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21: {
                this.flags = 169;
                if (ScriptRunner.current != null) {
                    this.velX = ScriptRunner.current.velX;
                    this.velY = ScriptRunner.current.velY;
                    break;
                }
                break;
            }
            case 22:
            case 23:
            case 24: {
                // 57385 sets bits 1, 8 and 32 plus 8192, 16384 and 32768. Types 22, 23 and 24 get
                // actions 64, 65 and 66, which are bossPatrol, bossDescend and bossSpawnPhase.
                this.flags = 57385;
                this.action = (byte)(64 + (type - 22));
                this.attackState = 0;
                break;
            }
            case 25: {
                // 361 is 256+64+32+8+1: the animation starts at frame 3, and after frame 5 it
                // returns to phase 3.
                this.flags = 361;
                this.frame = 3;
                this.phase = 3;
                this.frameCount = 5;
                this.frameDelay = 1;
                this.frameTimer = 1;
                break;
            }
            case 26: {
                // Same as type 25 but looping frames 0 to 2.
                this.flags = 361;
                this.frame = 0;
                this.phase = 0;
                this.frameCount = 2;
                this.frameDelay = 1;
                this.frameTimer = 1;
                break;
            }
            case 27: {
                // 4136 is 4096+32+8 and has no bit 1, so the object is not drawn; action 67 runs
                // bossDrift, which moves it by the shared dx and dy.
                this.flags = 4136;
                this.action = 67;
                break;
            }
            case 28:
            case 29: {
                // 425 loops the whole animation, advancing one frame every second update.
                this.flags = 425;
                this.phase = 0;
                this.frameCount = (byte)(TileMap.frameCount(this.imageId) - 1);
                this.frameDelay = 2;
                this.frameTimer = 2;
                break;
            }
        }
        // The remainder from nextInt() % 3 lies in -2..2, so its absolute value is 0..2; the
        // weapons become 1 to 3, 3 to 5, and 5 to 8 for the % 4 case.
        switch (type) {
            case 12:
            case 13: {
                this.weapon = 1;
                break;
            }
            case 14:
            case 15:
            case 16: {
                this.weapon = (byte)(Math.abs(GameMain.random.nextInt() % 3) + 1);
                break;
            }
            case 17:
            case 18:
            case 19: {
                this.weapon = (byte)(Math.abs(GameMain.random.nextInt() % 3) + 3);
                break;
            }
            case 20:
            case 21: {
                this.weapon = (byte)(Math.abs(GameMain.random.nextInt() % 4) + 5);
                break;
            }
        }
    }

    public int width() {
        return TileMap.tileWidth(imageId);
    }

    public int height() {
        return TileMap.tileHeight(imageId);
    }

    /**
     * A frame index past the image's frame count falls back to 0; for example setFrame(4) on a
     * four-frame image shows frame 0.
     */
    public void setFrame(int frame) {
        if (frame >= TileMap.frameCount(imageId)) {
            frame = 0;
        }
        this.frame = (byte) frame;
    }

    public int frame() {
        return this.frame;
    }

    /**
     * Moves vertically between 40 << 16 and 90 << 16 while tracking the player's x, and runs the
     * attack sequence only while GameMain.bossMinionCount is 0.
     */
    private boolean bossPatrol() {
        switch (state) {
            case 0:
                wait = 0;
                state++;
                angle = 0;
                // dx and dy are static, so every Sprite shares them; the start is a small downward
                // drift of 0x1000.
                dy = 0x1000;
                dx = 0;
                break;
            case 1:
                // Accelerates down by 1 << 16 per call up to 3 << 16, while steerX chases the
                // player with an acceleration of 1 << 16 and a cap of 0x28000 (2.5 << 16).
                dy += 0x10000;
                if(dy > 0x30000){
                    dy = 0x30000;
                }
                steerX(GameMain.player.posX, 0x10000,0x28000);
                if (posY >= 5898240) {
                    state++;
                }
                break;
            case 2:
                // Mirror of state 1; reaching 40 << 16 sends it back down, so the boss keeps
                // oscillating.
                dy -= 0x10000;
                if(dy < -0x30000){
                    dy = -0x30000;
                }
                steerX(GameMain.player.posX,0x10000,0x28000);
                if (posY <= 2621440) {
                    state--;
                }
                break;
            // Dying: motion stops, angle serves as a countdown, debris spawns on even values, and
            // GameMain.playerState becomes 12 when angle reaches 0.
            case 99:
                dx = 0;
                dy = 0;
                --angle;
                if ((angle & 1) == 0) {
                    GameMain.spawnBossDebris();
                }
                if (angle == 0) {
                    GameMain.playerState = 12;
                }
                break;
        }
        posX += dx;
        posY += dy;
        // bossBeam is reset on every call, so it holds a value only on updates where
        // bossAttackSequence sets it.
        GameMain.bossBeam = 0;
        if (state != 99) {
            if (GameMain.bossMinionCount == 0) {
                bossAttackSequence();
            }
        }
        return true;
    }

    /**
     * Two separate tests: no change when posX equals the target, otherwise dx moves by accel
     * toward it and is clamped to maxSpeed on that side.
     */
    private void steerX(int target, int accel, int maxSpeed) {
        if (posX > target) {
            dx -= accel;
            if (dx < -maxSpeed) {
                dx = -maxSpeed;
            }
        }
        if (posX < target) {
            dx += accel;
            if (dx > maxSpeed) {
                dx = maxSpeed;
            }
        }
    }

    /**
     * Same as steerX but on posY and dy, using else-if.
     */
    private void steerY(int target, int accel, int maxSpeed) {
        if (posY < target) {
            dy += accel;
            if (dy > maxSpeed) {
                dy = maxSpeed;
            }
        } else if (posY > target) {
            dy -= accel;
            if (dy < -maxSpeed) {
                dy = -maxSpeed;
            }
        }
    }

    private void steer(int targetX, int targetY, int accel, int maxSpeed) {
        steerX(targetX, accel, maxSpeed);
        steerY(targetY, accel, maxSpeed);
    }

    /**
     * Visits waypoints in order: left-top (50, 40), right-top (170, 40), center-top (110, 40),
     * center-bottom (110, 130), then back to the top, all in pixels shifted by 16. It pauses at
     * the first four waypoints and attacks on every call.
     */
    private boolean bossDescend() {
        int holdFrames = 20;
        int leftX = 3276800;
        int centerX = 7208960;
        int rightX = 11141120;
        int topY = 2621440;
        int bottomY = 8519680;
        int accel = 65536;
        int maxSpeed = 196608;
        switch (state) {
            case 0: {
                wait = 0;
                ++state;
                angle = 0;
                dy = 4096;
                dx = 0;
                cooldown = 30;
                break;
            }
            case 1: {
                steer(leftX, topY, accel, maxSpeed);
                // angle works as a hold timer: passing the waypoint sets it to 1, and it is
                // incremented to 2 in the same call. The state advances on the call where it
                // reaches 21, and steering toward the waypoint continues during the hold.
                if (posX < leftX && angle == 0) {
                    angle = 1;
                }
                if (angle == 0) break;
                ++angle;
                if (angle <= holdFrames) break;
                angle = 0;
                ++state;
                break;
            }
            case 2: {
                steer(rightX, topY, accel, maxSpeed);
                if (posX > rightX && angle == 0) {
                    angle = 1;
                }
                if (angle == 0) break;
                ++angle;
                if (angle <= holdFrames) break;
                angle = 0;
                ++state;
                break;
            }
            case 3: {
                steer(centerX, topY, accel, maxSpeed);
                if (posX < centerX && angle == 0) {
                    angle = 1;
                }
                if (angle == 0) break;
                ++angle;
                if (angle <= holdFrames) break;
                angle = 0;
                ++state;
                break;
            }
            case 4: {
                steer(centerX, bottomY, accel, maxSpeed);
                if (posY > bottomY && angle == 0) {
                    angle = 1;
                }
                if (angle == 0) break;
                ++angle;
                if (angle <= holdFrames) break;
                angle = 0;
                ++state;
                break;
            }
            case 5: {
                steer(centerX, topY, accel, maxSpeed);
                // Reaching the top again restarts the cycle at state 1 with no hold.
                if (posY < topY && angle == 0) {
                    angle = 0;
                    state = 1;
                }
                break;
            }
            case 99: {
                dx = 0;
                dy = 0;
                --angle;
                if ((angle & 1) == 0) {
                    GameMain.spawnBossDebris();
                }
                if (angle != 0) break;
                GameMain.playerState = 12;
            }
        }
        // angle equals 2 only on the call a hold begins, so four minions spawn once at the left
        // waypoint and once at the right.
        if (angle == 2 && (state == 1 || state == 2)) {
            for (int i = 0; i < 4; ++i) {
                // Precedence makes this (-r - 30i - 20) << 16, which stacks the minions 30 pixels
                // apart above the top.
                int spawnY = -GameMain.randomRange(43, 0) - i * 30 - 20 << 16;
                int column = GameMain.randomMask(63, 0);
                // The column offset is 30 at the right waypoint (state 2) and 127 at the left
                // (state 1).
                if (state == 2) {
                    column += 30;
                } else {
                    column += 127;
                }
                int spawnX = column << 16;
                int enemyKind = 12;
                // An odd GameMain.frameCounter selects type 13 instead of 12.
                if ((GameMain.frameCounter & 1) == 1) {
                    ++enemyKind;
                }
                Sprite sprite = GameMain.spawnFromPool(GameMain.enemies, enemyKind, spawnX, spawnY);
                if (sprite == null) continue;
                ++GameMain.enemiesSpawned;
                sprite.action = 19;
                sprite.setFrame(4);
                // Clearing bit 64 keeps the minions from being removed at once, since y values
                // such as -110 << 16 lie beyond the -64 << 16 margin. 65664 adds bits 128 and
                // 65536, and action 19 makes them chase.
                sprite.flags &= 0xFFFFFFBF;
                sprite.flags |= 65664;
            }
        }
        this.posX += this.dx;
        this.posY += this.dy;
        GameMain.bossBeam = 0;
        if (this.state != 99) {
            this.bossAttackSequence();
        }
        return true;
    }

    /**
     * Loops through four steps: jumps to a random target, flickers in, attacks while steering
     * there until the sequence finishes, flickers out and is pushed away, then spends 80 calls
     * spawning waves before starting again.
     */
    private boolean bossSpawnPhase() {
        GameMain.bossBeam = 0;
        int accel = 32768;
        int maxSpeed = 131072;
        switch (state) {
            case 0: {
                wait = 0;
                ++state;
                angle = 0;
                dy = 4096;
                dx = 0;
                cooldown = 0;
                break;
            }
            case 1: {
                if (angle == 0) {
                    // dx and dy become the whole displacement to the new random target, and the
                    // position update at the end applies it in a single update; the next call
                    // zeroes them.
                    dx = -posX;
                    dy = -posY;
                    targetX = GameMain.randomMask(127, 47) << 16;
                    targetY = GameMain.randomMask(31, 32) << 16;
                    dx += targetX;
                    dy += targetY;
                    ++angle;
                    break;
                }
                ++angle;
                dx = 0;
                dy = 0;
                // For eight calls bit 1 is on at odd angle values and off at even ones; at 9 the
                // boss stays visible, picks a random drift and moves to state 2.
                if (angle == 9) {
                    this.flags |= 1;
                    ++state;
                    angle = 0;
                    dx = GameMain.randomMask(131071, -65535);
                    dy = GameMain.randomMask(131071, -65535);
                    break;
                }
                if ((angle & 1) == 1) {
                    this.flags |= 1;
                    break;
                }
                this.flags &= 0xFFFFFFFE;
                break;
            }
            case 2: {
                // Steers toward the stored targetX and targetY, accelerating by 0.5 << 16 up to 2
                // << 16, and leaves once finished is set.
                steer(targetX, targetY, accel, maxSpeed);
                bossAttackSequence();
                if (!finished) break;
                angle = 0;
                ++state;
                break;
            }
            case 3: {
                ++angle;
                if (angle == 9) {
                    this.flags &= 0xFFFFFFFE;
                    // Hides the boss and moves it 400 << 16 right for one update, since state 4
                    // zeroes dx. Then, for each target slot holding one of the three boss parts,
                    // it clears bit 1024, frees the slot and decrements GameMain.targetCount;
                    // empty (-1) slots are skipped.
                    dx = 26214400;
                    for (int i = 0; i < 5; ++i) {
                        int slot = GameMain.targetSlots[i];
                        if (slot == -1 || GameMain.enemies[slot] != GameMain.bossParts[0] && GameMain.enemies[slot] != GameMain.bossParts[1] && GameMain.enemies[slot] != GameMain.bossParts[2]) continue;
                        Sprite sprite = GameMain.enemies[slot];
                        sprite.flags &= 0xFFFFFBFF;
                        GameMain.targetSlots[i] = -1;
                        --GameMain.targetCount;
                    }
                    ++state;
                    angle = 0;
                    break;
                }
                if ((angle & 1) == 1) {
                    this.flags |= 1;
                    break;
                }
                this.flags &= 0xFFFFFFFE;
                break;
            }
            case 4: {
                dx = 0;
                ++angle;
                // Comparing only the low 8 bits lets the 0x100 marker set by wave 5 stay without
                // blocking the return to state 1 after 80 calls.
                if ((angle & 0xFF) == 80) {
                    angle = 0;
                    state = 1;
                    break;
                }
                // A wave is chosen on calls 1 and 40, and every runner created gets flags 65536.
                if (angle == 1 || (angle & 0xFF) == 40) {
                    int wave = GameMain.randomRange(6, 0);
                    ScriptRunner first = null;
                    ScriptRunner second = null;
                    ScriptRunner third = null;
                    switch (wave) {
                        case 0: {
                            first = GameMain.spawnWave(7208960, -1048576, 13, 5, 3, 5, 0, 0);
                            second = GameMain.spawnWave(3604480, -2097152, 13, 4, 3, 5, 0, 0);
                            third = GameMain.spawnWave(10813440, -2097152, 13, 4, 3, 5, 0, 0);
                            break;
                        }
                        case 1: {
                            first = GameMain.spawnWave(-1048576, -1048576, 15, 4, 3, 3, 0, 0);
                            second = GameMain.spawnWave(-1048576, 2621440, 15, 4, 3, 3, 0, 0);
                            third = GameMain.spawnWave(-1048576, 6291456, 15, 4, 3, 3, 0, 0);
                            break;
                        }
                        case 2: {
                            first = GameMain.spawnWave(15466496, -1048576, 16, 4, 3, 3, 0, 0);
                            second = GameMain.spawnWave(15466496, 2621440, 16, 4, 3, 3, 0, 0);
                            third = GameMain.spawnWave(15466496, 6291456, 16, 4, 3, 3, 0, 0);
                            break;
                        }
                        case 3: {
                            first = GameMain.spawnWave(-1048576, 0, 15, 4, 4, 3, 0, 0);
                            second = GameMain.spawnWave(15466496, 0, 16, 4, 4, 3, 0, 0);
                            break;
                        }
                        case 4: {
                            first = GameMain.spawnWave(3604480, -1048576, 24, 5, 4, 3, 0, 0);
                            second = GameMain.spawnWave(10813440, -1048576, 23, 5, 4, 3, 0, 0);
                            break;
                        }
                        case 5: {
                            // Wave 5 creates no runners; it sets the 0x100 bit in angle, which
                            // switches on the trickle of chasers below.
                            angle |= 0x100;
                            break;
                        }
                    }
                    if (first != null) {
                        first.flags = 65536;
                    }
                    if (second != null) {
                        second.flags = 65536;
                    }
                    if (third != null) {
                        third.flags = 65536;
                    }
                    break;
                }
                // With that bit set, every eighth call spawns one type-15 chaser at a random x
                // above the top.
                if ((angle & 256) == 0) break;
                if ((angle & 7) != 0) break;
                int spawnY = -GameMain.randomRange(30, 0) - 20 << 16;
                int spawnX = GameMain.randomMask(127, 47) << 16;
                Sprite sprite = GameMain.spawnFromPool(GameMain.enemies, 15, spawnX, spawnY);
                if (sprite == null) break;
                sprite.action = 19;
                sprite.flags |= 65536;
                ++GameMain.enemiesSpawned;
                break;
            }
            case 99: {
                dx = 0;
                dy = 0;
                --angle;
                if ((angle & 1) == 0) {
                    GameMain.spawnBossDebris();
                }
                if (angle != 0) break;
                GameMain.playerState = 12;
            }
        }
        this.posX += this.dx;
        this.posY += this.dy;
        return true;
    }

    /**
     * Stage 0 fires a burst from the left, stage 1 a burst from the right, and stages 2 and 3 a
     * 16-shot ring each. Stage 4 pulses bossBeam between 28 and 30 for 20 calls, then stage 5
     * holds it at 500 for 20 calls and sets finished.
     */
    private void bossAttackSequence() {
        finished = false;
        int shift = 0;
        // In world 2 the 30-update cooldowns are halved to 15.
        if (GameMain.worldIndex == 2) {
            shift = 1;
        }
        if (this.cooldown == 0) {
            switch (this.attackState) {
                case 0: {
                    // Each stage is skipped with no cooldown when its boss part has bit 256 set.
                    if ((GameMain.bossParts[0].flags & 256) == 0) {
                        // The burst starts 25 << 16 to the side and 2 << 16 above the boss.
                        this.burst(-1638400, -131072);
                        this.attackState = 1;
                        this.cooldown = 30 >> shift;
                        break;
                    }
                    this.attackState = 1;
                    break;
                }
                case 1: {
                    if ((GameMain.bossParts[1].flags & 256) == 0) {
                        this.burst(1638400, -131072);
                        this.attackState = 2;
                        this.cooldown = 30 >> shift;
                        break;
                    }
                    this.attackState = 2;
                    break;
                }
                case 2:
                case 3: {
                    // When part 2 is active, stages 2 and 3 each fire a ring from (-1, 14) << 16;
                    // when it is not, the sequence jumps straight to stage 4.
                    if ((GameMain.bossParts[2].flags & 256) == 0) {
                        for (int i = 0; i < 16; ++i) {
                            this.spawnChild(1, i << 4, 7, -65536, 917504);
                        }
                        ++this.attackState;
                        this.cooldown = 30 >> shift;
                        this.counter = 0;
                        break;
                    }
                    this.attackState = 4;
                    this.counter = 0;
                    break;
                }
                case 4: {
                    // cooldown stays 0 during the beam stages, so each update advances counter and
                    // the beam value alternates 28, 30, 28 and so on.
                    GameMain.bossBeam = ((this.counter & 1) << 1) + 28;
                    ++this.counter;
                    if (this.counter == 20) {
                        this.counter = 0;
                        ++this.attackState;
                        break;
                    }
                    break;
                }
                case 5: {
                    GameMain.bossBeam = 500;
                    ++this.counter;
                    if (this.counter == 20) {
                        GameMain.bossBeam = 0;
                        this.counter = 0;
                        this.attackState = 0;
                        // Set only here; bossSpawnPhase waits for it to leave its attack step.
                        finished = true;
                        break;
                    }
                    break;
                }
            }
        } else {
            --this.cooldown;
        }
    }

    /**
     * Moves by the shared static dx and dy, so it follows whatever the boss routines last stored
     * there.
     */
    private boolean bossDrift() {
        this.posX += this.dx;
        this.posY += this.dy;
        return true;
    }

    /**
     * Places the object on a circle around GameMain.boss, using the speed-40 vector as the offset,
     * and advances 8 steps per call for 32 calls per turn. velX and velY are zeroed so the next
     * update's motion step adds nothing, and the frame uses a heading a quarter turn ahead.
     */
    public boolean orbitBoss() {
        int speed = 40;
        this.angle += 8;
        this.angle &= 0xFF;
        this.setVelocity(this.angle, speed);
        this.posX = this.velX + GameMain.boss.posX;
        this.posY = this.velY + GameMain.boss.posY;
        this.velX = 0;
        this.velY = 0;
        this.setFrameForAngle(this.angle + 64);
        return true;
    }

    public void reset() {
        // 28969 is 16384+8192+4096+256+32+8+1: drawn, centered and looping the full animation from
        // phase 0. The current frame is left unchanged.
        this.flags = 28969;
        this.phase = 0;
        this.frameCount = (byte)(TileMap.frameCount(this.imageId) - 1);
        this.frameDelay = 1;
        this.frameTimer = 1;
    }

    /**
     * Static, so every Sprite shares these boss movement and target values.
     */
    private static int dx;
    private static int dy;
    private static int targetX;
    private static int targetY;
    /**
     * Cleared at the start of each bossAttackSequence call and set only when stage 5 completes.
     */
    private static boolean finished;
}
