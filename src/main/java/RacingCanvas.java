/*
 * Runs a racing game's canvas. A state machine in run() loads resources, shows two splash screens,
 * drives the menus and hands control to a SpriteManager race, while paint() draws whatever
 * nGameState and the current TextMenu select. Key presses arrive on the UI thread. They go
 * straight to the race or are parked in pendingKey for the worker loop, which passes them to
 * codePlay and the menus. Menu choices come back through commandAction, which builds screens with
 * createMenu and switches them with setCurrentScreen. Options, high scores, unlocks and a career
 * snapshot live in one record-store record, written by saveGame and read back in the same order by
 * loadGame. Much of the state is static and shared with GMIDlet, SpriteManager and TextMenu, so
 * the order of steps in run's loading state matters.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RacingCanvas extends Canvas implements Runnable {

	/**
	 * Time points of the last result screen. createMenu case 35 sets it from the race minutes and
	 * adds it to bonusPoints for the drawn total.
	 */
	public int score = 0;// for game results
	/**
	 * Finishing-position bonus of the last result screen; its scale depends on whether medium,
	 * hard or neither mode is set.
	 */
	public int bonusPoints = 0;
	/**
	 * When false, the demo-expiry screen hides the Buy label and its select keys open no URL.
	 */
	public boolean show = true;
	/** Do we want the game to exit when we press BUY? */
	public boolean exitOnBuy = true;
	/**
	 * Chooses the form of the more-games screen (menu 6). True asks with texts[52] and yes/no
	 * keys; false shows only the link text with a back key.
	 */
	public boolean confirmMoreGames = true;
	/**
	 * Set by menu 45 when the player's car (carId 0) is in racers[0], so paint shows the win text.
	 * Menus 21, 28, 29 and 40 clear it.
	 */
	public boolean playerWon = false;
	/**
	 * Mapped key code that handleKeyCode treats as Back. Outside the sound and exit menus it
	 * becomes -7; during the splash and loading states it ends the MIDlet.
	 */
	public int backKeyCode = -8;
	public boolean trialUnlimited = false;
	/**
	 * Flag to indicate whether to repaint the screen when the idle timeout
	 * expires.
	 */
	public boolean idleRegenerate = false;
	/** The idle timeout after which the screen will be repainted */
	public int idleTimeout = 400;
	/** Time of last repaint */
	public long idleLastMoveTime;
	/**
	 * Screen size taken in start() before run(). drawLoadingBar is centred on screenW / 2.
	 */
	public static int screenW;
	public static int screenH;
	/**
	 * First string table of the language's text resource, read by loadText; labels holds the
	 * second table.
	 */
	public static String[] texts;
	public static GMIDlet mGame;
	/**
	 * The race in progress, or null in the menus. startGameItem creates it, appState 4 loads it,
	 * appState 5 steps it, and it is disposed when a race ends or is quit.
	 */
	public static SpriteManager nSpApp;
	/** The race that the result screen (menu 35) shows. */
	public SpriteManager resultRace;
	/**
	 * Display of the parent MIDlet, used in run's first state to make this canvas current.
	 */
	public final Display display;
	public MenuItem quickRaceItem;
	public MenuItem exitYesItem;
	public MenuItem careerItem;
	public MenuItem easyItem;
	public MenuItem mediumItem;
	public MenuItem wetTrackItem;
	public MenuItem dryTrackItem;
	public MenuItem quickStartItem;
	public MenuItem hardItem;
	public MenuItem randomTrackItem;
	public MenuItem shareContinueItem;
	public MenuItem upgradeDoneItem;
	public MenuItem loseBackItem;
	public MenuItem startRaceItem;
	public MenuItem exitItem;
	public MenuItem restartItem;
	public MenuItem helpItem;
	public MenuItem aboutItem;
	public MenuItem highScoresItem;
	public MenuItem quitToMenuItem;
	public MenuItem backToMainItem;
	public MenuItem resumeItem;
	public MenuItem upgradeItem;
	public MenuItem resultOkItem;
	public MenuItem playItem;
	public MenuItem finishItem;
	public MenuItem trackSelectItem;
	public MenuItem customizeItem;
	public MenuItem difficultyItem;
	public static MenuItem resetYesItem;
	public static MenuItem trackInfoItem;
	public MenuItem optionsItem;
	/**
	 * Persisted as a short by saveGame. resetProgress and the career reset set it back to -1.
	 */
	public static int saveTrackIndex = -1;
	public MenuItem unitsItem;
	public MenuItem trackSelectOkItem;
	public MenuItem startGameItem;
	private MenuItem infoItem;
	private MenuItem infoYesItem;
	private MenuItem resetScoresItem;
	private MenuItem soundItem;
	private MenuItem optionsBackItem;
	private MenuItem languageOkItem;
	private MenuItem languageItem;
	/**
	 * languageCount stays -1 until readAppProperties sets it. languageIndex is -1 until a saved
	 * value is read or a language is chosen; loadText treats a negative value as 0.
	 */
	public static int languageCount = -1;
	public static int languageIndex = -1;
	public static String[] langCodes;
	public static String fontSuffix;
	/**
	 * Worker thread started in run's first state; it runs run() again from state 2 onward.
	 */
	public static Thread nThreadApp;
	/**
	 * Last mapped key waiting for the worker loop, with 0 meaning none. A newer key overwrites one
	 * not yet read, and the loop clears it after reading.
	 */
	public int pendingKey;
	/**
	 * A value above zero asks the race loop to pause. consumePauseRequest reads it and clears it.
	 */
	public long pauseRequest;
	/**
	 * Monitor held while paint draws a menu whose flags include 0x10.
	 */
	private final Object paintLock = new Object();
	/**
	 * Career snapshot written by SpriteManager.writeState in saveProgress. It is restored with
	 * readState when a career run starts or restarts, and saved in the record behind a short
	 * length prefix; null means none.
	 */
	private byte[] savedInstance;
	public MenuItem resetItem;
	public MenuItem resetConfirmItem;
	public TextMenu m_MainMenu;
	public TextMenu m_PauseMenu;
	public TextMenu m_pCurMenu;
	private TextMenu m_LanguageMenu;
	/**
	 * Screen selector for paint: -3 loading text and bar, -2 first logo while run's state 2 waits,
	 * -1 splash image, 0 info text, 1 race, 2 menus.
	 */
	public static int nGameState = -1;
	private TextMenu m_PendingMenu;
	private TextMenu m_PendingMenu2;
	public TextMenu m_SoundMenu;
	public TextMenu m_PlayMenu;
	public TextMenu m_ExitMenu;
	public MenuItem soundYesItem;
	public MenuItem soundNoItem;
	public MenuItem demoNextScreen;
	public MenuItem demoBuy;
	public MenuItem moreGamesExitYes;
	public MenuItem restartYesItem;
	public MenuItem resumeBackItem;
	public static int currentLevel;
	public static Image winCupImage = null;
	public static Image titleImage;
	/**
	 * Worker state for run(): 1 start, 2 load resources, 3 menus, 4 load a race, 5 race frames. -1
	 * ends the loop and destroys the MIDlet.
	 */
	public static int appState = 1;
	public static String[] labels;
	/**
	 * Set to 1 in run's loading state. openLevelStream returns a stream only in that mode.
	 */
	public static int loadMode;
	public static Random m_Random;
	public static long trackSeed;
	public static int trackCount;
	/**
	 * Curve bytes per track block id. trackBlockSlopes holds the slope bytes under the same index;
	 * loadTrack concatenates both for a lap.
	 */
	public static byte[][] trackBlocks;
	public static byte[][] trackBlockSlopes;
	private int[] mHiscores;
	private String[] mHiNames;
	private static final String[] defaultHiNames;
	private static final int[] defaultHiscores;
	public static int carType;
	public TextMenu m_CarSelectMenu;
	public static String[] carNames;
	public static byte[] carStats;
	/**
	 * Counts paints of the car selection screen; setCurrentScreen clears it when the main menu
	 * returns.
	 */
	private int carMenuTick;
	public boolean viewTimer;
	/**
	 * Persisted as a short. A value of 0 or less makes paint lock cars above bGiftIndex even
	 * outside career mode.
	 */
	public static short tmpDiff;
	public static short difficultyLevel;
	/**
	 * Highest track index that the track screens other than type 20 let the player start. Screen
	 * 20 checks prevUnlock instead.
	 */
	public int unlockedTrackIndex;
	public int prevUnlock;
	/**
	 * Cars with a type above this index are drawn with the lock image on the car selection screen.
	 */
	public static byte bGiftIndex;
	public TextMenu m_TrackSelectMenu;
	private String lockedText;
	public static boolean careerMode;
	public static boolean easyMode;
	public static boolean expertMode;
	public static boolean lastRaceWon;
	public static boolean mediumMode;
	public static boolean mediumUnlocked;
	public static boolean hardUnlocked;
	public static boolean hardMode;
	public boolean lastWinGame;
	/**
	 * Per-track tables read from the /l resource in run's loading state. trackIds maps
	 * currentLevel to the track id that loadTrack uses.
	 */
	public static byte[] trackFinishData;
	public static byte[] trackStartData;
	public static byte[] trackIds;
	public static byte[] trackExtraData;
	public static byte[] trackOptions;
	public static byte[] trackStartDirections;
	/**
	 * Zero until the first paint, which takes the canvas size and centre once.
	 */
	public static int canvasWidth;
	public static int canvasHeight;
	public static int centerX;
	public static int centerY;
	private int upgradeColumn;
	private int upgradeRow;
	/**
	 * Two rows of six upgrade slots: 0 is empty, 1 was owned when the screen opened, 2 was bought
	 * during this visit. paint fills every slot above 0.
	 */
	private int[][] upgradeSlots;
	public static String moreGamesUrl;
	private MenuItem mi_MoreGames;
	private TextMenu nMenuMoreGames;
	private TextMenu exitMoreGamesScreen;
	public int roadTileWidth;
	public int roadTopY;
	public long startTime;
	public static int nLoadJarProgress;
	public static boolean afterSplash;
	/**
	 * One colour per row of the unfilled part of the loading bar, indexed by rows 0 to 3.
	 */
	public static final int[] shadeColors;
	/**
	 * labels[66] wrapped to the canvas width; paint shows it on the info screen (nGameState 0).
	 */
	public String[] mLoadingScreen;
	public boolean textsLoaded;
	/**
	 * Game area size used for upgrade and result layout. The constructor replaces the static 240
	 * by 320 with 128 by 160.
	 */
	public static int areaW;
	public static int areaH;
	/**
	 * Set when the game is paused while a race is loading. Race music is then not started, and the
	 * first pass of the race loop goes to the pause menu; resuming clears it.
	 */
	public boolean soundOff;
	/** Set when progress changed that saveGame has not written yet. */
	public boolean dataDirty;
	/**
	 * Refers to this canvas. The flush javadoc names it as the way the save is reached on exit.
	 */
	public final RacingCanvas dataStore = this;
	/**
	 * Vector models from /vo, indexed [model][object]. Each entry is the packed short array that
	 * loadVertices builds.
	 */
	public static short[][][] polygons;
	/**
	 * Sixteen slots allocated by loadVertices. clearSprites marks the first spritesLen of them.
	 */
	public static short[][] filledRects;
	public static short spritesLen;
	/**
	 * Toggled by the Back key while the sound or exit menu is shown; that key swaps between the
	 * two. exitYesItem only shows the demo message when it is false.
	 */
	public boolean reverseCustomize;
	public boolean cheatUnlocked;
	/**
	 * Number of cheat keys matched so far. When it reaches cheatCodeBank.length, checkCheatCode
	 * stops comparing.
	 */
	private byte cheatCodeIndex;
	private byte[] cheatCodeBank;
	public boolean showMoreGames;
	public String moreGamesName;
	public boolean demoMode;
	public String nTextHelpScr;
	public String additionalInfo;
	/**
	 * Parsed from the DemoTime property in readAppProperties.
	 */
	public int demoTime;
	public ConfigTimer m_DemoScreen;

	/** Duration of each of the two splash screens */
	public static final int SPLASH_SCREEN_DURATION = 6000;
	public static final int COPY_DURATION = 6000;

	static {
		// Stays 1 until run's loading state sets it to 12, the number of track names paint knows.
		trackCount = 1;
		defaultHiNames = new String[] { "Ranger", "Green Venom", "Dirt Yellow", "Twilight", "Blu Lightining" };
		defaultHiscores = new int[] { 8000, 5000, 3000, 2000, 1000 };
		carType = 0;
		difficultyLevel = 0;
		bGiftIndex = 2;
		easyMode = true;
		expertMode = false;
		lastRaceWon = false;
		mediumMode = false;
		mediumUnlocked = false;
		hardUnlocked = false;
		hardMode = false;
		canvasWidth = 0;
		moreGamesUrl = null;
		nLoadJarProgress = 0;
		afterSplash = false;
		shadeColors = new int[] { 0, 0, 4210752, 8421504 };
		// Defaults that the constructor overrides with a 128 by 160 area.
		areaW = 240;
		areaH = 320;
	}

	/**
	 * Contructor
	 */
	public RacingCanvas(GMIDlet parent) {
		unlockedTrackIndex = 0;
		prevUnlock = unlockedTrackIndex;
		upgradeColumn = 0;
		upgradeRow = 0;
		// Two rows of six slots, matching the six columns drawn and navigated on the upgrade
		// screen.
		upgradeSlots = new int[2][6];
		textsLoaded = false;
		// Eight mapped key codes that checkCheatCode expects in this order.
		cheatCodeBank = new byte[] { -1, -1, -2, -2, -3, -4, -3, -4 };
		moreGamesName = "";
		nTextHelpScr = "";
		additionalInfo = "";
		// Full screen makes getWidth and getHeight report the whole display, which paint and the
		// menu sizes rely on.
		setFullScreenMode(true);
		mGame = parent;
		display = Display.getDisplay(parent);
		// Seeded from the current time. The random-track choice in commandAction draws from it.
		m_Random = new Random(Log.now());
		// Start from default progress; loadGame later overwrites it with the stored record when
		// one can be read.
		resetProgress();
		/*
		 * Enforce a 128x160 game screen
		 */
		areaW = 128;
		areaH = 160;
		// LcgRandom gets its starting counter from the clock. loadGame replaces it with the saved
		// value when the record is read.
		LcgRandom.counter = Log.now();
	}

	public final void paint(Graphics g) {
		// When GMIDlet.check is false, paint ends the MIDlet instead of drawing.
		if (!GMIDlet.check) {
			mGame.notifyDestroyed();
			return;
		}
		// The Graphics is kept in GMIDlet.g so drawing helpers such as GMIDlet.drawImage and
		// TextRenderer use it, and so refresh can paint directly.
		GMIDlet.g = g;
		// Each paint resets the idle clock that the race loop compares with idleTimeout.
		idleLastMoveTime = Log.now();

		// demo expired: show the buy / exit screen
		if (demoMode && m_DemoScreen != null && m_DemoScreen.bShowMessage && nGameState >= 0) {
			GMIDlet.stopSound();
			// In a race, the race is paused behind the pause menu, so it stays paused if the demo
			// message is later dismissed. Outside a race, only the texts and font are reloaded.
			if (nSpApp != null) {
				pendingKey = 0;
				appState = 3;
				nSpApp.pause();
				m_PauseMenu.layout();
				setCurrentScreen(m_PauseMenu);
				GMIDlet.stopSound();
			} else {
				loadText(true);
			}
			int drawWidth = getWidth();
			int drawHeight = getHeight() - 1;
			int drawX = 0;
			int drawY = 0;
			GMIDlet.g.setColor(0);
			GMIDlet.g.fillRect(0, 0, getWidth(), 160);
			GMIDlet.g.setColor(1992363);
			GMIDlet.g.fillRect(0, 0, getWidth(), 140);
			String url;
			if ((url = this.additionalInfo).startsWith("http://")) {
				url = url.substring(7);
			}
			// The demo text, a "visit:" line and the address are split into lines no wider than
			// drawWidth and drawn 12 pixels apart from y = 20.
			String[] mString = m_DemoScreen.splitOptions(nTextHelpScr + "/visit:/" + url, drawWidth);
			TextRenderer.drawText(0, "DEMO", drawWidth / 2, 5, 17);
			for (int i = 0; i < mString.length; i++) {
				if (i == 1 && (m_DemoScreen.minutes != 0 || m_DemoScreen.seconds != 0)) {
					if (m_DemoScreen.seconds < 10) {
						TextRenderer.drawText(2, "Demo time left " + m_DemoScreen.minutes + ":0"
								+ m_DemoScreen.seconds, drawWidth / 2, 20 + i * 12, 17);
					} else {
						TextRenderer.drawText(2, "Demo time left " + m_DemoScreen.minutes + ":"
								+ m_DemoScreen.seconds, drawWidth / 2, 20 + i * 12, 17);
					}
				} else {
					TextRenderer.drawText(2, mString[i], drawWidth / 2, 20 + i * 12, 17);
				}
			}
			// Soft-key labels sit in the bottom corners: Exit on the right and, when show is set,
			// Buy on the left.
			TextRenderer.drawText(2, "Exit", drawWidth - 1, drawHeight, 40);
			if (show) {
				TextRenderer.drawText(2, "Buy", 1, drawHeight, 36);
			}
			return;
		}

		// The size is taken once. canvasWidth is 0 only before the first normal paint.
		if (canvasWidth == 0) {
			canvasWidth = getWidth();
			canvasHeight = getHeight();
			centerX = canvasWidth >> 1;
			centerY = canvasHeight >> 1;
		}

		// Undoes any translation left by earlier drawing and clips to the whole canvas before the
		// screen for this state is drawn.
		GMIDlet.g.translate(-GMIDlet.g.getTranslateX(), -GMIDlet.g.getTranslateY());
		GMIDlet.g.setClip(0, 0, canvasWidth, canvasHeight);

		if (nGameState == 1) {
			nSpApp.paint();
		} else if (nGameState == -3) {
			// Loading screen (nGameState -3): a filled background, the word LOADING centred on the
			// baseline, and the bar 20 pixels below the centre.
			GMIDlet.g.setColor(0);
			GMIDlet.g.fillRect(0, 0, getWidth(), getHeight());
			GMIDlet.g.setColor(66, 66, 58);
			GMIDlet.g.fillRect(0, 0, getWidth(), getHeight());
			GMIDlet.g.setColor(16777215);
			GMIDlet.g.drawString("LOADING", centerX, centerY, 65);
			drawLoadingBar(screenW / 2, centerY + 20);
		}
		// show splash screen
		else if (nGameState == -1 && GMIDlet.imageCache != null && GMIDlet.imageCache[1] != null) {
			// Splash: a solid background with image 1 centred. run drops image 1 once the splash
			// time is over, which ends this branch.
			GMIDlet.g.setColor(7149849);
			GMIDlet.g.fillRect(0, 0, canvasWidth, canvasHeight);
			GMIDlet.drawImage(1, centerX, centerY, 3);
		} else if (nGameState == 0) {
			// Info screen: the wrapped loading text, then labels[67], then labels[68] split over
			// two lines, with images 2 and 3 in the lower corners.
			GMIDlet.g.setColor(0);
			GMIDlet.g.fillRect(0, 0, canvasWidth, canvasHeight);
			int startY = 5;
			for (int i = 0; i < mLoadingScreen.length; i++) {
				TextRenderer.drawText(2, mLoadingScreen[i], centerX, startY, 17);
				startY += TextRenderer.lineHeight(2);
			}
			TextRenderer.drawText(1, labels[67], centerX, startY, 17);
			// The split falls three characters after the start of "xar" or "XAR", whichever index
			// is larger. If that word starts at 10, the first line holds characters 0 to 12 and
			// the second starts at 14, skipping the separator between them.
			int split = Math.max(labels[68].indexOf("xar"), labels[68].indexOf("XAR")) + 3;
			TextRenderer.drawText(2, labels[68].substring(0, split), centerX, centerY + 10, 17);
			TextRenderer.drawText(2, labels[68].substring(split + 1), centerX, centerY + 10 + TextRenderer.lineHeight(2),
					17);
			GMIDlet.drawImage(2, 10, centerY + 36, 20);
			GMIDlet.drawImage(3, canvasWidth - 10, centerY + 36, 24);
		}
		// Main Scene of game TextMenu
		else if (m_pCurMenu != null) {
			// Menu background: a solid fill, with road image 41 tiled along the top edge at
			// roadTopY and along the bottom 15 pixels.
			GMIDlet.g.setColor(66, 66, 58);
			GMIDlet.g.fillRect(0, 0, canvasWidth, canvasHeight);
			GMIDlet.g.setColor(66, 66, 58);
			GMIDlet.g.fillRect(0, roadTopY, canvasWidth, canvasHeight - 15 - roadTopY);
			// top and bottom road
			for (int x = 0; x < canvasWidth; x += roadTileWidth) {
				// Anchor 36 places each road tile by its bottom-left corner.
				GMIDlet.drawImage(41, x, canvasHeight - 15, 36);
				GMIDlet.drawImage(41, x, roadTopY, 36);
			}
			// Only the pause menu (screen 9) draws a title ("paused").
			if (m_pCurMenu.screenId != 9) {
				TextRenderer.drawText(2, "", centerX, 7, 17);
			} else {
				TextRenderer.drawText(2, "paused", centerX, 7, 17);
			}
			// Car screens 18 and 30 take the else branch below; every other screen may get extra
			// drawing here before the menu itself.
			if (m_pCurMenu.screenId != 18 && m_pCurMenu.screenId != 30) {
				if (m_pCurMenu.screenId == 17) {
					// upgrade screen
					int startY = m_pCurMenu.contentTop + 10;
					// Remaining upgrade points (bonusCounters[0]) are drawn at the top right below
					// image 7.
					GMIDlet.drawTileImage(7, areaW - 5 - GMIDlet.getImageWidth(7) / 4, 2, 4, 1, 1, 0);
					GMIDlet.drawNums(32, SpriteManager.bonusCounters[0], 2, areaW - 5,
							2 + GMIDlet.getImageHeight(7), 0, true, false);
					// slotWidth is half of image 4's width. Six slots starting at centerX - 3 *
					// slotWidth are centred on the screen.
					int slotHeight = GMIDlet.getImageHeight(4) + 1;
					int slotWidth = GMIDlet.getImageWidth(4) / 2;
					int slotX = centerX - 3 * slotWidth;
					for (int row = 0; row < 2; row++) {
						TextRenderer.drawText(2, row == 0 ? labels[2] : labels[3], centerX, startY, 33);
						for (int col = 0; col < upgradeSlots[row].length; col++) {
							if (upgradeSlots[row][col] > 0) {
								GMIDlet.drawTileImage(4, slotX + col * slotWidth, startY, 2, 1, 0, 0);
							} else {
								GMIDlet.drawTileImage(4, slotX + col * slotWidth, startY, 2, 1, 1, 0);
							}
						}
						// Arrows from image 31 bracket the selected row; they are placed 4 pixels
						// outside the first and last slot.
						if (row == upgradeRow) {
							GMIDlet.drawTileImage(31, slotX - GMIDlet.getImageWidth(31) / 2 - 4,
									startY + (slotHeight - GMIDlet.getImageHeight(31)) / 2, 2, 1, 0, 0);
							GMIDlet.drawTileImage(31, slotX + 6 * slotWidth + 4,
									startY + (slotHeight - GMIDlet.getImageHeight(31)) / 2, 2, 1, 1, 0);
						}
						startY += TextRenderer.lineHeight(2) + GMIDlet.getImageHeight(4) + 8;
					}
				} else if ((m_pCurMenu.flags & 0x100) != 0) {
					// The name is indexed by currentLevel, so the list must have trackCount (12)
					// entries. Flags 0x100 come from menus 19 and 20, whose flags are 282.
					String trackName = new String[] { "Circuit1", "Highway Escape", "Steal The Desire",
							"Circuit2", "Highway Escape2", "Steal The Desire2", "Circuit3", "Highway Escape3",
							"Steal The Desire3", "Circuit4", "Highway Escape4", "Steal The Desire4" }[currentLevel];
					int startY = m_pCurMenu.contentTop + 30;
					TextRenderer.drawText(2, trackName, centerX, startY, 17);
					startY += 10;
					// The lock image is drawn for a track beyond unlockedTrackIndex, but not in
					// career mode.
					if (currentLevel > unlockedTrackIndex && !careerMode) {
						GMIDlet.drawImage(8, centerX, startY + 5, 17);
					}
					int areaTop = startY + 10;
					// areaSpace is the height between the track name and the bottom road. The
					// arrows on the track selection menu are centred in it vertically.
					int areaSpace = canvasHeight - 15 - GMIDlet.getImageHeight(41) - areaTop;
					if (m_pCurMenu == m_TrackSelectMenu && TextMenu.pendingCount < 5) {
						int arrowWidth;
						int halfArrow = (arrowWidth = GMIDlet.getImageWidth(31)) >> 1;
						int margin = 2 * arrowWidth;
						GMIDlet.drawTileImage(31, margin, areaTop + (areaSpace >> 1) - halfArrow, 2, 1, 0, 0);
						GMIDlet.drawTileImage(31, canvasWidth - margin, areaTop + (areaSpace >> 1) - halfArrow, 2, 1,
								1, 0);
					}
				} else if (m_pCurMenu.screenId == 35) {
					// race result: the cup after a win, the finishing position (carId 0 is the
					// player) and the race time; paint draws them, as the race is gone by then
					if (lastRaceWon) {
						// winCupImage is loaded once when the sound menu (7) is built; the cup is
						// drawn only after a win.
						GMIDlet.drawImage(winCupImage, centerX, centerY, 3);
					}
					// The place is the index of the racer whose carId is 0, plus one. The player
					// in racers[2] shows 3.
					for (int i = 0; i < SpriteManager.racers.length; i++) {
						if (SpriteManager.racers[i].carId == 0) {
							GMIDlet.drawNums(32, i + 1, 2, centerX - 0, centerY >> 4, 0, false, false);
						}
					}
					// The race time is drawn as minutes, seconds and hundredths (clockMillis / 10)
					// with two colons between them, near the top quarter of the screen.
					int timeY = (centerY >> 2) - 3;
					int colonY = (centerY >> 2) + 12;
					TextRenderer.drawText(2, ":", centerX - 7 - 0, colonY, 40);
					TextRenderer.drawText(2, ":", centerX + 22 - 0, colonY, 40);
					GMIDlet.drawNums(32, resultRace.clockMillis / 10, 2, centerX + 50 - 0, timeY, 0, true, false);
					GMIDlet.drawNums(32, resultRace.minutes, 2, centerX - 10 - 0, timeY, 0, true, false);
					GMIDlet.drawNums(32, resultRace.raceSeconds, 2, centerX + 20 - 0, timeY, 0, true, false);
				} else if (m_pCurMenu.screenId == 45) {
					// The result text for screen 45; the Log lines go to the debug output.
					if (playerWon) {
						Log.out.println("************** You Win *****************");
						TextRenderer.drawText(1, "You Win", centerX, centerY, 65);
						TextRenderer.drawText(2, "Share On Facebook", centerX, centerY + 40, 65);
					} else {
						Log.out.println("************** You Loose *****************");
						TextRenderer.drawText(1, "You Loose", centerX, centerY, 65);
					}
				}
			} else {
				// The car's height comes from the prototype's top and bottom, so the lock image
				// and stat rows sit below the car drawn by the menu.
				int carHeight = -Sprite.prototypes[carType].getTop() + Sprite.prototypes[carType].getBottom();
				int carBottomY = m_pCurMenu.baseY + carHeight - 5;
				TextRenderer.drawText(0, carNames[carType], centerX, 35, 17);
				if (m_pCurMenu == m_CarSelectMenu) {
					// The lock image shows for a car beyond bGiftIndex in career mode, or when
					// tmpDiff is 0 or less.
					if (carType > bGiftIndex && (careerMode || tmpDiff <= 0)) {
						GMIDlet.drawImage(8, centerX, carBottomY, 33);
					}
					// Left edge of a 109-pixel-wide block of stat rows, centred. On a 240-wide
					// canvas this is (240 - 109) >> 1 = 65.
					int startX = canvasWidth - 109 >> 1;
					int mDrawY = carBottomY + (TextRenderer.lineHeight(2) + 3);
					carMenuTick++;
					String unit = texts[77];
					// A non-zero speedometer option picks texts[76]; drawScoreRow then converts
					// the speed to miles.
					if (GMIDlet.getOption(GMIDlet.OPT_SPEEDOMETER) != 0) {
						unit = texts[76];
					}
					// The inner call draws the speed row and returns the next y; the outer call
					// draws the second stat with "s" on that row.
					drawScoreRow(startX, drawScoreRow(startX, mDrawY, 2, 0, unit), 3, 1, "s");
				}
			}
			// Menus whose flags include 0x10, such as the options menu (flags 17), are drawn while
			// holding paintLock.
			if ((m_pCurMenu.flags & 0x10) != 0) {
				synchronized (paintLock) {
					m_pCurMenu.paint(GMIDlet.g);
				}
			} else {
				m_pCurMenu.paint(GMIDlet.g);
			}
		}
		GMIDlet.g.translate(-GMIDlet.g.getTranslateX(), -GMIDlet.g.getTranslateY());
		// The loading bar overlays the screen while a race loads (appState 4) or just after the
		// first logo. It sits at the centre, or near the bottom during run's loading state.
		if (appState == 4 || afterSplash) {
			drawLoadingBar(screenW / 2, appState != 2 ? centerY : canvasHeight - 15);
		}
		// During demo play the remaining time is drawn at the bottom left on every screen, with
		// seconds padded to two digits.
		if (demoMode && m_DemoScreen != null) {
			GMIDlet.g.setFont(Font.getFont(0, 0, 8));
			GMIDlet.g.setColor(1872127);
			if (m_DemoScreen.seconds < 10) {
				GMIDlet.g.drawString("" + m_DemoScreen.minutes + ":0" + m_DemoScreen.seconds, 5,
						canvasHeight - 34, 20);
				return;
			}
			GMIDlet.g.drawString("" + m_DemoScreen.minutes + ":" + m_DemoScreen.seconds, 5,
					canvasHeight - 34, 20);
		}
	}

	/**
	 * Draws a label and the value of a car stat on one row.
	 * 
	 * @return the y position of the next row
	 */
	private static int drawScoreRow(int startX, int startY, int labelIndex, int stat, String unit) {
		// For stat 1 the shown value is adjustedSpeed * 84 / 100 / 10. A factor of 250 gives 210,
		// then 21.
		int factor;
		int number = factor = SpriteManager.adjustedSpeed(stat, carType, true);
		if (stat == 0) {
			// For stat 0, the unboosted value gets 15% added and is scaled by the car's speed
			// factor in tenths. A base of 100 and a factor of 12 give 115, then 138; the miles
			// branch turns 138 into 138000 / 1609 = 85.
			int base = SpriteManager.adjustedSpeed(stat, carType, false);
			int boosted = base + base * 15 / 100;
			number = boosted * CarData.speedFactors[carType] / 10;
			// speed in miles
			if (unit.equals(texts[76])) {
				number = number * 1000 / 1609;
			}
		} else if (stat == 1) {
			int scaled = factor * 84 / 100;
			number = scaled / 10;
		}
		// The label is anchored at the left; the value, with its unit when given, is anchored 10
		// pixels from the right edge.
		TextRenderer.drawText(2, labels[labelIndex], startX, startY, 36);
		TextRenderer.drawText(2, unit != null ? number + " " + unit : Integer.toString(number),
				canvasWidth - 2 - 8, startY, 40);
		// The next row starts one text line plus 8 pixels lower.
		return startY + TextRenderer.lineHeight(2) + 8;
	}

	/**
	 * Called to start the application.
	 */
	public final void start() {
		// The screen size must be known before run's loading state and drawLoadingBar use it.
		screenW = getWidth();
		screenH = getHeight();
		// Runs state 1 on the caller's thread. That state starts the worker thread and returns at
		// once.
		run();
	}

	/**
	 * Called by the OS to tell the game that the canvas will be displayed
	 * shortly. Start the background music.
	 */
	public final void showNotify() {
		// Menu music restarts only when no race exists; race music is restarted by the race loop
		// or by resuming.
		if (nSpApp == null) {
			GMIDlet.playSound(GMIDlet.currentSound);
		}
	}

	/**
	 * Pause the game.
	 */
	private void pauseGame() {
		// Music stops on every hide. The branches below decide what else a pause does in each
		// state.
		GMIDlet.stopSound();
		// During race frames (appState 5), the race is paused and the pause menu is shown.
		// appState becomes 3, so the worker leaves the race loop for the menu loop.
		if (nSpApp != null && appState == 5) {
			// hideNotify only paused the race music: stopped, it stays off in the pause menu until
			// Resume starts it again.
			try {
				GMIDlet.soundPlayer.stop();
			} catch (Exception e) {
			}
			pendingKey = 0;
			appState = 3;
			nSpApp.pause();
			m_PauseMenu.layout();
			setCurrentScreen(m_PauseMenu);
			return;
		}
		// While a race is loading, soundOff keeps state 4 from starting music. The race loop then
		// sees soundOff and opens the pause menu itself.
		if (appState == 4) {
			soundOff = true;
		}
	}

	private final boolean loadGame() {
		DataInputStream dis = null;
		RecordStore rs = null;
		boolean newGame = true;
		boolean failed = true;
		try {
			// Only record 1 is read. With no records, dis stays null, so the first read below
			// throws and the catch restores the defaults.
			if ((rs = RecordStore.openRecordStore("Cars2_op", true)).getNumRecords() != 0) {
				dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			}
			// Reached only when opening and reading did not throw, so the store is kept. Any
			// failure before this leaves failed set and the store is deleted below.
			newGame = false;
			failed = false;
		} catch (Exception e) {
			Log.out.println("Error in loadRms at open::" + e);
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
					Log.out.println("Error in loadRms at close::" + e);
				}
			}
			// a store that cannot be opened is removed
			if (failed) {
				try {
					RecordStore.deleteRecordStore("Cars2_op");
				} catch (Exception e) {
					Log.out.println("Error in loadRms at delete::" + e);
				}
			}
		}

		// Defaults are loaded before reading, so a record that ends early still leaves valid
		// scores and names in slots it did not reach.
		loadDefaultRecords();
		// The read order must match the write order in saveGame exactly: options, language, five
		// score/name pairs, track byte, unlockedTrackIndex, prevUnlock, bGiftIndex, tmpDiff,
		// saveTrackIndex, upgradeStage, two upgrade levels, the saved race state with its length
		// prefix, then the three LcgRandom values.
		try {
			// The option byte and language index come first; languageIndex keeps -1 when the
			// record stored it, which later triggers language selection.
			GMIDlet.options = dis.readByte();
			languageIndex = dis.readByte();
			for (int i = 0; i < 5; i++) {
				mHiscores[i] = dis.readInt();
				mHiNames[i] = dis.readUTF();
			}
			currentLevel = 0;
			// the saved track index is skipped
			dis.readByte();
			unlockedTrackIndex = dis.readByte();
			prevUnlock = dis.readByte();
			bGiftIndex = dis.readByte();
			tmpDiff = dis.readShort();
			saveTrackIndex = dis.readShort();
			SpriteManager.pitHelpCount = dis.readByte();
			// Both upgrade arrays are recreated at length 2. read fills the two current levels,
			// and the base levels stay 0 until initUpgradeScreen copies them.
			SpriteManager.upgradeLevels = new byte[2];
			SpriteManager.baseUpgradeLevels = new byte[2];
			dis.read(SpriteManager.upgradeLevels);
			short cb;
			// The snapshot is present only when its length prefix is above zero; saveGame writes 0
			// when there is none.
			if ((cb = dis.readShort()) > 0) {
				savedInstance = new byte[cb];
				dis.readFully(savedInstance);
			}
			// The LcgRandom state is stored last, so a record that ends before this point falls to
			// the catch and resets all progress.
			LcgRandom.counter = dis.readLong();
			LcgRandom.limit = dis.readInt();
			LcgRandom.count = dis.readInt();
		} catch (Exception e) {
			// Any read failure discards everything read so far: default scores, no language and
			// reset career progress.
			loadDefaultRecords();
			languageIndex = -1;
			unlockedTrackIndex = 0;
			resetProgress();
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception e) {
					Log.out.println("Exception :: at loadRms" + e);
				}
			}
		}
		return newGame;
	}

	/**
	 * Writes progress that is not in the record store yet; GMIDlet calls it through dataStore on
	 * exit when dataDirty is set.
	 */
	public final void flush() {
		// dataDirty is cleared after the write. saveGame catches its own errors, so it is cleared
		// even when the store could not be written.
		saveGame();
		dataDirty = false;
	}

	private void saveGame() {
		try {
			// The fields are written in the exact order loadGame reads them; adding or moving a
			// field means changing both methods.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(150);
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(GMIDlet.options);
			dos.writeByte(languageIndex);
			for (int i = 0; i < 5; i++) {
				dos.writeInt(mHiscores[i]);
				// writeUTF needs a string, so a missing name is stored as an empty one.
				if (mHiNames[i] != null) {
					dos.writeUTF(mHiNames[i]);
				} else {
					dos.writeUTF("");
				}
			}
			// The current track is written here but skipped on load, where currentLevel restarts
			// at 0.
			dos.writeByte(currentLevel);
			dos.writeByte(unlockedTrackIndex);
			dos.writeByte(prevUnlock);
			dos.writeByte(bGiftIndex);
			dos.writeShort(tmpDiff);
			dos.writeShort(saveTrackIndex);
			dos.writeByte(SpriteManager.pitHelpCount);
			// Writes the raw bytes of the two upgrade levels, matching the two-byte read in
			// loadGame.
			dos.write(SpriteManager.upgradeLevels);
			// The short length prefix lets loadGame size the snapshot; 0 marks no snapshot.
			if (savedInstance != null) {
				dos.writeShort(savedInstance.length);
				dos.write(savedInstance);
			} else {
				dos.writeShort(0);
			}
			dos.writeLong(LcgRandom.counter);
			dos.writeInt(LcgRandom.limit);
			dos.writeInt(LcgRandom.count);
			baos.close();
			dos.close();
			byte[] data = baos.toByteArray();
			RecordStore rs = null;
			boolean deleteStore = false;
			try {
				// The first save adds the record, which becomes record 1. Later saves replace
				// record 1 in place.
				if ((rs = RecordStore.openRecordStore("Cars2_op", true)).getNumRecords() == 0) {
					rs.addRecord(data, 0, data.length);
				} else {
					rs.setRecord(1, data, 0, data.length);
				}
			} catch (Exception e) {
				deleteStore = true;
			} finally {
				try {
					if (rs != null) {
						rs.closeRecordStore();
					}
					// A store that failed while being written is deleted after closing, so the
					// next load starts from defaults rather than a partial record.
					if (deleteStore) {
						RecordStore.deleteRecordStore("Cars2_op");
					}
				} catch (RecordStoreException ee) {
				}
			}
		} catch (IOException e) {
		}
	}

	private void saveProgress() {
		Log.out.println("*** IN SAVE GAME ***" + careerMode + " win " + lastWinGame);
		if (careerMode) {
			Log.out.println(" noTracks " + trackCount + " saveTrackIndex " + saveTrackIndex + " trackIndex "
					+ currentLevel);
			// Career progress moves to the next track. Finishing track index 2 makes currentLevel
			// 3, which unlocks up to index 3.
			currentLevel++;
			// Reaching levels 3, 6, 9 or 12 sets both unlock markers to that level and may raise
			// bGiftIndex by one while it is below 1.
			switch (currentLevel) {
			case 3:
			case 6:
			case 9:
			case 12:
				unlockedTrackIndex = currentLevel;
				prevUnlock = unlockedTrackIndex;
				if (bGiftIndex < 1) {
					bGiftIndex++;
				}
				break;
			default:
				break;
			}
			// The snapshot is taken only while the next level is within the track count. After the
			// last track, the previous snapshot is kept.
			if (currentLevel <= trackCount) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				try {
					SpriteManager.writeState(dos);
					savedInstance = baos.toByteArray();
				} catch (IOException ioe) {
				} finally {
					try {
						dos.close();
					} catch (IOException ioe) {
					}
				}
			}
			// The race's reward counter (bonusCounters[2]) goes into the high-score table before
			// the record is saved or marked dirty.
			insertHighScore(SpriteManager.bonusCounters[2]);
			// The record is written to storage only when the result screen is current; otherwise
			// the progress stays in memory, marked dirty, until the next save or the exit.
			if (m_pCurMenu.screenId == 35) {
				Log.out.println(" noTracks =" + trackCount + " saveTrackIndex =" + saveTrackIndex + " trackIndex ="
						+ currentLevel + "trackUnlockedIndex =" + unlockedTrackIndex);
				saveGame();
			} else {
				dataDirty = true;
			}
		}
	}

	public static final void clearSprites() {
		// Each used entry gets 32001 at index 5, the same marker value loadVertices writes after a
		// type 6 entry. Entries 0 to spritesLen-1 must exist.
		for (int i = 0; i < spritesLen; i++) {
			short[] p = filledRects[i];
			p[5] = 32001;
		}
		spritesLen = 0;
	}

	/**
	 * Reads the vector model data.
	 */
	private void loadVertices() {
		try {
			// /vo starts with a model count. Each model has an object count and a scale, then per
			// object a type byte, an int of ids, a centre, a vertex count and that many short
			// values.
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/vo"));
			short modelCount = dis.readShort();
			filledRects = new short[16][];
			polygons = new short[modelCount][][];
			for (int md = 0; md < modelCount; md++) {
				// Each model holds one packed array per object: type, low and high halves of the
				// ids, then the coordinates.
				short objectCount = dis.readShort();
				polygons[md] = new short[objectCount][];
				short scale = dis.readShort();
				for (int ob = 0; ob < objectCount; ob++) {
					short type = dis.readByte();
					int ids = dis.readInt();
					short centerX = dis.readShort();
					short centerY = dis.readShort();
					short vertexCount = dis.readShort();
					short[] vertRefs = new short[vertexCount];
					for (int t = 0; t < vertexCount; t++) {
						vertRefs[t] = dis.readShort();
					}
					int extra = 0;
					// Type 6 gets two extra slots, the first of which holds the 32001 marker.
					if (type == 6) {
						extra = 2;
					}
					short[] packed = new short[vertexCount + 3 + extra];
					// The ids int is split into two shorts. drawScene rebuilds it as p[2] << 16 |
					// p[1] & 0xffff to use as a fill colour.
					packed[0] = type;
					packed[1] = (short) (ids & 0xffff);
					packed[2] = (short) (ids >> 16);
					switch (type) {
					case 5:
					case 6:
						// one positioned point followed by plain values
						for (int i = 0; i < 1; i++) {
							packed[i * 2 + 3] = (short) ((vertRefs[i * 2] + centerX) * scale);
							packed[i * 2 + 3 + 1] = (short) ((vertRefs[i * 2 + 1] + centerY) * scale);
						}
						// The loop starts at 2 because values 0 and 1 were placed as the
						// positioned point above.
						for (int i = 2; i < vertexCount; i++) {
							packed[i + 3] = (short) (vertRefs[i] * scale);
						}
						if (type == 6) {
							packed[vertexCount + 3] = 32001;
						}
						break;
					default: {
						// Other types are x/y pairs, each moved by the centre and then multiplied
						// by the scale. A pair of 3 and -2 with centre 10, 5 and scale 2 becomes
						// 26 and 6.
						int pointCount = vertexCount / 2;
						for (int i = 0; i < pointCount; i++) {
							packed[i * 2 + 3] = (short) ((vertRefs[i * 2] + centerX) * scale);
							packed[i * 2 + 3 + 1] = (short) ((vertRefs[i * 2 + 1] + centerY) * scale);
						}
						break;
					}
					}
					// Type 8 with more than four values keeps the fifth raw value at index 7 in
					// place of its scaled coordinate.
					if (type == 8 && vertexCount > 4) {
						packed[7] = vertRefs[4];
					}
					polygons[md][ob] = packed;
				}
			}
			dis.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

	public final void run() {
		// Each pass of the outer loop runs the current appState. The inner loops of states 3 and 5
		// spin until another call changes appState.
		long lastTime = 0L;
		startTime = Log.now();
		while (appState != -1) {
			switch (appState) {
			case 1:
				// State 1 runs on the caller of start(): it shows the canvas, moves to state 2 and
				// starts the worker thread, which re-enters run and does the loading.
				if (display.getCurrent() != this) {
					display.setCurrent(this);
				}
				appState = 2;
				// The properties are read before the worker thread starts, so the loading code in
				// state 2 finds demo mode and the language list set.
				readAppProperties();
				// The worker is this same Runnable; appState is already 2 when it starts, so it
				// begins with loading.
				nThreadApp = new Thread(this);
				nThreadApp.start();
				return;
			case 2: {
				loadMode = 1;
				boolean selectLanguage = true;
				try {
					// The loading screen (-3) is painted before the record and resources are read.
					nGameState = -3;
					refresh();
					loadGame();
					addLoadProgress(7);
					// The language menu is needed only when no language was saved and more than
					// one is offered. readAppProperties sets one language, so this is false here.
					selectLanguage = languageIndex < 0 && languageCount > 1;
					addLoadProgress(7);
					try {
						if (languageIndex < 0) {
							languageIndex = 0;
						}
						String lang = langCodes[languageIndex];
						String splashName = "sp_en";
						// The splash image is chosen by a substring search for the upper-case
						// code. A code not in the list keeps sp_en.
						if ("BP;CZ;EL;PL;PT;RU;SN".indexOf(lang.toUpperCase()) != -1) {
							splashName = "sp__" + lang;
						}
						DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(splashName));
						GMIDlet.readImage(dis, -1);
						dis.close();
						// The title image must load before the road layout below, which reads
						// titleImage.getHeight().
						loadTitleImage();
					} catch (Exception e) {
					}
					addLoadProgress(7);
					TextMenu.gameCanvas = this;
					// TextMenu.gameCanvas is set before menus are built, and /fr fragments are
					// read before the image cache they feed.
					DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/fr"));
					GMIDlet.readFragments(dis);
					dis.close();
					addLoadProgress(7);
					// /l holds the palette and image counts, the images, then the car, block and
					// track tables read below in fixed order.
					DataInputStream gfx = new DataInputStream(getClass().getResourceAsStream("/l"));
					byte palCount = gfx.readByte();
					short imageCount = gfx.readByte();
					GMIDlet.initImageCache(imageCount, palCount);
					addLoadProgress(7);
					int i = 0;
					while (i < GMIDlet.imageCacheSize) {
						GMIDlet.readDiffImage(gfx, i++, -1, false);
					}
					// roadTopY places the top road tiles so they end at the bottom of the title
					// image.
					roadTileWidth = GMIDlet.getImageWidth(41);
					roadTopY = titleImage.getHeight() - roadTileWidth;
					// Twelve tracks, matching the names paint draws and the bounds of currentLevel
					// in codePlay.
					trackCount = 12;
					gfx.readByte();
					gfx.readByte();
					byte explosionType = -1;
					// Each table is a short length followed by that many bytes; the plain
					// readShort calls skip values that are not kept.
					carStats = new byte[gfx.readShort()];
					gfx.readFully(carStats);
					gfx.readShort();
					short blockCount = gfx.readShort();
					trackBlocks = new byte[blockCount][];
					for (int n = 0; n < blockCount; n++) {
						trackBlocks[n] = new byte[gfx.readShort()];
						gfx.readFully(trackBlocks[n]);
					}
					gfx.readShort();
					short eventCount = gfx.readShort();
					trackBlockSlopes = new byte[eventCount][];
					for (int n = 0; n < eventCount; n++) {
						trackBlockSlopes[n] = new byte[gfx.readShort()];
						gfx.readFully(trackBlockSlopes[n]);
					}
					trackFinishData = new byte[gfx.readShort()];
					gfx.readFully(trackFinishData);
					// After reading, the first 13 entries of the finish table are replaced with
					// the fixed values below, so the array must have at least 13 bytes.
					trackFinishData[0] = 0;
					trackFinishData[1] = 0;
					trackFinishData[2] = 2;
					trackFinishData[3] = 2;
					trackFinishData[4] = 1;
					trackFinishData[5] = 0;
					trackFinishData[6] = 2;
					trackFinishData[7] = 0;
					trackFinishData[8] = 2;
					trackFinishData[9] = 1;
					trackFinishData[10] = 1;
					trackFinishData[11] = 0;
					trackFinishData[12] = 0;
					trackStartData = new byte[gfx.readShort()];
					gfx.readFully(trackStartData);
					// The start table likewise gets fixed values in its first 13 entries.
					trackStartData[0] = 0;
					trackStartData[1] = 0;
					trackStartData[2] = 1;
					trackStartData[3] = 1;
					trackStartData[4] = 2;
					trackStartData[5] = 0;
					trackStartData[6] = 1;
					trackStartData[7] = 0;
					trackStartData[8] = 1;
					trackStartData[9] = 2;
					trackStartData[10] = 2;
					trackStartData[11] = 0;
					trackStartData[12] = 0;
					trackIds = new byte[gfx.readShort()];
					gfx.readFully(trackIds);
					CarData.speedFactors = new byte[gfx.readShort()];
					gfx.readFully(CarData.speedFactors);
					CarData.levels1 = new byte[gfx.readShort()];
					gfx.readFully(CarData.levels1);
					CarData.levels2 = new byte[gfx.readShort()];
					gfx.readFully(CarData.levels2);
					trackStartDirections = new byte[gfx.readShort()];
					gfx.readFully(trackStartDirections);
					trackExtraData = new byte[gfx.readShort()];
					gfx.readFully(trackExtraData);
					gfx.readShort();
					trackOptions = new byte[gfx.readShort()];
					gfx.readFully(trackOptions);
					// Two sprite prototype indexes and a list of tagged options follow; tag 0
					// names the prototype used for SpriteManager.ghostCar, and tag 1's byte is
					// skipped.
					byte carSpriteType = gfx.readByte();
					byte flagSpriteType = gfx.readByte();
					short optionCount = gfx.readShort();
					while (--optionCount >= 0) {
						switch (gfx.readByte()) {
						case 0:
							explosionType = gfx.readByte();
							break;
						case 1:
							gfx.readByte();
							break;
						default:
							break;
						}
					}
					addLoadProgress(7);
					gfx.close();
					DataInputStream spr = new DataInputStream(getClass().getResourceAsStream("/spr"));
					// Every sprite in /spr becomes a prototype indexed by its position. Progress
					// grows with each one, up to 14 units overall.
					short spriteCount = spr.readShort();
					Sprite.initPrototypes(spriteCount);
					for (int mType = 0; mType < spriteCount; mType++) {
						Sprite mObj = new Sprite();
						mObj.readData(spr);
						mObj.type = mType;
						Sprite.prototypes[mType] = mObj;
						addLoadProgress(14 * mType / spriteCount);
					}
					spr.close();
					// The HUD sprite, minigame slots and ghost car are copies of prototypes, so
					// the prototypes must be read before these lines.
					SpriteManager.hudSprite = new Sprite(Sprite.prototypes[flagSpriteType]);
					SpriteManager.hudSprite.loadImages(-1);
					for (int n = 0; n < SpriteManager.minigameSlots.length; n++) {
						SpriteManager.minigameSlots[n] = new Sprite(Sprite.prototypes[carSpriteType]);
					}
					SpriteManager.ghostCar = new Sprite(Sprite.prototypes[explosionType]);
					SpriteManager.ghostCar.loadImages(-1);
					SpriteManager.ghostCar.reset();
					SpriteManager.ghostCar.alive = false;
					SpriteManager.ghostCar.setSequence(0, false);
					// The race viewport is sized from the full canvas.
					SpriteManager.setViewport(getWidth(), getHeight());
					TextMenu.gameCanvas = this;
					loadVertices();
				} catch (IOException ioe) {
				}
				// Texts load after the graphics; the menus created next read labels and texts.
				loadText(true);
				mLoadingScreen = TextMenu.wrapText(labels[66], getWidth(), 2);
				addLoadProgress(7);
				getWidth();
				// Menu 26 is built first because it creates optionsItem, which the pause menu (9)
				// adds, and it sets m_MainMenu, which menu 9's back item targets.
				m_MainMenu = createMenu(26, null);
				m_PauseMenu = createMenu(9, null);
				m_SoundMenu = createMenu(7, null);
				// The exit menu's back item leads to the sound menu; handleKeyCode also swaps
				// between these two with the Back key.
				m_ExitMenu = createMenu(14, m_SoundMenu);
				nGameState = -2;
				startTime = Log.now();
				// startTime cancels out, leaving 12000 ms: 6000 for the logo and 6000 for the
				// splash.
				long timeTaken = startTime + SPLASH_SCREEN_DURATION + COPY_DURATION + 0L - startTime;
				if (textsLoaded) {
					timeTaken -= 0L;
				}
				if (timeTaken <= 0L && !textsLoaded && nGameState != 0) {
					timeTaken = 0L;
				}
				// The wait polls every 50 ms. After about 6 s the logo (-2) gives way to the
				// splash (-1), and after about 6 s more the splash gives way to the menus (2);
				// each step subtracts its elapsed time until timeTaken is no longer positive.
				while (timeTaken > 0L) {
					try {
						Log.idle();
						long timeElapsed = Log.now() - startTime;
						// Out of first logo screen
						if (nGameState == -2 && timeElapsed > SPLASH_SCREEN_DURATION) {
							// addLoadProgress may already have moved the state to -1. In that case
							// this branch is skipped and only the splash timer below applies.
							Log.out.println("******** Out of Logo Screen");
							nGameState = -1;
							startTime = Log.now();
							timeTaken -= timeElapsed;
							afterSplash = true;
							refresh();
						} else if (nGameState == 0 && !textsLoaded && timeElapsed > SPLASH_SCREEN_DURATION) {
							refresh();
							GMIDlet.imageCache[1] = null;
						} else {
							// Out of splash screen, go to the menu
							if (nGameState == -1 && timeElapsed > SPLASH_SCREEN_DURATION) {
								// Leaving the splash drops the splash image, clears any key
								// pressed during it and sets nGameState to 2 so paint draws menus.
								Log.out.println("******** Out of Splash Screen" + timeElapsed);
								GMIDlet.imageCache[1] = null;
								this.pendingKey = 0;
								addLoadProgress(7);
								afterSplash = false;
								nGameState = 2;
								timeTaken -= timeElapsed;
								refresh();
							}
							refresh();
						}
						// An interrupted sleep is ignored; the loop checks the time again.
						Thread.sleep(50L);
					} catch (InterruptedException e) {
					}
				}
				// The first screen is the language menu when one must be picked. Otherwise the
				// sound option is set and the main menu, or the demo welcome screen, is shown.
				if (selectLanguage) {
					m_LanguageMenu = createMenu(10, m_SoundMenu);
					setCurrentScreen(m_LanguageMenu);
				} else {
					GMIDlet.afterSoundSelect = true;
					if (GMIDlet.getOption(GMIDlet.OPT_SOUND) == 0) {
						GMIDlet.setOption(GMIDlet.OPT_SOUND, 2);
					} else {
						GMIDlet.setOption(GMIDlet.OPT_SOUND, GMIDlet.getOption(GMIDlet.OPT_SOUND));
					}
					// In demo mode the demo welcome screen comes first and leads to the main menu.
					setCurrentScreen(demoMode ? createMenu(46, null) : m_MainMenu);
				}
				// Splash and info images 1 to 3 are released before the menu loop starts.
				GMIDlet.imageCache[2] = null;
				GMIDlet.imageCache[3] = null;
				GMIDlet.imageCache[1] = null;
				appState = 3;
				GMIDlet.playSound(0);
				continue;
			}
			case 3:
				// Menu loop: the pending key is taken and cleared before codePlay, so a key
				// pressed during handling waits for the next pass. The screen is refreshed each
				// pass.
				while (appState == 3) {
					int mKeyCode = this.pendingKey;
					this.pendingKey = 0;
					if (mKeyCode != 0) {
						codePlay(mKeyCode);
					}
					refresh();
					Thread.yield();
				}
				continue;
			case 4:
				// State 4 loads the race on the worker thread; a pause during loading sets
				// soundOff, which keeps the race music off.
				nSpApp.loadRace();
				appState = 5;
				if (!soundOff) {
					GMIDlet.playSound(1);
				}
				// Keys pressed while loading are dropped, and the idle clock restarts for the race
				// loop.
				this.pendingKey = 0;
				idleLastMoveTime = Log.now();
				continue;
			case 5:
				// Race loop. Each pass runs one frame unless a pause was requested, soundOff is
				// set, or -7 is waiting while race input is off; those cases open the pause menu.
				while (appState == 5) {
					// When idle regeneration is on, the sound is suspended and restarted after
					// idleTimeout ms (400 by default) without a paint.
					if (Log.now() - idleLastMoveTime > idleTimeout && idleRegenerate) {
						idleLastMoveTime = Log.now();
						hideNotify();
						showNotify();
					}
					boolean paused;
					// consumePauseRequest is called first and clears the request, so one request
					// pauses only once.
					if (!(paused = consumePauseRequest()) && !soundOff
							&& (this.pendingKey != -7 || nSpApp.inputEnabled)) {
						// When the demo time is over, the loop repaints and leaves. appState stays
						// 5, so the outer loop comes straight back and keeps repainting the demo
						// screen.
						if (demoMode && m_DemoScreen != null && m_DemoScreen.bShowMessage) {
							repaint();
							break;
						}
						if (nSpApp != null) {
							// runFrame returning true ends the race: the race is disposed and the
							// worker returns to the menu loop.
							if (nSpApp.runFrame()) {
								if (nSpApp != null) {
									nSpApp.dispose();
								}
								nSpApp = null;
								appState = 3;
								break;
							}
							continue;
						}
						appState = 3;
						break;
					}
					// Pausing drops the waiting key, switches to the menu loop and shows the pause
					// menu. Music stops here only when the pause came from a key or soundOff.
					this.pendingKey = 0;
					appState = 3;
					nSpApp.pause();
					m_PauseMenu.layout();
					setCurrentScreen(m_PauseMenu);
					if (!paused) {
						GMIDlet.stopSound();
					}
					break;
				}
				continue;
			default:
				continue;
			}
		}
		// Reached when appState becomes -1; the MIDlet is ended from the worker thread.
		mGame.notifyDestroyed();
	}

	private boolean consumePauseRequest() {
		// The request is cleared when read. Outside the race state it also sets viewTimer, which
		// codePlay clears on a select key.
		if (pauseRequest > 0L) {
			pauseRequest = 0L;
			if (nGameState != 1) {
				viewTimer = true;
			}
			return true;
		}
		return false;
	}

	/**
	 * Builds the track map from the block list in the stream and computes its
	 * bounds.
	 */
	public static void loadTrack(int trackId, DataInputStream dis) {
		try {
			// The stream must be positioned at the track's record. It starts with the number of
			// blocks, then one block id per byte.
			SpriteManager.mapStartDirection = trackStartDirections[trackId];
			SpriteManager.lapLength = dis.readShort();
			SpriteManager.trackBlockIds = new byte[SpriteManager.lapLength];
			dis.readFully(SpriteManager.trackBlockIds, 0, SpriteManager.lapLength);
			// First pass: sum the block lengths so that both segment arrays can be allocated once.
			int total = 0;
			for (int i = 0; i < SpriteManager.trackBlockIds.length; i++) {
				byte block = SpriteManager.trackBlockIds[i];
				total += trackBlocks[block].length;
			}
			// lapLength is first the number of blocks and then becomes the total number of map
			// bytes; for example blocks of lengths 4, 3 and 4 give 11.
			SpriteManager.lapLength = total;
			SpriteManager.segmentCurves = new byte[total];
			SpriteManager.segmentSlopes = new byte[total];
			// Bounds are {minX, minY, maxX, maxY} of the positions passed to moveByDirection. They
			// start at 0, so they always include the start point.
			SpriteManager.trackBounds = new int[4];
			int[] delta = new int[2];
			int length = 0;
			// The heading starts at the track's start direction and is kept in 0 to 7 after each
			// turn; turning left from 0 gives -1, which & 7 turns into 7.
			int direction = SpriteManager.mapStartDirection;
			int offset = 0;
			for (int i = 0; i < SpriteManager.trackBlockIds.length; i++) {
				byte block = SpriteManager.trackBlockIds[i];
				int blockLength = trackBlocks[block].length;
				Log.copyArray(trackBlocks[block], 0, SpriteManager.segmentCurves, offset, blockLength);
				Log.copyArray(trackBlockSlopes[block], 0, SpriteManager.segmentSlopes, offset, blockLength);
				// Block ids set the step length in lineStep units: 1 and 5 give 4, 2 and 6 give 3,
				// 3 and 7 give 2, 0, 4 and 8 give 1. Ids 9 and 10 step once and turn by -1, ids 11
				// and 12 once and turn by +1. Any other id keeps the previous length.
				switch (block) {
				case 0:
				case 4:
				case 8:
					length = SpriteManager.lineStep;
					break;
				case 1:
					length = 4 * SpriteManager.lineStep;
					break;
				case 2:
					length = 3 * SpriteManager.lineStep;
					break;
				case 3:
					length = 2 * SpriteManager.lineStep;
					break;
				case 5:
					length = 4 * SpriteManager.lineStep;
					break;
				case 6:
					length = 3 * SpriteManager.lineStep;
					break;
				case 7:
					length = 2 * SpriteManager.lineStep;
					break;
				case 9:
				case 10:
					length = SpriteManager.lineStep;
					direction--;
					break;
				case 11:
				case 12:
					length = SpriteManager.lineStep;
					direction++;
					break;
				default:
					break;
				}
				// Each block moves delta along the heading; the bounds then grow to cover delta.
				SpriteManager.moveByDirection(direction &= 7, delta, length);
				if (delta[0] > 0) {
					if (delta[0] > SpriteManager.trackBounds[2]) {
						SpriteManager.trackBounds[2] = delta[0];
					}
				} else if (delta[0] < SpriteManager.trackBounds[0]) {
					SpriteManager.trackBounds[0] = delta[0];
				}
				if (delta[1] > 0) {
					if (delta[1] > SpriteManager.trackBounds[3]) {
						SpriteManager.trackBounds[3] = delta[1];
					}
				} else if (delta[1] < SpriteManager.trackBounds[1]) {
					SpriteManager.trackBounds[1] = delta[1];
				}
				// offset is where the next block's curve and slope bytes go in the segment arrays.
				offset += blockLength;
			}
		} catch (Exception e) {
		}
	}

	private static String formatTime(long lTime) {
		// Scores are shown as plain decimal numbers, such as "8000".
		return Long.toString(lTime);
	}

	private void handleKeyCode(int keyCode) {
		// While the demo-expiry screen is up, every key is handled here. Select keys open the buy
		// address when show is set, Exit or Back ends the MIDlet, and other keys do nothing.
		if (demoMode && m_DemoScreen != null && m_DemoScreen.bShowMessage && nGameState >= 0) {
			if (keyCode != -5 && keyCode != -6 && keyCode != 53) {
				if (keyCode == -7 || keyCode == backKeyCode) {
					mGame.destroyApp(true);
					mGame.notifyDestroyed();
				}
			} else if (show) {
				openUrl(additionalInfo);
				return;
			}
			return;
		}
		// After loading, Back acts as -7 everywhere except the sound and exit menus. There it
		// swaps between those two menus instead.
		if (nGameState != -2 && nGameState != -1 && nGameState != -3) {
			if (m_pCurMenu != m_SoundMenu && m_pCurMenu != m_ExitMenu) {
				if (keyCode == backKeyCode) {
					keyCode = -7;
				}
			} else if (keyCode == backKeyCode) {
				reverseCustomize = !reverseCustomize;
				if (reverseCustomize) {
					setCurrentScreen(m_ExitMenu);
				} else {
					setCurrentScreen(m_SoundMenu);
				}
			}
		} else if (keyCode == backKeyCode) {
			// During the logo, splash and loading states, Back ends the MIDlet.
			mGame.destroyApp(true);
			mGame.notifyDestroyed();
		}
		// Key 42 with the cheat unlocked sets racers[0] to the player's car and ends the race as a
		// win.
		if (keyCode == 42 && cheatUnlocked && nSpApp != null) {
			SpriteManager.racers[0].carId = 0;
			nSpApp.endRace(true);
		}
		// In a race, keys go straight to the race on the UI thread, except -7 while race input is
		// off. That key is left for the race loop, which pauses on it.
		if (nGameState == 1 && (keyCode != -7 || nSpApp.inputEnabled)) {
			checkCheatCode(keyCode);
			nSpApp.keyDown(keyCode);
			return;
		}
		// All other keys wait in pendingKey for the worker's loop; a key not yet read is replaced.
		this.pendingKey = keyCode;
	}

	/**
	 * Passes key release events to the track.
	 */
	private static void forwardKeyRelease(int keyCode) {
		// Releases matter only during a race; menus react to presses alone.
		if (nGameState == 1 && nSpApp != null) {
			nSpApp.keyUp(keyCode);
		}
	}

	/**
	 * Handles a key press outside of the race.
	 */
	private synchronized void codePlay(int keyCode) {
		// LcgRandom is seeded on the first menu key when no saved state provided a limit.
		if (LcgRandom.limit == 0) {
			LcgRandom.limit = (int) Log.now();
			LcgRandom.count = LcgRandom.nextBits(32);
		}
		if (viewTimer && nSpApp == null && (keyCode == -5 || keyCode == 53 || keyCode == -6)) {
			viewTimer = false;
		}
		checkCheatCode(keyCode);
		if (m_pCurMenu != null) {
			boolean needsRepaint = false;
			if (m_pCurMenu == m_TrackSelectMenu) {
				// On the track selection menu, left (-3, 52) and right (-4, 54) change the track;
				// key 53 acts as select (-5); other keys go to the menu.
				if (keyCode != -3 && keyCode != -4 && keyCode != 52 && keyCode != 54) {
					if (keyCode == 53) {
						m_pCurMenu.keyPressed(-5);
					} else {
						m_pCurMenu.keyPressed(keyCode);
					}
				} else {
					// The track index wraps: with 12 tracks, right from 11 gives 0 and left from 0
					// gives 11.
					if (keyCode != -3 && keyCode != 52) {
						if (++currentLevel >= trackCount) {
							currentLevel = 0;
						}
					} else if (--currentLevel < 0) {
						currentLevel = trackCount - 1;
					}
					try {
						// The preview track is rebuilt from /trx. lineStep is 1 on canvases
						// shorter than 131 pixels and 2 otherwise.
						DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/trx"));
						SpriteManager.skipRecords(dis, currentLevel);
						SpriteManager.lineStep = 2;
						if (canvasHeight < 131) {
							SpriteManager.lineStep--;
						}
						loadTrack(trackIds[currentLevel], dis);
						dis.close();
					} catch (Exception e) {
					}
					// TextMenu type 20 checks the track against prevUnlock and the other menus
					// against unlockedTrackIndex; a locked track hides the OK key and shows the
					// locked text.
					if (m_pCurMenu.screenId == 20) {
						if (currentLevel <= prevUnlock) {
							texts[37] = "";
							m_TrackSelectMenu.leftItem = trackSelectOkItem;
						} else {
							texts[37] = lockedText;
							m_TrackSelectMenu.leftItem = null;
						}
					} else if (currentLevel <= unlockedTrackIndex) {
						texts[37] = "";
						m_TrackSelectMenu.leftItem = trackSelectOkItem;
					} else {
						texts[37] = lockedText;
						m_TrackSelectMenu.leftItem = null;
					}
					m_TrackSelectMenu.layout();
					needsRepaint = true;
				}
			} else if (m_pCurMenu.screenId == 17) {
				// upgrade screen: left/right buys or refunds, up/down changes row
				if (keyCode != -4 && keyCode != 54 && keyCode != 53) {
					// Keys -4, 54 and 53 buy, -3 and 52 refund, -1 and 50 move up a row, -2 and 56
					// move down a row; other keys go to the menu.
					if (keyCode != -3 && keyCode != 52) {
						if (keyCode != -1 && keyCode != 50) {
							if (keyCode != -2 && keyCode != 56) {
								m_pCurMenu.keyPressed(keyCode);
							} else {
								// Changing row clamps the row to 0 to 1 and puts the column on the
								// last filled slot of the new row.
								upgradeRow++;
								if (upgradeRow >= upgradeSlots.length) {
									upgradeRow = upgradeSlots.length - 1;
								}
								for (int i = 0; i < upgradeSlots[upgradeRow].length; i++) {
									if (upgradeSlots[upgradeRow][i] > 0) {
										upgradeColumn = i;
									}
								}
							}
						} else {
							upgradeRow--;
							if (upgradeRow < 0) {
								upgradeRow = 0;
							}
							for (int i = 0; i < upgradeSlots[upgradeRow].length; i++) {
								if (upgradeSlots[upgradeRow][i] > 0) {
									upgradeColumn = i;
								}
							}
						}
					} else {
						// A refund cannot go below the level the row had when the screen opened.
						// With base 1 and column 3, one press moves to column 2, empties slot 3,
						// returns 3 points and takes 30 from counter 2.
						upgradeColumn--;
						if (upgradeColumn < SpriteManager.baseUpgradeLevels[upgradeRow]) {
							upgradeColumn = SpriteManager.baseUpgradeLevels[upgradeRow];
						} else {
							upgradeSlots[upgradeRow][upgradeColumn + 1] = 0;
							SpriteManager.bonusCounters[0] += 3;
							SpriteManager.bonusCounters[2] -= 30;
							SpriteManager.upgradeLevels[upgradeRow]--;
						}
					}
				} else if (SpriteManager.bonusCounters[0] >= 3) {
					// Each purchase costs 3 points from bonusCounters[0], adds 30 to
					// bonusCounters[2] and raises the row's level. At the last column the press is
					// clamped and nothing is charged.
					upgradeColumn++;
					if (upgradeColumn >= upgradeSlots[upgradeRow].length) {
						upgradeColumn = upgradeSlots[upgradeRow].length - 1;
					} else {
						upgradeSlots[upgradeRow][upgradeColumn] = 2;
						SpriteManager.bonusCounters[0] -= 3;
						SpriteManager.bonusCounters[2] += 30;
						SpriteManager.upgradeLevels[upgradeRow]++;
					}
				}
			} else {
				m_pCurMenu.keyPressed(keyCode);
			}
			if (needsRepaint) {
				repaint();
			}
		}
	}

	private final void checkCheatCode(int keyCode) {
		// Each matching key advances the index and a wrong key resets it to 0. The key that breaks
		// a sequence does not count as a new start.
		if (cheatCodeIndex < cheatCodeBank.length) {
			// Check if cheat entered so far is correct
			if (keyCode == cheatCodeBank[cheatCodeIndex]) {
				cheatCodeIndex++;
				// If end of cheat, unlock cheat
				if (cheatCodeIndex == cheatCodeBank.length) {
					cheatUnlocked = true;
					return;
				}
			} else {
				// Reset cheat index
				cheatCodeIndex = 0;
			}
		}
	}

	/**
	 * Reacts to the selection of a menu item.
	 * 
	 * @param item
	 *            the selected item
	 * @param menu
	 *            the menu the item belongs to
	 */
	public final void commandAction(MenuItem item, TextMenu menu) {
		// Items are compared by identity with the fields that createMenu last assigned, so a menu
		// built before an item field was replaced no longer matches it.
		if (item == null) {
			return;
		}
		// The more-games screen is built once and kept until loadText clears it, for example after
		// a language change.
		if (item == mi_MoreGames) {
			if (nMenuMoreGames == null) {
				nMenuMoreGames = createMenu(6, m_MainMenu);
			}
			setCurrentScreen(nMenuMoreGames);
			return;
		}
		// Confirming on the more-games screen asks first when exitOnBuy is set, because opening
		// the address may then end the game.
		if (nMenuMoreGames != null && menu == nMenuMoreGames && item == nMenuMoreGames.leftItem) {
			if (exitOnBuy) {
				exitMoreGamesScreen = createMenu(47, nMenuMoreGames);
				setCurrentScreen(exitMoreGamesScreen);
				return;
			}
			openUrl(moreGamesUrl);
			return;
		}
		// The upgrade screen is rebuilt on each visit; createMenu 17 copies the current levels as
		// the refund floor.
		if (item == upgradeItem) {
			setCurrentScreen(createMenu(17, null));
			return;
		}
		if (item == moreGamesExitYes) {
			openUrl(moreGamesUrl);
			return;
		}
		if (item == resultOkItem) {
			// Adds each finishing position's race points to the car in that position; racers
			// and placePoints are paired by index.
			for (int i = 0; i < SpriteManager.racers.length; i++) {
				SpriteManager.statValues[SpriteManager.racers[i].carId] += SpriteManager.placePoints[i];
			}
			setCurrentScreen(createMenu(35, null));
			return;
		}
		// Race-starting items skip this block and go to the career and track handling at the end
		// of the method.
		if (item != quickRaceItem && item != randomTrackItem && item != careerItem && item != easyItem
				&& item != mediumItem && item != hardItem && item != quickStartItem && item != shareContinueItem
				&& item != upgradeDoneItem) {
			// A confirmed track drops the track selection menu and opens car selection, which
			// returns to this menu.
			if (item == trackSelectOkItem) {
				m_TrackSelectMenu = null;
				m_CarSelectMenu = createMenu(18, menu);
				setCurrentScreen(m_CarSelectMenu);
				return;
			}
			if (item == restartItem) {
				setCurrentScreen(createMenu(48, m_PauseMenu));
				return;
			}
			// startRaceItem and restartYesItem go to the code after this block, which prepares the
			// race and then starts it through startGameItem.
			if (item != startRaceItem && item != restartYesItem) {
				// A new race object is created, the loading screen (22) shown and appState set to
				// 4. The worker then loads the race outside the menu loop.
				if (item == startGameItem) {
					nSpApp = new SpriteManager(this);
					setCurrentScreen(createMenu(22, null));
					appState = 4;
					return;
				}
				// resumeItem and resumeBackItem fall past this block to the resume code below.
				if (item != resumeItem && item != resumeBackItem) {
					if (item == aboutItem) {
						setCurrentScreen(createMenu(5, menu));
						return;
					}
					if (item == helpItem) {
						setCurrentScreen(createMenu(36, menu));
						return;
					}
					// In the sound menu, any item other than yes or no opens help screen 36 plus
					// the selected index.
					if (menu.screenId == 7 && item != soundYesItem && item != soundNoItem) {
						setCurrentScreen(createMenu(36 + menu.selectedIndex, menu));
						return;
					}
					if (item == infoItem) {
						setCurrentScreen(createMenu(13, m_MainMenu));
						return;
					}
					// The info key appears only when the best score beats the default best and
					// LcgRandom.text is set.
					if (item == highScoresItem) {
						TextMenu scores;
						(scores = createHighScoreMenu(-1)).rightItem = new MenuItem(3, 5, m_MainMenu);
						if (mHiscores[0] > defaultHiscores[0] && LcgRandom.text != null) {
							scores.leftItem = infoItem;
						}
						setCurrentScreen(scores);
						return;
					}
					if (item == exitItem) {
						setCurrentScreen(createMenu(14, m_MainMenu));
						return;
					}
					// In demo mode, unless reverseCustomize is set, Exit ends the demo and shows
					// the expiry screen instead of quitting.
					if (item == exitYesItem) {
						if (demoMode && !reverseCustomize) {
							m_DemoScreen.finished = true;
							GMIDlet.stopSound();
							m_DemoScreen.bShowMessage = true;
							return;
						}
						mGame.exit();
						return;
					}
					// Quitting discards the race before returning to the main menu and its music.
					if (item == quitToMenuItem) {
						if (nSpApp != null) {
							nSpApp.dispose();
							nSpApp = null;
						}
						setCurrentScreen(m_MainMenu);
						GMIDlet.playSound(0);
						return;
					}
					if (item == optionsItem) {
						setCurrentScreen(createMenu(3, menu));
						return;
					}
					if (item == resetItem) {
						setCurrentScreen(createMenu(16, menu));
						return;
					}
					// The reset switches the sound option to 0, clears progress in memory only,
					// and rebuilds the options menu through optionsItem.
					if (item == resetConfirmItem) {
						GMIDlet.setOption(GMIDlet.OPT_SOUND, 0);
						resetProgress();
						commandAction(optionsItem, m_MainMenu);
						return;
					}
					// The sound question sets afterSoundSelect. Yes turns a sound option of 0 into
					// 2 and keeps any other value; both answers then lead to the demo welcome or
					// the main menu.
					if (item == soundYesItem) {
						GMIDlet.afterSoundSelect = true;
						if (GMIDlet.getOption(GMIDlet.OPT_SOUND) == 0) {
							GMIDlet.setOption(GMIDlet.OPT_SOUND, 2);
						} else {
							GMIDlet.setOption(GMIDlet.OPT_SOUND, GMIDlet.getOption(GMIDlet.OPT_SOUND));
						}
						if (demoMode) {
							setCurrentScreen(createMenu(46, null));
							return;
						}
						setCurrentScreen(m_MainMenu);
						return;
					}
					if (item == demoNextScreen) {
						setCurrentScreen(m_MainMenu);
						return;
					}
					// Buy on the demo welcome screen opens the exit confirmation, whose back key
					// returns to a new welcome screen.
					if (item == demoBuy) {
						setCurrentScreen(createMenu(14, createMenu(46, null)));
						return;
					}
					if (item == soundNoItem) {
						GMIDlet.afterSoundSelect = true;
						GMIDlet.setOption(GMIDlet.OPT_SOUND, 0);
						if (demoMode) {
							setCurrentScreen(createMenu(46, null));
							return;
						}
						setCurrentScreen(m_MainMenu);
						return;
					}
					if (item == soundItem) {
						GMIDlet.setOption(GMIDlet.OPT_SOUND, soundItem.optionIndex);
						return;
					}
					if (item == unitsItem) {
						GMIDlet.setOption(GMIDlet.OPT_SPEEDOMETER, unitsItem.optionIndex);
						return;
					}
					// Changing the language in the options reloads texts at once; options are
					// saved when the options menu is left.
					if (languageCount > 1 && item == languageItem) {
						languageIndex = (byte) languageItem.optionIndex;
						loadText(true);
						m_pCurMenu.updateSoftKeys();
						return;
					}
					// Leaving the options saves the record so the sound, units and language
					// choices persist.
					if (item == optionsBackItem) {
						optionsBackItem = null;
						if (languageItem != null) {
							languageItem.font = 0;
						}
						saveGame();
						return;
					}
					// Language menu: the item's tag is the language index. Texts are reloaded and
					// saved, the sound question is refilled in the new language, and the sound
					// menu follows.
					if (menu.screenId == 10) {
						if (langCodes.length > 1) {
							languageIndex = item.tag;
							loadText(true);
							saveGame();
							m_MainMenu.layout();
							if (m_SoundMenu != null) {
								m_SoundMenu.items.removeAllElements();
								m_SoundMenu.addText(2, texts[53]);
							}
							setCurrentScreen(m_SoundMenu);
							m_LanguageMenu = null;
							return;
						}
					} else {
						if (item == playItem) {
							m_PlayMenu = createMenu(0, m_MainMenu);
							setCurrentScreen(m_PlayMenu);
							return;
						}
						if (item == difficultyItem) {
							m_PlayMenu = createMenu(24, m_MainMenu);
							setCurrentScreen(m_PlayMenu);
							return;
						}
						if (item == dryTrackItem) {
							Log.out.println("i m here in track dry");
							return;
						}
						if (item == wetTrackItem) {
							Log.out.println("i m here in track wet");
							return;
						}
						if (item == customizeItem) {
							m_PlayMenu = createMenu(23, m_MainMenu);
							setCurrentScreen(m_PlayMenu);
							return;
						}
						if (item == backToMainItem) {
							m_PlayMenu = createMenu(26, m_MainMenu);
							setCurrentScreen(m_PlayMenu);
							return;
						}
						if (item == trackSelectItem) {
							m_PlayMenu = createMenu(25, m_MainMenu);
							setCurrentScreen(m_PlayMenu);
							return;
						}
						// Confirming a new career clears the career state, saves it, and starts
						// the career again through careerItem.
						if (item == resetYesItem) {
							resetYesItem = null;
							savedInstance = null;
							tmpDiff = 0;
							saveTrackIndex = -1;
							currentLevel = 0;
							SpriteManager.statValues = new int[6];
							SpriteManager.bonusCounters = new int[3];
							SpriteManager.bonusCounters[1] = 3;
							SpriteManager.upgradeLevels = new byte[2];
							SpriteManager.baseUpgradeLevels = new byte[2];
							saveGame();
							commandAction(careerItem, m_MainMenu);
							return;
						}
						// Finishing a won career race releases image 30, saves progress and shows
						// screen 40.
						if (item == finishItem) {
							GMIDlet.imageCache[30] = null;
							saveProgress();
							setCurrentScreen(createMenu(40, null));
						}
					}
					return;
				}
				// resume the race
				soundOff = false;
				// Resuming shows the race (a null screen), sets appState 5 and restarts the race
				// music.
				setCurrentScreen(null);
				appState = 5;
				GMIDlet.playSound(1);
				return;
			}
			// Starting or restarting drops the car selection menu and the chosen car's prototype
			// images before the race is built.
			m_CarSelectMenu = null;
			GMIDlet.stopSound();
			Sprite.prototypes[carType].unloadImages();
			// A career restart restores the last snapshot. Without one, readState is called with
			// null.
			if (careerMode && item == restartYesItem) {
				DataInputStream dis = null;
				if (savedInstance != null) {
					dis = new DataInputStream(new ByteArrayInputStream(savedInstance));
				}
				try {
					SpriteManager.readState(dis);
				} catch (Exception e) {
				} finally {
					try {
						if (dis != null) {
							dis.close();
						}
					} catch (IOException e) {
					}
				}
			}
			// bonusCounters[1] is set to 3 before every race start.
			SpriteManager.bonusCounters[1] = 3;
			commandAction(startGameItem, menu);
			return;
		}
		// Leaving the upgrade screen releases the player's car images and records career progress.
		if (item == upgradeDoneItem) {
			Sprite car;
			if (SpriteManager.playerCarType != -1 && (car = Sprite.prototypes[SpriteManager.playerCarType]) != null) {
				car.unloadImages();
			}
			saveProgress();
		}
		// Career mode is on for any career, difficulty, quick-start or track-type item and for
		// continuing after a result; it is off for quick and random races.
		careerMode = item == careerItem || item == easyItem || item == mediumItem || item == hardItem
				|| item == quickStartItem || item == dryTrackItem || item == wetTrackItem || item == shareContinueItem
				|| item == upgradeDoneItem;
		// Any race left over is disposed before a new one is prepared.
		if (nSpApp != null) {
			nSpApp.dispose();
			nSpApp = null;
		}
		// shareContinueItem and upgradeDoneItem keep the current level and car; every other item
		// here resets them, restoring the career snapshot when there is one.
		if (item != shareContinueItem && item != upgradeDoneItem) {
			if (item == easyItem) {
				easyMode = true;
				mediumMode = false;
				hardMode = false;
			} else if (item == mediumItem) {
				mediumMode = true;
				easyMode = false;
				hardMode = false;
				difficultyLevel = 1;
				expertMode = false;
			} else if (item == hardItem) {
				hardMode = true;
				easyMode = false;
				mediumMode = false;
				expertMode = false;
				difficultyLevel = 2;
			}
			// currentLevel is set to 10 and carType to 0 before the optional snapshot restore.
			currentLevel = 10;
			carType = 0;
			SpriteManager.bonusCounters = new int[3];
			if (careerMode && savedInstance != null) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(savedInstance));
				try {
					SpriteManager.readState(dis);
				} catch (Exception e) {
				} finally {
					try {
						dis.close();
					} catch (IOException e) {
					}
				}
			}
			SpriteManager.bonusCounters[1] = 3;
		}
		// A career with no tracks left opens the new-career confirmation (menu 29).
		if (careerMode && currentLevel >= trackCount) {
			setCurrentScreen(createMenu(29, m_MainMenu));
			return;
		}
		if (item == randomTrackItem) {
			carType = 0;
			// Picks a random unlocked track: with unlockedTrackIndex 6 the result is 0 to 5; with
			// no unlocked tracks it is 0.
			currentLevel = unlockedTrackIndex > 0 ? Math.abs(m_Random.nextInt() % unlockedTrackIndex) : 0;
			SpriteManager.bonusCounters = new int[3];
			SpriteManager.bonusCounters[1] = 3;
			commandAction(startRaceItem, m_pCurMenu);
			return;
		}
		// A quick race starts at once and then shows the loading screen again with the caller as
		// the previous menu.
		if (item == quickRaceItem) {
			commandAction(startGameItem, menu);
			setCurrentScreen(createMenu(22, menu));
			return;
		}
		// Otherwise the track screen (menu 19) for currentLevel is shown, with a start key.
		setCurrentScreen(createMenu(19, menu));
	}

	/**
	 * Change the screen with displays the menu; null starts the race.
	 * 
	 * @param s
	 *            the TextMenu screen to display
	 */
	public final void setCurrentScreen(TextMenu s) {
		// A menu becomes current, its soft keys are updated, and leaving the splash or the race
		// moves paint to the menu state (2).
		if (s != null) {
			this.m_pCurMenu = s;
			if (nGameState == -1 && (s == m_MainMenu || s == m_LanguageMenu)) {
				nGameState = 2;
			}
			if (nGameState == 1) {
				nGameState = 2;
			}
			this.m_pCurMenu.updateSoftKeys();
			if (s != m_PendingMenu) {
				m_PendingMenu = null;
			} else if (s != m_PendingMenu2) {
				m_PendingMenu2 = null;
			}
			// Returning to the main menu releases images 27 and 28 and the track selection menu,
			// and restarts the car screen tick.
			if (s == m_MainMenu) {
				GMIDlet.imageCache[27] = null;
				GMIDlet.imageCache[28] = null;
				m_TrackSelectMenu = null;
				carMenuTick = 0;
				return;
			}
		} else {
			// A null screen means resume: the menu loses its selection, paint draws the race (1)
			// and the race resumes. m_pCurMenu and nSpApp must not be null here.
			m_pCurMenu.selectedItem = null;
			nGameState = 1;
			nSpApp.resume();
		}
	}

	/**
	 * Resets the game progress to default settings.
	 */
	private final void resetProgress() {
		// Clears the career snapshot, counters, unlocks and upgrades to their starting values.
		// Scores and options are left as they are.
		savedInstance = null;
		SpriteManager.statValues = new int[6];
		SpriteManager.bonusCounters = new int[3];
		SpriteManager.bonusCounters[1] = 3;
		prevUnlock = 0;
		unlockedTrackIndex = 0;
		bGiftIndex = 2;
		tmpDiff = 0;
		saveTrackIndex = -1;
		currentLevel = 0;
		SpriteManager.pitHelpCount = 0;
		SpriteManager.upgradeLevels = new byte[2];
		SpriteManager.baseUpgradeLevels = new byte[2];
	}

	/**
	 * Loads the and initialises the default records.
	 */
	private final void loadDefaultRecords() {
		// Fresh arrays are filled with copies of the five default names and scores.
		mHiscores = new int[5];
		mHiNames = new String[5];
		Log.copyArray(defaultHiNames, 0, mHiNames, 0, 5);
		Log.copyArray(defaultHiscores, 0, mHiscores, 0, 5);
	}

	/**
	 * Insert the player's high score into the array of high scores.
	 * 
	 * @param newScore
	 *            the score the player scored
	 */
	private void insertHighScore(int newScore) {
		// A score counts only if positive and above the fifth entry, or when the fifth entry is 0.
		if (newScore > 0 && (newScore > mHiscores[4] || mHiscores[4] == 0)) {
			String newName = "";
			// The new score moves down the table by swapping. With 8000, 5000, 3000, 2000, 1000
			// and a new 4000, the table becomes 8000, 5000, 4000, 3000, 2000. The new entry gets
			// an empty name, and the 1000 drops off.
			for (int cnt = 0; cnt < 5; cnt++) {
				if (newScore > mHiscores[cnt]) {
					// swap new score with recorded one
					int prevScore = mHiscores[cnt];
					mHiscores[cnt] = newScore;
					newScore = prevScore;
					String prevName = mHiNames[cnt];
					mHiNames[cnt] = newName;
					newName = prevName;
				}
			}
		}
	}

	private TextMenu createHighScoreMenu(int selectedRow) {
		TextMenu highScoreMenu;
		(highScoreMenu = new TextMenu(canvasWidth - 23, canvasHeight, -1, -1)).screenId = 2;
		// Flags 522 include neither 0x10 nor 0x100, so paint draws this menu without the lock or
		// track extras.
		highScoreMenu.flags = 522;
		// if no high score recoded..
		if (mHiscores[0] == 0) {
			// With no scores, a single centred label replaces the table.
			highScoreMenu.textX = highScoreMenu.width >> 1;
			highScoreMenu.textAnchor = 17;
			highScoreMenu.addLabelItem(1, 33, null);
		} else {
			highScoreMenu.textX = 7;
			highScoreMenu.textAnchor = 20;
			// Rows stop at the first zero score. selectedRow picks the highlighted row, and -1
			// highlights none.
			for (int cnt = 0; cnt < 5 && mHiscores[cnt] != 0; cnt++) {
				MenuItem scoreItem = new MenuItem(7, (cnt + 1) + ": ", "" + formatTime(mHiscores[cnt]), 110);
				if (selectedRow == cnt) {
					scoreItem.highlighted = 1;
				} else {
					scoreItem.highlighted = 0;
				}
				highScoreMenu.addItem(scoreItem);
			}
		}
		// The visible height leaves room for the header area, the bottom road and 15 pixels, the
		// same as createMenu gives other menus.
		highScoreMenu.fixedHeight = highScoreMenu.height - highScoreMenu.contentTop - 15 - GMIDlet.getImageHeight(41);
		highScoreMenu.layout();
		highScoreMenu.handler = this;
		return highScoreMenu;
	}

	public static final DataInputStream openLevelStream(int level) throws IOException {
		// Only in loadMode 1 and for a level of 0 or more. The stream is positioned at that
		// level's record, and the caller must close it.
		if (loadMode == 1 && level >= 0) {
			DataInputStream dis;
			SpriteManager.skipRecords(dis = new DataInputStream(mGame.getClass().getResourceAsStream("/lv")), level);
			return dis;
		}
		return null;
	}

	/**
	 * Chooses the font file for the language.
	 * 
	 * @return true if the current font can be kept
	 */
	private static boolean selectFont(String lang) {
		// Russian and Greek use their own font files. Any other language keeps a current suffix of
		// up to three characters, or sets "" and reloads.
		if (lang.equals("ru")) {
			fontSuffix = "__ru";
			return false;
		}
		if (lang.equals("el")) {
			fontSuffix = "__el";
			return false;
		}
		// After "__ru" (four characters), switching to English sets "" and reloads /font. A later
		// English call keeps it.
		if (fontSuffix != null && fontSuffix.length() <= 3) {
			return true;
		}
		fontSuffix = "";
		return false;
	}

	private final void readAppProperties() {
		// getAppProperty returns null for a missing property, so toLowerCase throws and the catch
		// turns the feature off.
		try {
			showMoreGames = mGame.getAppProperty("EnableMoreGames").toLowerCase().equals("on");
			if (showMoreGames) {
				moreGamesUrl = mGame.getAppProperty("More-Games");
				moreGamesName = mGame.getAppProperty("More-Games-Name");
			}
		} catch (Exception e) {
			showMoreGames = false;
		}
		// Demo mode needs the text, time and address properties. A missing or unparsable DemoTime
		// turns demo mode off.
		try {
			demoMode = mGame.getAppProperty("DemoMode").toLowerCase().equals("on");
			if (demoMode) {
				nTextHelpScr = mGame.getAppProperty("DemoText");
				demoTime = Integer.parseInt(mGame.getAppProperty("DemoTime"));
				additionalInfo = mGame.getAppProperty("DemoUrl");
				m_DemoScreen = new ConfigTimer(this, true);
			}
		} catch (Exception e) {
			demoMode = false;
		}
		// One language is configured, so the language menu and the language option are never
		// shown.
		languageCount = 1;
		langCodes = new String[] { "en" };
	}

	private final synchronized void loadText(boolean reloadFont) {
		// A negative index (no saved language) is treated as the first language.
		if (languageIndex < 0) {
			languageIndex = 0;
		}
		String lang = langCodes[languageIndex];
		// The font is reloaded only when asked and selectFont reports that the current one cannot
		// be kept.
		if (reloadFont && !selectFont(lang)) {
			try {
				TextRenderer.loadFont(new DataInputStream(getClass().getResourceAsStream("/font" + fontSuffix)));
			} catch (Exception e) {
			}
		}
		try {
			loadTitleImage();
			// The text file holds two string tables read in turn: texts, then labels.
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/text__" + lang + ".txt"));
			texts = null;
			texts = GMIDlet.readStrings(dis);
			labels = null;
			labels = GMIDlet.readStrings(dis);
			// Labels 14 to 19, 52, 53 and texts[37] are replaced with fixed English strings
			// whatever the language; carNames is rebuilt from the same values.
			labels[14] = null;
			labels[15] = null;
			labels[16] = null;
			labels[17] = null;
			labels[18] = null;
			labels[19] = null;
			labels[52] = null;
			labels[53] = null;
			texts[37] = null;
			labels[16] = null;
			Log.out.println("********* Changing Cars Name **********");
			carNames = new String[6];
			labels[14] = "Red Roadster";
			carNames[0] = "Red Roadster";
			labels[15] = "Ranger";
			carNames[1] = "Ranger";
			labels[16] = "Green Venom";
			carNames[2] = "Green Venom";
			labels[17] = "Dirt Yellow";
			carNames[3] = "Dirt Yellow";
			labels[18] = "Twilight";
			carNames[4] = "Twilight";
			labels[19] = "Blu Lightining";
			carNames[5] = "Blu Lightining";
			labels[52] = "Controls";
			labels[53] = "High Score";
			Log.out.println("*********  Cars Name Changed**********");
			texts[37] = "Locked";
			lockedText = "Locked";
			dis.close();
			// textsLoaded is set after a successful load; the more-games screen is dropped so it
			// is rebuilt with the new texts.
			textsLoaded = true;
			nMenuMoreGames = null;
			return;
		} catch (Exception e) {
			// fall back to the first language
			if (languageIndex != 0) {
				// Falls back to the first language once; if that load also fails, the recursion
				// stops because the index is already 0.
				languageIndex = 0;
				loadText(reloadFont);
			}
			return;
		}
	}

	private final void loadTitleImage() {
		try {
			String name = "title_en";
			// The title image is chosen by a substring search for the upper-case language code;
			// other codes keep title_en.
			if ("BP;CZ;EL;PL;PT;RU".indexOf(langCodes[languageIndex].toUpperCase()) != -1) {
				name = "title__" + langCodes[languageIndex];
			}
			DataInputStream dis;
			titleImage = GMIDlet.readImage(dis = new DataInputStream(getClass().getResourceAsStream(name)), -1);
			dis.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

	private void initUpgradeScreen() {
		Sprite car;
		(car = Sprite.prototypes[carType]).frameIndex = 0;
		// The selected car's prototype is reset to its first frame and sequence, alive, for the
		// upgrade screen.
		car.reset();
		car.alive = true;
		car.setSequence(0, false);
		upgradeRow = 0;
		// The cursor starts on row 0 at its current level. The current levels become the floor
		// below which codePlay will not refund.
		upgradeColumn = SpriteManager.upgradeLevels[0];
		Log.copyArray(SpriteManager.upgradeLevels, 0, SpriteManager.baseUpgradeLevels, 0,
				SpriteManager.upgradeLevels.length);
		// Slots up to and including the level are filled. Level 2 gives slots 0, 1 and 2 set to 1
		// and slots 3 to 5 set to 0.
		for (int row = 0; row < upgradeSlots.length; row++) {
			for (int col = 0; col < upgradeSlots[row].length; col++) {
				if (col <= SpriteManager.upgradeLevels[row]) {
					upgradeSlots[row][col] = 1;
				} else {
					upgradeSlots[row][col] = 0;
				}
			}
		}
	}

	/**
	 * Creates a menu.
	 * 
	 * @param menuId
	 *            the id of the menu to display
	 * @param menuBefore
	 *            the previous menu that was displayed
	 * @return the new menu that was created
	 */
	public final TextMenu createMenu(int menuId, TextMenu menuBefore) {
		TextMenu menu;
		(menu = new TextMenu(getWidth() - 23, getHeight(), -1, -1)).screenId = menuId;
		// Each case sets its own flags and items. Every menu then gets the common height, handler
		// and layout at the end.
		menu.flags = 0;
		switch (menuId) {
		case 0:
			// The play menu creates the quick, career and random items but shows only career.
			quickRaceItem = new MenuItem(0, 38);
			careerItem = new MenuItem(0, 16);
			randomTrackItem = new MenuItem(0, 55);
			menu.addItem(careerItem);
			break;
		case 3: {
			Log.out.println("m here FORM_OPTIONS_MENU:");
			// Flags 17 include 0x10, so paint draws the options menu while holding paintLock.
			menu.flags = 17;
			int[] soundOptions = { 25, 24 };
			soundItem = new MenuItem(0, soundOptions, null);
			unitsItem = new MenuItem(0, new int[] { 77, 76 }, null);
			unitsItem.labelId = 75;
			unitsItem.font = 4;
			resetItem = new MenuItem(0, 27);
			// The language option appears only with several languages and outside a race. Its
			// presence changes the sound item's font.
			if (languageCount > 1 && nSpApp == null) {
				int[] langNames = new int[languageCount];
				for (int i = 0; i < languageCount; i++) {
					langNames[i] = 18;
				}
				languageItem = new MenuItem(0, langNames, null);
				languageItem.labelId = 17;
				languageItem.optionIndex = languageIndex;
				menu.addItem(languageItem);
				soundItem.font = 4;
			}
			soundItem.optionIndex = GMIDlet.getOption(GMIDlet.OPT_SOUND);
			menu.addItem(soundItem);
			menu.addItem(helpItem);
			unitsItem.optionIndex = GMIDlet.getOption(GMIDlet.OPT_SPEEDOMETER);
			// optionsBackItem is recreated each time; selecting it saves the options and is then
			// set to null.
			optionsBackItem = new MenuItem(3, 5, menuBefore);
			menu.rightItem = optionsBackItem;
			break;
		}
		case 4:
			// The controls menu lists labels 52 and 53 as plain entries.
			for (int i = 0; i < 2; i++) {
				menu.addItem(new MenuItem(0, -1, labels[52 + i]));
			}
			menu.rightItem = new MenuItem(3, 5, menuBefore);
			break;
		case 5: {
			// Static about text drawn left-aligned at x = 11.
			menu.flags = 11;
			menu.textAnchor = 20;
			menu.textX = 11;
			menu.rightItem = new MenuItem(3, 5, menuBefore);
			menu.addText(2, "About:");
			menu.addText(2, " ");
			menu.addText(2, "Racing Rustle Published by Acme Games");
			menu.addText(2, "Visit:");
			menu.addText(2, "www.publisher.example ");
			menu.addText(2, "CopyRight ACME GAMES (2011). ALL RIGHTS RESERVED Developed by Northwind Studio.");
			menu.addText(2, "Visit:");
			menu.addText(2, "www.developer.example");
			break;
		}
		case 6: {
			menu.flags = 10;
			// Without confirmation, the link text and a back key are shown. With confirmation, yes
			// is the menu's left item, which commandAction handles.
			if (!confirmMoreGames) {
				menu.addText(2, "|Visit: " + moreGamesUrl + "|for more Acme Games products");
				menu.rightItem = new MenuItem(3, 5, menuBefore);
				break;
			}
			menu.addText(2, texts[52]);
			menu.leftItem = new MenuItem(0, 0, m_MainMenu);
			menu.rightItem = new MenuItem(3, 1, menuBefore);
			break;
		}
		case 7: {
			// The sound question; both answers are handled in commandAction.
			menu.flags = 2;
			menu.addText(2, texts[53]);
			soundYesItem = new MenuItem(0, 0);
			soundNoItem = new MenuItem(0, 1);
			menu.leftItem = soundYesItem;
			menu.rightItem = soundNoItem;
			// The win cup image is loaded once and kept for the result screen.
			if (winCupImage == null) {
				try {
					winCupImage = Image.createImage("/win_cup.png");
				} catch (Exception e) {
					Log.out.println("EXCEPTION :: in loading you win.png image file" + e);
				}
			}
			break;
		}
		case 8:
			// Menu 8 is another main menu layout that also offers more games when enabled.
			playItem = new MenuItem(0, 29);
			helpItem = new MenuItem(0, 65);
			aboutItem = new MenuItem(0, 14);
			exitItem = new MenuItem(0, 3);
			highScoresItem = new MenuItem(0, 28);
			trackSelectOkItem = new MenuItem(0, 4);
			startGameItem = new MenuItem(0, 4);
			infoItem = new MenuItem(0, 9);
			menu.addItem(playItem);
			optionsItem = new MenuItem(0, 66);
			menu.addItem(optionsItem);
			if (showMoreGames) {
				mi_MoreGames = new MenuItem(0, -1);
				mi_MoreGames.text = moreGamesName;
				menu.addItem(mi_MoreGames);
			}
			menu.addItem(exitItem);
			menu.rightItem = exitItem;
			break;
		case 9:
			// The pause menu creates the race-flow items that later result and car screens reuse;
			// it relies on optionsItem from menu 26.
			resumeItem = new MenuItem(0, 20);
			restartItem = new MenuItem(0, 11);
			quitToMenuItem = new MenuItem(0, 12);
			shareContinueItem = new MenuItem(0, 4);
			upgradeDoneItem = new MenuItem(0, 4);
			loseBackItem = new MenuItem(0, 1);
			startRaceItem = new MenuItem(0, 4);
			// backToMainItem targets m_MainMenu as it is when the pause menu is built.
			backToMainItem = new MenuItem(3, 6, m_MainMenu);
			resumeBackItem = new MenuItem(0, 5);
			menu.addItem(resumeItem);
			menu.addItem(restartItem);
			menu.addItem(optionsItem);
			menu.addItem(quitToMenuItem);
			menu.rightItem = resumeBackItem;
			break;
		case 10:
			// The language menu resets the index to 0. Each language's entry is an image read from
			// /lp__<code>, a short length followed by the image bytes.
			languageIndex = 0;
			for (int i = 0; i < langCodes.length; i++) {
				try {
					DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/lp__" + langCodes[i]));
					short size = dis.readShort();
					byte[] data = new byte[size];
					dis.readFully(data);
					dis.close();
					// The tag keeps the language index, which commandAction uses when an entry is
					// chosen. A language whose image fails is skipped.
					menu.addText(0, Image.createImage(data, 0, data.length)).tag = (byte) i;
				} catch (Exception e) {
				}
			}
			languageOkItem = new MenuItem(0, 2);
			menu.leftItem = languageOkItem;
			break;
		case 13: {
			menu.flags = 10;
			menu.addLabelItem(2, 30, null);
			// The info confirmation, reset confirmation and exit confirmation reuse their yes
			// items once created, so commandAction's identity checks keep matching.
			if (infoYesItem == null) {
				infoYesItem = new MenuItem(0, 0);
			}
			menu.leftItem = infoYesItem;
			menu.rightItem = new MenuItem(3, 1, menuBefore);
			break;
		}
		case 14: {
			menu.flags = 10;
			// The exit confirmation: yes is exitYesItem, and the back item returns to the menu
			// given as menuBefore.
			menu.addText(2, texts[56]);
			if (exitYesItem == null) {
				exitYesItem = new MenuItem(0, 0);
			}
			menu.leftItem = exitYesItem;
			menu.rightItem = new MenuItem(3, 1, menuBefore);
			break;
		}
		case 15: {
			menu.flags = 10;
			menu.addText(2, texts[50]);
			if (resetScoresItem == null) {
				resetScoresItem = new MenuItem(0, 0, m_MainMenu);
			}
			menu.leftItem = resetScoresItem;
			menu.rightItem = new MenuItem(3, 1, menuBefore);
			break;
		}
		case 16: {
			menu.flags = 10;
			menu.addText(2, " ");
			menu.addText(2, texts[67]);
			// Confirming the reset is handled in commandAction, which clears progress and returns
			// to the options.
			resetConfirmItem = new MenuItem(0, 0);
			menu.leftItem = resetConfirmItem;
			menu.rightItem = new MenuItem(3, 1, menuBefore);
			break;
		}
		case 17:
			menu.flags = 10;
			menu.textAnchor = 20;
			menu.textX = 11;
			// The upgrade screen's slots and cursor are prepared; its only key is upgradeDoneItem,
			// which ends the visit.
			initUpgradeScreen();
			menu.leftItem = upgradeDoneItem;
			menu.rightItem = null;
			break;
		case 18:
			// The car selection screen offers startRaceItem and a back key to menuBefore.
			if (menuId == 18) {
				menu.leftItem = startRaceItem;
				menu.rightItem = new MenuItem(3, 5, menuBefore);
				break;
			}
			menu.addWrappedText(labels[23 + SpriteManager.playerCarType - 1], 2, menu.width, 0);
			trackInfoItem = new MenuItem(0, 4);
			menu.leftItem = trackInfoItem;
			break;
		case 19:
		case 20:
			// Flags 282 include 0x100, so paint draws the track name, lock and arrows. The track
			// is rebuilt for the preview the same way codePlay rebuilds it.
			menu.flags = 282;
			try {
				DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/trx"));
				SpriteManager.skipRecords(dis, currentLevel);
				SpriteManager.lineStep = 2;
				if (canvasHeight < 131) {
					SpriteManager.lineStep--;
				}
				loadTrack(trackIds[currentLevel], dis);
				dis.close();
			} catch (Exception e) {
			}
			// Back returns to the play menu when coming from it, otherwise to the main menu.
			if (menuBefore == m_PlayMenu) {
				menu.rightItem = new MenuItem(3, 5, menuBefore);
			} else {
				menu.rightItem = new MenuItem(3, 6, m_MainMenu);
			}
			// Menu 20 is the selectable track list. A track beyond prevUnlock shows the locked
			// text and has no OK key, and codePlay updates both as the track changes.
			if (menuId == 20) {
				if (currentLevel <= prevUnlock) {
					texts[37] = "";
					menu.leftItem = trackSelectOkItem;
				} else {
					texts[37] = lockedText;
					menu.leftItem = null;
				}
				m_TrackSelectMenu = menu;
				break;
			}
			menu.leftItem = startRaceItem;
			break;
		case 21:
		case 28: {
			// The loss screen (21) and the result summary (28) share text and a restart key; only
			// 28 offers resultOkItem, which adds race points.
			playerWon = false;
			menu.flags = 2;
			menu.addText(2, labels[21]);
			if (menuId == 28) {
				resultOkItem = new MenuItem(0, 1);
				menu.rightItem = resultOkItem;
			} else {
				menu.rightItem = loseBackItem;
			}
			menu.leftItem = restartItem;
			break;
		}
		case 22:
			menu.flags = 2;
			// The loading screen restarts the progress bar at 0.
			nLoadJarProgress = 0;
			break;
		case 23:
			Log.out.println("m here  FORM_CUSTOMIZE_MENU:");
			trackSelectItem = new MenuItem(0, 58);
			difficultyItem = new MenuItem(0, 82);
			quickStartItem = new MenuItem(0, 87);
			menu.addItem(difficultyItem);
			menu.addItem(quickStartItem);
			menu.rightItem = new MenuItem(3, 5, menuBefore);
			break;
		case 24:
			Log.out.println("m here  FORM_DIFFICULTY_LEVEL:");
			easyItem = new MenuItem(0, 79);
			mediumItem = new MenuItem(0, 80);
			hardItem = new MenuItem(0, 81);
			menu.addItem(easyItem);
			// Medium shows only when unlocked and difficultyLevel is above 0; hard shows only when
			// unlocked. Locked choices appear as plain text.
			if (mediumUnlocked && difficultyLevel > 0) {
				menu.addItem(mediumItem);
			} else {
				menu.addText(2, "");
				menu.addText(0, "MEDIUM");
			}
			if (hardUnlocked) {
				menu.addItem(hardItem);
			} else {
				menu.addText(2, "");
				menu.addText(0, "DIFFICULT");
			}
			// The back target is a newly built customize menu (23) instead of the caller.
			m_PlayMenu = createMenu(23, menuBefore);
			menu.rightItem = new MenuItem(3, 5, m_PlayMenu);
			break;
		case 25:
			Log.out.println("m here  FORM_TRACK_SELECTION:");
			dryTrackItem = new MenuItem(0, 84);
			wetTrackItem = new MenuItem(0, 83);
			menu.addItem(dryTrackItem);
			menu.addItem(wetTrackItem);
			m_PlayMenu = createMenu(23, menuBefore);
			menu.rightItem = new MenuItem(3, 5, m_PlayMenu);
			break;
		case 26:
			// Opening the main menu layout resets difficulty to easy.
			mediumMode = false;
			hardMode = false;
			difficultyLevel = 0;
			Log.out.println("m here FORM_MY_MAIN_MENU:");
			playItem = new MenuItem(0, 29);
			helpItem = new MenuItem(0, 65);
			aboutItem = new MenuItem(0, 14);
			exitItem = new MenuItem(0, 3);
			highScoresItem = new MenuItem(0, 28);
			trackSelectOkItem = new MenuItem(0, 4);
			startGameItem = new MenuItem(0, 4);
			customizeItem = new MenuItem(0, 86);
			infoItem = new MenuItem(0, 9);
			menu.addItem(playItem);
			menu.addItem(customizeItem);
			optionsItem = new MenuItem(0, 66);
			menu.addItem(optionsItem);
			menu.addItem(exitItem);
			break;
		case 29: {
			playerWon = false;
			menu.flags = 10;
			menu.addText(2, labels[20]);
			resetYesItem = new MenuItem(0, 0);
			menu.leftItem = resetYesItem;
			menu.rightItem = new MenuItem(3, 1, menuBefore);
			break;
		}
		case 35: {
			// race result: points for the race time
			if (nSpApp.minutes == 1) {
				score = 10000;
			} else if (nSpApp.minutes == 2) {
				score = 800;
			} else if (nSpApp.minutes == 3) {
				score = 600;
			} else if (nSpApp.minutes == 4) {
				score = 400;
			} else if (nSpApp.minutes == 5) {
				score = 200;
			} else if (nSpApp.minutes == 6) {
				score = 100;
			} else if (nSpApp.minutes == 7) {
				score = 80;
			} else if (nSpApp.minutes == 8) {
				score = 60;
			} else if (nSpApp.minutes == 9) {
				score = 40;
			} else {
				score = 0;
			}
			// bonus for the finishing position
			if (mediumMode) {
				// The bonus depends on the player's place (index of carId 0 in racers). Second
				// place gives 8000 in medium, 80000 in hard and 800 otherwise; 3 minutes plus
				// second place on easy totals 600 + 800 = 1400.
				if (SpriteManager.racers[0].carId == 0) {
					bonusPoints = 10000;
				} else if (SpriteManager.racers[1].carId == 0) {
					bonusPoints = 8000;
				} else if (SpriteManager.racers[2].carId == 0) {
					bonusPoints = 6000;
				} else if (SpriteManager.racers[3].carId == 0) {
					bonusPoints = 4000;
				} else if (SpriteManager.racers[4].carId == 0) {
					bonusPoints = 2000;
				} else if (SpriteManager.racers[5].carId == 0) {
					bonusPoints = 1000;
				}
			} else if (hardMode) {
				if (SpriteManager.racers[0].carId == 0) {
					bonusPoints = 100000;
				} else if (SpriteManager.racers[1].carId == 0) {
					bonusPoints = 80000;
				} else if (SpriteManager.racers[2].carId == 0) {
					bonusPoints = 60000;
				} else if (SpriteManager.racers[3].carId == 0) {
					bonusPoints = 40000;
				} else if (SpriteManager.racers[4].carId == 0) {
					bonusPoints = 20000;
				} else if (SpriteManager.racers[5].carId == 0) {
					bonusPoints = 10000;
				}
			} else if (SpriteManager.racers[0].carId == 0) {
				bonusPoints = 1000;
			} else if (SpriteManager.racers[1].carId == 0) {
				bonusPoints = 800;
			} else if (SpriteManager.racers[2].carId == 0) {
				bonusPoints = 600;
			} else if (SpriteManager.racers[3].carId == 0) {
				bonusPoints = 400;
			} else if (SpriteManager.racers[4].carId == 0) {
				bonusPoints = 200;
			} else if (SpriteManager.racers[5].carId == 0) {
				bonusPoints = 100;
			}
			// A win raises difficultyLevel, which switches to medium after the first win and hard
			// after the second; the unlock level decides which difficulties become selectable.
			if (SpriteManager.racers[0].carId == 0) {
				// A win raises difficultyLevel and sets medium after the first win and hard after
				// the second. unlockLevel 3, 4 or 5 unlocks medium, hard or expert.
				difficultyLevel++;
				lastRaceWon = true;
				if (difficultyLevel == 1) {
					mediumMode = true;
				} else if (difficultyLevel == 2) {
					hardMode = true;
				}
				if (SpriteManager.unlockLevel == 3) {
					mediumUnlocked = true;
				}
				if (SpriteManager.unlockLevel == 4) {
					hardUnlocked = true;
				}
				if (SpriteManager.unlockLevel == 5) {
					expertMode = true;
				}
				// After a win, the right key leads to a new play menu; in career mode it becomes
				// finishItem, which saves progress and goes on.
				m_PlayMenu = createMenu(0, menuBefore);
				menu.rightItem = new MenuItem(3, 4, m_PlayMenu);
				// a career win goes on through finishItem: progress saved, then the next race
				if (careerMode) {
					menu.rightItem = finishItem = new MenuItem(0, 4);
				}
			} else {
				lastRaceWon = false;
				menu.leftItem = new MenuItem(3, 4, m_MainMenu);
			}
			// The finished race is kept in resultRace so paint can draw its time for this screen.
			resultRace = nSpApp;
			// The total is drawn with more digits for harder modes: 6 in medium, 7 in hard, 5
			// otherwise.
			int scoreY = (areaH >> 2) - 20;
			if (mediumMode) {
				GMIDlet.drawNums(32, bonusPoints + score, 6, centerX + 37 - 0, scoreY, 0, true, false);
				break;
			}
			if (hardMode) {
				GMIDlet.drawNums(32, bonusPoints + score, 7, centerX + 41 - 0, scoreY, 0, true, false);
				break;
			}
			GMIDlet.drawNums(32, bonusPoints + score, 5, centerX + 30 - 0, scoreY, 0, true, false);
			break;
		}
		case 36: {
			Log.out.println("*********** FORM_HELP1 ***********");
			menu.flags = 11;
			menu.textAnchor = 20;
			menu.textX = 11;
			menu.rightItem = new MenuItem(3, 5, menuBefore);
			menu.addText(2, "Controls:");
			menu.addText(2, " ");
			menu.addText(2,
					"Game Play:Acceleration is automatic|Left/Right (4/6): steer|Down (8): slow down|Up (2): use a Speed Boost");
			break;
		}
		case 37: {
			Log.out.println("*********** FORM_HELP2 ***********");
			menu.flags = 11;
			menu.textAnchor = 20;
			menu.textX = 11;
			menu.rightItem = new MenuItem(3, 5, menuBefore);
			menu.addText(2, "High Scores:");
			menu.addText(2, " ");
			menu.addText(2,
					"High score includes Reward Points earned from Speed pad, Demolition, Car tunning, Level upgrade and Stars.");
			break;
		}
		case 38: {
			Log.out.println("*********** FORM_HELP3 ***********");
			menu.flags = 11;
			menu.textAnchor = 20;
			menu.textX = 11;
			menu.rightItem = new MenuItem(3, 5, menuBefore);
			menu.addText(2, "The Pit Stop:");
			menu.addText(2, " ");
			menu.addText(2,
					"The player will automatically change tires, and fill the car up with gasoline in the pit stop.");
			break;
		}
		case 40: {
			playerWon = false;
			menu.flags = 10;
			menu.leftItem = shareContinueItem;
			menu.rightItem = shareContinueItem;
			menu.textAnchor = 20;
			menu.textX = 10;
			// The continue screen: both keys are shareContinueItem, which keeps the career going.
			menu.addLabelItem(1, -1, "Share On Facebook").highlighted = 1;
			break;
		}
		case 45: {
			menu.flags = 10;
			// In career mode, a win offers resultOkItem on both keys. A loss leads to a new result
			// summary (28).
			if (careerMode) {
				if (SpriteManager.racers[0].carId == 0) {
					playerWon = true;
					resultOkItem = new MenuItem(0, 4);
					menu.leftItem = resultOkItem;
					menu.rightItem = resultOkItem;
					break;
				}
				playerWon = false;
				// Outside career mode, both a win and a loss lead back to the main menu.
				menu.leftItem = new MenuItem(3, 4, createMenu(28, null));
				break;
			}
			if (SpriteManager.racers[0].carId == 0) {
				playerWon = true;
				menu.leftItem = new MenuItem(3, 4, m_MainMenu);
				menu.rightItem = menu.leftItem;
				break;
			}
			playerWon = false;
			menu.leftItem = new MenuItem(3, 4, m_MainMenu);
			break;
		}
		case 46: {
			menu.flags = 10;
			menu.addText(2,
					"Welcome!|This is the demo version.|Time remaining in the demo can be viewed at the bottom of the screen during gameplay and in the pause menu.|Enjoy!");
			// The demo welcome screen: left goes to the main menu, right to the exit confirmation.
			demoNextScreen = new MenuItem(0, 4, (TextMenu) null);
			demoBuy = new MenuItem(0, 14, (TextMenu) null);
			menu.leftItem = demoNextScreen;
			menu.rightItem = demoBuy;
			break;
		}
		case 47: {
			menu.flags = 10;
			menu.addText(2, "Proceeding will exit the game. Do you wish to exit?");
			moreGamesExitYes = new MenuItem(0, 0, m_MainMenu);
			menu.leftItem = moreGamesExitYes;
			menu.rightItem = new MenuItem(3, 1, menuBefore);
			break;
		}
		case 48: {
			menu.flags = 10;
			menu.addText(2, "are you sure restart game?");
			// restartYesItem is created once so commandAction's check for it keeps matching.
			if (restartYesItem == null) {
				restartYesItem = new MenuItem(0, 0, (TextMenu) null);
			}
			menu.leftItem = restartYesItem;
			menu.rightItem = new MenuItem(3, 1, menuBefore);
			break;
		}
		default:
			break;
		}
		// The visible height excludes the header area, the bottom road image and 15 pixels.
		menu.fixedHeight = menu.height - menu.contentTop - 15 - GMIDlet.getImageHeight(41);
		menu.handler = this;
		menu.layout();
		return menu;
	}

	public final void addLoadProgress(int amt) {
		// While loading, progress also ends the first logo once its time is over.
		if (appState == 2) {
			long timeElapsed = Log.now() - startTime;
			if (nGameState == -2 && timeElapsed > SPLASH_SCREEN_DURATION) {
				nGameState = -1;
				afterSplash = false;
			}
		}
		// Progress counts only while loading, loading a race or just after the logo; each call
		// repaints at once so the bar moves.
		if (appState == 2 || appState == 4 || afterSplash) {
			nLoadJarProgress += amt;
			// Progress is capped at 100. Reaching the cap also ends the after-logo bar.
			if (nLoadJarProgress > 100) {
				nLoadJarProgress = 100;
				afterSplash = false;
			}
			refresh();
		}
	}

	/**
	 * Reset how far the load status has progressed.
	 */
	public static void resetLoadProgress() {
		nLoadJarProgress = 0;
	}

	/**
	 * Draw the status of the loading.
	 */
	private static void drawLoadingBar(int x, int y) {
		// No bar is drawn on the splash image.
		if (nGameState == -1) {
			return;
		}
		// The caption texts[31] appears above the bar except during run's loading state.
		if (appState != 2) {
			TextRenderer.drawText(2, texts[31], x, y - 5, 33);
		}
		// The bar is 100 pixels wide and centred on x, inside a 102 by 6 frame.
		x -= 50;
		// Progress maps one to one onto pixels: 35 fills x to x + 34 and leaves x + 35 to x + 99
		// shaded.
		int progress = 100 * nLoadJarProgress / 100;
		GMIDlet.g.setColor(0);
		GMIDlet.g.fillRect(x - 1, y - 1, 102, 6);
		// Loop through the height drawing the red/shaded lines
		for (int h = 0; h < 4; h++) {
			// Four rows are drawn, one per y; each row's unfilled part takes that row's shade
			// colour.
			if (progress > 1) {
				GMIDlet.g.setColor(168, 0, 0);
				GMIDlet.g.drawLine(x, y, x + progress - 1, y);
			}
			if (progress < 100) {
				GMIDlet.g.setColor(shadeColors[h]);
				GMIDlet.g.drawLine(x + progress, y, x + 100 - 1, y);
			}
			y++;
		}
	}

	private final void openUrl(String url) {
		GMIDlet.stopSound();
		try {
			// The platform request is made. If the platform asks the MIDlet to exit first (a true
			// result) and exitOnBuy is set, the game ends. Failures are ignored.
			if (mGame.platformRequest(url) && exitOnBuy) {
				mGame.destroyApp(true);
				mGame.notifyDestroyed();
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Refresh the screen.
	 */
	public final void refresh() {
		// serviceRepaints waits for the queued paint, then the screen is painted again directly
		// with the saved Graphics.
		repaint();
		serviceRepaints();
		// Until the canvas is first shown no paint has set GMIDlet.g; the worker thread can get here first.
		if (GMIDlet.g != null)
			paint(GMIDlet.g);
	}

	/**
	 * Called by the OS when a key code has been pressed.
	 * 
	 * @param keyCode
	 *            the key code of the key that was pressed
	 */
	public final void keyPressed(int keyCode) {
		handleKeyCode(KeyMapper.map(keyCode));
	}

	public final void keyReleased(int keyCode) {
		forwardKeyRelease(KeyMapper.map(keyCode));
	}

	/**
	 * Draws the track objects that SpriteManager.updateSegments put into the road segments, far to
	 * near, over the road slices and under the racers. An object stands on the bottom row of its
	 * segment, its left edge at its position from the segment's road centre (moved within far
	 * segments by segmentObjOffsetX), and the position shrinks toward the horizon as a racer's
	 * lanePos does. An image kind draws one 4-byte fragment {x, y, width, height} of its /ob
	 * definition, far segments picking later fragments; a vector kind (definition slot 3 is -1)
	 * fills each rectangle of its /vo model in the colour its ids hold. Collected objects, now kind
	 * -1, are skipped.
	 */
	public static void drawScene() {
		// The camera shifts everything so the player's posX sits at the screen centre.
		SpriteManager sm = SpriteManager.currentInstance;
		int count = SpriteManager.segmentCount;
		int cameraX = (SpriteManager.screenWidth >> 1) - SpriteManager.player.posX;
		for (int seg = count - 1; seg >= 0; seg--) {
			// scale runs from 1 for the farthest segment (count - 1) up to count for the nearest
			// (0).
			int scale = count - seg;
			// The low half holds the first object plus 1, the high half a second one.
			for (int shift = 0; shift < 32; shift += 16) {
				// Each 16-bit half stores an object index plus 1; 0 means empty, which gives obj =
				// -1 and is skipped.
				int obj = (sm.segmentObjIndex[seg] >> shift & 0x7fff) - 1;
				byte kind;
				if ((obj < 0) || ((kind = sm.objectKinds[obj]) < 0)) {
					continue;
				}
				byte[] def = sm.objectDefs[kind];
				// Positions shrink with distance: with count 10, position 40 in segment 7 (scale
				// 3) adds 40 * 3 / 10 = 12.
				int x = cameraX + sm.segmentSmooth[seg] + (short) (sm.segmentObjOffsetX[seg] >> shift) + sm.objectPositions[obj] * scale / count;
				int y = sm.segmentYPositions[seg] + 2;
				if (def[3] == -1) {
					// Rectangles x1, y1, x2, y2 in 128ths, the same units collidesWithObject uses.
					short[][] frames = RacingCanvas.polygons[def[1]];
					for (int f = 0; f < frames.length; f++) {
						short[] p = frames[f];
						// The colour is the ids int rebuilt from its two stored halves.
						GMIDlet.g.setColor(p[2] << 16 | p[1] & 0xffff);
						// Coordinates in 128ths are scaled by scale / count. With count 10 and
						// scale 5, an x of 256 becomes 256 * 5 / 1280 = 1.
						GMIDlet.g.fillRect(x + p[3] * scale / (count << 7), y + p[4] * scale / (count << 7), (p[5] - p[3]) * scale / (count << 7), (p[6] - p[4]) * scale / (count << 7));
					}
				} else if (sm.objectImages[kind] != null) {
					// The fragment is picked by distance. With 12 definition bytes (3 fragments),
					// count 10 and segment 7, 7 * 3 / 10 = 2 selects byte offset 8.
					int f = (seg * (def.length >> 2) / count) << 2;
					GMIDlet.g.drawRegion(sm.objectImages[kind], def[f] & 0xff, def[f + 1] & 0xff, def[f + 2], def[f + 3], 0, x, y, 36);
				}
			}
		}
	}

	public final void hideNotify() {
		// Sound is suspended only once until something clears soundSuspended; a failure to suspend
		// is logged.
		if (!PlayerFactory.soundSuspended) {
			PlayerFactory.soundSuspended = true;
			try {
				PlayerFactory.suspend();
			} catch (MediaException e) {
				Log.err.println("MediaException on resuming sound in showNotify.");
			}
		}
		// Every hide also pauses, which in a race moves to the pause menu.
		pauseGame();
	}
}
