import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
extends BaseCanvas
implements Runnable {
    static int scrollX;
    static int cellHeight;
    static int tileWidth;
    static boolean stateFlag;
    static boolean modeFlag;
    static boolean viewFlag;
    static int modeValue;
    static int baseLevelSize;
    static byte fontIndex;
    static byte fontIndex2;
    static int[][] cellGrid;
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
    public static boolean optionFlag;
    public static boolean defaultFlag = true;
    public static boolean extraFlag;
    static boolean[][] visited;
    static final int[] nameCodes;
    static final int[] localeKeys;
    static String caption;
    static int colorCount;
    static int pathCount;
    static int stepValue;
    static int frameCounter;
    static int limitValue;
    static int distinctTileCount;
    static int offsetValue;
    static boolean updateFlag;
    static int softFrameRows;
    static int spacingValue;
    static int[] valueTable;
    static int startIndex;
    static int endIndex;
    static int lineHeight;
    static int barHeight;
    static Image[] arrowImages;
    static int[][] levelPaths;
    static int countValue;
    static int[] indexTable;
    static boolean[] flagTable;
    static boolean roundFlag;
    static boolean isLastRoundWon;
    static boolean resultFlag;
    static boolean menuFlag;
    static boolean startFlag;
    static boolean hasIcon;
    static boolean flagJ;
    static boolean flagK;
    static boolean hasBigFont;
    static boolean animating2;
    static boolean busyFlag;
    static Image[] tileImages;
    static int[] pieceHeights;
    static int[] cellIndexBuf;
    static Image backgroundImage;
    static int blinkTimer;
    static int bodyFrameWidth;
    static Image backImage;
    static Image bodyScaled;
    static Image bodyShadowImage;
    static int footerOffsetY;
    static int bannerSize;
    static int charGap;
    static int charHeight;
    static Image digitFont;
    static int charWidth;
    static int animFrame;
    static int animIndexA;
    static int altLevelRow;
    static int drawMode;
    static Image cornerImage;
    static int cursorFrameWidth;
    static int cursorFrameHeight;
    static int[] cornerOffsets;
    static int cornerSize;
    static int padding;
    static boolean confirmed;
    static int gridSpacing;
    static GameFont[] fonts;
    static boolean compactLayout;
    private static int screenHeight;
    private static int centerY2;
    static Image iconImage;
    static int intHudCols;
    static int intHudRows;
    static int[] iconRegions;
    static int minRowHeight;
    static int intHudWidth;
    static Image[] charImages;
    static int[] headerWidths;
    static int[] iconWidths;
    static Image barImage;
    static int barDrawWidth;
    static int barDrawHeight;
    static Image iconImage2;
    static int iconCols;
    static int iconRows;
    static int[] iconCoords;
    static int iconHeight;
    static int nextScreen;
    static int headerHeight;
    static int lampsPerRow;
    static int lampSpacing;
    static int lampHeight;
    static int lampWidth;
    static int lampRowWidth;
    static int lampStartX;
    static int lampStartY;
    static boolean[][] boardFlags;
    static int hudYOffset;
    static int areaHeight;
    static int choiceIndex;
    static int choiceCount;
    static String[] menuItems;
    static int scrollPos;
    static int scrollFrac;
    static int bottomFontHeight;
    static int areaX;
    static int areaLeft;
    static int areaTop;
    static Image[] lampImages;
    static Image iconImage3;
    static Image logoImage;
    static Image[] buttonImages;
    static int buttonWidth;
    static int[] buttonPos;
    static int[] menuBandWidths;
    static int animCount;
    static int fileHandle;
    static int recordY;
    static int recordX;
    static Image backgroundImage2;
    static Image bottomImage;
    static byte layoutMode;
    public static byte gameState;
    static boolean isFlinging;
    static Image bannerImage;
    static int targetScore;
    static Image[] frameImages;
    static int fixedLineHeight;
    static int m0FrameWidth;
    static Image highlightImage;
    static int intTopCols;
    static int intTopRows;
    static int[] intTopRects;
    static Image[] iconFrames;
    static Image iconImage4;
    static int iconWidth;
    static Image[] arrowImages2;
    static Image effectImage;
    static int frameHeight;
    static int frameWidth;
    static int footerHeight;
    static int footerHeight2;
    static int dotWidth;
    static int headerHeight2;
    static int headerWidth;
    static Image bgImage;
    static Image bgImageAlt;
    static int barHeight2;
    static int barPadY;
    static int barPadX;
    static int arrowSize;
    static short[] configValues;
    static int labelMinX;
    public static String[][] strings;
    static boolean[] isRevealed;
    static boolean shouldExit;
    static boolean needsRedraw;
    static int choiceSpacing;
    private static int screenWidth;
    private static int centerX2;
    static int footerTop;
    static int currentTime;
    static int dragStartY;
 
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
            renderFrame(graphics);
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
                if (isDragTap(centerX2 - (itemWidth >> 1), rowY - (rowHeight >> 1), itemWidth, rowHeight)) {
                    choiceIndex = choice;
                    nextScreen = 53;
                    needsRedraw = true;
                }
                // The selected row is widened by padding but never wider than the screen.
                int w = choice == choiceIndex ? itemWidth + padding : itemWidth;
                if (w > screenWidth) w = screenWidth;
                drawButton(graphics, centerX2, rowY, w, rowHeight, choice == choiceIndex);
                fonts[fontIndex2].drawString(graphics, strings[0][2 + choice], centerX2, rowY, 3);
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
                && Util.abs(currentTime - dragStartY) < 10) {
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
        isLastRoundWon = (score = countLeft()) >= targetScore;
        int side = screenWidth > screenHeight ? screenHeight : screenWidth;
        // The text box is a square of the shorter side, centred horizontally at half the screen
        // height. On 240x320 that gives x 0, y 80, width 240, height 160.
        int panelX = screenWidth - side >> 1;
        int halfHeight = screenHeight >> 1;
        int textY = screenHeight - halfHeight >> 1;

        // strings[15] holds the win text and strings[16] the loss text. Each needs four parts,
        // split around the target and the score.
        int textIndex = isLastRoundWon ? 15 : 16;
        showText(new StringBuffer().append(strings[textIndex][0]).append(targetScore).append(strings[textIndex][1])
                .append("\r\n\r\n").append(strings[textIndex][2]).append(score).append(strings[textIndex][3]).toString(), panelX, textY, side, halfHeight, false, true, false, 128, false, true);

        runLoop2();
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
                arrowImages[n] = Util.loadImage(new StringBuffer().append(name).append(idx).toString());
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
                tileImages[frame] = Util.loadImage(new StringBuffer().append("p").append(group).append(piece).append(frame).toString());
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
                backgroundImage = Util.loadRawImage(bgName);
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
                backImage = Util.loadImage(new StringBuffer().append("b").append(level).toString());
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
            bodyShadowImage = Util.loadImage(new StringBuffer().append("bs").append(level).toString());
        }
        catch (Exception exception) {
        }
        catch (OutOfMemoryError outOfMemoryError) {
        }
    }

    private static void loadDigitsImage() {
        try {
            digitFont = Util.loadImage("cifri");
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
                cornerImage = Util.loadImage(new StringBuffer().append("cur").append(index).toString());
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
    private final void loadAllResources() {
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
            updateProgress(1);
        }
        beginBusy();
        updateProgress(1);
        loadIntHudImage();
        // The menu bands must load before loadLevel, because a compact layout centres the board
        // between bands 0 and 1.
        loadMenuBands(drawMode);
        loadHealthImage();
        initLabels();
        computeLayout();
        updateProgress(1);
        loadFrames(2, true);
        updateProgress(1);
        // The piece images must load before loadLevel, which takes the tile size from them.
        loadPieceImages(drawMode, n, false);
        updateProgress(1);
        loadLevel(n, animFrame);
        initRandomGrid();
        selectFrame(n);
        updateLabels(true);
        updateProgress(1);
        loadBodyImage(n);
        updateProgress(1);
        loadSoftFrames();
        updateProgress(1);
        resetLevel(n);
        updateProgress(1);
        // Sets fixedLineHeight and m0FrameWidth, which drawHud uses for row heights and button
        // widths.
        loadM0Images();
        updateProgress(1);
        loadSoftPanel();
        updateProgress(1);
        loadBlockImages(n);
        updateProgress(1);
        loadTitleImage();
        updateProgress(1);
        loadM0Image();
        updateProgress(1);
        loadFrames(2, false);
        updateProgress(1);
        loadStartImages();
        updateProgress(1);
        loadIntTopImage();
        loadBodyShadow(n);
        updateProgress(1);
        loadIconImage();
        // With true, only l6 is loaded, and the arrowImages2 array is replaced by one that holds
        // just that image.
        loadFrameImages(true);
        updateProgress(1);
        resetMessage();
        stopMusic();
        if (animating2) {
            fileHandle = Util.openStore(recordX, recordY);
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
                iconImage = Util.loadImage("int1_3");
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
                    charImages[index] = Util.loadImage(new StringBuffer().append("soft1_").append(index).toString());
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
                barImage = Util.loadImage("ht");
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
            iconImage2 = Util.loadImage("ic");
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
                lampImages[index] = Util.loadImage(name);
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
            iconImage3 = Util.loadImage("lock");
        }
        catch (Exception exception) {
        }
        catch (OutOfMemoryError outOfMemoryError) {
        }
    }

    private static void loadMineMenuImage() {
        try {
            logoImage = Util.loadImage("mmb");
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
        byte[] rawLevel = Util.resources.readBytes(new StringBuffer().append("lev").append(level).toString(), -1);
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
        allocPathBuffers();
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
                    buttonImages[i] = Util.loadImage(new StringBuffer().append(prefix).append(i).toString());
                    buttonImages[i] = copyImage(buttonImages[i]);
                    if (buttonImages[i].getWidth() != screenWidth) {
                        int width = screenWidth;
                        int height = buttonImages[i].getHeight();
                        buttonImages[i] = Util.scaleImage(buttonImages[i], 0, 0, buttonImages[i].getWidth(), buttonImages[i].getHeight(), width, height, 0, true, true);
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
            backgroundImage2 = Util.loadImage("nl");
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
                bottomImage = Util.loadImage(new StringBuffer().append(Util.decode(localeKeys)).append(suffix).toString());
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
                bottomImage = Util.scaleImage(bottomImage, 0, 0, bottomImage.getWidth(), bottomImage.getHeight(), screenWidth, bottomImage.getHeight() * screenWidth / bottomImage.getWidth(), 0, true, true);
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
        Util.refresh();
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
            bannerImage = Util.loadImage("m0");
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
                frameImages[index] = Util.loadImage(new StringBuffer().append("m0").append(index).toString());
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
            highlightImage = Util.loadImage("int0_3");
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
                    iconFrames[index] = Util.loadImage(new StringBuffer().append("scroll_arr").append(index).toString());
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
            iconImage4 = Util.loadImage("scroll_body");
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
                arrowImages2[6] = Util.loadImage(new StringBuffer().append("l").append(6).toString());
            }
            catch (OutOfMemoryError outOfMemoryError) {
            }
        } else {
            for (int index = 0; index < order.length; ++index) {
                int id = order[index];
                try {
                    arrowImages2[id] = Util.loadImage(new StringBuffer().append("l").append(id).toString());
                }
                catch (Exception exception) {
                }
                if (frameWidth != 0 || arrowImages2[id] == null) continue;
                frameWidth = arrowImages2[id].getWidth();
                frameHeight = arrowImages2[id].getHeight();
            }
            try {
                effectImage = Util.loadImage("l5_0");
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
            bgImage = Util.loadImage("soft0");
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
                bgImageAlt = Util.loadImage("soft1");
            }
            catch (OutOfMemoryError outOfMemoryError) {
            }
        }
    }
}
