/*
 * Shows and edits the game's persisted settings: ship skin, volume, difficulty, orientation and
 * power-up messages, plus a clear-scores entry. On construction it makes sure a "settings" record
 * store exists, writing a default record on first run, loads the first record into the shared
 * static settings object, and builds a scrollable ControlPanel. Key polling and key presses change
 * the in-memory settings and their labels, while update counts down the input delay, hides rows
 * outside the arrow band and writes the settings back once exit has been requested. Every value
 * change is throttled by the shared inputDelay countdown.
 */
package unnamed;

import app.BreakQuestMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SettingsMenu extends Widget implements MenuListener
{
	/**
	 * Single shared settings instance, replaced in initMenu by the first stored record; the static
	 * lock and unlock methods also write it to the store.
	 */
	public static GameSettings settings;
	/**
	 * Set to 1 by selectItem just before the confirmation screen opens, so the next enter puts the
	 * selection back on the clear-scores row and skips the relayout; enter then resets it to 0.
	 */
	private int confirmationState = 0;
	/**
	 * Set by key code -7; while it stays true, each update saves the settings and switches to
	 * "MainMenu". Only enter clears it.
	 */
	private boolean exitRequested = false;
	/**
	 * Countdown in the same units as update's elapsed argument. A value change applies only once
	 * it reaches 0 and then reloads it with 200, so a held key steps about once per 200 units.
	 * Starting at 200 also blocks changes right after construction.
	 */
	private int inputDelay = 200;
	private ControlPanel panel;
	private int upArrow;
	private int downArrow;
	/**
	 * Counted in update calls, not time; when it passes 20 the down arrow's frame goes back to 0,
	 * whenever the scroll happened.
	 */
	private int downArrowTimer = 0;
	private int upArrowTimer = 0;
	private int shipSelector;
	private int difficultyTitle;
	private int difficultyLeft;
	private int difficultyValue;
	private int difficultyRight;
	private int powerupTitle;
	private int powerupLeft;
	private int powerupValue;
	private int powerupRight;
	private int volumeTitle;
	private int volumeLeft;
	private int volumeValue;
	private int volumeRight;
	private int orientationTitle;
	private int orientationLeft;
	private int orientationValue;
	private int orientationRight;
	private int clearScoresButton;
	/**
	 * Rows to scroll per key press; multiplied by one text line's height, e.g. a height of 12
	 * moves every scroll item 96 pixels.
	 */
	private int scrollStep = 8;
	// Controls that scroll together when the list is moved up or down
	private int[] scrollItems = new int[20];
	/**
	 * Panel indices of the two soft-key controls in row 13; keyPressed and updateHighlights change
	 * their frame and text.
	 */
	private int backButton;
	private int changeButton;
	/**
	 * Scratch storage for relayoutKeepY and relayoutKeepX, holding one coordinate across a layout
	 * call.
	 */
	private int savedPosition;
	private int savedDrawPosition;
	
	/**
	 * Builds the whole panel at once, so a failing resource or store load throws a
	 * RuntimeException from the constructor.
	 */
	public SettingsMenu(final String name, final AppStateCanvas canvas, final byte transitionFlags, final int fadeColor) {
		super(name, canvas, transitionFlags, fadeColor);
		this.initMenu();
	}
	
	/**
	 * Creates the store and appends one record with volume 2 and power-up messages, difficulty and
	 * orientation all set to 1; initMenu then reads it back as element 0.
	 */
	private static void createDefaultSettings() {
		RecordStores.ensureStore("settings");
		SettingsMenu.settings = new GameSettings((byte)0, (byte)0, (byte)0, (byte)0);
		SettingsMenu.settings.volume = 2;
		SettingsMenu.settings.setPowerupMessages((byte)1);
		SettingsMenu.settings.setDifficulty((byte)1);
		SettingsMenu.settings.setOrientation((byte)1);
		RecordStores.appendRecord("settings", SettingsMenu.settings);
	}
	
	private void initMenu() {
		try {
			// Opening with createIfNecessary false throws RecordStoreException when the store is
			// missing, so this line serves only as an existence check before defaults are written.
			RecordStore.openRecordStore("settings", false).closeRecordStore();
		}
		catch (RecordStoreException ex) {
			// No stored settings yet
			createDefaultSettings();
		}
		try {
			final SpriteSheet arrowsLeft = (SpriteSheet)ResourceManager.getInstance().getResource("MENU_SCROLLS_LEFT", BreakQuestMIDlet.menusResourcesPoolId);
			final SpriteSheet arrowsRight = (SpriteSheet)ResourceManager.getInstance().getResource("MENU_SCROLLS_RIGHT", BreakQuestMIDlet.menusResourcesPoolId);
			final SpriteSheet arrowsUp = (SpriteSheet)ResourceManager.getInstance().getResource("MENU_SCROLLS_UP", BreakQuestMIDlet.menusResourcesPoolId);
			final SpriteSheet arrowsDown = (SpriteSheet)ResourceManager.getInstance().getResource("MENU_SCROLLS_DOWN", BreakQuestMIDlet.menusResourcesPoolId);
			final Vector records;
			try {
				// The record class is passed to the loader by name; the ClassNotFoundException
				// branch is wrapped because the checked exception must be handled.
				records = RecordStores.loadRecords("settings", Class.forName("unnamed.GameSettings"));
			}
			catch (ClassNotFoundException ex2) {
				throw new RuntimeException("Impossible!");
			}
			// Only the first record is used; an empty store makes elementAt throw, which the outer
			// catch turns into a RuntimeException.
			SettingsMenu.settings = (GameSettings)records.elementAt(0);
			// The fifth argument of the addControl calls below runs from 0 to 13, one value for
			// each entry of this 14-element array.
			this.panel = ControlPanel.create(25, new int[] { 12, 5, 14, 10, 10, 10, 10, 9, 9, 9, 9, 6, 2, 11 }, new int[] { 30, -1, 30 }, 240, 320, (byte)0, (byte)0);
			this.panel.listener = this;
			this.panel.addControl(4, 100, 10, -1, 0, 1, 18, 18, null, LocalizedStrings.settingsLabels[GameSettings.version], 0, 0);
			this.upArrow = this.panel.addControl(4, 10, 10, -1, 1, 1, 10, 10, arrowsUp, null, 0, 0);
			// updateHighlights reaches the ship arrows as shipSelector - 1 and shipSelector + 1,
			// and handleKeyStates checks selectedControl ± 1, so these controls must stay added in
			// this order.
			this.scrollItems[0] = this.panel.addControl(4, 10, 10, -1, 2, 0, 20, 18, arrowsLeft, null, 0, 0);
			this.scrollItems[1] = this.panel.addControl(4, 10, 10, 0, 2, 1, 18, 18, null, null, 0, 0);
			this.shipSelector = this.scrollItems[1];
			this.panel.getControl(this.shipSelector).alpha = 5;
			// The ship control's frame is the skin index, so the sprite shown is the stored skin.
			this.panel.controls[this.shipSelector].frame = SettingsMenu.settings.getShipSkin();
			this.scrollItems[2] = this.panel.addControl(4, 10, 10, -1, 2, 2, 17, 18, arrowsRight, null, 0, 0);
			this.scrollItems[3] = this.panel.addControl(4, 100, 10, -1, 3, 1, 18, 18, null, LocalizedStrings.volumeLabels[GameSettings.version], 0, 0);
			this.volumeTitle = this.scrollItems[3];
			this.scrollItems[4] = this.panel.addControl(4, 10, 10, -1, 4, 0, 12, 10, arrowsLeft, null, 0, 0);
			this.volumeLeft = this.scrollItems[4];
			// The label index is getVolumeLevel() / 10, the same step that the volume keys move; a
			// level of 30 shows digitLabels[3].
			this.scrollItems[5] = this.panel.addControl(4, 10, 10, 1, 4, 1, 10, 10, null, LocalizedStrings.digitLabels[SettingsMenu.settings.getVolumeLevel() / 10], 0, 0);
			this.volumeValue = this.scrollItems[5];
			this.scrollItems[6] = this.panel.addControl(4, 10, 10, -1, 4, 2, 9, 10, arrowsRight, null, 0, 0);
			this.volumeRight = this.scrollItems[6];
			this.scrollItems[7] = this.panel.addControl(4, 100, 10, -1, 5, 1, 18, 18, null, LocalizedStrings.difficultyLabels[GameSettings.version], 0, 0);
			this.difficultyTitle = this.scrollItems[7];
			this.scrollItems[8] = this.panel.addControl(4, 10, 10, -1, 6, 0, 12, 10, arrowsLeft, null, 0, 0);
			this.difficultyLeft = this.scrollItems[8];
			this.scrollItems[9] = this.panel.addControl(4, 40, 10, 2, 6, 1, 10, 10, null, LocalizedStrings.difficultyLevelNames[GameSettings.version][SettingsMenu.settings.getDifficulty()], 0, 0);
			this.difficultyValue = this.scrollItems[9];
			this.scrollItems[10] = this.panel.addControl(4, 10, 10, -1, 6, 2, 9, 10, arrowsRight, null, 0, 0);
			this.difficultyRight = this.scrollItems[10];
			this.scrollItems[11] = this.panel.addControl(4, 100, 10, -1, 7, 1, 18, 18, null, LocalizedStrings.orientationLabels[GameSettings.version], 0, 0);
			this.orientationTitle = this.scrollItems[11];
			this.scrollItems[12] = this.panel.addControl(4, 10, 10, -1, 8, 0, 12, 10, arrowsLeft, null, 0, 0);
			this.orientationLeft = this.scrollItems[12];
			this.scrollItems[13] = this.panel.addControl(4, 10, 10, 3, 8, 1, 10, 10, null, LocalizedStrings.leftRightLabels[GameSettings.version][SettingsMenu.settings.getOrientation()], 0, 0);
			this.orientationValue = this.scrollItems[13];
			this.scrollItems[14] = this.panel.addControl(4, 10, 10, -1, 8, 2, 9, 10, arrowsRight, null, 0, 0);
			this.orientationRight = this.scrollItems[14];
			this.scrollItems[15] = this.panel.addControl(4, 100, 10, -1, 9, 1, 18, 18, null, LocalizedStrings.powerupListTitles[GameSettings.version], 0, 0);
			this.powerupTitle = this.scrollItems[15];
			this.scrollItems[16] = this.panel.addControl(4, 10, 10, -1, 10, 0, 12, 10, arrowsLeft, null, 0, 0);
			this.powerupLeft = this.scrollItems[16];
			this.scrollItems[17] = this.panel.addControl(4, 10, 10, 4, 10, 1, 10, 10, null, LocalizedStrings.onOffLabels[GameSettings.version][SettingsMenu.settings.getPowerupMessages()], 0, 0);
			this.powerupValue = this.scrollItems[17];
			this.scrollItems[18] = this.panel.addControl(4, 10, 10, -1, 10, 2, 9, 10, arrowsRight, null, 0, 0);
			this.powerupRight = this.scrollItems[18];
			this.scrollItems[19] = this.panel.addControl(4, 100, 10, 5, 11, 1, 18, 18, null, LocalizedStrings.clearScoresLabels[GameSettings.version], 0, 0);
			this.clearScoresButton = this.scrollItems[19];
			this.backButton = this.panel.addControl(4, 100, 10, -1, 13, 2, 20, 20, null, LocalizedStrings.backButtons[GameSettings.version], 0, 5);
			this.changeButton = this.panel.addControl(4, 100, 10, -1, 13, 0, 17, 17, null, LocalizedStrings.changeButtons[GameSettings.version], 0, 5);
			// Added last and placed at the back button's drawY; update uses its absY as the lower
			// limit of the visible band.
			this.downArrow = this.panel.addControl(4, 10, 10, -1, 12, 1, 34, 34, arrowsDown, null, 0, 0);
			this.panel.controls[this.downArrow].absY = this.panel.controls[this.backButton].drawY;
			// Initial selection only; enter always replaces it before the menu is used.
			this.panel.selectedControl = this.volumeTitle;
		}
		catch (Exception ex3) {
			ex3.printStackTrace();
			throw new RuntimeException("Cannot create settings menu. ");
		}
	}
	
	/**
	 * Prepares the menu each time it is shown. The ship sprite sheet is fetched on first entry
	 * only, and all four value labels are rebuilt from settings. The volume label shows 0 whenever
	 * music is off, whatever level is stored.
	 */
	public final boolean enter(final Object o) {
		final UiElement control;
		if ((control = this.panel.getControl(this.shipSelector)).decoration == null) {
			control.decoration = (SpriteSheet)ResourceManager.getInstance().getResource("SHIPS", BreakQuestMIDlet.commonResourcesPoolId);
		}
		this.exitRequested = false;
		this.panel.controls[this.difficultyValue].text = LocalizedStrings.difficultyLevelNames[GameSettings.version][SettingsMenu.settings.getDifficulty()];
		this.relayoutKeepY(this.difficultyValue);
		this.panel.controls[this.volumeValue].text = LocalizedStrings.digitLabels[BreakQuestMIDlet.musicOn ? (SettingsMenu.settings.getVolumeLevel() / 10) : 0];
		this.relayoutKeepY(this.volumeValue);
		this.panel.controls[this.orientationValue].text = LocalizedStrings.leftRightLabels[GameSettings.version][SettingsMenu.settings.getOrientation()];
		this.panel.controls[this.powerupValue].text = LocalizedStrings.onOffLabels[GameSettings.version][SettingsMenu.settings.getPowerupMessages()];
		// Clear pending key states
		this.canvas.getKeyStates();
		try {
			// Blocks the calling thread for 200 ms; any exception from the sleep is ignored.
			Thread.sleep(200L);
		}
		catch (Exception ex) {}
		// After a confirmation the selection goes back to clear scores and the scroll offsets stay
		// as they were. Otherwise the ship row is selected and each scroll item is laid out again
		// keeping only its X.
		if (this.confirmationState == 1) {
			this.panel.selectedControl = this.clearScoresButton;
		}
		else {
			this.panel.selectedControl = this.shipSelector;
			for (int i = 0; i < this.scrollItems.length; ++i) {
				this.relayoutKeepX(this.scrollItems[i]);
			}
		}
		this.confirmationState = 0;
		this.updateHighlights();
		return true;
	}
	
	/**
	 * Lays the control out again after its text changed, then restores its absY and drawY so the
	 * current scroll offset survives.
	 */
	private void relayoutKeepY(final int n) {
		this.savedPosition = this.panel.controls[n].absY;
		this.savedDrawPosition = this.panel.controls[n].drawY;
		this.panel.controls[n].layout(0, 0, TextRenderer.getInstance());
		this.panel.controls[n].absY = this.savedPosition;
		this.panel.controls[n].drawY = this.savedDrawPosition;
	}
	
	/**
	 * Same as relayoutKeepY, but keeps the horizontal coordinates and lets layout set the vertical
	 * ones.
	 */
	private void relayoutKeepX(final int n) {
		this.savedPosition = this.panel.controls[n].absX;
		this.savedDrawPosition = this.panel.controls[n].drawX;
		this.panel.controls[n].layout(0, 0, TextRenderer.getInstance());
		this.panel.controls[n].absX = this.savedPosition;
		this.panel.controls[n].drawX = this.savedDrawPosition;
	}
	
	/**
	 * Polled each frame. Down and up first try to scroll the list, and the value-changing branches
	 * run only when no scroll happened. Afterwards the key states go to the panel for selection
	 * movement, and the highlights are redrawn.
	 */
	public final void handleKeyStates() {
		final int keyStates = this.canvas.getKeyStates();
		// 0x40: down, 0x2: up, 0x4: left, 0x20: right, 0x100: fire
		if ((keyStates & 0x40) != 0x0 && this.panel.selectedControl != this.clearScoresButton && !this.panel.controls[this.panel.selectedControl + 1].visible) {
			for (int i = 0; i < this.scrollItems.length; ++i) {
				final UiElement uiElement = this.panel.controls[this.scrollItems[i]];
				uiElement.absY -= TextRenderer.getInstance().getTextHeight(1) * this.scrollStep;
				final UiElement uiElement2 = this.panel.controls[this.scrollItems[i]];
				uiElement2.drawY -= TextRenderer.getInstance().getTextHeight(1) * this.scrollStep;
			}
			// Flashes the arrow; update returns it to frame 0 after its timer passes 20.
			this.panel.controls[this.downArrow].frame = 1;
		}
		else if ((keyStates & 0x2) != 0x0 && this.panel.selectedControl > this.scrollItems[0] && !this.panel.controls[this.panel.selectedControl - 1].visible) {
			for (int j = 0; j < this.scrollItems.length; ++j) {
				final UiElement uiElement3 = this.panel.controls[this.scrollItems[j]];
				uiElement3.absY += TextRenderer.getInstance().getTextHeight(1) * this.scrollStep;
				final UiElement uiElement4 = this.panel.controls[this.scrollItems[j]];
				uiElement4.drawY += TextRenderer.getInstance().getTextHeight(1) * this.scrollStep;
			}
			this.panel.controls[this.upArrow].frame = 1;
		}
		else {
			if (this.panel.selectedControl == this.shipSelector) {
				byte ship = SettingsMenu.settings.getShipSkin();
				if ((keyStates & 0x4) != 0x0) {
					if (this.inputDelay <= 0) {
						// Left wraps over the three skins: 0 becomes 3 and then (3 - 1) % 3 = 2; 2
						// goes to 1. Right takes 2 to 3 % 3 = 0.
						if (ship == 0) {
							ship = 3;
						}
						ship = (byte)((byte)(ship - 1) % 3);
						this.inputDelay = 200;
					}
				}
				else if (((keyStates & 0x20) != 0x0 || (keyStates & 0x100) != 0x0) && this.inputDelay <= 0) {
					ship = (byte)((byte)(ship + 1) % 3);
					this.inputDelay = 200;
				}
				// Written back on every poll while the ship row is selected, even when no key
				// changed it.
				SettingsMenu.settings.setShipSkin((int)ship);
			}
			if (this.panel.selectedControl == this.difficultyValue) {
				byte level = SettingsMenu.settings.getDifficulty();
				if ((keyStates & 0x4) != 0x0) {
					if (this.inputDelay <= 0) {
						// Left from level 0 wraps through the name count; with three names, 0
						// becomes 3, then 2 % 3 = 2.
						if (level == 0) {
							level = (byte)LocalizedStrings.difficultyLevelNames[GameSettings.version].length;
						}
						final byte next = (byte)((byte)(level - 1) % LocalizedStrings.difficultyLevelNames[GameSettings.version].length);
						SettingsMenu.settings.setDifficulty(next);
						this.panel.controls[this.difficultyValue].text = LocalizedStrings.difficultyLevelNames[GameSettings.version][next];
						this.inputDelay = 200;
					}
					// Runs on every poll while the key is held, even when the delay blocked the
					// change.
					this.relayoutKeepY(this.difficultyValue);
				}
				else if ((keyStates & 0x20) != 0x0 || (keyStates & 0x100) != 0x0) {
					if (this.inputDelay <= 0) {
						final byte next = (byte)((byte)(level + 1) % LocalizedStrings.difficultyLevelNames[GameSettings.version].length);
						SettingsMenu.settings.setDifficulty(next);
						this.panel.controls[this.difficultyValue].text = LocalizedStrings.difficultyLevelNames[GameSettings.version][next];
						this.inputDelay = 200;
					}
					this.relayoutKeepY(this.difficultyValue);
				}
			}
			if (this.panel.selectedControl == this.powerupValue && ((keyStates & 0x4) != 0x0 || (keyStates & 0x20) != 0x0 || (keyStates & 0x100) != 0x0)) {
				if (this.inputDelay <= 0) {
					// Left, right and fire all flip between 0 and 1, and the new value picks the
					// on/off label.
					final byte enabled = (byte)(SettingsMenu.settings.getPowerupMessages() == 0 ? 1 : 0);
					this.panel.controls[this.powerupValue].text = LocalizedStrings.onOffLabels[GameSettings.version][enabled];
					SettingsMenu.settings.setPowerupMessages(enabled);
					this.inputDelay = 200;
				}
				this.relayoutKeepY(this.powerupValue);
			}
			if (this.panel.selectedControl == this.volumeValue) {
				byte volume;
				if ((keyStates & 0x4) != 0x0) {
					if (this.inputDelay <= 0) {
						// Steps run 0 to 5 and wrap: left from 0 gives -1 and becomes 5; right
						// from 5 gives 6 and becomes 0.
						if ((volume = (byte)((byte)(SettingsMenu.settings.getVolumeLevel() / 10) - 1)) < 0) {
							volume = 5;
						}
						this.applyVolume(volume);
						this.inputDelay = 200;
					}
				}
				else if (((keyStates & 0x20) != 0x0 || (keyStates & 0x100) != 0x0) && this.inputDelay <= 0) {
					if ((volume = (byte)((byte)(SettingsMenu.settings.getVolumeLevel() / 10) + 1)) > 5) {
						volume = 0;
					}
					this.applyVolume(volume);
					this.inputDelay = 200;
				}
				this.relayoutKeepY(this.volumeValue);
			}
			if (this.panel.selectedControl == this.orientationValue && ((keyStates & 0x4) != 0x0 || (keyStates & 0x20) != 0x0 || (keyStates & 0x100) != 0x0)) {
				if (this.inputDelay <= 0) {
					// Orientation toggles between 0 and 1 the same way as power-up messages, for
					// any of the three keys.
					final byte side = (byte)(SettingsMenu.settings.getOrientation() == 0 ? 1 : 0);
					this.panel.controls[this.orientationValue].text = LocalizedStrings.leftRightLabels[GameSettings.version][side];
					SettingsMenu.settings.setOrientation(side);
					this.inputDelay = 200;
				}
				this.relayoutKeepY(this.orientationValue);
			}
		}
		// The panel gets no key states when up is held on control 3 or down on control 21, so
		// selection does not move past those two indices.
		if (((keyStates & 0x2) == 0x0 || this.panel.selectedControl != 3) && ((keyStates & 0x40) == 0x0 || this.panel.selectedControl != 21)) {
			this.panel.handleInput(keyStates);
		}
		this.updateHighlights();
	}
	
	/**
	 * -7 requests exit with the back button selected; update does the save and switch. -6 steps
	 * the selected value forward like right or fire. 42 is the MIDP star key and toggles music.
	 * Every code is then also passed to the panel.
	 */
	public final void keyPressed(final int keyCode) {
		if (keyCode == -7) {
			this.exitRequested = true;
			this.panel.selectedControl = this.backButton;
		}
		else if (keyCode == -6) {
			if (this.panel.selectedControl != this.clearScoresButton) {
				if (this.panel.selectedControl == this.shipSelector) {
					byte ship = SettingsMenu.settings.getShipSkin();
					if (this.inputDelay <= 0) {
						ship = (byte)((byte)(ship + 1) % 3);
						this.inputDelay = 200;
					}
					SettingsMenu.settings.setShipSkin((int)ship);
				}
				if (this.panel.selectedControl == this.difficultyValue) {
					final byte level = SettingsMenu.settings.getDifficulty();
					if (this.inputDelay <= 0) {
						final byte next = (byte)((byte)(level + 1) % LocalizedStrings.difficultyLevelNames[GameSettings.version].length);
						SettingsMenu.settings.setDifficulty(next);
						this.panel.controls[this.difficultyValue].text = LocalizedStrings.difficultyLevelNames[GameSettings.version][next];
						this.inputDelay = 200;
					}
					this.relayoutKeepY(this.difficultyValue);
				}
				if (this.panel.selectedControl == this.powerupValue) {
					if (this.inputDelay <= 0) {
						final byte enabled = (byte)(SettingsMenu.settings.getPowerupMessages() == 0 ? 1 : 0);
						this.panel.controls[this.powerupValue].text = LocalizedStrings.onOffLabels[GameSettings.version][enabled];
						SettingsMenu.settings.setPowerupMessages(enabled);
						this.inputDelay = 200;
					}
					this.relayoutKeepY(this.powerupValue);
				}
				// The delay check is part of the selection test here, and applyVolume rewrites the
				// label, so no relayout follows.
				if (this.panel.selectedControl == this.volumeValue && this.inputDelay <= 0) {
					byte volume;
					if ((volume = (byte)((byte)(SettingsMenu.settings.getVolumeLevel() / 10) + 1)) > 5) {
						volume = 0;
					}
					this.applyVolume(volume);
					this.inputDelay = 200;
				}
				if (this.panel.selectedControl == this.orientationValue) {
					if (this.inputDelay <= 0) {
						final byte side = (byte)(SettingsMenu.settings.getOrientation() == 0 ? 1 : 0);
						this.panel.controls[this.orientationValue].text = LocalizedStrings.leftRightLabels[GameSettings.version][side];
						SettingsMenu.settings.setOrientation(side);
						this.inputDelay = 200;
					}
					this.relayoutKeepY(this.orientationValue);
				}
			}
			// Shows the change button as pressed until keyReleased resets the frame.
			this.panel.controls[this.changeButton].frame = 1;
		}
		else if (keyCode == 42) {
			BreakQuestMIDlet.toggleMusic();
			this.panel.controls[this.volumeValue].text = LocalizedStrings.digitLabels[BreakQuestMIDlet.musicOn ? (SettingsMenu.settings.getVolumeLevel() / 10) : 0];
			this.relayoutKeepY(this.volumeValue);
		}
		this.panel.handleCommand(keyCode);
		this.updateHighlights();
	}
	
	/**
	 * Rebuilds every highlight from scratch: titles get frame 2, arrows and values 0, then only
	 * the arrows of the selected row get frame 1. On clear scores the change button's text becomes
	 * the select label.
	 */
	private void updateHighlights() {
		this.panel.controls[this.shipSelector - 1].frame = 0;
		this.panel.controls[this.shipSelector + 1].frame = 0;
		this.panel.controls[this.difficultyTitle].frame = 2;
		this.panel.controls[this.difficultyLeft].frame = 0;
		this.panel.controls[this.difficultyValue].frame = 0;
		this.panel.controls[this.difficultyRight].frame = 0;
		this.panel.controls[this.powerupTitle].frame = 2;
		this.panel.controls[this.powerupLeft].frame = 0;
		this.panel.controls[this.powerupValue].frame = 0;
		this.panel.controls[this.powerupRight].frame = 0;
		this.panel.controls[this.volumeTitle].frame = 2;
		this.panel.controls[this.volumeLeft].frame = 0;
		this.panel.controls[this.volumeValue].frame = 0;
		this.panel.controls[this.volumeRight].frame = 0;
		this.panel.controls[this.orientationTitle].frame = 2;
		this.panel.controls[this.orientationLeft].frame = 0;
		this.panel.controls[this.orientationValue].frame = 0;
		this.panel.controls[this.orientationRight].frame = 0;
		this.panel.controls[this.clearScoresButton].frame = 0;
		// Restored after the reset because this control's frame carries the skin index, not a
		// highlight state.
		this.panel.controls[this.shipSelector].frame = SettingsMenu.settings.getShipSkin();
		this.panel.controls[this.backButton].frame = 0;
		this.panel.controls[this.changeButton].text = LocalizedStrings.changeButtons[GameSettings.version];
		if (this.panel.selectedControl == this.shipSelector) {
			this.panel.controls[this.shipSelector - 1].frame = 1;
			this.panel.controls[this.shipSelector + 1].frame = 1;
		}
		else if (this.panel.selectedControl == this.difficultyValue) {
			this.panel.controls[this.difficultyLeft].frame = 1;
			this.panel.controls[this.difficultyRight].frame = 1;
		}
		else if (this.panel.selectedControl == this.powerupValue) {
			this.panel.controls[this.powerupLeft].frame = 1;
			this.panel.controls[this.powerupRight].frame = 1;
		}
		else if (this.panel.selectedControl == this.volumeValue) {
			this.panel.controls[this.volumeLeft].frame = 1;
			this.panel.controls[this.volumeRight].frame = 1;
		}
		else if (this.panel.selectedControl == this.orientationValue) {
			this.panel.controls[this.orientationLeft].frame = 1;
			this.panel.controls[this.orientationRight].frame = 1;
		}
		else if (this.panel.selectedControl == this.clearScoresButton) {
			this.panel.controls[this.clearScoresButton].frame = 1;
			this.panel.controls[this.changeButton].text = LocalizedStrings.selectButtons[GameSettings.version];
		}
		else if (this.panel.selectedControl == this.backButton) {
			this.panel.controls[this.backButton].frame = 1;
		}
	}
	
	/**
	 * Returns without effect when no panel exists; otherwise it undoes the pressed look set by
	 * keyPressed.
	 */
	public final void keyReleased(final int keyCode) {
		if (this.panel == null) {
			return;
		}
		this.panel.controls[this.changeButton].frame = 0;
	}
	
	/**
	 * Called by the panel through its listener field. Choosing clear scores marks
	 * confirmationState and opens the "Confirmation" state with argument 0.
	 */
	public final void selectItem(final int n) {
		this.panel.controls[n].frame = 1;
		if (n == this.clearScoresButton) {
			this.confirmationState = 1;
			this.canvas.changeState("Confirmation", new Integer(0));
		}
	}
	
	/**
	 * Clamps the delay at 0, so a long frame cannot leave it negative.
	 */
	public final void update(final int elapsed) {
		this.inputDelay -= elapsed;
		if (this.inputDelay < 0) {
			this.inputDelay = 0;
		}
		this.panel.updateTimers(elapsed);
		if (this.exitRequested) {
			RecordStores.saveRecord("settings", SettingsMenu.settings);
			this.canvas.switchState("MainMenu");
		}
		// Only items between the up and down arrows are shown
		for (int i = 0; i < this.scrollItems.length; ++i) {
			UiElement uiElement;
			boolean visible;
			// A row is hidden when its drawY plus twice its height passes the down arrow's absY,
			// or when it lies above the up arrow's absY plus two frame heights. With the up arrow
			// at 20 and a frame height of 10, any row drawn above 40 is hidden.
			if (this.panel.controls[this.scrollItems[i]].drawY + this.panel.controls[this.scrollItems[i]].height * 2 > this.panel.controls[this.downArrow].absY || this.panel.controls[this.scrollItems[i]].drawY < this.panel.controls[this.upArrow].absY + this.panel.controls[this.upArrow].decoration.frameHeight * 2) {
				uiElement = this.panel.controls[this.scrollItems[i]];
				visible = false;
			}
			else {
				uiElement = this.panel.controls[this.scrollItems[i]];
				visible = true;
			}
			uiElement.visible = visible;
		}
		// Both timers run on every update and reset the arrow frames when they pass 20, which ends
		// the flash started by scrolling.
		if (++this.downArrowTimer > 20) {
			this.panel.controls[this.downArrow].frame = 0;
			this.downArrowTimer = 0;
		}
		if (++this.upArrowTimer > 20) {
			this.panel.controls[this.upArrow].frame = 0;
			this.upArrowTimer = 0;
		}
	}
	
	public final void paint(final Graphics graphics) {
		BreakQuestMIDlet.renderMenuBackground(graphics);
		this.panel.paint(graphics);
	}
	
	/**
	 * Stores the step and applies it. Step 0 marks music off and stops the player. Any other step
	 * marks music on and, when a menu track is set, starts it unless that same id object is
	 * already playing, then sets the player volume from the new level. The label is updated as in
	 * enter.
	 */
	private void applyVolume(final byte b) {
		SettingsMenu.settings.volume = b;
		if (b == 0) {
			BreakQuestMIDlet.musicOn = false;
			MusicPlayer.stop();
		}
		else {
			BreakQuestMIDlet.musicOn = true;
			if (BreakQuestMIDlet.menuMusicId != null) {
				if (MusicPlayer.getPlayingId() == null || MusicPlayer.getPlayingId() != BreakQuestMIDlet.menuMusicId) {
					GameHelper.playMusic(BreakQuestMIDlet.menuMusicId);
				}
				MusicPlayer.setVolume(SettingsMenu.settings.getVolumeLevel());
			}
		}
		this.panel.controls[this.volumeValue].text = LocalizedStrings.digitLabels[BreakQuestMIDlet.musicOn ? (SettingsMenu.settings.getVolumeLevel() / 10) : 0];
	}
	
	/**
	 * Passes the pause state to the MIDlet as well as the base widget.
	 */
	public final void setPaused(final boolean paused) {
		super.setPaused(paused);
		BreakQuestMIDlet.togglePause(paused);
	}
	
	/**
	 * Marks 29 levels completed and writes the settings at once, without going through the menu's
	 * exit path.
	 */
	public static void unlockAllLevels() {
		SettingsMenu.settings.setCompletedLevels((byte)29);
		RecordStores.saveRecord("settings", SettingsMenu.settings);
	}
	
	/**
	 * Resets completed levels to 0 and saves immediately, like unlockAllLevels.
	 */
	public static void lockAllLevels() {
		SettingsMenu.settings.setCompletedLevels((byte)0);
		RecordStores.saveRecord("settings", SettingsMenu.settings);
	}
}
