import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
	static boolean hintKeyEnabled;
	static boolean ready;
	static boolean loaded;
	static int stage;
	static byte altFontIndex;
	static byte fontIndex;
	static int[][] table;
	static int mapWidth;
	static int mapHeight;
	static int phase;
	static int step;
	static int mode;
	public static boolean visible;
	static int[][][] layerCells;
	static int[] layerCounts;
	static int maxLayer;
	static int baseOffset;
	static int bonusIncrement;
	static int unitCount;
	static int limit;
	static int[] values;
	static int summaryRowCount;
	static int summaryOffsetCount;
	static int startX;
	static int startY;
	static int targetIndex;
	static int bonusTotal;
	static int markerCount;
	static int scrollArrowColor;
	static int scrollBarInset;
	static int scrollDirection;
	static boolean secretCodeEnabled;
	static boolean anyKeyPressed;
	static boolean confirmPending;
	static boolean showScrollBar;
	static boolean choiceDialog;
	static boolean iconDialog;
	static boolean summaryShown;
	static boolean gridLayoutReady;
	static boolean choiceAccepted;
	static boolean imageDialog;
	static boolean pauseRequested;
	static boolean pauseActive;
	static boolean locked;
	static boolean keyJustPressed;
	static boolean dirty;
	static int[] buffer;
	static int counter;
	static int total;
	static int dialogFrame;
	static int elapsed;
	static int remaining;
	static int keyRepeatCounter;
	static int pauseStep;
	public static boolean exitRequested;
	static int layoutIndex;
	static boolean resetOnConfirm;
	static boolean dialogResult;
	static TextFont[] fonts;
	static boolean actionPending;
	static boolean compactLayout;
	static int[][] units;
	private static int screenHeight;
	static int displayNumber;
	static int roundScore;
	static int totalScore;
	static int[] iconSize;
	static int imageFrameCount;
	static Image dialogImage;
	static int[] dialogImageFrames;
	static int dialogImageHeight;
	static int currentKey;
	static int[] keyHistory;
	static boolean keyConsumed;
	static boolean keyReleasedPending;
	static int dialogSlide;
	static boolean autoScroll;
	static int autoScrollSpeed;
	static boolean[] arrowStates;
	static boolean translateText;
	static int boxHeight;
	static int[] markers;
	static int choiceIndex;
	static int choiceCount;
	static long lastKeyTime;
	static int lineCount;
	static int boxOpenOffset;
	static boolean showFirstLine;
	static int textFont;
	static String[] lines;
	static int[] lineHeights;
	static int textHeight;
	static int scrollPos;
	static int scrollOffset;
	static int smallFontHeight;
	static int scrollVelocity;
	static int boxWidth;
	static int textAreaHeight;
	static int textAreaWidth;
	static int textX;
	static int textY;
	static int boxX;
	static int boxY;
	static int scrollMax;
	static int scrollMin;
	static int paddingBottom;
	static int paddingSide;
	static int paddingRight;
	static int paddingTop;
	static int[] groupSizes;
	static int groupCount;
	public static boolean quitConfirmed;
	static byte screenLayout;
	public static byte gameState;
	static int fixedLineHeight;
	static int[] summaryTypes;
	static String[][] summaryRows;
	static int summaryValueWidth;
	static int[] summaryOffsets;
	static Image[] scrollArrowImages;
	static Image scrollKnobImage;
	static int scrollKnobY;
	static int scrollKnobHeight;
	static int scrollBarWidth;
	static int scrollTrackHeight;
	static int scrollBarX;
	static int scrollBarY;
	static int gridColumns;
	static int gridRows;
	static int cellSpacingX;
	static int cellSpacingY;
	static int cellHeight;
	static int cellWidth;
	static int[][] cellCenterX;
	static int[][] cellCenterY;
	static int gridMargin;
	static Image[] cellImages;
	static int[] pageCounts;
	static int titleHeight;
	static int footerHeight;
	static int footerY;
	static int gridHeight;
	static int gridWidth;
	static int gridX;
	static int gridY;
	static int titleY;
	static int pendingMenu;
	static long frameDelay;
	static int softKeyBarHeight;
	static int slideX;
	static int slideY;
	static int frameTime;
	static int boxOffsetX;
	static int boxOffsetY;
	static int titleImageHeight;
	static int titleImageWidth;
	static int slideDelay;
	static int[] groupTotals;
	static int exitDelay;
	static int pauseTimer;
	public static String[][] strings;
	private static long idleTime;
	static boolean keyHeld;
	static int[][] nodes;
	static boolean alternateRoute;
	static int currentNode;
	static int choiceSpacing;
	private static int screenWidth;
	static int exitTimer;

	private final void showSummary() {
		summaryShown = true;
		prepareScreen((byte) 3);
		prepareScreen((byte) 0);
		setSoftKeys(3);
		int rowCount;
		summaryRows = new String[rowCount = summaryRowCount][2];
		summaryTypes = new int[rowCount];
		summaryValueWidth = 0;
		int currentMode = mode;
		summaryOffsets = new int[summaryOffsetCount];
		int offset = 8;
		// Column offsets run 8, 16, 24 and so on.
		for (int column = 0; column < summaryOffsetCount; column++) {
			summaryOffsets[column] = offset;
			offset += 8;
		}
		if (mode == 1) {
			// In mode 1 this round is added to the running totals before the rows are formatted,
			// so the shown values include it.
			totalScore += roundScore;
			bonusTotal += bonusIncrement;
		}
		for (int row = 0; row < rowCount; row++) {
			// Row labels come from strings[7] starting at index 3. Rows past 3 keep an empty
			// value.
			summaryRows[row][0] = strings[7][3 + row];
			summaryRows[row][1] = "";
			switch (row) {
				case 0:
					summaryRows[row][1] = formatSummaryValue(2, currentMode);
					summaryTypes[row] = 2;
					break;
				case 1:
					summaryRows[row][1] = formatSummaryValue(1, currentMode);
					summaryTypes[row] = 1;
					break;
				case 2:
					summaryRows[row][1] = formatSummaryValue(0, currentMode);
					summaryTypes[row] = 0;
					break;
				case 3:
					summaryTypes[row] = 0;
					summaryRows[row][1] = formatSummaryValue(3, currentMode);
					break;
				default:
					break;
			}
			// The widest value is kept so the value column can be aligned.
			int width = fonts[fontIndex].stringWidth(summaryRows[row][1]);
			if (summaryValueWidth < width) {
				summaryValueWidth = width;
			}
		}
	}

	// Computes cell centers for every page; a positive height spreads the rows over it.
	private static void layoutGrid(int availableHeight) {
		if (cellImages != null && cellImages[0] != null) {
			cellWidth = cellImages[0].getWidth();
			cellHeight = cellImages[0].getHeight();
		}
		updateLayoutMetrics();
		int pageCount;
		cellCenterX = new int[pageCount = pageCounts[layoutIndex]][];
		cellCenterY = new int[pageCount][];
		int cellCount = cellsPerPage();
		int columns = gridColumns;
		int rows = gridRows;
		cellSpacingX = -1;
		cellSpacingY = cellSpacingX;
		if (availableHeight > 0) {
			// Spreads leftover height evenly over rows + 1 gaps. Height 100 with four 20-pixel
			// rows gives (100 - 80) / 5 = 4. Negative results are clamped to -1, the default
			// 1-pixel overlap.
			cellSpacingY = (availableHeight - cellHeight * rows) / (rows + 1);
			if (cellSpacingY < 0 || cellSpacingY < cellSpacingX) {
				cellSpacingY = cellSpacingX;
			}
		}
		int spacingX = cellSpacingX;
		int spacingY = cellSpacingY;
		gridWidth = (cellWidth + spacingX) * columns + spacingX;
		gridHeight = (cellHeight + spacingY) * rows + spacingY;
		if (gridWidth > screenWidth) {
			// The grid is too wide, so the spacing is shrunk to fit the screen; it may go
			// negative, which makes cells overlap.
			spacingX = (screenWidth - cellWidth * columns) / (columns + 1);
			gridWidth = (cellWidth + spacingX) * columns + spacingX;
		}
		if (gridHeight > screenHeight - titleImageHeight) {
			spacingY = (screenHeight - titleImageHeight - cellHeight * rows) / (rows + 1);
			gridHeight = (cellHeight + spacingY) * rows + spacingY;
		}
		// Shift binds looser than minus, so this is (screenWidth - gridWidth) / 2. The centres
		// computed below are relative to this origin.
		gridX = screenWidth - gridWidth >> 1;
		gridY = screenHeight - titleImageHeight - gridHeight >> 1;
		int firstCenterY = spacingY + (cellHeight >> 1);
		int firstCenterX = spacingX + (cellWidth >> 1);
		for (int page = 0; page < pageCount; page++) {
			cellCenterX[page] = new int[cellCount];
			cellCenterY[page] = new int[cellCount];
			int y = firstCenterY;
			int index = 0;
			for (int row = 0; row < rows; row++) {
				int x = firstCenterX;
				for (int column = 0; column < columns; column++) {
					cellCenterX[page][index] = x;
					cellCenterY[page][index] = y;
					index++;
					x += cellWidth + spacingX;
				}
				y += cellHeight + spacingY;
			}
		}
	}

	// Fits a 4x4 grid below the title, dropping rows until it fits the screen.
	private static void layoutMenuGrid() {
		gridLayoutReady = true;
		gridColumns = 4;
		gridRows = 4;
		layoutGrid(-1);
		int fontHeight = fonts[fontIndex].getHeight();
		titleHeight = fixedLineHeight > 0 ? fixedLineHeight : fontHeight + (fontHeight >> 1);
		int freeSpace;
		// First try at default spacing. If the grid leaves no room, spread it over the available
		// height; if still none, drop a row and repeat.
		if ((freeSpace = screenHeight - titleImageHeight - titleHeight - gridHeight - footerHeight) <= 0) {
			layoutGrid(screenHeight - titleImageHeight - titleHeight - footerHeight);
			freeSpace = screenHeight - titleImageHeight - titleHeight - gridHeight - footerHeight;
			while (freeSpace <= 0) {
				gridRows--;
				layoutGrid(-1);
				if ((freeSpace = screenHeight - titleImageHeight - titleHeight - gridHeight - footerHeight) <= 0) {
					layoutGrid(screenHeight - titleImageHeight - titleHeight - footerHeight);
					freeSpace = screenHeight - titleImageHeight - titleHeight - gridHeight - footerHeight;
				}
			}
		}
		updateLayoutMetrics();
		// The free space is split into quarters: one above the title, one between the title and
		// the grid, and one below the footer.
		gridMargin = freeSpace / 4;
		titleY = gridMargin;
		gridY = titleY + titleHeight + gridMargin;
		// footerY is the footer's vertical centre, measured up from the bottom of the area above
		// the title image.
		footerY = screenHeight - titleImageHeight - (footerHeight >> 1) - gridMargin;
	}

	private static void computeGroupTotals() {
		groupTotals = new int[groupCount];
		for (int group = 0; group < groupCount; group++) {
			int size = groupSizes[group];
			for (int item = 0; item < size; item++) {
				groupTotals[group] += groupItemValue(group, item, false);
			}
		}
	}

	private static void allocateLayers() {
		// One layer per level 0..maxLayer, each able to hold every map cell as 4 ints.
		layerCells = new int[maxLayer + 1][mapHeight * mapWidth][4];
		layerCounts = new int[maxLayer + 1];
	}

	private static void startPause() {
		// Acts once per request; the flag is cleared so the pause starts only once.
		if (!pauseRequested) {
			return;
		}
		pauseRequested = false;
		pauseActive = true;
		pauseStep = 1;
		pauseTimer = 0;
	}

	private static boolean hasActiveUnit() {
		for (int index = 0; index < unitCount; index++) {
			int[] unit;
			// A unit counts as active when its entry 6 is positive.
			if ((unit = units[index])[6] > 0) {
				return true;
			}
		}
		return false;
	}

	private static boolean isSpecialNode() {
		if (alternateRoute) {
			switch (currentNode) {
				case 6:
				case 8:
				case 21:
					return true;
				default:
					break;
			}
		} else {
			switch (currentNode) {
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
	private static boolean isLinkedNodeGoal(int direction) {
		// Index 0 of the linked node's row is compared with 2.
		int linked = nodes[currentNode][direction + 4];
		if (nodes[linked][0] == 2) {
			return true;
		}
		return false;
	}

	private final void handleKey() {
		keyConsumed = true;
		switch (currentKey) {
			case -7:
			case 35:
				// Cancel: on the summary it quits. Otherwise it opens the pause menu (menu 4 if
				// none is pending) and starts the exit timer.
				if (!pauseActive && !confirmPending) {
					if (summaryShown) {
						playKeySound(currentKey);
						quitConfirmed = true;
						actionPending = false;
						break;
					}
					if (pendingMenu < 0) {
						pendingMenu = 4;
					}
					openPauseMenu();
					idleTime = 0L;
					exitTimer = toFixed(exitDelay);
					exitRequested = true;
					actionPending = false;
					break;
				}
				// While paused or confirming, cancel only dismisses the confirm, and the key is
				// dropped.
				if (confirmPending) {
					confirmPending = false;
				}
				currentKey = 0;
				return;
			case -6:
			case -5:
			case 42:
			case 53:
				if (confirmPending) {
					playKeySound(currentKey);
					confirmPending = false;
					break;
				}
				if (pauseActive) {
					break;
				}
				if (summaryShown) {
					// With resetOnConfirm set, the confirm is handed to Input and the summary
					// stays shown.
					if (resetOnConfirm) {
						Input.begin();
						Input.delay = 3L;
					} else {
						playKeySound(currentKey);
						summaryShown = false;
						if (mode == 1) {
							endRound(true, false);
						} else {
							changeState(1);
						}
					}
					currentKey = 0;
					return;
				}
				if (pendingMenu >= 0) {
					openPauseMenu();
					break;
				}
				confirmSelection();
				break;
			case -4:
			case 54:
				if (!pauseActive && !confirmPending) {
					if (summaryShown) {
						break;
					}
					moveCursor(1, 0);
					break;
				}
				currentKey = 0;
				return;
			case -3:
			case 52:
				if (!pauseActive && !confirmPending) {
					if (summaryShown) {
						break;
					}
					moveCursor(-1, 0);
					break;
				}
				currentKey = 0;
				return;
			case -2:
			case 56:
				if (!pauseActive && !confirmPending) {
					if (summaryShown) {
						break;
					}
					moveCursor(0, 1);
					break;
				}
				currentKey = 0;
				return;
			case -1:
			case 50:
				if (!pauseActive && !confirmPending) {
					if (summaryShown) {
						break;
					}
					moveCursor(0, -1);
					break;
				}
				currentKey = 0;
				return;
			case 48:
				if (!pauseActive && !confirmPending) {
					handleZeroKey();
					break;
				}
				currentKey = 0;
				return;
			case 49:
				// Keypad '1' also shows a hint when hintKeyEnabled is set.
				if (!pauseActive && !confirmPending) {
					moveCursorDiagonal(-1, -1);
					if (hintKeyEnabled) {
						showHint(true);
					}
					currentKey = 0;
					return;
				}
				currentKey = 0;
				return;
			case 51:
				if (!pauseActive && !confirmPending) {
					moveCursorDiagonal(1, -1);
					break;
				}
				currentKey = 0;
				return;
			case 55:
				if (!pauseActive && !confirmPending) {
					moveCursorDiagonal(-1, 1);
					break;
				}
				currentKey = 0;
				return;
			case 57:
				if (!pauseActive && !confirmPending) {
					moveCursorDiagonal(1, 1);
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
		keyRepeatCounter++;
		if (keyJustPressed) {
			keyJustPressed = false;
			return true;
		}
		// keyPressed resets the counter to 0, so this fires on call 1, then call 7, then every 4th
		// call (reset to 3, fires again above 6).
		if (keyRepeatCounter > 6) {
			keyRepeatCounter = 3;
			return true;
		}
		return false;
	}

	protected final void keyPressed(int keyCode) {
		// Records the raw code before mapping. If mapping throws, the raw code is kept.
		recordKey(keyCode);
		keyRepeatCounter = 0;
		keyJustPressed = true;
		anyKeyPressed = true;
		try {
			keyCode = BaseCanvas.mapKeyCode(keyCode);
		} catch (Exception ignored) {}
		resetIdleTimer();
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
				if (secretCodeEnabled) {
					long currentTimeMillis;
					// Only keys more than a second after lastKeyTime shift into the history; the
					// oldest entry drops off the front.
					if ((currentTimeMillis = System.currentTimeMillis()) - lastKeyTime > 1000L) {
						for (int index = 0; index < keyHistory.length - 1; index++) {
							keyHistory[index] = keyHistory[index + 1];
						}
						keyHistory[keyHistory.length - 1] = keyCode;
					}
					checkSecretCode();
				}
				break;
			default:
				break;
		}
		currentKey = keyCode;
		// Cleared so keyReleased can tell whether the loop acted on this key before it was
		// released.
		keyConsumed = false;
	}

	protected final void keyReleased(int keyCode) {
		keyHeld = false;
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
		if (keyConsumed) {
			currentKey = 0;
			return;
		}
		keyReleasedPending = true;
	}

	static final int baseValue() {
		return 1;
	}

	private static void openTextBox(String text, int x, int y, int width, int height, boolean withScrollBar,
			boolean includeFirstLine, boolean autoScrollEnabled, int scrollSpeed, boolean translate,
			boolean animateOpen) {
		closeDialogs();
		currentKey = 0;
		scrollVelocity = 0;
		textFont = fontIndex;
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
		paddingSide = fonts[0].stringWidth("00");
		paddingRight = withScrollBar ? scrollBarWidth + paddingSide : paddingSide;
		paddingBottom = paddingTop = paddingSide;
		if (compactLayout) {
			// Halves top and bottom padding, rounding up: paddingSide 9 gives 5.
			paddingBottom = paddingTop = paddingSide - (paddingSide >> 1);
		}
		if (imageDialog && imageFrameCount > 0) {
			paddingRight = paddingSide;
		}
		boxX = x;
		boxY = y;
		boxWidth = width;
		boxHeight = height;
		textX = x + paddingSide;
		textY = boxY + paddingTop;
		textAreaWidth = width - paddingSide - paddingRight;
		textAreaHeight = boxHeight - paddingTop - paddingBottom;
		showFirstLine = includeFirstLine;
		translateText = translate;
		setText(text, translateText);
		// Must follow setText, which wraps to textAreaWidth; resetScroll below needs the final
		// textHeight.
		measureLines();
		// Choice and icon dialogs ignore the given y and height: the box is sized to the full text
		// and centred vertically.
		if (choiceDialog || iconDialog) {
			int fullHeight;
			textAreaHeight = fullHeight = textHeight;
			textY = screenHeight - textAreaHeight >> 1;
			paddingTop = paddingBottom = fonts[fontIndex].getHeight();
			boxY = textY - paddingTop;
			boxHeight = textAreaHeight + paddingTop + paddingBottom;
		}
		if (choiceDialog) {
			choiceCount = 2;
			int fontHeight = fonts[fontIndex].getHeight();
			int lineHeight;
			if (fixedLineHeight > 0) {
				lineHeight = fixedLineHeight;
				int start = 0;
			} else {
				lineHeight = fontHeight << 1;
			}
			int rowHeight = lineHeight;
			int choicesHeight = 0;
			for (int choice = 0; choice < choiceCount; choice++) {
				choicesHeight += rowHeight + choiceSpacing;
			}
			// Raises the box by half of two choice rows, leaving room for the choices beneath it.
			boxY -= choicesHeight >> 1;
			textY -= choicesHeight >> 1;
		}
		if (imageDialog) {
			// The image dialog starts a full screen lower and slides up as runTextBox moves
			// dialogSlide to 0.
			dialogSlide = toFixed(screenHeight);
			if (imageFrameCount > 0) {
				paddingTop = paddingBottom = fonts[fontIndex].getHeight();
				int fullHeight;
				textAreaHeight = fullHeight = textHeight;
				boxHeight = textAreaHeight + paddingTop + paddingBottom;
				boxY = screenHeight - boxHeight - softKeyBarHeight >> 1;
				textY = boxY + paddingTop;
				withScrollBar = false;
				autoScrollEnabled = false;
			}
		}
		autoScroll = autoScrollEnabled;
		autoScrollSpeed = scrollSpeed;
		resetScroll(autoScroll);
		showScrollBar = withScrollBar;
		smallFontHeight = fonts[altFontIndex].getHeight();
		if (showScrollBar) {
			scrollBarX = textX + textAreaWidth + (paddingSide >> 1);
			switch (screenLayout) {
				case 4:
				case 5:
					scrollBarX = textX + textAreaWidth + (paddingSide >> 1) + (paddingSide >> 2);
					break;
				default:
					break;
			}
			scrollBarY = textY;
			scrollTrackHeight = textAreaHeight;
			if (scrollArrowImages != null) {
				// The track is shortened at both ends to make room for the arrows; layouts 4 and 5
				// use no inset.
				int inset = scrollBarInset + 3;
				switch (screenLayout) {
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
				if (compactLayout) {
					inset += paddingSide >> 1;
				}
				scrollBarY += inset;
				scrollTrackHeight -= inset << 1;
			}
			updateScrollKnob();
		}
		if (animateOpen) {
			boxOpenOffset = toFixed(boxHeight);
		} else {
			boxOpenOffset = 0;
		}
		boolean[] states;
		arrowStates = states = new boolean[]{false, false, false, false};
	}

	private static void measureLines() {
		if (lines == null) {
			return;
		}
		lineHeights = new int[lines.length];
		markers = new int[markerCount];
		// Every marker starts at -1.
		for (int index = markerCount - 1; index >= 0; index--) {
			markers[index] = -1;
		}
		for (int line = 0; line < lines.length; line++) {
			if (line == 0) {
				if (iconDialog) {
					lineHeights[line] = iconSize[0] + fonts[altFontIndex].lineSpacing;
					continue;
				}
				if (imageDialog) {
					lineHeights[line] = dialogImageHeight + fonts[altFontIndex].lineSpacing;
					continue;
				}
			}
			if (lines[line].startsWith("00000")) {
				lineHeights[line] = fonts[altFontIndex].getHeight() + fonts[altFontIndex].lineSpacing;
			} else {
				lineHeights[line] = fonts[fontIndex].getHeight() + fonts[fontIndex].lineSpacing;
			}
		}
		textHeight = 0;
		int first = 0;
		// A hidden first line is left out of the scrollable height.
		if (!showFirstLine) {
			first = 1;
		}
		for (; first < lineHeights.length; first++) {
			textHeight += lineHeights[first];
		}
	}

	private static void setText(String text, boolean translate) {
		lines = null;
		Object previous = null;
		String prepared;
		if (translate) {
			prepared = GameUtil.textUtil.localize(text);
		} else {
			prepared = text;
		}
		// The first line is reserved for the icon or image.
		if (iconDialog || imageDialog) {
			prepared = new StringBuffer().append("\r\n").append(prepared).toString();
		}
		lines = GameUtil.textUtil.wrap(prepared, fonts[fontIndex], textAreaWidth, true);
		lineCount = lines.length;
		textHeight = 0;
	}

	private static void drawTextBox(Graphics graphics) {
		int offsetX = 0;
		int offsetY = 0;
		if (iconDialog || imageDialog) {
			offsetX = boxOffsetX;
			offsetY = boxOffsetY;
		}
		// After slideDelay runs out, the image dialog jumps to the box offset and eases back to 0.
		// Until then the offset stays at boxOffsetX/Y.
		if (imageDialog && dialogSlide == 0) {
			if (slideDelay > 0) {
				slideDelay -= frameTime;
				if (slideDelay <= 0) {
					slideX = toFixed(boxOffsetX);
					slideY = toFixed(boxOffsetY);
				}
			} else {
				slideX = snapToward(slideX, 4, 0);
				slideY = snapToward(slideY, 4, 0);
				offsetX = fromFixed(slideX);
				offsetY = fromFixed(slideY);
			}
		}
		int slide = fromFixed(dialogSlide);
		drawBoxFrame(graphics, offsetX, offsetY);
		if (showScrollBar) {
			drawScrollBar(graphics, scrollBarX + offsetX, scrollBarY + slide + offsetY, scrollBarWidth, scrollKnobHeight,
					scrollKnobY + slide + offsetY, scrollTrackHeight);
		}
		int x = textX + offsetX;
		// Text starts at the box bottom and rises as scrollPos grows; scrollPos and scrollOffset
		// are summed before the shift, 8 fractional bits. With textAreaHeight 60 and scrollPos 60
		// << 8, the first line sits at textY.
		int y = textY + slide + offsetY + textAreaHeight - (scrollPos + scrollOffset >> 8);
		int first = showFirstLine ? 0 : 1;
		int count = lineCount;
		int bottom = textY + textAreaHeight + slide + offsetY;
		graphics.setClip(textX + offsetX, textY + slide + offsetY, textAreaWidth, textAreaHeight);
		Object previous = null;
		for (int line = first; line < count; line++) {
			// Only lines overlapping the visible area are drawn, but y still advances for every
			// line.
			if (y >= textY - lineHeights[line] && y <= bottom && lines[line] != null) {
				String text = lines[line];
				int drawX = x;
				// Graphics LEFT | VCENTER; 3 below is HCENTER | VCENTER.
				int anchor = 6;
				if (imageDialog && imageFrameCount > 0) {
					drawX = x + (textAreaWidth >> 1);
					anchor = 3;
				}
				if (line == 0 && iconDialog) {
					drawIcon(graphics, 0, x + (textAreaWidth >> 1) - (titleImageWidth >> 1),
							y + (lineHeights[line] >> 1) - (titleImageHeight >> 1), false);
				} else if (line == 0 && imageDialog) {
					int centerX = x + (textAreaWidth >> 1);
					drawImageFrame(graphics, dialogImage, dialogImageFrames, imageFrameCount, centerX,
							y + (lineHeights[line] >> 1), 3);
				} else {
					if (secretCodeEnabled && line >= 1 && line <= 3 || imageDialog && imageFrameCount == 0 && line == 1) {
						drawX = x + (textAreaWidth >> 1);
						anchor = 3;
					}
					// Lines starting with "00000" show displayNumber instead of their text and use
					// the alt font height in measureLines.
					if (text.startsWith("00000")) {
						fonts[textFont].drawString(graphics, new StringBuffer().append(displayNumber).append("").toString(),
								drawX, y + (lineHeights[line] >> 1), anchor);
					} else {
						fonts[textFont].drawString(graphics, text, drawX, y + (lineHeights[line] >> 1), anchor);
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
		int idle = 0;
		currentKey = 0;
		updateKeyRepeat();
		while (running != 0) {
			dialogFrame++;
			updateAnimations();
			dialogSlide = snapToward(dialogSlide, 2, 0);
			updateEffects(frameTime, softKeyBarHeight);
			updateScrollKnob();
			boxOpenOffset = snapToward(boxOpenOffset, 2, 0);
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
					playKeySound(currentKey);
					if (iconDialog) {
						// In an icon dialog, only -7 gives a false result.
						if (currentKey == -7) {
							dialogResult = false;
						} else {
							dialogResult = true;
						}
					}
					// In a choice dialog the cancel keys leave running set, so only a confirm key
					// closes it. The first choice counts as accepted.
					if (choiceDialog) {
						if (currentKey == -7 || currentKey == 35) {
							break;
						}
						choiceAccepted = choiceIndex == 0;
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
					if (choiceDialog) {
						choiceIndex++;
						if (choiceIndex >= choiceCount) {
							choiceIndex = 0;
						}
						currentKey = 0;
						break;
					}
					scrollDirection = 2;
					if (showScrollBar) {
						// Each frame the key is held adds 1 pixel per frame of speed, up to 5.
						scrollVelocity += 256;
						if (scrollVelocity > 1280) {
							scrollVelocity = 1280;
						}
					}
					break;
				case -1:
				case 50:
					if (choiceDialog) {
						choiceIndex--;
						if (choiceIndex < 0) {
							choiceIndex = choiceCount - 1;
						}
						currentKey = 0;
						break;
					}
					scrollDirection = -2;
					if (showScrollBar) {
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
			keyConsumed = true;
			if (keyReleasedPending) {
				currentKey = 0;
				keyReleasedPending = false;
			}
			updateKeyRepeat();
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
		drawArrow(graphics, 0, x + (width >> 1), y - 3, scrollArrowColor, false);
		drawArrow(graphics, 1, x + (width >> 1), y + trackHeight + 3, scrollArrowColor, false);
		if (scrollKnobImage != null) {
			// 17 is HCENTER | TOP, so knobY is the knob's top edge.
			graphics.drawImage(scrollKnobImage, x + (width >> 1), knobY, 17);
			return;
		}
		// Without a knob image the knob is four 1-pixel columns, the outer two a pixel shorter at
		// each end, giving rounded corners.
		int barX = x + (width >> 1) - 2;
		graphics.setColor(scrollArrowColor);
		graphics.fillRect(barX, knobY + 1, 1, knobHeight - 2);
		graphics.fillRect(barX + 1, knobY, 1, knobHeight);
		graphics.setColor(scrollArrowColor);
		graphics.fillRect(barX + 2, knobY, 1, knobHeight);
		graphics.setColor(scrollArrowColor);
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
			scrollMax = textAreaHeight + textHeight;
		} else {
			scrollMin = textAreaHeight;
			scrollMax = textAreaHeight + textHeight;
		}
		scrollPos = scrollMin << 8;
	}
}
