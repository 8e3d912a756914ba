import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable
{
    static int scrollY;
    static int cellHeight;
    static int cellWidth;
    static boolean started;
    static boolean quitRequested;
    static byte menuFontIndex;
    static byte fontIndex;
    static int frameCount;
    static int boardX;
    static int boardY;
    static int gameMode;
    static boolean[][] cellMarks;
    static int spriteFrameCount;
    static int objectCount;
    static int starCount;
    static int arrowColor;
    static int arrowShadeColor;
    static int arrowSize;
    static int triangleSize;
    static Image[] arrowImages;
    static int arrowOffset;
    static boolean cursorGrabbed;
    static boolean showBoard;
    static boolean cursorVisible;
    static boolean transitionActive;
    static boolean legendShown;
    static boolean confirmShown;
    static boolean menuShown;
    static boolean overlayActive;
    static boolean pausedShown;
    public static boolean touchScreen;
    static boolean gameOverShown;
    public static boolean alphaSupported;
    static Image backgroundImage;
    static Image boardImage;
    static int[] levelProgress;
    static int spriteHeight;
    static int spriteWidth;
    static Image spriteImage;
    static Image spriteImageFlipped;
    static Image shadowImage;
    static int tick;
    static int cornerOffset;
    static int cursorBlinkTimer;
    static int transitionTimer;
    static int[] buttonPressed;
    public static boolean inputLocked;
    static int digitGap;
    static int digitHeight;
    static Image digitFont;
    static int digitWidth;
    static int cornerColorIndex;
    static int levelPar;
    static int levelMoves;
    static int bgColorIndex;
    static int[][] cornerColors;
    static Image cornerImage;
    static int[] cornerFrames;
    static int cornerSize;
    static int cursorCol;
    static int cursorRow;
    static int margin;
    static int fadeAlpha;
    static int transitionStep;
    static TextFont[] fonts;
    static boolean landscape;
    static int[][] objects;
    private static int screenHeight;
    private static int screenCenterY;
    static int buttonCount;
    static int buttonSize;
    static int centerButtonSize;
    static int[] buttonAnim;
    static int[] buttonBase;
    static int buttonBarY;
    static int minLineHeight;
    static int legendIndent;
    static Image[] buttonImages;
    static int pendingKey;
    static int textWidth;
    static Image footerImage;
    public static byte state;
    static Image iconsImage;
    static int[] iconFrames;
    static int[] starLost;
    static Image[] triangleImages;
    static Image[] itemImages;
    static int selectedButton;
    static int popupOffsetX;
    static int popupOffsetY;
    static int buttonBarHeight;
    static int buttonBarWidth;
    static int starFullIndex;
    static Image[] starImages;
    static int middleStarOffset;
    static int starHeight;
    static int starSpacing;
    public static String[][] strings;
    static final int[] backgroundColors;
    static int blinkPeriod;
    static boolean pointerHandled;
    private static int screenWidth;
    private static int screenCenterX;
    static int buttonBarOffset;

    /**
     * Draws an arrow pointing in the given direction, either from the arrow
     * images or as a stack of shrinking lines.
     */
    private static void drawArrow(Graphics graphics, int direction, int x, int y, int color, int shadeColor, boolean bounce, int size)
    {
        // Ticks 9 to 15 of every 16 nudge the arrow 2 pixels further in its own direction.
        if (bounce && (tick & 0xf) > 8)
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
        // arrowOffset is a one-shot shift. The first up arrow spends it when it is negative, the
        // first down arrow when it is positive. It is then cleared, so later arrows are not moved.
        if (arrowOffset != 0 && (arrowOffset < 0 && direction == 0 || arrowOffset > 0 && direction == 1))
        {
            y += arrowOffset;
            arrowOffset = 0;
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
                        graphics.drawImage(arrowImages[0], x, y, 33);
                        return;
                    }
                    break;
                case 1:
                    if (arrowImages[1] != null)
                    {
                        graphics.drawImage(arrowImages[1], x, y, 17);
                        return;
                    }
                    break;
                case 2:
                    if (arrowImages[2] != null)
                    {
                        graphics.drawImage(arrowImages[2], x, y, 10);
                        return;
                    }
                    break;
                case 3:
                    if (arrowImages[3] != null)
                    {
                        graphics.drawImage(arrowImages[3], x, y, 6);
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
        drawArrow(graphics, direction, x, y, arrowColor, arrowShadeColor, bounce, arrowSize);
    }

    /** Draws an up or down triangle, from an image when one is loaded. */
    private static void drawTriangle(Graphics graphics, int direction, int x, int y, int color, boolean bounce)
    {
        if (bounce && (tick & 0xf) > 8)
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
        if (arrowOffset != 0 && (arrowOffset < 0 && direction == 0 || arrowOffset > 0 && direction == 1))
        {
            y += arrowOffset;
            arrowOffset = 0;
        }
        int size = triangleSize;
        int left = x - (size >> 1);
        int top = y;
        int width = size;
        // The image anchors are bottom-left for up and top-left for down, so the image's left edge
        // sits at x - size / 2.
        if (triangleImages != null && direction < triangleImages.length && triangleImages[direction] != null)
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
            graphics.drawImage(triangleImages[direction], left, top, anchor);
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
        graphics.drawImage(backgroundImage, 0, 0, 20);
        if (footerImage != null)
        {
            graphics.drawImage(footerImage, screenCenterX, screenHeight, 33);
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
        int count = starCount;
        // The first star sits one spacing left of centre, so three stars end up centred on the
        // screen.
        int starX = screenCenterX - starSpacing;
        int starY = y + (starHeight >> 1);
        int earned;
        if (gameMode == 0)
        {
            earned = getStarCount(levelMoves, levelPar, true);
        }
        else
        {
            earned = getModeStarCount();
        }
        for (int index = 0; index < count; index++)
        {
            int frame = index < earned ? starFullIndex : 0;
            // A star marked lost shows as empty even when it was earned.
            if (starLost[index] > 0)
            {
                frame = 0;
            }
            int shift = index == 1 ? middleStarOffset : 0;
            if (starImages[frame] != null)
            {
                graphics.drawImage(starImages[frame], starX, starY + shift, 3);
            }
            starX += starSpacing;
        }
        return starHeight + offset;
    }

    private static void drawObject(Graphics graphics, int[] object)
    {
        int frame = object[4];
        int facing = object[5];
        int scroll = scrollY;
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
        int centerX = boardX + object[2] + (cellWidth >> 1);
        int centerY = boardY - scroll + object[3] + (cellHeight >> 1);
        int lift = object[8];
        // Objects are drawn without lift while a transition runs.
        if (transitionActive && transitionStep > 0)
        {
            lift = 0;
        }
        // Frame 0 means the object is not drawn at all, not even its shadow.
        if (frame == 0)
        {
            return;
        }
        // Without a mirrored sheet, left-facing objects are drawn facing right.
        if (facing < 0 && spriteImageFlipped == null)
        {
            facing = 1;
        }
        int clipLeft = centerX - (spriteWidth >> 1);
        int clipTop = centerY - (spriteHeight >> 1) - lift;
        int clipWidth = spriteWidth;
        int clipHeight = spriteHeight;
        int imageX = clipLeft;
        int imageY = clipTop;
        // The flipped sheet holds the frames in reverse order
        if (facing < 0)
        {
            // With spriteFrameCount 4, frame 1 becomes 4 and frame 4 becomes 1, so one index works
            // on either sheet.
            frame = spriteFrameCount + 1 - frame;
        }
        // Each frame sits one spriteWidth further right in the sheet. Frame 3 shifts the sheet
        // left by 2 * spriteWidth, and the clip below shows only that frame.
        for (int index = 1; index < frame; index++)
        {
            imageX -= spriteWidth;
        }
        if (shadowImage != null)
        {
            graphics.drawImage(shadowImage, centerX, centerY + (spriteHeight >> 1), 33);
        }
        graphics.setClip(clipLeft, clipTop, clipWidth, clipHeight);
        if (facing < 0)
        {
            graphics.drawImage(spriteImageFlipped, imageX, imageY, 20);
        }
        else
        {
            graphics.drawImage(spriteImage, imageX, imageY, 20);
        }
        // This restores the full-screen clip, not the clip that was set before.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawObjects(Graphics graphics)
    {
        for (int index = 0; index < objectCount; index++)
        {
            drawObject(graphics, objects[index]);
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
            fonts[fontIndex].drawString(graphics, text, x, y, anchor);
            return;
        }
        // The clip is saved because every glyph narrows it to one cell.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int length = text.length();
        int width = getTextWidth(text, false);
        int height = digitHeight;
        // The anchor bits follow the Graphics constants: 1 centres horizontally, 8 right-aligns, 2
        // centres vertically, 0x20 bottom-aligns. Without them x and y are the top-left.
        if ((anchor & 1) > 0)
        {
            x -= width >> 1;
        }
        if ((anchor & 8) > 0)
        {
            x -= width;
        }
        if ((anchor & 2) > 0)
        {
            y -= height >> 1;
        }
        if ((anchor & 0x20) > 0)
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
            // Glyph 11 with digitWidth 6 gives an offset of 66. The strip is drawn that far left
            // and clipped to one glyph cell.
            for (int step = 0; step < glyph; step++)
            {
                glyphOffset += digitWidth;
            }
            graphics.setClip(x, y, digitWidth, digitHeight);
            graphics.drawImage(digitFont, x - glyphOffset, y, 20);
            x += digitWidth + digitGap;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** Draws the four corner marks of the selection cursor around a cell. */
    private static void drawSelectionCorners(Graphics graphics, int x, int y)
    {
        if (!cursorVisible)
        {
            return;
        }
        // The corners are hidden under overlays, game over and pause.
        if (!overlayActive && !gameOverShown && !pausedShown)
        {
            if (cornerImage != null)
            {
                // Image frame 1 marks a grabbed cursor; the image is centred on x, y.
                drawFrame(graphics, cornerImage, cornerFrames, cursorGrabbed ? 1 : 0, x, y, 3);
                return;
            }
            int offset = 0;
            // An idle cursor's corners sit cornerOffset further out; a grabbed cursor's corners
            // hug the cell.
            if (!cursorGrabbed)
            {
                offset = cornerOffset;
            }
            int colorIndex = cornerColorIndex;
            graphics.setColor(cornerColors[colorIndex][0]);
            int topLeftX = x - offset - (cellWidth >> 1);
            int topLeftY = y - offset - (cellHeight >> 1);
            // Each corner is a triangle that shrinks one pixel per row, filled in the first colour
            // and edged in the second.
            for (int row = 0; row < cornerSize; row++)
            {
                graphics.fillRect(topLeftX, topLeftY + row, cornerSize - row, 1);
            }
            graphics.setColor(cornerColors[colorIndex][1]);
            graphics.fillRect(topLeftX - 1, topLeftY, 1, cornerSize);
            graphics.fillRect(topLeftX, topLeftY - 1, cornerSize, 1);
            graphics.drawLine(topLeftX + cornerSize, topLeftY, topLeftX, topLeftY + cornerSize);
            graphics.setColor(cornerColors[colorIndex][0]);
            int topRightX = x + cellWidth - cornerSize + offset;
            int topRightY = y - offset;
            for (int row = 0; row < cornerSize; row++)
            {
                graphics.fillRect(topRightX + row, topRightY + row, cornerSize - row, 1);
            }
            graphics.setColor(cornerColors[colorIndex][1]);
            graphics.fillRect(topRightX + cornerSize, topRightY, 1, cornerSize);
            graphics.fillRect(topRightX, topRightY - 1, cornerSize, 1);
            graphics.drawLine(topRightX - 1, topRightY, topRightX + cornerSize - 1, topRightY + cornerSize);
            graphics.setColor(cornerColors[colorIndex][0]);
            int bottomLeftX = x - offset;
            int bottomLeftY = y + cellHeight + offset - 1;
            for (int row = 0; row < cornerSize; row++)
            {
                graphics.fillRect(bottomLeftX, bottomLeftY - row, cornerSize - row, 1);
            }
            graphics.setColor(cornerColors[colorIndex][1]);
            graphics.fillRect(bottomLeftX - 1, bottomLeftY - cornerSize + 1, 1, cornerSize);
            graphics.fillRect(bottomLeftX, bottomLeftY + 1, cornerSize, 1);
            graphics.drawLine(bottomLeftX + cornerSize, bottomLeftY, bottomLeftX, bottomLeftY - cornerSize);
            graphics.setColor(cornerColors[colorIndex][0]);
            int bottomRightX = x + cellWidth - cornerSize + offset;
            int bottomRightY = y + cellHeight + offset - 1;
            for (int row = 0; row < cornerSize; row++)
            {
                graphics.fillRect(bottomRightX + row, bottomRightY - row, cornerSize - row, 1);
            }
            graphics.setColor(cornerColors[colorIndex][1]);
            graphics.fillRect(bottomRightX + cornerSize, bottomRightY - cornerSize + 1, 1, cornerSize);
            graphics.fillRect(bottomRightX, bottomRightY + 1, cornerSize, 1);
            graphics.drawLine(bottomRightX - 1, bottomRightY, bottomRightX + cornerSize - 1, bottomRightY - cornerSize);
        }
    }

    private static void drawCursor(Graphics graphics)
    {
        if (!transitionActive && !overlayActive && transitionTimer <= 0)
        {
            // Blink the cursor while the blink timer runs
            if (!touchScreen && cursorBlinkTimer > 0 && (cursorBlinkTimer & blinkPeriod) > blinkPeriod >> 1)
            {
                // Touch screens never blink. With blinkPeriod 15, timer values whose low four bits
                // are 8 to 15 hide the cursor.
                return;
            }
            // The position is boardX + cursorCol * cellWidth, built by repeated addition. Column 3
            // of 20-pixel cells sits 60 pixels in.
            int x = boardX;
            int y = boardY;
            for (int column = 0; column < cursorCol; column++)
            {
                x += cellWidth;
            }
            for (int row = 0; row < cursorRow; row++)
            {
                y += cellHeight;
            }
            drawSelectionCorners(graphics, x + (cellWidth >> 1), y + (cellHeight >> 1));
        }
    }

    /** Shows a message screen and holds it for a while. */
    private final void showWaitMessage()
    {
        byte previousState = state;
        // State 13 is set only for this repaint, so the message screen gets drawn. The previous
        // state is back before the pause.
        state = 13;
        // textWidth stays changed after the call.
        textWidth = screenWidth - (margin << 2);
        showMessage(strings[1][53], false);
        repaintScreen();
        state = previousState;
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
            graphics.drawImage(image, left, top, 20);
            int innerLeft = left + tileWidth;
            int innerRight = right - tileWidth;
            setClipIfVisible(graphics, innerRight, top, tileWidth, tileHeight, clipX, clipY, clipWidth, clipHeight);
            graphics.drawImage(image, innerRight - (tileWidth << 1), top, 20);
            // Middle tiles fill the space between the caps, and the last one is clipped to what
            // remains. With 50 pixels and 16-pixel tiles the widths are 16, 16, 16, 2. Below two
            // tiles of width the loop does not run and the caps overlap.
            for (int tileX = innerLeft; tileX < innerRight; tileX += tileWidth)
            {
                setClipIfVisible(graphics, tileX, top, innerRight - tileX < tileWidth ? innerRight - tileX : tileWidth, tileHeight, clipX, clipY, clipWidth, clipHeight);
                graphics.drawImage(image, tileX - tileWidth, top, 20);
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
        if (transitionActive || overlayActive || transitionTimer > 0)
        {
            if (fadeAlpha == 0)
            {
                return;
            }
            int color = backgroundColors[bgColorIndex];
            int width = screenWidth;
            int height = screenHeight;
            // Without alpha support, or at alpha 255, any nonzero fade covers the screen with
            // solid colour.
            if (alphaSupported && fadeAlpha < 255)
            {
                fillAlphaRect(graphics, 0, 0, width, height, color, fadeAlpha);
                return;
            }
            graphics.setColor(color);
            graphics.fillRect(0, 0, width, height);
        }
    }

    private static void drawGame(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(backgroundColors[bgColorIndex]);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawBoardBackground(graphics);
        if (showBoard)
        {
            if (boardImage != null)
            {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(boardImage, boardX, boardY, 20);
            }
            else
            {
                drawBoardGrid(graphics, boardX, boardY);
            }
        }
        drawCursor(graphics);
        // The fade covers the board and cursor but is drawn before objects, effects, buttons,
        // overlays and the legend, so those stay visible above it.
        drawFade(graphics);
        drawObjects(graphics);
        drawEffects(graphics);
        drawButtons(graphics);
        drawOverlays(graphics);
        drawLegend(graphics);
    }

    /** Draws the button bar and checks it for pointer presses. */
    private static void drawButtons(Graphics graphics)
    {
        int count = buttonCount;
        int width = 0;
        int height = 0;
        int x;
        int y;
        // Landscape puts a column at the right edge, stacked downwards. Portrait puts a row at
        // buttonBarY, stepping right.
        if (landscape)
        {
            width = buttonBarWidth;
            x = screenWidth - width;
            y = 0;
        }
        else
        {
            height = buttonBarHeight;
            x = 0;
            y = buttonBarY + scale(buttonBarOffset);
        }
        for (int index = 0; index < count; index++)
        {
            if (landscape)
            {
                // The middle button, index count >> 1 (2 of 5), gets centerButtonSize.
                height = index == count >> 1 ? centerButtonSize : buttonSize;
            }
            else
            {
                width = index == count >> 1 ? centerButtonSize : buttonSize;
            }
            // The slide shift moves buttons across the bar: along x in landscape, along y in
            // portrait. The hit test ignores it.
            int shift = scale(buttonAnim[index] - buttonBase[index]);
            int frame = 0;
            if (buttonPressed[index] > 0)
            {
                frame = 1;
                // A pressed button uses frame 1 unless images are loaded without a pressed frame.
                if (buttonImages != null && buttonImages[1] == null)
                {
                    frame = 0;
                }
            }
            // Taps are taken only in state 2 with no popup, lock or transition. The hit test runs
            // while painting, so taps register only when the bar is painted.
            if (state == 2 && !legendShown && !pausedShown && !overlayActive && !menuShown && !gameOverShown && !inputLocked && !transitionActive && transitionTimer == 0)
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
                if (isPointerIn(x, hitY, width, height) && (gameMode != 1 || index < 1 || index > 3))
                {
                    selectedButton = index;
                    pendingKey = index == 4 ? -7 : -6;
                    pointerHandled = true;
                }
            }
            boolean visible = true;
            if (overlayActive || inputLocked || legendShown)
            {
                visible = false;
            }
            if (state == 12 && (menuShown || confirmShown || pausedShown))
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
                if (!touchScreen || gameMode != 0)
                {
                    switch (index)
                    {
                        case 0:
                            if (!landscape)
                            {
                                drawSoftkeys(graphics, 0, -1);
                            }
                            break;
                        case 4:
                            drawButton(graphics, frame, index, x + (width >> 1) + shiftX, y + (height >> 1) + shiftY, 3);
                            break;
                        default:
                            break;
                    }
                }
                else
                {
                    drawButton(graphics, frame, index, x + (width >> 1) + shiftX, y + (height >> 1) + shiftY, 3);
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
        if (!legendShown)
        {
            return;
        }
        byte font = fontIndex;
        int fontHeight = fonts[font].getHeight();
        int lineHeight = fontHeight;
        if (fontHeight < minLineHeight)
        {
            lineHeight = minLineHeight;
        }
        int border = margin;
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
        int boxTop = screenCenterY - (boxHeight >> 1) + popupOffsetY;
        int boxLeft = screenWidth - boxWidth >> 1;
        int textX = boxLeft + border + legendIndent + popupOffsetX;
        drawPopupFrame(graphics, boxLeft + popupOffsetX, boxTop, boxWidth, boxHeight);
        int lineY = boxTop + (border + (lineHeight >> 1));
        String separator = " - ";
        int separatorWidth = fonts[font].stringWidth(separator);
        int descriptionX = textX + separatorWidth;
        int descriptionWidth = boxWidth - border - textX - separatorWidth + popupOffsetX;
        for (int item = 0; item < 5; item++)
        {
            if (item < 4)
            {
                // Rows 0 to 3 use icon frames and row 4 uses item image 6. Icons end at textX and
                // the separator starts there.
                drawFrame(graphics, iconsImage, iconFrames, item, textX, lineY, 10);
            }
            else if (itemImages[6] != null)
            {
                graphics.drawImage(itemImages[6], textX, lineY, 10);
            }
            fonts[font].drawString(graphics, separator, textX, lineY, 6);
            TextBox.draw(graphics, fonts[font], strings[20][item], descriptionX, lineY - (lineHeight >> 1), descriptionWidth, lineHeight, true, descriptionX, lineY, 6);
            lineY += lineHeight + gap;
        }
        if (isPointerIn(0, 0, screenWidth, screenHeight))
        {
            // The tap is queued as key code 53, the Canvas.KEY_NUM5 code.
            pendingKey = 53;
            pointerHandled = true;
        }
        drawSoftkeys(graphics, 0, -1);
    }
}
