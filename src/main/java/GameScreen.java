import java.util.Random;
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
      loadFrames(3, true);
      loadSoftPanel();
      loadM0Image();
      if (logoImage2 == null) {
         loadLogo(false);
      }

      fontSelect2 = fontIndex;
      String text = strings[0][0];
      // Wraps the first string to the screen width minus padding. With padding at 10 on a
      // 240-pixel screen, lines are at most 230 pixels wide.
      menuItems = GameUtil.textLayout.splitLines(text, fonts[fontSelect2], screenWidth - padding, true);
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
                  setMenuActive(false);
                  break;
               case -6:
               case -5:
               case -3:
               case 52:
               case 53:
                  flashKey(nextScreen);
                  setMenuActive(true);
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
      loadFrames(8, true);
      loadM0Image();
      menuFontIndex = fontIndex;
      // fastMode selects between two texts, index 12 or index 9 of the first string table.
      String text = strings[0][fastMode ? 12 : 9];
      menuItems = GameUtil.textLayout.splitLines(text, fonts[menuFontIndex], screenWidth - padding, true);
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
      loadLogo(true);
      loadFrames(4, true);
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
}
