package unnamed;

import app.BreakQuestMIDlet;

import javax.microedition.lcdui.Graphics;

// Credits screen.
public final class CreditsState extends Widget {

	// Menu control panel instance.
	private ControlPanel menu;

	// Back button index.
	private int backButton;

	// Scroll box index.
	private int textBox;

	// Key repeat throttle timer.
	private int inputDelay;

	// True when the screen has been closed.
	private boolean finished;

	// This builds the title, the credits box and the back button.
	public CreditsState(String name, AppStateCanvas canvas, byte transitionFlags,
			int fadeColor) {
		super(name, canvas, transitionFlags, fadeColor);
		StringBuffer text = new StringBuffer();
		StringBuffer[] lines = LocalizedStrings.creditsTexts[GameSettings.version];
		for (int i = 0; i < lines.length; i++) {
			text.append(lines[i]).append('\n');
		}
		this.menu = ControlPanel.create(3, new int[] { 11, -1, 7 },
				new int[] { 20, -1, 20 }, 240, 320, (byte) 0, (byte) 0);
		this.menu.addControl(4, 100, 10, -1, 0, 1, 18, 18, null,
				LocalizedStrings.mainMenuItems[GameSettings.version][3], 0, 0);
		// The same box position as in Highscores, so both screens place their text identically.
		int left = (240 << FixedPoint.FIXED_SHIFT) * (4784128 / FixedPoint.FIXED_100) >> 16;
		int top = ((320 << FixedPoint.FIXED_SHIFT) * (4128768 / FixedPoint.FIXED_100) >> 16) + 2;
		this.textBox = this.menu.addScrollBox(left, top, -1, 1, 1, 10, 10, text, 0);
		this.backButton = this.menu.addControl(4, 100, 10, -1, 2, 2, 20, 20,
				null, LocalizedStrings.backButtons[GameSettings.version], 0, 5);
	}

	public final boolean enter(Object param) {
		// Opening the screen again starts from the top with nothing selected. The key state read
		// at the end is discarded, so handleKeyStates begins from a fresh read.
		this.menu.controls[this.textBox].textOffset = 0;
		this.finished = false;
		this.menu.selectedControl = -1;
		this.menu.controls[this.backButton].frame = 0;
		this.canvas.getKeyStates();
		return true;
	}

	// This handles soft-key input and also toggles music.
	public final void keyPressed(int keyCode) {
		// The screen is left in the next update, not here. Frame 1 shows the back button as
		// pressed until then.
		if (keyCode == -7) {
			this.finished = true;
			this.menu.controls[this.backButton].frame = 1;
		}
		if (keyCode == 42) {
			BreakQuestMIDlet.toggleMusic();
		}
	}

	// This scrolls the credits with up and down.
	public final void handleKeyStates() {
		int keys = this.canvas.getKeyStates();
		UiElement box = this.menu.controls[this.textBox];
		// inputDelay is lowered by elapsed milliseconds in update and may go negative, so at most
		// one line scrolls per 50 ms. Scrolling stops at offset 0 and when the last wrapped line
		// (columns) is in view.
		if (this.inputDelay <= 0) {
			if ((keys & 0x2) != 0 && box.textOffset > 0) {
				box.textOffset--;
				this.inputDelay = 50;
			} else if ((keys & 0x40) != 0 && box.textOffset + box.textSpan < box.columns) {
				box.textOffset++;
				this.inputDelay = 50;
			}
		}
	}

	public final void paint(Graphics graphics) {
		BreakQuestMIDlet.renderMenuBackground(graphics);
		this.menu.paint(graphics);
	}

	// This advances the input timer and goes back to the main menu when finished.
	public final void update(int elapsedMillis) {
		this.inputDelay -= elapsedMillis;
		// Switching from update means the change happens on the tick after the key press.
		if (this.finished) {
			this.canvas.switchState("MainMenu");
		}
	}

	// This toggles pause state for the credits screen.
	public final void setPaused(boolean paused) {
		super.setPaused(paused);
		BreakQuestMIDlet.togglePause(paused);
	}
}
