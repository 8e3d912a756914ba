import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    static int cellHeight;
    static int cellWidth;
    static boolean debugLog;
    static boolean optionFlag;
    static int stateValue;
    static byte messageFontIndex;
    static byte secondFontIndex;
    static int[][] backgroundTileMap;
    static int[] rowValues;
    static int[][] dotGrid;
    static int[][] ownerGrid;
    static int[][] auxGrid;
    static int titleImageVariant;
    static int tickCount;
    static int frameCount;
    static int stepCount;
    static int scrollOffset;
    static int titleImageIndex;
    static int playMode;
    public static boolean featureEnabled;
    public static boolean startupFlag = true;
    public static boolean menuFlag;
    public static boolean promptEnabled;
    static boolean[][] dirtyCells;
    static final int[] encodedPrefix;
    static final int[] encodedSuffix;
    /**
     * paths[id][step] holds {cellX, cellY, pixelX, pixelY}. Ids run from 1 to pathCount.
     */
    static int[][][] paths;
    static int[] pathLengths;
    static int backgroundMode;
    static int pathCount;
    static int[] unlockedLevels;
    private static int spriteCount;
    static int packMenuItem;
    static boolean initialized;
    static int[] pathColors;
    static boolean promptShowing;
    static boolean cheatsEnabled;
    static boolean fixedDialogWidth;
    static boolean actionVisual;
    static boolean rateSet;
    static boolean freshStart;
    public static boolean fillPaths;
    static boolean pauseFlag;
    static boolean applyingSettings;
    static Image[] backgroundTiles;
    static Image promptBackground;
    static Image titleImage;
    static int[] queueX;
    static int[] queueY;
    static int queueTail;
    static int queueHead;
    static Image panelImage;
    static Image frameImage;
    static Image buttonImage;
    static int blinkTimer;
    public static boolean alternateOptions;
    static int promptCountdown;
    static Image effectImage;
    static int activePath;
    static int currentLevel;
    static int currentPack;
    static int selectedPack;
    static int themeIndex;
    static Image overlayImage;
    static int margin;
    /**
     * The value 255 marks a cell the last search did not reach.
     */
    static int[][] distances;
    static BitmapFont[] fonts;
    private static int screenHeight;
    static int levelRating;
    static int moveCount;
    static long elapsedTime;
    static long[][] bestTimes;
    static Image menuImage;
    static Image[] menuIcons;
    static Image cornerImage;
    static int bonusCount;
    static Image dotImage;
    static int menuSelection;
    static int[] keyBuffer;
    static int messageId;
    static boolean messageVisible;
    static int messageHeight;
    static Image messageImage;
    static int messageLine;
    static int messageScroll;
    static String messageText;
    static int messageWidth;
    static int messageX;
    static int messageY;
    static boolean[][] levelSolved;
    static byte cheatState;
    static boolean[] cheats;
    static String[] menuLines;
    static Image[] messageImages;
    static Image sparkImage;
    static Image[] tileImages;
    static int[] packLevelCounts;
    static int packCount;
    static int promptThreshold;
    public static boolean extendedOptions;
    static int[][] costs;
    static int menuFont;
    public static byte menuState;
    static int pathStepCount;
    static int sessionCount;
    static Image headerImage;
    static int[][] bestRatings;
    static int[][] bestMoves;
    static Image footerImage;
    static Image[] animFrames;
    static Image animImage;
    static int page;
    static int pageItem;
    static Image backImage;
    static Image frontImage;
    public static boolean musicOn;
    public static int volume;
    static boolean levelStarted;
    static Image[] sprites;
    static Image[] buttonImages;
    static int hintCount;
    static int[] hintCounters;
    static Image[] iconImages;
    static Image[][] iconFrames;
    public static boolean optionSelected;
    static int[][] menuItems;
    static boolean inGameMenu;
    static int currentMenu;
    static int menuCursor;
    private static int screenWidth;

    // Breadth-first fill of the distance grid from the start cell, then walks back
    // from the target along lower distances, recording each cell.
    private static void findPath(int fromX, int fromY, int toX, int toY) {
        int nextDist = 0;
        pathStepCount = 0;

        for (int i = 0; i < distances.length; i++) {
            for (int j = 0; j < distances[i].length; j++) {
                distances[i][j] = 255;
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
            int cost = distances[y][x] + costs[y][x];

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
        if (distances[toY][toX] == 255) {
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
            if (y + 1 < distances.length && distances[y + 1][x] < minDist) {
                // toX and toY are reused from here on to hold the next cell of the walk.
                toX = x;
                toY = y + 1;
                nextDist = distances[y + 1][x];
            }
            if (y - 1 >= 0 && distances[y - 1][x] < minDist) {
                toX = x;
                toY = y - 1;
                nextDist = distances[y - 1][x];
            }
            if (x + 1 < distances[y].length && distances[y][x + 1] < minDist) {
                toX = x + 1;
                toY = y;
                nextDist = distances[y][x + 1];
            }
            if (x - 1 >= 0 && distances[y][x - 1] < minDist) {
                toX = x - 1;
                toY = y;
                nextDist = distances[y][x - 1];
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
        pos[0] = queueX[queueHead];
        pos[1] = queueY[queueHead];
        queueHead++;
        return true;
    }

    private static void enqueue(int x, int y, int dist) {
        // A cell is queued again only when a strictly shorter distance reaches it, so one cell may
        // pass through the queue several times. A total of 255 or more is never stored, which
        // keeps 255 free to mean unreached.
        if (distances[y][x] <= dist) {
            return;
        }
        distances[y][x] = dist;
        queueX[queueTail] = x;
        queueY[queueTail] = y;
        queueTail++;
    }

    private void toggleAudioState(boolean enabled) {
        applyingSettings = true;
        runAll();
        applyingSettings = false;
        musicOn = enabled;
        // Switching on at zero volume restores the default, and switching off zeroes the volume.
        if (enabled) {
            if (volume == 0) {
                volume = AudioSettings.defaultVolume;
            }
        } else {
            volume = 0;
        }
        applyVolume(volume);
        menuState = 0;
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
            pathLengths[pathId] = startFrom;
        }

        int currLen = pathLengths[pathId];
        paths[pathId][currLen][0] = cellX;
        paths[pathId][currLen][1] = cellY;
        paths[pathId][currLen][2] = cellX * cellWidth;
        paths[pathId][currLen][3] = cellY * cellHeight;
        pathLengths[pathId]++;

        // Starting one step back redraws the previous cell so its joint with the new cell updates.
        // For the first step, the -1 is skipped.
        markDirtyFrom(pathId, currLen - 1);
    }

    private final boolean handleInput(boolean isNext, int keyCode) {
        boolean buttonPress = false;
        // The cursor is remembered in slot 3 of the current menu, whose item ids start at slot 4.
        menuItems[currentMenu][3] = menuCursor;
        int item = menuItems[currentMenu][menuCursor + 4];
        switch (menuItems[item][0]) {
            case 2: {
                // For a cycling item, slot 1 holds the value count and slot 2 the current value. A
                // zero in slot 3 makes the item inert.
                if (menuItems[item][3] == 0) {
                    break;
                }

                int oldVolume = volume;
                // volume setting
                if (item == 8 && !inGameMenu || item == 1 && inGameMenu) {
                    if (isNext) {
                        if (menuItems[item][2] < menuItems[item][1] - 1) {
                            menuItems[item][2]++;
                        }

                        volume += 10;
                        if (volume > 100) {
                            // Key code 53 is KEY_NUM5. Stepping past 100 with it wraps both the
                            // volume and the slider to 0, while other keys stop at 100.
                            if (keyCode == 53) {
                                volume = 0;
                                menuItems[item][2] = 0;
                            } else {
                                volume = 100;
                            }
                        }
                    } else {
                        if (menuItems[item][2] > 0) {
                            menuItems[item][2]--;
                        }

                        volume -= 10;
                        if (volume < 0) {
                            volume = 0;
                        }
                    }

                    applyVolume(volume);
                    // Only the crossings from silence and to silence touch playback. Other volume
                    // changes just reapply the level.
                    if (oldVolume == 0 && volume > 0) {
                        musicOn = true;
                        if (AudioSettings.player == null) {
                            runWithState();
                        }

                        if (inGameMenu) {
                            checkPending();
                        } else {
                            playRandomTrack();
                        }
                    }

                    if (oldVolume != 0 && volume == 0) {
                        musicOn = false;
                        stopMusic();
                    }

                    return true;
                }

                // pack selection
                if (!inGameMenu && item == packMenuItem) {
                    if (isNext) {
                        menuItems[item][2]++;
                        if (menuItems[item][2] >= menuItems[item][1]) {
                            menuItems[item][2] = 0;
                        }
                    } else {
                        menuItems[item][2]--;
                        if (menuItems[item][2] < 0) {
                            menuItems[item][2] = menuItems[item][1] - 1;
                        }
                    }

                    selectedPack = menuItems[item][2];
                    return true;
                }

                // Other cycling items always move forward and wrap, whichever direction was
                // pressed.
                if (menuItems[item][2] < menuItems[item][1] - 1) {
                    menuItems[item][2]++;
                } else {
                    menuItems[item][2] = 0;
                }

                if (item == 9 && extendedOptions || item == 18 && alternateOptions) {
                    buttonPress = true;
                    if (menuItems[item][2] == 0) {
                        optionSelected = true;
                        closeSound();
                    } else {
                        optionSelected = false;
                    }
                }

                if (item == 33 && extendedOptions) {
                    buttonPress = true;
                    if (menuItems[item][2] == 0) {
                        actionVisual = false;
                    } else {
                        actionVisual = true;
                    }
                }

                // A theme change reloads bands, pieces and grid only during a game. From the main
                // menu it is just stored.
                if (inGameMenu && item == 20 || !inGameMenu && item == 32) {
                    themeIndex = menuItems[item][2];
                    if (inGameMenu) {
                        runWithState();
                        loadMenuBands(themeIndex);
                        int pack = playMode == 0 ? currentPack : selectedPack;
                        loadPieceImages(themeIndex, pack, false);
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
        if (!cheatsEnabled) {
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
                    cheats[cheatState - 10] = true;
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
        int[][] path = paths[pathId];
        for (int i = 0; i < pathLengths[pathId]; i++) {
            int x = path[i][0];
            int y = path[i][1];

            if (ownerGrid[y][x] != pathId) {
                return false;
            }
        }

        return true;
    }

    private final void runTurnTick() {
        promptCountdown--;
        int pack = playMode == 0 ? currentPack : selectedPack;

        // A zero means no record yet, so the first finish always sets time and moves. Lower values
        // replace older ones, while the rating keeps the highest.
        if (bestTimes[pack][currentLevel] == 0L || bestTimes[pack][currentLevel] > elapsedTime) {
            bestTimes[pack][currentLevel] = elapsedTime;
        }

        if (bestMoves[pack][currentLevel] == 0 || bestMoves[pack][currentLevel] > moveCount) {
            bestMoves[pack][currentLevel] = moveCount;
        }

        if (bestRatings[pack][currentLevel] < levelRating) {
            bestRatings[pack][currentLevel] = levelRating;
        }

        // Records are saved on every call, whether or not anything improved.
        GameUtil.saveRecords("NLFLOW2_rec");
        if (levelRating <= bestRatings[pack][currentLevel]) {
            return;
        }
        if (!promptEnabled) {
            return;
        }
        if (countLeft() < promptThreshold) {
            return;
        }
        if (promptCountdown > 0) {
            return;
        }

        promptCountdown = 5;
        promptShowing = true;
        byte savedState = menuState;
        menuSelection = 0;
        MenuKeys.selection = 0;
        clearFlags();
        showHelpText();
        if (rateSet) {
            loadBackground();

            do {
                exitToTitle();
            } while (MenuKeys.state == 1);

            promptBackground = null;
        }

        menuState = savedState;
        promptShowing = false;
    }

    private final void removeStepsAt(int cellX, int cellY) {
        int step = 1;

        while (true) {
            // Path ids run from 1 to pathCount; index 0 is never scanned.
            if (step > pathCount) {
                return;
            }

            for (int i = 0; i < pathLengths[step]; i++) {
                if (paths[step][i][0] == cellX && paths[step][i][1] == cellY) {
                    int length = pathLengths[step];
                    int x0 = paths[step][0][0];
                    int y0 = paths[step][0][1];
                    int xEn = paths[step][length - 1][0];
                    int yEn = paths[step][length - 1][1];
                    // This fires only when a finished path is broken, meaning both ends sit on
                    // dots and are different cells.
                    if (dotGrid[y0][x0] > 0 && dotGrid[yEn][xEn] > 0 && (x0 != xEn || y0 != yEn)) {
                        handleEvent(0);
                    }

                    // Cutting at index i drops the found cell and everything after it. When at
                    // most the first cell would remain on a path other than the one being drawn,
                    // the whole path is cleared.
                    if (i <= 1 && step != activePath && activePath > 0) {
                        // Cells are marked dirty before the length is cut, because markDirtyFrom
                        // only reaches cells below the current length.
                        markDirtyFrom(step, 0);
                        pathLengths[step] = 0;
                    } else {
                        markDirtyFrom(step, i - 1);
                        pathLengths[step] = i;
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
            if (start >= pathLengths[pathId]) {
                return;
            }

            if (start >= 0) {
                int cellX = paths[pathId][start][0];
                int cellY = paths[pathId][start][1];
                boolean[] row = dirtyCells[cellY];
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
        int pages = packLevelCounts[currentPack] / pageSize;

        if (packLevelCounts[currentPack] % pageSize != 0) {
            pages++;
        }

        if (page >= pages) {
            page = pages - 1;
        }
    }

    private static void clampScroll() {
        int pageSize = getIconWidth();

        // This counts the items left from the start of the current page. With 25 levels, 12 per
        // page and page 2, one item is left, so pageItem is capped at 0.
        int remaining = packLevelCounts[currentPack];
        int pageIdx = 0;

        while (true) {
            if (pageIdx >= page) {
                if (pageItem >= remaining) {
                    pageItem = remaining - 1;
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
                titleImage = GameUtil.createImage(titleImageIndex, titleImageVariant);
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

        messageId = textIndex;
        messageScroll = 0;
        messageLine = 0;
        messageText = text;
        messageX = x;
        messageY = y;
        messageWidth = width;
        messageHeight = height;

        if (!fixedDialogWidth) {
            int spaceW = fonts[messageFontIndex].stringWidth("0");
            // Two widths of "0" are left on each side. A 6-pixel "0" on a 240-pixel screen gives
            // 216.
            messageWidth = screenWidth - (spaceW << 1) - (spaceW << 1);
        }

        // The y argument is always replaced, so the box sits flush on the bottom edge.
        messageY = screenHeight - messageHeight;
        messageVisible = true;
        messageScroll = 0;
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
        if (sprites == null) {
            sprites = new Image[spriteCount];
        }
        String prefix = GameUtil.decode(encodedPrefix);
        try {
            sprites[spriteIndex] = GameUtil.loadImage(new StringBuffer().append(prefix).append(spriteIndex).append(GameUtil.decode(encodedSuffix)).toString());

            if (debugLog) {
                System.out.println(new StringBuffer().append("spr_f_").append(spriteIndex).toString());
            }
        } catch (OutOfMemoryError oome) {
            return false;
        }

        if (sprites[spriteIndex] != null) {
            return true;
        }

        return false;
    }

    private static void preloadSprite(int spriteIndex) {
        if (sprites == null) {
            sprites = new Image[spriteCount];
        }

        String prefix = GameUtil.decode(encodedPrefix);
        // Only Exception is caught, so an OutOfMemoryError still propagates.
        try {
            sprites[spriteIndex] = GameUtil.loadImage(new StringBuffer().append(prefix).append(spriteIndex).append(GameUtil.decode(encodedSuffix)).toString());

            if (debugLog) {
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
        for (int pack = 0; pack < packCount; pack++) {
            for (int level = 0; level < packLevelCounts[pack]; level++) {
                bestRatings[pack][level] = 0;
                bestMoves[pack][level] = 0;
                bestTimes[pack][level] = 0L;
                levelSolved[pack][level] = false;
            }
            unlockedLevels[pack] = 1;
        }

        for (int i = hintCounters.length - 1; i >= 0; i--) {
            hintCounters[i] = 0;
        }

        hintCount = 0;
        sessionCount = 0;
        freshStart = true;
        levelStarted = false;
        bonusCount = 0;
    }

    private static void releaseImages() {
        frontImage = null;
        backImage = null;
        panelImage = null;
        menuIcons = null;
        buttonImages = null;
        headerImage = null;
        iconImages = null;
        iconFrames = null;
        menuImage = null;
        tileImages = null;
        footerImage = null;
        dotImage = null;
        animFrames = null;
        cornerImage = null;
        overlayImage = null;
        buttonImage = null;
    }

    private static void releaseText() {
        menuLines = null;
        cheats = null;
    }

    private static void resetMessage() {
        messageText = null;
        messageLine = 0;
        messageId = 0;
        messageVisible = true;
        messageImage = null;
        messageImages = null;
    }

    private static void releaseEffects() {
        animFrames = null;
        animImage = null;
        sparkImage = null;
        effectImage = null;
    }

    private static void drawCornerPiece(Graphics g, int cellX, int cellY, int posX, int posY) {
        if (backgroundTiles != null && backgroundMode != 0) {
            int cell = backgroundTileMap[cellY][cellX];
            if (backgroundTiles[cell] != null) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                g.drawImage(backgroundTiles[cell], posX, posY, 20);
            }
        }

        int[] found = findCellIndex(cellX, cellY);
        if (found != null) {
            int foundPathId = found[0];
            int foundStep = found[1];
            int typeV = getSegmentType(paths[foundPathId], foundStep, pathLengths[foundPathId]);

            if (fillPaths) {
                drawPanel(g, posX, posY, cellWidth, cellHeight, pathColors[foundPathId], 0x80);
            }

            drawPattern(g, foundPathId, typeV, posX, posY);
        }

        // The flag is cleared after both layers are drawn. Empty cells are redrawn too, so a
        // removed segment disappears.
        dirtyCells[cellY][cellX] = false;
    }

    private static void drawMenu(Graphics g) {
        drawBox(g, 0, 0, screenWidth, screenHeight, 0x2BB6E7);

        int font = menuFont;
        int itemH = fonts[font].getHeight();
        int lineCount = menuLines.length;
        int spacing;
        // Height starts at half a line and adds a line and a half per entry. For example, itemH 16
        // with 3 lines gives 8 + 3 * 24 = 80.
        int boxH = spacing = itemH >> 1;
        int maxWidth = 0;

        for (int i = 0; i < lineCount; i++) {
            boxH += itemH + spacing;
            int nWidth = fonts[font].stringWidth(menuLines[i]);
            if (maxWidth < nWidth) {
                maxWidth = nWidth;
            }
        }

        int boxW;
        // Width is at least seven eighths of the screen and at most the screen, so 210 to 240 on a
        // 240-pixel screen.
        if ((boxW = maxWidth + (margin << 1)) < screenWidth - (screenWidth >> 3)) {
            boxW = screenWidth - (screenWidth >> 3);
        }

        if (boxW > screenWidth) {
            boxW = screenWidth;
        }

        // The shift binds looser than the minus, giving (screenHeight - boxH) / 2. The frame spans
        // twice boxH centred on the text, so on a 320-pixel screen with boxH 80 it starts at 80
        // with height 160.
        int boxY = screenHeight - boxH >> 1;
        drawFrame(g, screenWidth - boxW >> 1, boxY - (boxH >> 1), boxW, boxH + boxH);

        int textY = boxY + (spacing + (itemH >> 1));
        for (int i = 0; i < lineCount; i++) {
            fonts[font].drawString(g, menuLines[i], screenWidth >> 1, textY, 3);
            textY += spacing + itemH;
        }

        drawBottomBar(g, 0, 1);
    }
}
