import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    static int cellHeight;
    static int tileWidth;
    static boolean isLocked;
    static boolean musicOn;
    static int baseLevelSize;
    static byte fontIndex;
    static byte fontIndex2;
    static int[][] cellValues;
    static int[] levelCounts2;
    static int[][] tileTypes;
    static int cols;
    static int gridColumns;
    static int cursorX;
    static int cursorY;
    static int hintTimer;
    static int maxProgress;
    static int gameMode;
    public static boolean running = true;
    public static boolean autoPlay;
    static String levelPrefix;
    static int[] cellStates;
    static boolean bossMode;
    static int[] colorPalette;
    static boolean gameOver;
    static boolean layoutDone;
    static boolean bonusActive;
    static boolean needsRepaint;
    public static boolean autoPlay2;
    static boolean dropPending;
    static int[] columnOffsets;
    static int[] pathPrev;
    static int stageTimer;
    static int[] flashTimers;
    static int animFrame;
    static int animIndexA;
    static int padding;
    static int[][] distGrid;
    static int epsilon;
    static TextFont[] fonts;
    static boolean dirty;
    static boolean compactLayout;
    private static int screenHeight;
    static int[] columnX;
    static int[] columnOffset;
    static int anchorY;
    static int minRowHeight;
    static Image[] charImages;
    static int[] headerWidths;
    static int[] iconWidths;
    static int nextScreen;
    static boolean[][] boardFlags;
    static Image iconImage3;
    static int[] animTimes;
    static int animCount;
    public static boolean cheatEnabled;
    static int[][] costs;
    static byte layoutMode;
    public static byte gameState;
    static int[][] pendingCells;
    static Image highlightImage;
    static int[] intTopRects;
    static int[] optionCounts;
    static String[][] menuItems2;
    static int labelOffset;
    static int cellPadX;
    static int cellPadY;
    static int cellH;
    static int buttonWidth2;
    static int[][] cellXs;
    static int[][] cellYs;
    static int selectedState;
    static Image[] arrowImages2;
    static Image effectImage;
    static int iconFrame;
    static int frameHeight;
    static int frameWidth;
    static int[] groupSizes;
    static int bodyHeight;
    static int pageIndex;
    static int dotWidth;
    static int dotY;
    static int gridTotalH;
    static int gridX;
    static int gridY;
    static int headerHeight2;
    static int headerWidth;
    static int extraWidth;
    static int headerH;
    static int scrollDirection;
    static int scrollThreshold;
    static int scrollOffset;
    static int bottomHeight;
    static int angle;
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
    static Image[] buttonImages2;
    static int hintOffset;
    static int hintHeight;
    static long lastOpenTime;
    public static String[][] strings;
    static Thread thread;
    static int currentLevelIdx;
    static int currentLevel;
    static int hintCount;
    static int[] levelScores;
    static int scoreValue;
    static Image[][] animFrames;
    static boolean needsRedraw;
    private static int screenWidth;
    private static int centerX2;
    static int dragStart;
    static int dragEnd;
    static int energy;
    static int footerTop;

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
                totalH += hintHeight;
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

        drawFrame(g, x, y, w3, totalH);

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
        fonts[fontSel].drawString(g, title, centerX2, y, 3);

        y += rowH >> 1;
        y += lineH;

        y += drawIconRow(g, y, lineH);

        int totalX = centerX2;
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

            drawDigitString(g, strLevelID, centerX, y2, Graphics.HCENTER | Graphics.VCENTER);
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
            int left = centerX2;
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
        int x = centerX2;
        int h = (bodyHeight);

        drawButton(g, x, y, _maxwd, h, selectedState == 0);

        int left = (screenWidth - _maxwd) >> 1;
        int edgeY = y;
        // Arrows appear only when there is a previous or next group to move to.
        if (animIndexA > 0) {
            int xi = left;
            drawEdgeAt(g, 2, xi, edgeY, selectedState == 0);
        }
        if (animIndexA < animCount - 1) {
            int xi = left + _maxwd;
            drawEdgeAt(g, 3, xi, edgeY, selectedState == 0);
        }
        // Tapping the left half of the header selects -3 and tapping the right half selects -4.
        if (isDragTap(0, 0, centerX2, headerH + bodyHeight)) {
            selectedState = 0;
            nextScreen = -3;
            needsRedraw = true;
        }
        if (isDragTap(centerX2, 0, centerX2, headerH + bodyHeight)) {
            selectedState = 0;
            nextScreen = -4;
            needsRedraw = true;
        }

        if (layoutMode == 0) {
            y += 1;
        }
        fonts[fontIndex2].drawString(g, s, centerX2, y, Graphics.HCENTER | Graphics.VCENTER);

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

        if (dropPending) {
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
        fonts[fontSel].drawString(g, _s, centerX2, y + fonts[fontSel].getHeight() + 3, Graphics.HCENTER | Graphics.BOTTOM);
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
}
