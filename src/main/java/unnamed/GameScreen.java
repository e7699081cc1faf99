/*
 * Boots the game and holds the static state and drawing helpers that its screens share. nextState
 * recentres the layout and reads the saved settings. It then loads the package, sprites, sounds,
 * strings and the stage 1 set, and hands control to a transition and an option menu; paint shows a
 * splash or the loading bar meanwhile. The static draw methods place every sprite relative to
 * offsetX and offsetY, a 240 by 240 area centred on the screen, so computeLayout must run before
 * them. loadStage swaps the sprite sets per stage, and persistSettings reads and writes the
 * settings record in one fixed field order.
 */
package unnamed;

import au.Authorize;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only paint, nextState and onTick work on the instance; every other member is static and is
 * shared with the rest of the game through the class.
 */
public final class GameScreen extends GameEngine {

   /**
    * Left edge of the 240-pixel play area, centred: a 320-wide screen gives (320 - 240) / 2 = 40.
    * computeLayout overwrites this, so the first value holds only until it runs.
    */
   public static int offsetX = (screenWidth - 240) / 2;
   public static int offsetY = (screenHeight - 240) / 2;
   /**
    * Unlike offsetX and offsetY, centerX and centerY are set only here and computeLayout does not
    * update them.
    */
   public static int centerX = screenWidth / 2 - 7;
   public static int centerY = screenHeight / 2 - 10;
   /**
    * Row spacing for text: the default font height plus two pixels of gap.
    */
   public static int lineHeight = defaultFont.getHeight() + 2;
   /**
    * Set in nextState to whether Authorize.a() returns 1.
    */
   public static boolean authorized;
   /**
    * Non-null only while nextState is loading; paint draws it during that time, and nextState
    * clears it once loading ends.
    */
   private LoadingBar loadingBar;
   /**
    * Strings from the "strh" resource; index 1 is the message shown when the settings cannot be
    * read or written.
    */
   public static String[] texts;
   /**
    * Three slots, filled only by loadStage for stages 3 and 4 from this class's spriteNames and
    * spriteFrames. The array must exist before loadStage runs, because loadStage begins by
    * clearing all three slots.
    */
   public static Sprite[] extraSprites;
   public static Image background;
   public static MahjongGame game;
   private Image splash;
   /**
    * Counts drawWaves calls and drives its animation frame.
    */
   public static long frameCount;
   /**
    * Flips on every toggleSound call, so it is true after an odd number of toggles.
    */
   public static boolean soundToggled;
   public static boolean soundOn;
   /**
    * Stored and restored by persistSettings as the last field of the settings record.
    */
   public static int savedTotal;
   public static int volume;
   public static int maxVolume;
   /**
    * Three rows of four values, picked by mode.
    */
   public static final int[][] modeTable;
   public static int levelIndex;
   /**
    * Row 0 is all zeros; persistSettings turns a loaded levelIndex of 0 into 1, so a loaded value
    * never selects it.
    */
   public static final int[][] levelTable;
   public static int slotCount;
   /**
    * Both arrays are sized from slotCount when the class loads; changing slotCount later does not
    * resize them.
    */
   public static int[] slotValues;
   public static int[] slotStates;
   public static int chances;
   // challenge: mode picks the modeTable row; tickCount is the time left in tenths of a second,
   // spawnCount the time left when the current hand began
   public static int mode;
   public static int spawnCount;
   public static int tickCount;
   public static int selection;
   public static int selectedRow;
   public static int selectedColumn;
   public static int gameMode;
   public static boolean firstRun;
   public static int effectTick;
   /**
    * Each stage list holds indexes into MahjongGame.sprites, and loadStage loads each entry with
    * the GameData name and frames at the same index. The largest index in any list is 30, which
    * lies within the 31 slots releaseGameSprite clears.
    */
   public static final int[] stage1Sprites;
   public static final int[] stage2Sprites;
   public static final int[] stage3Sprites;
   public static final int[] stage4Sprites;
   public static final int[] stage5Sprites;
   /**
    * Indexes into extraSprites and into this class's spriteNames and spriteFrames, used for stages
    * 3 and 4.
    */
   public static final int[] stage3Extras;
   public static final int[] stage4Extras;
   /**
    * Nine rows; the first value of each equals its row index. For rows 0 to 7 the last three
    * values count down in binary from 1 1 1 to 0 0 0 as the index rises, and row 8 is all ones.
    */
   public static final int[][] bitPatterns;
   public static final int[][] bonusTable;
   public static final short[][] anchorPoints;
   public static final short[][] tilePairs;
   /**
    * Eight layouts of eleven rows, each row eleven values long. Every row starts with 1, 2 or 3,
    * and 137 fills the unused places. Within a layout, rows 5 to 7 differ only where 132, 133 or
    * 134 appears.
    */
   public static final short[][][] messageLayouts;
   /**
    * Entry 0 is {240, 240}; entries 1 to 10 form two rows of five points at y 96 and 120, with x
    * running from 60 to 156 in steps of 24.
    */
   public static final short[][] gridPositions;
   /**
    * These two flags, the unlocked stage and level, gameMode, levelIndex, volume and soundOn all
    * belong to the record persistSettings saves.
    */
   public static boolean optionEnabled;
   public static boolean extraEnabled;
   public static int unlockedStage;
   public static int unlockedLevel;
   /**
    * Ten rows used by drawTrack. Each pair sums to 20, and the first value rises by 5 per row
    * until it reaches 20 at row 4.
    */
   public static final short[][] OFFSET_VALUES;
   /**
    * Names for the three extraSprites slots, matched by index with spriteFrames.
    */
   public static String[] spriteNames;
   /**
    * One frame table per name. In each entry the first two values mostly repeat across the table,
    * and the last two step in multiples of them, mostly ten frames per row: the second table's 30
    * by 30 entries run x from 0 to 270 before y moves down by 30.
    */
   public static final short[][][] spriteFrames;

   static {
      int[] reservedIds = {30, 37, 38, 39, 40};
      frameCount = 0L;
      soundToggled = false;
      soundOn = true;
      volume = 5;
      maxVolume = 6;
      modeTable = new int[][]{{25, 4, 3600, 5}, {25, 8, 3600, 10}, {25, 12, 3600, 20}};
      levelIndex = 1;
      levelTable = new int[][]{{0, 0, 0, 0}, {200, 100, 4800, 1}, {300, 100, 6400, 1}, {400, 100, 8000, 1},
            {500, 100, 9600, 1}};
      slotCount = 4;
      slotValues = new int[slotCount];
      slotStates = new int[slotCount];
      chances = 3;
      selectedColumn = 0;
      gameMode = 1;
      firstRun = true;
      stage1Sprites = new int[]{2, 29, 30, 23, 12, 20, 21, 24, 10, 28, 25, 22};
      stage2Sprites = new int[]{21, 23, 20, 12, 10, 24, 25, 9, 22, 11};
      stage3Sprites = new int[]{2, 3, 1, 4, 5, 7, 8, 9, 10, 12, 13, 14, 15, 16, 17, 19, 11};
      stage4Sprites = new int[]{5, 2, 6, 15, 16, 17, 13, 18, 20, 12};
      stage5Sprites = new int[]{2, 21, 23, 20, 10, 12, 24, 25, 27, 26, 28, 6, 3, 22};
      stage3Extras = new int[]{0, 1, 2};
      stage4Extras = new int[]{0, 1};
      bitPatterns = new int[][]{{0, 0, 0, 1, 1, 1}, {1, 0, 0, 1, 1, 0}, {2, 0, 0, 1, 0, 1}, {3, 0, 0, 1, 0, 0},
            {4, 0, 0, 0, 1, 1}, {5, 0, 0, 0, 1, 0}, {6, 0, 0, 0, 0, 1}, {7, 0, 0, 0, 0, 0}, {8, 1, 1, 1, 1, 1}};
      bonusTable = new int[][]{{10000, 1000, 200}, {15000, 1000, 200}, {20000, 1500, 300}, {20000, 500, 100}};
      short[][] baseOffsets = {{-18, 12}, {-18, 12}};
      anchorPoints = new short[][]{{84, 162}, {168, 102}, {84, 78}, {0, 102}};
      short[][] shiftedAnchors = {{108, 174}, {186, 114}, {108, 96}, {24, 114}};
      short[] leftArc = {-60, -48, -30, -12, 6, 18, 36, 42, 36};
      short[] rightArc = {222, 204, 186, 174, 156, 144, 132, 120, 114, 120};
      short[] lowerArc = {-66, -54, -30, 0, 6, 0};
      short[] upperArc = {216, 186, 162, 156, 162};
      tilePairs = new short[][]{{4, 15}, {5, 15}, {6, 15}, {7, 15}, {8, 15}, {9, 15}, {10, 15}, {11, 15}, {12, 15},
            {35, 35}, {4, 13}, {5, 13}, {6, 13}, {7, 13}, {8, 13}, {9, 13}, {10, 13}, {11, 13}, {12, 13}, {35, 35},
            {4, 14}, {5, 14}, {6, 14}, {7, 14}, {8, 14}, {9, 14}, {10, 14}, {11, 14}, {12, 14}, {35, 35}, {22, 23},
            {24, 23}, {25, 23}, {26, 23}, {16, 17}, {20, 21}, {18, 19}, {0, 1}, {2, 3}, {35, 35}, {29, 35},
            {30, 35}, {3, 35}, {32, 35}, {31, 35}, {27, 28}, {35, 35}, {35, 35}, {35, 35}, {35, 35}};
      messageLayouts = new short[][][]{{{1, 78, 79, 80, 81, 82, 137, 137, 137, 137, 137},
            {1, 78, 79, 80, 81, 82, 137, 137, 137, 137, 137}, {1, 78, 79, 80, 81, 82, 137, 137, 137, 137, 137},
            {1, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137}, {1, 0, 1, 2, 3, 4, 5, 6, 137, 137, 137},
            {3, 109, 64, 132, 130, 80, 110, 111, 9, 37, 38}, {3, 109, 64, 133, 130, 80, 110, 111, 9, 37, 38},
            {3, 109, 64, 134, 130, 80, 110, 111, 9, 37, 38}, {3, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137},
            {3, 33, 130, 4, 35, 36, 36, 131, 9, 37, 38}, {2, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137}},
            {{1, 83, 84, 85, 86, 130, 137, 137, 137, 137, 137}, {1, 83, 84, 85, 86, 130, 137, 137, 137, 137, 137},
            {1, 83, 84, 85, 86, 130, 137, 137, 137, 137, 137},
            {1, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137}, {1, 7, 8, 9, 10, 11, 137, 137, 137, 137, 137},
            {3, 132, 4, 130, 112, 64, 113, 67, 114, 137, 137}, {3, 133, 4, 130, 112, 64, 113, 67, 114, 137, 137},
            {3, 134, 4, 130, 112, 64, 113, 67, 114, 137, 137},
            {3, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137}, {3, 39, 130, 40, 41, 42, 43, 44, 137, 137, 137},
            {2, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137}},
            {{1, 4, 87, 9, 88, 89, 90, 64, 63, 137, 137}, {1, 4, 87, 9, 88, 89, 90, 64, 63, 137, 137},
            {1, 4, 87, 9, 88, 89, 90, 64, 63, 137, 137}, {1, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137},
            {1, 12, 13, 12, 14, 15, 137, 137, 137, 137, 137}, {3, 64, 115, 58, 116, 117, 132, 4, 130, 137, 137},
            {3, 64, 115, 58, 116, 117, 133, 4, 130, 137, 137}, {3, 64, 115, 58, 116, 117, 134, 4, 130, 137, 137},
            {3, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137}, {3, 45, 46, 47, 48, 49, 50, 51, 28, 137, 137},
            {2, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137}},
            {{1, 13, 91, 92, 93, 94, 25, 95, 130, 137, 137}, {1, 13, 91, 92, 93, 94, 25, 95, 130, 137, 137},
            {1, 13, 91, 92, 93, 94, 25, 95, 130, 137, 137}, {1, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137},
            {1, 0, 23, 24, 18, 13, 19, 20, 21, 137, 137}, {3, 13, 91, 92, 93, 52, 64, 132, 28, 130, 137},
            {3, 13, 91, 92, 93, 52, 64, 133, 28, 130, 137}, {3, 13, 91, 92, 93, 52, 64, 134, 28, 130, 137},
            {3, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137}, {3, 52, 53, 8, 0, 54, 130, 55, 56, 57, 58},
            {2, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137}},
            {{1, 96, 97, 98, 99, 18, 13, 100, 101, 137, 137}, {1, 96, 97, 98, 99, 18, 13, 100, 101, 137, 137},
            {1, 96, 97, 98, 99, 18, 13, 100, 101, 137, 137}, {1, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137},
            {1, 127, 127, 128, 137, 137, 137, 137, 137, 137, 137},
            {3, 129, 118, 119, 18, 130, 64, 132, 9, 120, 130}, {3, 129, 118, 119, 18, 130, 64, 133, 9, 120, 130},
            {3, 129, 118, 119, 18, 130, 64, 134, 9, 120, 130},
            {3, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137}, {3, 59, 60, 61, 62, 63, 130, 64, 19, 65, 6},
            {2, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137}},
            {{1, 23, 24, 94, 25, 130, 1, 102, 28, 131, 137}, {1, 23, 24, 94, 25, 130, 1, 102, 28, 131, 137},
            {1, 23, 24, 94, 25, 130, 1, 102, 28, 131, 137}, {1, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137},
            {1, 22, 22, 130, 23, 24, 6, 25, 137, 137, 137}, {3, 132, 57, 58, 132, 130, 121, 64, 131, 137, 137},
            {3, 133, 57, 58, 133, 130, 121, 64, 131, 137, 137}, {3, 134, 57, 58, 134, 130, 121, 64, 131, 137, 137},
            {3, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137}, {3, 64, 66, 3, 67, 68, 69, 70, 137, 137, 137},
            {2, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137}},
            {{1, 48, 74, 64, 1, 102, 103, 28, 104, 130, 137}, {1, 48, 74, 64, 1, 102, 103, 28, 104, 130, 137},
            {1, 48, 74, 64, 1, 102, 103, 28, 104, 130, 137}, {1, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137},
            {1, 26, 27, 6, 28, 137, 137, 137, 137, 137, 137}, {3, 132, 4, 130, 26, 27, 9, 20, 52, 122, 75},
            {3, 133, 4, 130, 26, 27, 9, 20, 52, 122, 75}, {3, 134, 4, 130, 26, 27, 9, 20, 52, 122, 75},
            {3, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137}, {3, 26, 27, 71, 25, 0, 37, 72, 73, 137, 137},
            {2, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137}},
            {{1, 105, 106, 107, 108, 130, 9, 1, 102, 73, 131}, {1, 105, 106, 107, 108, 130, 9, 1, 102, 73, 131},
            {1, 105, 106, 107, 108, 130, 9, 1, 102, 73, 131}, {1, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137},
            {1, 4, 0, 29, 30, 31, 32, 137, 137, 137, 137}, {3, 4, 123, 124, 125, 130, 9, 126, 132, 4, 28},
            {3, 4, 123, 124, 125, 130, 9, 126, 133, 4, 28}, {3, 4, 123, 124, 125, 130, 9, 126, 134, 4, 28},
            {3, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137}, {3, 4, 74, 75, 76, 77, 64, 32, 130, 137, 137},
            {2, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137}}};
      gridPositions = new short[][]{{240, 240}, {60, 96}, {84, 96}, {108, 96}, {132, 96}, {156, 96}, {60, 120},
            {84, 120}, {108, 120}, {132, 120}, {156, 120}};
      optionEnabled = false;
      extraEnabled = false;
      unlockedStage = 1;
      unlockedLevel = 1;
      OFFSET_VALUES = new short[][]{{0, 20}, {5, 15}, {10, 10}, {15, 5}, {20, 0}, {20, 0}, {20, 0}, {20, 0}, {20, 0}, {20, 0}};
      spriteNames = new String[]{"info2", "worda", "word"};
      spriteFrames = new short[][][]{{{12, 12, 0, 0}, {12, 12, 12, 0}, {12, 12, 24, 0}, {12, 12, 36, 0}, {12, 12, 48, 0},
            {12, 12, 60, 0}, {12, 12, 72, 0}, {12, 12, 84, 0}, {12, 12, 96, 0}, {12, 12, 108, 0}, {12, 12, 0, 12},
            {12, 12, 12, 12}, {12, 12, 24, 12}, {12, 12, 36, 12}, {12, 12, 48, 12}, {12, 12, 60, 12},
            {12, 12, 72, 12}, {12, 12, 84, 12}, {12, 12, 96, 12}, {12, 12, 108, 12}, {12, 12, 120, 0},
            {12, 12, 120, 12}},
            {{30, 30, 0, 0}, {30, 30, 30, 0}, {30, 30, 60, 0}, {30, 30, 90, 0}, {30, 30, 120, 0}, {30, 30, 150, 0},
            {30, 30, 180, 0}, {30, 30, 210, 0}, {30, 30, 240, 0}, {30, 30, 270, 0}, {30, 30, 0, 30},
            {30, 30, 30, 30}, {30, 30, 60, 30}, {30, 30, 90, 30}, {30, 30, 120, 30}, {30, 30, 150, 30},
            {30, 30, 180, 30}, {30, 30, 210, 30}, {30, 30, 240, 30}, {30, 30, 270, 30}, {30, 30, 0, 60},
            {30, 30, 30, 60}, {30, 30, 60, 60}, {30, 30, 90, 60}, {30, 30, 120, 60}, {30, 30, 150, 60},
            {30, 30, 180, 60}, {30, 30, 210, 60}, {30, 30, 240, 60}, {30, 30, 270, 60}, {30, 30, 0, 90},
            {30, 30, 30, 90}, {30, 30, 60, 90}, {30, 30, 90, 90}, {30, 30, 120, 90}, {30, 30, 150, 90},
            {30, 30, 180, 90}, {30, 30, 210, 90}, {30, 30, 240, 90}, {30, 30, 270, 90}, {96, 24, 60, 90},
            {96, 24, 156, 90}},
            {{24, 24, 0, 0}, {24, 24, 24, 0}, {24, 24, 48, 0}, {24, 24, 72, 0}, {24, 24, 96, 0}, {24, 24, 120, 0},
            {24, 24, 144, 0}, {24, 24, 168, 0}, {24, 24, 192, 0}, {24, 24, 216, 0}, {24, 24, 0, 24},
            {24, 24, 24, 24}, {24, 24, 48, 24}, {24, 24, 72, 24}, {24, 24, 96, 24}, {24, 24, 120, 24},
            {24, 24, 144, 24}, {24, 24, 168, 24}, {24, 24, 192, 24}, {24, 24, 216, 24}, {24, 24, 0, 48},
            {24, 24, 24, 48}, {24, 24, 48, 48}, {24, 24, 72, 48}, {24, 24, 96, 48}, {24, 24, 120, 48},
            {24, 24, 144, 48}, {24, 24, 168, 48}, {24, 24, 192, 48}, {24, 24, 216, 48}, {24, 24, 0, 72},
            {24, 24, 24, 72}, {24, 24, 48, 72}, {24, 24, 72, 72}, {24, 24, 96, 72}, {24, 24, 120, 72},
            {24, 24, 144, 72}, {24, 24, 168, 72}, {24, 24, 192, 72}, {24, 24, 216, 72}, {24, 24, 0, 96},
            {24, 24, 24, 96}, {24, 24, 48, 96}, {24, 24, 72, 96}, {24, 24, 96, 96}, {24, 24, 120, 96},
            {24, 24, 144, 96}, {24, 24, 168, 96}, {24, 24, 192, 96}, {24, 24, 216, 96}, {24, 24, 0, 120},
            {24, 24, 24, 120}, {24, 24, 48, 120}, {24, 24, 72, 120}, {24, 24, 96, 120}, {24, 24, 120, 120},
            {24, 24, 144, 120}, {24, 24, 168, 120}, {24, 24, 192, 120}, {24, 24, 216, 120}, {24, 24, 0, 144},
            {24, 24, 24, 144}, {24, 24, 48, 144}, {24, 24, 72, 144}, {24, 24, 96, 144}, {24, 24, 120, 144},
            {24, 24, 144, 144}, {24, 24, 168, 144}, {24, 24, 192, 144}, {24, 24, 216, 144}, {24, 24, 0, 168},
            {24, 24, 24, 168}, {24, 24, 48, 168}, {24, 24, 72, 168}, {24, 24, 96, 168}, {24, 24, 120, 168},
            {24, 24, 144, 168}, {24, 24, 168, 168}, {24, 24, 192, 168}, {24, 24, 216, 168}, {24, 24, 0, 192},
            {24, 24, 24, 192}, {24, 24, 48, 192}, {24, 24, 72, 192}, {24, 24, 96, 192}, {24, 24, 120, 192},
            {24, 24, 144, 192}, {24, 24, 168, 192}, {24, 24, 192, 192}, {24, 24, 216, 192}, {24, 24, 0, 216},
            {24, 24, 24, 216}, {24, 24, 48, 216}, {24, 24, 72, 216}, {24, 24, 96, 216}, {24, 24, 120, 216},
            {24, 24, 144, 216}, {24, 24, 168, 216}, {24, 24, 192, 216}, {24, 24, 216, 216}, {24, 24, 0, 240},
            {24, 24, 24, 240}, {24, 24, 48, 240}, {24, 24, 72, 240}, {24, 24, 96, 240}, {24, 24, 120, 240},
            {24, 24, 144, 240}, {24, 24, 168, 240}, {24, 24, 192, 240}, {24, 24, 216, 240}, {24, 24, 0, 264},
            {24, 24, 24, 264}, {24, 24, 48, 264}, {24, 24, 72, 264}, {24, 24, 96, 264}, {24, 24, 120, 264},
            {24, 24, 144, 264}, {24, 24, 168, 264}, {24, 24, 192, 264}, {24, 24, 216, 264}, {24, 24, 0, 288},
            {24, 24, 24, 288}, {24, 24, 48, 288}, {24, 24, 72, 288}, {24, 24, 96, 288}, {24, 24, 120, 288},
            {24, 24, 144, 288}, {24, 24, 168, 288}, {24, 24, 192, 288}, {24, 24, 216, 288}, {24, 24, 0, 312},
            {24, 24, 24, 312}, {24, 24, 48, 312}, {24, 24, 72, 312}, {24, 24, 96, 312}, {24, 24, 120, 312},
            {24, 24, 144, 312}, {24, 24, 168, 312}, {24, 24, 192, 312}, {24, 24, 216, 312}}};
   }

   public final void paint(Graphics graphics) {
      // A splash image, when set, takes the place of the loading bar; with neither one set,
      // nothing is drawn.
      if (this.splash != null) {
         drawImage(graphics, this.splash, (screenWidth - this.splash.getWidth()) / 2, (screenHeight - this.splash.getHeight()) / 2);
      } else if (this.loadingBar != null) {
         this.loadingBar.paint(graphics);
      }

   }

   public final GameEngine nextState() throws Exception {
      // The offsets are set before anything can be drawn with them.
      computeLayout();
      authorized = Authorize.a() == 1;
      game = new MahjongGame();
      // Passed to the package, sprite, sound and string loaders so each one reports progress on
      // the same bar.
      this.loadingBar = new LoadingBar(this, 55);
      ResourceManager.openPackage(450, "TWN16MJ3_SES700", this.loadingBar);
      // Reads the saved settings right after the package is opened, so their values are in place
      // before the rest of the loading.
      persistSettings(false, true);
      SoundPlayer.playSequence(100);
      // When the check fails, start-up ends here with null, and no sprites, sounds or strings are
      // loaded.
      if (!isAuthorized()) {
         return null;
      } else {
         // Must be allocated before loadStage, whose first step clears these three slots.
         extraSprites = new Sprite[3];
         game.allocateSprites(this.loadingBar);
         game.loadSounds(this.loadingBar);
         game.loadStrings(this.loadingBar);
         // Stage 1 uses only MahjongGame.sprites, so extraSprites stays empty after this call.
         loadStage(1, this.loadingBar);
         background = ResourceManager.loadImage("bg");
         texts = ResourceManager.loadStrings("strh", this.loadingBar);
         // The returned strings are not kept here; only the "strh" set is stored in texts.
         ResourceManager.loadStrings("strc", this.loadingBar);
         // With the bar gone and no splash set in this method, paint draws nothing further.
         this.loadingBar = null;
         sleep(1000L);
         enterState(new Transition((byte)1));
         // The option menu is the state that follows start-up.
         return new OptionMenu(-1);
      }
   }

   /**
    * Zeroes the nine counters held in SaveFlags; none of them is part of the record
    * persistSettings writes.
    */
   public static final void resetStats() {
      SaveFlags.firstCount = 0;
      SaveFlags.secondCount = 0;
      SaveFlags.thirdCount = 0;
      SaveFlags.fourthCount = 0;
      SaveFlags.fifthCount = 0;
      SaveFlags.sixthCount = 0;
      SaveFlags.seventhCount = 0;
      SaveFlags.eighthCount = 0;
      SaveFlags.ninthCount = 0;
   }

   // Tries up to three times, collecting garbage before each attempt; the last failure is thrown.
   public static final void loadSprite(Sprite[] sprites, int index, String spriteName, short[][] frames, LoadingBar loader) throws Exception {
      // A slot that is already filled returns at once, so asking for a sprite still in memory
      // costs nothing. A successful attempt is noticed at the top of the next pass.
      int attempt = 0;
      Throwable failure = null;

      while(attempt < 3) {
         if (sprites[index] != null) {
            return;
         }

         System.gc();

         try {
            sprites[index] = Sprite.load(spriteName, frames, loader);
         } catch (Throwable error) {
            failure = error;
            System.gc();
         }

         ++attempt;
      }

      if (sprites[index] == null) {
         // The message carries the sprite name and the last error caught.
         throw new Exception(spriteName + ": " + failure);
      }
   }

   public static final void releaseSprite(int index) {
      // -1 clears every slot; any other index must be 0, 1 or 2. Garbage collection runs in both
      // branches so the released images can be reclaimed straight away.
      if (index == -1) {
         int i = 0;

         while(i < 3) {
            extraSprites[i] = null;
            ++i;
         }

         System.gc();
      } else {
         extraSprites[index] = null;
         System.gc();
      }

   }

   public static final void releaseGameSprite(int index) {
      // -1 clears slots 0 to 30, which covers every index the stage lists use, so
      // MahjongGame.sprites must hold at least 31 entries.
      if (index == -1) {
         int i = 0;

         while(i < 31) {
            MahjongGame.sprites[i] = null;
            ++i;
         }

         System.gc();
      } else {
         MahjongGame.sprites[index] = null;
         System.gc();
      }

   }

   // Loads the settings when save is false, stores them otherwise.
   public static final void persistSettings(boolean save, boolean log) {
      DataInputStream input = null;
      DataOutputStream output = null;
      // Reads and writes must follow the same order: a presence flag, then sound, volume, the
      // saved option, the two flags, unlocked stage and level, gameMode, levelIndex and
      // savedTotal. Adding a field means changing both sides, or a record written in the old
      // layout will be read out of step.
      if (!save) {
         try {
            input = ResourceManager.openInput(0);
            SaveFlags.hasSave = input.readBoolean();
            // Before any record has been saved the flag is false, and every field keeps its
            // default.
            if (SaveFlags.hasSave) {
               soundOn = input.readBoolean();
               volume = input.readInt();
               SaveFlags.savedOption = input.readBoolean();
               optionEnabled = input.readBoolean();
               extraEnabled = input.readBoolean();
               unlockedStage = input.readInt();
               unlockedLevel = input.readInt();
               gameMode = input.readInt();
               levelIndex = input.readInt();
               savedTotal = input.readInt();
               // A stored 0 would select levelTable's all-zero row, so it is moved to 1.
               if (levelIndex == 0) {
                  levelIndex = 1;
               }
            }
         } catch (Exception error) {
            // At the start the settings are read before the texts are loaded; the defaults stay.
            if (texts != null) {
               showMessage(texts[1]);
            }
         } finally {
            try {
               // If openInput failed, input is still null and this close throws; that exception is
               // swallowed like any other close failure.
               input.close();
            } catch (Exception closeError) {
            }

         }
      } else {
         try {
            output = ResourceManager.openOutput(0);
            // Always writes true as the presence flag, so a saved record is always read back in
            // full.
            output.writeBoolean(true);
            output.writeBoolean(soundOn);
            output.writeInt(volume);
            output.writeBoolean(SaveFlags.savedOption);
            output.writeBoolean(optionEnabled);
            output.writeBoolean(extraEnabled);
            output.writeInt(unlockedStage);
            output.writeInt(unlockedLevel);
            output.writeInt(gameMode);
            output.writeInt(levelIndex);
            output.writeInt(savedTotal);
         } catch (Exception error) {
            // On this path texts must already be loaded, because the message is read from it
            // without a null check.
            showMessage(texts[1]);
         } finally {
            try {
               output.close();
            } catch (Exception closeError) {
            }

         }
      }

   }

   public static final void toggleSound() {
      soundOn = !soundOn;
      // The argument is the state before the flip, so playSound receives true right after sound
      // has been switched off.
      SoundPlayer.playSound(!soundOn);
      soundToggled = !soundToggled;
   }

   public static final void drawInfoScreen(Graphics graphics) {
      int[] ids = MahjongGame.getSeatIds();
      // Slots 0 and 5 show no icon, slots 1 to 3 take seat ids 1 to 3 from getSeatIds, and slot 4
      // uses 10, which drawInfoPanel maps to sprite 17.
      int[] info = new int[]{-1, ids[1], ids[2], ids[3], 10, -1};

      // Six panels 60 pixels apart, from 60 above the play area down to offsetY + 240; the first
      // four use background frame 9 and the last two frame 10. The frame is drawn after all six,
      // on top of them.
      for(int i = 0; i < 6; ++i) {
         drawInfoPanel(graphics, offsetX, offsetY - 60 + i * 60, i < 4 ? 9 : 10, info[i]);
      }

      drawFrame(graphics);
   }

   public static final void drawInfoPanel(Graphics graphics, int x, int y, int bgIndex, int infoIndex) {
      int i;
      // Twenty 12-pixel tiles fill the 240-pixel width from offsetX, whatever x is; only drawTiled
      // below uses x.
      if (bgIndex == 9) {
         for(i = 0; i < 4 + 4 + 12; ++i) {
            MahjongGame.sprites[15].draw(graphics, bgIndex, offsetX + i * 12, y);
         }
      } else if (bgIndex == 10) {
         for(i = 0; i < 4 + 4 + 12; ++i) {
            MahjongGame.sprites[15].draw(graphics, bgIndex, offsetX + i * 12, y);
         }
      } else {
         showMessage("draw_info_circumscribe set error");
      }

      // Values 0 to 7 pick a HUD sprite drawn 6 pixels in from the panel corner; 10 draws sprite
      // 17 at a fixed point near the bottom of the play area. -1 and all other values draw no
      // icon.
      if (infoIndex >= 0 && infoIndex <= 7) {
         MahjongGame.hudSprites[infoIndex].draw(graphics, 5, offsetX + 6, y + 6);
      } else if (infoIndex == 10) {
         MahjongGame.sprites[17].draw(graphics, 0, offsetX + 12, offsetY + 192 + 3);
      }

      // Drawn after the tiles and the icon, so whatever it draws lands on top of them.
      drawTiled(graphics, MahjongGame.sprites[15], 0, x, y, 240, 72);
   }

   public static final void drawFrame(Graphics graphics) {
      int i;
      // Four segments per side, 66 pixels apart from offsetY - 12, at y = -12, 54, 120 and 186
      // relative to the area. The left column's second frame sits 42 pixels right of its first;
      // the right column stacks frames 0 and 2 at the same point.
      for(i = 0; i < 4; ++i) {
         MahjongGame.sprites[16].draw(graphics, 0, offsetX - 48, offsetY - 12 + i * 66);
         MahjongGame.sprites[16].draw(graphics, 1, offsetX - 48 + 42, offsetY - 12 + i * 66);
      }

      for(i = 0; i < 4; ++i) {
         MahjongGame.sprites[16].draw(graphics, 0, offsetX + 240, offsetY - 12 + i * 66);
         MahjongGame.sprites[16].draw(graphics, 2, offsetX + 240, offsetY - 12 + i * 66);
      }

   }

   public static final void drawTrack(Graphics graphics, int level, int animFlag) {
      int offsetRight = 0;
      int offsetLeft = 0;
      int l;
      // Levels past 9 reuse row 9 of OFFSET_VALUES.
      if (level < 10) {
         l = level;
      } else {
         l = 9;
      }

      int i;
      // animFlag picks the column, and the shift is six times its value. animFlag 0 at level 2
      // gives 10 × 6 = 60, pulling both sides 60 pixels inward; animFlag 1 at level 0 gives 20 × 6
      // = 120, pushing both outward. From row 4 on, column 1 is 0, so animFlag 1 moves nothing.
      // Any other animFlag leaves both shifts at zero.
      if (animFlag == 0) {
         offsetLeft = OFFSET_VALUES[l][animFlag] * 6;
         offsetRight = -OFFSET_VALUES[l][animFlag] * 6;
      } else if (animFlag == 1) {
         offsetLeft = -OFFSET_VALUES[l][animFlag] * 6;
         offsetRight = OFFSET_VALUES[l][animFlag] * 6;
      }

      // Each side draws three copies 48 pixels apart as well as the frames drawFrame uses, so the
      // columns start at offsetX - 144 on the left and reach offsetX + 336 on the right.
      for(i = 0; i < 4; ++i) {
         MahjongGame.sprites[16].draw(graphics, 0, offsetX - 144 + offsetLeft, offsetY - 12 + i * 66);
         MahjongGame.sprites[16].draw(graphics, 0, offsetX - 96 + offsetLeft, offsetY - 12 + i * 66);
         MahjongGame.sprites[16].draw(graphics, 0, offsetX - 48 + offsetLeft, offsetY - 12 + i * 66);
         MahjongGame.sprites[16].draw(graphics, 1, offsetX - 48 + offsetLeft + 42, offsetY - 12 + i * 66);
      }

      for(i = 0; i < 4; ++i) {
         MahjongGame.sprites[16].draw(graphics, 0, offsetX + 240 + offsetRight, offsetY - 12 + i * 66);
         MahjongGame.sprites[16].draw(graphics, 2, offsetX + 240 + offsetRight, offsetY - 12 + i * 66);
         MahjongGame.sprites[16].draw(graphics, 0, offsetX + 288 + offsetRight, offsetY - 12 + i * 66);
         MahjongGame.sprites[16].draw(graphics, 0, offsetX + 336 + offsetRight, offsetY - 12 + i * 66);
      }

   }

   public static final void drawLanes(Graphics graphics, int type, int distance) {
      int lineCount = 0;
      int top = 0;
      int lineOffset = 0;
      // Draws in black, with the clip reset to the whole screen.
      setClipToScreen(graphics);
      setColor(graphics, 0);
      // The band grows with distance. A distance of 0 gives 12 lines from offsetY + 108 to 130, 1
      // gives 18 from 102 to 136, and anything above 1 gives 30 from 90 to 148. A negative
      // distance draws no lines.
      if (distance == 0) {
         lineCount = 12;
         top = 108;
      } else if (distance == 1) {
         lineCount = 18;
         top = 102;
      } else if (distance > 1) {
         lineCount = 30;
         top = 90;
      }

      for(int i = 0; i < lineCount; ++i) {
         // Each line runs from offsetX - 12 to offsetX + 252, exactly the gap between drawMask's
         // left and right bands.
         graphics.drawLine(offsetX - 12, offsetY + top + lineOffset, offsetX + 252, offsetY + top + lineOffset);
         lineOffset += 2;
      }

      // Only distances of 3 or more place a marker. Type 0 uses sprite 19 at offsetY + 102, and
      // type 1 uses sprite 18 at offsetY + 96, stepping 48 pixels right per distance from -144 at
      // 3 to 48 at 7.
      if (type == 0) {
         if (distance == 3) {
            MahjongGame.sprites[19].draw(graphics, 0, offsetX - 192, offsetY + 102);
         } else if (distance == 4) {
            MahjongGame.sprites[19].draw(graphics, 0, offsetX - 138, offsetY + 102);
         } else if (distance == 5) {
            MahjongGame.sprites[19].draw(graphics, 0, offsetX - 84, offsetY + 102);
         } else if (distance == 6) {
            MahjongGame.sprites[19].draw(graphics, 0, offsetX - 30, offsetY + 102);
         } else if (distance == 7) {
            MahjongGame.sprites[19].draw(graphics, 0, offsetX + 24, offsetY + 102);
         } else if (distance == 8) {
            MahjongGame.sprites[19].draw(graphics, 0, offsetX + 36, offsetY + 102);
         } else if (distance == 9) {
            MahjongGame.sprites[19].draw(graphics, 0, offsetX + 12, offsetY + 102);
         } else if (distance >= 10) {
            MahjongGame.sprites[19].draw(graphics, 0, offsetX + 24, offsetY + 102);
         }
      } else if (type == 1) {
         if (distance == 3) {
            MahjongGame.sprites[18].draw(graphics, 0, offsetX - 144, offsetY + 96);
         } else if (distance == 4) {
            MahjongGame.sprites[18].draw(graphics, 0, offsetX - 96, offsetY + 96);
         } else if (distance == 5) {
            MahjongGame.sprites[18].draw(graphics, 0, offsetX - 48, offsetY + 96);
         } else if (distance == 6) {
            MahjongGame.sprites[18].draw(graphics, 0, offsetX - 0, offsetY + 96);
         } else if (distance == 7) {
            MahjongGame.sprites[18].draw(graphics, 0, offsetX + 48, offsetY + 96);
         } else if (distance == 8) {
            MahjongGame.sprites[18].draw(graphics, 0, offsetX + 72, offsetY + 96);
         } else if (distance == 9) {
            MahjongGame.sprites[18].draw(graphics, 0, offsetX + 36, offsetY + 96);
         } else if (distance >= 10) {
            MahjongGame.sprites[18].draw(graphics, 0, offsetX + 48, offsetY + 96);
         }
      }

      // Leaves the colour at 16711680 for whatever draws next.
      setColor(graphics, 16711680);
   }

   // Animated strip along the top edge; the frame advances every five calls.
   public static final void drawWaves(Graphics graphics) {
      for(int i = 0; i < 22; ++i) {
         // Ten frames, 0 to 9, cycle every 50 calls. The 22 tiles, 12 pixels apart, span offsetX -
         // 12 to offsetX + 240.
         MahjongGame.sprites[23].draw(graphics, (int)(frameCount % 50L) / 5, offsetX - 12 + 12 * i, offsetY);
      }

      // The counter is shared, and each call advances it, so calling this more than once per frame
      // speeds up the animation.
      frameCount += 1L;
   }

   public static final void drawBoard(Graphics graphics) {
      // Later draws overlay earlier ones: the border columns and top row come first, then the
      // bottom row, the corners and the row of sprite 21.
      drawSideColumns(graphics);
      drawTopRow(graphics);
      for(int i = 0; i < 11; ++i) {
         // Eleven 24-pixel pieces from offsetX - 12 cover the bottom edge at offsetY + 216, and
         // sprite 20 is laid over the second piece.
         MahjongGame.sprites[12].draw(graphics, 0, offsetX - 12 + 24 * i, offsetY + 216);
      }

      MahjongGame.sprites[20].draw(graphics, 0, offsetX + 12, offsetY + 216);
      MahjongGame.sprites[22].draw(graphics, 0, offsetX - 12, offsetY - 12);
      MahjongGame.sprites[22].draw(graphics, 1, offsetX + 192, offsetY - 12);
      MahjongGame.sprites[21].draw(graphics, 0, offsetX + 36, offsetY + 30);
      // Frame 0 sits at offsetX + 36, four copies of frame 1 at 54, 90, 126 and 162, then frame 2
      // at 186.
      for(int i = 0; i <= 3; ++i) {
         MahjongGame.sprites[21].draw(graphics, 1, offsetX + 54 + 36 * i, offsetY + 30);
      }

      MahjongGame.sprites[21].draw(graphics, 2, offsetX + 186, offsetY + 30);
      MahjongGame.sprites[24].draw(graphics, 0, offsetX + 48, offsetY - 6);
   }

   public static final void drawSideColumns(Graphics graphics) {
      // Six segments 48 pixels apart run from offsetY - 12 to offsetY + 228, frame 0 on the left
      // at offsetX - 12 and frame 1 on the right at offsetX + 216.
      for(int i = 0; i <= 5; ++i) {
         MahjongGame.sprites[10].draw(graphics, 0, offsetX - 12, offsetY - 12 + 48 * i);
         MahjongGame.sprites[10].draw(graphics, 1, offsetX + 216, offsetY - 12 + 48 * i);
      }

   }

   public static final void drawTopRow(Graphics graphics) {
      // Six frame-2 segments 48 pixels apart run along the top edge at offsetY - 12.
      for(int i = 0; i <= 5; ++i) {
         MahjongGame.sprites[10].draw(graphics, 2, offsetX - 12 + 48 * i, offsetY - 12);
      }

   }

   public static final void drawMask(Graphics graphics) {
      setClipToScreen(graphics);
      setColor(graphics, 0);
      // Four black bands frame the play area: 60-pixel bands above and below, and 60-pixel columns
      // on each side from offsetY - 24. They hide what drawTrack and drawLanes draw past the
      // edges.
      graphics.fillRect(offsetX - 72, offsetY - 72, 360, 60);
      graphics.fillRect(offsetX - 60, offsetY + 252, 360, 60);
      graphics.fillRect(offsetX - 72, offsetY - 24, 60, 288);
      graphics.fillRect(offsetX + 252, offsetY - 24, 60, 288);
   }

   public static final void drawScene(Graphics graphics, int index, int state, boolean flag, int first, int second) {
      // Waves first, then the board over them, then the overlays for the state.
      drawWaves(graphics);
      drawBoard(graphics);
      // State 8 draws no pair. States 3, 4 and 15 draw sprite 28 frames 0 and 1, and state 20
      // draws frames 0 and 2. The inner test is true only for state 20.
      if (state != 8) {
         if (state != 15 && state != 4 && state != 3) {
            if (state != 9 && state != 13 && state != 14 && state == 20) {
               MahjongGame.sprites[28].draw(graphics, 0, offsetX + 48, offsetY + 210);
               MahjongGame.sprites[28].draw(graphics, 2, offsetX + 120, offsetY + 210);
            }
         } else {
            MahjongGame.sprites[28].draw(graphics, 0, offsetX + 48, offsetY + 210);
            MahjongGame.sprites[28].draw(graphics, 1, offsetX + 120, offsetY + 210);
         }
      }

      // States 3 and 4 also draw sprite 25, using the state number itself as the frame.
      if (state == 4 || state == 3) {
         MahjongGame.sprites[25].draw(graphics, state, offsetX + 72, offsetY);
      }

   }

   public static final void loadStage(int stage, LoadingBar loader) throws Exception {
      // Both sprite sets are emptied first, so each stage loads its full list again, including
      // sprites shared with the previous stage. Stages 1, 2 and 5 leave extraSprites empty.
      releaseSprite(-1);
      releaseGameSprite(-1);
      // An unknown stage number releases everything and loads nothing.
      switch (stage) {
         case 1:
            for (int i = 0; i < stage1Sprites.length; i++) {
               loadSprite(MahjongGame.sprites, stage1Sprites[i], GameData.spriteNames[stage1Sprites[i]], GameData.spriteFrames[stage1Sprites[i]], loader);
            }
            return;
         case 2:
            for (int i = 0; i < stage2Sprites.length; i++) {
               loadSprite(MahjongGame.sprites, stage2Sprites[i], GameData.spriteNames[stage2Sprites[i]], GameData.spriteFrames[stage2Sprites[i]], loader);
            }
            return;
         case 3:
            // Extras load before the main sprites.
            for (int i = 0; i < stage3Extras.length; i++) {
               loadSprite(extraSprites, stage3Extras[i], spriteNames[stage3Extras[i]], spriteFrames[stage3Extras[i]], loader);
            }
            for (int i = 0; i < stage3Sprites.length; i++) {
               loadSprite(MahjongGame.sprites, stage3Sprites[i], GameData.spriteNames[stage3Sprites[i]], GameData.spriteFrames[stage3Sprites[i]], loader);
            }
            return;
         case 4:
            for (int i = 0; i < stage4Extras.length; i++) {
               loadSprite(extraSprites, stage4Extras[i], spriteNames[stage4Extras[i]], spriteFrames[stage4Extras[i]], loader);
            }
            for (int i = 0; i < stage4Sprites.length; i++) {
               loadSprite(MahjongGame.sprites, stage4Sprites[i], GameData.spriteNames[stage4Sprites[i]], GameData.spriteFrames[stage4Sprites[i]], loader);
            }
            return;
         case 5:
            for (int i = 0; i < stage5Sprites.length; i++) {
               loadSprite(MahjongGame.sprites, stage5Sprites[i], GameData.spriteNames[stage5Sprites[i]], GameData.spriteFrames[stage5Sprites[i]], loader);
            }
            break;
         default:
            break;
      }
   }

   public static final void drawStageEffects(Graphics graphics, int value) {
      // The overlay shows at ticks 5 to 7 and 11 to 13, then on every call from 17 on, so it
      // blinks twice before it stays. Nothing here resets effectTick.
      if (effectTick == 5 || effectTick == 6 || effectTick == 7 || effectTick == 11 || effectTick == 12 || effectTick == 13 || effectTick > 16) {
         MahjongGame.sprites[18].draw(graphics, 2, offsetX + 144, offsetY + 186);
         MahjongGame.sprites[18].draw(graphics, 4, offsetX + 186, offsetY + 222);
         MahjongGame.drawNumber(graphics, value, 204, 216, 11);
      }

      effectTick++;
   }

   public final void onTick() {
      // Recentres on every tick, so the play area follows any change to screenWidth or
      // screenHeight.
      computeLayout();
   }

   public static final void computeLayout() {
      // Integer division rounds toward zero: a 176 by 208 screen gives offsetX = -32 and offsetY =
      // -16, so on a screen smaller than 240 the area's edges fall off screen.
      offsetX = (screenWidth - 240) / 2;
      offsetY = (screenHeight - 240) / 2;
   }
}
