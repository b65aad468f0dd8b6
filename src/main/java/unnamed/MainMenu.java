/*
 * A two-button confirmation screen. enter takes an option number that picks the message and button
 * labels. keyPressed turns the confirm, back and star keys into a pending nextScreen code for that
 * option. update, called with elapsed ticks, acts on that code by switching canvas state or
 * exiting. The button highlights follow menu.selectedControl through updateToggles.
 */
package unnamed;

import app.BreakQuestMIDlet;

import framework.MIDletTemplate;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Menu state with a logo, a text line and two selectable buttons. */
public final class MainMenu extends Widget implements MenuListener {
	//Parts.
	public int option;
	/**
	 * nextScreen codes read by update: 0 stays, 1 Settings, 2 MainMenu, 3 ChooseLevel, 4 random
	 * level load, 5 exit; the other three are indices into menu.controls returned by the add
	 * calls.
	 */
	private int nextScreen = 0, messageBox, yesButton, noButton;
	private ControlPanel menu;
	
	//Constructors.
	public MainMenu(String name, AppStateCanvas canvas, byte transitionFlags, int fadeColor) {
		super(name, canvas, transitionFlags, fadeColor);
		buildMenu();
	}
	
	//Initialization methods.
	private void buildMenu() {
		try {
			Image icon = (Image)ResourceManager.getInstance().getResource("MAINMENU_LOGO", BreakQuestMIDlet.menusResourcesPoolId);
			SpriteSheet logo = new SpriteSheet(icon, icon.getWidth(), icon.getHeight());
			//Menu initialization.
			menu = ControlPanel.create(4, new int[] { 46, 16, -1, 7 }, new int[]{ 10, -1, 10 }, 240, 320, (byte) 0, (byte) 0);
			menu.listener = this;
			menu.addListItem(logo.frameWidth, logo.frameHeight, 0, 1, 10, logo);
			// The width scales 240 by a fixed-point ratio of 88 over FIXED_100, then shifts back
			// out of fixed point.
			messageBox = menu.addTextBox((88 << FixedPoint.FIXED_SHIFT << FixedPoint.FIXED_SHIFT) / FixedPoint.FIXED_100 *
				(240 << FixedPoint.FIXED_SHIFT) >> FixedPoint.FIXED_SHIFT >> FixedPoint.FIXED_SHIFT, 160, -1, 2, 1, 10, 10, LocalizedStrings.confirmMessages[GameSettings.version][0], 0);
			yesButton = menu.addControl(4, 27, 10, -1, 3, 0, 17, 17, null, LocalizedStrings.yesButtons[GameSettings.version], 0, 5);
			noButton = menu.addControl(4, 27, 10, -1, 3, 2, 20, 20, null, LocalizedStrings.noButtons[GameSettings.version], 0, 5);
		} catch (Exception e) {
			//Just scrap setup for now.
		}
	}
	
	//Update methods.
	//Highlights the selected button.
	private void updateToggles() {
		// Both frames are cleared first so at most one button shows frame 1; a selectedControl of
		// -1, as set by enter, highlights neither.
		menu.controls[yesButton].frame = 0;
		menu.controls[noButton].frame = 0;
		if (menu.selectedControl == yesButton)
			menu.controls[yesButton].frame = 1;
		if (menu.selectedControl == noButton)
			menu.controls[noButton].frame = 1;
	}
	
	//Callbacks.
	public final boolean enter(Object data) {
		// A null payload falls back to option 1; any other payload must be an Integer or the cast
		// throws.
		option = data != null ? ((Integer)data).intValue() : 1;
		menu.controls[messageBox].text = LocalizedStrings.confirmMessages[GameSettings.version][option];
		menu.selectedControl = -1;
		nextScreen = 0;
		updateToggles();
		canvas.getKeyStates();
		try {
			Thread.sleep(200);
		} catch (Exception e) { }
		//Option 5 shows a single button.
		if (option == 5) {
			menu.controls[yesButton].text = LocalizedStrings.mainMenuItems[GameSettings.version][0];
			menu.controls[noButton].visible = false;
		} else {
			menu.controls[yesButton].text = LocalizedStrings.yesButtons[GameSettings.version];
			menu.controls[noButton].text = LocalizedStrings.noButtons[GameSettings.version];
			menu.controls[noButton].visible = true;
		}
		return true;
	}
	
	public final void keyPressed(int keyCode) {
		if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
			//Choose the screen to go to based on the current option.
			menu.selectedControl = yesButton;
			// Cases 2 and 5 share ChooseLevel; option values not listed leave nextScreen at 0.
			switch (option) {
				case 1:
					if (SettingsMenu.settings.getVolumeLevel() == 0) {
						SettingsMenu.settings.volume = 2;
					}
					BreakQuestMIDlet.musicOn = true;
					nextScreen = 2;
					break;
				case 2:
				case 5:
					nextScreen = 3;
					break;
				case 3: 
					nextScreen = 4;
					break;
				case 4:
					nextScreen = 5;
					break;
				case 0:
					// The stored highscore records are deleted, and the in-memory table is
					// cleared, before going to Settings.
					if (RecordStores.storeExists("highscores_1"))
						RecordStores.deleteAllRecords("highscores_1");
					Highscores.clear();
					nextScreen = 1;
			}
		}
		if (keyCode == -7) {
			menu.selectedControl = noButton;
			switch (option) {
				case 0:
					nextScreen = 1;
					break;
				// Case 1 has no break, so after clearing musicOn it falls into case 2 and also
				// sets nextScreen to 2; a zero volume is raised to 2 whichever button is chosen.
				case 1:
					//Music flags.
					if (SettingsMenu.settings.getVolumeLevel() == 0) {
						SettingsMenu.settings.volume = 2;
					}
					BreakQuestMIDlet.musicOn = false;
				case 2:
				case 3:
				case 4:
					nextScreen = 2;
					break;
			}
		}
		// Key 42 toggles music except under options 1 and 4.
		if (keyCode == 42 && option != 1 && option != 4) {
			//Music flag toggle.
			BreakQuestMIDlet.toggleMusic();
		}
		// The command is handled after the local checks, so updateToggles reflects whatever
		// selection handleCommand leaves.
		menu.handleCommand(keyCode);
		updateToggles();
	}
	
	public final void selectItem(int index) {
		
	}
	
	public final void paint(Graphics g) {
		BreakQuestMIDlet.renderMenuBackground(g);
		menu.paint(g);
	}
	
	public final void update(int ticks) {
		menu.updateTimers(ticks);
		// A nonzero code requests its switch on every update until enter resets it to 0.
		switch (nextScreen) {
			case 1:
				canvas.switchState("Settings");
				break;
			case 2:
				canvas.switchState("MainMenu");
				break;
			case 3:
				canvas.switchState("ChooseLevel");
				break;
			case 4:
				// With completedLevels 3, levelCount is 4 and the random level is 1 to 4.
				byte levelCount = (byte)(1 + SettingsMenu.settings.completedLevels);
				canvas.changeState("LoadingLevel", new Object[] { new Byte((byte)1), new Short(
					(short)(Math.abs(RandomUtil.random.nextInt()) % levelCount + 1))
					, new Boolean(true), null });
				break;
			case 5:
				MIDletTemplate.midlet.destroyApp(true);
				break;
		}
	}
	
	public final void setPaused(boolean paused) {
		super.setPaused(paused);
		BreakQuestMIDlet.togglePause(paused);
	}
}
