/*
 * Runs a sliding-tile puzzle game on a MIDP canvas as one state machine: update() calls the
 * handler for the current state and maps its integer result to the next state through setState,
 * while paintScreen() calls the matching draw method. setState does each state's entry work
 * (dialogs, menus, soft key labels, music) and requests a full redraw, which paintScreen clears
 * after one painted frame. Loading and unloading run one step per frame through stepIndex, which
 * also picks the frame of the progress sprite. The public on* methods fill board, tileTypes and
 * the objective fields from level data read with readBits, and startRound uses those fields right
 * after decodeResource; board cells hold plain tiles 0 to 4, special cells 5 to 7, and 9 for
 * empty. Ranks, completion bits, the tutorial flag and three high scores live in saveData, which
 * is written to record 0 only while saveOk holds.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class PuzzleScreen extends GameCanvas {
	private int state; 								// Game state.
	private boolean redraw; 						// True if a full redraw must be performed.
	private boolean saveOk = true; 					// True if the game could save its records.
	/**
	 * Byte 1 keeps the tutorial flag in its lowest bit. Story level n uses byte 14 + n and free
	 * play level n uses byte 50 + n; in those bytes the low two bits hold the best rank 1 to 3 and
	 * the bit of value 4 marks completion. The 76 bytes made in checkRecords fit exactly: 14
	 * header bytes, 36 story bytes and 26 free play bytes.
	 */
	private byte[] saveData; 						// Save data. Byte 1: tutorial flag, 2/6/10: high scores, from 14: level rank and completion bits.
	/**
	 * Shared by loadIntro, updateLogo, updateLoading, updateSetup and updateUnload; each sets it
	 * back to 0 when it finishes, so only one of them can be in progress at a time.
	 */
	private int stepIndex = 0; 						// Current step of a multi-frame load or unload.
	private HudPanel frame; 							// The information display box.
	private Glyph[] background; 					// Splash background.
	private Glyph[] panelGlyphs; 					// Header panel.
	private Glyph[] menuFont; 						// Menu font.
	private Glyph[] textFont; 						// Text font.
	private Glyph[] headerFont; 					// Header font.
	private Glyph[] overlayFont; 					// Score popup font.
	private Glyph[] holeGlyphs; 					// Empty cell.
	private Glyph[] tile0Glyphs; 					// Tile 0.
	private Glyph[] tile1Glyphs; 					// Tile 1.
	private Glyph[] tile2Glyphs; 					// Tile 2.
	private Glyph[] tile3Glyphs; 					// Tile 3.
	private Glyph[] tile4Glyphs; 					// Tile 4.
	private Glyph[] boardFrames; 					// 0: top bar, 1: board background.
	private Glyph[] medalGlyphs; 					// Rank icons.
	private Glyph[] starGlyphs; 					// Rank icons of the objective table.
	private SpriteAnimation introAnim; 					// Logo animation.
	private SpriteAnimation movingTile; 					// Tile under the cursor and moving tile.
	private AnimSet[] tileSheets; 				// Sprite sheets of the tile types.
	private SpriteAnimation slidingTile; 					// Tiles pushed by a move.
	private SpriteAnimation gate7Anim; 					// Tile 7 animation.
	private SpriteAnimation gate5Anim; 					// Tile 5 animation.
	private SpriteAnimation tile6Anim; 					// Tile 6 animation.
	private SpriteAnimation selectorAnim; 				// Selector animation.
	private AnimSet buttonSheet; 				// Soft key button sprites.
	private AnimSet progressSheet; 				// Loading progress sprites.
	private AnimSet selectorSheet; 				// Selector and target highlight sprites.
	private AnimSet boardSheet; 				// Board layout.
	private AnimSet footerSheet; 				// In-game footer.
	private SoundPlayer sound; 						// Audio player.
	private int currentSound = -1; 					// Currently selected music.
	private final int[] progressBounds; 			// Progress sprite bounds. 0: x, 1: y, 2: width, 3: height.
	private int[] footerBounds; 					// Footer sprite bounds.
	private int[] boardBounds; 						// Board sprite bounds.
	private int levelsLeft; 						// Levels that can still be played.
	private Glyph[] logoGlyphs; 					// Logo sprites.
	private final int[] clipRect = new int[4]; 		// Logo animation clip rectangle. x, y, width, height.
	private MessageBox storageDialog; 				// Storage error dialog.
	private MessageBox soundDialog; 				// Sound prompt dialog.
	private int[] menuCodes = {112, 113, 114, 115, 116, 117}; // Language menu option codes.
	private ListMenu languageMenu; 					// Language menu.
	private int menuCode = -1; 						// Selected language option.
	private boolean pendingLoad = false; 			// True to load the alternate string table.
	public int menuIndex = 0; 						// Language menu option index.
	private MessageBox loadingDialog; 				// Loading dialog.
	private int[] mainMenuCodes = {15, 14, 17, 18, 19}; // Main menu option codes.
	private boolean storyMode; 						// True if the story levels are played.
	private boolean confirming; 					// True if the demo notice is displayed.
	private ListMenu mainMenu; 						// Main menu.
	public static int blinkCounter; 				// Blinking of the link menu entry.
	private boolean needsRefresh; 					// True if the level picker needs a full refresh.
	private OptionPicker levelPicker; 				// Free play level picker.
	private int[] freePlayCodes = {21, 22}; 		// Free play menu option codes.
	private ListMenu freePlayMenu; 					// Free play menu.
	private int levelIndex = 0; 					// Current level.
	private int levelCount = -1; 					// Completed levels.
	private OptionPicker stagePicker; 				// Story level picker.
	private int pendingResult; 						// Code returned after the demo notice.
	private final int[] settingsCodes = {24, 26, 30}; // Options menu codes.
	private ListMenu settingsMenu; 					// Options menu.
	private TextPanel controlsText; 				// Controls text.
	private MessageBox statsDialog; 				// High score dialog.
	private TextPanel helpText; 					// Help text.
	private MessageBox exitDialog; 					// Exit prompt.
	private Glyph[] selectorGlyphs; 				// Selector glyphs.
	private Glyph[] buttonGlyphs; 					// Soft key button glyphs.
	private Glyph[] tile6Glyphs; 					// Tile 6 glyphs.
	private Glyph[] tile5Glyphs; 					// Tile 5 glyphs.
	private boolean tile0Unlocked; 					// True if the current level uses tile 0.
	private boolean tile1Unlocked; 					// True if the current level uses tile 1.
	private boolean tile2Unlocked; 					// True if the current level uses tile 2.
	private boolean tile3Unlocked; 					// True if the current level uses tile 3.
	private boolean tile4Unlocked; 					// True if the current level uses tile 4.
	private boolean tile5Unlocked; 					// True if the current level uses tiles 5 or 7.
	private boolean tile6Unlocked; 					// True if the current level uses tile 6.
	private MessageBox setupDialog; 				// Level loading dialog.
	private TextLayout textLayout; 					// Text layout.
	private String unitLabel; 						// Unit of the level objective.
	private int matchResult; 						// Rank reached in the last level.
	private MessageBox levelEndDialog; 				// Level end notice.
	private MessageBox busyDialog; 					// Unloading dialog.
	private MessageBox resultDialog; 				// Free play result dialog.
	/**
	 * Has 36 entries, one per story text, indexed by round - 1; updateStoryText leaves a text once
	 * roundProgress reaches its entry.
	 */
	private static final int[] stepLengths = {4, 3, 1, 11, 3, 5, 10, 11, 2, 7, 1, 7, 4, 10, 1, 6, 9, 8, 4, 1, 4, 2, 1,
			1, 4, 1, 2, 1, 1, 4, 5, 2, 1, 6, 1, 5}; // Pages of each story text.
	/**
	 * Page p of round r is string stepTextIds[r - 1] + p. Round 2 starts at 10 and has 3 pages, so
	 * its pages are strings 10 to 12 and round 3 starts at 13.
	 */
	private static final int[] stepTextIds = {6, 10, 13, 14, 25, 28, 33, 43, 54, 56, 63, 64, 71, 75, 85, 86, 92, 101, 109,
			113, 114, 118, 120, 121, 122, 126, 127, 129, 130, 131, 135, 140, 142, 143, 149, 150}; // First string of each story text.
	private int round; 								// Story text number.
	private int roundProgress; 						// Page of the story text.
	private int record1 = -1; 						// First high score.
	private int record2 = -1; 						// Second high score.
	private int record3 = -1; 						// Third high score.
	private boolean skipPrompt = false; 			// True if the skip prompt is displayed.
	private ScrollText scroller; 					// Story text scroller.
	private boolean resultShown; 					// True if the free play result was acknowledged.
	private boolean recordsSaved; 					// True if the free play score was recorded.
	private int lastState = 0; 						// Last in-game state.
	private boolean fromPauseMenu = false; 			// True if the options were opened from the pause menu.
	private int[] endMenuCodes = null; 				// Pause menu option codes.
	private boolean restartPending = false; 		// True if the restart prompt is displayed.
	private boolean quitPending = false; 			// True if the quit prompt is displayed.
	private boolean refreshPending; 				// True if the board must be redrawn.
	private boolean helpShown; 						// True if the level objective is displayed.
	private ListMenu endMenu; 						// Pause menu.
	private MessageBox endDialog; 					// Pause menu prompt.
	private MessageBox demoDialog; 					// Demo notice.
	public boolean gameOverShown = false; 			// True if the demo notice is displayed.
	private String leftLabel; 						// Left soft key text.
	private String rightLabel; 						// Right soft key text.
	private int leftButton; 						// Left soft key sprite.
	private int rightButton; 						// Right soft key sprite.
	public static int cheatBuffer; 					// Last typed keys, four bits each.
	public boolean debugMode = false; 				// True if all font characters are displayed.
	private int[] tileTypes; 						// Tile types of the loaded level.
	private int[][] board; 							// Board tiles, by column and row.
	private boolean linesPending = false; 			// True if the moves of the selected tile must be searched.
	private int boardRows; 							// Board height.
	private int boardCols; 							// Board width.
	private boolean gatesSwitching = false; 		// True while the gates are switching.
	private int score = 0; 							// Score.
	private boolean moveFinished = false; 			// True if a move was made.
	private boolean animating = false; 				// True while a move is animated.
	private boolean onlyOneLeft = false; 			// True if only one tile is left.
	private int boardX; 							// Board x.
	private int boardY; 							// Board y.
	private boolean paused; 						// True if the board is shown under a menu.
	private int gameMode; 							// Level objective type.
	private final int[] thresholds = new int[3]; 	// Rank thresholds.
	private int tileCount; 							// Tiles on the board.
	private int lastGain; 							// Last score gain.
	private int popY; 								// Y of the score popup.
	private boolean showPopup; 						// True if the score popup is displayed.
	private boolean timed; 							// True if the level is timed.
	private int elapsed; 							// Elapsed level time.
	private int timeLimit; 							// Level time limit.
	private int goal; 								// Objective tile count or score.
	private final int[] highlightPos = new int[2]; 	// Target cell.
	private int targetType; 						// Target tile type.
	private int musicTrack = 0; 					// Music track of the level.
	private boolean shaking = false; 				// True while the screen shakes.
	private boolean restartMoveAnim = true; 		// True if the move animation must be reset.
	private int shakeX = 0; 						// Shake offset x.
	private int shakeY = 0; 						// Shake offset y.
	private int[] cursorPos = new int[2]; 			// Cursor cell.
	private boolean selecting = false; 				// True if a tile is selected.
	/**
	 * An entry of {-1, -1} means no target in that direction; findLines only writes entries, so
	 * callers empty them with clearLineEnds first.
	 */
	private int[][] lineEnds; 						// Move targets. Up, right, down and left, with column and row.
	private boolean undoable = false; 				// True if the last move can be undone.
	private int moveDistance = -1; 					// Tiles pushed by the last move.
	private int moveScore; 							// Score of the last move.
	private int moveDir = -1; 						// Move direction. Up = 0, right = 1, down = 2 and left = 3.
	private final int[] moveOrigin = {-1, -1}; 		// Cell where the last move started.
	/**
	 * Index i holds the value the move found i cells from moveOrigin in moveDir, the last used
	 * index being the empty target; undoMove writes them back along the same line.
	 */
	private final int[] moveLine = {-1, -1, -1, -1, -1, -1, -1}; // Tiles of the last move. 0: moved tile, then the pushed ones.
	private boolean movingVisible = false; 			// True while the moving tile animation runs.

	/**
	 * Only allocates the progress bounds; everything else is created when onStateChange receives
	 * event 0.
	 */
	public PuzzleScreen(MIDlet midlet) {
		super(midlet);
		this.progressBounds = new int[4];
	}

	/**
	 * Event 0 does the first setup and opens the language menu, event 1 pauses a running level,
	 * events 2 and 4 force a full repaint (4 also lays out the frame again) and event 5 resumes
	 * the selected music. Every event is then passed on to the superclass.
	 */
	public final void onStateChange(int event) {
		if (event == 0) {
			GameSettings.load();
			// Assigned directly instead of through setState, so no entry work runs; the fields
			// that state 2 needs are set by hand in the lines below.
			this.state = 2;
			this.panelGlyphs = ResourceLoader.loadFrames(2048);
			this.textFont = ResourceLoader.loadFrames(3080);
			this.headerFont = ResourceLoader.loadFrames(3081);
			this.menuCode = 112;
			this.setMenuCode(this.menuCode);
			this.sound = new SoundPlayer(this, 10);
			this.frame = new HudPanel(this);
			this.frame.applyState(0);
			// Subtraction binds tighter than the shift, so this is (viewWidth - width) / 2; a
			// 176-pixel view and a 150-pixel frame give x = 13.
			this.frame.setX(this.viewWidth - this.frame.getWidth() >> 1);
			this.frame.setY(this.viewHeight - this.frame.getHeight() >> 1);
			this.languageMenu = new ListMenu(this.frame, this.menuCodes, this.textFont);
			// Puts the first menu line one text line above the vertical middle of the view.
			this.languageMenu.top = (this.viewHeight >> 1) - this.getLineHeight();
			this.targetFrameTime = 40;
			this.setButtonLabels(118, 1);
			this.redraw = true;
			// Demo builds cap the playable levels at the configured count; the full game has 36
			// story levels.
			if (GameSettings.demoEnabled) {
				this.levelsLeft = GameSettings.demoLevels;
			} else {
				this.levelsLeft = 36;
			}
		} else if (event == 1) {
			// Pause the running level.
			if (this.state == 21 || this.state == 18) {
				// Only the two play states, story play and free play, lead to the pause menu.
				this.setState(24);
			}
		} else if (event == 2) {
			this.redraw = true;
			if (this.frame != null) {
				this.frame.fullClip = this.redraw;
			}
		} else if (event == 5) {
			// Resume the music.
			if (this.state != 24 && this.currentSound >= 0 && !this.paused) {
				// Nothing is queued while the pause menu is up, while a level is shown paused, or
				// when no track was chosen (currentSound -1).
				this.sound.queue(this.currentSound);
			}
		} else if (event == 4) {
			this.layoutFrame();
			this.redraw = true;
			if (this.frame != null) {
				this.frame.fullClip = this.redraw;
			}
		}
		super.onStateChange(event);
	}

	/**
	 * Called once per frame. Each state handler returns 0 to stay or a result code that the switch
	 * maps to a next state, and the same code means different things in different states. From
	 * launch the states run 2 (language), 4 (sound prompt), 0 (loading), 28 (logo) and 1 (intro
	 * and record check) before reaching main menu 6 or the storage warning 3.
	 */
	public final void update() {
		// Taken before swapKeyStates so every handler in this frame sees the same elapsed time.
		int delta = this.elapsedTime;
		this.swapKeyStates();
		// Copied into statics each frame so ListMenu and HudPanel always use the current link
		// label and soft key order.
		ListMenu.linkLabelLength = GameSettings.wapMenu.length();
		ListMenu.linkLabelWidth = this.stringWidth(GameSettings.wapMenu);
		HudPanel.softkeysSwapped = GameSettings.softkeyReversed;
		switch (this.state) {
		case 0: {
			int result = this.loadIntro();
			if (result == 4) {
				this.setState(28);
			} else if (result == 3) {
				this.setPendingState(3);
			}
			break;
		}
		case 1: {
			int result = this.checkRecords(delta);
			// Result 1 means the save records work; 2 means they failed, so the storage warning
			// comes before the main menu.
			if (result == 1) {
				this.setState(6);
			} else if (result == 2) {
				this.setState(3);
			} else if (result == 3) {
				this.setPendingState(3);
			}
			break;
		}
		case 2:
			this.updateLanguageMenu();
			if (this.confirmPressed()) {
				this.setState(4);
			}
			break;
		case 3: {
			int result = this.updateStorageDialog();
			if (result == 4) {
				this.setState(6);
			} else if (result == 3) {
				this.setPendingState(3);
			}
			break;
		}
		case 4: {
			// Both answers lead to loading; only the sound setting differs, and updateSoundDialog
			// has already applied it.
			int result = this.updateSoundDialog();
			if (result == 4) {
				this.setState(0);
			} else if (result == 3) {
				this.setState(0);
			}
			break;
		}
		case 5:
			if (this.updateLoading() == 4) {
				this.setState(6);
			}
			break;
		case 6:
			// The main menu's results lead to exit prompt 11, free play menu 8, level setup 16,
			// settings 12, help 10, story text through unload 25, or story level picker 7.
			switch (this.updateMainMenu()) {
			case 3:
				this.setState(11);
				break;
			case 5:
				this.setState(8);
				break;
			case 6:
				this.setState(16);
				break;
			case 7:
				this.setState(12);
				break;
			case 8:
				this.setState(10);
				break;
			case 9:
				this.setState(25);
				break;
			case 14:
				this.setState(7);
				break;
			}
			break;
		case 7:
			switch (this.updateStoryPicker(delta)) {
			case 6:
				this.setState(16);
				break;
			case 9:
				this.setState(25);
				break;
			case 10:
				this.setState(6);
				break;
			}
			break;
		case 8:
			switch (this.updateFreePlayMenu()) {
			case 5:
				this.setState(16);
				break;
			case 10:
				this.setState(6);
				break;
			case 14:
				this.setState(9);
				break;
			}
			break;
		case 9:
			switch (this.updateLevelPick(delta)) {
			case 5:
				this.setState(16);
				break;
			case 10:
				this.setState(8);
				break;
			}
			break;
		case 10:
			if (this.updateHelp(delta) == 10) {
				this.setState(6);
			}
			break;
		case 11:
			switch (this.updateExitDialog()) {
			case 3:
				this.setPendingState(3);
				break;
			case 10:
				this.setState(6);
				break;
			}
			break;
		case 12:
			switch (this.handleSettings()) {
			case 10:
				// Settings opened from the pause menu return to it rather than to the main menu.
				if (this.fromPauseMenu) {
					this.fromPauseMenu = false;
					this.setState(24);
					break;
				}
				this.setState(6);
				break;
			case 11:
				this.setState(14);
				break;
			}
			break;
		case 14:
			if (this.updateControls(delta) == 10) {
				this.setState(12);
			}
			break;
		case 16:
			// Story levels show their objective in state 17 and play in 18; free play uses 20 and
			// 21.
			if (this.updateSetup() == 4) {
				if (this.storyMode) {
					this.setState(17);
					return;
				}
				this.setState(20);
			}
			break;
		case 17:
			if (this.updateObjective() == 4) {
				this.setState(18);
			}
			break;
		case 18:
			// Story progress is saved from byte 14 on, and free play passes 50 further below.
			// Result 4 means the level is over and 12 means pause.
			switch (this.tickBoard(delta, 14)) {
			case 4:
				this.setState(19);
				break;
			case 12:
				this.setState(24);
				break;
			}
			break;
		case 19:
			// 3 returns to the menus through loading state 5, 9 unloads for a story text, and 10
			// (retry) and 15 (next level) both go through a new level setup.
			switch (this.updateLevelEnd()) {
			case 3:
				this.setState(5);
				break;
			case 9:
				this.setState(25);
				break;
			case 10:
			case 15:
				this.setState(16);
				break;
			}
			break;
		// Random boards (levelIndex -1) have no objective, so they go straight to play.
		case 20: {
			int result;
			if (this.levelIndex >= 0) {
				result = this.updateObjective();
			} else {
				result = 4;
			}
			if (result == 4) {
				this.setState(21);
			}
			break;
		}
		case 21: {
			int result;
			if (this.levelIndex >= 0) {
				result = this.tickBoard(delta, 50);
			} else {
				result = this.tickRandomBoard(delta);
			}
			switch (result) {
			case 4:
				this.setState(22);
				break;
			case 12:
				this.setState(24);
				break;
			}
			break;
		}
		case 22: {
			int result;
			if (this.levelIndex >= 0) {
				result = this.updateLevelEnd();
			} else {
				result = this.updateResults();
			}
			// Retry and next level skip setup and go back to state 20: free play setup loaded
			// every tile type, and the end handler has already called startRound.
			switch (result) {
			case 3:
				this.setState(5);
				break;
			case 10:
			case 15:
				this.setState(20);
				break;
			}
			break;
		}
		case 23:
			if (this.updateHighScores() == 10) {
				this.setState(24);
			}
			break;
		case 24:
			// Resume and restart return 5 for free play or 6 for story play; 7 opens the settings,
			// 13 the high scores and 3 leaves for the menus.
			switch (this.updatePauseMenu()) {
			case 3:
				this.setState(5);
				break;
			case 5:
				this.setState(21);
				break;
			case 6:
				this.setState(18);
				break;
			case 7:
				this.setState(12);
				break;
			case 13:
				this.setState(23);
				break;
			}
			break;
		case 25:
			if (this.updateUnload() == 4) {
				this.setState(26);
			}
			break;
		case 26:
			// 3 returns to the menus and 4 sets up the next story level.
			switch (this.updateStoryText(delta)) {
			case 3:
				this.setState(5);
				break;
			case 4:
				this.setState(16);
				break;
			}
			break;
		case 28:
			if (this.updateLogo() == 4) {
				this.setState(1);
			}
			break;
		}
	}

	/**
	 * After the state's draw method runs, redraw is cleared, so a full redraw asked for by
	 * setState or setButtonLabels lasts one painted frame.
	 */
	public final void paintScreen(Graphics graphics) {
		switch (this.state) {
		case 0:
			this.paintIntro(graphics);
			break;
		case 1:
			this.drawIntroAnim(graphics);
			break;
		case 2:
			this.drawLanguageMenu(graphics);
			break;
		case 3:
			this.drawStorageDialog(graphics);
			break;
		case 4:
			this.drawSoundDialog(graphics);
			break;
		case 5:
			this.drawLoading(graphics);
			break;
		case 6:
			this.drawMainMenu(graphics);
			break;
		case 7:
			this.drawStoryPicker(graphics);
			break;
		case 8:
			this.drawFreePlayMenu(graphics);
			break;
		case 9:
			this.drawLevelPick(graphics);
			break;
		case 10:
			this.drawHelp(graphics);
			break;
		case 11:
			this.drawExitDialog(graphics);
			break;
		case 12:
			this.drawSettings(graphics);
			break;
		case 14:
			this.drawControls(graphics);
			break;
		case 16:
			this.drawSetup(graphics);
			break;
		case 17:
			this.drawObjective(graphics);
			break;
		case 18:
			this.drawBoardScene(graphics);
			break;
		case 19:
			this.drawLevelEnd(graphics);
			break;
		case 20:
			if (this.levelIndex >= 0) {
				this.drawObjective(graphics);
			}
			break;
		case 21:
			this.drawBoardScene(graphics);
			break;
		case 22:
			if (this.levelIndex >= 0) {
				this.drawLevelEnd(graphics);
				break;
			}
			this.drawResultsScreen(graphics);
			break;
		case 23:
			this.drawHighScores(graphics);
			break;
		case 24:
			this.drawPauseMenu(graphics);
			break;
		case 25:
			this.drawUnload(graphics);
			break;
		case 26:
			this.drawStoryText(graphics);
			break;
		case 28:
			this.paintLogo(graphics);
			break;
		}
		this.redraw = false;
		// Demo and upsell builds close the MIDlet once a platform request is pending, with short
		// sleeps around notifyDestroyed.
		if (GameCanvas.platformRequesting && (GameSettings.demoEnabled || GameSettings.upsellEnabled)) {
			try {
				Thread.sleep(200L);
				this.midlet.notifyDestroyed();
				Thread.sleep(200L);
			} catch (InterruptedException exception) {
				exception.printStackTrace();
			}
		}
	}

	/**
	 * The story text screen paints its own background. The pause menu, and settings opened from
	 * it, show the board behind them instead of the menu background.
	 */
	public final void paintBackground(Graphics graphics) {
		if (this.state != 26) {
			if (this.fromPauseMenu || this.state == 24) {
				this.redraw = true;
				this.drawBoardScene(graphics);
				return;
			}
			this.drawBackground(graphics);
		}
	}

	/**
	 * Loads one group of splash and menu assets per call and returns 4 after step 8, so the
	 * progress sprite in paintIntro advances one frame per step. Several steps skip assets that
	 * are already loaded, since onStateChange loads some of them earlier.
	 */
	private int loadIntro() {
		switch (this.stepIndex) {
		case 0:
			// A longer frame time during loading gives each step a whole frame; step 8 restores
			// the normal values.
			this.targetFrameTime = 150;
			this.maxFrameTime = 200;
			this.stepIndex++;
			break;
		case 1:
			if (this.panelGlyphs == null) {
				this.panelGlyphs = ResourceLoader.loadFrames(2048);
			}
			this.stepIndex++;
			break;
		case 2:
			this.logoGlyphs = ResourceLoader.loadFrames(3076);
			if (this.menuFont == null) {
				this.menuFont = ResourceLoader.loadFrames(3078);
			}
			this.stepIndex++;
			break;
		case 3:
			ResourceLoader.loadFrames(3079);
			this.medalGlyphs = ResourceLoader.loadFrames(3077);
			this.stepIndex++;
			break;
		case 4:
			if (this.textFont == null) {
				this.textFont = ResourceLoader.loadFrames(3080);
			}
			if (this.headerFont == null) {
				this.headerFont = ResourceLoader.loadFrames(3081);
			}
			this.stepIndex++;
			break;
		case 5:
			if (this.sound == null) {
				this.sound = new SoundPlayer(this, 10);
			}
			// Unloading first lets slot 0 be reloaded with the menu music even if it already held
			// something.
			this.sound.unload(0);
			this.sound.load(0, 3089, -1, 0);
			this.stepIndex++;
			break;
		case 6:
			this.frame = new HudPanel(this);
			this.stepIndex++;
			break;
		case 7: {
			// The logo sheet takes the glyphs loaded in step 2; step 8 drops the logoGlyphs field
			// but the sheet keeps its own reference, so the intro animation can still draw.
			AnimSet logoSheet = ResourceLoader.loadAnimSet(3073);
			logoSheet.frames = this.logoGlyphs;
			this.introAnim = new SpriteAnimation();
			this.introAnim.data = logoSheet;
			this.introAnim.setSequence(0);
			this.layoutFrame();
			this.stepIndex++;
			break;
		}
		case 8:
			this.targetFrameTime = 10;
			this.maxFrameTime = 100;
			this.logoGlyphs = null;
			// Clears the loader's data at the end of the sequence, as the other multi-step loaders
			// also do.
			ResourceLoader.setData(null);
			this.stepIndex = 0;
			return 4;
		}
		if (isDemoExpired()) {
			return 3;
		}
		return 0;
	}

	/**
	 * Reuses stepIndex as a frame counter: calls 1 to 51 raise it from 0 to 51 and return 0, and
	 * call 52 finds 51, resets it to 0 and returns 4.
	 */
	private int updateLogo() {
		if (this.stepIndex <= 50) {
			this.stepIndex++;
			return 0;
		}
		this.stepIndex = 0;
		return 4;
	}

	private void paintIntro(Graphics graphics) {
		if (this.redraw) {
			int offY = this.viewHeight - this.background[0].height >> 1;
			int offX = this.viewWidth - this.background[0].width >> 1;
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
			this.background[0].draw(graphics, offX, offY, 0);
		}
		int bx = this.viewWidth - this.progressBounds[2] >> 1;
		// One and a half sprite heights above the bottom: with viewHeight 208 and a sprite height
		// of 10, y = 208 - 10 - 5 = 193.
		int by = this.viewHeight - this.progressBounds[3] - (this.progressBounds[3] >> 1);
		this.progressSheet.drawFrame(graphics, this.stepIndex, bx, by, 0);
	}

	/**
	 * Paints only on full redraws and creates the image again each time it does.
	 */
	private void paintLogo(Graphics graphics) {
		if (this.redraw) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
			try {
				Image image = Image.createImage("/glu.png");
				graphics.drawImage(image, this.viewWidth - image.getWidth() >> 1, this.viewHeight - image.getHeight() >> 1, 0);
			} catch (Exception exception) {
				// The logo is optional.
			}
		}
	}

	/**
	 * Waits for the intro animation to end, then loads save record 0. Writing record 1 and
	 * deleting it again tests that records can be stored; result 1 means they can and 2 that they
	 * cannot, which also clears saveOk.
	 */
	private int checkRecords(int delta) {
		// The animation bounds become the clip for partial repaints in drawIntroAnim.
		this.introAnim.getBounds(this.clipRect);
		if (isDemoExpired()) {
			return 3;
		}
		// tick returns true while the animation is still running.
		if (this.introAnim.tick(delta)) {
			return 0;
		}
		this.redraw = false;
		this.saveData = GameCanvas.loadRecord(0);
		if (this.saveData != null) {
			if (GameCanvas.saveRecord(1, this.saveData)) {
				this.deleteRecord(1);
				return 1;
			}
			// Allow the player to continue, even if nothing can be recorded.
			this.saveOk = false;
			return 2;
		}
		// No save exists yet: a fresh 76-byte record with the tutorial flag on and every rank,
		// completion bit and high score at zero.
		this.saveData = new byte[76];
		this.saveData[1] = 1;
		if (GameCanvas.saveRecord(0, this.saveData) && GameCanvas.saveRecord(1, this.saveData)) {
			this.deleteRecord(1);
			return 1;
		}
		this.saveOk = false;
		return 2;
	}

	/**
	 * A full redraw centers the animation and clips to the whole view; other frames clip to the
	 * bounds taken in checkRecords, so only the logo area is repainted.
	 */
	private void drawIntroAnim(Graphics graphics) {
		if (this.redraw) {
			this.introAnim.setX(this.viewWidth >> 1);
			this.introAnim.setY(this.viewHeight >> 1);
			graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
		} else {
			graphics.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
		this.introAnim.draw(graphics);
	}

	private int updateStorageDialog() {
		if (this.okPressed()) {
			return 4;
		}
		if (!this.cancelPressed() && !isDemoExpired()) {
			return 0;
		}
		this.storageDialog = null;
		return 3;
	}

	private void drawStorageDialog(Graphics graphics) {
		if (this.redraw) {
			this.drawBackground(graphics);
			this.drawHud(graphics);
			this.storageDialog.paint(graphics);
		}
	}

	/**
	 * Yes turns sound on and no turns it off; both return 4, so loading starts either way.
	 */
	private int updateSoundDialog() {
		if (this.confirmPressed()) {
			this.sound.setPlaying(true);
			this.soundDialog = null;
			return 4;
		}
		if (this.cancelPressed()) {
			this.sound.setPlaying(false);
			this.soundDialog = null;
			return 4;
		}
		if (isDemoExpired()) {
			this.soundDialog = null;
			return 3;
		}
		return 0;
	}

	private void drawSoundDialog(Graphics graphics) {
		if (this.redraw) {
			this.drawBackground(graphics);
			this.drawHud(graphics);
			this.soundDialog.paint(graphics);
		}
	}

	/**
	 * The frame is repainted in full every frame here, as the language choice changes the labels
	 * in place.
	 */
	private void drawLanguageMenu(Graphics graphics) {
		this.frame.fullClip = true;
		this.languageMenu.paint(graphics, false, this);
		this.drawHud(graphics);
	}

	/**
	 * When the highlight moves, the string table of the highlighted language is loaded at once, so
	 * the menu and soft keys switch language while the player browses.
	 */
	private void updateLanguageMenu() {
		this.languageMenu.handleInput();
		if (this.menuIndex != this.languageMenu.selected) {
			this.menuIndex = this.languageMenu.selected;
			this.setMenuCode(this.menuCodes[this.languageMenu.selected]);
		}
	}

	/**
	 * Loads the string table for a language code from 112 to 117: normally resources 3090 to 3095,
	 * but 13312 to 13317 once when pendingLoad is set. Code 114, for example, loads 3092, or 13314
	 * right after updateUnload set the flag, which is then cleared. Any other code changes
	 * nothing.
	 */
	private void setMenuCode(int code) {
		switch (code) {
		case 112:
			this.menuCode = 112;
			if (this.pendingLoad) {
				this.loadStrings(13312);
				this.pendingLoad = false;
				return;
			}
			this.loadStrings(3090);
			return;
		case 113:
			this.menuCode = 113;
			if (this.pendingLoad) {
				this.loadStrings(13313);
				this.pendingLoad = false;
				return;
			}
			this.loadStrings(3091);
			return;
		case 114:
			this.menuCode = 114;
			if (this.pendingLoad) {
				this.loadStrings(13314);
				this.pendingLoad = false;
				return;
			}
			this.loadStrings(3092);
			return;
		case 115:
			this.menuCode = 115;
			if (this.pendingLoad) {
				this.loadStrings(13315);
				this.pendingLoad = false;
				return;
			}
			this.loadStrings(3093);
			return;
		case 116:
			this.menuCode = 116;
			if (this.pendingLoad) {
				this.loadStrings(13316);
				this.pendingLoad = false;
				return;
			}
			this.loadStrings(3094);
			return;
		case 117:
			this.menuCode = 117;
			if (this.pendingLoad) {
				this.loadStrings(13317);
				this.pendingLoad = false;
				return;
			}
			this.loadStrings(3095);
			break;
		}
	}

	/**
	 * Returns from a level or story text to the menus over nine calls: step 0 reloads strings,
	 * steps 1 to 6 release level assets, step 7 reloads the menu fonts, medals, menu music and
	 * header panel, and step 8 returns 4. The tileSheets checks cover arrivals where no level was
	 * ever set up.
	 */
	private int updateLoading() {
		switch (this.stepIndex) {
		case 0:
			this.setMenuCode(this.menuCode);
			this.stepIndex++;
			this.redraw = true;
			break;
		case 1:
			this.redraw = true;
			this.frame.fullClip = true;
			// Set after step 0 reloaded the string table, so the text is in the chosen language.
			this.loadingDialog.setText(this.getString(23));
			if (this.tileSheets != null) {
				this.tileSheets[6] = null;
			}
			this.stepIndex++;
			break;
		case 2:
			this.holeGlyphs = null;
			if (this.tileSheets != null) {
				this.tileSheets[5] = null;
				this.tileSheets[0] = null;
			}
			this.tile0Glyphs = null;
			this.tile2Glyphs = null;
			this.stepIndex++;
			break;
		case 3:
			if (this.tileSheets != null) {
				this.tileSheets[2] = null;
			}
			this.buttonSheet = null;
			this.starGlyphs = null;
			this.selectorSheet = null;
			this.overlayFont = null;
			this.stepIndex++;
			break;
		case 4:
			this.sound.unload(2);
			this.sound.unload(1);
			this.tile4Glyphs = null;
			if (this.tileSheets != null) {
				this.tileSheets[4] = null;
			}
			this.footerSheet = null;
			this.boardSheet = null;
			this.boardFrames = null;
			if (this.tileSheets != null) {
				this.tileSheets[3] = null;
			}
			this.stepIndex++;
			break;
		case 5:
			this.tile3Glyphs = null;
			this.tile1Glyphs = null;
			if (this.tileSheets != null) {
				this.tileSheets[1] = null;
			}
			this.movingTile = null;
			this.slidingTile = null;
			this.stepIndex++;
			break;
		case 6:
			this.tile6Anim = null;
			this.gate7Anim = null;
			this.gate5Anim = null;
			this.selectorAnim = null;
			this.stepIndex++;
			break;
		case 7:
			this.menuFont = ResourceLoader.loadFrames(3078);
			this.medalGlyphs = ResourceLoader.loadFrames(3077);
			this.headerFont = ResourceLoader.loadFrames(3081);
			// Slot 0 gets the menu music back, which updateSetup unloaded.
			this.sound.unload(0);
			this.sound.load(0, 3089, -1, 0);
			this.panelGlyphs = ResourceLoader.loadFrames(2048);
			this.stepIndex++;
			break;
		case 8:
			ResourceLoader.setData(null);
			this.stepIndex = 0;
			this.loadingDialog = null;
			return 4;
		}
		return 0;
	}

	private void drawLoading(Graphics graphics) {
		if (this.redraw) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
			this.loadingDialog.paint(graphics);
		}
		// Centered in the frame, two sprite heights above the frame's bottom edge.
		int sx = this.frame.getX() + (this.frame.getWidth() - this.progressBounds[2] >> 1);
		int sy = this.frame.getY() + this.frame.getHeight() - (this.progressBounds[3] << 1);
		this.progressSheet.drawFrame(graphics, this.stepIndex, sx, sy, 0);
	}

	/**
	 * Returns 0 to stay, or 3 exit prompt, 5 free play menu, 6 level setup, 7 settings, 8 help, 9
	 * tutorial story text, 14 story level picker. In demo builds, starting the story first shows a
	 * notice and waits for confirmation in the branch at the top.
	 */
	private int updateMainMenu() {
		boolean chosen = false;
		// Reset every frame, since the level-end states lower levelsLeft.
		if (GameSettings.demoEnabled) {
			this.levelsLeft = GameSettings.demoLevels;
		} else {
			this.levelsLeft = 36;
		}
		if (this.confirming && GameSettings.demoEnabled) {
			if (this.confirmPressed()) {
				// With the tutorial flag on, the story begins with story text round 1 through
				// unload state 25; otherwise level 0 is set up directly.
				if ((this.saveData[1] & 1) > 0) {
					this.round = 1;
					this.roundProgress = 0;
					this.levelIndex = 0;
					this.confirming = false;
					this.redraw = true;
					this.mainMenu = null;
					return 9;
				}
				this.levelIndex = 0;
				this.confirming = false;
				this.mainMenu = null;
				return 6;
			}
		} else {
			if (this.mainMenu.handleInput()) {
				chosen = true;
			}
			// A selection past the end of the code list is ignored.
			if (chosen && this.mainMenu.selected < this.mainMenuCodes.length) {
				switch (this.mainMenuCodes[this.mainMenu.selected]) {
				// Code 14 opens the free play menu.
				case 14:
					this.storyMode = false;
					this.mainMenu = null;
					// Kept for drawStoryText and drawPauseMenu, which show it once the demo notice
					// is raised.
					this.demoDialog = new MessageBox(this.frame, "", this.textFont);
					this.demoDialog.setText(this.getString(82));
					return 5;
				case 15:
				case 120:
					this.storyMode = true;
					this.demoDialog = new MessageBox(this.frame, "", this.textFont);
					this.demoDialog.setText(this.getString(82));
					// Without a completed first level the story starts directly.
					if ((this.saveData[14] & 4) == 0) {
						// Demo builds first ask for confirmation, handled by the confirming branch
						// at the top of this method on later frames.
						if (GameSettings.demoEnabled) {
							this.confirming = true;
							this.redraw = true;
							this.setButtonLabels(6, 1);
							return 0;
						}
						if ((this.saveData[1] & 1) > 0) {
							this.round = 1;
							this.roundProgress = 0;
							this.levelIndex = 0;
							this.mainMenu = null;
							return 9;
						}
						this.levelIndex = 0;
						this.mainMenu = null;
						return 6;
					}
					// With story level 0 completed, the player picks a level from the story picker
					// instead.
					this.mainMenu = null;
					return 14;
				case 16:
					this.mainMenu = null;
					return 17;
				case 17:
					this.mainMenu = null;
					return 7;
				case 18:
					this.mainMenu = null;
					return 8;
				case 19:
					this.mainMenu = null;
					return 3;
				// Link entries open a URL and stay on the menu.
				case 78:
					this.openUrl(GameSettings.upsellUrl);
					break;
				case 79:
					this.openUrl(GameSettings.demoUrl);
					break;
				}
			}
			// Back or cancel from the main menu asks whether to exit.
			if (this.cancelPressed() || this.backPressed()) {
				return 3;
			}
		}
		return 0;
	}

	/**
	 * In demo confirmation mode it paints the notice once per full redraw; otherwise the menu is
	 * painted every frame, with a blinking link entry when an upsell or demo build adds one.
	 */
	private void drawMainMenu(Graphics graphics) {
		if (this.confirming && GameSettings.demoEnabled) {
			if (this.redraw) {
				this.drawBackground(graphics);
				this.drawHud(graphics);
				if (GameSettings.demoEnabled) {
					if (this.levelsLeft > 0) {
						new MessageBox(this.frame, this.getString(80) + "\n\n" + GameSettings.demoLevels + " " + this.getString(81), this.textFont).paint(graphics);
					} else {
						new MessageBox(this.frame, this.getString(82), this.textFont).paint(graphics);
					}
				}
			}
		} else if (!GameSettings.upsellEnabled && !GameSettings.demoEnabled) {
			this.mainMenu.paint(graphics, false, this);
		} else {
			int linkItem = -1;
			if (!GameSettings.demoEnabled && GameSettings.upsellEnabled) {
				linkItem = 2;
			} else if (GameSettings.demoEnabled && GameSettings.upsellEnabled) {
				linkItem = 2;
			}
			// The link entry blinks between its label and string 1.
			if (linkItem != -1) {
				// blinkCounter runs from 0 to 19: values 0 to 9 show the link label and 10 to 19
				// show string 1, and it is reset once it reaches 20, so each half lasts ten
				// frames.
				if (blinkCounter++ % 20 >= 10) {
					this.mainMenu.setLabel(2, this.getString(1));
				} else if (GameSettings.wapMenu.length() > 0) {
					this.mainMenu.setLabel(2, GameSettings.wapMenu);
				} else {
					this.mainMenu.setLabel(2, this.getString(78));
				}
			}
			this.mainMenu.paint(graphics, false, this);
			if (linkItem != -1 && blinkCounter == 20) {
				blinkCounter = 0;
			}
			if (GameSettings.demoEnabled) {
				this.drawString(graphics, this.getString(83), this.viewWidth >> 1, this.panelGlyphs[0].width - (this.getLineHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
			}
		}
		this.drawHud(graphics);
	}

	/**
	 * Free play has 26 levels, indices 0 to 25, or GameSettings.demoLevels levels in the demo.
	 */
	private int updateLevelPick(int delta) {
		if (GameSettings.demoEnabled) {
			this.levelsLeft = GameSettings.demoLevels;
		} else {
			this.levelsLeft = 26;
		}
		// Demo builds ask for confirmation after a level is picked: confirming returns 5 to set it
		// up, and back returns to the picker.
		if (this.confirming && GameSettings.demoEnabled) {
			if (this.levelsLeft > 0) {
				if (this.confirmPressed()) {
					this.confirming = false;
					return 5;
				}
				if (this.backPressed()) {
					this.confirming = false;
					this.redraw = true;
					this.setButtonLabels(4, 7);
				}
			}
		} else {
			// Set on entering state 9 to force one full repaint of the picker; drawLevelPick draws
			// nothing while it is set.
			if (this.needsRefresh) {
				this.needsRefresh = false;
				this.frame.fullClip = true;
				this.redraw = true;
			}
			this.levelPicker.hasPrevious = this.levelIndex > 0;
			this.levelPicker.hasNext = this.levelIndex < 25;
			if (GameSettings.demoEnabled) {
				// A non-negative result is the picked level; the upper bound is the last playable
				// index.
				this.levelIndex = this.levelPicker.navigate(delta, GameSettings.demoLevels - 1);
			} else {
				this.levelIndex = this.levelPicker.navigate(delta, 25);
			}
			if (this.levelIndex >= 0) {
				if (!GameSettings.demoEnabled) {
					return 5;
				}
				this.confirming = true;
				this.redraw = true;
				this.setButtonLabels(6, 7);
			}
			if (this.backPressed()) {
				this.levelPicker = null;
				return 10;
			}
		}
		return 0;
	}

	private void drawLevelPick(Graphics graphics) {
		if (this.confirming && GameSettings.demoEnabled) {
			if (this.redraw) {
				graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
				this.drawBackground(graphics);
				this.drawHud(graphics);
				if (this.levelsLeft > 0) {
					new MessageBox(this.frame, this.getString(80) + "\n\n" + GameSettings.demoLevels + " " + this.getString(81), this.textFont).paint(graphics);
					return;
				}
				new MessageBox(this.frame, this.getString(82), this.textFont).paint(graphics);
				return;
			}
			return;
		}
		if (this.needsRefresh) {
			return;
		}
		this.levelPicker.paint(graphics, this, 50, true);
		this.drawHud(graphics);
	}

	/**
	 * Code 21 starts a random board, marked by levelIndex -1, and returns 5 for setup; code 22
	 * returns 14 to open the level picker. Demo builds list only code 22, as setState shortens the
	 * list.
	 */
	private int updateFreePlayMenu() {
		if (this.freePlayMenu.handleInput()) {
			this.storyMode = false;
			switch (this.freePlayCodes[this.freePlayMenu.selected]) {
			case 21:
				this.freePlayMenu = null;
				if (GameSettings.demoEnabled) {
					this.levelIndex = -1;
					this.confirming = true;
					this.redraw = true;
					this.setButtonLabels(6, 7);
					break;
				}
				this.levelIndex = -1;
				return 5;
			case 22:
				this.freePlayMenu = null;
				return 14;
			}
		}
		if (this.backPressed()) {
			this.freePlayMenu = null;
			return 10;
		}
		return 0;
	}

	private void drawFreePlayMenu(Graphics graphics) {
		if (this.confirming && GameSettings.demoEnabled) {
			if (this.redraw) {
				this.drawBackground(graphics);
				this.drawHud(graphics);
				if (this.levelsLeft > 0) {
					new MessageBox(this.frame, this.getString(80) + "\n\n" + GameSettings.demoLevels + " " + this.getString(81), this.textFont).paint(graphics);
					return;
				}
				new MessageBox(this.frame, this.getString(82), this.textFont).paint(graphics);
				return;
			}
		} else {
			this.freePlayMenu.paint(graphics, true, this);
			this.drawHud(graphics);
		}
	}

	/**
	 * Picks a story level from 0 up to levelCount, the first one not completed. Level 0 with the
	 * tutorial flag on returns 9 so story text round 1 plays first, and other picks return 6 for
	 * setup. In demo builds the result is kept in pendingResult and returned once the notice is
	 * confirmed.
	 */
	private int updateStoryPicker(int delta) {
		this.levelsLeft = GameSettings.demoLevels;
		if (GameSettings.demoEnabled) {
			this.levelsLeft = GameSettings.demoLevels;
		} else {
			this.levelsLeft = 36;
		}
		if (this.confirming && GameSettings.demoEnabled) {
			if (this.levelsLeft > 0) {
				if (this.confirmPressed()) {
					this.confirming = false;
					return this.pendingResult;
				}
				if (this.backPressed()) {
					this.confirming = false;
					this.redraw = true;
					this.setButtonLabels(4, 7);
				}
			}
		} else {
			this.stagePicker.hasPrevious = this.levelIndex > 0;
			this.stagePicker.hasNext = this.levelIndex < this.levelCount;
			this.levelIndex = this.stagePicker.navigate(delta, this.levelCount);
			if (this.levelIndex >= 0) {
				if (this.levelIndex == 0) {
					// The first level starts with the tutorial if it is enabled.
					if ((this.saveData[1] & 1) > 0) {
						this.round = 1;
						this.roundProgress = 0;
						if (!GameSettings.demoEnabled) {
							this.redraw = true;
							this.pendingResult = 9;
							return this.pendingResult;
						}
						this.confirming = true;
						this.redraw = true;
						this.setButtonLabels(6, 7);
						this.pendingResult = 9;
					} else {
						if (!GameSettings.demoEnabled) {
							this.redraw = true;
							this.pendingResult = 6;
							return this.pendingResult;
						}
						this.confirming = true;
						this.redraw = true;
						this.setButtonLabels(6, 7);
						this.pendingResult = 6;
					}
				} else {
					if (!GameSettings.demoEnabled) {
						this.redraw = true;
						this.pendingResult = 6;
						return this.pendingResult;
					}
					this.confirming = true;
					this.redraw = true;
					this.setButtonLabels(6, 7);
					this.pendingResult = 6;
				}
			}
			if (this.backPressed()) {
				this.stagePicker = null;
				return 10;
			}
		}
		return 0;
	}

	private void drawStoryPicker(Graphics graphics) {
		if (this.confirming && GameSettings.demoEnabled) {
			if (this.redraw) {
				this.drawBackground(graphics);
				this.drawHud(graphics);
				if (this.levelsLeft > 0) {
					new MessageBox(this.frame, this.getString(80) + "\n\n" + GameSettings.demoLevels + " " + this.getString(81), this.textFont).paint(graphics);
					return;
				}
				new MessageBox(this.frame, this.getString(82), this.textFont).paint(graphics);
				return;
			}
		} else {
			this.stagePicker.paint(graphics, this, 14, false);
			this.drawHud(graphics);
		}
	}

	/**
	 * Toggles sound and the tutorial flag in place, rewriting the entry's code and label, and
	 * returns 11 to open the controls text or 10 to go back.
	 */
	private int handleSettings() {
		if (this.settingsMenu.handleInput()) {
			int selectedIndex = this.settingsMenu.selected;
			if (selectedIndex < this.settingsCodes.length) {
				switch (this.settingsCodes[selectedIndex]) {
				case 24:
					return 11;
				case 25:
				case 26: {
					boolean playing = this.sound.isPlaying();
					this.sound.setPlaying(!playing);
					// Code 25 labels sound on and 26 sound off: turning sound off while it plays
					// stores 26.
					this.settingsCodes[selectedIndex] = !playing ? 25 : 26;
					this.settingsMenu.setLabel(selectedIndex, this.getString(this.settingsCodes[selectedIndex]));
					// From the main menu the menu music restarts at once; from the pause menu
					// currentSound becomes -1, so the level track is queued again when play
					// resumes.
					if (!this.fromPauseMenu) {
						this.sound.queue(0);
						this.currentSound = 0;
						break;
					}
					this.currentSound = -1;
					break;
				}
				case 29:
				case 30:
					// Toggle the tutorial flag.
					this.saveData[1] = (byte) (1 - (this.saveData[1] & 1));
					if (this.settingsCodes[selectedIndex] == 29) {
						this.settingsCodes[selectedIndex] = 30;
					} else {
						this.settingsCodes[selectedIndex] = 29;
					}
					this.settingsMenu.setLabel(selectedIndex, this.getString(this.settingsCodes[selectedIndex]));
					if (this.saveOk) {
						GameCanvas.saveRecord(0, this.saveData);
					}
					break;
				}
			}
		}
		if (this.backPressed()) {
			return 10;
		}
		return 0;
	}

	private void drawSettings(Graphics graphics) {
		this.settingsMenu.paint(graphics, true, this);
		this.drawHud(graphics);
	}

	private int updateControls(int delta) {
		this.controlsText.update(delta);
		if (this.backPressed()) {
			this.controlsText = null;
			return 10;
		}
		return 0;
	}

	/**
	 * Opened from the pause menu, the in-game footer is drawn only on full redraws under the text;
	 * from the main menu the menu footer is drawn over it every frame.
	 */
	private void drawControls(Graphics graphics) {
		if (this.fromPauseMenu && this.redraw) {
			this.drawHud(graphics);
		}
		this.controlsText.paint(graphics, this);
		if (!this.fromPauseMenu) {
			this.drawHud(graphics);
		}
	}

	private int updateHighScores() {
		if (this.backPressed()) {
			this.statsDialog = null;
			return 10;
		}
		return 0;
	}

	private void drawHighScores(Graphics graphics) {
		if (this.redraw) {
			this.drawBoardScene(graphics);
			this.drawHud(graphics);
			this.statsDialog.paint(graphics);
		}
	}

	private int updateHelp(int delta) {
		this.helpText.update(delta);
		if (this.backPressed()) {
			this.helpText = null;
			return 10;
		}
		return 0;
	}

	private void drawHelp(Graphics graphics) {
		this.helpText.paint(graphics, this);
		this.drawHud(graphics);
	}

	private int updateExitDialog() {
		if (this.confirmPressed()) {
			this.exitDialog = null;
			return 3;
		}
		if (this.backPressed()) {
			this.exitDialog = null;
			return 10;
		}
		return 0;
	}

	private void drawExitDialog(Graphics graphics) {
		if (this.redraw) {
			this.drawBackground(graphics);
			this.drawHud(graphics);
			this.exitDialog.paint(graphics);
		}
	}

	/**
	 * Loads a level over nine calls. Step 1 frees menu assets, builds the level with startRound
	 * and marks which tile types it uses; steps 3 to 6 load the sprites of only those types,
	 * reusing any already loaded, and bind glyphs to their sheets; step 7 makes the animations and
	 * step 8 returns 4.
	 */
	private int updateSetup() {
		switch (this.stepIndex) {
		case 0:
			this.setMenuCode(this.menuCode);
			if (this.menuFont == null) {
				this.menuFont = ResourceLoader.loadFrames(3078);
			}
			if (this.medalGlyphs == null) {
				this.medalGlyphs = ResourceLoader.loadFrames(3077);
			}
			this.stepIndex++;
			break;
		case 1:
			this.redraw = true;
			this.frame.fullClip = true;
			this.setupDialog.setText(this.getString(23));
			this.sound.unload(0);
			this.headerFont = null;
			this.panelGlyphs = null;
			// Story levels load only the types listed in their data; free play unlocks every type,
			// which lets retries and new random boards skip setup.
			if (this.storyMode) {
				this.startRound(18);
				// Only the tile types of the level are loaded.
				for (int i = 0; i < this.tileTypes.length; i++) {
					// Unused entries of tileTypes are -1 and match no case.
					switch (this.tileTypes[i]) {
					case 0:
						this.tile0Unlocked = true;
						break;
					case 1:
						this.tile1Unlocked = true;
						break;
					case 2:
						this.tile2Unlocked = true;
						break;
					case 3:
						this.tile3Unlocked = true;
						break;
					case 4:
						this.tile4Unlocked = true;
						break;
					// Tiles 5 and 7 share one sheet, so either type unlocks both.
					case 5:
					case 7:
						this.tile5Unlocked = true;
						break;
					case 6:
						this.tile6Unlocked = true;
						break;
					}
				}
			} else {
				this.startRound(21);
				this.tile0Unlocked = true;
				this.tile1Unlocked = true;
				this.tile2Unlocked = true;
				this.tile3Unlocked = true;
				this.tile4Unlocked = true;
				this.tile5Unlocked = true;
				this.tile6Unlocked = true;
			}
			this.stepIndex++;
			break;
		case 2:
			if (this.tileSheets == null) {
				this.tileSheets = new AnimSet[7];
			}
			if (this.movingTile == null) {
				this.movingTile = new SpriteAnimation();
			}
			if (this.slidingTile == null) {
				this.slidingTile = new SpriteAnimation();
			}
			this.stepIndex++;
			break;
		case 3:
			if (this.tile1Unlocked) {
				if (this.tileSheets[1] == null) {
					this.tileSheets[1] = ResourceLoader.loadAnimSet(7168);
				}
				if (this.tile1Glyphs == null) {
					this.tile1Glyphs = ResourceLoader.loadFrames(7169);
				}
				this.tileSheets[1].frames = this.tile1Glyphs;
			}
			if (this.tile3Unlocked) {
				if (this.tile3Glyphs == null) {
					this.tile3Glyphs = ResourceLoader.loadFrames(9217);
				}
				if (this.tileSheets[3] == null) {
					this.tileSheets[3] = ResourceLoader.loadAnimSet(9216);
				}
				this.tileSheets[3].frames = this.tile3Glyphs;
			}
			if (this.boardFrames == null) {
				this.boardFrames = ResourceLoader.loadFrames(5122);
			}
			if (this.boardSheet == null) {
				this.boardSheet = ResourceLoader.loadAnimSet(5120);
			}
			// Fresh bounds each setup; index 3 of footerBounds is read as the footer height by
			// layoutFrame and by the score popup.
			this.footerBounds = new int[5];
			this.boardBounds = new int[5];
			if (this.footerSheet == null) {
				this.footerSheet = ResourceLoader.loadAnimSet(5121);
				this.footerSheet.frames = ResourceLoader.loadFrames(5123);
			}
			this.footerSheet.collectParts(0, 0, this.footerBounds, 0);
			this.boardSheet.collectParts(0, 0, this.boardBounds, 0);
			if (this.tile4Unlocked) {
				if (this.tileSheets[4] == null) {
					this.tileSheets[4] = ResourceLoader.loadAnimSet(10240);
				}
				if (this.tile4Glyphs == null) {
					this.tile4Glyphs = ResourceLoader.loadFrames(10241);
				}
				this.tileSheets[4].frames = this.tile4Glyphs;
			}
			this.stepIndex++;
			break;
		case 4:
			this.sound.unload(1);
			this.sound.unload(2);
			// Slots 1 and 2 hold the two level tracks; setState queues 1 + musicTrack, and
			// musicTrack is a single bit.
			this.sound.load(2, 4107, -1, 0);
			this.sound.load(1, 4106, -1, 0);
			if (this.selectorGlyphs == null) {
				this.selectorGlyphs = ResourceLoader.loadFrames(4099);
			}
			if (this.buttonGlyphs == null) {
				this.buttonGlyphs = ResourceLoader.loadFrames(4101);
			}
			if (this.overlayFont == null) {
				this.overlayFont = ResourceLoader.loadFrames(4098);
			}
			this.stepIndex++;
			break;
		case 5:
			if (this.selectorSheet == null) {
				this.selectorSheet = ResourceLoader.loadAnimSet(4096);
				this.selectorSheet.frames = this.selectorGlyphs;
			}
			if (this.starGlyphs == null) {
				this.starGlyphs = ResourceLoader.loadFrames(4100);
			}
			if (this.buttonSheet == null) {
				this.buttonSheet = ResourceLoader.loadAnimSet(4097);
				this.buttonSheet.frames = this.buttonGlyphs;
			}
			if (this.tile2Unlocked) {
				if (this.tileSheets[2] == null) {
					this.tileSheets[2] = ResourceLoader.loadAnimSet(8192);
				}
				if (this.tile2Glyphs == null) {
					this.tile2Glyphs = ResourceLoader.loadFrames(8193);
				}
				this.tileSheets[2].frames = this.tile2Glyphs;
			}
			if (this.tile6Unlocked && this.tile6Glyphs == null) {
				this.tile6Glyphs = ResourceLoader.loadFrames(6147);
			}
			this.stepIndex++;
			break;
		case 6:
			if (this.tile5Unlocked && this.tile5Glyphs == null) {
				this.tile5Glyphs = ResourceLoader.loadFrames(6148);
			}
			if (this.tile0Unlocked) {
				if (this.tile0Glyphs == null) {
					this.tile0Glyphs = ResourceLoader.loadFrames(6149);
				}
				if (this.tileSheets[0] == null) {
					this.tileSheets[0] = ResourceLoader.loadAnimSet(6146);
				}
				this.tileSheets[0].frames = this.tile0Glyphs;
			}
			if (this.tile5Unlocked) {
				if (this.tileSheets[5] == null) {
					this.tileSheets[5] = ResourceLoader.loadAnimSet(6145);
				}
				// The same sheet serves both gate animations.
				this.tileSheets[5].frames = this.tile5Glyphs;
			}
			if (this.holeGlyphs == null) {
				this.holeGlyphs = ResourceLoader.loadFrames(6150);
			}
			if (this.tile6Unlocked) {
				if (this.tileSheets[6] == null) {
					this.tileSheets[6] = ResourceLoader.loadAnimSet(6144);
				}
				this.tileSheets[6].frames = this.tile6Glyphs;
			}
			this.stepIndex++;
			break;
		case 7:
			if (this.selectorAnim == null) {
				this.selectorAnim = new SpriteAnimation();
				this.selectorAnim.data = this.selectorSheet;
				this.selectorAnim.setSequence(0);
			}
			if (this.tile6Unlocked) {
				if (this.tile6Anim == null) {
					this.tile6Anim = new SpriteAnimation();
					this.tile6Anim.data = this.tileSheets[6];
				}
				this.tile6Anim.setSequence(0);
			}
			if (this.tile5Unlocked) {
				if (this.gate7Anim == null) {
					this.gate7Anim = new SpriteAnimation();
					this.gate7Anim.data = this.tileSheets[5];
				}
				// Separate animation objects on one sheet let the 7 and the 5 run different
				// sequences, 0 and 1 at rest.
				if (this.gate5Anim == null) {
					this.gate5Anim = new SpriteAnimation();
					this.gate5Anim.data = this.tileSheets[5];
				}
				this.gate7Anim.setSequence(0);
				this.gate5Anim.setSequence(1);
			}
			this.stepIndex++;
			break;
		case 8:
			// The sheets now hold these glyph arrays, so the fields that only fed them are
			// dropped.
			ResourceLoader.setData(null);
			this.selectorGlyphs = null;
			this.buttonGlyphs = null;
			this.tile6Glyphs = null;
			this.tile5Glyphs = null;
			this.stepIndex = 0;
			return 4;
		}
		return 0;
	}

	private void drawSetup(Graphics graphics) {
		if (this.redraw) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
			this.setupDialog.paint(graphics);
		}
		// Same placement as drawLoading: centered, two sprite heights above the frame's bottom.
		int sx = this.frame.getX() + (this.frame.getWidth() - this.progressBounds[2] >> 1);
		int sy = this.frame.getY() + this.frame.getHeight() - (this.progressBounds[3] << 1);
		this.progressSheet.drawFrame(graphics, this.stepIndex, sx, sy, 0);
	}

	/**
	 * Confirm or the ok soft key dismisses the objective; outside the play states both are
	 * accepted.
	 */
	private int updateObjective() {
		if (!this.confirmPressed() && !this.okPressed()) {
			return 0;
		}
		return 4;
	}

	/**
	 * Paints only on full redraws: the board, the frame with the objective text and, for modes
	 * other than 2 and 3, a table of three rank thresholds with the best rank at the top.
	 */
	private void drawObjective(Graphics graphics) {
		if (!this.redraw) {
			return;
		}
		this.drawBoardScene(graphics);
		this.setGlyphs(this.textFont);
		int x = this.frame.getX();
		int y = this.frame.getY();
		// Leaves room for three text lines plus a 7-pixel margin at the bottom of the frame.
		int tableY = y + this.frame.getHeight() - 3 * this.getLineHeight() - 7;
		this.frame.paint(graphics);
		this.textLayout.draw(graphics, x + 11, y + 25, Graphics.TOP | Graphics.HCENTER);
		if (this.gameMode != 2 && this.gameMode != 3) {
			for (int i = 0; i < this.thresholds.length; i++) {
				// Row i shows starGlyphs[2 - i] next to thresholds[i].
				this.starGlyphs[2 - i].draw(graphics, x + 22 - 6, tableY + i * this.getLineHeight() + 3, 0);
				int textX = x + ((11 + this.starGlyphs[2 - i].width) << 1) - 6;
				// Timed modes 4 to 7 hold thresholds in milliseconds and show them as m:ss.
				if (this.gameMode != 4 && this.gameMode != 5 && this.gameMode != 6 && this.gameMode != 7) {
					this.drawString(graphics, this.thresholds[i] + " " + this.unitLabel, textX, tableY + i * this.getLineHeight(), Graphics.TOP | Graphics.LEFT);
				} else {
					// 95000 ms gives 95000 / 60000 = 1 minute and 35000 / 1000 = 35 seconds, shown
					// as 1:35; 65000 gives 1:05 and 60000 gives 1:00.
					String text = this.thresholds[i] / 60000 + ":";
					int seconds = this.thresholds[i] % 60000 / 1000;
					String time;
					if (seconds == 0) {
						time = text + "00";
					} else if (seconds <= 9) {
						time = text + "0" + seconds;
					} else {
						time = text + seconds;
					}
					this.drawString(graphics, time, textX, tableY + i * this.getLineHeight(), Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Runs one frame of a fixed level and returns 4 when it ends, 12 to pause, else 0.
	 * progressBase + levelIndex is the level's save byte, so story level 4 uses byte 18 and free
	 * play level 2 byte 52. Untimed modes other than 3 end when no move is left and are ranked
	 * then; timed modes and mode 3 check for a win after every move.
	 */
	private int tickBoard(int delta, int progressBase) {
		// With cheats enabled, holding this button wins the level with the best rank.
		if (GameSettings.cheatsEnabled && this.isHeld((byte) 10)) {
			this.matchResult = 3;
			return 4;
		}
		if (!this.timed && this.gameMode != 3) {
			// The level ends when no move is left.
			if (this.updateBoard(delta) && !this.resolveLines()) {
				this.showPopup = false;
				switch (this.gameMode) {
				case 0:
					this.rankByTileCount(progressBase + this.levelIndex);
					break;
				case 1:
					this.rankByScore(progressBase + this.levelIndex);
					break;
				case 2:
					this.rankByFinish(progressBase + this.levelIndex);
					break;
				default:
					this.matchResult = 1;
					break;
				}
				// matchResult 0 means the level was lost; a win saves and sets one pair of soft
				// key labels, a loss sets another.
				if (this.matchResult > 0) {
					if (this.saveOk) {
						GameCanvas.saveRecord(0, this.saveData);
					}
					this.setButtonLabels(6, 1);
				} else {
					this.setButtonLabels(2, 3);
				}
				return 4;
			}
		} else {
			boolean keepPlaying = false;
			if (this.timed) {
				// elapsed is capped at timeLimit, so the timer stops there and the equality test
				// further down can detect that time ran out.
				this.elapsed += delta;
				this.elapsed = Math.min(this.elapsed, this.timeLimit);
			}
			if (this.updateBoard(delta)) {
				boolean solved = false;
				switch (this.gameMode) {
				case 3:
					solved = this.checkSolved(progressBase + this.levelIndex);
					break;
				case 4:
				case 5:
				case 6:
				case 7:
					solved = this.checkAnyMatch(progressBase + this.levelIndex);
					break;
				}
				// resolveLines also runs after a win, keeping lineEnds cleared and onlyOneLeft
				// current.
				if (!this.resolveLines()) {
					// No move left and no win is a loss; moves left and no win keep the level
					// going; a win ends it.
					if (!solved) {
						this.matchResult = 0;
					}
				} else if (!solved) {
					keepPlaying = true;
				}
			} else if (this.timed && this.elapsed == this.timeLimit) {
				keepPlaying = false;
				this.matchResult = 0;
			} else {
				keepPlaying = true;
			}
			if (!keepPlaying) {
				if (this.matchResult > 0) {
					if (this.saveOk) {
						GameCanvas.saveRecord(0, this.saveData);
					}
					this.setButtonLabels(6, 1);
				} else {
					this.setButtonLabels(2, 3);
				}
				return 4;
			}
		}
		if (this.backPressed()) {
			return 12;
		}
		return 0;
	}

	/**
	 * Rank 3 needs tileCount at most thresholds[0], rank 2 at most thresholds[1], rank 1 at most
	 * thresholds[2], and the first one met is kept. With thresholds {2, 5, 9} and 4 tiles left, 4
	 * > 2 is skipped and 4 <= 5 gives rank 2.
	 */
	private void rankByTileCount(int progressMode) {
		this.matchResult = 0;
		for (int j = this.thresholds.length - 1; j >= 0; j--) {
			if (this.tileCount > this.thresholds[this.thresholds.length - j - 1]) {
				continue;
			}
			this.matchResult = 1 + j;
			// Only a better rank is stored: &= 4 keeps the completion bit, then the rank is added.
			// A byte of 5 (completed, rank 1) raised to rank 2 becomes 4 + 2 = 6.
			if ((this.saveData[progressMode] & 3) < 1 + j) {
				this.saveData[progressMode] &= 4;
				this.saveData[progressMode] += 1 + j;
			}
			break;
		}
	}

	/**
	 * Same order as rankByTileCount, but the score must reach the threshold: thresholds {5000,
	 * 3000, 1000} and a score of 3500 give rank 2.
	 */
	private void rankByScore(int progressMode) {
		this.matchResult = 0;
		for (int j = this.thresholds.length - 1; j >= 0; j--) {
			if (this.score < this.thresholds[this.thresholds.length - j - 1]) {
				continue;
			}
			this.matchResult = 1 + j;
			if ((this.saveData[progressMode] & 3) < 1 + j) {
				this.saveData[progressMode] &= 4;
				this.saveData[progressMode] += 1 + j;
			}
			break;
		}
	}

	/**
	 * Gives rank 3 or nothing: exactly one plain tile must be left and the highlighted cell must
	 * hold a plain tile, so the last tile has to end on the target.
	 */
	private void rankByFinish(int progressMode) {
		this.matchResult = 0;
		if (this.tileCount == 1 && this.board[this.highlightPos[0]][this.highlightPos[1]] <= 4) {
			this.matchResult = 3;
			if ((this.saveData[progressMode] & 3) < 3) {
				this.saveData[progressMode] &= 4;
				this.saveData[progressMode] += 3;
			}
		}
	}

	/**
	 * Wins with rank 3 once no cell holds targetType, saving at once, and returns whether it won.
	 */
	private boolean checkSolved(int progressMode) {
		this.matchResult = 0;
		if (this.boardClear()) {
			this.matchResult = 3;
			if ((this.saveData[progressMode] & 3) < 3) {
				this.saveData[progressMode] &= 4;
				this.saveData[progressMode] += 3;
			}
			if (this.saveOk) {
				GameCanvas.saveRecord(0, this.saveData);
			}
		}
		if (this.matchResult > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Checks the win rule of the timed mode, then ranks by elapsed time, thresholds[0] for rank 3
	 * down to thresholds[2] for rank 1. Since elapsed is capped at timeLimit, which is
	 * thresholds[2], any win gets at least rank 1. With thresholds {30000, 60000, 90000} and 45000
	 * ms elapsed, the rank is 2.
	 */
	private boolean checkAnyMatch(int progressMode) {
		this.matchResult = 0;
		// Mode 4 needs tileCount at most goal, mode 5 a score of at least goal, mode 6 a single
		// plain tile on the highlighted cell, and mode 7 no cell left of targetType.
		if (this.gameMode == 4 && this.tileCount <= this.goal || this.gameMode == 5 && this.score >= this.goal
				|| this.gameMode == 6 && this.tileCount == 1 && this.board[this.highlightPos[0]][this.highlightPos[1]] <= 4
				|| this.gameMode == 7 && this.boardClear()) {
			// The rank depends on the elapsed time.
			for (int i = this.thresholds.length - 1; i >= 0; i--) {
				if (this.elapsed <= this.thresholds[this.thresholds.length - i - 1]) {
					this.matchResult = 1 + i;
					if ((this.saveData[progressMode] & 3) < 1 + i) {
						this.saveData[progressMode] &= 4;
						this.saveData[progressMode] += 1 + i;
					}
					break;
				}
			}
		}
		if (this.matchResult > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns false at the first cell holding targetType, true when no cell does.
	 */
	private boolean boardClear() {
		boolean result = true;
		for (int c = 0; c < this.board.length; c++) {
			for (int r = 0; r < this.board[c].length; r++) {
				if (!(result = this.board[c][r] != this.targetType)) {
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * Returns 3 for the menus, 9 for the story text that follows a level, 10 to retry and 15 for
	 * the next level. The first branch handles the demo end notice, the second the full game's
	 * last level won, the third the usual end of a level.
	 */
	private int updateLevelEnd() {
		if (this.levelsLeft <= 0 && GameSettings.demoEnabled && this.matchResult > 0 && this.gameOverShown || GameSettings.demoEnabled && this.matchResult <= 0 && this.gameOverShown) {
			this.setButtonLabels(2, 3);
			if (this.confirmPressed()) {
				this.gameOverShown = false;
				this.openUrl(GameSettings.demoUrl);
				return 3;
			}
			if (this.backPressed()) {
				this.gameOverShown = false;
				return 3;
			}
		} else if (this.levelsLeft <= 0 && this.matchResult > 0 && !GameSettings.demoEnabled) {
			this.setButtonLabels(2, 1);
			if (this.confirmPressed()) {
				// The last story level with the tutorial flag on still shows its closing story
				// text.
				if (this.lastState == 18 && (this.saveData[1] & 1) > 0) {
					return 9;
				}
				return 3;
			}
		} else {
			if (this.confirmPressed() || this.okPressed()) {
				// In a demo with no levels left, a win raises the end notice instead of
				// continuing.
				if (this.levelsLeft > 0 || this.matchResult <= 0 || !GameSettings.demoEnabled) {
					if (this.matchResult > 0) {
						boolean advance = false;
						int slot = this.levelIndex + 14;
						// A story text comes first if the tutorial is enabled.
						if (this.lastState == 18 && this.round > 0) {
							if ((this.saveData[1] & 1) > 0) {
								this.setButtonLabels(1, 1);
							} else {
								advance = true;
							}
						} else {
							advance = true;
						}
						// Story levels with a nonzero round go to their story text, which then
						// marks completion and advances levelIndex itself; other levels are marked
						// and advanced here.
						if (advance) {
							if (this.lastState == 18) {
								// Here only story levels get the completion bit; slot is 14 +
								// levelIndex.
								this.saveData[slot] |= 4;
							}
							if (this.saveOk) {
								GameCanvas.saveRecord(0, this.saveData);
							}
							this.levelIndex++;
							// Past free play level 25 or story level 35 the run ends and the menus
							// return.
							if (this.lastState == 21 && this.levelIndex == 26 || this.lastState == 18 && this.levelIndex == 36) {
								return 3;
							}
							this.startRound(this.lastState);
							this.levelEndDialog = null;
							return 15;
						}
						this.levelEndDialog = null;
						return 9;
					}
					// A loss rebuilds the same level for a retry.
					this.startRound(this.lastState);
					this.levelEndDialog = null;
					return 10;
				}
				this.gameOverShown = true;
			}
			if (this.matchResult <= 0 && this.backPressed()) {
				if (!GameSettings.demoEnabled) {
					this.levelEndDialog = null;
					return 3;
				}
				this.gameOverShown = true;
			}
		}
		return 0;
	}

	/**
	 * On a win it paints the medal for the rank, centered in the space below the frame's 25-pixel
	 * top and above a 7-pixel margin and the text, with the text right under it; on a loss it
	 * paints levelEndDialog.
	 */
	private void drawLevelEnd(Graphics graphics) {
		if (!this.redraw) {
			return;
		}
		this.drawBoardScene(graphics);
		if (GameSettings.demoEnabled && this.gameOverShown) {
			new MessageBox(this.frame, this.getString(82), this.textFont).paint(graphics);
			return;
		}
		this.setGlyphs(this.textFont);
		if (this.matchResult > 0) {
			int x = this.frame.getX();
			int y = this.frame.getY();
			int w = this.frame.getWidth();
			int h = this.frame.getHeight();
			this.frame.paint(graphics);
			TextLayout layout = new TextLayout(this);
			layout.setText(this.getString(68), w - 22);
			int sx = x + (w - this.medalGlyphs[this.matchResult - 1].width >> 1);
			int sy = y + 25 + (h - 25 - 7 - this.medalGlyphs[this.matchResult - 1].height - layout.getLineCount() * this.getLineHeight() >> 1);
			this.medalGlyphs[this.matchResult - 1].draw(graphics, sx, sy, 0);
			layout.draw(graphics, x + 11, sy + this.medalGlyphs[this.matchResult - 1].height, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		this.levelEndDialog.paint(graphics);
	}

	/**
	 * Frees level assets over nine calls before a story text, then reloads the strings with
	 * pendingLoad set so the alternate table is used, and returns 4. If no level was ever set up,
	 * tileSheets is null and steps 0 to 4 only advance the counter and refresh the dialog.
	 */
	private int updateUnload() {
		if (this.stepIndex < 5 && this.tileSheets == null) {
			this.stepIndex++;
			this.redraw = true;
			this.frame.fullClip = true;
			this.busyDialog.setText(this.getString(23));
			return 0;
		}
		switch (this.stepIndex) {
		case 0:
			this.tileSheets[6] = null;
			this.holeGlyphs = null;
			this.tileSheets[5] = null;
			this.tileSheets[0] = null;
			this.tile0Glyphs = null;
			this.tile2Glyphs = null;
			this.stepIndex++;
			break;
		case 1:
			this.redraw = true;
			this.frame.fullClip = true;
			this.busyDialog.setText(this.getString(23));
			this.tileSheets[2] = null;
			this.buttonSheet = null;
			this.starGlyphs = null;
			this.selectorSheet = null;
			this.overlayFont = null;
			this.stepIndex++;
			break;
		case 2:
			this.medalGlyphs = null;
			this.menuFont = null;
			this.tile4Glyphs = null;
			this.tileSheets[4] = null;
			this.footerSheet = null;
			this.boardSheet = null;
			this.boardFrames = null;
			this.stepIndex++;
			break;
		case 3:
			this.tileSheets[3] = null;
			this.tile3Glyphs = null;
			this.tile1Glyphs = null;
			this.tileSheets[1] = null;
			this.movingTile = null;
			this.stepIndex++;
			break;
		case 4:
			this.slidingTile = null;
			this.tile6Anim = null;
			this.gate7Anim = null;
			this.gate5Anim = null;
			this.selectorAnim = null;
			this.stepIndex++;
			break;
		case 5:
			// Without a level, the earlier steps did not free these menu glyphs.
			if (this.tileSheets == null) {
				this.medalGlyphs = null;
				this.menuFont = null;
				this.panelGlyphs = null;
			}
			this.stepIndex++;
			break;
		case 6:
			// setMenuCode loads the 13312-based table for the current language this once.
			this.pendingLoad = true;
			this.setMenuCode(this.menuCode);
			this.stepIndex++;
			break;
		case 7:
			this.stepIndex++;
			break;
		case 8:
			ResourceLoader.setData(null);
			this.stepIndex = 0;
			this.busyDialog = null;
			return 4;
		}
		return 0;
	}

	private void drawUnload(Graphics graphics) {
		if (this.redraw) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
			this.busyDialog.paint(graphics);
		}
		int sx = this.frame.getX() + (this.frame.getWidth() - this.progressBounds[2] >> 1);
		int sy = this.frame.getY() + this.frame.getHeight() - (this.progressBounds[3] << 1);
		this.progressSheet.drawFrame(graphics, this.stepIndex, sx, sy, 0);
	}

	/**
	 * Confirm moves to the next page, string stepTextIds[round - 1] + roundProgress. After the
	 * last page a round above 1 marks levelIndex completed and advances it, while round 1 only
	 * saves. Round 1 has 4 pages, strings 6 to 9, and the fourth confirm returns 4 to set up level
	 * 0; the last round, 36, returns 3 to the menus.
	 */
	private int updateStoryText(int delta) {
		if (GameSettings.demoEnabled && this.gameOverShown) {
			if (this.confirmPressed()) {
				this.gameOverShown = false;
				this.openUrl(GameSettings.demoUrl);
				return 3;
			}
			if (this.backPressed()) {
				this.gameOverShown = false;
				return 3;
			}
		}
		// The skip question is up: confirm leaves for the menus, or raises the demo notice in demo
		// builds; back restores the current page.
		if (this.skipPrompt) {
			if (this.confirmPressed()) {
				if (!GameSettings.demoEnabled) {
					return 3;
				}
				this.gameOverShown = true;
				this.skipPrompt = false;
				this.setMenuCode(this.menuCode);
				this.setButtonLabels(2, 3);
			}
			if (this.backPressed()) {
				// updateScrollText puts back the page text that the question replaced.
				this.updateScrollText();
				this.scroller.resetScroll();
				this.skipPrompt = false;
				this.setButtonLabels(3, 4);
			}
			this.scroller.update(delta);
		} else {
			if (this.confirmPressed()) {
				this.roundProgress++;
				if (this.roundProgress >= stepLengths[this.round - 1]) {
					if (this.round <= stepLengths.length) {
						if (this.round > 1) {
							int slot = this.levelIndex + 14;
							this.saveData[slot] |= 4;
						}
						if (this.saveOk) {
							GameCanvas.saveRecord(0, this.saveData);
						}
						if (this.round > 1) {
							this.levelIndex++;
						}
					}
					// After round 36, the last text, the game returns to the menus.
					if (this.round >= stepLengths.length) {
						return 3;
					}
					return 4;
				}
				this.scroller.resetScroll();
				this.updateScrollText();
				// Pages with code 11 cannot be skipped and get other soft key labels.
				if (this.scroller.pageCode == 11) {
					this.setButtonLabels(3, 0);
				}
				this.redraw = true;
			}
			// Back on a skippable page replaces the text with the skip question, string 5.
			if (this.backPressed() && this.scroller.pageCode != 11) {
				this.scroller.resetScroll();
				this.scroller.setText(this.getString(5));
				this.skipPrompt = true;
				this.setButtonLabels(1, 2);
			}
			this.scroller.update(delta);
		}
		return 0;
	}

	/**
	 * Pages with code 11 are laid out centered from the middle of the screen with their first two
	 * characters removed; other pages are drawn by the scroller.
	 */
	private void drawStoryText(Graphics graphics) {
		if (this.redraw) {
			graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
		}
		this.setGlyphs(this.textFont);
		this.drawHud(graphics);
		if (this.gameOverShown) {
			this.demoDialog.paint(graphics);
			return;
		}
		if (this.scroller.pageCode == 11) {
			this.textLayout.setText(this.getString(stepTextIds[this.round - 1] + this.roundProgress).substring(2), GameCanvas.screenWidth - 4);
			this.textLayout.draw(graphics, 2, GameCanvas.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		this.scroller.paint(graphics);
	}

	private void updateScrollText() {
		String text = this.getString(stepTextIds[this.round - 1] + this.roundProgress);
		this.scroller.setText(text);
	}

	/**
	 * Plays a random board; when a move ends and no move is left the game ends, adding a 10000
	 * bonus if exactly one tile remains.
	 */
	private int tickRandomBoard(int delta) {
		if (this.backPressed()) {
			return 12;
		}
		if (this.updateBoard(delta) && !this.resolveLines()) {
			this.showPopup = false;
			// Bonus for clearing the board down to one tile.
			if (this.onlyOneLeft) {
				// updateResults subtracts it again to show the base score: 12340 with the bonus is
				// shown as 2340 plus 10000.
				this.score += 10000;
			}
			this.setButtonLabels(6, 1);
			return 4;
		}
		return 0;
	}

	/**
	 * The first phase builds the summary once and inserts the score into the three high scores;
	 * after confirm, the second phase asks to play again, where confirm regenerates a random board
	 * and returns 10 and back returns 3.
	 */
	private int updateResults() {
		if (this.levelsLeft <= 0 && GameSettings.demoEnabled && this.matchResult > 0) {
			this.setButtonLabels(2, 3);
			if (this.confirmPressed()) {
				this.gameOverShown = false;
				this.openUrl(GameSettings.demoUrl);
				return 3;
			}
			if (this.backPressed()) {
				this.gameOverShown = false;
				return 3;
			}
		} else if (this.levelsLeft <= 0 && this.matchResult > 0) {
			this.setButtonLabels(2, 1);
			if (this.confirmPressed()) {
				return 3;
			}
		} else if (!this.resultShown) {
			if (!this.recordsSaved) {
				String text = this.getString(37) + "\n" + this.getString(36) + " ";
				String withScore = text + (this.onlyOneLeft ? this.score - 10000 : this.score) + "\n";
				String withBonus = withScore + (this.onlyOneLeft ? this.getString(43) + " " + 10000 : this.getString(43) + " " + 0) + "\n";
				String summary = withBonus + this.getString(44) + " " + this.score;
				this.onlyOneLeft = false;
				this.resultDialog.setText(summary);
				this.redraw = true;
				// The three records are 4-byte integers at offsets 2, 6 and 10 of saveData; they
				// are cached here and reset to -1 afterwards so the next game reads them again.
				if (this.record1 == -1) {
					GameCanvas.readBuffer = this.saveData;
					GameCanvas.readPos = 2;
					this.record1 = GameCanvas.readInt();
					GameCanvas.readPos = 6;
					this.record2 = GameCanvas.readInt();
					GameCanvas.readPos = 10;
					this.record3 = GameCanvas.readInt();
				}
				// Insert the score into the three high scores.
				GameCanvas.writeBuffer = this.saveData;
				// The score takes its place and lower records shift down, dropping the third:
				// records 900, 500, 100 and a score of 600 become 900, 600, 500.
				if (this.score > this.record1) {
					GameCanvas.writePos = 2;
					GameCanvas.writeInt(this.score);
					GameCanvas.writePos = 6;
					GameCanvas.writeInt(this.record1);
					GameCanvas.writePos = 10;
					GameCanvas.writeInt(this.record2);
					if (this.saveOk) {
						GameCanvas.saveRecord(0, this.saveData);
					}
				} else if (this.score > this.record2) {
					GameCanvas.writePos = 6;
					GameCanvas.writeInt(this.score);
					GameCanvas.writePos = 10;
					GameCanvas.writeInt(this.record2);
					if (this.saveOk) {
						GameCanvas.saveRecord(0, this.saveData);
					}
				} else if (this.score > this.record3) {
					GameCanvas.writePos = 10;
					GameCanvas.writeInt(this.score);
					if (this.saveOk) {
						GameCanvas.saveRecord(0, this.saveData);
					}
				}
				this.record1 = -1;
				this.record2 = -1;
				this.record3 = -1;
				this.recordsSaved = true;
			}
			if (this.confirmPressed()) {
				this.resultShown = true;
				this.setButtonLabels(2, 11);
				this.redraw = true;
				this.resultDialog.setText(this.getString(33));
			}
		} else {
			// Cleared every frame of this phase so the next board starts at 0.
			this.score = 0;
			if (this.confirmPressed()) {
				this.startRound(21);
				return 10;
			}
			if (this.backPressed()) {
				return 3;
			}
		}
		return 0;
	}

	/**
	 * Paints the summary only after it was built, and only on full redraws.
	 */
	private void drawResultsScreen(Graphics graphics) {
		if (this.levelsLeft <= 0 && GameSettings.demoEnabled) {
			new MessageBox(this.frame, this.getString(82), this.textFont).paint(graphics);
			return;
		}
		if (this.redraw && this.recordsSaved) {
			this.drawBoardScene(graphics);
			this.resultDialog.paint(graphics);
		}
	}

	/**
	 * Returns 6 to resume story play, 5 for free play, 7 for settings, 13 for high scores and 3 to
	 * quit. The menu is built on first use: random boards offer high scores (27) where fixed
	 * levels offer the objective (41). Restart and quit first ask for confirmation in endDialog.
	 */
	private int updatePauseMenu() {
		if (GameSettings.demoEnabled && this.gameOverShown) {
			if (this.confirmPressed()) {
				this.gameOverShown = false;
				this.openUrl(GameSettings.demoUrl);
				this.quitPending = false;
				this.endMenuCodes = null;
				this.paused = false;
				return 3;
			}
			if (this.backPressed()) {
				this.gameOverShown = false;
				this.quitPending = false;
				this.endMenuCodes = null;
				this.paused = false;
				return 3;
			}
		}
		// setState sets this when the pause came during a shake, so the next frame repaints fully
		// without the offset.
		if (this.refreshPending) {
			this.redraw = true;
			this.refreshPending = false;
		}
		if (this.endMenuCodes == null) {
			if (this.lastState == 21) {
				if (this.levelIndex < 0) {
					this.endMenuCodes = new int[] {34, 40, 27, 17, 42};
				} else {
					this.endMenuCodes = new int[] {34, 40, 41, 17, 42};
				}
			} else {
				this.endMenuCodes = new int[] {34, 40, 41, 17, 42};
			}
			this.endMenu = new ListMenu(this.frame, this.endMenuCodes, this.menuFont);
			this.redraw = true;
		}
		if (this.restartPending) {
			if (this.confirmPressed()) {
				this.restartPending = false;
				// Restart rebuilds the level from its data, or a new random board, and then
				// resumes play.
				this.startRound(this.lastState);
				this.paused = false;
				if (this.lastState == 18) {
					return 6;
				}
				return 5;
			}
			if (this.backPressed()) {
				this.setButtonLabels(4, 7);
				this.restartPending = false;
			}
		} else if (this.quitPending) {
			if (this.confirmPressed()) {
				if (!GameSettings.demoEnabled) {
					this.quitPending = false;
					this.endMenuCodes = null;
					this.paused = false;
					return 3;
				}
				this.gameOverShown = true;
				this.setButtonLabels(4, 7);
				this.quitPending = false;
				this.endMenuCodes = null;
				this.redraw = true;
			}
			if (this.backPressed()) {
				this.setButtonLabels(4, 7);
				this.quitPending = false;
			}
		} else {
			if (this.helpShown) {
				if (this.backPressed()) {
					this.setButtonLabels(4, 7);
					this.helpShown = false;
				}
				return 0;
			}
			if (!this.paused) {
				this.paused = true;
			}
			if (this.endMenu.handleInput()) {
				switch (this.endMenuCodes[this.endMenu.selected]) {
				case 17:
					this.fromPauseMenu = true;
					this.endMenu = null;
					this.endDialog = null;
					return 7;
				case 27:
					this.endMenu = null;
					this.endDialog = null;
					return 13;
				case 34:
					if (this.lastState == 18) {
						this.endMenu = null;
						this.endDialog = null;
						return 6;
					}
					this.endMenu = null;
					this.endDialog = null;
					return 5;
				case 40:
					this.restartPending = true;
					this.endDialog.setText(this.getString(31));
					this.setButtonLabels(2, 3);
					return 0;
				case 41:
					this.setButtonLabels(1, 7);
					this.helpShown = true;
					return 0;
				case 42:
					this.quitPending = true;
					this.endDialog.setText(this.getString(32));
					this.setButtonLabels(2, 3);
					return 0;
				}
			}
			if (this.backPressed()) {
				if (this.lastState == 18) {
					this.endMenu = null;
					this.endDialog = null;
					return 6;
				}
				this.endMenu = null;
				this.endDialog = null;
				return 5;
			}
		}
		return 0;
	}

	/**
	 * Shows, in order of priority, the demo notice, the objective, the menu, or a restart or quit
	 * prompt over the board.
	 */
	private void drawPauseMenu(Graphics graphics) {
		if (this.gameOverShown) {
			if (!this.redraw) {
				return;
			}
			this.drawBoardScene(graphics);
			this.demoDialog.paint(graphics);
			return;
		}
		if (this.helpShown) {
			if (!this.redraw) {
				return;
			}
			// Switches the frame to the objective style to paint it, then back to the menu style
			// with the same centering.
			this.frame.applyState(1);
			this.frame.setX(this.viewWidth - this.frame.getWidth() >> 1);
			this.frame.setY(this.viewHeight - this.frame.getHeight() >> 1);
			this.drawBoardScene(graphics);
			this.drawObjective(graphics);
			this.frame.applyState(0);
			this.frame.setX(this.viewWidth - this.frame.getWidth() >> 1);
			this.frame.setY(this.viewHeight - this.frame.getHeight() >> 1);
			return;
		}
		if (!this.restartPending && !this.quitPending) {
			if (this.endMenuCodes == null) {
				return;
			}
			this.frame.fullClip = true;
			this.drawBoardScene(graphics);
			this.drawHud(graphics);
			this.endMenu.paint(graphics, true, this);
			return;
		}
		if (!this.redraw) {
			return;
		}
		this.drawBoardScene(graphics);
		this.endDialog.paint(graphics);
	}

	/**
	 * Leaving story play (18) or free play (21) records which one it was; that later picks the
	 * level source, the save slot base and the pause menu entries. layoutFrame runs before the new
	 * state's entry work, and every state ends with a full redraw.
	 */
	private void setState(int newState) {
		// Remember the last level state.
		if (this.state == 18 || this.state == 21) {
			this.lastState = this.state;
		}
		this.state = newState;
		this.layoutFrame();
		switch (this.state) {
		case 0:
			this.background = ResourceLoader.loadFrames(1026);
			this.progressSheet = ResourceLoader.loadAnimSet(1024);
			this.progressSheet.frames = ResourceLoader.loadFrames(1025);
			// These bounds center the progress sprite in paintIntro, drawLoading, drawSetup and
			// drawUnload.
			this.progressSheet.computeBounds(0, 0, this.progressBounds);
			break;
		case 1:
			this.targetFrameTime = 150;
			this.background = null;
			break;
		case 3:
			this.storageDialog = new MessageBox(this.frame, this.getString(12), this.textFont);
			this.targetFrameTime = 40;
			this.setButtonLabels(6, 5);
			break;
		case 4:
			this.soundDialog = new MessageBox(this.frame, this.getString(13), this.textFont);
			this.targetFrameTime = 40;
			this.setButtonLabels(2, 3);
			this.languageMenu = null;
			break;
		case 5:
			this.loadingDialog = new MessageBox(this.frame, "", this.textFont);
			this.endMenuCodes = null;
			break;
		case 6:
			// Demo builds replace story and free play with codes 79 and 120, and upsell builds add
			// link 78; otherwise the list is left as it is.
			if (GameSettings.demoEnabled && !GameSettings.upsellEnabled) {
				this.mainMenuCodes = new int[] {79, 120, 17, 18, 19};
			} else if (!GameSettings.demoEnabled && GameSettings.upsellEnabled) {
				this.mainMenuCodes = new int[] {15, 14, 78, 17, 18, 19};
			} else if (GameSettings.demoEnabled && GameSettings.upsellEnabled) {
				this.mainMenuCodes = new int[] {79, 120, 78, 17, 18, 19};
			}
			this.mainMenu = new ListMenu(this.frame, this.mainMenuCodes, this.menuFont);
			this.mainMenu.top = (this.viewHeight >> 1) - this.getLineHeight() * 2 - 5;
			this.targetFrameTime = 40;
			// Queued only if not already selected, so returning to the menu does not restart the
			// music.
			if (this.currentSound != 0) {
				this.sound.queue(0);
				this.currentSound = 0;
			}
			this.introAnim = null;
			this.setButtonLabels(4, 5);
			break;
		case 7:
			this.levelCount = 0;
			// Counts completed story levels from byte 14 up to the first one without bit 4, at
			// most 35; with bytes 14 and 15 completed and 16 not, the picker opens at level 2.
			for (int i = 14; i < 49 && (this.saveData[i] & 4) != 0; i++) {
				this.levelCount++;
			}
			this.levelIndex = this.levelCount;
			this.stagePicker = new OptionPicker(this.frame, this.textFont, this.medalGlyphs, this.saveData, this.levelIndex);
			this.setButtonLabels(4, 7);
			break;
		case 8:
			// Demo builds offer only the level picker.
			if (GameSettings.demoEnabled) {
				this.freePlayCodes = new int[] {22};
			}
			this.freePlayMenu = new ListMenu(this.frame, this.freePlayCodes, this.menuFont);
			this.setButtonLabels(4, 7);
			break;
		case 9:
			this.levelPicker = new OptionPicker(this.frame, this.textFont, this.medalGlyphs, this.saveData, 0);
			this.levelIndex = 0;
			this.needsRefresh = true;
			this.setButtonLabels(4, 7);
			break;
		case 10: {
			this.setGlyphs(this.textFont);
			String text = this.getString(76) + " " + this.midlet.getAppProperty("MIDlet-Version") + "\n" + this.getString(77);
			// Show every font character instead.
			if (this.debugMode) {
				text = "!\"&'(),-./0123456789:;?ABCDEFGHIJKLMNOPQRSTUVWYZ[]_abcdefghijklmnopqrstuvwxyz|\u00a1\u00a9\u00ab\u00ba\u00bb\u00bf\u00c0\u00c1\u00c2\u00c7\u00c8\u00c9\u00ca\u00d6\u00da\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc";
			}
			this.helpText = new TextPanel(this.frame, text, this.textFont);
			this.setButtonLabels(1, 7);
			break;
		}
		case 11:
			this.exitDialog = new MessageBox(this.frame, this.getString(20), this.textFont);
			this.setButtonLabels(2, 3);
			break;
		case 12:
			// Labels follow the current settings: 25 sound on, 26 off, 29 tutorial on, 30 off.
			if (this.sound.isPlaying()) {
				this.settingsCodes[1] = 25;
			} else {
				this.settingsCodes[1] = 26;
			}
			if ((this.saveData[1] & 1) > 0) {
				this.settingsCodes[2] = 29;
			} else {
				this.settingsCodes[2] = 30;
			}
			this.settingsMenu = new ListMenu(this.frame, this.settingsCodes, this.menuFont);
			this.setButtonLabels(4, 7);
			break;
		case 14: {
			String controls;
			if (GameSettings.softkeyReversed) {
				controls = this.getString(119) + this.getString(74) + this.getString(75);
			} else {
				controls = this.getString(73) + this.getString(74) + this.getString(75);
			}
			this.controlsText = new TextPanel(this.frame, controls, this.textFont);
			this.setGlyphs(this.textFont);
			this.setButtonLabels(1, 7);
			break;
		}
		case 16:
			this.setupDialog = new MessageBox(this.frame, "", this.textFont);
			// The music stops and the unlock flags reset, so updateSetup loads only what the new
			// level needs.
			this.sound.stopCurrent();
			this.currentSound = -1;
			this.tile0Unlocked = false;
			this.tile1Unlocked = false;
			this.tile2Unlocked = false;
			this.tile3Unlocked = false;
			this.tile4Unlocked = false;
			this.tile5Unlocked = false;
			this.tile6Unlocked = false;
			this.clearMove();
			this.score = 0;
			this.setButtonLabels(1, 1);
			this.lineEnds = new int[][] {{-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}};
			break;
		case 17:
			if (this.currentSound != 1 + this.musicTrack) {
				this.sound.queue(1 + this.musicTrack);
				this.currentSound = 1 + this.musicTrack;
			}
			this.setButtonLabels(6, 1);
			this.matchResult = 0;
			this.paused = false;
			// Set here because the story objective comes before state 18 is ever entered.
			this.lastState = 18;
			break;
		case 18:
			if (this.currentSound != 1 + this.musicTrack) {
				this.sound.queue(1 + this.musicTrack);
				this.currentSound = 1 + this.musicTrack;
			}
			this.paused = false;
			break;
		case 19:
			// levelsLeft becomes 1 on the last playable level and drops to 0 on a win, which makes
			// updateLevelEnd end the run; level 35 in the full game gives 36 - 35 = 1, then 0.
			if (GameSettings.demoEnabled && this.levelIndex == GameSettings.demoLevels - 1) {
				this.levelsLeft = GameSettings.demoLevels - this.levelIndex;
			} else if (this.levelIndex == 35) {
				this.levelsLeft = 36 - this.levelIndex;
			}
			if (this.matchResult > 0) {
				this.levelsLeft--;
			}
			this.levelEndDialog = new MessageBox(this.frame, this.getString(69), this.textFont);
			this.showPopup = false;
			break;
		case 20:
			if (this.currentSound != 1 + this.musicTrack) {
				this.sound.queue(1 + this.musicTrack);
				this.currentSound = 1 + this.musicTrack;
			}
			this.lastState = 21;
			this.setButtonLabels(6, 1);
			break;
		case 21:
			if (this.currentSound != 1 + this.musicTrack) {
				this.sound.queue(1 + this.musicTrack);
				this.currentSound = 1 + this.musicTrack;
			}
			this.paused = false;
			this.setButtonLabels(1, 9);
			break;
		case 22:
			// Free play ends after level 25, so the same count uses 26.
			if (GameSettings.demoEnabled && this.levelIndex == GameSettings.demoLevels - 1) {
				this.levelsLeft = GameSettings.demoLevels - this.levelIndex;
			} else if (this.levelIndex == 25) {
				this.levelsLeft = 26 - this.levelIndex;
			}
			if (this.matchResult > 0) {
				this.levelsLeft--;
			}
			if (this.levelIndex >= 0) {
				this.levelEndDialog = new MessageBox(this.frame, this.getString(69), this.textFont);
			} else {
				this.resultDialog = new MessageBox(this.frame, "", this.textFont);
			}
			this.recordsSaved = false;
			this.resultShown = false;
			this.showPopup = false;
			break;
		case 23: {
			// Reads the three high scores, 4-byte integers at offsets 2, 6 and 10.
			GameCanvas.readBuffer = this.saveData;
			GameCanvas.readPos = 2;
			int best1 = GameCanvas.readInt();
			GameCanvas.readPos = 6;
			int best2 = GameCanvas.readInt();
			GameCanvas.readPos = 10;
			int best3 = GameCanvas.readInt();
			String dialogText = this.getString(27) + ":\n" + this.getString(70) + ": " + Integer.toString(best1) + "\n" + this.getString(71) + ": "
					+ Integer.toString(best2) + "\n" + this.getString(72) + ": " + Integer.toString(best3);
			this.statsDialog = new MessageBox(this.frame, dialogText, this.textFont);
			this.setButtonLabels(1, 7);
			break;
		}
		case 24:
			// The music stops and currentSound becomes -1, so the resuming states queue the level
			// track again.
			this.paused = true;
			this.endDialog = new MessageBox(this.frame, "", this.textFont);
			if (this.endMenuCodes != null) {
				this.endMenu = new ListMenu(this.frame, this.endMenuCodes, this.menuFont);
			}
			this.sound.stopCurrent();
			this.currentSound = -1;
			this.refreshPending = this.shaking;
			this.showPopup = false;
			this.setButtonLabels(4, 7);
			break;
		case 25:
			this.busyDialog = new MessageBox(this.frame, "", this.textFont);
			this.sound.stopCurrent();
			this.currentSound = -1;
			this.setButtonLabels(1, 1);
			break;
		case 26:
			// A new scroller shows page 0 of the current round.
			this.scroller = new ScrollText(this.frame, this.textFont, null);
			this.roundProgress = 0;
			this.setGlyphs(this.textFont);
			this.updateScrollText();
			this.setButtonLabels(3, 4);
			this.skipPrompt = false;
			break;
		}
		this.redraw = true;
		if (this.frame != null) {
			this.frame.fullClip = true;
		}
	}

	/**
	 * Sizes the info box for the state: style 1 for the objective, help, controls and story text,
	 * and style 0 elsewhere. Before a level is played, it centers the board between the top bar
	 * and the footer.
	 */
	private void layoutFrame() {
		if (this.state == 26) {
			this.setGlyphs(this.textFont);
			this.frame.applyState(1);
			this.frame.setX(this.viewWidth - this.frame.getWidth() >> 1);
			this.frame.setY(this.viewHeight - this.frame.getHeight() >> 1);
		} else if (this.state != 14 && this.state != 10) {
			if (this.state != 20 && this.state != 17) {
				this.frame.applyState(0);
				this.frame.setX(this.viewWidth - this.frame.getWidth() >> 1);
				this.frame.setY(this.viewHeight - this.frame.getHeight() >> 1);
			} else {
				this.frame.applyState(1);
				this.frame.setX(this.viewWidth - this.frame.getWidth() >> 1);
				this.frame.setY(this.viewHeight - this.frame.getHeight() >> 1);
			}
		} else {
			this.frame.applyState(1);
			this.frame.setX(this.viewWidth - this.frame.getWidth() >> 1);
			this.frame.setY(this.viewHeight - this.frame.getHeight() >> 1);
		}
		this.setGlyphs(this.menuFont);
		// The board is centered between the top bar and the footer: viewHeight 220, top bar 20,
		// footer 24 and board 168 give (220 - 20 - 24 - 168) / 2 + 20 = 24. boardFrames and
		// footerBounds are loaded in updateSetup before these states are entered.
		if (this.state == 20 || this.state == 17) {
			this.boardX = this.viewWidth - this.boardFrames[1].width >> 1;
			this.boardY = (this.viewHeight - this.boardFrames[0].height - this.footerBounds[3] - this.boardFrames[1].height >> 1) + this.boardFrames[0].height;
		}
	}

	/**
	 * With reversed soft keys, ok and cancel swap buttons 27 and 29.
	 */
	private boolean okPressed() {
		if (GameSettings.softkeyReversed) {
			return this.isHeld((byte) 29);
		}
		return this.isHeld((byte) 27);
	}

	private boolean cancelPressed() {
		if (GameSettings.softkeyReversed) {
			return this.isHeld((byte) 27);
		}
		return this.isHeld((byte) 29);
	}

	/**
	 * Stores the label strings for the two soft keys, swapped when the soft keys are reversed. In
	 * play states, and settings opened from the pause menu, it also picks button sprites from the
	 * action codes: 2, 4 and 6 give frame 5; 8 and 10 frame 1; 3, 7 and 11 frame 7; 9 frame 3;
	 * others 0.
	 */
	private void setButtonLabels(int actionA, int actionB) {
		if (GameSettings.softkeyReversed) {
			int action = actionA;
			actionA = actionB;
			actionB = action;
		}
		String labelA = this.getString(actionA);
		String labelB = this.getString(actionB);
		this.leftLabel = labelA;
		this.rightLabel = labelB;
		if (this.state >= 17 && this.state <= 24 || this.fromPauseMenu) {
			// Swapping back makes the sprite choice follow the action codes as passed in, while
			// the labels above follow the screen sides.
			if (GameSettings.softkeyReversed) {
				int action = actionA;
				actionA = actionB;
				actionB = action;
			}
			switch (actionA) {
			case 2:
			case 4:
			case 6:
				this.leftButton = 5;
				break;
			case 8:
			case 10:
				this.leftButton = 1;
				break;
			default:
				this.leftButton = 0;
				break;
			}
			switch (actionB) {
			case 3:
			case 7:
			case 11:
				this.rightButton = 7;
				break;
			case 9:
				this.rightButton = 3;
				break;
			default:
				this.rightButton = 0;
				break;
			}
		}
		this.redraw = true;
	}

	/**
	 * Compares the last six keys, 4 bits each in the low 24 bits, and sets the buffer to -1 after
	 * a match so the keys must be typed again.
	 */
	private static boolean matchCheat(int mask) {
		if ((cheatBuffer & 0xffffff) == mask) {
			cheatBuffer = -1;
			return true;
		}
		return false;
	}

	public final void keyPressed(int keyCode) {
		// Cheat keys are only collected on the help screen with cheats enabled.
		if (this.state == 10 && GameSettings.cheatsEnabled) {
			if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
				cheatBuffer = cheatBuffer << 4 | keyCode - KEY_NUM0;
			} else if (keyCode >= KEY_STAR) {
				cheatBuffer = cheatBuffer << 4 | 0xa;
			} else if (keyCode >= KEY_POUND) {
				cheatBuffer = cheatBuffer << 4 | 0xb;
			}
			if (matchCheat(11213171)) {
				this.debugMode = !this.debugMode;
			}
			matchCheat(11220761);
		}
		// Number keys also act as game buttons before the superclass sees the key.
		int button = mapNumberKey(keyCode);
		if (button != 0) {
			this.pressKey((byte) button);
		}
		super.keyPressed(keyCode);
	}

	/**
	 * Releases the game button mapped from a number key as well.
	 */
	public final void keyReleased(int keyCode) {
		int button = mapNumberKey(keyCode);
		if (button != 0) {
			this.releaseKey((byte) button);
		}
		super.keyReleased(keyCode);
	}

	// Maps the number keys to game buttons.
	private static int mapNumberKey(int code) {
		// Key 2 gives up (1), 4 left (2), 5 select (8), 6 right (5) and 8 down (6), as updateBoard
		// reads them; other keys give 0.
		int button = 0;
		switch (code) {
		case KEY_NUM2:
			button = 1;
			break;
		case KEY_NUM4:
			button = 2;
			break;
		case KEY_NUM5:
			button = 8;
			break;
		case KEY_NUM6:
			button = 5;
			break;
		case KEY_NUM8:
			button = 6;
			break;
		}
		return button;
	}

	/**
	 * Button 8 always confirms; the ok soft key confirms only outside play states 18 and 21, where
	 * it undoes a move instead.
	 */
	private boolean confirmPressed() {
		if (!this.isHeld((byte) 8) && (this.state == 18 || this.state == 21 || !this.okPressed())) {
			return false;
		}
		return true;
	}

	private boolean backPressed() {
		if (!isDemoExpired() && !this.cancelPressed()) {
			return false;
		}
		return true;
	}

	private static boolean isDemoExpired() {
		return false;
	}

	/**
	 * Play states, and settings opened from the pause menu, get the in-game footer with button
	 * sprites. Other states get a black strip with the two labels, as wide as the header panel or,
	 * on the story text, as wide as the frame; states before 18 get a 2-pixel white line on top.
	 */
	private void drawHud(Graphics graphics) {
		this.setGlyphs(this.textFont);
		if (this.state >= 17 && this.state <= 24 || this.fromPauseMenu) {
			// In-game footer with soft key sprites.
			int[] sprBounds = new int[4];
			this.footerSheet.computeGroupBounds(0, 0, sprBounds);
			int footX = this.viewWidth - sprBounds[2] >> 1;
			int footY = this.viewHeight - sprBounds[3];
			this.footerSheet.drawFrame(graphics, 0, footX, footY, 0);
			if (GameSettings.softkeyReversed) {
				this.buttonSheet.drawFrame(graphics, this.leftButton, this.viewWidth - 30, this.viewHeight, 0);
				this.buttonSheet.drawFrame(graphics, this.rightButton, -this.viewWidth + 30, this.viewHeight, 0);
				return;
			}
			this.buttonSheet.drawFrame(graphics, this.leftButton, footX, this.viewHeight, 0);
			this.buttonSheet.drawFrame(graphics, this.rightButton, footX, this.viewHeight, 0);
			return;
		}
		int offsetY = this.viewHeight - this.getLineHeight() - 3;
		int footX;
		if (this.state != 26) {
			footX = this.viewWidth - this.panelGlyphs[0].width >> 1;
		} else {
			footX = 3;
		}
		int footY = this.viewHeight - this.getLineHeight() - 6;
		int rightX;
		if (this.state != 26) {
			rightX = footX + this.panelGlyphs[0].width - this.stringWidth(this.rightLabel) - 3;
		} else {
			rightX = this.viewWidth - this.stringWidth(this.rightLabel) - 3;
		}
		graphics.setColor(0);
		if (this.state != 26) {
			graphics.fillRect(footX, footY, this.panelGlyphs[0].width, this.viewHeight - footY);
		} else {
			graphics.fillRect(footX, footY, this.frame.getWidth() + 1, this.viewHeight - footY);
		}
		this.drawString(graphics, this.leftLabel, footX + 3, offsetY, Graphics.TOP | Graphics.LEFT);
		this.drawString(graphics, this.rightLabel, rightX, offsetY, Graphics.TOP | Graphics.LEFT);
		if (this.state < 18) {
			graphics.setColor(0xffffff);
			graphics.fillRect(footX, footY, this.panelGlyphs[0].width, 2);
		}
	}

	/**
	 * Paints the black menu background with the header panel centered at the top and title string
	 * 0 in the header font. It replaces textLayout, which drawObjective and drawStoryText also
	 * use.
	 */
	private void drawBackground(Graphics graphics) {
		int x = this.viewWidth - this.panelGlyphs[0].width >> 1;
		graphics.setColor(0);
		graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
		this.panelGlyphs[0].draw(graphics, x, 0, 0);
		graphics.setColor(0xffffff);
		this.setGlyphs(this.headerFont);
		this.textLayout = new TextLayout(this);
		this.textLayout.setText(this.getString(0), GameCanvas.screenWidth - 4);
		this.textLayout.draw(graphics, 2, 3, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Builds a story level from resource 11264 + levelIndex for stage 18, a random board when
	 * levelIndex is negative, or a free play level from 12288 + levelIndex, then resets selection,
	 * move history and animations. Fixed levels also get their objective text: string 52 +
	 * gameMode, plus the goal and a unit for modes 4 and 5 (mode 4 with goal 10 adds 10 and string
	 * 60), or the target type name for modes 3 and 7.
	 */
	private void startRound(int stage) {
		if (stage == 18) {
			// Story level.
			this.decodeResource(this.levelIndex + 11264);
			this.textLayout = new TextLayout(this);
			String text = this.getString(52 + this.gameMode);
			if (this.gameMode != 3 && this.gameMode != 7) {
				if (this.gameMode == 4) {
					text = text + " " + this.goal + " " + this.getString(60) + ".";
				} else if (this.gameMode == 5) {
					text = text + " " + this.goal + " " + this.getString(61) + ".";
				}
			} else {
				text = text + " " + this.getString(47 + this.targetType) + ".";
			}
			this.setGlyphs(this.textFont);
			this.textLayout.setText(text, this.frame.getWidth() - 22);
			this.unitLabel = this.getString(60 + this.gameMode);
			// Starting at row -1, moveCursor(2) steps down into row 0 and settles on the plain
			// tile nearest column 0.
			this.cursorPos[0] = 0;
			this.cursorPos[1] = -1;
			this.score = 0;
			this.moveCursor(2);
		} else if (this.levelIndex < 0) {
			// Random board, regenerated until a move exists.
			do {
				this.generateBoard();
			} while (!this.resolveLines());
			// The center is empty after generateBoard, so moveCursor(0) moves up to the nearest
			// plain tile above it.
			this.cursorPos[0] = 3;
			this.cursorPos[1] = 3;
			this.score = 0;
			this.moveCursor(0);
			this.musicTrack = 0;
		} else {
			// Free play level.
			this.decodeResource(this.levelIndex + 12288);
			this.textLayout = new TextLayout(this);
			String text = this.getString(52 + this.gameMode);
			if (this.gameMode != 3 && this.gameMode != 7) {
				if (this.gameMode == 4) {
					text = text + " " + this.goal + " " + this.getString(60) + ".";
				} else if (this.gameMode == 5) {
					text = text + " " + this.goal + " " + this.getString(61) + ".";
				}
			} else {
				text = text + " " + this.getString(47 + this.targetType) + ".";
			}
			this.setGlyphs(this.textFont);
			this.textLayout.setText(text, this.frame.getWidth() - 22);
			this.unitLabel = this.getString(60 + this.gameMode);
			this.cursorPos[0] = 0;
			this.cursorPos[1] = -1;
			this.score = 0;
			this.moveCursor(2);
		}
		this.selecting = false;
		this.clearMove();
		this.clearLineEnds();
		if (this.selectorAnim != null) {
			this.selectorAnim.setSequence(0);
		}
		this.animating = false;
		this.movingVisible = false;
	}

	/**
	 * Fills a 7 by 7 board from rolls of 0 to 999: below 75 tile 0 for the first five, then 1; 75
	 * to 274 tile 1; 275 to 474, 475 to 674 and 675 to 874 tiles 2, 3 and 4; 875 to 974 a gate for
	 * the first five, then 1; 975 and above one tile 6, then 1. Only plain tiles count in
	 * tileCount.
	 */
	private void generateBoard() {
		boolean created5 = false;
		int challenge6Tiles = 1;
		int challenge5Tiles = 5;
		int zeroTiles = 5;
		Random r = new Random();
		this.tileCount = 0;
		this.boardCols = 7;
		this.boardRows = 7;
		this.board = new int[this.boardCols][this.boardRows];
		for (int i = 0; i < this.boardCols; i++) {
			for (int j = 0; j < this.boardRows; j++) {
				int type = Math.abs(r.nextInt() % 1000);
				if (type < 75) {
					if (zeroTiles > 0) {
						this.board[i][j] = 0;
						zeroTiles--;
					} else {
						this.board[i][j] = 1;
					}
					this.tileCount++;
				} else {
					if (type >= 275) {
						if (type < 475) {
							this.board[i][j] = 2;
							this.tileCount++;
							continue;
						}
						if (type < 675) {
							this.board[i][j] = 3;
							this.tileCount++;
							continue;
						}
						if (type < 875) {
							this.board[i][j] = 4;
							this.tileCount++;
							continue;
						}
						if (type < 975) {
							if (challenge5Tiles > 0) {
								// The first gate is always a 5.
								if (!created5) {
									this.board[i][j] = 5;
									created5 = true;
								} else {
									if (Math.abs(r.nextInt() % 2) == 0) {
										this.board[i][j] = 5;
									} else {
										this.board[i][j] = 7;
									}
								}
								// Gates are not counted in tileCount.
								challenge5Tiles--;
								continue;
							}
							this.board[i][j] = 1;
							this.tileCount++;
							continue;
						}
						if (challenge6Tiles > 0) {
							this.board[i][j] = 6;
							challenge6Tiles--;
							continue;
						}
					}
					this.board[i][j] = 1;
					this.tileCount++;
				}
			}
		}
		// The corners always hold a plain tile.
		if (this.board[0][0] > 4) {
			// The replacement is a plain tile from 0 to 4 and is counted.
			this.board[0][0] = Math.abs(r.nextInt() % 5);
			this.tileCount++;
		}
		if (this.board[this.boardCols - 1][0] > 4) {
			this.board[this.boardCols - 1][0] = Math.abs(r.nextInt() % 5);
			this.tileCount++;
		}
		if (this.board[0][this.boardRows - 1] > 4) {
			this.board[0][this.boardRows - 1] = Math.abs(r.nextInt() % 5);
			this.tileCount++;
		}
		if (this.board[this.boardCols - 1][this.boardRows - 1] > 4) {
			this.board[this.boardCols - 1][this.boardRows - 1] = Math.abs(r.nextInt() % 5);
			this.tileCount++;
		}
		// The center starts empty.
		if (this.board[3][3] <= 4) {
			// A plain tile there had been counted, so the count drops by one.
			this.tileCount--;
		}
		this.board[3][3] = 9;
	}

	/**
	 * Draws each cell at 24-pixel steps from the board origin set by drawBoardScene; negative
	 * cells stay blank.
	 */
	private void drawTiles(Graphics graphics) {
		for (int j = 0; j < this.board[0].length; j++) {
			for (int i = 0; i < this.board.length; i++) {
				int x = i * 24;
				int y = j * 24;
				// During a move cursorPos already holds the target, which shows as empty until the
				// moving sprite has arrived.
				if (this.movingVisible && i == this.cursorPos[0] && j == this.cursorPos[1]) {
					this.holeGlyphs[0].draw(graphics, x, y, 0);
				} else if (this.board[i][j] >= 0) {
					switch (this.board[i][j]) {
					case 0:
						this.tile0Glyphs[0].draw(graphics, x, y, 0);
						break;
					case 1:
						this.tile1Glyphs[0].draw(graphics, x, y, 0);
						break;
					case 2:
						this.tile2Glyphs[0].draw(graphics, x, y, 0);
						break;
					case 3:
						this.tile3Glyphs[0].draw(graphics, x, y, 0);
						break;
					case 4:
						this.tile4Glyphs[0].draw(graphics, x, y, 0);
						break;
					case 5:
						this.gate5Anim.drawAt(graphics, x, y, 0);
						break;
					case 6:
						this.tile6Anim.drawAt(graphics, x, y, 0);
						break;
					case 7:
						this.gate7Anim.drawAt(graphics, x, y, 0);
						break;
					case 9:
						this.holeGlyphs[0].draw(graphics, x, y, 0);
						break;
					}
				}
			}
		}
	}

	/**
	 * Passing over a 5 swaps every 5 with a 7 and plays the switch animations. gatesSwitching holds
	 * until both animations end.
	 */
	private void swapGates() {
		// Switch the gates (5 -> 7 / 7 -> 5).
		for (int j = 0; j < this.boardCols; j++) {
			for (int i = 0; i < this.boardRows; i++) {
				if (this.board[j][i] == 7) {
					this.board[j][i] = 5;
				} else if (this.board[j][i] == 5) {
					this.board[j][i] = 7;
				}
			}
		}
		// Sequences 4 and 3 are the switch animations; updateBoard sets 0 and 1 back once both
		// end.
		this.gatesSwitching = true;
		this.gate7Anim.setSequence(4);
		this.gate5Anim.setSequence(3);
	}

	// Returns true if any move is possible.
	private boolean resolveLines() {
		// findLines only sets entries, so after scanning every plain tile any entry still set
		// means some tile has a move; the entries are then emptied for the player's own selection.
		boolean linesFound = false;
		for (int j = 0; j < this.boardCols; j++) {
			for (int i = 0; i < this.boardRows; i++) {
				if (this.board[j][i] <= 4) {
					this.findLines(j, i);
				}
			}
		}
		this.onlyOneLeft = this.tileCount == 1;
		for (int k = 0; k < this.lineEnds.length; k++) {
			if (this.lineEnds[k][0] != -1 && this.lineEnds[k][1] != -1) {
				this.lineEnds[k][0] = -1;
				this.lineEnds[k][1] = -1;
				linesFound = true;
			}
		}
		return linesFound;
	}

	// Returns true once a move has been made and its animation has ended.
	private boolean updateBoard(int delta) {
		// Soft key labels are refreshed every frame, offering undo only while a move can be
		// undone.
		if (this.undoable) {
			this.setButtonLabels(8, 9);
		} else {
			this.setButtonLabels(1, 9);
		}
		// Input is read only while no move is animated. With no selection a direction moves the
		// cursor; with one, a direction that has a target starts the move.
		if (!this.animating) {
			if (this.isHeld((byte) 1)) {
				if (!this.selecting) {
					this.moveCursor(0);
				} else if (this.lineEnds[0][0] != -1 && this.lineEnds[0][1] != -1) {
					this.startMove(0);
					this.beginMoveAnim();
					this.selectorAnim.setSequence(0);
					this.moveFinished = true;
				}
			} else if (this.isHeld((byte) 6)) {
				if (!this.selecting) {
					this.moveCursor(2);
				} else if (this.lineEnds[2][0] != -1 && this.lineEnds[2][1] != -1) {
					this.startMove(2);
					this.beginMoveAnim();
					this.selectorAnim.setSequence(0);
					this.moveFinished = true;
				}
			} else if (this.isHeld((byte) 2)) {
				if (!this.selecting) {
					this.moveCursor(3);
				} else if (this.lineEnds[3][0] != -1 && this.lineEnds[3][1] != -1) {
					this.startMove(3);
					this.beginMoveAnim();
					this.selectorAnim.setSequence(0);
					this.moveFinished = true;
				}
			} else if (this.isHeld((byte) 5)) {
				if (!this.selecting) {
					this.moveCursor(1);
				} else if (this.lineEnds[1][0] != -1 && this.lineEnds[1][1] != -1) {
					this.startMove(1);
					this.beginMoveAnim();
					this.selectorAnim.setSequence(0);
					this.moveFinished = true;
				}
			} else if (this.confirmPressed()) {
				// Selecting asks updateMovingTile to search the targets on the next frame through
				// linesPending.
				this.selecting = !this.selecting;
				this.linesPending = this.selecting;
				if (!this.selecting) {
					this.clearLineEnds();
					this.selectorAnim.setSequence(0);
				} else {
					this.selectorAnim.setSequence(2);
				}
			} else if (this.okPressed() && this.undoable) {
				this.undoMove();
			}
		}
		if (this.animating) {
			this.updateSlide(delta);
			// The first frame of a move resets the animation that carries it: the passed-over
			// sprite when it is a 6, the moving tile otherwise.
			if (this.restartMoveAnim) {
				if (this.moveLine[1] == 6) {
					this.slidingTile.setFrame(0);
				} else {
					this.movingTile.setFrame(0);
				}
				this.restartMoveAnim = false;
			}
		} else {
			this.updateMovingTile(delta);
			this.selectorAnim.tick(delta);
		}
		// A selected tile with no target plays selector sequence 1; updateMovingTile drops the
		// selection when it ends.
		if (this.selecting) {
			boolean blocked = true;
			for (int i = 0; i < this.lineEnds.length; i++) {
				if (this.lineEnds[i][0] != -1) {
					blocked = false;
				}
			}
			if (blocked && this.selectorAnim.sequence != 1) {
				this.selectorAnim.setSequence(1);
			}
		}
		// Gate animations tick only while switching. Because of &&, gate5Anim is ticked only once
		// gate7Anim reports its sequence finished; when both have, the resting sequences return.
		if (this.gate7Anim != null && this.gate5Anim != null && this.gatesSwitching && !this.gate7Anim.tick(delta) && !this.gate5Anim.tick(delta)) {
			this.gatesSwitching = false;
			this.gate7Anim.setSequence(0);
			this.gate5Anim.setSequence(1);
		}
		if (this.tile6Anim != null) {
			this.tile6Anim.tick(delta);
		}
		if (this.showPopup) {
			this.setGlyphs(this.textFont);
			// The popup rises one pixel per frame from one line above the bottom until it reaches
			// the footer height minus a line.
			if (this.popY > this.footerBounds[3] - this.getLineHeight()) {
				this.popY--;
			} else {
				this.showPopup = false;
			}
		}
		// True on exactly one frame per move, the first with the animation over.
		if (this.moveFinished && !this.animating) {
			this.moveFinished = false;
			return true;
		}
		return false;
	}

	/**
	 * Partial repaints during play clip to the board area plus one 24-pixel row, so 7 columns give
	 * a 168-pixel wide clip centered in the view. The board is drawn translated to its origin and
	 * translated back for the HUD and popup; endShake then removes the shake offset.
	 */
	private void drawBoardScene(Graphics graphics) {
		if (this.state == 21 || this.state == 18) {
			if (this.redraw) {
				graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
			} else {
				graphics.setClip(this.viewWidth - this.board.length * 24 >> 1, 0, this.board.length * 24, this.board[0].length * 24 + 24);
			}
		}
		if (!this.paused) {
			this.applyShake(graphics);
		}
		if (this.shaking) {
			graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
		}
		this.boardFrames[1].draw(graphics, this.boardX, this.boardY, 0);
		this.drawScores(graphics);
		graphics.translate(this.boardX + this.boardBounds[0], this.boardBounds[1] + this.boardY);
		// Modes 2 and 6 mark the target cell.
		if (this.levelIndex >= 0 && (this.gameMode == 2 || this.gameMode == 6)) {
			this.selectorSheet.drawFrame(graphics, 15, this.highlightPos[0] * 24, this.highlightPos[1] * 24, 0);
		}
		this.drawTiles(graphics);
		this.drawLines(graphics);
		if (!this.animating) {
			this.selectorAnim.drawAt(graphics, this.cursorPos[0] * 24, this.cursorPos[1] * 24, 0);
		} else {
			this.drawMoving(graphics);
		}
		graphics.translate(-this.boardX - this.boardBounds[0], -this.boardBounds[1] - this.boardY);
		this.drawHud(graphics);
		if ((this.lastState == 21 && this.levelIndex < 0 || this.gameMode == 1 || this.gameMode == 5) && this.showPopup) {
			this.setGlyphs(this.overlayFont);
			graphics.setClip(0, this.viewHeight - this.footerBounds[3], this.viewWidth, this.footerBounds[3]);
			this.drawString(graphics, (this.lastGain > 0 ? "+" : "") + this.lastGain, this.viewWidth >> 1, this.popY, Graphics.TOP | Graphics.HCENTER);
			graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
		}
		this.endShake(graphics);
	}

	/**
	 * Story levels are numbered from 1 and free play levels lettered from A, so free play level 2
	 * shows C. The score shows on random boards and in score modes 1 and 5; timed levels show
	 * elapsed time as m:ss at the right.
	 */
	private void drawScores(Graphics graphics) {
		this.boardFrames[0].draw(graphics, this.boardX, 0, 0);
		int cx = this.boardX;
		this.setGlyphs(this.textFont);
		if (this.levelIndex >= 0) {
			String text;
			if (this.lastState == 18) {
				text = this.getString(39) + " " + (this.levelIndex + 1);
			} else {
				text = this.getString(39) + " " + (char) (this.levelIndex + 'A');
			}
			this.drawString(graphics, text, cx + 1, 1, Graphics.TOP | Graphics.LEFT);
		}
		if (this.lastState == 21 && this.levelIndex < 0 || this.gameMode == 1 || this.gameMode == 5) {
			String text = this.getString(36);
			this.drawString(graphics, text, (this.viewWidth >> 1) - this.stringWidth(text) - 2 + 20, 1, Graphics.TOP | Graphics.LEFT);
			this.drawString(graphics, "" + this.score, (this.viewWidth >> 1) + this.stringWidth("99999") + 2 + 20, 1, Graphics.TOP | Graphics.RIGHT);
		}
		if (this.timed) {
			String text = this.elapsed / 60000 + ":";
			int seconds = this.elapsed % 60000 / 1000;
			String time;
			if (seconds == 0) {
				time = text + "00";
			} else if (seconds <= 9) {
				time = text + "0" + seconds;
			} else {
				time = text + seconds;
			}
			this.drawString(graphics, time, cx + this.boardFrames[1].width - 1 - this.stringWidth("0:00"), 1, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Scores by the first passed cell, moveLine[1], and the distance. For types 1 to 4 a distance
	 * of 1 gives 10 * (type + 1), doubled when the moved tile has the same type; distances 2 to 5
	 * give 4, 12, 36 and 144 times that base, so type 4 over 5 cells gives 50 * 144 = 7200. Type 0
	 * and gate 5 give 10, and tile 6 takes 1000 away.
	 */
	private void addMoveScore(int distance) {
		switch (this.moveLine[1]) {
		case 0:
			this.moveScore = 10;
			this.score += 10;
			break;
		case 1:
			switch (distance) {
			case 1:
				if (this.moveLine[0] == 1) {
					this.moveScore = 40;
					this.score += 40;
				} else {
					this.moveScore = 20;
					this.score += 20;
				}
				break;
			case 2:
				this.moveScore = 80;
				this.score += 80;
				break;
			case 3:
				this.moveScore = 240;
				this.score += 240;
				break;
			case 4:
				this.moveScore = 720;
				this.score += 720;
				break;
			case 5:
				this.moveScore = 2880;
				this.score += 2880;
				break;
			}
			break;
		case 2:
			switch (distance) {
			case 1:
				if (this.moveLine[0] == 2) {
					this.moveScore = 60;
					this.score += 60;
				} else {
					this.moveScore = 30;
					this.score += 30;
				}
				break;
			case 2:
				this.moveScore = 120;
				this.score += 120;
				break;
			case 3:
				this.moveScore = 360;
				this.score += 360;
				break;
			case 4:
				this.moveScore = 1080;
				this.score += 1080;
				break;
			case 5:
				this.moveScore = 4320;
				this.score += 4320;
				break;
			}
			break;
		case 3:
			switch (distance) {
			case 1:
				if (this.moveLine[0] == 3) {
					this.moveScore = 80;
					this.score += 80;
				} else {
					this.moveScore = 40;
					this.score += 40;
				}
				break;
			case 2:
				this.moveScore = 160;
				this.score += 160;
				break;
			case 3:
				this.moveScore = 480;
				this.score += 480;
				break;
			case 4:
				this.moveScore = 1440;
				this.score += 1440;
				break;
			case 5:
				this.moveScore = 5760;
				this.score += 5760;
				break;
			}
			break;
		case 4:
			switch (distance) {
			case 1:
				if (this.moveLine[0] == 4) {
					this.moveScore = 100;
					this.score += 100;
				} else {
					this.moveScore = 50;
					this.score += 50;
				}
				break;
			case 2:
				this.moveScore = 200;
				this.score += 200;
				break;
			case 3:
				this.moveScore = 600;
				this.score += 600;
				break;
			case 4:
				this.moveScore = 1800;
				this.score += 1800;
				break;
			case 5:
				this.moveScore = 7200;
				this.score += 7200;
				break;
			}
			break;
		case 5:
			this.moveScore = 10;
			this.score += 10;
			break;
		case 6:
			this.moveScore = -1000;
			this.score -= 1000;
			break;
		}
	}

	/**
	 * Single-cell moves shake only when passing a 6. Markers in the move animation start and stop
	 * the shake, and its strength follows the moved tile: type 1 the distance on both axes, type 2
	 * the distance horizontally, type 3 ten pixels, type 4 three, and a passed 6 fifteen.
	 */
	private void applyShake(Graphics graphics) {
		if (this.moveDistance == 1 && this.moveLine[1] != 6) {
			return;
		}
		// The animation markers start and stop the shaking.
		if (this.animating && !this.shaking) {
			if (this.moveLine[1] == 6) {
				this.shaking = this.slidingTile.collectParts(new int[5], 1) > 0;
			} else {
				this.shaking = this.movingTile.collectParts(new int[5], 1) > 0;
			}
		} else if (this.animating && this.shaking) {
			if (this.moveLine[1] == 6) {
				this.shaking = this.slidingTile.collectParts(new int[5], 0) <= 0;
			} else {
				this.shaking = this.movingTile.collectParts(new int[5], 0) <= 0;
			}
		}
		if (this.shaking && this.animating) {
			int magX = 0;
			int magY = 0;
			if (this.moveLine[1] == 6) {
				magY = 15;
				magX = 15;
			} else {
				switch (this.moveLine[0]) {
				case 1:
					magX = magY = this.moveDistance;
					break;
				case 2:
					magX = this.moveDistance;
					break;
				case 3:
					magY = 10;
					magX = 10;
					break;
				case 4:
					magY = 3;
					magX = 3;
					break;
				}
			}
			Random r = new Random();
			if (magX > 0) {
				// r.nextInt() % magX lies strictly between -magX and magX, so magX 10 gives -9 to
				// 9.
				this.shakeX = r.nextInt() % magX;
			} else {
				this.shakeX = 0;
			}
			if (magY > 0) {
				this.shakeY = r.nextInt() % magY;
			} else {
				this.shakeY = 0;
			}
			// Fill the uncovered edges with black.
			graphics.setColor(0);
			// A shift of -4 blackens the 4-pixel strip at the right edge.
			if (this.shakeX > 0) {
				graphics.fillRect(0, 0, this.shakeX, this.viewHeight);
			} else {
				graphics.fillRect(this.viewWidth + this.shakeX, 0, -this.shakeX, this.viewHeight);
			}
			if (this.shakeY > 0) {
				graphics.fillRect(0, 0, this.viewWidth, this.shakeY);
			} else {
				graphics.fillRect(0, this.viewHeight + this.shakeY, this.viewWidth, -this.shakeY);
			}
			graphics.translate(this.shakeX, this.shakeY);
		}
	}

	/**
	 * Undoes all translation, however much was added, and ends the shake once the move animation
	 * is over.
	 */
	private void endShake(Graphics graphics) {
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		if (!this.animating && this.shaking) {
			this.shaking = false;
			this.shakeX = 0;
			this.shakeY = 0;
		}
	}

	/**
	 * Reads the level header in a fixed order and width: 1-bit music track, 32-bit round, 3-bit
	 * mode, three 32-bit thresholds, 32-bit goal, the highlighted column and row, and a 3-bit
	 * target type. Timed modes 4 to 7 start elapsed at 0 and use thresholds[2] as the limit.
	 */
	public final void onSectionStart() {
		this.musicTrack = this.readBits(1);
		this.round = this.readBits(32);
		this.gameMode = this.readBits(3);
		for (int i = 0; i < this.thresholds.length; i++) {
			this.thresholds[i] = this.readBits(32);
		}
		this.goal = this.readBits(32);
		this.timed = this.gameMode == 4 || this.gameMode == 5 || this.gameMode == 6 || this.gameMode == 7;
		if (this.timed) {
			this.elapsed = 0;
			this.timeLimit = this.thresholds[2];
		}
		for (int i = 0; i < this.highlightPos.length; i++) {
			this.highlightPos[i] = this.readBits(32);
		}
		this.targetType = this.readBits(3);
	}

	/**
	 * One more slot than count, all -1, so tile indices without an entry map to no tile.
	 */
	public final void onBlockStart(int count) {
		this.tileTypes = new int[count + 1];
		for (int i = 0; i < this.tileTypes.length; i++) {
			this.tileTypes[i] = -1;
		}
	}

	/**
	 * Entries of tileTypes map the tile indices of the level data to tile types.
	 */
	public final void onCharLoaded(int index) {
		// The cast keeps the low 8 bits, read as a signed byte.
		this.tileTypes[index] = (byte) this.readBits(32);
	}

	/**
	 * Allocates the board by column then row and resets tileCount for onPixelSet.
	 */
	public final void onDimensionsSet(int cols, int rows) {
		this.boardRows = rows;
		this.boardCols = cols;
		this.board = new int[cols][rows];
		this.tileCount = 0;
	}

	/**
	 * tileType is an index into tileTypes; only plain types 0 to 4 count as tiles.
	 */
	public final void onPixelSet(int col, int row, int tileType) {
		this.board[col][row] = this.tileTypes[tileType];
		if (this.board[col][row] <= 4) {
			this.tileCount++;
		}
	}

	/**
	 * Without a selection it parks the idle sprite, sequence 1 of the tile's own sheet, on the
	 * cursor, whose cell must hold a tile for the sheet index to be valid. With a selection it
	 * searches the targets once and runs the animations.
	 */
	private void updateMovingTile(int delta) {
		if (!this.selecting && !this.animating) {
			this.movingTile.data = this.tileSheets[this.board[this.cursorPos[0]][this.cursorPos[1]]];
			this.movingTile.setSequence(1);
			this.movingTile.setX(this.cursorPos[0] * 24);
			this.movingTile.setY(this.cursorPos[1] * 24);
			return;
		}
		// linesPending is set when a tile is selected, so targets are searched once per selection.
		if (this.linesPending) {
			this.findLines(this.cursorPos[0], this.cursorPos[1]);
			this.linesPending = false;
		}
		this.movingTile.tick(delta);
		// The ended no-target animation (sequence 1) cancels the selection.
		if (!this.selectorAnim.tick(delta) && this.selectorAnim.sequence == 1) {
			this.selecting = false;
			this.selectorAnim.setSequence(0);
		}
	}

	/**
	 * Directions 1 and 3 scan the row for the next plain tile and stay put if none. Directions 0
	 * and 2 step one row; if that cell is not plain they take the nearest plain tile in the row,
	 * right when strictly closer and left on a tie, or go on to the next row when the row has
	 * none, and running off the board restores the old cursor. From (3, 2) going up into a row
	 * with tiles at columns 1 and 5, both are 2 away and column 1 is chosen.
	 */
	private void moveCursor(int dir) {
		if (dir != 0 && dir != 2) {
			if (dir == 3 || dir == 1) {
				int i = dir == 3 ? this.cursorPos[0] - 1 : this.cursorPos[0] + 1;
				int scroll = dir == 3 ? -1 : 1;
				for (; dir == 3 && i >= 0 || dir == 1 && i < this.board.length; i += scroll) {
					if (this.board[i][this.cursorPos[1]] <= 4) {
						this.cursorPos[0] = i;
						return;
					}
				}
			}
			return;
		}
		int[] cursor = new int[2];
		System.arraycopy(this.cursorPos, 0, cursor, 0, this.cursorPos.length);
		boolean up = dir == 0;
		// Already on the top or bottom row, so there is nowhere to go.
		if (this.cursorPos[1] == (up ? 0 : this.board[this.cursorPos[0]].length - 1)) {
			return;
		}
		this.cursorPos[1] += up ? -1 : 1;
		do {
			if (this.board[this.cursorPos[0]][this.cursorPos[1]] <= 4) {
				return;
			}
			// Look for the closest tile on this row.
			int left = this.cursorPos[0] - 1;
			int right = this.cursorPos[0] + 1;
			for (; left >= 0 && this.board[left][this.cursorPos[1]] > 4; left--) {
			}
			for (; right < this.board.length && this.board[right][this.cursorPos[1]] > 4; right++) {
			}
			if (left < 0 && right == this.board.length) {
				this.cursorPos[1] += up ? -1 : 1;
			} else {
				if (left < 0 || right < this.board.length && right - this.cursorPos[0] < this.cursorPos[0] - left) {
					this.cursorPos[0] = right;
					break;
				}
				if (this.cursorPos[0] - left <= right - this.cursorPos[0] || right == this.board.length) {
					this.cursorPos[0] = left;
					break;
				}
			}
		} while (up && this.cursorPos[1] >= 0 || !up && this.cursorPos[1] < this.board[this.cursorPos[0]].length);
		if (this.cursorPos[1] < 0 || this.cursorPos[1] >= this.board[this.cursorPos[0]].length || this.board[this.cursorPos[0]][this.cursorPos[1]] > 4) {
			this.cursorPos = cursor;
		}
	}

	/**
	 * Distance counts the cells between the tile and its target: a tile at row 5 with an up target
	 * at row 2 passes rows 4 and 3, so 5 - 2 - 1 = 2. The loop stores and empties rows 4, 3 and
	 * then the target, the tile is moved to the target, the origin is emptied and the cursor
	 * follows the tile.
	 */
	private void startMove(int moveDirection) {
		int i = 1;
		int moveDistance = 1;
		this.clearMove();
		switch (moveDirection) {
		case 0:
			moveDistance = this.cursorPos[1] - this.lineEnds[0][1] - 1;
			break;
		case 1:
			moveDistance = this.lineEnds[1][0] - this.cursorPos[0] - 1;
			break;
		case 2:
			moveDistance = this.lineEnds[2][1] - this.cursorPos[1] - 1;
			break;
		case 3:
			moveDistance = this.cursorPos[0] - this.lineEnds[3][0] - 1;
			break;
		}
		this.selecting = false;
		this.moveDir = moveDirection;
		this.moveOrigin[0] = this.cursorPos[0];
		this.moveOrigin[1] = this.cursorPos[1];
		this.moveLine[0] = this.board[this.cursorPos[0]][this.cursorPos[1]];
		boolean end;
		// Remember and empty every cell the tile passes over.
		do {
			int pos = this.cursorPos[moveDirection != 0 && moveDirection != 2 ? 0 : 1] + (moveDirection != 0 && moveDirection != 3 ? i : -i);
			int x = moveDirection != 3 && moveDirection != 1 ? this.cursorPos[0] : pos;
			int y = moveDirection != 0 && moveDirection != 2 ? this.cursorPos[1] : pos;
			end = moveDirection == 0 && pos <= this.lineEnds[moveDirection][1] || moveDirection == 2 && pos >= this.lineEnds[moveDirection][1]
					|| moveDirection == 3 && pos <= this.lineEnds[moveDirection][0] || moveDirection == 1 && pos >= this.lineEnds[moveDirection][0];
			this.moveLine[i] = this.board[x][y];
			// Passing a gate 5 flips every gate at once.
			if (this.board[x][y] == 5) {
				this.swapGates();
			}
			this.board[x][y] = 9;
			this.undoable = true;
			i++;
		} while (!end);
		this.board[this.lineEnds[moveDirection][0]][this.lineEnds[moveDirection][1]] = this.board[this.cursorPos[0]][this.cursorPos[1]];
		this.board[this.cursorPos[0]][this.cursorPos[1]] = 9;
		this.cursorPos[0] = this.lineEnds[moveDirection][0];
		this.cursorPos[1] = this.lineEnds[moveDirection][1];
		this.clearLineEnds();
		this.moveDistance = moveDistance;
		this.addMoveScore(moveDistance);
		// Passed plain tiles leave the board; passing a gate or a 6 removes none.
		if (this.moveLine[1] != 5 && this.moveLine[1] != 6) {
			this.tileCount -= moveDistance;
		}
		this.lastGain = this.moveScore;
		this.setGlyphs(this.textFont);
		// The score popup starts one text line above the bottom.
		this.popY = this.viewHeight - this.getLineHeight();
		this.showPopup = true;
		this.animating = true;
		this.restartMoveAnim = true;
	}

	/**
	 * Writes moveLine back along the move line from the origin, flipping the gates again for each
	 * stored 5, and restores tileCount, score, cursor and selection. For the up move from row 5
	 * over two cells, rows 5, 4, 3 and 2 get their old values.
	 */
	private void undoMove() {
		// Mirrors startMove: only a plain first passed cell means tiles were removed.
		if (this.moveLine[1] <= 4) {
			this.tileCount += this.moveDistance;
		}
		for (int i = 0; i < this.moveLine.length; i++) {
			if (this.moveLine[i] >= 0) {
				if (this.moveLine[i] == 5) {
					this.swapGates();
				}
				switch (this.moveDir) {
				case 0:
					this.board[this.moveOrigin[0]][this.moveOrigin[1] - i] = this.moveLine[i];
					break;
				case 1:
					this.board[this.moveOrigin[0] + i][this.moveOrigin[1]] = this.moveLine[i];
					break;
				case 2:
					this.board[this.moveOrigin[0]][this.moveOrigin[1] + i] = this.moveLine[i];
					break;
				case 3:
					this.board[this.moveOrigin[0] - i][this.moveOrigin[1]] = this.moveLine[i];
					break;
				}
				this.moveLine[i] = -1;
			}
		}
		this.selectorAnim.setSequence(0);
		this.moveDistance = -1;
		this.cursorPos[0] = this.moveOrigin[0];
		this.cursorPos[1] = this.moveOrigin[1];
		this.selecting = false;
		this.moveOrigin[0] = -1;
		this.moveOrigin[1] = -1;
		this.moveDir = -1;
		this.undoable = false;
		this.score -= this.moveScore;
		this.clearLineEnds();
	}

	/**
	 * Forgets the last move, so undo is no longer offered.
	 */
	private void clearMove() {
		this.undoable = false;
		for (int i = 0; i < this.moveLine.length; i++) {
			this.moveLine[i] = -1;
		}
		this.moveOrigin[0] = -1;
		this.moveOrigin[1] = -1;
		this.moveDir = -1;
	}

	/**
	 * Marks every direction as having no target.
	 */
	private void clearLineEnds() {
		for (int i = 0; i < this.lineEnds.length; i++) {
			int[] end = this.lineEnds[i];
			end[0] = -1;
			end[1] = -1;
		}
	}

	// Finds, in each direction, the empty cell the tile at (startX, startY) can be moved to.
	private void findLines(int startX, int startY) {
		// Each direction passes over a run of cells equal to the tile (not for tile 0) or, as its
		// first step only, any one cell of 6 or below followed by an empty cell. A target is kept
		// when the scan stops on an empty cell at least two steps out. Tile 2 at row 5 with rows 4
		// and 3 also 2 and row 2 empty gets target row 2; tile 3 with a 1 at row 4 and row 3 empty
		// gets row 3.
		int[] column = this.board[startX];
		int value = column[startY];
		int index = 1;
		while (startY - index >= 0) {
			if (column[startY - index] == value && value != 0
					|| index == 1 && column[startY - index] <= 6 && startY - index - 1 >= 0 && column[startY - index - 1] == 9) {
				index++;
				continue;
			}
			if (column[startY - index] == 9 && index > 1) {
				this.lineEnds[0][0] = startX;
				this.lineEnds[0][1] = startY - index;
			}
			break;
		}
		index = 1;
		while (startX + index < this.boardCols) {
			if (this.board[startX + index][startY] == value && value != 0
					|| index == 1 && this.board[startX + index][startY] <= 6 && startX + index + 1 < this.boardCols && this.board[startX + index + 1][startY] == 9) {
				index++;
				continue;
			}
			if (this.board[startX + index][startY] == 9 && index > 1) {
				this.lineEnds[1][0] = startX + index;
				this.lineEnds[1][1] = startY;
			}
			break;
		}
		index = 1;
		while (startY + index < this.boardRows) {
			if (column[startY + index] == value && value != 0
					|| index == 1 && column[startY + index] <= 6 && startY + index + 1 < this.boardRows && column[startY + index + 1] == 9) {
				index++;
				continue;
			}
			if (column[startY + index] == 9 && index > 1) {
				this.lineEnds[2][0] = startX;
				this.lineEnds[2][1] = startY + index;
			}
			break;
		}
		index = 1;
		while (startX - index >= 0) {
			if (this.board[startX - index][startY] == value && value != 0
					|| index == 1 && this.board[startX - index][startY] <= 6 && startX - index - 1 >= 0 && this.board[startX - index - 1][startY] == 9) {
				index++;
				continue;
			}
			if (this.board[startX - index][startY] == 9 && index > 1) {
				this.lineEnds[3][0] = startX - index;
				this.lineEnds[3][1] = startY;
				return;
			}
			break;
		}
	}

	/**
	 * Tile 0 uses one sequence per direction, 3 + moveDir; other tiles use 3 + moveDir * 5 +
	 * distance - 1, so down (2) over 3 cells picks 15. The passed-over sprite uses the sheet of
	 * moveLine[1]; for one cell it sits on that cell, and for longer moves drawMoving places it
	 * per cell.
	 */
	private void beginMoveAnim() {
		if (this.moveLine[0] == 0) {
			this.movingTile.setSequence(3 + this.moveDir);
		} else {
			this.movingTile.setSequence(3 + this.moveDir * 5 + (this.moveDistance - 1));
		}
		this.movingTile.setX(this.moveOrigin[0] * 24);
		this.movingTile.setY(this.moveOrigin[1] * 24);
		this.movingTile.setFlags(0);
		this.slidingTile.data = this.tileSheets[this.moveLine[1]];
		this.slidingTile.setSequence(2);
		if (this.moveDistance == 1) {
			switch (this.moveDir) {
			case 0:
				this.slidingTile.setX(this.moveOrigin[0] * 24);
				this.slidingTile.setY((this.moveOrigin[1] - 1) * 24);
				break;
			case 1:
				this.slidingTile.setX((this.moveOrigin[0] + 1) * 24);
				this.slidingTile.setY(this.moveOrigin[1] * 24);
				break;
			case 2:
				this.slidingTile.setX(this.moveOrigin[0] * 24);
				this.slidingTile.setY((this.moveOrigin[1] + 1) * 24);
				break;
			case 3:
				this.slidingTile.setX((this.moveOrigin[0] - 1) * 24);
				this.slidingTile.setY(this.moveOrigin[1] * 24);
				break;
			}
		}
		this.animating = true;
	}

	/**
	 * The move lasts while either animation runs; then the moving sprite returns to its idle
	 * sequence on the new cursor cell.
	 */
	private void updateSlide(int delta) {
		this.movingVisible = this.movingTile.tick(delta);
		boolean slideDone = this.slidingTile.tick(delta);
		this.animating = this.movingVisible || slideDone;
		if (!this.animating) {
			// cursorPos already holds the target, so the idle sprite uses the moved tile's sheet.
			this.movingTile.data = this.tileSheets[this.board[this.cursorPos[0]][this.cursorPos[1]]];
			this.movingTile.setSequence(1);
			this.movingTile.setX(this.cursorPos[0] * 24);
			this.movingTile.setY(this.cursorPos[1] * 24);
		}
	}

	/**
	 * For longer moves one sliding sprite is drawn on each passed cell; moving up from row 5 over
	 * 2 cells draws rows 3 and 4.
	 */
	private void drawMoving(Graphics graphics) {
		if (this.moveDistance > 1) {
			for (int i = 1; i <= this.moveDistance; i++) {
				switch (this.moveDir) {
				case 0:
					this.slidingTile.setX(this.moveOrigin[0] * 24);
					this.slidingTile.setY((this.moveOrigin[1] - this.moveDistance + i - 1) * 24);
					this.slidingTile.draw(graphics);
					break;
				case 1:
					this.slidingTile.setX((this.moveOrigin[0] + i) * 24);
					this.slidingTile.setY(this.moveOrigin[1] * 24);
					this.slidingTile.draw(graphics);
					break;
				case 2:
					this.slidingTile.setX(this.moveOrigin[0] * 24);
					this.slidingTile.setY((this.moveOrigin[1] + i) * 24);
					this.slidingTile.draw(graphics);
					break;
				case 3:
					this.slidingTile.setX((this.moveOrigin[0] - i) * 24);
					this.slidingTile.setY(this.moveOrigin[1] * 24);
					this.slidingTile.draw(graphics);
					break;
				}
			}
		}
		if (this.moveDistance == 1) {
			this.slidingTile.draw(graphics);
		}
		if (this.movingVisible) {
			this.movingTile.draw(graphics);
		}
	}

	/**
	 * While selecting, draws the selected tile's animation and the selector on each target.
	 */
	private void drawLines(Graphics graphics) {
		if (this.selecting) {
			this.movingTile.draw(graphics);
			for (int k = 0; k < this.lineEnds.length; k++) {
				if (this.lineEnds[k][0] != -1 && this.lineEnds[k][1] != -1) {
					this.selectorAnim.drawAt(graphics, this.lineEnds[k][0] * 24, this.lineEnds[k][1] * 24, 0);
				}
			}
		}
	}
}
