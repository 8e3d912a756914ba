import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    static int tileWidth;
    static boolean isLocked;
    static boolean musicOn;
    static boolean dirty2;
    static int gameSpeed;
    static byte fontIndex;
    static byte fontIndex2;
    static int[] levelCounts2;
    static int[][] tileTypes;
    static int[][] boardTiles;
    static int[][] boardMarks;
    static int bgIndex;
    static int cols;
    static int boardWidth;
    static int gridColumns;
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
    static int[] pathLength;
    static int pageStart;
    static int currentState;
    static int[] cellStates;
    static int helpPage;
    static int iconFrameMax;
    static int attackSlot;
    static int distinctTileCount;
    static int hudHeight;
    static boolean bossMode;
    static int softFrameRows;
    static Image[] arrowImages;
    static int[] availableStates;
    static boolean[] chainSolved;
    static boolean cooldownsIdle;
    static boolean cheatArmed;
    static boolean fieldsCleared;
    static boolean bannerShown;
    static boolean flagJ;
    static boolean hasBigFont;
    static boolean hasScrollbar;
    static boolean animating2;
    static boolean gameOver;
    static boolean hintShown;
    static boolean finished;
    static boolean boardDirty;
    static boolean dropPending;
    static Image[] tileImages;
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
    static int repeatCount;
    public static boolean busyScreen;
    static int textMaxWidth;
    static int cursorPos;
    static int animFrame;
    static int animIndexA;
    static int altLevelRow;
    static int centerX;
    static int centerY;
    static int padding;
    static boolean confirmed;
    static TextFont[] fonts;
    static boolean compactLayout;
    private static int screenHeight;
    static int depthLimit;
    static int displayedLevel;
    static int displayedMax;
    static Image iconImage2;
    static int hintSection;
    static int bottomPadding;
    static int nextScreen;
    static int[] keyBuffer;
    static boolean keyHandled;
    static boolean keyReleasedFlag;
    int[] cheatKeyCodes;
    public static int bgColor;
    static int playerScoreB;
    int[] introData = new int[] {
            1818492928
    };

    static int hudYOffset;
    static int scrollPos;
    Image introImage;
    static int scrollMax;
    static int scrollMin;
    int introTarget;
    int introStep;
    int textWidth;
    int introFrame;
    static int[] animTimes;
    static int animCount;
    static int scoreStep;
    static int hintLength;
    static boolean isHidden;
    static int fileHandle;
    static boolean needsClearFlag;
    static Image bottomImage;
    static byte layoutMode;
    public static byte gameState;
    static boolean dirtyFlag;
    static boolean transitionFlag;
    static boolean isFlinging;
    static int hitCount;
    static int passScore;
    static Image[] frameImages;
    static boolean inMenu;
    static int iconOffsetY;
    static int iconHeight2;
    static int iconClipH;
    static int iconY;
    static int iconWidth2;
    static int gridCols;
    static int gridRows;
    static int selectedState;
    static int[] groupSizes;
    static int pageIndex;
    static int extraWidth;
    static int scrollDirection;
    static int scrollThreshold;
    static int scrollOffset;
    static long frameDelay;
    static int dragOffset;
    static Image bgImage;
    static Image bgImageAlt;
    static int hideState;
    static Image[] spriteFrames;
    public static String[][] strings;
    static int[] extraNames;
    static int currentLevelIdx;
    static int currentLevel;
    static int hintCount;
    static int[] levelScores;
    static int stageGoal;
    static int elapsedMs;
    static int scoreValue;
    static int stageUnits;
    static long dragDownTime;
    static long dragUpTime;
    static int cursorCol;
    static int cursorRow;
    int nokiaState;
    static boolean[] isRevealed;
    static int offsetX;
    static int offsetY;
    int alphaState = -1;
    static boolean shouldExit;
    static boolean moveBlocked;
    static boolean needsRedraw;
    static boolean pendingCodeB;
    public static boolean sfxOn;
    static int[][] levelData;
    static boolean demoMode;
    static int viewBottom;
    static int scrollRow;
    static int levelRows;
    static int currentLevel2;
    static int currentCell;
    static int visibleRows;
    static int itemCount;
    static int choiceSpacing;
    static int itemSpacing2;
    static String[] levelNameArray;
    static int halfWidth;
    static int levelX;
    static int boardArea;
    static int levelYStart;
    private static int screenWidth;
    private static int centerX2;
    private static int thirdWidth;

    static int dragStart;
    static int dragEnd;
    static int currentTime;
    static int dragStartY;

    // Plays the intro animation, stepping a fixed-point width until it reaches a quarter of the screen.
    private void runIntro() {
        this.textWidth = 0;
        this.introFrame = 0;
        this.introTarget = screenWidth >> 2;
        // Width advances by a fortieth of the target per step, in the same fixed-point unit as
        // textWidth.
        this.introStep = toFixed(this.introTarget) / 40;

        try {
            this.introImage = GameUtil.createImage(GameUtil.unpack(this.introData));
        } catch (Exception e) {
        }

        long startTime = System.currentTimeMillis();
        long lastTime = startTime;

        while (this.textWidth256(this.textWidth) < this.introTarget) {
            this.runLoadingStep(this.introFrame);
            this.tickFrame();

            try {
                Thread.sleep(7L);
            } catch (Exception e) {
            }

            this.textWidth += this.introStep;
            ++this.introFrame;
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

                    if (!tickRepeat()) {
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

                    if (!tickRepeat()) {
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

                    if (!tickRepeat()) {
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

                    if (!tickRepeat()) {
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
        this.showProgress(8, 0, screenHeight - 2, screenWidth, 2, strings[0][6]);
        this.updateProgress(1);
        this.loadResources(false);
        this.updateProgress(1);
        this.loadBackground();
        this.updateProgress(1);
        this.loadSoftPanel();
        this.updateProgress(1);
        this.loadM0Images();
        loadLockImage();
        this.updateProgress(1);
        this.loadDigitsImage();
        this.layoutMenu();
        this.updateProgress(1);
        this.loadFrames(6, false);
        this.updateProgress(1);
        this.computeRowHeights();
        // A page slide starts a full screen width away.
        scrollThreshold = screenWidth;
        selectedState = 0;
        this.updateProgress(1);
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
        this.showText(text, 0, top, width, halfH, false, true, false, 128,
                false, true);
        this.runLoop2();
        this.releaseText();
        // Restores the state saved on entry, whatever runLoop2 set.
        gameState = savedState;
        flagJ = false;
    }

    private static void selectFrame(int index) {
        stageGoal = availableStates[index];
        // Integer division, so distinctTileCount must not be 0.
        stageUnits = stageGoal / distinctTileCount;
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
            boardDirty = true;
        }
    }

    private static void checkPending() {
        if (!isHidden && hideState == 0) {
            if (animating2) {
                // The sound is loaded and the player created only on first use.
                if (SoundManager.soundData == null) {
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
        if (alphaState < 0) {
            alphaState = 0;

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
                    alphaState = 1;
                }

                if (alphaState > 0 && Display.getDisplay(
                        NET_Lizard.instance).numAlphaLevels() > 2) {
                    alphaState = 1;
                } else {
                    alphaState = 0;
                }
            } catch (Exception e) {
                alphaState = 0;
            }
        }

        if (alphaState > 0) {
            return true;
        } else {
            return false;
        }

    }

    private boolean isNokiaS40() {
        // A negative nokiaState means unchecked. The answer is cached in it.
        if (nokiaState < 0) {
            nokiaState = 0;
            if (containsText("Nokia_S40.2_240x320_2", "Fly", false)) {
                nokiaState = 1;
            }
        }

        if (nokiaState > 0) {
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
                && dragUpTime - dragDownTime <= 410L) {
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
            currentTime = pointerY + dragOffset;
            if (dirty2) {
                dragStart -= offsetX;
                currentTime -= offsetY;
            }

            if (pressed) {
                repeatCount = 0;
                finished = true;
                bannerShown = false;
            }

            // keep the pointer inside the screen by shifting the drag offset
            if (currentTime < 0) {
                dragOffset += -currentTime;
                currentTime = pointerY + dragOffset;
            }

            try {
                int maxY;
                if ((maxY = screenHeight - 1) > 0 && currentTime > maxY) {
                    dragOffset -= currentTime - maxY;
                    currentTime = pointerY + dragOffset;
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
                dragDownTime = System.currentTimeMillis();
            }

            autoSave();
        }

        if (released) {
            isFlinging = true;
            dragUpTime = System.currentTimeMillis();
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
        int cellWidth = thirdWidth;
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

                    keyBuffer[keyBuffer.length - 1] = this.cheatKeyCodes[index];
                    found = 1;
                    System.out.println(new StringBuffer()
                            .append("cheat_key=").append(
                                    this.cheatKeyCodes[index]).toString());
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
        if (startX <= stageUnits) {
            scoreGain = scoreStep;
        } else {
            int adjusted;
            // Gain drops linearly from scoreStep to 0 between stageUnits and twice stageUnits,
            // with a floor of 1. For example, stageUnits 10, scoreStep 100 and startX 15 give 100
            // * 5 / 10 = 50.
            if ((adjusted = (stageUnits << 1) - startX) > 0) {
                scoreGain = scoreStep * adjusted / stageUnits;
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
                boardDirty = true;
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
        if (needsRedraw || moveBlocked || shouldExit || pendingCodeB) {
            int code = 36;
            if (shouldExit) {
                code = 77;
            }

            if (pendingCodeB) {
                code = 130;
            }

            if (sfxOn) {
                try {
                    SoundManager.vibrate(code);
                } catch (Exception e) {
                }
            }

            pendingCodeB = false;
            shouldExit = false;
            moveBlocked = false;
            needsRedraw = false;
        }

    }

    private static void closeSound() {
        if (sfxOn) {
            SoundManager.close();
        }

    }

    private static void computeMenuLayout() {
        itemCount = 0;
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
            ++itemCount;
        }

        visibleRows = itemCount;
        // Centers the leftover height below the last row under levelYStart.
        boardArea = levelYStart + (bottom - top >> 1);
        viewBottom = top;
        if (isSpecialState()) {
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

        if (labelW < centerX2) {
            labelW = centerX2;
        }

        if (selected) {
            labelW += pad << 1;
        }

        if (labelW > screenWidth - (pad << 1)) {
            labelW = screenWidth - (pad << 1);
        }

        int rowH = itemSpacing2;
        drawBox(graphics, levelX + halfWidth, y + (itemSpacing2 >> 1),
                labelW + (pad << 1), rowH, selected);
        if (!demoMode && currentLevel2 == 2 && index == 0) {
            int boxW = labelW + (pad << 1);
            drawEdgeAt(graphics, 2, levelX + halfWidth - (boxW >> 1),
                    y + (itemSpacing2 >> 1), true);
            drawEdgeAt(graphics, 3, levelX + halfWidth + (boxW >> 1),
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
            if (isOptionItem(currentCell)) {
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
}
