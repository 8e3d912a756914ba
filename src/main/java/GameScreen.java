import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
   static int fadeAlpha;
   static int scrollX;
   static int cellHeight;
   static int tileWidth;
   static boolean isLocked;
   static boolean debugEnabled;
   static boolean musicOn;
   static boolean dirty2;
   static boolean inputLocked;
   static int gameSpeed;
   static int backColor;
   static int baseLevelSize;
   static byte fontIndex;
   static byte fontIndex2;
   static int[][] cellValues;
   static int[] levelCounts2;
   static int[][] tileTypes;
   static int[][] boardTiles;
   static int[][] boardMarks;
   static int bgIndex;
   static int cols;
   static int boardWidth;
   static int gridColumns;
   static int boardHeight;
   static int cursorX;
   static int cursorY;
   static int hintTimer;
   static int maxProgress;
   static int gameMode;
   public static boolean soundEnabled;
   public static boolean musicEnabled = true;
   public static boolean debugDraw;
   public static boolean running = true;
   public static boolean autoPlay;
   static boolean[][] visited;
   static final int[] ringColors;
   static final int[] ringSizes;
   static final int[] keyCodes;
   static final int[] keyMaps;
   static final int[] buttonCoords;
   static final int[] localeKeys;
   static final int[] logoPathSuffix;
   static final int[] cellSizes;
   static String levelPrefix;
   static int[][][] chainCells;
   static int[] pathLength;
   static int colorCount;
   static int pathCount;
   static int pageStart;
   static int currentState;
   private static int lastScore;
   private static int bestScore;
   static int spriteCount;
   static int frameCounter;
   static int[] cellStates;
   static int helpPage;
   static int bonusLimit;
   static int iconFrameMax;
   private static int spriteArrayLength;
   static int imageCount;
   static int attackSlot;
   static int distinctTileCount;
   static int hudHeight;
   static boolean bossMode;
   static int softFrameRows;
   static int levelStep;
   static int[] colorPalette;
   static int bannerX;
   static int bannerY;
   static int lineHeight;
   static int barHeight;
   static Image[] arrowImages;
   static int[][] levelPaths;
   static int lastDirection;
   static int[] availableStates;
   static boolean[] chainSolved;
   static boolean cooldownsIdle;
   static boolean isLastRoundWon;
   static boolean inBattle;
   static boolean cheatArmed;
   static boolean fieldsCleared;
   static boolean fadeOut;
   static boolean bannerShown;
   static boolean exitRequested;
   static boolean blockInput;
   static boolean aiTurn;
   static boolean animating;
   static boolean hasIcon;
   static boolean flagJ;
   static boolean flagK;
   static boolean hasBigFont;
   static boolean hasScrollbar;
   static boolean animating2;
   static boolean gameOver;
   static boolean layoutDone;
   static boolean hintShown;
   static boolean answered;
   static boolean busyFlag;
   static boolean hasSave;
   public static boolean fastMode;
   static boolean bonusActive;
   static boolean needsRepaint;
   public static boolean autoPlay2;
   static boolean changed;
   static boolean clearScreenFlag;
   static boolean boardDirty;
   static boolean dropPending;
   static boolean resetPending;
   static Image[] tileImages;
   static int[] pieceHeights;
   static int[] cellIndexBuf;
   static Image backgroundImage;
   static Image backBuffer;
   static int[] columnOffsets;
   static int[] pathPrev;
   static int queueTail;
   static int queueHead;
   static int blinkTimer;
   static int bodyFrameWidth;
   static Image backImage;
   static Image bodyScaled;
   static Image bodyShadowImage;
   static int flagBits;
   static int animStep;
   static int delayFrames;
   static int frameCount;
   static int bonusCount;
   static int stageTimer;
   static int startX;
   static int spreadTick;
   static int spreadDelay;
   static int spreadInterval;
   static int messageTimer;
   static int repeatCount;
   static int footerOffsetY;
   static int bannerSize;
   static int[] flashTimers;
   static int[] markerTimers;
   static int minSpreadLevel;
   private static int[][] altScriptSteps;
   static String[] helpLines;
   public static boolean busyScreen;
   static int textMaxWidth;
   static int recurseDepth;
   static int charGap;
   static int charHeight;
   static Image digitFont;
   static int charWidth;
   static int cursorPos;
   static int animFrame;
   static int animIndexA;
   static int altLevelRow;
   static int drawMode;
   static int[][] palette;
   static Image cornerImage;
   static int cursorFrameWidth;
   static int cursorFrameHeight;
   static int[] cornerOffsets;
   static int cornerSize;
   static int waveTick;
   static int waveInterval;
   static int centerX;
   static int centerY;
   static int padding;
   static boolean hasMusicSupport;
   static int waveStep;
   static boolean confirmed;
   static int fadeAlpha2;
   static int fadeTimer;
   static int fadeDirection;
   static int gridSpacing;
   static int[][] distGrid;
   static int epsilon;
   static TextFont[] fonts;
   static Font systemFont;
   Graphics graphicsBuffer;
   static boolean dirty;
   static int renderStep = 1;
   static boolean compactLayout;
   static int[][] cellGrid;
   private static int screenHeight;
   private static int centerY2;
   static int saveCount;
   static int depthLimit;
   static int displayedLevel;
   static int displayedMax;
   static long startTime;
   static long[][] timeRecords;
   static int columns;
   static int cellWidth;
   static int cellWidthLast;
   static int[] columnX;
   static int[] columnOffset;
   static int cooldownBlock;
   static int anchorY;
   static int itemSpacing;
   static Image iconImage;
   static int intHudCols;
   static int intHudRows;
   static int[] iconRegions;
   static int minRowHeight;
   static int intHudWidth;
   static Image[] charImages;
   static int[] headerWidths;
   static int[] iconWidths;
   static int clearSize;
   static int cellStep;
   static int cellStepFull;
   static Image barImage;
   static int barDrawWidth;
   static int barDrawHeight;
   static int[] clearBuffer;
   static int[] itemWidths;
   static int[] altValues;
   static int[] secondDigits;
   static int menuTick;
   static Image iconImage2;
   static int iconCols;
   static int iconRows;
   static int[] iconCoords;
   static int iconHeight;
   static int[] modeIndices;
   static String[] buttonLabels;
   static int hintSection;
   static int helpPad;
   static int bottomPadding;
   static int boxWidth;
   static int nextScreen;
   static int[] keyBuffer;
   static boolean keyHandled;
   static boolean keyReleasedFlag;
   int[] numericKeyCodes;
   public static int bgColor = 5;
   static int playerScoreA;
   static int playerScoreB;
   int[] encodedTag = new int[]{1818492928};
   static int headerHeight;
   static int lampsPerRow;
   static int lampSpacing;
   static int lampHeight;
   static int lampWidth;
   static int lampRowWidth;
   static int lampStartX;
   static int lampStartY;
   static int emptyTitle;
   static boolean dialogOpen;
   static int messageWidth;
   static Image messageIcon;
   static int itemCount;
   static int messageTick;
   static String dialogText;
   static long lastFrameTime;
   static int messageX;
   static int messageY;
   static int messageLeft;
   static boolean[][] boardFlags;
   static int[][] levelCounts;
   static int hudYOffset;
   static boolean reverseMenu;
   static int extraSpacing;
   static byte cheatState;
   static boolean[] cheatUnlocked;
   static boolean wrapLines;
   static int areaHeight;
   static int[] lineWidths;
   static int choiceIndex;
   static int choiceCount;
   static long lastKeyTime;
   static int lineTotal;
   static int overlayHeight;
   static boolean startAtZero;
   static int fontSelect;
   static String[] menuItems;
   static int[] lineHeights;
   static int totalHeight;
   static int scrollPos;
   static int scrollFrac;
   static int bottomFontHeight;
   static int scrollVelocity;
   static int areaX;
   static int areaHeightInner;
   static int menuRowCount;
   static int textX;
   static int textY;
   static int areaLeft;
   static int areaTop;
   static Image[] dialogImages;
   Image offscreenImage;
   static Image iconImage3;
   private static Image loadingImage;
   private static int loadingHeight;
   private static int loadingWidth;
   static int scrollMax;
   static int scrollMin;
   static int bottomPad;
   static int charWidth2;
   static int textOffset;
   static int topPad;
   int textLeft;
   int textTop;
   int textWidth;
   int textHeight;
   static Image logoImage;
   static Image[] buttonImages;
   static int buttonWidth;
   static int[] buttonPos;
   static int[] menuBandWidths;
   static int totalCells;
   static int[] animTimes;
   static int rowCount2;
   static int animCount;
   static int scoreCap;
   static int minScore;
   static int messageCount;
   static int messageLines;
   public static boolean cheatEnabled;
   static int hintLength;
   private static int[][] scriptSteps;
   static int dragOffset;
   static boolean isHidden;
   static int[][] costs;
   static int fileHandle;
   static int recordY;
   static int recordX;
   private Random random;
   static int fontSelect2;
   static int menuFontIndex;
   static Image backgroundImage2;
   static boolean needsClearFlag;
   static Image logoImage2;
   static Image bottomImage;
   static byte layoutMode;
   public static byte gameState;
   static int moveIndex;
   static int[][] pendingCells;
   static boolean dirtyFlag;
   static boolean transitionFlag;
   static boolean isFlinging;
   static int hitCount;
   static Image bannerImage;
   static int passScore;
   static int completionPercent;
   static Image[] frameImages;
   static int fixedLineHeight;
   static int m0FrameWidth;
   static int[][] cellMarks;
   static int[][] cellCounters;
   static Image highlightImage;
   static int intTopCols;
   static int intTopRows;
   static int[] intTopRects;
   static int[] optionCounts;
   static String[][] menuItems2;
   static int labelOffset;
   static int[] effectTimers;
   static boolean inMenu;
   String[] warningLines;
   Image bufferImage;
   int bufferMode;
   static Image[] iconFrames;
   static Image iconImage4;
   static int iconOffsetY;
   static int iconHeight2;
   static int iconWidth;
   static int iconClipH;
   static int iconX;
   static int iconY;
   static int iconWidth2;
   static int gridCols;
   static int gridRows;
   static int cellPadX;
   static int cellPadY;
   static int cellH;
   static int buttonWidth2;
   static int[][] cellXs;
   static int[][] cellYs;
   static int selectedState;
   static int topArea;
   static Image[] arrowImages2;
   static Image effectImage;
   static int iconFrame;
   static int frameHeight;
   static int frameWidth;
   static int[] groupSizes;
   static int bodyHeight;
   static int pageIndex;
   static int footerHeight;
   static int footerHeight2;
   static int dotWidth;
   static int dotY;
   static int gridTotalH;
   static int gridTotalW;
   static int gridX;
   static int gridY;
   static int headerHeight2;
   static int headerWidth;
   static int extraWidth;
   static int headerH;
   static int scrollDirection;
   static int scrollThreshold;
   static int scrollOffset;
   static boolean hasOnline;
   static int pendingAction;
   private static int lastScriptIndex;
   private static int scriptCursor;
   static long frameDelay = 13L;
   static int loopCounter;
   static int bottomHeight;
   static int angle;
   static int arrowX;
   static int arrowY;
   static int arrowStep;
   static int footerX;
   static int footerExtraY;
   static Image bgImage;
   static Image bgImageAlt;
   static int barHeight2;
   static int barPadY;
   static int barPadX;
   static int arrowSize;
   static int slideX;
   static int savedIndex;
   public static boolean connected;
   public static int menuSelection;
   static int hideState;
   static boolean reverseMode;
   static int angle2;
   static short[] cornerHeights;
   static short[] configValues;
   static short[] cornerOffsetX;
   static short[] cornerOffsetY;
   static Image[] spriteFrames;
   static byte[] sheetIds;
   static short[] cornerDrawX;
   static short[] cornerDrawY;
   static int iconIndexBase;
   static Image[] buttonImages2;
   static int hintOffset;
   static int hintHeight;
   static int colWidth;
   static int[] rowHeights;
   static long timeoutLength = 1000L;
   static long lastOpenTime;
   static int labelMinX;
   static int labelMaxWidth;
   static int endTag;
   boolean destroyed;
   public static String[][] strings;
   static String[][] listSections;
   static int[] sectionGaps;
   static boolean lightMode = true;
   static final int[] colors = new int[]{16777215, 5641057, 16777215};
   static Thread thread;
   static long elapsed;
   static int[] extraNames;
   static int currentLevelIdx;
   static int currentLevel;
   static int hintCount;
   static int[] levelScores;
   static int frameIndex;
   static int elapsedMs;
   static int scoreValue;
   static long lastFrameMs;
   static long lastDrawMs;
   static int skippedFrames;
   static long tickStart;
   static long tickEnd;
   private static long pauseStart;
   private static long waitNowTime;
   private static long waitStartTime;
   static long frameStart;
   static long frameEnd;
   static long loopStart;
   static int animFrame2;
   static int animTick;
   static int animInterval;
   static int cursorCol;
   static int cursorRow;
   int pressedKey;
   static boolean[] isRevealed;
   static Image[] blockImages;
   static Image[][] animFrames;
   static boolean cancelled;
   static int offsetX;
   static int offsetY;
   int id = -1;
   static int cellSize;
   static boolean shouldExit;
   static boolean moveBlocked;
   static boolean needsRedraw;
   static boolean sfxOn;
   public static boolean optionEnabled;
   static int[][] levelData;
   static boolean demoMode;
   static int viewBottom;
   static int scrollRow;
   static int levelRows;
   static int currentLevel2;
   static int currentCell;
   static int visibleRows;
   static int rowOffset;
   static int choiceSpacing;
   static int itemSpacing2;
   static String[] levelNameArray;
   static int columnsPerRow;
   static int itemWidth;
   static int halfWidth;
   static int levelX;
   static int boardArea;
   static int levelYStart;
   private static int screenWidth;
   private static int viewWidth;
   private static int viewHeight;
   static int dragStart;
   static int dragEnd;
   static int animTick2;
   static int energy;
   static int footerTop;
   static int currentTime;
   static int dragStartY;

   static {
      debugDraw = true;
      soundEnabled = true;
      autoPlay = false;
      padding = 10;
      autoPlay2 = true;
      changed = false;
      resetPending = false;
      hasOnline = false;
      hasMusicSupport = false;
      levelPrefix = null;
      inBattle = false;
      passScore = 300;
      messageCount = 100;
      recurseDepth = 5;
      hitCount = 0;
      nextScreen = 0;
      hideState = 0;
      isHidden = false;
      repeatCount = 0;
      boardDirty = false;
      clearScreenFlag = false;
      keyBuffer = new int[5];
      bossMode = false;
      needsClearFlag = false;
      inMenu = false;
      transitionFlag = false;
      isFlinging = false;
      dirtyFlag = false;
      helpPage = 4;
      bonusLimit = 3;
      minScore = 20;
      scoreCap = 99999;
      iconFrameMax = 7;
      animCount = 4;
      baseLevelSize = 5;
      // Sized from animCount, so animCount must be assigned before this line. cellStates is sized
      // the same way below.
      groupSizes = new int[animCount];
      animInterval = 3;
      waveInterval = 2;
      waveStep = -1;
      pageStart = 3;
      cornerSize = 7;
      palette = new int[][]{{8242615, 3563353}, {16726843, 7274496}, {16736214, 9568352}, {15650048, 12083201},
            {4381440, 940034}, {48366, 18548}, {10703103, 4653232}, {10461087, 2829099}, {15720357, 5063213},
            {327599, 30545}, {16747324, 8857856}};
      cursorFrameHeight = 2;
      cursorFrameWidth = 1;
      cellSize = 8;
      softFrameRows = 5;
      clearSize = 4;
      columns = 5;
      flashTimers = new int[2];
      // Sized from columns, so columns must be set first. Changing columns later does not resize
      // this array.
      markerTimers = new int[columns];
      pendingAction = -1;
      hasSave = true;
      spreadInterval = 2;
      dropPending = false;
      reverseMode = false;
      menuTick = 0;
      messageLines = 2;
      rowCount2 = 5;
      pathCount = 10;
      // Eleven packed RGB colors, starting with 0.
      colorPalette = new int[]{0, 7405564, 14949976, 15737635, 14388512, 15636811, 14667130, 16770685, 11354351, 7274389,
            2198015};
      imageCount = 5;
      iconIndexBase = 1;
      drawMode = 0;
      animFrame = 0;
      cellStates = new int[animCount];
      playerScoreA = -1;
      playerScoreB = -1;
      recordX = 0;
      recordY = 6;
      scriptSteps = new int[][]{{0, -1, 6, 0, 34, 6, 5, 12, 13, 7}, {0, 6, 5, 0, 8, 33, 9, 32, 4}, {0, 5, 1, 0, 4},
            {0, 16, 2, 0, 14, 44}, {3, 1, 0, 1}, {3, 6, 1, 1}, {3, 5, 2, 1}, {3, 2, 3, 1},
            {2, 11, 1, 1, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30}, {2, 2, 0, 1, 13, 14}, {3, 17, 17, 1},
            {3, 4, 40, 1}, {1, 7, 1}, {1, 8, 1}, {1, 16, 1}, {1, 33, 1}, {3, 18, 17, 1}, {0, 46, 2, 0, 34, 35},
            {3, 3, 19, 1}, {0, 3, 2, 0, 10, 16}, {1, 18, 1}, {2, 2, 0, 1, 17, 18}, {1, 16, 1},
            {0, 16, 2, 0, 22, 24}, {3, 1, 1, 1}, {3, 19, 23, 1}, {1, 35, 1}, {1, 39, 1}, {1, 40, 1}, {3, 15, 30, 1},
            {0, 15, 3, 0, 31, 39, 4}, {1, 15, 1}, {2, 3, 0, 1, 42, 42, 42}, {2, 2, 0, 1, 44, 45}, {1, 3, 1},
            {1, 49, 1}, {1, 48, 1}, {2, 2, 0, 1, 50, 51}, {1, 34, 1}, {1, 32, 1}, {0, 3, 0, 0}, {1, 4, 1},
            {1, 35, 1}, {1, 41, 1}, {3, 17, 0, 1}};
      altScriptSteps = new int[][]{{0, -1, 5, 0, 2, 22, 12, 15, 7, 9}, {2, 11, 1, 1, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20},
            {1, 0, 1}, {1, 8, 1}, {1, 8, 1}, {1, 8, 1}, {0, 6, 2, 0, 4, 10}, {3, 6, 6, 1}, {0, 7, 2, 0, 5, 10},
            {3, 7, 8, 1}, {3, 9, 0, 1}, {1, 21, 1}, {3, 22, 13, 1}, {0, 22, 4, 0, 1, 18, 20, 23}, {1, 23, 1},
            {1, 24, 1}, {1, 25, 1}, {2, 2, 0, 1, 26, 27}, {2, 2, 0, 1, 29, 30}, {1, 27, 1},
            {2, 3, 0, 1, 28, 28, 28}, {0, 5, 2, 0, 3, 10}, {3, 5, 21, 1}, {3, 1, 0, 1}};
      fastMode = false;
      intHudRows = 5;
      intHudCols = 1;
      intTopRows = 5;
      intTopCols = 1;
      iconRows = 1;
      iconCols = 3;
      modeIndices = new int[]{2, 4, 3};
      frameCounter = 5;
      gameSpeed = 16768768;
      backColor = 7461372;
      compactLayout = false;
      // attackSlot equals the number of scriptSteps rows, one past the last valid row index, so
      // scriptSteps must be built before this line.
      attackSlot = scriptSteps.length;
      hintSection = 13;
      extraNames = new int[]{1, 3, 5};
      // One score slot per entry of extraNames, so extraNames must be assigned first.
      levelScores = new int[extraNames.length];
      spriteArrayLength = 39;
      // Twelve empty paths. Each entry is a zero-length array rather than null.
      levelPaths = new int[][]{new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
            new int[0], new int[0], new int[0], new int[0]};
      lastScriptIndex = 42;
      fontIndex2 = 0;
      fontIndex = 0;
      // encoded resource names; the throwaway arrays are never read
      (new int[1])[0] = 796160768;
      ringSizes = new int[]{795042560};
      (new int[1])[0] = 794914304;
      (new int[1])[0] = 1836409088;
      (new int[1])[0] = 2003398144;
      ringColors = new int[]{1660944384};
      (new int[1])[0] = 1650917376;
      (new int[1])[0] = 795672576;
      keyCodes = new int[]{795046446, 1886283520};
      (new int[1])[0] = 795344896;
      (new int[1])[0] = 1751384064;
      int[] spareLogoPath = {795356784, 1852243968};
      cellSizes = new int[]{796161070, 1886283520};
      (new int[1])[0] = 1668638208;
      (new int[1])[0] = 1735327744;
      (new int[1])[0] = 1936486144;
      localeKeys = new int[]{1869766502};
      (new int[1])[0] = 1795162112;
      buttonCoords = new int[]{1869742080};
      (new int[1])[0] = 1986134016;
      int[] spareIconPath = {796143662, 1886283520};
      keyMaps = new int[]{795638272};
      logoPathSuffix = new int[]{779120231};
      (new int[1])[0] = 1912602624;
      (new int[1])[0] = 778727527;
      (new int[1])[0] = 778922340;
      (new int[1])[0] = 778136946;
      int[] spareMenuPath = {794914350, 1886283520};
      int[] spareSheetPath = {796225070, 1886283520};
      (new int[1])[0] = 1936684544;
      (new int[1])[0] = 1818588672;
      int[] spareTitle = {1852142687, 1818851937, 1919156224};
      (new int[1])[0] = 1852571648;
      levelStep = 10;
      extraSpacing = 256;
      iconWidth = 4;
      arrowStep = 4;
      // Computed through toFixed at class load. The value depends on that method and is not a
      // literal.
      epsilon = toFixed(1);
      charGap = -1;
      lineHeight = 11;
      bannerX = 9953532;
      bannerY = 16777215;
      barHeight = 4;
      columnsPerRow = 5;
   }

   public GameScreen() {
      this.pressedKey = -1;
      // destroyed starts as true.
      this.destroyed = true;
      this.bufferMode = -1;
      this.bufferImage = null;
      this.graphicsBuffer = null;
      this.random = new Random();
      // These are the MIDP key codes for 1 to 9, '*', '0' and '#', in keypad order.
      this.numericKeyCodes = new int[]{49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
      // The thread is only created here, and nothing in this constructor starts it.
      thread = new Thread(this);
      // Face 0, style 0 and size 8 are MIDP FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
      systemFont = Font.getFont(0, 0, 8);
   }

   private final void runSplash() {
      gameState = 3;
      preloadGroup(3, true);
      loadSoftPanel();
      loadM0Image();
      if (logoImage2 == null) {
         loadLogoImage(false);
      }

      fontSelect2 = fontIndex;
      String text = strings[0][0];
      // Wraps the first string to the screen width minus padding. With padding at 10 on a
      // 240-pixel screen, lines are at most 230 pixels wide.
      menuItems = GameUtil.resources.wrap(text, fonts[fontSelect2], screenWidth - padding, true);
      savedIndex = toFixed(barHeight2);
      clearFlags();
      nextScreen = 0;

      // The outer loop exits on its first pass, so this method returns as soon as gameState stops
      // being 3.
      while(true) {
         while(gameState == 3) {
            // An exception in one frame is dropped and the loop carries on with the next frame.
            try {
               decayBounce();
               tickFrame();
               // nextScreen is not cleared here, so the same code is handled again on every frame
               // until something else changes it. 35 is the MIDP code for '#', and 52, 53 and 54
               // are the digits 4, 5 and 6.
               switch(nextScreen) {
               case -7:
               case -4:
               case 35:
               case 54:
                  flashKey(nextScreen);
                  toggleAudioState(false);
                  break;
               case -6:
               case -5:
               case -3:
               case 52:
               case 53:
                  flashKey(nextScreen);
                  toggleAudioState(true);
               }

               Thread.sleep(50L);
            } catch (Exception e) {
            }
         }

         return;
      }
   }

   private final void drawLogo() {
      gameState = 15;

      try {
         Image image = GameUtil.loadImage(GameUtil.decodeString(keyMaps) + GameUtil.decodeString(logoPathSuffix));
         int maxWidth = screenWidth;
         // Only images wider than the screen are scaled, and the aspect ratio is kept. For
         // example, 480x320 on a 240-wide screen becomes 240x160.
         if (image.getWidth() > maxWidth) {
            image = GameUtil.scaleImage(image, 0, 0, image.getWidth(), image.getHeight(), maxWidth, image.getHeight() * maxWidth / image.getWidth(), 0, false, true);
         }

         loadingImage = image;
         loadingWidth = loadingImage.getWidth();
         loadingHeight = loadingImage.getHeight();
         // After scaling, the width already fits. The height may still exceed the screen, and only
         // the recorded size is clamped, not the image itself.
         loadingWidth = loadingWidth > screenWidth ? screenWidth : loadingWidth;
         loadingHeight = loadingHeight > screenHeight ? screenHeight : loadingHeight;
         // The fade in (10) and fade out (-10) wrap runIntro. The image is dropped before
         // saveState so it can be collected.
         this.fadeScreen(10);
         this.runIntro();
         this.fadeScreen(-10);
         loadingImage = null;
         this.saveState((byte)0);
      } catch (Exception e) {
         NET_Lizard.quit();
         exitRequested = true;
      }

   }

   private final void runMenuLoop() {
      bonusCount = 0;
      gameState = 8;
      bottomImage = null;
      preloadGroup(8, true);
      loadM0Image();
      menuFontIndex = fontIndex;
      // fastMode selects between two texts, index 12 or index 9 of the first string table.
      String text = strings[0][fastMode ? 12 : 9];
      menuItems = GameUtil.resources.wrap(text, fonts[menuFontIndex], screenWidth - padding, true);
      clearFlags();
      nextScreen = 0;

      while(gameState == 8) {
         // bonusCount counts frames spent in this state.
         ++bonusCount;
         tickFrame();
         switch(nextScreen) {
         case -7:
         case -6:
         case -5:
         case 35:
         case 53:
            // bonusCount is set to -1 and one more frame is ticked before leaving the state, so
            // the last frame drawn sees -1.
            bonusCount = -1;
            tickFrame();
            gameState = 0;
            nextScreen = 0;
         }

         try {
            Thread.sleep(50L);
         } catch (Exception e) {
         }
      }

   }

   /**
    * Turns the flat index in playerScoreA into a page and an offset within that page. For example,
    * with 6 items per page and a value of 14, the loop skips pages 0 and 1 and leaves pageIndex 2
    * and extraWidth 2.
    */
   private final void selectLevel() {
      int remaining = playerScoreA;
      int pageCount = groupSizes[animIndexA];
      int perPage = getIconWidth();
      // A negative index skips paging entirely, leaving pageIndex and extraWidth as they were.
      if (remaining >= 0) {
         for(int page = 0; page < pageCount; ++page) {
            // If the index reaches past the last page, no page matches and both fields keep their
            // previous values. The same holds when getIconWidth returns 0, because remaining is
            // never below 0.
            if (remaining < perPage) {
               pageIndex = page;
               extraWidth = remaining;
               break;
            }

            remaining -= perPage;
         }
      }

      this.runGameLoop();
      if (hintShown) {
         cheatEnabled = true;
         dirty = false;
         this.loadAssets();
      } else {
         animFrame = totalWidth();
         this.enterMode(0);
      }

   }

   private final void waitSecond() {
      gameState = 4;
      loadLogoImage(true);
      preloadGroup(4, true);
      this.fadeScreen(10);
      // If the logo failed to load, the screen is faded in but no wait happens.
      if (logoImage2 != null) {
         waitStartTime = System.currentTimeMillis();

         // Runs at least one frame. With 50 ms sleeps, an uninterrupted second is about 20 frames,
         // plus whatever time tickFrame takes.
         do {
            decayBounce();
            tickFrame();
            waitNowTime = System.currentTimeMillis();
            // Any frame with a nonzero bannerSize restarts the timer. The wait ends only after a
            // full second passes with bannerSize at 0.
            if (bannerSize != 0) {
               waitStartTime = waitNowTime;
            }

            try {
               Thread.sleep(50L);
            } catch (Exception e) {
            }
         } while(waitNowTime - waitStartTime < 1000L);

      }
   }

   /**
    * Once debugDraw becomes false it stays false here, so checkPointerSupport is no longer
    * consulted. fastMode always ends up equal to debugDraw.
    */
   private final void refreshFlag() {
      if (debugDraw) {
         debugDraw = checkPointerSupport();
      }

      fastMode = debugDraw;
   }

   /**
    * Stores one x/y pair at slot moveIndex of pendingCells. Any exception from the store, such as
    * a null table or a slot past the end, is swallowed.
    */
   private static void addRecord(int x, int y) {
      try {
         pendingCells[moveIndex][0] = x;
         pendingCells[moveIndex][1] = y;
      } catch (Exception e) {
      }

      // The index advances on every call, even when the store above threw. After n calls moveIndex
      // is n, whether or not n pairs were actually written.
      ++moveIndex;
   }

    // Breadth-first fill of the distance grid from the start cell, then walks back
    // from the target along lower distances, recording each cell.
    private static void findPath(int fromX, int fromY, int toX, int toY) {
        int nextDist = 0;
        moveIndex = 0;

        for (int i = 0; i < distGrid.length; i++) {
            for (int j = 0; j < distGrid[i].length; j++) {
                distGrid[i][j] = 255;
            }
        }

        // The queue is linear, not circular. Head and tail restart at zero for every search.
        int[] queue = new int[2];
        queueTail = 0;
        queueHead = 0;
        enqueue(fromX, fromY, 0);

        while (dequeue(queue)) {
            int x = queue[0];
            int y = queue[1];

            if (x == toX && y == toY) {
                break;
            }

            // Leaving a cell costs that cell's own weight. Neighbours of weight 0 act as walls and
            // are never queued.
            int cost = distGrid[y][x] + costs[y][x];

            if (y + 1 < costs.length && costs[y + 1][x] != 0) {
                enqueue(x, y + 1, cost);
            }
            if (y - 1 >= 0 && costs[y - 1][x] != 0) {
                enqueue(x, y - 1, cost);
            }
            if (x + 1 < costs[y].length && costs[y][x + 1] != 0) {
                enqueue(x + 1, y, cost);
            }
            if (x - 1 >= 0 && costs[y][x - 1] != 0) {
                enqueue(x - 1, y, cost);
            }
        }

        // An unreached target leaves no records, and pathStepCount stays 0.
        if (distGrid[toY][toX] == 255) {
            return;
        }

        int x = toX;
        int y = toY;
        int minDist = 255;
        addRecord(toX, toY);

        // The walk runs from target back to start, so records come out target first. Each test
        // below overrides the one before, so among neighbours under the last distance the order of
        // precedence is left, right, up, down.
        while (x != fromX || y != fromY) {
            if (y + 1 < distGrid.length && distGrid[y + 1][x] < minDist) {
                // toX and toY are reused from here on to hold the next cell of the walk.
                toX = x;
                toY = y + 1;
                nextDist = distGrid[y + 1][x];
            }
            if (y - 1 >= 0 && distGrid[y - 1][x] < minDist) {
                toX = x;
                toY = y - 1;
                nextDist = distGrid[y - 1][x];
            }
            if (x + 1 < distGrid[y].length && distGrid[y][x + 1] < minDist) {
                toX = x + 1;
                toY = y;
                nextDist = distGrid[y][x + 1];
            }
            if (x - 1 >= 0 && distGrid[y][x - 1] < minDist) {
                toX = x - 1;
                toY = y;
                nextDist = distGrid[y][x - 1];
            }

            addRecord(toX, toY);
            x = toX;
            y = toY;
            minDist = nextDist;
        }
    }

    private static boolean dequeue(int[] pos) {
        if (queueHead == queueTail) {
            return false;
        }
        pos[0] = columnOffsets[queueHead];
        pos[1] = pathPrev[queueHead];
        queueHead++;
        return true;
    }

    private static void enqueue(int x, int y, int dist) {
        // A cell is queued again only when a strictly shorter distance reaches it, so one cell may
        // pass through the queue several times. A total of 255 or more is never stored, which
        // keeps 255 free to mean unreached.
        if (distGrid[y][x] <= dist) {
            return;
        }
        distGrid[y][x] = dist;
        columnOffsets[queueTail] = x;
        pathPrev[queueTail] = y;
        queueTail++;
    }

    private void toggleAudioState(boolean enabled) {
        resetPending = true;
        tickFrame();
        resetPending = false;
        connected = enabled;
        // Switching on at zero volume restores the default, and switching off zeroes the volume.
        if (enabled) {
            if (menuSelection == 0) {
                menuSelection = SoundManager.defaultVolume;
            }
        } else {
            menuSelection = 0;
        }
        applyMode(menuSelection);
        gameState = 0;
    }

    private static int[] insertIntoPath(int[] steps, int stepToAdd, int[] obstacles) {
        boolean alreadyInPath = false;
        for (int i = 4; i < steps.length; i++) {
            if (steps[i] == stepToAdd) {
                alreadyInPath = true;
            }
        }

        if (alreadyInPath) {
            // A value already present returns the same array with its count unchanged.
            return steps;
        }

        // The entry goes after the last position holding any obstacle value. An obstacles[0] of -1
        // means none, so the entry goes first. For example, entries {7, 9} with obstacles {7} give
        // insertPos 5, which yields {7, x, 9} and raises the count at index 2 by one.
        int insertPos = 4;
        if (obstacles[0] != -1) {
            for (int i = 0; i < obstacles.length; i++) {
                for (int j = 4; j < steps.length; j++) {
                    if (steps[j] == obstacles[i] && insertPos < j + 1) {
                        insertPos = j + 1;
                    }
                }
            }
        }

        int[] newSteps = new int[steps.length + 1];
        System.arraycopy(steps, 0, newSteps, 0, insertPos);
        newSteps[2]++;
        // The byte cast wraps values outside -128..127, so 200 is stored as -56.
        newSteps[insertPos] = (byte) stepToAdd;
        System.arraycopy(steps, insertPos, newSteps, insertPos + 1, steps.length - insertPos);
        return newSteps;
    }

    private final void addPathStep(int pathId, int cellX, int cellY, int startFrom) {
        // Freeing the cell first keeps each cell on at most one path. This also cuts the path
        // being extended if it already passes through the cell.
        removeStepsAt(cellX, cellY);

        if (startFrom >= 0) {
            // A non-negative startFrom truncates the path to that length before appending. A
            // negative value just appends.
            pathLength[pathId] = startFrom;
        }

        int currLen = pathLength[pathId];
        chainCells[pathId][currLen][0] = cellX;
        chainCells[pathId][currLen][1] = cellY;
        chainCells[pathId][currLen][2] = cellX * tileWidth;
        chainCells[pathId][currLen][3] = cellY * cellHeight;
        pathLength[pathId]++;

        // Starting one step back redraws the previous cell so its joint with the new cell updates.
        // For the first step, the -1 is skipped.
        markDirtyFrom(pathId, currLen - 1);
    }

    private final boolean handleInput(boolean isNext, int keyCode) {
        boolean buttonPress = false;
        // The cursor is remembered in slot 3 of the current menu, whose item ids start at slot 4.
        levelData[currentLevel2][3] = currentCell;
        int item = levelData[currentLevel2][currentCell + 4];
        switch (levelData[item][0]) {
            case 2: {
                // For a cycling item, slot 1 holds the value count and slot 2 the current value. A
                // zero in slot 3 makes the item inert.
                if (levelData[item][3] == 0) {
                    break;
                }

                int oldVolume = menuSelection;
                // volume setting
                if (item == 8 && !demoMode || item == 1 && demoMode) {
                    if (isNext) {
                        if (levelData[item][2] < levelData[item][1] - 1) {
                            levelData[item][2]++;
                        }

                        menuSelection += 10;
                        if (menuSelection > 100) {
                            // Key code 53 is KEY_NUM5. Stepping past 100 with it wraps both the
                            // volume and the slider to 0, while other keys stop at 100.
                            if (keyCode == 53) {
                                menuSelection = 0;
                                levelData[item][2] = 0;
                            } else {
                                menuSelection = 100;
                            }
                        }
                    } else {
                        if (levelData[item][2] > 0) {
                            levelData[item][2]--;
                        }

                        menuSelection -= 10;
                        if (menuSelection < 0) {
                            menuSelection = 0;
                        }
                    }

                    applyMode(menuSelection);
                    // Only the crossings from silence and to silence touch playback. Other volume
                    // changes just reapply the level.
                    if (oldVolume == 0 && menuSelection > 0) {
                        connected = true;
                        if (SoundManager.player == null) {
                            reclaimMemory();
                        }

                        if (demoMode) {
                            checkPending();
                        } else {
                            playRandomTrack();
                        }
                    }

                    if (oldVolume != 0 && menuSelection == 0) {
                        connected = false;
                        stopMusic();
                    }

                    return true;
                }

                // pack selection
                if (!demoMode && item == attackSlot) {
                    if (isNext) {
                        levelData[item][2]++;
                        if (levelData[item][2] >= levelData[item][1]) {
                            levelData[item][2] = 0;
                        }
                    } else {
                        levelData[item][2]--;
                        if (levelData[item][2] < 0) {
                            levelData[item][2] = levelData[item][1] - 1;
                        }
                    }

                    altLevelRow = levelData[item][2];
                    return true;
                }

                // Other cycling items always move forward and wrap, whichever direction was
                // pressed.
                if (levelData[item][2] < levelData[item][1] - 1) {
                    levelData[item][2]++;
                } else {
                    levelData[item][2] = 0;
                }

                if (item == 9 && cheatEnabled || item == 18 && busyScreen) {
                    buttonPress = true;
                    if (levelData[item][2] == 0) {
                        optionEnabled = true;
                        closeSound();
                    } else {
                        optionEnabled = false;
                    }
                }

                if (item == 33 && cheatEnabled) {
                    buttonPress = true;
                    if (levelData[item][2] == 0) {
                        animating2 = false;
                    } else {
                        animating2 = true;
                    }
                }

                // A theme change reloads bands, pieces and grid only during a game. From the main
                // menu it is just stored.
                if (demoMode && item == 20 || !demoMode && item == 32) {
                    drawMode = levelData[item][2];
                    if (demoMode) {
                        reclaimMemory();
                        loadMenuBands(drawMode);
                        int pack = gameMode == 0 ? animIndexA : altLevelRow;
                        loadPieceImages(drawMode, pack, false);
                        resetGrid();
                    }
                }
                break;
            }
            default:
                break;
        }

        // This is true only for items 9, 18 and 33 while their option set is on. Volume and pack
        // return true earlier.
        return buttonPress;
    }

    // Key sequence '#', one of '2', '7', '8', '9', then '5' switches on a cheat.
    private static boolean checkCheatCode() {
        if (!cheatArmed) {
            return false;
        }
        cheatState = 0;

        for (int i = 0; i < keyBuffer.length; i++) {
            switch (i) {
                case 0:
                    if (keyBuffer[i] != 35) {
                        break;
                    }
                    cheatState = 1;
                    break;
                case 1:
                case 2:
                case 3:
                    // Only slot 1 can set the code; once it has, slots 2 and 3 are skipped. The
                    // buffer therefore reads '#', code digit, any, any, '5'.
                    if (cheatState != 1) {
                        break;
                    }
                    switch (keyBuffer[i]) {
                        case 50:
                            cheatState = 10;
                            break;
                        case 55:
                            cheatState = 11;
                            break;
                        case 56:
                            cheatState = 12;
                            break;
                        case 57:
                            cheatState = 13;
                            break;
                        default:
                            cheatState = 0;
                            break;
                    }
                    break;
                case 4:
                    if (cheatState < 10 || keyBuffer[i] != 53) {
                        break;
                    }
                    // States 10 to 13 map to cheats[0] to cheats[3].
                    cheatUnlocked[cheatState - 10] = true;
                    cheatState = 0;
                    System.out.println("cheat activate");
                    return true;
                default:
                    break;
            }
        }

        return false;
    }

    /**
     * This is true only when the owner grid gives every cell of the path to this id. An empty path
     * counts as claimed.
     */
    private static boolean isPathClaimed(int pathId) {
        int[][] path = chainCells[pathId];
        for (int i = 0; i < pathLength[pathId]; i++) {
            int x = path[i][0];
            int y = path[i][1];

            if (boardTiles[y][x] != pathId) {
                return false;
            }
        }

        return true;
    }

    private final void runTurnTick() {
        recurseDepth--;
        int pack = gameMode == 0 ? animIndexA : altLevelRow;

        // A zero means no record yet, so the first finish always sets time and moves. Lower values
        // replace older ones, while the rating keeps the highest.
        if (timeRecords[pack][animFrame] == 0L || timeRecords[pack][animFrame] > startTime) {
            timeRecords[pack][animFrame] = startTime;
        }

        if (cellCounters[pack][animFrame] == 0 || cellCounters[pack][animFrame] > displayedLevel) {
            cellCounters[pack][animFrame] = displayedLevel;
        }

        if (cellMarks[pack][animFrame] < depthLimit) {
            cellMarks[pack][animFrame] = depthLimit;
        }

        // Records are saved on every call, whether or not anything improved.
        GameUtil.saveRecords("NLFLOW2_rec");
        if (depthLimit <= cellMarks[pack][animFrame]) {
            return;
        }
        if (!autoPlay) {
            return;
        }
        if (countLeft() < minScore) {
            return;
        }
        if (recurseDepth > 0) {
            return;
        }

        recurseDepth = 5;
        inBattle = true;
        byte savedState = gameState;
        nextScreen = 0;
        NavKeys.selection = 0;
        clearFlags();
        showHelpText();
        if (answered) {
            loadBackground();

            do {
                exitToTitle();
            } while (NavKeys.state == 1);

            backgroundImage = null;
        }

        gameState = savedState;
        inBattle = false;
    }

    private final void removeStepsAt(int cellX, int cellY) {
        int step = 1;

        while (true) {
            // Path ids run from 1 to pathCount; index 0 is never scanned.
            if (step > pathCount) {
                return;
            }

            for (int i = 0; i < pathLength[step]; i++) {
                if (chainCells[step][i][0] == cellX && chainCells[step][i][1] == cellY) {
                    int length = pathLength[step];
                    int x0 = chainCells[step][0][0];
                    int y0 = chainCells[step][0][1];
                    int xEn = chainCells[step][length - 1][0];
                    int yEn = chainCells[step][length - 1][1];
                    // This fires only when a finished path is broken, meaning both ends sit on
                    // dots and are different cells.
                    if (tileTypes[y0][x0] > 0 && tileTypes[yEn][xEn] > 0 && (x0 != xEn || y0 != yEn)) {
                        handleEvent(0);
                    }

                    // Cutting at index i drops the found cell and everything after it. When at
                    // most the first cell would remain on a path other than the one being drawn,
                    // the whole path is cleared.
                    if (i <= 1 && step != cursorPos && cursorPos > 0) {
                        // Cells are marked dirty before the length is cut, because markDirtyFrom
                        // only reaches cells below the current length.
                        markDirtyFrom(step, 0);
                        pathLength[step] = 0;
                    } else {
                        markDirtyFrom(step, i - 1);
                        pathLength[step] = i;
                    }
                }
            }

            ++step;
        }
    }

    /**
     * Cells are marked from startFrom to the path's end. Negative indices are skipped, so -1 is
     * allowed.
     */
    private static void markDirtyFrom(int pathId, int startFrom) {

        int start = startFrom;
        while (true) {
            if (start >= pathLength[pathId]) {
                return;
            }

            if (start >= 0) {
                int cellX = chainCells[pathId][start][0];
                int cellY = chainCells[pathId][start][1];
                boolean[] row = visited[cellY];
                int cellIdx = cellX;
                row[cellIdx] = true;
            }

            ++start;
        }
    }

    // Clips the rectangle to both the screen and the given clip area.
    private static boolean setClipIfVisible(Graphics g, int x, int y, int w, int h, int clipX, int clipY, int clipW, int clipH) {
        // Rejection tests the screen bounds, while the clip area only trims. A false return leaves
        // the Graphics clip untouched.
        if (x >= screenWidth || y >= screenHeight || x + w < 0 || y + h < 0) {
            return false;
        }

        // For example, x = -5, w = 20 and clipX = 0 give x = 0, w = 15.
        if (x < clipX) {
            w -= clipX - x;
            x = clipX;
        }

        if (y < clipY) {
            h -= clipY - y;
            y = clipY;
        }

        if (x + w > clipX + clipW) {
            w = clipX + clipW - x;
        }

        if (y + h > clipY + clipH) {
            h = clipY + clipH - y;
        }

        if (w <= 0 || h <= 0) {
            return false;
        }

        g.setClip(x, y, w, h);
        return true;
    }

    private static void clampPage() {
        int pageSize = getIconWidth();
        // This is ceiling division: 25 levels at 12 per page gives 3 pages, so page is capped at
        // 2. An empty pack sets page to -1, and a page size of 0 throws ArithmeticException.
        int pages = animTimes[animIndexA] / pageSize;

        if (animTimes[animIndexA] % pageSize != 0) {
            pages++;
        }

        if (pageIndex >= pages) {
            pageIndex = pages - 1;
        }
    }

    private static void clampScroll() {
        int pageSize = getIconWidth();

        // This counts the items left from the start of the current page. With 25 levels, 12 per
        // page and page 2, one item is left, so pageItem is capped at 0.
        int remaining = animTimes[animIndexA];
        int pageIdx = 0;

        while (true) {
            if (pageIdx >= pageIndex) {
                if (extraWidth >= remaining) {
                    extraWidth = remaining - 1;
                }

                return;
            }

            remaining -= pageSize;
            ++pageIdx;
        }
    }

    private static boolean charsEqual(char a, char b, boolean ignoreCase) {
        if (a == b) {
            return true;
        }

        if (!ignoreCase) {
            return false;
        }

        if (a >= 65 && a <= 90 && b >= 97 && b <= 122) {
            if (a - 65 == b - 97) {
                return true;
            }
        }

        if (a >= 97 && a <= 122 && b >= 65 && b <= 90) {
            if (a - 97 == b - 65) {
                return true;
            }
        }

        // The Cyrillic ranges are U+0410–U+042F and U+0430–U+044F. Ё and ё lie outside them and
        // match only themselves.
        if (a >= 1040 && a <= 1071 && b >= 1072 && b <= 1103) {
            if (a - 1040 == b - 1072) {
                return true;
            }
        }

        if (a >= 1072 && a <= 1103 && b >= 1040 && b <= 1071) {
            if (a - 1072 == b - 1040) {
                return true;
            }
        }

        return false;
    }

    private static void loadTitleImage() {
        // Any failure, including running out of memory, is swallowed and titleImage keeps its
        // previous value. The grid is reset either way.
        try {
            try {
                backBuffer = GameUtil.createImage(cursorY, bgIndex);
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError oome) {
        }

        resetGrid();
    }

    private static void showMessage(int textIndex, int x, int y, int width, int height, String text) {
        // Without loaded text, nothing changes, including messageVisible.
        if (GameUtil.textData == null) {
            return;
        }

        emptyTitle = textIndex;
        messageTick = 0;
        itemCount = 0;
        dialogText = text;
        messageY = x;
        messageLeft = y;
        messageX = width;
        messageWidth = height;

        if (!bannerShown) {
            int spaceW = fonts[fontIndex].stringWidth("0");
            // Two widths of "0" are left on each side. A 6-pixel "0" on a 240-pixel screen gives
            // 216.
            messageX = screenWidth - (spaceW << 1) - (spaceW << 1);
        }

        // The y argument is always replaced, so the box sits flush on the bottom edge.
        messageLeft = screenHeight - messageWidth;
        dialogOpen = true;
        messageTick = 0;
    }

    private static int[] computeTileGrid(Image img, int cols, int rows) {
        if (img == null || cols < 1 || rows < 1) {
            return null;
        }

        int[] params = new int[4];
        // The result is {tileW, tileH, cols, rows}. Integer division drops leftover pixels, so
        // 100x40 split 3x2 gives 33x20.
        params[0] = img.getWidth() / cols;
        params[1] = img.getHeight() / rows;
        params[2] = cols;
        params[3] = rows;
        return params;
    }

    /**
     * The array is allocated lazily, so spriteIndex must be below spriteCount. Running out of
     * memory or getting a null image returns false.
     */
    private static boolean loadSprite(int spriteIndex) {
        if (spriteFrames == null) {
            spriteFrames = new Image[spriteArrayLength];
        }
        String prefix = GameUtil.decodeString(ringColors);
        try {
            spriteFrames[spriteIndex] = GameUtil.loadImage(new StringBuffer().append(prefix).append(spriteIndex).append(GameUtil.decodeString(logoPathSuffix)).toString());

            if (debugEnabled) {
                System.out.println(new StringBuffer().append("spr_f_").append(spriteIndex).toString());
            }
        } catch (OutOfMemoryError oome) {
            return false;
        }

        if (spriteFrames[spriteIndex] != null) {
            return true;
        }

        return false;
    }

    private static void preloadSprite(int spriteIndex) {
        if (spriteFrames == null) {
            spriteFrames = new Image[spriteArrayLength];
        }

        String prefix = GameUtil.decodeString(ringColors);
        // Only Exception is caught, so an OutOfMemoryError still propagates.
        try {
            spriteFrames[spriteIndex] = GameUtil.loadImage(new StringBuffer().append(prefix).append(spriteIndex).append(GameUtil.decodeString(logoPathSuffix)).toString());

            if (debugEnabled) {
                System.out.println(new StringBuffer().append("spr_n_").append(spriteIndex).toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only the last occurrence from index 4 on is removed. An absent value returns the same array.
     */
    private static int[] removeFromPath(int[] steps, int stepToRemove) {
        int removeIdx = -1;
        for (int i = 4; i < steps.length; i++) {
            if (steps[i] == stepToRemove) {
                removeIdx = i;
            }
        }

        if (removeIdx == -1) {
            return steps;
        }

        int[] newSteps = new int[steps.length - 1];
        System.arraycopy(steps, 0, newSteps, 0, removeIdx);
        newSteps[2]--;
        System.arraycopy(steps, removeIdx + 1, newSteps, removeIdx, newSteps.length - removeIdx);
        return newSteps;
    }

    private static void sleepUntil(long targetTime, long currentTime) {
        // It never sleeps when already late, and an interrupt just ends the wait early.
        if (currentTime < targetTime) {
            try {
                Thread.sleep(targetTime - currentTime);
            } catch (Exception e) {
            }
        }
    }

    private static void resetLevelState() {
        // Records are cleared only for levels within each pack's count, and nothing is saved here.
        for (int pack = 0; pack < animCount; pack++) {
            for (int level = 0; level < animTimes[pack]; level++) {
                cellMarks[pack][level] = 0;
                cellCounters[pack][level] = 0;
                timeRecords[pack][level] = 0L;
                boardFlags[pack][level] = false;
            }
            cellStates[pack] = 1;
        }

        for (int i = levelScores.length - 1; i >= 0; i--) {
            levelScores[i] = 0;
        }

        hintCount = 0;
        hitCount = 0;
        hasSave = true;
        reverseMode = false;
        menuTick = 0;
    }

    private static void releaseImages() {
        bgImageAlt = null;
        bgImage = null;
        backImage = null;
        charImages = null;
        buttonImages2 = null;
        bannerImage = null;
        blockImages = null;
        animFrames = null;
        iconImage = null;
        buttonImages = null;
        highlightImage = null;
        iconImage2 = null;
        arrowImages2 = null;
        barImage = null;
        cornerImage = null;
        bodyShadowImage = null;
    }

    private static void releaseText() {
        menuItems = null;
        cheatUnlocked = null;
    }

    private static void resetMessage() {
        dialogText = null;
        itemCount = 0;
        emptyTitle = 0;
        dialogOpen = true;
        messageIcon = null;
        dialogImages = null;
    }

    private static void releaseEffects() {
        arrowImages2 = null;
        effectImage = null;
        iconImage3 = null;
        digitFont = null;
    }

    private static void drawCornerPiece(Graphics g, int cellX, int cellY, int posX, int posY) {
        if (tileImages != null && colorCount != 0) {
            int cell = cellValues[cellY][cellX];
            if (tileImages[cell] != null) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                g.drawImage(tileImages[cell], posX, posY, 20);
            }
        }

        int[] found = findCellIndex(cellX, cellY);
        if (found != null) {
            int foundPathId = found[0];
            int foundStep = found[1];
            int typeV = getSegmentType(chainCells[foundPathId], foundStep, pathLength[foundPathId]);

            if (autoPlay2) {
                drawPanel(g, posX, posY, tileWidth, cellHeight, colorPalette[foundPathId], 0x80);
            }

            drawPattern(g, foundPathId, typeV, posX, posY);
        }

        // The flag is cleared after both layers are drawn. Empty cells are redrawn too, so a
        // removed segment disappears.
        visited[cellY][cellX] = false;
    }

    private static void drawMenu(Graphics g) {
        drawBox(g, 0, 0, screenWidth, screenHeight, 0x2BB6E7);

        int font = fontSelect2;
        int itemH = fonts[font].getHeight();
        int lineCount = menuItems.length;
        int spacing;
        // Height starts at half a line and adds a line and a half per entry. For example, itemH 16
        // with 3 lines gives 8 + 3 * 24 = 80.
        int boxH = spacing = itemH >> 1;
        int maxWidth = 0;

        for (int i = 0; i < lineCount; i++) {
            boxH += itemH + spacing;
            int nWidth = fonts[font].stringWidth(menuItems[i]);
            if (maxWidth < nWidth) {
                maxWidth = nWidth;
            }
        }

        int boxW;
        // Width is at least seven eighths of the screen and at most the screen, so 210 to 240 on a
        // 240-pixel screen.
        if ((boxW = maxWidth + (padding << 1)) < screenWidth - (screenWidth >> 3)) {
            boxW = screenWidth - (screenWidth >> 3);
        }

        if (boxW > screenWidth) {
            boxW = screenWidth;
        }

        // The shift binds looser than the minus, giving (screenHeight - boxH) / 2. The frame spans
        // twice boxH centred on the text, so on a 320-pixel screen with boxH 80 it starts at 80
        // with height 160.
        int boxY = screenHeight - boxH >> 1;
        drawPanel(g, screenWidth - boxW >> 1, boxY - (boxH >> 1), boxW, boxH + boxH);

        int textY = boxY + (spacing + (itemH >> 1));
        for (int i = 0; i < lineCount; i++) {
            fonts[font].drawString(g, menuItems[i], screenWidth >> 1, textY, 3);
            textY += spacing + itemH;
        }

        drawBottomBar(g, 0, 1);
    }

    /**
     * Draws an arrow pointing in the given direction, either from the arrow
     * images or as a stack of shrinking lines.
     */
    private static void drawArrow(Graphics graphics, int direction, int x, int y, int color, int shadeColor, boolean bounce, int size)
    {
        // Ticks 9 to 15 of every 16 nudge the arrow 2 pixels further in its own direction.
        if (bounce && (flagBits & 0xf) > 8)
        {
            switch (direction)
            {
                case 0:
                    y -= 2;
                    break;
                case 1:
                    y += 2;
                    break;
                case 2:
                    x -= 2;
                    break;
                case 3:
                    x += 2;
                    break;
                default:
                    break;
            }
        }
        // arrowOffset is a one-shot shift. The first up arrow spends it when it is negative, the
        // first down arrow when it is positive. It is then cleared, so later arrows are not moved.
        if (lastDirection != 0 && (lastDirection < 0 && direction == 0 || lastDirection > 0 && direction == 1))
        {
            y += lastDirection;
            lastDirection = 0;
        }
        if (arrowImages != null)
        {
            // The anchors put the given point at the arrow's base. Up arrows hang above it, down
            // arrows below it, left arrows to its left and right arrows to its right.
            switch (direction)
            {
                case 0:
                    if (arrowImages[0] != null)
                    {
                        graphics.drawImage(arrowImages[0], x, y, 33);
                        return;
                    }
                    break;
                case 1:
                    if (arrowImages[1] != null)
                    {
                        graphics.drawImage(arrowImages[1], x, y, 17);
                        return;
                    }
                    break;
                case 2:
                    if (arrowImages[2] != null)
                    {
                        graphics.drawImage(arrowImages[2], x, y, 10);
                        return;
                    }
                    break;
                case 3:
                    if (arrowImages[3] != null)
                    {
                        graphics.drawImage(arrowImages[3], x, y, 6);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        // In the fallback shape each line is 2 pixels shorter and 1 pixel further out. Size 7
        // gives widths 7, 5, 3, 1 at offsets 0, 1, 2, 3.
        for (int width = size; width > 0; width -= 2)
        {
            switch (direction)
            {
                case 0:
                    x2 = -(x1 = -(width >> 1));
                    y1 = y2 = -(size - width >> 1);
                    break;
                case 1:
                    x2 = -(x1 = -(width >> 1));
                    y1 = y2 = size - width >> 1;
                    break;
                case 2:
                    x1 = x2 = -(size - width >> 1);
                    y2 = -(y1 = -(width >> 1));
                    break;
                case 3:
                    x1 = x2 = size - width >> 1;
                    y2 = -(y1 = -(width >> 1));
                    break;
                default:
                    break;
            }
            graphics.setColor(color);
            graphics.drawLine(x + x1, y + y1, x + x2, y + y2);
            // Every line after the base gets a shade line inset by one pixel at each end. A line
            // that already starts at 0 is the tip, and reaching it ends the method.
            if (width != size)
            {
                switch (direction)
                {
                    case 0:
                    case 1:
                        if (x1 == 0)
                        {
                            return;
                        }
                        x1++;
                        x2--;
                        break;
                    case 2:
                    case 3:
                        if (y1 == 0)
                        {
                            return;
                        }
                        y1++;
                        y2--;
                        break;
                    default:
                        break;
                }
                graphics.setColor(shadeColor);
                graphics.drawLine(x + x1, y + y1, x + x2, y + y2);
            }
        }
    }

    private static void drawDefaultArrow(Graphics graphics, int direction, int x, int y, boolean bounce)
    {
        drawArrow(graphics, direction, x, y, bannerX, bannerY, bounce, lineHeight);
    }

    /** Draws an up or down triangle, from an image when one is loaded. */
    private static void drawTriangle(Graphics graphics, int direction, int x, int y, int color, boolean bounce)
    {
        if (bounce && (flagBits & 0xf) > 8)
        {
            switch (direction)
            {
                case 0:
                    y -= 2;
                    break;
                case 1:
                    y += 2;
                    break;
                case 2:
                    x -= 2;
                    break;
                case 3:
                    x += 2;
                    break;
                default:
                    break;
            }
        }
        if (lastDirection != 0 && (lastDirection < 0 && direction == 0 || lastDirection > 0 && direction == 1))
        {
            y += lastDirection;
            lastDirection = 0;
        }
        int size = barHeight;
        int left = x - (size >> 1);
        int top = y;
        int width = size;
        // The image anchors are bottom-left for up and top-left for down, so the image's left edge
        // sits at x - size / 2.
        if (iconFrames != null && direction < iconFrames.length && iconFrames[direction] != null)
        {
            int anchor = 0;
            switch (direction)
            {
                case 0:
                    anchor = 36;
                    break;
                case 1:
                    anchor = 20;
                    break;
                default:
                    break;
            }
            graphics.drawImage(iconFrames[direction], left, top, anchor);
            return;
        }
        // Rows run away from y, one pixel each. The first two rows are full width, then each
        // narrows by 2: size 5 gives 5, 5, 3, 1 and a last row of -1, which fillRect does not
        // draw. Other directions never move top, so their rows overlap.
        for (int row = 0; row < size; row++)
        {
            graphics.setColor(color);
            graphics.fillRect(left, top, width, 1);
            switch (direction)
            {
                case 0:
                    top--;
                    break;
                case 1:
                    top++;
                    break;
                default:
                    break;
            }
            if (row > 0)
            {
                width -= 2;
                left++;
            }
        }
    }

    static void drawBackground(Graphics graphics)
    {
        graphics.setColor(9817855);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Without a background image only the solid fill is drawn; the footer is drawn only
        // together with the background.
        if (backgroundImage == null)
        {
            return;
        }
        graphics.drawImage(backgroundImage, 0, 0, 20);
        if (logoImage != null)
        {
            graphics.drawImage(logoImage, viewWidth, screenHeight, 33);
        }
    }

    /** Draws the row of stars and returns the given offset plus the star height. */
    private static int drawStars(Graphics graphics, int y, int offset)
    {
        if (buttonImages2 == null)
        {
            // Returns 0 here, not the offset, so callers get no height when there are no star
            // images.
            return 0;
        }
        int count = bonusLimit;
        // The first star sits one spacing left of centre, so three stars end up centred on the
        // screen.
        int starX = viewWidth - colWidth;
        int starY = y + (hintHeight >> 1);
        int earned;
        if (gameMode == 0)
        {
            earned = computeSlack(animIndexA, animFrame, true);
        }
        else
        {
            earned = getRating();
        }
        for (int index = 0; index < count; index++)
        {
            int frame = index < earned ? iconIndexBase : 0;
            // A star marked lost shows as empty even when it was earned.
            if (effectTimers[index] > 0)
            {
                frame = 0;
            }
            int shift = index == 1 ? hintOffset : 0;
            if (buttonImages2[frame] != null)
            {
                graphics.drawImage(buttonImages2[frame], starX, starY + shift, 3);
            }
            starX += colWidth;
        }
        return hintHeight + offset;
    }

    private static void drawObject(Graphics graphics, int[] object)
    {
        int frame = object[4];
        int facing = object[5];
        int scroll = scrollX;
        // In landscape the scroll is held between 0 and boardY.
        if (compactLayout)
        {
            if (scroll > maxProgress)
            {
                scroll = maxProgress;
            }
            if (scroll < 0)
            {
                scroll = 0;
            }
        }
        // object[2] and object[3] are the cell's pixel offsets within the board; the sprite is
        // centred on that cell.
        int centerX = hintTimer + object[2] + (tileWidth >> 1);
        int centerY = maxProgress - scroll + object[3] + (cellHeight >> 1);
        int lift = object[8];
        // Objects are drawn without lift while a transition runs.
        if (blockInput && fadeDirection > 0)
        {
            lift = 0;
        }
        // Frame 0 means the object is not drawn at all, not even its shadow.
        if (frame == 0)
        {
            return;
        }
        // Without a mirrored sheet, left-facing objects are drawn facing right.
        if (facing < 0 && bodyScaled == null)
        {
            facing = 1;
        }
        int clipLeft = centerX - (bodyFrameWidth >> 1);
        int clipTop = centerY - (blinkTimer >> 1) - lift;
        int clipWidth = bodyFrameWidth;
        int clipHeight = blinkTimer;
        int imageX = clipLeft;
        int imageY = clipTop;
        // The flipped sheet holds the frames in reverse order
        if (facing < 0)
        {
            // With spriteFrameCount 4, frame 1 becomes 4 and frame 4 becomes 1, so one index works
            // on either sheet.
            frame = pathCount + 1 - frame;
        }
        // Each frame sits one spriteWidth further right in the sheet. Frame 3 shifts the sheet
        // left by 2 * spriteWidth, and the clip below shows only that frame.
        for (int index = 1; index < frame; index++)
        {
            imageX -= bodyFrameWidth;
        }
        if (bodyShadowImage != null)
        {
            graphics.drawImage(bodyShadowImage, centerX, centerY + (blinkTimer >> 1), 33);
        }
        graphics.setClip(clipLeft, clipTop, clipWidth, clipHeight);
        if (facing < 0)
        {
            graphics.drawImage(bodyScaled, imageX, imageY, 20);
        }
        else
        {
            graphics.drawImage(backImage, imageX, imageY, 20);
        }
        // This restores the full-screen clip, not the clip that was set before.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawObjects(Graphics graphics)
    {
        for (int index = 0; index < spriteCount; index++)
        {
            drawObject(graphics, cellGrid[index]);
        }
    }

    /** Draws digits, ':' and '/' with the bitmap digit font, or with the current font if none is loaded. */
    private static void drawDigits(Graphics graphics, String text, int x, int y, int anchor)
    {
        if (text == null)
        {
            return;
        }
        if (digitFont == null)
        {
            fonts[fontIndex2].drawString(graphics, text, x, y, anchor);
            return;
        }
        // The clip is saved because every glyph narrows it to one cell.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int length = text.length();
        int width = measureText(text, false);
        int height = charHeight;
        // The anchor bits follow the Graphics constants: 1 centres horizontally, 8 right-aligns, 2
        // centres vertically, 0x20 bottom-aligns. Without them x and y are the top-left.
        if ((anchor & 1) > 0)
        {
            x -= width >> 1;
        }
        if ((anchor & 8) > 0)
        {
            x -= width;
        }
        if ((anchor & 2) > 0)
        {
            y -= height >> 1;
        }
        if ((anchor & 0x20) > 0)
        {
            y -= height;
        }
        for (int index = 0; index < length; index++)
        {
            char ch = text.charAt(index);
            int glyph;
            if (ch == ':')
            {
                glyph = 10;
            }
            else if (ch == '/')
            {
                glyph = 11;
            }
            else
            {
                // Digits map to glyphs 0 to 9 counted from '0', ':' to 10 and '/' to 11. Text
                // should hold only these characters: one below '0' gives a negative index, adds no
                // offset and shows glyph 0.
                glyph = ch - 48;
            }
            int glyphOffset = 0;
            // Glyph 11 with digitWidth 6 gives an offset of 66. The strip is drawn that far left
            // and clipped to one glyph cell.
            for (int step = 0; step < glyph; step++)
            {
                glyphOffset += charWidth;
            }
            graphics.setClip(x, y, charWidth, charHeight);
            graphics.drawImage(digitFont, x - glyphOffset, y, 20);
            x += charWidth + charGap;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** Draws the four corner marks of the selection cursor around a cell. */
    private static void drawSelectionCorners(Graphics graphics, int x, int y)
    {
        if (!bannerShown)
        {
            return;
        }
        // The corners are hidden under overlays, game over and pause.
        if (!gameOver && !bonusActive && !busyFlag)
        {
            if (cornerImage != null)
            {
                // Image frame 1 marks a grabbed cursor; the image is centred on x, y.
                drawTiledImage(graphics, cornerImage, cornerOffsets, fieldsCleared ? 1 : 0, x, y, 3);
                return;
            }
            int offset = 0;
            // An idle cursor's corners sit cornerOffset further out; a grabbed cursor's corners
            // hug the cell.
            if (!fieldsCleared)
            {
                offset = animStep;
            }
            int colorIndex = cursorPos;
            graphics.setColor(palette[colorIndex][0]);
            int topLeftX = x - offset - (tileWidth >> 1);
            int topLeftY = y - offset - (cellHeight >> 1);
            // Each corner is a triangle that shrinks one pixel per row, filled in the first colour
            // and edged in the second.
            for (int row = 0; row < cornerSize; row++)
            {
                graphics.fillRect(topLeftX, topLeftY + row, cornerSize - row, 1);
            }
            graphics.setColor(palette[colorIndex][1]);
            graphics.fillRect(topLeftX - 1, topLeftY, 1, cornerSize);
            graphics.fillRect(topLeftX, topLeftY - 1, cornerSize, 1);
            graphics.drawLine(topLeftX + cornerSize, topLeftY, topLeftX, topLeftY + cornerSize);
            graphics.setColor(palette[colorIndex][0]);
            int topRightX = x + tileWidth - cornerSize + offset;
            int topRightY = y - offset;
            for (int row = 0; row < cornerSize; row++)
            {
                graphics.fillRect(topRightX + row, topRightY + row, cornerSize - row, 1);
            }
            graphics.setColor(palette[colorIndex][1]);
            graphics.fillRect(topRightX + cornerSize, topRightY, 1, cornerSize);
            graphics.fillRect(topRightX, topRightY - 1, cornerSize, 1);
            graphics.drawLine(topRightX - 1, topRightY, topRightX + cornerSize - 1, topRightY + cornerSize);
            graphics.setColor(palette[colorIndex][0]);
            int bottomLeftX = x - offset;
            int bottomLeftY = y + cellHeight + offset - 1;
            for (int row = 0; row < cornerSize; row++)
            {
                graphics.fillRect(bottomLeftX, bottomLeftY - row, cornerSize - row, 1);
            }
            graphics.setColor(palette[colorIndex][1]);
            graphics.fillRect(bottomLeftX - 1, bottomLeftY - cornerSize + 1, 1, cornerSize);
            graphics.fillRect(bottomLeftX, bottomLeftY + 1, cornerSize, 1);
            graphics.drawLine(bottomLeftX + cornerSize, bottomLeftY, bottomLeftX, bottomLeftY - cornerSize);
            graphics.setColor(palette[colorIndex][0]);
            int bottomRightX = x + tileWidth - cornerSize + offset;
            int bottomRightY = y + cellHeight + offset - 1;
            for (int row = 0; row < cornerSize; row++)
            {
                graphics.fillRect(bottomRightX + row, bottomRightY - row, cornerSize - row, 1);
            }
            graphics.setColor(palette[colorIndex][1]);
            graphics.fillRect(bottomRightX + cornerSize, bottomRightY - cornerSize + 1, 1, cornerSize);
            graphics.fillRect(bottomRightX, bottomRightY + 1, cornerSize, 1);
            graphics.drawLine(bottomRightX - 1, bottomRightY, bottomRightX + cornerSize - 1, bottomRightY - cornerSize);
        }
    }

    private static void drawCursor(Graphics graphics)
    {
        if (!blockInput && !gameOver && stageTimer <= 0)
        {
            // Blink the cursor while the blink timer runs
            if (!fastMode && delayFrames > 0 && (delayFrames & cellSize) > cellSize >> 1)
            {
                // Touch screens never blink. With blinkPeriod 15, timer values whose low four bits
                // are 8 to 15 hide the cursor.
                return;
            }
            // The position is boardX + cursorCol * cellWidth, built by repeated addition. Column 3
            // of 20-pixel cells sits 60 pixels in.
            int x = hintTimer;
            int y = maxProgress;
            for (int column = 0; column < centerX; column++)
            {
                x += tileWidth;
            }
            for (int row = 0; row < centerY; row++)
            {
                y += cellHeight;
            }
            drawSelectionCorners(graphics, x + (tileWidth >> 1), y + (cellHeight >> 1));
        }
    }

    /** Shows a message screen and holds it for a while. */
    private final void showWaitMessage()
    {
        byte previousState = gameState;
        // State 13 is set only for this repaint, so the message screen gets drawn. The previous
        // state is back before the pause.
        gameState = 13;
        // textWidth stays changed after the call.
        menuRowCount = screenWidth - (padding << 2);
        setText(strings[1][53], false);
        tickFrame();
        gameState = previousState;
        try
        {
            // This blocks the calling thread for 2.5 s; an interrupt just ends the wait early.
            Thread.sleep(2500L);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Draws a horizontal bar centred on the given point, tiling the image
     * across the width, or filling it with the colour if there is no image.
     */
    static int drawTiledBar(Graphics graphics, Image image, int color, int tileWidth, int tileHeight, int centerX, int centerY, int width, int height)
    {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if (image != null)
        {
            // An image sets the height; the height argument only matters for the colour fill.
            height = image.getHeight();
        }
        // Odd widths lose a pixel: width 31 spans centerX - 15 to centerX + 15.
        int left = centerX - (width >> 1);
        int right = centerX + (width >> 1);
        int top = centerY - (height >> 1);
        int bottom = centerY + (height >> 1);
        if (image != null)
        {
            setClipIfVisible(graphics, left, top, tileWidth, tileHeight, clipX, clipY, clipWidth, clipHeight);
            // The image is a strip of three tileWidth pieces: left cap, middle, right cap. Each
            // piece is shown by shifting the strip and clipping to one tile.
            graphics.drawImage(image, left, top, 20);
            int innerLeft = left + tileWidth;
            int innerRight = right - tileWidth;
            setClipIfVisible(graphics, innerRight, top, tileWidth, tileHeight, clipX, clipY, clipWidth, clipHeight);
            graphics.drawImage(image, innerRight - (tileWidth << 1), top, 20);
            // Middle tiles fill the space between the caps, and the last one is clipped to what
            // remains. With 50 pixels and 16-pixel tiles the widths are 16, 16, 16, 2. Below two
            // tiles of width the loop does not run and the caps overlap.
            for (int tileX = innerLeft; tileX < innerRight; tileX += tileWidth)
            {
                setClipIfVisible(graphics, tileX, top, innerRight - tileX < tileWidth ? innerRight - tileX : tileWidth, tileHeight, clipX, clipY, clipWidth, clipHeight);
                graphics.drawImage(image, tileX - tileWidth, top, 20);
            }
        }
        else
        {
            graphics.setColor(color);
            graphics.fillRect(left, top, right - left, bottom - top);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        return width;
    }

    private static void drawFade(Graphics graphics)
    {
        if (blockInput || gameOver || stageTimer > 0)
        {
            if (fadeAlpha2 == 0)
            {
                return;
            }
            int color = colors[drawMode];
            int width = screenWidth;
            int height = screenHeight;
            // Without alpha support, or at alpha 255, any nonzero fade covers the screen with
            // solid colour.
            if (autoPlay2 && fadeAlpha2 < 255)
            {
                drawPanel(graphics, 0, 0, width, height, color, fadeAlpha2);
                return;
            }
            graphics.setColor(color);
            graphics.fillRect(0, 0, width, height);
        }
    }

    private static void drawGame(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(colors[drawMode]);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawFrame(graphics);
        if (fadeOut)
        {
            if (backBuffer != null)
            {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(backBuffer, hintTimer, maxProgress, 20);
            }
            else
            {
                drawPaths(graphics, hintTimer, maxProgress);
            }
        }
        drawCursor(graphics);
        // The fade covers the board and cursor but is drawn before objects, effects, buttons,
        // overlays and the legend, so those stay visible above it.
        drawFade(graphics);
        drawObjects(graphics);
        drawItems(graphics);
        drawButtons(graphics);
        drawSettingsPanel(graphics);
        drawLegend(graphics);
    }

    /** Draws the button bar and checks it for pointer presses. */
    private static void drawButtons(Graphics graphics)
    {
        int count = columns;
        int width = 0;
        int height = 0;
        int x;
        int y;
        // Landscape puts a column at the right edge, stacked downwards. Portrait puts a row at
        // buttonBarY, stepping right.
        if (compactLayout)
        {
            width = arrowSize;
            x = screenWidth - width;
            y = 0;
        }
        else
        {
            height = barHeight2;
            x = 0;
            y = anchorY + shiftRight8(energy);
        }
        for (int index = 0; index < count; index++)
        {
            if (compactLayout)
            {
                // The middle button, index count >> 1 (2 of 5), gets centerButtonSize.
                height = index == count >> 1 ? cellWidthLast : cellWidth;
            }
            else
            {
                width = index == count >> 1 ? cellWidthLast : cellWidth;
            }
            // The slide shift moves buttons across the bar: along x in landscape, along y in
            // portrait. The hit test ignores it.
            int shift = shiftRight8(columnX[index] - columnOffset[index]);
            int frame = 0;
            if (markerTimers[index] > 0)
            {
                frame = 1;
                // A pressed button uses frame 1 unless images are loaded without a pressed frame.
                if (charImages != null && charImages[1] == null)
                {
                    frame = 0;
                }
            }
            // Taps are taken only in state 2 with no popup, lock or transition. The hit test runs
            // while painting, so taps register only when the bar is painted.
            if (gameState == 2 && !animating && !busyFlag && !gameOver && !flagK && !bonusActive && !busyScreen && !blockInput && stageTimer == 0)
            {
                int hitY = y;
                // A button that hangs below the screen is tested at the bottom edge so it stays
                // tappable.
                if (y > screenHeight - height)
                {
                    hitY = screenHeight - height;
                }
                if (compactLayout && gameMode == 1 && index == 4)
                {
                    hitY = screenHeight - height;
                }
                // In mode 1, buttons 1 to 3 ignore taps. Button 4 queues key -7 and any other
                // button queues -6.
                if (isDragTap(x, hitY, width, height) && (gameMode != 1 || index < 1 || index > 3))
                {
                    pendingAction = index;
                    nextScreen = index == 4 ? -7 : -6;
                    shouldExit = true;
                }
            }
            boolean visible = true;
            if (gameOver || busyScreen || animating)
            {
                visible = false;
            }
            if (gameState == 12 && (flagK || flagJ || busyFlag))
            {
                visible = false;
            }
            if (visible)
            {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                int shiftX = 0;
                int shiftY = 0;
                if (compactLayout)
                {
                    shiftX = shift;
                }
                else
                {
                    shiftY = shift;
                }
                // Without touch, or outside mode 0, only button 0's softkeys (in portrait only)
                // and button 4 are drawn. A touch screen in mode 0 draws every button.
                if (!fastMode || gameMode != 0)
                {
                    switch (index)
                    {
                        case 0:
                            if (!compactLayout)
                            {
                                drawBottomBar(graphics, 0, -1);
                            }
                            break;
                        case 4:
                            drawSpriteIcon(graphics, frame, index, x + (width >> 1) + shiftX, y + (height >> 1) + shiftY, 3);
                            break;
                        default:
                            break;
                    }
                }
                else
                {
                    drawSpriteIcon(graphics, frame, index, x + (width >> 1) + shiftX, y + (height >> 1) + shiftY, 3);
                }
            }
            if (compactLayout)
            {
                y += height;
            }
            else
            {
                x += width;
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /** Draws the popup that explains the icons; a tap anywhere closes it. */
    private static void drawLegend(Graphics graphics)
    {
        if (!animating)
        {
            return;
        }
        byte font = fontIndex2;
        int fontHeight = fonts[font].getHeight();
        int lineHeight = fontHeight;
        if (fontHeight < minRowHeight)
        {
            lineHeight = minRowHeight;
        }
        int border = padding;
        int boxWidth = screenWidth;
        if (compactLayout)
        {
            // In landscape the box is the screen height plus half the extra width: 320 by 240
            // gives 280.
            boxWidth = screenHeight + (screenWidth - screenHeight >> 1);
        }
        int gap = lineHeight >> 1;
        // Five rows with half-line gaps between them. With lineHeight 16 and border 4 the box is
        // 24 * 5 - 8 + 8 = 120 pixels high.
        int boxHeight = (lineHeight + gap) * 5 - gap + (border << 1);
        int boxTop = centerY2 - (boxHeight >> 1) + footerExtraY;
        int boxLeft = screenWidth - boxWidth >> 1;
        int textX = boxLeft + border + intHudWidth + footerX;
        drawPanel(graphics, boxLeft + footerX, boxTop, boxWidth, boxHeight);
        int lineY = boxTop + (border + (lineHeight >> 1));
        String separator = " - ";
        int separatorWidth = fonts[font].stringWidth(separator);
        int descriptionX = textX + separatorWidth;
        int descriptionWidth = boxWidth - border - textX - separatorWidth + footerX;
        for (int item = 0; item < 5; item++)
        {
            if (item < 4)
            {
                // Rows 0 to 3 use icon frames and row 4 uses item image 6. Icons end at textX and
                // the separator starts there.
                drawTiledImage(graphics, highlightImage, intTopRects, item, textX, lineY, 10);
            }
            else if (arrowImages2[6] != null)
            {
                graphics.drawImage(arrowImages2[6], textX, lineY, 10);
            }
            fonts[font].drawString(graphics, separator, textX, lineY, 6);
            GameUtil.drawText(graphics, fonts[font], strings[20][item], descriptionX, lineY - (lineHeight >> 1), descriptionWidth, lineHeight, true, descriptionX, lineY, 6);
            lineY += lineHeight + gap;
        }
        if (isDragTap(0, 0, screenWidth, screenHeight))
        {
            // The tap is queued as key code 53, the Canvas.KEY_NUM5 code.
            nextScreen = 53;
            shouldExit = true;
        }
        drawBottomBar(graphics, 0, -1);
    }

    /**
     * Draws icons with their stat labels. They are stacked when compactLayout is set, otherwise
     * placed side by side over a bar.
     */
    private static void drawItems(Graphics g) {
        byte fontIndex = fontIndex2;
        int originClipX = labelMaxWidth;
        int originClipY = labelMinX;

        int startX = 0;
        int startY = 0;

        if (compactLayout) {
            startX = labelMaxWidth >> 1;
        } else {
            startY = labelMinX >> 1;
        }
        if (!compactLayout) {
            int gridCenterY = startY;
            startY -= gridSpacing >> 1;
            drawBar(g, viewWidth, gridCenterY, screenWidth, labelMinX);
        }
        int digitWidth = fonts[fontIndex].stringWidth("0");
        // Icon and text are separated by a quarter digit width, e.g. 2 pixels for an 8-pixel
        // digit.
        int space = digitWidth >> 2;

        // Mode 1 shows only the items listed in modeIndices, and other modes show clearSize items
        // in order.
        int iconCount;
        if (gameMode == 1) {
            iconCount = modeIndices.length;
        } else {
            iconCount = clearSize;
        }

        int margin = digitWidth;

        for (int i = 0; i < iconCount; i++) {
            int actualIndex;
            if (compactLayout) {
                // The item at iconCount >> 1 (index 2 for both 4 and 5 items) gets cellStepFull
                // instead of cellStep.
                originClipY = i == iconCount >> 1 ? cellStepFull : cellStep;
            } else {
                originClipX = i == iconCount >> 1 ? cellStepFull : cellStep;
            }
            if (gameMode == 1) {
                actualIndex = modeIndices[i];
            } else {
                actualIndex = i;
            }
            // Positions still advance when iconImage is null; nothing is drawn.
            if (iconImage != null) {
                String label = formatStat(actualIndex, false);
                int textW = fonts[fontIndex].stringWidth(label);

                if (compactLayout) {
                    int block = minRowHeight + space + fonts[fontIndex].getHeight();
                    int centerX = startX - shiftRight8(clearBuffer[i]);
                    // Shift binds looser than minus, so this is (originClipY - block) >> 1. That
                    // centres the icon-plus-text block in its slot.
                    int drawY = startY + (originClipY - block >> 1);
                    int pad = minRowHeight >> 2;

                    drawPanel(g, centerX - (originClipX >> 1), drawY - pad, originClipX, block + (pad << 1));
                    drawTiledImage(g, iconImage, iconRegions, actualIndex, centerX, drawY, 17);
                    int textY = drawY + (minRowHeight + space);
                    fonts[fontIndex].drawString(g, label, centerX, textY, 17);
                } else {
                    int centerX;
                    if (gameMode != 0) {
                        // Outside mode 0, each item gets an equal slot, with the icon and text
                        // centred in it.
                        int gap = originClipX - (intHudWidth + space + textW);
                        centerX = startX + (gap >> 1);
                    } else {
                        // In mode 0, items are packed by their own widths. One digit width goes
                        // before the first item and an extra half digit width before the last.
                        if (i == 0) {
                            startX += margin;
                        }
                        if (i == iconCount - 1) {
                            startX += margin >> 1;
                        }
                        centerX = startX;
                    }
                    int drawY = startY - shiftRight8(clearBuffer[i]);
                    drawTiledImage(g, iconImage, iconRegions, actualIndex, centerX, drawY, 6);
                    int textX = centerX + (intHudWidth + space);
                    int textY = startY - shiftRight8(clearBuffer[i]);
                    fonts[fontIndex].drawString(g, label, textX, textY, 6);
                }
            }
            if (compactLayout) {
                startY += originClipY;
            } else if (gameMode != 0) {
                startX += originClipX;
            } else {
                startX += itemWidths[i] + itemSpacing;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static int drawBar(Graphics g, int x, int y, int w, int h) {
        return drawTiledBar(g, barImage, backColor,
                barDrawHeight, barDrawWidth, x, y, w, h);
    }

    /**
     * Draws buttonLabels[1] from the left edge, [0] centred and [2] ending at the right edge, with
     * a one-digit margin on each side. A growing messageTimer pushes both side labels outward.
     */
    private static void drawLabelRow(Graphics g, int fontIndex, int midY) {
        int h = fonts[fontIndex].stringWidth("0");

        // left
        int cx = viewWidth;
        fonts[fontIndex].drawString(g, buttonLabels[0], cx, midY, 3);

        // right
        cx = (screenWidth - h) + shiftRight8(messageTimer);
        fonts[fontIndex].drawString(g, buttonLabels[2], cx, midY, 10);

        int selectionCount = h - shiftRight8(messageTimer);
        switch (gameMode) {
        case 0:
            if (arrowImages2[6] != null) {
                g.drawImage(arrowImages2[6], selectionCount, midY, 6);
                selectionCount += arrowImages2[6].getWidth();
            }
            fonts[fontIndex].drawString(g, buttonLabels[1], selectionCount, midY, 6);
            break;
        case 1:
            // In mode 1, the left label shows only when animFrame2 is 0 or busyScreen is set.
            // Other modes besides 0 draw none.
            if (animFrame2 == 0 || busyScreen) {
                fonts[fontIndex].drawString(g, buttonLabels[1], selectionCount, midY, 6);
            } else {
                return;
            }
            break;
        default:
            break;
        }
    }

    private static void drawMessages(Graphics g, int y) {
        if (helpLines == null) {
            return;
        }
        byte fontIndex = fontIndex2;
        int h = fonts[fontIndex].getHeight();
        int gap = fonts[fontIndex].lineSpacing;

        int x = (screenWidth - boxWidth) >> 1;

        drawPanel(g, x, y, boxWidth, bottomPadding);

        // total height of all lines
        int statDivider = -gap;
        // Starting at -gap gives n lines with n-1 gaps, so 3 lines of height 12 with gap 2 total
        // 40.
        for (int i = 0; i < helpLines.length; i++) {
            statDivider += h + gap;
        }

        // vertically centre the lines inside the panel
        int textY = y + (bottomPadding >> 1) - (statDivider >> 1) + (h >> 1);
        // Lines are drawn centred on textY, hence the added h >> 1. With y 100, bottomPadding 60
        // and 40 pixels of text, the first line centres at 116.
        for (int i = 0; i < helpLines.length; i++) {
            fonts[fontIndex].drawString(g, helpLines[i], viewWidth, textY, 3);
            textY += h + gap;
        }
    }

    private static void drawPaths(Graphics g, int x, int y) {
        drawTiles(g, x, y);

        int w = tileWidth;
        int h = cellHeight;

        // Path slots start at 1, matching colorPalette, and paths of fewer than two cells are
        // skipped. Entries [2] and [3] of each cell are its pixel offset in the board.
        for (int i = 1; i <= pathCount; i++) {
            int[][] path = chainCells[i];
            if (pathLength[i] <= 1) {
                continue;
            }
            for (int j = 0; j < pathLength[i]; j++) {
                int px = x + path[j][2];
                int py = y + path[j][3];
                int lastDir = getSegmentType(
                        chainCells[i], j, pathLength[i]);
                if (autoPlay2) {
                    drawPanel(g, px, py, w, h, colorPalette[i], 128);
                }
                drawPattern(g, i, lastDir, px, py);
            }
        }
    }

    private static void drawTiles(Graphics g, int x, int y) {
        if (tileImages == null) {
            return;
        }
        if (colorCount == 0) {
            return;
        }
        int rowY = y;
        // The outer index steps by cellHeight, so cellValues is read as [row][column], with
        // boardWidth rows. Each value must index tileImages, and null entries leave the cell
        // empty.
        for (int i = 0; i < boardWidth; i++, rowY += cellHeight) {
            int colX = x;
            for (int j = 0; j < boardHeight; j++, colX += tileWidth) {
                int tileValue = cellValues[i][j];
                if (tileImages[tileValue] == null) {
                    continue;
                }
                g.drawImage(tileImages[tileValue], colX, rowY, 20);
            }
        }
    }

    /**
     * buttonImages[0] is pinned to the top, [1] to the bottom, and [2] is repeated down the space
     * between them.
     */
    private static void drawFrame(Graphics g) {
        if (buttonImages == null) {
            return;
        }
        int y = 0;
        int rgb = 0;
        int height = screenHeight;
        g.setClip(0, 0, screenWidth, screenHeight);

        // top and bottom pieces
        int i = 0;
        while (i < 2) {
            if (buttonImages[i] != null) {
                int pY = i == 0 ? 0 : screenHeight;
                int anchor = i == 0 ? 17 : 33;
                g.drawImage(buttonImages[i], viewWidth, pY, anchor);
                if (i == 0) {
                    rgb += buttonImages[i].getHeight();
                }
                height -= buttonImages[i].getHeight();
            }
            i++;
        }

        // middle piece repeated over the remaining height
        if (buttonImages[i] != null) {
            // rgb holds the top piece's height, and this clip keeps the repeated piece off both
            // ends.
            g.setClip(0, rgb, screenWidth, height);
            final int imageHeight = buttonImages[i].getHeight();
            for (y = rgb; y < rgb + height; y += imageHeight) {
                g.drawImage(buttonImages[i], viewWidth, y, 17);
            }
        }
    }

    /**
     * Draws one cell of a sprite sheet at an anchored position. Returns at once when the image or
     * the crop data is null.
     */
    private static void drawTiledImage(Graphics g, Image image, int[] cropInfo, int index,
            int x, int y, int anchor) {
        if (image == null || cropInfo == null) {
            return;
        }
        int prevClipX = g.getClipX();
        int prevClipY = g.getClipY();
        int prevClipWidth = g.getClipWidth();
        int prevClipHeight = g.getClipHeight();

        // cropInfo holds the cell width, cell height, columns per row and row count of the sheet.
        // Frames are numbered row by row, so with 4 columns, frame 6 sits at (2*width, 1*height).
        int width = cropInfo[0];
        int height = cropInfo[1];
        int wCount = cropInfo[2];
        int hCount = cropInfo[3];

        // The anchor bits follow Graphics: RIGHT (8) and HCENTER (1) shift x, and BOTTOM (32) and
        // VCENTER (2) shift y. From here on the code works from the cell's top-left corner.
        if ((anchor & 8) > 0) {
            x -= width;
        }
        if ((anchor & 1) > 0) {
            x -= width >> 1;
        }
        if ((anchor & 32) > 0) {
            y -= height;
        }
        if ((anchor & 2) > 0) {
            y -= height >> 1;
        }

        // locate the cell of the requested frame in the sheet
        int offsetX = 0;
        int offsetY = 0;
        int count = 0;
        boolean isReach = false;
        for (int i = 0; i < hCount; i++) {
            for (int j = 0; j < wCount; j++) {
                if (count >= index) {
                    isReach = true;
                    break;
                }
                offsetX += width;
                count++;
            }
            if (isReach) {
                break;
            }
            offsetX = 0;
            offsetY += height;
        }

        if (setClipIfVisible(
                g, x, y, width, height,
                prevClipX, prevClipY, prevClipWidth, prevClipHeight)) {
            // The whole sheet is shifted so the chosen cell lands on (x, y), and the clip set
            // above hides every other cell.
            g.drawImage(image, x - offsetX, y - offsetY, 20);
        }

        g.setClip(prevClipX, prevClipY, prevClipWidth, prevClipHeight);
    }

    private static void drawFooter(Graphics g) {
        if (busyScreen || backgroundImage2 == null) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);

        int X = viewWidth + footerX;
        int Y = 0;
        // The image is centred on the bottom bar's midline. Without a bar height, its bottom edge
        // sits on the screen's bottom edge.
        if (barHeight2 > 0) {
            Y = screenHeight - (barHeight2 >> 1);
        } else {
            Y = screenHeight - (backgroundImage2.getHeight() >> 1);
        }
        Y += shiftRight8(footerOffsetY) + footerExtraY;
        g.drawImage(backgroundImage2, X, Y, 3);
    }

    /**
     * Leaves the clip set to the box.
     */
    private static void drawBox(Graphics g, int x, int y, int w, int h, int color) {
        g.setClip(x, y, w, h);
        g.setColor(color);
        g.fillRect(x, y, w, h);
        if (logoImage2 != null) {
            g.drawImage(logoImage2, 0, 0, 20);
        }
        drawBottomImage(g, viewWidth, centerY2, 3);
    }

    private static void drawBottomImage(Graphics g, int ax, int ay, int anchor) {
        if (bottomImage == null) {
            return;
        }
        g.drawImage(bottomImage, ax, ay - shiftRight8(bannerSize), anchor);
    }

    // Panel built from corner, edge and fill pieces of the banner sheet
    static void drawPanel(Graphics g, int x, int y, int w, int h) {
        // Without the banner sheet, the panel is drawn as white at alpha 192 over the same
        // rectangle.
        if (bannerImage == null) {
            drawPanel(g, x, y, w, h, 0xffffff, 192);
            return;
        }
        int prevClipX = g.getClipX();
        int prevClipY = g.getClipY();
        int prevClipWidth = g.getClipWidth();
        int prevClipHeight = g.getClipHeight();

        // Sprite ids as placed below: 29, 31, 34 and 36 are the corners, 30 and 35 the top and
        // bottom edges, and 32 and 33 the left and right edges.
        int tX1 = 0;
        int tY1 = 0;

        // corners
        if (setClipIfVisible(g, x, y, w >> 1, h >> 1, prevClipX, prevClipY,
                prevClipWidth, prevClipHeight)) {
            // Each corner is clipped to its own quadrant, so corners never overlap on a small
            // panel. Odd sizes split as w >> 1 plus the rest, e.g. 15 gives 7 and 8.
            drawCornerSprite(g, 29, x, y);
        }
        if (setClipIfVisible(g, x + (w >> 1), y, w - (w >> 1), h >> 1, prevClipX, prevClipY,
                prevClipWidth, prevClipHeight)) {
            drawCornerSprite(g, 31, x + w - configValues[31], y);
        }
        if (setClipIfVisible(g, x, y + (h >> 1), w >> 1, h - (h >> 1), prevClipX, prevClipY,
                prevClipWidth, prevClipHeight)) {
            drawCornerSprite(g, 34, x, (y + h) - cornerHeights[34]);
        }
        if (setClipIfVisible(g, x + (w >> 1), y + (h >> 1), w - (w >> 1), h - (h >> 1), prevClipX, prevClipY,
                prevClipWidth, prevClipHeight)) {
            drawCornerSprite(g, 36, (x + w) - configValues[36], (y + h) - cornerHeights[36]);
        }

        // top and bottom edges
        int tW = w - configValues[29] - configValues[31];
        // Edges are tiled from the end of the left corner every configValues[30] pixels, and the
        // clip cuts off the last tile. Edges and fill are skipped when the corners already cover
        // the width.
        if (tW > 0) {
            tX1 = x + configValues[29];
            if (setClipIfVisible(g, tX1, y, tW, h >> 1, prevClipX, prevClipY,
                    prevClipWidth, prevClipHeight)) {
                int edgeX;
                for (edgeX = tX1; edgeX < tX1 + tW; edgeX += configValues[30]) {
                    drawCornerSprite(g, 30, edgeX, y);
                }
                drawCornerSprite(g, 30, edgeX, y);
            }
            if (setClipIfVisible(g, tX1, y + (h >> 1), tW, h - (h >> 1), prevClipX, prevClipY,
                    prevClipWidth, prevClipHeight)) {
                int edgeX;
                for (edgeX = tX1; edgeX < tX1 + tW; edgeX += configValues[30]) {
                    drawCornerSprite(g, 35, edgeX, (y + h) - cornerHeights[36]);
                }
                drawCornerSprite(g, 35, edgeX, (y + h) - cornerHeights[36]);
            }
        }

        // left and right edges
        int tH = h - cornerHeights[29] - cornerHeights[35];
        // The vertical edges repeat every cornerHeights[32] pixels between the top and bottom
        // corners.
        if (tH > 0) {
            tY1 = y + cornerHeights[29];
            if (setClipIfVisible(g, x, tY1, w >> 1, tH, prevClipX, prevClipY,
                    prevClipWidth, prevClipHeight)) {
                int edgeY;
                for (edgeY = tY1; edgeY < tY1 + tH; edgeY += cornerHeights[32]) {
                    drawCornerSprite(g, 32, x, edgeY);
                }
                drawCornerSprite(g, 32, x, edgeY);
            }
            if (setClipIfVisible(g, x + (w >> 1), tY1, w - (w >> 1), tH, prevClipX, prevClipY,
                    prevClipWidth, prevClipHeight)) {
                int edgeY;
                for (edgeY = tY1; edgeY < tY1 + tH; edgeY += cornerHeights[32]) {
                    drawCornerSprite(g, 33, (x + w) - configValues[34], edgeY);
                }
                drawCornerSprite(g, 33, (x + w) - configValues[34], edgeY);
            }
        }

        // inner fill
        if (tW > 0 && tH > 0 && setClipIfVisible(
                g, tX1, tY1, tW, tH,
                prevClipX, prevClipY, prevClipWidth, prevClipHeight)) {
            g.setColor(backColor);
            g.fillRect(tX1, tY1, tW, tH);
        }

        g.setClip(prevClipX, prevClipY, prevClipWidth, prevClipHeight);
    }

    /**
     * Draws sprite number corner from bannerImage. configValues and cornerHeights give its width
     * and height, and cornerOffsetX/Y give its place in the sheet. Sprite 0 draws nothing.
     */
    private static void drawCornerSprite(Graphics g, int corner, int x, int y) {
        if (corner == 0) {
            return;
        }
        if (bannerImage == null) {
            return;
        }
        int prevClipX = g.getClipX();
        int prevClipY = g.getClipY();
        int prevClipWidth = g.getClipWidth();
        int prevClipHeight = g.getClipHeight();

        int drawX = x + cornerDrawX[corner];
        int drawY = y - cornerDrawY[corner];
        int w = configValues[corner];
        int h = cornerHeights[corner];
        x = drawX;
        y = drawY;
        // Sprites wholly off the screen are dropped before any clip work.
        if (drawX >= screenWidth || drawY >= screenHeight) {
            return;
        }
        if ((drawX + w < 0) || (drawY + h < 0)) {
            return;
        }
        // The sprite's rectangle is cut down to the caller's clip, so it never paints outside it.
        // When nothing is left, only the clip restore runs.
        if (x < prevClipX) {
            w -= prevClipX - x;
            x = prevClipX;
        }
        if (y < prevClipY) {
            h -= prevClipY - y;
            y = prevClipY;
        }
        if (x + w > prevClipX + prevClipWidth) {
            w = (prevClipX + prevClipWidth) - x;
        }
        if (y + h > prevClipY + prevClipHeight) {
            h = (prevClipY + prevClipHeight) - y;
        }
        if (w > 0 && h > 0) {
            g.setClip(x, y, w, h);
            g.drawImage(bannerImage, drawX - cornerOffsetX[corner],
                    drawY - cornerOffsetY[corner], 20);
        }

        g.setClip(prevClipX, prevClipY, prevClipWidth, prevClipHeight);
    }

    /**
     * bonusCount is only read and reset here. Below 0 nothing is drawn, above 5 the items show,
     * and above 20 it returns to 0.
     */
    private static void drawMenu2(Graphics g) {
        if (bonusCount < 0) {
            return;
        }
        int h = fonts[menuFontIndex].getHeight();
        int gap = h >> 1;
        int count = menuItems.length;
        // totalH is gap plus n*(h+gap); for h 16 and 3 items, that is 8 + 72 = 80.
        int totalH = gap;

        int boxW = 0;
        for (int i = 0; i < count; i++) {
            totalH += h + gap;

            int width = fonts[menuFontIndex].stringWidth(menuItems[i]);
            if (boxW < width) {
                boxW = width;
            }
        }

        boxW += padding << 1;
        // The box is at least 7/8 of the screen wide (210 of 240) and never wider than the screen.
        if (boxW < screenWidth - (screenWidth >> 3)) {
            boxW = screenWidth - (screenWidth >> 3);
        }
        if (boxW > screenWidth) {
            boxW = screenWidth;
        }

        int y = (screenHeight - totalH) >> 1;
        // The panel is twice the text block's height and reaches totalH/2 beyond it on each side.
        drawPanel(g, (screenWidth - boxW) >> 1, y - (totalH >> 1),
                boxW, totalH + totalH);

        y += gap + (h >> 1);
        if (bonusCount > 5) {
            for (int i = 0; i < count; i++) {
                fonts[menuFontIndex].drawString(g, menuItems[i], screenWidth >> 1, y, 3);
                y += gap + h;
            }
        }
        if (bonusCount > 20) {
            bonusCount = 0;
        }
    }

    /**
     * Draws a button centred on (centerX, centerY) and returns the width used, which is at least
     * twice m0FrameWidth. With frame images, a positive fixedLineHeight replaces h.
     */
    static int drawButton(Graphics g, int centerX, int centerY, int w, int h,
            boolean selected) {

        int prevClipX = g.getClipX();
        int prevClipY = g.getClipY();
        int prevClipWidth = g.getClipWidth();
        int prevClipHeight = g.getClipHeight();

        if (w < (m0FrameWidth << 1)) {
            w = m0FrameWidth << 1;
        }
        if (frameImages != null && fixedLineHeight > 0) {
            h = fixedLineHeight;
        }

        int left = centerX - (w >> 1);
        int right = centerX + (w >> 1);
        int top = centerY - (h >> 1);
        int bottom = centerY + (h >> 1);
        // Frame image 0 is the selected look and 1 the unselected one.
        int i = selected ? 0 : 1;

        if (frameImages != null && frameImages[0] != null
                && frameImages[1] != null) {
            // Each frame image is a strip of three m0FrameWidth pieces. With width 10, the left
            // cap shows columns 0-9, each middle tile is drawn 10 to the left to show 10-19, and
            // the right cap is drawn 30 left of its slot to show 20-29.
            int cornerW = m0FrameWidth;
            int cornerH = fixedLineHeight;

            // left end
            setClipIfVisible(
                g, left, top,
                cornerW, cornerH,
                prevClipX, prevClipY, prevClipWidth, prevClipHeight
            );
            g.drawImage(frameImages[i], left, top, 20);
            left += m0FrameWidth;

            // right end
            setClipIfVisible(
                g, right - m0FrameWidth, top,
                cornerW, cornerH,
                prevClipX, prevClipY, prevClipWidth, prevClipHeight
            );
            g.drawImage(
                frameImages[i],
                (right - m0FrameWidth) - (m0FrameWidth << 1),
                top, 20
            );
            right -= m0FrameWidth;

            // middle
            for (int x = left; x < right; x += cornerW) {
                // The last middle tile is clipped to right - x so it does not cover the right cap.
                setClipIfVisible(g, x, top, right - x < cornerW ? right - x : cornerW, cornerH,
                    prevClipX, prevClipY, prevClipWidth, prevClipHeight
                );
                g.drawImage(frameImages[i], x - cornerW, top, 20);
            }
        } else {
            int color;
            int borderColor;
            if (selected) {
                color = gameSpeed;
                borderColor = 0xbb9408;
            } else {
                color = backColor;
                borderColor = 0xffffff;
            }

            g.setColor(color);
            g.fillRect(left, top, right - left, bottom - top);
            g.setColor(borderColor);
            g.drawRect(left, top, (right - left) - 1, (bottom - top) - 1);
            // Without frame images, the button is a filled rectangle with one border just inside
            // its bounds and one just outside.
            g.drawRect(left - 1, top - 1, (right - left) + 1, (bottom - top) + 1);
        }
        g.setClip(prevClipX, prevClipY, prevClipWidth, prevClipHeight);
        return w;
    }

    private static void drawHeader(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        drawPanel(g, 0, 0, screenWidth, screenHeight, 0, 128);

        // dy is a quarter of the height left after the button and both gaps. It is the top margin,
        // and doubled, the space between the sections.
        int dy = (screenHeight - fixedLineHeight
                - sectionGaps[0] - sectionGaps[1]) >> 2;
        int y = dy + (fixedLineHeight >> 1);

        byte fontIndex = fontIndex2;
        String text = countLeft() + "";
        int w = fonts[fontIndex2].stringWidth(text) + (padding << 1);
        // The count button is at least half the screen wide.
        if (w < viewWidth) {
            w = viewWidth;
        }
        int h = fonts[fontIndex2].getHeight();
        drawButton(g, viewWidth, y, w, h, false);
        fonts[fontIndex2].drawString(g, text, viewWidth, y, 3);
        y += (fixedLineHeight + h) >> 1;
        if (listSections == null) {
            return;
        }
        for (int d = 0; d < 2; d++) {
            if (d == 1) {
                y += dy << 1;
            }
            if (listSections[d] == null) {
                continue;
            }
            int count = listSections[d].length;
            for (int i = 0; i < count; i++) {
                fonts[fontIndex].drawString(g, listSections[d][i], viewWidth, y, 3);
                y += h;
            }
        }
        // left half acts as the left soft key, right half as the right soft key
        if (isDragTap(0, 0, viewWidth, screenHeight)) {
            nextScreen = -6;
            shouldExit = true;
        }
        if (isDragTap(viewWidth, 0, viewWidth, screenHeight)) {
            nextScreen = -7;
            shouldExit = true;
        }
        drawBottomBar(g, 0, 1);
    }

    /**
     * Draws arrowImages2[6], if present, half a digit before the value, with both centred as one
     * group on the bottom bar's midline.
     */
    private static void drawScore(Graphics g) {
        int cx = 0;
        int cy = 0;
        cy = (screenHeight - (barHeight2 >> 1));
        byte fontIndex = fontIndex2;
        String text = "" + rowHeights[animIndexA];
        int w = fonts[fontIndex].stringWidth(text);
        int tW = w;
        int h = fonts[fontIndex].getHeight();
        int iconW = 0;
        int iconH = 0;

        if (arrowImages2 != null && arrowImages2[6] != null) {
            iconW = arrowImages2[6].getWidth() + (fonts[fontIndex].stringWidth("0") >> 1);
            iconH = arrowImages2[6].getHeight();
            tW += iconW;
        }

        cx = viewWidth - (tW >> 1);
        if (arrowImages2 != null && arrowImages2[6] != null) {
            g.drawImage(arrowImages2[6], cx, cy - (iconH >> 1), 20);
            cx += iconW;
        }
        fonts[fontIndex].drawString(g, text, cx, cy - (h >> 1), 20);
    }


    // Draw the result panel
    private static void drawSettingsPanel(Graphics g) {
        // The panel is drawn only after the level has ended and the stageTimer delay set in
        // setPressed has run out.
        if (!gameOver) {
            return;
        }
        if (stageTimer > 0) {
            return;
        }
        drawPanel(g, 0, 0, screenWidth, screenHeight, 0, 128);

        byte fontSel = fontIndex2;
        int h = fonts[fontSel].getHeight();
        int w = fonts[fontSel].stringWidth("0");
        int rowH = h > minRowHeight ? h : minRowHeight;
        int lineH = rowH >> 1;
        int padX = padding;
        if (compactLayout) {
            padX <<= 1;
        }
        int gapH = rowH;

        int w2;
        if (compactLayout) {
            w2 = screenHeight + ((screenWidth - screenHeight) >> 1);
        } else {
            w2 = screenWidth;
        }
        int w3 = w2 - (w << 1);
        int x = (screenWidth - w3) >> 1;
        int count = menuItems2.length;

        int sepH = padding;
        // Starting at -lineH gives count+1 rows with only count gaps between them. For example,
        // count 3, rowH 20 and lineH 10 give -10 + 4*30 = 110 before the separators and gap.
        int totalH = -lineH;
        for (int __i = 0; __i < count + 1; __i++) {
            totalH += rowH + lineH;
        }
        totalH += sepH << 1;
        totalH += gapH;

        if (buttonImages2 != null) {
            hintOffset = hintHeight >> 3;
            totalH += hintHeight + hintOffset + lineH;
        }
        // Shrink the line spacing until the panel fits above the bottom bar
        while (totalH + (bottomHeight << 1) > screenHeight - barHeight2) {
            int v = lineH >> 2;
            lineH -= v;

            totalH = -lineH;
            for (int __i = 0; __i < count + 1; __i++) {
                totalH += rowH + lineH;
            }
            totalH += sepH << 1;
            totalH += gapH;
            if (buttonImages2 != null) {
                totalH += hintHeight + hintOffset;
                totalH += lineH;
            }
            if (v <= 0) {
                break;
            }
        }

        int y = (screenHeight - totalH - barHeight2) >> 1;
        y += footerExtraY;
        // The panel is clamped to the top edge when shrinking could not make it fit.
        if (y < 0) {
            y = 0;
        }

        drawPanel(g, x, y, w3, totalH);

        y += sepH;
        y += rowH >> 1;

        String title;
        if (needsRepaint) {
            title = strings[7][0];
        } else {
            title = strings[7][1];
        }
        // In mode 1 the title switches to strings[7][2] when hintCount is below the level reached.
        if (gameMode == 1) {
            if (hintCount < currentLevel) {
                title = strings[7][2];
            }
        }
        fonts[fontSel].drawString(g, title, viewWidth, y, 3);

        y += rowH >> 1;
        y += lineH;

        y += drawStars(g, y, lineH);

        int totalX = viewWidth;
        y += rowH >> 1;

        if (gameMode == 1) {
            String strTime = strings[14][2] + " " + formatTime(scoreValue) + " " + strings[14][3];
            fonts[fontSel].drawString(g, strTime, totalX, y, 3);
            y += rowH + lineH;
            String strLevel = strings[14][0] + " " + strings[14][1] + " " + currentLevel;
            fonts[fontSel].drawString(g, strLevel, totalX, y, 3);
            y += rowH + lineH;
            y += rowH + lineH;
            // Mode 1 adds time and level lines plus a blank row, then shows only the first two
            // option rows.
            count = 2;
        }

        // Draw option rows
        for (int i = 0; i < count; i++) {
            fonts[fontSel].drawString(g, menuItems2[i][0], x + padX, y, 6);

            int valueX = (x + w3 - padX) - labelOffset;
            // Outside mode 1 the last row shows image 6 instead of the tiled value, and gapH
            // separates it from the rows above.
            if (i == count - 1 && gameMode != 1) {
                if (arrowImages2[6] != null) {
                    g.drawImage(arrowImages2[6], valueX - w, y, Graphics.RIGHT | Graphics.VCENTER);
                }
            } else {
                drawTiledImage(g, highlightImage, intTopRects, optionCounts[i], valueX - w, y, Graphics.RIGHT | Graphics.VCENTER);
            }
            fonts[fontSel].drawString(g, menuItems2[i][1], valueX, y, 6);

            y += rowH + lineH;
            if (gameMode != 1 && i == count - 2) {
                y += gapH;
            }
        }
        // A tap anywhere on the screen leaves the panel.
        if (isDragTap(0, 0, screenWidth, screenHeight)) {
            nextScreen = 53;
            needsRedraw = true;
        }

        // Draw bottom bar
        if (gameMode == 1) {
            drawBottomBar(g, 4, 1);
        } else {
            drawBottomBar(g, 0, 1);
        }
    }

    // Draw the board carousel area
    private static void drawCarousel(Graphics g) {
        int cmpX = 0;
        if (isTouchedIn(0, gridY, screenWidth, gridTotalH)) {
            // The finger offset is used only when no slide animation is running. It is zeroed at
            // the first and last page, so dragging past the ends does nothing.
            cmpX = scrollOffset <= 0 ? dragEnd - dragStart : 0;
            if (cmpX > 0 && pageIndex >= groupSizes[animIndexA] - 1) {
                cmpX = 0;
            }
            if (cmpX < 0 && pageIndex <= 0) {
                cmpX = 0;
            }
        }

        // A drag longer than a quarter of a page commits the page change. The rest of the slide
        // continues as an animation: with scrollThreshold 240 and a drag of 80, scrollOffset
        // becomes 160.
        if (GameUtil.abs(cmpX) > scrollThreshold >> 2) {
            scrollOffset = scrollThreshold - GameUtil.abs(cmpX);
            if (cmpX > 0) {
                scrollDirection = -1;
                pageIndex++;
            } else {
                scrollDirection = 1;
                pageIndex--;
            }
            cmpX = 0;
            bossMode = false;
        }
        int offset1X = 0;
        int offset2X = 0;
        int n = screenWidth >> 5;
        int offsetX = 0;
        int direction = 1;
        // Drags within screenWidth/32 of the start count as no drag, so a tap does not jitter the
        // page; the running animation offset is drawn instead.
        if (cmpX <= n && cmpX >= -n) {
            offsetX = scrollOffset;
            direction = scrollDirection;
        } else {
            offsetX = GameUtil.abs(cmpX);
            if (cmpX > 0) {
                direction = 1;
            } else {
                direction = -1;
            }
        }
        // During a slide two pages are drawn, one scrollThreshold apart, so the neighbour slides
        // in as the current page slides out.
        if (offsetX > 0) {
            if (direction <= 0) {
                drawLevelTiles(g, pageIndex, offsetX);
                drawLevelTiles(g, pageIndex - 1, offsetX - scrollThreshold);
            } else {
                drawLevelTiles(g, pageIndex, -offsetX);
                drawLevelTiles(g, pageIndex + 1, -offsetX + scrollThreshold);
            }
        } else {
            drawLevelTiles(g, pageIndex, 0);
        }
    }

    // Draw level tiles for a page
    private static void drawLevelTiles(Graphics g, int page, int dx) {
        int sz = getIconWidth();
        // levelID starts at the first level of this page and goes up by one per tile drawn.
        int levelID = sumUnits(page);

        // count is the number of levels left from this page on. The loop stops at it, so the last
        // page can be partly filled.
        int count = animTimes[animIndexA];
        for (int m = 0; m < page; m++) {
            count -= sz;
        }
        for (int m = 0; m < sz && m < count; m++) {
            int word_sx = cellXs[pageIndex][m] + gridX;
            int word_sy = cellYs[pageIndex][m] + gridY;
            int nx = word_sx + dx;
            nx -= frameWidth >> 1;
            int ny = word_sy;

            ny -= frameHeight >> 1;

            // The highlight frame is shown only on the current page and only when selectedState is
            // nonzero.
            boolean outer = (m == extraWidth && page == pageIndex);
            if (selectedState == 0) {
                outer = false;
            }

            // A level is locked once its index reaches this group's cellStates entry; isLocked
            // turns locking off.
            boolean locked = levelID >= cellStates[animIndexA] && !isLocked;

            // Level frame
            if (arrowImages2 != null) {
                int v = outer ? 5 : 0;
                if (!outer && locked && arrowImages2[1] != null) {
                    v = 1;
                }

                // effectImage is a horizontal strip. Frame iconFrame is shown by clipping to one
                // frame and shifting left by iconFrame-1 widths, for example iconFrame 3 gives x0
                // = 2*frameWidth.
                if (outer && iconFrame > 0 && effectImage != null) {
                    int x0 = 0;
                    for (int i = 0; i < iconFrame - 1; i++) {
                        x0 += frameWidth;
                    }
                    g.setClip(nx, ny, frameWidth, frameHeight);
                    g.drawImage(effectImage, nx - x0, ny, Graphics.TOP | Graphics.LEFT);
                    // The full-screen clip is restored so later tiles are not cut to this frame.
                    g.setClip(0, 0, screenWidth, screenHeight);
                } else {
                    if (arrowImages2[v] != null) {
                        g.drawImage(arrowImages2[v], nx, ny, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            // Level number
            int lineH = getLineHeight();
            int headerH2 = lineH + headerHeight2;

            // Minus binds tighter than shift, so this is a quarter of the height left after the
            // number and header, not cellH minus a quarter.
            int extraH = cellH - headerH2 >> 2;
            int centerX = nx + (frameWidth >> 1);

            int y2 = ny;

            y2 += extraH + (extraH >> 1) + (lineH >> 1);
            // Level numbers are shown one-based.
            String strLevelID = (levelID + 1) + "";

            drawDigits(g, strLevelID, centerX, y2, Graphics.HCENTER | Graphics.VCENTER);
            y2 += lineH >> 1;
            y2 += extraH >> 1;
            y2 += headerHeight2 >> 1;
            if (locked) {
                // Lock icon
                if (iconImage3 != null) {
                    g.drawImage(iconImage3, centerX, y2, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.setColor(0x000000);
                    g.fillRect(centerX - 5, y2 - 5, 10, 10);
                }
            }

            if (boardFlags[animIndexA][levelID]) {
                int x = centerX + headerWidth + 0;
                int y = y2;

                if (arrowImages2 != null && arrowImages2[6] != null && arrowImages2[7] != null) {
                    // Three marks are drawn from right to left. The first v (counted from the
                    // left) use image 6 and the rest image 7.
                    int cnt = 3;
                    int v = computeSlack(animIndexA, levelID, false);
                    for (int imgIdx = cnt - 1; imgIdx >= 0; imgIdx--) {
                        int tgt = 0;
                        if (imgIdx < v) {
                            tgt = 6;
                        } else {
                            tgt = 7;
                        }
                        g.drawImage(arrowImages2[tgt], x, y, Graphics.HCENTER | Graphics.VCENTER);

                        x -= headerWidth + 0;
                    }
                }
            }
            // The hit box is centred on the tile and grown by cellPadX/cellPadY; as above, the
            // sums are formed before the halving shift. Taps only count while the page is at rest
            // (dx == 0), so a slide never selects a level.
            if (dx == 0 && isDragTap(centerX - (buttonWidth2 + cellPadX >> 1), y2 - (cellH + cellPadY >> 1), buttonWidth2 + cellPadX, cellH + cellPadY)) {
                selectedState = 1;
                extraWidth = m;
                nextScreen = 53;
                needsRedraw = true;
            }
            levelID++;
        }
    }

    private static void drawPageDots(Graphics g) {
        if (!layoutDone) {
            return;
        }
        if (arrowImages2 != null && arrowImages2[8] != null && arrowImages2[9] != null) {
            int pages = groupSizes[animIndexA];
            int _maxhd = (dotY);
            int _maxwd = (dotWidth);
            int left = viewWidth;
            int x = 0;
            for (int i = 0; i < pages; i++) {
                x += _maxwd;
            }

            // Half of the total dot width is subtracted so the row is centred. For example, 4
            // pages at dotWidth 10 put the first dot centre at centerX2 - 15.
            x = left - (x >> 1);

            x += dotWidth >> 1;

            // The modulo keeps the active dot in range even if pageIndex runs past the page count.
            int active = pageIndex % groupSizes[animIndexA];
            for (int page = 0; page < pages; page++) {
                int img = 8;
                if (page == active) {
                    img = 9;
                }
                g.drawImage(arrowImages2[img], x, _maxhd, Graphics.HCENTER | Graphics.VCENTER);
                x += _maxwd;
            }
        }
    }

    private static void drawTitleBar(Graphics g) {

        int lvl = animIndexA + baseLevelSize;
        String s = strings[12][animIndexA] + " " + lvl + "x" + lvl;

        int _maxwd = fonts[fontIndex2].stringWidth(s) + (padding << 1);
        // The title button is clamped to the screen width for long names.
        if (_maxwd > screenWidth) {
            _maxwd = screenWidth;
        }

        int y = headerH + (bodyHeight >> 1);
        int x = viewWidth;
        int h = (bodyHeight);

        drawButton(g, x, y, _maxwd, h, selectedState == 0);

        int left = (screenWidth - _maxwd) >> 1;
        int edgeY = y;
        // Arrows appear only when there is a previous or next group to move to.
        if (animIndexA > 0) {
            int xi = left;
            drawDefaultArrow(g, 2, xi, edgeY, selectedState == 0);
        }
        if (animIndexA < animCount - 1) {
            int xi = left + _maxwd;
            drawDefaultArrow(g, 3, xi, edgeY, selectedState == 0);
        }
        // Tapping the left half of the header selects -3 and tapping the right half selects -4.
        if (isDragTap(0, 0, viewWidth, headerH + bodyHeight)) {
            selectedState = 0;
            nextScreen = -3;
            needsRedraw = true;
        }
        if (isDragTap(viewWidth, 0, viewWidth, headerH + bodyHeight)) {
            selectedState = 0;
            nextScreen = -4;
            needsRedraw = true;
        }

        if (layoutMode == 0) {
            y += 1;
        }
        fonts[fontIndex2].drawString(g, s, viewWidth, y, Graphics.HCENTER | Graphics.VCENTER);

    }

    // Draw main menu screen
    private static void drawMenuScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        drawBackground(g);
        drawTitleBar(g);
        drawCarousel(g);
        drawPageDots(g);
        drawScore(g);
        drawBottomBar(g, 0, 2);
    }

    // Draw one frame of a vertical sprite strip
    private static void drawSpriteIcon(Graphics g, int which, int idx, int x, int y, int anchor) {
        if (charImages == null) {
            return;
        }
        // A missing strip 1 falls back to strip 0.
        if (charImages[which] == null && which == 1) {
            which = 0;
        }
        if (charImages[which] == null) {
            return;
        }

        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        int _deltax = iconWidths[which];
        int _deltay = headerWidths[which];

        // In the compact layout in mode 1, the icon is pinned to the bottom edge whatever y was
        // passed.
        if (compactLayout && gameMode == 1) {
            y = screenHeight - (_deltay >> 1);
        }
        int offy = 0;

        for (int counter = 0; counter < idx; counter++) {
            offy += _deltay;
        }

        // Anchors are applied by hand because the strip is drawn TOP|LEFT, shifted up by idx frame
        // heights and clipped to a single frame.
        if ((anchor & Graphics.BOTTOM) > 0) {
            y -= _deltay;
        }
        if ((anchor & Graphics.VCENTER) > 0) {
            y -= _deltay >> 1;
        }
        if ((anchor & Graphics.RIGHT) > 0) {
            x -= _deltax;
        }
        if ((anchor & Graphics.HCENTER) > 0) {
            x -= _deltax >> 1;
        }
        if (setClipIfVisible(g, x, y, _deltax, _deltay, cx, cy, cw, ch)) {
            g.drawImage(charImages[which], x, y - offy, Graphics.TOP | Graphics.LEFT);
        }

        // The caller's clip is restored.
        g.setClip(cx, cy, cw, ch);
    }

    // Draw one frame of the soft-key button strip
    private static void drawBackgroundImage(Graphics g, int index, int x, int y, boolean press) {
        if (bgImage == null) {
            return;
        }
        // Without a pressed-state image the normal one is used.
        if (press && bgImageAlt == null) {
            press = false;
        }

        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        int _deltax = arrowSize;
        int _deltay = barHeight2;
        int offy = 0;
        for (int counter = 0; counter < index; counter++) {
            offy += _deltay;
        }
        if (setClipIfVisible(g, x, y, _deltax, _deltay, cx, cy, cw, ch)) {
            g.drawImage(press ? bgImageAlt : bgImage, x, y - offy, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(cx, cy, cw, ch);
    }

    // Draw the left and right soft-key buttons
    static void drawBottomBar(Graphics g, int leftId, int rightId) {

        if (resetPending) {
            return;
        }
        if (savedIndex != 0) {
            // The offset eases toward zero each frame and is snapped to zero inside plus or minus
            // epsilon, so the easing ends instead of creeping.
            savedIndex -= shiftSigned(savedIndex, 2);
            if (savedIndex < epsilon && savedIndex > -epsilon) {
                savedIndex = 0;
            }
        }
        if (slideX != 0) {
            slideX -= shiftSigned(slideX, 2);
            if (slideX < epsilon && slideX > -epsilon) {
                slideX = 0;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        int y = (screenHeight - barHeight2);

        // While play is running in the non-compact layout, the bar follows anchorY plus the energy
        // and column offsets instead of sitting at the bottom.
        if (dirty && !gameOver && !compactLayout) {
            int colShift = shiftRight8(columnX[0] - columnOffset[0]);
            y = anchorY + shiftRight8(energy) + colShift;
        }

        // Left button
        int left = leftId;
        boolean leftPressed = false;
        if (left >= 0) {
            if (flashTimers[0] > 0 && bgImageAlt != null) {
                leftPressed = true;
            }

            if (bgImage != null) {
                // slideX and savedIndex go through shiftRight8 before being used as pixel offsets.
                // The left button moves left by slideX and the right one moves right by it.
                drawBackgroundImage(g, left, -shiftRight8(slideX), y + shiftRight8(savedIndex), leftPressed);
            } else {
                int tw2 = fonts[fontIndex2].stringWidth(strings[9][left]) + 10;
                int th2 = fonts[fontIndex2].getHeight() + 10;
                drawPanel(g, 0, (screenHeight - th2), tw2, th2, 0xffffff, 192);
                g.setColor(0x0000ff);
                g.drawRect(0, (screenHeight - th2), tw2 - 1, th2 - 1);
                fonts[fontIndex2].drawString(g, strings[9][left], 5, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
            }
            // The hit area reaches barPadX and barPadY beyond the button image to make it easier
            // to tap.
            if (isDragTap(0, y - barPadY, arrowSize + barPadX, barHeight2 + barPadY)) {
                nextScreen = -6;
                needsRedraw = true;
                clearFlags();
            }
        }

        // Right button
        boolean rightPressed = false;
        int right = rightId;
        if (right >= 0) {
            if (flashTimers[1] > 0 && bgImageAlt != null) {
                rightPressed = true;
            }
            if (bgImage != null) {
                drawBackgroundImage(g, right, screenWidth - arrowSize + shiftRight8(slideX), y + shiftRight8(savedIndex), rightPressed);
            } else {
                int tw3 = fonts[fontIndex2].stringWidth(strings[9][right]) + 10;
                int th3 = fonts[fontIndex2].getHeight() + 10;
                drawPanel(g, (screenWidth - tw3), (screenHeight - th3), tw3, th3, 0xffffff, 192);
                g.setColor(0x0000ff);
                g.drawRect((screenWidth - tw3), (screenHeight - th3), tw3 - 1, th3 - 1);
                fonts[fontIndex2].drawString(g, strings[9][right], (screenWidth - 5), screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
            }
            if (isDragTap(screenWidth - (arrowSize + barPadX), y - barPadY, arrowSize + barPadX, barHeight2 + barPadY)) {
                nextScreen = -7;
                needsRedraw = true;
                clearFlags();
            }
        }

    }

    // Draw a tile of the given type, from its image or as line segments
    private static void drawPattern(Graphics g, int typeId, int style, int x, int y) {
        // The colour is indexed by the raw type, but the frame tables use type - 1, so types start
        // at 1.
        int color = colorPalette[typeId];
        typeId--;
        if (animFrames != null) {
            if (animFrames[typeId] != null) {
                if (animFrames[typeId][style] != null) {
                    g.drawImage(animFrames[typeId][style], x, y, Graphics.TOP | Graphics.LEFT);
                    return;
                }
            }
        }
        g.setColor(color);
        int lineW = tileWidth >> 2;
        // The styles are arms from the cell centre: 0 right, 1 down, 2 left, 3 up, 4 full
        // horizontal, 5 full vertical, 6 left+up, 7 right+up, 8 right+down, 9 left+down.
        switch (style) {
            case 0: {
                // Arms run half a line width past the centre so that two arms overlap into a solid
                // corner.
                g.fillRect(x + ((tileWidth - lineW) >> 1), y + (cellHeight >> 1) - (lineW >> 1), (tileWidth + lineW) >> 1, lineW);
                break;
            }
            case 1: {
                g.fillRect(x + (tileWidth >> 1) - (lineW >> 1), y + ((cellHeight - lineW) >> 1), lineW, (cellHeight + lineW) >> 1);
                break;
            }
            case 2: {
                g.fillRect(x, y + (cellHeight >> 1) - (lineW >> 1), (tileWidth + lineW) >> 1, lineW);
                break;
            }
            case 3: {
                g.fillRect(x + (tileWidth >> 1) - (lineW >> 1), y, lineW, (cellHeight + lineW) >> 1);
                break;
            }
            case 4: {
                g.fillRect(x, y + (cellHeight >> 1) - (lineW >> 1), tileWidth, lineW);
                break;
            }
            case 5: {
                g.fillRect(x + (tileWidth >> 1) - (lineW >> 1), y, lineW, cellHeight);
                break;
            }
            case 6: {
                g.fillRect(x, y + (cellHeight >> 1) - (lineW >> 1), (tileWidth + lineW) >> 1, lineW);
                g.fillRect(x + (tileWidth >> 1) - (lineW >> 1), y, lineW, (cellHeight + lineW) >> 1);
                break;
            }
            case 7: {
                g.fillRect(x + ((tileWidth - lineW) >> 1), y + (cellHeight >> 1) - (lineW >> 1), (tileWidth + lineW) >> 1, lineW);
                g.fillRect(x + (tileWidth >> 1) - (lineW >> 1), y, lineW, (cellHeight + lineW) >> 1);
                break;
            }
            case 8: {
                g.fillRect(x + ((tileWidth - lineW) >> 1), y + (cellHeight >> 1) - (lineW >> 1), (tileWidth + lineW) >> 1, lineW);
                g.fillRect(x + (tileWidth >> 1) - (lineW >> 1), y + ((cellHeight - lineW) >> 1), lineW, (cellHeight + lineW) >> 1);
                break;
            }
            case 9: {
                g.fillRect(x, y + (cellHeight >> 1) - (lineW >> 1), (tileWidth + lineW) >> 1, lineW);
                g.fillRect(x + (tileWidth >> 1) - (lineW >> 1), y + ((cellHeight - lineW) >> 1), lineW, (cellHeight + lineW) >> 1);
                break;
            }
            default:
                break;
        }
        // Single-arm end pieces (styles 0 to 3) get a disc of radius 1.5 line widths. For example,
        // tileWidth 16 gives lineW 4 and radius 6.
        if (style >= 0) {
            if (style <= 3) {
                int radius = lineW + (lineW >> 1);
                g.fillArc(x + (tileWidth >> 1) - radius, y + (cellHeight >> 1) - radius, radius << 1, radius << 1, 0, 360);
                return;
            }
        }
    }

    // Run one tick with the game state temporarily set to 14, ignoring errors
    private final void tickInTempState() {
        // The caught exception is swallowed, so the previous gameState is restored after a failed
        // tick as well as after a normal one.
        byte saved = gameState;
        gameState = 14;
        try {
            tickFrame();
        } catch (Exception e) {
        }
        gameState = saved;
    }

    // Draw footer text
    private static void drawFooter(Graphics g, String _s) {
        byte fontSel = fontIndex;
        int h = fonts[fontSel].getHeight() + 6;
        int y = screenHeight - h - 1;
        // footerTop records the bottom edge of the footer panel.
        footerTop = y + h;
        int w = screenWidth;
        if (autoPlay2) {
            drawPanel(g, 0, y, w, h, 0xffffff, 160);
        } else {
            g.setColor(0xffffff);
            g.fillRect(0, y, w, h);
        }
        fonts[fontSel].drawString(g, _s, viewWidth, y + fonts[fontSel].getHeight() + 3, Graphics.HCENTER | Graphics.BOTTOM);
    }

    private final void setPressed(boolean force) {
        // This runs only while a level is active and before the result is shown, so it cannot
        // record a level twice.
        if (gameOver) {
            return;
        }
        if (!dirty) {
            return;
        }
        needsRepaint = force;
        if (!bonusActive) {
            switch (gameMode) {
                case 0: {
                    if (needsRepaint) {
                        // On success the unlock count is only ever raised, never lowered.
                        if (cellStates[animIndexA] < animFrame + 2) {
                            cellStates[animIndexA] = animFrame + 2;
                        }
                    }
                    runTurnTick();
                    break;
                }
                case 1: {
                    // Mode 1 keeps the best level reached for this slot.
                    if (levelScores[currentLevelIdx] < currentLevel) {
                        levelScores[currentLevelIdx] = currentLevel;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // The result panel waits until stageTimer has run down from 3.
        stageTimer = 3;
    }

    private static void drawPanel(Graphics g, int x, int y, int w, int h, int colorRGB, int alpha) {
        if (autoPlay2) {
            BaseCanvas.fillTranslucentRect(g, x, y, w, h, colorRGB, alpha);
            return;
        }
        GameUtil.fillAlphaRect(g, x, y, w, h, colorRGB, alpha);
    }

    private static void initGrid(int ownType, int height, int width, int btns, int j) {
        distGrid = new int[cols][gridColumns];
        costs = new int[cols][gridColumns];
        // The flat arrays hold one entry per grid cell.
        int _s = gridColumns * cols;
        columnOffsets = new int[_s];
        pathPrev = new int[_s];
        pendingCells = new int[_s][2];
        for (int w = 0; w < cols; w++) {
            for (int h = 0; h < gridColumns; h++) {
                // Cells held by another tile type get cost 0; empty cells and cells of ownType get
                // cost 10.
                if (tileTypes[w][h] > 0 && tileTypes[w][h] != ownType) {
                    costs[w][h] = 0;
                } else {
                    costs[w][h] = 10;
                }
            }
        }
        findPath(height, width, btns, j);
    }

    private static void rotateAngle(int delta, int radius) {
        angle += delta;
        // The angle is wrapped into 0 to 359 because it indexes sinTable directly.
        while (angle >= 360) {
            angle -= 360;
        }
        while (angle < 0) {
            angle += 360;
        }
        int alpha = angle;
        // Reading the table 90 degrees ahead gives the cosine for the second axis.
        int beta = angle + 90;
        if (beta >= 360) {
            beta -= 360;
        }
        // Multiplication runs before the shift, so the table value is scaled by radius and then
        // the 16 fraction bits are dropped.
        footerX = GameUtil.sinTable[alpha] * radius >> 16;
        footerExtraY = GameUtil.sinTable[beta] * radius >> 16;
    }

    private static void startGame() {
        cheatEnabled = false;
        dirty = true;
        Input.reset();
    }

    private static void returnToMenu() {
        NavKeys.reset(0, screenHeight);
        NavKeys.setTarget(null);
        clearFlags();
        nextScreen = 0;
    }

    private static void openUrl() {
        try {
            NET_Lizard.instance.platformRequest(levelPrefix);
            // lastOpenTime is set only when the request did not throw. On failure the address is
            // shown in a message instead.
            lastOpenTime = System.currentTimeMillis();
        } catch (Exception e) {
            try {
                NavKeys.showMessage(null, NavKeys.texts[9][0] + levelPrefix);
            } catch (Exception e2) {
            }
        }
    }

    private static void exitToTitle() {
        NavKeys.reset(0, screenHeight);
        NavKeys.setImage((Image) null);
        clearFlags();
        nextScreen = 0;
    }

    public final void start() {
        // The canvas is made current before the thread starts, so the first tick draws to a
        // visible screen.
        Display.getDisplay(NET_Lizard.instance).setCurrent(this);
        thread.start();
    }

    /**
     * Sums the stored scores of every level of every board size, minus scoreOffset, and never
     * returns below 0.
     */
    private static int countLeft() {
        int n = 0;
        int y = GameScreen.animCount;
        while (--y >= 0) {
            int x = GameScreen.animTimes[y];
            while (--x >= 0) {
                n += cellMarks[y][x];
            }
        }
        if ((n -= GameScreen.hitCount) < 0) {
            n = 0;
        }
        return n;
    }

    /**
     * Paths are numbered from 1, so slot 0 is never read. Single-cell paths add nothing.
     */
    private static int countPairs() {
        int nPairs = 0;
        int i = 1;
        while (i <= pathCount) {
            if (pathLength[i] > 1) {
                nPairs += pathLength[i];
            }
            ++i;
        }
        return nPairs;
    }

    /**
     * Counts numbered files prefix0, prefix1, … in any of the four formats. It stops at the first
     * missing index, so files after a gap are not counted.
     */
    private static int countSoundFiles(String prefix) {
        int idx = 0;
        while (GameUtil.resources.fileSize(prefix + idx + ".mid") > 0 || GameUtil.resources.fileSize(prefix + idx + ".amr") > 0 || GameUtil.resources.fileSize(prefix + idx + ".mp3") > 0 || GameUtil.resources.fileSize(prefix + idx + ".wav") > 0) {
            ++idx;
        }
        return idx;
    }

    /**
     * A path counts as solved when both its first and last cell lie on a tile with type above 0.
     * Each call reallocates chainSolved, so earlier flags are dropped.
     */
    private static int countSolvedChains() {
        int nSolved = 0;

        chainSolved = new boolean[pathCount + 1];
        int i = 1;
        while (i <= pathCount) {
            int tail;
            // Path cells are stored as {x, y}, while tileTypes is indexed [y][x].
            if (pathLength[i] > 1 && tileTypes[chainCells[i][0][1]][chainCells[i][0][0]] > 0 && tileTypes[chainCells[i][(tail = pathLength[i] - 1)][1]][chainCells[i][tail][0]] > 0) {
                ++nSolved;
                chainSolved[i] = true;
            }
            ++i;
        }
        return nSolved;
    }

    /**
     * Returns 1 if the tile value at (x, y) also appears in the scanned cells, otherwise -1. The
     * first scan covers every row in the columns right of x. The second covers the same column
     * below y.
     */
    private static int checkDuplicate(int x, int y, int sign) {
        int val = GameScreen.tileTypes[y][x];
        int offset = 0;
        while (offset < sign) {
            int xpos = x + 1;
            while (xpos < sign) {
                if (GameScreen.tileTypes[offset][xpos] == val) {
                    return 1;
                }
                ++xpos;
            }
            ++offset;
        }
        int ypos = y + 1;
        while (ypos < sign) {
            if (GameScreen.tileTypes[ypos][x] == val) {
                return 1;
            }
            ++ypos;
        }
        return -1;
    }

    /**
     * Returns 0 when no path holds the cell; real path numbers start at 1.
     */
    private static int findChainIndex(int x, int y) {
        int i = 1;
        while (i <= GameScreen.pathCount) {
            int[][] array = GameScreen.chainCells[i];
            int j = 0;
            while (j < GameScreen.pathLength[i]) {
                if (array[j][0] == x && array[j][1] == y) {
                    return i;
                }
                ++j;
            }
            ++i;
        }
        return 0;
    }

    /**
     * The bitmap digit font, when loaded, has one fixed height for every glyph.
     */
    private static int getLineHeight() {
        if (GameScreen.digitFont == null) {
            return GameScreen.fonts[GameScreen.fontIndex2].getHeight();
        }
        return GameScreen.charHeight;
    }

    /**
     * With the bitmap font every character has the same width, and the gap is left out after the
     * last one. For example, 3 chars of width 6 with gap 1 give 3*7-1 = 20. Passing b = true
     * always measures with the system font.
     */
    private static int measureText(String a, boolean b) {
        if (a == null) {
            return 0;
        }
        int len;
        if ((len = a.length()) <= 0) {
            return 0;
        }
        if (GameScreen.digitFont != null && !b) {
            int width = 0;
            int i = 0;
            while (i < len) {
                width += GameScreen.charWidth + GameScreen.charGap;
                ++i;
            }
            return width - GameScreen.charGap;
        }
        return GameScreen.fonts[GameScreen.fontIndex2].stringWidth(a);
    }

    /**
     * Converts to 8.8 fixed point, so 3 becomes 768 and -3 becomes -768.
     */
    static int toFixed(int a) {
        if (a >= 0) {
            return a << 8;
        }
        return -(-a << 8);
    }

    /**
     * With b set, it returns the widest sample text for the stat instead of its live value; the
     * layout code measures these samples.
     */
    private static String formatStat(int idx, boolean b) {
        String t = "";

        switch (idx) {
            case 0: {
                if (b) {
                    t = t + "000";
                } else {
                    t = t + GameScreen.depthLimit;
                }
                break;
            }
            case 1: {
                if (b) {
                    t = t + "00";
                } else {
                    t = t + GameScreen.displayedLevel;
                }
                break;
            }
            case 2: {
                if (b) {
                    t = t + GameScreen.distinctTileCount + "/" + GameScreen.distinctTileCount;
                } else {
                    t = t + GameScreen.currentState + "/" + GameScreen.distinctTileCount;
                }
                break;
            }
            case 3: {
                if (b) {
                    t = t + "100%";
                } else {
                    t = t + getGapWidth() + "%";
                }
                break;
            }
            case 4: {
                if (b) {
                    t = "0:00";
                } else {
                    t = formatTime((long) GameScreen.elapsedMs);
                }
                break;
            }
        }

        return t;
    }

    private static int getIconWidth() {
        return GameScreen.iconWidth2;
    }

    /**
     * Returns perfectBonus minus the moves spent beyond one per flow, floored at 0. For example,
     * bonus 3, 7 moves and 5 flows give 1. A level with no moves or no flows gives 0.
     */
    private static int computeSlack(int i, int j, boolean flag) {
        int k = flag ? GameScreen.displayedLevel : GameScreen.cellCounters[i][j];
        if (k == 0) {
            return 0;
        }
        int l;
        if ((l = GameScreen.levelCounts[i][j]) == 0) {
            return 0;
        }
        int j1;
        if ((j1 = GameScreen.bonusLimit - (k - l)) < 0) {
            j1 = 0;
        }
        return j1;
    }

    private static int getRating() {
        // No moves yet counts as the top rating.
        if (GameScreen.hintCount == 0) {
            return 3;
        }
        if (GameScreen.hintCount < GameScreen.currentLevel) {
            return 3;
        }
        if (GameScreen.hintCount < GameScreen.currentLevel - (GameScreen.currentLevel >> 2)) {
            return 2;
        }
        if (GameScreen.hintCount < GameScreen.currentLevel - (GameScreen.currentLevel >> 1)) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns the top y at which content of height a is placed. It also sets bottomLimit and may
     * retarget the side items.
     */
    private static int computeCenterX(int a) {
        int j = 0;
        if (GameScreen.compactLayout) {
            j = GameScreen.screenHeight - a >> 1;
        } else {
            int k = GameScreen.barHeight2;
            GameScreen.anchorY = GameScreen.screenHeight - k;
            boolean flag = GameScreen.buttonImages != null && GameScreen.buttonImages[0] != null && GameScreen.buttonImages[1] != null;
            int l = GameScreen.screenHeight - GameScreen.buttonWidth;
            int i1;
            // When the button images are loaded and the content fits beside them, it is centred in
            // that space.
            if ((i1 = l - a) >= 0 && flag) {
                j = GameScreen.buttonPos[0] + (i1 >> 1);
                GameScreen.anchorY = GameScreen.screenHeight - GameScreen.buttonPos[1];
            } else {
                int k1;
                int l1;
                if ((l1 = (k1 = GameScreen.screenHeight - k - GameScreen.labelMinX) - a) < 0) {
                    // not enough room above the bottom bar: use the full height
                    int i2 = GameScreen.screenHeight - GameScreen.labelMinX - a;
                    j = GameScreen.labelMinX + (i2 >> 1);
                    GameScreen.anchorY = GameScreen.screenHeight;
                    // The side items slide to the bar height so the content can use the full
                    // screen.
                    GameScreen.cooldownBlock = 20;
                    int j1 = 0;
                    while (j1 < GameScreen.columns) {
                        GameScreen.columnOffset[j1] = toFixed(k);
                        ++j1;
                    }
                } else {
                    j = GameScreen.labelMinX + (l1 >> 1);
                }
            }
        }
        return j;
    }

    /**
     * Each level record holds 2 bytes per cell. A size-5 board uses 5*5*2 = 50 bytes, so a
     * 500-byte file holds 10 levels.
     */
    private static int countLevelEntries(int i) {
        int j = i + GameScreen.baseLevelSize;
        int k = j * j << 1;
        int l = GameUtil.resources.readBytes("lev" + j, -1).length;
        return l / k;
    }

    private static int getGapWidth() {
        return GameScreen.completionPercent;
    }

    /**
     * Shifts toward zero instead of toward minus infinity. For -300 >> 8, plain >> gives -2, while
     * this gives -1.
     */
    private static int shiftSigned(int value, int bits) {
        if (value >= 0) {
            return value >> bits;
        }
        return -(-value >> bits);
    }

    /**
     * Same rounding toward zero as shiftSigned, fixed at 8 bits. It undoes toFixed for whole
     * values.
     */
    private static int shiftRight8(int a) {
        if (a >= 0) {
            return a >> 8;
        }
        return -(-a >> 8);
    }

    /**
     * j = 0 selects the current value, any other j the best one.
     */
    private static String formatCounter(int i, int j) {
        String s = "";

        switch (i) {
            case 0: {
                s = s + GameScreen.depthLimit;
                break;
            }
            case 1: {
                if (j == 0) {
                    s = s + GameScreen.displayedLevel;
                } else {
                    s = s + GameScreen.displayedMax;
                }
                break;
            }
            case 2: {
                if (j == 0) {
                    s = s + GameScreen.distinctTileCount;
                } else {
                    s = s + GameScreen.hudHeight;
                }
                break;
            }
            case 3: {
                s = s + countLeft();
                break;
            }
        }

        return s;
    }

    /**
     * Width of a icons laid side by side.
     */
    private static int sumUnits(int a) {
        int b = 0;
        for (int k = 0; k < a; ++k) {
            b += getIconWidth();
        }
        return b;
    }

    /**
     * Width of unitCount icons plus the extra margin unitExtra.
     */
    private static int totalWidth() {
        int i = 0;
        for (int j = 0; j < GameScreen.pageIndex; ++j) {
            i += getIconWidth();
        }
        return i + GameScreen.extraWidth;
    }

    private static int getSpacing() {
        return 4;
    }

    /**
     * Shows minutes and seconds only; whole hours are dropped by the % 3600. For example, 3725000
     * ms gives "2:05". A leading minute zero is omitted, and seconds always get two digits.
     */
    private static String formatTime(long msec) {
        int sec = (int) (msec / 1000L);
        int i = sec % 60;
        sec -= i;
        int rem = sec % 3600;
        int minute = rem / 60;
        // The digits are also kept in minuteDigits and secondDigits, which must hold at least 2
        // entries each.
        GameScreen.altValues[1] = minute % 10;
        GameScreen.altValues[0] = minute / 10;
        GameScreen.secondDigits[1] = i % 10;
        GameScreen.secondDigits[0] = i / 10;
        StringBuffer sb = new StringBuffer();
        if (GameScreen.altValues[0] > 0) {
            sb.append(GameScreen.altValues[0]);
        }
        sb.append(GameScreen.altValues[1]);
        sb.append(":");
        sb.append(GameScreen.secondDigits[0]);
        sb.append(GameScreen.secondDigits[1]);
        return sb.toString();
    }

    /**
     * Returns {path number, position in path} for the cell, or null. Single-cell paths are
     * skipped.
     */
    private static int[] findCellIndex(int a, int b) {
        int[] ret = new int[2];
        int i = 1;
        while (i <= GameScreen.pathCount) {
            int[][] array = GameScreen.chainCells[i];
            if (GameScreen.pathLength[i] > 1) {
                int j = 0;
                while (j < GameScreen.pathLength[i]) {
                    if (a == array[j][0] && b == array[j][1]) {
                        ret[0] = i;
                        ret[1] = j;
                        return ret;
                    }
                    ++j;
                }
            }
            ++i;
        }
        return null;
    }

    /**
     * Picks the sprite shape of one path cell. 0-3 are ends, pointing to their only neighbour: 0
     * larger x, 2 smaller x, 1 larger y, 3 smaller y. 4 is straight horizontal and 5 straight
     * vertical. 6-9 are corners, chosen the same whichever way the path runs. 6 joins smaller-y
     * and smaller-x, 7 smaller-y and larger-x, 8 larger-y and larger-x, 9 larger-y and smaller-x.
     * A one-cell path is always 0.
     */
    private static int getSegmentType(int[][] array, int idx, int count) {
        int type = 0;
        int nextX = -1;
        int nextY = -1;
        int prevX = -1;
        int prevY = -1;
        int curX =  array[idx][0];
        int curY =  array[idx][1];
        boolean hasNext = false;
        if (idx > 0) {
            prevX = array[idx - 1][0];
            prevY = array[idx - 1][1];
        }
        if (idx < count - 1) {
            nextX = array[idx + 1][0];
            nextY = array[idx + 1][1];
            hasNext = true;
        }
        if (count == 1) {
            type = 0;
        } else if (idx == 0) {
            if (curX != nextX) {
                if (curX - nextX > 0) {
                    type = 2;
                } else {
                    type = 0;
                }
            } else if (curY - nextY > 0) {
                type = 3;
            } else {
                type = 1;
            }
        } else if (idx == count - 1) {
            if (curX != prevX) {
                if (curX - prevX > 0) {
                    type = 2;
                } else {
                    type = 0;
                }
            } else if (curY - prevY > 0) {
                type = 3;
            } else {
                type = 1;
            }
        } else if (curX != prevX) {
            type = 4;
            if (hasNext) {
                if (nextY - curY > 0) {
                    if (curX - prevX > 0) {
                        type = 9;
                    }
                    else {
                        type = 8;
                    }
                }
                if (nextY - curY < 0) {
                    if (curX - prevX > 0) {
                        type = 6;
                    }
                    else {
                        type = 7;
                    }
                }
            }
        } else {
            type = 5;
            if (hasNext) {
                if (nextX - curX > 0) {
                    if (curY - prevY > 0) {
                        type = 7;
                    }
                    else {
                        type = 8;
                    }
                }
                if (nextX - curX < 0) {
                    if (curY - prevY > 0) {
                        type = 6;
                    }
                    else {
                        type = 9;
                    }
                }
            }
        }
        return type;
    }

    public final void hideNotify() {
        GameScreen.isHidden = true;
        GameScreen.hideState = 1;
        // Clearing lastTick leaves no previous tick to measure the next interval from.
        if (GameScreen.lastOpenTime != 0L) {
            GameScreen.lastOpenTime = 0L;
        }
        // The busy screen is raised only for an unfinished game with no pending input.
        if (GameScreen.dirty && !GameScreen.gameOver && !GameScreen.inBattle) {
            GameScreen.pauseStart = 0L;
            if (!Input.hasInput()) {
                GameScreen.busyScreen = true;
                GameScreen.dirty = false;
            }
        }
        stopMusic();
        super.hideNotify();
    }

    static final String getBlank() {
        return "";
    }

    static final int getLeftScore() {
        return countLeft();
    }

    /**
     * Must run before any font lookup, because fonts are taken from GameUtil after setup.
     */
    private void initLayout() {
        GameScreen.screenWidth = getWidth();
        GameScreen.screenHeight = getHeight();
        GameScreen.viewWidth = GameScreen.screenWidth >> 1;
        GameScreen.viewHeight = GameScreen.screenWidth / 3;
        GameScreen.centerY2 = GameScreen.screenHeight >> 1;
        GameUtil.setup(this, GameScreen.screenWidth, GameScreen.screenHeight);
        GameScreen.fonts = GameUtil.fontTable;
    }

    /**
     * a is a size index; the board side is a + minBoardSize. The cursor starts in the middle, so a
     * side of 7 puts it at (3, 3).
     */
    private static void resetLevel(int a) {
        a += GameScreen.baseLevelSize;
        loadCursor(a);
        GameScreen.centerX = GameScreen.centerY = a >> 1;
        GameScreen.fieldsCleared = false;
        GameScreen.delayFrames = 0;
        GameScreen.cursorPos = 0;
    }

    /**
     * The first pass counts occupied tiles so the rows can be allocated exactly. Each row holds x,
     * y, pixel x, pixel y, tile type and the checkDuplicate result. Slot 6 is set by markEdges,
     * and the remaining slots stay 0.
     */
    private static void buildEdgeList(int sign) {
        spriteCount = 0;
        for (int y = 0; y < sign; ++y) {
            int x = 0;
            while (x < sign) {
                if (GameScreen.tileTypes[y][x] > 0) {
                    spriteCount++;
                }
                ++x;
            }

        }
        cellGrid = new int[spriteCount][9];
        int negTest = 0;
        int ypos = 0;
        int y = 0;
        while (y < sign) {
            int xpos = 0;
            int x = 0;
            while (x < sign) {
                if (GameScreen.tileTypes[y][x] > 0) {
                    cellGrid[negTest][0] = x;
                    cellGrid[negTest][1] = y;
                    cellGrid[negTest][2] = xpos;
                    cellGrid[negTest][3] = ypos;
                    cellGrid[negTest][4] = GameScreen.tileTypes[y][x];
                    cellGrid[negTest][5] = checkDuplicate(x, y, sign);
                    ++negTest;
                }
                ++x;
                xpos += GameScreen.tileWidth;
            }
            ++y;
            ypos += GameScreen.cellHeight;
        }
    }

    private static void markEdges(int which) {
        for (int j = 0; j < spriteCount; ++j) {
            int[] edge;
            if ((edge = cellGrid[j])[4] == which) {
                edge[6] = 1;
            }
        }
    }

    /**
     * Splits the space into equal steps and gives the leftover pixels to cellStepFull. For
     * example, 176 pixels over 3 gives a step of 58 and a full step of 60. statCount (or
     * shownStats) and sideItemCount must be above 0.
     */
    private static void computeLayout() {
        int div = GameScreen.gameMode == 1 ? GameScreen.modeIndices.length : GameScreen.clearSize;
        int rem;
        if (GameScreen.compactLayout) {
            int avail;
            GameScreen.cellStep = (avail = GameScreen.screenHeight - GameScreen.barHeight2) / div;
            rem = avail % div;
        } else {
            GameScreen.cellStep = GameScreen.screenWidth / div;
            rem = GameScreen.screenWidth % div;
        }
        GameScreen.cellStepFull = GameScreen.cellStep;
        if (rem != 0) {
            GameScreen.cellStepFull += rem;
        }
        div = GameScreen.columns;
        GameScreen.cellWidth = GameScreen.screenWidth / div;
        rem = GameScreen.screenWidth % div;
        if (GameScreen.compactLayout) {
            int avail;
            GameScreen.cellWidth = (avail = GameScreen.fastMode ? GameScreen.screenHeight - GameScreen.barHeight2 : GameScreen.screenHeight) / div;
            rem = avail % div;
        }
        GameScreen.cellWidthLast = GameScreen.cellWidth;
        if (rem != 0) {
            GameScreen.cellWidthLast += rem;
        }
        int fh = GameScreen.fonts[GameScreen.fontIndex2].getHeight();
        if (!GameScreen.compactLayout) {
            if (GameScreen.labelMinX == 0) {
                GameScreen.labelMinX = fh;
            }
            // The top bar is never shorter than clearBuffer.
            if (GameScreen.labelMinX < GameScreen.minRowHeight) {
                GameScreen.labelMinX = GameScreen.minRowHeight;
            }
        }
        computeItemSpacing();
    }

    private static void initLabels() {
        int count;
        // labelWidth is the widest sample stat text plus half of clearBuffer.
        GameScreen.clearBuffer = new int[count = GameScreen.clearSize];
        GameScreen.labelMaxWidth = 0;
        for (int i = 0; i < count; ++i) {
            String s = formatStat(i, true);
            int w = GameScreen.fonts[GameScreen.fontIndex2].stringWidth(s);
            if (GameScreen.labelMaxWidth < w) {
                GameScreen.labelMaxWidth = w;
            }
        }
        GameScreen.labelMaxWidth += GameScreen.minRowHeight >> 1;
        int spacing = GameScreen.compactLayout ? GameScreen.labelMaxWidth : GameScreen.labelMinX;
        for (int i = 0; i < count; ++i) {
            // Positions start at spacing and grow by half of it, stored in 8.8 fixed point. With
            // spacing 16 they are 16, 24, 32, stored as 4096, 6144, 8192.
            GameScreen.clearBuffer[i] = toFixed(spacing + (spacing >> 1) * i);
        }
        int items;
        GameScreen.columnX = new int[items = GameScreen.columns];
        GameScreen.columnOffset = new int[items];
        int base = GameScreen.compactLayout ? GameScreen.arrowSize : GameScreen.barHeight2;
        for (int i = 0; i < items; ++i) {
            GameScreen.columnX[i] = toFixed(base);
        }
    }

    /**
     * barWidth is the gap left between stat columns after two digit widths of margin and each
     * column's width. At least two columns are needed, or the division fails.
     */
    private static void computeItemSpacing() {
        byte a = GameScreen.fontIndex2;
        int j = GameScreen.fonts[a].stringWidth("0");
        int k = j >> 1;
        int numColumns = GameScreen.gameMode == 1 ? GameScreen.modeIndices.length : GameScreen.clearSize;
        int space = j;
        itemWidths = new int[numColumns];
        j = space << 1;
        for (int l = 0; l < numColumns; ++l) {
            int idx = l;
            if (GameScreen.gameMode == 1) {
                idx = GameScreen.modeIndices[l];
            }
            String s = formatStat(idx, true);
            GameScreen.itemWidths[l] = GameScreen.intHudWidth + k + GameScreen.fonts[a].stringWidth(s);
            j += GameScreen.itemWidths[l];
        }
        GameScreen.itemSpacing = (GameScreen.screenWidth - j) / (numColumns - 1);
    }

    private static void layoutHelp() {
        if (!isSpecialNode()) {
            return;
        }
        int var = 0;
        if (GameScreen.demoMode) {
            switch (GameScreen.currentLevel2) {
                case 6: {
                    var = 1;
                    break;
                }
                case 8: {
                    var = 2;
                    break;
                }
                case 21: {
                    var = 3;
                    break;
                }
            }
        } else {
            switch (GameScreen.currentLevel2) {
                case 3: {
                    var = 2;
                    break;
                }
                case 23: {
                    var = 4;
                    break;
                }
            }
        }
        byte idx = GameScreen.fontIndex2;
        GameScreen.helpPad = GameScreen.fonts[idx].stringWidth("000");
        int minSide = GameScreen.screenWidth < GameScreen.screenHeight ? GameScreen.screenWidth : GameScreen.screenHeight;
        // The text width is the shorter screen side less an eighth, less padding on both sides.
        // For a 176-pixel side with 12-pixel padding: 176-22-24 = 130.
        int width = minSide - (minSide >> 3) - (GameScreen.helpPad << 1);
        String text = GameScreen.strings[5][var];
        GameScreen.helpLines = GameUtil.resources.wrap(text, GameScreen.fonts[idx], width, true);
        int lh = GameScreen.fonts[idx].getHeight();
        int leading = GameScreen.fonts[idx].lineSpacing;
        // Leading is added between lines but not after the last one.
        int totalHeight = GameScreen.helpLines.length * (lh + leading) - leading;
        GameScreen.boxWidth = width + (GameScreen.helpPad << 1);
        GameScreen.bottomPadding = totalHeight + (GameScreen.helpPad << 1);
    }

    private static void initRandomGrid() {
        // With no random tiles the existing grid is left as it is.
        if (GameScreen.colorCount == 0) {
            return;
        }
        GameScreen.cellValues = new int[GameScreen.cols][GameScreen.gridColumns];
        for (int y = 0; y < GameScreen.cols; ++y) {
            for (int x = 0; x < GameScreen.gridColumns; ++x) {
                GameScreen.cellValues[y][x] = GameUtil.random(0, GameScreen.colorCount - 1);
            }
        }
    }

    private static void buildLevelCounts() {
        GameScreen.levelCounts = new int[GameScreen.animCount][];
        for (int i = 0; i < GameScreen.animCount; ++i) {
            GameScreen.levelCounts[i] = new int[GameScreen.animTimes[i]];
            int a = i + GameScreen.baseLevelSize;
            int b = a * a << 1;
            int offset = 0;
            byte[] data = GameUtil.resources.readBytes("lev" + a, -1);
            int index = 0;
            // A level's flow count is the number of distinct positive path ids at its even byte
            // offsets. Every id must be at most pathCount to fit in seen.
            while (offset < data.length) {
                int[] seen = new int[GameScreen.pathCount + 1];
                for (int pos = offset; pos < offset + b; pos += 2) {
                    if (data[pos] > 0) {
                        seen[data[pos]] = 1;
                    }
                }
                int count = 0;
                for (int k = 1; k <= GameScreen.pathCount; ++k) {
                    count += seen[k];
                }
                GameScreen.levelCounts[i][index] = count;
                offset += b;
                ++index;
            }
        }
    }

    /**
     * Assets are loaded before the message is shown, and the state is set to 5.
     */
    private final void drawTitle(int g) {
        preloadGroup(5, true);
        loadBackground();
        loadLampImages();
        loadM0Image();
        GameScreen.gameState = 5;
        int lineHeight = GameScreen.fonts[GameScreen.fontIndex].getHeight();
        int boxWidth = GameScreen.screenWidth - (GameScreen.screenWidth >> 3);
        showMessage(g, GameScreen.screenWidth - boxWidth >> 1, GameScreen.centerY2, boxWidth, lineHeight, GameScreen.strings[0][6]);
    }

    /**
     * Runs only once: after the menus grow, their length exceeds menuCount, so later calls return
     * here. It adds one size menu at index menuCount, then one menu per random level size.
     */
    private static void addLevelEntries() {
        if (GameScreen.attackSlot != GameScreen.scriptSteps.length) {
            return;
        }
        int tb = GameScreen.attackSlot;
        int te = GameScreen.extraNames.length;
        int tf = 1 + te;
        int[][] grownMenus = new int[GameScreen.attackSlot + tf][];
        int k = GameScreen.attackSlot - 1;
        while (k >= 0) {
            grownMenus[k] = new int[GameScreen.scriptSteps[k].length];
            System.arraycopy(GameScreen.scriptSteps[k], 0, grownMenus[k], 0, GameScreen.scriptSteps[k].length);
            --k;
        }
        GameScreen.scriptSteps = grownMenus;
        k = tf - 1;
        // Every new menu index is inserted into menu 2, going from the highest index down.
        while (k >= 0) {
            int[] dummyNewMode = {-1};
            GameScreen.scriptSteps[2] = insertIntoPath(GameScreen.scriptSteps[2], tb + k, dummyNewMode);
            --k;
        }
        int added = GameScreen.animCount + te;
        int tg = GameScreen.strings[1].length;
        String[] h = new String[GameScreen.strings[1].length + added];
        System.arraycopy(GameScreen.strings[1], 0, h, 0, GameScreen.strings[1].length);
        GameScreen.strings[1] = h;
        for (int i1 = 0; i1 < GameScreen.animCount; ++i1) {
            int size = GameScreen.baseLevelSize + i1;
            // The last two labels before growth supply the words for the new entries, so
            // strings[1] must end with them.
            GameScreen.strings[1][tg + i1] = GameScreen.strings[1][tg - 2] + " " + size + "x" + size;
            int w = GameScreen.fonts[GameScreen.fontIndex2].stringWidth(GameScreen.strings[1][tg + i1]);
            if (GameScreen.hintLength < w) {
                GameScreen.hintLength = w;
            }
        }
        for (int i1 = 0; i1 < te; ++i1) {
            GameScreen.strings[1][tg + GameScreen.animCount + i1] = GameScreen.extraNames[i1] + " " + GameScreen.strings[1][tg - 1];
            // The width is measured with a sample counter and the done text appended, so the menu
            // fits them.
            int w = GameScreen.fonts[GameScreen.fontIndex2].stringWidth(GameScreen.strings[1][tg + GameScreen.animCount + i1] + "  00 " + GameScreen.strings[GameScreen.hintSection][0]);
            if (GameScreen.hintLength < w) {
                GameScreen.hintLength = w;
            }
        }
        // Size menu row: 2, item count, levelMenuId, 1, then one label index per board size.
        GameScreen.scriptSteps[tb] = new int[4 + GameScreen.animCount];
        GameScreen.scriptSteps[tb][0] = 2;
        GameScreen.scriptSteps[tb][1] = GameScreen.animCount;
        GameScreen.scriptSteps[tb][2] = GameScreen.altLevelRow;
        GameScreen.scriptSteps[tb][3] = 1;
        for (int i1 = 0; i1 < GameScreen.animCount; ++i1) {
            GameScreen.scriptSteps[tb][4 + i1] = tg + i1;
        }
        tb++;
        for (int i1 = 0; i1 < te; ++i1) {
            GameScreen.scriptSteps[tb + i1] = new int[3];
            GameScreen.scriptSteps[tb + i1][0] = 1;
            GameScreen.scriptSteps[tb + i1][1] = tg + GameScreen.animCount + i1;
            GameScreen.scriptSteps[tb + i1][2] = 1;
        }
    }

    private static void checkSounds() {
        GameScreen.lastScore = GameScreen.countSoundFiles("/mm");
        // Music stays on when "/mm.mid" exists or numbered sound files are found under "/".
        GameScreen.bestScore = GameScreen.countSoundFiles("/");
        GameScreen.soundEnabled = GameScreen.lastScore != 0;
        if (GameUtil.resources.fileSize("/mm.mid") <= 0 && GameScreen.bestScore == 0 && GameScreen.lastScore == 0) {
            GameScreen.musicEnabled = false;
            return;
        }
        GameScreen.musicEnabled = true;
    }

	private final void showSummary() {
		gameOver = true;
		saveState((byte) 3);
		saveState((byte) 0);
		handleEvent(3);
		int rowCount;
		menuItems2 = new String[rowCount = helpPage][2];
		optionCounts = new int[rowCount];
		labelOffset = 0;
		int currentMode = gameMode;
		effectTimers = new int[bonusLimit];
		int offset = 8;
		// Column offsets run 8, 16, 24 and so on.
		for (int column = 0; column < bonusLimit; column++) {
			effectTimers[column] = offset;
			offset += 8;
		}
		if (gameMode == 1) {
			// In mode 1 this round is added to the running totals before the rows are formatted,
			// so the shown values include it.
			displayedMax += displayedLevel;
			hudHeight += currentState;
		}
		for (int row = 0; row < rowCount; row++) {
			// Row labels come from strings[7] starting at index 3. Rows past 3 keep an empty
			// value.
			menuItems2[row][0] = strings[7][3 + row];
			menuItems2[row][1] = "";
			switch (row) {
				case 0:
					menuItems2[row][1] = formatCounter(2, currentMode);
					optionCounts[row] = 2;
					break;
				case 1:
					menuItems2[row][1] = formatCounter(1, currentMode);
					optionCounts[row] = 1;
					break;
				case 2:
					menuItems2[row][1] = formatCounter(0, currentMode);
					optionCounts[row] = 0;
					break;
				case 3:
					optionCounts[row] = 0;
					menuItems2[row][1] = formatCounter(3, currentMode);
					break;
				default:
					break;
			}
			// The widest value is kept so the value column can be aligned.
			int width = fonts[fontIndex2].stringWidth(menuItems2[row][1]);
			if (labelOffset < width) {
				labelOffset = width;
			}
		}
	}

	// Computes cell centers for every page; a positive height spreads the rows over it.
	private static void layoutGrid(int availableHeight) {
		if (arrowImages2 != null && arrowImages2[0] != null) {
			buttonWidth2 = arrowImages2[0].getWidth();
			cellH = arrowImages2[0].getHeight();
		}
		computeBlockCounts();
		int pageCount;
		cellXs = new int[pageCount = groupSizes[animIndexA]][];
		cellYs = new int[pageCount][];
		int cellCount = getIconWidth();
		int columns = gridCols;
		int rows = gridRows;
		cellPadX = -1;
		cellPadY = cellPadX;
		if (availableHeight > 0) {
			// Spreads leftover height evenly over rows + 1 gaps. Height 100 with four 20-pixel
			// rows gives (100 - 80) / 5 = 4. Negative results are clamped to -1, the default
			// 1-pixel overlap.
			cellPadY = (availableHeight - cellH * rows) / (rows + 1);
			if (cellPadY < 0 || cellPadY < cellPadX) {
				cellPadY = cellPadX;
			}
		}
		int spacingX = cellPadX;
		int spacingY = cellPadY;
		gridTotalW = (buttonWidth2 + spacingX) * columns + spacingX;
		gridTotalH = (cellH + spacingY) * rows + spacingY;
		if (gridTotalW > screenWidth) {
			// The grid is too wide, so the spacing is shrunk to fit the screen; it may go
			// negative, which makes cells overlap.
			spacingX = (screenWidth - buttonWidth2 * columns) / (columns + 1);
			gridTotalW = (buttonWidth2 + spacingX) * columns + spacingX;
		}
		if (gridTotalH > screenHeight - barHeight2) {
			spacingY = (screenHeight - barHeight2 - cellH * rows) / (rows + 1);
			gridTotalH = (cellH + spacingY) * rows + spacingY;
		}
		// Shift binds looser than minus, so this is (screenWidth - gridWidth) / 2. The centres
		// computed below are relative to this origin.
		gridX = screenWidth - gridTotalW >> 1;
		gridY = screenHeight - barHeight2 - gridTotalH >> 1;
		int firstCenterY = spacingY + (cellH >> 1);
		int firstCenterX = spacingX + (buttonWidth2 >> 1);
		for (int page = 0; page < pageCount; page++) {
			cellXs[page] = new int[cellCount];
			cellYs[page] = new int[cellCount];
			int y = firstCenterY;
			int index = 0;
			for (int row = 0; row < rows; row++) {
				int x = firstCenterX;
				for (int column = 0; column < columns; column++) {
					cellXs[page][index] = x;
					cellYs[page][index] = y;
					index++;
					x += buttonWidth2 + spacingX;
				}
				y += cellH + spacingY;
			}
		}
	}

	// Fits a 4x4 grid below the title, dropping rows until it fits the screen.
	private static void layoutMenuGrid() {
		layoutDone = true;
		gridCols = 4;
		gridRows = 4;
		layoutGrid(-1);
		int fontHeight = fonts[fontIndex2].getHeight();
		bodyHeight = fixedLineHeight > 0 ? fixedLineHeight : fontHeight + (fontHeight >> 1);
		int freeSpace;
		// First try at default spacing. If the grid leaves no room, spread it over the available
		// height; if still none, drop a row and repeat.
		if ((freeSpace = screenHeight - barHeight2 - bodyHeight - gridTotalH - footerHeight) <= 0) {
			layoutGrid(screenHeight - barHeight2 - bodyHeight - footerHeight);
			freeSpace = screenHeight - barHeight2 - bodyHeight - gridTotalH - footerHeight;
			while (freeSpace <= 0) {
				gridRows--;
				layoutGrid(-1);
				if ((freeSpace = screenHeight - barHeight2 - bodyHeight - gridTotalH - footerHeight) <= 0) {
					layoutGrid(screenHeight - barHeight2 - bodyHeight - footerHeight);
					freeSpace = screenHeight - barHeight2 - bodyHeight - gridTotalH - footerHeight;
				}
			}
		}
		computeBlockCounts();
		// The free space is split into quarters: one above the title, one between the title and
		// the grid, and one below the footer.
		topArea = freeSpace / 4;
		headerH = topArea;
		gridY = headerH + bodyHeight + topArea;
		// footerY is the footer's vertical centre, measured up from the bottom of the area above
		// the title image.
		dotY = screenHeight - barHeight2 - (footerHeight >> 1) - topArea;
	}

	private static void computeGroupTotals() {
		rowHeights = new int[animCount];
		for (int group = 0; group < animCount; group++) {
			int size = animTimes[group];
			for (int item = 0; item < size; item++) {
				rowHeights[group] += computeSlack(group, item, false);
			}
		}
	}

	private static void allocateLayers() {
		// One layer per level 0..maxLayer, each able to hold every map cell as 4 ints.
		chainCells = new int[pathCount + 1][gridColumns * cols][4];
		pathLength = new int[pathCount + 1];
	}

	private static void startPause() {
		// Acts once per request; the flag is cleared so the pause starts only once.
		if (!hasSave) {
			return;
		}
		hasSave = false;
		bonusActive = true;
		minSpreadLevel = 1;
		endTag = 0;
	}

	private static boolean hasActiveUnit() {
		for (int index = 0; index < spriteCount; index++) {
			int[] unit;
			// A unit counts as active when its entry 6 is positive.
			if ((unit = cellGrid[index])[6] > 0) {
				return true;
			}
		}
		return false;
	}

	private static boolean isSpecialNode() {
		if (demoMode) {
			switch (currentLevel2) {
				case 6:
				case 8:
				case 21:
					return true;
				default:
					break;
			}
		} else {
			switch (currentLevel2) {
				case 3:
				case 23:
					return true;
				default:
					break;
			}
		}
		return false;
	}

	// Links of a node start at column 4.
	private static boolean isLinkedNodeGoal(int direction) {
		// Index 0 of the linked node's row is compared with 2.
		int linked = levelData[currentLevel2][direction + 4];
		if (levelData[linked][0] == 2) {
			return true;
		}
		return false;
	}

	private final void handleKey() {
		keyHandled = true;
		switch (nextScreen) {
			case -7:
			case 35:
				// Cancel: on the summary it quits. Otherwise it opens the pause menu (menu 4 if
				// none is pending) and starts the exit timer.
				if (!bonusActive && !animating) {
					if (gameOver) {
						flashKey(nextScreen);
						cheatEnabled = true;
						dirty = false;
						break;
					}
					if (pendingAction < 0) {
						pendingAction = 4;
					}
					runPendingAction();
					pauseStart = 0L;
					energy = toFixed(labelMinX);
					busyScreen = true;
					dirty = false;
					break;
				}
				// While paused or confirming, cancel only dismisses the confirm, and the key is
				// dropped.
				if (animating) {
					animating = false;
				}
				nextScreen = 0;
				return;
			case -6:
			case -5:
			case 42:
			case 53:
				if (animating) {
					flashKey(nextScreen);
					animating = false;
					break;
				}
				if (bonusActive) {
					break;
				}
				if (gameOver) {
					// With resetOnConfirm set, the confirm is handed to Input and the summary
					// stays shown.
					if (hasMusicSupport) {
						Input.begin();
						Input.delay = 3L;
					} else {
						flashKey(nextScreen);
						gameOver = false;
						if (gameMode == 1) {
							advanceLevel(true, false);
						} else {
							moveCursor(1);
						}
					}
					nextScreen = 0;
					return;
				}
				if (pendingAction >= 0) {
					runPendingAction();
					break;
				}
				checkTouch();
				break;
			case -4:
			case 54:
				if (!bonusActive && !animating) {
					if (gameOver) {
						break;
					}
					moveCursor(1, 0);
					break;
				}
				nextScreen = 0;
				return;
			case -3:
			case 52:
				if (!bonusActive && !animating) {
					if (gameOver) {
						break;
					}
					moveCursor(-1, 0);
					break;
				}
				nextScreen = 0;
				return;
			case -2:
			case 56:
				if (!bonusActive && !animating) {
					if (gameOver) {
						break;
					}
					moveCursor(0, 1);
					break;
				}
				nextScreen = 0;
				return;
			case -1:
			case 50:
				if (!bonusActive && !animating) {
					if (gameOver) {
						break;
					}
					moveCursor(0, -1);
					break;
				}
				nextScreen = 0;
				return;
			case 48:
				if (!bonusActive && !animating) {
					handleZeroKey();
					break;
				}
				nextScreen = 0;
				return;
			case 49:
				// Keypad '1' also shows a hint when hintKeyEnabled is set.
				if (!bonusActive && !animating) {
					moveCursorSilently(-1, -1);
					if (debugEnabled) {
						setPressed(true);
					}
					nextScreen = 0;
					return;
				}
				nextScreen = 0;
				return;
			case 51:
				if (!bonusActive && !animating) {
					moveCursorSilently(1, -1);
					break;
				}
				nextScreen = 0;
				return;
			case 55:
				if (!bonusActive && !animating) {
					moveCursorSilently(-1, 1);
					break;
				}
				nextScreen = 0;
				return;
			case 57:
				if (!bonusActive && !animating) {
					moveCursorSilently(1, 1);
					break;
				}
				nextScreen = 0;
				return;
			// Unlisted keys return without clearing currentKey; cases that break clear it below.
			default:
				return;
		}
		nextScreen = 0;
	}

	// True on the first frame of a press, then every few frames while held.
	private static boolean shouldRepeatKey() {
		repeatCount++;
		if (changed) {
			changed = false;
			return true;
		}
		// keyPressed resets the counter to 0, so this fires on call 1, then call 7, then every 4th
		// call (reset to 3, fires again above 6).
		if (repeatCount > 6) {
			repeatCount = 3;
			return true;
		}
		return false;
	}

	protected final void keyPressed(int keyCode) {
		// Records the raw code before mapping. If mapping throws, the raw code is kept.
		handleKey(keyCode);
		repeatCount = 0;
		changed = true;
		bannerShown = true;
		try {
			keyCode = BaseCanvas.mapKeyCode(keyCode);
		} catch (Exception ignored) {}
		autoSave();
		// Overlay, Input and Popup get the key first, in that order; a true return stops the game
		// from seeing it.
		if (Overlay.handleKeyPressed(keyCode)) {
			return;
		}
		if (Input.handleKeyPressed(keyCode)) {
			return;
		}
		if (Popup.handleKeyPressed(keyCode)) {
			return;
		}
		switch (gameState) {
			case 12:
				if (cheatArmed) {
					long currentTimeMillis;
					// Only keys more than a second after lastKeyTime shift into the history; the
					// oldest entry drops off the front.
					if ((currentTimeMillis = System.currentTimeMillis()) - lastKeyTime > 1000L) {
						for (int index = 0; index < keyBuffer.length - 1; index++) {
							keyBuffer[index] = keyBuffer[index + 1];
						}
						keyBuffer[keyBuffer.length - 1] = keyCode;
					}
					checkCheatCode();
				}
				break;
			default:
				break;
		}
		nextScreen = keyCode;
		// Cleared so keyReleased can tell whether the loop acted on this key before it was
		// released.
		keyHandled = false;
	}

	protected final void keyReleased(int keyCode) {
		cancelled = false;
		if (Overlay.handleKeyReleased()) {
			return;
		}
		if (Input.handleKeyReleased()) {
			return;
		}
		if (Popup.handleKeyReleased()) {
			return;
		}
		// A key the game loop already handled is cleared on release. An unhandled one is only
		// flagged, so the text box loop still sees a quick tap for one frame before clearing it.
		if (keyHandled) {
			nextScreen = 0;
			return;
		}
		keyReleasedFlag = true;
	}

	static final int baseValue() {
		return 1;
	}

	private static void openTextBox(String text, int x, int y, int width, int height, boolean withScrollBar,
			boolean includeFirstLine, boolean autoScrollEnabled, int scrollSpeed, boolean translate,
			boolean animateOpen) {
		clearFlags();
		nextScreen = 0;
		scrollVelocity = 0;
		fontSelect = fontIndex2;
		if (iconImage4 != null) {
			iconHeight2 = iconImage4.getHeight();
			iconWidth = iconImage4.getWidth();
			if (iconFrames != null && iconFrames[0] != null) {
				int arrowWidth = iconFrames[0].getWidth();
				if (iconWidth < arrowWidth) {
					iconWidth = arrowWidth;
				}
			}
		}
		charWidth2 = fonts[0].stringWidth("00");
		textOffset = withScrollBar ? iconWidth + charWidth2 : charWidth2;
		bottomPad = topPad = charWidth2;
		if (compactLayout) {
			// Halves top and bottom padding, rounding up: paddingSide 9 gives 5.
			bottomPad = topPad = charWidth2 - (charWidth2 >> 1);
		}
		if (busyFlag && menuTick > 0) {
			textOffset = charWidth2;
		}
		areaLeft = x;
		areaTop = y;
		areaX = width;
		areaHeight = height;
		textX = x + charWidth2;
		textY = areaTop + topPad;
		menuRowCount = width - charWidth2 - textOffset;
		areaHeightInner = areaHeight - topPad - bottomPad;
		startAtZero = includeFirstLine;
		wrapLines = translate;
		setText(text, wrapLines);
		// Must follow setText, which wraps to textAreaWidth; resetScroll below needs the final
		// textHeight.
		measureLines();
		// Choice and icon dialogs ignore the given y and height: the box is sized to the full text
		// and centred vertically.
		if (flagJ || flagK) {
			int fullHeight;
			areaHeightInner = fullHeight = totalHeight;
			textY = screenHeight - areaHeightInner >> 1;
			topPad = bottomPad = fonts[fontIndex2].getHeight();
			areaTop = textY - topPad;
			areaHeight = areaHeightInner + topPad + bottomPad;
		}
		if (flagJ) {
			choiceCount = 2;
			int fontHeight = fonts[fontIndex2].getHeight();
			int lineHeight;
			if (fixedLineHeight > 0) {
				lineHeight = fixedLineHeight;
				int start = 0;
			} else {
				lineHeight = fontHeight << 1;
			}
			int rowHeight = lineHeight;
			int choicesHeight = 0;
			for (int choice = 0; choice < choiceCount; choice++) {
				choicesHeight += rowHeight + choiceSpacing;
			}
			// Raises the box by half of two choice rows, leaving room for the choices beneath it.
			areaTop -= choicesHeight >> 1;
			textY -= choicesHeight >> 1;
		}
		if (busyFlag) {
			// The image dialog starts a full screen lower and slides up as runTextBox moves
			// dialogSlide to 0.
			hudYOffset = toFixed(screenHeight);
			if (menuTick > 0) {
				topPad = bottomPad = fonts[fontIndex2].getHeight();
				int fullHeight;
				areaHeightInner = fullHeight = totalHeight;
				areaHeight = areaHeightInner + topPad + bottomPad;
				areaTop = screenHeight - areaHeight - bottomHeight >> 1;
				textY = areaTop + topPad;
				withScrollBar = false;
				autoScrollEnabled = false;
			}
		}
		reverseMenu = autoScrollEnabled;
		extraSpacing = scrollSpeed;
		resetScroll(reverseMenu);
		hasIcon = withScrollBar;
		bottomFontHeight = fonts[fontIndex].getHeight();
		if (hasIcon) {
			iconX = textX + menuRowCount + (charWidth2 >> 1);
			switch (layoutMode) {
				case 4:
				case 5:
					iconX = textX + menuRowCount + (charWidth2 >> 1) + (charWidth2 >> 2);
					break;
				default:
					break;
			}
			iconY = textY;
			iconClipH = areaHeightInner;
			if (iconFrames != null) {
				// The track is shortened at both ends to make room for the arrows; layouts 4 and 5
				// use no inset.
				int inset = barHeight + 3;
				switch (layoutMode) {
					case 3:
						inset >>= 1;
						break;
					case 4:
					case 5:
						inset = 0;
						break;
					default:
						break;
				}
				if (compactLayout) {
					inset += charWidth2 >> 1;
				}
				iconY += inset;
				iconClipH -= inset << 1;
			}
			interpolateScroll();
		}
		if (animateOpen) {
			overlayHeight = toFixed(areaHeight);
		} else {
			overlayHeight = 0;
		}
		boolean[] states;
		cheatUnlocked = states = new boolean[]{false, false, false, false};
	}

	private static void measureLines() {
		if (menuItems == null) {
			return;
		}
		lineHeights = new int[menuItems.length];
		lineWidths = new int[levelStep];
		// Every marker starts at -1.
		for (int index = levelStep - 1; index >= 0; index--) {
			lineWidths[index] = -1;
		}
		for (int line = 0; line < menuItems.length; line++) {
			if (line == 0) {
				if (flagK) {
					lineHeights[line] = headerWidths[0] + fonts[fontIndex].lineSpacing;
					continue;
				}
				if (busyFlag) {
					lineHeights[line] = iconHeight + fonts[fontIndex].lineSpacing;
					continue;
				}
			}
			if (menuItems[line].startsWith("00000")) {
				lineHeights[line] = fonts[fontIndex].getHeight() + fonts[fontIndex].lineSpacing;
			} else {
				lineHeights[line] = fonts[fontIndex2].getHeight() + fonts[fontIndex2].lineSpacing;
			}
		}
		totalHeight = 0;
		int first = 0;
		// A hidden first line is left out of the scrollable height.
		if (!startAtZero) {
			first = 1;
		}
		for (; first < lineHeights.length; first++) {
			totalHeight += lineHeights[first];
		}
	}

	private static void setText(String text, boolean translate) {
		menuItems = null;
		Object previous = null;
		String prepared;
		if (translate) {
			prepared = GameUtil.resources.localize(text);
		} else {
			prepared = text;
		}
		// The first line is reserved for the icon or image.
		if (flagK || busyFlag) {
			prepared = new StringBuffer().append("\r\n").append(prepared).toString();
		}
		menuItems = GameUtil.resources.wrap(prepared, fonts[fontIndex2], menuRowCount, true);
		lineTotal = menuItems.length;
		totalHeight = 0;
	}

	private static void drawTextBox(Graphics graphics) {
		int offsetX = 0;
		int offsetY = 0;
		if (flagK || busyFlag) {
			offsetX = footerX;
			offsetY = footerExtraY;
		}
		// After slideDelay runs out, the image dialog jumps to the box offset and eases back to 0.
		// Until then the offset stays at boxOffsetX/Y.
		if (busyFlag && hudYOffset == 0) {
			if (angle2 > 0) {
				angle2 -= arrowStep;
				if (angle2 <= 0) {
					arrowX = toFixed(footerX);
					arrowY = toFixed(footerExtraY);
				}
			} else {
				arrowX = approach(arrowX, 4, 0);
				arrowY = approach(arrowY, 4, 0);
				offsetX = shiftRight8(arrowX);
				offsetY = shiftRight8(arrowY);
			}
		}
		int slide = shiftRight8(hudYOffset);
		drawHud(graphics, offsetX, offsetY);
		if (hasIcon) {
			drawScrollBar(graphics, iconX + offsetX, iconY + slide + offsetY, iconWidth, iconHeight2,
					iconOffsetY + slide + offsetY, iconClipH);
		}
		int x = textX + offsetX;
		// Text starts at the box bottom and rises as scrollPos grows; scrollPos and scrollOffset
		// are summed before the shift, 8 fractional bits. With textAreaHeight 60 and scrollPos 60
		// << 8, the first line sits at textY.
		int y = textY + slide + offsetY + areaHeightInner - (scrollPos + scrollFrac >> 8);
		int first = startAtZero ? 0 : 1;
		int count = lineTotal;
		int bottom = textY + areaHeightInner + slide + offsetY;
		graphics.setClip(textX + offsetX, textY + slide + offsetY, menuRowCount, areaHeightInner);
		Object previous = null;
		for (int line = first; line < count; line++) {
			// Only lines overlapping the visible area are drawn, but y still advances for every
			// line.
			if (y >= textY - lineHeights[line] && y <= bottom && menuItems[line] != null) {
				String text = menuItems[line];
				int drawX = x;
				// Graphics LEFT | VCENTER; 3 below is HCENTER | VCENTER.
				int anchor = 6;
				if (busyFlag && menuTick > 0) {
					drawX = x + (menuRowCount >> 1);
					anchor = 3;
				}
				if (line == 0 && flagK) {
					drawBackgroundImage(graphics, 0, x + (menuRowCount >> 1) - (arrowSize >> 1),
							y + (lineHeights[line] >> 1) - (barHeight2 >> 1), false);
				} else if (line == 0 && busyFlag) {
					int centerX = x + (menuRowCount >> 1);
					drawTiledImage(graphics, iconImage2, iconCoords, menuTick, centerX,
							y + (lineHeights[line] >> 1), 3);
				} else {
					if (cheatArmed && line >= 1 && line <= 3 || busyFlag && menuTick == 0 && line == 1) {
						drawX = x + (menuRowCount >> 1);
						anchor = 3;
					}
					// Lines starting with "00000" show displayNumber instead of their text and use
					// the alt font height in measureLines.
					if (text.startsWith("00000")) {
						fonts[fontSelect].drawString(graphics, new StringBuffer().append(depthLimit).append("").toString(),
								drawX, y + (lineHeights[line] >> 1), anchor);
					} else {
						fonts[fontSelect].drawString(graphics, text, drawX, y + (lineHeights[line] >> 1), anchor);
					}
				}
			}
			y += lineHeights[line];
		}
	}

	// Runs the text box until a confirm or cancel key; returns that key.
	private final int runTextBox() {
		int result = 0;
		int running = 1;
		int idle = 0;
		nextScreen = 0;
		checkCheatKeys();
		while (running != 0) {
			flagBits++;
			updateAnimations();
			hudYOffset = approach(hudYOffset, 2, 0);
			rotateAngle(arrowStep, bottomHeight);
			interpolateScroll();
			overlayHeight = approach(overlayHeight, 2, 0);
			GameUtil.repaintNow();
			result = nextScreen;
			int sideKey = 0;
			switch (nextScreen) {
				case -7:
				case -6:
				case -5:
				case 35:
				case 42:
				case 53:
					flashKey(nextScreen);
					if (flagK) {
						// In an icon dialog, only -7 gives a false result.
						if (nextScreen == -7) {
							confirmed = false;
						} else {
							confirmed = true;
						}
					}
					// In a choice dialog the cancel keys leave running set, so only a confirm key
					// closes it. The first choice counts as accepted.
					if (flagJ) {
						if (nextScreen == -7 || nextScreen == 35) {
							break;
						}
						answered = choiceIndex == 0;
					}
					nextScreen = 0;
					running = 0;
					break;
				case -4:
				case 54:
					sideKey = 1;
					break;
				case -3:
				case 52:
					sideKey = 1;
					break;
				case -2:
				case 56:
					if (flagJ) {
						choiceIndex++;
						if (choiceIndex >= choiceCount) {
							choiceIndex = 0;
						}
						nextScreen = 0;
						break;
					}
					lastDirection = 2;
					if (hasIcon) {
						// Each frame the key is held adds 1 pixel per frame of speed, up to 5.
						scrollVelocity += 256;
						if (scrollVelocity > 1280) {
							scrollVelocity = 1280;
						}
					}
					break;
				case -1:
				case 50:
					if (flagJ) {
						choiceIndex--;
						if (choiceIndex < 0) {
							choiceIndex = choiceCount - 1;
						}
						nextScreen = 0;
						break;
					}
					lastDirection = -2;
					if (hasIcon) {
						scrollVelocity -= 256;
						// The floor is lowered by autoScrollSpeed because that speed is added to
						// scrollPos as well, so holding up still nets at most 1280 (5 pixels) per
						// frame upward.
						if (scrollVelocity < -1280 - extraSpacing) {
							scrollVelocity = -1280 - extraSpacing;
						}
					}
					break;
				default:
					break;
			}
			keyHandled = true;
			if (keyReleasedFlag) {
				nextScreen = 0;
				keyReleasedFlag = false;
			}
			checkCheatKeys();
			int max = scrollMax;
			int min = scrollMin;
			int speed;
			int overflowTo;
			int underflowTo;
			// Auto scrolling wraps around, manual scrolling stops at the ends.
			if (reverseMenu) {
				speed = extraSpacing;
				overflowTo = 0;
				underflowTo = 0;
			} else {
				speed = 0;
				overflowTo = max;
				underflowTo = min;
			}
			// A left or right key pauses auto scrolling for that frame.
			if (sideKey != 0) {
				speed = 0;
			}
			scrollPos += speed + scrollVelocity;
			if (scrollPos >> 8 > max) {
				scrollPos = overflowTo << 8;
			}
			if (scrollPos >> 8 < min) {
				scrollPos = underflowTo << 8;
			}
			// Velocity decays by 128 per frame. A single press of 256 moves 256 + 128 = 1.5 pixels
			// in total.
			if (scrollVelocity != 0) {
				if (scrollVelocity < 0) {
					scrollVelocity += 128;
				} else {
					scrollVelocity -= 128;
				}
			}
			GameUtil.sleepFrame(frameDelay);
		}
		return result;
	}

	static void drawScrollBar(Graphics graphics, int x, int y, int width, int knobHeight, int knobY, int trackHeight) {
		// Arrows sit 3 pixels outside each end of the track.
		drawTriangle(graphics, 0, x + (width >> 1), y - 3, bannerX, false);
		drawTriangle(graphics, 1, x + (width >> 1), y + trackHeight + 3, bannerX, false);
		if (iconImage4 != null) {
			// 17 is HCENTER | TOP, so knobY is the knob's top edge.
			graphics.drawImage(iconImage4, x + (width >> 1), knobY, 17);
			return;
		}
		// Without a knob image the knob is four 1-pixel columns, the outer two a pixel shorter at
		// each end, giving rounded corners.
		int barX = x + (width >> 1) - 2;
		graphics.setColor(bannerX);
		graphics.fillRect(barX, knobY + 1, 1, knobHeight - 2);
		graphics.fillRect(barX + 1, knobY, 1, knobHeight);
		graphics.setColor(bannerX);
		graphics.fillRect(barX + 2, knobY, 1, knobHeight);
		graphics.setColor(bannerX);
		graphics.fillRect(barX + 3, knobY + 1, 1, knobHeight - 2);
	}

	/**
	 * With fromTop the text starts hidden below the box and scrolls in from 0; otherwise it starts
	 * at textAreaHeight, with the first line at the top. Either way scrollMax is reached once the
	 * last line has left the top.
	 */
	private static void resetScroll(boolean fromTop) {
		if (fromTop) {
			scrollMin = 0;
			scrollMax = areaHeightInner + totalHeight;
		} else {
			scrollMin = areaHeightInner;
			scrollMax = areaHeightInner + totalHeight;
		}
		scrollPos = scrollMin << 8;
	}
 
    /**
     * Draws the HUD for the current frame and also handles its taps. A tap on a choice row or
     * inside the area sets nextScreen to 53, and a drag inside the area feeds the scroll.
     */
    private static void drawHud(Graphics graphics, int offsetX, int offsetY) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int hudTop = shiftRight8(hudYOffset);
        // The panel frame is drawn only while no choice list (flagJ), round result (flagK) or busy
        // state is up. Otherwise the plain background is drawn and the title button slides in.
        boolean showPanel = !(flagJ || flagK || busyFlag);

        if (!showPanel) {
            drawGame(graphics);
            drawPanel(graphics, areaLeft + offsetX, areaTop + hudTop + offsetY, areaX, areaHeight);
        } else {
            drawBackground(graphics);
        }

        // Default soft buttons are -1 and 2. A won round shows 0 and 1, and the choice list below
        // overrides both with 0 and -1.
        int btnLeft = -1;
        int btnRight = 2;
        if (flagK && isLastRoundWon) {
            btnLeft = 0;
            btnRight = 1;
        }
        if (flagJ) {
            int listTop = areaTop + areaHeight + choiceSpacing + hudTop;
            int rowBase = fonts[fontIndex2].getHeight();
            // Rows use the m0 frame height when it is loaded, otherwise twice the font height.
            // rowY is the centre of the first row.
            int rowHeight = fixedLineHeight > 0 ? fixedLineHeight : rowBase << 1;
            int rowY = listTop + (rowHeight >> 1);

            int minSide = screenWidth < screenHeight ? screenWidth : screenHeight;
            // Items are three quarters of the shorter screen side, e.g. 240x320 gives 180 px.
            int itemWidth = minSide - (minSide >> 2);
            for (int choice = 0; choice < choiceCount; ++choice) {
                if (isDragTap(viewWidth - (itemWidth >> 1), rowY - (rowHeight >> 1), itemWidth, rowHeight)) {
                    choiceIndex = choice;
                    nextScreen = 53;
                    needsRedraw = true;
                }
                // The selected row is widened by padding but never wider than the screen.
                int w = choice == choiceIndex ? itemWidth + padding : itemWidth;
                if (w > screenWidth) w = screenWidth;
                drawButton(graphics, viewWidth, rowY, w, rowHeight, choice == choiceIndex);
                fonts[fontIndex2].drawString(graphics, strings[0][2 + choice], viewWidth, rowY, 3);
                rowY += rowHeight + choiceSpacing;
            }
            btnLeft = 0;
            btnRight = -1;
        }
        drawBottomBar(graphics, btnLeft, btnRight);

        if (showPanel) {
            // slide the title button in from the top
            if (bottomFontHeight > 0) {
                // The title button moves up by screenWidth/64 per frame (3 px on a 240 px screen)
                // and stops at 0.
                bottomFontHeight -= screenWidth >> 6;
                if (bottomFontHeight < 0)
                    bottomFontHeight = 0;
            }
            int w = fonts[fontIndex].stringWidth(menuItems[0]) + (m0FrameWidth << 1);
            int h = fonts[fontIndex].getHeight();
            if (h < fixedLineHeight) h = fixedLineHeight;
            drawPanel(graphics, areaLeft, areaTop, areaX, areaHeight);
            drawButton(graphics, screenWidth >> 1, (h >> 1) - bottomFontHeight, w, h, false);
            fonts[fontIndex].drawString(graphics, menuItems[0], screenWidth >> 1, (h >> 1) - bottomFontHeight, 3);
        }

        // A tap in the area counts as a click only if the drag moved less than 10 px. Longer drags
        // are treated as scrolling.
        if (isDragTap(areaLeft, areaTop, areaX, areaHeight)
                && GameUtil.abs(currentTime - dragStartY) < 10) {
            nextScreen = 53;
            shouldExit = true;
        }
        if (hasIcon) {
            if (isTouchedIn(areaLeft, areaTop, areaX, areaHeight)) {
                // Subtraction binds before the shift, so this is (dragStartY - currentTime) << 8,
                // the drag distance scaled by 256.
                scrollFrac = dragStartY - currentTime << 8;
            }
            // A fling applies the pending scroll amount once and then clears it, so it is never
            // added twice.
            if (isFlinging) {
                scrollPos += scrollFrac;
                scrollFrac = 0;
            }
        }
    }

    /**
     * Shows the won/lost text for the round. flagK and gameState 12 are set only while runLoop2
     * runs, and the previous state is restored afterwards.
     */
    private final void showRoundResult() {
        handleEvent(4);
        byte savedState = gameState;
        flagK = true;
        gameState = 12;
        int score;
        // The round is won when countLeft() reaches targetScore; equal counts as a win.
        isLastRoundWon = (score = countLeft()) >= passScore;
        int side = screenWidth > screenHeight ? screenHeight : screenWidth;
        // The text box is a square of the shorter side, centred horizontally at half the screen
        // height. On 240x320 that gives x 0, y 80, width 240, height 160.
        int panelX = screenWidth - side >> 1;
        int halfHeight = screenHeight >> 1;
        int textY = screenHeight - halfHeight >> 1;

        // strings[15] holds the win text and strings[16] the loss text. Each needs four parts,
        // split around the target and the score.
        int textIndex = isLastRoundWon ? 15 : 16;
        openTextBox(new StringBuffer().append(strings[textIndex][0]).append(passScore).append(strings[textIndex][1])
                .append("\r\n\r\n").append(strings[textIndex][2]).append(score).append(strings[textIndex][3]).toString(), panelX, textY, side, halfHeight, false, true, false, 128, false, true);

        runTextBox();
        releaseText();
        // confirmed is cleared only after a loss; a win leaves it as it was.
        if (!isLastRoundWon)
            confirmed = false;
        gameState = savedState;
        flagK = false;
    }

    /**
     * Loads arr0..arr3. A slot stays null on out-of-memory. Only arr0 sets lineHeight, and it can
     * only widen iconWidth.
     */
    private static void loadArrowImages() {
        arrowImages = new Image[4];
        String prefix = "arr";
        for (int n = 0; n < 4; ++n) {
            String name = prefix;
            int idx = n;
            try {
                arrowImages[n] = GameUtil.loadImage(new StringBuffer().append(name).append(idx).toString());
            } catch (OutOfMemoryError outOfMemoryError) {
            }
            if (n != 0 || arrowImages[n] == null) continue;
            lineHeight = arrowImages[n].getHeight();
            if (iconWidth >= arrowImages[n].getWidth()) continue;
            iconWidth = arrowImages[n].getWidth();
        }
    }

    /**
     * Loads frames named "p" + group + piece + frame, e.g. group 1, piece 2, frame 0 gives "p120".
     * Loading stops at the first frame that fails, and colorCount is set to the number of frames
     * loaded.
     */
    private static void loadPieceImages(int group, int piece, boolean single) {
        tileImages = new Image[4];
        // The size buffers are allocated once, with animCount entries, so piece must stay below
        // animCount across calls.
        if (cellIndexBuf == null) {
            cellIndexBuf = new int[animCount];
            pieceHeights = new int[animCount];
        }
        int frame = 0;
        int frames = single ? 1 : 4;
        for (; frame < frames; ++frame) {
            try {
                tileImages[frame] = GameUtil.loadImage(new StringBuffer().append("p").append(group).append(piece).append(frame).toString());
            } catch (OutOfMemoryError outOfMemoryError) {
            } catch (Exception exception) {
            }
            try {
                tileImages[frame] = copyImage(tileImages[frame]);
            } catch (OutOfMemoryError outOfMemoryError) {
            }
            if (tileImages[frame] == null) break;
            // The per-piece size comes from the last frame loaded. loadLevel reads it only when
            // colorCount is above 0.
            cellIndexBuf[piece] = tileImages[frame].getWidth();
            pieceHeights[piece] = tileImages[frame].getHeight();
        }
        colorCount = frame;
    }

    private static void loadBackground() {
        String bgName = "bg";
        try {
            try {
                backgroundImage = GameUtil.createImage(bgName);
            }
            catch (Exception exception) {}
            try {
                backgroundImage = copyImage(backgroundImage);
            }
            catch (OutOfMemoryError outOfMemoryError) {}
        }
        catch (OutOfMemoryError outOfMemoryError) {
            // Out-of-memory anywhere in loading or copying leaves no background.
            backgroundImage = null;
        }
    }

    private static void loadBodyImage(int index) {
        int level = index + baseLevelSize;
        try {
            try {
                backImage = GameUtil.loadImage(new StringBuffer().append("b").append(level).toString());
            }
            catch (Exception exception) {}
        }
        catch (OutOfMemoryError outOfMemoryError) {
        }
        if (backImage != null) {
            // The body image is a strip of pathCount frames side by side, so pathCount must not be
            // 0.
            bodyFrameWidth = backImage.getWidth() / pathCount;
            blinkTimer = backImage.getHeight();
        }
        // Any exception or out-of-memory in the rotation leaves bodyScaled as it was.
        try {
            bodyScaled = rotateImage(backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), 4, true);
        }
        catch (Exception exception) {
        }
        catch (OutOfMemoryError outOfMemoryError) {
        }
    }

    private static void loadBodyShadow(int index) {
        int level = index + baseLevelSize;
        try {
            bodyShadowImage = GameUtil.loadImage(new StringBuffer().append("bs").append(level).toString());
        }
        catch (Exception exception) {
        }
        catch (OutOfMemoryError outOfMemoryError) {
        }
    }

    private static void loadDigitsImage() {
        try {
            digitFont = GameUtil.loadImage("cifri");
        }
        catch (OutOfMemoryError outOfMemoryError) {
        }
        if (digitFont != null) {
            // The digit image holds ten glyphs side by side, e.g. 120 px wide gives 12 px per
            // digit.
            charWidth = digitFont.getWidth() / 10;
            charHeight = digitFont.getHeight();
        }
    }

    private static void loadCursor(int index) {
        try {
            try {
                cornerImage = GameUtil.loadImage(new StringBuffer().append("cur").append(index).toString());
            }
            catch (Exception exception) {}
        }
        catch (OutOfMemoryError outOfMemoryError) {
        }
        if (cornerImage != null) {
            cornerOffsets = computeTileGrid(cornerImage, cursorFrameHeight, cursorFrameWidth);
        }
    }

    /**
     * Rebuilds every resource for the current level. Old images are dropped first so their memory
     * can be reclaimed before the new ones load.
     */
    private final void loadLevelAssets() {
        bgImageAlt = null;
        bgImage = null;
        frameImages = null;
        logoImage = null;
        backgroundImage = null;
        backgroundImage2 = null;
        // Mode 0 takes the level row from animIndexA and marks that level in boardFlags. Other
        // modes use altLevelRow.
        int n = gameMode == 0 ? animIndexA : altLevelRow;
        if (gameMode == 0)
            boardFlags[animIndexA][animFrame] = true;
        int n2 = 23 + (levelPaths[2].length - 1);
        if (hasBigFont) {
            gameState = 5;
            showMessage(n2, 0, footerTop, screenWidth, 2, strings[0][6]);
        } else {
            drawTitle(n2);
        }
        for (int step = 0; step < 6; ++step) {
            advanceProgress(1);
        }
        reclaimMemory();
        advanceProgress(1);
        loadIntHudImage();
        // The menu bands must load before loadLevel, because a compact layout centres the board
        // between bands 0 and 1.
        loadMenuBands(drawMode);
        loadHealthImage();
        initLabels();
        computeLayout();
        advanceProgress(1);
        preloadGroup(2, true);
        advanceProgress(1);
        // The piece images must load before loadLevel, which takes the tile size from them.
        loadPieceImages(drawMode, n, false);
        advanceProgress(1);
        loadLevel(n, animFrame);
        initRandomGrid();
        selectFrame(n);
        updateLabels(true);
        advanceProgress(1);
        loadBodyImage(n);
        advanceProgress(1);
        loadSoftFrames();
        advanceProgress(1);
        resetLevel(n);
        advanceProgress(1);
        // Sets fixedLineHeight and m0FrameWidth, which drawHud uses for row heights and button
        // widths.
        loadM0Images();
        advanceProgress(1);
        loadSoftPanel();
        advanceProgress(1);
        loadBlockImages(n);
        advanceProgress(1);
        loadTitleImage();
        advanceProgress(1);
        loadM0Image();
        advanceProgress(1);
        preloadGroup(2, false);
        advanceProgress(1);
        loadButtonImages();
        advanceProgress(1);
        loadIntTopImage();
        loadBodyShadow(n);
        advanceProgress(1);
        loadIconImage();
        // With true, only l6 is loaded, and the arrowImages2 array is replaced by one that holds
        // just that image.
        loadFrameImages(true);
        advanceProgress(1);
        resetMessage();
        stopMusic();
        if (animating2) {
            fileHandle = GameUtil.random(recordX, recordY);
            checkPending();
        }
        // Without the big font, the loading screen stays up for at least 500 ms.
        gameState = 2;
        if (!hasBigFont) {
            long now = System.currentTimeMillis();
            sleepUntil(now + 500L, now);
        }
        System.out.println("game loaded!");
    }

    private static void loadIntHudImage() {
        try {
            try {
                iconImage = GameUtil.loadImage("int1_3");
            }
            catch (OutOfMemoryError outOfMemoryError) {
            }
        }
        catch (Exception exception) {
        }
        if (iconImage != null) {
            iconRegions = computeTileGrid(iconImage, intHudRows, intHudCols);
            // The first two entries of the grid result are taken as the HUD cell width and minimum
            // row height.
            intHudWidth = iconRegions[0];
            minRowHeight = iconRegions[1];
        }
    }

    private static void loadSoftFrames() {
        charImages = new Image[2];
        iconWidths = new int[2];
        headerWidths = new int[2];
        for (int index = 0; index < 2; ++index) {
            try {
                try {
                    charImages[index] = GameUtil.loadImage(new StringBuffer().append("soft1_").append(index).toString());
                }
                catch (OutOfMemoryError outOfMemoryError) {}
            }
            catch (Exception exception) {
            }
            if (charImages[index] == null) continue;
            iconWidths[index] = charImages[index].getWidth();
            // Each soft image stacks frameCounter frames vertically, so frameCounter must not be
            // 0.
            headerWidths[index] = charImages[index].getHeight() / frameCounter;
        }
    }

    private static void loadHealthImage() {
        try {
            try {
                barImage = GameUtil.loadImage("ht");
            }
            catch (Exception exception) {}
        }
        catch (OutOfMemoryError outOfMemoryError) {
        }
        if (barImage != null) {
            // The bar image is split into three parts across its width. The two names take width/3
            // and the full height as they stand.
            barDrawHeight = barImage.getWidth() / 3;
            barDrawWidth = barImage.getHeight();
        }
        // labelMinX only grows. If the image is missing, the previous bar size still applies.
        if (labelMinX < barDrawWidth) {
            labelMinX = barDrawWidth;
        }
    }

    private static void loadIconImage() {
        try {
            iconImage2 = GameUtil.loadImage("ic");
        }
        catch (OutOfMemoryError outOfMemoryError) {
        }
        if (iconImage2 != null) {
            iconCoords = computeTileGrid(iconImage2, iconRows, iconCols);
            iconHeight = iconCoords[1];
        }
    }

    // The level data holds (tile, mark) byte pairs, one pair per cell.
    private static int[][] parseLevelMap(byte[] data, int size) {
        int[][] result = new int[size][size];
        int[] maxValues = new int[pathCount + 1];
        boardMarks = new int[size][size];
        boardTiles = new int[size][size];
        tileTypes = new int[size][size];
        visited = new boolean[size][size];
        for (int pos = 0; pos < data.length; pos += 2) {
            // Keeps the largest positive mark seen for each tile value. Values whose marks are all
            // 0 or less are not counted.
            if (data[pos] <= 0 || maxValues[data[pos]] >= data[pos + 1]) continue;
            maxValues[data[pos]] = data[pos + 1];
        }
        int distinct = 0;
        for (int key = 0; key < maxValues.length; ++key) {
            if (maxValues[key] <= 0) continue;
            ++distinct;
        }
        distinctTileCount = distinct;
        // levelCounts2 lists the counted tile values in ascending order.
        isRevealed = new boolean[pathCount + 1];
        levelCounts2 = new int[distinct];
        int slot = 0;
        for (int key = 0; key < maxValues.length; ++key) {
            if (maxValues[key] <= 0) continue;
            levelCounts2[slot++] = key;
        }
        int pos2 = 0;
        for (int row = 0; row < size; ++row) {
            for (int col = 0; col < size; ++col) {
                byte value = data[pos2];
                if (value > 0) {
                    // A cell enters result and tileTypes only if its mark is 0 or the highest mark
                    // for its value. For example, if tile 3 has marks 1, 2 and 5, only cells
                    // marked 0 or 5 enter. All non-empty cells still go into boardMarks and
                    // boardTiles.
                    if (data[pos2 + 1] == 0 || data[pos2 + 1] == maxValues[value]) {
                        result[row][col] = value;
                        tileTypes[row][col] = value;
                    }
                    boardMarks[row][col] = data[pos2 + 1];
                    boardTiles[row][col] = value;
                }
                pos2 += 2;
            }
        }
        buildEdgeList(size);
        return result;
    }

    private static void loadLampImages() {
        dialogImages = new Image[2];
        String name = null;
        int index = 0;
        while (index < 2) {
            switch (index) {
                case 0: {
                    name = "l9";
                    break;
                }
                case 1: {
                    name = "l8";
                    break;
                }
            }
            try {
                dialogImages[index] = GameUtil.loadImage(name);
            }
            catch (OutOfMemoryError outOfMemoryError) {
                // Out-of-memory drops all lamp images and stops loading.
                dialogImages = null;
                break;
            }
            if (index == 0 && dialogImages[0] != null) {
                lampWidth = dialogImages[0].getWidth();
                lampHeight = dialogImages[0].getHeight();
            }
            ++index;
        }
        if (lampWidth != 0) {
            lampSpacing = lampWidth >> 4;
            if (lampSpacing < 1) {
                lampSpacing = 1;
            }
            lampSpacing = 0;
            int maxPerRow = screenWidth / (lampWidth + lampSpacing);
            if (lampsPerRow > maxPerRow) {
                lampsPerRow = maxPerRow;
            }
            byte p1 = fontIndex2;
            int fontHeight = fonts[p1].getHeight();
            int n = fontHeight;
            int maxRowWidth = screenWidth - (screenWidth >> 5) - (n << 1);
            lampsPerRow = 7;
            // The loop runs at least once, so at most 6 lamps share a row. For example, with a 240
            // px screen, a 16 px font and 30 px lamps, the limit is 240 - 7 - 32 = 201 px, and 6
            // lamps (180 px) fit.
            do {
                --lampsPerRow;
                lampRowWidth = (lampWidth + lampSpacing) * lampsPerRow - lampSpacing;
            } while (lampRowWidth > maxRowWidth);
            headerHeight = lampHeight + (lampSpacing << 1);
            lampStartY = centerY2 + (fontHeight >> 1) + n;
            // Centres the lamp row horizontally.
            lampStartX = screenWidth - lampRowWidth >> 1;
        }
    }

    private static void loadLockImage() {
        try {
            iconImage3 = GameUtil.loadImage("lock");
        }
        catch (Exception exception) {
        }
        catch (OutOfMemoryError outOfMemoryError) {
        }
    }

    private static void loadMineMenuImage() {
        try {
            logoImage = GameUtil.loadImage("mmb");
        }
        catch (Exception exception) {
        }
        catch (OutOfMemoryError outOfMemoryError) {
        }
    }

    /**
     * Tiles default to a square of screenWidth/baseLevelSize. Loaded piece frames replace that
     * with their own size.
     */
    private static void loadLevel(int index, int variant) {
        tileWidth = screenWidth / baseLevelSize;
        cellHeight = tileWidth;
        if (colorCount > 0) {
            tileWidth = cellIndexBuf[index];
            cellHeight = pieceHeights[index];
        }
        scrollX = cellHeight / 3;
        int level = index + baseLevelSize;
        byte[] rawLevel = GameUtil.resources.readBytes(new StringBuffer().append("lev").append(level).toString(), -1);
        // The file holds variants of level*level (tile, mark) pairs each. Level 6 uses 72 bytes,
        // so variant 3 starts at byte 216.
        int blockSize = level * level << 1;
        int start = variant * blockSize;
        // A variant past the end falls back to the last full block, and a negative start becomes
        // 0. The file must hold at least one full block for the copy.
        if (start >= rawLevel.length) {
            start = rawLevel.length - blockSize;
        }
        if (start < 0) {
            start = 0;
        }
        byte[] block = new byte[blockSize];
        System.arraycopy(rawLevel, start, block, 0, blockSize);
        int[][] levelMap = parseLevelMap(block, level);
        cols = levelMap.length;
        gridColumns = levelMap[0].length;
        cursorX = tileWidth * gridColumns;
        boardHeight = gridColumns;
        cursorY = cursorX;
        // drop columns until the board fits the screen width
        while (cursorY > screenWidth) {
            // For example, 40 px tiles and 7 columns give 280 px. On a 240 px screen one column is
            // dropped, leaving 6 columns at 240 px.
            cursorY -= tileWidth;
            --boardHeight;
        }
        boardWidth = boardHeight;
        bgIndex = cursorY;
        if (compactLayout) {
            // The board is centred in the space left between bands 0 and 1, rather than across the
            // whole screen width.
            hintTimer = menuBandWidths[0] + (screenWidth - cursorY - menuBandWidths[0] - menuBandWidths[1] >> 1);
        } else {
            hintTimer = screenWidth - cursorY >> 1;
        }
        maxProgress = computeCenterX(bgIndex);
        allocateLayers();
    }

    /**
     * Bands are named "mb" + index + i. Each one is stretched to the screen width and keeps its
     * height. buttonWidth adds up the heights of bands 0 and 1.
     */
    private static void loadMenuBands(int index) {
        buttonImages = new Image[3];
        menuBandWidths = new int[3];
        buttonPos = new int[3];
        buttonWidth = 0;
        String prefix = new StringBuffer().append("mb").append(index).toString();
        for (int i = 0; i < 3; ++i) {
            try {
                try {
                    buttonImages[i] = GameUtil.loadImage(new StringBuffer().append(prefix).append(i).toString());
                    buttonImages[i] = copyImage(buttonImages[i]);
                    if (buttonImages[i].getWidth() != screenWidth) {
                        int width = screenWidth;
                        int height = buttonImages[i].getHeight();
                        buttonImages[i] = GameUtil.scaleImage(buttonImages[i], 0, 0, buttonImages[i].getWidth(), buttonImages[i].getHeight(), width, height, 0, true, true);
                    }
                }
                catch (OutOfMemoryError outOfMemoryError) {
                }
            }
            catch (Exception exception) {
            }
            if (buttonImages[i] == null) continue;
            menuBandWidths[i] = buttonImages[i].getWidth();
            buttonPos[i] = buttonImages[i].getHeight();
            if (i < 0 || i > 1) continue;
            buttonWidth += buttonPos[i];
        }
    }

    private static void loadNavImage() {
        try {
            backgroundImage2 = GameUtil.loadImage("nl");
        }
        catch (OutOfMemoryError outOfMemoryError) {
        }
        if (backgroundImage2 != null) {
            footerOffsetY = toFixed(barHeight2);
        }
    }

    private static void loadBanner(String suffix) {
        try {
            try {
                bottomImage = GameUtil.loadImage(new StringBuffer().append(GameUtil.decodeString(localeKeys)).append(suffix).toString());
            }
            catch (Exception exception) {}
        }
        catch (OutOfMemoryError outOfMemoryError) {
            bottomImage = null;
        }
        if (bottomImage != null) {
            // Banners wider than the screen are scaled down keeping their aspect, e.g. 480x100
            // becomes 240x50 on a 240 px screen. Narrower ones are left as they are.
            if (bottomImage != null && bottomImage.getWidth() > screenWidth) {
                bottomImage = GameUtil.scaleImage(bottomImage, 0, 0, bottomImage.getWidth(), bottomImage.getHeight(), screenWidth, bottomImage.getHeight() * screenWidth / bottomImage.getWidth(), 0, true, true);
            }
            bannerSize = toFixed(screenHeight);
        }
    }

    private static void applyDifficulty() {
        // configValues[1] maps 5, 4, 3, 0 and 1 to layout modes 5, 4, 3, 2 and 1. Any other value,
        // including 2, gives mode 0.
        if (configValues[1] == 5) {
            layoutMode = 5;
        } else if (configValues[1] == 4) {
            layoutMode = 4;
        } else if (configValues[1] == 3) {
            layoutMode = 3;
        } else if (configValues[1] == 0) {
            layoutMode = 2;
        } else if (configValues[1] == 1) {
            layoutMode = 1;
        } else {
            layoutMode = 0;
        }
        GameUtil.refresh();
        switch (layoutMode) {
            case 0: {
                padding = 7;
                barHeight = 4;
                cornerSize = 4;
                charGap = -1;
                gridSpacing = 2;
                break;
            }
            case 1: {
                padding = 10;
                barHeight = 4;
                cornerSize = 7;
                charGap = -1;
                gridSpacing = 2;
                break;
            }
            case 2: {
                padding = 14;
                barHeight = 4;
                cornerSize = 7;
                charGap = -3;
                gridSpacing = 2;
                break;
            }
            case 3: {
                padding = 20;
                barHeight = 8;
                cornerSize = 11;
                charGap = -3;
                gridSpacing = 3;
                break;
            }
            case 4: {
                padding = 20;
                barHeight = 8;
                cornerSize = 14;
                charGap = -3;
                gridSpacing = 4;
                break;
            }
            case 5: {
                padding = 30;
                barHeight = 16;
                cornerSize = 22;
                charGap = -3;
                gridSpacing = 6;
            }
        }
    }

    private static void loadM0Image() {
        try {
            bannerImage = GameUtil.loadImage("m0");
        }
        catch (OutOfMemoryError outOfMemoryError) {
        }
    }

    /**
     * Any out-of-memory discards both m0 frames. The first frame is split into three equal
     * columns, and its height becomes fixedLineHeight.
     */
    private static void loadM0Images() {
        frameImages = new Image[2];
        int index = 0;
        try {
            for (; index < 2; ++index) {
                frameImages[index] = GameUtil.loadImage(new StringBuffer().append("m0").append(index).toString());
                if (index != 0 || frameImages[0] == null) continue;
                m0FrameWidth = frameImages[0].getWidth() / 3;
                fixedLineHeight = frameImages[0].getHeight();
            }
        }
        catch (OutOfMemoryError e) {
            frameImages = null;
        }
    }

    private static void loadIntTopImage() {
        try {
            highlightImage = GameUtil.loadImage("int0_3");
        }
        catch (OutOfMemoryError outOfMemoryError) {
        }
        if (highlightImage != null) {
            intTopRects = computeTileGrid(highlightImage, intTopRows, intTopCols);
        }
    }

    private static void loadScrollImages() {
        iconFrames = new Image[2];
        for (int index = 0; index < 2; ++index) {
            try {
                try {
                    iconFrames[index] = GameUtil.loadImage(new StringBuffer().append("scroll_arr").append(index).toString());
                    if (iconFrames[index] == null) continue;
                    // Each arrow loaded overwrites barHeight, so the last loaded width wins.
                    barHeight = iconFrames[index].getWidth();
                }
                catch (OutOfMemoryError e) {
                    iconFrames = null;
                    break;
                }
            }
            catch (Exception exception) {}
        }
        try {
            iconImage4 = GameUtil.loadImage("scroll_body");
        }
        catch (OutOfMemoryError outOfMemoryError) {
        }
        catch (Exception exception) {}
    }

    /**
     * Every call replaces arrowImages2. frameWidth and frameHeight are set only while frameWidth
     * is still 0, so values from an earlier call are kept.
     */
    private static void loadFrameImages(boolean single) {
        int[] order = new int[]{0, 5, 1, 6, 7, 9, 8};
        arrowImages2 = new Image[10];
        if (single) {
            try {
                arrowImages2[6] = GameUtil.loadImage(new StringBuffer().append("l").append(6).toString());
            }
            catch (OutOfMemoryError outOfMemoryError) {
            }
        } else {
            for (int index = 0; index < order.length; ++index) {
                int id = order[index];
                try {
                    arrowImages2[id] = GameUtil.loadImage(new StringBuffer().append("l").append(id).toString());
                }
                catch (Exception exception) {
                }
                if (frameWidth != 0 || arrowImages2[id] == null) continue;
                frameWidth = arrowImages2[id].getWidth();
                frameHeight = arrowImages2[id].getHeight();
            }
            try {
                effectImage = GameUtil.loadImage("l5_0");
            }
            catch (OutOfMemoryError outOfMemoryError) {
            }
            if (arrowImages2 != null && arrowImages2[9] != null) {
                dotWidth = arrowImages2[9].getWidth();
                footerHeight2 = arrowImages2[9].getHeight();
                footerHeight = footerHeight2;
            }
            if (arrowImages2 != null && arrowImages2[6] != null) {
                headerWidth = arrowImages2[6].getWidth();
                headerHeight2 = arrowImages2[6].getHeight();
            }
        }
    }

    private static void loadSoftPanel() {
        try {
            bgImage = GameUtil.loadImage("soft0");
        }
        catch (OutOfMemoryError outOfMemoryError) {
        }
        if (bgImage != null) {
            arrowSize = bgImage.getWidth();
            // soft0 stacks softFrameRows frames vertically. The pads are a quarter of a frame's
            // size, and layout mode 5 uses none.
            barHeight2 = bgImage.getHeight() / softFrameRows;
            barPadX = arrowSize >> 2;
            barPadY = barHeight2 >> 2;
            if (layoutMode == 5) {
                barPadX = 0;
                barPadY = 0;
            }
            try {
                // soft1 is loaded only when soft0 was.
                bgImageAlt = GameUtil.loadImage("soft1");
            }
            catch (OutOfMemoryError outOfMemoryError) {
            }
        }
    }

    private static void loadLogoImage(boolean clearStatus) {
        if (logoImage2 == null) {
            try {
                // Any exception while creating the logo leaves it null; running out of memory
                // there reaches the outer handler.
                try {
                    logoImage2 = GameUtil.createImage(GameUtil.decodeString(keyCodes));
                } catch (Exception e) {}
                // If scaling runs out of memory, the unscaled logo is kept.
                try {
                    Image image;
                    logoImage2 = image = scaleImage(logoImage2);
                } catch (OutOfMemoryError e) {}
            } catch (OutOfMemoryError e) {
                logoImage2 = null;
            }
        }
        if (clearStatus) {
            loadBanner("");
        }
    }

    private final void preloadGroup(int group, boolean firstPart) {
        // Loading the first part starts a fresh sheet array, so the second part must come after
        // the first to fill the same array.
        if (spriteFrames == null || firstPart) {
            spriteFrames = new Image[spriteArrayLength];
        }
        int[] ids;
        int length;
        if ((length = (ids = levelPaths[group]).length) <= 0) {
            return;
        }
        // entries before the first negative value form the first part, the rest the second
        int firstCount = 0;
        int secondCount = 0;
        int[] firstIds = null;
        int[] secondIds = null;
        boolean inFirst = true;
        for (int i = 0; i < length; i++) {
            if (ids[i] < 0) {
                inFirst = false;
            } else if (inFirst) {
                firstCount++;
            } else {
                secondCount++;
            }
        }
        if (firstCount > 0) {
            firstIds = new int[firstCount];
            System.arraycopy(ids, 0, firstIds, 0, firstCount);
        }
        if (secondCount > 0) {
            secondIds = new int[secondCount];
            // The second part starts one past the first negative separator, so {3, 5, -1, 7} gives
            // the parts {3, 5} and {7}.
            System.arraycopy(ids, firstCount + 1, secondIds, 0, secondCount);
        }
        int count = firstPart ? firstCount : secondCount;
        int[] selected = firstPart ? firstIds : secondIds;
        for (int i = 0; i < count; i++) {
            // Groups 1 and 2 advance the loading bar once per entry, whether or not that sheet is
            // already loaded.
            switch (group) {
                case 1:
                case 2:
                    advanceProgress(1);
                    break;
                default:
                    break;
            }
            // Ids at or beyond the sheet count are skipped, and so are sheets already present.
            if (selected[i] < spriteFrames.length && spriteFrames[selected[i]] == null) {
                if (firstPart) {
                    loadSprite(selected[i]);
                } else {
                    preloadSprite(selected[i]);
                }
            }
        }
    }

    private static void loadSpriteTable() {
        int pos = 0;
        byte[] data;
        int count;
        // seven bytes per sprite entry
        cornerOffsetX = new short[count = (data = GameUtil.resources.readBytes(GameUtil.decodeString(ringSizes), -1)).length / 7];
        cornerOffsetY = new short[count];
        configValues = new short[count];
        cornerHeights = new short[count];
        cornerDrawX = new short[count];
        cornerDrawY = new short[count];
        sheetIds = new byte[count];
        // A 15-byte file yields 2 entries, and the trailing byte is ignored.
        for (int i = 0; i < count; i++) {
            // The first five fields are read unsigned (0 to 255); the offset and sheet id stay
            // signed (-128 to 127).
            cornerOffsetX[i] = (short) (data[pos++] & 0xff);
            cornerOffsetY[i] = (short) (data[pos++] & 0xff);
            configValues[i] = (short) (data[pos++] & 0xff);
            cornerHeights[i] = (short) (data[pos++] & 0xff);
            cornerDrawX[i] = (short) (data[pos++] & 0xff);
            cornerDrawY[i] = (short) data[pos++];
            sheetIds[i] = data[pos++];
            // sheetCount ends as the highest sheet id plus one and is never lowered by a later
            // load.
            if (spriteArrayLength <= sheetIds[i]) {
                spriteArrayLength = sheetIds[i] + 1;
            }
        }
    }

    private static void loadButtonImages() {
        buttonImages2 = new Image[imageCount];
        for (int i = 0; i < imageCount; i++) {
            try {
                // Images are named "s0", "s1" and so on; running out of memory drops the whole
                // array.
                buttonImages2[i] = GameUtil.loadImage(new StringBuffer().append("s").append(i).toString());
            } catch (OutOfMemoryError e) {
                buttonImages2 = null;
                return;
            }
            // The button size is taken from image 0 alone.
            if (i == 0 && buttonImages2[i] != null) {
                colWidth = buttonImages2[i].getWidth();
                hintHeight = buttonImages2[i].getHeight();
            }
        }
    }

    private static void loadStrings() {
        strings = GameUtil.resources.loadStrings(GameUtil.decodeString(buttonCoords));
        // A missing string table reports the load error, sets loadFailed and leaves strings null.
        if (strings == null) {
            NET_Lizard.onLoadError();
            exitRequested = true;
            return;
        }
        // widest text of groups 1 and 2
        for (int group = 1; group <= 2; group++) {
            int maxWidth = 0;
            String[] texts = strings[group];
            for (int i = 0; i < texts.length; i++) {
                int width;
                if ((width = fonts[fontIndex2].stringWidth(texts[i])) > maxWidth) {
                    maxWidth = width;
                }
            }
            switch (group) {
                case 1:
                    hintLength = maxWidth;
                    break;
                case 2:
                    textMaxWidth = maxWidth;
                    break;
                default:
                    break;
            }
        }
    }

    private static void loadBlockImages(int size) {
        blockImages = new Image[pathCount];
        animFrames = new Image[pathCount][10];
        int levelSize = size + baseLevelSize;
        int length = levelCounts2.length;
        for (int i = 0; i < length; i++) {
            // Block ids are 1-based: with size 2 and baseLevelSize 5, id 1 loads "bl7_0" into slot
            // 0.
            int block = levelCounts2[i] - 1;
            try {
                try {
                    blockImages[block] = GameUtil.loadImage(new StringBuffer().append("bl").append(levelSize).append("_").append(block).toString());
                } catch (Exception e) {}
            } catch (OutOfMemoryError e) {
                blockImages = null;
                return;
            }
            if (blockImages[block] != null) {
                int x = 0;
                int frameWidth = blockImages[block].getWidth() / 3;
                int height = blockImages[block].getHeight();
                int frame = 0;
                boolean ok = true;
                for (int column = 0; column < 3 && ok; column++) {
                    // Columns 0 and 2 each give four transformed frames and column 1 gives two, so
                    // 4 + 2 + 4 = 10 frames fill each animFrames row.
                    int transforms = column == 1 ? 2 : 4;
                    for (int transform = 0; transform < transforms; transform++) {
                        // A failed crop leaves that frame null and the loop carries on; only
                        // running out of memory discards all block images.
                        try {
                            try {
                                animFrames[block][frame] = rotateImage(blockImages[block], x, 0, frameWidth, height, transform, true);
                            } catch (Exception e) {}
                        } catch (OutOfMemoryError e) {
                            animFrames[block] = null;
                            ok = false;
                        }
                        frame++;
                    }
                    x += frameWidth;
                }
                if (!ok) {
                    blockImages = null;
                    animFrames = null;
                    return;
                }
                // The source sheet is released once its frames are cut, so only animFrames keeps
                // the graphics.
                blockImages[block] = null;
            }
        }
    }

    private final void advanceProgress(int step) {
        // Returning when loadTotal is zero avoids dividing by zero below.
        if (emptyTitle == 0) {
            return;
        }
        if ((itemCount += step) > emptyTitle) {
            itemCount = emptyTitle;
        }
        if (debugEnabled) {
            System.out.println(itemCount);
        }
        // With 3 of 12 steps done and loadBarMax 120, the bar is 30 wide.
        messageTick = itemCount * messageX / emptyTitle;
        tickFrame();
        try {
            Thread.sleep(7L);
        } catch (Exception e) {}
        long now;
        // After the fixed 7 ms pause, a further sleep keeps steps at least 5 ms apart.
        if ((now = System.currentTimeMillis()) - lastFrameTime <= 5L) {
            try {
                Thread.sleep(5L - (now - lastFrameTime));
            } catch (Exception e) {}
        }
        lastFrameTime = now;
    }

    private void initStep(int step) {
        switch (step) {
            case 0:
                // The per-level arrays are sized here, so this step must come before any use of
                // cellsPerLevel or cellFlags.
                animTimes = new int[animCount];
                totalCells = 0;
                boardFlags = new boolean[animCount][];
                cellMarks = new int[animCount][];
                cellCounters = new int[animCount][];
                timeRecords = new long[animCount][];
                for (int i = 0; i < animCount; i++) {
                    animTimes[i] = countLevelEntries(i);
                    boardFlags[i] = new boolean[animTimes[i]];
                    cellMarks[i] = new int[animTimes[i]];
                    cellCounters[i] = new int[animTimes[i]];
                    timeRecords[i] = new long[animTimes[i]];
                    totalCells += animTimes[i];
                }
                // Save size: 3 levels of 25 cells and 3 best scores give 12 + 75 + 6 + 6 = 99.
                scriptCursor = 12 + totalCells + (extraNames.length << 1) + (animCount << 1);
                return;
            case 1:
                {
                    if (SoundManager.player == null) {
                        SoundManager.init(NET_Lizard.instance);
                    }
                    loadState((byte) 0);
                    return;
                }
            case 2:
                return;
            case 3:
                secondDigits = new int[2];
                altValues = new int[2];
                availableStates = new int[animCount];
                for (int i = 0; i < animCount; i++) {
                    // Thresholds grow by 5000 per level: level 0 gets 20000 and level 2 gets
                    // 30000.
                    availableStates[i] = 20000 + i * 5000;
                }
                bottomHeight = fonts[fontIndex2].getHeight() >> 1;
                return;
            case 4:
                initLayout();
                return;
            case 5:
                loadScrollImages();
                return;
            case 6:
                checkSounds();
                return;
            case 7:
                {
                    loadState((byte) 1);
                    return;
                }
            case 8:
                for (int i = 0; i < animCount; i++) {
                    loadPieceImages(drawMode, i, true);
                }
                // Preloaded images are dropped once every level has been prepared.
                tileImages = null;
                return;
            case 9:
                buildLevelCounts();
                break;
            default:
                break;
        }
    }

    private final void updateGame(int dt) {
        if (cheatEnabled) {
            return;
        }
        if (busyScreen) {
            return;
        }
        frameCount++;
        this.decayFlashTimers(dt);
        this.decayMarkers(dt);
        this.advanceLoadingAnimation();
        this.decayCooldowns();
        updateLabels(false);
        rotateAngle(arrowStep, bottomHeight);
        // After game over the timers and labels keep decaying, but the board, messages and clock
        // stop.
        if (gameOver) return;
        this.renderBackground();
        this.showNextMessage();
        this.updateHighlight();
        this.updateElapsedTime();
        this.updateBlink();
        this.tickWave();
        this.updateCompletionPercent();
        this.updateAnimations();
        // depthLimit never exceeds scoreCap.
        if (depthLimit > scoreCap) {
            depthLimit = scoreCap;
        }
        currentState = this.countSolvedChains();
        if (stageTimer > 0) {
            // While any cell is still filled, the end-of-stage sequence waits.
            if (hasActiveUnit()) {
                return;
            }
            if (bonusActive) {
                bonusActive = false;
                advanceTurn();
                return;
            }
            if (gameMode == 1 && elapsedMs > 0) {
                this.advanceLevel(false, false);
                return;
            }
            if (!aiTurn) {
                aiTurn = true;
                if (!blockInput) {
                    blockInput = true;
                    for (int i = 0; i < spriteCount; ++i) {
                        // Each sprite row starts its bounce at a random phase, and -1 keeps it
                        // bouncing until reset, because only positive counts are decremented.
                        cellGrid[i][7] = GameUtil.random(0, 180);
                        cellGrid[i][6] = -1;
                    }
                    // In autoplay the overlay fades in from 0 up to 255 and back down; otherwise
                    // it starts at 255 and fades out.
                    if (autoPlay2) {
                        fadeAlpha2 = 0;
                        fadeDirection = 1;
                        fadeTimer = 2000;
                    } else {
                        fadeOut = false;
                        fadeAlpha2 = 255;
                        fadeDirection = -1;
                        fadeTimer = 2000;
                    }
                }
            }
            if (blockInput) {
                if (fadeDirection == 0) {
                    fadeTimer -= dt;
                    if (fadeTimer <= 0) {
                        blockInput = false;
                    }
                } else {
                    // Alpha moves 20 per frame. Past 255 it turns down; below 0 it stops, and a
                    // 2000 ms hold runs before input unblocks.
                    fadeAlpha2 += 20  * fadeDirection;
                    if (fadeAlpha2 > 255) {
                        fadeOut = false;
                        fadeAlpha2 = 255;
                        fadeDirection = -1;
                    }

                    if (fadeAlpha2 < 0) {
                        fadeAlpha2 = 0;
                        fadeDirection = 0;
                    }
                }
            } else {
                // stageTimer counts frames only after the fade finishes, and the menu opens when
                // it reaches zero.
                --stageTimer;
                if (stageTimer == 0) {
                    this.showSummary();
                }
            }
        } else {
            this.handleTimeout();
            if (delayFrames > 0) {
                --delayFrames;
            }
            energy = approach(energy, 2, 0);
            this.updateSelection();
        }
    }

    private static void renderBackground() {
        if (backBuffer == null) {
            return;
        }
        if (!dropPending) {
            return;
        }
        Graphics graphics = backBuffer.getGraphics();
        int row = 0;
        // The board is redrawn only when dropPending is set. Rows run over boardWidth stepping
        // cellHeight; columns run over boardHeight stepping tileWidth.
        for (int y = 0; row < boardWidth; ++row) {
            int column = 0;
            for (int x = 0; column < boardHeight; ++column) {
                if (visited[row][column]) {
                    drawCornerPiece(graphics, column, row, x, y);
                }

                x += tileWidth;
            }

            y += cellHeight;
        }

        dropPending = false;
    }

    private static void tickWave() {
        ++waveTick;
        if (waveTick < waveInterval) {
            return;
        }
        waveTick = 0;
        animStep += waveStep;
        // animStep bounces within 0 to pageStart - 1 and repeats each end once: with pageStart 4
        // and step 1 it runs 0, 1, 2, 3, 3, 2, 1, 0, 0, 1.
        if (animStep >= 0 && animStep < pageStart) {
            return;
        }
        waveStep = -waveStep;
        animStep += waveStep;
    }

    private final void handleTimeout() {
        boolean won = currentState == distinctTileCount;
        if (blockInput) {
            return;
        }
        // A win presses. In timed mode, running out of time releases, and this comes after a win
        // press in the same frame.
        if (won) {
            setPressed(true);
        }
        if (gameMode != 1 || elapsedMs > 0) {
            return;
        }
        setPressed(false);
    }

    private final void updateSelection() {
        if (busyScreen) {
            return;
        }
        if (gameOver) {
            return;
        }
        if (flagK) {
            return;
        }
        if (busyFlag) {
            return;
        }
        if (bonusActive) {
            return;
        }
        if (isFlinging) {
            cursorPos = 0;
            fieldsCleared = false;
        }
        int top = maxProgress;
        // Cells are one pixel wider and taller than the tiles, and the grid starts at (hintTimer,
        // maxProgress).
        int cellW = tileWidth + 1;
        int cellH = cellHeight + 1;
        for (int row = 0; row < cols; ++row) {
            int left = hintTimer;
            for (int column = 0; column < gridColumns; ++column) {
                if (isDragIn(left, top, cellW, cellH)) {
                    if (cursorPos > 0) {
                        cursorPos = 0;
                        fieldsCleared = false;
                    }
                    moveCursor(column, row, true);
                    revealCell(column, row);
                }
                // Touching a different cell replays the pending cells newest first and then clears
                // them; with none pending, the touched cell is selected.
                if (isTouchedIn(left, top, cellW, cellH) && cursorPos > 0 && (cursorCol != column || cursorRow != row)) {
                    moveCursor(column, row, false);
                    if (moveIndex > 0) {
                        for (int i = moveIndex - 1; i >= 0; --i) {
                            selectCell(pendingCells[i][0], pendingCells[i][1]);
                        }
                        moveIndex = 0;
                    } else {
                        selectCell(column, row);
                    }
                }
                left += cellW;
            }
            top += cellH;
        }
    }

    private static void updateAnimations() {
        for (int i = 0; i < spriteCount; ++i) {
            int[] cell;
            if ((cell = cellGrid[i])[6] != 0) {
                // The bounce offset is the sine of the phase times a quarter of the cell height,
                // with the product shifted right by 16.
                cell[8] = GameUtil.sinTable[cell[7]] * cellHeight >> 2 >> 16;
                // The phase steps 15 per frame over 0 to 179, so a half wave takes 12 frames; each
                // completed half wave uses one count in cell[6].
                cell[7] += 15;
                if (cell[7] >= 180) {
                    cell[7] -= 180;
                    if (cell[6] > 0) {
                        --cell[6];
                    }
                }
            }

            if (cell[6] == 0) {
                cell[7] = 0;
                cell[8] = 0;
            }
        }

    }

    private static void decayCooldowns() {
        // Each frame these values shrink by four times the screen height, and anything below
        // epsilon snaps to zero.
        int step = screenHeight << 2;
        int clearCount = clearSize;
        // cooldownsIdle stays true when clearSize is zero; updateLabels reads it later in the same
        // frame.
        cooldownsIdle = true;
        boolean columnsIdle = true;
        for (int i = 0; i < clearCount; ++i) {
            if (clearBuffer[i] != 0) {
                cooldownsIdle = false;
                clearBuffer[i] -= step;
                if (clearBuffer[i] < epsilon) {
                    clearBuffer[i] = 0;
                }
            }
        }

        int columnCount = columns;
        for (int i = 0; i < columnCount; ++i) {
            if (columnX[i] != 0) {
                columnsIdle = false;
                columnX[i] -= step;
                if (columnX[i] < epsilon) {
                    columnX[i] = 0;
                }
            }
        }

        // Column offsets start shrinking only once every column is idle, no label message is
        // running and cooldownBlock frames have passed.
        if (columnsIdle && messageTimer == 0) {
            if (cooldownBlock > 0) {
                --cooldownBlock;
            } else {
                for (int i = 0; i < columnCount; ++i) {
                    if (columnOffset[i] != 0) {
                        columnOffset[i] -= step;
                        if (columnOffset[i] < epsilon) {
                            columnOffset[i] = 0;
                        }
                    }
                }

            }
        }
    }

    private static void updateLabels(boolean reset)  {
        if (reset) {
            buttonLabels = new String[3];
            for (int i = 0; i < 3; ++i) {
                buttonLabels[i] = "";
            }
        }

        int size;

        if (cooldownsIdle && messageTimer != 0) {
            // This timer runs only once the cooldowns are idle. It shrinks by a shifted share of
            // itself and snaps to zero below epsilon.
            messageTimer -= shiftSigned(messageTimer, 2);
            if (messageTimer < epsilon) {
                messageTimer = 0;
            }
        }

        switch (gameMode) {
            case 0:
                // The size label is the index plus baseLevelSize, so base 5 with index 2 reads
                // "7x7".
                size = animIndexA + baseLevelSize;
                buttonLabels[0] = new StringBuffer().append(strings[0][4]).append(" ").append(animFrame + 1).toString();
                buttonLabels[2] = new StringBuffer().append(size).append("x").append(size).toString();
                buttonLabels[1] = new StringBuffer().append(" ").append(getLeftScore()).toString();
                break;
            case 1:
                size = altLevelRow + baseLevelSize;
                buttonLabels[0] = new StringBuffer().append(strings[0][4]).append(" ").append(currentLevel + 1).toString();
                buttonLabels[2] = new StringBuffer().append(size).append("x").append(size).toString();
                buttonLabels[1] = formatTime((long) scoreValue);
                break;
            default:
                break;
        }
        if (reset) {
            int maxWidth = 0;
            for (int i = 0; i < 3; ++i) {
                // In timed mode label 1 holds the clock, so it is left out of the width.
                if (gameMode == 1 && i == 1) {
                    continue;
                }

                int width = toFixed(fonts[fontIndex2].stringWidth(buttonLabels[i]));
                if (maxWidth < width) {
                    maxWidth = width;
                }
            }

            messageTimer = maxWidth;
            // The message runs for one and a half times the widest label, so 40 becomes 60.
            messageTimer = messageTimer + (messageTimer >> 1);
        }
    }

    private static void decayShake() {
        if (footerOffsetY != 0) {
            footerOffsetY -= shiftSigned(footerOffsetY, 3);
            // The offset snaps to zero once it is inside (-epsilon, epsilon), from either sign.
            if (footerOffsetY > -epsilon && footerOffsetY < epsilon) {
                footerOffsetY = 0;
            }

        }
    }

    private static void decayBounce() {
        if (bannerSize > 0) {
            bannerSize -= shiftSigned(bannerSize, 2);
            // Both tests reduce to bannerSize < epsilon, and negative sizes are never decayed.
            if (bannerSize < epsilon && -bannerSize > -epsilon) {
                bannerSize = 0;
            }

        }
    }

    private static void updateCompletionPercent() {
        // This is the truncated percentage of cells counted by countPairs: 18 in a 6x6 grid gives
        // 50. The grid must not be empty.
        completionPercent = 100 * countPairs() / (gridColumns * cols);
    }

    private static void advanceIconFrame() {
        if (effectImage == null) {
            return;
        }
        iconFrame++;
        // Frames run from 0 through iconFrameMax inclusive.
        if (iconFrame > iconFrameMax) {
            iconFrame = 0;
        }
    }

    private static void decayFlashTimers(int dt) {
        int i = flashTimers.length - 1;

        for (; i >= 0; i--) {
            // An overshoot below zero is clamped, so timers never stay negative.
            if (flashTimers[i] > 0) {
                flashTimers[i] -= dt;
            }
            if (flashTimers[i] < 0) {
                flashTimers[i] = 0;
            }
        }
    }

    private final void runPendingAction() {
        // -1 means no action is pending.
        if (pendingAction < 0) {
            return;
        }
        long duration = 300L;

        // Action 0 uses the flash timer unless fastMode is on in mode 0; every other action uses
        // the marker timer.
        if ((fastMode && gameMode == 0) || pendingAction != 0) {
            markerTimers[pendingAction] = 300;
        } else {
            flashTimers[pendingAction] = 300;
        }

        switch (pendingAction) {
            case 0:
                if (gameMode == 0) {
                    break;
                }
                // Outside mode 0, action 0 returns here without the wait, leaving its timer to
                // decay and pendingAction unchanged.
                checkTouch();
                return;
            case 1:
                moveCursor(-1);
                break;
            case 2:
                advanceTurn();
                break;
            case 3:
                moveCursor(1);
                break;
            default:
                break;
        }

        // One frame is drawn, then this thread blocks for 300 ms so the press stays visible.
        tickFrame();
        long started = System.currentTimeMillis();

        while (System.currentTimeMillis() - started < duration) {
            try {
                Thread.sleep(7L);
            } catch (Exception e) {
            }
        }

        markerTimers[pendingAction] = 0;
        // In mode 0, action 0 places a random mine only after the wait.
        if (pendingAction == 0) {
            placeRandomMine();
        }
        pendingAction = -1;
    }

    private static void decayMarkers(int dt) {
        for (int i = markerTimers.length - 1; i >= 0; --i) {
            if (markerTimers[i] > 0) {
                markerTimers[i] -= dt;
            }
            if (markerTimers[i] < 0) {
                markerTimers[i] = 0;
            }
        }
    }

    private final void showNextMessage() {
        // Only one message is shown per request, because busyFlag is cleared after each.
        if (messageTimer != 0) return;

        if (busyFlag) {
            if (menuTick >= messageCount) return;

            gameState = 12;
            angle2 = 360;
            int bottomY = centerY2;
            if (compactLayout) {
                bottomY = screenHeight - (screenHeight >> 2);
            }
            int width;
            // The box is the screen width in portrait. In landscape it is the height plus half the
            // difference, so a 320x240 screen gives 280.
            int height = width = (screenWidth < screenHeight) ? screenWidth : (screenHeight + ((screenWidth - screenHeight) >> 1));
            int textX = (screenWidth - height) >> 1;
            int textY = (screenHeight - bottomY) >> 1;
            int textHeight = bottomY;

            // Messages start at string group 17, one group per step.
            int msgIndex = 17 + menuTick;
            String text = "";

            switch (menuTick) {
                case 0:
                    text = new StringBuffer().append(strings[msgIndex][0]).append("\r\n").append(strings[msgIndex][1]).append("\r\n").append(strings[msgIndex][2]).toString();
                    break;
                case 1:
                    text = strings[msgIndex][fastMode ? 1 : 0];
                    break;
                case 2:
                    text = strings[msgIndex][0];
                    break;
                default:
                    break;
            }

            if (text != null && text.length() > 0) {
                this.openTextBox(text, textX, textY, height, textHeight, true, true, true, 128, false, true);
                runTextBox();
                this.releaseText();
                logoImage2 = null;
            }
            gameState = 2;

            if (menuTick == 0) {
                animating = true;
            }

            menuTick++;
            // reverseMode is set after the last message.
            if (menuTick >= messageCount) {
                reverseMode = true;
            }

            busyFlag = false;
        }
    }

    private static void advanceLoadingAnimation() {
        if (buttonImages2 == null) return;

        iconIndexBase++;
        // Index 0 is skipped, so the cycle runs 1 through imageCount - 1, and a missing image
        // restarts it at 1.
        if (iconIndexBase >= imageCount) {
            iconIndexBase = 1;
        }

        if (buttonImages2[iconIndexBase] == null) {
            iconIndexBase = 1;
        }

        if (effectTimers != null) {
            for (int i = 0; i < bonusLimit; ++i) {
                if (effectTimers[i] > 0) effectTimers[i]--;
            }
        }
    }

    private static void updateElapsedTime() {
        if (animating) return;
        if (gameOver) return;
        if (stageTimer > 0) return;

        long delta;
        // The first call only records the start; later calls measure from the previous call.
        if (pauseStart == 0L) {
            delta = 0L;
            pauseStart = System.currentTimeMillis();
        } else {
            long now = System.currentTimeMillis();
            delta = (now - pauseStart);
            pauseStart += delta;
        }

        // In timed mode the clock counts down only when no message, stage end or bonus is running,
        // and it stops at zero.
        if (gameMode == 1 && messageTimer == 0 && stageTimer == 0 && !bonusActive) {
            elapsedMs = (int) (elapsedMs - delta);
            if (elapsedMs < 0) {
                elapsedMs = 0;
            }
        }

        startTime += delta;
        startX = (int) (startX + delta);
    }

    private static void updateBlink() {
        // Blinking happens only in the last 10 seconds, toggling between frames 0 and 1 every
        // animInterval frames.
        if (elapsedMs <= 0 || elapsedMs >= 10000) {
            return;
        }

        animTick++;
        if (animTick >= animInterval) {
            animTick = 0;
            animFrame2++;
            if (animFrame2 > 1) {
                animFrame2 = 0;
            }
        }
    }

    private final void updateHighlight() {
        if (messageTimer != 0) return;
        if (animating) return;
        if (!bonusActive) return;

        // Tile values must lie in 0 to pathCount to index this array.
        int[] countArr = new int[pathCount + 1];

        int i = 0;
        for ( ; i < cols; i++) {
            int j = 0;
            for (; j < gridColumns; j++) {
                countArr[boardTiles[i][j]]++;
            }
        }

        // Values with no tiles left are skipped.
        for (; minSpreadLevel <= pathCount && countArr[minSpreadLevel] == 0; minSpreadLevel++) {}

        if (minSpreadLevel > pathCount) {
            return;
        }

        if (spreadDelay > 0) {
            spreadDelay--;
        } else {
            spreadTick++;
            if (spreadTick < spreadInterval) return;
            spreadTick = 0;

            i = 0;
            for (; i < cols; i++) {
                int j = 0;
                for (; j < gridColumns; ++j) {
                    // Each pass handles the tiles of the current value whose mark equals endTag;
                    // pass 0 reveals them and later passes select them.
                    if (boardTiles[i][j] != minSpreadLevel || boardMarks[i][j] != endTag) {
                        continue;
                    }
                    if (endTag == 0) {
                        revealCell(j, i);
                    } else {
                        selectCell(j, i);
                    }
                }
            }

            endTag++;
            // A value is done after as many passes as it has tiles, so 3 tiles take passes 0, 1
            // and 2; then there is a 5-frame pause before the next value.
            if (endTag < countArr[minSpreadLevel]) {
                return;
            }
            endTag = 0;
            minSpreadLevel++;
            spreadDelay = 5;
        }
    }


    // Each row of the table is a menu page: [0] entry type, [2] item count or target page,
    // [3] remembered selection, [4..] target row of each item.
    private static void openMenu(int[][] table, String[] texts, int x, int y, int width, int mode, int itemH,
            int gap, boolean overlay) {
        clearFlags();
        nextScreen = 0;
        levelData = table;
        levelNameArray = texts;
        levelX = x;
        boardArea = y;
        levelYStart = y;
        itemWidth = width;
        // Half the width is kept so the up and down arrows can be centred over the list.
        halfWidth = width >> 1;
        levelRows = mode;
        itemSpacing2 = itemH;
        choiceSpacing = gap;
        currentLevel2 = 0;
        // Page 0's remembered selection is restored each time the menu opens.
        currentCell = levelData[currentLevel2][3];
        demoMode = overlay;
        computeMenuLayout();
    }

    private static void closeMenu() {
        levelRows = 0;
        itemWidth = 0;
        levelData = null;
        levelNameArray = null;
        backgroundImage2 = null;
    }

    private static void paintMap(Graphics g) {
        if (levelData == null) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (demoMode) {
            fonts[0].stringWidth("0");
            drawPanel(g, 0, 0, screenWidth, screenHeight, 0, 128);
            int titleY = (labelMinX >> 1) - shiftRight8(energy);
            drawBar(g, viewWidth, titleY, screenWidth, labelMinX);
            drawLabelRow(g, fontIndex2, titleY - gridSpacing);
        } else {
            drawBackground(g);
            int logoY = 0;
            int space;
            if (bottomImage != null
                    && (space = boardArea - (lineHeight + 2) - bottomImage.getHeight() >> 1) > 0) {
                logoY += space;
            }
            drawBottomImage(g, screenWidth >> 1, logoY, 17);
        }
        int step = itemSpacing2 + choiceSpacing;
        int y = boardArea;
        if (isSpecialNode()) {
            drawMessages(g, y);
            // A header pushes the list and the touch areas below it down by its height plus one
            // gap.
            y = boardArea + bottomPadding + choiceSpacing;
        }
        if (hasScrollbar) {
            // A tap above the list is sent as key 50, which runMenu handles as "up".
            if (isDragTap(0, 0, screenWidth, y)) {
                nextScreen = 50;
            }
            if (isTouchedIn(0, y, screenWidth, viewBottom)) {
                // The selection follows only the first press point, before any drag. With step 30,
                // a press 65 px below the list top and scrollOffset 2, item 4 is selected.
                if (dragOffset == 0) {
                    currentCell = (byte) (scrollRow + (dragStartY - y) / step);
                }
                dragOffset = currentTime - dragStartY;
                // The drag is clamped so the list cannot be pulled past its first item at the top
                // or its last item at the bottom.
                int maxDown = scrollRow * step + step - choiceSpacing;
                int maxUp = (levelData[currentLevel2][2] - scrollRow) * step + step - choiceSpacing - choiceSpacing;
                if (dragOffset > maxDown) {
                    dragOffset = maxDown;
                }
                if (dragOffset < -maxUp + viewBottom) {
                    dragOffset = -maxUp + viewBottom;
                }
            } else {
                if (dragOffset != 0) {
                    // On release the drag is turned into whole items, and the division truncates.
                    // A drag of -75 px with step 30 scrolls 2 items down. The result is then
                    // limited to 0..count - visibleItems.
                    scrollRow += -dragOffset / step;
                    if (scrollRow < 0) {
                        scrollRow = 0;
                    }
                    if (scrollRow > levelData[currentLevel2][2] - visibleRows) {
                        // The byte cast assumes the item count stays below 128.
                        scrollRow = (byte) (levelData[currentLevel2][2] - visibleRows);
                    }
                }
                dragOffset = 0;
            }
        } else {
            dragOffset = 0;
        }
        int count = visibleRows;
        int item = scrollRow;
        if (hasScrollbar) {
            drawArrow(g, 0, levelX + halfWidth, y - 3, bannerX, bannerY, false, lineHeight);
        }
        // Items are clipped to the list band with 1 px of slack, so partly scrolled rows do not
        // spill over the arrows.
        g.setClip(0, y - 1, screenWidth, viewBottom + 2);
        if (dragOffset == 0) {
            int i = 0;
            while (i < count) {
                drawMenuItem(g, levelX, y, itemWidth, item, item == currentCell);
                i++;
                item++;
                y += step;
            }
        } else {
            // While dragging, every item from 0 is drawn, shifted by the drag, until one falls
            // below the list area.
            int itemY = y + dragOffset - scrollRow * step;
            for (int i = 0; itemY < boardArea + viewBottom && i < levelData[currentLevel2][2]; i++, itemY += step) {
                drawMenuItem(g, levelX, itemY, itemWidth, i, i == currentCell);
            }
            // y jumps a whole list height, so the bottom arrow does not move during a drag.
            y += viewBottom + choiceSpacing;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        int bottom = y - choiceSpacing;
        if (hasScrollbar) {
            drawArrow(g, 1, levelX + halfWidth, bottom + 3, bannerX, bannerY, false, lineHeight);
            // A tap below the list is sent as "down" (56), except over the two soft-key corners.
            if (isDragTap(0, bottom, screenWidth, screenHeight - bottom)
                    && !isTouchedIn(0, screenHeight - (barHeight2 + barPadY), arrowSize + barPadX,
                            barHeight2 + barPadY)
                    && !isTouchedIn(screenWidth - (arrowSize + barPadX), screenHeight - (barHeight2 + barPadY),
                            arrowSize + barPadX, barHeight2 + barPadY)) {
                nextScreen = 56;
            }
        }
        drawFooter(g);
        // The root page gets a different soft-key set from the sub-pages.
        drawBottomBar(g, 0, currentLevel2 == 0 ? 1 : 2);
    }

    // Returns the chosen menu row, -1 when the in-game menu is left and 0 on timeout.
    private final int runLoop() {
        while (true) {
            // The timeout only applies while menuStartTime is set. It ends demo and idle animation
            // and returns 0, as if nothing had been chosen.
            if (lastOpenTime > 0L && System.currentTimeMillis() - lastOpenTime > timeoutLength) {
                cheatEnabled = false;
                dirty = false;
                exitRequested = true;
                return 0;
            }
            flagBits++;
            rotateAngle(arrowStep, loopCounter);
            energy = approach(energy, 2, 0);
            decayShake();
            decayBounce();
            if (inBattle) {
                updateAnimations();
            }
            GameUtil.repaintNow();
            // set when the menu page changes
            boolean relayout = false;
            // The positive codes are the MIDP keypad codes: 35 '#', 42 '*', 50 '2', 52 '4', 53
            // '5', 54 '6', 56 '8'.
            switch (nextScreen) {
                case -7:
                case 35:
                    flashKey(nextScreen);
                    nextScreen = 0;
                    if (demoMode) {
                        return -1;
                    }
                    // Back on the root page opens page 3 rather than leaving the menu. Pages not
                    // listed below stay where they are.
                    if (currentLevel2 == 0) {
                        currentLevel2 = 3;
                    } else {
                        switch (currentLevel2) {
                            case 1:
                            case 2:
                            case 3:
                            case 17:
                            case 19:
                            case 30:
                            case 40:
                                currentLevel2 = 0;
                                break;
                            case 23:
                                currentLevel2 = 1;
                                break;
                            default:
                                break;
                        }
                    }
                    // Whichever page back leads to, its remembered selection is restored.
                    currentCell = levelData[currentLevel2][3];
                    relayout = true;
                    break;
                case -6:
                case -5:
                case 42:
                case 53: {
                    flashKey(nextScreen);
                    nextScreen = 0;
                    // The selection is stored before leaving, so coming back to this page lands on
                    // the same item.
                    levelData[currentLevel2][3] = currentCell;
                    int target = levelData[currentLevel2][currentCell + 4];
                    // In demo mode target 18 is redirected to 10 until unlocked is set.
                    if (cheatEnabled && target == 18 && !changed) {
                        target = 10;
                    }
                    // Targets beyond the table are not pages; they are returned to the caller as
                    // actions.
                    if (target >= levelData.length) {
                        return target;
                    }
                    // Row type 1 is an action, returned only if [2] is non-zero. Type 2 is an
                    // option toggled only if [3] is non-zero. Type 3 opens page [2], but only if
                    // [3] is non-zero.
                    switch (levelData[target][0]) {
                        case 1:
                            if (levelData[target][2] != 0) {
                                return target;
                            }
                            break;
                        case 2:
                            if (levelData[target][3] != 0) {
                                handleInput(true, 53);
                            }
                            break;
                        case 3:
                            if (levelData[target][3] == 0) {
                                break;
                            }
                            // Leaving a sub-page forgets its selection. The root page keeps its
                            // selection.
                            if (currentLevel2 > 0) {
                                levelData[currentLevel2][3] = 0;
                            }
                            currentLevel2 = levelData[target][2];
                            // Demo mode always enters page 3 on item 1.
                            if (cheatEnabled && currentLevel2 == 3) {
                                levelData[currentLevel2][3] = 1;
                            }
                            // A zero or negative stored selection on a sub-page starts at item 0.
                            if (currentLevel2 != 0 && levelData[currentLevel2][3] <= 0) {
                                levelData[currentLevel2][3] = 0;
                                currentCell = 0;
                            } else {
                                currentCell = levelData[currentLevel2][3];
                            }
                            relayout = true;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case -4:
                case 54:
                    handleInput(true, -4);
                    nextScreen = 0;
                    break;
                case -3:
                case 52:
                    handleInput(false, -3);
                    nextScreen = 0;
                    break;
                case -2:
                case 56:
                    if (!shouldRepeatKey()) {
                        break;
                    }
                    lastDirection = 2;
                    // Down wraps from the last item to the first and resets scrolling. Otherwise
                    // it scrolls one row once the selection passes the last visible row.
                    currentCell++;
                    if (currentCell >= levelData[currentLevel2][2]) {
                        currentCell = 0;
                        scrollRow = 0;
                    } else if (currentCell - scrollRow >= visibleRows) {
                        scrollRow++;
                    }
                    nextScreen = 0;
                    break;
                case -1:
                case 50:
                    if (!shouldRepeatKey()) {
                        break;
                    }
                    lastDirection = -2;
                    currentCell--;
                    if (currentCell < 0) {
                        // Up wraps to the last item and scrolls so that item is at the bottom.
                        // With 10 items and 4 visible this gives selection 9 and scrollOffset 6.
                        // With 3 items the offset would be -2, so it is clamped to 0.
                        currentCell = (byte) (levelData[currentLevel2][2] - 1);
                        scrollRow = (byte) (currentCell - visibleRows + 1);
                        if (scrollRow < 0) {
                            scrollRow = 0;
                        }
                    } else if (currentCell < scrollRow) {
                        scrollRow--;
                    }
                    nextScreen = 0;
                    break;
                default:
                    break;
            }
            if (relayout) {
                // Scrolling is reset before layout so the new page starts at its top.
                layoutHelp();
                computeMenuLayout();
            }
            keyHandled = true;
            // skipKey drops a single key, while flagK drops every key for as long as it is set.
            if (keyReleasedFlag) {
                nextScreen = 0;
                keyReleasedFlag = false;
            }
            if (isFlinging) {
                nextScreen = 0;
            }
            flushDialogs();
            GameUtil.sleepFrame(frameDelay);
        }
    }

    private final void loadAssets() {
        releaseImages();
        bgImageAlt = null;
        bgImage = null;
        frameImages = null;
        // While hasBigFont is set and gameLevel is 5, paintMessage draws the plain progress bar
        // instead of the level intro.
        hasBigFont = true;
        gameState = 5;
        // The step total includes one step per entry of levelPaths[1] after the first.
        showMessage(12 + (levelPaths[1].length - 1), 0, footerTop, screenWidth, 2, strings[0][6]);
        advanceProgress(1);
        preloadGroup(1, true);
        advanceProgress(1);
        loadSoftPanel();
        advanceProgress(1);
        loadMineMenuImage();
        advanceProgress(1);
        loadNavImage();
        advanceProgress(1);
        // This is cleared so that no earlier banner is left when noBanner skips loading one.
        bottomImage = null;
        if (!compactLayout) {
            loadBanner("2");
        }
        advanceProgress(1);
        loadM0Images();
        savedIndex = toFixed(barHeight2);
        advanceProgress(1);
        loadM0Image();
        advanceProgress(1);
        fileHandle = GameUtil.random(recordX, recordY);
        playRandomTrack();
        advanceProgress(1);
        preloadGroup(1, false);
        advanceProgress(1);
        loadIconImage();
        loadArrowImages();
        advanceProgress(1);
        // After loading, control passes to the menu screen, and the message view goes back to its
        // normal layout.
        gameState = 1;
        resetMessage();
        hasBigFont = false;
    }

    /**
     * pathValue moves in x and cellType moves in y. While selecting, every move also extends the
     * path through selectCell.
     */
    private final void moveCursor(int pathValue, int cellType) {
        if (blockInput) {
            return;
        }
        int nextX = centerX + pathValue;
        int nextY = centerY + cellType;
        // The target must lie inside the grid. Each axis is then checked on its own, so a diagonal
        // move can succeed on one axis only.
        if (nextX >= 0 && nextX < gridColumns && nextY >= 0 && nextY < cols) {
            if (centerX + pathValue >= 0 && centerX + pathValue < boardHeight) {
                centerX += pathValue;
            }
            if (centerY + cellType >= 0 && centerY + cellType < boardWidth) {
                centerY += cellType;
            }
            if (fieldsCleared) {
                selectCell(centerX, centerY);
            }
        }
    }

    private static void moveCursorSilently(int dx, int dy) {
        // This moves the cursor without touching the path, so it does nothing mid-selection.
        if (fieldsCleared) {
            return;
        }
        int nextX = centerX + dx;
        int nextY = centerY + dy;
        if (nextX >= 0 && nextX < gridColumns && nextY >= 0 && nextY < cols) {
            if (centerX + dx >= 0 && centerX + dx < boardHeight) {
                centerX += dx;
            }
            if (centerY + dy >= 0 && centerY + dy < boardWidth) {
                centerY += dy;
            }
        }
    }

    private final void selectCell(int cellX, int cellY) {
        // Cells outside the grid are ignored.
        if (cellX < 0 || cellY < 0 || cellX >= gridColumns || cellY >= cols) {
            return;
        }
        dropPending = true;
        if (tileTypes[cellY][cellX] > 0) {
            // Reaching a tile equal to cursorPos closes the path. A path of only one step keeps
            // the selection open. Any other positive tile cancels the selection.
            if (tileTypes[cellY][cellX] == cursorPos) {
                addPathStep(cursorPos, cellX, cellY, -1);
                if (pathLength[cursorPos] <= 1) {
                    return;
                }
                onCellOpened(cursorPos);
            }
            cursorPos = 0;
            fieldsCleared = false;
        } else {
            // Free cells (tile <= 0) just extend the path.
            addPathStep(cursorPos, cellX, cellY, -1);
        }
    }

    private static void playRandomTrack() {
        if (!isHidden && hideState == 0) {
            try {
                // The remainder lies in -3..3, so abs gives a track from 0 to 3. A failure to play
                // is ignored.
                playSound(Math.abs(NET_Lizard.instance.random.nextInt() % 4));
            } catch (Exception _ex) {
            }
        }
    }

    private static Image copyImage(Image image) {
        if (image == null) {
            return null;
        }
        Image copy = Image.createImage(image.getWidth(), image.getHeight());
        Graphics g = copy.getGraphics();
        // A mutable MIDP image starts out white, so it is filled with black first. Transparent
        // parts of the source then come out black.
        g.setColor(0);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        return copy;
    }

    private void handleKey(int keyCode) {
        // This only acts while the view is locked, and only once until inputPending is cleared.
        // Each key pans one view width or height. With a 240 px view on a 480 px screen, offsetX
        // stays within -240..0.
        if (dirty2 && !cancelled) {
            cancelled = true;
            switch (keyCode) {
                case 97: // 'a'
                    offsetX += viewWidth();
                    if (offsetX > 0) {
                        offsetX = 0;
                    }
                    break;

                case 100: // 'd'
                    offsetX -= viewWidth();
                    if (offsetX < viewWidth() - screenWidth) {
                        offsetX = viewWidth() - screenWidth;
                    }
                    break;

                case 115: // 's'
                    offsetY -= viewHeight();
                    if (offsetY < viewHeight() - screenHeight) {
                        offsetY = viewHeight() - screenHeight;
                    }
                    break;

                case 119: // 'w'
                    offsetY += viewHeight();
                    if (offsetY > 0) {
                        offsetY = 0;
                    }
                    break;
            }
        }
    }

    static String emptyText() {
        return "";
    }

    private static void advanceAnim(int delta) {
        animFrame += delta;
        // Mode 0 advances animIndexA, and any other mode advances altLevelRow.
        int index = gameMode == 0 ? animIndexA : altLevelRow;
        // Going forward past the last entry wraps to entry 0 at frame 0.
        if (animFrame >= animTimes[index]) {
            animFrame = 0;
            index++;
            if (index >= animCount) {
                index = 0;
            }
        } else if (animFrame < 0) {
            animFrame = animTimes[index] - 1;
            index--;
            if (index < 0) {
                index = animCount - 1;
                animFrame = animTimes[index] - 1;
            }
        }
        if (gameMode == 0) {
            animIndexA = index;
        } else {
            altLevelRow = index;
        }
    }

    static final void clearFlags() {
        // dirtyFlag is cleared only on a frame where flagK was set.
        if (isFlinging) {
            dirtyFlag = false;
        }
        transitionFlag = false;
        isFlinging = false;
        needsClearFlag = true;
        if (inMenu) {
            bossMode = false;
        }
    }

    @Override
    public final void paint(Graphics g) {
        if (destroyed) {
            return;
        }
        try {
            if (dirty2) {
                g.translate(offsetX, offsetY);
            }
            // A negative bufferMode means not yet decided. An own back buffer is used only on
            // Nokia S40 devices that do not double-buffer.
            if (bufferMode < 0) {
                bufferMode = 0;
                if (isNokiaS40() && !isDoubleBuffered()) {
                    bufferMode = 1;
                }
            }
            if (bufferMode > 0) {
                if (bufferImage == null) {
                    bufferImage = Image.createImage(screenWidth, screenHeight);
                }
                if (graphicsBuffer == null) {
                    graphicsBuffer = bufferImage.getGraphics();
                }
                paintMain(graphicsBuffer);
                g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                paintMain(g);
            }
        } catch (Exception _ex) {
        }
    }

    private void paintMain(Graphics g) {
        if (destroyed) {
            return;
        }
        try {
            // When drawSprites handles the whole frame, the state screen is not drawn and flags
            // are not cleared. An idle animation that is showing ends here unless the level is
            // won, animating or frozen.
            if (drawOrientationWarning(g, 0xFFFFFF, GameUtil.fontTable[0])) {
                if (dirty && !bonusActive && !animating && !gameOver) {
                    pauseStart = 0L;
                    busyScreen = true;
                    dirty = false;
                }
                return;
            }
        } catch (Exception _ex) {
        }
        paintState(g);
        clearFlags();
    }

    private void paintState(Graphics g) {
        // Overlay, popup and notice take priority over the current screen, in that order.
        if (Overlay.paint(g)) {
            return;
        }
        try {
            if (Popup.paint(g)) {
                return;
            }
            if (Notice.paint(g)) {
                return;
            }
            // This paints one white frame in place of the screen, then drops the request.
            if (clearScreenFlag) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                clearScreenFlag = false;
                return;
            }
            switch (gameState) {
                case 1: // '\001'
                    if (busyScreen) {
                        drawGame(g);
                    }
                    paintMap(g);
                    break;

                case 2: // '\002'
                    drawGame(g);
                    break;

                case 3: // '\003'
                    // At alpha 255 the screen is fully black, so nothing is drawn. Values in
                    // between darken the drawn screen.
                    if (fadeAlpha >= 255) {
                        break;
                    }
                    drawMenu(g);
                    if (fadeAlpha > 0 && fadeAlpha < 255) {
                        BaseCanvas.fillTranslucentRect(g, 0, 0, screenWidth, screenHeight, 0x000000, fadeAlpha);
                    }
                    break;

                case 4: // '\004'
                    if (fadeAlpha >= 255) {
                        break;
                    }
                    drawBox(g, 0, 0, screenWidth, screenHeight, 0x2BB6E7);
                    if (fadeAlpha > 0 && fadeAlpha < 255) {
                        BaseCanvas.fillTranslucentRect(g, 0, 0, screenWidth, screenHeight, 0x000000, fadeAlpha);
                    }
                    break;

                case 5: // '\005'
                    g.setClip(0, 0, screenWidth, screenHeight);
                    paintMessage(g);
                    break;

                case 6: // '\006'
                    drawMenuScreen(g);
                    break;

                case 8: // '\b'
                    drawBox(g, 0, 0, screenWidth, screenHeight, 0x2BB6E7);
                    drawMenu2(g);
                    // Any press on the intro acts as the select key (53).
                    if (isDragIn(0, 0, screenWidth, screenHeight)) {
                        nextScreen = 53;
                        shouldExit = true;
                    }
                    break;

                case 12: // '\f'
                    drawTextBox(g);
                    break;

                case 13: // '\r'
                    g.setClip(0, 0, screenWidth, screenHeight);
                    drawBackground(g);
                    byte fontSel = fontIndex;
                    int lineH = fonts[fontSel].getHeight();
                    int pad = fonts[fontSel].lineSpacing;
                    int itemCount = menuItems.length;
                    // The panel wraps the text plus a dHeight margin on each side. With lineH 12,
                    // pad 2, 3 items and dHeight 4, the height is 14 * 3 + 2 + 8 = 52 px.
                    int panelWidth = menuRowCount + (padding << 1);
                    int panelHeight = (lineH + pad) * itemCount + pad + (padding << 1);
                    if (iconImage2 != null) {
                        panelHeight += iconHeight + pad;
                    }
                    int px = screenWidth - panelWidth >> 1;
                    int py = screenHeight - panelHeight >> 1;
                    drawPanel(g, px, py, panelWidth, panelHeight);
                    py += padding + pad;
                    if (iconImage2 != null) {
                        drawTiledImage(g, iconImage2, iconCoords, 0, viewWidth, py, 17);
                        py += iconHeight + pad;
                    }
                    int icy = py + (lineH >> 1);
                    for (int i = 0; i < itemCount; i++) {
                        fonts[fontSel].drawString(g, menuItems[i], viewWidth, icy, 3);
                        icy += lineH + pad;
                    }

                    break;

                case 14: // '\016'
                    if (strings != null) {
                        drawFooter(g, strings[0][8]);
                    }
                    break;

                case 15: // '\017'
                    g.setColor(0x000000);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    int iX = shiftRight8(textWidth);
                    // The bar is drawn only for 0 < iX < screenWidth, which also keeps the
                    // division below from dividing by zero.
                    if (iX > 0 && iX < screenWidth) {
                        if (offscreenImage != null) {
                            g.drawImage(offscreenImage, (screenWidth >> 1) - (offscreenImage.getWidth() >> 1), screenHeight - (screenHeight >> 3) - (offscreenImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                        }
                        g.setColor(185, 185, 185);
                        g.fillRect((screenWidth >> 1) - (iX >> 1) - (iX >> 2), screenHeight - (screenHeight >> 4), iX + (iX >> 1), screenHeight <= 320 ? 1 : 2);
                        // Each pixel outward darkens by 640 / iX. With iX 64 the step is 10, and
                        // the colour goes from 740 >> 2 = 185 down to 100 >> 2 = 25 at the ends.
                        // The gradient is mirrored on both sides of the centre.
                        int iLoader = 640 / iX;
                        int lR = 740;
                        int lG = 740;
                        int lB = 740;
                        for (short i = 0; i < iX; i++) {
                            lR -= iLoader;
                            lG -= iLoader;
                            lB -= iLoader;
                            g.setColor(lR >> 2, lG >> 2, lB >> 2);
                            g.fillRect((screenWidth >> 1) - (iX >> 1) - i - 1, screenHeight - (screenHeight >> 4), 1, screenHeight <= 320 ? 1 : 2);
                            g.fillRect((screenWidth >> 1) + (iX >> 1) + i, screenHeight - (screenHeight >> 4), 1, screenHeight <= 320 ? 1 : 2);
                        }

                    }
                    if (fadeAlpha >= 255) {
                        break;
                    }
                    if (loadingImage != null) {
                        g.drawImage(loadingImage, viewWidth, centerY2, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    if (fadeAlpha > 0 && fadeAlpha < 255) {
                        BaseCanvas.fillTranslucentRect(g, viewWidth - (loadingWidth >> 1), centerY2 - (loadingHeight >> 1), loadingWidth, loadingHeight, 0x000000, fadeAlpha);
                    }
                    break;

                case 17: // '\021'
                    drawGame(g);
                    drawHeader(g);
                    break;

                default:
                    break;
            }
            if (debugEnabled) {
                g.setColor(0xFF0000);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawString("P: " + lastDrawMs, 0, 20, Graphics.TOP | Graphics.LEFT);
                g.drawString("M: " + lastFrameMs, 0, 40, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void paintMessage(Graphics g) {
        // State 0 with text shows the text on black, two line heights above the bottom.
        if (emptyTitle == 0 && dialogText != null) {
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            fonts[0].drawString(g, dialogText, screenWidth >> 1, screenHeight - fonts[0].getHeight() - fonts[0].getHeight(), Graphics.HCENTER | Graphics.TOP);
            return;
        }
        if (hasBigFont) {
            g.setClip(messageY, messageLeft, messageX, messageWidth);
            g.setColor(0xFFFFFF);
            g.fillRect(messageY, messageLeft, messageX, messageWidth);
            g.setColor(0xFF0000);
            // The red fill of width temp is the loading progress.
            g.fillRect(messageY, messageLeft, messageTick, messageWidth);
        } else {
            int cx = screenWidth >> 1;
            int cy = centerY2;
            // The intro is drawn once. Its images and text are then released and the flag cleared,
            // so later frames do not redraw it.
            if (dialogOpen) {
                g.setColor(1216492);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawBackground(g);
                byte fontSel = fontIndex2;
                int h0 = fonts[fontSel].getHeight();
                int h1 = h0;
                int h2 = h0;
                int radWidth = screenWidth - (screenWidth >> 5);
                int radHeight = (h0 << 1) + (h1 << 1) + (h2 << 1) + headerHeight;
                drawPanel(g, cx - (radWidth >> 1), cy - (radHeight >> 1), radWidth, radHeight);
                fonts[fontSel].drawString(g, dialogText, cx, cy, 3);
                // The level number is shown 1-based.
                fonts[fontSel].drawString(g, strings[0][4] + " " + (animFrame + 1), cx, cy - h0 - h2, 3);
                backgroundImage = null;
                frameImages = null;
                dialogText = null;
                dialogOpen = false;
            }
            if (dialogImages != null) {
                if (messageIcon != null) {
                    g.drawImage(messageIcon, 0, lampStartY, Graphics.TOP | Graphics.LEFT);
                }
                // The first (startAddress >> 2) + 1 lamps use image 0 and the rest use image 1.
                // startAddress 9 lights 3 lamps.
                int lampCount = (itemCount >> 2) + 1;
                int x = lampStartX + (lampWidth >> 1);
                int y = lampStartY + (headerHeight >> 1);
                g.setColor(backColor);
                g.fillRect(lampStartX, lampStartY, lampRowWidth, headerHeight);
                for (int lamp = 0; lamp < lampsPerRow; lamp++) {
                    int idx = lamp < lampCount ? 0 : 1;
                    // This gives opening + lamp * (startAddressHeight + lampGap).
                    int lx = x - (lampWidth >> 1);
                    int ly = y - (lampHeight >> 1);
                    if (dialogImages != null && dialogImages[idx] != null) {
                        g.drawImage(dialogImages[idx], lx, ly, Graphics.TOP | Graphics.LEFT);
                    }
                    x += lampWidth + lampSpacing;
                }

            }
        }
    }

	// Steps value toward target and snaps onto it once within snapDistance.
	private static int approach(int value, int speed, int target) {
		// Snaps only when the stepped value lands strictly inside target ± snapDistance. With
		// snapDistance 0 or less, the value reaches target only by stepping onto it exactly.
		if (value != target && (value -= shiftSigned(value - target, speed)) > target - epsilon && value < target + epsilon) {
			value = target;
		}
		return value;
	}

	/**
	 * When resume is true, the track argument is ignored and currentMusic plays. Nothing plays
	 * while sound is disabled or paused.
	 */
	private final void updateSound(int track, boolean resume) {
		if (connected && !isHidden) {
			if (SoundManager.player == null) {
				reclaimMemory();
				SoundManager.init(NET_Lizard.instance);
			}
			if (resume) {
				track = bgColor;
			}
			SoundManager.play(track);
		}
	}

	/**
	 * The player is created and the sounds are loaded on the first sound only; later calls play
	 * directly.
	 */
	private static void playSound(int sound) {
		if (connected && !isHidden) {
			if (SoundManager.player == null) {
				SoundManager.init(NET_Lizard.instance);

				if (SoundManager.sounds == null) {
					SoundManager.loadSounds();
				}
			}

			SoundManager.play(sound);
		}
	}

	protected final void pointerDragged(int x, int y) {
		handleDrag(x, y);
	}

	private static void handleDrag(int x, int y) {
		handlePointer(x, y, false, false, true);
	}

	protected final void pointerPressed(int x, int y) {
		handlePress(x, y);
	}

	private static void handlePress(int x, int y) {
		handlePointer(x, y, true, false, false);
	}

	protected final void pointerReleased(int x, int y) {
		handleRelease(x, y);
	}

	private static void handleRelease(int x, int y) {
		handlePointer(x, y, false, true, false);
	}

	private static void resetLevel() {
		returnToMenu();
		fadeOut = true;
		aiTurn = false;
		fadeAlpha2 = 0;
		// The start delay scales with delayUnit; for example, delayUnit 10 gives 50.
		delayFrames = cellSize * 5;
		resetGrid();
		gameOver = false;
		saveCount = rowCount2;
		pauseStart = 0L;
		depthLimit = 0;
		startTime = 0L;
		startX = 0;
		distinctTileCount = 0;
		currentState = 0;
		displayedLevel = 0;
		isLastRoundWon = false;
		blockInput = false;
		animFrame2 = 0;
		stageTimer = 0;

		// The intro shows only when this level differs from the last one started in the same mode,
		// so restarting a level skips it.
		if ((gameMode == 0 && playerScoreA != animFrame) ||
				(gameMode == 1 && playerScoreB != animFrame)) {

			busyFlag = !reverseMode;

			// introMode 1 suppresses intros in mode 1 only.
			if (menuTick == 1 && gameMode == 1) {
				busyFlag = false;
			}
		}

		// This is recorded after the check above, so the comparison always sees the previously
		// started level.
		if (gameMode == 1) {
			playerScoreB = animFrame;
		} else {
			playerScoreA = animFrame;
		}

		animating = false;
	}

	private final void checkTouch() {
		if (stageTimer > 0) {
			return;
		}

		if (blockInput) {
			return;
		}

		// A touch during an active selection only cancels it, and the cell is revealed on the next
		// touch.
		if (fieldsCleared) {
			fieldsCleared = false;
			cursorPos = 0;
			return;
		}
		revealCell(centerX, centerY);
	}

	/**
	 * Highlights the soft key for the given code, redraws, and holds the highlight for 300 ms on
	 * the calling thread before clearing it.
	 */
	private final void flashKey(int key) {
		int index = 0;
		switch (key) {
			case -7:
			case 35:
			case 54:
				index = 1;
				break;
			case -6:
			case -5:
			case 42:
			case 52:
			case 53:
				// In screen state 12 with no text scrolling, these keys highlight index 1 instead
				// of 0.
				if (gameState == 12 && !flagK && !flagJ) {
					index = 1;
					break;
				}
				index = 0;
				break;
			// Unlisted codes highlight index 0.
			default:
				break;
		}
		flashTimers[index] = 1;
		tickFrame();

		long startTs = System.currentTimeMillis();
		long duration = 300L;
		// Interruptions are swallowed, so the wait always lasts the full 300 ms.
		while (System.currentTimeMillis() - startTs < duration) {
			try {
				Thread.sleep(7L);
			} catch (Exception exception) {
			}
		}

		flashTimers[index] = 0;
	}

	/**
	 * cellDirty is indexed [x][y] and must cover gridWidth by gridHeight.
	 */
	private static void resetGrid() {
		dropPending = true;

		for (int x = 0; x < boardWidth; x++) {
			for (int y = 0; y < boardHeight; y++) {
				visited[x][y] = true;
			}
		}

		renderBackground();
	}

	/**
	 * Only the first cellCount and pipeCount entries are cleared, so the arrays must be at least
	 * that long.
	 */
	private static void clearCounters() {
		int size = clearSize;

		for (int i = 0; i < size; i++) {
			clearBuffer[i] = 0;
		}

		size = columns;

		for (int i = 0; i < size; i++) {
			columnX[i] = 0;
		}
	}

	/**
	 * Does nothing until autoSaveCounter reaches 2. The counter resets before the sound check, so
	 * a call made with sound disabled still uses up its turn.
	 */
	private static void autoSave() {
		if (hideState < 2) {
			return;
		}

		hideState = 0;
		try {
			if (!connected) {
				return;
			}

			// Outside the main menu, stats are submitted instead of playing a track, and only when
			// stats are enabled.
			if (!cheatEnabled) {
				if (!cheatEnabled && animating2) {
					checkPending();
				}
				return;
			}
			playRandomTrack();
		} catch (Exception e) {
		}
	}

	/**
	 * Stats for the finished attempt are sent before resetLevel clears the counters. Only classic
	 * mode (0) marks levels as played.
	 */
	private static void advanceTurn() {
		if (animating2) {
			fileHandle = GameUtil.random(recordX, recordY);
			checkPending();
		}
		resetLevel();

		int levelIndex = (gameMode == 0) ? animIndexA : altLevelRow;

		if (gameMode == 0) {
			boardFlags[levelIndex][animFrame] = true;
		}

		loadLevel(levelIndex, animFrame);
		initRandomGrid();
		selectFrame(levelIndex);
		resetGrid();
	}

	/**
	 * Returns true when the record was read. Missing options get defaults that are written back at
	 * once, so the record exists on the next start.
	 */
	private static boolean loadState(byte type) {
		boolean ok = false;
		switch (type) {
			case 0:
				if (!GameUtil.open("NLFLOW2_opt", scriptCursor)) {
					if (running) {
						optionEnabled = true;
					} else {
						optionEnabled = false;
					}
					animating2 = false;
					menuSelection = SoundManager.defaultVolume;
					for (int i = 0; i < animCount; i++) {
						// A value of 1 opens only level 0 of each pack, because moveCursor rejects
						// any level at or above unlockedLevels[pack].
						cellStates[i] = 1;
					}
					saveState((byte) 0);
					break;
				}
				// Fields are read in the exact reverse of the order saveState writes them (volume
				// is written last and read first), so a new field must sit at mirrored positions
				// in both methods.
				menuSelection = GameUtil.readInt(1);
				optionEnabled = GameUtil.readBoolean();
				animating2 = GameUtil.readBoolean();
				for (int idx = animCount - 1; idx >= 0; idx--) {
					// Packs are read from last to first for the same reason.
					boardFlags[idx] = GameUtil.readBooleans(animTimes[idx]);
				}
				levelScores = GameUtil.readInts(extraNames.length);
				hitCount = GameUtil.readInt(1);
				hasSave = GameUtil.readBoolean();
				reverseMode = GameUtil.readBoolean();
				menuTick = GameUtil.readInt(1);
				cellStates = GameUtil.readInts(animCount);
				drawMode = GameUtil.readInt(1);
				GameUtil.close();
				ok = true;
				break;
			case 1:
				// Reports success even when the records store does not exist yet.
				if (GameUtil.exists("NLFLOW2_rec")) {
					GameUtil.loadRecords("NLFLOW2_rec");
				}
				ok = true;
				break;
			case 3:
				// Continue data reads savedCounter before savedProgress, the reverse of the write
				// order.
				lastScriptIndex = getSpacing();
				if (GameUtil.exists("NLFLOW2_con")) {
					GameUtil.open("NLFLOW2_con", lastScriptIndex);
					saveCount = GameUtil.readInt(1);
					depthLimit = GameUtil.readInt(1);
					GameUtil.close();
					ok = true;
				}
				break;
			// Other types leave ok false.
			default:
				break;
		}
		return ok;
	}

	/**
	 * loadState reads each record back in the reverse of this write order, so keep both methods in
	 * step.
	 */
	private static void saveState(byte type) {
		switch (type) {
			case 0:
				GameUtil.beginWrite(scriptCursor);
				GameUtil.write(GameUtil.encodeInt(drawMode));
				GameUtil.write(GameUtil.encodeInts(cellStates));
				GameUtil.write(GameUtil.encodeInt(menuTick));
				GameUtil.write(GameUtil.encodeBoolean(reverseMode));
				GameUtil.write(GameUtil.encodeBoolean(hasSave));
				GameUtil.write(GameUtil.encodeInt(hitCount));
				GameUtil.write(GameUtil.encodeInts(levelScores));
				for (int idx = 0; idx < animCount; idx++) {
					GameUtil.write(GameUtil.encodeBooleans(boardFlags[idx]));
				}
				GameUtil.write(GameUtil.encodeBoolean(animating2));
				GameUtil.write(GameUtil.encodeBoolean(optionEnabled));
				GameUtil.write(GameUtil.encodeInt(menuSelection));
				GameUtil.commit("NLFLOW2_opt");
				GameUtil.close();
				return;
			case 1:
				GameUtil.saveRecords("NLFLOW2_rec");
				return;
			case 3:
				lastScriptIndex = getSpacing();
				GameUtil.beginWrite(lastScriptIndex);
				GameUtil.write(GameUtil.encodeInt(depthLimit));
				GameUtil.write(GameUtil.encodeInt(saveCount));
				GameUtil.commit("NLFLOW2_con");
				GameUtil.close();
				break;
			default:
				break;
		}
	}

	private final boolean drawOrientationWarning(Graphics graphics, int bg, TextFont font) {
		int width0 = getWidth();
		int height0 = getHeight();

		// The canvas counts as rotated when the layout width is closer to the actual height and
		// the layout height is closer to the actual width. For example, a 240x320 layout on a
		// 320x240 canvas gives 0 < 80 on both tests.
		boolean bLandscape =
				(Math.abs(getLayoutWidth() - height0) < Math.abs(getLayoutWidth() - width0))
						&& (Math.abs(getLayoutHeight() - width0) < Math.abs(getLayoutHeight() - height0));

		if (bLandscape == false) {
			return false;
		}

		int width = getLayoutWidth();
		int height = getLayoutHeight();

		// Wrapped lines are cached, and wrapping is retried only until a non-empty result is
		// obtained.
		if ((warningLines == null) || (warningLines.length <= 0)) {
			try {
				// Lines wrap at three quarters of the layout width, for example 180 px for a width
				// of 240.
				warningLines = GameUtil.resources.wrap(GameUtil.resources.localize("rot_scr_err"), font,
						(width * 3) >> 2, true);
			} catch (Exception exception) {
			}
		}

		// Falls back to built-in English text when the localized lookup fails or yields nothing.
		if ((warningLines == null) || (warningLines.length <= 0)) {
			try {
				warningLines = GameUtil.resources.wrap(
						"This screen orientation is not supported.  Please adjust your screen position to continue.",
						font, (width * 3) >> 2, true);
			} catch (Exception exception) {
			}
		}

		graphics.setClip(0, 0, width, height);
		graphics.setColor(bg);
		graphics.fillRect(0, 0, width, height);

		if (warningLines != null) {
			// Lines are spaced at twice the font height.
			int lineHeight = font.getHeight() << 1;

			// Centers the block without the empty space under the last line. With font height 10,
			// bottomGap 2 and 3 lines, the block is 60 - (20 - 8) = 48 px, so y = (320 - 48) / 2 =
			// 136.
			int y = (height - ((lineHeight * warningLines.length)
					- (lineHeight - (font.getHeight() - font.bottomGap)))) >> 1;

			int i = 0;
			for (; i < warningLines.length; i++) {
				int x = (width - font.stringWidth(warningLines[i])) >> 1;

				font.drawString(graphics, warningLines[i], x, y, 20);
				y += lineHeight;
			}

			return true;
		}

		// Returns true whenever the warning screen was painted, even if no text could be wrapped.
		return true;
	}

	/**
	 * Copies a totalW by totalH region and transforms it. Type 0 or an unknown type copies it, 1
	 * turns it a quarter clockwise, 2 turns it half a turn, 3 turns it a quarter counterclockwise,
	 * and 4 mirrors it left to right. Types 1 and 3 swap width and height. highquality is passed
	 * as processAlpha, so false makes every pixel opaque.
	 */
	private static Image rotateImage(Image image, int startX, int startY, int totalW, int totalH,
	                                 int rotType, boolean highquality) {
		int[] colors = new int[totalW * totalH];
		image.getRGB(colors, 0, totalW, startX, startY, totalW, totalH);

		int[] results = new int[totalW * totalH];
		int totalCount = totalW * totalH;

		int w;
		int h;
		if ((rotType == 1) || (rotType == 3)) {
			w = totalH;
			h = totalW;
		} else {
			w = totalW;
			h = totalH;
		}

		int srcIndex;
		int destIndex;
		switch (rotType) {
			case 0:
			default:
				System.arraycopy(colors, 0, results, 0, totalCount);
				break;
			case 1:
				srcIndex = 0;

				for (int y = 0; y < totalH; y++) {
					// Source row y becomes destination column totalH - 1 - y. Each source pixel
					// moves down one destination row, which is totalH wide.
					destIndex = (totalH - 1) - y;

					for (int x = 0; x < totalW; x++) {
						results[destIndex] = colors[(srcIndex++)];
						destIndex += totalH;
					}

				}

				break;

			case 2:
				srcIndex = 0;
				destIndex = (totalW * totalH) - 1;

				for (int y = 0; y < totalH; y++) {
					for (int x = 0; x < totalW; x++) {
						results[destIndex] = colors[(srcIndex++)];
						destIndex--;
					}

				}

				break;

			case 3:
				srcIndex = 0;

				for (int y = 0; y < totalH; y++) {
					// Source row y becomes destination column y, filled from the bottom row
					// upward.
					destIndex = ((totalW * totalH) - totalH) + y;

					for (int x = 0; x < totalW; x++) {
						results[destIndex] = colors[(srcIndex++)];
						destIndex -= totalH;
					}

				}

				break;

			case 4:
				srcIndex = 0;

				for (int y = 0; y < totalH; y++) {
					// Each row is written right to left within its own row.
					destIndex = (srcIndex + totalW) - 1;

					for (int x = 0; x < totalW; x++) {
						results[destIndex] = colors[(srcIndex++)];
						destIndex--;
					}

				}
		}

		return Image.createRGBImage(results, w, h, highquality);
	}

	public final void run() {
		destroyed = false;
		exitRequested = false;

		initLayout();

		TextFont tmpFont;

		try {
			// Falls back to fonts[0] when this font cannot be loaded.
			tmpFont = TextFont.load("3", "3");
		} catch (Exception exc) {
			tmpFont = fonts[0];
		}

		if (SoftKeys.checkAbort(this, false)) {
			dirty = false;
			NET_Lizard.quit();
			return;
		}

		Input.init(this, tmpFont);

		hasMusicSupport = Input.isMenuEnabled();

		if (Input.shouldQuit()) {
			NET_Lizard.quit();
			return;
		}

		Input.pointerSupported = checkPointerSupport();

		if (levelPrefix == null) {
			levelPrefix = Input.getLink();
		}

		hasOnline = Input.hasExtraEntry();

		NavKeys.init(this, fonts[fontIndex2]);
		if (autoPlay2) {
			try {
				autoPlay2 = supportsAlpha();
			} catch (Exception e) {
				autoPlay2 = false;
			}
		}

		refreshFlag();
		loadSpriteTable();
		applyDifficulty();
		loadStrings();
		if (exitRequested) {
			return;
		}

		// With preloadAll, all 32 loading steps run up front and the options are saved, in place
		// of the logo and the menu loop.
		if (inputLocked) {
			for (int i = 0; i < 32; i++) {
				initStep(i);
			}

			saveState((byte) 0);
		} else {
			drawLogo();
			if (exitRequested) {
				return;
			}

			waitSecond();
			runMenuLoop();
		}

		if (musicEnabled) {
			runSplash();
		}

		logoImage2 = null;
		bottomImage = null;

		reclaimMemory();
		cheatEnabled = true;

		while (!exitRequested) {
			if (cheatEnabled) {
				gameState = 1;
				runGameMenu();
			} else if (busyScreen) {
				gameState = 1;
				runMenu();
			}

			gameState = 2;
			while (dirty) {
				if (hasMusicSupport && Input.update(cheatEnabled)) {
					clearFlags();
					nextScreen = 0;
					dirty = false;
					cheatEnabled = true;
					break;
				}

				// While input blocks, the loop only repaints every 7 ms and the game does not
				// update.
				if (Input.isBlocking()) {
					repaint();
					serviceRepaints();
					try {
						Thread.sleep(7L);
						continue;
					} catch (Exception exception) {
						continue;
					}
				}

				loopStart = System.currentTimeMillis();

				handleKey();

				// keyState is cleared on request once per frame, after the soft keys are handled.
				if (keyReleasedFlag) {
					nextScreen = 0;
					keyReleasedFlag = false;
				}

				if (!dirty) {
					break;
				}

				if (Input.isBusy()) {
					continue;
				}

				updateGame((int) elapsed);

				frameStart = System.currentTimeMillis();
				lastFrameMs = frameStart - loopStart;

				tickFrame();
				frameEnd = System.currentTimeMillis();
				lastDrawMs = frameEnd - frameStart;

				elapsed = frameEnd - loopStart;

				// This fixed 7 ms pause is not counted in frameTime.
				try {
					Thread.sleep(7L);
				} catch (Exception exception) {
				}
				// Short frames are padded to frameDuration and then reported as exactly
				// frameDuration, so after the first frame updateGame never gets a shorter step.
				// For example, frameDuration 50 with 20 ms of work sleeps 7 ms, then 30 ms, and
				// passes 50.
				if (elapsed < frameDelay) {
					try {
						Thread.sleep(frameDelay - elapsed);
					} catch (Exception exception) {
					}
					elapsed = frameDelay;
				}
			}
		}

		startMusic();

		NET_Lizard.quit();
	}

	private void runMenu() {
		nextScreen = 0;
		bossMode = false;
		busyScreen = true;

		// Settings seed the pause menu. Volume 70 shows as 7 (0 when sound is off), and vibration
		// on shows as 0.
		altScriptSteps[1][2] = connected ? (menuSelection / 10) : 0;
		altScriptSteps[18][2] = optionEnabled ? 0 : 1;
		altScriptSteps[20][2] = drawMode;

		if (!musicEnabled) {
			altScriptSteps[13] = removeFromPath(altScriptSteps[13], 1);
		}

		if (!running) {
			altScriptSteps[13] = removeFromPath(altScriptSteps[13], 18);
		}

		// Entry 14 is always removed from the pause menu's root list.
		altScriptSteps[0] = removeFromPath(altScriptSteps[0], 14);

		int fontHeight = fonts[fontIndex].getHeight();
		int offy = fixedLineHeight > 0 ? fixedLineHeight : fontHeight + (fontHeight >> 1);

		// Box width is clamped between half and all of the screen. For example, on a 240 px screen
		// a width of 96 becomes 120.
		int boxWidth = textMaxWidth + (padding << 1);

		if (boxWidth > screenWidth) {
			boxWidth = screenWidth;
		} else if (boxWidth < (screenWidth >> 1)) {
			boxWidth = screenWidth >> 1;
		}

		int boxX = viewWidth - (boxWidth >> 1);

		// Arrow space is arrowHeight + 2 unless the first arrow image is loaded, whose height then
		// sets it.
		int arrowSize = lineHeight + 2;
		if (arrowImages != null && arrowImages[0] != null) {
			arrowSize = arrowImages[0].getHeight() + 2;
		}

		int boxHeight;
		int boxY;
		// Layout 3 leaves no room for the soft key bar.
		switch (layoutMode) {
			case 3:
				boxHeight = screenHeight - (arrowSize << 1);
				boxY = centerY2 - (boxHeight >> 1);
				break;
			default:
				boxHeight = screenHeight - barHeight2 - (arrowSize << 1);
				boxY = centerY2 - (boxHeight >> 1);
				break;
		}

		openMenu(altScriptSteps, strings[2], boxX, boxY, boxWidth, boxHeight, offy, 4, true);

		int confirmResult = 1;

		while (confirmResult != 0) {

			int menuKey = runLoop();

			confirmResult = 0;

			switch (menuKey) {
				case 3:
					dirty = true;
					advanceTurn();
					break;
				// Leaving for the main menu saves the continue record before images are released.
				case 4:
					reclaimMemory();
					cheatEnabled = true;
					dirty = false;
					saveState((byte) 3);

					releaseImages();

					break;
				// Quitting saves both the continue record and the options record.
				case 5:
					reclaimMemory();
					dirty = false;

					exitRequested = true;
					saveState((byte) 3);
					saveState((byte) 0);

					releaseImages();

					break;
				case 15:
					busyFlag = true;
					menuTick = 0;
					dirty = true;
					break;
				default:
					dirty = true;
					energy = toFixed(screenHeight - anchorY);
					break;
			}
		}

		closeMenu();

		busyScreen = false;
		nextScreen = 0;
	}

	/**
	 * The previous screen state is restored afterwards. Cheat flags here only ever set the seen
	 * flags and never clear them.
	 */
	private final void showInfo() {
		cheatArmed = true;

		byte previousState = gameState;

		gameState = 12;

		int w = screenWidth;

		int fh = fonts[fontIndex].getHeight();

		if (fh < fixedLineHeight) {
			fh = fixedLineHeight;
		}

		int h = screenHeight - fh - barHeight2;

		openTextBox(GameUtil.decodeString(ringColors), 0, fh, w, h, true, false, true, 256, true, false);

		runTextBox();

		if (cheatUnlocked[0]) {
			clearScreenFlag = true;
			isLocked = true;
		}

		if (cheatUnlocked[1]) {
			clearScreenFlag = true;
			debugEnabled = true;
		}

		if (cheatUnlocked[2]) {
			clearScreenFlag = true;
			musicOn = true;
		}

		releaseText();

		gameState = previousState;
		cheatArmed = false;
	}

	private final void enterMode(int modeIdx) {
		cheatEnabled = false;
		dirty = true;

		releaseImages();

		gameMode = modeIdx;
		resetLevel();
		loadLevelAssets();
	}

	private static void moveCursor(int action) {
		int savedIndex = (gameMode == 0) ? animIndexA : altLevelRow;
		int savedLevel = animFrame;

		advanceAnim(action);

		int tentativeIndex = (gameMode == 0) ? animIndexA : altLevelRow;

		// Rejects a level at or beyond the unlocked count and restores the previous pack and
		// level. With unlockedLevels[p] = 3, only levels 0 to 2 are open.
		if (animFrame >= cellStates[tentativeIndex]) {
			if (gameMode == 0) {
				animIndexA = savedIndex;
			} else {
				altLevelRow = savedIndex;
			}
			animFrame = savedLevel;
			moveBlocked = true;
			return;
		}

		advanceTurn();
		// Pack assets reload only when the pack changed, but block images reload every time.
		if (savedIndex != tentativeIndex) {
			resetLevel(tentativeIndex);

			loadPieceImages(drawMode, tentativeIndex, false);
			loadTitleImage();
		}
		loadBlockImages(tentativeIndex);
	}

	/**
	 * A positive direction fades fadeAlpha down from 255 and a negative one fades it up from 0.
	 * Direction must be nonzero or the loop never ends. Each step lasts at least 50 ms, so
	 * direction 15 takes 18 steps and at least 900 ms.
	 */
	private final void fadeScreen(int direction) {
		if (!autoPlay2) {
			return;
		}

		if (direction > 0) {
			fadeAlpha = 255;
		} else {
			fadeAlpha = 0;
		}

		while ((fadeAlpha >= 0) && (fadeAlpha <= 255)) {
			waitStartTime = System.currentTimeMillis();

			fadeAlpha -= direction;

			tickFrame();

			long now;

			if (((now = System.currentTimeMillis()) - waitStartTime) < 50L) {
				try {
					Thread.sleep(50L - (now - waitStartTime));
				} catch (Exception exception) {
				}
			}
		}
	}

	private void runGameMenu() {
		cheatEnabled = true;
		Input.update(cheatEnabled);

		nextScreen = 0;
		bossMode = false;

		loadAssets();

		// These use the same mappings as the pause menu, with stats shown as 1 when on and
		// alternate help shown as 0.
		scriptSteps[8][2] = connected ? (menuSelection / 10) : 0;
		scriptSteps[9][2] = optionEnabled ? 0 : 1;
		scriptSteps[33][2] = animating2 ? 1 : 0;
		scriptSteps[32][2] = drawMode;
		scriptSteps[37][2] = fastMode ? 0 : 1;

		if (!musicEnabled) {
			scriptSteps[1] = removeFromPath(scriptSteps[1], 8);
		}

		if (!running) {
			scriptSteps[1] = removeFromPath(scriptSteps[1], 9);
		}

		if (!soundEnabled) {
			animating2 = false;
			scriptSteps[1] = removeFromPath(scriptSteps[1], 33);
		}

		// Entry 27 appears only with the external menu. Entries 28 and 43 are added only when a
		// link or an extra entry exists.
		if (hasMusicSupport) {
			int[] posArray = {34};
			scriptSteps[0] = insertIntoPath(scriptSteps[0], 27, posArray);
		} else {
			scriptSteps[0] = removeFromPath(scriptSteps[0], 27);
		}

		if (levelPrefix != null) {
			int[] posArray = {34, 27};
			scriptSteps[0] = insertIntoPath(scriptSteps[0], 28, posArray);
		}

		if (hasOnline) {
			int[] posA = {34, 27, 28};
			scriptSteps[0] = insertIntoPath(scriptSteps[0], 43, posA);
		}

		// Entry 25 is offered only when a continue record exists.
		boolean hasContinue = GameUtil.exists("NLFLOW2_con");

		if (hasContinue) {
			int[] posA = {8, 33, 9, 32};
			scriptSteps[1] = insertIntoPath(scriptSteps[1], 25, posA);
		}

		if (autoPlay) {
			int[] posA = {11, 34, 27, 28, 6};

			if (lightMode) {
				scriptSteps[0] = insertIntoPath(scriptSteps[0], 31, posA);
			} else {
				scriptSteps[0] = insertIntoPath(scriptSteps[0], 15, posA);
			}
		}

		addLevelEntries();

		int fontHeight = fonts[fontIndex].getHeight();
		int offy = fixedLineHeight > 0 ? fixedLineHeight : fontHeight + (fontHeight >> 1);

		int boxWidth = hintLength + (padding << 1);

		if (boxWidth > screenWidth) {
			boxWidth = screenWidth;
		} else if (boxWidth < (screenWidth >> 1)) {
			boxWidth = screenWidth >> 1;
		}

		int boxX = viewWidth - (boxWidth >> 1);

		int arrowSize = lineHeight + 2;
		if (arrowImages != null && arrowImages[0] != null) {
			arrowSize = arrowImages[0].getHeight() + 2;
		}

		int boxHeight = screenHeight - (arrowSize << 1) - barHeight2;
		int boxY = arrowSize;

		if (bottomImage != null) {
			boxHeight = screenHeight - bottomImage.getHeight() - (arrowSize << 1) - barHeight2;
			boxY = bottomImage.getHeight() + arrowSize;
		}

		openMenu(scriptSteps, strings[1], boxX, boxY, boxWidth, boxHeight, offy, 4, false);

		int surplus;
		// Half of the spare height below the title, snapped to whole rows, moves the menu down.
		if (bottomImage != null && (surplus = toFixed(boardArea - arrowSize - bottomImage.getHeight()) >> 1) > 0) {
			bannerSize += surplus;
		}

		while (true) {
			if (!cheatEnabled) {
				closeMenu();
				return;
			}

			int confirmResult;
			// Results above packItemOffset select a pack; with offset 50, result 52 opens pack 1.
			if ((confirmResult = runLoop()) > attackSlot) {
				currentLevelIdx = confirmResult - attackSlot - 1;
				advanceLevel(true, true);
				continue;
			}

			switch (confirmResult) {
				case 12: {
					gameState = 12;
					int w = screenWidth;

					int fh = fonts[fontIndex].getHeight();

					if (fh < fixedLineHeight) {
						fh = fixedLineHeight;
					}

					int h = screenHeight - fh - barHeight2;

					// The help text key is "h", or "h1" when alternateHelp is set.
					String txt = "h";
					if (fastMode) {
						txt = txt + "1";
					}

					openTextBox(txt, 0, fh, w, h, true, false, true, 256, true, false);

					runTextBox();

					releaseText();
					gameState = 1;
					continue;
				}
				case 13:
					showInfo();
					continue;
				case 14:
					dirty = false;
					cheatEnabled = false;
					exitRequested = true;
					saveState((byte) 0);
					continue;
				case 15:
				case 38:
					startGame();
					continue;
				// Wipes saved progress by deleting the continue record and the records store,
				// and removes entries 25, 11 and 41.
				case 22:
					tickInTempState();
					scriptSteps[1] = removeFromPath(scriptSteps[1], 25);
					currentLevel2 = 1;

					computeMenuLayout();

					GameUtil.delete("NLFLOW2_con");
					GameUtil.delete("NLFLOW2_rec");

					resetLevelState();

					NavKeys.reset();

					scriptSteps[0] = removeFromPath(scriptSteps[0], 11);
					scriptSteps[0] = removeFromPath(scriptSteps[0], 41);
					continue;
				case 27:
					openExternalMenu();
					continue;
				case 28:
					openUrl();
					continue;
				case 31:
				case 39:
					showWaitMessage();
					continue;
				case 34:
					selectLevel();
					continue;
				case 43:
					continue;
				// Any other result clears both flags, so the next pass returns after clearLevel.
				default:
					dirty = false;
					cheatEnabled = false;
					continue;
			}
		}
	}


    // Plays the intro animation, stepping a fixed-point width until it reaches a quarter of the screen.
    private void runIntro() {
        this.textWidth = 0;
        this.textHeight = 0;
        this.textLeft = screenWidth >> 2;
        // Width advances by a fortieth of the target per step, in the same fixed-point unit as
        // textWidth.
        this.textTop = toFixed(this.textLeft) / 40;

        try {
            this.offscreenImage = GameUtil.createImage(GameUtil.decodeString(this.encodedTag));
        } catch (Exception e) {
        }

        long startTime = System.currentTimeMillis();
        long lastTime = startTime;

        while (this.shiftRight8(this.textWidth) < this.textLeft) {
            this.initStep(this.textHeight);
            this.tickFrame();

            try {
                Thread.sleep(7L);
            } catch (Exception e) {
            }

            this.textWidth += this.textTop;
            ++this.textHeight;
            long now;
            // Pads each step to at least 100 ms since the last one. lastTime is taken before this
            // sleep, so the sleep counts toward the next step's period.
            if ((now = System.currentTimeMillis()) - lastTime < 100L) {
                try {
                    Thread.sleep(100L - (now - lastTime));
                } catch (Exception e) {
                }
            }

            lastTime = now;
        }

        // Ends at the full screen width, whatever the step count reached.
        this.textWidth = toFixed(screenWidth);
        this.offscreenImage = null;
    }

    private void tickFrame() {
        // While hidden, painting is skipped and the loop idles at about 30 frames per second.
        if (isHidden) {
            try {
                Thread.sleep(33L);
            } catch (Exception e) {
            }
            return;
        }

        this.flushDialogs();
        // Recomputed every frame so a rotation switches the layout.
        compactLayout = screenWidth > screenHeight;
        repaint();
        serviceRepaints();

        try {
            Thread.sleep(1L);
        } catch (Exception e) {
        }

    }

    private static boolean containsText(String text, String pattern,
            boolean ignoreCase) {
        if (text != null && pattern != null) {
            if (text.length() < pattern.length()) {
                return false;
            } else {
                int matched = 0;

                // Naive search that backtracks on a mismatch, e.g. text "aab" with pattern "ab"
                // fails at index 1 and restarts there. An empty pattern never enters the loop, so
                // it returns false.
                for (int i = 0; i < text.length() && matched < pattern.length();
                        ++i) {
                    boolean same;
                    if (same = charsEqual(text.charAt(i),
                            pattern.charAt(matched), ignoreCase)) {
                        ++matched;
                        if (matched >= pattern.length()) {
                            return true;
                        }
                    } else {
                        // retry from the character after where this attempt began
                        i -= matched;
                        matched = 0;
                    }
                }

                return false;
            }
        } else {
            return false;
        }
    }

    private final void runGameLoop() {
        clearFlags();
        this.resetLevel2();
        int looping = 1;
        nextScreen = 0;

        while (looping != 0) {
            try {
                int scrollStep;
                if (scrollOffset > 0) {
                    // The page slide shrinks by an eighth of the screen width per frame, at least
                    // 1; with width 240 and scrollThreshold 240 it lasts 8 frames.
                    if ((scrollStep = screenWidth >> 3) < 1) {
                        scrollStep = 1;
                    }

                    scrollOffset -= scrollStep;
                }

                this.advanceIconFrame();
                ++flagBits;
                this.tickFrame();
                // Each case pairs a negative device key code with the MIDP digit key code that
                // acts the same (50, 52, 54 and 56 are keys 2, 4, 6 and 8; 42 is '*' and 35 is
                // '#').
                switch (nextScreen) {
                case -7:
                case 35:
                    flashKey(nextScreen);
                    hintShown = true;
                    looping = 0;
                    nextScreen = 0;
                    break;
                case -6:
                case -5:
                case 42:
                case 53:
                    flashKey(nextScreen);
                    if (selectedState != 0) {
                        int total;
                        if (scrollOffset > 0) {
                            nextScreen = 0;
                        } else if ((total = totalWidth()) >= cellStates[
                                animIndexA] && !isLocked) {
                            needsRedraw = true;
                            nextScreen = 0;
                        } else {
                            // hintShown tells the caller how the loop ended: true for back keys,
                            // false for a selection.
                            hintShown = false;
                            looping = 0;
                            nextScreen = 0;
                        }
                    } else {
                        selectedState = 1;
                        nextScreen = 0;
                    }
                    break;
                case -4:
                case 54:
                    if (scrollOffset > 0) {
                        nextScreen = 0;
                        break;
                    }

                    if (!shouldRepeatKey()) {
                        break;
                    }

                    if (selectedState == 0) {
                        if (animIndexA < animCount - 1) {
                            ++animIndexA;
                            this.clampPage();
                            this.clampScroll();
                        }

                        nextScreen = 0;
                    } else if ((extraWidth - 3) % gridCols == 0) {
                        // With gridCols of 4 this is true in the rightmost column (cells 3, 7,
                        // 11), so Right there turns the page instead of moving within it.
                        ++pageIndex;
                        int groupSize = groupSizes[animIndexA];
                        if (pageIndex >= groupSize) {
                            pageIndex = groupSize - 1;
                        } else {
                            // Moves to the leftmost column of the same row on the next page, then
                            // clamps to that page's item count, e.g. 13 items with 12 per page
                            // leaves 1 cell on page 1.
                            extraWidth -= gridCols - 1;
                            int limit =
                                    animTimes[animIndexA] - iconWidth2
                                            * pageIndex;
                            if (extraWidth >= limit) {
                                extraWidth = limit - 1;
                            }

                            scrollOffset = scrollThreshold;
                            scrollDirection = -1;
                        }
                    } else {
                        ++extraWidth;
                        this.clampScroll();
                    }
                    break;
                case -3:
                case 52:
                    if (scrollOffset > 0) {
                        nextScreen = 0;
                        break;
                    }

                    if (!shouldRepeatKey()) {
                        break;
                    }

                    if (selectedState == 0) {
                        if (animIndexA > 0) {
                            --animIndexA;
                            this.clampPage();
                            this.clampScroll();
                        }

                        nextScreen = 0;
                    } else if (extraWidth % gridCols == 0) {
                        --pageIndex;
                        if (pageIndex < 0) {
                            pageIndex = 0;
                        } else {
                            extraWidth += gridCols - 1;
                            scrollOffset = scrollThreshold;
                            scrollDirection = 1;
                        }
                    } else {
                        --extraWidth;
                    }
                    break;
                case -2:
                case 56:
                    if (scrollOffset > 0) {
                        nextScreen = 0;
                        break;
                    }

                    if (!shouldRepeatKey()) {
                        break;
                    }

                    if (selectedState == 0) {
                        selectedState = 1;
                    } else {
                        extraWidth += gridCols;
                        if (extraWidth >= iconWidth2) {
                            extraWidth -= gridCols;
                        }

                        this.clampScroll();
                    }
                    break;
                case -1:
                case 50:
                    if (scrollOffset > 0) {
                        nextScreen = 0;
                        break;
                    }

                    if (!shouldRepeatKey()) {
                        break;
                    }

                    if (selectedState != 0) {
                        extraWidth -= gridCols;
                        if (extraWidth < 0) {
                            extraWidth += gridCols;
                            selectedState = 0;
                        }
                    }
                }

                keyHandled = true;
                // The key is cleared only after release, so a held key keeps coming back each
                // frame and tickRepeat paces it.
                if (keyReleasedFlag) {
                    nextScreen = 0;
                    keyReleasedFlag = false;
                }

                Thread.sleep(frameDelay);
            } catch (Exception e) {
            }
        }

        this.handleEvent(2);
        this.releaseEffects();
        spriteFrames = null;
        gameState = 1;
    }

    private final void resetLevel2() {
        // References are dropped before loading so the old images can be collected first.
        bottomImage = null;
        frameImages = null;
        bgImageAlt = null;
        bgImage = null;
        backgroundImage = null;
        iconImage2 = null;
        hasBigFont = true;
        gameState = 5;
        // The 8 matches the eight updateProgress(1) calls below.
        this.showMessage(8, 0, screenHeight - 2, screenWidth, 2, strings[0][6]);
        this.advanceProgress(1);
        this.loadFrameImages(false);
        this.advanceProgress(1);
        this.loadBackground();
        this.advanceProgress(1);
        this.loadSoftPanel();
        this.advanceProgress(1);
        this.loadM0Images();
        loadLockImage();
        this.advanceProgress(1);
        this.loadDigitsImage();
        this.layoutMenuGrid();
        this.advanceProgress(1);
        this.preloadGroup(6, false);
        this.advanceProgress(1);
        this.computeGroupTotals();
        // A page slide starts a full screen width away.
        scrollThreshold = screenWidth;
        selectedState = 0;
        this.advanceProgress(1);
        gameState = 6;
        this.resetMessage();
        hasBigFont = false;
    }

    private final void showHelpText() {
        byte savedState = gameState;
        flagJ = true;
        gameState = 12;
        int width = screenWidth - 0;
        int halfH = screenHeight
                >> 1;
        // Parsed as (screenHeight - halfH) >> 1, which centers a half-height box, e.g. height 320
        // gives top 80.
        int top = screenHeight - halfH
                >> 1;
        int lines = strings[8].length;
        String text = "";

        for (int i = 0; i < lines; ++i) {
            String prefix = new StringBuffer().append(text)
                    .append(i == 0 ? "" : "\r\n").toString();
            text = new StringBuffer().append(prefix).append(strings[8][i])
                    .toString();
            // Only the second help line gets countLeft appended.
            if (i == 1) {
                text = new StringBuffer().append(text).append(this.countLeft())
                        .append("").toString();
            }
        }

        hudYOffset = toFixed(screenHeight);
        this.openTextBox(text, 0, top, width, halfH, false, true, false, 128,
                false, true);
        this.runTextBox();
        this.releaseText();
        // Restores the state saved on entry, whatever runLoop2 set.
        gameState = savedState;
        flagJ = false;
    }

    private static void selectFrame(int index) {
        frameIndex = availableStates[index];
        // Integer division, so distinctTileCount must not be 0.
        skippedFrames = frameIndex / distinctTileCount;
    }

    private static void interpolateScroll() {
        iconOffsetY = iconY;
        if (scrollMax - scrollMin != 0) {
            // Maps scrollPos (8 fractional bits) from scrollMin..scrollMax onto the thumb track.
            // With min 0, max 100, pos 50, clip 200 and thumb 40, the offset is 80.
            iconOffsetY += ((scrollPos >> 8) - scrollMin) * (iconClipH
                    - iconHeight2) / (scrollMax - scrollMin);
        }

    }

    private static void computeBlockCounts() {
        iconWidth2 = gridCols * gridRows;

        for (int i = 0; i < animCount; ++i) {
            // Ceiling division: 13 items on a 4x3 page give 2 pages.
            groupSizes[i] = animTimes[i] / iconWidth2;
            if (animTimes[i] % iconWidth2 != 0) {
                ++groupSizes[i];
            }
        }

    }

    private static void applyMode(int mode) {
        SoundManager.mode = mode;
        SoundManager.applyMode();
    }

    private static void moveCursor(int newCol, int newRow, boolean silent) {
        // A silent move skips the trail. The center always follows the cursor.
        if (!silent) {
            drawTrail(cursorCol, cursorRow, newCol, newRow);
        }

        cursorCol = newCol;
        cursorRow = newRow;
        centerX = newCol;
        centerY = newRow;
    }

    public final void showNotify() {
        isHidden = false;
        // Only 1 advances to 2, so repeated notifies do not go further.
        if (hideState == 1) {
            ++hideState;
        }

        super.showNotify();
    }

    private final void processAction(int action) {
        // Actions at or above bgColor are ignored.
        if (action >= bgColor) {
            return;
        }

        this.updateSound(action, false);
    }

    private static void startMusic() {
        SoundManager.start();
    }

    private static void stopMusic() {
        SoundManager.stop();
    }

    private final void revealCell(int x, int y) {
        // cols is the row bound and gridColumns the column bound. Boards are indexed
        // [row][column].
        if (x >= 0 && y >= 0 && x < gridColumns && y < cols) {
            int tile = boardTiles[y][x];
            int chain;
            // A typed tile starts a new path from scratch. A cell already on a chain cuts the
            // chain back to it.
            if (tileTypes[y][x] > 0) {
                markDirtyFrom(tile, 0);
                pathLength[tile] = 0;
                cursorPos = tile;
                addPathStep(tile, x, y, -1);
                fieldsCleared = true;
            } else if ((chain = findChainIndex(x, y)) > 0) {
                removeStepsAt(x, y);
                cursorPos = chain;
                addPathStep(chain, x, y, -1);
                fieldsCleared = true;
            }

            // Set for any cell in range, even when nothing changed.
            dropPending = true;
        }
    }

    private static void checkPending() {
        if (!isHidden && hideState == 0) {
            if (animating2) {
                // The sound is loaded and the player created only on first use.
                if (SoundManager.sounds == null) {
                    SoundManager.load(NET_Lizard.soundName);
                    if (SoundManager.player == null) {
                        SoundManager.createPlayer();
                    }
                }

                if (!isHidden) {
                    SoundManager.play(fileHandle);
                }
            }

        }
    }

    private final void handleEvent(int event) {
        // Event 3 also stops music that is playing. Every event then goes to processAction.
        if (event == 3 && SoundManager.isPlaying()) {
            stopMusic();
        }

        this.processAction(event);
    }

    private static void drawTrail(int x1, int y1, int x2, int y2) {
        int dx = GameUtil.abs(x2 - x1);
        int dy = GameUtil.abs(y2 - y1);
        // Only jumps of more than one cell, or exact diagonal steps, call initGrid. Single
        // orthogonal steps and no movement draw nothing.
        if (dx > 1 || dy > 1) {
            initGrid(cursorPos, x1, y1, x2, y2);
            return;
        }

        if (dx == 1 && dy == 1) {
            initGrid(cursorPos, x1, y1, x2, y2);
        }

    }

    private final void advanceLevel(boolean reset, boolean keepTimer) {
        // Rerolls until the pick differs from playerScoreB, so the same one is never chosen twice
        // in a row.
        do {
            animFrame = GameUtil.random(0, animTimes[altLevelRow] - 1);
        } while (animFrame == playerScoreB);

        if (reset) {
            displayedMax = 0;
            hudHeight = 0;
            currentLevel = 0;
            hintCount = levelScores[currentLevelIdx];
            // Minutes to milliseconds plus 999, e.g. 3 becomes 180999.
            elapsedMs = extraNames[currentLevelIdx] * 60000 + 999;
            scoreValue = elapsedMs;
        } else {
            ++currentLevel;
            displayedMax += displayedLevel;
            hudHeight += currentState;
        }

        if (keepTimer) {
            this.enterMode(1);
        } else {
            advanceTurn();
            this.loadBlockImages(altLevelRow);
        }
    }

    private boolean supportsAlpha() {
        // alphaState is a cached tri-state: negative means untested, 0 means no, and 1 means yes.
        if (id < 0) {
            id = 0;

            try {
                Image image;
                Graphics graphics;
                (graphics = (image = Image.createImage(1, 1)).getGraphics())
                        .setColor(16777215);
                graphics.fillRect(0, 0, 1, 1);
                BaseCanvas.fillTranslucentRect(graphics, 0, 0, 1, 1, 0, 127);
                int[] pixel = new int[1];
                image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
                int value;
                // Over a white pixel, a low byte strictly between 96 and 160 is taken as a real
                // blend. The display must also report more than 2 alpha levels.
                if ((value = pixel[0] & 255) > 96 && value < 160) {
                    id = 1;
                }

                if (id > 0 && Display.getDisplay(
                        NET_Lizard.instance).numAlphaLevels() > 2) {
                    id = 1;
                } else {
                    id = 0;
                }
            } catch (Exception e) {
                id = 0;
            }
        }

        if (id > 0) {
            return true;
        } else {
            return false;
        }

    }

    private boolean isNokiaS40() {
        // A negative nokiaState means unchecked. The answer is cached in it.
        if (pressedKey < 0) {
            pressedKey = 0;
            if (containsText("Nokia_S40.2_240x320_2", "Fly", false)) {
                pressedKey = 1;
            }
        }

        if (pressedKey > 0) {
            return true;
        } else {
            return false;
        }

    }

    static final boolean isTouchedIn(int x, int y, int w, int h) {
        // Rectangles are half-open, and a hit is possible only while bossMode holds.
        if (bossMode && dragStart >= x && dragStart < x + w
                && currentTime >= y && currentTime < y + h) {
            return true;
        } else {
            return false;
        }

    }

    static final boolean isDragTap(int x, int y, int w, int h) {
        // Counts as a tap only if both the press point and the current point are inside, the
        // pointer moved at most 10 px on each axis, and the press lasted at most 410 ms.
        if (isFlinging && dragEnd >= x && dragEnd < x + w && dragStartY >= y
                && dragStartY < y + h && dragStart >= x && dragStart < x + w
                && currentTime >= y && currentTime < y + h
                && Math.abs(dragStart - dragEnd) <= 10
                && Math.abs(currentTime - dragStartY) <= 10
                && tickEnd - tickStart <= 410L) {
            return true;
        } else {
            return false;
        }

    }

    static final boolean isDragIn(int x, int y, int w, int h) {
        // Tests the press point, not the current one.
        if (bossMode && transitionFlag && dragEnd >= x && dragEnd < x + w
                && dragStartY >= y && dragStartY < y + h) {
            return true;
        } else {
            return false;
        }

    }

    private boolean checkPointerSupport() {
        try {
            return this.hasPointerEvents();
        } catch (Exception e) {
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    private static final void handlePointer(int pointerX, int pointerY,
            boolean pressed, boolean released, boolean moved) {

        if (pressed || moved) {
            dirtyFlag = true;
            dragStart = pointerX;
            currentTime = pointerY + loopCounter;
            if (dirty2) {
                dragStart -= offsetX;
                currentTime -= offsetY;
            }

            if (pressed) {
                repeatCount = 0;
                changed = true;
                bannerShown = false;
            }

            // keep the pointer inside the screen by shifting the drag offset
            if (currentTime < 0) {
                loopCounter += -currentTime;
                currentTime = pointerY + loopCounter;
            }

            try {
                int maxY;
                if ((maxY = screenHeight - 1) > 0 && currentTime > maxY) {
                    loopCounter -= currentTime - maxY;
                    currentTime = pointerY + loopCounter;
                }
            } catch (Exception e) {
            }

            if (pressed) {
                bossMode = true;
                needsClearFlag = false;
                inMenu = false;
                transitionFlag = true;
            }

            // The press point and press time are kept in dragEnd, dragStartY and dragDownTime.
            // dragStart and currentTime follow the pointer.
            if (pressed) {
                dragEnd = dragStart;
                dragStartY = currentTime;
                tickStart = System.currentTimeMillis();
            }

            autoSave();
        }

        if (released) {
            isFlinging = true;
            tickEnd = System.currentTimeMillis();
            // A release keeps bossMode unless needsClearFlag was set after the press.
            if (needsClearFlag) {
                bossMode = false;
            } else {
                inMenu = true;
            }
        }

    }

    // Touch cheat input: the screen is split into a 3x4 grid of key cells.
    private void checkCheatKeys() {
        if (!cheatArmed) {
            return;
        }

        // Cell index runs row by row, row * 3 + col, so cheatKeyCodes needs at least 12 entries.
        int cellWidth = viewHeight;
        int cellHeight = screenHeight >> 2;
        int index = 0;
        int found = 0;
        int row = 0;
        int rowY = 0;

        while (row < 4) {
            int col = 0;
            int colX = 0;

            while (col < 3) {
                if (isDragIn(colX, rowY, cellWidth, cellHeight)) {
                    // keyBuffer is a sliding window: the oldest code drops off the front and the
                    // newest goes last.
                    for (int k = 0; k < keyBuffer.length - 1; ++k) {
                        keyBuffer[k] = keyBuffer[k + 1];
                    }

                    keyBuffer[keyBuffer.length - 1] = this.numericKeyCodes[index];
                    found = 1;
                    System.out.println(new StringBuffer()
                            .append("cheat_key=").append(
                                    this.numericKeyCodes[index]).toString());
                }

                ++index;
                ++col;
                colX += cellWidth;
            }

            ++row;
            rowY += cellHeight;
        }

        if (found != 0 && checkCheatCode()) {
            // A match acts like a press of key 53.
            nextScreen = 53;
        }
    }

    private final void onCellOpened(int cell) {
        this.handleEvent(GameUtil.random(1, 2));
        ++displayedLevel;
        this.markEdges(cell);
        int bonus = 0;
        int scoreGain;
        if (startX <= skippedFrames) {
            scoreGain = messageCount;
        } else {
            int adjusted;
            // Gain drops linearly from scoreStep to 0 between stageUnits and twice stageUnits,
            // with a floor of 1. For example, stageUnits 10, scoreStep 100 and startX 15 give 100
            // * 5 / 10 = 50.
            if ((adjusted = (skippedFrames << 1) - startX) > 0) {
                scoreGain = messageCount * adjusted / skippedFrames;
            } else {
                scoreGain = 1;
            }
        }

        // Points count once per cell, and only when the path is claimed.
        if (!isRevealed[cell]) {
            isRevealed[cell] = true;
            if (isPathClaimed(cell)) {
                depthLimit += scoreGain;
            }
        }

        startX = 0;
    }

    private final void placeRandomMine() {
        if (gameOver) {
            return;
        }

        if (gameMode == 1) {
            return;
        }

        clearCounters();
        this.tickFrame();
        // With musicOn off, the round result must be confirmed before anything is placed.
        if (!musicOn) {
            this.showRoundResult();
            if (!confirmed) {
                return;
            }

            hitCount += passScore;
        }

        // Nothing is placed once currentState reaches the tile kind count.
        if (currentState >= distinctTileCount) {
            return;
        }

        int pick = GameUtil.random(0, levelCounts2.length - 1);

        while (true) {
            int chain = levelCounts2[pick];
            // Scans forward from a random start, wrapping to 0, and takes the first unsolved
            // chain.
            if (!chainSolved[chain]) {
                int maxDepth = 0;

                for (int row = 0; row < cols; ++row) {
                    for (int col = 0; col < gridColumns; ++col) {
                        if (boardTiles[row][col] == chain) {
                            int mark = boardMarks[row][col];
                            addPathStep(chain, col, row, mark);
                            if (maxDepth < mark) {
                                maxDepth = mark;
                            }
                        }
                    }
                }

                // The path length is one more than the deepest mark laid.
                pathLength[chain] = maxDepth + 1;
                dropPending = true;
                ++displayedLevel;
                this.markEdges(chain);
                return;
            }

            ++pick;
            if (pick >= levelCounts2.length) {
                pick = 0;
            }
        }
    }

    private void flushDialogs() {
        // While this returns early, the pending flags are left set.
        if (this.isNokiaS40()) {
            return;
        }

        // Priority is pendingCodeB, then shouldExit, then the default. All four requests are
        // cleared even with sfxOn off, so they never pile up.
        if (needsRedraw || moveBlocked || shouldExit || sfxOn) {
            int code = 36;
            if (shouldExit) {
                code = 77;
            }

            if (sfxOn) {
                code = 130;
            }

            if (optionEnabled) {
                try {
                    SoundManager.vibrate(code);
                } catch (Exception e) {
                }
            }

            sfxOn = false;
            shouldExit = false;
            moveBlocked = false;
            needsRedraw = false;
        }

    }

    private static void closeSound() {
        if (optionEnabled) {
            SoundManager.close();
        }

    }

    private static void computeMenuLayout() {
        rowOffset = 0;
        scrollRow = 0;
        int top = -choiceSpacing;
        int step = itemSpacing2 + choiceSpacing;
        int limit = levelData[currentLevel2][2];
        int bottom = levelRows;
        int count = 0;

        // Rows fit while the next step stays within levelRows. Starting at -choiceSpacing drops
        // the gap before the first row. With levelRows 200, row 30 and gap 10, 5 rows fit, capped
        // by the row's item limit.
        while (top + step <= bottom && count < limit) {
            ++count;
            top += step;
            ++rowOffset;
        }

        visibleRows = rowOffset;
        // Centers the leftover height below the last row under levelYStart.
        boardArea = levelYStart + (bottom - top >> 1);
        viewBottom = top;
        if (isSpecialNode()) {
            // Parsed as (screenHeight - (...)) >> 1, which centers the list on the whole screen.
            boardArea = screenHeight - (viewBottom + bottomPadding
                    + choiceSpacing) >> 1;
        } else {
            bottomPadding = 0;
        }

        if (!demoMode && currentLevel2 == 2) {
            levelData[attackSlot][2] = altLevelRow;
        }

        // Scrolls so that currentCell becomes the last visible row.
        if (currentCell >= visibleRows) {
            scrollRow = (byte)(currentCell - visibleRows + 1);
        }

        if (limit > visibleRows) {
            hasScrollbar = true;
        } else {
            hasScrollbar = false;
        }

    }

    private static void drawMenuItem(Graphics graphics, int x, int y, int w,
            int index, boolean selected) {
        int itemKind = getItemIndex(index);
        String label = levelNameArray[itemKind];
        if (demoMode && currentLevel2 == 13
                && levelData[currentLevel2][index + 4] == 20) {
            label = new StringBuffer().append(label).append(" ").append(
                    levelData[20][2] + 1).toString();
        }

        if (!demoMode && currentLevel2 == 1 && levelData[currentLevel2][index + 4]
                == 32) {
            label = new StringBuffer().append(label).append(" ").append(
                    levelData[32][2] + 1).toString();
        }

        if (!demoMode && currentLevel2 == 2 && index > 0 && index
                <= extraNames.length) {
            label = new StringBuffer().append(label).append("  ").append(
                    levelScores[index - 1]).append(" ").append(strings[
                            hintSection][0]).toString();
        }

        int pad = padding;
        // Caps the label at five eighths of the screen, e.g. 150 px on a 240 px screen. The lower
        // bound and the selection padding are applied after this.
        int maxW = screenWidth - (screenWidth >> 2) - (screenWidth >> 3);
        int labelW;
        if ((labelW = busyScreen ? textMaxWidth : hintLength) > maxW) {
            labelW = maxW;
        }

        if (labelW < viewWidth) {
            labelW = viewWidth;
        }

        if (selected) {
            labelW += pad << 1;
        }

        if (labelW > screenWidth - (pad << 1)) {
            labelW = screenWidth - (pad << 1);
        }

        int rowH = itemSpacing2;
        drawButton(graphics, levelX + halfWidth, y + (itemSpacing2 >> 1),
                labelW + (pad << 1), rowH, selected);
        if (!demoMode && currentLevel2 == 2 && index == 0) {
            int boxW = labelW + (pad << 1);
            drawDefaultArrow(graphics, 2, levelX + halfWidth - (boxW >> 1),
                    y + (itemSpacing2 >> 1), true);
            drawDefaultArrow(graphics, 3, levelX + halfWidth + (boxW >> 1),
                    y + (itemSpacing2 >> 1), true);
        }

        // The label is drawn only for a non-negative kind.
        if (itemKind >= 0) {
            if (layoutMode == 0) {
                ++y;
            }

            GameUtil.drawText(graphics, fonts[fontIndex], label,
                    screenWidth - labelW >> 1, y, labelW, rowH, selected,
                    levelX + halfWidth, y + (itemSpacing2 >> 1), 3);
        }

        // A tap acts like a key: on option items, the right half sends 54 and the left half 52;
        // other items send 53.
        if (isDragTap(x, y, w, rowH)) {
            currentCell = index;
            if (isLinkedNodeGoal(currentCell)) {
                if (dragEnd >= levelX + halfWidth) {
                    nextScreen = 54;
                    shouldExit = true;
                    return;
                }

                nextScreen = 52;
                shouldExit = true;
            } else {
                nextScreen = 53;
                shouldExit = true;
            }
        }

    }

    private static int getItemIndex(int index) {
        int code = levelData[currentLevel2][index + 4];
        int result = -1;
        // Codes past the end of levelData are returned negated, so a negative result means the
        // entry is not a row reference.
        if (levelData.length <= code) {
            return (byte) -code;
        } else {
            // Kind 2 returns the entry that the referenced row's own [2] field selects, counting
            // from index 4.
            switch (levelData[code][0]) {
            case 1:
                result = levelData[code][1];
                break;
            case 2:
                result = levelData[code][levelData[code][2] + 4];
                break;
            case 3:
                result = levelData[code][1];
                break;
            default:
                break;
            }

            return result;
        }
    }

    /** Frees what the dropped references held, before a large allocation. */
    private static void reclaimMemory() {
        System.gc();
    }

    /** Keypad '0' in play: asks for the solution to be played (see startPause). */
    private static void handleZeroKey() {
        startPause();
    }

    /** Size of the visible canvas, which the locked view pans across. */
    private int viewWidth() {
        return getWidth();
    }

    private int viewHeight() {
        return getHeight();
    }

    /** Layout size fixed by initLayout, compared with the canvas to detect a rotated screen. */
    private static int getLayoutWidth() {
        return screenWidth;
    }

    private static int getLayoutHeight() {
        return screenHeight;
    }

    /** Main-menu entry 27: hands control to the external menu. */
    private static void openExternalMenu() {
        Input.begin();
    }

    /** Scales an image wider than the screen down to the screen width, keeping its aspect ratio. */
    private static Image scaleImage(Image image) {
        if (image != null && image.getWidth() > screenWidth) {
            image = GameUtil.scaleImage(image, 0, 0, image.getWidth(), image.getHeight(), screenWidth, image.getHeight() * screenWidth / image.getWidth(), 0, false, true);
        }
        return image;
    }
}
