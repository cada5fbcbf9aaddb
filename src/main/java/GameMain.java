/*
 * Runs a game on a fixed 176x208 screen. runStateMachine moves through loading, intro, menu,
 * level, story and name-entry states, and paint draws whichever screen screenState names. The
 * menu, level, story and name-entry screens each run a blocking loop that reads keys, updates
 * shared static state, calls GameController.endFrame to repaint and sleeps to hold about ten
 * frames a second. Level play steps a byte-coded spawn script or the ring bonus stage, the
 * player's movement and fire, and fixed sprite pools in which flags == 0 marks a free slot; game
 * positions are 16.16 fixed point. The same class also reads a chunked resource pack, a string
 * table and bitmap fonts, and keeps options, continues, progress and an eight-row score table in
 * one saveData array stored in a RecordStore.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameMain implements Runnable {

   /**
    * Decremented once per frame in runLevel while nonzero; during that time collisions, frame
    * pacing and everything drawGame paints after the map are skipped.
    */
   private static int startupDelay = 0;
   /**
    * Sine lookup of 256 steps per turn, scaled so that value * r >> 15 gives r * sin; drawIntro
    * reads the cosine as the entry 64 steps ahead.
    */
   public static short[] sinTable;
   /**
    * Picks what paint draws: 0 splash, 1 intro backdrop, 2 menu, 3 game, 4 story, 5 name entry.
    */
   private static int screenState;
   /**
    * runStateMachine state: 0 load assets, 1 play a level, 2 run the menu, 3 start a level, 4
    * start the menu, 5 story, 6 name entry.
    */
   private static int state;
   private static int loadStep;
   public static Random random = new Random();
   public static boolean running;
   private static boolean introReady;
   private static String titleText;
   private static int titleX;
   private static int titleY;
   public static int frameCounter;
   /**
    * With framesPerSecond 10, every paced loop sleeps so that a frame lasts at least 1000 / 10 =
    * 100 ms.
    */
   private static boolean limitFrameRate = true;
   private static int framesPerSecond = 10;
   public static int fps;
   private static boolean loopActive;
   /**
    * Level outcome read by runStateMachine: 0 still playing, 1 quit from the pause menu, 2 out of
    * lives, 3 level finished and summary shown; runNameEntry sets 6 when a continue is spent.
    */
   public static int phase;
   /**
    * Result of the bonus stage, shown by drawBonusResult: 4 when the last ring has passed, 5 when
    * the player died there.
    */
   public static int bonusResult;
   public static boolean pauseMenuOpen;
   static boolean optionsChanged;
   /**
    * 458752 is 7 << 16, so the ship moves 7 pixels per frame on each axis.
    */
   private static int playerSpeed = 458752;
   private static boolean assetsMissing;
   public static Sprite player;
   /**
    * Tested as bits: bit 0 lets handleInput and handleFire run, bit 1 lets the player be hurt, bit
    * 2 lets pickups be collected. 7 is normal play, 5 (bits 0 and 2) is the blinking respawn, 12
    * (bit 2 only) is the fly-out at the end of a level, and 0 is dying.
    */
   public static int playerState;
   public static boolean canContinue;
   public static int stateTimer;
   /**
    * fireHeld is true while a three-shot burst is running; fireLatched is only used in two-key
    * fire mode, where each fire press toggles it.
    */
   private static boolean fireHeld;
   private static boolean fireLatched;
   private static int shotsLeft;
   private static int shotDelay;
   /**
    * Up to five enemy-pool indices locked on for the lightning attack; -1 marks an empty slot, and
    * targetCount counts the filled ones.
    */
   public static int[] targetSlots;
   public static int targetCount;
   private static int kills;
   /**
    * Frames left in a lightning discharge; set to 10 by handleFire, and while nonzero
    * updateTargets hurts each locked enemy once per frame.
    */
   private static int lightningTimer;
   public static int shieldTimer;
   public static int comboLevel;
   public static int comboTimer;
   public static int bestCombo;
   public static int enemiesKilled;
   public static int enemiesSpawned;
   public static int shotsFired;
   public static int hitsLanded;
   /**
    * Bit 1 gives twin shots, bit 2 three-way shots (powerFlags & 3 picks the pattern in
    * fireWeapon), bit 4 the lock-on lightning and bit 8 the timed shield.
    */
   public static int powerFlags;
   public static int health;
   public static int hitFlashTimer;
   /**
    * -1, 0 or 1 for left, none or right input this frame; it picks the ship frame and the exhaust
    * positions.
    */
   private static byte tiltDir;
   /**
    * 1 when moving up, -1 when moving down, 0 otherwise; it picks which pair of exhaust frames
    * drawGame uses.
    */
   private static byte vertTilt;
   public static boolean resumeRequested;
   public static int levelIndex;
   public static int worldIndex;
   private static long frameTimeMs;
   private static boolean menuReady;
   public static Sprite[] bullets;
   public static Sprite[] pickups;
   public static Sprite[] enemies;
   public static Sprite[] particles;
   public static Sprite[] scorchMarks;
   public static Sprite[] enemyShots;
   private static ScriptRunner[] waves;
   private static int activeCount;
   public static int score;
   public static int lives;
   public static int highScore;
   public static int scoreCount = 8;
   /**
    * Persistent byte block: [1] volume 0..3, [2] sound on, [3] fire feedback toggle, [4] music on,
    * [6] alternate fire key on, [8] continues left, [9] and [10] saved world and level, then from
    * offset 11 the eight 7-byte score rows.
    */
   public static byte[] saveData;
   private static boolean loadingDone = false;
   /**
    * starAngle and starRadius spin and grow the intro square; starPoints holds its four corners as
    * x,y pairs.
    */
   private static int starAngle = 0;
   private static int starRadius = 4;
   private static int[] starPoints = new int[8];
   private static boolean showMessage;
   private static int scrollOffset;
   private static Vector lines;
   private static int listLeft;
   private static int listTop;
   private static int listBottom;
   private static int entryRow;
   private static int letterIndex;
   private static int letterField;
   private static int[] nameLetters;
   private static boolean continueChosen;
   private static boolean nameEntered;
   private static boolean menuJinglePlayed;
   /**
    * pendingDelta is -1 while sliding to the next menu page and 1 while sliding to the previous
    * one; slideOffset is how far the page titles have moved, up to one screen width.
    */
   private static int pendingDelta;
   private static int slideOffset;
   private static int menuScreen;
   private static int submenuOpen;
   private static int submenuIndex;
   private static int selectedOption;
   /**
    * Rows 1..6 toggle the saveData byte of the same index; rows 0 and 7 are the resume and quit
    * actions, enabled only by enterPauseMenu.
    */
   private static boolean[] optionEnabled = new boolean[8];
   /**
    * Negative half-widths of the seven page titles, so that 88 + offset centres each title on the
    * 176-pixel screen.
    */
   private static int[] optionOffsets = new int[7];
   private static Vector controlRows;
   private static Vector aboutRows;
   private static String brief;
   private static int controlsScroll;
   private static int aboutScroll;
   private static boolean scrollable;
   private static int menuTop;
   private static int menuBarHeight;
   private static int menuBottom;
   /**
    * String ids of the seven menu page titles, indexed by menuScreen.
    */
   private static final int[] menuTitleIds = {7, 8, 13, 26, 12, 39, 42};
   /**
    * In normal levels levelDataPos is the read cursor into levelData and spawnTimer is a 16.16
    * counter that runLevelScript advances.
    */
   private static int levelDataPos;
   private static int spawnTimer;
   private static byte[] levelData;
   /**
    * Two on-screen message slots, each with a frame countdown and two text lines stored at indexes
    * 2i and 2i+1 of messageTexts.
    */
   private static int[] messageTimers = new int[2];
   private static String[] messageTexts = new String[4];
   public static int bossPartsLeft;
   public static int bossMinionCount;
   public static Sprite boss;
   public static Sprite[] bossParts;
   public static int bossBeam;
   public static int bossMaxHealth;
   /**
    * ringsLeft counts rings not yet passed below the screen, and ringsCollected counts rings
    * touched; bossSpawnTimer and the four Dropped flags belong to the bonus stage too, and each
    * flag allows its pickup type to drop at most once per stage.
    */
   private static int ringsLeft;
   private static int bossSpawnTimer;
   private static int ringsCollected;
   private static boolean lifeDropped;
   private static boolean continueDropped;
   private static boolean pointsDropped;
   private static boolean bigPointsDropped;
   private static boolean spawnLock;
   /**
    * Twenty bonus rings in 16.16 coordinates; in ringState bit 0 means collected and 64 is added
    * once the ring has passed the bottom of the screen.
    */
   private static int[] ringX;
   private static int[] ringY;
   private static byte[] ringState;
   public static boolean gameActive = true;

   /**
    * Keeps the low bits of a random non-negative value; for example randomMask(15, -7) gives
    * -7..8.
    */
   public static final int randomMask(int mask, int offset) {
      return (Math.abs(random.nextInt()) & mask) + offset;
   }

   /**
    * Returns offset + 0..range-1; for example randomRange(128, 46) gives 46..173.
    */
   public static final int randomRange(int range, int offset) {
      return Math.abs(random.nextInt()) % range + offset;
   }

   public GameMain() {
      state = 0;
   }

   /**
    * Main loop of the whole game: each case runs a blocking screen routine, then picks the next
    * state from what that routine left in phase, menuScreen, resumeRequested and canContinue,
    * until the quit page ends the loop.
    */
   public void runStateMachine() {
      // Where play stood before entering the bonus world 3, so the normal sequence can resume
      // there.
      int savedLevel = 0;
      int savedWorld = 0;
      loopActive = true;

      while(loopActive) {
         switch(state) {
         case 0:
            screenState = 0;
            showMessage = true;
            loadAssets();
            loadingDone = false;
            TileMap.unloadImage(37);
            state = 4;
            break;
         case 1:
            screenState = 3;
            // The bonus stage always plays with twin shots; the earned power-ups are restored
            // after it.
            int savedFlags = powerFlags;
            if(worldIndex == 3) {
               powerFlags = 1;
            }
            runLevel();
            // Only normal levels are saved as resume points, so continuing never lands in the
            // bonus stage.
            if(worldIndex != 3) {
               saveData[9] = (byte)worldIndex;
               saveData[10] = (byte)levelIndex;
               saveRecords();
            }
            if(worldIndex == 3) {
               levelIndex = savedLevel;
               worldIndex = savedWorld;
               powerFlags = savedFlags;
            }
            // After a bonus stage, phase 3 with canContinue false (loadLevel cleared it) steps
            // past the level played before the bonus. For example, finishing world 0 level 2 gives
            // levelIndex 3, which wraps to 0 with worldIndex 1 and shows the next story first.
            switch(phase) {
            case 1:
               state = 4;
               continue;
            case 2:
               state = 6;
               continue;
            case 3:
               // A summary rank of 3 or more sets canContinue, so the next level played is the
               // bonus world 3 at level 0.
               if(canContinue) {
                  savedLevel = levelIndex;
                  savedWorld = worldIndex;
                  worldIndex = 3;
                  levelIndex = 0;
                  state = 3;
               } else {
                  ++levelIndex;
                  if(levelIndex == 3) {
                     levelIndex = 0;
                     ++worldIndex;
                     state = 5;
                  } else {
                     state = 3;
                  }
               }
               continue;
            }
            break;
         case 2:
            screenState = 2;
            runMenu();
            System.gc();
            System.gc();
            // runMenu only leaves its loop on page 6 when quit is confirmed; pages 0 and 1 start
            // play.
            if(menuScreen == 6) {
               loopActive = false;
               break;
            }
            clearScores();
            // A new game or a continue that starts at level 0 of a world opens that world's story
            // screen before the level.
            if(resumeRequested) {
               if(levelIndex == 0) {
                  state = 5;
               } else {
                  state = 3;
               }
            } else {
               state = 3;
            }
            break;
         case 3:
            screenState = 1;
            showMessage = true;
            startGame();
            state = 1;
            break;
         case 4:
            screenState = 1;
            showMessage = true;
            startMenu();
            state = 2;
            break;
         case 5:
            screenState = 4;
            showMessage = false;
            showStory();
            // worldIndex 3 here means all three worlds were cleared (it was stepped past 2), so
            // the ending story leads to the score table.
            if(worldIndex == 3) {
               state = 6;
            } else {
               state = 3;
            }
            break;
         case 6:
            screenState = 5;
            // Finishing the game clears any continues left.
            if(worldIndex == 3) {
               saveData[8] = 0;
            }
            saveRecords();
            runNameEntry();
            // phase 6 means a continue was spent, so play resumes at the saved world and level
            // with a fresh score and lives.
            if(phase == 6) {
               worldIndex = saveData[9];
               levelIndex = saveData[10];
               clearScores();
               if(levelIndex == 0) {
                  state = 5;
               } else {
                  state = 3;
               }
            } else {
               state = 4;
            }
         }
      }
   }

   /**
    * Worker thread started by the loading routines: while running is true it repaints every 250
    * ms, so the screen updates during long loads; the loaders set running to false when done.
    */
   public void run() {
      while(running) {
         if(GameMain.gameActive) {
            GameController.endFrame();
         }

         try {
            Thread.sleep(250L);
         } catch (Exception ignored) {
         }
      }
   }

   /**
    * Draws nothing while the game is paused or after runStateMachine has ended.
    */
   public void paint(Graphics g) {
      if (gameActive == false) return;
      if (loopActive) {
        switch (screenState) {
        case 0:
          g.setColor(0xffffff);
          // Splash screen: white fill, then image 37 centred once loadAssets has loaded it.
          g.fillRect(0, 0, 176, 208);

          if (loadingDone) {
            TileMap.drawTile(g, 37, (176 - TileMap.imageWidth(37)) >> 1, (208 - TileMap.imageHeight(37)) >> 1, 0, true);
          }
          break;
        case 1:
          drawIntro(g);
          break;
        case 2:
          drawMenu(g);
          break;
        case 3:
          drawGame(g);
          break;
        case 4:
          drawStory(g);
          break;
        case 5:
          drawNameEntry(g);
        }
      }
   }

   /**
    * Runs once at startup on the state-machine thread while the worker thread repaints the splash.
    * Any exception in the try block skips the remaining steps, so fonts, audio and saveData depend
    * on everything before them having loaded.
    */
   private void loadAssets(){
      Thread worker = new Thread(this);
      running = true;
      worker.start();
      loadStep = 0;
      GameController.init();
      TileMap.allocate(46);
      openEntry("res");
      Sprite.loadSpriteData();

      // The splash image is loaded and loadingDone set first, so paint can show it while the rest
      // loads.
      TileMap.loadSingle("mos", 37);

      loadingDone = true;
      GameController.endFrame();
      sinTable = loadShorts("sin");

      // The string table must load before getString is used just below for the title text.
      loadFont("txt");
      try {
         // Font 0 uses image slot 4 with 8-pixel cells and a 6-pixel advance; font 1 uses slot 45
         // with 16-pixel cells and a 12-pixel advance.
         TileMap.loadGrid("silk", 4, 8, 11);
         initFont(0, 4, 8, 8, 6, "!\"#\u00c7\u00d5%'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]\u00a1_`lrud}{\u00c3\u00d4\u00dc\u00c4\u00d6\u2019\u00c9\u00d9\u00cc\u00d2\u00c8\u00c0\u00c1\u00d3\u00cd\u00d1\u00da\u00bf");
         TileMap.loadGrid("silk2", 45, 8, 8);
         initFont(1, 45, 16, 16, 12, "!\"#$%~'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]\u00c9\u00c7\u00d5");
         titleText = getString(4);
         titleX = (176 - GameMain.textWidth(0, titleText)) >> 1;
         titleY = (208 - GameMain.fontHeight(0)) >> 1;
         introReady = true;
         TileMap.loadStrip("sbn", 13, 10);
         GameController.initAudio();
         // Record 1 holds saveData; with no store yet, the default block comes from the "opt"
         // resource.
         byte[] d = loadRecord(1);
         if(d != null) {
            saveData = d;
         } else {
            saveData = loadBytes("opt");
         }
         // Audio settings come from saveData bytes 4, 2 and 1.
         GameController.setMusicOn(saveData[4] == 1);
         GameController.setSoundOn(saveData[2] == 1);
         GameController.setVolume(saveData[1]);
      } catch (Exception ee) {
      }

      // Stops the repaint thread; menuReady lets drawGame paint.
      running = false;
      menuReady = true;
   }


   /**
    * Loads the image slots for the current world: worlds 0..2 get their own enemy, boss and scorch
    * images plus the shared enemy set, while world 3 loads only rocks and rings.
    */
   private static void loadLevelSprites() {
      TileMap.loadStrip("ps", 0, 9);
      if(worldIndex == 0) {
         TileMap.loadSingle("be2", 34);
         TileMap.loadSingle("me1", 28);
         TileMap.loadSingle("se3", 27);
         TileMap.loadStrip("sc0", 19, 2);
      } else if(worldIndex == 1) {
         TileMap.loadSingle("be1", 33);
         TileMap.loadSingle("me2", 29);
         TileMap.loadSingle("se2", 26);
         TileMap.loadStrip("sc1", 20, 2);
      } else if(worldIndex == 2) {
         TileMap.loadSingle("se1", 25);
         TileMap.loadSingle("me3", 30);
         TileMap.loadSingle("be3", 35);
         TileMap.loadStrip("sc2", 21, 2);
      } else {
         TileMap.loadStrip("roid0", 42, 4);
         TileMap.loadStrip("roid1", 43, 4);
         TileMap.loadGrid("rings", 44, 2, 2);
      }

      if(worldIndex != 3) {
         TileMap.loadStrip("vse1", 23, 8);
         TileMap.loadStrip("vse2", 24, 8);
         TileMap.loadSingle("mbe1", 31);
         TileMap.loadSingle("mbe2", 32);
         TileMap.loadGrid("eb", 36, 3, 2);
      }

      TileMap.loadStrip("pb", 9, 3);
      TileMap.loadStrip("exp0", 12, 8);
      TileMap.loadStrip("exh", 14, 6);
      TileMap.loadStrip("pu", 15, 13);
      TileMap.loadSingle("t", 16);
      TileMap.loadSingle("t2", 17);
      TileMap.loadStrip("sp", 22, 4);
   }

   /**
    * Midpoint displacement: each level of depth splits the segment at a point moved by
    * -2*depth..2*depth-1 on each axis, so depth 3 draws 8 short lines and depth 2 draws 4.
    */
   public static void drawLightning(Graphics g, int x1, int y1, int x2, int y2, int depth) {
      if(depth > 0) {
         int midX = (x1 + x2) / 2 + (Math.abs(random.nextInt()) % (depth * 4) - depth * 2);
         int midY = (y1 + y2) / 2 + (Math.abs(random.nextInt()) % (depth * 4) - depth * 2);
         drawLightning(g, x1, y1, midX, midY, depth - 1);
         drawLightning(g, midX, midY, x2, y2, depth - 1);
      } else {
         g.drawLine(x1, y1, x2, y2);
      }

   }

   /**
    * Dark blue backdrop with a spinning, growing square of lightning edges, used both for the
    * intro and behind every menu page; the title text shows only while showMessage is set.
    */
   static void drawIntro(Graphics g) {
      g.setColor(40, 30, 85);
      g.fillRect(0, 0, 176, 208);
      g.setColor(16777215);
      if(introReady) {
         int maxRadius = 148;
         int centerX = 88;
         int centerY = 104;
         int angleIndex = starAngle;

         // Corners sit a quarter turn (64 of 256 steps) apart; x uses the sine and y the entry 64
         // ahead (cosine). With starRadius 4 and angle 0, the first corner is (88 + 0, 104 + 4).
         for(int i = 0; i < 4; ++i) {
            starPoints[i << 1] = centerX + (sinTable[angleIndex] * starRadius >> 15);
            starPoints[(i << 1) + 1] = centerY + (sinTable[angleIndex + 64 & 255] * starRadius >> 15);
            angleIndex += 64;
            angleIndex &= 255;
         }

         // Random brightness of 0..63 added to each base channel makes the bolts flicker from
         // frame to frame.
         int shade = randomMask(63, 0);
         g.setColor(40 + shade, 30 + shade, 85 + shade);
         starAngle += 4;
         starAngle &= 255;
         // The radius grows 8 pixels per frame from 4; once it passes 148 it restarts at 4, so
         // each cycle lasts 19 frames.
         starRadius += 8;
         if(starRadius > maxRadius) {
            starRadius = 4;
         }

         drawLightning(g, starPoints[0], starPoints[1], starPoints[2], starPoints[3], 3);
         drawLightning(g, starPoints[2], starPoints[3], starPoints[4], starPoints[5], 3);
         drawLightning(g, starPoints[4], starPoints[5], starPoints[6], starPoints[7], 3);
         drawLightning(g, starPoints[6], starPoints[7], starPoints[0], starPoints[1], 3);
         if(showMessage) {
            GameMain.drawText(g, 0, titleX, titleY, titleText);
         }

      }
   }

   /**
    * Shows the story text of the current world under its picture, from string 48 + worldIndex and
    * image slot 38 + worldIndex. Up and down scroll a row per frame and OK leaves.
    */
   private static void showStory() {
      scrollOffset = 0;
      lines = getLines(48 + worldIndex);
      TileMap.loadSingle("scr" + worldIndex, 38 + worldIndex);
      if(worldIndex == 3) {
         GameController.playSound(0);
      }

      // listLeft is half the space left beside the picture, used as the margin on every side; text
      // starts 4 pixels below the picture and stops one font row plus 4 pixels above the bottom
      // margin.
      listLeft = (176 - TileMap.imageWidth(38 + worldIndex) >> 1) - 1;
      listTop = listLeft + TileMap.imageHeight(38 + worldIndex) + 4;
      listBottom = 208 - listLeft - fontHeight(0) - 4;
      int rowHeight = fontHeight(0);
      // Extra height of the text beyond the visible band. For example 20 rows of 8 pixels in a
      // 100-pixel band gives 60; if the result is 0 or less the text fits and scrolling is turned
      // off.
      int maxScroll = lines.size() * rowHeight - (listBottom - listTop);
      showMessage = true;
      int looping = 1;
      long lastTime = System.currentTimeMillis();

      while(looping != 0) {
         GameController.readKeys();
         if(gameActive) {
            ++frameCounter;
            GameController.endFrame();
            if(GameController.pressed(GameController.keyOk)) {
               looping = 0;
            }

            if(maxScroll > 0) {
               if(GameController.held(GameController.keyDown)) {
                  scrollOffset += rowHeight;
                  if(scrollOffset > maxScroll) {
                     scrollOffset = maxScroll;
                  }
               } else if(GameController.held(GameController.keyUp)) {
                  scrollOffset -= rowHeight;
                  if(scrollOffset < 0) {
                     scrollOffset = 0;
                  }
               }

               scrollable = true;
            } else {
               scrollable = false;
            }
         }

         // Frame pacing repeated in each screen loop: sleep for whatever remains of the 100 ms
         // frame.
         long now = System.currentTimeMillis();
         long minFrame = 1000 / framesPerSecond;
         frameTimeMs = now - lastTime;
         if(frameTimeMs < minFrame && limitFrameRate) {
            try {
               Thread.sleep(minFrame - frameTimeMs);
            } catch (Exception ignored) {
            }
         }

         lastTime = System.currentTimeMillis();
      }

      showMessage = false;
   }

   /**
    * Draws every line first, then paints over the bands above listTop and below listBottom. This
    * order hides rows scrolled outside the text area, so the masks must come after the text.
    */
   private static void drawStory(Graphics g) {
      if(showMessage) {
         g.setColor(1774650);
         g.fillRect(0, 0, 176, 208);
         int y = listTop - scrollOffset;
         int rowHeight = fontHeight(0);

         for(int i = 0; i < lines.size(); ++i) {
            if(y > -rowHeight && y < 208) {
               GameMain.drawTextCentered(g, 0, y, (String)lines.elementAt(i));
            }

            y += rowHeight;
         }

         if(scrollable) {
            int arrowX = 176 - fontAdvance(0) - listLeft - 3;
            int arrowY = listBottom - rowHeight - 4;
            GameMain.drawText(g, 0, arrowX, arrowY, "u");
            arrowY += 5;
            GameMain.drawText(g, 0, arrowX, arrowY, "d");
         }

         // The picture, its frame and the blinking prompt are drawn last so they stay on top of
         // the masks.
         GameController.resetGraphics(g);
         g.setColor(1774650);
         g.fillRect(0, 0, 176, listTop);
         g.fillRect(0, listBottom, 176, 512);
         g.setColor(3815994);
         g.drawRect(listLeft, listLeft, TileMap.imageWidth(38 + worldIndex) + 1, TileMap.imageHeight(38 + worldIndex) + 1);
         g.drawRect(listLeft, listLeft, TileMap.imageWidth(38 + worldIndex) + 1, 208 - listLeft * 2);
         int lineY = listBottom + 2;
         g.drawLine(listLeft, lineY, listLeft + TileMap.imageWidth(38 + worldIndex) + 1, lineY);
         if((frameCounter & 1) == 0) {
            GameMain.drawTextCentered(g, 0, lineY + 1, getString(91));
         }

         TileMap.drawTile(g, 38 + worldIndex, listLeft + 1, listLeft + 1, 0, true);
      }
   }

   /**
    * Inserts the score into the table if it ranks, lets the player pick three letters, then offers
    * to spend a continue. saveData is written back only when a row or the continue count changed.
    */
   private static void runNameEntry() {
      int looping = 1;
      GameController.playSound(0);
      screenState = 5;
      long lastTime = System.currentTimeMillis();
      entryRow = -1;

      // Each high-score entry is 7 bytes from offset 11: three name characters and a 4-byte score
      int cursor;
      // Takes the first row whose score is lower. Rows below move down one place and the bottom
      // row is lost. For example entryRow 5 of 8 shifts 7 * (8 - 1 - 5) = 14 bytes, moving rows 5
      // and 6 to 6 and 7.
      for(cursor = 0; cursor < scoreCount; ++cursor) {
         if(score > readScore(cursor)) {
            entryRow = cursor;
            int offset = entryRow * 7 + 11;
            if(entryRow != scoreCount - 1) {
               System.arraycopy(saveData, offset, saveData, offset + 7, 7 * (scoreCount - 1 - entryRow));
            }

            // The score is stored little-endian in the row's last four bytes; the name bytes are
            // written only once all three letters are chosen.
            offset += 3;
            saveData[offset] = (byte)(score & 255);
            saveData[offset + 1] = (byte)(score >> 8 & 255);
            saveData[offset + 2] = (byte)(score >> 16 & 255);
            saveData[offset + 3] = (byte)(score >> 24 & 255);
            break;
         }
      }

      // letterField 0..2 is the letter being edited and 3 means the name is done.
      if(entryRow != -1) {
         nameLetters = new int[3];
         nameLetters[0] = 0;
         nameLetters[1] = 0;
         nameLetters[2] = 0;
         letterField = 0;
         letterIndex = nameLetters[0];
         nameEntered = false;
      } else {
         nameEntered = true;
      }

      // continueChosen selects the Yes/No choice, and phase 2 means no continue unless OK is
      // pressed with Yes selected.
      continueChosen = true;
      int repeatDelay = 0;
      int letterStep = 0;
      phase = 2;

      while(looping != 0) {
         GameController.readKeys();
         if(gameActive) {
            GameController.endFrame();
            // Once the name is set (or no row was earned), next/prev toggle the choice and OK
            // leaves; a continue is used only if one is left and the game was not finished.
            if(GameMain.nameEntered) {
               if(GameController.pressed(GameController.keyNext) || GameController.pressed(GameController.keyPrev)) {
                  continueChosen = !continueChosen;
               }

               if(GameController.pressed(GameController.keyOk)) {
                  if(continueChosen && saveData[8] != 0 && worldIndex != 3) {
                     phase = 6;
                     --saveData[8];
                  }

                  looping = 0;
               }
            } else if(entryRow != -1 && letterField != 3) {
               if(GameController.pressed(GameController.keyUp)) {
                  repeatDelay = 0;
                  letterStep = 1;
               } else if(GameController.pressed(GameController.keyDown)) {
                  repeatDelay = 0;
                  letterStep = -1;
               } else if(letterStep == 1 && GameController.held(GameController.keyUp)) {
                  --repeatDelay;
               } else if(letterStep == -1 && GameController.held(GameController.keyDown)) {
                  --repeatDelay;
               } else {
                  repeatDelay = 0;
                  letterStep = 0;
               }

               if(letterStep != 0 & repeatDelay == 0) {
                  if(letterStep == 1) {
                     ++letterIndex;
                     // The 43-character alphabet wraps in both directions; stepping down from 0
                     // goes to the last character.
                     if(letterIndex == "ABCDEFGHIJKLMNOPQRSTUVWXYZ.,0123456789 -+*!".length()) {
                        letterIndex = 0;
                     }
                  } else if(letterStep == -1) {
                     --letterIndex;
                     if(letterIndex == -1) {
                        letterIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ.,0123456789 -+*!".length() - 1;
                     }
                  }

                  repeatDelay = 2;
               }

               // The current letter is written back every frame, so moving to another field keeps
               // the choice.
               nameLetters[letterField] = letterIndex;
               // Field moves are taken only when no letter key is active. Left stops at field 0
               // and Right at field 2; only OK moves to 3, which commits the name.
               if(letterStep == 0) {
                  if(GameController.pressed(GameController.keyLeft) && letterField != 0) {
                     --letterField;
                  } else if(GameController.pressed(GameController.keyRight) && letterField != 2) {
                     ++letterField;
                  } else if(GameController.pressed(GameController.keyOk) && letterField != 3) {
                     ++letterField;
                  }

                  // Names are stored as the ASCII bytes of the chosen characters at the start of
                  // the row.
                  if(letterField == 3) {
                     int offset = entryRow * 7 + 11;
                     saveData[offset] = (byte)"ABCDEFGHIJKLMNOPQRSTUVWXYZ.,0123456789 -+*!".charAt(nameLetters[0]);
                     saveData[offset + 1] = (byte)"ABCDEFGHIJKLMNOPQRSTUVWXYZ.,0123456789 -+*!".charAt(nameLetters[1]);
                     saveData[offset + 2] = (byte)"ABCDEFGHIJKLMNOPQRSTUVWXYZ.,0123456789 -+*!".charAt(nameLetters[2]);
                     nameEntered = true;
                  } else {
                     letterIndex = nameLetters[letterField];
                  }
               }
            }
         }

         long now = System.currentTimeMillis();
         long minFrame = 1000 / framesPerSecond;
         frameTimeMs = now - lastTime;
         if(frameTimeMs < minFrame && limitFrameRate) {
            try {
               Thread.sleep(minFrame - frameTimeMs);
            } catch (Exception ignored) {
            }
         }

         lastTime = System.currentTimeMillis();
      }

      // phase 6 means the continue count dropped, and entryRow != -1 means a new row was written.
      if(phase == 6 || entryRow != -1) {
         saveRecords();
      }

   }

   /**
    * Always writes saveData as record 1.
    */
   private static void saveRecords() {
      saveRecord(1, saveData);
   }

   /**
    * Score table screen: the header, a blinking new-entry notice or the plain score, then the
    * eight rows. The row being edited is highlighted and shows only the letters chosen so far,
    * then come the continue prompt or a blinking OK prompt.
    */
   private void drawNameEntry(Graphics g) {
      g.setColor(1774650);
      g.fillRect(0, 0, 176, 208);
      int y = 13;
      int rowHeight = fontHeight(0);
      GameMain.drawTextCentered(g, 0, y, getString(93));
      y += rowHeight * 3;
      String scoreLine = getString(98) + " " + score;
      if(entryRow != -1) {
         GameMain.drawTextCentered(g, 0, y, getString(94));
         y += rowHeight;
         // Bit 3 of frameCounter alternates the two lines every 8 painted frames.
         if((frameCounter >> 3 & 1) == 0) {
            GameMain.drawTextCentered(g, 0, y, getString(95));
         } else {
            GameMain.drawTextCentered(g, 0, y, scoreLine);
         }

         y = GameMain.drawWrapped(g, 0, y + rowHeight * 2, rowHeight, getString(96));
      } else {
         y += rowHeight;
         GameMain.drawTextCentered(g, 0, y, scoreLine);
         y += rowHeight * 2;
         y += rowHeight;
      }

      int charW = fontAdvance(0);
      // The table is 18 characters wide and centred; for a 6-pixel advance it starts at (176 -
      // 108) / 2 = 34.
      int leftX = 176 - 18 * charW >> 1;
      GameMain.drawText(g, 0, leftX, y, "------------------");
      y += rowHeight;
      int colSpacing = charW + 1;
      int rowStep = rowHeight + 2;

      for(int row = 0; row < scoreCount; ++row) {
         int rowScore = readScore(row);
         // The edited row uses the live letter choices instead of saveData, since the name bytes
         // are not stored until it is done.
         if(row == entryRow) {
            GameController.resetGraphics(g);
            g.setColor(0, 0, 128);
            g.fillRect(0, y - 1, 176, rowHeight + 3);
            if((frameCounter & 1) == 1 && letterField != 3) {
               GameMain.drawText(g, 0, leftX - charW * 2, y, "r");
               GameMain.drawText(g, 0, leftX + 19 * charW, y, "l");
            }

            GameMain.drawText(g, 0, leftX, y, Integer.toString(row + 1));
            // Letters up to the current field are shown; once done (3), all three are drawn.
            int fieldMax = letterField;
            if(fieldMax == 3) {
               fieldMax = 2;
            }

            for(int field = 0; field <= fieldMax; ++field) {
               int fieldX = leftX + 3 * charW + field * colSpacing;
               if(field == letterField) {
                  GameController.resetGraphics(g);
                  int shade = frameCounter & 63;
                  g.setColor(shade, shade, 192 + shade);
                  g.fillRect(fieldX, y - 1, charW + 1, rowHeight + 3);
               }

               GameMain.drawText(g, 0, fieldX, y, "ABCDEFGHIJKLMNOPQRSTUVWXYZ.,0123456789 -+*!".substring(nameLetters[field], nameLetters[field] + 1));
            }

            GameMain.drawTextRight(g, 0, leftX + 18 * charW, y, Integer.toString(rowScore));
            y += rowStep;
         } else {
            GameMain.drawText(g, 0, leftX, y, Integer.toString(row + 1));
            int offset = row * 7 + 11;

            for(int field = 0; field < 3; ++field) {
               GameMain.drawText(g, 0, leftX + 3 * charW + field * colSpacing, y, "" + (char)saveData[offset + field]);
            }

            GameMain.drawTextRight(g, 0, leftX + 18 * charW, y, Integer.toString(rowScore));
            y += rowStep;
         }
      }

      int bottomLineY = y;
      GameMain.drawText(g, 0, leftX, bottomLineY, "------------------");
      // frameCounter also advances here, so the blink in this screen works even though
      // runNameEntry does not increment it.
      ++frameCounter;
      if(nameEntered) {
         // The continue offer is shown only when runNameEntry accepts it: continues left and not
         // after the final world.
         if(saveData[8] != 0 && worldIndex != 3) {
            y = bottomLineY + rowHeight * 2;
            String prefix = "";
            String label = getString(9);
            if(label.length() != 0) {
               prefix = label + " ";
            }

            String continuesText = prefix + saveData[8] + " " + getString(10);
            y = GameMain.drawWrapped(g, 0, y, rowHeight, continuesText);
            GameMain.drawTextCentered(g, 0, y, getString(97));
            y += rowHeight;
            String controls;
            if(continueChosen) {
               controls = "r " + getString(43) + " l  -    " + getString(44) + "  ";
            } else {
               controls = "  " + getString(43) + "    -  r " + getString(44) + " l";
            }
            GameMain.drawTextCentered(g, 0, y, controls);
         } else if((frameCounter >> 1 & 1) != 1) {
            GameMain.drawTextCentered(g, 0, 208 - rowHeight * 2, getString(91));
         }
      }

   }

   /**
    * Fills every slot with a fresh Sprite, so pools never hold null entries while in use.
    */
   private final void allocPool(Sprite[] pool) {
      for(int i = 0; i < pool.length; ++i) {
         pool[i] = new Sprite();
      }

   }

   /**
    * Loads everything for the level at worldIndex and levelIndex: the tile set, map, sprite
    * images, sprite pools and spawn script, while the worker thread repaints.
    */
   private void startGame() {
      Thread worker = new Thread(this);
      running = true;
      worker.start();
      System.gc();
      assetsMissing = false;
      if(!assetsMissing) {
         // Slots 5..8 hold one tile set per world; if this world's set is missing, all four are
         // freed before loading so only one stays in memory.
         if(!TileMap.isLoaded(5 + worldIndex)) {
            TileMap.unloadImage(5);
            TileMap.unloadImage(6);
            TileMap.unloadImage(7);
            TileMap.unloadImage(8);
         }
         TileMap.loadSingle("tiles" + worldIndex, 5 + worldIndex);
      }

      GameController.prepareFrame();
      loadLevelSprites();
      if(!assetsMissing) {
         byte[] mapData = loadBytes("map" + worldIndex + levelIndex);
         // The map uses 22x22-pixel cells; its width and height come from the first two bytes of
         // the map resource.
         TileMap.setupMap(5 + worldIndex, 22, 22, mapData, 2, mapData[0], mapData[1], 16);
      }

      // The view starts at the bottom of the map, 8 rows above its end, and runLevel scrolls it up
      // one pixel per frame.
      TileMap.mapScrollY = (TileMap.mapRows - 8) * TileMap.cellHeight << 16;
      // 1441792 is 22 << 16, the centred horizontal scroll that recenterCamera returns to.
      TileMap.mapScrollX = 1441792;
      if(!assetsMissing) {
         TileMap.setScroll(-TileMap.mapScrollX, TileMap.mapScrollY);
         TileMap.renderTiles();
      }

      player = new Sprite();
      player.init(1, 0, 0);
      // 110 << 16 and 154 << 16: centred horizontally and near the bottom of the screen.
      player.posX = 7208960;
      player.posY = 10092544;
      player.setFrame(1);
      playerState = 7;
      GameController.startAudio();
      // Fixed pool sizes cap how many of each sprite can exist at once; spawnFromPool returns null
      // when a pool is full.
      scorchMarks = new Sprite[16];
      bullets = new Sprite[30];
      enemies = new Sprite[30];
      enemyShots = new Sprite[48];
      pickups = new Sprite[6];
      particles = new Sprite[8];
      System.gc();
      allocPool(scorchMarks);
      allocPool(bullets);
      allocPool(enemies);
      allocPool(enemyShots);
      allocPool(pickups);
      allocPool(particles);
      // Eight wave runners, so at most eight scripted waves can be active at once.
      waves = new ScriptRunner[8];

      for(int i = 0; i < waves.length; ++i) {
         waves[i] = new ScriptRunner();
      }

      System.gc();
      // The shared script is loaded once and kept across levels.
      if(ScriptRunner.code == null) {
         ScriptRunner.loadScript();
      }

      // The worker must stop before loadLevel; the level loop then repaints by itself.
      running = false;
      loadLevel();
      clearMessages();
   }

   /**
    * Prepares the menu: title images, the controls and about text, and which option rows apply to
    * this device. Rows 0 and 7 are turned off here because they belong only to the pause menu.
    */
   private void startMenu() {
      Thread worker = new Thread(this);
      running = true;
      worker.start();
      loadStep = 0;
      menuTop = 21;
      menuBarHeight = 21;
      menuBottom = 208 - menuBarHeight;

      try {
         TileMap.loadSingle("hawk", 11);
         TileMap.loadSingle("logo", 10);
      } catch (Exception ignored) {
      }

      // Controls text starts with string 27, then gets one formatted row per key binding from
      // addMenuLine.
      controlRows = getLines(27);
      addMenuLine(1, 13);
      addMenuLine(28, 0);
      addMenuLine(32, 1);
      addMenuLine(34, 2);
      addMenuLine(30, 3);
      addMenuLine(35, 4);
      addMenuLine(29, 5);
      addMenuLine(33, 6);
      addMenuLine(31, 7);
      addMenuLine(36, 8);
      addMenuLine(37, 9);
      addMenuLine(-1, 10);
      addMenuLine(-1, 11);
      addMenuLine(38, 12);
      aboutRows = getLines(40);
      buildBrief();
      aboutRows.addElement("");
      // The version line comes from the MIDlet-Version application property.
      String version = getString(41) + GameController.midlet.getAppProperty("MIDlet-Version");
      aboutRows.addElement(version);
      aboutRows.addElement("");
      running = false;
      // Option 1 (volume) is always enabled, which lets handleMenuInput's search for an enabled
      // row end.
      optionEnabled[1] = true;
      optionEnabled[2] = false;
      if(GameController.hasVibrator) {
         optionEnabled[3] = true;
      }

      if(!GameController.hasBacklight) {
         saveData[3] = 0;
      }

      if(GameController.hasSpareKey) {
         optionEnabled[6] = true;
      }

      // Reset after any pause menu, which turns these two rows on.
      optionEnabled[0] = false;
      optionEnabled[7] = false;
      menuReady = true;
      layoutMenu();
   }

   /**
    * Selects the first enabled option row and works out the centring offsets of the seven page
    * titles in font 1.
    */
   private static void layoutMenu() {
      selectedOption = -1;

      for(int i = 0; i < 7; ++i) {
         int width = textWidth(1, getString(menuTitleIds[i]));
         optionOffsets[i] = -(width >> 1);
         if(selectedOption == -1 && optionEnabled[i]) {
            selectedOption = i;
         }
      }

   }

   /**
    * Adds one controls row for key binding row: the label of string leftId padded with spaces so
    * the key name ends at maxWidth characters. If both do not fit, two rows are added: the label
    * padded alone, then the key name right-aligned. Bindings whose key id is -1 are skipped.
    */
   private static void addMenuLine(int leftId, int row) {
      // Width in characters of font 0 less 7; with a 6-pixel advance this is 176 / 6 - 7 = 22. For
      // example a 10-character label and a 5-character key name are padded to 17 + 5 = 22.
      int maxWidth = 176 / fontAdvance(0) - 7;
      if(GameController.keyNames[GameController.keySet][row] != -1) {
         String left;
         if(leftId != -1) {
            String right = getString(GameController.keyNames[GameController.keySet][row]);
            int rightLen = right.length();
            left = getString(leftId);
            if(left.length() + rightLen > maxWidth) {
               while(left.length() < maxWidth) {
                  left = left + " ";
               }

               controlRows.addElement(left);

               for(left = right; left.length() < maxWidth; left = " " + left) {
               }

               controlRows.addElement(left);
            } else {
               while(left.length() + rightLen < maxWidth) {
                  left = left + " ";
               }

               String line = left + right;
               controlRows.addElement(line);
            }
         } else {
            // leftId -1 means there is no label, so only the key name is shown, right-aligned.
            left = getString(GameController.keyNames[GameController.keySet][row]);

            while(left.length() < maxWidth) {
               left = " " + left;
            }

            controlRows.addElement(left);
         }

      }
   }

   /**
    * Seven menu pages selected with next/prev, each sliding in over 11 frames. Pages 0 and 6 open
    * a Yes/No choice before acting. The loop ends on a new game, a continue or a confirmed quit,
    * and the menu text is then dropped, so startMenu must run again before the next runMenu.
    */
   private static void runMenu() {
      if(!menuJinglePlayed) {
         GameController.playSound(1);
         menuJinglePlayed = true;
      }

      TileMap.mapScrollY = 0;
      TileMap.mapScrollX = 0;
      int looping = 1;
      resumeRequested = false;
      // The menu opens on the continue page when continues are stored.
      menuScreen = 0;
      if(saveData[8] != 0) {
         menuScreen = 1;
      }

      pendingDelta = 0;
      slideOffset = 0;
      submenuOpen = 0;
      controlsScroll = 0;
      aboutScroll = 0;
      long lastTime = System.currentTimeMillis();

      while(looping != 0) {
         GameController.readKeys();
         if(gameActive) {
            ++frameCounter;
            // Each frame moves the titles 16 pixels; at 176 the page index changes, wrapping over
            // 0..6, and the slide ends.
            if(pendingDelta == -1) {
               slideOffset += 16;
               if(slideOffset >= 176) {
                  pendingDelta = 0;
                  ++menuScreen;
                  if(menuScreen == 7) {
                     menuScreen = 0;
                  }

                  slideOffset = 0;
               }
            } else if(pendingDelta == 1) {
               slideOffset -= 16;
               if(slideOffset <= -176) {
                  pendingDelta = 0;
                  --menuScreen;
                  if(menuScreen == -1) {
                     menuScreen = 6;
                  }

                  slideOffset = 0;
               }
            }

            if(pendingDelta == 0) {
               // In the Yes/No choice, up and down flip submenuIndex between 0 (yes) and 1 (no); &
               // 1 keeps it in range.
               if(submenuOpen != 0) {
                  if(GameController.pressed(GameController.keyUp)) {
                     ++submenuIndex;
                  } else if(GameController.pressed(GameController.keyDown)) {
                     --submenuIndex;
                  }

                  submenuIndex &= 1;
               } else {
                  if(GameController.held(GameController.keyNext)) {
                     pendingDelta = -1;
                  } else if(GameController.held(GameController.keyPrev)) {
                     pendingDelta = 1;
                  }

                  // Option changes are saved when leaving a page, not on each toggle.
                  if(pendingDelta != 0 && optionsChanged) {
                     saveRecords();
                     optionsChanged = false;
                  }
               }

               // Page actions run only when no slide is in progress.
               if(pendingDelta == 0) {
                  switch(menuScreen) {
                  // With no continues, OK starts at once from world 0 level 0. Otherwise it asks
                  // first, since choosing yes throws away the stored continues.
                  case 0:
                     if(GameController.pressed(GameController.keyOk)) {
                        if(saveData[8] == 0) {
                           resumeRequested = true;
                           worldIndex = 0;
                           levelIndex = 0;
                           looping = 0;
                        } else if(submenuOpen == 0) {
                           submenuOpen = 7;
                           submenuIndex = 1;
                        } else if(submenuIndex == 0) {
                           saveData[8] = 0;
                           saveRecords();
                           resumeRequested = true;
                           worldIndex = 0;
                           levelIndex = 0;
                           looping = 0;
                        } else {
                           submenuOpen = 0;
                        }
                     }
                     break;
                  // Spends one continue and resumes at the saved world and level.
                  case 1:
                     if(GameController.pressed(GameController.keyOk) && saveData[8] != 0) {
                        --saveData[8];
                        saveRecords();
                        resumeRequested = true;
                        worldIndex = saveData[9];
                        levelIndex = saveData[10];
                        looping = 0;
                     }
                     break;
                  case 2:
                     handleMenuInput();
                     break;
                  // Controls rows are the font height plus 4 apart, and scrolling moves one row
                  // per frame, bounded between 0 and the overflow.
                  case 3: {
                     int rowHeight = fontHeight(0) + 4;
                     int maxScroll = controlRows.size() * rowHeight - (208 - menuTop - menuBarHeight);
                     if(maxScroll > 0) {
                        if(GameController.held(GameController.keyDown)) {
                           controlsScroll += rowHeight;
                           if(controlsScroll > maxScroll) {
                              controlsScroll = maxScroll;
                           }
                        } else if(GameController.held(GameController.keyUp)) {
                           controlsScroll -= rowHeight;
                           if(controlsScroll < 0) {
                              controlsScroll = 0;
                           }
                        }

                        scrollable = true;
                     } else {
                        scrollable = false;
                     }
                     break;
                  }
                  case 5: {
                     int maxScroll = aboutRows.size() * fontHeight(0) - (208 - menuTop - menuBarHeight);
                     if(maxScroll > 0) {
                        if(GameController.held(GameController.keyDown)) {
                           aboutScroll += 8;
                           if(aboutScroll > maxScroll) {
                              aboutScroll = maxScroll;
                           }
                        } else if(GameController.held(GameController.keyUp)) {
                           aboutScroll -= 8;
                           if(aboutScroll < 0) {
                              aboutScroll = 0;
                           }
                        }

                        scrollable = true;
                     } else {
                        scrollable = false;
                     }
                     break;
                  }
                  // Quit asks first, and submenuIndex starts on 1 (no). Yes ends the loop with
                  // menuScreen 6, which runStateMachine treats as quit.
                  case 6:
                     if(GameController.pressed(GameController.keyOk)) {
                        if(submenuOpen == 0) {
                           submenuOpen = 42;
                           submenuIndex = 1;
                        } else if(submenuIndex == 0) {
                           looping = 0;
                        } else {
                           submenuOpen = 0;
                        }
                     }
                  }
               }
            }

            GameController.endFrame();
         }

         long now = System.currentTimeMillis();
         long minFrame = 1000 / framesPerSecond;
         frameTimeMs = now - lastTime;
         if(frameTimeMs < minFrame && limitFrameRate) {
            try {
               Thread.sleep(minFrame - frameTimeMs);
            } catch (Exception ignored) {
            }
         }

         lastTime = System.currentTimeMillis();
      }

      // Drops the menu text to free memory before a level loads.
      controlRows = null;
      aboutRows = null;
      brief = null;
   }

   /**
    * Moves the selection with up and down, skipping disabled rows and wrapping over 0..7. OK
    * returns 0 or 7 for the two actions; on the other rows it cycles the saveData value instead
    * and returns -1.
    */
   private static int handleMenuInput() {
      int dir = 0;
      if(GameController.pressed(GameController.keyUp)) {
         dir = -1;
      } else if(GameController.pressed(GameController.keyDown)) {
         dir = 1;
      }

      // Repeats until an enabled row is found; for example from row 1 going up it tries 0 and then
      // wraps to 7.
      if(dir != 0) {
         do {
            selectedOption += dir;
            if(selectedOption == -1) {
               selectedOption = 7;
            } else if(selectedOption == 8) {
               selectedOption = 0;
            }
         } while(!optionEnabled[selectedOption]);
      }

      if(GameController.pressed(GameController.keyOk)) {
         if(selectedOption == 0 || selectedOption == 7) {
            return selectedOption;
         }

         // Volume cycles 0..3 (3 + 1 = 4, & 3 gives 0); every other option flips between 0 and 1.
         ++saveData[selectedOption];
         optionsChanged = true;
         if(selectedOption == 1) {
            saveData[selectedOption] = (byte)(saveData[selectedOption] & 3);
            GameController.setVolume(saveData[selectedOption]);
         } else {
            saveData[selectedOption] = (byte)(saveData[selectedOption] & 1);
            if(selectedOption == 2) {
               GameController.setSoundOn(saveData[2] == 1);
            }
         }
      }

      return -1;
   }

   /**
    * Turns off the title text of the shared intro backdrop before drawing the page.
    */
   private static void drawMenu(Graphics g) {
      showMessage = false;
      drawMenuPage(g);
   }

   /**
    * Page content is drawn over the intro backdrop, then the black top bar and the bottom bar are
    * painted over it. The bottom bar shows three titles and two arrow marks.
    */
   private static void drawMenuPage(Graphics g) {
      drawIntro(g);
      switch(menuScreen) {
      case 0:
         drawNewGamePage(g, menuTop, menuBottom);
         break;
      case 1:
         drawContinuePage(g, menuTop, menuBottom);
         break;
      case 2:
         drawOptions(g, menuTop + 10, menuBottom);
         break;
      case 3:
         drawControls(g, menuTop);
         break;
      case 4:
         drawHighScores(g, menuTop + 10);
         break;
      case 5:
         drawAbout(g, menuTop + 5);
         break;
      case 6:
         drawQuitPage(g, menuTop, menuBottom);
      }

      // Drawn after the page, so page content scrolled under the bars is hidden.
      GameController.resetGraphics(g);
      g.setColor(0);
      g.fillRect(0, 0, 176, menuTop);
      g.setColor(16723753);
      g.drawLine(0, menuTop - 2, 176, menuTop - 2);
      GameMain.drawTextCentered(g, 1, 0, "IONHAWK");
      GameController.resetGraphics(g);
      g.setColor(0);
      g.fillRect(0, menuBottom, 176, menuBarHeight);
      g.setColor(16723753);
      g.drawLine(0, menuBottom + 1, 176, menuBottom + 1);
      // Starts one page before the current one, so the three titles are the previous, current and
      // next pages, placed one screen width apart and shifted by slideOffset. At rest the current
      // title sits at 88 + its half-width offset, which centres it.
      int idx = menuScreen - 1;
      if(idx < 0) {
         idx = 6;
      }

      for(int step = -1; step < 2; ++step) {
         GameMain.drawText(g, 1, step * 176 - slideOffset + optionOffsets[idx] + 88, menuBottom + 2, getString(menuTitleIds[idx]));
         if(++idx == 7) {
            idx = 0;
         }
      }

      GameController.resetGraphics(g);
      g.setColor(0);
      g.fillRect(0, menuBottom + 2, 18, fontHeight(1));
      // The left arrow turns pale while sliding toward the previous page (pendingDelta 1), and the
      // right arrow while sliding toward the next.
      if(pendingDelta > 0) {
         g.setColor(255, 192, 192);
      } else {
         g.setColor(255, 38, 38);
      }

      // Each arrow is nine 2x2 dots in three columns of 1, 3 and 5 dots, drawn from the screen
      // edge inward.
      int px = 6;
      int py = menuBottom + 10;
      g.fillRect(px, py, 2, 2);
      px += 3;
      g.fillRect(px, py, 2, 2);
      g.fillRect(px, py - 3, 2, 2);
      g.fillRect(px, py + 3, 2, 2);
      px += 3;
      g.fillRect(px, py, 2, 2);
      g.fillRect(px, py - 3, 2, 2);
      g.fillRect(px, py + 3, 2, 2);
      g.fillRect(px, py - 6, 2, 2);
      g.fillRect(px, py + 6, 2, 2);
      int qx = 168;
      g.setColor(0);
      g.fillRect(qx - 10, menuBottom + 2, 128, fontHeight(1));
      if(pendingDelta < 0) {
         g.setColor(255, 192, 192);
      } else {
         g.setColor(255, 38, 38);
      }

      g.fillRect(qx, py, 2, 2);
      qx -= 3;
      g.fillRect(qx, py, 2, 2);
      g.fillRect(qx, py - 3, 2, 2);
      g.fillRect(qx, py + 3, 2, 2);
      qx -= 3;
      g.fillRect(qx, py, 2, 2);
      g.fillRect(qx, py - 3, 2, 2);
      g.fillRect(qx, py + 3, 2, 2);
      g.fillRect(qx, py - 6, 2, 2);
      g.fillRect(qx, py + 6, 2, 2);
   }

   /**
    * Draws the controls rows from the top of the page shifted up by the scroll amount, skipping
    * rows fully off screen, plus up and down marks when scrolling is possible.
    */
   private static void drawControls(Graphics g, int y) {
      int row = y - controlsScroll;
      int rowHeight = fontHeight(0) + 4;

      for(int i = 0; i < controlRows.size(); ++i) {
         // Rows more than one row height above the top or below the screen are not drawn.
         if(row > -rowHeight && row < 208) {
            GameMain.drawTextCentered(g, 0, row, (String)controlRows.elementAt(i));
         }

         row += rowHeight;
      }

      if(scrollable) {
         int arrowY = menuBottom - fontHeight(0) - 5;
         int arrowX = 176 - fontAdvance(0) - 2;
         GameMain.drawText(g, 0, arrowX, arrowY, "u");
         arrowY += 5;
         GameMain.drawText(g, 0, arrowX, arrowY, "d");
      }

   }

   /**
    * Same as drawControls but without the extra 4-pixel gap, and runMenu scrolls it 8 pixels per
    * frame.
    */
   private static void drawAbout(Graphics g, int y) {
      int row = y - aboutScroll;
      int rowHeight = fontHeight(0);

      for(int i = 0; i < aboutRows.size(); ++i) {
         if(row > -rowHeight && row < 208) {
            GameMain.drawTextCentered(g, 0, row, (String)aboutRows.elementAt(i));
         }

         row += rowHeight;
      }

      if(scrollable) {
         int arrowY = menuBottom - rowHeight - 5;
         int arrowX = 176 - fontAdvance(0) - 2;
         GameMain.drawText(g, 0, arrowX, arrowY, "u");
         arrowY += 5;
         GameMain.drawText(g, 0, arrowX, arrowY, "d");
      }

   }

   /**
    * Row index starts at byte index * 7 + 11; the three name bytes are cast straight to
    * characters.
    */
   private static String getFormattedEntry(int index) {
      int offset = index * 7 + 11;
      StringBuffer buffer = new StringBuffer(3);
      buffer.append((char)saveData[offset]);
      buffer.append((char)saveData[offset + 1]);
      buffer.append((char)saveData[offset + 2]);
      return buffer.toString();
   }

   /**
    * Little-endian 32-bit score after the 3 name bytes; for example row 2 reads bytes 28..31.
    */
   private static int readScore(int index) {
      int offset = index * 7 + 11 + 3;
      return saveData[offset] & 255 | (saveData[offset + 1] & 255) << 8 | (saveData[offset + 2] & 255) << 16 | (saveData[offset + 3] & 255) << 24;
   }

   /**
    * Each score row shows the rank at x 6, the name half a large glyph further right, and the
    * score right-aligned at x 170, all in the large font.
    */
   private static void drawHighScores(Graphics g, int startY) {
      TileMap.tileWidth(13);
      int y = startY;

      for(int i = 0; i < scoreCount; ++i) {
         String entryName = getFormattedEntry(i);
         int entryScore = readScore(i);
         int x = drawText(g, 1, 6, y, Integer.toString(i + 1));
         drawText(g, 1, x + (TileMap.tileWidth(45) >> 1), y, entryName);
         drawTextRight(g, 1, 170, y, Integer.toString(entryScore));
         y += fontHeight(1) + 2;
      }

   }

   /**
    * Each enabled toggle row shows its name (string i + 13) and its value on the next line. Action
    * rows 0 and 7 are a single line, and the selected row is wrapped in the marker characters.
    */
   private static void drawOptions(Graphics g, int startY, int bottomY) {
      TileMap.tileWidth(13);
      int y = startY;
      int rowHeight = fontHeight(0);
      int indent = rowHeight * 2;

      for(int i = 0; i < 8; ++i) {
         if(optionEnabled[i]) {
            if(i == 0 || i == 7) {
               String value;
               if(i == 0) {
                  value = getString(45);
               } else {
                  value = getString(46);
               }

               if(selectedOption == i) {
                  value = "} " + value + " {";
               }

               GameMain.drawTextCentered(g, 0, y, value);
            } else {
               GameMain.drawTextCentered(g, 0, y, getString(i + 14 - 1));
               y += rowHeight;
               String value;
               if(i == 1) {
                  // Volume names are strings 22..25 for levels 0..3; on/off toggles use 21 -
                  // value, so 1 gives string 20 and 0 gives string 21.
                  value = getString(22 + saveData[1]);
                  if(selectedOption == i) {
                     value = "} " + value + " {";
                  }

                  GameMain.drawTextCentered(g, 0, y, value);
               } else {
                  value = getString(21 - saveData[i]);
                  if(selectedOption == i) {
                     value = "} " + value + " {";
                  }

                  GameMain.drawTextCentered(g, 0, y, value);
               }
            }

            y += indent;
         }
      }

      y = bottomY - 3 * rowHeight - 2;
      GameMain.drawWrapped(g, 0, y, rowHeight, getString(92));
   }

   /**
    * Draws the logo, then either the Yes/No choice or the help text (string 92) three rows above
    * the bottom bar.
    */
   private static void drawNewGamePage(Graphics g, int startY, int bottomY) {
      drawLogo(g, startY);
      int rowHeight = fontHeight(0);
      int y = bottomY - 3 * rowHeight - 2;
      if(submenuOpen != 0) {
         drawSubmenu(g, y);
      } else {
         GameMain.drawWrapped(g, 0, y, rowHeight, getString(92));
      }

      drawLogo(g, startY);
   }

   private static void drawQuitPage(Graphics g, int startY, int bottomY) {
      drawLogo(g, startY);
      int rowHeight = fontHeight(0);
      int y = bottomY - 3 * rowHeight - 2;
      if(submenuOpen != 0) {
         drawSubmenu(g, y);
      } else {
         GameMain.drawWrapped(g, 0, y, rowHeight, getString(92));
      }

   }

   /**
    * Yes is string 43 and No is string 44; the selected one is wrapped in the marker characters.
    */
   private static void drawSubmenu(Graphics g, int startY) {
      int rowHeight = fontHeight(0);

      for(int i = 0; i < 2; ++i) {
         String label = getString(43 + i);
         if(i == submenuIndex) {
            label = "} " + label + " {";
         }

         startY = GameMain.drawWrapped(g, 0, startY, rowHeight, label);
      }

   }

   /**
    * Continue page text: string 11 when there are no continues, otherwise the count between string
    * 9 and string 10.
    */
   private static void buildBrief() {
      if(saveData[8] == 0) {
         brief = getString(11);
      } else {
         String label = getString(9);
         String prefix = "";
         if(label.length() != 0) {
            prefix = label + " ";
         }

         brief = prefix + saveData[8] + " " + getString(10);
      }
   }

   private static void drawContinuePage(Graphics g, int startY, int bottomY) {
      drawLogo(g, startY);
      int rowHeight = fontHeight(0);
      GameMain.drawWrapped(g, 0, bottomY - 3 * rowHeight - 2, rowHeight, brief);
   }

   /**
    * Image 11 is drawn centred at y, and image 10 centred just below it.
    */
   private static void drawLogo(Graphics g, int y) {
      int titleX1 = 176 - TileMap.imageWidth(11) >> 1;
      TileMap.drawTile(g, 10, 176 - TileMap.imageWidth(10) >> 1, y + TileMap.imageHeight(11), 0, false);
      TileMap.drawTile(g, 11, titleX1, y, 0, false);
   }

   /**
    * Draws one game frame: the scrolling map, then the sprite layers shifted 16 pixels down below
    * the top strip, then the boss bar, overlay and any pause menu, summary or messages.
    * Back-to-front order sets the layering.
    */
   static void drawGame(Graphics g) {
      if (!menuReady) return;
      ++frameCounter;
      GameController.resetGraphics(g);

      if (!assetsMissing) {
          TileMap.setScroll(-TileMap.mapScrollX, TileMap.mapScrollY);
          GameController.resetGraphics(g);
          TileMap.paintMap(g, startupDelay != 0);
      } else {
          GameController.resetGraphics(g);
          g.setColor(0, 0, 32);
          g.fillRect(0, 0, 176, 208);
      }

      // During the start delay only the map is shown.
      if (startupDelay != 0) return;

      // Sprites are drawn 16 pixels lower than game coordinates, below the top strip; the matching
      // setOffset is undone at the end.
      g.translate(0, 16);
      GameController.setOffset(0, -16);

      drawPool(scorchMarks, g);
      if (worldIndex == 3) {
         drawRings(true, g);
      }

      drawPool(pickups, g);
      drawPool(bullets, g);
      // The lightning colour cycles through four shades and back over 8 frames, then one bolt is
      // drawn to each locked target.
      if(lightningTimer != 0) {
         GameController.resetGraphics(g);
         switch(frameCounter & 7) {
         case 0:
         case 7:
            g.setColor(0, 79, 143);
            break;
         case 1:
         case 6:
            g.setColor(0, 129, 220);
            break;
         case 2:
         case 5:
            g.setColor(10, 252, 255);
            break;
         case 3:
         case 4:
            g.setColor(255, 255, 255);
            break;
         default:
            break;
         }

         drawTargets(g);
      }

      player.draw(g);
      int leftFlameX = 6;
      int rightFlameX = 14;
      if(tiltDir < 0) {
         leftFlameX = 6;
         rightFlameX = 12;
      } else if(tiltDir > 0) {
         leftFlameX = 8;
         rightFlameX = 13;
      }

      // The two exhaust flames sit below the ship at positions that depend on tilt. Frame 2 + 2 *
      // vertTilt + frame parity gives 0..1 when moving down, 2..3 when still and 4..5 when moving
      // up.
      TileMap.drawTile(g, 14, Sprite.screenX + leftFlameX, Sprite.screenY + 21, 2 + (vertTilt << 1) + (frameCounter & 1), false);
      TileMap.drawTile(g, 14, Sprite.screenX + rightFlameX, Sprite.screenY + 21, 2 + (vertTilt << 1) + (frameCounter & 1), false);
      int shipScreenX = Sprite.renderX;
      int shipScreenY = Sprite.renderY;
      // The shield timer is counted down here, once per painted frame, and clearing bit 8 ends the
      // shield when it reaches 0.
      if((powerFlags & 8) != 0) {
         --shieldTimer;
         if(shieldTimer == 0) {
            powerFlags &= -9;
         }
      }

      // Enemy shots and the boss beam are drawn under the enemies.
      drawPool(enemyShots, g);
      if(bossBeam != 0) {
         boss.updateScreen();
         GameController.drawBeam(g, Sprite.screenX, Sprite.screenY, bossBeam);
      }

      drawPool(enemies, g);
      // The lock-on marker (image 16) is drawn 64 pixels above the ship, where lockOnEnemies tests
      // for targets.
      if(playerState != 0 && (powerFlags & 4) != 0) {
         TileMap.drawTile(g, 16, shipScreenX - (TileMap.tileWidth(16) >> 1), shipScreenY - 64 - (TileMap.tileHeight(16) >> 1), 0, false);
      }

      drawPool(particles, g);
      if (worldIndex == 3) {
         drawRings(false, g);
      }

      // Back to screen coordinates for the boss bar and overlay.
      g.translate(0, -16);
      GameController.setOffset(0, 16);
      if (boss != null) {
          drawBossBar(g);
      }

      GameController.resetGraphics(g);
      GameController.drawOverlay(g);

      // The pause menu reuses drawOptions inside the play area; the summary or bonus result
      // replaces the messages once phase is 3.
      if(pauseMenuOpen) {
         GameController.clipTo(g, 0, 16, 176, 192);
         int textY = 26;
         if((frameCounter & 1) == 1) {
            GameMain.drawTextCentered(g, 0, textY, getString(47));
         }

         drawOptions(g, textY + fontAdvance(0) * 2, menuBottom);
      } else if(phase == 3) {
         if(worldIndex == 3) {
            drawBonusResult(g);
         } else {
            drawSummary(g);
         }
      } else {
         // In the bonus stage, when no message is showing, the rings-left counter is shown
         // instead.
         boolean messagesShown = drawMessages(g);
         if(worldIndex == 3 && !messagesShown) {
            int textY = 24;
            String prefix = "";
            String label = getString(103);
            if(label.length() != 0) {
               prefix = label + " ";
            }

            GameMain.drawTextCentered(g, 0, textY, prefix + ringsLeft + getString(104));
         }
      }

      GameController.resetGraphics(g);
      // Approximate frame rate from the last paced frame time; 100 ms gives 10.
      fps = 0;
      if(frameTimeMs != 0L) {
         fps = (int)(1000L / frameTimeMs);
      }
   }

   /**
    * Bonus results: after the rings, each collected ring is worth 250 and a full set of 20 adds
    * 15000. For example 12 rings shows 12 X 250 = 3000. Result 5 shows only string 105.
    */
   private static void drawBonusResult(Graphics g) {
      GameController.clipTo(g, 0, 16, 176, 192);
      int y = 30;
      int rowHeight = fontHeight(0);
      switch(bonusResult) {
      case 4:
         int afterY = GameMain.drawWrapped(g, 0, y, rowHeight, getString(101));
         // Only displayed here; updateBonusStage adds the same amounts to the score.
         int bonus = ringsCollected * 250;
         GameMain.drawTextCentered(g, 0, afterY, ringsCollected + " X 250 = " + ringsCollected * 250);
         int nextY = afterY + rowHeight;
         if(ringsCollected == 20) {
            int perfectY = nextY + rowHeight;
            bonus += 15000;
            nextY = GameMain.drawWrapped(g, 0, perfectY, rowHeight, getString(102));
         }

         GameMain.drawWrapped(g, 0, nextY + rowHeight, rowHeight, getString(3) + " " + bonus);
         break;
      case 5:
         GameMain.drawWrapped(g, 0, y, fontHeight(0), getString(105));
      }

      if((frameCounter >> 1 & 1) != 1) {
         GameMain.drawTextCentered(g, 0, 192 - rowHeight - 3, getString(91));
      }

   }

   /**
    * End-of-level summary: the heading blinks, then come kill rate, shots, hits, best combo, score
    * and a rank. It also sets canContinue, which sends runStateMachine to the bonus stage when the
    * rank is 3 or more.
    */
   private static void drawSummary(Graphics g) {
      GameController.clipTo(g, 0, 16, 176, 192);
      int y = 26;
      int lineH = fontHeight(0) + 1;
      lineH += 2;
      int bigStep = lineH * 2;
      if((frameCounter & 1) != 1) {
         if(levelIndex == 2) {
            GameMain.drawTextCentered(g, 0, y, getString(76));
         } else {
            GameMain.drawTextCentered(g, 0, y, getString(75));
         }
      }

      if((frameCounter >> 1 & 1) != 1) {
         GameMain.drawTextCentered(g, 0, 192 - lineH, getString(91));
      }

      int rowY = y + bigStep;
      // Kill rate in percent; for example 27 kills of 30 spawned gives 90.
      int accuracy = 0;
      if(enemiesSpawned != 0) {
         accuracy = enemiesKilled * 100 / enemiesSpawned;
      }

      // 90% and above is rank 4, or 5 when the best combo also hit all five targets; 75, 50 and
      // 25% give ranks 3, 2 and 1. Rank names are strings 83..88.
      int rank;
      if((accuracy >= 90) & (bestCombo == 5)) {
         rank = 5;
      } else if(accuracy >= 90) {
         rank = 4;
      } else if(accuracy >= 75) {
         rank = 3;
      } else if(accuracy >= 50) {
         rank = 2;
      } else if(accuracy >= 25) {
         rank = 1;
      } else {
         rank = 0;
      }

      int savedShots = shotsFired;
      int savedKills = enemiesKilled;
      int savedHits = hitsLanded;
      if(rank >= 3) {
         canContinue = true;
      }

      int labelX = 10;
      int valueX = 176 - labelX;
      GameMain.drawText(g, 0, labelX, rowY, getString(77));
      GameMain.drawTextRight(g, 0, valueX, rowY, Integer.toString(accuracy) + "%");
      int y2 = rowY + lineH;
      GameMain.drawText(g, 0, labelX, y2, getString(78));
      GameMain.drawTextRight(g, 0, valueX, y2, Integer.toString(shotsFired));
      int y3 = y2 + lineH;
      GameMain.drawText(g, 0, labelX, y3, getString(79));
      GameMain.drawTextRight(g, 0, valueX, y3, Integer.toString(hitsLanded));
      int y4 = y3 + lineH;
      GameMain.drawText(g, 0, labelX, y4, getString(80));
      GameMain.drawTextRight(g, 0, valueX, y4, Integer.toString(bestCombo));
      int y5 = y4 + bigStep;
      GameMain.drawText(g, 0, labelX, y5, getString(81));
      GameMain.drawTextRight(g, 0, valueX, y5, Integer.toString(score));
      int y6 = y5 + bigStep;
      GameMain.drawText(g, 0, labelX, y6, getString(82));
      GameMain.drawTextRight(g, 0, valueX, y6, getString(83 + rank));
      int y7 = y6 + bigStep;
      // After the last level of the last world there is no bonus stage, so canContinue is cleared
      // whatever the rank.
      if(worldIndex == 2 && levelIndex == 2) {
         GameMain.drawWrapped(g, 0, y7, lineH, getString(106));
         canContinue = false;
      } else if(canContinue) {
         GameMain.drawWrapped(g, 0, y7, lineH, getString(89));
      } else {
         GameMain.drawWrapped(g, 0, y7, lineH, getString(90));
      }

      shotsFired = savedShots;
      enemiesKilled = savedKills;
      hitsLanded = savedHits;
   }

   /**
    * Runs one level until the player quits, runs out of lives, or confirms the summary. Each frame
    * it scrolls the map, runs the spawn script or bonus stage, takes input, updates timers and
    * sprites and checks collisions. Afterwards all pools and the map are released.
    */
   private static void runLevel() {
      GameController.pauseAudio();
      long lastTime = System.currentTimeMillis();
      int looping = 1;
      // The level banner is string 53 + worldIndex, with the level number added in normal worlds.
      if(worldIndex == 3) {
         queueMessage(getString(53 + worldIndex), "", 20);
      } else {
         queueMessage(getString(53 + worldIndex) + " - " + getString(52) + " " + (levelIndex + 1), "", 20);
      }

      phase = 0;
      bonusResult = 0;
      System.gc();
      pauseMenuOpen = false;

      while(looping != 0) {
         GameController.readKeys();

         if(gameActive) {
             // While paused, only the option menu runs: pick 0 resumes, and pick 7 quits the level
             // with phase 1.
             if(pauseMenuOpen) {
                 int pick = handleMenuInput();
                 if(pick != -1) {
                     if(optionsChanged) {
                         saveRecords();
                         optionsChanged = false;
                     }

                     if(pick == 0) {
                         pauseMenuOpen = false;
                     } else if(pick == 7) {
                         phase = 1;
                         looping = 0;
                     }
                 }

                 GameController.endFrame();
             } else {
                 // Once the summary is up, OK ends the level; pause works only during play.
                 if(phase == 3) {
                     if(GameController.pressed(GameController.keyOk)) {
                         looping = 0;
                     }
                 } else if(GameController.pressed(GameController.keyPause) && !pauseMenuOpen) {
                     enterPauseMenu();
                 }

                 // The map scrolls up one pixel per frame. When it reaches the top, the third
                 // level (levelIndex 2) starts its boss; other levels switch the player to the
                 // fly-out state 12.
                 if(TileMap.mapScrollY != 0) {
                     TileMap.mapScrollY -= 65536;
                     if(TileMap.mapScrollY <= 0) {
                         TileMap.mapScrollY = 0;
                         if(levelIndex == 2) {
                             startBoss();
                         } else {
                             playerState = 12;
                             hitFlashTimer = 0;
                         }
                     }
                 }

                 // World 3 has no spawn script; its rocks and rings come from updateBonusStage.
                 if(worldIndex == 3) {
                     updateBonusStage();
                 } else {
                     runLevelScript();
                 }

                 // Bit 0 of playerState allows steering and firing; otherwise the tilt values are
                 // cleared so the ship shows level.
                 if((playerState & 1) != 0) {
                     handleInput();
                     recenterCamera();
                     handleFire();
                 } else {
                     tiltDir = 0;
                     vertTilt = 0;
                 }

                 // phase 2 (no lives left) stops the loop at once, before sprites move again.
                 if(phase != 3) {
                     updatePlayerTimer();
                 }

                 if(phase == 2) {
                     break;
                 }

                 updatePlayerFrame();
                 updateAll();
                 if(startupDelay == 0) {
                     checkCollisions();
                 }

                 // When the lightning timer runs out, targets are cleared only after this frame's
                 // endFrame, so the last frame still draws the bolts.
                 int flash = 0;
                 if(lightningTimer != 0) {
                     --lightningTimer;
                     if(lightningTimer == 0) {
                         flash = 1;
                     }

                     updateTargets();
                 }

                 if(startupDelay != 0) {
                     --startupDelay;
                 }

                 GameController.endFrame();
                 if(flash != 0) {
                     clearTargets();
                 }
             }

             // No frame pacing during the start delay, so those frames run as fast as possible.
             if(startupDelay == 0) {
                 long now = System.currentTimeMillis();
                 long minFrame = 1000 / framesPerSecond;
                 frameTimeMs = now - lastTime;
                 if(frameTimeMs < minFrame && limitFrameRate) {
                     try {
                         Thread.sleep(minFrame - frameTimeMs);
                     } catch (Exception ignored) {
                     }
                 }

                 lastTime = System.currentTimeMillis();
             }
         }
      }

      // Leaves player and pools null; code that draws or collides checks the pools for null.
      releaseAll();
      player = null;
      GameController.stopAudio();
      TileMap.clearMap();
   }

   /**
    * Opens the in-game options with the resume and quit rows turned on; startMenu turns them off
    * again.
    */
   private static void enterPauseMenu() {
      pauseMenuOpen = true;
      optionEnabled[0] = true;
      optionEnabled[7] = true;
      layoutMenu();
   }

   /**
    * Spawns a pickup whose frame is kind: kinds 0 and 1 at the screen centre x 110, others at
    * random x 46..173, all at random y 5..54.
    */
   private static void spawnPickupAt(int kind) {
      int spawnX = randomRange(128, 46) << 16;
      if(kind <= 1) {
         spawnX = 7208960;
      }

      Sprite pickup = spawnFromPool(pickups, 5, spawnX, randomRange(50, 5) << 16);
      if(pickup != null) {
         pickup.setFrame(kind);
      }

   }

   /**
    * Base frame 0, 1 or 2 for left, level or right. Blinking while respawning or shielded adds 6
    * on alternate frames, and a hit adds 3 on even frames until hitFlashTimer runs out.
    */
   private static void updatePlayerFrame() {
      int frame = 1 + tiltDir;
      if(playerState == 5) {
         if((stateTimer & 1) != 0) {
            frame += 6;
         }
      } else if((powerFlags & 8) != 0) {
         if((shieldTimer & 1) == 1) {
            frame += 6;
         }
      } else if(hitFlashTimer > 0) {
         --hitFlashTimer;
         if((frameCounter & 1) == 0) {
            frame += 3;
         }
      }

      player.setFrame(frame);
   }

   /**
    * Advances the player's timed states: dying, respawning, and the fly-out at the end of a level.
    */
   private static void updatePlayerTimer() {
      // killPlayer sets stateTimer to 10, so a life is lost 10 frames after death.
      if(playerState == 0) {
         --stateTimer;
         if(stateTimer == 0) {
            // In the bonus stage, death costs no life; it ends the stage with result 5 and clears
            // bit 0 of the player's flags.
            if(worldIndex == 3) {
               bonusResult = 5;
               phase = 3;
               player.flags &= -2;
               return;
            }

            // With lives left, the ship returns to its start point and blinks for 30 frames (state
            // 5), and each power-up it held drops as a pickup before powerFlags is cleared.
            --lives;
            if(lives == 0) {
               phase = 2;
               return;
            }

            player.posX = 7208960;
            player.posY = 10092544;
            player.setFrame(1);
            playerState = 5;
            stateTimer = 30;
            String prefix = "";
            String label = getString(71);
            if(label.length() != 0) {
               prefix = label + " ";
            }

            queueMessage(prefix + lives + getString(72), "", stateTimer);
            if((powerFlags & 1) != 0) {
               spawnPickupAt(10);
            }

            if((powerFlags & 2) != 0) {
               spawnPickupAt(11);
            }

            if((powerFlags & 4) != 0) {
               spawnPickupAt(9);
            }

            if((powerFlags & 8) != 0) {
               spawnPickupAt(12);
            }

            powerFlags = 0;
            health = 100;
         }
      } else if(playerState == 5) {
         // After 30 frames of blinking the player becomes fully active again (state 7).
         --stateTimer;
         if(stateTimer == 0) {
            playerState = 7;
         }
      } else if(playerState == 12) {
         // Fly-out: the ship slides to x 110 at 7 pixels per frame and rises 7 pixels per frame.
         // Once above y -22 (-1441792 is -22 << 16), the level ends with phase 3.
         if(player.posX < 7208960) {
            player.posX += playerSpeed;
            if(player.posX > 7208960) {
               player.posX = 7208960;
            } else {
               tiltDir = 1;
            }
         } else {
            player.posX -= playerSpeed;
            if(player.posX < 7208960) {
               player.posX = 7208960;
            } else {
               tiltDir = -1;
            }
         }

         // On ending, normal levels drop their pools at once, while the bonus stage keeps its
         // sprites for the summary frame.
         player.posY -= playerSpeed;
         if(player.posY < -1441792) {
            phase = 3;
            clearTargets();
            if(worldIndex != 3) {
               releaseAll();
            }

            powerFlags &= -9;
            shieldTimer = 0;
         }
      }

   }

   /**
    * Moves the ship with the held keys. x is clamped to 11..209 and y to half the ship height from
    * the top or bottom of the 176-pixel field. The view scrolls when the ship would leave the
    * 176-pixel screen.
    */
   private static void handleInput() {
      int minX = 720896;
      int halfWidth = player.width() >> 1;
      vertTilt = 0;
      tiltDir = 0;
      if (GameController.held(GameController.keyLeft)) {
         player.posX -= playerSpeed;
         if (player.posX < minX) {
            player.posX = minX;
         }

         // If the left edge of the ship goes past screen x 0, the map scroll moves by that many
         // pixels. For example screen x 5 with half-width 8 scrolls 3 pixels left, never below 0.
         int screenPos = GameController.toScreen(player.posX);
         if (screenPos - halfWidth < 0) {
            TileMap.mapScrollX += (screenPos - halfWidth) * 65536;
            if (TileMap.mapScrollX < 0) {
               TileMap.mapScrollX = 0;
            }
         }

         tiltDir = -1;
      }

      // 13697024 is 209 << 16; scrolling right is capped at 44 pixels (2883584), twice the
      // 22-pixel centre.
      if (GameController.held(GameController.keyRight)) {
         player.posX += playerSpeed;
         if (player.posX >= 13697024) {
            player.posX = 13697024;
         }

         int screenPos = GameController.toScreen(player.posX);
         if (screenPos + halfWidth >= 176) {
            TileMap.mapScrollX += (screenPos + halfWidth - 176) * 65536;
            if (TileMap.mapScrollX > 2883584) {
               TileMap.mapScrollX = 2883584;
            }
         }

         tiltDir = 1;
      }

      // The top limit is half the ship height in 16.16, so the ship stays fully on screen; the
      // bottom uses 176 << 16 minus the same amount.
      if (GameController.held(GameController.keyPlayerUp)) {
         int topLimit = player.height() * 65536 >> 1;
         player.posY -= playerSpeed;
         if (player.posY < topLimit) {
            player.posY = topLimit;
         }

         vertTilt = 1;
      }

      if (GameController.held(GameController.keyPlayerDown)) {
         int bottomLimit = player.height() * 65536 >> 1;
         player.posY += playerSpeed;
         if (player.posY >= 11534336 - bottomLimit) {
            player.posY = 11534336 - bottomLimit;
         }

         vertTilt = -1;
      }

   }

   // Drifts the horizontal scroll back toward its centre position
   private static void recenterCamera() {
      // Moves 4 pixels per frame (262144 is 4 << 16). With no horizontal input the ship moves
      // along with the scroll so it keeps its place on screen, and scrolling toward the side the
      // player is pushing is skipped.
      int center = 1441792;
      if(TileMap.mapScrollX < center) {
         if(tiltDir == 0) {
            player.posX += 262144;
         }

         if(tiltDir != -1) {
            TileMap.mapScrollX += 262144;
            if(TileMap.mapScrollX > center) {
               TileMap.mapScrollX = center;
            }
         }
      } else if(TileMap.mapScrollX > center) {
         if(tiltDir == 0) {
            player.posX -= 262144;
         }

         if(tiltDir != 1) {
            TileMap.mapScrollX -= 262144;
            if(TileMap.mapScrollX < center) {
               TileMap.mapScrollX = center;
            }
         }
      }
   }

   /**
    * Turns fire input into bursts of three shots, then fires the lightning if the bomb key is
    * held.
    */
   private static void handleFire() {
      // In two-key mode each fire press toggles the latch, and bursts keep repeating while it is
      // set. Otherwise holding fire starts a burst, with an optional sound when saveData[3] is 1.
      if(GameController.twoKeyFire) {
         int fireInput = 0;
         if(GameController.pressed(GameController.keyFire)) {
            fireInput = 1;
         } else if(saveData[6] == 1 && GameController.pressed(GameController.keyFireAlt)) {
            fireInput = 1;
         }

         if(fireInput != 0) {
            if(fireLatched) {
               fireLatched = false;
            } else {
               fireLatched = true;
               if(!fireHeld) {
                  shotsLeft = 3;
                  shotDelay = 1;
                  fireHeld = true;
               }
            }
         }
      } else {
         if(!fireHeld && GameController.held(GameController.keyFire)) {
            if(saveData[3] == 1) {
               GameController.playSound(2);
            }

            shotsLeft = 3;
            shotDelay = 1;
            fireHeld = true;
         }

         if(saveData[6] == 1 && !fireHeld && GameController.held(GameController.keyFireAlt)) {
            if(saveData[3] == 1) {
               GameController.playSound(2);
            }

            shotsLeft = 3;
            shotDelay = 1;
            fireHeld = true;
         }
      }

      // Burst timing: shotDelay starts at 1, so the first shot comes in the same frame, then shots
      // come every 2 frames. For example shots at frames 0, 2 and 4, the burst ends at frame 6,
      // and a held key restarts it at frame 7.
      if(fireHeld) {
         --shotDelay;
         if(shotDelay == 0) {
            if(shotsLeft == 0) {
               if(GameController.twoKeyFire) {
                  fireHeld = fireLatched;
                  if(fireHeld) {
                     shotsLeft = 3;
                     shotDelay = 1;
                  }
               } else {
                  fireHeld = false;
               }
            } else {
               fireWeapon();
               --shotsLeft;
               shotDelay = 2;
            }
         }
      }

      // The lightning needs the lock-on power, at least one target and no discharge already
      // running. The combo is the target count, worth 50 points each, and all five targets also
      // drop the 3000-point pickup.
      if((powerFlags & 4) != 0 && targetCount != 0 && lightningTimer == 0 && GameController.held(GameController.keyBomb)) {
         GameController.playSound(7);
         lightningTimer = 10;
         kills = 0;
         if(targetCount == 5) {
            spawnPickupAt(1);
         }

         comboLevel = targetCount;
         if(comboLevel > bestCombo) {
            bestCombo = comboLevel;
         }

         comboTimer = 50;
         score += 50 * comboLevel;
      }

   }

   /**
    * Fires one volley by powerFlags & 3. 0 gives one shot 4 pixels above the ship. 1 gives two
    * shots 10 pixels left and right. 2 gives a centre shot plus two side shots 8 pixels out that
    * angle outward.
    */
   private static void fireWeapon() {
      Sprite shot;
      switch(powerFlags & 3) {
      case 0:
         shot = spawnFromPool(bullets, 2, player.posX, player.posY - 262144);
         if(shot != null) {
            shot.setFrame(1);
            ++shotsFired;
         }
         break;
      case 1:
         int spread = 655360;
         Sprite leftShot = spawnFromPool(bullets, 2, player.posX - spread, player.posY - 262144);
         if(leftShot != null) {
            leftShot.setFrame(1);
            ++shotsFired;
         }

         Sprite rightShot = spawnFromPool(bullets, 2, player.posX + spread, player.posY - 262144);
         if(rightShot != null) {
            rightShot.setFrame(1);
            ++shotsFired;
         }
         break;
      case 2:
         shot = spawnFromPool(bullets, 2, player.posX, player.posY - 262144);
         if(shot != null) {
            shot.setFrame(1);
            ++shotsFired;
         }

         leftShot = spawnFromPool(bullets, 2, player.posX - 524288, player.posY - 262144);
         if(leftShot != null) {
            ++shotsFired;
            leftShot.setFrame(0);
            // Side shots get a sideways speed of a quarter of their vertical speed, and flag
            // 131072, which makes each hit count as 1 damage instead of 2.
            leftShot.velX = leftShot.velY >> 2;
            leftShot.flags |= 131072;
            rightShot = spawnFromPool(bullets, 2, player.posX + 524288, player.posY - 262144);
            if(rightShot != null) {
               rightShot.setFrame(2);
               rightShot.velX = -rightShot.velY >> 2;
               rightShot.flags |= 131072;
               ++shotsFired;
            }
         }
      }

   }

   /**
    * Takes the first slot whose flags are 0 and initialises it. Returns null when the pool is full
    * or has been released, so callers must check the result.
    */
   public static final Sprite spawnFromPool(Sprite[] pool, int frame, int x, int y) {
      if(pool == null) {
         return null;
      } else {
         for(int i = 0; i < pool.length; ++i) {
            if(pool[i].flags == 0) {
               pool[i].init(frame, x, y);
               return pool[i];
            }
         }

         return null;
      }
   }

   /**
    * Starts a wave on the first inactive runner; returns null if all eight are busy or the runners
    * were released.
    */
   public static final ScriptRunner spawnWave(int x, int y, int script, int kind, int repeats, int gap, int dropAfter, int dropKind) {
      if(waves == null) {
         return null;
      } else {
         for(int i = 0; i < waves.length; ++i) {
            if(!waves[i].active) {
               waves[i].spawn(x, y, script, kind, repeats, gap, dropAfter, dropKind);
               return waves[i];
            }
         }

         return null;
      }
   }

   /**
    * Drops every pool and the boss so the memory can be reclaimed between levels; update, draw and
    * collision code skips null pools.
    */
   public static void releaseAll() {
      waves = null;
      bullets = null;
      pickups = null;
      enemies = null;
      particles = null;
      scorchMarks = null;
      enemyShots = null;
      bossParts = null;
      boss = null;
   }

   /**
    * Updates live sprites and frees any whose update returns false. For enemies (removeDead) the
    * slot is also removed from the lock-on list, because targetSlots holds enemy indices that
    * could be reused.
    */
   private static final void updatePool(Sprite[] pool, boolean removeDead) {
      if(pool == null) {
         return;
      } else {
         for(int i = 0; i < pool.length; ++i) {
            if(pool[i].flags != 0) {
               if(!pool[i].update()) {
                  if(removeDead) {
                     releaseTarget(i);
                  }

                  pool[i].flags = 0;
               } else {
                  ++activeCount;
               }
            }
         }

      }
   }

   /**
    * Wave runners step before the pools update, so enemies they spawn move in the same frame;
    * activeCount ends up as the number of sprites still alive.
    */
   private static final void updateAll() {
      if(waves != null) {
         for(int i = 0; i < waves.length; ++i) {
            if(waves[i].active && !waves[i].step()) {
               waves[i].active = false;
            }
         }
      }

      activeCount = 0;
      updatePool(bullets, false);
      updatePool(pickups, false);
      updatePool(enemies, true);
      updatePool(particles, false);
      updatePool(scorchMarks, false);
      updatePool(enemyShots, false);
   }

   /**
    * Draws live sprites in slot order and returns how many were drawn.
    */
   private static final int drawPool(Sprite[] pool, Graphics g) {
      if(pool == null) {
         return 0;
      } else {
         int drawn = 0;

         for(int i = 0; i < pool.length; ++i) {
            if(pool[i].flags != 0) {
               ++drawn;
               pool[i].draw(g);
            }
         }

         return drawn;
      }
   }

   /**
    * Player coordinates are converted to whole pixels once. Bit 2 of playerState allows pickups
    * and bit 1 allows damage. In the bonus stage, rings replace enemy shots and lock-on.
    */
   private static final void checkCollisions() {
      int playerX = player.posX >> 16;
      int playerY = player.posY >> 16;
      collideBullets();
      if((playerState & 4) != 0) {
         collidePickups(playerX, playerY);
      }

      if((playerState & 2) != 0 && bossBeam > 100) {
         collideBoss(playerX, playerY);
      }

      if((playerState & 2) != 0) {
         collideEnemies(playerX, playerY);
      }

      if(worldIndex == 3) {
         collectRings();
      } else {
         if((playerState & 2) != 0) {
            collideEnemyShots(playerX, playerY);
         }

         if((playerState & 2) != 0) {
            lockOnEnemies(playerX, playerY);
         }
      }

   }

   /**
    * Starts the 10-frame death: lock-ons and lightning are cancelled, and 7 sparks appear within
    * -7..8 pixels of the ship with random animation offsets.
    */
   private static void killPlayer() {
      playerState = 0;
      stateTimer = 10;
      clearTargets();
      lightningTimer = 0;
      health = 0;

      for(int i = 0; i < 7; ++i) {
         Sprite spark = spawnFromPool(particles, 3, player.posX + (randomMask(15, -7) << 16), player.posY + (randomMask(15, -7) << 16));
         if(spark != null) {
            spark.frameTimer += randomMask(7, 0);
         }
      }

   }

   /**
    * While the lock-on power is held and no discharge is running, any enemy within 4 pixels plus
    * its radius of the point 64 pixels above the ship is locked on. Mask 9216 skips enemies
    * already carrying the lock bit 1024 or bit 8192.
    */
   private static final void lockOnEnemies(int playerX, int playerY) {
      if(enemies == null) {
         return;
      }
      int count = enemies.length;
      if((powerFlags & 4) != 0 && lightningTimer == 0) {
         int hitX = playerX;
         int hitY = playerY - 64;
         int hitRadius = 4;

         for(int i = 0; i < count; ++i) {
            if(enemies[i].flags != 0 && (enemies[i].flags & 9216) == 0 && hitTest(hitX, hitY, hitRadius, enemies[i])) {
               claimTarget(i);
               GameController.playSound(6);
            }
         }
      }
   }

   /**
    * Beam damage: 5 health per frame while the ship is below the boss and within the ship radius
    * plus 4 pixels of it horizontally; the shield blocks it.
    */
   private static final void collideBoss(int playerX, int playerY) {
      if (boss == null) return;
      if ((powerFlags & 8) != 0) return;
      if (playerY > boss.posY >> 16) {
         if (Math.abs(playerX - (boss.posX >> 16)) < player.hitRadius + 4) {
            health -= 5;
            if (health <= 0) {
               killPlayer();
            }

            hitFlashTimer = 5;
         }
      }
   }

   /**
    * Ramming: each touching enemy without bit 4096 sparks. Without the shield the player loses
    * that type's damage value (spriteData entry 4 of 5), and enemies without bit 0x8000 take 8
    * damage.
    */
   private static final void collideEnemies(int playerX, int playerY) {
      if(enemies == null) {
         return;
      } else {
         int count = enemies.length;
         int hitCount = 0;

         for(int i = 0; i < count; ++i) {
            int flags = enemies[i].flags;
            if(flags != 0 && (flags & 4096) == 0 && hitTest(playerX, playerY, player.hitRadius, enemies[i])) {
               spawnFromPool(particles, 3, enemies[i].posX, enemies[i].posY);
               GameController.playSound(3 + (frameCounter & 1));
               if((powerFlags & 8) == 0) {
                  int typeIndex = enemies[i].kind * 5;
                  health -= Sprite.spriteData[typeIndex + 4];
                  hitCount = 1;
                  if(health <= 0) {
                     killPlayer();
                  }
               }

               if((flags & 0x8000) == 0) {
                  damageEnemy(i, 8);
               }
            }
         }

         if(hitCount != 0) {
            hitFlashTimer = 10;
         }

      }
   }

   /**
    * Any enemy shot touching the ship is removed, even when the shield absorbs it; otherwise it
    * costs that shot type's damage value.
    */
   private static final void collideEnemyShots(int playerX, int playerY) {
      if(enemyShots == null) {
         return;
      } else {
         int count = enemyShots.length;
         int hitCount = 0;

         for(int i = 0; i < count; ++i) {
            if(enemyShots[i].flags != 0 && hitTest(playerX, playerY, player.hitRadius, enemyShots[i])) {
               spawnFromPool(particles, 4, enemyShots[i].posX, enemyShots[i].posY);
               if((powerFlags & 8) == 0) {
                  int typeIndex = enemyShots[i].kind * 5;
                  health -= Sprite.spriteData[typeIndex + 4];
                  hitCount = 1;
                  GameController.playSound(3 + (frameCounter & 1));
                  if(health <= 0) {
                     killPlayer();
                  }
               }

               enemyShots[i].flags = 0;
            }
         }

         if(hitCount != 0) {
            hitFlashTimer = 3;
         }

      }
   }

   /**
    * Pickup frames: 0 extra life up to 9, 1 3000 points, 2 a stored continue up to 3, 3..7 points,
    * 8 +40 health capped at 100, 9 lock-on, 10 twin shots, 11 three-way shots, 12 a 90-frame
    * shield.
    */
   private static final void collidePickups(int playerX, int playerY) {
      if(pickups == null) {
         return;
      } else {
         int count = pickups.length;

         for(int i = 0; i < count; ++i) {
            if(pickups[i].flags != 0 && hitTest(playerX, playerY, player.hitRadius, pickups[i])) {
               switch(pickups[i].frame()) {
               case 0:
                  if(lives < 9) {
                     ++lives;
                     queueMessage(getString(69), getString(70), 20);
                  }
                  break;
               case 1:
                  queueMessage(getString(73), getString(74), 20);
                  score += 3000;
                  break;
               case 2:
                  if(saveData[8] < 3) {
                     ++saveData[8];
                     queueMessage(getString(67), getString(68), 20);
                  }
                  break;
               case 3:
                  score += 500;
                  break;
               case 4:
                  score += 750;
                  break;
               case 5:
                  score += 1000;
                  break;
               case 6:
                  score += 2500;
                  break;
               case 7:
                  score += 5000;
                  break;
               case 8:
                  if(health < 100) {
                     queueMessage(getString(65), getString(66), 20);
                  }

                  health += 40;
                  if(health > 100) {
                     health = 100;
                  }
                  break;
               case 9:
                  if((powerFlags & 4) == 0) {
                     powerFlags |= 4;
                     queueMessage(getString(57), getString(58), 20);
                  }
                  break;
               case 10:
                  if((powerFlags & 1) == 0) {
                     queueMessage(getString(59), getString(60), 20);
                     // Twin and three-way shots exclude each other; for example powerFlags 6 with
                     // a twin pickup gives 6 & -3 | 1 = 5.
                     powerFlags = powerFlags & -3 | 1;
                  }
                  break;
               case 11:
                  if((powerFlags & 2) == 0) {
                     queueMessage(getString(61), getString(62), 20);
                     powerFlags = powerFlags & -2 | 2;
                  }
                  break;
               case 12:
                  queueMessage(getString(63), getString(64), 20);
                  powerFlags |= 8;
                  shieldTimer = 90;
               }

               pickups[i].flags = 0;
               GameController.playSound(5);
            }
         }

      }
   }

   /**
    * Tests each live bullet against every enemy without bit 16384; one bullet can hit several
    * enemies in the same frame and is removed after it hits.
    */
   private static final void collideBullets() {
      if(bullets != null && enemies != null) {
         int bulletCount = bullets.length;
         int enemyCount = enemies.length;

         for(int i = 0; i < bulletCount; ++i) {
            if(bullets[i].flags != 0) {
               int bx = bullets[i].posX >> 16;
               int by = bullets[i].posY >> 16;
               int radius = bullets[i].hitRadius;
               int hit = 0;

               for(int j = 0; j < enemyCount; ++j) {
                  int flags = enemies[j].flags;
                  if(flags != 0 && (flags & 16384) == 0 && hitTest(bx, by, radius, enemies[j])) {
                     int hitType;
                     if((bullets[i].flags & 131072) != 0) {
                        hitType = 1;
                     } else {
                        hitType = 2;
                     }

                     // A spark is spawned only if the enemy survived; damageEnemy makes its own
                     // burst when it dies.
                     if(!damageEnemy(j, hitType)) {
                        spawnFromPool(particles, 4, bullets[i].posX, bullets[i].posY);
                     }

                     hit = 1;
                  }
               }

               if(hit != 0) {
                  ++hitsLanded;
                  bullets[i].flags = 0;
               }
            }
         }

      }
   }

   /**
    * Circle overlap in whole pixels. For example (10,10) with radius 3 against a target at (14,13)
    * with radius 3: 16 + 9 = 25 < 36, so it hits.
    */
   private static final boolean hitTest(int x, int y, int radius, Sprite target) {
      int dx = x - (target.posX >> 16);
      int dy = y - (target.posY >> 16);
      int distSq = dx * dx + dy * dy;
      int sum = radius + target.hitRadius;
      return distSq < sum * sum;
   }

   /**
    * Applies damage and, if hitPoints reach 0, handles the kill: score, any drop, a burst, and the
    * boss-part and boss-minion rules. Returns true when the enemy was destroyed.
    */
   private static final boolean damageEnemy(int index, int amount) {
      enemies[index].hitPoints -= amount;
      if(enemies[index].hitPoints <= 0) {
         ++enemiesKilled;
         int typeIndex = enemies[index].kind * 5;
         // Worth 25 times the type's score value (spriteData entry 2 of 5). drop holds a pickup
         // frame plus 1, so 0 means no drop.
         score += Sprite.spriteData[typeIndex + 2] * 25;
         if(enemies[index].drop != 0) {
            Sprite drop = spawnFromPool(pickups, 5, enemies[index].posX, enemies[index].posY);
            if(drop != null) {
               drop.setFrame(enemies[index].drop - 1);
            }
         }

         Sprite burst = spawnFromPool(particles, 3, enemies[index].posX, enemies[index].posY);
         if(burst != null) {
            burst.frameTimer += randomMask(3, 0);
         }

         releaseTarget(index);
         // Boss parts (action 67) are reset rather than freed until the last of the three falls,
         // which ends the boss.
         if(enemies[index].action == 67) {
            --bossPartsLeft;
            enemies[index].hitPoints = 0;
            if(bossPartsLeft == 0) {
               endBoss();
            } else {
               enemies[index].reset();
            }
         } else if((enemies[index].flags & 65536) != 0) {
            // Boss minions (flag 65536) drop a shield or a health pickup at set counts: world 0 at
            // the last minion, world 1 at 15 and 0, world 2 at 30 and 0.
            --bossMinionCount;
            int dropFrame = -1;
            switch(worldIndex) {
            case 0:
               if(bossMinionCount == 0) {
                  dropFrame = 12;
               }
               break;
            case 1:
               if(bossMinionCount == 15) {
                  dropFrame = 12;
               } else if(bossMinionCount == 0) {
                  dropFrame = 8;
               }
               break;
            case 2:
               if(bossMinionCount == 30) {
                  dropFrame = 12;
               } else if(bossMinionCount == 0) {
                  dropFrame = 8;
               }
            }

            if(dropFrame != -1) {
               Sprite bossDrop = spawnFromPool(pickups, 5, enemies[index].posX, enemies[index].posY);
               if(bossDrop != null) {
                  bossDrop.setFrame(dropFrame);
               }
            }

            enemies[index].flags = 0;
         } else {
            // Enemies with bit 2048 leave a scorch mark, drawn from image 6 + worldIndex.
            if((enemies[index].flags & 2048) != 0) {
               spawnFromPool(scorchMarks, 6 + worldIndex, enemies[index].posX, enemies[index].posY);
            }

            enemies[index].flags = 0;
         }

         GameController.playSound(3 + (frameCounter & 1));
         return true;
      } else {
         return false;
      }
   }

   /**
    * Resets the run: 3 lives, no score or power-ups, empty lock-on slots, and the high score from
    * row 0.
    */
   private static void clearScores() {
      score = 0;
      lives = 3;
      fireHeld = false;
      fireLatched = false;
      powerFlags = 0;
      targetSlots = new int[5];

      for(int i = 0; i < 5; ++i) {
         targetSlots[i] = -1;
      }

      highScore = readScore(0);
   }

   /**
    * Removes every lock-on and clears the lock bit 1024 on each locked enemy.
    */
   private static final void clearTargets() {
      for(int i = 0; i < 5; ++i) {
         if(targetSlots[i] != -1) {
            enemies[targetSlots[i]].flags &= -1025;
            targetSlots[i] = -1;
         }
      }

      targetCount = 0;
   }

   /**
    * Frees the slot holding this enemy index, if any, and lowers targetCount.
    */
   private static final void releaseTarget(int index) {
      for(int i = 0; i < 5; ++i) {
         if(targetSlots[i] == index) {
            targetSlots[i] = -1;
            --targetCount;
            return;
         }
      }

   }

   /**
    * Locks the enemy into the first free slot; with all five taken the call does nothing.
    */
   private static final void claimTarget(int index) {
      for(int i = 0; i < 5; ++i) {
         if(targetSlots[i] == -1) {
            targetSlots[i] = index;
            enemies[index].flags |= 1024;
            ++targetCount;
            return;
         }
      }

   }

   /**
    * Each lightning frame does 1 damage to every locked enemy. Kills are counted, but those of
    * enemies with bit 2048 and weapon 0 are taken back out of enemiesKilled.
    */
   private static final void updateTargets() {
      for(int i = 0; i < 5; ++i) {
         if(targetSlots[i] != -1) {
            int counts = 1;
            if((enemies[targetSlots[i]].flags & 2048) != 0 && enemies[targetSlots[i]].weapon == 0) {
               counts = 0;
            }

            if(damageEnemy(targetSlots[i], 1)) {
               ++kills;
               if(counts == 0) {
                  --enemiesKilled;
               }
            }
         }
      }

      // When every target has died, the discharge stops early.
      if(targetCount == 0) {
         lightningTimer = 0;
      }

   }

   /**
    * Draws a depth-2 bolt from the ship to each locked enemy, using the screen position each
    * updateScreen call leaves in Sprite.screenX and screenY.
    */
   private static final void drawTargets(Graphics g) {
      player.updateScreen();
      int playerX = Sprite.screenX;
      int playerY = Sprite.screenY;

      for(int i = 0; i < 5; ++i) {
         if(targetSlots[i] != -1) {
            enemies[targetSlots[i]].updateScreen();
            drawLightning(g, playerX, playerY, Sprite.screenX, Sprite.screenY, 2);
         }
      }

   }

   /**
    * Loads spawn data "lev<world><level>" and resets the per-level counters that the summary
    * reports, including canContinue.
    */
   private static void loadLevel() {
      levelData = loadBytes("lev" + worldIndex + "" + levelIndex);
      levelDataPos = 0;
      if(worldIndex == 3) {
         initBonusStage();
      } else {
         // 11534336 is 176 << 16; its low 16 bits are zero, which runLevelScript checks.
         spawnTimer = 11534336;
      }

      health = 100;
      bestCombo = 0;
      enemiesKilled = 0;
      enemiesSpawned = 0;
      shotsFired = 0;
      hitsLanded = 0;
      hitFlashTimer = 0;
      targetCount = 0;
      comboTimer = 0;
      shieldTimer = 0;
      canContinue = false;
   }

   /**
    * Reads the level byte code from levelDataPos until a wait that is not yet met or an end
    * marker. Spawn settings carry across opcodes until a wait is passed, which resets them.
    */
   private static void runLevelScript() {
      int spawnX = 0;
      int spawnY = 0;
      byte spriteKind = 0;
      int waitValue = 0;
      byte repeats = 1;
      byte gap = 0;
      byte dropAfter = 0;
      byte dropKind = 0;
      // The script is read only when the low 16 bits of spawnTimer are zero.
      spawnTimer += 65536;
      if(levelData != null && (spawnTimer & 0xffff) == 0) {
         int reading = 1;

         do {
            // Opcodes: 0 wait for a map row, 1 and 2 set a 16-bit x and y, 3 spawn a wave, 4 set
            // the sprite kind, 5 end, 6 set repeats and gap, 7 set the drop count and kind.
            byte op = levelData[levelDataPos];
            ++levelDataPos;
            switch(op) {
            case 0:
               // The wait value is a row number times the cell height. While the scroll, in
               // pixels, is still at or past it, the cursor steps back onto the opcode so the same
               // wait is read again next frame. For example row 10 with 16-pixel cells waits until
               // the scroll falls below 160.
               waitValue = levelData[levelDataPos] * TileMap.cellHeight;
               if(TileMap.mapScrollY >> 16 >= waitValue) {
                  reading = 0;
                  --levelDataPos;
               } else {
                  ++levelDataPos;
                  spawnX = 0;
                  spawnY = 0;
                  spriteKind = 0;
                  gap = 0;
                  repeats = 1;
                  dropAfter = 0;
                  dropKind = 0;
               }
               break;
            case 1:
               // Little-endian; the high byte keeps its sign, so negative positions are possible.
               spawnX = levelData[levelDataPos] & 255 | levelData[levelDataPos + 1] << 8;
               levelDataPos += 2;
               break;
            case 2:
               spawnY = levelData[levelDataPos] & 255 | levelData[levelDataPos + 1] << 8;
               levelDataPos += 2;
               break;
            case 3:
               byte script = levelData[levelDataPos];
               ++levelDataPos;
               // Turns the spawn point into screen space: the wait row's pixel height minus the
               // current scroll, plus the y offset. Drop settings apply to one wave only.
               spawnWave(spawnX << 16, (waitValue << 16) - TileMap.mapScrollY + (spawnY << 16), script, spriteKind, repeats, gap, dropAfter, dropKind);
               dropAfter = 0;
               dropKind = 0;
               break;
            case 4:
               spriteKind = levelData[levelDataPos];
               ++levelDataPos;
               break;
            case 5:
               // The cursor stays on the end marker, so later calls stop here at once.
               --levelDataPos;
               reading = 0;
               break;
            case 6:
               repeats = levelData[levelDataPos];
               ++levelDataPos;
               gap = levelData[levelDataPos];
               ++levelDataPos;
               break;
            case 7:
               dropAfter = levelData[levelDataPos];
               ++levelDataPos;
               dropKind = levelData[levelDataPos];
               ++levelDataPos;
            }
         } while(reading != 0);

      }
   }

   /**
    * Hides both message slots.
    */
   private static void clearMessages() {
      for(int i = 0; i < 2; ++i) {
         messageTimers[i] = 0;
      }

   }

   /**
    * Puts the message in the first free slot; if both are busy, the message is dropped.
    */
   private static void queueMessage(String text1, String text2, int duration) {
      for(int i = 0; i < 2; ++i) {
         if(messageTimers[i] == 0) {
            messageTimers[i] = duration;
            messageTexts[i << 1] = text1;
            messageTexts[(i << 1) + 1] = text2;
            break;
         }
      }

   }

   /**
    * Draws active messages stacked from y 24, counting each slot down once per painted frame.
    * Returns whether anything was shown, which drawGame uses to hide the ring counter.
    */
   private static boolean drawMessages(Graphics g) {
      boolean shown = false;
      int y = 24;
      int expired = 0;

      for(int i = 0; i < 2; ++i) {
         if(messageTimers[i] != 0) {
            --messageTimers[i];
            if(messageTimers[i] == 0) {
               expired = 1;
            }

            GameMain.drawTextCentered(g, 0, y, messageTexts[i << 1]);
            y += fontHeight(0);
            if(messageTexts[(i << 1) + 1].length() != 0) {
               GameMain.drawTextCentered(g, 0, y, messageTexts[(i << 1) + 1]);
               y += fontHeight(0);
            }

            shown = true;
         }
      }

      if(expired != 0) {
         for(int i = 0; i < 2; ++i) {
            if(messageTimers[i] == 0) {
               for(int j = i; j < 2; ++j) {
                  messageTimers[i] = messageTimers[j];
                  messageTexts[i << 1] = messageTexts[j << 1];
                  messageTexts[(i << 1) + 1] = messageTexts[(j << 1) + 1];
               }

               messageTimers[1] = 0;
            }
         }

         return shown;
      } else {
         return shown;
      }
   }

   /**
    * Spawns the boss above the screen at (110, -60) with three parts: two beside it at ±partOffset
    * and one 14 pixels below. World 0 also gets eight circling minions, while worlds 1 and 2 start
    * a minion count for damageEnemy's drop rules.
    */
   private static void startBoss() {
      int currentWorld = worldIndex;
      queueMessage(getString(99), getString(100), 20);
      int bossX = 110;
      int bossY = -60;
      boss = spawnFromPool(enemies, 22 + currentWorld, bossX << 16, bossY << 16);
      if(boss != null) {
         bossParts = new Sprite[3];
         bossPartsLeft = 3;
         bossBeam = 0;
         bossMinionCount = 0;
         int partOffset = 25;
         int partY = -4;
         if(currentWorld == 1) {
            partOffset = 27;
         } else if(currentWorld == 2) {
            partOffset = 29;
            partY = -4;
         }

         bossParts[0] = spawnFromPool(enemies, 27, bossX - partOffset << 16, bossY + partY << 16);
         bossParts[1] = spawnFromPool(enemies, 27, bossX + partOffset << 16, bossY + partY << 16);
         bossParts[2] = spawnFromPool(enemies, 27, bossX - 1 << 16, bossY + 14 << 16);
         if(currentWorld == 0) {
            // Only world 0 sets part health here, to 75 + 0 * 50 = 75.
            int partHealth = 75 + worldIndex * 50;
            bossParts[0].hitPoints = (short)partHealth;
            bossParts[1].hitPoints = (short)partHealth;
            bossParts[2].hitPoints = (short)partHealth;
            ScriptRunner.current = null;

            // Minions start an eighth of a turn apart (angle 0, 32, ... 224 of 256) and are marked
            // with flag 65536 so damageEnemy counts them.
            for(int i = 0; i < 8; ++i) {
               Sprite minion = spawnFromPool(enemies, 12, bossX - 40 << 16, bossY << 16);
               if(minion != null) {
                  minion.action = 68;
                  minion.angle = (short)(i * 32);
                  minion.flags &= -65;
                  minion.flags |= 65536;
                  ++bossMinionCount;
                  ++enemiesSpawned;
               }
            }
         } else if(currentWorld == 1) {
            bossMinionCount = 30;
         } else if(currentWorld == 2) {
            bossMinionCount = 60;
         }

         // The parts' starting health, the 100% mark of the boss bar.
         bossMaxHealth = bossParts[0].hitPoints + bossParts[1].hitPoints + bossParts[2].hitPoints;
      }

   }

   /**
    * Frees the parts, scatters 7 debris bursts, switches the boss to state 99 with flags 28672,
    * and drops an extra life except in the last world.
    */
   private static void endBoss() {
      for(int i = 0; i < bossParts.length; ++i) {
         bossParts[i].flags = 0;
      }

      for(int i = 0; i < 7; ++i) {
         spawnBossDebris();
      }

      boss.state = 99;
      boss.angle = 40;
      boss.flags |= 28672;
      if(worldIndex != 2) {
         spawnPickupAt(0);
      }

   }

   /**
    * Debris appears within -16..15 pixels of the boss, with a random animation offset.
    */
   public static void spawnBossDebris() {
      Sprite debris = spawnFromPool(particles, 3, boss.posX + (randomMask(31, -16) << 16), boss.posY + (randomMask(31, -16) << 16));
      if(debris != null) {
         debris.frameTimer += randomMask(3, 0);
      }

   }

   /**
    * Boss health bar: a 118-pixel frame (176 - 29 - 29) filled in proportion to the parts'
    * remaining health. Only parts whose kind is still 27 count.
    */
   public static void drawBossBar(Graphics g) {
      GameController.resetGraphics(g);
      int barY = 18;
      int barX = 29;
      int barWidth = 176 - barX - barX;
      g.setColor(115, 115, 115);
      g.drawRect(barX, barY, barWidth, 5);
      g.setColor(0);
      g.fillRect(barX + 1, barY + 1, barWidth - 1, 4);
      int liveHealth = 0;
      for(int i = 0; i < 3; ++i) {
         if(bossParts[i].kind == 27) {
            liveHealth += bossParts[i].hitPoints;
         }
      }

      // For example 150 of 225 fills 115 * 150 / 225 = 76 pixels; a part with any health left
      // always shows at least 1 pixel.
      int fill = (barWidth - 3) * liveHealth / bossMaxHealth;
      if(fill == 0 && liveHealth != 0) {
         fill = 1;
      }

      g.setColor(204, 71, 14);
      g.fillRect(barX + 2, barY + 2, fill, 2);
   }

   /**
    * Resets the bonus stage: both rock countdowns start at 0, and the 20 rings are placed at
    * random x 42..177, each 100 pixels higher than the last, starting 16 pixels above the screen.
    */
   private static void initBonusStage() {
      spawnTimer = 0;
      ringsLeft = 20;
      bossSpawnTimer = 0;
      ringsCollected = 0;
      lifeDropped = false;
      continueDropped = false;
      bigPointsDropped = false;
      pointsDropped = false;
      spawnLock = false;
      if(ringX == null) {
         ringX = new int[20];
         ringY = new int[20];
         ringState = new byte[20];
      }

      for(int i = 0; i < 20; ++i) {
         ringX[i] = randomRange(136, 42) << 16;
         ringY[i] = -16 - i * 100 << 16;
         ringState[i] = 0;
      }

   }

   // In world 3 levelDataPos and spawnTimer serve as the two spawn countdowns
   private static void updateBonusStage() {
      // Large rocks (kind 28) appear every 15..22 frames at random x, moving down 1..3 pixels per
      // frame.
      if(levelDataPos == 0) {
         Sprite rock = spawnFromPool(enemies, 28, randomRange(200, 10) << 16, -1048576);
         if(rock != null) {
            rock.velY = randomMask(131071, 65536);
            // Drop roll 0..15: 1 becomes 8 (health), and 0, 2, 6, 7 and 8 can each drop only once
            // per stage (0 and 8 share one flag). Rolls above 8 and repeats give -1, stored as 0,
            // meaning no drop.
            int drop = randomMask(15, 0);
            if(drop == 1) {
               drop = 8;
            }

            if(drop == 0) {
               if(lifeDropped) {
                  drop = -1;
               }

               lifeDropped = true;
            } else if(drop == 2) {
               if(continueDropped) {
                  drop = -1;
               }

               continueDropped = true;
            } else if(drop == 7) {
               if(bigPointsDropped) {
                  drop = -1;
               }

               bigPointsDropped = true;
            } else if(drop == 6) {
               if(pointsDropped) {
                  drop = -1;
               }

               pointsDropped = true;
            } else if(drop == 8) {
               if(lifeDropped) {
                  drop = -1;
               }

               lifeDropped = true;
            } else if(drop > 8) {
               drop = -1;
            }

            rock.drop = (byte)(drop + 1);
         }

         levelDataPos = randomMask(7, 15);
      } else {
         --levelDataPos;
      }

      // Small rocks (kind 29) come every 8..15 frames and fall 2..4 pixels per frame.
      if(spawnTimer == 0) {
         Sprite rock = spawnFromPool(enemies, 29, randomRange(200, 10) << 16, -1048576);
         if(rock != null) {
            rock.velY = randomMask(131071, 131072);
         }

         spawnTimer = randomMask(7, 8);
      } else {
         --spawnTimer;
      }

      // Rings fall 5 pixels per frame. Once a ring passes y 176 it is counted off ringsLeft and
      // marked with 64, so it is counted only once.
      for(int i = 0; i < 20; ++i) {
         ringY[i] += 327680;
         if(playerState == 7 && ringY[i] > 11534336 && ringState[i] < 64) {
            --ringsLeft;
            ringState[i] += 64;
         }
      }

      // When the last ring passes y 276, the ring bonus is added to the score and the ship flies
      // out.
      if(playerState == 7 && ringY[19] > 18087936) {
         bonusResult = 4;
         score += ringsCollected * 250;
         if(ringsCollected == 20) {
            score += 15000;
         }

         playerState = 12;
         hitFlashTimer = 0;
      }
   }

   /**
    * Draws the rings in two halves: the back half (frames 2-3) before the sprites and the front
    * half (0-1) after them, so the ship appears to pass through. Bit 0 of ringState picks the
    * collected look.
    */
   private static void drawRings(boolean top, Graphics g) {
      int offsetY;
      if(top) {
         offsetY = 0;
      } else {
         offsetY = -TileMap.tileHeight(44);
      }

      int offsetX = -TileMap.tileWidth(44) >> 1;
      int frameBase = top ? 2 : 0;

      for(int i = 0; i < 20; ++i) {
         TileMap.drawTile(g, 44, (ringX[i] >> 16) - Sprite.cameraOffsetX + offsetX, (ringY[i] >> 16) - Sprite.cameraOffsetY + offsetY, (ringState[i] & 1) + frameBase, false);
      }

   }

   /**
    * Collects any untouched ring within 16 pixels horizontally and 9 vertically of the ship, for
    * 100 points each.
    */
   private static void collectRings() {
      if(playerState != 7) {
         return;
      }

      for(int i = 0; i < 20; ++i) {
         if(ringState[i] == 0 && Math.abs(player.posX - ringX[i]) < 1048576 && Math.abs(player.posY - ringY[i]) < 589824) {
            score += 100;
            if(health > 100) {
               health = 100;
            }

            ++ringsCollected;
            GameController.playSound(6);
            ringState[i] = 1;
         }
      }
   }

   /**
    * If the game was interrupted mid-level, it comes back in the pause menu instead of resuming
    * straight into play.
    */
   public static void resumeGame() {
      if (GameMain.gameActive) return;
      GameMain.gameActive = true;
      GameController.resumeAudio();
      if (GameMain.state == 1 && GameMain.phase != 3) {
         enterPauseMenu();
      }
   }

   /**
    * Sets gameActive to false, which stops the game loops from updating and paint from drawing.
    */
   public static void pauseGame() {
      if (GameMain.gameActive) {
         GameController.pauseAudio();
      }
      GameMain.gameActive = false;
   }

   /**
    * Reads the pack header "/<name>hd": entry count, chunk size, then for each entry its name,
    * size, chunk file number and offset, each on its own CR LF line. Entry data is stored in files
    * "/<name><chunk>". On failure the table stays empty.
    */
   public static void openEntry(String name) {
      try {
         InputStream header = name.getClass().getResourceAsStream("/" + name + "hd");
         if (header != null) {
            resourcePrefix = name;
            resourceCount = readInt(header);
            chunkSize = readInt(header);
            resourceNames = new String[resourceCount];
            resourceSizes = new int[resourceCount];
            resourceChunks = new byte[resourceCount];
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
               resourceNames[i] = readString(header);
               resourceSizes[i] = readInt(header);
               resourceChunks[i] = (byte)readInt(header);
               resourceOffsets[i] = readInt(header);
            }
            header.close();
         }
         System.gc();
      } catch (Exception e) {}
   }

   private static InputStream resourceStream;
   private static String resourcePrefix;
   private static int[] resourceOffsets;
   private static int streamPos;
   private static int resourceCount;
   private static int chunkSize;
   private static int[] resourceSizes;
   private static String[] resourceNames;
   private static int currentEntry;
   private static int currentChunk;
   private static byte[] resourceChunks;

   /**
    * Parses decimal digits until CR, then skips the LF; for example "123\r\n" gives 123.
    */
   private static int readInt(InputStream is) throws Exception {
      int value = 0;
      int ch;
      do {
         ch = is.read();
         if (ch != 13) {
            value = value * 10 + (ch - 48);
         }
      } while (ch != 13);
      is.read(); // skip \n
      return value;
   }

   /**
    * reads up to CR/LF
    */
   public static String readString(InputStream is) throws Exception {
      String text = "";
      int ch;
      do {
         ch = is.read();
         if (ch != 13) {
            text += (char)ch;
         }
      } while (ch != 13);
      is.read(); // skip \n
      return text;
   }

   /**
    * Linear search by exact name; returns -1 if none matches.
    */
   public static int findResource(String name) {
      for (int i=0; i < resourceCount; i++) {
         if (resourceNames[i] != null && name.equals(resourceNames[i])) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Reads a whole entry and returns null if the entry is missing, the array cannot be allocated,
    * or a chunk file is missing.
    */
   public static byte[] loadBytes(String name) {
      try {
         openEntryAt(name);
         byte[] data = null;
         try {
            data = new byte[resourceSizes[currentEntry]];
         } catch (Throwable t) {
            return null;
         }
         if (data == null) return null;

         int remaining = data.length;
         int offset = 0;
         // An entry can run past the end of its chunk file; a read of 0 or -1 moves on to the
         // start of the next chunk.
         while (remaining != 0) {
            int read = resourceStream.read(data, offset, remaining);
            if (read != -1 && read != 0) {
               remaining -= read;
               streamPos += read;
               offset += read;
            } else {
               // continue in the next chunk file
               closeEntry();
               currentChunk++;
               resourceStream = resourceNames.getClass().getResourceAsStream("/" + resourcePrefix + currentChunk);

               if (resourceStream == null) return null;
               streamPos = 0;
            }
         }
         closeEntry();
         System.gc();
         return data;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Reads the entry as little-endian 16-bit values, half as many as its byte size; readByte
    * crosses chunk boundaries.
    */
   public static short[] loadShorts(String name) {
      try {
         openEntryAt(name);
         short[] data = new short[resourceSizes[currentEntry] >> 1];
         for (int i = 0; i < data.length; i++) {
            data[i] = readShort();
         }
         closeEntry();
         return data;
      } catch (Exception e) {
         return null;
      }
   }

   public static char[] loadChars(String name) {
      try {
         openEntryAt(name);
         char[] data = new char[resourceSizes[currentEntry] >> 1];
         for (int i = 0; i < data.length; i++) {
            data[i] = readChar();
         }
         closeEntry();
         return data;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Opens the chunk file holding the entry and reads byte by byte up to its offset. Throws if the
    * name is not in the table.
    */
   public static void openEntryAt(String name) throws Exception {
      currentEntry = findResource(name);
      if (currentEntry == -1) {
         throw new Exception("File Not Found");
      }
      currentChunk = resourceChunks[currentEntry];
      resourceStream = name.getClass().getResourceAsStream("/" + resourcePrefix + currentChunk);
      if (resourceStream != null) {
         for (int i = 0; i < resourceOffsets[currentEntry]; i++) {
            resourceStream.read();
         }
         streamPos = resourceOffsets[currentEntry];
      }
   }

   /**
    * streamPos counts bytes in the current chunk; at chunkSize the next chunk file is opened and
    * reading goes on from its start.
    */
   public static byte readByte() throws Exception {
      if (streamPos != chunkSize) {
         streamPos++;
         return (byte)resourceStream.read();
      } else {
         closeEntry();
         try {
            currentChunk++;
            resourceStream = resourceNames.getClass().getResourceAsStream("/" + resourcePrefix + currentChunk);
            streamPos = 0;
         } catch (Exception e) {}
         return readByte();
      }
   }

   /**
    * Low byte first.
    */
   public static short readShort() throws Exception {
      return (short)((readByte() & 0xFF) | ((readByte() << 8) & 0xFF00));
   }

   public static char readChar() throws Exception {
      return (char)((readByte() & 0xFF) | ((readByte() << 8) & 0xFF00));
   }

   public static void closeEntry() throws Exception {
      if (resourceStream != null) {
         resourceStream.close();
         resourceStream = null;
      }
   }

   /**
    * textData holds 16-bit offsets followed by string bytes, and each byte indexes the character
    * table textChars; textCount is the number of strings.
    */
   private static byte[] textData;
   public static int textCount;
   private static boolean fontLoaded;
   private static char[] textChars;

   /**
    * Loads "<name>" as string data and "<name>chr" as its character table; the first two bytes
    * give the string count.
    */
   public static boolean loadFont(String name) {
      fontLoaded = false;
      textData = loadBytes(name);
      textChars = loadChars(name + "chr");
      textCount = (textData[0] & 0xFF) + ((textData[1] & 0xFF) << 8);
      return true;
   }

   /**
    * String k runs from the offset stored at bytes 2k..2k+1 up to the offset at 2k+2..2k+3. For
    * example index 4 reads bytes 8..11. Index 0 or past the count returns an empty string.
    */
   public static String getString(int index) {
      if (index <= textCount && index != 0) {
         int i = index + index;
         int start = textData[i] & 0xFF | ((textData[i+1] & 0xFF) << 8);
         int end = textData[i+2] & 0xFF | ((textData[i+3] & 0xFF) << 8);
         int length = end - start;
         StringBuffer buffer = new StringBuffer(length);
         for (int l = length; l != 0; l--) {
            try {
               char c = textChars[textData[start] & 0xFF];
               buffer.append(c);
            } catch (Exception e) {}
            start++;
         }
         return buffer.toString();
      } else {
         return "";
      }
   }

   /**
    * Same layout as getString, split into lines at newline characters; a trailing newline gives a
    * final empty line, and an index out of range returns null.
    */
   public static Vector getLines(int index) {
      if (index <= textCount && index != 0) {
         int i = index + index;
         int start = textData[i] & 0xFF | ((textData[i+1] & 0xFF) << 8);
         int end = textData[i+2] & 0xFF | ((textData[i+3] & 0xFF) << 8);
         int lineCount = 1;
         for (int p = start, l = end - start; l != 0; l--) {
            if ((textData[p] & 0xFF) == 10) lineCount++;
            p++;
         }
         Vector v = new Vector(lineCount);
         StringBuffer buffer = new StringBuffer();
         int added = 0;
         for (int remaining = end - start; remaining != 0; remaining--) {
            try {
               char c = textChars[(textData[start] & 0xFF)];
               if (c == '\n') {
                  v.addElement(buffer.toString());
                  added++;
                  buffer = new StringBuffer();
               } else {
                  buffer.append(c);
               }
            } catch (Exception e) {}
            start++;
         }
         v.addElement(buffer.toString());
         added++;
         return v;
      } else {
         return null;
      }
   }

   /**
    * Two fonts: per font a glyph map from character code to tile index, a fixed advance, a cell
    * height, the lowest mapped code and the image slot.
    */
   private static short[][] fontGlyphs = new short[2][];
   private static byte[] fontAdvance = new byte[2];
   private static byte[] fontHeight = new byte[2];
   private static byte[] fontBase = new byte[2];
   private static byte[] fontImage = new byte[2];

   /**
    * Builds a lookup from character code minus the lowest code to that character's position in
    * chars, which is also its tile index in the font image. Codes are taken as signed bytes, the
    * same conversion drawText uses.
    */
   public static boolean initFont(int font, int imageIndex, int cellWidth, int cellHeight, int advance, String chars) {
      fontImage[font] = (byte)imageIndex;
      fontHeight[font] = (byte)cellHeight;
      fontAdvance[font] = (byte)advance;
      int minChar = 9999;
      byte maxChar = 0;
      for (int i = 0; i < chars.length(); i++) {
         byte ch = (byte)chars.charAt(i);
         if (ch > maxChar) maxChar = ch;
         if (ch < minChar) minChar = ch;
      }
      fontBase[font] = (byte)minChar;
      fontGlyphs[font] = new short[maxChar - minChar + 1];
      for (int i = 0; i < fontGlyphs[font].length; i++)
         fontGlyphs[font][i] = -1;
      for (short idx = 0; idx < chars.length(); idx++) {
         byte ch = (byte)chars.charAt(idx);
         fontGlyphs[font][ch - minChar] = idx;
      }
      // the space character never has a glyph
      if (minChar <= 32) fontGlyphs[font][32 - minChar] = -1;
      return true;
   }

   /**
    * Draws glyphs at a fixed advance; unmapped characters, including space, leave a gap. Returns
    * the x after the text.
    */
   public static int drawText(Graphics g, int font, int x, int y, String text) {
      int length = text.length();
      for (int i = 0; i < length; i++) {
         int glyph = (byte)text.charAt(i) - fontBase[font];
         if (glyph >= 0 && glyph < fontGlyphs[font].length && fontGlyphs[font][glyph] != -1) {
            TileMap.drawTile(g, fontImage[font], x, y, fontGlyphs[font][glyph], false);
         }
         x += fontAdvance[font];
      }
      return x;
   }

   /**
    * For example "ABC" in font 0 is 18 pixels wide, so it starts at x 79.
    */
   public static int drawTextCentered(Graphics g, int font, int y, String text) {
      int x = (176 - textWidth(font, text)) >> 1;
      return drawText(g, font, x, y, text);
   }

   /**
    * Draws each newline-separated line centred, one lineHeight apart, skipping lines off screen;
    * returns the y below the last line.
    */
   public static int drawWrapped(Graphics g, int font, int y, int lineHeight, String text) {
      int length = text.length();
      int lineStart = 0;
      while (lineStart < length-1) {
         int lineEnd = lineStart;
         while (lineEnd < length && (text.charAt(lineEnd) != '\n')) lineEnd++;
         if (y > (-fontHeight[font]) && y < 208) {
            drawTextCentered(g, font, y, text.substring(lineStart, lineEnd));
         }
         y += lineHeight;
         lineStart = lineEnd + 1;
      }
      return y;
   }

   public static int drawTextRight(Graphics g, int font, int x, int y, String text) {
      return drawText(g, font, x - textWidth(font, text), y, text);
   }

   /**
    * Fonts are monospaced, so width is just the length times the advance.
    */
   public static int textWidth(int font, String text) {
      return text.length() * fontAdvance[font];
   }

   public static int fontHeight(int font) {
      return fontHeight[font];
   }

   public static int fontAdvance(int font) {
      return fontAdvance[font];
   }

   /**
    * Record ids start at 1 in the "dat" store; returns null when the store or record is missing.
    */
   public static byte[] loadRecord(int recordId) {
      try {
         RecordStore rs = RecordStore.openRecordStore("dat", false);
         try {
            return rs.getRecord(recordId);
         } finally {
            rs.closeRecordStore();
         }
      } catch (RecordStoreException e) {
         return null;
      }
   }

   /**
    * Writes data as a record of the "dat" store. If the store does not have exactly recordId - 1
    * records, it is deleted and the add is retried, so with recordId 1 the store ends up holding
    * only the new data.
    */
   public static boolean saveRecord(int recordId, byte[] data) {
      int tries = 3;
      while (tries != 0) {
         try {
            RecordStore rs = RecordStore.openRecordStore("dat", true);
            if (rs.getNumRecords() == 0 || rs.getNumRecords() == recordId-1) {
               try {
                  rs.addRecord(data, 0, data.length);
               } finally {
                  rs.closeRecordStore();
               }
               return true;
            }
            rs.closeRecordStore();
            RecordStore.deleteRecordStore("dat");
         } catch (RecordStoreException e) {
            return false;
         }
         tries--;
      }
      return true;
   }
}
