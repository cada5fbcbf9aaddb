/*
 * Runs each job of the game end to end in MicroEmulator through a Phone object that presses keys,
 * reads and writes static fields by "Class.field" names, calls static methods and captures the
 * screen. Each test starts a fresh phone, steers through the menus with turn, newGame or
 * continueSaved, or first seeds the save record with savedGame, then asserts on game fields, the
 * stored record and screen pixels. playLevel and fightBoss are simple autopilots: every 10 ms they
 * read enemy, player and boss positions, hold LEFT or RIGHT through steer, and fire lightning
 * through strike when targets are marked. Waits poll a condition against a time limit, and stop
 * shuts the phone down after every test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/* One test for each job of the game, played through the phone's keys in MicroEmulator. */
public class JobsTest {

    /**
     * The running emulator for the current test; it stays null if the test failed before starting
     * one, which stop checks.
     */
    private Phone phone;

    @After
    public void stop()
    {
        if (phone != null) {
            phone.stop();
        }
    }

    /**
     * Reads an int static field named as "Class.field".
     */
    private int get(String name)
    {
        return phone.getInt(name);
    }

    private void until(String name, int value) throws InterruptedException
    {
        // Waits up to 20 seconds for the field to reach the value.
        phone.waitFor(() -> get(name) == value, 20000);
    }

    // turns the menu carousel with one key until it shows the screen
    private void turn(String key, int screen) throws InterruptedException
    {
        // At most eight presses; after each one the loop waits until the screen has changed and
        // pendingDelta is back to 0, so the carousel has settled before the next key. The assert
        // fails if the screen was never reached.
        for (int i = 0; i < 8 && get("GameMain.menuScreen") != screen; i++) {
            int before = get("GameMain.menuScreen");
            phone.press(key);
            phone.waitFor(() -> get("GameMain.menuScreen") != before && get("GameMain.pendingDelta") == 0, 5000);
        }

        assertEquals(screen, get("GameMain.menuScreen"));
    }

    // New game from the menu, past the story screen, into level 1
    private void newGame() throws InterruptedException
    {
        // On menu screen 0 the first SELECT reaches screenState 4 and the second reaches 3, the
        // level.
        phone.press("SELECT");
        until("GameMain.screenState", 4);
        phone.press("SELECT");
        until("GameMain.screenState", 3);
    }

    // the record of an earlier session: continues left and the world and level it reached
    private void savedGame(int continues, int world, int level)
    {
        // Writes bytes 8, 9 and 10 of the array read from GameMain.saveData, which the menu then
        // reads as the saved game.
        byte[] save = (byte[]) phone.get("GameMain.saveData");

        save[8] = (byte) continues;
        save[9] = (byte) world;
        save[10] = (byte) level;
    }

    private void continueSaved() throws InterruptedException
    {
        // Menu screen 1 is Continue.
        turn("RIGHT", 1);
        phone.press("SELECT");
        until("GameMain.screenState", 3);
    }

    // a saved game at the third level of a world, continued and played to its boss
    private void startAtBoss(int world, int continues) throws Exception
    {
        phone = Phone.start();
        // Level index 2 is the third level of the world.
        savedGame(continues, world, 2);
        continueSaved();
        reachBoss();
    }

    // the third level: at its end the boss comes
    private void reachBoss() throws InterruptedException
    {
        // Stops at the boss or when state leaves 1; the assert then fails the test if the ships
        // were lost before the boss came.
        playLevel(() -> phone.get("GameMain.boss") != null || get("GameMain.state") != 1);
        assertNotNull(phone.get("GameMain.boss"));
    }

    /**
     * The steering key now held, or null.
     */
    private String steering;

    // holds one of LEFT and RIGHT, or neither
    private void steer(String key) throws InterruptedException
    {
        // Compared by reference: callers pass only the literals "LEFT" and "RIGHT" or null, and
        // identical literals are the same object.
        if (key != steering) {
            if (steering != null) {
                phone.up(steering);
            }
            if (key != null) {
                phone.down(key);
            }
            steering = key;
        }
    }

    // strikes the marked enemies with lightning
    private void strike() throws InterruptedException
    {
        // Fires only when something is marked and the lightning timer is 0; ASTERISK is the * key,
        // read as keyBomb.
        if (get("GameMain.targetCount") > 0 && get("GameMain.lightningTimer") == 0) {
            phone.hold("ASTERISK", 20);
        }
    }

    // plays a level: always firing, under the nearest enemy above the ship; a minute at most
    private void playLevel(BooleanSupplier done) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 60000;

        // Key 5 is held for the whole level, so the ship keeps firing.
        phone.down("5");

        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }

            Object[] enemies = (Object[]) phone.get("GameMain.enemies");
            Object player = phone.get("GameMain.player");
            int target = -1;
            int nearest = -999;

            // Among enemies with non-zero flags and neither bit 2048 nor 16384 set, lying more
            // than 20 pixels above the ship and between x 1 and 219, the one with the largest y
            // (the nearest above) becomes the target.
            for (int i = 0; enemies != null && player != null && i < enemies.length; i++) {
                int x = Phone.of(enemies[i], "posX") >> 16;
                int y = Phone.of(enemies[i], "posY") >> 16;

                if (Phone.of(enemies[i], "flags") != 0 && (Phone.of(enemies[i], "flags") & (2048 | 16384)) == 0
                        && y < (Phone.of(player, "posY") >> 16) - 20 && y > nearest && x > 0 && x < 220) {
                    nearest = y;
                    target = x;
                }
            }

            // With a dead zone of 4 pixels: a target at 100 with the ship at 110 is below 106, so
            // LEFT; a target at 112 holds neither key.
            int x = player == null ? 110 : Phone.of(player, "posX") >> 16;
            steer(target == -1 ? null : target > x + 4 ? "RIGHT" : target < x - 4 ? "LEFT" : null);
            strike();
            Thread.sleep(10);
        }

        // Releases both keys so the next phase starts with nothing held.
        steer(null);
        phone.up("5");
    }

    // fights the boss: always firing, sweeping under its three parts and out of its beam,
    // until the boss is beaten or the last ship is lost
    private void fightBoss() throws InterruptedException
    {
        phone.down("5");

        // 1 moves right, -1 left, 0 stands still.
        int direction = 1;
        long beam = 0;

        // Ends at phase 3 or when state leaves 1, as it does when the last ship is lost.
        while (get("GameMain.phase") != 3 && get("GameMain.state") == 1) {
            Object player = phone.get("GameMain.player");
            Object boss = phone.get("GameMain.boss");

            if (player == null || boss == null) {
                Thread.sleep(10);
                continue;
            }

            int x = Phone.of(player, "posX") >> 16;
            int bossX = Phone.of(boss, "posX") >> 16;

            if (get("GameMain.bossBeam") != 0) {
                // Each sighting of the beam extends the dodge 300 ms past the last time it was
                // seen.
                beam = System.currentTimeMillis() + 300;
            }

            if (System.currentTimeMillis() < beam) {
                // Inside 30 pixels of the boss centre the ship moves away from it, and farther out
                // it stands still. Example: ship at 100, boss at 110, distance 10, so -1.
                direction = Math.abs(x - bossX) >= 30 ? 0 : x < bossX ? -1 : 1;
            } else if (x <= bossX - 32 || direction == 0) {
                direction = 1;
            } else if (x >= bossX + 32) {
                direction = -1;
            }

            // The screen limits at 25 and 195 override the sweep.
            if (x < 25) {
                direction = 1;
            } else if (x > 195) {
                direction = -1;
            }

            steer(direction == 1 ? "RIGHT" : direction == -1 ? "LEFT" : null);
            strike();
            Thread.sleep(10);
        }

        steer(null);
        phone.up("5");
    }

    // fights on until the boss is beaten: a lost fight goes on from the saved level with a continue
    private void beatBoss() throws InterruptedException
    {
        fightBoss();

        while (get("GameMain.phase") != 3) {
            // After a loss: wait for state 6, press SELECT until the name is entered, then one
            // more SELECT takes the default yes to continue, which restarts the saved level and
            // needs the boss reached again.
            until("GameMain.state", 6);
            Thread.sleep(300);
            while (!(Boolean) phone.get("GameMain.nameEntered")) {
                phone.press("SELECT");
            }
            phone.press("SELECT");
            until("GameMain.state", 1);
            reachBoss();
            fightBoss();
        }
    }

    private byte[] record()
    {
        // Reads record 1 back from storage, so asserts see what was saved and not just memory.
        return (byte[]) phone.call("GameMain.loadRecord", 1);
    }

    @Test
    public void job01StartShowsLoadingIntroAndMenu() throws Exception
    {
        phone = Phone.start();

        assertEquals(256, ((short[]) phone.get("GameMain.sinTable")).length);
        assertEquals("ION HAWK", phone.get("GameMain.titleText"));
        assertEquals(2, get("GameMain.state"));
        assertEquals(0, get("GameMain.menuScreen"));

        // the menu's black title bar and the header art below it
        int[] screen = phone.screen();
        // Screen pixels are indexed 176 * y + x: (5, 5) must be the black title bar and (88, 30)
        // palette colour 11.
        assertEquals(0, screen[176 * 5 + 5]);
        assertEquals(phone.colour(11), screen[176 * 30 + 88]);
    }

    @Test
    public void job02MenuCarouselTurnsBothWays() throws Exception
    {
        phone = Phone.start();

        // Screens 1 to 6, then 7 % 7 = 0: the carousel of seven wraps rightward, and LEFT from 0
        // wraps to 6.
        for (int screen = 1; screen <= 7; screen++) {
            turn("RIGHT", screen % 7);
        }
        turn("LEFT", 6);
        turn("LEFT", 5);
    }

    @Test
    public void job03NewGameAsksFirstWhenASavedGameHasContinues() throws Exception
    {
        phone = Phone.start();
        savedGame(2, 1, 1);

        phone.press("SELECT");
        // With continues saved, New game first opens submenu 7 with index 1 selected; SELECT there
        // closes it and stays on the menu.
        assertEquals(7, get("GameMain.submenuOpen"));
        assertEquals(1, get("GameMain.submenuIndex"));
        phone.press("SELECT");
        assertEquals(0, get("GameMain.submenuOpen"));

        phone.press("SELECT");
        // UP moves to index 0, and SELECT then starts world 0 and writes 0 continues to the
        // record.
        phone.press("UP");
        assertEquals(0, get("GameMain.submenuIndex"));
        phone.press("SELECT");
        until("GameMain.screenState", 4);
        assertEquals(0, get("GameMain.worldIndex"));
        assertEquals(0, record()[8]);

        phone.press("SELECT");
        until("GameMain.screenState", 3);
        assertEquals(0, get("GameMain.levelIndex"));
        assertEquals(3, get("GameMain.lives"));
        assertEquals(100, get("GameMain.health"));
    }

    @Test
    public void job04ContinueSpendsAContinueAndResumes() throws Exception
    {
        phone = Phone.start();

        // with none left, Ok on Continue does nothing
        turn("RIGHT", 1);
        // Pressed before any continues are seeded, so nothing starts.
        phone.press("SELECT");
        assertEquals(2, get("GameMain.state"));
        assertEquals(1, get("GameMain.menuScreen"));

        savedGame(2, 1, 1);
        // With two continues saved, Continue starts world 1 level 1 and leaves one, in memory and
        // in the record.
        phone.press("SELECT");
        until("GameMain.screenState", 3);
        assertEquals(1, get("GameMain.worldIndex"));
        assertEquals(1, get("GameMain.levelIndex"));
        assertEquals(1, ((byte[]) phone.get("GameMain.saveData"))[8]);
        assertEquals(1, record()[8]);
    }

    @Test
    public void job05OptionsAreKeptAcrossRestarts() throws Exception
    {
        // Deletes the emulator's home directory first, so the run starts from what the game sets
        // up itself.
        deleteFiles(new File("target/home/.microemulator"));
        phone = Phone.start("file");
        turn("RIGHT", 2);

        // The Options screen opens on option 1, the volume; SELECT steps saveData[1] to 3, so
        // volume is (3 + 1) * 25 = 100.
        assertEquals(1, get("GameMain.selectedOption"));
        phone.press("SELECT");
        assertEquals(3, ((byte[]) phone.get("GameMain.saveData"))[1]);
        assertEquals(100, get("GameController.volume"));

        // this device has no vibrator: after the volume comes the fire key 0
        phone.press("DOWN");
        assertEquals(6, get("GameMain.selectedOption"));
        phone.press("SELECT");
        assertEquals(1, ((byte[]) phone.get("GameMain.saveData"))[6]);

        // leaving the screen saves them
        turn("RIGHT", 3);
        // Stopping and starting again proves the values come back from storage.
        phone.stop();

        phone = Phone.start("file");
        byte[] save = (byte[]) phone.get("GameMain.saveData");
        assertEquals(3, save[1]);
        assertEquals(1, save[6]);
        assertEquals(100, get("GameController.volume"));

        // and the key 0 fires
        turn("RIGHT", 0);
        newGame();
        // Holding 0 for 100 ms must fire at least once.
        phone.hold("0", 100);
        assertTrue(get("GameMain.shotsFired") > 0);
    }

    private static void deleteFiles(File file)
    {
        // Children go first because File.delete does not remove a directory that is not empty;
        // listFiles returns null for a plain file or a missing path.
        File[] inside = file.listFiles();

        if (inside != null) {
            for (File each : inside) {
                deleteFiles(each);
            }
        }

        file.delete();
    }

    @Test
    public void job06ControlsListScrolls() throws Exception
    {
        phone = Phone.start();
        turn("RIGHT", 3);

        Vector rows = (Vector) phone.get("GameMain.controlRows");
        // Rows are padded to 22 characters, as row builds them.
        assertTrue(rows.contains(row("UP", "u 2")));
        assertTrue(rows.contains(row("LIGHTNING", "*")));

        // Holding DOWN scrolls the list, and holding UP as long brings it back to 0.
        phone.hold("DOWN", 200);
        assertTrue(get("GameMain.controlsScroll") > 0);
        phone.hold("UP", 200);
        assertEquals(0, get("GameMain.controlsScroll"));
    }

    // a label and its key, spread over the 22 characters of a row
    private static String row(String label, String key)
    {
        // Example: "UP" and "u 2" make 5 characters, so 17 spaces go between them.
        while (label.length() + key.length() < 22) {
            label += " ";
        }

        return label + key;
    }

    @Test
    public void job07HighScoresShowEightRows() throws Exception
    {
        phone = Phone.start();
        turn("RIGHT", 4);

        int[] screen = phone.screen();
        // Row r is sampled at x 8, y 31 + 18r + 4: y 35 for row 0 and y 161 for row 7.
        int font = phone.colour(45);

        for (int row = 0; row < 8; row++) {
            assertEquals("row " + row, font, screen[176 * (31 + row * 18 + 4) + 8]);
        }
        // The first table entry reads "ACE" and the eighth score is 2000.
        assertEquals("ACE", phone.call("GameMain.getFormattedEntry", 0));
        assertEquals(2000, phone.call("GameMain.readScore", 7));
    }

    @Test
    public void job08AboutShowsTheSuiteVersion() throws Exception
    {
        phone = Phone.start();
        turn("LEFT", 5);

        assertTrue(((Vector) phone.get("GameMain.aboutRows")).contains("VERSION 1.0.0"));

        phone.hold("DOWN", 300);
        assertTrue(get("GameMain.aboutScroll") > 0);
    }

    @Test
    public void job09QuitAsksThenEndsTheMidlet() throws Exception
    {
        phone = Phone.start();
        turn("LEFT", 6);

        // Quit opens submenu 42 and SELECT closes it; reopened, DOWN then SELECT ends the loop and
        // the MIDlet's context is gone.
        phone.press("SELECT");
        assertEquals(42, get("GameMain.submenuOpen"));
        phone.press("SELECT");
        assertEquals(0, get("GameMain.submenuOpen"));

        phone.press("SELECT");
        phone.press("DOWN");
        phone.press("SELECT");
        phone.waitFor(() -> !(Boolean) phone.get("GameMain.loopActive"), 5000);
        phone.waitFor(() -> MIDletBridge.getMIDletContext(phone.midlet) == null, 5000);
    }

    @Test
    public void job10PlayALevel() throws Exception
    {
        phone = Phone.start();
        newGame();

        int startY = Phone.of(phone.get("GameMain.player"), "posY");

        // to the right edge: the ship pushes the view sideways, and the camera follows the map
        phone.down("RIGHT");
        Thread.sleep(500);
        // Holding RIGHT for 500 ms pins the ship at x 209; 1441792 is 22 << 16, so the map has
        // scrolled past 22 pixels, and the camera must equal the scroll's whole part as endFrame
        // sets it.
        assertEquals(209, Phone.of(phone.get("GameMain.player"), "posX") >> 16);
        assertTrue(get("TileMap.mapScrollX") > 1441792);
        assertEquals(get("TileMap.mapScrollX") >> 16, get("Sprite.cameraOffsetX"));
        phone.up("RIGHT");

        phone.hold("UP", 100);
        assertTrue(Phone.of(phone.get("GameMain.player"), "posY") < startY);

        // back to the middle, then firing bursts under the waves
        phone.hold("LEFT", 150);
        playLevel(() -> get("GameMain.enemiesKilled") >= 3);

        assertTrue(get("GameMain.shotsFired") >= 3);
        assertTrue(get("GameMain.hitsLanded") > 0);
        assertTrue(get("GameMain.enemiesSpawned") >= get("GameMain.enemiesKilled"));
        assertTrue(get("GameMain.score") > 0);

        // the HUD: its black bar and the health bar's colour
        int[] screen = phone.screen();
        // (100, 15) lies in the black HUD bar; (25, 11) lies in the health bar from x 24, red only
        // if health / 2 is at least 2.
        assertEquals(0, screen[176 * 15 + 100]);
        assertEquals(0xE03020, screen[176 * 11 + 25]);
    }

    // level 1: the first gunship comes down the middle and leaves the lock-on, which falls onto the ship
    private void pickUpTheLockOn() throws Exception
    {
        phone = Phone.start();
        newGame();
        phone.down("5");
        // Holds fire until bit 4 of powerFlags is set.
        phone.waitFor(() -> (get("GameMain.powerFlags") & 4) != 0, 20000);
        phone.up("5");
    }

    @Test
    public void job11PickUpTheLockOn() throws Exception
    {
        pickUpTheLockOn();

        assertTrue(get("GameMain.enemiesKilled") >= 1);
        assertTrue(get("GameMain.score") >= 300);
    }

    @Test
    public void job12LockOnAndLightning() throws Exception
    {
        pickUpTheLockOn();

        // the column of ground targets passes under the reticle
        phone.waitFor(() -> get("GameMain.targetCount") == 3, 20000);
        // Expected score: 50 per marked target, plus 25 times byte 2 of each target's kind row of
        // 5 bytes in spriteData. Example: three targets whose byte is 2 add 150 + 150 = 300; slots
        // of -1 are empty.
        int score = get("GameMain.score") + 3 * 50;
        Object[] enemies = (Object[]) phone.get("GameMain.enemies");
        byte[] kinds = (byte[]) phone.get("Sprite.spriteData");
        for (int slot : (int[]) phone.get("GameMain.targetSlots")) {
            if (slot != -1) {
                score += kinds[Phone.of(enemies[slot], "kind") * 5 + 2] * 25;
            }
        }

        phone.hold("ASTERISK", 60);
        phone.waitFor(() -> get("GameMain.targetCount") == 0, 5000);

        // Three targets in one strike give a combo of 3, which is also the best so far.
        assertEquals(3, get("GameMain.comboLevel"));
        assertEquals(3, get("GameMain.bestCombo"));
        assertEquals(score, get("GameMain.score"));
    }

    @Test
    public void job13PauseMenuWithOptions() throws Exception
    {
        phone = Phone.start();
        newGame();

        // POUND opens the pause menu, and the map scroll must not change over 200 ms.
        phone.press("POUND");
        assertTrue((Boolean) phone.get("GameMain.pauseMenuOpen"));
        int scroll = get("TileMap.mapScrollY");
        Thread.sleep(200);
        assertEquals(scroll, get("TileMap.mapScrollY"));

        assertEquals(0, get("GameMain.selectedOption"));
        // DOWN moves to option 1 (volume), SELECT sets it to 3, then UP and SELECT on option 0
        // close the menu; the record already holds 3 and the scroll moves again.
        phone.press("DOWN");
        phone.press("SELECT");
        assertEquals(3, ((byte[]) phone.get("GameMain.saveData"))[1]);
        phone.press("UP");
        phone.press("SELECT");
        assertFalse((Boolean) phone.get("GameMain.pauseMenuOpen"));
        assertEquals(3, record()[1]);
        Thread.sleep(200);
        assertTrue(get("TileMap.mapScrollY") < scroll);

        // quit to the menu
        phone.press("SOFT2");
        // SOFT2 reopens the menu, and UP from option 0 wraps to option 7, which quits to the menu.
        phone.press("UP");
        assertEquals(7, get("GameMain.selectedOption"));
        phone.press("SELECT");
        until("GameMain.state", 2);
        assertEquals(1, get("GameMain.phase"));
    }

    @Test
    public void job14BeatTheBossToReachTheNextWorld() throws Exception
    {
        // World 0 with nine continues leaves room for lost fights in beatBoss.
        startAtBoss(0, 9);

        Object[] parts = (Object[]) phone.get("GameMain.bossParts");
        // This boss has three parts, 225 health and some minions.
        assertEquals(3, parts.length);
        assertEquals(225, get("GameMain.bossMaxHealth"));
        assertTrue(get("GameMain.bossMinionCount") > 0);

        beatBoss();
        assertNull(phone.get("GameMain.boss"));

        // the summary, and the bonus stage if the rank opens it, then the next world's story
        while (get("GameMain.screenState") != 4) {
            // SELECT only on phase 3 screens, until the next world's story (screenState 4)
            // appears.
            if (get("GameMain.phase") == 3) {
                phone.press("SELECT");
            }
            Thread.sleep(50);
        }
        assertEquals(1, get("GameMain.worldIndex"));
        assertEquals(0, get("GameMain.levelIndex"));
    }

    @Test
    public void job15SummaryRankOpensTheBonusStage() throws Exception
    {
        phone = Phone.start();
        newGame();
        // Plays the whole first level until the summary, phase 3.
        playLevel(() -> get("GameMain.phase") == 3);

        // three in four shot down or better: the rank opens the bonus stage
        assertTrue(get("GameMain.enemiesKilled") * 100 / get("GameMain.enemiesSpawned") >= 75);
        // canContinue must turn true before SELECT is accepted.
        phone.waitFor(() -> (Boolean) phone.get("GameMain.canContinue"), 5000);

        phone.press("SELECT");
        // World index 3 is where the bonus stage runs.
        until("GameMain.worldIndex", 3);
        until("GameMain.phase", 0);
        int score = get("GameMain.score");

        // Fire is held through the bonus stage, which must end with bonusResult 4 and at least 350
        // points per ring.
        phone.down("5");
        until("GameMain.phase", 3);
        phone.up("5");
        assertEquals(4, get("GameMain.bonusResult"));
        assertTrue(get("GameMain.score") >= score + get("GameMain.ringsCollected") * 350);

        // then the game goes on with the next level
        phone.press("SELECT");
        // After the bonus stage the game goes back to world 0 at level 1.
        until("GameMain.levelIndex", 1);
        assertEquals(0, get("GameMain.worldIndex"));
        until("GameMain.screenState", 3);
    }

    @Test
    public void job16GameOverOffersTheContinue() throws Exception
    {
        // World 1 with two continues; reachBoss released every key, so the ship stays idle.
        startAtBoss(1, 2);

        // the ship stays put, not firing, until the boss has taken its last life
        phone.waitFor(() -> get("GameMain.state") == 6, 60000);
        assertEquals(0, get("GameMain.lives"));
        Thread.sleep(200);

        int score = get("GameMain.score");
        phone.set("GameMain.framesPerSecond", 10);
        // entryRow is -1 when the score missed the table. Otherwise UP turns the first letter from
        // A to B and three SELECTs accept the letters, so the entry reads BAA with this score.
        if (get("GameMain.entryRow") != -1) {
            int row = get("GameMain.entryRow");
            phone.press("UP");
            phone.press("SELECT");
            phone.press("SELECT");
            phone.press("SELECT");
            assertEquals("BAA", phone.call("GameMain.getFormattedEntry", row));
            assertEquals(score, phone.call("GameMain.readScore", row));
        }
        assertTrue((Boolean) phone.get("GameMain.nameEntered"));

        // yes: a continue is spent (more may have been picked up on the way) and the saved level starts again
        int continues = ((byte[]) phone.get("GameMain.saveData"))[8];
        assertTrue((Boolean) phone.get("GameMain.continueChosen"));
        // RIGHT moves to no and LEFT back to yes.
        phone.press("RIGHT");
        assertFalse((Boolean) phone.get("GameMain.continueChosen"));
        phone.press("LEFT");
        phone.press("SELECT");
        until("GameMain.state", 1);
        // One continue spent; world 1 level 2 restarts with three lives and a score of 0.
        assertEquals(continues - 1, ((byte[]) phone.get("GameMain.saveData"))[8]);
        assertEquals(1, get("GameMain.worldIndex"));
        assertEquals(2, get("GameMain.levelIndex"));
        assertEquals(3, get("GameMain.lives"));
        assertEquals(0, get("GameMain.score"));
    }

    @Test
    public void job17TheEndAndTheHighScoreEntry() throws Exception
    {
        // World 2 is the last one: after its boss, world 3's story begins with "THE END".
        startAtBoss(2, 9);
        beatBoss();

        phone.press("SELECT");
        until("GameMain.screenState", 4);
        assertEquals(3, get("GameMain.worldIndex"));
        assertEquals("THE END", ((Vector) phone.get("GameMain.lines")).elementAt(0));

        phone.press("SELECT");
        until("GameMain.state", 6);
        phone.set("GameMain.framesPerSecond", 10);
        Thread.sleep(200);
        int score = get("GameMain.score");
        byte[] before = record();
        int row = get("GameMain.entryRow");
        // The new row is placed below every stored score that is equal or higher.
        assertEquals(row, countAbove(before, score));

        // UP makes the first letter B, SELECT accepts it, DOWN takes the second letter from A to
        // !, and two SELECTs finish, so the entry reads B!A.
        phone.press("UP");
        phone.press("SELECT");
        phone.press("DOWN");
        phone.press("SELECT");
        phone.press("SELECT");
        assertEquals("B!A", phone.call("GameMain.getFormattedEntry", row));
        assertEquals(score, phone.call("GameMain.readScore", row));

        // Back at the menu: no continues remain, and the stored table from the new row on has
        // moved down one row of 7 bytes, the old eighth row dropped.
        phone.press("SELECT");
        until("GameMain.state", 2);
        byte[] after = record();
        assertEquals(0, after[8]);
        assertArrayEquals(Arrays.copyOfRange(before, 11 + row * 7, 11 + 49),
                          Arrays.copyOfRange(after, 11 + (row + 1) * 7, 11 + 56));
    }

    // the rows of the saved table with a score at or above this one
    private static int countAbove(byte[] save, int score)
    {
        int row = 0;

        // The table starts at byte 11, 7 bytes per row, and each score is 3 little-endian bytes at
        // offset 3. Example: 0xD0, 0x07, 0x00 read as 2000.
        while (row < 8 && (save[14 + row * 7] & 0xFF | (save[15 + row * 7] & 0xFF) << 8 | (save[16 + row * 7] & 0xFF) << 16) >= score) {
            row++;
        }

        return row;
    }

    @Test
    public void job18HidingPausesAndShowingOpensThePauseMenu() throws Exception
    {
        phone = Phone.start();
        newGame();
        Display display = Display.getDisplay(phone.midlet);
        Displayable game = display.getCurrent();

        // a call comes in
        display.setCurrent(new Canvas() {
            // An empty screen stands in for a call taking the display.
            protected void paint(Graphics g)
            {
            }
        });
        // Hiding the canvas pauses the game and the tune, and the map scroll must hold still.
        phone.waitFor(() -> !(Boolean) phone.get("GameMain.gameActive"), 5000);
        assertTrue((Boolean) phone.get("GameController.tunePaused"));
        int scroll = get("TileMap.mapScrollY");
        Thread.sleep(200);
        assertEquals(scroll, get("TileMap.mapScrollY"));

        // Showing the canvas again resumes the game into the pause menu and lets the tune go on.
        display.setCurrent(game);
        phone.waitFor(() -> (Boolean) phone.get("GameMain.gameActive"), 5000);
        assertTrue((Boolean) phone.get("GameMain.pauseMenuOpen"));
        assertFalse((Boolean) phone.get("GameController.tunePaused"));
    }

    @Test
    public void job19SoundFollowsTheOptions() throws Exception
    {
        deleteFiles(new File("target/home/.microemulator"));
        phone = Phone.start("file");
        // Defaults after deleting storage: volume 75 (level 2) with sound and music on.
        assertEquals(75, get("GameController.volume"));
        assertTrue((Boolean) phone.get("GameController.soundOn"));
        assertTrue((Boolean) phone.get("GameController.musicOn"));

        // a shot is heard, and the level's tune waits behind the pause the level starts with
        newGame();
        assertTrue((Boolean) phone.get("GameController.tunePlaying"));
        phone.down("5");
        // Firing must start an effect, so effect becomes non-null.
        phone.waitFor(() -> phone.get("GameController.effect") != null, 5000);
        phone.up("5");

        // a record saved with sound and music off starts the game silent
        byte[] save = (byte[]) phone.get("GameMain.saveData");
        // Clears bytes 2 and 4, which the comment above gives as sound and music, then saveRecords
        // stores them for the restart.
        save[2] = 0;
        save[4] = 0;
        phone.call("GameMain.saveRecords");
        phone.stop();

        phone = Phone.start("file");
        assertFalse((Boolean) phone.get("GameController.soundOn"));
        assertFalse((Boolean) phone.get("GameController.musicOn"));
        newGame();
        phone.down("5");
        long end = System.currentTimeMillis() + 1000;
        // For one second of firing, effect must stay null because playSound ignores calls while
        // sound is off; shotsFired proves shots were fired.
        while (System.currentTimeMillis() < end) {
            assertNull(phone.get("GameController.effect"));
        }
        phone.up("5");
        assertNotEquals(0, get("GameMain.shotsFired"));
    }
}
