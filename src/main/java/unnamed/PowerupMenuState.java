package unnamed;

import app.BreakQuestMIDlet;

import javax.microedition.lcdui.Graphics;

// Powerup/controls help menu.
public final class PowerupMenuState extends Widget implements MenuListener {

	// Menu control panel instance.
	private ControlPanel menu;

	// Back button index.
	private int fireButton;

	// Scroll-up button index.
	private int leftButton;

	// Scroll-down button index.
	private int rightButton;

	// Scroll box index.
	private int cursorButton;

	// Previous-page (left arrow) button index.
	private int upButton;

	// Next-page (right arrow) button index.
	private int downButton;

	// Page title button index.
	private int infoButton;

	// Text renderer used for labels.
	private TextRenderer weaponIcons;

	// Y offset for text/powerup rows.
	private int textTop;

	// Y positions for each powerup icon row.
	private int[] cursorX;

	// Active page index (0..1).
	private int pageIndex;

	// Delay before the page can be switched again.
	private int pageTimer;

	// Key repeat throttle timer.
	private int inputDelay;

	// True when menu has been confirmed/closed.
	private boolean finished;

	// Powerup icon sprite sheet from common resources.
	private SpriteSheet powerupSprite;
	
	// This sets up the menu widgets, scroll positions, layouts, and loads the powerup icon sprite sheet.
	public PowerupMenuState(String name, AppStateCanvas canvas, byte transitionFlags,
			int fadeColor) {
		super(name, canvas, transitionFlags, fadeColor);
		this.pageIndex = 0;
		// Timers count down by update's elapsed milliseconds. Pages switch at most every 200 ms
		// and scrolling steps every 50 ms.
		this.pageTimer = 200;
		this.inputDelay = 50;
		// 41 powerup rows. layoutCursor, handleKeyStates and paint use the same literal, and icon
		// frame i is drawn beside row i.
		this.cursorX = new int[41];
		this.finished = false;
		this.weaponIcons = TextRenderer.getInstance();
		buildMenu();
	}

	// This builds the menu controls, scroll boxes, button handlers, and loads required sprites/resources.
	private void buildMenu() {
		try {
			int[] liteColors = new int[] { 11, 15, 5, -1, 8, 7 };
			int[] darkColors = new int[] { 20, -1, 20 };
			SpriteSheet scrollLeft = (SpriteSheet) ResourceManager
					.getInstance().getResource("MENU_SCROLLS_LEFT",
							BreakQuestMIDlet.menusResourcesPoolId);
			SpriteSheet scrollRight = (SpriteSheet) ResourceManager
					.getInstance().getResource("MENU_SCROLLS_RIGHT",
							BreakQuestMIDlet.menusResourcesPoolId);
			SpriteSheet scrollUp = (SpriteSheet) ResourceManager.getInstance()
					.getResource("MENU_SCROLLS_UP",
							BreakQuestMIDlet.menusResourcesPoolId);
			SpriteSheet scrollDown = (SpriteSheet) ResourceManager
					.getInstance().getResource("MENU_SCROLLS_DOWN",
							BreakQuestMIDlet.menusResourcesPoolId);
			this.powerupSprite = (SpriteSheet) ResourceManager.getInstance()
					.getResource("POWERUPS", BreakQuestMIDlet.commonResourcesPoolId);

			this.menu = ControlPanel.create(8, liteColors, darkColors,
					240, 320, (byte) 0, (byte) 0);
			this.menu.listener = this;
			// This control's index is not kept, so syncSelection never highlights it.
			this.menu.addControl(
					4,
					100,
					10,
					-1,
					0,
					1,
					18,
					18,
					null, LocalizedStrings.helpButtons[GameSettings.version],
					0, 0);
			this.upButton = this.menu.addControl(4,
					10,
					10,
					-1,
					1,
					0,
					20,
					18,
					scrollLeft, null, 0, 0);
			this.infoButton = this.menu.addControl(
					4,
					20,
					20,
					-1,
					1,
					1,
					18,
					18,
					null, LocalizedStrings.controlsHelpLabels[GameSettings.version][1], 0, 0);
			// Shows the first page label; loadPage replaces it on each page change.
			this.menu.controls[this.infoButton].text =  LocalizedStrings.controlsHelpLabels[GameSettings.version][0];
			this.downButton = this.menu.addControl(4,
					10,
					10,
					-1,
					1,
					2,
					17,
					18,
					scrollRight, null, 0, 0);
			this.leftButton = this.menu
					.addControl(4, 100, 10, -1, 2, 2, 10, 10, scrollUp, null, 0, 0);
			int left = (240 << FixedPoint.FIXED_SHIFT) * (4784128
					/ FixedPoint.FIXED_100) >> 16;
			int top = ((320 << FixedPoint.FIXED_SHIFT) * (4128768
					/ FixedPoint.FIXED_100) >> 16) + 2;
			this.cursorButton = this.menu.addScrollBox(left, top,
					-1,
					2,
					1,
					9,
					9,
					LocalizedStrings.controlsHelpTexts[GameSettings.version], 0);
			this.rightButton = this.menu.addControl(
					4,
					100,
					10,
					-1,
					4,
					2,
					10,
					10,
					scrollDown, null, 0, 0);
			this.fireButton = this.menu.addControl(4,
					100,
					10,
					-1,
					5,
					2,
					20,
					20,
					null, LocalizedStrings.backButtons[GameSettings.version], 0, 5);
			this.textTop = this.menu.controls[this.cursorButton].drawY;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException();
		}
	}

	// This highlights the active menu control based on the current selection.
	private void syncSelection() {
		// Every highlight is cleared first so that at most one control shows frame 1.
		this.menu.controls[this.fireButton].frame = 0;
		this.menu.controls[this.leftButton].frame = 0;
		this.menu.controls[this.rightButton].frame = 0;
		this.menu.controls[this.upButton].frame = 0;
		this.menu.controls[this.infoButton].frame = 0;
		this.menu.controls[this.downButton].frame = 0;
		if (this.menu.selectedControl == this.fireButton) {
			this.menu.controls[this.fireButton].frame = 1;
		} else if (this.menu.selectedControl == this.leftButton) {
			this.menu.controls[this.leftButton].frame = 1;
		} else if (this.menu.selectedControl == this.rightButton) {
			this.menu.controls[this.rightButton].frame = 1;
		} else if (this.menu.selectedControl == this.upButton) {
			this.menu.controls[this.upButton].frame = 1;
		} else if (this.menu.selectedControl == this.infoButton) {
			this.menu.controls[this.infoButton].frame = 1;
		} else if (this.menu.selectedControl == this.downButton) {
			this.menu.controls[this.downButton].frame = 1;
		}
	}

	// This refreshes the cached Y positions for the cursor/powerup rows.
	private void layoutCursor() {
		for (int i = 0; i < 41; i++) {
			// Each powerup takes three text lines, matching the padding in loadPage; e.g. row 2
			// sits 6 line heights below textTop, minus 4 pixels.
			this.cursorX[i] = this.textTop
					+ this.menu.controls[this.cursorButton].normalImage.frameHeight
					* i * 3 - 4;
		}
	}

	// This resets menu state and loads the default page.
	public final boolean enter(Object param) {
		layoutCursor();
		this.pageIndex = 0;
		this.finished = false;
		this.menu.selectedControl = -1;
		syncSelection();
		loadPage();
		this.canvas.getKeyStates();
		try {
			Thread.sleep(200L);
		} catch (Exception e) {
		}
		return true;
	}

	// This handles soft-key input and also toggles music.
	public final void keyPressed(int keyCode) {
		// -7 marks the menu finished and highlights Back; the next update leaves for MainMenu.
		if (keyCode == -7) {
			this.finished = true;
			this.menu.selectedControl = this.fireButton;
		}
		if (keyCode == 42) {
			BreakQuestMIDlet.toggleMusic();
		}
		this.menu.handleCommand(keyCode);
		syncSelection();
	}

	// This updates the menu text panel, loads the appropriate text for the current page, and recomputes wrapped columns/offsets.
	private void loadPage() {
		this.menu.controls[this.infoButton].text = LocalizedStrings.controlsHelpLabels[GameSettings.version][this.pageIndex];
		this.menu.controls[this.infoButton].layout(0, 0,
				this.weaponIcons);
		if (this.pageIndex == 1) {
			// Pads each name to three lines: 1-line names get three newlines, 2-line names two,
			// longer names one, so icon rows stay aligned. A name over three lines pushes later
			// rows out of step.
			StringBuffer combined = new StringBuffer("");
			for (int i = 0; i < LocalizedStrings.powerupNames[GameSettings.version].length; i++) {
				StringBuffer name = LocalizedStrings.powerupNames[GameSettings.version][i];
				int lines = this.weaponIcons.wrapLines(
						this.menu.controls[this.cursorButton].width,
						this.menu.controls[this.cursorButton].height,
						name, false);
				combined.append(name);
				if (lines == 1) {
					combined.append("\n\n\n");
				} else if (lines == 2) {
					combined.append("\n\n");
				} else {
					combined.append("\n");
				}
			}
			this.menu.controls[this.cursorButton].text = combined;
		} else {
			this.menu.controls[this.cursorButton].text = LocalizedStrings.controlsHelpTexts[GameSettings.version];
		}
		// columns holds the wrapped line count, which bounds scrolling down.
		this.menu.controls[this.cursorButton].columns = this.weaponIcons
				.wrapLines(
						this.menu.controls[this.cursorButton].width,
						this.menu.controls[this.cursorButton].height,
						this.menu.controls[this.cursorButton].text,
						(this.menu.controls[this.cursorButton].anchor & 0x2) != 0);
		// Scrolls back to the top; the icon rows are then laid out again to match.
		this.menu.controls[this.cursorButton].textOffset = 0;
		if (this.pageIndex == 1) {
			layoutCursor();
		}
	}

	// This polls key input, handles paging timers, and updates menu selection state.
	public final void handleKeyStates() {
		int keys = this.canvas.getKeyStates();
		// Left or right (bits 0x4, 0x20) flips between the two pages; up (0x2) and down (0x40)
		// scroll.
		if ((keys & 0x4) != 0 || (keys & 0x20) != 0) {
			if (this.pageTimer <= 0) {
				// Toggles between pages 0 and 1.
				this.pageIndex ^= 1;
				loadPage();
				this.menu.selectedControl = ((keys & 0x4) != 0) ? this.upButton
						: this.downButton;
				this.pageTimer = 200;
			}
		} else if ((keys & 0x2) != 0) {
			if (this.inputDelay <= 0) {
				this.menu.selectedControl = this.leftButton;
				this.menu.controls[this.cursorButton].textOffset--;
				// Icons move only while the new offset is not negative, which keeps them in step
				// with the text lines.
				if (this.menu.controls[this.cursorButton].textOffset >= 0) {
					for (int i = 0; i < 41; i++) {
						this.cursorX[i] += this.menu.controls[this.cursorButton].normalImage.frameHeight;
					}
				}
				this.inputDelay = 50;
			}
		} else if ((keys & 0x40) != 0) {
			if (this.inputDelay <= 0) {
				this.menu.selectedControl = this.rightButton;
				this.menu.controls[this.cursorButton].textOffset++;
				// Scrolling down likewise moves icons only while the offset plus the visible lines
				// fits within columns.
				if (this.menu.controls[this.cursorButton].textOffset
						+ this.menu.controls[this.cursorButton].textSpan <= this.menu.controls[this.cursorButton].columns) {
					for (int i = 0; i < 41; i++) {
						this.cursorX[i] -= this.menu.controls[this.cursorButton].normalImage.frameHeight;
					}
				}
				this.inputDelay = 50;
			}
		} else {
			// With no key held, no control is highlighted, except Back once the menu is finishing.
			this.menu.selectedControl = -1;
			if (this.finished) {
				this.menu.selectedControl = this.fireButton;
			}
		}
		syncSelection();
	}

	// Key release events are ignored by this menu.
	public final void selectItem(int key) {
	}

	// This draws the menu UI and optional powerup icon list for the scroll box.
	public final void paint(Graphics graphics) {
		BreakQuestMIDlet.renderMenuBackground(graphics);
		this.menu.paint(graphics);
		if (this.pageIndex == 1) {
			for (int i = 0; i < 41; i++) {
				// Draws an icon only while its row lies inside the scroll box, allowing 5 pixels
				// of overlap at each edge.
				if (this.cursorX[i] + this.powerupSprite.frameHeight - 5 > this.textTop
						&& this.cursorX[i] < this.textTop
								+ this.menu.controls[this.cursorButton].height
								- this.powerupSprite.frameHeight + 5) {
					this.powerupSprite
							.drawFrameTransformed(
									graphics,
									this.menu.controls[this.cursorButton].drawX
											- this.powerupSprite.frameWidth - 5,
									this.cursorX[i], i, 4);
				}
			}
		}
	}

	// This advances input/page timers and exits back to the main menu when finished.
	public final void update(int elapsedMillis) {
		this.pageTimer -= elapsedMillis;
		if (this.pageTimer < 0) {
			this.pageTimer = 0;
		}
		this.inputDelay -= elapsedMillis;
		if (this.inputDelay < 0) {
			this.inputDelay = 0;
		}
		this.menu.updateTimers(elapsedMillis);
		if (this.finished) {
			// This runs on every update while finished is set.
			this.canvas.switchState("MainMenu");
		}
	}

	// This toggles pause state for the powerup menu screen.
	public final void setPaused(boolean paused) {
		super.setPaused(paused);
		BreakQuestMIDlet.togglePause(paused);
	}
}
