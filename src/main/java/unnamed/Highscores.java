package unnamed;

import app.BreakQuestMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// High score table; owns the record store "highscores_1".
public final class Highscores extends Widget {

	// Name of the record store holding the table.
	private static final String STORE = "highscores_1";

	// Number of entries kept in the table.
	private static final int TABLE_SIZE = 20;

	// Menu control panel instance.
	private ControlPanel menu;

	// Back button index.
	private int backButton;

	// Scroll-up button index.
	private int upButton;

	// Scroll-down button index.
	private int downButton;

	// Scroll box index.
	private int tableBox;

	// Key repeat throttle timer.
	private int inputDelay;

	// True when the table has been closed.
	private boolean finished;

	// This creates the store with a default table when it is missing and builds the menu.
	public Highscores(String name, AppStateCanvas canvas, byte transitionFlags,
			int fadeColor) {
		super(name, canvas, transitionFlags, fadeColor);
		// The default table is written only when the store is missing, so existing scores survive.
		if (!RecordStores.storeExists(STORE)) {
			RecordStores.ensureStore(STORE);
			clear();
		}
		buildMenu();
	}

	// This fills the (empty) store with the default table, scores descending.
	public static void clear() {
		// Scores descend from 20*500 = 10000 for the first name to 500 for the last. animalNames
		// needs at least 20 entries per version.
		for (int i = 0; i < TABLE_SIZE; i++) {
			RecordStores.appendRecord(STORE, new ScoreRecord(-1,
					LocalizedStrings.animalNames[GameSettings.version][i].toString(),
					(TABLE_SIZE - i) * 500));
		}
	}

	// This sorts score records by score, highest first.
	public static void sortScores(Vector scores) {
		// Insertion sort. The strict < keeps equal scores in their stored order. An empty or
		// one-entry list is left unchanged.
		for (int i = 1; i < scores.size(); i++) {
			ScoreRecord record = (ScoreRecord) scores.elementAt(i);
			int j = i;
			while (j > 0 && ((ScoreRecord) scores.elementAt(j - 1)).score < record.score) {
				scores.setElementAt(scores.elementAt(j - 1), j);
				j--;
			}
			scores.setElementAt(record, j);
		}
	}

	// This builds the title, header, table box, arrows and the back button.
	private void buildMenu() {
		SpriteSheet scrollUp = (SpriteSheet) ResourceManager.getInstance()
				.getResource("MENU_SCROLLS_UP", BreakQuestMIDlet.menusResourcesPoolId);
		SpriteSheet scrollDown = (SpriteSheet) ResourceManager.getInstance()
				.getResource("MENU_SCROLLS_DOWN", BreakQuestMIDlet.menusResourcesPoolId);
		this.menu = ControlPanel.create(6, new int[] { 11, 15, 5, -1, 8, 7 },
				new int[] { 20, -1, 20 }, 240, 320, (byte) 0, (byte) 0);
		this.menu.addControl(4, 100, 10, -1, 0, 1, 18, 18, null,
				LocalizedStrings.highScoresTitles[GameSettings.version], 0, 0);
		this.menu.addControl(4, 100, 10, -1, 1, 1, 18, 18, null,
				LocalizedStrings.highScoreHeaders[GameSettings.version], 0, 0);
		this.upButton = this.menu.addControl(4, 100, 10, -1, 2, 2, 10, 10,
				scrollUp, null, 0, 0);
		// The same box position as in CreditsState, so both screens place their text identically.
		int left = (240 << FixedPoint.FIXED_SHIFT) * (4784128 / FixedPoint.FIXED_100) >> 16;
		int top = ((320 << FixedPoint.FIXED_SHIFT) * (4128768 / FixedPoint.FIXED_100) >> 16) + 2;
		this.tableBox = this.menu.addScrollBox(left, top, -1, 2, 1, 9, 9,
				new StringBuffer(" "), 0);
		this.downButton = this.menu.addControl(4, 100, 10, -1, 4, 2, 10, 10,
				scrollDown, null, 0, 0);
		this.backButton = this.menu.addControl(4, 100, 10, -1, 5, 2, 20, 20,
				null, LocalizedStrings.backButtons[GameSettings.version], 0, 5);
	}

	// This loads the table into the scroll box.
	public final boolean enter(Object param) {
		// The store is reloaded and sorted on each entry, so scores added since the last visit
		// appear in order.
		Vector scores = RecordStores.loadRecords(STORE, ScoreRecord.class);
		sortScores(scores);
		UiElement box = this.menu.controls[this.tableBox];
		box.text = ScoreRecord.formatTable(scores,
				LocalizedStrings.highScoreHeaders[GameSettings.version].length(), false);
		// columns holds the wrapped line count, which handleKeyStates uses as the scroll limit.
		box.columns = TextRenderer.getInstance().wrapLines(box.width, box.height, box.text,
				(box.anchor & 0x2) != 0);
		box.textOffset = 0;
		this.finished = false;
		this.menu.selectedControl = -1;
		syncSelection();
		this.canvas.getKeyStates();
		return true;
	}

	// This highlights the active control.
	private void syncSelection() {
		// Frame 1 marks the selected control. At most one of the three can match selectedControl.
		this.menu.controls[this.backButton].frame = this.menu.selectedControl == this.backButton ? 1 : 0;
		this.menu.controls[this.upButton].frame = this.menu.selectedControl == this.upButton ? 1 : 0;
		this.menu.controls[this.downButton].frame = this.menu.selectedControl == this.downButton ? 1 : 0;
	}

	// This handles soft-key input and also toggles music.
	public final void keyPressed(int keyCode) {
		// Selecting back keeps it highlighted until update switches screens.
		if (keyCode == -7) {
			this.finished = true;
			this.menu.selectedControl = this.backButton;
		}
		if (keyCode == 42) {
			BreakQuestMIDlet.toggleMusic();
		}
		syncSelection();
	}

	// This scrolls the table with up and down.
	public final void handleKeyStates() {
		int keys = this.canvas.getKeyStates();
		UiElement box = this.menu.controls[this.tableBox];
		// Up wins when both up and down are held. With neither held, the selection clears unless
		// finished, which keeps back highlighted.
		if ((keys & 0x2) != 0) {
			if (this.inputDelay <= 0 && box.textOffset > 0) {
				this.menu.selectedControl = this.upButton;
				box.textOffset--;
				this.inputDelay = 50;
			}
		} else if ((keys & 0x40) != 0) {
			// A scroll stops once the last wrapped line is in view.
			if (this.inputDelay <= 0 && box.textOffset + box.textSpan < box.columns) {
				this.menu.selectedControl = this.downButton;
				box.textOffset++;
				this.inputDelay = 50;
			}
		} else if (!this.finished) {
			this.menu.selectedControl = -1;
		}
		syncSelection();
	}

	// This draws the menu background and the table.
	public final void paint(Graphics graphics) {
		BreakQuestMIDlet.renderMenuBackground(graphics);
		this.menu.paint(graphics);
	}

	// This advances the input timer and goes back to the main menu when finished.
	public final void update(int elapsedMillis) {
		// inputDelay may go negative, and the check for <= 0 treats that as ready.
		this.inputDelay -= elapsedMillis;
		this.menu.updateTimers(elapsedMillis);
		if (this.finished) {
			this.canvas.switchState("MainMenu");
		}
	}

	// This toggles pause state for the table screen.
	public final void setPaused(boolean paused) {
		super.setPaused(paused);
		BreakQuestMIDlet.togglePause(paused);
	}
}
