import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state and drawing helpers are static and shared. Helpers that change the clip restore the
 * caller's clip on the way out. drawBox and drawFrame leave their own clip set instead, and
 * drawItems ends on the full screen.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    static int cellHeight;
    static int tileWidth;
    static boolean musicOn;
    static boolean dirty2;
    static boolean inputLocked;
    static int gameSpeed;
    static int backColor;
    static int frameColor;
    static byte fontIndex2;
    static int[][] cellValues;
    static int boardWidth;
    static int boardHeight;
    static int gameMode;
    public static boolean soundEnabled;
    static int[][][] chainCells;
    static int[] pathLength;
    static int colorCount;
    static int pathCount;
    static int[] colorPalette;
    public static boolean autoPlay2;
    static Image[] tileImages;
    static int bonusCount;
    static int messageTimer;
    static int footerOffsetY;
    static int bannerSize;
    static String[] helpLines;
    public static boolean busyScreen;
    static int animIndexA;
    static int padding;
    static int gridSpacing;
    static TextFont[] fonts;
    static boolean compactLayout;
    private static int screenHeight;
    private static int centerY2;
    static int itemSpacing;
    static Image iconImage;
    static int[] iconRegions;
    static int minRowHeight;
    static int intHudWidth;
    static int clearSize;
    static int cellStep;
    static int cellStepFull;
    static Image barImage;
    static int barDrawWidth;
    static int barDrawHeight;
    static int[] clearBuffer;
    static int[] itemWidths;
    static int[] modeIndices;
    static String[] buttonLabels;
    static int bottomPadding;
    static int boxWidth;
    static int nextScreen;
    static String[] menuItems;
    static Image[] buttonImages;
    static int menuFontIndex;
    static Image backgroundImage2;
    static Image logoImage2;
    static Image bottomImage;
    static Image bannerImage;
    static Image[] frameImages;
    static int fixedLineHeight;
    static int m0FrameWidth;
    static Image[] arrowImages2;
    static int footerX;
    static int footerExtraY;
    static int barHeight2;
    static short[] cornerHeights;
    static short[] configValues;
    static short[] cornerOffsetX;
    static short[] cornerOffsetY;
    static short[] cornerDrawX;
    static short[] cornerDrawY;
    static int[] rowHeights;
    static int labelMinX;
    static int labelMaxWidth;
    static String[][] listSections;
    static int[] sectionGaps;
    static int animFrame2;
    static boolean shouldExit;
    private static int screenWidth;
    private static int centerX2;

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
            drawBar(g, centerX2, gridCenterY, screenWidth, labelMinX);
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
        return drawImageFrame(g, barImage, backColor,
                barDrawHeight, barDrawWidth, x, y, w, h);
    }

    /**
     * Draws buttonLabels[1] from the left edge, [0] centred and [2] ending at the right edge, with
     * a one-digit margin on each side. A growing messageTimer pushes both side labels outward.
     */
    private static void drawLabelRow(Graphics g, int fontIndex, int midY) {
        int h = fonts[fontIndex].stringWidth("0");

        // left
        int cx = centerX2;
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
        int gap = fonts[fontIndex].lineGap;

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
            fonts[fontIndex].drawString(g, helpLines[i], centerX2, textY, 3);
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
                    fillTranslucentRect(g, px, py, w, h, colorPalette[i], 128);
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
                g.drawImage(buttonImages[i], centerX2, pY, anchor);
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
                g.drawImage(buttonImages[i], centerX2, y, 17);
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

        int X = centerX2 + footerX;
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
        drawBottomImage(g, centerX2, centerY2, 3);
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
            fillTranslucentRect(g, x, y, w, h, 0xffffff, 192);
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
        fillTranslucentRect(g, 0, 0, screenWidth, screenHeight, 0, 128);

        // dy is a quarter of the height left after the button and both gaps. It is the top margin,
        // and doubled, the space between the sections.
        int dy = (screenHeight - fixedLineHeight
                - sectionGaps[0] - sectionGaps[1]) >> 2;
        int y = dy + (fixedLineHeight >> 1);

        byte fontIndex = fontIndex2;
        String text = countLeft() + "";
        int w = fonts[fontIndex2].stringWidth(text) + (padding << 1);
        // The count button is at least half the screen wide.
        if (w < centerX2) {
            w = centerX2;
        }
        int h = fonts[fontIndex2].getHeight();
        drawButton(g, centerX2, y, w, h, false);
        fonts[fontIndex2].drawString(g, text, centerX2, y, 3);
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
                fonts[fontIndex].drawString(g, listSections[d][i], centerX2, y, 3);
                y += h;
            }
        }
        // left half acts as the left soft key, right half as the right soft key
        if (isDragTap(0, 0, centerX2, screenHeight)) {
            nextScreen = -6;
            shouldExit = true;
        }
        if (isDragTap(centerX2, 0, centerX2, screenHeight)) {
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

        cx = centerX2 - (tW >> 1);
        if (arrowImages2 != null && arrowImages2[6] != null) {
            g.drawImage(arrowImages2[6], cx, cy - (iconH >> 1), 20);
            cx += iconW;
        }
        fonts[fontIndex].drawString(g, text, cx, cy - (h >> 1), 20);
    }

}
