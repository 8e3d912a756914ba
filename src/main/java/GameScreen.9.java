import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable
{
    static int cellHeight;
    static int tileWidth;
    static boolean debug;
    static boolean hasBigFont;
    static int textLen;
    static int baseLevelSize;
    static byte fontIndex2;
    static int[] blockIds;
    static int[][] boardTiles;
    static int[][] boardMarks;
    static int scrollOffset;
    static int cols;
    static int boardWidth;
    static int gridColumns;
    static int boardHeight;
    static int hintTimer;
    static int maxProgress;
    static int gameMode;
    public static boolean soundEnabled;
    public static boolean musicEnabled = true;
    public static boolean hintsEnabled;
    static boolean[][] visited;
    static final int[] spriteDataName;
    static final int[] logoName;
    static final int[] stringsName;
    static int[][][] levelLayouts;
    static int bgIndex;
    static int pathCount;
    static int pageStart;
    static int currentState;
    static int spriteCount;
    static int[] levelCounts2;
    static int bonusLimit;
    static int iconFrameMax;
    private static int sheetCount;
    static int imageCount;
    static int bulletFrame;
    static int winState;
    static int messageX;
    static int[][] loadGroups;
    static int[] levelThresholds;
    static boolean cooldownsIdle;
    static boolean introShown;
    static boolean fieldsCleared;
    static boolean fadeOut;
    static boolean hasScrollbar;
    static boolean loadFailed;
    static boolean blockInput;
    static boolean aiTurn;
    static boolean animating;
    static boolean bannerShown;
    static boolean menuActive;
    static boolean exitRequested;
    static boolean busyFlag2;
    static boolean textVisible;
    static boolean bonusVisible;
    static boolean gameOver;
    static boolean dimBackground;
    static boolean revealMode;
    static boolean menuButtonHeld;
    static boolean busyFlag;
    static boolean wideLayout;
    public static boolean fastMode;
    static boolean bonusActive;
    public static boolean autoPlay2;
    static boolean levelFinished;
    static boolean boardDirty;
    static Image[] preloadImages;
    static Image backBuffer;
    static int[] buttonCoords;
    static int animStep;
    static int bottomHeight;
    static int frameCount;
    static int pendingCells;
    static int stageTimer;
    static int startX;
    static int spreadTick;
    static int spreadDelay;
    static int spreadInterval;
    static int messageTimer;
    static int footerOffsetY;
    static int bannerSize;
    static int[] flashTimers; // timer of animation after player's action
    static int[] markerTimers;
    static int minSpreadLevel;
    public static boolean busyScreen;
    static int labelMaxWidth;
    static int cursorPos;
    static int animFrame;
    static int animIndexA;
    static int altLevelRow;
    static int levelGroup;
    static int waveTick;
    static int waveInterval;
    static int waveStep;
    static int fadeAlpha2;
    static int fadeTimer;
    static int fadeDirection;
    static int epsilon;
    static GameFont[] fonts;
    static boolean compactLayout;
    static int[][] cellGrid;
    private static int screenHeight;
    private static int centerY2;
    static int depthLimit;
    static long startTime;
    static long[][] cellTimes;
    static int columns;
    static int[] columnX;
    static int[] columnOffset;
    static int cooldownBlock;
    static int clearSize;
    static int[] clearBuffer;
    static int[] secondDigits;
    static int[] altValues;
    static int menuTick;
    static String[] buttonLabels;
    static int loadTotal;
    static int loadDone;
    static int loadBarWidth;
    static long lastLoadTick;
    static int loadBarMax;
    static boolean[][] cellFlags;
    static int totalCells;
    static int[] cellsPerLevel;
    static int levelCount;
    static int scoreCap;
    static int messageCount;
    public static boolean paused;
    static int textMaxWidth;
    static Image logoImage2;
    public static byte gameState;
    static int moveIndex;
    static int[][] pendingCells2;
    static boolean isFlinging;
    static int completionPercent;
    static int[][] cellPosX;
    static int[][] cellPosY;
    static int[] effectTimers;
    static Image effectImage;
    static int iconFrame;
    static int pendingAction;
    private static int saveSize;
    static int halfFontHeight;
    static int arrowStep;
    static boolean reverseMode;
    static int angle;
    static short[] spriteHeight;
    static short[] spriteWidth;
    static short[] spriteX;
    static short[] spriteY;
    static Image[] sheetImages;
    static byte[] sheetIds;
    static short[] spriteParam;
    static short[] spriteOffset;
    static int iconIndexBase;
    static Image[] buttonImages2;
    static int buttonHeight;
    static int buttonWidth;
    static int endTag;
    public static String[][] strings;
    static int[] bestScores;
    static int currentLevel;
    static int elapsedMs;
    static int levelTime;
    private static long idleStart;
    static int animFrame2;
    static int animTick;
    static int animInterval;
    static int cursorCol;
    static int cursorRow;
    static Image[] blockImages;
    static Image[][] animFrames;
    private static int screenWidth;
    static int energy;

    private static void loadLogoImage(boolean clearStatus) {
        if (logoImage2 == null) {
            try {
                // Any exception while creating the logo leaves it null; running out of memory
                // there reaches the outer handler.
                try {
                    logoImage2 = GameUtil.createImage(GameUtil.decodeString(logoName));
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
            showStatus("");
        }
    }

    private final void preloadGroup(int group, boolean firstPart) {
        // Loading the first part starts a fresh sheet array, so the second part must come after
        // the first to fill the same array.
        if (sheetImages == null || firstPart) {
            sheetImages = new Image[sheetCount];
        }
        int[] ids;
        int length;
        if ((length = (ids = loadGroups[group]).length) <= 0) {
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
            if (selected[i] < sheetImages.length && sheetImages[selected[i]] == null) {
                if (firstPart) {
                    loadSheetImage(selected[i]);
                } else {
                    loadSheetFrames(selected[i]);
                }
            }
        }
    }

    private static void loadSpriteTable() {
        int pos = 0;
        byte[] data;
        int count;
        // seven bytes per sprite entry
        spriteX = new short[count = (data = GameUtil.resources.loadBytes(GameUtil.decodeString(spriteDataName), -1)).length / 7];
        spriteY = new short[count];
        spriteWidth = new short[count];
        spriteHeight = new short[count];
        spriteParam = new short[count];
        spriteOffset = new short[count];
        sheetIds = new byte[count];
        // A 15-byte file yields 2 entries, and the trailing byte is ignored.
        for (int i = 0; i < count; i++) {
            // The first five fields are read unsigned (0 to 255); the offset and sheet id stay
            // signed (-128 to 127).
            spriteX[i] = (short) (data[pos++] & 0xff);
            spriteY[i] = (short) (data[pos++] & 0xff);
            spriteWidth[i] = (short) (data[pos++] & 0xff);
            spriteHeight[i] = (short) (data[pos++] & 0xff);
            spriteParam[i] = (short) (data[pos++] & 0xff);
            spriteOffset[i] = (short) data[pos++];
            sheetIds[i] = data[pos++];
            // sheetCount ends as the highest sheet id plus one and is never lowered by a later
            // load.
            if (sheetCount <= sheetIds[i]) {
                sheetCount = sheetIds[i] + 1;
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
                buttonWidth = buttonImages2[i].getWidth();
                buttonHeight = buttonImages2[i].getHeight();
            }
        }
    }

    private static void loadStrings() {
        strings = GameUtil.resources.loadStrings(GameUtil.decodeString(stringsName));
        // A missing string table reports the load error, sets loadFailed and leaves strings null.
        if (strings == null) {
            NET_Lizard.onLoadError();
            loadFailed = true;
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
                    textMaxWidth = maxWidth;
                    break;
                case 2:
                    labelMaxWidth = maxWidth;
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
        int length = blockIds.length;
        for (int i = 0; i < length; i++) {
            // Block ids are 1-based: with size 2 and baseLevelSize 5, id 1 loads "bl7_0" into slot
            // 0.
            int block = blockIds[i] - 1;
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
                                animFrames[block][frame] = cropImage(blockImages[block], x, 0, frameWidth, height, transform, true);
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
        if (loadTotal == 0) {
            return;
        }
        if ((loadDone += step) > loadTotal) {
            loadDone = loadTotal;
        }
        if (debug) {
            System.out.println(loadDone);
        }
        // With 3 of 12 steps done and loadBarMax 120, the bar is 30 wide.
        loadBarWidth = loadDone * loadBarMax / loadTotal;
        tickFrame();
        try {
            Thread.sleep(7L);
        } catch (Exception e) {}
        long now;
        // After the fixed 7 ms pause, a further sleep keeps steps at least 5 ms apart.
        if ((now = System.currentTimeMillis()) - lastLoadTick <= 5L) {
            try {
                Thread.sleep(5L - (now - lastLoadTick));
            } catch (Exception e) {}
        }
        lastLoadTick = now;
    }

    private static void initStep(int step) {
        switch (step) {
            case 0:
                // The per-level arrays are sized here, so this step must come before any use of
                // cellsPerLevel or cellFlags.
                cellsPerLevel = new int[levelCount];
                totalCells = 0;
                cellFlags = new boolean[levelCount][];
                cellPosX = new int[levelCount][];
                cellPosY = new int[levelCount][];
                cellTimes = new long[levelCount][];
                for (int i = 0; i < levelCount; i++) {
                    cellsPerLevel[i] = levelCellCount(i);
                    cellFlags[i] = new boolean[cellsPerLevel[i]];
                    cellPosX[i] = new int[cellsPerLevel[i]];
                    cellPosY[i] = new int[cellsPerLevel[i]];
                    cellTimes[i] = new long[cellsPerLevel[i]];
                    totalCells += cellsPerLevel[i];
                }
                // Save size: 3 levels of 25 cells and 3 best scores give 12 + 75 + 6 + 6 = 99.
                saveSize = 12 + totalCells + (bestScores.length << 1) + (levelCount << 1);
                return;
            case 1:
                {
                    if (Media.current == null) {
                        Media.init(NET_Lizard.instance);
                    }
                    initPhase((byte) 0);
                    return;
                }
            case 2:
                return;
            case 3:
                altValues = new int[2];
                secondDigits = new int[2];
                levelThresholds = new int[levelCount];
                for (int i = 0; i < levelCount; i++) {
                    // Thresholds grow by 5000 per level: level 0 gets 20000 and level 2 gets
                    // 30000.
                    levelThresholds[i] = 20000 + i * 5000;
                }
                halfFontHeight = fonts[fontIndex2].getHeight() >> 1;
                return;
            case 4:
                initLayout();
                return;
            case 5:
                initButtons();
                return;
            case 6:
                initBackground();
                return;
            case 7:
                {
                    initPhase((byte) 1);
                    return;
                }
            case 8:
                for (int i = 0; i < levelCount; i++) {
                    prepareLevel(levelGroup, i, true);
                }
                // Preloaded images are dropped once every level has been prepared.
                preloadImages = null;
                return;
            case 9:
                initBoard();
                break;
            default:
                break;
        }
    }

    private final void updateGame(int dt) {
        if (paused) {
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
        rotateAngle(arrowStep, halfFontHeight);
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
        currentState = this.checkGameState();
        if (stageTimer > 0) {
            // While any cell is still filled, the end-of-stage sequence waits.
            if (anyCellFilled()) {
                return;
            }
            if (bonusActive) {
                bonusActive = false;
                advanceTurn();
                return;
            }
            if (gameMode == 1 && elapsedMs > 0) {
                this.newLevel(false, false);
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
                    this.initMenu();
                }
            }
        } else {
            this.handleTimeout();
            if (bottomHeight > 0) {
                --bottomHeight;
            }
            energy = snapToward(energy, 2, 0);
            this.updateSelection();
        }
    }

    private static void renderBackground() {
        if (backBuffer == null) {
            return;
        }
        if (!boardDirty) {
            return;
        }
        Graphics graphics = backBuffer.getGraphics();
        int row = 0;
        // The board is redrawn only when boardDirty is set. Rows run over boardWidth stepping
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

        boardDirty = false;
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
        boolean won = currentState == winState;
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
        if (exitRequested) {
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
                    setCursor(column, row, true);
                    revealCell(column, row);
                }
                // Touching a different cell replays the pending cells newest first and then clears
                // them; with none pending, the touched cell is selected.
                if (isTouchedIn(left, top, cellW, cellH) && cursorPos > 0 && (cursorCol != column || cursorRow != row)) {
                    setCursor(column, row, false);
                    if (moveIndex > 0) {
                        for (int i = moveIndex - 1; i >= 0; --i) {
                            selectCell(pendingCells2[i][0], pendingCells2[i][1]);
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
                buttonLabels[1] = new StringBuffer().append(" ").append(getScore()).toString();
                break;
            case 1:
                size = altLevelRow + baseLevelSize;
                buttonLabels[0] = new StringBuffer().append(strings[0][4]).append(" ").append(currentLevel + 1).toString();
                buttonLabels[2] = new StringBuffer().append(size).append("x").append(size).toString();
                buttonLabels[1] = formatTime((long) levelTime);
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
            angle = 360;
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
                this.showText(text, textX, textY, height, textHeight, true, true, true, 128, false, true);
                run2();
                this.releaseText();
                logoImage2 = null;
                gameState = 2;
            }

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
        if (idleStart == 0L) {
            delta = 0L;
            idleStart = System.currentTimeMillis();
        } else {
            long now = System.currentTimeMillis();
            delta = (now - idleStart);
            idleStart += delta;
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

}
