/*
 * Drives one shared game, started once in MicroEmulator with its pause menu open, by reading and
 * writing the game's static fields and calling its methods by name through Phone. Each test sets
 * up the sprite pools it needs, calls one game routine directly and checks the fields that routine
 * changed. All tests share the game's state (pools, score, power flags, ship position), so each
 * test clears the pools it uses first and puts back the flags and counters it changed. Positions
 * are given in pixels and shifted left 16 bits into the game's 16.16 fixed point.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/* The rules that the jobs rest on, part by part, on a game held in its pause menu in MicroEmulator. */
public class RulesTest {

    /**
     * Set once before any test and used by all of them.
     */
    private static Phone phone;

    /**
     * Each key waits until the game reaches the next screenState before the next press, so a press
     * cannot land on the screen before it. Dropping to one frame a second at the end keeps the
     * game thread from moving the state that tests arrange.
     */
    @BeforeClass
    public static void start() throws Exception
    {
        phone = Phone.start();
        phone.press("SELECT");
        phone.waitFor(() -> phone.getInt("GameMain.screenState") == 4, 20000);
        phone.press("SELECT");
        phone.waitFor(() -> phone.getInt("GameMain.screenState") == 3, 20000);
        phone.press("POUND");
        phone.waitFor(() -> (Boolean) phone.get("GameMain.pauseMenuOpen"), 20000);
        phone.stop();
    }

    /**
     * Only slows the game to a frame a second. The emulator and its MIDlet keep running.
     */
    @AfterClass
    public static void stop()
    {
        phone.stop();
    }

    /**
     * The int value of a static field named as "Class.field".
     */
    private static int get(String name)
    {
        return phone.getInt(name);
    }

    /**
     * The game's own pool array, as Field.get returns the reference, so changes to its sprites
     * change the running game.
     */
    private static Object[] pool(String name)
    {
        return (Object[]) phone.get("GameMain." + name);
    }

    /**
     * Zero flags is what active() treats as free, so this frees every slot in each named pool.
     */
    private static void clear(String... pools)
    {
        for (String name : pools) {
            for (Object sprite : pool(name)) {
                Phone.put(sprite, "flags", 0);
            }
        }
    }

    /**
     * Pixels become 16.16 fixed point: x 100 becomes 6553600. The returned object is used as the
     * spawned sprite.
     */
    private static Object spawn(String pool, int kind, int x, int y)
    {
        return phone.call("GameMain.spawnFromPool", pool(pool), kind, x << 16, y << 16);
    }

    /**
     * Counts the slots whose flags are nonzero.
     */
    private static int active(String pool)
    {
        int count = 0;

        for (Object sprite : pool(pool)) {
            if (Phone.of(sprite, "flags") != 0) {
                count++;
            }
        }

        return count;
    }

    /**
     * Moves the ship to (110, 154) px on every call. Tests that then overwrite posX rely on this
     * reset.
     */
    private static Object player()
    {
        Object player = phone.get("GameMain.player");

        Phone.put(player, "posX", 110 << 16);
        Phone.put(player, "posY", 154 << 16);

        return player;
    }

    /* the archive and the text table */

    @Test
    public void archiveReadsEntriesAcrossChunksAndAMissingOneIsNull()
    {
        // An entry name that is not in the archive gives null rather than an exception.
        assertNull(phone.call("GameMain.loadBytes", "nothing"));

        // map30 starts in res0 and ends in res1
        byte[] map = (byte[]) phone.call("GameMain.loadBytes", "map30");
        // Two header bytes then the grid: 2 + 10 × 36 = 362 bytes, and the header holds 10 and 36.
        assertEquals(2 + 10 * 36, map.length);
        assertEquals(10, map[0]);
        assertEquals(36, map[1]);
        for (int i = 2; i < map.length; i++) {
            assertTrue(map[i] >= 0 && map[i] <= 3);
        }

        // The peak at 64 and the trough at 192 put a quarter turn at 64, so a full turn is 256
        // steps.
        short[] sin = (short[]) phone.call("GameMain.loadShorts", "sin");
        assertEquals(0, sin[0]);
        assertEquals(32767, sin[64]);
        assertEquals(-32767, sin[192]);
    }

    @Test
    public void textsOutsideTheTableAreEmptyAndLinesSplit()
    {
        // Both index 0 and one past textCount give an empty string, not null.
        assertEquals("", phone.call("GameMain.getString", 0));
        assertEquals("", phone.call("GameMain.getString", get("GameMain.textCount") + 1));
        assertEquals("ION HAWK", phone.call("GameMain.getString", 4));

        // An empty line between two lines stays in the list as "". Index 0 gives null here, unlike
        // getString.
        assertEquals(Arrays.asList("KEYS", "", "IN PLAY AND MENUS"), phone.call("GameMain.getLines", 27));
        assertNull(phone.call("GameMain.getLines", 0));
    }

    /* the wave scripts */

    // runs a script to its end: the steps at which it spawned
    private static List<Integer> run(byte[] code, Object... spawn) throws Exception
    {
        // The game's script table is kept and put back in the finally block, so it returns even
        // when an assertion fails.
        byte[] game = (byte[]) phone.get("ScriptRunner.code");
        List<Integer> steps = new ArrayList<>();

        try {
            phone.set("ScriptRunner.code", code);
            clear("enemies");
            // ScriptRunner is only reachable through the MIDlet's class loader.
            Object runner = phone.midlet.getClass().getClassLoader().loadClass("ScriptRunner").getDeclaredConstructor().newInstance();
            Phone.invokeOn(runner, "spawn", spawn);

            // A script still alive after 100 steps fails the test.
            for (int step = 0; step < 100; step++) {
                int before = active("enemies");
                boolean alive = (Boolean) Phone.invokeOn(runner, "step");
                // Only the pool count is compared, so a step that spawns two enemies is recorded
                // once.
                if (active("enemies") > before) {
                    steps.add(step);
                }
                if (!alive) {
                    return steps;
                }
            }
            throw new AssertionError("the script did not end");
        } finally {
            phone.set("ScriptRunner.code", game);
        }
    }

    @Test
    public void scriptLoopWaitsBetweenSpawnsAndGivesTheDrops() throws Exception
    {
        // movement 1, drop 3 on the next spawn; loop: spawn, wait 2, two more times
        byte[] code = {1, 0, 4, 0, 0x13, 1, 0x0D, 3, 0x09, 0x11, 0x0A, 2, 2, 0x0C};

        // lane 4 is kind 12; the second one spawned drops 5
        assertEquals(Arrays.asList(0, 3, 6), run(code, 10 << 16, 0, 0, 4, 1, 0, 2, 5));

        // The checks expect spawns to fill the cleared pool from slot 0 in order.
        Object[] enemies = pool("enemies");
        for (int i = 0; i < 3; i++) {
            assertEquals(12, Phone.of(enemies[i], "kind"));
            assertEquals(1, Phone.of(enemies[i], "action"));
            // Only the first and second spawns carry a drop. The third has none.
            assertEquals(new int[] {3, 5, 0}[i], Phone.of(enemies[i], "drop"));
        }

        // two loops in sequence: the second takes its own count
        byte[] twice = {1, 0, 4, 0, 0x09, 0x11, 0x0A, 2, 1, 0x09, 0x11, 0x0A, 2, 1, 0x0C};
        assertEquals(Arrays.asList(0, 3, 6), run(twice, 10 << 16, 0, 0, 4, 1, 0, 0, 0));
        // Four enemies from three recorded steps means one step spawned two, since run records
        // each step once.
        assertEquals(4, active("enemies"));

        // an index one past the table starts no script
        Object runner = phone.midlet.getClass().getClassLoader().loadClass("ScriptRunner").getDeclaredConstructor().newInstance();
        // codeSize is the first index past the table, so the runner stays inactive.
        Phone.invokeOn(runner, "spawn", 0, 0, get("ScriptRunner.codeSize"), 4, 1, 0, 0, 0);
        assertFalse(runner.getClass().getField("active").getBoolean(runner));
    }

    @Test
    public void scriptRepeatTakesTheLevelsCountAndGap() throws Exception
    {
        // loop: spawn, 10 px to the right, repeat
        byte[] code = {1, 0, 4, 0, 0x09, 0x11, 0x03, 10, 0x14, 0x0C};

        // Count 4 gives four spawns four steps apart. Each one is 10 px further right: x = 20, 30,
        // 40, 50.
        assertEquals(Arrays.asList(0, 4, 8, 12), run(code, 20 << 16, 0, 0, 5, 4, 3, 0, 0));

        Object[] enemies = pool("enemies");
        for (int i = 0; i < 4; i++) {
            assertEquals(13, Phone.of(enemies[i], "kind"));
            assertEquals(20 + 10 * i, Phone.of(enemies[i], "posX") >> 16);
        }

        // two repeats in sequence: each spawns the level's count
        byte[] twice = {1, 0, 4, 0, 0x09, 0x11, 0x14, 0x09, 0x11, 0x14, 0x0C};
        // Count 2 per repeat gives four enemies in three recorded steps, so one step spawned two.
        assertEquals(Arrays.asList(0, 4, 8), run(twice, 20 << 16, 0, 0, 5, 2, 3, 0, 0));
        assertEquals(4, active("enemies"));
    }

    /* sprites */

    @Test
    public void movementsFollowTheirAngles() throws Exception
    {
        // Pool slot 0 is reused by the next tests, so it is freed first.
        clear("enemies");
        Object enemy = spawn("enemies", 12, 30, 10);

        // angle 0 is down, 64 is right
        Phone.invokeOn(enemy, "setVelocity", 0, 5);
        assertEquals(0, Phone.of(enemy, "velX"));
        // The sine peak 32767 doubled is 65534, so speed 5 gives 327670, ten less than 5 << 16.
        assertEquals(5 * 65534, Phone.of(enemy, "velY"));
        Phone.invokeOn(enemy, "setVelocity", 64, 5);
        assertEquals(5 * 65534, Phone.of(enemy, "velX"));
        assertEquals(0, Phone.of(enemy, "velY"));

        // arc right: down first, then turning right, until it has left past the right edge
        Phone.put(enemy, "velX", 0);
        // velX is zeroed because setVelocity at angle 64 left it at 5 × 65534.
        Phone.put(enemy, "action", 1);
        int updates = 0;
        // update returns false once the sprite has left. The 500-update bound fails a movement
        // that never leaves.
        while ((Boolean) Phone.invokeOn(enemy, "update")) {
            if (++updates == 5) {
                assertEquals(0, Phone.of(enemy, "velX"));
                assertTrue(Phone.of(enemy, "velY") > 0);
            }
            assertTrue(updates < 500);
        }
        // 240 px is past the right edge.
        assertTrue(Phone.of(enemy, "posX") > 240 << 16);
        assertEquals(6, Phone.invokeOn(enemy, "frame"));

        // the chaser steers toward the ship
        Phone.put(player(), "posX", 50 << 16);
        Object chaser = spawn("enemies", 12, 110, 0);
        Phone.put(chaser, "action", 19);
        Phone.invokeOn(chaser, "update");
        Phone.invokeOn(chaser, "update");
        assertTrue(Phone.of(chaser, "velX") < 0);
    }

    @Test
    public void attacksFireTheirShots()
    {
        // Both pools are cleared so the counts below only see this attack's shots.
        clear("enemies", "enemyShots");
        Object gunship = spawn("enemies", 14, 110, 40);

        // the triple shot: three at once
        Phone.put(gunship, "attackState", 1);
        // attackState is set to 1 before each attack call.
        Phone.invokeOn(gunship, "attackTriple");
        assertEquals(3, active("enemyShots"));
        assertEquals(26, Phone.of(pool("enemyShots")[0], "kind"));

        // the aimed burst: eight shots, toward the ship down to the right
        clear("enemyShots");
        // The ship at (200, 154) is right of and below the gunship at (110, 40), so every shot's
        // velX and velY must be positive.
        Phone.put(player(), "posX", 200 << 16);
        Phone.put(gunship, "attackState", 1);
        Phone.invokeOn(gunship, "aimedShot");
        assertEquals(8, active("enemyShots"));
        for (Object shot : pool("enemyShots")) {
            if (Phone.of(shot, "flags") != 0) {
                assertTrue(Phone.of(shot, "velX") > 0);
                assertTrue(Phone.of(shot, "velY") > 0);
            }
        }
    }

    /* collisions and damage */

    @Test
    public void shotsDamageKillScoreAndDrop()
    {
        // Baselines are read first because other tests change the score and the counters.
        clear("enemies", "bullets", "pickups", "particles");
        int score = get("GameMain.score");
        int killed = get("GameMain.enemiesKilled");
        int hits = get("GameMain.hitsLanded");

        // kind 13: health 3, worth 150; it carries the triple shot (pick-up 11)
        Object enemy = spawn("enemies", 13, 100, 50);
        // The drop is set directly. The kill below must leave a pick-up showing frame 11.
        Phone.put(enemy, "drop", 12);

        spawn("bullets", 2, 100, 50);
        phone.call("GameMain.collideBullets");
        // One kind-2 shot takes health 3 down to 1, so it hurts 2. The shot is used up and leaves
        // a kind-4 particle.
        assertEquals(1, Phone.of(enemy, "hitPoints"));
        assertEquals(hits + 1, get("GameMain.hitsLanded"));
        assertEquals(0, active("bullets"));
        assertEquals(4, Phone.of(pool("particles")[0], "kind"));

        spawn("bullets", 2, 100, 50);
        phone.call("GameMain.collideBullets");
        // The second hit kills: the flags are zeroed, 150 is scored and a kind-3 particle follows
        // the first one.
        assertEquals(0, Phone.of(enemy, "flags"));
        assertEquals(killed + 1, get("GameMain.enemiesKilled"));
        assertEquals(score + 150, get("GameMain.score"));
        assertEquals(11, Phone.invokeOn(pool("pickups")[0], "frame"));
        assertEquals(3, Phone.of(pool("particles")[1], "kind"));

        // a ground target is out of the shots' reach
        Object ground = spawn("enemies", 9, 60, 80);
        // The shot sits exactly on the ground target, yet its health stays 4 and the shot stays
        // active.
        spawn("bullets", 2, Phone.of(ground, "posX") >> 16, Phone.of(ground, "posY") >> 16);
        phone.call("GameMain.collideBullets");
        assertEquals(4, Phone.of(ground, "hitPoints"));
        assertEquals(1, active("bullets"));
    }

    @Test
    public void touchingAnEnemyHurtsUnlessShieldedAndNoHealthLosesTheShip()
    {
        // player() puts the ship at (110, 154), where each gunship is spawned below.
        clear("enemies", "particles");
        player();
        phone.set("GameMain.health", 100);
        phone.set("GameMain.powerFlags", 0);

        // the gunship hurts 20, and the touch destroys it
        Object gunship = spawn("enemies", 16, 110, 154);
        phone.call("GameMain.collideEnemies", 110, 154);
        assertEquals(80, get("GameMain.health"));
        assertEquals(0, Phone.of(gunship, "flags"));

        // Flag 8 is the one the shield pick-up adds in pickUpsTakeEffect. With it, the touch costs
        // no health.
        phone.set("GameMain.powerFlags", 8);
        spawn("enemies", 16, 110, 154);
        phone.call("GameMain.collideEnemies", 110, 154);
        assertEquals(80, get("GameMain.health"));

        phone.set("GameMain.powerFlags", 0);
        // Health 5 is below the 20 a touch takes, so the ship is lost: playerState becomes 0 with
        // a 10-frame timer.
        phone.set("GameMain.health", 5);
        spawn("enemies", 16, 110, 154);
        phone.call("GameMain.collideEnemies", 110, 154);
        assertEquals(0, get("GameMain.playerState"));
        assertEquals(10, get("GameMain.stateTimer"));

        // playerState and health are set to 7 and 100 so the ship stays usable for later tests.
        phone.set("GameMain.playerState", 7);
        phone.set("GameMain.health", 100);
    }

    /* pick-ups */

    private static void pick(int kind)
    {
        // A kind-5 pick-up shows the chosen frame and is collected at the ship's position. The
        // pool must then be empty.
        clear("pickups");
        Phone.invokeOn(spawn("pickups", 5, 110, 154), "setFrame", kind);
        phone.call("GameMain.collidePickups", 110, 154);
        assertEquals(0, active("pickups"));
    }

    @Test
    public void pickUpsTakeEffect()
    {
        player();
        // The game's own array: writes to save[8] change the game's data.
        byte[] save = (byte[]) phone.get("GameMain.saveData");

        // Two extra lives from 8 give 9, so lives stop at 9.
        phone.set("GameMain.lives", 8);
        pick(0);
        pick(0);
        assertEquals(9, get("GameMain.lives"));

        // Two picks from 2 give 3, so this counter stops at 3. It is zeroed afterwards.
        save[8] = 2;
        pick(2);
        pick(2);
        assertEquals(3, save[8]);
        save[8] = 0;

        int score = get("GameMain.score");
        for (int kind : new int[] {1, 3, 4, 5, 6, 7}) {
            pick(kind);
        }
        // The six picks add 3000 + 500 + 750 + 1000 + 2500 + 5000 = 12750.
        assertEquals(score + 3000 + 500 + 750 + 1000 + 2500 + 5000, get("GameMain.score"));

        // Each heal adds 40: 20 becomes 60, then 100 instead of 100 + 40 = 140, so health stops at
        // 100.
        phone.set("GameMain.health", 20);
        pick(8);
        assertEquals(60, get("GameMain.health"));
        pick(8);
        assertEquals(100, get("GameMain.health"));

        // double and triple shot replace each other; lock-on and shield add to them
        phone.set("GameMain.powerFlags", 0);
        pick(9);
        pick(10);
        // Bit 1 after pick 9 and bit 4 after pick 10 are both kept. Pick 11 then swaps bit 1 for
        // bit 2.
        assertEquals(4 | 1, get("GameMain.powerFlags"));
        pick(11);
        assertEquals(4 | 2, get("GameMain.powerFlags"));
        pick(12);
        assertEquals(4 | 2 | 8, get("GameMain.powerFlags"));
        assertTrue(get("GameMain.shieldTimer") > 80);
        // Power flags are zeroed so later tests start unarmed.
        phone.set("GameMain.powerFlags", 0);
    }

    /* lock-on, lightning and combo */

    @Test
    public void lightningStrikesTheMarkedWithTheComboScore()
    {
        // Targets, power flags (4 for lock-on) and bestCombo are reset so the counts below start
        // from known values.
        clear("enemies", "pickups");
        phone.call("GameMain.clearTargets");
        phone.set("GameMain.powerFlags", 4);
        phone.set("GameMain.bestCombo", 0);
        int score = get("GameMain.score");
        int killed = get("GameMain.enemiesKilled");

        for (int i = 0; i < 5; i++) {
            spawn("enemies", 12, 30 + i * 30, 40);
            // The index is the enemy's pool slot. Five fighters stand at x 30 to 150 px, y 40.
            phone.call("GameMain.claimTarget", i);
        }
        assertEquals(5, get("GameMain.targetCount"));

        // 64 is the bit that keysMapToTheGamesKeys gives the star key. It is cleared right after
        // handleFire, so the key does not stay held.
        phone.set("GameController.keysHeld", 64);
        phone.call("GameMain.handleFire");
        phone.set("GameController.keysHeld", 0);
        assertEquals(5, get("GameMain.comboLevel"));
        assertEquals(5, get("GameMain.bestCombo"));
        // Five targets at 50 each add 250.
        assertEquals(score + 5 * 50, get("GameMain.score"));
        // a full combo drops the bonus
        assertEquals(1, Phone.invokeOn(pool("pickups")[0], "frame"));

        // each strike hurts 1: the fighters (health 2) fall on the second
        phone.call("GameMain.updateTargets");
        // The first strike leaves all five targets, and the second removes them all.
        assertEquals(5, get("GameMain.targetCount"));
        phone.call("GameMain.updateTargets");
        assertEquals(0, get("GameMain.targetCount"));
        assertEquals(0, get("GameMain.lightningTimer"));
        assertEquals(killed + 5, get("GameMain.enemiesKilled"));

        // an unarmed ground target was never counted as spawned, so it is not counted as killed
        clear("enemies");
        spawn("enemies", 9, 60, 80);
        phone.call("GameMain.claimTarget", 0);
        // Four strikes for the ground target, which had health 4 in shotsDamageKillScoreAndDrop.
        for (int i = 0; i < 4; i++) {
            phone.call("GameMain.updateTargets");
        }
        assertEquals(0, get("GameMain.targetCount"));
        assertEquals(killed + 5, get("GameMain.enemiesKilled"));
        phone.set("GameMain.powerFlags", 0);
    }

    /* the level summary */

    private static boolean rankOpensBonus(int world, int level, int killed, int spawned)
    {
        // canContinue is set to false first, so a true result can only come from drawSummary. It
        // draws into an offscreen 176 × 208 image.
        phone.set("GameMain.worldIndex", world);
        phone.set("GameMain.levelIndex", level);
        phone.set("GameMain.enemiesKilled", killed);
        phone.set("GameMain.enemiesSpawned", spawned);
        phone.set("GameMain.canContinue", false);
        phone.call("GameMain.drawSummary", Image.createImage(176, 208).getGraphics());

        return (Boolean) phone.get("GameMain.canContinue");
    }

    @Test
    public void accuracyOfThreeInFourOpensTheBonusStage()
    {
        // 3 of 4 kills (75%) opens the bonus stage, 2 of 3 (about 67%) does not, and no spawns at
        // all does not.
        assertTrue(rankOpensBonus(0, 0, 3, 4));
        assertFalse(rankOpensBonus(0, 0, 2, 3));
        assertFalse(rankOpensBonus(0, 0, 0, 0));
        // after the last boss there is no bonus stage
        assertFalse(rankOpensBonus(2, 2, 4, 4));
        // Leaves the counters at zero and canContinue false for later tests.
        rankOpensBonus(0, 0, 0, 0);
    }

    /* the record store */

    @Test
    public void theRecordIsSavedReplacedAndLoaded() throws Exception
    {
        // other is a copy of the save with byte 1 set to 0, so the two records differ.
        byte[] save = (byte[]) phone.get("GameMain.saveData");
        byte[] other = save.clone();
        other[1] = 0;

        // Saving each of two different records to id 1 and loading it back shows that the second
        // save replaced the first.
        assertTrue((Boolean) phone.call("GameMain.saveRecord", 1, other));
        assertArrayEquals(other, (byte[]) phone.call("GameMain.loadRecord", 1));
        assertTrue((Boolean) phone.call("GameMain.saveRecord", 1, save));
        assertArrayEquals(save, (byte[]) phone.call("GameMain.loadRecord", 1));

        // Two saves leave one record, so a save replaces rather than appends.
        RecordStore store = RecordStore.openRecordStore("dat", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();

        // With the store gone, loadRecord gives null.
        RecordStore.deleteRecordStore("dat");
        assertNull(phone.call("GameMain.loadRecord", 1));
    }

    @Test
    public void aFullPhoneRefusesTheSaveAndTheStoreIsClosed() throws Exception
    {
        // The emulator's manager is swapped for one that reports no free space. The finally block
        // puts the original back even if a check fails.
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager roomy = emulator.getRecordStoreManager();

        emulator.setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store)
            {
                return 0;
            }
        });

        try {
            // With no space, saveRecord returns false instead of throwing.
            assertFalse((Boolean) phone.call("GameMain.saveRecord", 1, phone.get("GameMain.saveData")));
            // deleting an open store fails
            RecordStore.deleteRecordStore("dat");

            // an empty store, as a refused save leaves it, has no record to load
            RecordStore.openRecordStore("dat", true).closeRecordStore();
            // An empty store gives null, as a missing store does.
            assertNull(phone.call("GameMain.loadRecord", 1));
            RecordStore.deleteRecordStore("dat");
        } finally {
            emulator.setRecordStoreManager(roomy);
        }
    }

    /* the canvas */

    @Test
    public void keysMapToTheGamesKeys()
    {
        // Digit keys, star and pound map to bits 1 to 128. Codes -1 to -5 match 2, 8, 4, 6 and 5,
        // and -6 and -7 match pound. KEY_NUM1 maps to 0.
        Object canvas = phone.get("GameController.canvas");
        int[][] keys = {
            {Canvas.KEY_NUM2, 1}, {Canvas.KEY_NUM8, 2}, {Canvas.KEY_NUM4, 4}, {Canvas.KEY_NUM6, 8},
            {Canvas.KEY_NUM5, 16}, {Canvas.KEY_NUM0, 32}, {Canvas.KEY_STAR, 64}, {Canvas.KEY_POUND, 128},
            {-6, 128}, {-7, 128}, {-1, 1}, {-2, 2}, {-3, 4}, {-4, 8}, {-5, 16}, {Canvas.KEY_NUM1, 0}
        };

        for (int[] key : keys) {
            // The message names the key code that failed.
            assertEquals("key " + key[0], key[1], Phone.invokeOn(canvas, "keyBit", key[0]));
        }
    }

    @Test
    public void spritesAreDrawnWhereTheCameraShowsThem()
    {
        // With the scroll and the camera offset both at 30 px, x 100 px is drawn at 70.
        phone.set("TileMap.mapScrollX", 30 << 16);
        phone.set("Sprite.cameraOffsetX", 30);
        assertEquals(70, phone.call("GameController.toScreen", 100 << 16));

        clear("enemies");
        Object enemy = spawn("enemies", 12, 100, 50);
        // updateScreen writes the shared static fields of Sprite, not fields of the enemy, so they
        // are read with get.
        Phone.invokeOn(enemy, "updateScreen");
        assertEquals(70, get("Sprite.screenX"));
        assertEquals(70, get("Sprite.renderX"));
        assertEquals(50, get("Sprite.screenY"));

        // the top-left corner for drawing: the centre less half the 18 x 18 frame
        Phone.invokeOn(enemy, "centerOffset");
        // Half of 18 is 9, so the centre 70 becomes 61.
        assertEquals(61, get("Sprite.screenX"));
        // The scroll is left at 22 px.
        phone.set("TileMap.mapScrollX", 22 << 16);
    }
}
