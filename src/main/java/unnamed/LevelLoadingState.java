package unnamed;

import app.BreakQuestMIDlet;

import javax.microedition.lcdui.Graphics;

/**
 * Hands over to "Game" only after the loader has reported 100 percent through
 * onResourcesLoadingProgress.
 */
public final class LevelLoadingState extends Widget implements ResourceListener {

	// Screen placement constants
	private int meterTop;

	private int meterLeft;

	// Current level number (for display) and level ID
	private short levelNumber;

	private short levelFile;

	// First resource ID reported by the resource manager
	private short resourceId = -1;

	// Loading progress in percents (0-100)
	private int loadProgress;

	// Indicates that the level data has been fully loaded
	private boolean loaded = false;

	// Length of the loading title text
	private int titleLength;

	// Length of the level label text
	private int levelLabelLength;

	// Rendered text width for the loading title
	private int titleWidth;

	// Rendered text width for the level label
	private int levelLabelWidth;

	// Line height used for positioning text
	private int lineHeight;

	// Rendering mode (0 = normal, otherwise rotated)
	private int renderMode;

	// This caches the lengths of the loading title and level label texts.
	public LevelLoadingState(String name, AppStateCanvas canvas, byte transitionFlags, int fadeColor) {
		super(name, canvas, transitionFlags, fadeColor);
		// Lengths are taken once. enter edits the level label in place without changing its
		// length.
		this.titleLength = LocalizedStrings.loadingTexts[GameSettings.version].length();
		this.levelLabelLength = LocalizedStrings.levelLabels[GameSettings.version].length();
	}

	private SaveRecord gameData;

	private Byte levelIndex;

	private Boolean hasMusic;

	// Font sprite used for drawing loading text
	private SpriteSheet normalFont = (SpriteSheet) ResourceManager.getInstance().getResource("FONT_NORMAL", BreakQuestMIDlet.menusResourcesPoolId);
	
	// This applies the selected level number, resets loading progress/state and starts loading the level file.
	public final boolean enter(Object param) {
		MusicPlayer.stop();
		Object[] levelData = (Object[]) param;
		levelIndex = (Byte) levelData[0];
		this.levelNumber = (Short) levelData[1];
		this.levelFile = this.levelNumber;
		hasMusic = (Boolean) levelData[2];
		gameData = (SaveRecord) levelData[3];
		// Reset so that a second entry does not reuse the previous level's pool id or its finished
		// state.
		this.resourceId = -1;
		this.loadProgress = 0;
		this.loaded = false;

		TextRenderer.getInstance().setFont(this.normalFont);
		this.titleWidth = TextRenderer.getInstance().getTextWidth(this.titleLength);
		this.levelLabelWidth = TextRenderer.getInstance().getTextWidth(this.levelLabelLength);
		this.lineHeight = TextRenderer.getInstance().getTextHeight(2);

		// The meter is 14 by 80 pixels at these offsets; paint mirrors them per orientation.
		this.meterTop = 120;

		this.meterLeft = 126;

		// Overwrites the last two characters with the level number as two digits, e.g. 7 gives
		// "07". Only 0 to 99 produce digits.
		LocalizedStrings.levelLabels[GameSettings.version]
				.setCharAt(this.levelLabelLength - 2, (char) (this.levelNumber / 10 + '0'));
		LocalizedStrings.levelLabels[GameSettings.version]
				.setCharAt(this.levelLabelLength - 1, (char) (this.levelNumber % 10 + '0'));

		this.renderMode = SettingsMenu.settings.getOrientation();

		// These level numbers load a different file, swapped in pairs: 1 and 12, 3 and 29, 6 and
		// 15, 7 and 18. Each test reads levelNumber, not levelFile, so a pair is never swapped
		// back.
		if (this.levelNumber == 1) {
			this.levelFile = 12;
		}
		if (this.levelNumber == 12) {
			this.levelFile = 1;
		}
		if (this.levelNumber == 3) {
			this.levelFile = 29;
		}
		if (this.levelNumber == 29) {
			this.levelFile = 3;
		}
		if (this.levelNumber == 6) {
			this.levelFile = 15;
		}
		if (this.levelNumber == 15) {
			this.levelFile = 6;
		}
		if (this.levelNumber == 7) {
			this.levelFile = 18;
		}
		if (this.levelNumber == 18) {
			this.levelFile = 7;
		}

		// The resource manager calls back onResourcesLoadingProgress, and loadUnknownResource for
		// types it does not know.
		ResourceManager.getInstance().loadResources(this,
				"/game/levels/level" + this.levelFile + ".res", (short) 1);
		return true;
	}

	// This waits until the level resource and assets are loaded, then transitions to the game state with level/config data.
	public final void update(int deltaMs) {
		if (this.loaded) {
			// The first reported pool id is passed on as the level's resource id. gameData is then
			// dropped so this state does not keep it.
			this.canvas.changeState("Game",
					new Object[] { this.levelIndex, new Short(this.resourceId), new Short(this.levelNumber), this.hasMusic, this.gameData });
			this.gameData = null;
		} else {
			try {
				// Polls every 50 ms until the loader flags completion.
				Thread.sleep(50L);
			} catch (InterruptedException e) {
			}
		}
	}
	
	// This reads the current key states.
	public final void handleKeyStates() {
		this.canvas.getKeyStates();
	}

	// This toggles music for the loading screen.
	public final void keyPressed(int keyCode) {
		// 42 is the '*' key code.
		if (keyCode == 42) {
			BreakQuestMIDlet.toggleMusic();
		}
	}

	// This draws the loading text and progress meter.
	public final void paint(Graphics g) {
		BreakQuestMIDlet.renderMenuBackground(g);
		g.setColor(474986);
		int x = 160 - (this.titleWidth >> 1);
		int y = 120 - this.lineHeight - 14;
		TextRenderer.getInstance().setFont(this.normalFont);
		if (this.renderMode == 0) {
			TextRenderer.getInstance().drawTextAligned(g, x, y,
					LocalizedStrings.loadingTexts[GameSettings.version],
					(byte) 1);
			x = 160 - (this.levelLabelWidth >> 1);
			y += (this.lineHeight >> 1) + 3;
			TextRenderer.getInstance().drawTextAligned(g, x, y,
					LocalizedStrings.levelLabels[GameSettings.version],
					(byte) 1);
			// Orientation 0 mirrors y against 320, so the bar fills upward. It reaches at most 73
			// of the 80 pixels, e.g. 50 percent gives 36.
			g.drawRect(this.meterLeft, 320 - this.meterTop - 80, 14, 80);
			g.setColor(15575852);
			int fillHeight = this.loadProgress * 73 / 100;
			g.fillRect(this.meterLeft + 4, 320 - (this.meterTop + 4)
					- fillHeight, 7, fillHeight);
			g.setColor(5538483);
			for (int dy = this.meterTop + 10; dy < this.meterTop + 80; dy += 6) {
				g.drawLine(this.meterLeft + 1, 320 - dy - 1, this.meterLeft
						+ 14 - 2, 320 - dy - 1);
			}
		} else {
			TextRenderer.getInstance()
					.drawTextAligned(g, x, y,
							LocalizedStrings.loadingTexts[GameSettings.version],
							(byte) 0);
			x = 160 - (this.levelLabelWidth >> 1);
			y += (this.lineHeight >> 1) + 3;
			TextRenderer.getInstance().drawTextAligned(g, x, y,
					LocalizedStrings.levelLabels[GameSettings.version],
					(byte) 0);
			// The other orientation mirrors x against 240 and fills downward from the top.
			g.drawRect(240 - this.meterLeft - 14, this.meterTop, 14, 80);
			g.setColor(15575852);
			int fillHeight = this.loadProgress * 73 / 100;
			g.fillRect(240 - this.meterLeft - 14 + 4, this.meterTop + 4, 7,
					fillHeight);
			g.setColor(5538483);
			for (int dy = this.meterTop + 10; dy < this.meterTop + 80; dy += 6) {
				g.drawLine(240 - this.meterLeft - 1, dy, 240 - this.meterLeft
						- 14 + 2, dy);
			}
		}
		// Any debug string containing "Error" switches to the error state; this is checked once
		// per frame.
		if (BreakQuestMIDlet.debugString.indexOf("Error") != -1) {
			this.canvas.changeState("ErrorAppState", BreakQuestMIDlet.debugString);
		}
	}

	// Loads the game-specific resource types (boards and simple animations); any other type is an error.
	public final Object loadUnknownResource(short poolId, String name,
			String type, String path, String metadata) {
		if (type.equals("BREAKQUEST_BOARD")) {
			return Board.loadBoard(path, poolId);
		}
		if (type.equals("SIMPLE_ANIMATION")) {
			return GameHelper.createAnimation(poolId, name, path, metadata, false);
		}
		// Other types are not handled here and abort loading.
		throw new RuntimeException("Unknown resource type: " + type);
	}

	// This updates the loading progress percent and remembers the first reported resource identifier.
	public final synchronized void onResourcesLoadingProgress(short poolId,
			short progress, String error) {
		// Keeps the first reported pool id; later reports do not change it.
		if (this.resourceId == -1) {
			this.resourceId = poolId;
		}
		this.loadProgress = progress;
		// Only exactly 100 marks loading done. The error argument is not looked at.
		if (this.loadProgress == 100) {
			this.loaded = true;
		}
	}

	// This toggles pause state for the loading screen visibility.
	public final void setPaused(boolean paused) {
		super.setPaused(paused);
		BreakQuestMIDlet.togglePause(paused);
	}
	
}
