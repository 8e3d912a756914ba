import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
	static int fadeAlpha;
	static int stepCounter;
	static boolean firstSecretSeen;
	static boolean secondSecretSeen;
	static boolean thirdSecretSeen;
	static boolean pendingRedraw;
	static boolean preloadAll;
	static int tickCounter;
	static int pointerX;
	static int pointerY;
	static byte menuFontIndex;
	static byte navFontIndex;
	static int[][] pathGrid;
	static int[][] markGrid;
	static int scrollOffset;
	static int scrollLimit;
	static int gridWidth;
	static int gridHeight;
	static int animStep;
	static int animDelay;
	static int cursorColumn;
	static int cursorRow;
	static int gameMode;
	public static boolean statsSupported;
	public static boolean soundSupported = true;
	public static boolean vibrationSupported = true;
	public static boolean bonusMenuEnabled;
	static boolean[][] cellDirty;
	static final int[] infoTextCodes;
	static final int[] primaryTable;
	static final int[] secondaryTable;
	static String linkAddress;
	static int[] levelOrder;
	static int comboCount;
	static int[] unlockedLevels;
	static int moveCount;
	static int packItemOffset;
	static int hintCount;
	static boolean menuConfirmed;
	static int undoCount;
	static int arrowHeight;
	static Image[] arrowImages;
	static int[] touchZones;
	static boolean levelSolved;
	static boolean infoShown;
	static boolean selectionActive;
	static boolean levelStarting;
	static boolean hintShown;
	static boolean exitRequested;
	static boolean levelFinished;
	static boolean hintActive;
	static boolean animationRunning;
	static boolean textScrollsDown;
	static boolean textScrollsUp;
	static boolean statsEnabled;
	static boolean timerRunning;
	static boolean showLevelIntro;
	static boolean settingToggle;
	public static boolean alternateHelp;
	static boolean menuAnimating;
	static boolean pointerDown;
	public static boolean fadeSupported;
	static boolean levelLocked;
	static boolean secretSeen;
	static boolean boardChanged;
	static boolean fullRedraw;
	static boolean redrawPending;
	static Image[] tileImages;
	static int[] tileColors;
	static int[] tileOffsets;
	static Image backgroundImage;
	static int[] frameTimes;
	static Image shadowImage;
	static Image logoImage;
	static int logoX;
	static int startDelay;
	static int inputDelay;
	static int elapsedSeconds;
	static int logoY;
	static int menuTopOffset;
	static int[] softKeyPressed;
	private static int[][] pauseMenu;
	public static boolean pauseMenuActive;
	static int pauseMenuWidth;
	static int selectionLength;
	static int currentLevel;
	static int classicPack;
	static int extraPack;
	static int themeIndex;
	static int cursorX;
	static int cursorY;
	static int menuPadding;
	static boolean externalMenuEnabled;
	static int moveCounter;
	static int snapDistance;
	static TextFont[] fonts;
	static boolean gameActive;
	private static int screenHeight;
	private static int centerY;
	static int savedCounter;
	static int savedProgress;
	static int flowCount;
	static long levelStartTime;
	static int pipeCount;
	static int[] pipeStates;
	static int footerHeight;
	static int cellCount;
	static int[] cellStates;
	static int introMode;
	static int keyState;
	static boolean clearKeys;
	public static int currentMusic;
	static int lastClassicLevel;
	static int lastExtraLevel;
	static boolean[][] levelsPlayed;
	static boolean[] cheatUnlocked;
	static int[] packSizes;
	static int counterStart;
	static int packCount;
	public static boolean mainMenuActive;
	static int mainMenuWidth;
	private static int[][] mainMenu;
	static boolean soundPaused;
	static int statsCode;
	static int statsMoves;
	static int statsTime;
	static Image splashImage;
	static Image titleImage;
	static byte layoutMode;
	public static byte screenState;
	static int displayStyle;
	static int fixedLineHeight;
	String[] warningLines;
	static boolean extraEntryShown;
	private static int continueRecordId;
	private static int optionsRecordId;
	static long frameDuration;
	static int softBarHeight;
	public static boolean soundEnabled;
	public static int volume;
	static int autoSaveCounter;
	static boolean introsDisabled;
	boolean ready;
	public static String[][] menuTexts;
	static boolean bonusMenuAlternate;
	static long frameTime;
	static int[] levelTargets;
	static int selectedPack;
	static int[] bestResults;
	static long updateTime;
	static long drawTime;
	private static long pausedTime;
	private static long fadeStart;
	static long updateEndTime;
	static long drawEndTime;
	static long loopStartTime;
	static int bonusCount;
	static int delayUnit;
	static boolean lockedMessage;
	public static boolean vibrationOn;
	static int tutorialStep;
	static int viewHeight;
	private static int screenWidth;
	private static int centerX;
	static int menuScroll;

	// Steps value toward target and snaps onto it once within snapDistance.
	private static int approach(int value, int speed, int target) {
		// Snaps only when the stepped value lands strictly inside target ± snapDistance. With
		// snapDistance 0 or less, the value reaches target only by stepping onto it exactly.
		if (value != target && (value -= scaleStep(value - target, speed)) > target - snapDistance && value < target + snapDistance) {
			value = target;
		}
		return value;
	}

	/**
	 * When resume is true, the track argument is ignored and currentMusic plays. Nothing plays
	 * while sound is disabled or paused.
	 */
	private final void updateSound(int track, boolean resume) {
		if (soundEnabled && !soundPaused) {
			if (Sound.player == null) {
				runWithState();
				Sound.init(NET_Lizard.instance);
			}
			if (resume) {
				track = currentMusic;
			}
			Sound.playMusic(track);
		}
	}

	/**
	 * The player is created and the sounds are loaded on the first sound only; later calls play
	 * directly.
	 */
	private static void playSound(int sound) {
		if (soundEnabled && !soundPaused) {
			if (Sound.player == null) {
				Sound.init(NET_Lizard.instance);

				if (Sound.sounds == null) {
					Sound.loadSounds();
				}
			}

			Sound.play(sound);
		}
	}

	protected final void pointerDragged(int x, int y) {
		handleDrag(x, y);
	}

	private static void handleDrag(int x, int y) {
		handlePointer(x, y, false, false, true);
	}

	protected final void pointerPressed(int x, int y) {
		handlePress(x, y);
	}

	private static void handlePress(int x, int y) {
		handlePointer(x, y, true, false, false);
	}

	protected final void pointerReleased(int x, int y) {
		handleRelease(x, y);
	}

	private static void handleRelease(int x, int y) {
		handlePointer(x, y, false, true, false);
	}

	private static void resetLevel() {
		prepareRound();
		levelStarting = true;
		hintActive = false;
		moveCounter = 0;
		// The start delay scales with delayUnit; for example, delayUnit 10 gives 50.
		startDelay = delayUnit * 5;
		resetGrid();
		timerRunning = false;
		savedCounter = counterStart;
		pausedTime = 0L;
		savedProgress = 0;
		levelStartTime = 0L;
		elapsedSeconds = 0;
		hintCount = 0;
		comboCount = 0;
		flowCount = 0;
		levelSolved = false;
		levelFinished = false;
		bonusCount = 0;
		inputDelay = 0;

		// The intro shows only when this level differs from the last one started in the same mode,
		// so restarting a level skips it.
		if ((gameMode == 0 && lastClassicLevel != currentLevel) ||
				(gameMode == 1 && lastExtraLevel != currentLevel)) {

			showLevelIntro = !introsDisabled;

			// introMode 1 suppresses intros in mode 1 only.
			if (introMode == 1 && gameMode == 1) {
				showLevelIntro = false;
			}
		}

		// This is recorded after the check above, so the comparison always sees the previously
		// started level.
		if (gameMode == 1) {
			lastExtraLevel = currentLevel;
		} else {
			lastClassicLevel = currentLevel;
		}

		animationRunning = false;
	}

	private final void checkTouch() {
		if (inputDelay > 0) {
			return;
		}

		if (levelFinished) {
			return;
		}

		// A touch during an active selection only cancels it, and the cell is revealed on the next
		// touch.
		if (selectionActive) {
			selectionActive = false;
			selectionLength = 0;
			return;
		}
		revealCell(cursorX, cursorY);
	}

	/**
	 * Highlights the soft key for the given code, redraws, and holds the highlight for 300 ms on
	 * the calling thread before clearing it.
	 */
	private final void flashKey(int key) {
		int index = 0;
		switch (key) {
			case -7:
			case 35:
			case 54:
				index = 1;
				break;
			case -6:
			case -5:
			case 42:
			case 52:
			case 53:
				// In screen state 12 with no text scrolling, these keys highlight index 1 instead
				// of 0.
				if (screenState == 12 && !textScrollsUp && !textScrollsDown) {
					index = 1;
					break;
				}
				index = 0;
				break;
			// Unlisted codes highlight index 0.
			default:
				break;
		}
		softKeyPressed[index] = 1;
		tickFrame();

		long startTs = System.currentTimeMillis();
		long duration = 300L;
		// Interruptions are swallowed, so the wait always lasts the full 300 ms.
		while (System.currentTimeMillis() - startTs < duration) {
			try {
				Thread.sleep(7L);
			} catch (Exception exception) {
			}
		}

		softKeyPressed[index] = 0;
	}

	/**
	 * cellDirty is indexed [x][y] and must cover gridWidth by gridHeight.
	 */
	private static void resetGrid() {
		fullRedraw = true;

		for (int x = 0; x < gridWidth; x++) {
			for (int y = 0; y < gridHeight; y++) {
				cellDirty[x][y] = true;
			}
		}

		renderBackground();
	}

	/**
	 * Only the first cellCount and pipeCount entries are cleared, so the arrays must be at least
	 * that long.
	 */
	private static void clearCounters() {
		int size = cellCount;

		for (int i = 0; i < size; i++) {
			cellStates[i] = 0;
		}

		size = pipeCount;

		for (int i = 0; i < size; i++) {
			pipeStates[i] = 0;
		}
	}

	/**
	 * Does nothing until autoSaveCounter reaches 2. The counter resets before the sound check, so
	 * a call made with sound disabled still uses up its turn.
	 */
	private static void autoSave() {
		if (autoSaveCounter < 2) {
			return;
		}

		autoSaveCounter = 0;
		try {
			if (!soundEnabled) {
				return;
			}

			// Outside the main menu, stats are submitted instead of playing a track, and only when
			// stats are enabled.
			if (!mainMenuActive) {
				if (!mainMenuActive && statsEnabled) {
					submitStats();
				}
				return;
			}
			playRandomTrack();
		} catch (Exception e) {
		}
	}

	/**
	 * Stats for the finished attempt are sent before resetLevel clears the counters. Only classic
	 * mode (0) marks levels as played.
	 */
	private static void advanceTurn() {
		if (statsEnabled) {
			statsCode = GameUtil.encodeStats(statsTime, statsMoves);
			submitStats();
		}
		resetLevel();

		int levelIndex = (gameMode == 0) ? classicPack : extraPack;

		if (gameMode == 0) {
			levelsPlayed[levelIndex][currentLevel] = true;
		}

		loadLevel(levelIndex, currentLevel);
		setupBoard();
		loadLevelGraphics(levelIndex);
		resetGrid();
	}

	/**
	 * Returns true when the record was read. Missing options get defaults that are written back at
	 * once, so the record exists on the next start.
	 */
	private static boolean loadState(byte type) {
		boolean ok = false;
		switch (type) {
			case 0:
				if (!GameUtil.open("NLFLOW2_opt", optionsRecordId)) {
					if (vibrationSupported) {
						vibrationOn = true;
					} else {
						vibrationOn = false;
					}
					statsEnabled = false;
					volume = Sound.defaultVolume;
					for (int i = 0; i < packCount; i++) {
						// A value of 1 opens only level 0 of each pack, because moveCursor rejects
						// any level at or above unlockedLevels[pack].
						unlockedLevels[i] = 1;
					}
					saveState((byte) 0);
					break;
				}
				// Fields are read in the exact reverse of the order saveState writes them (volume
				// is written last and read first), so a new field must sit at mirrored positions
				// in both methods.
				volume = GameUtil.readInt(1);
				vibrationOn = GameUtil.readBoolean();
				statsEnabled = GameUtil.readBoolean();
				for (int idx = packCount - 1; idx >= 0; idx--) {
					// Packs are read from last to first for the same reason.
					levelsPlayed[idx] = GameUtil.readBooleans(packSizes[idx]);
				}
				bestResults = GameUtil.readInts(levelTargets.length);
				displayStyle = GameUtil.readInt(1);
				settingToggle = GameUtil.readBoolean();
				introsDisabled = GameUtil.readBoolean();
				introMode = GameUtil.readInt(1);
				unlockedLevels = GameUtil.readInts(packCount);
				themeIndex = GameUtil.readInt(1);
				GameUtil.close();
				ok = true;
				break;
			case 1:
				// Reports success even when the records store does not exist yet.
				if (GameUtil.exists("NLFLOW2_rec")) {
					GameUtil.loadRecords("NLFLOW2_rec");
				}
				ok = true;
				break;
			case 3:
				// Continue data reads savedCounter before savedProgress, the reverse of the write
				// order.
				continueRecordId = continueRecordIndex();
				if (GameUtil.exists("NLFLOW2_con")) {
					GameUtil.open("NLFLOW2_con", continueRecordId);
					savedCounter = GameUtil.readInt(1);
					savedProgress = GameUtil.readInt(1);
					GameUtil.close();
					ok = true;
				}
				break;
			// Other types leave ok false.
			default:
				break;
		}
		return ok;
	}

	/**
	 * loadState reads each record back in the reverse of this write order, so keep both methods in
	 * step.
	 */
	private static void saveState(byte type) {
		switch (type) {
			case 0:
				GameUtil.beginWrite(optionsRecordId);
				GameUtil.write(GameUtil.encodeInt(themeIndex));
				GameUtil.write(GameUtil.encodeInts(unlockedLevels));
				GameUtil.write(GameUtil.encodeInt(introMode));
				GameUtil.write(GameUtil.encodeBoolean(introsDisabled));
				GameUtil.write(GameUtil.encodeBoolean(settingToggle));
				GameUtil.write(GameUtil.encodeInt(displayStyle));
				GameUtil.write(GameUtil.encodeInts(bestResults));
				for (int idx = 0; idx < packCount; idx++) {
					GameUtil.write(GameUtil.encodeBooleans(levelsPlayed[idx]));
				}
				GameUtil.write(GameUtil.encodeBoolean(statsEnabled));
				GameUtil.write(GameUtil.encodeBoolean(vibrationOn));
				GameUtil.write(GameUtil.encodeInt(volume));
				GameUtil.commit("NLFLOW2_opt");
				GameUtil.close();
				return;
			case 1:
				GameUtil.saveRecords("NLFLOW2_rec");
				return;
			case 3:
				continueRecordId = continueRecordIndex();
				GameUtil.beginWrite(continueRecordId);
				GameUtil.write(GameUtil.encodeInt(savedProgress));
				GameUtil.write(GameUtil.encodeInt(savedCounter));
				GameUtil.commit("NLFLOW2_con");
				GameUtil.close();
				break;
			default:
				break;
		}
	}

	private final boolean drawOrientationWarning(Graphics graphics, int bg, TextFont font) {
		int width0 = getWidth();
		int height0 = getHeight();

		// The canvas counts as rotated when the layout width is closer to the actual height and
		// the layout height is closer to the actual width. For example, a 240x320 layout on a
		// 320x240 canvas gives 0 < 80 on both tests.
		boolean bLandscape =
				(Math.abs(getLayoutWidth() - height0) < Math.abs(getLayoutWidth() - width0))
						&& (Math.abs(getLayoutHeight() - width0) < Math.abs(getLayoutHeight() - height0));

		if (bLandscape == false) {
			return false;
		}

		int width = getLayoutWidth();
		int height = getLayoutHeight();

		// Wrapped lines are cached, and wrapping is retried only until a non-empty result is
		// obtained.
		if ((warningLines == null) || (warningLines.length <= 0)) {
			try {
				// Lines wrap at three quarters of the layout width, for example 180 px for a width
				// of 240.
				warningLines = GameUtil.texts.wrap(GameUtil.texts.get("rot_scr_err"), font,
						(width * 3) >> 2, true);
			} catch (Exception exception) {
			}
		}

		// Falls back to built-in English text when the localized lookup fails or yields nothing.
		if ((warningLines == null) || (warningLines.length <= 0)) {
			try {
				warningLines = GameUtil.texts.wrap(
						"This screen orientation is not supported.  Please adjust your screen position to continue.",
						font, (width * 3) >> 2, true);
			} catch (Exception exception) {
			}
		}

		graphics.setClip(0, 0, width, height);
		graphics.setColor(bg);
		graphics.fillRect(0, 0, width, height);

		if (warningLines != null) {
			// Lines are spaced at twice the font height.
			int lineHeight = font.getHeight() << 1;

			// Centers the block without the empty space under the last line. With font height 10,
			// bottomGap 2 and 3 lines, the block is 60 - (20 - 8) = 48 px, so y = (320 - 48) / 2 =
			// 136.
			int y = (height - ((lineHeight * warningLines.length)
					- (lineHeight - (font.getHeight() - font.bottomGap)))) >> 1;

			int i = 0;
			for (; i < warningLines.length; i++) {
				int x = (width - font.stringWidth(warningLines[i])) >> 1;

				font.drawString(graphics, warningLines[i], x, y, 20);
				y += lineHeight;
			}

			return true;
		}

		// Returns true whenever the warning screen was painted, even if no text could be wrapped.
		return true;
	}

	/**
	 * Copies a totalW by totalH region and transforms it. Type 0 or an unknown type copies it, 1
	 * turns it a quarter clockwise, 2 turns it half a turn, 3 turns it a quarter counterclockwise,
	 * and 4 mirrors it left to right. Types 1 and 3 swap width and height. highquality is passed
	 * as processAlpha, so false makes every pixel opaque.
	 */
	private static Image rotateImage(Image image, int startX, int startY, int totalW, int totalH,
	                                 int rotType, boolean highquality) {
		int[] colors = new int[totalW * totalH];
		image.getRGB(colors, 0, totalW, startX, startY, totalW, totalH);

		int[] results = new int[totalW * totalH];
		int totalCount = totalW * totalH;

		int w;
		int h;
		if ((rotType == 1) || (rotType == 3)) {
			w = totalH;
			h = totalW;
		} else {
			w = totalW;
			h = totalH;
		}

		int srcIndex;
		int destIndex;
		switch (rotType) {
			case 0:
			default:
				System.arraycopy(colors, 0, results, 0, totalCount);
				break;
			case 1:
				srcIndex = 0;

				for (int y = 0; y < totalH; y++) {
					// Source row y becomes destination column totalH - 1 - y. Each source pixel
					// moves down one destination row, which is totalH wide.
					destIndex = (totalH - 1) - y;

					for (int x = 0; x < totalW; x++) {
						results[destIndex] = colors[(srcIndex++)];
						destIndex += totalH;
					}

				}

				break;

			case 2:
				srcIndex = 0;
				destIndex = (totalW * totalH) - 1;

				for (int y = 0; y < totalH; y++) {
					for (int x = 0; x < totalW; x++) {
						results[destIndex] = colors[(srcIndex++)];
						destIndex--;
					}

				}

				break;

			case 3:
				srcIndex = 0;

				for (int y = 0; y < totalH; y++) {
					// Source row y becomes destination column y, filled from the bottom row
					// upward.
					destIndex = ((totalW * totalH) - totalH) + y;

					for (int x = 0; x < totalW; x++) {
						results[destIndex] = colors[(srcIndex++)];
						destIndex -= totalH;
					}

				}

				break;

			case 4:
				srcIndex = 0;

				for (int y = 0; y < totalH; y++) {
					// Each row is written right to left within its own row.
					destIndex = (srcIndex + totalW) - 1;

					for (int x = 0; x < totalW; x++) {
						results[destIndex] = colors[(srcIndex++)];
						destIndex--;
					}

				}
		}

		return Image.createRGBImage(results, w, h, highquality);
	}

	public final void run() {
		ready = false;
		exitRequested = false;

		initLayout();

		TextFont tmpFont;

		try {
			// Falls back to fonts[0] when this font cannot be loaded.
			tmpFont = TextFont.load("3", "3");
		} catch (Exception exc) {
			tmpFont = fonts[0];
		}

		if (SoftKeys.checkAbort(this, false)) {
			gameActive = false;
			NET_Lizard.quit();
			return;
		}

		Input.init(this, tmpFont);

		externalMenuEnabled = Input.isMenuEnabled();

		if (Input.shouldQuit()) {
			NET_Lizard.quit();
			return;
		}

		Input.pointerSupported = checkPointerSupport();

		if (linkAddress == null) {
			linkAddress = Input.getLink();
		}

		extraEntryShown = Input.hasExtraEntry();

		NavKeys.init(this, fonts[navFontIndex]);
		if (fadeSupported) {
			try {
				fadeSupported = supportsAlpha();
			} catch (Exception e) {
				fadeSupported = false;
			}
		}

		refreshFlag();
		loadSpriteTable();
		applyDifficulty();
		loadTexts();
		if (exitRequested) {
			return;
		}

		// With preloadAll, all 32 loading steps run up front and the options are saved, in place
		// of the logo and the menu loop.
		if (preloadAll) {
			for (int i = 0; i < 32; i++) {
				runLoadingStep(i);
			}

			saveState((byte) 0);
		} else {
			drawLogo();
			if (exitRequested) {
				return;
			}

			waitSecond();
			runMenuLoop();
		}

		if (soundSupported) {
			runSplash();
		}

		splashImage = null;
		titleImage = null;

		runWithState();
		mainMenuActive = true;

		while (!exitRequested) {
			if (mainMenuActive) {
				screenState = 1;
				runGameMenu();
			} else if (pauseMenuActive) {
				screenState = 1;
				runMenu();
			}

			screenState = 2;
			while (gameActive) {
				if (externalMenuEnabled && Input.update(mainMenuActive)) {
					clearFlags();
					keyState = 0;
					gameActive = false;
					mainMenuActive = true;
					break;
				}

				// While input blocks, the loop only repaints every 7 ms and the game does not
				// update.
				if (Input.isBlocking()) {
					repaint();
					serviceRepaints();
					try {
						Thread.sleep(7L);
						continue;
					} catch (Exception exception) {
						continue;
					}
				}

				loopStartTime = System.currentTimeMillis();

				handleSoftKeys();

				// keyState is cleared on request once per frame, after the soft keys are handled.
				if (clearKeys) {
					keyState = 0;
					clearKeys = false;
				}

				if (!gameActive) {
					break;
				}

				if (Input.isBusy()) {
					continue;
				}

				updateGame((int) frameTime);

				updateEndTime = System.currentTimeMillis();
				updateTime = updateEndTime - loopStartTime;

				tickFrame();
				drawEndTime = System.currentTimeMillis();
				drawTime = drawEndTime - updateEndTime;

				frameTime = drawEndTime - loopStartTime;

				// This fixed 7 ms pause is not counted in frameTime.
				try {
					Thread.sleep(7L);
				} catch (Exception exception) {
				}
				// Short frames are padded to frameDuration and then reported as exactly
				// frameDuration, so after the first frame updateGame never gets a shorter step.
				// For example, frameDuration 50 with 20 ms of work sleeps 7 ms, then 30 ms, and
				// passes 50.
				if (frameTime < frameDuration) {
					try {
						Thread.sleep(frameDuration - frameTime);
					} catch (Exception exception) {
					}
					frameTime = frameDuration;
				}
			}
		}

		startMusic();

		NET_Lizard.quit();
	}

	private void runMenu() {
		keyState = 0;
		menuConfirmed = false;
		pauseMenuActive = true;

		// Settings seed the pause menu. Volume 70 shows as 7 (0 when sound is off), and vibration
		// on shows as 0.
		pauseMenu[1][2] = soundEnabled ? (volume / 10) : 0;
		pauseMenu[18][2] = vibrationOn ? 0 : 1;
		pauseMenu[20][2] = themeIndex;

		if (!soundSupported) {
			pauseMenu[13] = removeFromPath(pauseMenu[13], 1);
		}

		if (!vibrationSupported) {
			pauseMenu[13] = removeFromPath(pauseMenu[13], 18);
		}

		// Entry 14 is always removed from the pause menu's root list.
		pauseMenu[0] = removeFromPath(pauseMenu[0], 14);

		int fontHeight = fonts[menuFontIndex].getHeight();
		int offy = fixedLineHeight > 0 ? fixedLineHeight : fontHeight + (fontHeight >> 1);

		// Box width is clamped between half and all of the screen. For example, on a 240 px screen
		// a width of 96 becomes 120.
		int boxWidth = pauseMenuWidth + (menuPadding << 1);

		if (boxWidth > screenWidth) {
			boxWidth = screenWidth;
		} else if (boxWidth < (screenWidth >> 1)) {
			boxWidth = screenWidth >> 1;
		}

		int boxX = centerX - (boxWidth >> 1);

		// Arrow space is arrowHeight + 2 unless the first arrow image is loaded, whose height then
		// sets it.
		int arrowSize = arrowHeight + 2;
		if (arrowImages != null && arrowImages[0] != null) {
			arrowSize = arrowImages[0].getHeight() + 2;
		}

		int boxHeight;
		int boxY;
		// Layout 3 leaves no room for the soft key bar.
		switch (layoutMode) {
			case 3:
				boxHeight = screenHeight - (arrowSize << 1);
				boxY = centerY - (boxHeight >> 1);
				break;
			default:
				boxHeight = screenHeight - softBarHeight - (arrowSize << 1);
				boxY = centerY - (boxHeight >> 1);
				break;
		}

		setupMenu(pauseMenu, menuTexts[2], boxX, boxY, boxWidth, boxHeight, offy, 4, true);

		int confirmResult = 1;

		while (confirmResult != 0) {

			int menuKey = runLoop();

			confirmResult = 0;

			switch (menuKey) {
				case 3:
					gameActive = true;
					advanceTurn();
					break;
				// Leaving for the main menu saves the continue record before images are released.
				case 4:
					runWithState();
					mainMenuActive = true;
					gameActive = false;
					saveState((byte) 3);

					releaseImages();

					break;
				// Quitting saves both the continue record and the options record.
				case 5:
					runWithState();
					gameActive = false;

					exitRequested = true;
					saveState((byte) 3);
					saveState((byte) 0);

					releaseImages();

					break;
				case 15:
					showLevelIntro = true;
					introMode = 0;
					gameActive = true;
					break;
				default:
					gameActive = true;
					menuScroll = snapToRow(screenHeight - footerHeight);
					break;
			}
		}

		clearLevel();

		pauseMenuActive = false;
		keyState = 0;
	}

	/**
	 * The previous screen state is restored afterwards. Cheat flags here only ever set the seen
	 * flags and never clear them.
	 */
	private final void showInfo() {
		infoShown = true;

		byte previousState = screenState;

		screenState = 12;

		int w = screenWidth;

		int fh = fonts[menuFontIndex].getHeight();

		if (fh < fixedLineHeight) {
			fh = fixedLineHeight;
		}

		int h = screenHeight - fh - softBarHeight;

		showText(GameUtil.decodeString(infoTextCodes), 0, fh, w, h, true, false, true, 256, true, false);

		waitForKey();

		if (cheatUnlocked[0]) {
			secretSeen = true;
			firstSecretSeen = true;
		}

		if (cheatUnlocked[1]) {
			secretSeen = true;
			secondSecretSeen = true;
		}

		if (cheatUnlocked[2]) {
			secretSeen = true;
			thirdSecretSeen = true;
		}

		releaseText();

		screenState = previousState;
		infoShown = false;
	}

	private final void enterMode(int modeIdx) {
		mainMenuActive = false;
		gameActive = true;

		releaseImages();

		gameMode = modeIdx;
		resetLevel();
		addLevelEntries();
	}

	private static void moveCursor(int action) {
		int savedIndex = (gameMode == 0) ? classicPack : extraPack;
		int savedLevel = currentLevel;

		advanceAnim(action);

		int tentativeIndex = (gameMode == 0) ? classicPack : extraPack;

		// Rejects a level at or beyond the unlocked count and restores the previous pack and
		// level. With unlockedLevels[p] = 3, only levels 0 to 2 are open.
		if (currentLevel >= unlockedLevels[tentativeIndex]) {
			if (gameMode == 0) {
				classicPack = savedIndex;
			} else {
				extraPack = savedIndex;
			}
			currentLevel = savedLevel;
			lockedMessage = true;
			return;
		}

		advanceTurn();
		// Pack assets reload only when the pack changed, but block images reload every time.
		if (savedIndex != tentativeIndex) {
			loadPack(tentativeIndex);

			loadPieceImages(themeIndex, tentativeIndex, false);
			loadTitleImage();
		}
		loadBlockImages(tentativeIndex);
	}

	/**
	 * A positive direction fades fadeAlpha down from 255 and a negative one fades it up from 0.
	 * Direction must be nonzero or the loop never ends. Each step lasts at least 50 ms, so
	 * direction 15 takes 18 steps and at least 900 ms.
	 */
	private final void fadeScreen(int direction) {
		if (!fadeSupported) {
			return;
		}

		if (direction > 0) {
			fadeAlpha = 255;
		} else {
			fadeAlpha = 0;
		}

		while ((fadeAlpha >= 0) && (fadeAlpha <= 255)) {
			fadeStart = System.currentTimeMillis();

			fadeAlpha -= direction;

			tickFrame();

			long now;

			if (((now = System.currentTimeMillis()) - fadeStart) < 50L) {
				try {
					Thread.sleep(50L - (now - fadeStart));
				} catch (Exception exception) {
				}
			}
		}
	}

	private void runGameMenu() {
		mainMenuActive = true;
		Input.update(mainMenuActive);

		keyState = 0;
		menuConfirmed = false;

		loadAssets();

		// These use the same mappings as the pause menu, with stats shown as 1 when on and
		// alternate help shown as 0.
		mainMenu[8][2] = soundEnabled ? (volume / 10) : 0;
		mainMenu[9][2] = vibrationOn ? 0 : 1;
		mainMenu[33][2] = statsEnabled ? 1 : 0;
		mainMenu[32][2] = themeIndex;
		mainMenu[37][2] = alternateHelp ? 0 : 1;

		if (!soundSupported) {
			mainMenu[1] = removeFromPath(mainMenu[1], 8);
		}

		if (!vibrationSupported) {
			mainMenu[1] = removeFromPath(mainMenu[1], 9);
		}

		if (!statsSupported) {
			statsEnabled = false;
			mainMenu[1] = removeFromPath(mainMenu[1], 33);
		}

		// Entry 27 appears only with the external menu. Entries 28 and 43 are added only when a
		// link or an extra entry exists.
		if (externalMenuEnabled) {
			int[] posArray = {34};
			mainMenu[0] = insertIntoPath(mainMenu[0], 27, posArray);
		} else {
			mainMenu[0] = removeFromPath(mainMenu[0], 27);
		}

		if (linkAddress != null) {
			int[] posArray = {34, 27};
			mainMenu[0] = insertIntoPath(mainMenu[0], 28, posArray);
		}

		if (extraEntryShown) {
			int[] posA = {34, 27, 28};
			mainMenu[0] = insertIntoPath(mainMenu[0], 43, posA);
		}

		// Entry 25 is offered only when a continue record exists.
		boolean hasContinue = GameUtil.exists("NLFLOW2_con");

		if (hasContinue) {
			int[] posA = {8, 33, 9, 32};
			mainMenu[1] = insertIntoPath(mainMenu[1], 25, posA);
		}

		if (bonusMenuEnabled) {
			int[] posA = {11, 34, 27, 28, 6};

			if (bonusMenuAlternate) {
				mainMenu[0] = insertIntoPath(mainMenu[0], 31, posA);
			} else {
				mainMenu[0] = insertIntoPath(mainMenu[0], 15, posA);
			}
		}

		measureMainMenu();

		int fontHeight = fonts[menuFontIndex].getHeight();
		int offy = fixedLineHeight > 0 ? fixedLineHeight : fontHeight + (fontHeight >> 1);

		int boxWidth = mainMenuWidth + (menuPadding << 1);

		if (boxWidth > screenWidth) {
			boxWidth = screenWidth;
		} else if (boxWidth < (screenWidth >> 1)) {
			boxWidth = screenWidth >> 1;
		}

		int boxX = centerX - (boxWidth >> 1);

		int arrowSize = arrowHeight + 2;
		if (arrowImages != null && arrowImages[0] != null) {
			arrowSize = arrowImages[0].getHeight() + 2;
		}

		int boxHeight = screenHeight - (arrowSize << 1) - softBarHeight;
		int boxY = arrowSize;

		if (titleImage != null) {
			boxHeight = screenHeight - titleImage.getHeight() - (arrowSize << 1) - softBarHeight;
			boxY = titleImage.getHeight() + arrowSize;
		}

		setupMenu(mainMenu, menuTexts[1], boxX, boxY, boxWidth, boxHeight, offy, 4, false);

		int surplus;
		// Half of the spare height below the title, snapped to whole rows, moves the menu down.
		if (titleImage != null && (surplus = snapToRow(viewHeight - arrowSize - titleImage.getHeight()) >> 1) > 0) {
			menuTopOffset += surplus;
		}

		while (true) {
			if (!mainMenuActive) {
				clearLevel();
				return;
			}

			int confirmResult;
			// Results above packItemOffset select a pack; with offset 50, result 52 opens pack 1.
			if ((confirmResult = runLoop()) > packItemOffset) {
				selectedPack = confirmResult - packItemOffset - 1;
				openPack(true, true);
				continue;
			}

			switch (confirmResult) {
				case 12: {
					screenState = 12;
					int w = screenWidth;

					int fh = fonts[menuFontIndex].getHeight();

					if (fh < fixedLineHeight) {
						fh = fixedLineHeight;
					}

					int h = screenHeight - fh - softBarHeight;

					// The help text key is "h", or "h1" when alternateHelp is set.
					String txt = "h";
					if (alternateHelp) {
						txt = txt + "1";
					}

					showText(txt, 0, fh, w, h, true, false, true, 256, true, false);

					waitForKey();

					releaseText();
					screenState = 1;
					continue;
				}
				case 13:
					showInfo();
					continue;
				case 14:
					gameActive = false;
					mainMenuActive = false;
					exitRequested = true;
					saveState((byte) 0);
					continue;
				case 15:
				case 38:
					startGame();
					continue;
				// Wipes saved progress by deleting both continue records and the records store,
				// and removes entries 25, 11 and 41.
				case 22:
					showIntro();
					mainMenu[1] = removeFromPath(mainMenu[1], 25);
					tutorialStep = 1;

					computeMenuLayout();

					GameUtil.delete("NLFLOW2_con0");
					GameUtil.delete("NLFLOW2_con1");
					GameUtil.delete("NLFLOW2_rec");

					resetLevelState();

					NavKeys.reset();

					mainMenu[0] = removeFromPath(mainMenu[0], 11);
					mainMenu[0] = removeFromPath(mainMenu[0], 41);
					continue;
				case 27:
					openUrl();
					continue;
				case 28:
					openLink();
					continue;
				case 31:
				case 39:
					showBonusScreen();
					continue;
				case 34:
					selectLevel();
					continue;
				case 43:
					continue;
				// Any other result clears both flags, so the next pass returns after clearLevel.
				default:
					gameActive = false;
					mainMenuActive = false;
					continue;
			}
		}
	}

}
