import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
   static int fadeAlpha;
   static int spriteRaiseY;
   static int cellHeight;
   static int tileWidth;
   static boolean allLevelsOpen;
   static boolean debugEnabled;
   static boolean musicOn;
   static boolean panEnabled;
   static boolean preloadAll;
   static int selectedButtonColor;
   static int backColor;
   static int baseLevelSize;
   static byte fontIndex;
   static byte fontIndex2;
   static int[][] cellTileFrames;
   static int[] levelColorIds;
   static int[][] tileTypes;
   static int[][] boardTiles;
   static int[][] boardMarks;
   static int boardPixelHeight;
   static int boardRows;
   static int visibleRowCount;
   static int gridColumns;
   static int visibleColumnCount;
   static int fullBoardPixelWidth;
   static int boardPixelWidth;
   static int boardX;
   static int boardY;
   static int gameMode;
   public static boolean soundEnabled;
   public static boolean musicAvailable = true;
   public static boolean touchSupported;
   public static boolean vibrationAvailable = true;
   public static boolean autoPlay;
   static boolean[][] dirtyCells;
   static final int[] ringColors;
   static final int[] spriteTableName;
   static final int[] logoImageName;
   static final int[] loadingImageName;
   static final int[] stringsName;
   static final int[] bannerImagePrefix;
   static final int[] imageNameSuffix;
   static final int[] cellSizes;
   static String linkUrl;
   static int[][][] chainCells;
   static int[] pathLength;
   static int tileImageCount;
   static int pathCount;
   static int cursorPulseSteps;
   static int pairsJoined;
   private static int menuTrackCount;
   private static int trackCount;
   static int spriteCount;
   static int softButtonFrameRows;
   static int[] unlockedLevels;
   static int summaryRowCount;
   static int starCount;
   static int iconFrameMax;
   private static int spriteArrayLength;
   static int starFrameCount;
   static int packMenuIndex;
   static int distinctTileCount;
   static int totalPairsJoined;
   static boolean touchActive;
   static int softFrameRows;
   static int levelStep;
   static int[] colorPalette;
   static int arrowColor;
   static int arrowShadeColor;
   static int arrowHeight;
   static int scrollArrowSize;
   static Image[] arrowImages;
   static int[][] spriteGroupIds;
   static int arrowPressNudge;
   static int[] packTimeTargets;
   static boolean[] chainSolved;
   static boolean itemSlidesIdle;
   static boolean isLastRoundWon;
   static boolean scorePromptOpen;
   static boolean cheatArmed;
   static boolean drawingPath;
   static boolean boardVisible;
   static boolean usingKeys;
   static boolean exitRequested;
   static boolean blockInput;
   static boolean stageEndStarted;
   static boolean legendOpen;
   static boolean textHasScrollBar;
   static boolean choiceDialogOpen;
   static boolean confirmDialogOpen;
   static boolean plainProgressBar;
   static boolean hasScrollbar;
   static boolean gameMusicOn;
   static boolean gameOver;
   static boolean layoutDone;
   static boolean levelSelectCancelled;
   static boolean answered;
   static boolean tutorialPending;
   static boolean solutionAllowed;
   public static boolean touchMode;
   static boolean solutionPlaying;
   static boolean levelWon;
   public static boolean alphaSupported;
   static boolean freshPress;
   static boolean clearScreenFlag;
   static boolean boardDirty;
   static boolean boardImageDirty;
   static boolean softKeysHidden;
   static Image[] tileImages;
   static int[] pieceHeights;
   static int[] pieceWidths;
   static Image backgroundImage;
   static Image backBuffer;
   static int[] queueX;
   static int[] queueY;
   static int queueTail;
   static int queueHead;
   static int bodyFrameHeight;
   static int bodyFrameWidth;
   static Image bodyImage;
   static Image bodyMirrored;
   static Image bodyShadowImage;
   static int frameTick;
   static int cursorPulse;
   static int delayFrames;
   static int frameCount;
   static int introFrames;
   static int stageTimer;
   static int timeSinceLastCell;
   static int solutionTick;
   static int solutionPause;
   static int solutionInterval;
   static int labelSlideOffset;
   static int repeatCount;
   static int footerOffsetY;
   static int bannerSlideOffset;
   static int[] softKeyPressTimers;
   static int[] buttonPressTimers;
   static int solutionColor;
   private static int[][] pauseMenuPages;
   static String[] helpLines;
   public static boolean paused;
   static int pauseMenuTextWidth;
   static int promptCountdown;
   static int charGap;
   static int charHeight;
   static Image digitFont;
   static int charWidth;
   static int activeColor;
   static int levelInPack;
   static int classicPackIndex;
   static int timedPackIndex;
   static int themeIndex;
   static int[][] cursorColors;
   static Image cursorImage;
   static int cursorFrameRows;
   static int cursorFrameColumns;
   static int[] cursorGrid;
   static int cornerSize;
   static int cursorPulseTick;
   static int cursorPulseInterval;
   static int cursorCellX;
   static int cursorCellY;
   static int padding;
   static boolean externalMenuEnabled;
   static int cursorPulseStep;
   static boolean confirmed;
   static int levelFadeAlpha;
   static int fadeTimer;
   static int fadeDirection;
   static int gridSpacing;
   static int[][] distGrid;
   static int epsilon;
   static TextFont[] fonts;
   static Font systemFont;
   Graphics graphicsBuffer;
   static boolean inPlay;
   static int renderStep = 1;
   static boolean landscape;
   static int[][] dotSprites;
   private static int screenHeight;
   private static int halfScreenHeight;
   static int saveCount;
   static int levelScore;
   static int moveCount;
   static int totalMoves;
   static long levelTimeMs;
   static long[][] timeRecords;
   static int hudButtonCount;
   static int hudButtonSize;
   static int hudMiddleButtonSize;
   static int[] buttonSlideOffsets;
   static int[] buttonPeekOffsets;
   static int buttonPeekDelay;
   static int buttonBarY;
   static int itemSpacing;
   static Image hudIconImage;
   static int hudIconRows;
   static int hudIconColumns;
   static int[] hudIconGrid;
   static int hudIconHeight;
   static int hudIconWidth;
   static Image[] hudButtonImages;
   static int[] hudButtonFrameHeights;
   static int[] hudButtonWidths;
   static int statCount;
   static int statSlotSize;
   static int middleStatSlotSize;
   static Image barImage;
   static int barTileHeight;
   static int barTileWidth;
   static int[] statSlideOffsets;
   static int[] itemWidths;
   static int[] minuteDigits;
   static int[] secondDigits;
   static int tutorialStep;
   static Image iconImage2;
   static int iconCols;
   static int iconRows;
   static int[] iconCoords;
   static int iconHeight;
   static int[] timedStatIndices;
   static String[] infoLabels;
   static int hintSection;
   static int helpPad;
   static int helpBoxHeight;
   static int helpBoxWidth;
   static int currentKey;
   static int[] keyBuffer;
   static boolean keyHandled;
   static boolean keyReleasedFlag;
   int[] numericKeyCodes;
   public static int soundEventCount = 5;
   static int lastClassicLevel;
   static int lastTimedLevel;
   int[] introImageName = new int[]{1818492928};
   static int lampRowHeight;
   static int lampsPerRow;
   static int lampSpacing;
   static int lampHeight;
   static int lampWidth;
   static int lampRowWidth;
   static int lampStartX;
   static int lampStartY;
   static int loadStepTotal;
   static boolean loadingCardPending;
   static int loadBarHeight;
   static Image messageIcon;
   static int loadStepsDone;
   static int loadBarFill;
   static String loadingText;
   static long lastProgressTime;
   static int loadBarWidth;
   static int loadBarX;
   static int loadBarY;
   static boolean[][] levelPlayed;
   static int[][] levelFlowCounts;
   static int dialogSlide;
   static boolean autoScroll;
   static int autoScrollSpeed;
   static byte cheatState;
   static boolean[] cheatUnlocked;
   static boolean translateText;
   static int areaHeight;
   static int[] lineWidths;
   static int choiceIndex;
   static int choiceCount;
   static long lastKeyTime;
   static int lineTotal;
   static int overlayHeight;
   static boolean showFirstLine;
   static int fontSelect;
   static String[] textLines;
   static int[] lineHeights;
   static int totalHeight;
   static int scrollPos;
   static int dragScroll;
   static int titleSlide;
   static int scrollVelocity;
   static int areaWidth;
   static int textAreaHeight;
   static int textAreaWidth;
   static int textX;
   static int textY;
   static int areaLeft;
   static int areaTop;
   static Image[] lampImages;
   Image introImage;
   static Image lockImage;
   private static Image loadingImage;
   private static int loadingHeight;
   private static int loadingWidth;
   static int scrollMax;
   static int scrollMin;
   static int bottomPad;
   static int textPadding;
   static int rightPadding;
   static int topPad;
   int introBarTarget;
   int introBarStep;
   int introBarWidth;
   int introStep;
   static Image menuBottomImage;
   static Image[] bandImages;
   static int bandsHeight;
   static int[] bandHeights;
   static int[] bandWidths;
   static int totalLevels;
   static int[] packLevelCounts;
   static int initialSaveCount;
   static int packCount;
   static int scoreCap;
   static int minScore;
   static int messageCount;
   static int messageLines;
   public static boolean inMainMenu;
   static int mainMenuTextWidth;
   private static int[][] mainMenuTable;
   static int dragOffset;
   static boolean isHidden;
   static int[][] costs;
   static int musicTrack;
   static int lastMusicTrack;
   static int firstMusicTrack;
   private Random random;
   static int soundPromptFontIndex;
   static int introFontIndex;
   static Image footerImage;
   static boolean pressSeen;
   static Image splashLogoImage;
   static Image titleBannerImage;
   static byte layoutMode;
   public static byte gameState;
   static int foundPathLength;
   static int[][] foundPath;
   static boolean dirtyFlag;
   static boolean justPressed;
   static boolean justReleased;
   static int pointsSpent;
   static Image panelSheetImage;
   static int hintCost;
   static int completionPercent;
   static Image[] frameImages;
   static int fixedLineHeight;
   static int m0FrameWidth;
   static int[][] bestScores;
   static int[][] bestMoves;
   static Image intTopImage;
   static int intTopCols;
   static int intTopRows;
   static int[] intTopRects;
   static int[] summaryIconFrames;
   static String[][] summaryRows;
   static int summaryValueWidth;
   static int[] starDelays;
   static boolean releasePending;
   String[] warningLines;
   Image bufferImage;
   int bufferMode;
   static Image[] scrollArrowImages;
   static Image scrollKnobImage;
   static int scrollKnobY;
   static int scrollKnobHeight;
   static int scrollBarWidth;
   static int scrollTrackHeight;
   static int scrollBarX;
   static int scrollTrackY;
   static int pageLevelCount;
   static int levelGridColumns;
   static int levelGridRows;
   static int cellPadX;
   static int cellPadY;
   static int levelCellHeight;
   static int levelCellWidth;
   static int[][] cellXs;
   static int[][] cellYs;
   static int gridFocus;
   static int topArea;
   static Image[] levelSelectImages;
   static Image selectedTileAnimImage;
   static int selectedTileFrame;
   static int frameHeight;
   static int frameWidth;
   static int[] pageCounts;
   static int titleBarHeight;
   static int pageIndex;
   static int footerHeight;
   static int pageDotHeight;
   static int pageDotWidth;
   static int pageDotY;
   static int gridTotalH;
   static int gridTotalW;
   static int gridX;
   static int gridY;
   static int tileStarHeight;
   static int tileStarWidth;
   static int selectedSlot;
   static int titleBarY;
   static int pageSlideDirection;
   static int pageSlideWidth;
   static int pageSlideOffset;
   static boolean hasExtraMenuEntry;
   static int pendingAction;
   private static int continueRecordSize;
   private static int optionsRecordSize;
   static long frameDelay = 13L;
   static int pointerShiftY;
   static int wobbleRadius;
   static int wobbleAngle;
   static int dialogOffsetX;
   static int dialogOffsetY;
   static int angleStep;
   static int wobbleX;
   static int wobbleY;
   static Image softKeyImage;
   static Image softKeyPressedImage;
   static int softKeyHeight;
   static int softKeyPadY;
   static int barPadX;
   static int softKeyWidth;
   static int slideX;
   static int slideY;
   public static boolean soundOn;
   public static int soundVolume;
   static int hideState;
   static boolean tutorialDone;
   static int tutorialSlideDelay;
   static short[] spriteHeights;
   static short[] spriteWidths;
   static short[] spriteSheetX;
   static short[] spriteSheetY;
   static Image[] spriteSheets;
   static byte[] sheetIds;
   static short[] cornerDrawX;
   static short[] cornerDrawY;
   static int earnedStarFrame;
   static Image[] starImages;
   static int middleStarDrop;
   static int starHeight;
   static int starWidth;
   static int[] packStarTotals;
   static long timeoutLength = 1000L;
   static long urlOpenTime;
   static int topBarHeight;
   static int labelMaxWidth;
   static int solutionStep;
   boolean notStarted;
   public static String[][] strings;
   static String[][] listSections;
   static int[] sectionGaps;
   static boolean lightMode = true;
   static final int[] themeBackgroundColors = new int[]{16777215, 5641057, 16777215};
   static Thread thread;
   static long elapsed;
   static int[] timedMinutes;
   static int timedLengthIndex;
   static int timedLevelsSolved;
   static int previousBest;
   static int[] timedBests;
   static int levelTimeTarget;
   static int timeLeftMs;
   static int timeLimitMs;
   static long lastUpdateMs;
   static long lastDrawMs;
   static int flowTimeTarget;
   static long pressTime;
   static long releaseTime;
   private static long lastClockTime;
   private static long waitNowTime;
   private static long waitStartTime;
   static long drawStartTime;
   static long frameEnd;
   static long loopStart;
   static int blinkPhase;
   static int blinkTick;
   static int blinkInterval;
   static int cursorCol;
   static int cursorRow;
   int nokiaCheckState;
   static boolean[] flowScored;
   static Image[] flowTileSheets;
   static Image[][] flowTileFrames;
   static boolean panKeyHeld;
   static int offsetX;
   static int offsetY;
   int alphaSupportState = -1;
   static int cursorBlinkFrames;
   static boolean mediumVibrationPending;
   static boolean lockedVibrationPending;
   static boolean shortVibrationPending;
   static boolean longVibrationPending;
   public static boolean vibrationOn;
   static int[][] menuTable;
   static boolean inPauseMenu;
   static int menuListHeight;
   static int scrollRow;
   static int menuHeight;
   static int menuPage;
   static int menuCursor;
   static int visibleRows;
   static int rowOffset;
   static int menuRowGap;
   static int menuRowHeight;
   static String[] menuTexts;
   static int columnsPerRow;
   static int itemWidth;
   static int menuHalfWidth;
   static int menuX;
   static int menuListY;
   static int menuY;
   private static int screenWidth;
   private static int halfScreenWidth;
   private static int thirdScreenWidth;
   static int touchX;
   static int pressX;
   static int animTick2;
   static int barSlideY;
   static int footerBottom;
   static int touchY;
   static int pressY;

   static {
      touchSupported = true;
      soundEnabled = true;
      autoPlay = false;
      padding = 10;
      alphaSupported = true;
      freshPress = false;
      softKeysHidden = false;
      hasExtraMenuEntry = false;
      externalMenuEnabled = false;
      linkUrl = null;
      scorePromptOpen = false;
      hintCost = 300;
      messageCount = 100;
      promptCountdown = 5;
      pointsSpent = 0;
      currentKey = 0;
      hideState = 0;
      isHidden = false;
      repeatCount = 0;
      boardDirty = false;
      clearScreenFlag = false;
      keyBuffer = new int[5];
      touchActive = false;
      pressSeen = false;
      releasePending = false;
      justPressed = false;
      justReleased = false;
      dirtyFlag = false;
      summaryRowCount = 4;
      starCount = 3;
      minScore = 20;
      scoreCap = 99999;
      iconFrameMax = 7;
      packCount = 4;
      baseLevelSize = 5;
      // Sized from packCount, so packCount must be assigned before this line. unlockedLevels is sized
      // the same way below.
      pageCounts = new int[packCount];
      blinkInterval = 3;
      cursorPulseInterval = 2;
      cursorPulseStep = -1;
      cursorPulseSteps = 3;
      cornerSize = 7;
      cursorColors = new int[][]{{8242615, 3563353}, {16726843, 7274496}, {16736214, 9568352}, {15650048, 12083201},
            {4381440, 940034}, {48366, 18548}, {10703103, 4653232}, {10461087, 2829099}, {15720357, 5063213},
            {327599, 30545}, {16747324, 8857856}};
      cursorFrameColumns = 2;
      cursorFrameRows = 1;
      cursorBlinkFrames = 8;
      softFrameRows = 5;
      statCount = 4;
      hudButtonCount = 5;
      softKeyPressTimers = new int[2];
      // Sized from hudButtonCount, so hudButtonCount must be set first. Changing hudButtonCount later does not resize
      // this array.
      buttonPressTimers = new int[hudButtonCount];
      pendingAction = -1;
      solutionAllowed = true;
      solutionInterval = 2;
      boardImageDirty = false;
      tutorialDone = false;
      tutorialStep = 0;
      messageLines = 2;
      initialSaveCount = 5;
      pathCount = 10;
      // Eleven packed RGB colors, starting with 0.
      colorPalette = new int[]{0, 7405564, 14949976, 15737635, 14388512, 15636811, 14667130, 16770685, 11354351, 7274389,
            2198015};
      starFrameCount = 5;
      earnedStarFrame = 1;
      themeIndex = 0;
      levelInPack = 0;
      unlockedLevels = new int[packCount];
      lastClassicLevel = -1;
      lastTimedLevel = -1;
      firstMusicTrack = 0;
      lastMusicTrack = 6;
      mainMenuTable = new int[][]{{0, -1, 6, 0, 34, 6, 5, 12, 13, 7}, {0, 6, 5, 0, 8, 33, 9, 32, 4}, {0, 5, 1, 0, 4},
            {0, 16, 2, 0, 14, 44}, {3, 1, 0, 1}, {3, 6, 1, 1}, {3, 5, 2, 1}, {3, 2, 3, 1},
            {2, 11, 1, 1, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30}, {2, 2, 0, 1, 13, 14}, {3, 17, 17, 1},
            {3, 4, 40, 1}, {1, 7, 1}, {1, 8, 1}, {1, 16, 1}, {1, 33, 1}, {3, 18, 17, 1}, {0, 46, 2, 0, 34, 35},
            {3, 3, 19, 1}, {0, 3, 2, 0, 10, 16}, {1, 18, 1}, {2, 2, 0, 1, 17, 18}, {1, 16, 1},
            {0, 16, 2, 0, 22, 24}, {3, 1, 1, 1}, {3, 19, 23, 1}, {1, 35, 1}, {1, 39, 1}, {1, 40, 1}, {3, 15, 30, 1},
            {0, 15, 3, 0, 31, 39, 4}, {1, 15, 1}, {2, 3, 0, 1, 42, 42, 42}, {2, 2, 0, 1, 44, 45}, {1, 3, 1},
            {1, 49, 1}, {1, 48, 1}, {2, 2, 0, 1, 50, 51}, {1, 34, 1}, {1, 32, 1}, {0, 3, 0, 0}, {1, 4, 1},
            {1, 35, 1}, {1, 41, 1}, {3, 17, 0, 1}};
      pauseMenuPages = new int[][]{{0, -1, 5, 0, 2, 22, 12, 15, 7, 9}, {2, 11, 1, 1, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20},
            {1, 0, 1}, {1, 8, 1}, {1, 8, 1}, {1, 8, 1}, {0, 6, 2, 0, 4, 10}, {3, 6, 6, 1}, {0, 7, 2, 0, 5, 10},
            {3, 7, 8, 1}, {3, 9, 0, 1}, {1, 21, 1}, {3, 22, 13, 1}, {0, 22, 4, 0, 1, 18, 20, 23}, {1, 23, 1},
            {1, 24, 1}, {1, 25, 1}, {2, 2, 0, 1, 26, 27}, {2, 2, 0, 1, 29, 30}, {1, 27, 1},
            {2, 3, 0, 1, 28, 28, 28}, {0, 5, 2, 0, 3, 10}, {3, 5, 21, 1}, {3, 1, 0, 1}};
      touchMode = false;
      hudIconColumns = 5;
      hudIconRows = 1;
      intTopRows = 5;
      intTopCols = 1;
      iconRows = 1;
      iconCols = 3;
      timedStatIndices = new int[]{2, 4, 3};
      softButtonFrameRows = 5;
      selectedButtonColor = 16768768;
      backColor = 7461372;
      landscape = false;
      // packMenuIndex equals the number of mainMenuTable rows, one past the last valid row index, so
      // mainMenuTable must be built before this line.
      packMenuIndex = mainMenuTable.length;
      hintSection = 13;
      timedMinutes = new int[]{1, 3, 5};
      // One score slot per entry of timedMinutes, so timedMinutes must be assigned first.
      timedBests = new int[timedMinutes.length];
      spriteArrayLength = 39;
      // Twelve empty paths. Each entry is a zero-length array rather than null.
      spriteGroupIds = new int[][]{new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
            new int[0], new int[0], new int[0], new int[0]};
      continueRecordSize = 42;
      fontIndex2 = 0;
      fontIndex = 0;
      // encoded resource names; the throwaway arrays are never read
      (new int[1])[0] = 796160768;
      spriteTableName = new int[]{795042560};
      (new int[1])[0] = 794914304;
      (new int[1])[0] = 1836409088;
      (new int[1])[0] = 2003398144;
      ringColors = new int[]{1660944384};
      (new int[1])[0] = 1650917376;
      (new int[1])[0] = 795672576;
      logoImageName = new int[]{795046446, 1886283520};
      (new int[1])[0] = 795344896;
      (new int[1])[0] = 1751384064;
      int[] spareLogoPath = {795356784, 1852243968};
      cellSizes = new int[]{796161070, 1886283520};
      (new int[1])[0] = 1668638208;
      (new int[1])[0] = 1735327744;
      (new int[1])[0] = 1936486144;
      bannerImagePrefix = new int[]{1869766502};
      (new int[1])[0] = 1795162112;
      stringsName = new int[]{1869742080};
      (new int[1])[0] = 1986134016;
      int[] spareIconPath = {796143662, 1886283520};
      loadingImageName = new int[]{795638272};
      imageNameSuffix = new int[]{779120231};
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
      autoScrollSpeed = 256;
      scrollBarWidth = 4;
      angleStep = 4;
      // Computed through toFixed at class load. The value depends on that method and is not a
      // literal.
      epsilon = toFixed(1);
      charGap = -1;
      arrowHeight = 11;
      arrowColor = 9953532;
      arrowShadeColor = 16777215;
      scrollArrowSize = 4;
      columnsPerRow = 5;
   }

   public GameScreen() {
      this.nokiaCheckState = -1;
      // notStarted starts as true.
      this.notStarted = true;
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

   private final void runSoundPrompt() {
      gameState = 3;
      preloadGroup(3, true);
      loadSoftPanel();
      loadM0Image();
      if (splashLogoImage == null) {
         loadLogoImage(false);
      }

      soundPromptFontIndex = fontIndex;
      // Wraps the first string to the screen width minus padding. With padding at 10 on a
      // 240-pixel screen, lines are at most 230 pixels wide.
      textLines = GameUtil.resources.wrap(strings[0][0], fonts[soundPromptFontIndex], screenWidth - padding, true);
      slideY = toFixed(softKeyHeight);
      clearFlags();
      currentKey = 0;

      // The outer loop exits on its first pass, so this method returns as soon as gameState stops
      // being 3.
      while(true) {
         while(gameState == 3) {
            // An exception in one frame is dropped and the loop carries on with the next frame.
            try {
               slideBannerIn();
               tickFrame();
               // currentKey is not cleared here, so the same code is handled again on every frame
               // until something else changes it. 35 is the MIDP code for '#', and 52, 53 and 54
               // are the digits 4, 5 and 6.
               switch(currentKey) {
               case -7:
               case -4:
               case 35:
               case 54:
                  flashKey(currentKey);
                  applySoundChoice(false);
                  break;
               case -6:
               case -5:
               case -3:
               case 52:
               case 53:
                  flashKey(currentKey);
                  applySoundChoice(true);
               }

               Thread.sleep(50L);
            } catch (Exception e) {
            }
         }

         return;
      }
   }

   private final void showIntroImage() {
      gameState = 15;

      try {
         Image image = GameUtil.loadImage(GameUtil.decodeString(loadingImageName) + GameUtil.decodeString(imageNameSuffix));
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

   private final void runNoticeScreen() {
      introFrames = 0;
      gameState = 8;
      titleBannerImage = null;
      preloadGroup(8, true);
      loadM0Image();
      introFontIndex = fontIndex;
      // touchMode selects between two texts, index 12 or index 9 of the first string table.
      textLines = GameUtil.resources.wrap(strings[0][touchMode ? 12 : 9], fonts[introFontIndex], screenWidth - padding, true);
      clearFlags();
      currentKey = 0;

      while(gameState == 8) {
         // introFrames counts frames spent in this state.
         ++introFrames;
         tickFrame();
         switch(currentKey) {
         case -7:
         case -6:
         case -5:
         case 35:
         case 53:
            // introFrames is set to -1 and one more frame is ticked before leaving the state, so
            // the last frame drawn sees -1.
            introFrames = -1;
            tickFrame();
            gameState = 0;
            currentKey = 0;
         }

         try {
            Thread.sleep(50L);
         } catch (Exception e) {
         }
      }

   }

   /**
    * Turns the flat index in lastClassicLevel into a page and an offset within that page. For example,
    * with 6 items per page and a value of 14, the loop skips pages 0 and 1 and leaves pageIndex 2
    * and selectedSlot 2.
    */
   private final void selectLevel() {
      int remaining = lastClassicLevel;
      int pageCount = pageCounts[classicPackIndex];
      int perPage = getLevelsPerPage();
      // A negative index skips paging entirely, leaving pageIndex and selectedSlot as they were.
      if (remaining >= 0) {
         for(int page = 0; page < pageCount; ++page) {
            // If the index reaches past the last page, no page matches and both fields keep their
            // previous values. The same holds when getLevelsPerPage returns 0, because remaining is
            // never below 0.
            if (remaining < perPage) {
               pageIndex = page;
               selectedSlot = remaining;
               break;
            }

            remaining -= perPage;
         }
      }

      this.runLevelSelect();
      if (levelSelectCancelled) {
         inMainMenu = true;
         inPlay = false;
         this.loadAssets();
      } else {
         levelInPack = getSelectedLevel();
         this.enterMode(0);
      }

   }

   private final void waitSecond() {
      gameState = 4;
      loadLogoImage(true);
      preloadGroup(4, true);
      this.fadeScreen(10);
      // If the logo failed to load, the screen is faded in but no wait happens.
      if (splashLogoImage != null) {
         waitStartTime = System.currentTimeMillis();

         // Runs at least one frame. With 50 ms sleeps, an uninterrupted second is about 20 frames,
         // plus whatever time tickFrame takes.
         do {
            slideBannerIn();
            tickFrame();
            waitNowTime = System.currentTimeMillis();
            // Any frame with a nonzero bannerSlideOffset restarts the timer. The wait ends only after a
            // full second passes with bannerSlideOffset at 0.
            if (bannerSlideOffset != 0) {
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
    * Once touchSupported becomes false it stays false here, so checkPointerSupport is no longer
    * consulted. touchMode always ends up equal to touchSupported.
    */
   private final void detectTouch() {
      if (touchSupported) {
         touchSupported = checkPointerSupport();
      }

      touchMode = touchSupported;
   }

   /**
    * Stores one x/y pair at slot foundPathLength of foundPath. Any exception from the store, such as
    * a null table or a slot past the end, is swallowed.
    */
   private static void recordPathCell(int x, int y) {
      try {
         foundPath[foundPathLength][0] = x;
         foundPath[foundPathLength][1] = y;
      } catch (Exception e) {
      }

      // The index advances on every call, even when the store above threw. After n calls foundPathLength
      // is n, whether or not n pairs were actually written.
      ++foundPathLength;
   }

    // Breadth-first fill of the distance grid from the start cell, then walks back
    // from the target along lower distances, recording each cell.
    private static void findPath(int fromX, int fromY, int toX, int toY) {
        int nextDist = 0;
        foundPathLength = 0;

        for (int i = 0; i < distGrid.length; i++) {
            for (int j = 0; j < distGrid[i].length; j++) {
                distGrid[i][j] = 255;
            }
        }

        // The queue is linear, not circular. Head and tail restart at zero for every search.
        int[] cellPos = new int[2];
        queueTail = 0;
        queueHead = 0;
        enqueue(fromX, fromY, 0);

        while (dequeue(cellPos)) {
            int x = cellPos[0];
            int y = cellPos[1];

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

        // An unreached target leaves no records, and foundPathLength stays 0.
        if (distGrid[toY][toX] == 255) {
            return;
        }

        int x = toX;
        int y = toY;
        int minDist = 255;
        recordPathCell(toX, toY);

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

            recordPathCell(toX, toY);
            x = toX;
            y = toY;
            minDist = nextDist;
        }
    }

    private static boolean dequeue(int[] pos) {
        if (queueHead == queueTail) {
            return false;
        }
        pos[0] = queueX[queueHead];
        pos[1] = queueY[queueHead];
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
        queueX[queueTail] = x;
        queueY[queueTail] = y;
        queueTail++;
    }

    private void applySoundChoice(boolean enabled) {
        softKeysHidden = true;
        tickFrame();
        softKeysHidden = false;
        soundOn = enabled;
        // Switching on at zero volume restores the default, and switching off zeroes the volume.
        if (enabled) {
            if (soundVolume == 0) {
                soundVolume = SoundManager.defaultVolume;
            }
        } else {
            soundVolume = 0;
        }
        setVolume(soundVolume);
        gameState = 0;
    }

    private static int[] insertMenuItem(int[] menu, int itemId, int[] afterIds) {
        boolean alreadyListed = false;
        for (int i = 4; i < menu.length; i++) {
            if (menu[i] == itemId) {
                alreadyListed = true;
            }
        }

        if (alreadyListed) {
            // A value already present returns the same array with its count unchanged.
            return menu;
        }

        // The entry goes after the last position holding any obstacle value. An afterIds[0] of -1
        // means none, so the entry goes first. For example, entries {7, 9} with afterIds {7} give
        // insertPos 5, which yields {7, x, 9} and raises the count at index 2 by one.
        int insertPos = 4;
        if (afterIds[0] != -1) {
            for (int i = 0; i < afterIds.length; i++) {
                for (int j = 4; j < menu.length; j++) {
                    if (menu[j] == afterIds[i] && insertPos < j + 1) {
                        insertPos = j + 1;
                    }
                }
            }
        }

        int[] grownMenu = new int[menu.length + 1];
        System.arraycopy(menu, 0, grownMenu, 0, insertPos);
        grownMenu[2]++;
        // The byte cast wraps values outside -128..127, so 200 is stored as -56.
        grownMenu[insertPos] = (byte) itemId;
        System.arraycopy(menu, insertPos, grownMenu, insertPos + 1, menu.length - insertPos);
        return grownMenu;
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

    private final boolean changeOptionValue(boolean isNext, int keyCode) {
        boolean settingToggled = false;
        // The cursor is remembered in slot 3 of the current menu, whose item ids start at slot 4.
        menuTable[menuPage][3] = menuCursor;
        int item = menuTable[menuPage][menuCursor + 4];
        switch (menuTable[item][0]) {
            case 2: {
                // For a cycling item, slot 1 holds the value count and slot 2 the current value. A
                // zero in slot 3 makes the item inert.
                if (menuTable[item][3] == 0) {
                    break;
                }

                int oldVolume = soundVolume;
                // volume setting
                if (item == 8 && !inPauseMenu || item == 1 && inPauseMenu) {
                    if (isNext) {
                        if (menuTable[item][2] < menuTable[item][1] - 1) {
                            menuTable[item][2]++;
                        }

                        soundVolume += 10;
                        if (soundVolume > 100) {
                            // Key code 53 is KEY_NUM5. Stepping past 100 with it wraps both the
                            // volume and the slider to 0, while other keys stop at 100.
                            if (keyCode == 53) {
                                soundVolume = 0;
                                menuTable[item][2] = 0;
                            } else {
                                soundVolume = 100;
                            }
                        }
                    } else {
                        if (menuTable[item][2] > 0) {
                            menuTable[item][2]--;
                        }

                        soundVolume -= 10;
                        if (soundVolume < 0) {
                            soundVolume = 0;
                        }
                    }

                    setVolume(soundVolume);
                    // Only the crossings from silence and to silence touch playback. Other volume
                    // changes just reapply the level.
                    if (oldVolume == 0 && soundVolume > 0) {
                        soundOn = true;
                        if (SoundManager.player == null) {
                            reclaimMemory();
                        }

                        if (inPauseMenu) {
                            playGameMusic();
                        } else {
                            playRandomTrack();
                        }
                    }

                    if (oldVolume != 0 && soundVolume == 0) {
                        soundOn = false;
                        stopMusic();
                    }

                    return true;
                }

                // pack selection
                if (!inPauseMenu && item == packMenuIndex) {
                    if (isNext) {
                        menuTable[item][2]++;
                        if (menuTable[item][2] >= menuTable[item][1]) {
                            menuTable[item][2] = 0;
                        }
                    } else {
                        menuTable[item][2]--;
                        if (menuTable[item][2] < 0) {
                            menuTable[item][2] = menuTable[item][1] - 1;
                        }
                    }

                    timedPackIndex = menuTable[item][2];
                    return true;
                }

                // Other cycling items always move forward and wrap, whichever direction was
                // pressed.
                if (menuTable[item][2] < menuTable[item][1] - 1) {
                    menuTable[item][2]++;
                } else {
                    menuTable[item][2] = 0;
                }

                if (item == 9 && inMainMenu || item == 18 && paused) {
                    settingToggled = true;
                    if (menuTable[item][2] == 0) {
                        vibrationOn = true;
                        closeSound();
                    } else {
                        vibrationOn = false;
                    }
                }

                if (item == 33 && inMainMenu) {
                    settingToggled = true;
                    if (menuTable[item][2] == 0) {
                        gameMusicOn = false;
                    } else {
                        gameMusicOn = true;
                    }
                }

                // A theme change reloads bands, pieces and grid only during a game. From the main
                // menu it is just stored.
                if (inPauseMenu && item == 20 || !inPauseMenu && item == 32) {
                    themeIndex = menuTable[item][2];
                    if (inPauseMenu) {
                        reclaimMemory();
                        loadMenuBands(themeIndex);
                        int pack = gameMode == 0 ? classicPackIndex : timedPackIndex;
                        loadPieceImages(themeIndex, pack, false);
                        redrawAllCells();
                    }
                }
                break;
            }
            default:
                break;
        }

        // This is true only for items 9, 18 and 33 while their option set is on. Volume and pack
        // return true earlier.
        return settingToggled;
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
                    // States 10 to 13 map to cheatUnlocked[0] to cheatUnlocked[3].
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

    private final void saveLevelRecords() {
        promptCountdown--;
        int pack = gameMode == 0 ? classicPackIndex : timedPackIndex;

        // A zero means no record yet, so the first finish always sets time and moves. Lower values
        // replace older ones, while the rating keeps the highest.
        if (timeRecords[pack][levelInPack] == 0L || timeRecords[pack][levelInPack] > levelTimeMs) {
            timeRecords[pack][levelInPack] = levelTimeMs;
        }

        if (bestMoves[pack][levelInPack] == 0 || bestMoves[pack][levelInPack] > moveCount) {
            bestMoves[pack][levelInPack] = moveCount;
        }

        if (bestScores[pack][levelInPack] < levelScore) {
            bestScores[pack][levelInPack] = levelScore;
        }

        // Records are saved on every call, whether or not anything improved.
        GameUtil.saveRecords("NLFLOW2_rec");
        if (levelScore <= bestScores[pack][levelInPack]) {
            return;
        }
        if (!autoPlay) {
            return;
        }
        if (countPointsLeft() < minScore) {
            return;
        }
        if (promptCountdown > 0) {
            return;
        }

        promptCountdown = 5;
        scorePromptOpen = true;
        byte savedState = gameState;
        currentKey = 0;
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
        scorePromptOpen = false;
    }

    private final void removeStepsAt(int cellX, int cellY) {
        int pathId = 1;

        while (true) {
            // Path ids run from 1 to pathCount; index 0 is never scanned.
            if (pathId > pathCount) {
                return;
            }

            for (int i = 0; i < pathLength[pathId]; i++) {
                if (chainCells[pathId][i][0] == cellX && chainCells[pathId][i][1] == cellY) {
                    int length = pathLength[pathId];
                    int x0 = chainCells[pathId][0][0];
                    int y0 = chainCells[pathId][0][1];
                    int xEnd = chainCells[pathId][length - 1][0];
                    int yEnd = chainCells[pathId][length - 1][1];
                    // This fires only when a finished path is broken, meaning both ends sit on
                    // dots and are different cells.
                    if (tileTypes[y0][x0] > 0 && tileTypes[yEnd][xEnd] > 0 && (x0 != xEnd || y0 != yEnd)) {
                        playTrack(0);
                    }

                    // Cutting at index i drops the found cell and everything after it. When at
                    // most the first cell would remain on a path other than the one being drawn,
                    // the whole path is cleared.
                    if (i <= 1 && pathId != activeColor && activeColor > 0) {
                        // Cells are marked dirty before the length is cut, because markDirtyFrom
                        // only reaches cells below the current length.
                        markDirtyFrom(pathId, 0);
                        pathLength[pathId] = 0;
                    } else {
                        markDirtyFrom(pathId, i - 1);
                        pathLength[pathId] = i;
                    }
                }
            }

            ++pathId;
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
                dirtyCells[cellY][cellX] = true;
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
        int pageSize = getLevelsPerPage();
        // This is ceiling division: 25 levels at 12 per page gives 3 pages, so page is capped at
        // 2. An empty pack sets page to -1, and a page size of 0 throws ArithmeticException.
        int pages = packLevelCounts[classicPackIndex] / pageSize;

        if (packLevelCounts[classicPackIndex] % pageSize != 0) {
            pages++;
        }

        if (pageIndex >= pages) {
            pageIndex = pages - 1;
        }
    }

    private static void clampPageSlot() {
        int pageSize = getLevelsPerPage();

        // This counts the items left from the start of the current page. With 25 levels, 12 per
        // page and page 2, one item is left, so selectedSlot is capped at 0.
        int remaining = packLevelCounts[classicPackIndex];
        int pageIdx = 0;

        while (true) {
            if (pageIdx >= pageIndex) {
                if (selectedSlot >= remaining) {
                    selectedSlot = remaining - 1;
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

    private static void createBoardBuffer() {
        // Any failure, including running out of memory, is swallowed and backBuffer keeps its
        // previous value. The grid is reset either way.
        try {
            try {
                backBuffer = GameUtil.createImage(boardPixelWidth, boardPixelHeight);
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError oome) {
        }

        redrawAllCells();
    }

    private static void startLoadingBar(int stepCount, int x, int y, int width, int height, String text) {
        // Without loaded text, nothing changes, including loadingCardPending.
        if (GameUtil.textData == null) {
            return;
        }

        loadStepTotal = stepCount;
        loadBarFill = 0;
        loadStepsDone = 0;
        loadingText = text;
        loadBarX = x;
        loadBarY = y;
        loadBarWidth = width;
        loadBarHeight = height;

        if (!usingKeys) {
            int spaceW = fonts[fontIndex].stringWidth("0");
            // Two widths of "0" are left on each side. A 6-pixel "0" on a 240-pixel screen gives
            // 216.
            loadBarWidth = screenWidth - (spaceW << 1) - (spaceW << 1);
        }

        // The y argument is always replaced, so the box sits flush on the bottom edge.
        loadBarY = screenHeight - loadBarHeight;
        loadingCardPending = true;
        loadBarFill = 0;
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
     * The array is allocated lazily, so spriteIndex must be below spriteArrayLength. Running out of
     * memory or getting a null image returns false.
     */
    private static boolean loadSprite(int spriteIndex) {
        if (spriteSheets == null) {
            spriteSheets = new Image[spriteArrayLength];
        }
        String prefix = GameUtil.decodeString(ringColors);
        try {
            spriteSheets[spriteIndex] = GameUtil.loadImage(new StringBuffer().append(prefix).append(spriteIndex).append(GameUtil.decodeString(imageNameSuffix)).toString());

            if (debugEnabled) {
                System.out.println(new StringBuffer().append("spr_f_").append(spriteIndex).toString());
            }
        } catch (OutOfMemoryError oome) {
            return false;
        }

        if (spriteSheets[spriteIndex] != null) {
            return true;
        }

        return false;
    }

    private static void preloadSprite(int spriteIndex) {
        if (spriteSheets == null) {
            spriteSheets = new Image[spriteArrayLength];
        }

        String prefix = GameUtil.decodeString(ringColors);
        // Only Exception is caught, so an OutOfMemoryError still propagates.
        try {
            spriteSheets[spriteIndex] = GameUtil.loadImage(new StringBuffer().append(prefix).append(spriteIndex).append(GameUtil.decodeString(imageNameSuffix)).toString());

            if (debugEnabled) {
                System.out.println(new StringBuffer().append("spr_n_").append(spriteIndex).toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only the last occurrence from index 4 on is removed. An absent value returns the same array.
     */
    private static int[] removeMenuItem(int[] menu, int itemId) {
        int removeIdx = -1;
        for (int i = 4; i < menu.length; i++) {
            if (menu[i] == itemId) {
                removeIdx = i;
            }
        }

        if (removeIdx == -1) {
            return menu;
        }

        int[] shrunkMenu = new int[menu.length - 1];
        System.arraycopy(menu, 0, shrunkMenu, 0, removeIdx);
        shrunkMenu[2]--;
        System.arraycopy(menu, removeIdx + 1, shrunkMenu, removeIdx, shrunkMenu.length - removeIdx);
        return shrunkMenu;
    }

    private static void sleepUntil(long targetTime, long now) {
        // It never sleeps when already late, and an interrupt just ends the wait early.
        if (now < targetTime) {
            try {
                Thread.sleep(targetTime - now);
            } catch (Exception e) {
            }
        }
    }

    private static void resetAllProgress() {
        // Records are cleared only for levels within each pack's count, and nothing is saved here.
        for (int pack = 0; pack < packCount; pack++) {
            for (int level = 0; level < packLevelCounts[pack]; level++) {
                bestScores[pack][level] = 0;
                bestMoves[pack][level] = 0;
                timeRecords[pack][level] = 0L;
                levelPlayed[pack][level] = false;
            }
            unlockedLevels[pack] = 1;
        }

        for (int i = timedBests.length - 1; i >= 0; i--) {
            timedBests[i] = 0;
        }

        previousBest = 0;
        pointsSpent = 0;
        solutionAllowed = true;
        tutorialDone = false;
        tutorialStep = 0;
    }

    private static void releaseImages() {
        softKeyPressedImage = null;
        softKeyImage = null;
        bodyImage = null;
        hudButtonImages = null;
        starImages = null;
        panelSheetImage = null;
        flowTileSheets = null;
        flowTileFrames = null;
        hudIconImage = null;
        bandImages = null;
        intTopImage = null;
        iconImage2 = null;
        levelSelectImages = null;
        barImage = null;
        cursorImage = null;
        bodyShadowImage = null;
    }

    private static void releaseText() {
        textLines = null;
        cheatUnlocked = null;
    }

    private static void resetMessage() {
        loadingText = null;
        loadStepsDone = 0;
        loadStepTotal = 0;
        loadingCardPending = true;
        messageIcon = null;
        lampImages = null;
    }

    private static void releaseEffects() {
        levelSelectImages = null;
        selectedTileAnimImage = null;
        lockImage = null;
        digitFont = null;
    }

    private static void drawCell(Graphics g, int cellX, int cellY, int posX, int posY) {
        if (tileImages != null && tileImageCount != 0) {
            int cell = cellTileFrames[cellY][cellX];
            if (tileImages[cell] != null) {
                g.drawImage(tileImages[cell], posX, posY, Graphics.TOP | Graphics.LEFT);
            }
        }

        int[] found = findCellIndex(cellX, cellY);
        if (found != null) {
            int foundPathId = found[0];
            int foundStep = found[1];
            int segmentType = getSegmentType(chainCells[foundPathId], foundStep, pathLength[foundPathId]);

            if (alphaSupported) {
                shadeRect(g, posX, posY, tileWidth, cellHeight, colorPalette[foundPathId], 0x80);
            }

            drawPipeSegment(g, foundPathId, segmentType, posX, posY);
        }

        // The flag is cleared after both layers are drawn. Empty cells are redrawn too, so a
        // removed segment disappears.
        dirtyCells[cellY][cellX] = false;
    }

    private static void drawSoundPrompt(Graphics g) {
        drawBox(g, 0, 0, screenWidth, screenHeight, 0x2BB6E7);

        int font = soundPromptFontIndex;
        int itemH = fonts[font].getHeight();
        int lineCount = textLines.length;
        int spacing;
        // Height starts at half a line and adds a line and a half per entry. For example, itemH 16
        // with 3 lines gives 8 + 3 * 24 = 80.
        int boxH = spacing = itemH >> 1;
        int maxWidth = 0;

        for (int i = 0; i < lineCount; i++) {
            boxH += itemH + spacing;
            int lineWidth = fonts[font].stringWidth(textLines[i]);
            if (maxWidth < lineWidth) {
                maxWidth = lineWidth;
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
            fonts[font].drawString(g, textLines[i], screenWidth >> 1, textY, Graphics.HCENTER | Graphics.VCENTER);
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
        if (bounce && (frameTick & 0xf) > 8)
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
        // arrowPressNudge is a one-shot shift. The first up arrow spends it when it is negative, the
        // first down arrow when it is positive. It is then cleared, so later arrows are not moved.
        if (arrowPressNudge != 0 && (arrowPressNudge < 0 && direction == 0 || arrowPressNudge > 0 && direction == 1))
        {
            y += arrowPressNudge;
            arrowPressNudge = 0;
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
                        graphics.drawImage(arrowImages[0], x, y, Graphics.BOTTOM | Graphics.HCENTER);
                        return;
                    }
                    break;
                case 1:
                    if (arrowImages[1] != null)
                    {
                        graphics.drawImage(arrowImages[1], x, y, Graphics.TOP | Graphics.HCENTER);
                        return;
                    }
                    break;
                case 2:
                    if (arrowImages[2] != null)
                    {
                        graphics.drawImage(arrowImages[2], x, y, Graphics.RIGHT | Graphics.VCENTER);
                        return;
                    }
                    break;
                case 3:
                    if (arrowImages[3] != null)
                    {
                        graphics.drawImage(arrowImages[3], x, y, Graphics.LEFT | Graphics.VCENTER);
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
        drawArrow(graphics, direction, x, y, arrowColor, arrowShadeColor, bounce, arrowHeight);
    }

    /** Draws an up or down triangle, from an image when one is loaded. */
    private static void drawTriangle(Graphics graphics, int direction, int x, int y, int color, boolean bounce)
    {
        if (bounce && (frameTick & 0xf) > 8)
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
        if (arrowPressNudge != 0 && (arrowPressNudge < 0 && direction == 0 || arrowPressNudge > 0 && direction == 1))
        {
            y += arrowPressNudge;
            arrowPressNudge = 0;
        }
        int size = scrollArrowSize;
        int left = x - (size >> 1);
        int top = y;
        int width = size;
        // The image anchors are bottom-left for up and top-left for down, so the image's left edge
        // sits at x - size / 2.
        if (scrollArrowImages != null && direction < scrollArrowImages.length && scrollArrowImages[direction] != null)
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
            graphics.drawImage(scrollArrowImages[direction], left, top, anchor);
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
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (menuBottomImage != null)
        {
            graphics.drawImage(menuBottomImage, halfScreenWidth, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /** Draws the row of stars and returns the given offset plus the star height. */
    private static int drawStars(Graphics graphics, int y, int offset)
    {
        if (starImages == null)
        {
            // Returns 0 here, not the offset, so callers get no height when there are no star
            // images.
            return 0;
        }
        // The first star sits one spacing left of centre, so three stars end up centred on the
        // screen.
        int starX = halfScreenWidth - starWidth;
        int starY = y + (starHeight >> 1);
        int earned;
        if (gameMode == 0)
        {
            earned = countStars(classicPackIndex, levelInPack, true);
        }
        else
        {
            earned = getRating();
        }
        for (int index = 0; index < starCount; index++)
        {
            int frame = index < earned ? earnedStarFrame : 0;
            // A star marked lost shows as empty even when it was earned.
            if (starDelays[index] > 0)
            {
                frame = 0;
            }
            int shift = index == 1 ? middleStarDrop : 0;
            if (starImages[frame] != null)
            {
                graphics.drawImage(starImages[frame], starX, starY + shift, Graphics.HCENTER | Graphics.VCENTER);
            }
            starX += starWidth;
        }
        return starHeight + offset;
    }

    private static void drawObject(Graphics graphics, int[] object)
    {
        int frame = object[4];
        int facing = object[5];
        int scroll = spriteRaiseY;
        // In landscape the scroll is held between 0 and boardY.
        if (landscape)
        {
            if (scroll > boardY)
            {
                scroll = boardY;
            }
            if (scroll < 0)
            {
                scroll = 0;
            }
        }
        // object[2] and object[3] are the cell's pixel offsets within the board; the sprite is
        // centred on that cell.
        int centerX = boardX + object[2] + (tileWidth >> 1);
        int centerY = boardY - scroll + object[3] + (cellHeight >> 1);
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
        if (facing < 0 && bodyMirrored == null)
        {
            facing = 1;
        }
        int clipLeft = centerX - (bodyFrameWidth >> 1);
        int clipTop = centerY - (bodyFrameHeight >> 1) - lift;
        int imageX = clipLeft;
        // The flipped sheet holds the frames in reverse order
        if (facing < 0)
        {
            // With pathCount 4, frame 1 becomes 4 and frame 4 becomes 1, so one index works
            // on either sheet.
            frame = pathCount + 1 - frame;
        }
        // Each frame sits one bodyFrameWidth further right in the sheet. Frame 3 shifts the sheet
        // left by 2 * bodyFrameWidth, and the clip below shows only that frame.
        for (int index = 1; index < frame; index++)
        {
            imageX -= bodyFrameWidth;
        }
        if (bodyShadowImage != null)
        {
            graphics.drawImage(bodyShadowImage, centerX, centerY + (bodyFrameHeight >> 1), Graphics.BOTTOM | Graphics.HCENTER);
        }
        graphics.setClip(clipLeft, clipTop, bodyFrameWidth, bodyFrameHeight);
        if (facing < 0)
        {
            graphics.drawImage(bodyMirrored, imageX, clipTop, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            graphics.drawImage(bodyImage, imageX, clipTop, Graphics.TOP | Graphics.LEFT);
        }
        // This restores the full-screen clip, not the clip that was set before.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawObjects(Graphics graphics)
    {
        for (int index = 0; index < spriteCount; index++)
        {
            drawObject(graphics, dotSprites[index]);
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
        if ((anchor & Graphics.HCENTER) > 0)
        {
            x -= width >> 1;
        }
        if ((anchor & Graphics.RIGHT) > 0)
        {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) > 0)
        {
            y -= height >> 1;
        }
        if ((anchor & Graphics.BOTTOM) > 0)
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
            // Glyph 11 with charWidth 6 gives an offset of 66. The strip is drawn that far left
            // and clipped to one glyph cell.
            for (int step = 0; step < glyph; step++)
            {
                glyphOffset += charWidth;
            }
            graphics.setClip(x, y, charWidth, charHeight);
            graphics.drawImage(digitFont, x - glyphOffset, y, Graphics.TOP | Graphics.LEFT);
            x += charWidth + charGap;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** Draws the four corner marks of the selection cursor around a cell. */
    private static void drawSelectionCorners(Graphics graphics, int x, int y)
    {
        if (!usingKeys)
        {
            return;
        }
        // The corners are hidden under overlays, game over and pause.
        if (!gameOver && !solutionPlaying && !tutorialPending)
        {
            if (cursorImage != null)
            {
                // Image frame 1 marks a grabbed cursor; the image is centred on x, y.
                drawTiledImage(graphics, cursorImage, cursorGrid, drawingPath ? 1 : 0, x, y, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            int offset = 0;
            // An idle cursor's corners sit cursorPulse further out; a grabbed cursor's corners
            // hug the cell.
            if (!drawingPath)
            {
                offset = cursorPulse;
            }
            int colorIndex = activeColor;
            graphics.setColor(cursorColors[colorIndex][0]);
            int topLeftX = x - offset - (tileWidth >> 1);
            int topLeftY = y - offset - (cellHeight >> 1);
            // Each corner is a triangle that shrinks one pixel per row, filled in the first colour
            // and edged in the second.
            for (int row = 0; row < cornerSize; row++)
            {
                graphics.fillRect(topLeftX, topLeftY + row, cornerSize - row, 1);
            }
            graphics.setColor(cursorColors[colorIndex][1]);
            graphics.fillRect(topLeftX - 1, topLeftY, 1, cornerSize);
            graphics.fillRect(topLeftX, topLeftY - 1, cornerSize, 1);
            graphics.drawLine(topLeftX + cornerSize, topLeftY, topLeftX, topLeftY + cornerSize);
            graphics.setColor(cursorColors[colorIndex][0]);
            int topRightX = x + tileWidth - cornerSize + offset;
            int topRightY = y - offset;
            for (int row = 0; row < cornerSize; row++)
            {
                graphics.fillRect(topRightX + row, topRightY + row, cornerSize - row, 1);
            }
            graphics.setColor(cursorColors[colorIndex][1]);
            graphics.fillRect(topRightX + cornerSize, topRightY, 1, cornerSize);
            graphics.fillRect(topRightX, topRightY - 1, cornerSize, 1);
            graphics.drawLine(topRightX - 1, topRightY, topRightX + cornerSize - 1, topRightY + cornerSize);
            graphics.setColor(cursorColors[colorIndex][0]);
            int bottomLeftX = x - offset;
            int bottomLeftY = y + cellHeight + offset - 1;
            for (int row = 0; row < cornerSize; row++)
            {
                graphics.fillRect(bottomLeftX, bottomLeftY - row, cornerSize - row, 1);
            }
            graphics.setColor(cursorColors[colorIndex][1]);
            graphics.fillRect(bottomLeftX - 1, bottomLeftY - cornerSize + 1, 1, cornerSize);
            graphics.fillRect(bottomLeftX, bottomLeftY + 1, cornerSize, 1);
            graphics.drawLine(bottomLeftX + cornerSize, bottomLeftY, bottomLeftX, bottomLeftY - cornerSize);
            graphics.setColor(cursorColors[colorIndex][0]);
            int bottomRightX = x + tileWidth - cornerSize + offset;
            int bottomRightY = y + cellHeight + offset - 1;
            for (int row = 0; row < cornerSize; row++)
            {
                graphics.fillRect(bottomRightX + row, bottomRightY - row, cornerSize - row, 1);
            }
            graphics.setColor(cursorColors[colorIndex][1]);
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
            if (!touchMode && delayFrames > 0 && (delayFrames & cursorBlinkFrames) > cursorBlinkFrames >> 1)
            {
                // Touch screens never blink. With cursorBlinkFrames 8, timer values whose low four bits
                // are 8 to 15 hide the cursor.
                return;
            }
            // The position is boardX + cursorCellX * tileWidth, built by repeated addition. Column 3
            // of 20-pixel cells sits 60 pixels in.
            int x = boardX;
            int y = boardY;
            for (int column = 0; column < cursorCellX; column++)
            {
                x += tileWidth;
            }
            for (int row = 0; row < cursorCellY; row++)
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
        // textAreaWidth stays changed after the call.
        textAreaWidth = screenWidth - (padding << 2);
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
            graphics.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
            int innerLeft = left + tileWidth;
            int innerRight = right - tileWidth;
            setClipIfVisible(graphics, innerRight, top, tileWidth, tileHeight, clipX, clipY, clipWidth, clipHeight);
            graphics.drawImage(image, innerRight - (tileWidth << 1), top, Graphics.TOP | Graphics.LEFT);
            // Middle tiles fill the space between the caps, and the last one is clipped to what
            // remains. With 50 pixels and 16-pixel tiles the widths are 16, 16, 16, 2. Below two
            // tiles of width the loop does not run and the caps overlap.
            for (int tileX = innerLeft; tileX < innerRight; tileX += tileWidth)
            {
                setClipIfVisible(graphics, tileX, top, innerRight - tileX < tileWidth ? innerRight - tileX : tileWidth, tileHeight, clipX, clipY, clipWidth, clipHeight);
                graphics.drawImage(image, tileX - tileWidth, top, Graphics.TOP | Graphics.LEFT);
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
            if (levelFadeAlpha == 0)
            {
                return;
            }
            int color = themeBackgroundColors[themeIndex];
            int width = screenWidth;
            int height = screenHeight;
            // Without alpha support, or at alpha 255, any nonzero fade covers the screen with
            // solid colour.
            if (alphaSupported && levelFadeAlpha < 255)
            {
                shadeRect(graphics, 0, 0, width, height, color, levelFadeAlpha);
                return;
            }
            graphics.setColor(color);
            graphics.fillRect(0, 0, width, height);
        }
    }

    private static void drawGame(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(themeBackgroundColors[themeIndex]);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawFrame(graphics);
        if (boardVisible)
        {
            if (backBuffer != null)
            {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(backBuffer, boardX, boardY, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                drawPaths(graphics, boardX, boardY);
            }
        }
        drawCursor(graphics);
        // The fade covers the board and cursor but is drawn before objects, effects, buttons,
        // overlays and the legend, so those stay visible above it.
        drawFade(graphics);
        drawObjects(graphics);
        drawStats(graphics);
        drawButtons(graphics);
        drawResultPanel(graphics);
        drawLegend(graphics);
    }

    /** Draws the button bar and checks it for pointer presses. */
    private static void drawButtons(Graphics graphics)
    {
        int count = hudButtonCount;
        int width = 0;
        int height = 0;
        int x;
        int y;
        // Landscape puts a column at the right edge, stacked downwards. Portrait puts a row at
        // buttonBarY, stepping right.
        if (landscape)
        {
            width = softKeyWidth;
            x = screenWidth - width;
            y = 0;
        }
        else
        {
            height = softKeyHeight;
            x = 0;
            y = buttonBarY + shiftRight8(barSlideY);
        }
        for (int index = 0; index < count; index++)
        {
            if (landscape)
            {
                // The middle button, index count >> 1 (2 of 5), gets hudMiddleButtonSize.
                height = index == count >> 1 ? hudMiddleButtonSize : hudButtonSize;
            }
            else
            {
                width = index == count >> 1 ? hudMiddleButtonSize : hudButtonSize;
            }
            // The slide shift moves buttons across the bar: along x in landscape, along y in
            // portrait. The hit test ignores it.
            int shift = shiftRight8(buttonSlideOffsets[index] - buttonPeekOffsets[index]);
            int frame = 0;
            if (buttonPressTimers[index] > 0)
            {
                frame = 1;
                // A pressed button uses frame 1 unless images are loaded without a pressed frame.
                if (hudButtonImages != null && hudButtonImages[1] == null)
                {
                    frame = 0;
                }
            }
            // Taps are taken only in state 2 with no popup, lock or transition. The hit test runs
            // while painting, so taps register only when the bar is painted.
            if (gameState == 2 && !legendOpen && !tutorialPending && !gameOver && !confirmDialogOpen && !solutionPlaying && !paused && !blockInput && stageTimer == 0)
            {
                int hitY = y;
                // A button that hangs below the screen is tested at the bottom edge so it stays
                // tappable.
                if (y > screenHeight - height)
                {
                    hitY = screenHeight - height;
                }
                if (landscape && gameMode == 1 && index == 4)
                {
                    hitY = screenHeight - height;
                }
                // In mode 1, buttons 1 to 3 ignore taps. Button 4 queues key -7 and any other
                // button queues -6.
                if (isTappedIn(x, hitY, width, height) && (gameMode != 1 || index < 1 || index > 3))
                {
                    pendingAction = index;
                    currentKey = index == 4 ? -7 : -6;
                    mediumVibrationPending = true;
                }
            }
            boolean visible = true;
            if (gameOver || paused || legendOpen)
            {
                visible = false;
            }
            if (gameState == 12 && (confirmDialogOpen || choiceDialogOpen || tutorialPending))
            {
                visible = false;
            }
            if (visible)
            {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                int shiftX = 0;
                int shiftY = 0;
                if (landscape)
                {
                    shiftX = shift;
                }
                else
                {
                    shiftY = shift;
                }
                // Without touch, or outside mode 0, only button 0's softkeys (in portrait only)
                // and button 4 are drawn. A touch screen in mode 0 draws every button.
                if (!touchMode || gameMode != 0)
                {
                    switch (index)
                    {
                        case 0:
                            if (!landscape)
                            {
                                drawBottomBar(graphics, 0, -1);
                            }
                            break;
                        case 4:
                            drawHudButton(graphics, frame, index, x + (width >> 1) + shiftX, y + (height >> 1) + shiftY, 3);
                            break;
                        default:
                            break;
                    }
                }
                else
                {
                    drawHudButton(graphics, frame, index, x + (width >> 1) + shiftX, y + (height >> 1) + shiftY, 3);
                }
            }
            if (landscape)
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
        if (!legendOpen)
        {
            return;
        }
        byte font = fontIndex2;
        int fontHeight = fonts[font].getHeight();
        int lineHeight = fontHeight;
        if (fontHeight < hudIconHeight)
        {
            lineHeight = hudIconHeight;
        }
        int border = padding;
        int boxWidth = screenWidth;
        if (landscape)
        {
            // In landscape the box is the screen height plus half the extra width: 320 by 240
            // gives 280.
            boxWidth = screenHeight + (screenWidth - screenHeight >> 1);
        }
        int gap = lineHeight >> 1;
        // Five rows with half-line gaps between them. With lineHeight 16 and border 4 the box is
        // 24 * 5 - 8 + 8 = 120 pixels high.
        int boxHeight = (lineHeight + gap) * 5 - gap + (border << 1);
        int boxTop = halfScreenHeight - (boxHeight >> 1) + wobbleY;
        int boxLeft = screenWidth - boxWidth >> 1;
        int textX = boxLeft + border + hudIconWidth + wobbleX;
        drawPanel(graphics, boxLeft + wobbleX, boxTop, boxWidth, boxHeight);
        int lineY = boxTop + (border + (lineHeight >> 1));
        String separator = " - ";
        int separatorWidth = fonts[font].stringWidth(separator);
        int descriptionX = textX + separatorWidth;
        int descriptionWidth = boxWidth - border - textX - separatorWidth + wobbleX;
        for (int item = 0; item < 5; item++)
        {
            if (item < 4)
            {
                // Rows 0 to 3 use icon frames and row 4 uses item image 6. Icons end at textX and
                // the separator starts there.
                drawTiledImage(graphics, intTopImage, intTopRects, item, textX, lineY, Graphics.RIGHT | Graphics.VCENTER);
            }
            else if (levelSelectImages[6] != null)
            {
                graphics.drawImage(levelSelectImages[6], textX, lineY, Graphics.RIGHT | Graphics.VCENTER);
            }
            fonts[font].drawString(graphics, separator, textX, lineY, Graphics.LEFT | Graphics.VCENTER);
            GameUtil.drawText(graphics, fonts[font], strings[20][item], descriptionX, lineY - (lineHeight >> 1), descriptionWidth, lineHeight, true, descriptionX, lineY, 6);
            lineY += lineHeight + gap;
        }
        if (isTappedIn(0, 0, screenWidth, screenHeight))
        {
            // The tap is queued as key code 53, the Canvas.KEY_NUM5 code.
            currentKey = 53;
            mediumVibrationPending = true;
        }
        drawBottomBar(graphics, 0, -1);
    }

    /**
     * Draws icons with their stat labels. They are stacked when landscape is set, otherwise
     * placed side by side over a bar.
     */
    private static void drawStats(Graphics g) {
        int slotWidth = labelMaxWidth;
        int slotHeight = topBarHeight;

        int startX = 0;
        int startY = 0;

        if (landscape) {
            startX = labelMaxWidth >> 1;
        } else {
            startY = topBarHeight >> 1;
        }
        if (!landscape) {
            int barCenterY = startY;
            startY -= gridSpacing >> 1;
            drawBar(g, halfScreenWidth, barCenterY, screenWidth, topBarHeight);
        }
        int digitWidth = fonts[fontIndex2].stringWidth("0");
        // Icon and text are separated by a quarter digit width, e.g. 2 pixels for an 8-pixel
        // digit.
        int space = digitWidth >> 2;

        // Mode 1 shows only the items listed in timedStatIndices, and other modes show statCount items
        // in order.
        int iconCount;
        if (gameMode == 1) {
            iconCount = timedStatIndices.length;
        } else {
            iconCount = statCount;
        }

        int margin = digitWidth;

        for (int i = 0; i < iconCount; i++) {
            int actualIndex;
            if (landscape) {
                // The item at iconCount >> 1 (index 2 for both 4 and 5 items) gets middleStatSlotSize
                // instead of statSlotSize.
                slotHeight = i == iconCount >> 1 ? middleStatSlotSize : statSlotSize;
            } else {
                slotWidth = i == iconCount >> 1 ? middleStatSlotSize : statSlotSize;
            }
            if (gameMode == 1) {
                actualIndex = timedStatIndices[i];
            } else {
                actualIndex = i;
            }
            // Positions still advance when hudIconImage is null; nothing is drawn.
            if (hudIconImage != null) {
                String label = formatStat(actualIndex, false);
                int textW = fonts[fontIndex2].stringWidth(label);

                if (landscape) {
                    int block = hudIconHeight + space + fonts[fontIndex2].getHeight();
                    int centerX = startX - shiftRight8(statSlideOffsets[i]);
                    // Shift binds looser than minus, so this is (slotHeight - block) >> 1. That
                    // centres the icon-plus-text block in its slot.
                    int drawY = startY + (slotHeight - block >> 1);
                    int pad = hudIconHeight >> 2;

                    drawPanel(g, centerX - (slotWidth >> 1), drawY - pad, slotWidth, block + (pad << 1));
                    drawTiledImage(g, hudIconImage, hudIconGrid, actualIndex, centerX, drawY, Graphics.TOP | Graphics.HCENTER);
                    int textY = drawY + (hudIconHeight + space);
                    fonts[fontIndex2].drawString(g, label, centerX, textY, Graphics.TOP | Graphics.HCENTER);
                } else {
                    int centerX;
                    if (gameMode != 0) {
                        // Outside mode 0, each item gets an equal slot, with the icon and text
                        // centred in it.
                        int gap = slotWidth - (hudIconWidth + space + textW);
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
                    int drawY = startY - shiftRight8(statSlideOffsets[i]);
                    drawTiledImage(g, hudIconImage, hudIconGrid, actualIndex, centerX, drawY, Graphics.LEFT | Graphics.VCENTER);
                    int textX = centerX + (hudIconWidth + space);
                    int textY = startY - shiftRight8(statSlideOffsets[i]);
                    fonts[fontIndex2].drawString(g, label, textX, textY, Graphics.LEFT | Graphics.VCENTER);
                }
            }
            if (landscape) {
                startY += slotHeight;
            } else if (gameMode != 0) {
                startX += slotWidth;
            } else {
                startX += itemWidths[i] + itemSpacing;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static int drawBar(Graphics g, int x, int y, int w, int h) {
        return drawTiledBar(g, barImage, backColor,
                barTileWidth, barTileHeight, x, y, w, h);
    }

    /**
     * Draws infoLabels[1] from the left edge, [0] centred and [2] ending at the right edge, with
     * a one-digit margin on each side. A growing labelSlideOffset pushes both side labels outward.
     */
    private static void drawLabelRow(Graphics g, int labelFont, int midY) {
        int labelMargin = fonts[labelFont].stringWidth("0");

        // centre
        int cx = halfScreenWidth;
        fonts[labelFont].drawString(g, infoLabels[0], cx, midY, Graphics.HCENTER | Graphics.VCENTER);

        // right
        cx = (screenWidth - labelMargin) + shiftRight8(labelSlideOffset);
        fonts[labelFont].drawString(g, infoLabels[2], cx, midY, Graphics.RIGHT | Graphics.VCENTER);

        int leftLabelX = labelMargin - shiftRight8(labelSlideOffset);
        switch (gameMode) {
        case 0:
            if (levelSelectImages[6] != null) {
                g.drawImage(levelSelectImages[6], leftLabelX, midY, Graphics.LEFT | Graphics.VCENTER);
                leftLabelX += levelSelectImages[6].getWidth();
            }
            fonts[labelFont].drawString(g, infoLabels[1], leftLabelX, midY, Graphics.LEFT | Graphics.VCENTER);
            break;
        case 1:
            // In mode 1, the left label shows only when blinkPhase is 0 or paused is set.
            // Other modes besides 0 draw none.
            if (blinkPhase == 0 || paused) {
                fonts[labelFont].drawString(g, infoLabels[1], leftLabelX, midY, Graphics.LEFT | Graphics.VCENTER);
            } else {
                return;
            }
            break;
        default:
            break;
        }
    }

    private static void drawHelpText(Graphics g, int y) {
        if (helpLines == null) {
            return;
        }
        int h = fonts[fontIndex2].getHeight();
        int gap = fonts[fontIndex2].lineSpacing;

        int x = (screenWidth - helpBoxWidth) >> 1;

        drawPanel(g, x, y, helpBoxWidth, helpBoxHeight);

        // total height of all lines
        int linesHeight = -gap;
        // Starting at -gap gives n lines with n-1 gaps, so 3 lines of height 12 with gap 2 total
        // 40.
        for (int i = 0; i < helpLines.length; i++) {
            linesHeight += h + gap;
        }

        // vertically centre the lines inside the panel
        int textY = y + (helpBoxHeight >> 1) - (linesHeight >> 1) + (h >> 1);
        // Lines are drawn centred on textY, hence the added h >> 1. With y 100, helpBoxHeight 60
        // and 40 pixels of text, the first line centres at 116.
        for (int i = 0; i < helpLines.length; i++) {
            fonts[fontIndex2].drawString(g, helpLines[i], halfScreenWidth, textY, Graphics.HCENTER | Graphics.VCENTER);
            textY += h + gap;
        }
    }

    private static void drawPaths(Graphics g, int x, int y) {
        drawTiles(g, x, y);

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
                int segmentType = getSegmentType(
                        chainCells[i], j, pathLength[i]);
                if (alphaSupported) {
                    shadeRect(g, px, py, tileWidth, cellHeight, colorPalette[i], 128);
                }
                drawPipeSegment(g, i, segmentType, px, py);
            }
        }
    }

    private static void drawTiles(Graphics g, int x, int y) {
        if (tileImages == null) {
            return;
        }
        if (tileImageCount == 0) {
            return;
        }
        int rowY = y;
        // The outer index steps by cellHeight, so cellTileFrames is read as [row][column], with
        // visibleRowCount rows. Each value must index tileImages, and null entries leave the cell
        // empty.
        for (int i = 0; i < visibleRowCount; i++, rowY += cellHeight) {
            int colX = x;
            for (int j = 0; j < visibleColumnCount; j++, colX += tileWidth) {
                int tileValue = cellTileFrames[i][j];
                if (tileImages[tileValue] == null) {
                    continue;
                }
                g.drawImage(tileImages[tileValue], colX, rowY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * bandImages[0] is pinned to the top, [1] to the bottom, and [2] is repeated down the space
     * between them.
     */
    private static void drawFrame(Graphics g) {
        if (bandImages == null) {
            return;
        }
        int y;
        int topPieceHeight = 0;
        int height = screenHeight;
        g.setClip(0, 0, screenWidth, screenHeight);

        // top and bottom pieces
        int i = 0;
        while (i < 2) {
            if (bandImages[i] != null) {
                int pY = i == 0 ? 0 : screenHeight;
                int anchor = i == 0 ? Graphics.TOP | Graphics.HCENTER : Graphics.BOTTOM | Graphics.HCENTER;
                g.drawImage(bandImages[i], halfScreenWidth, pY, anchor);
                if (i == 0) {
                    topPieceHeight += bandImages[i].getHeight();
                }
                height -= bandImages[i].getHeight();
            }
            i++;
        }

        // middle piece repeated over the remaining height
        if (bandImages[i] != null) {
            // topPieceHeight holds the top piece's height, and this clip keeps the repeated piece off both
            // ends.
            g.setClip(0, topPieceHeight, screenWidth, height);
            final int imageHeight = bandImages[i].getHeight();
            for (y = topPieceHeight; y < topPieceHeight + height; y += imageHeight) {
                g.drawImage(bandImages[i], halfScreenWidth, y, Graphics.TOP | Graphics.HCENTER);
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
        int sheetColumns = cropInfo[2];
        int sheetRows = cropInfo[3];

        // The anchor bits follow Graphics: RIGHT (8) and HCENTER (1) shift x, and BOTTOM (32) and
        // VCENTER (2) shift y. From here on the code works from the cell's top-left corner.
        if ((anchor & Graphics.RIGHT) > 0) {
            x -= width;
        }
        if ((anchor & Graphics.HCENTER) > 0) {
            x -= width >> 1;
        }
        if ((anchor & Graphics.BOTTOM) > 0) {
            y -= height;
        }
        if ((anchor & Graphics.VCENTER) > 0) {
            y -= height >> 1;
        }

        // locate the cell of the requested frame in the sheet
        int offsetX = 0;
        int offsetY = 0;
        int count = 0;
        boolean frameFound = false;
        for (int i = 0; i < sheetRows; i++) {
            for (int j = 0; j < sheetColumns; j++) {
                if (count >= index) {
                    frameFound = true;
                    break;
                }
                offsetX += width;
                count++;
            }
            if (frameFound) {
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
            g.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(prevClipX, prevClipY, prevClipWidth, prevClipHeight);
    }

    private static void drawNavImage(Graphics g) {
        if (paused || footerImage == null) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);

        int navX = halfScreenWidth + wobbleX;
        int navY;
        // The image is centred on the bottom bar's midline. Without a bar height, its bottom edge
        // sits on the screen's bottom edge.
        if (softKeyHeight > 0) {
            navY = screenHeight - (softKeyHeight >> 1);
        } else {
            navY = screenHeight - (footerImage.getHeight() >> 1);
        }
        navY += shiftRight8(footerOffsetY) + wobbleY;
        g.drawImage(footerImage, navX, navY, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Leaves the clip set to the box.
     */
    private static void drawBox(Graphics g, int x, int y, int w, int h, int color) {
        g.setClip(x, y, w, h);
        g.setColor(color);
        g.fillRect(x, y, w, h);
        if (splashLogoImage != null) {
            g.drawImage(splashLogoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        drawBanner(g, halfScreenWidth, halfScreenHeight, 3);
    }

    private static void drawBanner(Graphics g, int ax, int ay, int anchor) {
        if (titleBannerImage == null) {
            return;
        }
        g.drawImage(titleBannerImage, ax, ay - shiftRight8(bannerSlideOffset), anchor);
    }

    // Panel built from corner, edge and fill pieces of the panel sheet
    static void drawPanel(Graphics g, int x, int y, int w, int h) {
        // Without the panel sheet, the panel is drawn as white at alpha 192 over the same
        // rectangle.
        if (panelSheetImage == null) {
            shadeRect(g, x, y, w, h, 0xffffff, 192);
            return;
        }
        int prevClipX = g.getClipX();
        int prevClipY = g.getClipY();
        int prevClipWidth = g.getClipWidth();
        int prevClipHeight = g.getClipHeight();

        // Sprite ids as placed below: 29, 31, 34 and 36 are the corners, 30 and 35 the top and
        // bottom edges, and 32 and 33 the left and right edges.
        int innerX = 0;
        int innerY = 0;

        // corners
        if (setClipIfVisible(g, x, y, w >> 1, h >> 1, prevClipX, prevClipY,
                prevClipWidth, prevClipHeight)) {
            // Each corner is clipped to its own quadrant, so corners never overlap on a small
            // panel. Odd sizes split as w >> 1 plus the rest, e.g. 15 gives 7 and 8.
            drawPanelPiece(g, 29, x, y);
        }
        if (setClipIfVisible(g, x + (w >> 1), y, w - (w >> 1), h >> 1, prevClipX, prevClipY,
                prevClipWidth, prevClipHeight)) {
            drawPanelPiece(g, 31, x + w - spriteWidths[31], y);
        }
        if (setClipIfVisible(g, x, y + (h >> 1), w >> 1, h - (h >> 1), prevClipX, prevClipY,
                prevClipWidth, prevClipHeight)) {
            drawPanelPiece(g, 34, x, (y + h) - spriteHeights[34]);
        }
        if (setClipIfVisible(g, x + (w >> 1), y + (h >> 1), w - (w >> 1), h - (h >> 1), prevClipX, prevClipY,
                prevClipWidth, prevClipHeight)) {
            drawPanelPiece(g, 36, (x + w) - spriteWidths[36], (y + h) - spriteHeights[36]);
        }

        // top and bottom edges
        int innerWidth = w - spriteWidths[29] - spriteWidths[31];
        // Edges are tiled from the end of the left corner every spriteWidths[30] pixels, and the
        // clip cuts off the last tile. Edges and fill are skipped when the corners already cover
        // the width.
        if (innerWidth > 0) {
            innerX = x + spriteWidths[29];
            if (setClipIfVisible(g, innerX, y, innerWidth, h >> 1, prevClipX, prevClipY,
                    prevClipWidth, prevClipHeight)) {
                int edgeX;
                for (edgeX = innerX; edgeX < innerX + innerWidth; edgeX += spriteWidths[30]) {
                    drawPanelPiece(g, 30, edgeX, y);
                }
                drawPanelPiece(g, 30, edgeX, y);
            }
            if (setClipIfVisible(g, innerX, y + (h >> 1), innerWidth, h - (h >> 1), prevClipX, prevClipY,
                    prevClipWidth, prevClipHeight)) {
                int edgeX;
                for (edgeX = innerX; edgeX < innerX + innerWidth; edgeX += spriteWidths[30]) {
                    drawPanelPiece(g, 35, edgeX, (y + h) - spriteHeights[36]);
                }
                drawPanelPiece(g, 35, edgeX, (y + h) - spriteHeights[36]);
            }
        }

        // left and right edges
        int innerHeight = h - spriteHeights[29] - spriteHeights[35];
        // The vertical edges repeat every spriteHeights[32] pixels between the top and bottom
        // corners.
        if (innerHeight > 0) {
            innerY = y + spriteHeights[29];
            if (setClipIfVisible(g, x, innerY, w >> 1, innerHeight, prevClipX, prevClipY,
                    prevClipWidth, prevClipHeight)) {
                int edgeY;
                for (edgeY = innerY; edgeY < innerY + innerHeight; edgeY += spriteHeights[32]) {
                    drawPanelPiece(g, 32, x, edgeY);
                }
                drawPanelPiece(g, 32, x, edgeY);
            }
            if (setClipIfVisible(g, x + (w >> 1), innerY, w - (w >> 1), innerHeight, prevClipX, prevClipY,
                    prevClipWidth, prevClipHeight)) {
                int edgeY;
                for (edgeY = innerY; edgeY < innerY + innerHeight; edgeY += spriteHeights[32]) {
                    drawPanelPiece(g, 33, (x + w) - spriteWidths[34], edgeY);
                }
                drawPanelPiece(g, 33, (x + w) - spriteWidths[34], edgeY);
            }
        }

        // inner fill
        if (innerWidth > 0 && innerHeight > 0 && setClipIfVisible(
                g, innerX, innerY, innerWidth, innerHeight,
                prevClipX, prevClipY, prevClipWidth, prevClipHeight)) {
            g.setColor(backColor);
            g.fillRect(innerX, innerY, innerWidth, innerHeight);
        }

        g.setClip(prevClipX, prevClipY, prevClipWidth, prevClipHeight);
    }

    /**
     * Draws sprite number spriteId from panelSheetImage. spriteWidths and spriteHeights give its width
     * and height, and spriteSheetX/Y give its place in the sheet. Sprite 0 draws nothing.
     */
    private static void drawPanelPiece(Graphics g, int spriteId, int x, int y) {
        if (spriteId == 0) {
            return;
        }
        if (panelSheetImage == null) {
            return;
        }
        int prevClipX = g.getClipX();
        int prevClipY = g.getClipY();
        int prevClipWidth = g.getClipWidth();
        int prevClipHeight = g.getClipHeight();

        int drawX = x + cornerDrawX[spriteId];
        int drawY = y - cornerDrawY[spriteId];
        int w = spriteWidths[spriteId];
        int h = spriteHeights[spriteId];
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
            g.drawImage(panelSheetImage, drawX - spriteSheetX[spriteId],
                    drawY - spriteSheetY[spriteId], Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(prevClipX, prevClipY, prevClipWidth, prevClipHeight);
    }

    /**
     * introFrames is read and reset here. Below 0 nothing is drawn, above 5 the items show,
     * and above 20 it returns to 0.
     */
    private static void drawIntroText(Graphics g) {
        if (introFrames < 0) {
            return;
        }
        int h = fonts[introFontIndex].getHeight();
        int gap = h >> 1;
        int count = textLines.length;
        // totalH is gap plus n*(h+gap); for h 16 and 3 items, that is 8 + 72 = 80.
        int totalH = gap;

        int boxW = 0;
        for (int i = 0; i < count; i++) {
            totalH += h + gap;

            int width = fonts[introFontIndex].stringWidth(textLines[i]);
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
        if (introFrames > 5) {
            for (int i = 0; i < count; i++) {
                fonts[introFontIndex].drawString(g, textLines[i], screenWidth >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
                y += gap + h;
            }
        }
        if (introFrames > 20) {
            introFrames = 0;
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
            // the right cap is drawn 20 left of its slot to show 20-29.
            int capWidth = m0FrameWidth;
            int capHeight = fixedLineHeight;

            // left end
            setClipIfVisible(
                g, left, top,
                capWidth, capHeight,
                prevClipX, prevClipY, prevClipWidth, prevClipHeight
            );
            g.drawImage(frameImages[i], left, top, Graphics.TOP | Graphics.LEFT);
            left += m0FrameWidth;

            // right end
            setClipIfVisible(
                g, right - m0FrameWidth, top,
                capWidth, capHeight,
                prevClipX, prevClipY, prevClipWidth, prevClipHeight
            );
            g.drawImage(
                frameImages[i],
                (right - m0FrameWidth) - (m0FrameWidth << 1),
                top, Graphics.TOP | Graphics.LEFT
            );
            right -= m0FrameWidth;

            // middle
            for (int x = left; x < right; x += capWidth) {
                // The last middle tile is clipped to right - x so it does not cover the right cap.
                setClipIfVisible(g, x, top, right - x < capWidth ? right - x : capWidth, capHeight,
                    prevClipX, prevClipY, prevClipWidth, prevClipHeight
                );
                g.drawImage(frameImages[i], x - capWidth, top, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            int color;
            int borderColor;
            if (selected) {
                color = selectedButtonColor;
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
        shadeRect(g, 0, 0, screenWidth, screenHeight, 0, 128);

        // dy is a quarter of the height left after the button and both gaps. It is the top margin,
        // and doubled, the space between the sections.
        int dy = (screenHeight - fixedLineHeight
                - sectionGaps[0] - sectionGaps[1]) >> 2;
        int y = dy + (fixedLineHeight >> 1);

        String text = countPointsLeft() + "";
        int w = fonts[fontIndex2].stringWidth(text) + (padding << 1);
        // The count button is at least half the screen wide.
        if (w < halfScreenWidth) {
            w = halfScreenWidth;
        }
        int h = fonts[fontIndex2].getHeight();
        drawButton(g, halfScreenWidth, y, w, h, false);
        fonts[fontIndex2].drawString(g, text, halfScreenWidth, y, Graphics.HCENTER | Graphics.VCENTER);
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
                fonts[fontIndex2].drawString(g, listSections[d][i], halfScreenWidth, y, Graphics.HCENTER | Graphics.VCENTER);
                y += h;
            }
        }
        // left half acts as the left soft key, right half as the right soft key
        if (isTappedIn(0, 0, halfScreenWidth, screenHeight)) {
            currentKey = -6;
            mediumVibrationPending = true;
        }
        if (isTappedIn(halfScreenWidth, 0, halfScreenWidth, screenHeight)) {
            currentKey = -7;
            mediumVibrationPending = true;
        }
        drawBottomBar(g, 0, 1);
    }

    /**
     * Draws levelSelectImages[6], if present, half a digit before the value, with both centred as one
     * group on the bottom bar's midline.
     */
    private static void drawPackStars(Graphics g) {
        int cy = screenHeight - (softKeyHeight >> 1);
        String text = "" + packStarTotals[classicPackIndex];
        int groupWidth = fonts[fontIndex2].stringWidth(text);
        int h = fonts[fontIndex2].getHeight();
        int iconW = 0;
        int iconH = 0;

        if (levelSelectImages != null && levelSelectImages[6] != null) {
            iconW = levelSelectImages[6].getWidth() + (fonts[fontIndex2].stringWidth("0") >> 1);
            iconH = levelSelectImages[6].getHeight();
            groupWidth += iconW;
        }

        int cx = halfScreenWidth - (groupWidth >> 1);
        if (levelSelectImages != null && levelSelectImages[6] != null) {
            g.drawImage(levelSelectImages[6], cx, cy - (iconH >> 1), Graphics.TOP | Graphics.LEFT);
            cx += iconW;
        }
        fonts[fontIndex2].drawString(g, text, cx, cy - (h >> 1), Graphics.TOP | Graphics.LEFT);
    }


    // Draw the result panel
    private static void drawResultPanel(Graphics g) {
        // The panel is drawn only after the level has ended and the stageTimer delay set in
        // endLevel has run out.
        if (!gameOver) {
            return;
        }
        if (stageTimer > 0) {
            return;
        }
        shadeRect(g, 0, 0, screenWidth, screenHeight, 0, 128);

        byte fontSel = fontIndex2;
        int h = fonts[fontSel].getHeight();
        int digitMargin = fonts[fontSel].stringWidth("0");
        int rowH = h > hudIconHeight ? h : hudIconHeight;
        int rowGap = rowH >> 1;
        int padX = padding;
        if (landscape) {
            padX <<= 1;
        }
        int gapH = rowH;

        int panelAreaWidth;
        if (landscape) {
            panelAreaWidth = screenHeight + ((screenWidth - screenHeight) >> 1);
        } else {
            panelAreaWidth = screenWidth;
        }
        int resultPanelWidth = panelAreaWidth - (digitMargin << 1);
        int x = (screenWidth - resultPanelWidth) >> 1;
        int count = summaryRows.length;

        int sepH = padding;
        // Starting at -rowGap gives count+1 rows with only count gaps between them. For example,
        // count 3, rowH 20 and rowGap 10 give -10 + 4*30 = 110 before the separators and gap.
        int totalH = -rowGap;
        for (int __i = 0; __i < count + 1; __i++) {
            totalH += rowH + rowGap;
        }
        totalH += sepH << 1;
        totalH += gapH;

        if (starImages != null) {
            middleStarDrop = starHeight >> 3;
            totalH += starHeight + middleStarDrop + rowGap;
        }
        // Shrink the line spacing until the panel fits above the bottom bar
        while (totalH + (wobbleRadius << 1) > screenHeight - softKeyHeight) {
            int shrinkStep = rowGap >> 2;
            rowGap -= shrinkStep;

            totalH = -rowGap;
            for (int __i = 0; __i < count + 1; __i++) {
                totalH += rowH + rowGap;
            }
            totalH += sepH << 1;
            totalH += gapH;
            if (starImages != null) {
                totalH += starHeight + middleStarDrop;
                totalH += rowGap;
            }
            if (shrinkStep <= 0) {
                break;
            }
        }

        int y = (screenHeight - totalH - softKeyHeight) >> 1;
        y += wobbleY;
        // The panel is clamped to the top edge when shrinking could not make it fit.
        if (y < 0) {
            y = 0;
        }

        drawPanel(g, x, y, resultPanelWidth, totalH);

        y += sepH;
        y += rowH >> 1;

        String title;
        if (levelWon) {
            title = strings[7][0];
        } else {
            title = strings[7][1];
        }
        // In mode 1 the title switches to strings[7][2] when previousBest is below the level reached.
        if (gameMode == 1) {
            if (previousBest < timedLevelsSolved) {
                title = strings[7][2];
            }
        }
        fonts[fontSel].drawString(g, title, halfScreenWidth, y, Graphics.HCENTER | Graphics.VCENTER);

        y += rowH >> 1;
        y += rowGap;

        y += drawStars(g, y, rowGap);

        y += rowH >> 1;

        if (gameMode == 1) {
            String strTime = strings[14][2] + " " + formatTime(timeLimitMs) + " " + strings[14][3];
            fonts[fontSel].drawString(g, strTime, halfScreenWidth, y, Graphics.HCENTER | Graphics.VCENTER);
            y += rowH + rowGap;
            String strLevel = strings[14][0] + " " + strings[14][1] + " " + timedLevelsSolved;
            fonts[fontSel].drawString(g, strLevel, halfScreenWidth, y, Graphics.HCENTER | Graphics.VCENTER);
            y += rowH + rowGap;
            y += rowH + rowGap;
            // Mode 1 adds time and level lines plus a blank row, then shows only the first two
            // option rows.
            count = 2;
        }

        // Draw option rows
        for (int i = 0; i < count; i++) {
            fonts[fontSel].drawString(g, summaryRows[i][0], x + padX, y, Graphics.LEFT | Graphics.VCENTER);

            int valueX = (x + resultPanelWidth - padX) - summaryValueWidth;
            // Outside mode 1 the last row shows image 6 instead of the tiled value, and gapH
            // separates it from the rows above.
            if (i == count - 1 && gameMode != 1) {
                if (levelSelectImages[6] != null) {
                    g.drawImage(levelSelectImages[6], valueX - digitMargin, y, Graphics.RIGHT | Graphics.VCENTER);
                }
            } else {
                drawTiledImage(g, intTopImage, intTopRects, summaryIconFrames[i], valueX - digitMargin, y, Graphics.RIGHT | Graphics.VCENTER);
            }
            fonts[fontSel].drawString(g, summaryRows[i][1], valueX, y, Graphics.LEFT | Graphics.VCENTER);

            y += rowH + rowGap;
            if (gameMode != 1 && i == count - 2) {
                y += gapH;
            }
        }
        // A tap anywhere on the screen leaves the panel.
        if (isTappedIn(0, 0, screenWidth, screenHeight)) {
            currentKey = 53;
            shortVibrationPending = true;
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
        int dragX = 0;
        if (isTouchedIn(0, gridY, screenWidth, gridTotalH)) {
            // The finger offset is used only when no slide animation is running. It is zeroed at
            // the first and last page, so dragging past the ends does nothing.
            dragX = pageSlideOffset <= 0 ? pressX - touchX : 0;
            if (dragX > 0 && pageIndex >= pageCounts[classicPackIndex] - 1) {
                dragX = 0;
            }
            if (dragX < 0 && pageIndex <= 0) {
                dragX = 0;
            }
        }

        // A drag longer than a quarter of a page commits the page change. The rest of the slide
        // continues as an animation: with pageSlideWidth 240 and a drag of 80, pageSlideOffset
        // becomes 160.
        if (GameUtil.abs(dragX) > pageSlideWidth >> 2) {
            pageSlideOffset = pageSlideWidth - GameUtil.abs(dragX);
            if (dragX > 0) {
                pageSlideDirection = -1;
                pageIndex++;
            } else {
                pageSlideDirection = 1;
                pageIndex--;
            }
            dragX = 0;
            touchActive = false;
        }
        int deadZone = screenWidth >> 5;
        int slideOffset;
        int direction;
        // Drags within screenWidth/32 of the start count as no drag, so a tap does not jitter the
        // page; the running animation offset is drawn instead.
        if (dragX <= deadZone && dragX >= -deadZone) {
            slideOffset = pageSlideOffset;
            direction = pageSlideDirection;
        } else {
            slideOffset = GameUtil.abs(dragX);
            if (dragX > 0) {
                direction = 1;
            } else {
                direction = -1;
            }
        }
        // During a slide two pages are drawn, one pageSlideWidth apart, so the neighbour slides
        // in as the current page slides out.
        if (slideOffset > 0) {
            if (direction <= 0) {
                drawLevelTiles(g, pageIndex, slideOffset);
                drawLevelTiles(g, pageIndex - 1, slideOffset - pageSlideWidth);
            } else {
                drawLevelTiles(g, pageIndex, -slideOffset);
                drawLevelTiles(g, pageIndex + 1, -slideOffset + pageSlideWidth);
            }
        } else {
            drawLevelTiles(g, pageIndex, 0);
        }
    }

    // Draw level tiles for a page
    private static void drawLevelTiles(Graphics g, int page, int dx) {
        int levelsPerPage = getLevelsPerPage();
        // levelID starts at the first level of this page and goes up by one per tile drawn.
        int levelID = pageStartLevel(page);

        // count is the number of levels left from this page on. The loop stops at it, so the last
        // page can be partly filled.
        int count = packLevelCounts[classicPackIndex];
        for (int m = 0; m < page; m++) {
            count -= levelsPerPage;
        }
        for (int m = 0; m < levelsPerPage && m < count; m++) {
            int tileCenterX = cellXs[pageIndex][m] + gridX;
            int tileCenterY = cellYs[pageIndex][m] + gridY;
            int frameLeft = tileCenterX + dx;
            frameLeft -= frameWidth >> 1;
            int frameTop = tileCenterY;

            frameTop -= frameHeight >> 1;

            // The highlight frame is shown only on the current page and only when gridFocus is
            // nonzero.
            boolean highlighted = (m == selectedSlot && page == pageIndex);
            if (gridFocus == 0) {
                highlighted = false;
            }

            // A level is locked once its index reaches this group's unlockedLevels entry; allLevelsOpen
            // turns locking off.
            boolean locked = levelID >= unlockedLevels[classicPackIndex] && !allLevelsOpen;

            // Level frame
            if (levelSelectImages != null) {
                int starsEarned = highlighted ? 5 : 0;
                if (!highlighted && locked && levelSelectImages[1] != null) {
                    starsEarned = 1;
                }

                // selectedTileAnimImage is a horizontal strip. Frame selectedTileFrame is shown by clipping to one
                // frame and shifting left by selectedTileFrame-1 widths, for example selectedTileFrame 3 gives stripOffset
                // = 2*frameWidth.
                if (highlighted && selectedTileFrame > 0 && selectedTileAnimImage != null) {
                    int stripOffset = 0;
                    for (int i = 0; i < selectedTileFrame - 1; i++) {
                        stripOffset += frameWidth;
                    }
                    g.setClip(frameLeft, frameTop, frameWidth, frameHeight);
                    g.drawImage(selectedTileAnimImage, frameLeft - stripOffset, frameTop, Graphics.TOP | Graphics.LEFT);
                    // The full-screen clip is restored so later tiles are not cut to this frame.
                    g.setClip(0, 0, screenWidth, screenHeight);
                } else {
                    if (levelSelectImages[starsEarned] != null) {
                        g.drawImage(levelSelectImages[starsEarned], frameLeft, frameTop, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            // Level number
            int lineH = getLineHeight();
            int headerH2 = lineH + tileStarHeight;

            // Minus binds tighter than shift, so this is a quarter of the height left after the
            // number and header, not levelCellHeight minus a quarter.
            int extraH = levelCellHeight - headerH2 >> 2;
            int centerX = frameLeft + (frameWidth >> 1);

            int y2 = frameTop;

            y2 += extraH + (extraH >> 1) + (lineH >> 1);
            // Level numbers are shown one-based.
            String strLevelID = (levelID + 1) + "";

            drawDigits(g, strLevelID, centerX, y2, Graphics.HCENTER | Graphics.VCENTER);
            y2 += lineH >> 1;
            y2 += extraH >> 1;
            y2 += tileStarHeight >> 1;
            if (locked) {
                // Lock icon
                if (lockImage != null) {
                    g.drawImage(lockImage, centerX, y2, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.setColor(0x000000);
                    g.fillRect(centerX - 5, y2 - 5, 10, 10);
                }
            }

            if (levelPlayed[classicPackIndex][levelID]) {
                int x = centerX + tileStarWidth;

                if (levelSelectImages != null && levelSelectImages[6] != null && levelSelectImages[7] != null) {
                    // Three marks are drawn from right to left. The first starsEarned (counted from the
                    // left) use image 6 and the rest image 7.
                    int cnt = starCount;
                    int starsEarned = countStars(classicPackIndex, levelID, false);
                    for (int starSlot = cnt - 1; starSlot >= 0; starSlot--) {
                        int starImage;
                        if (starSlot < starsEarned) {
                            starImage = 6;
                        } else {
                            starImage = 7;
                        }
                        g.drawImage(levelSelectImages[starImage], x, y2, Graphics.HCENTER | Graphics.VCENTER);

                        x -= tileStarWidth;
                    }
                }
            }
            // The hit box is centred on the tile and grown by cellPadX/cellPadY; as above, the
            // sums are formed before the halving shift. Taps only count while the page is at rest
            // (dx == 0), so a slide never selects a level.
            if (dx == 0 && isTappedIn(centerX - (levelCellWidth + cellPadX >> 1), y2 - (levelCellHeight + cellPadY >> 1), levelCellWidth + cellPadX, levelCellHeight + cellPadY)) {
                gridFocus = 1;
                selectedSlot = m;
                currentKey = 53;
                shortVibrationPending = true;
            }
            levelID++;
        }
    }

    private static void drawPageDots(Graphics g) {
        if (!layoutDone) {
            return;
        }
        if (levelSelectImages != null && levelSelectImages[8] != null && levelSelectImages[9] != null) {
            int pages = pageCounts[classicPackIndex];
            int x = 0;
            for (int i = 0; i < pages; i++) {
                x += pageDotWidth;
            }

            // Half of the total dot width is subtracted so the row is centred. For example, 4
            // pages at pageDotWidth 10 put the first dot centre at halfScreenWidth - 15.
            x = halfScreenWidth - (x >> 1);

            x += pageDotWidth >> 1;

            // The modulo keeps the active dot in range even if pageIndex runs past the page count.
            int active = pageIndex % pageCounts[classicPackIndex];
            for (int page = 0; page < pages; page++) {
                int img = 8;
                if (page == active) {
                    img = 9;
                }
                g.drawImage(levelSelectImages[img], x, pageDotY, Graphics.HCENTER | Graphics.VCENTER);
                x += pageDotWidth;
            }
        }
    }

    private static void drawTitleBar(Graphics g) {

        int boardSize = classicPackIndex + baseLevelSize;
        String s = strings[12][classicPackIndex] + " " + boardSize + "x" + boardSize;

        int titleWidth = fonts[fontIndex2].stringWidth(s) + (padding << 1);
        // The title button is clamped to the screen width for long names.
        if (titleWidth > screenWidth) {
            titleWidth = screenWidth;
        }

        int y = titleBarY + (titleBarHeight >> 1);

        drawButton(g, halfScreenWidth, y, titleWidth, titleBarHeight, gridFocus == 0);

        int left = (screenWidth - titleWidth) >> 1;
        // Arrows appear only when there is a previous or next group to move to.
        if (classicPackIndex > 0) {
            drawDefaultArrow(g, 2, left, y, gridFocus == 0);
        }
        if (classicPackIndex < packCount - 1) {
            drawDefaultArrow(g, 3, left + titleWidth, y, gridFocus == 0);
        }
        // Tapping the left half of the header selects -3 and tapping the right half selects -4.
        if (isTappedIn(0, 0, halfScreenWidth, titleBarY + titleBarHeight)) {
            gridFocus = 0;
            currentKey = -3;
            shortVibrationPending = true;
        }
        if (isTappedIn(halfScreenWidth, 0, halfScreenWidth, titleBarY + titleBarHeight)) {
            gridFocus = 0;
            currentKey = -4;
            shortVibrationPending = true;
        }

        if (layoutMode == 0) {
            y += 1;
        }
        fonts[fontIndex2].drawString(g, s, halfScreenWidth, y, Graphics.HCENTER | Graphics.VCENTER);

    }

    // Draw level select screen
    private static void drawLevelSelect(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        drawBackground(g);
        drawTitleBar(g);
        drawCarousel(g);
        drawPageDots(g);
        drawPackStars(g);
        drawBottomBar(g, 0, 2);
    }

    // Draw one frame of a vertical sprite strip
    private static void drawHudButton(Graphics g, int stripIndex, int buttonIndex, int x, int y, int anchor) {
        if (hudButtonImages == null) {
            return;
        }
        // A missing strip 1 falls back to strip 0.
        if (hudButtonImages[stripIndex] == null && stripIndex == 1) {
            stripIndex = 0;
        }
        if (hudButtonImages[stripIndex] == null) {
            return;
        }

        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        int stripFrameWidth = hudButtonWidths[stripIndex];
        int stripFrameHeight = hudButtonFrameHeights[stripIndex];

        // In the landscape layout in mode 1, the icon is pinned to the bottom edge whatever y was
        // passed.
        if (landscape && gameMode == 1) {
            y = screenHeight - (stripFrameHeight >> 1);
        }
        int stripOffsetY = 0;

        for (int counter = 0; counter < buttonIndex; counter++) {
            stripOffsetY += stripFrameHeight;
        }

        // Anchors are applied by hand because the strip is drawn TOP|LEFT, shifted up by buttonIndex frame
        // heights and clipped to a single frame.
        if ((anchor & Graphics.BOTTOM) > 0) {
            y -= stripFrameHeight;
        }
        if ((anchor & Graphics.VCENTER) > 0) {
            y -= stripFrameHeight >> 1;
        }
        if ((anchor & Graphics.RIGHT) > 0) {
            x -= stripFrameWidth;
        }
        if ((anchor & Graphics.HCENTER) > 0) {
            x -= stripFrameWidth >> 1;
        }
        if (setClipIfVisible(g, x, y, stripFrameWidth, stripFrameHeight, cx, cy, cw, ch)) {
            g.drawImage(hudButtonImages[stripIndex], x, y - stripOffsetY, Graphics.TOP | Graphics.LEFT);
        }

        // The caller's clip is restored.
        g.setClip(cx, cy, cw, ch);
    }

    // Draw one frame of the soft-key button strip
    private static void drawSoftKeyImage(Graphics g, int keyFrame, int x, int y, boolean press) {
        if (softKeyImage == null) {
            return;
        }
        // Without a pressed-state image the normal one is used.
        if (press && softKeyPressedImage == null) {
            press = false;
        }

        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        int stripOffsetY = 0;
        for (int counter = 0; counter < keyFrame; counter++) {
            stripOffsetY += softKeyHeight;
        }
        if (setClipIfVisible(g, x, y, softKeyWidth, softKeyHeight, cx, cy, cw, ch)) {
            g.drawImage(press ? softKeyPressedImage : softKeyImage, x, y - stripOffsetY, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(cx, cy, cw, ch);
    }

    // Draw the left and right soft-key buttons
    static void drawBottomBar(Graphics g, int leftId, int rightId) {

        if (softKeysHidden) {
            return;
        }
        if (slideY != 0) {
            // The offset eases toward zero each frame and is snapped to zero inside plus or minus
            // epsilon, so the easing ends instead of creeping.
            slideY -= shiftSigned(slideY, 2);
            if (slideY < epsilon && slideY > -epsilon) {
                slideY = 0;
            }
        }
        if (slideX != 0) {
            slideX -= shiftSigned(slideX, 2);
            if (slideX < epsilon && slideX > -epsilon) {
                slideX = 0;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        int y = (screenHeight - softKeyHeight);

        // While play is running in the non-landscape layout, the bar follows buttonBarY plus the barSlideY
        // and column offsets instead of sitting at the bottom.
        if (inPlay && !gameOver && !landscape) {
            int colShift = shiftRight8(buttonSlideOffsets[0] - buttonPeekOffsets[0]);
            y = buttonBarY + shiftRight8(barSlideY) + colShift;
        }

        // Left button
        boolean leftPressed = false;
        if (leftId >= 0) {
            if (softKeyPressTimers[0] > 0 && softKeyPressedImage != null) {
                leftPressed = true;
            }

            if (softKeyImage != null) {
                // slideX and slideY go through shiftRight8 before being used as pixel offsets.
                // The left button moves left by slideX and the right one moves right by it.
                drawSoftKeyImage(g, leftId, -shiftRight8(slideX), y + shiftRight8(slideY), leftPressed);
            } else {
                int leftKeyWidth = fonts[fontIndex2].stringWidth(strings[9][leftId]) + 10;
                int leftKeyHeight = fonts[fontIndex2].getHeight() + 10;
                shadeRect(g, 0, (screenHeight - leftKeyHeight), leftKeyWidth, leftKeyHeight, 0xffffff, 192);
                g.setColor(0x0000ff);
                g.drawRect(0, (screenHeight - leftKeyHeight), leftKeyWidth - 1, leftKeyHeight - 1);
                fonts[fontIndex2].drawString(g, strings[9][leftId], 5, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
            }
            // The hit area reaches barPadX and softKeyPadY beyond the button image to make it easier
            // to tap.
            if (isTappedIn(0, y - softKeyPadY, softKeyWidth + barPadX, softKeyHeight + softKeyPadY)) {
                currentKey = -6;
                shortVibrationPending = true;
                clearFlags();
            }
        }

        // Right button
        boolean rightPressed = false;
        if (rightId >= 0) {
            if (softKeyPressTimers[1] > 0 && softKeyPressedImage != null) {
                rightPressed = true;
            }
            if (softKeyImage != null) {
                drawSoftKeyImage(g, rightId, screenWidth - softKeyWidth + shiftRight8(slideX), y + shiftRight8(slideY), rightPressed);
            } else {
                int rightKeyWidth = fonts[fontIndex2].stringWidth(strings[9][rightId]) + 10;
                int rightKeyHeight = fonts[fontIndex2].getHeight() + 10;
                shadeRect(g, (screenWidth - rightKeyWidth), (screenHeight - rightKeyHeight), rightKeyWidth, rightKeyHeight, 0xffffff, 192);
                g.setColor(0x0000ff);
                g.drawRect((screenWidth - rightKeyWidth), (screenHeight - rightKeyHeight), rightKeyWidth - 1, rightKeyHeight - 1);
                fonts[fontIndex2].drawString(g, strings[9][rightId], (screenWidth - 5), screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
            }
            if (isTappedIn(screenWidth - (softKeyWidth + barPadX), y - softKeyPadY, softKeyWidth + barPadX, softKeyHeight + softKeyPadY)) {
                currentKey = -7;
                shortVibrationPending = true;
                clearFlags();
            }
        }

    }

    // Draw a tile of the given type, from its image or as line segments
    private static void drawPipeSegment(Graphics g, int colorId, int segmentType, int x, int y) {
        // The colour is indexed by the raw colorId, but the frame tables use colorId - 1, so ids start
        // at 1.
        int color = colorPalette[colorId];
        colorId--;
        if (flowTileFrames != null) {
            if (flowTileFrames[colorId] != null) {
                if (flowTileFrames[colorId][segmentType] != null) {
                    g.drawImage(flowTileFrames[colorId][segmentType], x, y, Graphics.TOP | Graphics.LEFT);
                    return;
                }
            }
        }
        g.setColor(color);
        int lineW = tileWidth >> 2;
        // The segment types are arms from the cell centre: 0 right, 1 down, 2 left, 3 up, 4 full
        // horizontal, 5 full vertical, 6 left+up, 7 right+up, 8 right+down, 9 left+down.
        switch (segmentType) {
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
        // Single-arm end pieces (types 0 to 3) get a disc of radius 1.5 line widths. For example,
        // tileWidth 16 gives lineW 4 and radius 6.
        if (segmentType >= 0) {
            if (segmentType <= 3) {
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
    private static void drawFooter(Graphics g, String footerText) {
        byte fontSel = fontIndex;
        int h = fonts[fontSel].getHeight() + 6;
        int y = screenHeight - h - 1;
        // footerBottom records the bottom edge of the footer panel.
        footerBottom = y + h;
        if (alphaSupported) {
            shadeRect(g, 0, y, screenWidth, h, 0xffffff, 160);
        } else {
            g.setColor(0xffffff);
            g.fillRect(0, y, screenWidth, h);
        }
        fonts[fontSel].drawString(g, footerText, halfScreenWidth, y + fonts[fontSel].getHeight() + 3, Graphics.HCENTER | Graphics.BOTTOM);
    }

    private final void endLevel(boolean won) {
        // This runs only while a level is active and before the result is shown, so it cannot
        // record a level twice.
        if (gameOver) {
            return;
        }
        if (!inPlay) {
            return;
        }
        levelWon = won;
        if (!solutionPlaying) {
            switch (gameMode) {
                case 0: {
                    if (levelWon) {
                        // On success the unlock count is only ever raised, never lowered.
                        if (unlockedLevels[classicPackIndex] < levelInPack + 2) {
                            unlockedLevels[classicPackIndex] = levelInPack + 2;
                        }
                    }
                    saveLevelRecords();
                    break;
                }
                case 1: {
                    // Mode 1 keeps the best level reached for this slot.
                    if (timedBests[timedLengthIndex] < timedLevelsSolved) {
                        timedBests[timedLengthIndex] = timedLevelsSolved;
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

    private static void shadeRect(Graphics g, int x, int y, int w, int h, int colorRGB, int alpha) {
        if (alphaSupported) {
            BaseCanvas.fillTranslucentRect(g, x, y, w, h, colorRGB, alpha);
            return;
        }
        GameUtil.fillAlphaRect(g, x, y, w, h, colorRGB, alpha);
    }

    private static void findRoute(int ownType, int startCellX, int startCellY, int endCellX, int endCellY) {
        distGrid = new int[boardRows][gridColumns];
        costs = new int[boardRows][gridColumns];
        // The flat arrays hold one entry per grid cell.
        int gridCellCount = gridColumns * boardRows;
        queueX = new int[gridCellCount];
        queueY = new int[gridCellCount];
        foundPath = new int[gridCellCount][2];
        for (int costRow = 0; costRow < boardRows; costRow++) {
            for (int costColumn = 0; costColumn < gridColumns; costColumn++) {
                // Cells held by another tile type get cost 0; empty cells and cells of ownType get
                // cost 10.
                if (tileTypes[costRow][costColumn] > 0 && tileTypes[costRow][costColumn] != ownType) {
                    costs[costRow][costColumn] = 0;
                } else {
                    costs[costRow][costColumn] = 10;
                }
            }
        }
        findPath(startCellX, startCellY, endCellX, endCellY);
    }

    private static void rotateAngle(int delta, int radius) {
        wobbleAngle += delta;
        // The wobbleAngle is wrapped into 0 to 359 because it indexes sinTable directly.
        while (wobbleAngle >= 360) {
            wobbleAngle -= 360;
        }
        while (wobbleAngle < 0) {
            wobbleAngle += 360;
        }
        // Reading the table 90 degrees ahead gives the cosine for the second axis.
        int beta = wobbleAngle + 90;
        if (beta >= 360) {
            beta -= 360;
        }
        // Multiplication runs before the shift, so the table value is scaled by radius and then
        // the 16 fraction bits are dropped.
        wobbleX = GameUtil.sinTable[wobbleAngle] * radius >> 16;
        wobbleY = GameUtil.sinTable[beta] * radius >> 16;
    }

    private static void startGame() {
        inMainMenu = false;
        inPlay = true;
        Input.reset();
    }

    private static void returnToMenu() {
        NavKeys.reset(0, screenHeight);
        NavKeys.setTarget(null);
        clearFlags();
        currentKey = 0;
    }

    private static void openUrl() {
        try {
            NET_Lizard.instance.platformRequest(linkUrl);
            // urlOpenTime is set only when the request did not throw. On failure the address is
            // shown in a message instead.
            urlOpenTime = System.currentTimeMillis();
        } catch (Exception e) {
            try {
                NavKeys.showMessage(null, NavKeys.texts[9][0] + linkUrl);
            } catch (Exception e2) {
            }
        }
    }

    private static void exitToTitle() {
        NavKeys.reset(0, screenHeight);
        NavKeys.setImage((Image) null);
        clearFlags();
        currentKey = 0;
    }

    public final void start() {
        // The canvas is made current before the thread starts, so the first tick draws to a
        // visible screen.
        Display.getDisplay(NET_Lizard.instance).setCurrent(this);
        thread.start();
    }

    /**
     * Sums the stored scores of every level of every board size, minus pointsSpent, and never
     * returns below 0.
     */
    private static int countPointsLeft() {
        int n = 0;
        int y = GameScreen.packCount;
        while (--y >= 0) {
            int x = GameScreen.packLevelCounts[y];
            while (--x >= 0) {
                n += bestScores[y][x];
            }
        }
        if ((n -= GameScreen.pointsSpent) < 0) {
            n = 0;
        }
        return n;
    }

    /**
     * Paths are numbered from 1, so slot 0 is never read. Single-cell paths add nothing.
     */
    private static int countPipeCells() {
        int pipeCells = 0;
        int i = 1;
        while (i <= pathCount) {
            if (pathLength[i] > 1) {
                pipeCells += pathLength[i];
            }
            ++i;
        }
        return pipeCells;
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
    private static int checkDuplicate(int x, int y, int boardSize) {
        int val = GameScreen.tileTypes[y][x];
        int scanRow = 0;
        while (scanRow < boardSize) {
            int xpos = x + 1;
            while (xpos < boardSize) {
                if (GameScreen.tileTypes[scanRow][xpos] == val) {
                    return 1;
                }
                ++xpos;
            }
            ++scanRow;
        }
        int ypos = y + 1;
        while (ypos < boardSize) {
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
     * last one. For example, 3 chars of width 6 with gap 1 give 3*7-1 = 20. Passing useSystemFont = true
     * always measures with the system font.
     */
    private static int measureText(String a, boolean useSystemFont) {
        if (a == null) {
            return 0;
        }
        int len;
        if ((len = a.length()) <= 0) {
            return 0;
        }
        if (GameScreen.digitFont != null && !useSystemFont) {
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
     * With widestSample set, it returns the widest sample text for the stat instead of its live value; the
     * layout code measures these samples.
     */
    private static String formatStat(int idx, boolean widestSample) {
        String t = "";

        switch (idx) {
            case 0: {
                if (widestSample) {
                    t = t + "000";
                } else {
                    t = t + GameScreen.levelScore;
                }
                break;
            }
            case 1: {
                if (widestSample) {
                    t = t + "00";
                } else {
                    t = t + GameScreen.moveCount;
                }
                break;
            }
            case 2: {
                if (widestSample) {
                    t = t + GameScreen.distinctTileCount + "/" + GameScreen.distinctTileCount;
                } else {
                    t = t + GameScreen.pairsJoined + "/" + GameScreen.distinctTileCount;
                }
                break;
            }
            case 3: {
                if (widestSample) {
                    t = t + "100%";
                } else {
                    t = t + getCompletionPercent() + "%";
                }
                break;
            }
            case 4: {
                if (widestSample) {
                    t = "0:00";
                } else {
                    t = formatTime(GameScreen.timeLeftMs);
                }
                break;
            }
        }

        return t;
    }

    private static int getLevelsPerPage() {
        return GameScreen.pageLevelCount;
    }

    /**
     * Returns starCount minus the moves spent beyond one per flow, floored at 0. For example,
     * bonus 3, 7 moves and 5 flows give 1. A level with no moves or no flows gives 0.
     */
    private static int countStars(int i, int j, boolean useCurrentMoves) {
        int moves = useCurrentMoves ? GameScreen.moveCount : GameScreen.bestMoves[i][j];
        if (moves == 0) {
            return 0;
        }
        int pairCount;
        if ((pairCount = GameScreen.levelFlowCounts[i][j]) == 0) {
            return 0;
        }
        int stars;
        if ((stars = GameScreen.starCount - (moves - pairCount)) < 0) {
            stars = 0;
        }
        return stars;
    }

    private static int getRating() {
        // No previous best yet counts as the top rating.
        if (GameScreen.previousBest == 0) {
            return 3;
        }
        if (GameScreen.previousBest < GameScreen.timedLevelsSolved) {
            return 3;
        }
        if (GameScreen.previousBest < GameScreen.timedLevelsSolved - (GameScreen.timedLevelsSolved >> 2)) {
            return 2;
        }
        if (GameScreen.previousBest < GameScreen.timedLevelsSolved - (GameScreen.timedLevelsSolved >> 1)) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns the top y at which content of height contentHeight is placed. It also sets buttonBarY and may
     * retarget the side items.
     */
    private static int computeBoardTop(int contentHeight) {
        int contentTop;
        if (GameScreen.landscape) {
            contentTop = GameScreen.screenHeight - contentHeight >> 1;
        } else {
            GameScreen.buttonBarY = GameScreen.screenHeight - GameScreen.softKeyHeight;
            boolean hasButtonImages = GameScreen.bandImages != null && GameScreen.bandImages[0] != null && GameScreen.bandImages[1] != null;
            int i1;
            // When the button images are loaded and the content fits beside them, it is centred in
            // that space.
            if ((i1 = GameScreen.screenHeight - GameScreen.bandsHeight - contentHeight) >= 0 && hasButtonImages) {
                contentTop = GameScreen.bandHeights[0] + (i1 >> 1);
                GameScreen.buttonBarY = GameScreen.screenHeight - GameScreen.bandHeights[1];
            } else {
                int l1;
                if ((l1 = GameScreen.screenHeight - GameScreen.softKeyHeight - GameScreen.topBarHeight - contentHeight) < 0) {
                    // not enough room above the bottom bar: use the full height
                    int i2 = GameScreen.screenHeight - GameScreen.topBarHeight - contentHeight;
                    contentTop = GameScreen.topBarHeight + (i2 >> 1);
                    GameScreen.buttonBarY = GameScreen.screenHeight;
                    // The side items slide to the bar height so the content can use the full
                    // screen.
                    GameScreen.buttonPeekDelay = 20;
                    int j1 = 0;
                    while (j1 < GameScreen.hudButtonCount) {
                        GameScreen.buttonPeekOffsets[j1] = toFixed(GameScreen.softKeyHeight);
                        ++j1;
                    }
                } else {
                    contentTop = GameScreen.topBarHeight + (l1 >> 1);
                }
            }
        }
        return contentTop;
    }

    /**
     * Each level record holds 2 bytes per cell. A size-5 board uses 5*5*2 = 50 bytes, so a
     * 500-byte file holds 10 levels.
     */
    private static int countLevelEntries(int i) {
        int boardSize = i + GameScreen.baseLevelSize;
        int bytesPerLevel = boardSize * boardSize << 1;
        return GameUtil.resources.readBytes("lev" + boardSize, -1).length / bytesPerLevel;
    }

    private static int getCompletionPercent() {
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
     * j = 0 selects the current value, any other j the run total.
     */
    private static String formatCounter(int i, int j) {
        String s = "";

        switch (i) {
            case 0: {
                s = s + GameScreen.levelScore;
                break;
            }
            case 1: {
                if (j == 0) {
                    s = s + GameScreen.moveCount;
                } else {
                    s = s + GameScreen.totalMoves;
                }
                break;
            }
            case 2: {
                if (j == 0) {
                    s = s + GameScreen.distinctTileCount;
                } else {
                    s = s + GameScreen.totalPairsJoined;
                }
                break;
            }
            case 3: {
                s = s + countPointsLeft();
                break;
            }
        }

        return s;
    }

    /**
     * Index of the first level on page a.
     */
    private static int pageStartLevel(int a) {
        int b = 0;
        for (int k = 0; k < a; ++k) {
            b += getLevelsPerPage();
        }
        return b;
    }

    /**
     * Index of the selected level: pageIndex full pages plus selectedSlot.
     */
    private static int getSelectedLevel() {
        int i = 0;
        for (int j = 0; j < GameScreen.pageIndex; ++j) {
            i += getLevelsPerPage();
        }
        return i + GameScreen.selectedSlot;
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
        int secondPart = sec % 60;
        sec -= secondPart;
        int rem = sec % 3600;
        int minute = rem / 60;
        // The digits are also kept in minuteDigits and secondDigits, which must hold at least 2
        // entries each.
        GameScreen.minuteDigits[1] = minute % 10;
        GameScreen.minuteDigits[0] = minute / 10;
        GameScreen.secondDigits[1] = secondPart % 10;
        GameScreen.secondDigits[0] = secondPart / 10;
        StringBuffer sb = new StringBuffer();
        if (GameScreen.minuteDigits[0] > 0) {
            sb.append(GameScreen.minuteDigits[0]);
        }
        sb.append(GameScreen.minuteDigits[1]);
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
        int type;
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
        // Clearing urlOpenTime leaves no start time to measure the menu timeout from.
        if (GameScreen.urlOpenTime != 0L) {
            GameScreen.urlOpenTime = 0L;
        }
        // paused is set only for an unfinished game with no pending input.
        if (GameScreen.inPlay && !GameScreen.gameOver && !GameScreen.scorePromptOpen) {
            GameScreen.lastClockTime = 0L;
            if (!Input.hasInput()) {
                GameScreen.paused = true;
                GameScreen.inPlay = false;
            }
        }
        stopMusic();
        super.hideNotify();
    }

    static final String getBlank() {
        return "";
    }

    static final int getLeftScore() {
        return countPointsLeft();
    }

    /**
     * Must run before any font lookup, because fonts are taken from GameUtil after setup.
     */
    private void initLayout() {
        GameScreen.screenWidth = getWidth();
        GameScreen.screenHeight = getHeight();
        GameScreen.halfScreenWidth = GameScreen.screenWidth >> 1;
        GameScreen.thirdScreenWidth = GameScreen.screenWidth / 3;
        GameScreen.halfScreenHeight = GameScreen.screenHeight >> 1;
        GameUtil.setup(this, GameScreen.screenWidth, GameScreen.screenHeight);
        GameScreen.fonts = GameUtil.fontTable;
    }

    /**
     * sizeIndex is a size index; the board side is sizeIndex + baseLevelSize. The cursor starts in the middle, so a
     * side of 7 puts it at (3, 3).
     */
    private static void resetCursor(int sizeIndex) {
        sizeIndex += GameScreen.baseLevelSize;
        loadCursor(sizeIndex);
        GameScreen.cursorCellX = GameScreen.cursorCellY = sizeIndex >> 1;
        GameScreen.drawingPath = false;
        GameScreen.delayFrames = 0;
        GameScreen.activeColor = 0;
    }

    /**
     * The first pass counts occupied tiles so the rows can be allocated exactly. Each row holds x,
     * y, pixel x, pixel y, tile type and the checkDuplicate result. Slot 6 is set by bounceDots,
     * and the remaining slots stay 0.
     */
    private static void buildDotList(int boardSize) {
        spriteCount = 0;
        for (int y = 0; y < boardSize; ++y) {
            int x = 0;
            while (x < boardSize) {
                if (GameScreen.tileTypes[y][x] > 0) {
                    spriteCount++;
                }
                ++x;
            }

        }
        dotSprites = new int[spriteCount][9];
        int dotIndex = 0;
        int ypos = 0;
        int y = 0;
        while (y < boardSize) {
            int xpos = 0;
            int x = 0;
            while (x < boardSize) {
                if (GameScreen.tileTypes[y][x] > 0) {
                    dotSprites[dotIndex][0] = x;
                    dotSprites[dotIndex][1] = y;
                    dotSprites[dotIndex][2] = xpos;
                    dotSprites[dotIndex][3] = ypos;
                    dotSprites[dotIndex][4] = GameScreen.tileTypes[y][x];
                    dotSprites[dotIndex][5] = checkDuplicate(x, y, boardSize);
                    ++dotIndex;
                }
                ++x;
                xpos += GameScreen.tileWidth;
            }
            ++y;
            ypos += GameScreen.cellHeight;
        }
    }

    private static void bounceDots(int dotColor) {
        for (int j = 0; j < spriteCount; ++j) {
            int[] edge;
            if ((edge = dotSprites[j])[4] == dotColor) {
                edge[6] = 1;
            }
        }
    }

    /**
     * Splits the space into equal steps and gives the leftover pixels to middleStatSlotSize. For
     * example, 176 pixels over 3 gives a step of 58 and a full step of 60. statCount (or
     * timedStatIndices.length) and hudButtonCount must be above 0.
     */
    private static void computeLayout() {
        int div = GameScreen.gameMode == 1 ? GameScreen.timedStatIndices.length : GameScreen.statCount;
        int rem;
        if (GameScreen.landscape) {
            int avail;
            GameScreen.statSlotSize = (avail = GameScreen.screenHeight - GameScreen.softKeyHeight) / div;
            rem = avail % div;
        } else {
            GameScreen.statSlotSize = GameScreen.screenWidth / div;
            rem = GameScreen.screenWidth % div;
        }
        GameScreen.middleStatSlotSize = GameScreen.statSlotSize;
        if (rem != 0) {
            GameScreen.middleStatSlotSize += rem;
        }
        div = GameScreen.hudButtonCount;
        GameScreen.hudButtonSize = GameScreen.screenWidth / div;
        rem = GameScreen.screenWidth % div;
        if (GameScreen.landscape) {
            int avail;
            GameScreen.hudButtonSize = (avail = GameScreen.touchMode ? GameScreen.screenHeight - GameScreen.softKeyHeight : GameScreen.screenHeight) / div;
            rem = avail % div;
        }
        GameScreen.hudMiddleButtonSize = GameScreen.hudButtonSize;
        if (rem != 0) {
            GameScreen.hudMiddleButtonSize += rem;
        }
        int fh = GameScreen.fonts[GameScreen.fontIndex2].getHeight();
        if (!GameScreen.landscape) {
            if (GameScreen.topBarHeight == 0) {
                GameScreen.topBarHeight = fh;
            }
            // The top bar is never shorter than hudIconHeight.
            if (GameScreen.topBarHeight < GameScreen.hudIconHeight) {
                GameScreen.topBarHeight = GameScreen.hudIconHeight;
            }
        }
        computeItemSpacing();
    }

    private static void initLabels() {
        int count;
        // labelMaxWidth is the widest sample stat text plus half of hudIconHeight.
        GameScreen.statSlideOffsets = new int[count = GameScreen.statCount];
        GameScreen.labelMaxWidth = 0;
        for (int i = 0; i < count; ++i) {
            String s = formatStat(i, true);
            int w = GameScreen.fonts[GameScreen.fontIndex2].stringWidth(s);
            if (GameScreen.labelMaxWidth < w) {
                GameScreen.labelMaxWidth = w;
            }
        }
        GameScreen.labelMaxWidth += GameScreen.hudIconHeight >> 1;
        int spacing = GameScreen.landscape ? GameScreen.labelMaxWidth : GameScreen.topBarHeight;
        for (int i = 0; i < count; ++i) {
            // Positions start at spacing and grow by half of it, stored in 8.8 fixed point. With
            // spacing 16 they are 16, 24, 32, stored as 4096, 6144, 8192.
            GameScreen.statSlideOffsets[i] = toFixed(spacing + (spacing >> 1) * i);
        }
        int items;
        GameScreen.buttonSlideOffsets = new int[items = GameScreen.hudButtonCount];
        GameScreen.buttonPeekOffsets = new int[items];
        int base = GameScreen.landscape ? GameScreen.softKeyWidth : GameScreen.softKeyHeight;
        for (int i = 0; i < items; ++i) {
            GameScreen.buttonSlideOffsets[i] = toFixed(base);
        }
    }

    /**
     * itemSpacing is the gap left between stat columns after two digit widths of margin and each
     * column's width. At least two columns are needed, or the division fails.
     */
    private static void computeItemSpacing() {
        byte a = GameScreen.fontIndex2;
        int usedWidth = GameScreen.fonts[a].stringWidth("0");
        int iconTextGap = usedWidth >> 1;
        int numColumns = GameScreen.gameMode == 1 ? GameScreen.timedStatIndices.length : GameScreen.statCount;
        itemWidths = new int[numColumns];
        usedWidth <<= 1;
        for (int l = 0; l < numColumns; ++l) {
            int idx = l;
            if (GameScreen.gameMode == 1) {
                idx = GameScreen.timedStatIndices[l];
            }
            String s = formatStat(idx, true);
            GameScreen.itemWidths[l] = GameScreen.hudIconWidth + iconTextGap + GameScreen.fonts[a].stringWidth(s);
            usedWidth += GameScreen.itemWidths[l];
        }
        GameScreen.itemSpacing = (GameScreen.screenWidth - usedWidth) / (numColumns - 1);
    }

    private static void layoutHelp() {
        if (!pageHasHelpText()) {
            return;
        }
        int helpIndex = 0;
        if (GameScreen.inPauseMenu) {
            switch (GameScreen.menuPage) {
                case 6: {
                    helpIndex = 1;
                    break;
                }
                case 8: {
                    helpIndex = 2;
                    break;
                }
                case 21: {
                    helpIndex = 3;
                    break;
                }
            }
        } else {
            switch (GameScreen.menuPage) {
                case 3: {
                    helpIndex = 2;
                    break;
                }
                case 23: {
                    helpIndex = 4;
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
        String text = GameScreen.strings[5][helpIndex];
        GameScreen.helpLines = GameUtil.resources.wrap(text, GameScreen.fonts[idx], width, true);
        int lh = GameScreen.fonts[idx].getHeight();
        int leading = GameScreen.fonts[idx].lineSpacing;
        // Leading is added between lines but not after the last one.
        int helpTextHeight = GameScreen.helpLines.length * (lh + leading) - leading;
        GameScreen.helpBoxWidth = width + (GameScreen.helpPad << 1);
        GameScreen.helpBoxHeight = helpTextHeight + (GameScreen.helpPad << 1);
    }

    private static void initRandomGrid() {
        // With no random tiles the existing grid is left as it is.
        if (GameScreen.tileImageCount == 0) {
            return;
        }
        GameScreen.cellTileFrames = new int[GameScreen.boardRows][GameScreen.gridColumns];
        for (int y = 0; y < GameScreen.boardRows; ++y) {
            for (int x = 0; x < GameScreen.gridColumns; ++x) {
                GameScreen.cellTileFrames[y][x] = GameUtil.random(0, GameScreen.tileImageCount - 1);
            }
        }
    }

    private static void countLevelFlows() {
        GameScreen.levelFlowCounts = new int[GameScreen.packCount][];
        for (int i = 0; i < GameScreen.packCount; ++i) {
            GameScreen.levelFlowCounts[i] = new int[GameScreen.packLevelCounts[i]];
            int boardSide = i + GameScreen.baseLevelSize;
            int levelBytes = boardSide * boardSide << 1;
            int offset = 0;
            byte[] data = GameUtil.resources.readBytes("lev" + boardSide, -1);
            int index = 0;
            // A level's flow count is the number of distinct positive path ids at its even byte
            // offsets. Every id must be at most pathCount to fit in seen.
            while (offset < data.length) {
                int[] seen = new int[GameScreen.pathCount + 1];
                for (int pos = offset; pos < offset + levelBytes; pos += 2) {
                    if (data[pos] > 0) {
                        seen[data[pos]] = 1;
                    }
                }
                int count = 0;
                for (int k = 1; k <= GameScreen.pathCount; ++k) {
                    count += seen[k];
                }
                GameScreen.levelFlowCounts[i][index] = count;
                offset += levelBytes;
                ++index;
            }
        }
    }

    /**
     * Assets are loaded before the message is shown, and the state is set to 5.
     */
    private final void showLevelLoading(int stepTotal) {
        preloadGroup(5, true);
        loadBackground();
        loadLampImages();
        loadM0Image();
        GameScreen.gameState = 5;
        int lineHeight = GameScreen.fonts[GameScreen.fontIndex].getHeight();
        int boxWidth = GameScreen.screenWidth - (GameScreen.screenWidth >> 3);
        startLoadingBar(stepTotal, GameScreen.screenWidth - boxWidth >> 1, GameScreen.halfScreenHeight, boxWidth, lineHeight, GameScreen.strings[0][6]);
    }

    /**
     * Runs only once: after the menus grow, their length exceeds packMenuIndex, so later calls return
     * here. It adds one size menu at index packMenuIndex, then one menu per random level size.
     */
    private static void addLevelEntries() {
        if (GameScreen.packMenuIndex != GameScreen.mainMenuTable.length) {
            return;
        }
        int sizeMenuRow = GameScreen.packMenuIndex;
        int timedCount = GameScreen.timedMinutes.length;
        int newRowCount = 1 + timedCount;
        int[][] grownMenus = new int[GameScreen.packMenuIndex + newRowCount][];
        int k = GameScreen.packMenuIndex - 1;
        while (k >= 0) {
            grownMenus[k] = new int[GameScreen.mainMenuTable[k].length];
            System.arraycopy(GameScreen.mainMenuTable[k], 0, grownMenus[k], 0, GameScreen.mainMenuTable[k].length);
            --k;
        }
        GameScreen.mainMenuTable = grownMenus;
        k = newRowCount - 1;
        // Every new menu index is inserted into menu 2, going from the highest index down.
        while (k >= 0) {
            int[] noAnchors = {-1};
            GameScreen.mainMenuTable[2] = insertMenuItem(GameScreen.mainMenuTable[2], sizeMenuRow + k, noAnchors);
            --k;
        }
        int added = GameScreen.packCount + timedCount;
        int firstNewLabel = GameScreen.strings[1].length;
        String[] grownLabels = new String[GameScreen.strings[1].length + added];
        System.arraycopy(GameScreen.strings[1], 0, grownLabels, 0, GameScreen.strings[1].length);
        GameScreen.strings[1] = grownLabels;
        for (int i1 = 0; i1 < GameScreen.packCount; ++i1) {
            int size = GameScreen.baseLevelSize + i1;
            // The last two labels before growth supply the words for the new entries, so
            // strings[1] must end with them.
            GameScreen.strings[1][firstNewLabel + i1] = GameScreen.strings[1][firstNewLabel - 2] + " " + size + "x" + size;
            int w = GameScreen.fonts[GameScreen.fontIndex2].stringWidth(GameScreen.strings[1][firstNewLabel + i1]);
            if (GameScreen.mainMenuTextWidth < w) {
                GameScreen.mainMenuTextWidth = w;
            }
        }
        for (int i1 = 0; i1 < timedCount; ++i1) {
            GameScreen.strings[1][firstNewLabel + GameScreen.packCount + i1] = GameScreen.timedMinutes[i1] + " " + GameScreen.strings[1][firstNewLabel - 1];
            // The width is measured with a sample counter and the done text appended, so the menu
            // fits them.
            int w = GameScreen.fonts[GameScreen.fontIndex2].stringWidth(GameScreen.strings[1][firstNewLabel + GameScreen.packCount + i1] + "  00 " + GameScreen.strings[GameScreen.hintSection][0]);
            if (GameScreen.mainMenuTextWidth < w) {
                GameScreen.mainMenuTextWidth = w;
            }
        }
        // Size menu row: 2, item count, timedPackIndex, 1, then one label index per board size.
        GameScreen.mainMenuTable[sizeMenuRow] = new int[4 + GameScreen.packCount];
        GameScreen.mainMenuTable[sizeMenuRow][0] = 2;
        GameScreen.mainMenuTable[sizeMenuRow][1] = GameScreen.packCount;
        GameScreen.mainMenuTable[sizeMenuRow][2] = GameScreen.timedPackIndex;
        GameScreen.mainMenuTable[sizeMenuRow][3] = 1;
        for (int i1 = 0; i1 < GameScreen.packCount; ++i1) {
            GameScreen.mainMenuTable[sizeMenuRow][4 + i1] = firstNewLabel + i1;
        }
        sizeMenuRow++;
        for (int i1 = 0; i1 < timedCount; ++i1) {
            GameScreen.mainMenuTable[sizeMenuRow + i1] = new int[3];
            GameScreen.mainMenuTable[sizeMenuRow + i1][0] = 1;
            GameScreen.mainMenuTable[sizeMenuRow + i1][1] = firstNewLabel + GameScreen.packCount + i1;
            GameScreen.mainMenuTable[sizeMenuRow + i1][2] = 1;
        }
    }

    private static void checkSounds() {
        GameScreen.menuTrackCount = GameScreen.countSoundFiles("/mm");
        // Music stays on when "/mm.mid" exists or numbered sound files are found under "/".
        GameScreen.trackCount = GameScreen.countSoundFiles("/");
        GameScreen.soundEnabled = GameScreen.menuTrackCount != 0;
        if (GameUtil.resources.fileSize("/mm.mid") <= 0 && GameScreen.trackCount == 0 && GameScreen.menuTrackCount == 0) {
            GameScreen.musicAvailable = false;
            return;
        }
        GameScreen.musicAvailable = true;
    }

	private final void showSummary() {
		gameOver = true;
		saveState((byte) 3);
		saveState((byte) 0);
		playTrack(3);
		int rowCount;
		summaryRows = new String[rowCount = summaryRowCount][2];
		summaryIconFrames = new int[rowCount];
		summaryValueWidth = 0;
		int currentMode = gameMode;
		starDelays = new int[starCount];
		int offset = 8;
		// Column offsets run 8, 16, 24 and so on.
		for (int column = 0; column < starCount; column++) {
			starDelays[column] = offset;
			offset += 8;
		}
		if (gameMode == 1) {
			// In mode 1 this round is added to the running totals before the rows are formatted,
			// so the shown values include it.
			totalMoves += moveCount;
			totalPairsJoined += pairsJoined;
		}
		for (int row = 0; row < rowCount; row++) {
			// Row labels come from strings[7] starting at index 3. Rows past 3 keep an empty
			// value.
			summaryRows[row][0] = strings[7][3 + row];
			summaryRows[row][1] = "";
			switch (row) {
				case 0:
					summaryRows[row][1] = formatCounter(2, currentMode);
					summaryIconFrames[row] = 2;
					break;
				case 1:
					summaryRows[row][1] = formatCounter(1, currentMode);
					summaryIconFrames[row] = 1;
					break;
				case 2:
					summaryRows[row][1] = formatCounter(0, currentMode);
					summaryIconFrames[row] = 0;
					break;
				case 3:
					summaryIconFrames[row] = 0;
					summaryRows[row][1] = formatCounter(3, currentMode);
					break;
				default:
					break;
			}
			// The widest value is kept so the value column can be aligned.
			int width = fonts[fontIndex2].stringWidth(summaryRows[row][1]);
			if (summaryValueWidth < width) {
				summaryValueWidth = width;
			}
		}
	}

	// Computes cell centers for every page; a positive height spreads the rows over it.
	private static void layoutGrid(int availableHeight) {
		if (levelSelectImages != null && levelSelectImages[0] != null) {
			levelCellWidth = levelSelectImages[0].getWidth();
			levelCellHeight = levelSelectImages[0].getHeight();
		}
		computePageCounts();
		int pageCount;
		cellXs = new int[pageCount = pageCounts[classicPackIndex]][];
		cellYs = new int[pageCount][];
		int cellCount = getLevelsPerPage();
		int columns = levelGridColumns;
		int rows = levelGridRows;
		cellPadX = -1;
		cellPadY = cellPadX;
		if (availableHeight > 0) {
			// Spreads leftover height evenly over rows + 1 gaps. Height 100 with four 20-pixel
			// rows gives (100 - 80) / 5 = 4. Negative results are clamped to -1, the default
			// 1-pixel overlap.
			cellPadY = (availableHeight - levelCellHeight * rows) / (rows + 1);
			if (cellPadY < 0 || cellPadY < cellPadX) {
				cellPadY = cellPadX;
			}
		}
		int spacingX = cellPadX;
		int spacingY = cellPadY;
		gridTotalW = (levelCellWidth + spacingX) * columns + spacingX;
		gridTotalH = (levelCellHeight + spacingY) * rows + spacingY;
		if (gridTotalW > screenWidth) {
			// The grid is too wide, so the spacing is shrunk to fit the screen; it may go
			// negative, which makes cells overlap.
			spacingX = (screenWidth - levelCellWidth * columns) / (columns + 1);
			gridTotalW = (levelCellWidth + spacingX) * columns + spacingX;
		}
		if (gridTotalH > screenHeight - softKeyHeight) {
			spacingY = (screenHeight - softKeyHeight - levelCellHeight * rows) / (rows + 1);
			gridTotalH = (levelCellHeight + spacingY) * rows + spacingY;
		}
		// Shift binds looser than minus, so this is (screenWidth - gridTotalW) / 2. The centres
		// computed below are relative to this origin.
		gridX = screenWidth - gridTotalW >> 1;
		gridY = screenHeight - softKeyHeight - gridTotalH >> 1;
		int firstCenterY = spacingY + (levelCellHeight >> 1);
		int firstCenterX = spacingX + (levelCellWidth >> 1);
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
					x += levelCellWidth + spacingX;
				}
				y += levelCellHeight + spacingY;
			}
		}
	}

	// Fits a 4x4 grid below the title, dropping rows until it fits the screen.
	private static void layoutMenuGrid() {
		layoutDone = true;
		levelGridColumns = 4;
		levelGridRows = 4;
		layoutGrid(-1);
		int fontHeight = fonts[fontIndex2].getHeight();
		titleBarHeight = fixedLineHeight > 0 ? fixedLineHeight : fontHeight + (fontHeight >> 1);
		int freeSpace;
		// First try at default spacing. If the grid leaves no room, spread it over the available
		// height; if still none, drop a row and repeat.
		if ((freeSpace = screenHeight - softKeyHeight - titleBarHeight - gridTotalH - footerHeight) <= 0) {
			layoutGrid(screenHeight - softKeyHeight - titleBarHeight - footerHeight);
			freeSpace = screenHeight - softKeyHeight - titleBarHeight - gridTotalH - footerHeight;
			while (freeSpace <= 0) {
				levelGridRows--;
				layoutGrid(-1);
				if ((freeSpace = screenHeight - softKeyHeight - titleBarHeight - gridTotalH - footerHeight) <= 0) {
					layoutGrid(screenHeight - softKeyHeight - titleBarHeight - footerHeight);
					freeSpace = screenHeight - softKeyHeight - titleBarHeight - gridTotalH - footerHeight;
				}
			}
		}
		computePageCounts();
		// The free space is split into quarters: one above the title, one between the title and
		// the grid, and one below the footer.
		topArea = freeSpace / 4;
		titleBarY = topArea;
		gridY = titleBarY + titleBarHeight + topArea;
		// pageDotY is the footer's vertical centre, measured up from the bottom of the area above
		// the soft keys.
		pageDotY = screenHeight - softKeyHeight - (footerHeight >> 1) - topArea;
	}

	private static void sumPackStars() {
		packStarTotals = new int[packCount];
		for (int group = 0; group < packCount; group++) {
			int size = packLevelCounts[group];
			for (int item = 0; item < size; item++) {
				packStarTotals[group] += countStars(group, item, false);
			}
		}
	}

	private static void allocatePaths() {
		// One layer per path 0..pathCount, each able to hold every map cell as 4 ints.
		chainCells = new int[pathCount + 1][gridColumns * boardRows][4];
		pathLength = new int[pathCount + 1];
	}

	private static void startAutoSolve() {
		// Acts once per request; the flag is cleared so the solution starts only once.
		if (!solutionAllowed) {
			return;
		}
		solutionAllowed = false;
		solutionPlaying = true;
		solutionColor = 1;
		solutionStep = 0;
	}

	private static boolean anyDotBouncing() {
		for (int index = 0; index < spriteCount; index++) {
			// A dot counts as bouncing when its entry 6 is positive.
			if (dotSprites[index][6] > 0) {
				return true;
			}
		}
		return false;
	}

	private static boolean pageHasHelpText() {
		if (inPauseMenu) {
			switch (menuPage) {
				case 6:
				case 8:
				case 21:
					return true;
				default:
					break;
			}
		} else {
			switch (menuPage) {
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
	private static boolean isOptionItem(int menuItem) {
		// Index 0 of the linked node's row is compared with 2.
		int itemRow = menuTable[menuPage][menuItem + 4];
		if (menuTable[itemRow][0] == 2) {
			return true;
		}
		return false;
	}

	private final void handleGameKey() {
		keyHandled = true;
		switch (currentKey) {
			case -7:
			case 35:
				// Cancel: on the summary it quits. Otherwise it opens the pause menu (menu 4 if
				// none is pending) and starts the exit timer.
				if (!solutionPlaying && !legendOpen) {
					if (gameOver) {
						flashKey(currentKey);
						inMainMenu = true;
						inPlay = false;
						break;
					}
					if (pendingAction < 0) {
						pendingAction = 4;
					}
					runPendingAction();
					lastClockTime = 0L;
					barSlideY = toFixed(topBarHeight);
					paused = true;
					inPlay = false;
					break;
				}
				// While the solution plays or legendOpen is set, cancel only clears legendOpen, and the
				// key is dropped.
				if (legendOpen) {
					legendOpen = false;
				}
				currentKey = 0;
				return;
			case -6:
			case -5:
			case 42:
			case 53:
				if (legendOpen) {
					flashKey(currentKey);
					legendOpen = false;
					break;
				}
				if (solutionPlaying) {
					break;
				}
				if (gameOver) {
					// With externalMenuEnabled set, the confirm is handed to Input and the summary
					// stays shown.
					if (externalMenuEnabled) {
						Input.begin();
						Input.delay = 3L;
					} else {
						flashKey(currentKey);
						gameOver = false;
						if (gameMode == 1) {
							nextTimedLevel(true, false);
						} else {
							moveCursor(1);
						}
					}
					currentKey = 0;
					return;
				}
				if (pendingAction >= 0) {
					runPendingAction();
					break;
				}
				selectAtCursor();
				break;
			case -4:
			case 54:
				if (!solutionPlaying && !legendOpen) {
					if (gameOver) {
						break;
					}
					moveCursor(1, 0);
					break;
				}
				currentKey = 0;
				return;
			case -3:
			case 52:
				if (!solutionPlaying && !legendOpen) {
					if (gameOver) {
						break;
					}
					moveCursor(-1, 0);
					break;
				}
				currentKey = 0;
				return;
			case -2:
			case 56:
				if (!solutionPlaying && !legendOpen) {
					if (gameOver) {
						break;
					}
					moveCursor(0, 1);
					break;
				}
				currentKey = 0;
				return;
			case -1:
			case 50:
				if (!solutionPlaying && !legendOpen) {
					if (gameOver) {
						break;
					}
					moveCursor(0, -1);
					break;
				}
				currentKey = 0;
				return;
			case 48:
				if (!solutionPlaying && !legendOpen) {
					handleZeroKey();
					break;
				}
				currentKey = 0;
				return;
			case 49:
				// Keypad '1' also ends the level as won when debugEnabled is set.
				if (!solutionPlaying && !legendOpen) {
					moveCursorSilently(-1, -1);
					if (debugEnabled) {
						endLevel(true);
					}
					currentKey = 0;
					return;
				}
				currentKey = 0;
				return;
			case 51:
				if (!solutionPlaying && !legendOpen) {
					moveCursorSilently(1, -1);
					break;
				}
				currentKey = 0;
				return;
			case 55:
				if (!solutionPlaying && !legendOpen) {
					moveCursorSilently(-1, 1);
					break;
				}
				currentKey = 0;
				return;
			case 57:
				if (!solutionPlaying && !legendOpen) {
					moveCursorSilently(1, 1);
					break;
				}
				currentKey = 0;
				return;
			// Unlisted keys return without clearing currentKey; cases that break clear it below.
			default:
				return;
		}
		currentKey = 0;
	}

	// True on the first frame of a press, then every few frames while held.
	private static boolean shouldRepeatKey() {
		repeatCount++;
		if (freshPress) {
			freshPress = false;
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
		panView(keyCode);
		repeatCount = 0;
		freshPress = true;
		usingKeys = true;
		try {
			keyCode = BaseCanvas.mapKeyCode(keyCode);
		} catch (Exception ignored) {}
		resumeMusicAfterShow();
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
					// Only keys more than a second after lastKeyTime shift into the history; the
					// oldest entry drops off the front.
					if (System.currentTimeMillis() - lastKeyTime > 1000L) {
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
		currentKey = keyCode;
		// Cleared so keyReleased can tell whether the loop acted on this key before it was
		// released.
		keyHandled = false;
	}

	protected final void keyReleased(int keyCode) {
		panKeyHeld = false;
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
			currentKey = 0;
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
		currentKey = 0;
		scrollVelocity = 0;
		fontSelect = fontIndex2;
		if (scrollKnobImage != null) {
			scrollKnobHeight = scrollKnobImage.getHeight();
			scrollBarWidth = scrollKnobImage.getWidth();
			if (scrollArrowImages != null && scrollArrowImages[0] != null) {
				int arrowWidth = scrollArrowImages[0].getWidth();
				if (scrollBarWidth < arrowWidth) {
					scrollBarWidth = arrowWidth;
				}
			}
		}
		textPadding = fonts[0].stringWidth("00");
		rightPadding = withScrollBar ? scrollBarWidth + textPadding : textPadding;
		bottomPad = topPad = textPadding;
		if (landscape) {
			// Halves top and bottom padding, rounding up: textPadding 9 gives 5.
			bottomPad = topPad = textPadding - (textPadding >> 1);
		}
		if (tutorialPending && tutorialStep > 0) {
			rightPadding = textPadding;
		}
		areaLeft = x;
		areaTop = y;
		areaWidth = width;
		areaHeight = height;
		textX = x + textPadding;
		textY = areaTop + topPad;
		textAreaWidth = width - textPadding - rightPadding;
		textAreaHeight = areaHeight - topPad - bottomPad;
		showFirstLine = includeFirstLine;
		translateText = translate;
		setText(text, translateText);
		// Must follow setText, which wraps to textAreaWidth; resetScroll below needs the final
		// totalHeight.
		measureLines();
		// Choice and icon dialogs ignore the given y and height: the box is sized to the full text
		// and centred vertically.
		if (choiceDialogOpen || confirmDialogOpen) {
			textAreaHeight = totalHeight;
			textY = screenHeight - textAreaHeight >> 1;
			topPad = bottomPad = fonts[fontIndex2].getHeight();
			areaTop = textY - topPad;
			areaHeight = textAreaHeight + topPad + bottomPad;
		}
		if (choiceDialogOpen) {
			choiceCount = 2;
			int fontHeight = fonts[fontIndex2].getHeight();
			int lineHeight;
			if (fixedLineHeight > 0) {
				lineHeight = fixedLineHeight;
			} else {
				lineHeight = fontHeight << 1;
			}
			int choicesHeight = 0;
			for (int choice = 0; choice < choiceCount; choice++) {
				choicesHeight += lineHeight + menuRowGap;
			}
			// Raises the box by half of two choice rows, leaving room for the choices beneath it.
			areaTop -= choicesHeight >> 1;
			textY -= choicesHeight >> 1;
		}
		if (tutorialPending) {
			// The image dialog starts a full screen lower and slides up as runTextBox moves
			// dialogSlide to 0.
			dialogSlide = toFixed(screenHeight);
			if (tutorialStep > 0) {
				topPad = bottomPad = fonts[fontIndex2].getHeight();
				textAreaHeight = totalHeight;
				areaHeight = textAreaHeight + topPad + bottomPad;
				areaTop = screenHeight - areaHeight - wobbleRadius >> 1;
				textY = areaTop + topPad;
				withScrollBar = false;
				autoScrollEnabled = false;
			}
		}
		autoScroll = autoScrollEnabled;
		autoScrollSpeed = scrollSpeed;
		resetScroll(autoScroll);
		textHasScrollBar = withScrollBar;
		titleSlide = fonts[fontIndex].getHeight();
		if (textHasScrollBar) {
			scrollBarX = textX + textAreaWidth + (textPadding >> 1);
			switch (layoutMode) {
				case 4:
				case 5:
					scrollBarX = textX + textAreaWidth + (textPadding >> 1) + (textPadding >> 2);
					break;
				default:
					break;
			}
			scrollTrackY = textY;
			scrollTrackHeight = textAreaHeight;
			if (scrollArrowImages != null) {
				// The track is shortened at both ends to make room for the arrows; layouts 4 and 5
				// use no inset.
				int inset = scrollArrowSize + 3;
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
				if (landscape) {
					inset += textPadding >> 1;
				}
				scrollTrackY += inset;
				scrollTrackHeight -= inset << 1;
			}
			updateScrollThumb();
		}
		if (animateOpen) {
			overlayHeight = toFixed(areaHeight);
		} else {
			overlayHeight = 0;
		}
		cheatUnlocked = new boolean[]{false, false, false, false};
	}

	private static void measureLines() {
		if (textLines == null) {
			return;
		}
		lineHeights = new int[textLines.length];
		lineWidths = new int[levelStep];
		// Every marker starts at -1.
		for (int index = levelStep - 1; index >= 0; index--) {
			lineWidths[index] = -1;
		}
		for (int line = 0; line < textLines.length; line++) {
			if (line == 0) {
				if (confirmDialogOpen) {
					lineHeights[line] = hudButtonFrameHeights[0] + fonts[fontIndex].lineSpacing;
					continue;
				}
				if (tutorialPending) {
					lineHeights[line] = iconHeight + fonts[fontIndex].lineSpacing;
					continue;
				}
			}
			if (textLines[line].startsWith("00000")) {
				lineHeights[line] = fonts[fontIndex].getHeight() + fonts[fontIndex].lineSpacing;
			} else {
				lineHeights[line] = fonts[fontIndex2].getHeight() + fonts[fontIndex2].lineSpacing;
			}
		}
		totalHeight = 0;
		int first = 0;
		// A hidden first line is left out of the scrollable height.
		if (!showFirstLine) {
			first = 1;
		}
		for (; first < lineHeights.length; first++) {
			totalHeight += lineHeights[first];
		}
	}

	private static void setText(String text, boolean translate) {
		textLines = null;
		String prepared;
		if (translate) {
			prepared = GameUtil.resources.localize(text);
		} else {
			prepared = text;
		}
		// The first line is reserved for the icon or image.
		if (confirmDialogOpen || tutorialPending) {
			prepared = new StringBuffer().append("\r\n").append(prepared).toString();
		}
		textLines = GameUtil.resources.wrap(prepared, fonts[fontIndex2], textAreaWidth, true);
		lineTotal = textLines.length;
		totalHeight = 0;
	}

	private static void drawTextBox(Graphics graphics) {
		int offsetX = 0;
		int offsetY = 0;
		if (confirmDialogOpen || tutorialPending) {
			offsetX = wobbleX;
			offsetY = wobbleY;
		}
		// After tutorialSlideDelay runs out, the image dialog jumps to the box offset and eases back to 0.
		// Until then the offset stays at wobbleX/Y.
		if (tutorialPending && dialogSlide == 0) {
			if (tutorialSlideDelay > 0) {
				tutorialSlideDelay -= angleStep;
				if (tutorialSlideDelay <= 0) {
					dialogOffsetX = toFixed(wobbleX);
					dialogOffsetY = toFixed(wobbleY);
				}
			} else {
				dialogOffsetX = approach(dialogOffsetX, 4, 0);
				dialogOffsetY = approach(dialogOffsetY, 4, 0);
				offsetX = shiftRight8(dialogOffsetX);
				offsetY = shiftRight8(dialogOffsetY);
			}
		}
		int slide = shiftRight8(dialogSlide);
		drawTextBoxPanel(graphics, offsetX, offsetY);
		if (textHasScrollBar) {
			drawScrollBar(graphics, scrollBarX + offsetX, scrollTrackY + slide + offsetY, scrollBarWidth, scrollKnobHeight,
					scrollKnobY + slide + offsetY, scrollTrackHeight);
		}
		int x = textX + offsetX;
		// Text starts at the box bottom and rises as scrollPos grows; scrollPos and dragScroll
		// are summed before the shift, 8 fractional bits. With textAreaHeight 60 and scrollPos 60
		// << 8, the first line sits at textY.
		int y = textY + slide + offsetY + textAreaHeight - (scrollPos + dragScroll >> 8);
		int first = showFirstLine ? 0 : 1;
		int bottom = textY + textAreaHeight + slide + offsetY;
		graphics.setClip(textX + offsetX, textY + slide + offsetY, textAreaWidth, textAreaHeight);
		for (int line = first; line < lineTotal; line++) {
			// Only lines overlapping the visible area are drawn, but y still advances for every
			// line.
			if (y >= textY - lineHeights[line] && y <= bottom && textLines[line] != null) {
				String text = textLines[line];
				int drawX = x;
				int anchor = Graphics.LEFT | Graphics.VCENTER;
				if (tutorialPending && tutorialStep > 0) {
					drawX = x + (textAreaWidth >> 1);
					anchor = Graphics.HCENTER | Graphics.VCENTER;
				}
				if (line == 0 && confirmDialogOpen) {
					drawSoftKeyImage(graphics, 0, x + (textAreaWidth >> 1) - (softKeyWidth >> 1),
							y + (lineHeights[line] >> 1) - (softKeyHeight >> 1), false);
				} else if (line == 0 && tutorialPending) {
					int centerX = x + (textAreaWidth >> 1);
					drawTiledImage(graphics, iconImage2, iconCoords, tutorialStep, centerX,
							y + (lineHeights[line] >> 1), Graphics.HCENTER | Graphics.VCENTER);
				} else {
					if (cheatArmed && line >= 1 && line <= 3 || tutorialPending && tutorialStep == 0 && line == 1) {
						drawX = x + (textAreaWidth >> 1);
						anchor = Graphics.HCENTER | Graphics.VCENTER;
					}
					// Lines starting with "00000" show levelScore instead of their text and use
					// the alt font height in measureLines.
					if (text.startsWith("00000")) {
						fonts[fontSelect].drawString(graphics, new StringBuffer().append(levelScore).append("").toString(),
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
		currentKey = 0;
		checkCheatKeys();
		while (running != 0) {
			frameTick++;
			updateAnimations();
			dialogSlide = approach(dialogSlide, 2, 0);
			rotateAngle(angleStep, wobbleRadius);
			updateScrollThumb();
			overlayHeight = approach(overlayHeight, 2, 0);
			GameUtil.repaintNow();
			result = currentKey;
			int sideKey = 0;
			switch (currentKey) {
				case -7:
				case -6:
				case -5:
				case 35:
				case 42:
				case 53:
					flashKey(currentKey);
					if (confirmDialogOpen) {
						// In an icon dialog, only -7 gives a false result.
						if (currentKey == -7) {
							confirmed = false;
						} else {
							confirmed = true;
						}
					}
					// In a choice dialog the cancel keys leave running set, so only a confirm key
					// closes it. The first choice counts as accepted.
					if (choiceDialogOpen) {
						if (currentKey == -7 || currentKey == 35) {
							break;
						}
						answered = choiceIndex == 0;
					}
					currentKey = 0;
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
					if (choiceDialogOpen) {
						choiceIndex++;
						if (choiceIndex >= choiceCount) {
							choiceIndex = 0;
						}
						currentKey = 0;
						break;
					}
					arrowPressNudge = 2;
					if (textHasScrollBar) {
						// Each frame the key is held adds 1 pixel per frame of speed, up to 5.
						scrollVelocity += 256;
						if (scrollVelocity > 1280) {
							scrollVelocity = 1280;
						}
					}
					break;
				case -1:
				case 50:
					if (choiceDialogOpen) {
						choiceIndex--;
						if (choiceIndex < 0) {
							choiceIndex = choiceCount - 1;
						}
						currentKey = 0;
						break;
					}
					arrowPressNudge = -2;
					if (textHasScrollBar) {
						scrollVelocity -= 256;
						// The floor is lowered by autoScrollSpeed because that speed is added to
						// scrollPos as well, so holding up still nets at most 1280 (5 pixels) per
						// frame upward.
						if (scrollVelocity < -1280 - autoScrollSpeed) {
							scrollVelocity = -1280 - autoScrollSpeed;
						}
					}
					break;
				default:
					break;
			}
			keyHandled = true;
			if (keyReleasedFlag) {
				currentKey = 0;
				keyReleasedFlag = false;
			}
			checkCheatKeys();
			int max = scrollMax;
			int min = scrollMin;
			int speed;
			int overflowTo;
			int underflowTo;
			// Auto scrolling wraps around, manual scrolling stops at the ends.
			if (autoScroll) {
				speed = autoScrollSpeed;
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
		drawTriangle(graphics, 0, x + (width >> 1), y - 3, arrowColor, false);
		drawTriangle(graphics, 1, x + (width >> 1), y + trackHeight + 3, arrowColor, false);
		if (scrollKnobImage != null) {
			// The anchor is TOP, so knobY is the knob's top edge.
			graphics.drawImage(scrollKnobImage, x + (width >> 1), knobY, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		// Without a knob image the knob is four 1-pixel columns, the outer two a pixel shorter at
		// each end, giving rounded corners.
		int barX = x + (width >> 1) - 2;
		graphics.setColor(arrowColor);
		graphics.fillRect(barX, knobY + 1, 1, knobHeight - 2);
		graphics.fillRect(barX + 1, knobY, 1, knobHeight);
		graphics.setColor(arrowColor);
		graphics.fillRect(barX + 2, knobY, 1, knobHeight);
		graphics.setColor(arrowColor);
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
			scrollMax = textAreaHeight + totalHeight;
		} else {
			scrollMin = textAreaHeight;
			scrollMax = textAreaHeight + totalHeight;
		}
		scrollPos = scrollMin << 8;
	}
 
    /**
     * Draws the text box panel for the current frame and also handles its taps. A tap on a choice row or
     * inside the area sets currentKey to 53, and a drag inside the area feeds the scroll.
     */
    private static void drawTextBoxPanel(Graphics graphics, int offsetX, int offsetY) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int hudTop = shiftRight8(dialogSlide);
        // While a choice list (choiceDialogOpen), round result (confirmDialogOpen) or tutorial (tutorialPending) is up,
        // the game is drawn behind the panel frame. Otherwise the plain background is drawn and the title button slides in.
        boolean showTitleButton = !(choiceDialogOpen || confirmDialogOpen || tutorialPending);

        if (!showTitleButton) {
            drawGame(graphics);
            drawPanel(graphics, areaLeft + offsetX, areaTop + hudTop + offsetY, areaWidth, areaHeight);
        } else {
            drawBackground(graphics);
        }

        // Default soft buttons are -1 and 2. A won round shows 0 and 1, and the choice list below
        // overrides both with 0 and -1.
        int btnLeft = -1;
        int btnRight = 2;
        if (confirmDialogOpen && isLastRoundWon) {
            btnLeft = 0;
            btnRight = 1;
        }
        if (choiceDialogOpen) {
            int listTop = areaTop + areaHeight + menuRowGap + hudTop;
            int rowBase = fonts[fontIndex2].getHeight();
            // Rows use the m0 frame height when it is loaded, otherwise twice the font height.
            // rowY is the centre of the first row.
            int rowHeight = fixedLineHeight > 0 ? fixedLineHeight : rowBase << 1;
            int rowY = listTop + (rowHeight >> 1);

            int minSide = screenWidth < screenHeight ? screenWidth : screenHeight;
            // Items are three quarters of the shorter screen side, e.g. 240x320 gives 180 px.
            int itemWidth = minSide - (minSide >> 2);
            for (int choice = 0; choice < choiceCount; ++choice) {
                if (isTappedIn(halfScreenWidth - (itemWidth >> 1), rowY - (rowHeight >> 1), itemWidth, rowHeight)) {
                    choiceIndex = choice;
                    currentKey = 53;
                    shortVibrationPending = true;
                }
                // The selected row is widened by padding but never wider than the screen.
                int w = choice == choiceIndex ? itemWidth + padding : itemWidth;
                if (w > screenWidth) w = screenWidth;
                drawButton(graphics, halfScreenWidth, rowY, w, rowHeight, choice == choiceIndex);
                fonts[fontIndex2].drawString(graphics, strings[0][2 + choice], halfScreenWidth, rowY, Graphics.HCENTER | Graphics.VCENTER);
                rowY += rowHeight + menuRowGap;
            }
            btnLeft = 0;
            btnRight = -1;
        }
        drawBottomBar(graphics, btnLeft, btnRight);

        if (showTitleButton) {
            // slide the title button in from the top
            if (titleSlide > 0) {
                // The title button moves down by screenWidth/64 per frame (3 px on a 240 px screen)
                // and stops at 0.
                titleSlide -= screenWidth >> 6;
                if (titleSlide < 0)
                    titleSlide = 0;
            }
            int w = fonts[fontIndex].stringWidth(textLines[0]) + (m0FrameWidth << 1);
            int h = fonts[fontIndex].getHeight();
            if (h < fixedLineHeight) h = fixedLineHeight;
            drawPanel(graphics, areaLeft, areaTop, areaWidth, areaHeight);
            drawButton(graphics, screenWidth >> 1, (h >> 1) - titleSlide, w, h, false);
            fonts[fontIndex].drawString(graphics, textLines[0], screenWidth >> 1, (h >> 1) - titleSlide, Graphics.HCENTER | Graphics.VCENTER);
        }

        // A tap in the area counts as a click only if the drag moved less than 10 px. Longer drags
        // are treated as scrolling.
        if (isTappedIn(areaLeft, areaTop, areaWidth, areaHeight)
                && GameUtil.abs(touchY - pressY) < 10) {
            currentKey = 53;
            mediumVibrationPending = true;
        }
        if (textHasScrollBar) {
            if (isTouchedIn(areaLeft, areaTop, areaWidth, areaHeight)) {
                // Subtraction binds before the shift, so this is (pressY - touchY) << 8,
                // the drag distance scaled by 256.
                dragScroll = pressY - touchY << 8;
            }
            // A fling applies the pending scroll amount once and then clears it, so it is never
            // added twice.
            if (justReleased) {
                scrollPos += dragScroll;
                dragScroll = 0;
            }
        }
    }

    /**
     * Shows the won/lost text for the round. confirmDialogOpen and gameState 12 are set only while runTextBox
     * runs, and the previous state is restored afterwards.
     */
    private final void showRoundResult() {
        playTrack(4);
        byte savedState = gameState;
        confirmDialogOpen = true;
        gameState = 12;
        int score;
        // The round is won when countPointsLeft() reaches hintCost; equal counts as a win.
        isLastRoundWon = (score = countPointsLeft()) >= hintCost;
        int side = screenWidth > screenHeight ? screenHeight : screenWidth;
        // The text box is a square of the shorter side, centred horizontally at half the screen
        // height. On 240x320 that gives x 0, y 80, width 240, height 160.
        int panelX = screenWidth - side >> 1;
        int halfHeight = screenHeight >> 1;
        int resultTop = screenHeight - halfHeight >> 1;

        // strings[15] holds the win text and strings[16] the loss text. Each needs four parts,
        // split around the target and the score.
        int textIndex = isLastRoundWon ? 15 : 16;
        openTextBox(new StringBuffer().append(strings[textIndex][0]).append(hintCost).append(strings[textIndex][1])
                .append("\r\n\r\n").append(strings[textIndex][2]).append(score).append(strings[textIndex][3]).toString(), panelX, resultTop, side, halfHeight, false, true, false, 128, false, true);

        runTextBox();
        releaseText();
        // confirmed is cleared only after a loss; a win leaves it as it was.
        if (!isLastRoundWon)
            confirmed = false;
        gameState = savedState;
        confirmDialogOpen = false;
    }

    /**
     * Loads arr0..arr3. A slot stays null on out-of-memory. Only arr0 sets arrowHeight, and it can
     * only widen scrollBarWidth.
     */
    private static void loadArrowImages() {
        arrowImages = new Image[4];
        for (int n = 0; n < 4; ++n) {
            try {
                arrowImages[n] = GameUtil.loadImage(new StringBuffer().append("arr").append(n).toString());
            } catch (OutOfMemoryError outOfMemoryError) {
            }
            if (n != 0 || arrowImages[n] == null) continue;
            arrowHeight = arrowImages[n].getHeight();
            if (scrollBarWidth >= arrowImages[n].getWidth()) continue;
            scrollBarWidth = arrowImages[n].getWidth();
        }
    }

    /**
     * Loads frames named "p" + theme + packIndex + frame, e.g. theme 1, pack 2, frame 0 gives "p120".
     * Loading stops at the first frame that fails, and tileImageCount is set to the number of frames
     * loaded.
     */
    private static void loadPieceImages(int theme, int packIndex, boolean single) {
        tileImages = new Image[4];
        // The size buffers are allocated once, with packCount entries, so packIndex must stay below
        // packCount across calls.
        if (pieceWidths == null) {
            pieceWidths = new int[packCount];
            pieceHeights = new int[packCount];
        }
        int frame = 0;
        int frames = single ? 1 : 4;
        for (; frame < frames; ++frame) {
            try {
                tileImages[frame] = GameUtil.loadImage(new StringBuffer().append("p").append(theme).append(packIndex).append(frame).toString());
            } catch (OutOfMemoryError outOfMemoryError) {
            } catch (Exception exception) {
            }
            try {
                tileImages[frame] = copyImage(tileImages[frame]);
            } catch (OutOfMemoryError outOfMemoryError) {
            }
            if (tileImages[frame] == null) break;
            // The per-piece size comes from the last frame loaded. loadLevel reads it only when
            // tileImageCount is above 0.
            pieceWidths[packIndex] = tileImages[frame].getWidth();
            pieceHeights[packIndex] = tileImages[frame].getHeight();
        }
        tileImageCount = frame;
    }

    private static void loadBackground() {
        try {
            try {
                backgroundImage = GameUtil.createImage("bg");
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

    private static void loadDotImage(int sizeIndex) {
        int boardSide = sizeIndex + baseLevelSize;
        try {
            try {
                bodyImage = GameUtil.loadImage(new StringBuffer().append("b").append(boardSide).toString());
            }
            catch (Exception exception) {}
        }
        catch (OutOfMemoryError outOfMemoryError) {
        }
        if (bodyImage != null) {
            // The body image is a strip of pathCount frames side by side, so pathCount must not be
            // 0.
            bodyFrameWidth = bodyImage.getWidth() / pathCount;
            bodyFrameHeight = bodyImage.getHeight();
        }
        // Any exception or out-of-memory in the rotation leaves bodyMirrored as it was.
        try {
            bodyMirrored = rotateImage(bodyImage, 0, 0, bodyImage.getWidth(), bodyImage.getHeight(), 4, true);
        }
        catch (Exception exception) {
        }
        catch (OutOfMemoryError outOfMemoryError) {
        }
    }

    private static void loadDotShadow(int sizeIndex) {
        int boardSide = sizeIndex + baseLevelSize;
        try {
            bodyShadowImage = GameUtil.loadImage(new StringBuffer().append("bs").append(boardSide).toString());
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

    private static void loadCursor(int boardSide) {
        try {
            try {
                cursorImage = GameUtil.loadImage(new StringBuffer().append("cur").append(boardSide).toString());
            }
            catch (Exception exception) {}
        }
        catch (OutOfMemoryError outOfMemoryError) {
        }
        if (cursorImage != null) {
            cursorGrid = computeTileGrid(cursorImage, cursorFrameColumns, cursorFrameRows);
        }
    }

    /**
     * Rebuilds every resource for the current level. Old images are dropped first so their memory
     * can be reclaimed before the new ones load.
     */
    private final void loadLevelAssets() {
        softKeyPressedImage = null;
        softKeyImage = null;
        frameImages = null;
        menuBottomImage = null;
        backgroundImage = null;
        footerImage = null;
        // Mode 0 takes the level row from classicPackIndex and marks that level in levelPlayed. Other
        // modes use timedPackIndex.
        int sizeIndex = gameMode == 0 ? classicPackIndex : timedPackIndex;
        if (gameMode == 0)
            levelPlayed[classicPackIndex][levelInPack] = true;
        int stepTotal = 23 + (spriteGroupIds[2].length - 1);
        if (plainProgressBar) {
            gameState = 5;
            startLoadingBar(stepTotal, 0, footerBottom, screenWidth, 2, strings[0][6]);
        } else {
            showLevelLoading(stepTotal);
        }
        for (int step = 0; step < 6; ++step) {
            advanceProgress(1);
        }
        reclaimMemory();
        advanceProgress(1);
        loadIntHudImage();
        // The menu bands must load before loadLevel, because a landscape layout centres the board
        // between bands 0 and 1.
        loadMenuBands(themeIndex);
        loadBarImage();
        initLabels();
        computeLayout();
        advanceProgress(1);
        preloadGroup(2, true);
        advanceProgress(1);
        // The piece images must load before loadLevel, which takes the tile size from them.
        loadPieceImages(themeIndex, sizeIndex, false);
        advanceProgress(1);
        loadLevel(sizeIndex, levelInPack);
        initRandomGrid();
        setTimeTargets(sizeIndex);
        updateLabels(true);
        advanceProgress(1);
        loadDotImage(sizeIndex);
        advanceProgress(1);
        loadSoftFrames();
        advanceProgress(1);
        resetCursor(sizeIndex);
        advanceProgress(1);
        // Sets fixedLineHeight and m0FrameWidth, which drawTextBoxPanel uses for row heights and button
        // widths.
        loadM0Images();
        advanceProgress(1);
        loadSoftPanel();
        advanceProgress(1);
        loadBlockImages(sizeIndex);
        advanceProgress(1);
        createBoardBuffer();
        advanceProgress(1);
        loadM0Image();
        advanceProgress(1);
        preloadGroup(2, false);
        advanceProgress(1);
        loadStarImages();
        advanceProgress(1);
        loadIntTopImage();
        loadDotShadow(sizeIndex);
        advanceProgress(1);
        loadIconImage();
        // With true, only l6 is loaded, and the levelSelectImages array is replaced by one that holds
        // just that image.
        loadFrameImages(true);
        advanceProgress(1);
        resetMessage();
        stopMusic();
        if (gameMusicOn) {
            musicTrack = GameUtil.random(firstMusicTrack, lastMusicTrack);
            playGameMusic();
        }
        // Unless plainProgressBar is set, the loading screen stays up for at least 500 ms.
        gameState = 2;
        if (!plainProgressBar) {
            long now = System.currentTimeMillis();
            sleepUntil(now + 500L, now);
        }
        System.out.println("game loaded!");
    }

    private static void loadIntHudImage() {
        try {
            try {
                hudIconImage = GameUtil.loadImage("int1_3");
            }
            catch (OutOfMemoryError outOfMemoryError) {
            }
        }
        catch (Exception exception) {
        }
        if (hudIconImage != null) {
            hudIconGrid = computeTileGrid(hudIconImage, hudIconColumns, hudIconRows);
            // The first two entries of the grid result are taken as the HUD cell width and minimum
            // row height.
            hudIconWidth = hudIconGrid[0];
            hudIconHeight = hudIconGrid[1];
        }
    }

    private static void loadSoftFrames() {
        hudButtonImages = new Image[2];
        hudButtonWidths = new int[2];
        hudButtonFrameHeights = new int[2];
        for (int index = 0; index < 2; ++index) {
            try {
                try {
                    hudButtonImages[index] = GameUtil.loadImage(new StringBuffer().append("soft1_").append(index).toString());
                }
                catch (OutOfMemoryError outOfMemoryError) {}
            }
            catch (Exception exception) {
            }
            if (hudButtonImages[index] == null) continue;
            hudButtonWidths[index] = hudButtonImages[index].getWidth();
            // Each soft image stacks softButtonFrameRows frames vertically, so softButtonFrameRows must not be
            // 0.
            hudButtonFrameHeights[index] = hudButtonImages[index].getHeight() / softButtonFrameRows;
        }
    }

    private static void loadBarImage() {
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
            barTileWidth = barImage.getWidth() / 3;
            barTileHeight = barImage.getHeight();
        }
        // topBarHeight only grows. If the image is missing, the previous bar size still applies.
        if (topBarHeight < barTileHeight) {
            topBarHeight = barTileHeight;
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
        int[] maxMarks = new int[pathCount + 1];
        boardMarks = new int[size][size];
        boardTiles = new int[size][size];
        tileTypes = new int[size][size];
        dirtyCells = new boolean[size][size];
        for (int pos = 0; pos < data.length; pos += 2) {
            // Keeps the largest positive mark seen for each tile value. Values whose marks are all
            // 0 or less are not counted.
            if (data[pos] <= 0 || maxMarks[data[pos]] >= data[pos + 1]) continue;
            maxMarks[data[pos]] = data[pos + 1];
        }
        int distinct = 0;
        for (int key = 0; key < maxMarks.length; ++key) {
            if (maxMarks[key] <= 0) continue;
            ++distinct;
        }
        distinctTileCount = distinct;
        // levelColorIds lists the counted tile values in ascending order.
        flowScored = new boolean[pathCount + 1];
        levelColorIds = new int[distinct];
        int slot = 0;
        for (int key = 0; key < maxMarks.length; ++key) {
            if (maxMarks[key] <= 0) continue;
            levelColorIds[slot++] = key;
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
                    if (data[pos2 + 1] == 0 || data[pos2 + 1] == maxMarks[value]) {
                        result[row][col] = value;
                        tileTypes[row][col] = value;
                    }
                    boardMarks[row][col] = data[pos2 + 1];
                    boardTiles[row][col] = value;
                }
                pos2 += 2;
            }
        }
        buildDotList(size);
        return result;
    }

    private static void loadLampImages() {
        lampImages = new Image[2];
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
                lampImages[index] = GameUtil.loadImage(name);
            }
            catch (OutOfMemoryError outOfMemoryError) {
                // Out-of-memory drops all lamp images and stops loading.
                lampImages = null;
                break;
            }
            if (index == 0 && lampImages[0] != null) {
                lampWidth = lampImages[0].getWidth();
                lampHeight = lampImages[0].getHeight();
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
            int fontHeight = fonts[fontIndex2].getHeight();
            int maxRowWidth = screenWidth - (screenWidth >> 5) - (fontHeight << 1);
            lampsPerRow = 7;
            // The loop runs at least once, so at most 6 lamps share a row. For example, with a 240
            // px screen, a 16 px font and 30 px lamps, the limit is 240 - 7 - 32 = 201 px, and 6
            // lamps (180 px) fit.
            do {
                --lampsPerRow;
                lampRowWidth = (lampWidth + lampSpacing) * lampsPerRow - lampSpacing;
            } while (lampRowWidth > maxRowWidth);
            lampRowHeight = lampHeight + (lampSpacing << 1);
            lampStartY = halfScreenHeight + (fontHeight >> 1) + fontHeight;
            // Centres the lamp row horizontally.
            lampStartX = screenWidth - lampRowWidth >> 1;
        }
    }

    private static void loadLockImage() {
        try {
            lockImage = GameUtil.loadImage("lock");
        }
        catch (Exception exception) {
        }
        catch (OutOfMemoryError outOfMemoryError) {
        }
    }

    private static void loadMenuBottomImage() {
        try {
            menuBottomImage = GameUtil.loadImage("mmb");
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
    private static void loadLevel(int sizeIndex, int variant) {
        tileWidth = screenWidth / baseLevelSize;
        cellHeight = tileWidth;
        if (tileImageCount > 0) {
            tileWidth = pieceWidths[sizeIndex];
            cellHeight = pieceHeights[sizeIndex];
        }
        spriteRaiseY = cellHeight / 3;
        int boardSide = sizeIndex + baseLevelSize;
        byte[] rawLevel = GameUtil.resources.readBytes(new StringBuffer().append("lev").append(boardSide).toString(), -1);
        // The file holds variants of boardSide*boardSide (tile, mark) pairs each. Level 6 uses 72 bytes,
        // so variant 3 starts at byte 216.
        int blockSize = boardSide * boardSide << 1;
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
        int[][] levelMap = parseLevelMap(block, boardSide);
        boardRows = levelMap.length;
        gridColumns = levelMap[0].length;
        fullBoardPixelWidth = tileWidth * gridColumns;
        visibleColumnCount = gridColumns;
        boardPixelWidth = fullBoardPixelWidth;
        // drop columns until the board fits the screen width
        while (boardPixelWidth > screenWidth) {
            // For example, 40 px tiles and 7 columns give 280 px. On a 240 px screen one column is
            // dropped, leaving 6 columns at 240 px.
            boardPixelWidth -= tileWidth;
            --visibleColumnCount;
        }
        visibleRowCount = visibleColumnCount;
        boardPixelHeight = boardPixelWidth;
        if (landscape) {
            // The board is centred in the space left between bands 0 and 1, rather than across the
            // whole screen width.
            boardX = bandWidths[0] + (screenWidth - boardPixelWidth - bandWidths[0] - bandWidths[1] >> 1);
        } else {
            boardX = screenWidth - boardPixelWidth >> 1;
        }
        boardY = computeBoardTop(boardPixelHeight);
        allocatePaths();
    }

    /**
     * Bands are named "mb" + theme + i. Each one is stretched to the screen width and keeps its
     * height. bandsHeight adds up the heights of bands 0 and 1.
     */
    private static void loadMenuBands(int theme) {
        bandImages = new Image[3];
        bandWidths = new int[3];
        bandHeights = new int[3];
        bandsHeight = 0;
        String prefix = new StringBuffer().append("mb").append(theme).toString();
        for (int i = 0; i < 3; ++i) {
            try {
                try {
                    bandImages[i] = GameUtil.loadImage(new StringBuffer().append(prefix).append(i).toString());
                    bandImages[i] = copyImage(bandImages[i]);
                    if (bandImages[i].getWidth() != screenWidth) {
                        bandImages[i] = GameUtil.scaleImage(bandImages[i], 0, 0, bandImages[i].getWidth(), bandImages[i].getHeight(), screenWidth, bandImages[i].getHeight(), 0, true, true);
                    }
                }
                catch (OutOfMemoryError outOfMemoryError) {
                }
            }
            catch (Exception exception) {
            }
            if (bandImages[i] == null) continue;
            bandWidths[i] = bandImages[i].getWidth();
            bandHeights[i] = bandImages[i].getHeight();
            if (i < 0 || i > 1) continue;
            bandsHeight += bandHeights[i];
        }
    }

    private static void loadNavImage() {
        try {
            footerImage = GameUtil.loadImage("nl");
        }
        catch (OutOfMemoryError outOfMemoryError) {
        }
        if (footerImage != null) {
            footerOffsetY = toFixed(softKeyHeight);
        }
    }

    private static void loadBanner(String suffix) {
        try {
            try {
                titleBannerImage = GameUtil.loadImage(new StringBuffer().append(GameUtil.decodeString(bannerImagePrefix)).append(suffix).toString());
            }
            catch (Exception exception) {}
        }
        catch (OutOfMemoryError outOfMemoryError) {
            titleBannerImage = null;
        }
        if (titleBannerImage != null) {
            // Banners wider than the screen are scaled down keeping their aspect, e.g. 480x100
            // becomes 240x50 on a 240 px screen. Narrower ones are left as they are.
            if (titleBannerImage != null && titleBannerImage.getWidth() > screenWidth) {
                titleBannerImage = GameUtil.scaleImage(titleBannerImage, 0, 0, titleBannerImage.getWidth(), titleBannerImage.getHeight(), screenWidth, titleBannerImage.getHeight() * screenWidth / titleBannerImage.getWidth(), 0, true, true);
            }
            bannerSlideOffset = toFixed(screenHeight);
        }
    }

    private static void applyLayoutMode() {
        // spriteWidths[1] maps 5, 4, 3, 0 and 1 to layout modes 5, 4, 3, 2 and 1. Any other value,
        // including 2, gives mode 0.
        if (spriteWidths[1] == 5) {
            layoutMode = 5;
        } else if (spriteWidths[1] == 4) {
            layoutMode = 4;
        } else if (spriteWidths[1] == 3) {
            layoutMode = 3;
        } else if (spriteWidths[1] == 0) {
            layoutMode = 2;
        } else if (spriteWidths[1] == 1) {
            layoutMode = 1;
        } else {
            layoutMode = 0;
        }
        GameUtil.refresh();
        switch (layoutMode) {
            case 0: {
                padding = 7;
                scrollArrowSize = 4;
                cornerSize = 4;
                charGap = -1;
                gridSpacing = 2;
                break;
            }
            case 1: {
                padding = 10;
                scrollArrowSize = 4;
                cornerSize = 7;
                charGap = -1;
                gridSpacing = 2;
                break;
            }
            case 2: {
                padding = 14;
                scrollArrowSize = 4;
                cornerSize = 7;
                charGap = -3;
                gridSpacing = 2;
                break;
            }
            case 3: {
                padding = 20;
                scrollArrowSize = 8;
                cornerSize = 11;
                charGap = -3;
                gridSpacing = 3;
                break;
            }
            case 4: {
                padding = 20;
                scrollArrowSize = 8;
                cornerSize = 14;
                charGap = -3;
                gridSpacing = 4;
                break;
            }
            case 5: {
                padding = 30;
                scrollArrowSize = 16;
                cornerSize = 22;
                charGap = -3;
                gridSpacing = 6;
            }
        }
    }

    private static void loadM0Image() {
        try {
            panelSheetImage = GameUtil.loadImage("m0");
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
            intTopImage = GameUtil.loadImage("int0_3");
        }
        catch (OutOfMemoryError outOfMemoryError) {
        }
        if (intTopImage != null) {
            intTopRects = computeTileGrid(intTopImage, intTopRows, intTopCols);
        }
    }

    private static void loadScrollImages() {
        scrollArrowImages = new Image[2];
        for (int index = 0; index < 2; ++index) {
            try {
                try {
                    scrollArrowImages[index] = GameUtil.loadImage(new StringBuffer().append("scroll_arr").append(index).toString());
                    if (scrollArrowImages[index] == null) continue;
                    // Each arrow loaded overwrites scrollArrowSize, so the last loaded width wins.
                    scrollArrowSize = scrollArrowImages[index].getWidth();
                }
                catch (OutOfMemoryError e) {
                    scrollArrowImages = null;
                    break;
                }
            }
            catch (Exception exception) {}
        }
        try {
            scrollKnobImage = GameUtil.loadImage("scroll_body");
        }
        catch (OutOfMemoryError outOfMemoryError) {
        }
        catch (Exception exception) {}
    }

    /**
     * Every call replaces levelSelectImages. frameWidth and frameHeight are set only while frameWidth
     * is still 0, so values from an earlier call are kept.
     */
    private static void loadFrameImages(boolean single) {
        int[] order = new int[]{0, 5, 1, 6, 7, 9, 8};
        levelSelectImages = new Image[10];
        if (single) {
            try {
                levelSelectImages[6] = GameUtil.loadImage(new StringBuffer().append("l").append(6).toString());
            }
            catch (OutOfMemoryError outOfMemoryError) {
            }
        } else {
            for (int index = 0; index < order.length; ++index) {
                int imageId = order[index];
                try {
                    levelSelectImages[imageId] = GameUtil.loadImage(new StringBuffer().append("l").append(imageId).toString());
                }
                catch (Exception exception) {
                }
                if (frameWidth != 0 || levelSelectImages[imageId] == null) continue;
                frameWidth = levelSelectImages[imageId].getWidth();
                frameHeight = levelSelectImages[imageId].getHeight();
            }
            try {
                selectedTileAnimImage = GameUtil.loadImage("l5_0");
            }
            catch (OutOfMemoryError outOfMemoryError) {
            }
            if (levelSelectImages != null && levelSelectImages[9] != null) {
                pageDotWidth = levelSelectImages[9].getWidth();
                pageDotHeight = levelSelectImages[9].getHeight();
                footerHeight = pageDotHeight;
            }
            if (levelSelectImages != null && levelSelectImages[6] != null) {
                tileStarWidth = levelSelectImages[6].getWidth();
                tileStarHeight = levelSelectImages[6].getHeight();
            }
        }
    }

    private static void loadSoftPanel() {
        try {
            softKeyImage = GameUtil.loadImage("soft0");
        }
        catch (OutOfMemoryError outOfMemoryError) {
        }
        if (softKeyImage != null) {
            softKeyWidth = softKeyImage.getWidth();
            // soft0 stacks softFrameRows frames vertically. The pads are a quarter of a frame's
            // size, and layout mode 5 uses none.
            softKeyHeight = softKeyImage.getHeight() / softFrameRows;
            barPadX = softKeyWidth >> 2;
            softKeyPadY = softKeyHeight >> 2;
            if (layoutMode == 5) {
                barPadX = 0;
                softKeyPadY = 0;
            }
            try {
                // soft1 is loaded only when soft0 was.
                softKeyPressedImage = GameUtil.loadImage("soft1");
            }
            catch (OutOfMemoryError outOfMemoryError) {
            }
        }
    }

    private static void loadLogoImage(boolean withBanner) {
        if (splashLogoImage == null) {
            try {
                // Any exception while creating the logo leaves it null; running out of memory
                // there reaches the outer handler.
                try {
                    splashLogoImage = GameUtil.createImage(GameUtil.decodeString(logoImageName));
                } catch (Exception e) {}
                // If scaling runs out of memory, the unscaled logo is kept.
                try {
                    splashLogoImage = scaleImage(splashLogoImage);
                } catch (OutOfMemoryError e) {}
            } catch (OutOfMemoryError e) {
                splashLogoImage = null;
            }
        }
        if (withBanner) {
            loadBanner("");
        }
    }

    private final void preloadGroup(int group, boolean firstPart) {
        // Loading the first part starts a fresh sheet array, so the second part must come after
        // the first to fill the same array.
        if (spriteSheets == null || firstPart) {
            spriteSheets = new Image[spriteArrayLength];
        }
        int[] ids;
        int length;
        if ((length = (ids = spriteGroupIds[group]).length) <= 0) {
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
            if (selected[i] < spriteSheets.length && spriteSheets[selected[i]] == null) {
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
        spriteSheetX = new short[count = (data = GameUtil.resources.readBytes(GameUtil.decodeString(spriteTableName), -1)).length / 7];
        spriteSheetY = new short[count];
        spriteWidths = new short[count];
        spriteHeights = new short[count];
        cornerDrawX = new short[count];
        cornerDrawY = new short[count];
        sheetIds = new byte[count];
        // A 15-byte file yields 2 entries, and the trailing byte is ignored.
        for (int i = 0; i < count; i++) {
            // The first five fields are read unsigned (0 to 255); the offset and sheet id stay
            // signed (-128 to 127).
            spriteSheetX[i] = (short) (data[pos++] & 0xff);
            spriteSheetY[i] = (short) (data[pos++] & 0xff);
            spriteWidths[i] = (short) (data[pos++] & 0xff);
            spriteHeights[i] = (short) (data[pos++] & 0xff);
            cornerDrawX[i] = (short) (data[pos++] & 0xff);
            cornerDrawY[i] = data[pos++];
            sheetIds[i] = data[pos++];
            // spriteArrayLength ends as the highest sheet id plus one and is never lowered by a later
            // load.
            if (spriteArrayLength <= sheetIds[i]) {
                spriteArrayLength = sheetIds[i] + 1;
            }
        }
    }

    private static void loadStarImages() {
        starImages = new Image[starFrameCount];
        for (int i = 0; i < starFrameCount; i++) {
            try {
                // Images are named "s0", "s1" and so on; running out of memory drops the whole
                // array.
                starImages[i] = GameUtil.loadImage(new StringBuffer().append("s").append(i).toString());
            } catch (OutOfMemoryError e) {
                starImages = null;
                return;
            }
            // The star size is taken from image 0 alone.
            if (i == 0 && starImages[i] != null) {
                starWidth = starImages[i].getWidth();
                starHeight = starImages[i].getHeight();
            }
        }
    }

    private static void loadStrings() {
        strings = GameUtil.resources.loadStrings(GameUtil.decodeString(stringsName));
        // A missing string table reports the load error, sets exitRequested and leaves strings null.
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
                    mainMenuTextWidth = maxWidth;
                    break;
                case 2:
                    pauseMenuTextWidth = maxWidth;
                    break;
                default:
                    break;
            }
        }
    }

    private static void loadBlockImages(int size) {
        flowTileSheets = new Image[pathCount];
        flowTileFrames = new Image[pathCount][10];
        int levelSize = size + baseLevelSize;
        int length = levelColorIds.length;
        for (int i = 0; i < length; i++) {
            // Block ids are 1-based: with size 2 and baseLevelSize 5, id 1 loads "bl7_0" into slot
            // 0.
            int block = levelColorIds[i] - 1;
            try {
                try {
                    flowTileSheets[block] = GameUtil.loadImage(new StringBuffer().append("bl").append(levelSize).append("_").append(block).toString());
                } catch (Exception e) {}
            } catch (OutOfMemoryError e) {
                flowTileSheets = null;
                return;
            }
            if (flowTileSheets[block] != null) {
                int x = 0;
                int frameWidth = flowTileSheets[block].getWidth() / 3;
                int height = flowTileSheets[block].getHeight();
                int frame = 0;
                boolean ok = true;
                for (int column = 0; column < 3 && ok; column++) {
                    // Columns 0 and 2 each give four transformed frames and column 1 gives two, so
                    // 4 + 2 + 4 = 10 frames fill each flowTileFrames row.
                    int transforms = column == 1 ? 2 : 4;
                    for (int transform = 0; transform < transforms; transform++) {
                        // A failed crop leaves that frame null and the loop carries on; only
                        // running out of memory discards all block images.
                        try {
                            try {
                                flowTileFrames[block][frame] = rotateImage(flowTileSheets[block], x, 0, frameWidth, height, transform, true);
                            } catch (Exception e) {}
                        } catch (OutOfMemoryError e) {
                            flowTileFrames[block] = null;
                            ok = false;
                        }
                        frame++;
                    }
                    x += frameWidth;
                }
                if (!ok) {
                    flowTileSheets = null;
                    flowTileFrames = null;
                    return;
                }
                // The source sheet is released once its frames are cut, so only flowTileFrames keeps
                // the graphics.
                flowTileSheets[block] = null;
            }
        }
    }

    private final void advanceProgress(int step) {
        // Returning when loadStepTotal is zero avoids dividing by zero below.
        if (loadStepTotal == 0) {
            return;
        }
        if ((loadStepsDone += step) > loadStepTotal) {
            loadStepsDone = loadStepTotal;
        }
        if (debugEnabled) {
            System.out.println(loadStepsDone);
        }
        // With 3 of 12 steps done and loadBarWidth 120, the bar is 30 wide.
        loadBarFill = loadStepsDone * loadBarWidth / loadStepTotal;
        tickFrame();
        try {
            Thread.sleep(7L);
        } catch (Exception e) {}
        long now;
        // After the fixed 7 ms pause, a further sleep keeps steps at least 5 ms apart.
        if ((now = System.currentTimeMillis()) - lastProgressTime <= 5L) {
            try {
                Thread.sleep(5L - (now - lastProgressTime));
            } catch (Exception e) {}
        }
        lastProgressTime = now;
    }

    private void initStep(int step) {
        switch (step) {
            case 0:
                // The per-level arrays are sized here, so this step must come before any use of
                // packLevelCounts or levelPlayed.
                packLevelCounts = new int[packCount];
                totalLevels = 0;
                levelPlayed = new boolean[packCount][];
                bestScores = new int[packCount][];
                bestMoves = new int[packCount][];
                timeRecords = new long[packCount][];
                for (int i = 0; i < packCount; i++) {
                    packLevelCounts[i] = countLevelEntries(i);
                    levelPlayed[i] = new boolean[packLevelCounts[i]];
                    bestScores[i] = new int[packLevelCounts[i]];
                    bestMoves[i] = new int[packLevelCounts[i]];
                    timeRecords[i] = new long[packLevelCounts[i]];
                    totalLevels += packLevelCounts[i];
                }
                // Save size: 3 packs of 25 levels and 3 timed bests give 12 + 75 + 6 + 6 = 99.
                optionsRecordSize = 12 + totalLevels + (timedMinutes.length << 1) + (packCount << 1);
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
                minuteDigits = new int[2];
                packTimeTargets = new int[packCount];
                for (int i = 0; i < packCount; i++) {
                    // Thresholds grow by 5000 per pack: pack 0 gets 20000 and pack 2 gets
                    // 30000.
                    packTimeTargets[i] = 20000 + i * 5000;
                }
                wobbleRadius = fonts[fontIndex2].getHeight() >> 1;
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
                for (int i = 0; i < packCount; i++) {
                    loadPieceImages(themeIndex, i, true);
                }
                // Preloaded images are dropped once every level has been prepared.
                tileImages = null;
                return;
            case 9:
                countLevelFlows();
                break;
            default:
                break;
        }
    }

    private final void updateGame(int dt) {
        if (inMainMenu) {
            return;
        }
        if (paused) {
            return;
        }
        frameCount++;
        this.decayFlashTimers(dt);
        this.decayMarkers(dt);
        this.advanceStarAnimation();
        this.slideHudIn();
        updateLabels(false);
        rotateAngle(angleStep, wobbleRadius);
        // After game over the timers and labels keep decaying, but the board, messages and clock
        // stop.
        if (gameOver) return;
        this.redrawDirtyCells();
        this.showNextMessage();
        this.playSolutionStep();
        this.updateElapsedTime();
        this.updateBlink();
        this.tickCursorPulse();
        this.updateCompletionPercent();
        this.updateAnimations();
        // levelScore never exceeds scoreCap.
        if (levelScore > scoreCap) {
            levelScore = scoreCap;
        }
        pairsJoined = this.countSolvedChains();
        if (stageTimer > 0) {
            // While any dot still has bounces left, the end-of-stage sequence waits.
            if (anyDotBouncing()) {
                return;
            }
            if (solutionPlaying) {
                solutionPlaying = false;
                startLevel();
                return;
            }
            if (gameMode == 1 && timeLeftMs > 0) {
                this.nextTimedLevel(false, false);
                return;
            }
            if (!stageEndStarted) {
                stageEndStarted = true;
                if (!blockInput) {
                    blockInput = true;
                    for (int i = 0; i < spriteCount; ++i) {
                        // Each sprite row starts its bounce at a random phase, and -1 keeps it
                        // bouncing until reset, because only positive counts are decremented.
                        dotSprites[i][7] = GameUtil.random(0, 180);
                        dotSprites[i][6] = -1;
                    }
                    // With alphaSupported the overlay fades in from 0 up to 255 and back down;
                    // otherwise it starts at 255 and fades out.
                    if (alphaSupported) {
                        levelFadeAlpha = 0;
                        fadeDirection = 1;
                        fadeTimer = 2000;
                    } else {
                        boardVisible = false;
                        levelFadeAlpha = 255;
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
                    levelFadeAlpha += 20  * fadeDirection;
                    if (levelFadeAlpha > 255) {
                        boardVisible = false;
                        levelFadeAlpha = 255;
                        fadeDirection = -1;
                    }

                    if (levelFadeAlpha < 0) {
                        levelFadeAlpha = 0;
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
            this.checkLevelEnd();
            if (delayFrames > 0) {
                --delayFrames;
            }
            barSlideY = approach(barSlideY, 2, 0);
            this.handleBoardTouch();
        }
    }

    private static void redrawDirtyCells() {
        if (backBuffer == null) {
            return;
        }
        if (!boardImageDirty) {
            return;
        }
        Graphics graphics = backBuffer.getGraphics();
        int row = 0;
        // The board is redrawn only when boardImageDirty is set. Rows run over visibleRowCount stepping
        // cellHeight; columns run over visibleColumnCount stepping tileWidth.
        for (int y = 0; row < visibleRowCount; ++row) {
            int column = 0;
            for (int x = 0; column < visibleColumnCount; ++column) {
                if (dirtyCells[row][column]) {
                    drawCell(graphics, column, row, x, y);
                }

                x += tileWidth;
            }

            y += cellHeight;
        }

        boardImageDirty = false;
    }

    private static void tickCursorPulse() {
        ++cursorPulseTick;
        if (cursorPulseTick < cursorPulseInterval) {
            return;
        }
        cursorPulseTick = 0;
        cursorPulse += cursorPulseStep;
        // cursorPulse bounces within 0 to cursorPulseSteps - 1 and repeats each end once: with cursorPulseSteps 4
        // and step 1 it runs 0, 1, 2, 3, 3, 2, 1, 0, 0, 1.
        if (cursorPulse >= 0 && cursorPulse < cursorPulseSteps) {
            return;
        }
        cursorPulseStep = -cursorPulseStep;
        cursorPulse += cursorPulseStep;
    }

    private final void checkLevelEnd() {
        boolean won = pairsJoined == distinctTileCount;
        if (blockInput) {
            return;
        }
        // A win calls endLevel(true). In timed mode, running out of time calls endLevel(false),
        // and this comes after a win in the same frame.
        if (won) {
            endLevel(true);
        }
        if (gameMode != 1 || timeLeftMs > 0) {
            return;
        }
        endLevel(false);
    }

    private final void handleBoardTouch() {
        if (paused) {
            return;
        }
        if (gameOver) {
            return;
        }
        if (confirmDialogOpen) {
            return;
        }
        if (tutorialPending) {
            return;
        }
        if (solutionPlaying) {
            return;
        }
        if (justReleased) {
            activeColor = 0;
            drawingPath = false;
        }
        int top = boardY;
        // Cells are one pixel wider and taller than the tiles, and the grid starts at (boardX,
        // boardY).
        int cellW = tileWidth + 1;
        int cellH = cellHeight + 1;
        for (int row = 0; row < boardRows; ++row) {
            int left = boardX;
            for (int column = 0; column < gridColumns; ++column) {
                if (isPressedIn(left, top, cellW, cellH)) {
                    if (activeColor > 0) {
                        activeColor = 0;
                        drawingPath = false;
                    }
                    moveCursor(column, row, true);
                    startPathAt(column, row);
                }
                // Touching a different cell replays the pending cells newest first and then clears
                // them; with none pending, the touched cell is selected.
                if (isTouchedIn(left, top, cellW, cellH) && activeColor > 0 && (cursorCol != column || cursorRow != row)) {
                    moveCursor(column, row, false);
                    if (foundPathLength > 0) {
                        for (int i = foundPathLength - 1; i >= 0; --i) {
                            selectCell(foundPath[i][0], foundPath[i][1]);
                        }
                        foundPathLength = 0;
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
            if ((cell = dotSprites[i])[6] != 0) {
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

    private static void slideHudIn() {
        // Each frame these values shrink by four times the screen height, and anything below
        // epsilon snaps to zero.
        int step = screenHeight << 2;
        // itemSlidesIdle stays true when statCount is zero; updateLabels reads it later in the same
        // frame.
        itemSlidesIdle = true;
        boolean columnsIdle = true;
        for (int i = 0; i < statCount; ++i) {
            if (statSlideOffsets[i] != 0) {
                itemSlidesIdle = false;
                statSlideOffsets[i] -= step;
                if (statSlideOffsets[i] < epsilon) {
                    statSlideOffsets[i] = 0;
                }
            }
        }

        int columnCount = hudButtonCount;
        for (int i = 0; i < columnCount; ++i) {
            if (buttonSlideOffsets[i] != 0) {
                columnsIdle = false;
                buttonSlideOffsets[i] -= step;
                if (buttonSlideOffsets[i] < epsilon) {
                    buttonSlideOffsets[i] = 0;
                }
            }
        }

        // Column offsets start shrinking only once every column is idle, no label message is
        // running and buttonPeekDelay frames have passed.
        if (columnsIdle && labelSlideOffset == 0) {
            if (buttonPeekDelay > 0) {
                --buttonPeekDelay;
            } else {
                for (int i = 0; i < columnCount; ++i) {
                    if (buttonPeekOffsets[i] != 0) {
                        buttonPeekOffsets[i] -= step;
                        if (buttonPeekOffsets[i] < epsilon) {
                            buttonPeekOffsets[i] = 0;
                        }
                    }
                }

            }
        }
    }

    private static void updateLabels(boolean reset)  {
        if (reset) {
            infoLabels = new String[3];
            for (int i = 0; i < 3; ++i) {
                infoLabels[i] = "";
            }
        }

        int size;

        if (itemSlidesIdle && labelSlideOffset != 0) {
            // This timer runs only once the cooldowns are idle. It shrinks by a shifted share of
            // itself and snaps to zero below epsilon.
            labelSlideOffset -= shiftSigned(labelSlideOffset, 2);
            if (labelSlideOffset < epsilon) {
                labelSlideOffset = 0;
            }
        }

        switch (gameMode) {
            case 0:
                // The size label is the index plus baseLevelSize, so base 5 with index 2 reads
                // "7x7".
                size = classicPackIndex + baseLevelSize;
                infoLabels[0] = new StringBuffer().append(strings[0][4]).append(" ").append(levelInPack + 1).toString();
                infoLabels[2] = new StringBuffer().append(size).append("x").append(size).toString();
                infoLabels[1] = new StringBuffer().append(" ").append(getLeftScore()).toString();
                break;
            case 1:
                size = timedPackIndex + baseLevelSize;
                infoLabels[0] = new StringBuffer().append(strings[0][4]).append(" ").append(timedLevelsSolved + 1).toString();
                infoLabels[2] = new StringBuffer().append(size).append("x").append(size).toString();
                infoLabels[1] = formatTime(timeLimitMs);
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

                int width = toFixed(fonts[fontIndex2].stringWidth(infoLabels[i]));
                if (maxWidth < width) {
                    maxWidth = width;
                }
            }

            labelSlideOffset = maxWidth;
            // The message runs for one and a half times the widest label, so 40 becomes 60.
            labelSlideOffset = labelSlideOffset + (labelSlideOffset >> 1);
        }
    }

    private static void slideFooterIn() {
        if (footerOffsetY != 0) {
            footerOffsetY -= shiftSigned(footerOffsetY, 3);
            // The offset snaps to zero once it is inside (-epsilon, epsilon), from either sign.
            if (footerOffsetY > -epsilon && footerOffsetY < epsilon) {
                footerOffsetY = 0;
            }

        }
    }

    private static void slideBannerIn() {
        if (bannerSlideOffset > 0) {
            bannerSlideOffset -= shiftSigned(bannerSlideOffset, 2);
            // Both tests reduce to bannerSlideOffset < epsilon, and negative sizes are never decayed.
            if (bannerSlideOffset < epsilon && -bannerSlideOffset > -epsilon) {
                bannerSlideOffset = 0;
            }

        }
    }

    private static void updateCompletionPercent() {
        // This is the truncated percentage of cells counted by countPipeCells: 18 in a 6x6 grid gives
        // 50. The grid must not be empty.
        completionPercent = 100 * countPipeCells() / (gridColumns * boardRows);
    }

    private static void advanceSelectedTileFrame() {
        if (selectedTileAnimImage == null) {
            return;
        }
        selectedTileFrame++;
        // Frames run from 0 through iconFrameMax inclusive.
        if (selectedTileFrame > iconFrameMax) {
            selectedTileFrame = 0;
        }
    }

    private static void decayFlashTimers(int dt) {
        int i = softKeyPressTimers.length - 1;

        for (; i >= 0; i--) {
            // An overshoot below zero is clamped, so timers never stay negative.
            if (softKeyPressTimers[i] > 0) {
                softKeyPressTimers[i] -= dt;
            }
            if (softKeyPressTimers[i] < 0) {
                softKeyPressTimers[i] = 0;
            }
        }
    }

    private final void runPendingAction() {
        // -1 means no action is pending.
        if (pendingAction < 0) {
            return;
        }
        long duration = 300L;

        // Action 0 uses the flash timer unless touchMode is on in mode 0; every other action uses
        // the marker timer.
        if ((touchMode && gameMode == 0) || pendingAction != 0) {
            buttonPressTimers[pendingAction] = 300;
        } else {
            softKeyPressTimers[pendingAction] = 300;
        }

        switch (pendingAction) {
            case 0:
                if (gameMode == 0) {
                    break;
                }
                // Outside mode 0, action 0 returns here without the wait, leaving its timer to
                // decay and pendingAction unchanged.
                selectAtCursor();
                return;
            case 1:
                moveCursor(-1);
                break;
            case 2:
                startLevel();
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

        buttonPressTimers[pendingAction] = 0;
        // In mode 0, action 0 uses a hint only after the wait.
        if (pendingAction == 0) {
            useHint();
        }
        pendingAction = -1;
    }

    private static void decayMarkers(int dt) {
        for (int i = buttonPressTimers.length - 1; i >= 0; --i) {
            if (buttonPressTimers[i] > 0) {
                buttonPressTimers[i] -= dt;
            }
            if (buttonPressTimers[i] < 0) {
                buttonPressTimers[i] = 0;
            }
        }
    }

    private final void showNextMessage() {
        // Only one message is shown per request, because tutorialPending is cleared after each.
        if (labelSlideOffset != 0) return;

        if (tutorialPending) {
            if (tutorialStep >= messageCount) return;

            gameState = 12;
            tutorialSlideDelay = 360;
            int bottomY = halfScreenHeight;
            if (landscape) {
                bottomY = screenHeight - (screenHeight >> 2);
            }
            // The box is the screen width in portrait. In landscape it is the height plus half the
            // difference, so a 320x240 screen gives 280.
            int textBoxWidth = (screenWidth < screenHeight) ? screenWidth : (screenHeight + ((screenWidth - screenHeight) >> 1));
            int textX = (screenWidth - textBoxWidth) >> 1;
            int textY = (screenHeight - bottomY) >> 1;

            // Messages start at string group 17, one group per step.
            int msgIndex = 17 + tutorialStep;
            String text = "";

            switch (tutorialStep) {
                case 0:
                    text = new StringBuffer().append(strings[msgIndex][0]).append("\r\n").append(strings[msgIndex][1]).append("\r\n").append(strings[msgIndex][2]).toString();
                    break;
                case 1:
                    text = strings[msgIndex][touchMode ? 1 : 0];
                    break;
                case 2:
                    text = strings[msgIndex][0];
                    break;
                default:
                    break;
            }

            if (text != null && text.length() > 0) {
                this.openTextBox(text, textX, textY, textBoxWidth, bottomY, true, true, true, 128, false, true);
                runTextBox();
                this.releaseText();
                splashLogoImage = null;
            }
            gameState = 2;

            if (tutorialStep == 0) {
                legendOpen = true;
            }

            tutorialStep++;
            // tutorialDone is set after the last message.
            if (tutorialStep >= messageCount) {
                tutorialDone = true;
            }

            tutorialPending = false;
        }
    }

    private static void advanceStarAnimation() {
        if (starImages == null) return;

        earnedStarFrame++;
        // Index 0 is skipped, so the cycle runs 1 through starFrameCount - 1, and a missing image
        // restarts it at 1.
        if (earnedStarFrame >= starFrameCount) {
            earnedStarFrame = 1;
        }

        if (starImages[earnedStarFrame] == null) {
            earnedStarFrame = 1;
        }

        if (starDelays != null) {
            for (int i = 0; i < starCount; ++i) {
                if (starDelays[i] > 0) starDelays[i]--;
            }
        }
    }

    private static void updateElapsedTime() {
        if (legendOpen) return;
        if (gameOver) return;
        if (stageTimer > 0) return;

        long delta;
        // The first call only records the start; later calls measure from the previous call.
        if (lastClockTime == 0L) {
            delta = 0L;
            lastClockTime = System.currentTimeMillis();
        } else {
            delta = (System.currentTimeMillis() - lastClockTime);
            lastClockTime += delta;
        }

        // In timed mode the clock counts down only when no message, stage end or solution playback
        // is running, and it stops at zero.
        if (gameMode == 1 && labelSlideOffset == 0 && stageTimer == 0 && !solutionPlaying) {
            timeLeftMs = (int) (timeLeftMs - delta);
            if (timeLeftMs < 0) {
                timeLeftMs = 0;
            }
        }

        levelTimeMs += delta;
        timeSinceLastCell = (int) (timeSinceLastCell + delta);
    }

    private static void updateBlink() {
        // Blinking happens only in the last 10 seconds, toggling between frames 0 and 1 every
        // blinkInterval frames.
        if (timeLeftMs <= 0 || timeLeftMs >= 10000) {
            return;
        }

        blinkTick++;
        if (blinkTick >= blinkInterval) {
            blinkTick = 0;
            blinkPhase++;
            if (blinkPhase > 1) {
                blinkPhase = 0;
            }
        }
    }

    private final void playSolutionStep() {
        if (labelSlideOffset != 0) return;
        if (legendOpen) return;
        if (!solutionPlaying) return;

        // Tile values must lie in 0 to pathCount to index this array.
        int[] tileCounts = new int[pathCount + 1];

        int i = 0;
        for ( ; i < boardRows; i++) {
            int j = 0;
            for (; j < gridColumns; j++) {
                tileCounts[boardTiles[i][j]]++;
            }
        }

        // Values with no tiles left are skipped.
        for (; solutionColor <= pathCount && tileCounts[solutionColor] == 0; solutionColor++) {}

        if (solutionColor > pathCount) {
            return;
        }

        if (solutionPause > 0) {
            solutionPause--;
        } else {
            solutionTick++;
            if (solutionTick < solutionInterval) return;
            solutionTick = 0;

            i = 0;
            for (; i < boardRows; i++) {
                int j = 0;
                for (; j < gridColumns; ++j) {
                    // Each pass handles the tiles of the current value whose mark equals solutionStep;
                    // pass 0 starts a path at them and later passes select them.
                    if (boardTiles[i][j] != solutionColor || boardMarks[i][j] != solutionStep) {
                        continue;
                    }
                    if (solutionStep == 0) {
                        startPathAt(j, i);
                    } else {
                        selectCell(j, i);
                    }
                }
            }

            solutionStep++;
            // A value is done after as many passes as it has tiles, so 3 tiles take passes 0, 1
            // and 2; then there is a 5-frame pause before the next value.
            if (solutionStep < tileCounts[solutionColor]) {
                return;
            }
            solutionStep = 0;
            solutionColor++;
            solutionPause = 5;
        }
    }


    // Each row of the table is a menu page: [0] entry type, [2] item count or target page,
    // [3] remembered selection, [4..] target row of each item.
    private static void openMenu(int[][] table, String[] texts, int x, int y, int width, int listHeight, int itemH,
            int gap, boolean overlay) {
        clearFlags();
        currentKey = 0;
        menuTable = table;
        menuTexts = texts;
        menuX = x;
        menuListY = y;
        menuY = y;
        itemWidth = width;
        // Half the width is kept so the up and down arrows can be centred over the list.
        menuHalfWidth = width >> 1;
        menuHeight = listHeight;
        menuRowHeight = itemH;
        menuRowGap = gap;
        menuPage = 0;
        // Page 0's remembered selection is restored each time the menu opens.
        menuCursor = menuTable[menuPage][3];
        inPauseMenu = overlay;
        computeMenuLayout();
    }

    private static void closeMenu() {
        menuHeight = 0;
        itemWidth = 0;
        menuTable = null;
        menuTexts = null;
        footerImage = null;
    }

    private static void paintMenu(Graphics g) {
        if (menuTable == null) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (inPauseMenu) {
            fonts[0].stringWidth("0");
            shadeRect(g, 0, 0, screenWidth, screenHeight, 0, 128);
            int titleY = (topBarHeight >> 1) - shiftRight8(barSlideY);
            drawBar(g, halfScreenWidth, titleY, screenWidth, topBarHeight);
            drawLabelRow(g, fontIndex2, titleY - gridSpacing);
        } else {
            drawBackground(g);
            int logoY = 0;
            int space;
            if (titleBannerImage != null
                    && (space = menuListY - (arrowHeight + 2) - titleBannerImage.getHeight() >> 1) > 0) {
                logoY += space;
            }
            drawBanner(g, screenWidth >> 1, logoY, 17);
        }
        int step = menuRowHeight + menuRowGap;
        int y = menuListY;
        if (pageHasHelpText()) {
            drawHelpText(g, y);
            // A header pushes the list and the touch areas below it down by its height plus one
            // gap.
            y = menuListY + helpBoxHeight + menuRowGap;
        }
        if (hasScrollbar) {
            // A tap above the list is sent as key 50, which chooseMenuRow handles as "up".
            if (isTappedIn(0, 0, screenWidth, y)) {
                currentKey = 50;
            }
            if (isTouchedIn(0, y, screenWidth, menuListHeight)) {
                // The selection follows only the first press point, before any drag. With step 30,
                // a press 65 px below the list top and scrollRow 2, item 4 is selected.
                if (dragOffset == 0) {
                    menuCursor = (byte) (scrollRow + (pressY - y) / step);
                }
                dragOffset = touchY - pressY;
                // The drag is clamped so the list cannot be pulled past its first item at the top
                // or its last item at the bottom.
                int maxDown = scrollRow * step + step - menuRowGap;
                int maxUp = (menuTable[menuPage][2] - scrollRow) * step + step - menuRowGap - menuRowGap;
                if (dragOffset > maxDown) {
                    dragOffset = maxDown;
                }
                if (dragOffset < -maxUp + menuListHeight) {
                    dragOffset = -maxUp + menuListHeight;
                }
            } else {
                if (dragOffset != 0) {
                    // On release the drag is turned into whole items, and the division truncates.
                    // A drag of -75 px with step 30 scrolls 2 items down. The result is then
                    // limited to 0..count - visibleRows.
                    scrollRow += -dragOffset / step;
                    if (scrollRow < 0) {
                        scrollRow = 0;
                    }
                    if (scrollRow > menuTable[menuPage][2] - visibleRows) {
                        // The byte cast assumes the item count stays below 128.
                        scrollRow = (byte) (menuTable[menuPage][2] - visibleRows);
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
            drawArrow(g, 0, menuX + menuHalfWidth, y - 3, arrowColor, arrowShadeColor, false, arrowHeight);
        }
        // Items are clipped to the list band with 1 px of slack, so partly scrolled rows do not
        // spill over the arrows.
        g.setClip(0, y - 1, screenWidth, menuListHeight + 2);
        if (dragOffset == 0) {
            int i = 0;
            while (i < count) {
                drawMenuItem(g, menuX, y, itemWidth, item, item == menuCursor);
                i++;
                item++;
                y += step;
            }
        } else {
            // While dragging, every item from 0 is drawn, shifted by the drag, until one falls
            // below the list area.
            int itemY = y + dragOffset - scrollRow * step;
            for (int i = 0; itemY < menuListY + menuListHeight && i < menuTable[menuPage][2]; i++, itemY += step) {
                drawMenuItem(g, menuX, itemY, itemWidth, i, i == menuCursor);
            }
            // y jumps a whole list height, so the bottom arrow does not move during a drag.
            y += menuListHeight + menuRowGap;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        int bottom = y - menuRowGap;
        if (hasScrollbar) {
            drawArrow(g, 1, menuX + menuHalfWidth, bottom + 3, arrowColor, arrowShadeColor, false, arrowHeight);
            // A tap below the list is sent as "down" (56), except over the two soft-key corners.
            if (isTappedIn(0, bottom, screenWidth, screenHeight - bottom)
                    && !isTouchedIn(0, screenHeight - (softKeyHeight + softKeyPadY), softKeyWidth + barPadX,
                            softKeyHeight + softKeyPadY)
                    && !isTouchedIn(screenWidth - (softKeyWidth + barPadX), screenHeight - (softKeyHeight + softKeyPadY),
                            softKeyWidth + barPadX, softKeyHeight + softKeyPadY)) {
                currentKey = 56;
            }
        }
        drawNavImage(g);
        // The root page gets a different soft-key set from the sub-pages.
        drawBottomBar(g, 0, menuPage == 0 ? 1 : 2);
    }

    // Returns the chosen menu row, -1 when the in-game menu is left and 0 on timeout.
    private final int chooseMenuRow() {
        while (true) {
            // The timeout only applies while urlOpenTime is set. It leaves the main menu and play,
            // sets exitRequested and returns 0, as if nothing had been chosen.
            if (urlOpenTime > 0L && System.currentTimeMillis() - urlOpenTime > timeoutLength) {
                inMainMenu = false;
                inPlay = false;
                exitRequested = true;
                return 0;
            }
            frameTick++;
            rotateAngle(angleStep, pointerShiftY);
            barSlideY = approach(barSlideY, 2, 0);
            slideFooterIn();
            slideBannerIn();
            if (scorePromptOpen) {
                updateAnimations();
            }
            GameUtil.repaintNow();
            // set when the menu page changes
            boolean relayout = false;
            // The positive codes are the MIDP keypad codes: 35 '#', 42 '*', 50 '2', 52 '4', 53
            // '5', 54 '6', 56 '8'.
            switch (currentKey) {
                case -7:
                case 35:
                    flashKey(currentKey);
                    currentKey = 0;
                    if (inPauseMenu) {
                        return -1;
                    }
                    // Back on the root page opens page 3 rather than leaving the menu. Pages not
                    // listed below stay where they are.
                    if (menuPage == 0) {
                        menuPage = 3;
                    } else {
                        switch (menuPage) {
                            case 1:
                            case 2:
                            case 3:
                            case 17:
                            case 19:
                            case 30:
                            case 40:
                                menuPage = 0;
                                break;
                            case 23:
                                menuPage = 1;
                                break;
                            default:
                                break;
                        }
                    }
                    // Whichever page back leads to, its remembered selection is restored.
                    menuCursor = menuTable[menuPage][3];
                    relayout = true;
                    break;
                case -6:
                case -5:
                case 42:
                case 53: {
                    flashKey(currentKey);
                    currentKey = 0;
                    // The selection is stored before leaving, so coming back to this page lands on
                    // the same item.
                    menuTable[menuPage][3] = menuCursor;
                    int target = menuTable[menuPage][menuCursor + 4];
                    // In the main menu target 18 is redirected to 10 unless freshPress is set.
                    if (inMainMenu && target == 18 && !freshPress) {
                        target = 10;
                    }
                    // Targets beyond the table are not pages; they are returned to the caller as
                    // actions.
                    if (target >= menuTable.length) {
                        return target;
                    }
                    // Row type 1 is an action, returned only if [2] is non-zero. Type 2 is an
                    // option toggled only if [3] is non-zero. Type 3 opens page [2], but only if
                    // [3] is non-zero.
                    switch (menuTable[target][0]) {
                        case 1:
                            if (menuTable[target][2] != 0) {
                                return target;
                            }
                            break;
                        case 2:
                            if (menuTable[target][3] != 0) {
                                changeOptionValue(true, 53);
                            }
                            break;
                        case 3:
                            if (menuTable[target][3] == 0) {
                                break;
                            }
                            // Leaving a sub-page forgets its selection. The root page keeps its
                            // selection.
                            if (menuPage > 0) {
                                menuTable[menuPage][3] = 0;
                            }
                            menuPage = menuTable[target][2];
                            // The main menu always enters page 3 on item 1.
                            if (inMainMenu && menuPage == 3) {
                                menuTable[menuPage][3] = 1;
                            }
                            // A zero or negative stored selection on a sub-page starts at item 0.
                            if (menuPage != 0 && menuTable[menuPage][3] <= 0) {
                                menuTable[menuPage][3] = 0;
                                menuCursor = 0;
                            } else {
                                menuCursor = menuTable[menuPage][3];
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
                    changeOptionValue(true, -4);
                    currentKey = 0;
                    break;
                case -3:
                case 52:
                    changeOptionValue(false, -3);
                    currentKey = 0;
                    break;
                case -2:
                case 56:
                    if (!shouldRepeatKey()) {
                        break;
                    }
                    arrowPressNudge = 2;
                    // Down wraps from the last item to the first and resets scrolling. Otherwise
                    // it scrolls one row once the selection passes the last visible row.
                    menuCursor++;
                    if (menuCursor >= menuTable[menuPage][2]) {
                        menuCursor = 0;
                        scrollRow = 0;
                    } else if (menuCursor - scrollRow >= visibleRows) {
                        scrollRow++;
                    }
                    currentKey = 0;
                    break;
                case -1:
                case 50:
                    if (!shouldRepeatKey()) {
                        break;
                    }
                    arrowPressNudge = -2;
                    menuCursor--;
                    if (menuCursor < 0) {
                        // Up wraps to the last item and scrolls so that item is at the bottom.
                        // With 10 items and 4 visible this gives selection 9 and scrollRow 6.
                        // With 3 items the offset would be -2, so it is clamped to 0.
                        menuCursor = (byte) (menuTable[menuPage][2] - 1);
                        scrollRow = (byte) (menuCursor - visibleRows + 1);
                        if (scrollRow < 0) {
                            scrollRow = 0;
                        }
                    } else if (menuCursor < scrollRow) {
                        scrollRow--;
                    }
                    currentKey = 0;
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
            // keyReleasedFlag drops a single key, while justReleased drops every key for as long as it is set.
            if (keyReleasedFlag) {
                currentKey = 0;
                keyReleasedFlag = false;
            }
            if (justReleased) {
                currentKey = 0;
            }
            flushVibration();
            GameUtil.sleepFrame(frameDelay);
        }
    }

    private final void loadAssets() {
        releaseImages();
        softKeyPressedImage = null;
        softKeyImage = null;
        frameImages = null;
        // While plainProgressBar is set and gameState is 5, paintLoadingScreen draws the plain progress bar
        // instead of the level intro.
        plainProgressBar = true;
        gameState = 5;
        // The step total includes one step per entry of spriteGroupIds[1] after the first.
        startLoadingBar(12 + (spriteGroupIds[1].length - 1), 0, footerBottom, screenWidth, 2, strings[0][6]);
        advanceProgress(1);
        preloadGroup(1, true);
        advanceProgress(1);
        loadSoftPanel();
        advanceProgress(1);
        loadMenuBottomImage();
        advanceProgress(1);
        loadNavImage();
        advanceProgress(1);
        // This is cleared so that no earlier banner is left when landscape skips loading one.
        titleBannerImage = null;
        if (!landscape) {
            loadBanner("2");
        }
        advanceProgress(1);
        loadM0Images();
        slideY = toFixed(softKeyHeight);
        advanceProgress(1);
        loadM0Image();
        advanceProgress(1);
        musicTrack = GameUtil.random(firstMusicTrack, lastMusicTrack);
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
        plainProgressBar = false;
    }

    /**
     * deltaX moves in x and deltaY moves in y. While selecting, every move also extends the
     * path through selectCell.
     */
    private final void moveCursor(int deltaX, int deltaY) {
        if (blockInput) {
            return;
        }
        int nextX = cursorCellX + deltaX;
        int nextY = cursorCellY + deltaY;
        // The target must lie inside the grid. Each axis is then checked on its own, so a diagonal
        // move can succeed on one axis only.
        if (nextX >= 0 && nextX < gridColumns && nextY >= 0 && nextY < boardRows) {
            if (cursorCellX + deltaX >= 0 && cursorCellX + deltaX < visibleColumnCount) {
                cursorCellX += deltaX;
            }
            if (cursorCellY + deltaY >= 0 && cursorCellY + deltaY < visibleRowCount) {
                cursorCellY += deltaY;
            }
            if (drawingPath) {
                selectCell(cursorCellX, cursorCellY);
            }
        }
    }

    private static void moveCursorSilently(int dx, int dy) {
        // This moves the cursor without touching the path, so it does nothing mid-selection.
        if (drawingPath) {
            return;
        }
        int nextX = cursorCellX + dx;
        int nextY = cursorCellY + dy;
        if (nextX >= 0 && nextX < gridColumns && nextY >= 0 && nextY < boardRows) {
            if (cursorCellX + dx >= 0 && cursorCellX + dx < visibleColumnCount) {
                cursorCellX += dx;
            }
            if (cursorCellY + dy >= 0 && cursorCellY + dy < visibleRowCount) {
                cursorCellY += dy;
            }
        }
    }

    private final void selectCell(int cellX, int cellY) {
        // Cells outside the grid are ignored.
        if (cellX < 0 || cellY < 0 || cellX >= gridColumns || cellY >= boardRows) {
            return;
        }
        boardImageDirty = true;
        if (tileTypes[cellY][cellX] > 0) {
            // Reaching a tile equal to activeColor closes the path. A path of only one step keeps
            // the selection open. Any other positive tile cancels the selection.
            if (tileTypes[cellY][cellX] == activeColor) {
                addPathStep(activeColor, cellX, cellY, -1);
                if (pathLength[activeColor] <= 1) {
                    return;
                }
                onFlowConnected(activeColor);
            }
            activeColor = 0;
            drawingPath = false;
        } else {
            // Free cells (tile <= 0) just extend the path.
            addPathStep(activeColor, cellX, cellY, -1);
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

    private void panView(int keyCode) {
        // This only acts while panEnabled is set, and only once until panKeyHeld is cleared.
        // Each key pans one view width or height. With a 240 px view on a 480 px screen, offsetX
        // stays within -240..0.
        if (panEnabled && !panKeyHeld) {
            panKeyHeld = true;
            switch (keyCode) {
                case 97: // 'a'
                    offsetX += canvasWidth();
                    if (offsetX > 0) {
                        offsetX = 0;
                    }
                    break;

                case 100: // 'd'
                    offsetX -= canvasWidth();
                    if (offsetX < canvasWidth() - screenWidth) {
                        offsetX = canvasWidth() - screenWidth;
                    }
                    break;

                case 115: // 's'
                    offsetY -= canvasHeight();
                    if (offsetY < canvasHeight() - screenHeight) {
                        offsetY = canvasHeight() - screenHeight;
                    }
                    break;

                case 119: // 'w'
                    offsetY += canvasHeight();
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

    private static void stepLevel(int delta) {
        levelInPack += delta;
        // Mode 0 advances classicPackIndex, and any other mode advances timedPackIndex.
        int packIndex = gameMode == 0 ? classicPackIndex : timedPackIndex;
        // Going forward past the last level wraps to level 0 of the next pack.
        if (levelInPack >= packLevelCounts[packIndex]) {
            levelInPack = 0;
            packIndex++;
            if (packIndex >= packCount) {
                packIndex = 0;
            }
        } else if (levelInPack < 0) {
            levelInPack = packLevelCounts[packIndex] - 1;
            packIndex--;
            if (packIndex < 0) {
                packIndex = packCount - 1;
                levelInPack = packLevelCounts[packIndex] - 1;
            }
        }
        if (gameMode == 0) {
            classicPackIndex = packIndex;
        } else {
            timedPackIndex = packIndex;
        }
    }

    static final void clearFlags() {
        // dirtyFlag is cleared only on a frame where justReleased was set.
        if (justReleased) {
            dirtyFlag = false;
        }
        justPressed = false;
        justReleased = false;
        pressSeen = true;
        if (releasePending) {
            touchActive = false;
        }
    }

    @Override
    public final void paint(Graphics g) {
        if (notStarted) {
            return;
        }
        try {
            if (panEnabled) {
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
        if (notStarted) {
            return;
        }
        try {
            // When drawOrientationWarning handles the whole frame, the state screen is not drawn and
            // flags are not cleared. A level in play is paused here unless its solution plays, the
            // legend is open or the game is over.
            if (drawOrientationWarning(g, 0xFFFFFF, GameUtil.fontTable[0])) {
                if (inPlay && !solutionPlaying && !legendOpen && !gameOver) {
                    lastClockTime = 0L;
                    paused = true;
                    inPlay = false;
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
                    if (paused) {
                        drawGame(g);
                    }
                    paintMenu(g);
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
                    drawSoundPrompt(g);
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
                    paintLoadingScreen(g);
                    break;

                case 6: // '\006'
                    drawLevelSelect(g);
                    break;

                case 8: // '\b'
                    drawBox(g, 0, 0, screenWidth, screenHeight, 0x2BB6E7);
                    drawIntroText(g);
                    // Any press on the intro acts as the select key (53).
                    if (isPressedIn(0, 0, screenWidth, screenHeight)) {
                        currentKey = 53;
                        mediumVibrationPending = true;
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
                    int itemCount = textLines.length;
                    // The panel wraps the text plus a padding margin on each side. With lineH 12,
                    // pad 2, 3 items and padding 4, the height is 14 * 3 + 2 + 8 = 52 px.
                    int panelWidth = textAreaWidth + (padding << 1);
                    int panelHeight = (lineH + pad) * itemCount + pad + (padding << 1);
                    if (iconImage2 != null) {
                        panelHeight += iconHeight + pad;
                    }
                    int px = screenWidth - panelWidth >> 1;
                    int py = screenHeight - panelHeight >> 1;
                    drawPanel(g, px, py, panelWidth, panelHeight);
                    py += padding + pad;
                    if (iconImage2 != null) {
                        drawTiledImage(g, iconImage2, iconCoords, 0, halfScreenWidth, py, Graphics.TOP | Graphics.HCENTER);
                        py += iconHeight + pad;
                    }
                    int icy = py + (lineH >> 1);
                    for (int i = 0; i < itemCount; i++) {
                        fonts[fontSel].drawString(g, textLines[i], halfScreenWidth, icy, Graphics.HCENTER | Graphics.VCENTER);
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
                    int iX = shiftRight8(introBarWidth);
                    // The bar is drawn only for 0 < iX < screenWidth, which also keeps the
                    // division below from dividing by zero.
                    if (iX > 0 && iX < screenWidth) {
                        if (introImage != null) {
                            g.drawImage(introImage, (screenWidth >> 1) - (introImage.getWidth() >> 1), screenHeight - (screenHeight >> 3) - (introImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                        }
                        g.setColor(185, 185, 185);
                        g.fillRect((screenWidth >> 1) - (iX >> 1) - (iX >> 2), screenHeight - (screenHeight >> 4), iX + (iX >> 1), screenHeight <= 320 ? 1 : 2);
                        // Each pixel outward darkens by 640 / iX. With iX 64 the step is 10, and
                        // the colour goes from 740 >> 2 = 185 down to 100 >> 2 = 25 at the ends.
                        // The gradient is mirrored on both sides of the centre.
                        int shadeStep = 640 / iX;
                        int lR = 740;
                        int lG = 740;
                        int lB = 740;
                        for (short i = 0; i < iX; i++) {
                            lR -= shadeStep;
                            lG -= shadeStep;
                            lB -= shadeStep;
                            g.setColor(lR >> 2, lG >> 2, lB >> 2);
                            g.fillRect((screenWidth >> 1) - (iX >> 1) - i - 1, screenHeight - (screenHeight >> 4), 1, screenHeight <= 320 ? 1 : 2);
                            g.fillRect((screenWidth >> 1) + (iX >> 1) + i, screenHeight - (screenHeight >> 4), 1, screenHeight <= 320 ? 1 : 2);
                        }

                    }
                    if (fadeAlpha >= 255) {
                        break;
                    }
                    if (loadingImage != null) {
                        g.drawImage(loadingImage, halfScreenWidth, halfScreenHeight, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    if (fadeAlpha > 0 && fadeAlpha < 255) {
                        BaseCanvas.fillTranslucentRect(g, halfScreenWidth - (loadingWidth >> 1), halfScreenHeight - (loadingHeight >> 1), loadingWidth, loadingHeight, 0x000000, fadeAlpha);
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
                g.drawString("M: " + lastUpdateMs, 0, 40, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void paintLoadingScreen(Graphics g) {
        // loadStepTotal 0 with text shows the text on black, two line heights above the bottom.
        if (loadStepTotal == 0 && loadingText != null) {
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            fonts[0].drawString(g, loadingText, screenWidth >> 1, screenHeight - fonts[0].getHeight() - fonts[0].getHeight(), Graphics.HCENTER | Graphics.TOP);
            return;
        }
        if (plainProgressBar) {
            g.setClip(loadBarX, loadBarY, loadBarWidth, loadBarHeight);
            g.setColor(0xFFFFFF);
            g.fillRect(loadBarX, loadBarY, loadBarWidth, loadBarHeight);
            g.setColor(0xFF0000);
            // The red fill of width loadBarFill is the loading progress.
            g.fillRect(loadBarX, loadBarY, loadBarFill, loadBarHeight);
        } else {
            int cx = screenWidth >> 1;
            int cy = halfScreenHeight;
            // The intro is drawn once. Its images and text are then released and the flag cleared,
            // so later frames do not redraw it.
            if (loadingCardPending) {
                g.setColor(1216492);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawBackground(g);
                byte fontSel = fontIndex2;
                int h0 = fonts[fontSel].getHeight();
                int introPanelWidth = screenWidth - (screenWidth >> 5);
                int introPanelHeight = (h0 << 1) + (h0 << 1) + (h0 << 1) + lampRowHeight;
                drawPanel(g, cx - (introPanelWidth >> 1), cy - (introPanelHeight >> 1), introPanelWidth, introPanelHeight);
                fonts[fontSel].drawString(g, loadingText, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
                // The level number is shown 1-based.
                fonts[fontSel].drawString(g, strings[0][4] + " " + (levelInPack + 1), cx, cy - h0 - h0, Graphics.HCENTER | Graphics.VCENTER);
                backgroundImage = null;
                frameImages = null;
                loadingText = null;
                loadingCardPending = false;
            }
            if (lampImages != null) {
                if (messageIcon != null) {
                    g.drawImage(messageIcon, 0, lampStartY, Graphics.TOP | Graphics.LEFT);
                }
                // The first (loadStepsDone >> 2) + 1 lamps use image 0 and the rest use image 1.
                // loadStepsDone 9 lights 3 lamps.
                int lampCount = (loadStepsDone >> 2) + 1;
                int x = lampStartX + (lampWidth >> 1);
                int y = lampStartY + (lampRowHeight >> 1);
                g.setColor(backColor);
                g.fillRect(lampStartX, lampStartY, lampRowWidth, lampRowHeight);
                for (int lamp = 0; lamp < lampsPerRow; lamp++) {
                    int idx = lamp < lampCount ? 0 : 1;
                    // This gives lampStartX + lamp * (lampWidth + lampSpacing).
                    int lx = x - (lampWidth >> 1);
                    int ly = y - (lampHeight >> 1);
                    if (lampImages != null && lampImages[idx] != null) {
                        g.drawImage(lampImages[idx], lx, ly, Graphics.TOP | Graphics.LEFT);
                    }
                    x += lampWidth + lampSpacing;
                }

            }
        }
    }

	// Steps value toward target and snaps onto it once within epsilon.
	private static int approach(int value, int speed, int target) {
		// Snaps only when the stepped value lands strictly inside target ± epsilon. With
		// epsilon 0 or less, the value reaches target only by stepping onto it exactly.
		if (value != target && (value -= shiftSigned(value - target, speed)) > target - epsilon && value < target + epsilon) {
			value = target;
		}
		return value;
	}

	/**
	 * When resume is true, the track argument is ignored and soundEventCount plays. Nothing plays
	 * while sound is disabled or paused.
	 */
	private final void updateSound(int track, boolean resume) {
		if (soundOn && !isHidden) {
			if (SoundManager.player == null) {
				reclaimMemory();
				SoundManager.init(NET_Lizard.instance);
			}
			if (resume) {
				track = soundEventCount;
			}
			SoundManager.play(track);
		}
	}

	/**
	 * The player is created and the sounds are loaded on the first sound only; later calls play
	 * directly.
	 */
	private static void playSound(int sound) {
		if (soundOn && !isHidden) {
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
		boardVisible = true;
		stageEndStarted = false;
		levelFadeAlpha = 0;
		// The start delay scales with cursorBlinkFrames; for example, cursorBlinkFrames 10 gives 50.
		delayFrames = cursorBlinkFrames * 5;
		redrawAllCells();
		gameOver = false;
		saveCount = initialSaveCount;
		lastClockTime = 0L;
		levelScore = 0;
		levelTimeMs = 0L;
		timeSinceLastCell = 0;
		distinctTileCount = 0;
		pairsJoined = 0;
		moveCount = 0;
		isLastRoundWon = false;
		blockInput = false;
		blinkPhase = 0;
		stageTimer = 0;

		// The intro shows only when this level differs from the last one started in the same mode,
		// so restarting a level skips it.
		if ((gameMode == 0 && lastClassicLevel != levelInPack) ||
				(gameMode == 1 && lastTimedLevel != levelInPack)) {

			tutorialPending = !tutorialDone;

			// tutorialStep 1 suppresses intros in mode 1 only.
			if (tutorialStep == 1 && gameMode == 1) {
				tutorialPending = false;
			}
		}

		// This is recorded after the check above, so the comparison always sees the previously
		// started level.
		if (gameMode == 1) {
			lastTimedLevel = levelInPack;
		} else {
			lastClassicLevel = levelInPack;
		}

		legendOpen = false;
	}

	private final void selectAtCursor() {
		if (stageTimer > 0) {
			return;
		}

		if (blockInput) {
			return;
		}

		// A touch during an active selection only cancels it, and a path starts on the next
		// touch.
		if (drawingPath) {
			drawingPath = false;
			activeColor = 0;
			return;
		}
		startPathAt(cursorCellX, cursorCellY);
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
				// In screen state 12 with no dialog open, these keys highlight index 1 instead
				// of 0.
				if (gameState == 12 && !confirmDialogOpen && !choiceDialogOpen) {
					index = 1;
					break;
				}
				index = 0;
				break;
			// Unlisted codes highlight index 0.
			default:
				break;
		}
		softKeyPressTimers[index] = 1;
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

		softKeyPressTimers[index] = 0;
	}

	/**
	 * dirtyCells is indexed [x][y] and must cover visibleRowCount by visibleColumnCount.
	 */
	private static void redrawAllCells() {
		boardImageDirty = true;

		for (int x = 0; x < visibleRowCount; x++) {
			for (int y = 0; y < visibleColumnCount; y++) {
				dirtyCells[x][y] = true;
			}
		}

		redrawDirtyCells();
	}

	/**
	 * Only the first statCount and hudButtonCount entries are cleared, so the arrays must be at least
	 * that long.
	 */
	private static void finishHudSlide() {
		for (int i = 0; i < statCount; i++) {
			statSlideOffsets[i] = 0;
		}

		for (int i = 0; i < hudButtonCount; i++) {
			buttonSlideOffsets[i] = 0;
		}
	}

	/**
	 * Does nothing until hideState reaches 2. The counter resets before the sound check, so
	 * a call made with sound disabled still uses up its turn.
	 */
	private static void resumeMusicAfterShow() {
		if (hideState < 2) {
			return;
		}

		hideState = 0;
		try {
			if (!soundOn) {
				return;
			}

			// Outside the main menu, the game music plays instead of a random track, and only when
			// gameMusicOn is set.
			if (!inMainMenu) {
				if (!inMainMenu && gameMusicOn) {
					playGameMusic();
				}
				return;
			}
			playRandomTrack();
		} catch (Exception e) {
		}
	}

	/**
	 * With gameMusicOn, a new track starts before resetLevel clears the counters. Only classic
	 * mode (0) marks levels as played.
	 */
	private static void startLevel() {
		if (gameMusicOn) {
			musicTrack = GameUtil.random(firstMusicTrack, lastMusicTrack);
			playGameMusic();
		}
		resetLevel();

		int packIndex = (gameMode == 0) ? classicPackIndex : timedPackIndex;

		if (gameMode == 0) {
			levelPlayed[packIndex][levelInPack] = true;
		}

		loadLevel(packIndex, levelInPack);
		initRandomGrid();
		setTimeTargets(packIndex);
		redrawAllCells();
	}

	/**
	 * Returns true when the record was read. Missing options get defaults that are written back at
	 * once, so the record exists on the next start.
	 */
	private static boolean loadState(byte type) {
		boolean ok = false;
		switch (type) {
			case 0:
				if (!GameUtil.open("NLFLOW2_opt", optionsRecordSize)) {
					if (vibrationAvailable) {
						vibrationOn = true;
					} else {
						vibrationOn = false;
					}
					gameMusicOn = false;
					soundVolume = SoundManager.defaultVolume;
					for (int i = 0; i < packCount; i++) {
						// A value of 1 opens only level 0 of each pack, because moveCursor rejects
						// any level at or above unlockedLevels[pack].
						unlockedLevels[i] = 1;
					}
					saveState((byte) 0);
					break;
				}
				// Fields are read in the exact reverse of the order saveState writes them (volume
				// is written last and read first), so a new field must sit at mirrored positions
				// in both methods.
				soundVolume = GameUtil.readInt(1);
				vibrationOn = GameUtil.readBoolean();
				gameMusicOn = GameUtil.readBoolean();
				for (int idx = packCount - 1; idx >= 0; idx--) {
					// Packs are read from last to first for the same reason.
					levelPlayed[idx] = GameUtil.readBooleans(packLevelCounts[idx]);
				}
				timedBests = GameUtil.readInts(timedMinutes.length);
				pointsSpent = GameUtil.readInt(1);
				solutionAllowed = GameUtil.readBoolean();
				tutorialDone = GameUtil.readBoolean();
				tutorialStep = GameUtil.readInt(1);
				unlockedLevels = GameUtil.readInts(packCount);
				themeIndex = GameUtil.readInt(1);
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
				// Continue data reads saveCount before levelScore, the reverse of the write
				// order.
				continueRecordSize = getSpacing();
				if (GameUtil.exists("NLFLOW2_con")) {
					GameUtil.open("NLFLOW2_con", continueRecordSize);
					saveCount = GameUtil.readInt(1);
					levelScore = GameUtil.readInt(1);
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
				GameUtil.beginWrite(optionsRecordSize);
				GameUtil.write(GameUtil.encodeInt(themeIndex));
				GameUtil.write(GameUtil.encodeInts(unlockedLevels));
				GameUtil.write(GameUtil.encodeInt(tutorialStep));
				GameUtil.write(GameUtil.encodeBoolean(tutorialDone));
				GameUtil.write(GameUtil.encodeBoolean(solutionAllowed));
				GameUtil.write(GameUtil.encodeInt(pointsSpent));
				GameUtil.write(GameUtil.encodeInts(timedBests));
				for (int idx = 0; idx < packCount; idx++) {
					GameUtil.write(GameUtil.encodeBooleans(levelPlayed[idx]));
				}
				GameUtil.write(GameUtil.encodeBoolean(gameMusicOn));
				GameUtil.write(GameUtil.encodeBoolean(vibrationOn));
				GameUtil.write(GameUtil.encodeInt(soundVolume));
				GameUtil.commit("NLFLOW2_opt");
				GameUtil.close();
				return;
			case 1:
				GameUtil.saveRecords("NLFLOW2_rec");
				return;
			case 3:
				continueRecordSize = getSpacing();
				GameUtil.beginWrite(continueRecordSize);
				GameUtil.write(GameUtil.encodeInt(levelScore));
				GameUtil.write(GameUtil.encodeInt(saveCount));
				GameUtil.commit("NLFLOW2_con");
				GameUtil.close();
				break;
			default:
				break;
		}
	}

	private final boolean drawOrientationWarning(Graphics graphics, int bg, TextFont font) {
		int canvasWidth = getWidth();
		int canvasHeight = getHeight();

		// The canvas counts as rotated when the layout width is closer to the actual height and
		// the layout height is closer to the actual width. For example, a 240x320 layout on a
		// 320x240 canvas gives 0 < 80 on both tests.
		boolean rotated =
				(Math.abs(getLayoutWidth() - canvasHeight) < Math.abs(getLayoutWidth() - canvasWidth))
						&& (Math.abs(getLayoutHeight() - canvasWidth) < Math.abs(getLayoutHeight() - canvasHeight));

		if (rotated == false) {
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

				font.drawString(graphics, warningLines[i], x, y, Graphics.TOP | Graphics.LEFT);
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
	 * and 4 mirrors it left to right. Types 1 and 3 swap width and height. processAlpha is passed
	 * on to createRGBImage, so false makes every pixel opaque.
	 */
	private static Image rotateImage(Image image, int startX, int startY, int totalW, int totalH,
	                                 int rotType, boolean processAlpha) {
		int[] pixels = new int[totalW * totalH];
		image.getRGB(pixels, 0, totalW, startX, startY, totalW, totalH);

		int[] results = new int[totalW * totalH];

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
				System.arraycopy(pixels, 0, results, 0, totalW * totalH);
				break;
			case 1:
				srcIndex = 0;

				for (int y = 0; y < totalH; y++) {
					// Source row y becomes destination column totalH - 1 - y. Each source pixel
					// moves down one destination row, which is totalH wide.
					destIndex = (totalH - 1) - y;

					for (int x = 0; x < totalW; x++) {
						results[destIndex] = pixels[(srcIndex++)];
						destIndex += totalH;
					}

				}

				break;

			case 2:
				srcIndex = 0;
				destIndex = (totalW * totalH) - 1;

				for (int y = 0; y < totalH; y++) {
					for (int x = 0; x < totalW; x++) {
						results[destIndex] = pixels[(srcIndex++)];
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
						results[destIndex] = pixels[(srcIndex++)];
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
						results[destIndex] = pixels[(srcIndex++)];
						destIndex--;
					}

				}
		}

		return Image.createRGBImage(results, w, h, processAlpha);
	}

	public final void run() {
		notStarted = false;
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
			inPlay = false;
			NET_Lizard.quit();
			return;
		}

		Input.init(this, tmpFont);

		externalMenuEnabled = Input.isMenuEnabled();

		if (Input.shouldQuit()) {
			NET_Lizard.quit();
			return;
		}

		Input.pointerSupported = checkPointerSupport();

		if (linkUrl == null) {
			linkUrl = Input.getLink();
		}

		hasExtraMenuEntry = Input.hasExtraEntry();

		NavKeys.init(this, fonts[fontIndex2]);
		if (alphaSupported) {
			try {
				alphaSupported = supportsAlpha();
			} catch (Exception e) {
				alphaSupported = false;
			}
		}

		detectTouch();
		loadSpriteTable();
		applyLayoutMode();
		loadStrings();
		if (exitRequested) {
			return;
		}

		// With preloadAll, all 32 loading steps run up front and the options are saved, in place
		// of the logo and the notice screen.
		if (preloadAll) {
			for (int i = 0; i < 32; i++) {
				initStep(i);
			}

			saveState((byte) 0);
		} else {
			showIntroImage();
			if (exitRequested) {
				return;
			}

			waitSecond();
			runNoticeScreen();
		}

		if (musicAvailable) {
			runSoundPrompt();
		}

		splashLogoImage = null;
		titleBannerImage = null;

		reclaimMemory();
		inMainMenu = true;

		while (!exitRequested) {
			if (inMainMenu) {
				gameState = 1;
				runMainMenu();
			} else if (paused) {
				gameState = 1;
				runPauseMenu();
			}

			gameState = 2;
			while (inPlay) {
				if (externalMenuEnabled && Input.update(inMainMenu)) {
					clearFlags();
					currentKey = 0;
					inPlay = false;
					inMainMenu = true;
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

				handleGameKey();

				// currentKey is cleared on request once per frame, after the soft keys are handled.
				if (keyReleasedFlag) {
					currentKey = 0;
					keyReleasedFlag = false;
				}

				if (!inPlay) {
					break;
				}

				if (Input.isBusy()) {
					continue;
				}

				updateGame((int) elapsed);

				drawStartTime = System.currentTimeMillis();
				lastUpdateMs = drawStartTime - loopStart;

				tickFrame();
				frameEnd = System.currentTimeMillis();
				lastDrawMs = frameEnd - drawStartTime;

				elapsed = frameEnd - loopStart;

				// This fixed 7 ms pause is not counted in elapsed.
				try {
					Thread.sleep(7L);
				} catch (Exception exception) {
				}
				// Short frames are padded to frameDelay and then reported as exactly
				// frameDelay, so after the first frame updateGame never gets a shorter step.
				// For example, frameDelay 50 with 20 ms of work sleeps 7 ms, then 30 ms, and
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

	private void runPauseMenu() {
		currentKey = 0;
		touchActive = false;
		paused = true;

		// Settings seed the pause menu. Volume 70 shows as 7 (0 when sound is off), and vibration
		// on shows as 0.
		pauseMenuPages[1][2] = soundOn ? (soundVolume / 10) : 0;
		pauseMenuPages[18][2] = vibrationOn ? 0 : 1;
		pauseMenuPages[20][2] = themeIndex;

		if (!musicAvailable) {
			pauseMenuPages[13] = removeMenuItem(pauseMenuPages[13], 1);
		}

		if (!vibrationAvailable) {
			pauseMenuPages[13] = removeMenuItem(pauseMenuPages[13], 18);
		}

		// Entry 14 is always removed from the pause menu's root list.
		pauseMenuPages[0] = removeMenuItem(pauseMenuPages[0], 14);

		int fontHeight = fonts[fontIndex].getHeight();
		int rowStep = fixedLineHeight > 0 ? fixedLineHeight : fontHeight + (fontHeight >> 1);

		// Box width is clamped between half and all of the screen. For example, on a 240 px screen
		// a width of 96 becomes 120.
		int boxWidth = pauseMenuTextWidth + (padding << 1);

		if (boxWidth > screenWidth) {
			boxWidth = screenWidth;
		} else if (boxWidth < (screenWidth >> 1)) {
			boxWidth = screenWidth >> 1;
		}

		int boxX = halfScreenWidth - (boxWidth >> 1);

		// Arrow space is arrowHeight + 2 unless the first arrow image is loaded, whose height then
		// sets it.
		int arrowSpace = arrowHeight + 2;
		if (arrowImages != null && arrowImages[0] != null) {
			arrowSpace = arrowImages[0].getHeight() + 2;
		}

		int boxHeight;
		int boxY;
		// Layout 3 leaves no room for the soft key bar.
		switch (layoutMode) {
			case 3:
				boxHeight = screenHeight - (arrowSpace << 1);
				boxY = halfScreenHeight - (boxHeight >> 1);
				break;
			default:
				boxHeight = screenHeight - softKeyHeight - (arrowSpace << 1);
				boxY = halfScreenHeight - (boxHeight >> 1);
				break;
		}

		openMenu(pauseMenuPages, strings[2], boxX, boxY, boxWidth, boxHeight, rowStep, 4, true);

		int confirmResult = 1;

		while (confirmResult != 0) {

			int choice = chooseMenuRow();

			confirmResult = 0;

			switch (choice) {
				case 3:
					inPlay = true;
					startLevel();
					break;
				// Leaving for the main menu saves the continue record before images are released.
				case 4:
					reclaimMemory();
					inMainMenu = true;
					inPlay = false;
					saveState((byte) 3);

					releaseImages();

					break;
				// Quitting saves both the continue record and the options record.
				case 5:
					reclaimMemory();
					inPlay = false;

					exitRequested = true;
					saveState((byte) 3);
					saveState((byte) 0);

					releaseImages();

					break;
				case 15:
					tutorialPending = true;
					tutorialStep = 0;
					inPlay = true;
					break;
				default:
					inPlay = true;
					barSlideY = toFixed(screenHeight - buttonBarY);
					break;
			}
		}

		closeMenu();

		paused = false;
		currentKey = 0;
	}

	/**
	 * The previous screen state is restored afterwards. Cheat flags here only ever set the seen
	 * flags and never clear them.
	 */
	private final void showInfo() {
		cheatArmed = true;

		byte previousState = gameState;

		gameState = 12;

		int fh = fonts[fontIndex].getHeight();

		if (fh < fixedLineHeight) {
			fh = fixedLineHeight;
		}

		int h = screenHeight - fh - softKeyHeight;

		openTextBox(GameUtil.decodeString(ringColors), 0, fh, screenWidth, h, true, false, true, 256, true, false);

		runTextBox();

		if (cheatUnlocked[0]) {
			clearScreenFlag = true;
			allLevelsOpen = true;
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
		inMainMenu = false;
		inPlay = true;

		releaseImages();

		gameMode = modeIdx;
		resetLevel();
		loadLevelAssets();
	}

	private static void moveCursor(int action) {
		int previousPack = (gameMode == 0) ? classicPackIndex : timedPackIndex;
		int previousLevel = levelInPack;

		stepLevel(action);

		int newPack = (gameMode == 0) ? classicPackIndex : timedPackIndex;

		// Rejects a level at or beyond the unlocked count and restores the previous pack and
		// level. With unlockedLevels[p] = 3, only levels 0 to 2 are open.
		if (levelInPack >= unlockedLevels[newPack]) {
			if (gameMode == 0) {
				classicPackIndex = previousPack;
			} else {
				timedPackIndex = previousPack;
			}
			levelInPack = previousLevel;
			lockedVibrationPending = true;
			return;
		}

		startLevel();
		// Pack assets reload only when the pack changed, but block images reload every time.
		if (previousPack != newPack) {
			resetCursor(newPack);

			loadPieceImages(themeIndex, newPack, false);
			createBoardBuffer();
		}
		loadBlockImages(newPack);
	}

	/**
	 * A positive direction fades fadeAlpha down from 255 and a negative one fades it up from 0.
	 * Direction must be nonzero or the loop never ends. Each step lasts at least 50 ms, so
	 * direction 15 takes 18 steps and at least 900 ms.
	 */
	private final void fadeScreen(int direction) {
		if (!alphaSupported) {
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

	private void runMainMenu() {
		inMainMenu = true;
		Input.update(inMainMenu);

		currentKey = 0;
		touchActive = false;

		loadAssets();

		// These use the same mappings as the pause menu, with gameMusicOn shown as 1 when on and
		// touchMode shown as 0.
		mainMenuTable[8][2] = soundOn ? (soundVolume / 10) : 0;
		mainMenuTable[9][2] = vibrationOn ? 0 : 1;
		mainMenuTable[33][2] = gameMusicOn ? 1 : 0;
		mainMenuTable[32][2] = themeIndex;
		mainMenuTable[37][2] = touchMode ? 0 : 1;

		if (!musicAvailable) {
			mainMenuTable[1] = removeMenuItem(mainMenuTable[1], 8);
		}

		if (!vibrationAvailable) {
			mainMenuTable[1] = removeMenuItem(mainMenuTable[1], 9);
		}

		if (!soundEnabled) {
			gameMusicOn = false;
			mainMenuTable[1] = removeMenuItem(mainMenuTable[1], 33);
		}

		// Entry 27 appears only with the external menu. Entries 28 and 43 are added only when a
		// link or an extra entry exists.
		if (externalMenuEnabled) {
			int[] posArray = {34};
			mainMenuTable[0] = insertMenuItem(mainMenuTable[0], 27, posArray);
		} else {
			mainMenuTable[0] = removeMenuItem(mainMenuTable[0], 27);
		}

		if (linkUrl != null) {
			int[] posArray = {34, 27};
			mainMenuTable[0] = insertMenuItem(mainMenuTable[0], 28, posArray);
		}

		if (hasExtraMenuEntry) {
			int[] posA = {34, 27, 28};
			mainMenuTable[0] = insertMenuItem(mainMenuTable[0], 43, posA);
		}

		// Entry 25 is offered only when a continue record exists.
		if (GameUtil.exists("NLFLOW2_con")) {
			int[] posA = {8, 33, 9, 32};
			mainMenuTable[1] = insertMenuItem(mainMenuTable[1], 25, posA);
		}

		if (autoPlay) {
			int[] posA = {11, 34, 27, 28, 6};

			if (lightMode) {
				mainMenuTable[0] = insertMenuItem(mainMenuTable[0], 31, posA);
			} else {
				mainMenuTable[0] = insertMenuItem(mainMenuTable[0], 15, posA);
			}
		}

		addLevelEntries();

		int fontHeight = fonts[fontIndex].getHeight();
		int rowStep = fixedLineHeight > 0 ? fixedLineHeight : fontHeight + (fontHeight >> 1);

		int boxWidth = mainMenuTextWidth + (padding << 1);

		if (boxWidth > screenWidth) {
			boxWidth = screenWidth;
		} else if (boxWidth < (screenWidth >> 1)) {
			boxWidth = screenWidth >> 1;
		}

		int boxX = halfScreenWidth - (boxWidth >> 1);

		int arrowSpace = arrowHeight + 2;
		if (arrowImages != null && arrowImages[0] != null) {
			arrowSpace = arrowImages[0].getHeight() + 2;
		}

		int boxHeight = screenHeight - (arrowSpace << 1) - softKeyHeight;
		int boxY = arrowSpace;

		if (titleBannerImage != null) {
			boxHeight = screenHeight - titleBannerImage.getHeight() - (arrowSpace << 1) - softKeyHeight;
			boxY = titleBannerImage.getHeight() + arrowSpace;
		}

		openMenu(mainMenuTable, strings[1], boxX, boxY, boxWidth, boxHeight, rowStep, 4, false);

		int surplus;
		// Half of the spare height below the title, snapped to whole rows, moves the menu down.
		if (titleBannerImage != null && (surplus = toFixed(menuListY - arrowSpace - titleBannerImage.getHeight()) >> 1) > 0) {
			bannerSlideOffset += surplus;
		}

		while (true) {
			if (!inMainMenu) {
				closeMenu();
				return;
			}

			int choice;
			// Results above packMenuIndex pick a timed length; with packMenuIndex 50, result 52 sets
			// timedLengthIndex 1.
			if ((choice = chooseMenuRow()) > packMenuIndex) {
				timedLengthIndex = choice - packMenuIndex - 1;
				nextTimedLevel(true, true);
				continue;
			}

			switch (choice) {
				case 12: {
					gameState = 12;
					int fh = fonts[fontIndex].getHeight();

					if (fh < fixedLineHeight) {
						fh = fixedLineHeight;
					}

					int h = screenHeight - fh - softKeyHeight;

					// The help text key is "h", or "h1" when touchMode is set.
					String txt = "h";
					if (touchMode) {
						txt = txt + "1";
					}

					openTextBox(txt, 0, fh, screenWidth, h, true, false, true, 256, true, false);

					runTextBox();

					releaseText();
					gameState = 1;
					continue;
				}
				case 13:
					showInfo();
					continue;
				case 14:
					inPlay = false;
					inMainMenu = false;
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
					mainMenuTable[1] = removeMenuItem(mainMenuTable[1], 25);
					menuPage = 1;

					computeMenuLayout();

					GameUtil.delete("NLFLOW2_con");
					GameUtil.delete("NLFLOW2_rec");

					resetAllProgress();

					NavKeys.reset();

					mainMenuTable[0] = removeMenuItem(mainMenuTable[0], 11);
					mainMenuTable[0] = removeMenuItem(mainMenuTable[0], 41);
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
				// Any other result clears both flags, so the next pass returns after closeMenu.
				default:
					inPlay = false;
					inMainMenu = false;
					continue;
			}
		}
	}


    // Plays the intro animation, stepping a fixed-point width until it reaches a quarter of the screen.
    private void runIntro() {
        this.introBarWidth = 0;
        this.introStep = 0;
        this.introBarTarget = screenWidth >> 2;
        // Width advances by a fortieth of the target per step, in the same fixed-point unit as
        // introBarWidth.
        this.introBarStep = toFixed(this.introBarTarget) / 40;

        try {
            this.introImage = GameUtil.createImage(GameUtil.decodeString(this.introImageName));
        } catch (Exception e) {
        }

        long lastTime = System.currentTimeMillis();

        while (this.shiftRight8(this.introBarWidth) < this.introBarTarget) {
            this.initStep(this.introStep);
            this.tickFrame();

            try {
                Thread.sleep(7L);
            } catch (Exception e) {
            }

            this.introBarWidth += this.introBarStep;
            ++this.introStep;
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
        this.introBarWidth = toFixed(screenWidth);
        this.introImage = null;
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

        this.flushVibration();
        // Recomputed every frame so a rotation switches the layout.
        landscape = screenWidth > screenHeight;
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
                    if (charsEqual(text.charAt(i),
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

    private final void runLevelSelect() {
        clearFlags();
        this.loadLevelSelect();
        int looping = 1;
        currentKey = 0;

        while (looping != 0) {
            try {
                int scrollStep;
                if (pageSlideOffset > 0) {
                    // The page slide shrinks by an eighth of the screen width per frame, at least
                    // 1; with width 240 and pageSlideWidth 240 it lasts 8 frames.
                    if ((scrollStep = screenWidth >> 3) < 1) {
                        scrollStep = 1;
                    }

                    pageSlideOffset -= scrollStep;
                }

                this.advanceSelectedTileFrame();
                ++frameTick;
                this.tickFrame();
                // Each case pairs a negative device key code with the MIDP digit key code that
                // acts the same (50, 52, 54 and 56 are keys 2, 4, 6 and 8; 42 is '*' and 35 is
                // '#').
                switch (currentKey) {
                case -7:
                case 35:
                    flashKey(currentKey);
                    levelSelectCancelled = true;
                    looping = 0;
                    currentKey = 0;
                    break;
                case -6:
                case -5:
                case 42:
                case 53:
                    flashKey(currentKey);
                    if (gridFocus != 0) {
                        if (pageSlideOffset > 0) {
                            currentKey = 0;
                        } else if (getSelectedLevel() >= unlockedLevels[
                                classicPackIndex] && !allLevelsOpen) {
                            shortVibrationPending = true;
                            currentKey = 0;
                        } else {
                            // levelSelectCancelled tells the caller how the loop ended: true for back keys,
                            // false for a selection.
                            levelSelectCancelled = false;
                            looping = 0;
                            currentKey = 0;
                        }
                    } else {
                        gridFocus = 1;
                        currentKey = 0;
                    }
                    break;
                case -4:
                case 54:
                    if (pageSlideOffset > 0) {
                        currentKey = 0;
                        break;
                    }

                    if (!shouldRepeatKey()) {
                        break;
                    }

                    if (gridFocus == 0) {
                        if (classicPackIndex < packCount - 1) {
                            ++classicPackIndex;
                            this.clampPage();
                            this.clampPageSlot();
                        }

                        currentKey = 0;
                    } else if ((selectedSlot - 3) % levelGridColumns == 0) {
                        // With levelGridColumns of 4 this is true in the rightmost column (cells 3, 7,
                        // 11), so Right there turns the page instead of moving within it.
                        ++pageIndex;
                        int pageCount = pageCounts[classicPackIndex];
                        if (pageIndex >= pageCount) {
                            pageIndex = pageCount - 1;
                        } else {
                            // Moves to the leftmost column of the same row on the next page, then
                            // clamps to that page's item count, e.g. 13 items with 12 per page
                            // leaves 1 cell on page 1.
                            selectedSlot -= levelGridColumns - 1;
                            int limit =
                                    packLevelCounts[classicPackIndex] - pageLevelCount
                                            * pageIndex;
                            if (selectedSlot >= limit) {
                                selectedSlot = limit - 1;
                            }

                            pageSlideOffset = pageSlideWidth;
                            pageSlideDirection = -1;
                        }
                    } else {
                        ++selectedSlot;
                        this.clampPageSlot();
                    }
                    break;
                case -3:
                case 52:
                    if (pageSlideOffset > 0) {
                        currentKey = 0;
                        break;
                    }

                    if (!shouldRepeatKey()) {
                        break;
                    }

                    if (gridFocus == 0) {
                        if (classicPackIndex > 0) {
                            --classicPackIndex;
                            this.clampPage();
                            this.clampPageSlot();
                        }

                        currentKey = 0;
                    } else if (selectedSlot % levelGridColumns == 0) {
                        --pageIndex;
                        if (pageIndex < 0) {
                            pageIndex = 0;
                        } else {
                            selectedSlot += levelGridColumns - 1;
                            pageSlideOffset = pageSlideWidth;
                            pageSlideDirection = 1;
                        }
                    } else {
                        --selectedSlot;
                    }
                    break;
                case -2:
                case 56:
                    if (pageSlideOffset > 0) {
                        currentKey = 0;
                        break;
                    }

                    if (!shouldRepeatKey()) {
                        break;
                    }

                    if (gridFocus == 0) {
                        gridFocus = 1;
                    } else {
                        selectedSlot += levelGridColumns;
                        if (selectedSlot >= pageLevelCount) {
                            selectedSlot -= levelGridColumns;
                        }

                        this.clampPageSlot();
                    }
                    break;
                case -1:
                case 50:
                    if (pageSlideOffset > 0) {
                        currentKey = 0;
                        break;
                    }

                    if (!shouldRepeatKey()) {
                        break;
                    }

                    if (gridFocus != 0) {
                        selectedSlot -= levelGridColumns;
                        if (selectedSlot < 0) {
                            selectedSlot += levelGridColumns;
                            gridFocus = 0;
                        }
                    }
                }

                keyHandled = true;
                // The key is cleared only after release, so a held key keeps coming back each
                // frame and shouldRepeatKey paces it.
                if (keyReleasedFlag) {
                    currentKey = 0;
                    keyReleasedFlag = false;
                }

                Thread.sleep(frameDelay);
            } catch (Exception e) {
            }
        }

        this.playTrack(2);
        this.releaseEffects();
        spriteSheets = null;
        gameState = 1;
    }

    private final void loadLevelSelect() {
        // References are dropped before loading so the old images can be collected first.
        titleBannerImage = null;
        frameImages = null;
        softKeyPressedImage = null;
        softKeyImage = null;
        backgroundImage = null;
        iconImage2 = null;
        plainProgressBar = true;
        gameState = 5;
        // The 8 matches the eight advanceProgress(1) calls below.
        this.startLoadingBar(8, 0, screenHeight - 2, screenWidth, 2, strings[0][6]);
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
        this.sumPackStars();
        // A page slide starts a full screen width away.
        pageSlideWidth = screenWidth;
        gridFocus = 0;
        this.advanceProgress(1);
        gameState = 6;
        this.resetMessage();
        plainProgressBar = false;
    }

    private final void showHelpText() {
        byte savedState = gameState;
        choiceDialogOpen = true;
        gameState = 12;
        int halfH = screenHeight
                >> 1;
        // Parsed as (screenHeight - halfH) >> 1, which centers a half-height box, e.g. height 320
        // gives top 80.
        int top = screenHeight - halfH
                >> 1;
        int lines = strings[8].length;
        String text = "";

        for (int i = 0; i < lines; ++i) {
            text = new StringBuffer().append(text)
                    .append(i == 0 ? "" : "\r\n").append(strings[8][i])
                    .toString();
            // Only the second help line gets countPointsLeft appended.
            if (i == 1) {
                text = new StringBuffer().append(text).append(this.countPointsLeft())
                        .toString();
            }
        }

        dialogSlide = toFixed(screenHeight);
        this.openTextBox(text, 0, top, screenWidth, halfH, false, true, false, 128,
                false, true);
        this.runTextBox();
        this.releaseText();
        // Restores the state saved on entry, whatever runTextBox set.
        gameState = savedState;
        choiceDialogOpen = false;
    }

    private static void setTimeTargets(int pack) {
        levelTimeTarget = packTimeTargets[pack];
        // Integer division, so distinctTileCount must not be 0.
        flowTimeTarget = levelTimeTarget / distinctTileCount;
    }

    private static void updateScrollThumb() {
        scrollKnobY = scrollTrackY;
        if (scrollMax - scrollMin != 0) {
            // Maps scrollPos (8 fractional bits) from scrollMin..scrollMax onto the thumb track.
            // With min 0, max 100, pos 50, clip 200 and thumb 40, the offset is 80.
            scrollKnobY += ((scrollPos >> 8) - scrollMin) * (scrollTrackHeight
                    - scrollKnobHeight) / (scrollMax - scrollMin);
        }

    }

    private static void computePageCounts() {
        pageLevelCount = levelGridColumns * levelGridRows;

        for (int i = 0; i < packCount; ++i) {
            // Ceiling division: 13 items on a 4x3 page give 2 pages.
            pageCounts[i] = packLevelCounts[i] / pageLevelCount;
            if (packLevelCounts[i] % pageLevelCount != 0) {
                ++pageCounts[i];
            }
        }

    }

    private static void setVolume(int volume) {
        SoundManager.volume = volume;
        SoundManager.applyVolume();
    }

    private static void moveCursor(int newCol, int newRow, boolean silent) {
        // A silent move skips the trail. The center always follows the cursor.
        if (!silent) {
            routePathGap(cursorCol, cursorRow, newCol, newRow);
        }

        cursorCol = newCol;
        cursorRow = newRow;
        cursorCellX = newCol;
        cursorCellY = newRow;
    }

    public final void showNotify() {
        isHidden = false;
        // Only 1 advances to 2, so repeated notifies do not go further.
        if (hideState == 1) {
            ++hideState;
        }

        super.showNotify();
    }

    private final void playTrackIfInRange(int track) {
        // Actions at or above soundEventCount are ignored.
        if (track >= soundEventCount) {
            return;
        }

        this.updateSound(track, false);
    }

    private static void startMusic() {
        SoundManager.start();
    }

    private static void stopMusic() {
        SoundManager.stop();
    }

    private final void startPathAt(int x, int y) {
        // boardRows is the row bound and gridColumns the column bound. Boards are indexed
        // [row][column].
        if (x >= 0 && y >= 0 && x < gridColumns && y < boardRows) {
            int tile = boardTiles[y][x];
            int chain;
            // A typed tile starts a new path from scratch. A cell already on a chain cuts the
            // chain back to it.
            if (tileTypes[y][x] > 0) {
                markDirtyFrom(tile, 0);
                pathLength[tile] = 0;
                activeColor = tile;
                addPathStep(tile, x, y, -1);
                drawingPath = true;
            } else if ((chain = findChainIndex(x, y)) > 0) {
                removeStepsAt(x, y);
                activeColor = chain;
                addPathStep(chain, x, y, -1);
                drawingPath = true;
            }

            // Set for any cell in range, even when nothing changed.
            boardImageDirty = true;
        }
    }

    private static void playGameMusic() {
        if (!isHidden && hideState == 0) {
            if (gameMusicOn) {
                // The sound is loaded and the player created only on first use.
                if (SoundManager.sounds == null) {
                    SoundManager.load(NET_Lizard.soundPrefix);
                    if (SoundManager.player == null) {
                        SoundManager.createPlayer();
                    }
                }

                if (!isHidden) {
                    SoundManager.play(musicTrack);
                }
            }

        }
    }

    private final void playTrack(int track) {
        // Track 3 also stops music that is playing. Every track then goes to playTrackIfInRange.
        if (track == 3 && SoundManager.isPlaying()) {
            stopMusic();
        }

        this.playTrackIfInRange(track);
    }

    private static void routePathGap(int x1, int y1, int x2, int y2) {
        int dx = GameUtil.abs(x2 - x1);
        int dy = GameUtil.abs(y2 - y1);
        // Only jumps of more than one cell, or exact diagonal steps, call findRoute. Single
        // orthogonal steps and no movement draw nothing.
        if (dx > 1 || dy > 1) {
            findRoute(activeColor, x1, y1, x2, y2);
            return;
        }

        if (dx == 1 && dy == 1) {
            findRoute(activeColor, x1, y1, x2, y2);
        }

    }

    private final void nextTimedLevel(boolean newRun, boolean enterTimedMode) {
        // Rerolls until the pick differs from lastTimedLevel, so the same one is never chosen twice
        // in a row.
        do {
            levelInPack = GameUtil.random(0, packLevelCounts[timedPackIndex] - 1);
        } while (levelInPack == lastTimedLevel);

        if (newRun) {
            totalMoves = 0;
            totalPairsJoined = 0;
            timedLevelsSolved = 0;
            previousBest = timedBests[timedLengthIndex];
            // Minutes to milliseconds plus 999, e.g. 3 becomes 180999.
            timeLeftMs = timedMinutes[timedLengthIndex] * 60000 + 999;
            timeLimitMs = timeLeftMs;
        } else {
            ++timedLevelsSolved;
            totalMoves += moveCount;
            totalPairsJoined += pairsJoined;
        }

        if (enterTimedMode) {
            this.enterMode(1);
        } else {
            startLevel();
            this.loadBlockImages(timedPackIndex);
        }
    }

    private boolean supportsAlpha() {
        // alphaSupportState is a cached tri-state: negative means untested, 0 means no, and 1 means yes.
        if (alphaSupportState < 0) {
            alphaSupportState = 0;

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
                    alphaSupportState = 1;
                }

                if (alphaSupportState > 0 && Display.getDisplay(
                        NET_Lizard.instance).numAlphaLevels() > 2) {
                    alphaSupportState = 1;
                } else {
                    alphaSupportState = 0;
                }
            } catch (Exception e) {
                alphaSupportState = 0;
            }
        }

        if (alphaSupportState > 0) {
            return true;
        } else {
            return false;
        }

    }

    private boolean isNokiaS40() {
        // A negative nokiaCheckState means unchecked. The answer is cached in it.
        if (nokiaCheckState < 0) {
            nokiaCheckState = 0;
            if (containsText("Nokia_S40.2_240x320_2", "Fly", false)) {
                nokiaCheckState = 1;
            }
        }

        if (nokiaCheckState > 0) {
            return true;
        } else {
            return false;
        }

    }

    static final boolean isTouchedIn(int x, int y, int w, int h) {
        // Rectangles are half-open, and a hit is possible only while touchActive holds.
        if (touchActive && touchX >= x && touchX < x + w
                && touchY >= y && touchY < y + h) {
            return true;
        } else {
            return false;
        }

    }

    static final boolean isTappedIn(int x, int y, int w, int h) {
        // Counts as a tap only if both the press point and the current point are inside, the
        // pointer moved at most 10 px on each axis, and the press lasted at most 410 ms.
        if (justReleased && pressX >= x && pressX < x + w && pressY >= y
                && pressY < y + h && touchX >= x && touchX < x + w
                && touchY >= y && touchY < y + h
                && Math.abs(touchX - pressX) <= 10
                && Math.abs(touchY - pressY) <= 10
                && releaseTime - pressTime <= 410L) {
            return true;
        } else {
            return false;
        }

    }

    static final boolean isPressedIn(int x, int y, int w, int h) {
        // Tests the press point, not the current one.
        if (touchActive && justPressed && pressX >= x && pressX < x + w
                && pressY >= y && pressY < y + h) {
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
            touchX = pointerX;
            touchY = pointerY + pointerShiftY;
            if (panEnabled) {
                touchX -= offsetX;
                touchY -= offsetY;
            }

            if (pressed) {
                repeatCount = 0;
                freshPress = true;
                usingKeys = false;
            }

            // keep the pointer inside the screen by shifting the drag offset
            if (touchY < 0) {
                pointerShiftY += -touchY;
                touchY = pointerY + pointerShiftY;
            }

            try {
                int maxY;
                if ((maxY = screenHeight - 1) > 0 && touchY > maxY) {
                    pointerShiftY -= touchY - maxY;
                    touchY = pointerY + pointerShiftY;
                }
            } catch (Exception e) {
            }

            if (pressed) {
                touchActive = true;
                pressSeen = false;
                releasePending = false;
                justPressed = true;
            }

            // The press point and press time are kept in pressX, pressY and pressTime.
            // touchX and touchY follow the pointer.
            if (pressed) {
                pressX = touchX;
                pressY = touchY;
                pressTime = System.currentTimeMillis();
            }

            resumeMusicAfterShow();
        }

        if (released) {
            justReleased = true;
            releaseTime = System.currentTimeMillis();
            // A release keeps touchActive unless pressSeen was set after the press.
            if (pressSeen) {
                touchActive = false;
            } else {
                releasePending = true;
            }
        }

    }

    // Touch cheat input: the screen is split into a 3x4 grid of key cells.
    private void checkCheatKeys() {
        if (!cheatArmed) {
            return;
        }

        // Cell index runs row by row, row * 3 + col, so numericKeyCodes needs at least 12 entries.
        int cellWidth = thirdScreenWidth;
        int cellHeight = screenHeight >> 2;
        int index = 0;
        int found = 0;
        int row = 0;
        int rowY = 0;

        while (row < 4) {
            int col = 0;
            int colX = 0;

            while (col < 3) {
                if (isPressedIn(colX, rowY, cellWidth, cellHeight)) {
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
            currentKey = 53;
        }
    }

    private final void onFlowConnected(int flow) {
        this.playTrack(GameUtil.random(1, 2));
        ++moveCount;
        this.bounceDots(flow);
        int scoreGain;
        if (timeSinceLastCell <= flowTimeTarget) {
            scoreGain = messageCount;
        } else {
            int adjusted;
            // Gain drops linearly from messageCount to 0 between flowTimeTarget and twice flowTimeTarget,
            // with a floor of 1. For example, flowTimeTarget 10, messageCount 100 and timeSinceLastCell 15 give 100
            // * 5 / 10 = 50.
            if ((adjusted = (flowTimeTarget << 1) - timeSinceLastCell) > 0) {
                scoreGain = messageCount * adjusted / flowTimeTarget;
            } else {
                scoreGain = 1;
            }
        }

        // Points count once per flow, and only when the path is claimed.
        if (!flowScored[flow]) {
            flowScored[flow] = true;
            if (isPathClaimed(flow)) {
                levelScore += scoreGain;
            }
        }

        timeSinceLastCell = 0;
    }

    private final void useHint() {
        if (gameOver) {
            return;
        }

        if (gameMode == 1) {
            return;
        }

        finishHudSlide();
        this.tickFrame();
        // With musicOn off, the round result must be confirmed before anything is placed.
        if (!musicOn) {
            this.showRoundResult();
            if (!confirmed) {
                return;
            }

            pointsSpent += hintCost;
        }

        // Nothing is placed once pairsJoined reaches the tile kind count.
        if (pairsJoined >= distinctTileCount) {
            return;
        }

        int pick = GameUtil.random(0, levelColorIds.length - 1);

        while (true) {
            int chain = levelColorIds[pick];
            // Scans forward from a random start, wrapping to 0, and takes the first unsolved
            // chain.
            if (!chainSolved[chain]) {
                int maxDepth = 0;

                for (int row = 0; row < boardRows; ++row) {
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
                boardImageDirty = true;
                ++moveCount;
                this.bounceDots(chain);
                return;
            }

            ++pick;
            if (pick >= levelColorIds.length) {
                pick = 0;
            }
        }
    }

    private void flushVibration() {
        // While this returns early, the pending flags are left set.
        if (this.isNokiaS40()) {
            return;
        }

        // Priority is longVibrationPending, then mediumVibrationPending, then the default. All four requests are
        // cleared even with vibrationOn off, so they never pile up.
        if (shortVibrationPending || lockedVibrationPending || mediumVibrationPending || longVibrationPending) {
            int vibrationMs = 36;
            if (mediumVibrationPending) {
                vibrationMs = 77;
            }

            if (longVibrationPending) {
                vibrationMs = 130;
            }

            if (vibrationOn) {
                try {
                    SoundManager.vibrate(vibrationMs);
                } catch (Exception e) {
                }
            }

            longVibrationPending = false;
            mediumVibrationPending = false;
            lockedVibrationPending = false;
            shortVibrationPending = false;
        }

    }

    private static void closeSound() {
        if (vibrationOn) {
            SoundManager.close();
        }

    }

    private static void computeMenuLayout() {
        rowOffset = 0;
        scrollRow = 0;
        int top = -menuRowGap;
        int step = menuRowHeight + menuRowGap;
        int limit = menuTable[menuPage][2];
        int bottom = menuHeight;
        int count = 0;

        // Rows fit while the next step stays within menuHeight. Starting at -menuRowGap drops
        // the gap before the first row. With menuHeight 200, row 30 and gap 10, 5 rows fit, capped
        // by the row's item limit.
        while (top + step <= bottom && count < limit) {
            ++count;
            top += step;
            ++rowOffset;
        }

        visibleRows = rowOffset;
        // Centers the leftover height below the last row under menuY.
        menuListY = menuY + (bottom - top >> 1);
        menuListHeight = top;
        if (pageHasHelpText()) {
            // Parsed as (screenHeight - (...)) >> 1, which centers the list on the whole screen.
            menuListY = screenHeight - (menuListHeight + helpBoxHeight
                    + menuRowGap) >> 1;
        } else {
            helpBoxHeight = 0;
        }

        if (!inPauseMenu && menuPage == 2) {
            menuTable[packMenuIndex][2] = timedPackIndex;
        }

        // Scrolls so that menuCursor becomes the last visible row.
        if (menuCursor >= visibleRows) {
            scrollRow = (byte)(menuCursor - visibleRows + 1);
        }

        if (limit > visibleRows) {
            hasScrollbar = true;
        } else {
            hasScrollbar = false;
        }

    }

    private static void drawMenuItem(Graphics graphics, int x, int y, int w,
            int index, boolean selected) {
        int textIndex = getItemTextIndex(index);
        String label = menuTexts[textIndex];
        if (inPauseMenu && menuPage == 13
                && menuTable[menuPage][index + 4] == 20) {
            label = new StringBuffer().append(label).append(" ").append(
                    menuTable[20][2] + 1).toString();
        }

        if (!inPauseMenu && menuPage == 1 && menuTable[menuPage][index + 4]
                == 32) {
            label = new StringBuffer().append(label).append(" ").append(
                    menuTable[32][2] + 1).toString();
        }

        if (!inPauseMenu && menuPage == 2 && index > 0 && index
                <= timedMinutes.length) {
            label = new StringBuffer().append(label).append("  ").append(
                    timedBests[index - 1]).append(" ").append(strings[
                            hintSection][0]).toString();
        }

        int pad = padding;
        // Caps the label at five eighths of the screen, e.g. 150 px on a 240 px screen. The lower
        // bound and the selection padding are applied after this.
        int maxW = screenWidth - (screenWidth >> 2) - (screenWidth >> 3);
        int labelW;
        if ((labelW = paused ? pauseMenuTextWidth : mainMenuTextWidth) > maxW) {
            labelW = maxW;
        }

        if (labelW < halfScreenWidth) {
            labelW = halfScreenWidth;
        }

        if (selected) {
            labelW += pad << 1;
        }

        if (labelW > screenWidth - (pad << 1)) {
            labelW = screenWidth - (pad << 1);
        }

        int rowH = menuRowHeight;
        drawButton(graphics, menuX + menuHalfWidth, y + (menuRowHeight >> 1),
                labelW + (pad << 1), rowH, selected);
        if (!inPauseMenu && menuPage == 2 && index == 0) {
            int boxW = labelW + (pad << 1);
            drawDefaultArrow(graphics, 2, menuX + menuHalfWidth - (boxW >> 1),
                    y + (menuRowHeight >> 1), true);
            drawDefaultArrow(graphics, 3, menuX + menuHalfWidth + (boxW >> 1),
                    y + (menuRowHeight >> 1), true);
        }

        // The label is drawn only for a non-negative kind.
        if (textIndex >= 0) {
            if (layoutMode == 0) {
                ++y;
            }

            GameUtil.drawText(graphics, fonts[fontIndex], label,
                    screenWidth - labelW >> 1, y, labelW, rowH, selected,
                    menuX + menuHalfWidth, y + (menuRowHeight >> 1), 3);
        }

        // A tap acts like a key: on option items, the right half sends 54 and the left half 52;
        // other items send 53.
        if (isTappedIn(x, y, w, rowH)) {
            menuCursor = index;
            if (isOptionItem(menuCursor)) {
                if (pressX >= menuX + menuHalfWidth) {
                    currentKey = 54;
                    mediumVibrationPending = true;
                    return;
                }

                currentKey = 52;
                mediumVibrationPending = true;
            } else {
                currentKey = 53;
                mediumVibrationPending = true;
            }
        }

    }

    private static int getItemTextIndex(int index) {
        int code = menuTable[menuPage][index + 4];
        int result = -1;
        // Codes past the end of menuTable are returned negated, so a negative result means the
        // entry is not a row reference.
        if (menuTable.length <= code) {
            return (byte) -code;
        } else {
            // Kind 2 returns the entry that the referenced row's own [2] field selects, counting
            // from index 4.
            switch (menuTable[code][0]) {
            case 1:
                result = menuTable[code][1];
                break;
            case 2:
                result = menuTable[code][menuTable[code][2] + 4];
                break;
            case 3:
                result = menuTable[code][1];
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

    /** Keypad '0' in play: asks for the solution to be played (see startAutoSolve). */
    private static void handleZeroKey() {
        startAutoSolve();
    }

    /** Size of the visible canvas, which the locked view pans across. */
    private int canvasWidth() {
        return getWidth();
    }

    private int canvasHeight() {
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
