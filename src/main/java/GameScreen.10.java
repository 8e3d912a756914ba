import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas. Most state is static, and gameLevel picks the screen that paintState draws: 1 is
 * the menu, 5 is loading or a message, 15 is the splash loader, and so on.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    static int fadeAlpha;
    static int counterValue;
    static boolean debugEnabled;
    static boolean enabledFlag;
    static boolean inputLocked;
    static boolean activeFlag;
    static int limitValue;
    static int backColor;
    static byte fontIndex;
    static byte titleFontIndex;
    static int[][] boardTiles;
    static int[][] cellTable;
    static int[][] auxTable;
    static int offsetValue;
    static int cols;
    static int boardWidth;
    static int gridColumns;
    static int boardHeight;
    static int amountValue;
    static int baseValue;
    static int countValue;
    static int gameMode;
    static boolean[][] cellFlags;
    static final int[] constTable;
    static int[] pathLength;
    static int indexValue;
    static int fieldValue;
    static boolean bossMode;
    static int arrowWidth;
    static int arrowStyle;
    static int arrowHeight;
    static int[][] levelPaths;
    static int scrollDirection;
    static boolean[] flagArray;
    static boolean optionFlag;
    static boolean animationsOn;
    static boolean selecting;
    static boolean menuTimedOut;
    static boolean font;
    static boolean animating;
    static boolean stateFlag;
    static boolean hasBigFont;
    static boolean touchEnabled;
    static boolean freeze;
    public static boolean publicFlag;
    static boolean wonLevel;
    static boolean modeFlag;
    public static boolean globalFlag;
    static boolean unlocked;
    static boolean needsClearFlag;
    static boolean isVisibleG;
    static int[] valueList;
    static Image introImage;
    static int[] indexList;
    static int tickCount;
    static int sizeValue;
    static int positionValue;
    public static boolean busyScreen;
    static int cursorPos;
    static int animFrame;
    static int animIndexA;
    static int altLevelRow;
    static int cursorX;
    static int cursorY;
    static int dHeight;
    static int titleOffset;
    static BitmapFont[] fonts;
    Graphics graphicsBuffer;
    static boolean idlePlayerAnimation;
    static boolean noBanner;
    private static int screenHeight;
    private static int cmY;
    static Image panelImage;
    static int[] panelImageData;
    static int panelImageHeight;
    static int headerHeight;
    static int pendingKey;
    static boolean needsRepaint;
    static boolean skipKey;
    static int lampStartY;
    static int lampsPerRow;
    static int lampGap;
    static int lampHeight;
    static int startAddressHeight;
    static int gBounds;
    static int opening;
    static int msgDraw;
    static int messageState;
    static boolean showLevelIntro;
    static int screenHeight2;
    static Image gBg;
    static int startAddress;
    static int temp;
    static String gtext;
    static int screenWidth2;
    static int listStartX;
    static int listStartY;
    static String[] menuItemStrings;
    static int panelTextWidth;
    static Image[] lampImages;
    Image splashImage;
    private static Image waitImage;
    private static int waitImageHeight;
    private static int waitImageWidth;
    int loadProgress;
    static int[] animTimes;
    static int animCount;
    public static boolean demoMode;
    static int dragOffset;
    static boolean gle;
    static int gameStorage;
    static int recordY;
    static int recordX;
    static Image menuBackground;
    static boolean frameDrawn;
    static Image bottomImage;
    public static byte gameLevel;
    static boolean dirtyFlag;
    static boolean transitionFlag;
    static boolean flagK;
    static Image[] levelImages;
    static boolean inMenu;
    Image bufferImage;
    int bufferMode;
    static long frameDelay;
    static int tickMode;
    static int tickDelta;
    static Image backImage;
    static Image loadingImage;
    static int msgDraw2;
    static int softKeyPadY;
    static int softKeyPadX;
    static int softKeyWidth;
    static int scaledSoftKey;
    static int gstate;
    static long menuTimeout;
    static long menuStartTime;
    static int titleBarHeight;
    boolean destroyed;
    public static String[][] strings;
    static long lastFrameMs;
    static long lastDrawMs;
    private static long idleStart;
    static boolean inputPending;
    static int offsetX;
    static int offsetY;
    static boolean introTapped;
    static int[][] menuTable;
    static boolean inGameMenu;
    static int listHeight;
    static int scrollOffset;
    static int menuMode;
    static int menuPage;
    static int selectedItem;
    static int visibleItems;
    static int itemSpacing;
    static int itemHeight;
    static String[] menuTexts;
    static int menuWidth;
    static int menuHalfWidth;
    static int menuX;
    static int menuY;
    static int menuStartY;
    private static int screenWidth;
    private static int cmX;
    static int menuAnim;
    static int footerTop;
    static int pointerY;
    static int pressY;

    // Each row of the table is a menu page: [0] entry type, [2] item count or target page,
    // [3] remembered selection, [4..] target row of each item.
    private static void openMenu(int[][] table, String[] texts, int x, int y, int width, int mode, int itemH,
            int gap, boolean overlay) {
        clearFlags();
        pendingKey = 0;
        menuTable = table;
        menuTexts = texts;
        menuX = x;
        menuY = y;
        menuStartY = y;
        menuWidth = width;
        // Half the width is kept so the up and down arrows can be centred over the list.
        menuHalfWidth = width >> 1;
        menuMode = mode;
        itemHeight = itemH;
        itemSpacing = gap;
        menuPage = 0;
        // Page 0's remembered selection is restored each time the menu opens.
        selectedItem = menuTable[menuPage][3];
        inGameMenu = overlay;
        layoutMenu();
    }

    private static void closeMenu() {
        menuMode = 0;
        menuWidth = 0;
        menuTable = null;
        menuTexts = null;
        menuBackground = null;
    }

    private static void paintMap(Graphics g) {
        if (menuTable == null) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (inGameMenu) {
            fonts[0].stringWidth("0");
            shadeRect(g, 0, 0, screenWidth, screenHeight, 0, 128);
            int titleY = (titleBarHeight >> 1) - scaleValue(menuAnim);
            drawTitleBar(g, cmX, titleY, screenWidth, titleBarHeight);
            drawMenuTitle(g, titleFontIndex, titleY - titleOffset);
        } else {
            drawBackground(g);
            int logoY = 0;
            int space;
            if (bottomImage != null
                    && (space = menuY - (arrowHeight + 2) - bottomImage.getHeight() >> 1) > 0) {
                logoY += space;
            }
            drawLogo(g, screenWidth >> 1, logoY, 17);
        }
        int step = itemHeight + itemSpacing;
        int y = menuY;
        if (hasMenuHeader()) {
            drawMenuHeader(g, y);
            // A header pushes the list and the touch areas below it down by its height plus one
            // gap.
            y = menuY + headerHeight + itemSpacing;
        }
        if (touchEnabled) {
            // A tap above the list is sent as key 50, which runMenu handles as "up".
            if (isTappedIn(0, 0, screenWidth, y)) {
                pendingKey = 50;
            }
            if (isPointerIn(0, y, screenWidth, listHeight)) {
                // The selection follows only the first press point, before any drag. With step 30,
                // a press 65 px below the list top and scrollOffset 2, item 4 is selected.
                if (dragOffset == 0) {
                    selectedItem = (byte) (scrollOffset + (pressY - y) / step);
                }
                dragOffset = pointerY - pressY;
                // The drag is clamped so the list cannot be pulled past its first item at the top
                // or its last item at the bottom.
                int maxDown = scrollOffset * step + step - itemSpacing;
                int maxUp = (menuTable[menuPage][2] - scrollOffset) * step + step - itemSpacing - itemSpacing;
                if (dragOffset > maxDown) {
                    dragOffset = maxDown;
                }
                if (dragOffset < -maxUp + listHeight) {
                    dragOffset = -maxUp + listHeight;
                }
            } else {
                if (dragOffset != 0) {
                    // On release the drag is turned into whole items, and the division truncates.
                    // A drag of -75 px with step 30 scrolls 2 items down. The result is then
                    // limited to 0..count - visibleItems.
                    scrollOffset += -dragOffset / step;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                    if (scrollOffset > menuTable[menuPage][2] - visibleItems) {
                        // The byte cast assumes the item count stays below 128.
                        scrollOffset = (byte) (menuTable[menuPage][2] - visibleItems);
                    }
                }
                dragOffset = 0;
            }
        } else {
            dragOffset = 0;
        }
        int count = visibleItems;
        int item = scrollOffset;
        if (touchEnabled) {
            drawArrow(g, 0, menuX + menuHalfWidth, y - 3, arrowWidth, arrowStyle, false, arrowHeight);
        }
        // Items are clipped to the list band with 1 px of slack, so partly scrolled rows do not
        // spill over the arrows.
        g.setClip(0, y - 1, screenWidth, listHeight + 2);
        if (dragOffset == 0) {
            int i = 0;
            while (i < count) {
                drawMenuItem(g, menuX, y, menuWidth, item, item == selectedItem);
                i++;
                item++;
                y += step;
            }
        } else {
            // While dragging, every item from 0 is drawn, shifted by the drag, until one falls
            // below the list area.
            int itemY = y + dragOffset - scrollOffset * step;
            for (int i = 0; itemY < menuY + listHeight && i < menuTable[menuPage][2]; i++, itemY += step) {
                drawMenuItem(g, menuX, itemY, menuWidth, i, i == selectedItem);
            }
            // y jumps a whole list height, so the bottom arrow does not move during a drag.
            y += listHeight + itemSpacing;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        int bottom = y - itemSpacing;
        if (touchEnabled) {
            drawArrow(g, 1, menuX + menuHalfWidth, bottom + 3, arrowWidth, arrowStyle, false, arrowHeight);
            // A tap below the list is sent as "down" (56), except over the two soft-key corners.
            if (isTappedIn(0, bottom, screenWidth, screenHeight - bottom)
                    && !isPointerIn(0, screenHeight - (msgDraw2 + softKeyPadY), softKeyWidth + softKeyPadX,
                            msgDraw2 + softKeyPadY)
                    && !isPointerIn(screenWidth - (softKeyWidth + softKeyPadX), screenHeight - (msgDraw2 + softKeyPadY),
                            softKeyWidth + softKeyPadX, msgDraw2 + softKeyPadY)) {
                pendingKey = 56;
            }
        }
        drawOverlay(g);
        // The root page gets a different soft-key set from the sub-pages.
        drawSoftKeys(g, 0, menuPage == 0 ? 1 : 2);
    }

    // Returns the chosen menu row, -1 when the in-game menu is left and 0 on timeout.
    private final int runMenu() {
        while (true) {
            // The timeout only applies while menuStartTime is set. It ends demo and idle animation
            // and returns 0, as if nothing had been chosen.
            if (menuStartTime > 0L && System.currentTimeMillis() - menuStartTime > menuTimeout) {
                demoMode = false;
                idlePlayerAnimation = false;
                menuTimedOut = true;
                return 0;
            }
            tickCount++;
            processTick(tickDelta, tickMode);
            menuAnim = stepCounter(menuAnim, 2, 0);
            processKeys();
            updateSound();
            if (animationsOn) {
                animateBoard();
            }
            GameUtil.poll();
            // set when the menu page changes
            boolean relayout = false;
            // The positive codes are the MIDP keypad codes: 35 '#', 42 '*', 50 '2', 52 '4', 53
            // '5', 54 '6', 56 '8'.
            switch (pendingKey) {
                case -7:
                case 35:
                    keyFeedback(pendingKey);
                    pendingKey = 0;
                    if (inGameMenu) {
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
                    selectedItem = menuTable[menuPage][3];
                    relayout = true;
                    break;
                case -6:
                case -5:
                case 42:
                case 53: {
                    keyFeedback(pendingKey);
                    pendingKey = 0;
                    // The selection is stored before leaving, so coming back to this page lands on
                    // the same item.
                    menuTable[menuPage][3] = selectedItem;
                    int target = menuTable[menuPage][selectedItem + 4];
                    // In demo mode target 18 is redirected to 10 until unlocked is set.
                    if (demoMode && target == 18 && !unlocked) {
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
                                adjustOption(true, 53);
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
                            // Demo mode always enters page 3 on item 1.
                            if (demoMode && menuPage == 3) {
                                menuTable[menuPage][3] = 1;
                            }
                            // A zero or negative stored selection on a sub-page starts at item 0.
                            if (menuPage != 0 && menuTable[menuPage][3] <= 0) {
                                menuTable[menuPage][3] = 0;
                                selectedItem = 0;
                            } else {
                                selectedItem = menuTable[menuPage][3];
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
                    adjustOption(true, -4);
                    pendingKey = 0;
                    break;
                case -3:
                case 52:
                    adjustOption(false, -3);
                    pendingKey = 0;
                    break;
                case -2:
                case 56:
                    if (!canScroll()) {
                        break;
                    }
                    scrollDirection = 2;
                    // Down wraps from the last item to the first and resets scrolling. Otherwise
                    // it scrolls one row once the selection passes the last visible row.
                    selectedItem++;
                    if (selectedItem >= menuTable[menuPage][2]) {
                        selectedItem = 0;
                        scrollOffset = 0;
                    } else if (selectedItem - scrollOffset >= visibleItems) {
                        scrollOffset++;
                    }
                    pendingKey = 0;
                    break;
                case -1:
                case 50:
                    if (!canScroll()) {
                        break;
                    }
                    scrollDirection = -2;
                    selectedItem--;
                    if (selectedItem < 0) {
                        // Up wraps to the last item and scrolls so that item is at the bottom.
                        // With 10 items and 4 visible this gives selection 9 and scrollOffset 6.
                        // With 3 items the offset would be -2, so it is clamped to 0.
                        selectedItem = (byte) (menuTable[menuPage][2] - 1);
                        scrollOffset = (byte) (selectedItem - visibleItems + 1);
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    } else if (selectedItem < scrollOffset) {
                        scrollOffset--;
                    }
                    pendingKey = 0;
                    break;
                default:
                    break;
            }
            if (relayout) {
                // Scrolling is reset before layout so the new page starts at its top.
                resetScroll();
                layoutMenu();
            }
            needsRepaint = true;
            // skipKey drops a single key, while flagK drops every key for as long as it is set.
            if (skipKey) {
                pendingKey = 0;
                skipKey = false;
            }
            if (flagK) {
                pendingKey = 0;
            }
            refreshScreen();
            GameUtil.waitFrame(frameDelay);
        }
    }

    private final void loadAllResources() {
        clearAll();
        loadingImage = null;
        backImage = null;
        levelImages = null;
        // While hasBigFont is set and gameLevel is 5, paintMessage draws the plain progress bar
        // instead of the level intro.
        hasBigFont = true;
        gameLevel = 5;
        // The step total includes one step per entry of levelPaths[1] after the first.
        initProgress(12 + (levelPaths[1].length - 1), 0, footerTop, screenWidth, 2, strings[0][6]);
        nextLoadingStep(1);
        loadFrames(1, true);
        nextLoadingStep(1);
        loadSoftPanel();
        nextLoadingStep(1);
        loadMineMenuImage();
        nextLoadingStep(1);
        loadNavImage();
        nextLoadingStep(1);
        // This is cleared so that no earlier banner is left when noBanner skips loading one.
        bottomImage = null;
        if (!noBanner) {
            loadBanner("2");
        }
        nextLoadingStep(1);
        loadM0Images();
        scaledSoftKey = scale(msgDraw2);
        nextLoadingStep(1);
        loadM0Image();
        nextLoadingStep(1);
        gameStorage = GameUtil.openStorage(recordX, recordY);
        playRandomTrack();
        nextLoadingStep(1);
        loadFrames(1, false);
        nextLoadingStep(1);
        loadIconImage();
        prepareToRestart();
        nextLoadingStep(1);
        // After loading, control passes to the menu screen, and the message view goes back to its
        // normal layout.
        gameLevel = 1;
        resetMessage();
        hasBigFont = false;
    }

    /**
     * pathValue moves in x and cellType moves in y. While selecting, every move also extends the
     * path through selectCell.
     */
    private final void moveCursor(int pathValue, int cellType) {
        if (font) {
            return;
        }
        int nextX = cursorX + pathValue;
        int nextY = cursorY + cellType;
        // The target must lie inside the grid. Each axis is then checked on its own, so a diagonal
        // move can succeed on one axis only.
        if (nextX >= 0 && nextX < gridColumns && nextY >= 0 && nextY < cols) {
            if (cursorX + pathValue >= 0 && cursorX + pathValue < boardHeight) {
                cursorX += pathValue;
            }
            if (cursorY + cellType >= 0 && cursorY + cellType < boardWidth) {
                cursorY += cellType;
            }
            if (selecting) {
                selectCell(cursorX, cursorY);
            }
        }
    }

    private static void moveCursorSilently(int dx, int dy) {
        // This moves the cursor without touching the path, so it does nothing mid-selection.
        if (selecting) {
            return;
        }
        int nextX = cursorX + dx;
        int nextY = cursorY + dy;
        if (nextX >= 0 && nextX < gridColumns && nextY >= 0 && nextY < cols) {
            if (cursorX + dx >= 0 && cursorX + dx < boardHeight) {
                cursorX += dx;
            }
            if (cursorY + dy >= 0 && cursorY + dy < boardWidth) {
                cursorY += dy;
            }
        }
    }

    private final void selectCell(int cellX, int cellY) {
        // Cells outside the grid are ignored.
        if (cellX < 0 || cellY < 0 || cellX >= gridColumns || cellY >= cols) {
            return;
        }
        isVisibleG = true;
        if (boardTiles[cellY][cellX] > 0) {
            // Reaching a tile equal to cursorPos closes the path. A path of only one step keeps
            // the selection open. Any other positive tile cancels the selection.
            if (boardTiles[cellY][cellX] == cursorPos) {
                addPathStep(cursorPos, cellX, cellY, -1);
                if (pathLength[cursorPos] <= 1) {
                    return;
                }
                onCellOpened(cursorPos);
            }
            cursorPos = 0;
            selecting = false;
        } else {
            // Free cells (tile <= 0) just extend the path.
            addPathStep(cursorPos, cellX, cellY, -1);
        }
    }

    private static void playRandomTrack() {
        if (!gle && gstate == 0) {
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
        if (inputLocked && !inputPending) {
            inputPending = true;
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
        if (flagK) {
            dirtyFlag = false;
        }
        transitionFlag = false;
        flagK = false;
        frameDrawn = true;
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
            if (inputLocked) {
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
            if (drawSprites(g, 0xFFFFFF, GameUtil.frameImages[0])) {
                if (idlePlayerAnimation && !wonLevel && !animating && !freeze) {
                    idleStart = 0L;
                    busyScreen = true;
                    idlePlayerAnimation = false;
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
            if (needsClearFlag) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                needsClearFlag = false;
                return;
            }
            switch (gameLevel) {
                case 1: // '\001'
                    if (busyScreen) {
                        renderFrame(g);
                    }
                    paintMap(g);
                    break;

                case 2: // '\002'
                    renderFrame(g);
                    break;

                case 3: // '\003'
                    // At alpha 255 the screen is fully black, so nothing is drawn. Values in
                    // between darken the drawn screen.
                    if (fadeAlpha >= 255) {
                        break;
                    }
                    drawMenu(g);
                    if (fadeAlpha > 0 && fadeAlpha < 255) {
                        BaseCanvas.fillAlphaRect(g, 0, 0, screenWidth, screenHeight, 0x000000, fadeAlpha);
                    }
                    break;

                case 4: // '\004'
                    if (fadeAlpha >= 255) {
                        break;
                    }
                    drawBox(g, 0, 0, screenWidth, screenHeight, 0x2BB6E7);
                    if (fadeAlpha > 0 && fadeAlpha < 255) {
                        BaseCanvas.fillAlphaRect(g, 0, 0, screenWidth, screenHeight, 0x000000, fadeAlpha);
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
                    drawIntro(g);
                    // Any press on the intro acts as the select key (53).
                    if (isPressedIn(0, 0, screenWidth, screenHeight)) {
                        pendingKey = 53;
                        introTapped = true;
                    }
                    break;

                case 12: // '\f'
                    paintText(g);
                    break;

                case 13: // '\r'
                    g.setClip(0, 0, screenWidth, screenHeight);
                    drawBackground(g);
                    byte fontSel = fontIndex;
                    int lineH = fonts[fontSel].getHeight();
                    int pad = fonts[fontSel].spacing;
                    int itemCount = menuItemStrings.length;
                    // The panel wraps the text plus a dHeight margin on each side. With lineH 12,
                    // pad 2, 3 items and dHeight 4, the height is 14 * 3 + 2 + 8 = 52 px.
                    int panelWidth = panelTextWidth + (dHeight << 1);
                    int panelHeight = (lineH + pad) * itemCount + pad + (dHeight << 1);
                    if (panelImage != null) {
                        panelHeight += panelImageHeight + pad;
                    }
                    int px = screenWidth - panelWidth >> 1;
                    int py = screenHeight - panelHeight >> 1;
                    drawPanel(g, px, py, panelWidth, panelHeight);
                    py += dHeight + pad;
                    if (panelImage != null) {
                        drawImageFrame(g, panelImage, panelImageData, 0, cmX, py, 17);
                        py += panelImageHeight + pad;
                    }
                    int icy = py + (lineH >> 1);
                    for (int i = 0; i < itemCount; i++) {
                        fonts[fontSel].drawString(g, menuItemStrings[i], cmX, icy, 3);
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
                    int iX = scaleValue(loadProgress);
                    // The bar is drawn only for 0 < iX < screenWidth, which also keeps the
                    // division below from dividing by zero.
                    if (iX > 0 && iX < screenWidth) {
                        if (splashImage != null) {
                            g.drawImage(splashImage, (screenWidth >> 1) - (splashImage.getWidth() >> 1), screenHeight - (screenHeight >> 3) - (splashImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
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
                    if (waitImage != null) {
                        g.drawImage(waitImage, cmX, cmY, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    if (fadeAlpha > 0 && fadeAlpha < 255) {
                        BaseCanvas.fillAlphaRect(g, cmX - (waitImageWidth >> 1), cmY - (waitImageHeight >> 1), waitImageWidth, waitImageHeight, 0x000000, fadeAlpha);
                    }
                    break;

                case 17: // '\021'
                    renderFrame(g);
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
        if (messageState == 0 && gtext != null) {
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            fonts[0].drawString(g, gtext, screenWidth >> 1, screenHeight - fonts[0].getHeight() - fonts[0].getHeight(), Graphics.HCENTER | Graphics.TOP);
            return;
        }
        if (hasBigFont) {
            g.setClip(listStartX, listStartY, screenWidth2, screenHeight2);
            g.setColor(0xFFFFFF);
            g.fillRect(listStartX, listStartY, screenWidth2, screenHeight2);
            g.setColor(0xFF0000);
            // The red fill of width temp is the loading progress.
            g.fillRect(listStartX, listStartY, temp, screenHeight2);
        } else {
            int cx = screenWidth >> 1;
            int cy = cmY;
            // The intro is drawn once. Its images and text are then released and the flag cleared,
            // so later frames do not redraw it.
            if (showLevelIntro) {
                g.setColor(1216492);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawBackground(g);
                byte fontSel = titleFontIndex;
                int h0 = fonts[fontSel].getHeight();
                int h1 = h0;
                int h2 = h0;
                int radWidth = screenWidth - (screenWidth >> 5);
                int radHeight = (h0 << 1) + (h1 << 1) + (h2 << 1) + lampStartY;
                drawPanel(g, cx - (radWidth >> 1), cy - (radHeight >> 1), radWidth, radHeight);
                fonts[fontSel].drawString(g, gtext, cx, cy, 3);
                // The level number is shown 1-based.
                fonts[fontSel].drawString(g, strings[0][4] + " " + (animFrame + 1), cx, cy - h0 - h2, 3);
                introImage = null;
                levelImages = null;
                gtext = null;
                showLevelIntro = false;
            }
            if (lampImages != null) {
                if (gBg != null) {
                    g.drawImage(gBg, 0, msgDraw, Graphics.TOP | Graphics.LEFT);
                }
                // The first (startAddress >> 2) + 1 lamps use image 0 and the rest use image 1.
                // startAddress 9 lights 3 lamps.
                int lampCount = (startAddress >> 2) + 1;
                int x = opening + (startAddressHeight >> 1);
                int y = msgDraw + (lampStartY >> 1);
                g.setColor(backColor);
                g.fillRect(opening, msgDraw, gBounds, lampStartY);
                for (int lamp = 0; lamp < lampsPerRow; lamp++) {
                    int idx = lamp < lampCount ? 0 : 1;
                    // This gives opening + lamp * (startAddressHeight + lampGap).
                    int lx = x - (startAddressHeight >> 1);
                    int ly = y - (lampHeight >> 1);
                    if (lampImages != null && lampImages[idx] != null) {
                        g.drawImage(lampImages[idx], lx, ly, Graphics.TOP | Graphics.LEFT);
                    }
                    x += startAddressHeight + lampGap;
                }

            }
        }
    }
}
