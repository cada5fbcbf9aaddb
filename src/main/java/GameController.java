/*
 * The canvas the game draws on, and a static hub for key input, HUD drawing and tone audio. Key
 * callbacks set bits in keysDown and keysTapped under the class lock, readKeys copies them once
 * per frame into keysPressed and keysHeld, and pressed and held answer from that copy. endFrame
 * aligns the sprite camera with the map scroll, then repaints and waits, and paint hands the
 * Graphics to the world after blacking out the area below the 208-pixel play field. A thread
 * started by initAudio plays one tone at a time, with effect notes ahead of tune notes. The
 * constructor must run before setup, start, endFrame and initAudio, because they use the static
 * midlet and canvas it sets.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public class GameController extends Canvas implements Runnable {

    public static MIDlet midlet;

    /**
     * Set by the constructor; endFrame and initAudio call through it, so a GameController must
     * exist first.
     */
    private static GameController canvas;

    private GameMain world;

    /* device profile */
    public static boolean hasVibrator;

    /**
     * Set by setup from the device's own answers.
     */
    public static boolean hasBacklight;

    // this profile has a spare key (0) for the second fire button of option 6
    public static boolean hasSpareKey = true;

    public static boolean twoKeyFire = false;

    /**
     * Row index into keyNames, which has one row, so 0 is the only usable value.
     */
    public static int keySet = 0;

    // per key set, the text id of the key for each row of the Controls screen, -1 for none
    public static final int[][] keyNames = {
        {107, 108, 109, 110, 111, 112, 113, 114, 115, 116, -1, -1, 116, 111}
    };

    /* keys: one bit each; the menu and ship names share the bits of the keys that do them */
    public static final int keyUp = 1;

    public static final int keyDown = 2;

    public static final int keyLeft = 4;

    public static final int keyRight = 8;

    public static final int keyOk = 16;

    public static final int keyFireAlt = 32;

    public static final int keyBomb = 64;

    public static final int keyPause = 128;

    public static final int keyPrev = keyLeft;

    public static final int keyNext = keyRight;

    public static final int keyFire = keyOk;

    public static final int keyPlayerUp = keyUp;

    public static final int keyPlayerDown = keyDown;

    /**
     * Bits of the keys down right now: keyPressed sets them and keyReleased clears them.
     */
    private static int keysDown;

    /**
     * Bits pressed since the last readKeys, kept even if the key is released first, so a press
     * shorter than a frame still counts.
     */
    private static int keysTapped;

    private static int keysPressed;

    /**
     * Per-frame copies made by readKeys; pressed and held read only these, so every query within
     * one frame agrees.
     */
    private static int keysHeld;

    /* drawing */
    private static int offsetX;

    /**
     * offsetX and offsetY only accumulate setOffset's deltas, and both resetGraphics and clipTo
     * add them to every clip.
     */
    private static int offsetY;

    /* sound */
    private static final byte[][] effects = {
        {72, 76, 79, 84, 79, 84},   // 0 score jingle
        {60, 64, 67, 72},           // 1 menu jingle
        {96},                       // 2 shot
        {45},                       // 3 hit
        {40},                       // 4 hit
        {84, 91},                   // 5 pick-up
        {100},                      // 6 lock
        {36, 31, 36}                // 7 lightning
    };

    /**
     * Passed to Manager.playTone as note numbers; 0 is a rest, which run skips but still waits
     * out.
     */
    private static final byte[] tune = {
        57, 0, 60, 64, 57, 0, 62, 65, 55, 0, 59, 62, 55, 0, 64, 62
    };

    /**
     * The effect now sounding, or null; playSound and the audio thread both use it under the class
     * lock.
     */
    private static byte[] effect;

    private static int effectPos;

    /**
     * Wraps to 0 after the last note, so the tune loops until stopAudio.
     */
    private static int tunePos;

    private static boolean tunePlaying;

    private static boolean tunePaused;

    private static boolean soundOn;

    private static boolean musicOn;

    /**
     * Loudness 0 to 100 handed to playTone, set through setVolume.
     */
    private static int volume;

    public GameController(MIDlet midlet, GameMain world)
    {
        GameController.midlet = midlet;

        this.world = world;

        canvas = this;
    }

    public static void setup()
    {
        Display display = Display.getDisplay(midlet);

        // vibrate(0) asks for no vibration; its result tells whether the device has a vibrator.
        hasVibrator = display.vibrate(0);

        hasBacklight = display.flashBacklight(0);
    }

    public void start()
    {
        // Full-screen mode gives the canvas the whole display, including the strip paint blacks
        // out.
        setFullScreenMode(true);

        Display.getDisplay(midlet).setCurrent(this);
    }

    public static void init()
    {
        prepareFrame();
    }

    /**
     * Clears all four masks so no press from before this point reaches the next frame; it holds
     * the same lock as the key callbacks.
     */
    public static synchronized void prepareFrame()
    {
        keysDown = 0;

        keysTapped = 0;

        keysPressed = 0;

        keysHeld = 0;
    }

    protected void paint(Graphics g)
    {
        g.setColor(0);
        // Blacks out whatever lies below the 208-pixel-high play area; on a screen 208 pixels high
        // or less the height is zero or negative and nothing is filled.
        g.fillRect(0, 208, getWidth(), getHeight() - 208);

        world.paint(g);
    }

    protected void hideNotify()
    {
        // Losing the display pauses the game, and showNotify resumes it when the canvas is shown
        // again.
        GameMain.pauseGame();
    }

    protected void showNotify()
    {
        GameMain.resumeGame();
    }

    public static void endFrame()
    {
        // the camera follows the map's horizontal scroll
        Sprite.cameraOffsetX = TileMap.mapScrollX >> 16;

        // serviceRepaints blocks until the pending paint has run, so the frame is drawn before the
        // caller's next step.
        canvas.repaint();

        canvas.serviceRepaints();
    }

    /* keys */
    private int keyBit(int keyCode)
    {
        // Digit and soft-key codes are checked first; any other code falls through to its game
        // action, such as the arrow keys. An unmapped key yields 0, which leaves the masks
        // unchanged.
        switch (keyCode) {
        case KEY_NUM2: return keyUp;
        case KEY_NUM8: return keyDown;
        case KEY_NUM4: return keyLeft;
        case KEY_NUM6: return keyRight;
        case KEY_NUM5: return keyOk;
        case KEY_NUM0: return keyFireAlt;
        case KEY_STAR: return keyBomb;
        case KEY_POUND:
        case -6:
        case -7: return keyPause;
        }

        switch (getGameAction(keyCode)) {
        case UP: return keyUp;
        case DOWN: return keyDown;
        case LEFT: return keyLeft;
        case RIGHT: return keyRight;
        case FIRE: return keyOk;
        }

        return 0;
    }

    protected void keyPressed(int keyCode)
    {
        int bit = keyBit(keyCode);

        synchronized (GameController.class) {
            // The same bit goes into both masks, so a press is seen as down and as tapped.
            keysDown |= bit;

            keysTapped |= bit;
        }
    }

    protected void keyReleased(int keyCode)
    {
        int bit = keyBit(keyCode);

        synchronized (GameController.class) {
            // Only the down bit is cleared; the tapped bit stays until readKeys has seen it.
            keysDown &= ~bit;
        }
    }

    public static synchronized void readKeys()
    {
        // Example: keyOk pressed and released between two reads leaves keysDown 0 and keysTapped
        // 16, so both pressed(keyOk) and held(keyOk) are true for that one frame.
        keysPressed = keysTapped;

        keysHeld = keysDown | keysTapped;

        keysTapped = 0;
    }

    public static boolean pressed(int key)
    {
        // The argument may OR several bits together, and any one of them being set answers true;
        // keyFire and keyOk share one bit.
        return (keysPressed & key) != 0;
    }

    public static boolean held(int key)
    {
        return (keysHeld & key) != 0;
    }

    /* drawing helpers */
    public static void setOffset(int dx, int dy)
    {
        offsetX += dx;

        offsetY += dy;
    }

    public static void resetGraphics(Graphics g)
    {
        // Clips to the 176 by 208 play area, shifted by the accumulated offset.
        g.setClip(offsetX, offsetY, 176, 208);
    }

    public static void clipTo(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(offsetX + x, offsetY + y, w, h);
    }

    public static int toScreen(int x)
    {
        // x is 16.16 fixed point. Example: 0x00640000 (100 pixels) with cameraOffsetX 22 gives
        // screen x 78.
        return (x >> 16) - Sprite.cameraOffsetX;
    }

    public static void drawOverlay(Graphics g)
    {
        g.setColor(0);
        // A 16-pixel black bar across the top holds score, high score, lives and combo.
        g.fillRect(0, 0, 176, 16);

        GameMain.drawText(g, 0, 2, 0, Integer.toString(GameMain.score));

        GameMain.drawTextRight(g, 0, 174, 0, "HI " + GameMain.highScore);

        GameMain.drawText(g, 0, 2, 8, "X" + GameMain.lives);

        resetGraphics(g);
        g.setColor(0x404040);
        // The bar is 50 pixels wide and health is halved, so 100 fills it; health 60 draws 30
        // pixels.
        g.fillRect(24, 10, 50, 4);
        g.setColor(0xE03020);
        g.fillRect(24, 10, GameMain.health / 2, 4);

        if (GameMain.comboTimer != 0) {
            // The timer is spent here, so the combo label shows for as many overlay draws as the
            // timer held.
            GameMain.comboTimer--;

            GameMain.drawTextRight(g, 0, 174, 8, "COMBO X" + GameMain.comboLevel);
        }
    }

    // the boss's beam from its centre: a flickering warning, then the beam that collideBoss hurts with
    public static void drawBeam(Graphics g, int x, int y, int flag)
    {
        // The beam is twice this half-width, four pixels wider than the player's hit radius on
        // each side.
        int half = GameMain.player.hitRadius + 4;

        resetGraphics(g);

        // Above 100 the full beam is drawn down to y 192, at exactly 30 a one-pixel warning line
        // is drawn, and any other value draws nothing.
        if (flag > 100) {
            g.setColor(0xFF4020);
            g.fillRect(x - half, y, half << 1, 192 - y);
            g.setColor(0xFFFFFF);
            g.fillRect(x - 1, y, 3, 192 - y);
        } else if (flag == 30) {
            g.setColor(0xFF4020);
            g.drawLine(x, y, x, 192);
        }
    }

    /* sound: tones made in code, played one note at a time by the audio thread */
    public static void initAudio()
    {
        // Runs this canvas's run loop on its own thread, so the constructor must already have set
        // canvas.
        new Thread(canvas).start();
    }

    public static synchronized void playSound(int id)
    {
        if (soundOn) {
            // A new effect replaces the one sounding and starts from its first note; with sound
            // off the call does nothing.
            effect = effects[id];

            effectPos = 0;
        }
    }

    public static void setVolume(int level)
    {
        // Levels 0 to 3 map to 25, 50, 75 and 100.
        volume = (level + 1) * 25;
    }

    public static void setSoundOn(boolean on)
    {
        soundOn = on;
    }

    public static void setMusicOn(boolean on)
    {
        musicOn = on;
    }

    public static void startAudio()
    {
        tunePos = 0;

        tunePlaying = true;

        tunePaused = false;
    }

    public static void stopAudio()
    {
        tunePlaying = false;
    }

    public static void pauseAudio()
    {
        tunePaused = true;
    }

    public static void resumeAudio()
    {
        tunePaused = false;
    }

    private static synchronized int nextEffectNote()
    {
        // -1 means no effect note, which lets run fall back to the tune.
        if (effect == null) {
            return -1;
        }

        int note = effect[effectPos++];

        // After the last note the effect is dropped, so the next call returns -1.
        if (effectPos == effect.length) {
            effect = null;
        }

        return note;
    }

    public void run()
    {
        while (true) {
            // Effect notes last 60 ms; tune notes set 180 ms below.
            int length = 60;

            int note = nextEffectNote();

            // Effects come first; the tune advances only when no effect note is due and music is
            // on, started and not paused.
            if (note == -1 && tunePlaying && !tunePaused && musicOn) {
                note = tune[tunePos];

                tunePos = (tunePos + 1) % tune.length;

                length = 180;
            }

            // A rest (0) plays nothing but still takes its full length in the sleep below, which
            // keeps the tune's rhythm.
            if (note > 0) {
                try {
                    Manager.playTone(note, length, volume);
                } catch (Throwable noSound) {
                    // no sound device: the game goes on silent
                }
            }

            try {
                // The sleep paces the loop to one note per length; an interrupt ends the audio
                // thread.
                Thread.sleep(length);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
