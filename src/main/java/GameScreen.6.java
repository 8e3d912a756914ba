import javax.microedition.lcdui.Image;

public final class GameScreen
        extends BaseCanvas
        implements Runnable {
    static int cellPixelHeight;
    static int cellPixelWidth;
    static boolean initialized;
    static boolean loaded;
    static boolean running;
    static int frameCount;
    static int tick;
    static int minBoardSize;
    static byte titleFontIndex;
    static byte fontIndex;
    static int[][] randomGrid;
    static int[] levelOrder;
    static int[][] tileTypes;
    static int randomGridRows;
    static int randomGridCols;
    static int mode;
    public static boolean soundEnabled;
    public static boolean musicEnabled = true;
    public static boolean vibrationEnabled;
    public static boolean backlightEnabled = true;
    public static boolean demoMode;
    static boolean[][] visited;
    static final int[] ringColors;
    static final int[] ringSizes;
    static final int[] padSizes;
    static final int[] buttonCoords;
    static final int[] localeKeys;
    static final int[] cellSizes;
    static final int[] keyCodes;
    static final int[] keyMaps;
    static String levelPrefix;
    static int[][][] paths;
    static int[] pathLength;
    static int randomTileCount;
    static int pathCount;
    static int flowsConnected;
    private static int midiFound;
    private static int amrFound;
    static int spriteCount;
    static int selectedIndex;
    static int perfectBonus;
    static int menuCount;
    static int flowTotal;
    static int bestFlowTotal;
    static boolean menuOpen;
    static int menuIndex;
    static boolean[] chainSolved;
    static boolean gameOver;
    static boolean fieldsCleared;
    static boolean startAttempted;
    public static boolean barSwap;
    static Image backgroundImage;
    static int showSolution;
    static String[] helpLines;
    public static boolean busyScreen;
    static int charGap;
    static int charHeight;
    static Image digitFont;
    static int charWidth;
    static int stepCount;
    static int levelMenuId;
    static int cursorX;
    static int cursorY;
    static TextFont[] fonts;
    static boolean dirty;
    static boolean compactLayout;
    static int[][] cellGrid;
    private static int screenHeight;
    private static int centerY2;
    static int levelNumber;
    static int moveCount;
    static int bestMoveCount;
    static int sideItemCount;
    static int tileWidth;
    static int cellHeight;
    static int[] sideItemPos;
    static int[] sideItemTarget;
    static int animSpeed;
    static int bottomLimit;
    static int barWidth;
    static int clearBuffer;
    static int centerY;
    static int statCount;
    static int cellStep;
    static int cellStepFull;
    static int[] statPos;
    static int[] itemWidths;
    static int[] minuteDigits;
    static int[] secondDigits;
    static int[] shownStats;
    static int doneTextRow;
    static int helpPadding;
    static int helpBoxHeight;
    static int helpBoxWidth;
    static int[][] flowsPerLevel;
    static Image[] extraImages;
    static int buttonWidth;
    static int[] buttonPos;
    static int[] levelCounts;
    static int sizeCount;
    static int menuWidth;
    private static int[][] menus;
    static boolean hidden;
    public static byte gameState;
    static int scoreOffset;
    static int completionPercent;
    static int[][] levelScores;
    static int[][] bestMoves;
    static int unitWidth;
    static int unitCount;
    static int unitExtra;
    static int barHeight;
    static int compactBarPos;
    static int pauseFlag;
    static long lastTick;
    static int topBarHeight;
    static int labelWidth;
    public static String[][] strings;
    static int[] randomLevelSizes;
    static int parMoves;
    static int movesTaken;
    static int elapsedMillis;
    private static long idleStart;
    static boolean modeToggled;
    static int demoLevel;
    private static int screenWidth;
    private static int centerX2;
    private static int thirdWidth;

    /**
     * Sums the stored scores of every level of every board size, minus scoreOffset, and never
     * returns below 0.
     */
    private static int countLeft() {
        int n = 0;
        int y = GameScreen.sizeCount;
        while (--y >= 0) {
            int x = GameScreen.levelCounts[y];
            while (--x >= 0) {
                n += levelScores[y][x];
            }
        }
        if ((n -= GameScreen.scoreOffset) < 0) {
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
        while (GameUtil.files.fileSize(prefix + idx + ".mid") > 0 || GameUtil.files.fileSize(prefix + idx + ".amr") > 0 || GameUtil.files.fileSize(prefix + idx + ".mp3") > 0 || GameUtil.files.fileSize(prefix + idx + ".wav") > 0) {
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
            if (pathLength[i] > 1 && tileTypes[paths[i][0][1]][paths[i][0][0]] > 0 && tileTypes[paths[i][(tail = pathLength[i] - 1)][1]][paths[i][tail][0]] > 0) {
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
            int[][] array = GameScreen.paths[i];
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
            return GameScreen.fonts[GameScreen.fontIndex].getHeight();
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
        return GameScreen.fonts[GameScreen.fontIndex].stringWidth(a);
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
                    t = t + GameScreen.levelNumber;
                }
                break;
            }
            case 1: {
                if (b) {
                    t = t + "00";
                } else {
                    t = t + GameScreen.moveCount;
                }
                break;
            }
            case 2: {
                if (b) {
                    t = t + GameScreen.flowTotal + "/" + GameScreen.flowTotal;
                } else {
                    t = t + GameScreen.flowsConnected + "/" + GameScreen.flowTotal;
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
                    t = formatTime((long) GameScreen.elapsedMillis);
                }
                break;
            }
        }

        return t;
    }

    private static int getIconWidth() {
        return GameScreen.unitWidth;
    }

    /**
     * Returns perfectBonus minus the moves spent beyond one per flow, floored at 0. For example,
     * bonus 3, 7 moves and 5 flows give 1. A level with no moves or no flows gives 0.
     */
    private static int computeSlack(int i, int j, boolean flag) {
        int k = flag ? GameScreen.moveCount : GameScreen.bestMoves[i][j];
        if (k == 0) {
            return 0;
        }
        int l;
        if ((l = GameScreen.flowsPerLevel[i][j]) == 0) {
            return 0;
        }
        int j1;
        if ((j1 = GameScreen.perfectBonus - (k - l)) < 0) {
            j1 = 0;
        }
        return j1;
    }

    private static int getRating() {
        // No moves yet counts as the top rating.
        if (GameScreen.movesTaken == 0) {
            return 3;
        }
        if (GameScreen.movesTaken < GameScreen.parMoves) {
            return 3;
        }
        if (GameScreen.movesTaken < GameScreen.parMoves - (GameScreen.parMoves >> 2)) {
            return 2;
        }
        if (GameScreen.movesTaken < GameScreen.parMoves - (GameScreen.parMoves >> 1)) {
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
            int k = GameScreen.barHeight;
            GameScreen.bottomLimit = GameScreen.screenHeight - k;
            boolean flag = GameScreen.extraImages != null && GameScreen.extraImages[0] != null && GameScreen.extraImages[1] != null;
            int l = GameScreen.screenHeight - GameScreen.buttonWidth;
            int i1;
            // When the button images are loaded and the content fits beside them, it is centred in
            // that space.
            if ((i1 = l - a) >= 0 && flag) {
                j = GameScreen.buttonPos[0] + (i1 >> 1);
                GameScreen.bottomLimit = GameScreen.screenHeight - GameScreen.buttonPos[1];
            } else {
                int k1;
                int l1;
                if ((l1 = (k1 = GameScreen.screenHeight - k - GameScreen.topBarHeight) - a) < 0) {
                    // not enough room above the bottom bar: use the full height
                    int i2 = GameScreen.screenHeight - GameScreen.topBarHeight - a;
                    j = GameScreen.topBarHeight + (i2 >> 1);
                    GameScreen.bottomLimit = GameScreen.screenHeight;
                    // The side items slide to the bar height so the content can use the full
                    // screen.
                    GameScreen.animSpeed = 20;
                    int j1 = 0;
                    while (j1 < GameScreen.sideItemCount) {
                        GameScreen.sideItemTarget[j1] = toFixed(k);
                        ++j1;
                    }
                } else {
                    j = GameScreen.topBarHeight + (l1 >> 1);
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
        int j = i + GameScreen.minBoardSize;
        int k = j * j << 1;
        int l = GameUtil.files.readBytes("lev" + j, -1).length;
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
                s = s + GameScreen.levelNumber;
                break;
            }
            case 1: {
                if (j == 0) {
                    s = s + GameScreen.moveCount;
                } else {
                    s = s + GameScreen.bestMoveCount;
                }
                break;
            }
            case 2: {
                if (j == 0) {
                    s = s + GameScreen.flowTotal;
                } else {
                    s = s + GameScreen.bestFlowTotal;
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
        for (int j = 0; j < GameScreen.unitCount; ++j) {
            i += getIconWidth();
        }
        return i + GameScreen.unitExtra;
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
        GameScreen.minuteDigits[1] = minute % 10;
        GameScreen.minuteDigits[0] = minute / 10;
        GameScreen.secondDigits[1] = i % 10;
        GameScreen.secondDigits[0] = i / 10;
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
            int[][] array = GameScreen.paths[i];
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
        GameScreen.hidden = true;
        GameScreen.pauseFlag = 1;
        // Clearing lastTick leaves no previous tick to measure the next interval from.
        if (GameScreen.lastTick != 0L) {
            GameScreen.lastTick = 0L;
        }
        // The busy screen is raised only for an unfinished game with no pending input.
        if (GameScreen.dirty && !GameScreen.startAttempted && !GameScreen.gameOver) {
            GameScreen.idleStart = 0L;
            if (!Input.hasInput()) {
                GameScreen.busyScreen = true;
                GameScreen.dirty = false;
            }
        }
        stopSound();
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
        GameScreen.centerX2 = GameScreen.screenWidth >> 1;
        GameScreen.thirdWidth = GameScreen.screenWidth / 3;
        GameScreen.centerY2 = GameScreen.screenHeight >> 1;
        GameUtil.setup(this, GameScreen.screenWidth, GameScreen.screenHeight);
        GameScreen.fonts = GameUtil.fontTable;
    }

    /**
     * a is a size index; the board side is a + minBoardSize. The cursor starts in the middle, so a
     * side of 7 puts it at (3, 3).
     */
    private static void resetLevel(int a) {
        a += GameScreen.minBoardSize;
        loadCursor(a);
        GameScreen.cursorX = GameScreen.cursorY = a >> 1;
        GameScreen.fieldsCleared = false;
        GameScreen.showSolution = 0;
        GameScreen.stepCount = 0;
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
                xpos += GameScreen.cellPixelWidth;
            }
            ++y;
            ypos += GameScreen.cellPixelHeight;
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
        int div = GameScreen.mode == 1 ? GameScreen.shownStats.length : GameScreen.statCount;
        int rem;
        if (GameScreen.compactLayout) {
            int avail;
            GameScreen.cellStep = (avail = GameScreen.screenHeight - GameScreen.barHeight) / div;
            rem = avail % div;
        } else {
            GameScreen.cellStep = GameScreen.screenWidth / div;
            rem = GameScreen.screenWidth % div;
        }
        GameScreen.cellStepFull = GameScreen.cellStep;
        if (rem != 0) {
            GameScreen.cellStepFull += rem;
        }
        div = GameScreen.sideItemCount;
        GameScreen.tileWidth = GameScreen.screenWidth / div;
        rem = GameScreen.screenWidth % div;
        if (GameScreen.compactLayout) {
            int avail;
            GameScreen.tileWidth = (avail = GameScreen.barSwap ? GameScreen.screenHeight - GameScreen.barHeight : GameScreen.screenHeight) / div;
            rem = avail % div;
        }
        GameScreen.cellHeight = GameScreen.tileWidth;
        if (rem != 0) {
            GameScreen.cellHeight += rem;
        }
        int fh = GameScreen.fonts[GameScreen.fontIndex].getHeight();
        if (!GameScreen.compactLayout) {
            if (GameScreen.topBarHeight == 0) {
                GameScreen.topBarHeight = fh;
            }
            // The top bar is never shorter than clearBuffer.
            if (GameScreen.topBarHeight < GameScreen.clearBuffer) {
                GameScreen.topBarHeight = GameScreen.clearBuffer;
            }
        }
        computeItemSpacing();
    }

    private static void initLabels() {
        int count;
        // labelWidth is the widest sample stat text plus half of clearBuffer.
        GameScreen.statPos = new int[count = GameScreen.statCount];
        GameScreen.labelWidth = 0;
        for (int i = 0; i < count; ++i) {
            String s = formatStat(i, true);
            int w = GameScreen.fonts[GameScreen.fontIndex].stringWidth(s);
            if (GameScreen.labelWidth < w) {
                GameScreen.labelWidth = w;
            }
        }
        GameScreen.labelWidth += GameScreen.clearBuffer >> 1;
        int spacing = GameScreen.compactLayout ? GameScreen.labelWidth : GameScreen.topBarHeight;
        for (int i = 0; i < count; ++i) {
            // Positions start at spacing and grow by half of it, stored in 8.8 fixed point. With
            // spacing 16 they are 16, 24, 32, stored as 4096, 6144, 8192.
            GameScreen.statPos[i] = toFixed(spacing + (spacing >> 1) * i);
        }
        int items;
        GameScreen.sideItemPos = new int[items = GameScreen.sideItemCount];
        GameScreen.sideItemTarget = new int[items];
        int base = GameScreen.compactLayout ? GameScreen.compactBarPos : GameScreen.barHeight;
        for (int i = 0; i < items; ++i) {
            GameScreen.sideItemPos[i] = toFixed(base);
        }
    }

    /**
     * barWidth is the gap left between stat columns after two digit widths of margin and each
     * column's width. At least two columns are needed, or the division fails.
     */
    private static void computeItemSpacing() {
        byte a = GameScreen.fontIndex;
        int j = GameScreen.fonts[a].stringWidth("0");
        int k = j >> 1;
        int numColumns = GameScreen.mode == 1 ? GameScreen.shownStats.length : GameScreen.statCount;
        int space = j;
        itemWidths = new int[numColumns];
        j = space << 1;
        for (int l = 0; l < numColumns; ++l) {
            int idx = l;
            if (GameScreen.mode == 1) {
                idx = GameScreen.shownStats[l];
            }
            String s = formatStat(idx, true);
            GameScreen.itemWidths[l] = GameScreen.centerY + k + GameScreen.fonts[a].stringWidth(s);
            j += GameScreen.itemWidths[l];
        }
        GameScreen.barWidth = (GameScreen.screenWidth - j) / (numColumns - 1);
    }

    private static void layoutHelp() {
        if (!isSpecialState()) {
            return;
        }
        int var = 0;
        if (GameScreen.modeToggled) {
            switch (GameScreen.demoLevel) {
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
            switch (GameScreen.demoLevel) {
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
        byte idx = GameScreen.fontIndex;
        GameScreen.helpPadding = GameScreen.fonts[idx].stringWidth("000");
        int minSide = GameScreen.screenWidth < GameScreen.screenHeight ? GameScreen.screenWidth : GameScreen.screenHeight;
        // The text width is the shorter screen side less an eighth, less padding on both sides.
        // For a 176-pixel side with 12-pixel padding: 176-22-24 = 130.
        int width = minSide - (minSide >> 3) - (GameScreen.helpPadding << 1);
        String text = GameScreen.strings[5][var];
        GameScreen.helpLines = GameUtil.files.wrapText(text, GameScreen.fonts[idx], width, true);
        int lh = GameScreen.fonts[idx].getHeight();
        int leading = GameScreen.fonts[idx].leading;
        // Leading is added between lines but not after the last one.
        int totalHeight = GameScreen.helpLines.length * (lh + leading) - leading;
        GameScreen.helpBoxWidth = width + (GameScreen.helpPadding << 1);
        GameScreen.helpBoxHeight = totalHeight + (GameScreen.helpPadding << 1);
    }

    private static void initRandomGrid() {
        // With no random tiles the existing grid is left as it is.
        if (GameScreen.randomTileCount == 0) {
            return;
        }
        GameScreen.randomGrid = new int[GameScreen.randomGridRows][GameScreen.randomGridCols];
        for (int y = 0; y < GameScreen.randomGridRows; ++y) {
            for (int x = 0; x < GameScreen.randomGridCols; ++x) {
                GameScreen.randomGrid[y][x] = GameUtil.randomBetween(0, GameScreen.randomTileCount - 1);
            }
        }
    }

    private static void buildLevelCounts() {
        GameScreen.flowsPerLevel = new int[GameScreen.sizeCount][];
        for (int i = 0; i < GameScreen.sizeCount; ++i) {
            GameScreen.flowsPerLevel[i] = new int[GameScreen.levelCounts[i]];
            int a = i + GameScreen.minBoardSize;
            int b = a * a << 1;
            int offset = 0;
            byte[] data = GameUtil.files.readBytes("lev" + a, -1);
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
                GameScreen.flowsPerLevel[i][index] = count;
                offset += b;
                ++index;
            }
        }
    }

    /**
     * Assets are loaded before the message is shown, and the state is set to 5.
     */
    private final void drawTitle(int g) {
        loadFrames(5, true);
        loadBackground();
        loadLampImages();
        loadM0Image();
        GameScreen.gameState = 5;
        int lineHeight = GameScreen.fonts[GameScreen.titleFontIndex].getHeight();
        int boxWidth = GameScreen.screenWidth - (GameScreen.screenWidth >> 3);
        showMessage(g, GameScreen.screenWidth - boxWidth >> 1, GameScreen.centerY2, boxWidth, lineHeight, GameScreen.strings[0][6]);
    }

    /**
     * Runs only once: after the menus grow, their length exceeds menuCount, so later calls return
     * here. It adds one size menu at index menuCount, then one menu per random level size.
     */
    private static void addLevelEntries() {
        if (GameScreen.menuCount != GameScreen.menus.length) {
            return;
        }
        int tb = GameScreen.menuCount;
        int te = GameScreen.randomLevelSizes.length;
        int tf = 1 + te;
        int[][] grownMenus = new int[GameScreen.menuCount + tf][];
        int k = GameScreen.menuCount - 1;
        while (k >= 0) {
            grownMenus[k] = new int[GameScreen.menus[k].length];
            System.arraycopy(GameScreen.menus[k], 0, grownMenus[k], 0, GameScreen.menus[k].length);
            --k;
        }
        GameScreen.menus = grownMenus;
        k = tf - 1;
        // Every new menu index is inserted into menu 2, going from the highest index down.
        while (k >= 0) {
            int[] dummyNewMode = {-1};
            GameScreen.menus[2] = insertIntoPath(GameScreen.menus[2], tb + k, dummyNewMode);
            --k;
        }
        int added = GameScreen.sizeCount + te;
        int tg = GameScreen.strings[1].length;
        String[] h = new String[GameScreen.strings[1].length + added];
        System.arraycopy(GameScreen.strings[1], 0, h, 0, GameScreen.strings[1].length);
        GameScreen.strings[1] = h;
        for (int i1 = 0; i1 < GameScreen.sizeCount; ++i1) {
            int size = GameScreen.minBoardSize + i1;
            // The last two labels before growth supply the words for the new entries, so
            // strings[1] must end with them.
            GameScreen.strings[1][tg + i1] = GameScreen.strings[1][tg - 2] + " " + size + "x" + size;
            int w = GameScreen.fonts[GameScreen.fontIndex].stringWidth(GameScreen.strings[1][tg + i1]);
            if (GameScreen.menuWidth < w) {
                GameScreen.menuWidth = w;
            }
        }
        for (int i1 = 0; i1 < te; ++i1) {
            GameScreen.strings[1][tg + GameScreen.sizeCount + i1] = GameScreen.randomLevelSizes[i1] + " " + GameScreen.strings[1][tg - 1];
            // The width is measured with a sample counter and the done text appended, so the menu
            // fits them.
            int w = GameScreen.fonts[GameScreen.fontIndex].stringWidth(GameScreen.strings[1][tg + GameScreen.sizeCount + i1] + "  00 " + GameScreen.strings[GameScreen.doneTextRow][0]);
            if (GameScreen.menuWidth < w) {
                GameScreen.menuWidth = w;
            }
        }
        // Size menu row: 2, item count, levelMenuId, 1, then one label index per board size.
        GameScreen.menus[tb] = new int[4 + GameScreen.sizeCount];
        GameScreen.menus[tb][0] = 2;
        GameScreen.menus[tb][1] = GameScreen.sizeCount;
        GameScreen.menus[tb][2] = GameScreen.levelMenuId;
        GameScreen.menus[tb][3] = 1;
        for (int i1 = 0; i1 < GameScreen.sizeCount; ++i1) {
            GameScreen.menus[tb][4 + i1] = tg + i1;
        }
        tb++;
        for (int i1 = 0; i1 < te; ++i1) {
            GameScreen.menus[tb + i1] = new int[3];
            GameScreen.menus[tb + i1][0] = 1;
            GameScreen.menus[tb + i1][1] = tg + GameScreen.sizeCount + i1;
            GameScreen.menus[tb + i1][2] = 1;
        }
    }

    private static void checkSounds() {
        GameScreen.midiFound = GameScreen.countSoundFiles("/mm");
        GameScreen.midiFound = 0;
        // Music stays on when "/mm.mid" exists or numbered sound files are found under "/".
        GameScreen.amrFound = GameScreen.countSoundFiles("/");
        GameScreen.soundEnabled = GameScreen.midiFound != 0;
        if (GameUtil.files.fileSize("/mm.mid") <= 0 && GameScreen.amrFound == 0 && GameScreen.midiFound == 0) {
            GameScreen.musicEnabled = false;
            return;
        }
        GameScreen.musicEnabled = true;
    }
}
