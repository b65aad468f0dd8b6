/*
 * Runs the in-game screen: enter loads the board, font, sprites and music, then either restores a
 * saved record or starts a fresh level. update advances the board in fixed time steps, drains or
 * refills the gravity meter, runs the post-restore countdown and acts on pause or leave requests.
 * paint draws the board and then the HUD: gravity and target bars, lives, bonus, score, the
 * prepare text and the pause overlay. Score, lives, level, mirroring and key masks are static, so
 * they outlive the screen and other classes reach them through instance. Pausing and leaving save
 * to the "SavedGame" store, and onLevelComplete chooses the next state; writeState and readState
 * must keep the same field order.
 */
package unnamed;

import app.BreakQuestMIDlet;
import framework.MIDletTemplate;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameplayScreen2 extends Widget {

	/**
	 * Bit masks tested against GameCanvas.getKeyStates; updateKeyMasks swaps them whenever
	 * mirroring changes.
	 */
	public static int aimLeftKey = GameCanvas.DOWN_PRESSED;

	public static int aimRightKey = GameCanvas.UP_PRESSED;

	public static int gravityKey = GameCanvas.RIGHT_PRESSED;

	/**
	 * When true the bars move to the opposite screen edges and the key masks swap; change it only
	 * through setMirrored so that the layout follows.
	 */
	public static boolean mirrored;

	public static byte gameMode;

	public static short level;

	/**
	 * Set by changeMirror when the requested mirroring differs from the orientation setting; once
	 * restoreTimer (milliseconds) runs out, each update calls syncMirror to return to the setting.
	 */
	private static boolean restoring = false;

	private static int restoreTimer = 0;

	public static byte bonusCounter = 0;

	public static byte lives = 3;

	/**
	 * Fixed-point value kept between -FIXED_1 and FIXED_10; paint scales the top bar by meter /
	 * FIXED_10.
	 */
	public static int gravityMeter;

	public static int score;

	public static long elapsedTime;

	public static int colorWhite = 0xFFFFFF;

	public static int colorGreen = 0x00FF00;

	public static boolean started;

	private SpriteSheet shipSprite;

	private SpriteSheet starSprite;

	private SpriteSheet ingameFont;

	public static GameplayScreen2 instance;

	public static boolean paused;

	public static boolean ready;

	public static Integer musicTheme = null;

	/**
	 * Bit (level - 1) is set for each level completed in this game; random mode picks its next
	 * level among the clear bits.
	 */
	private static long collectedMask = 0L;

	public static boolean gravityOn = false;

	public static int gravityX, gravityY;

	/**
	 * Countdown in milliseconds; while it is above zero, input is ignored and the board is not
	 * stepped. -1 means no countdown.
	 */
	public short timer;

	/**
	 * 40x40 pixel tile drawn over the board while paused; it is built on pause and dropped on
	 * resume.
	 */
	private int[] overlayBuffer;

	private static TextRenderer fontRenderer;

	private boolean pauseRequested;

	private boolean musicWasOn;

	/**
	 * Remaining visibility toggles of the ship icon after an extra life; each toggle waits
	 * blinkTimer (250 ms).
	 */
	private byte flashCount;

	private short blinkTimer;

	private boolean blinkVisible;

	private StringBuffer bonusText;

	/**
	 * Fixed ten-character field, right-aligned; its pixel width is measured once in enter and
	 * places the score at the right edge.
	 */
	private StringBuffer scoreText;

	private short scoreTextWidth;

	private int titleX;

	private int subtitleX;

	private int footerX;

	public static Board board;

	public static boolean godMode = false;

	/**
	 * Fixed-point rate set by difficulty (8, 9 or 10); a higher rate drains the meter faster while
	 * gravity is on and refills it more slowly while it is off.
	 */
	private int gravityDrainRate;

	private int barX;

	private int barY;

	private int barX2;

	private int barY2;

	/**
	 * Bar widths are fixed point and are shifted down to pixels when drawn.
	 */
	private int barWidth;

	private int barWidth2;

	/**
	 * Fixed-point fraction of the target bar; FIXED_1 is a full bar.
	 */
	private int targetHealth;

	private StringBuffer livesText;

	/**
	 * Countdown phases left after a restore; paint shows the prepare text while the value is odd.
	 */
	private int prepareBlinks;

	/**
	 * Milliseconds not yet consumed by fixed steps; it is capped so that a long frame cannot
	 * trigger an unbounded number of steps.
	 */
	private int frameAccum;

	private boolean launchRequested;

	public GameplayScreen2(String name, AppStateCanvas canvas) {
		super(name, canvas);
		targetHealth = FixedPoint.FIXED_1;
		livesText = new StringBuffer("  ");
		bonusText = new StringBuffer(" ");
		scoreText = new StringBuffer("         0");
		blinkTimer   = 250;
		blinkVisible = true;
		flashCount = 0;
		timer = -1;
		instance   = this;

		try {
			// Opening with create set to false throws when the store is absent, which falls into
			// the catch that creates it; an existing store holding more than one record is
			// emptied.
			RecordStore.openRecordStore("SavedGame", false).closeRecordStore();

			// keep at most one saved game
			if (!RecordStores.storeExists("SavedGame"))
				return;
			else {
				if (RecordStores.getRecordCount("SavedGame") > 1) {
					RecordStores.deleteAllRecords("SavedGame");
				}
			}
		} catch (RecordStoreException rse) {
			RecordStores.ensureStore("SavedGame");
		}
	}
	public final boolean enter(Object state) {

		System.gc();

		// props holds: [0] Byte mode, [1] Short board id, [2] Short level (1-based), [3] Boolean
		// new game, [4] SaveRecord or null.
		Object[] props    = (Object[]) state;
		gameMode          = ((Byte) props[0]).byteValue();
		level             = ((Short) props[2]).shortValue();

		// The level select screen takes a 0-based index, hence level - 1.
		LevelSelectScreen.setSelectedLevel(level - 1);
		SettingsMenu.settings.setLastLevel((byte)level);
		SaveRecord savedState = (SaveRecord) props[4];
		short boardId = ((Short) props[1]).shortValue();
		board = (Board) ResourceManager.getInstance().getResource(
				"BOARD", boardId);
		if (board == null)
			throw new RuntimeException("Board hasn't been loaded from file.");

		ingameFont = (SpriteSheet)ResourceManager.getInstance().getResource(
				"FONT_INGAME", Board.resourcesPoolId);

		fontRenderer = TextRenderer.getInstance();
		fontRenderer.setFont(ingameFont);
		// The width is measured from the character count alone, so it holds for any score that
		// fits the field.
		scoreTextWidth = (short) fontRenderer.getTextWidth(scoreText.length());

		// the music theme is looked up by the board's id
		musicTheme = (Integer) ResourceManager.getInstance().getResource(
				"MUSIC_THEME", boardId);
		if (musicTheme != null && BreakQuestMIDlet.musicOn)
			GameHelper.playMusic(musicTheme);
		BreakQuestMIDlet.musicToPlay = musicTheme;
		targetHealth = FixedPoint.FIXED_1;

		// Restored game: the saved fields come back, then the score text and layout are rebuilt
		// and the 400 ms countdown starts. prepareBlinks goes 6, 5 … 0, one 400 ms phase per step
		// plus one final phase, and the prepare text shows in phases 5, 3 and 1.
		if (savedState != null) {
			savedState.restore(this, board);
			resetLevel();
			timer = 400;
			prepareBlinks = 6;
		} else {
			// Only a new game resets score and lives; otherwise the static values carry over from
			// the previous level.
			if (((Boolean) props[3]).booleanValue())
				resetGame();
			setMirrored(SettingsMenu.settings.getOrientation() != 0);
			board.reset();
			gravityMeter = FixedPoint.FIXED_10;
			gravityOn     = false;
			started = true;
			elapsedTime = 0;
			timer = -1;
			prepareBlinks = 0;
		}
		pauseRequested = false;
		launchRequested = false;
		frameAccum = 0;

		// paint draws nothing until update has run at least one board step and set ready again.
		this.ready = false;

		// Clears a pause left over from earlier in the static paused flag; this does nothing if
		// the game was not paused.
		applyPause(false);

		// Each text is centred on x = 160. The prepare text is measured with the in-game font; the
		// pause texts are measured after switching to FONT_NORMAL because paint draws them in that
		// font.
		titleX = 160 - (fontRenderer.getTextWidth(LocalizedStrings.prepareTexts[GameSettings.version].length()) >> 1);
		
		TextRenderer.getInstance().setFontByName("FONT_NORMAL");
		subtitleX = 160 - (fontRenderer.getTextWidth(LocalizedStrings.pauseTexts[GameSettings.version].length()) >> 1);
		footerX = 160  - (fontRenderer.getTextWidth(LocalizedStrings.pressToContinueTexts[GameSettings.version].length()) >> 1);

		// discard key states latched before entering the screen
		canvas.getKeyStates();
		try
		{
			Thread.sleep(200);
		}
		catch (Exception e)
		{
			// no need to do anything here
		}


		// Sprites stay cached in the instance across later calls to enter.
		if (shipSprite == null)
		shipSprite = (SpriteSheet) ResourceManager.getInstance().getResource(
				"SMALL_SHIP", BreakQuestMIDlet.commonResourcesPoolId);
		
		if (starSprite == null)
		starSprite = (SpriteSheet) ResourceManager.getInstance().getResource(
				"SMALL_STAR", BreakQuestMIDlet.commonResourcesPoolId);

		return true;
	}

	/**
	 * Starts a new run from level one state; the hint is shown once because showHint is cleared
	 * right after it appears.
	 */
	private void resetGame() {
		collectedMask = 0;
		bonusCounter = 0;
		lives        = 3;
		score        = 0;

		clearScoreText();
		writeNumber(score, scoreText);

		if (SettingsMenu.settings.showHint == 1)
		{
			board.showMessage(LocalizedStrings.pressDownHints[GameSettings.version], 3 << FixedPoint.FIXED_SHIFT);
			SettingsMenu.settings.clearHint();
		}
	}

	/**
	 * Called after a restore: it rebuilds the score text and reapplies the layout and key masks
	 * for the restored mirroring.
	 */
	private void resetLevel() {
		clearScoreText();
		writeNumber(score, scoreText);
		setMirrored(mirrored);
	}

	/**
	 * writeNumber overwrites only the digits it needs, so this blanks the field first; for example
	 * "      1234" becomes "         0".
	 */
	private void clearScoreText() {
		int len = scoreText.length();

		for (int i = 0; i < len - 1; i++)
			scoreText.setCharAt(i, ' ');

		scoreText.setCharAt(len - 1, '0');
	}

	private void layoutTopBar() {
		// 26 in fixed point plus 2 raw fractional units; the bar is drawn at the pixel width 26.
		barWidth = 2 + (26 << FixedPoint.FIXED_SHIFT);
		fontRenderer.setFont(ingameFont);
		// Mirrored: the bar sits at the right of the 240-wide side near y = 312. Otherwise it sits
		// at the top left, after one text-height of space.
		if (mirrored)
		{
			barX = 240 - (barWidth >> FixedPoint.FIXED_SHIFT)
					- fontRenderer.getTextHeight(1) - 4;
			barY = 312;
		}
		else
		{
			barX = 3 + fontRenderer.getTextHeight(1);
			barY = 3;
		}

		switch (SettingsMenu.settings.getDifficulty()) {
		// Easy
		case 0:
			gravityDrainRate = 8 << FixedPoint.FIXED_SHIFT;
			break;
		// Medium
		case 1:
			gravityDrainRate = 9 << FixedPoint.FIXED_SHIFT;
			break;
		// Hard
		case 2:
			gravityDrainRate = 10 << FixedPoint.FIXED_SHIFT;
			break;
		// An unlisted difficulty keeps the previous drain rate.
		default:
			return;
		}
		
	}

	/**
	 * Places the target bar at the edge opposite the gravity bar, with the same mirror rule.
	 */
	private void layoutBottomBar() {
		barWidth2 = (26 << FixedPoint.FIXED_SHIFT);
		fontRenderer.setFont(ingameFont);
		if (mirrored) {
			barX2 = 240 - (barWidth2 >> FixedPoint.FIXED_SHIFT)
					- fontRenderer.getTextHeight(1) - 6;
			barY2 = 4;
		} else {
			barX2 = 5 + fontRenderer.getTextHeight(1);
			barY2 = 311;
		}
	}

	public final void leave() {
		// Music that was on switches to the menu theme; a null left by a soft-key exit stays null.
		if (BreakQuestMIDlet.musicToPlay != null) {
			BreakQuestMIDlet.musicToPlay = BreakQuestMIDlet.menuMusicId;
		}
		MusicPlayer.stop();
		MusicPlayer.unregister(musicTheme);
		musicTheme = null;
		releaseBoard();
		System.gc();
	}

	/**
	 * The static is cleared before release so that key handlers arriving afterwards see null and
	 * return.
	 */
	private static void releaseBoard() {
		Board released = board;
		board = null;
		released.release();
	}

	public final void handleKeyStates() {
		// No polling during the countdown or the pause.
		if (timer > 0 || paused)
			return;

		int ks = canvas.getKeyStates();
		board.onKeyState(ks);
	}

	@Override
	public final void keyPressed(int keyCode) {
		// the board is released as the game is left
		if (board == null)
			return;

		// soft keys leave the game
		if (keyCode == -7 || keyCode == -6) {
			pauseRequested = true;
			BreakQuestMIDlet.musicToPlay = null;
			musicWasOn = false;

			if (paused) {
				applyPause(false);
			}
			return;
		}

		// During the countdown only # (35) and * (42) pass; while paused only # passes.
		if (timer > 0) {
			if (keyCode != 35 && keyCode != 42)
				return;
		}
		if (paused && keyCode != 35)
		{
			return;
		}

		switch (keyCode)
		{
		// # resumes when paused. Otherwise it sets launchRequested, which update turns into a
		// pause.
		case 35:
			if (paused)
			{
				applyPause(false);
				break;
			}
			launchRequested = true;
			break;

		case 42:
			BreakQuestMIDlet.toggleMusic();
			break;
		}
		
		// Every key that gets this far is also forwarded to the board, including # and *.
		board.onKeyAction(keyCode);
	}

	@Override
	public final void keyReleased(int keyCode) {
		if (timer > 0 || board == null)
			return;

		if (paused)
			return;
			

		board.onKeyRelease(keyCode);
	}

	/**
	 * Order matters: the pause gate, then the countdown (only once ready), then pending requests,
	 * then fixed steps. A request is honoured only while the board is not in game over.
	 */
	public final void update(int dt) {

		if (ready && paused)
			return;

		if (ready && timer > 0)
		{
			if (pauseRequested)
			{
				pauseRequested = false;
				saveGame();
				canvas.switchState("MainMenu");
			}
			else if(launchRequested)
			{
				applyPause(true);
			}
			else
			{
				// When the timer expires with phases left, it restarts at 400 and the keys are
				// flushed after the last phase so that presses made during the countdown are
				// dropped.
				timer -= dt;
				if (timer <= 0)
				{
					if (prepareBlinks > 0)
					{
						timer = 400;
						prepareBlinks--;
						if (prepareBlinks<=0)
						{
							canvas.getKeyStates();
								try
								{
									Thread.sleep(200);
								}
								catch (Exception e)
								{
									// no need to do anything here
								}
							return;
						}
					}
				}
			}
			return;
		}

		frameAccum += dt;

		// Capping keeps a long stall from queueing many catch-up steps.
		if (frameAccum > BreakQuestMIDlet.MAX_ACC_DT)
			frameAccum = BreakQuestMIDlet.MAX_ACC_DT;

		if ((pauseRequested || launchRequested) && !board.gameOver)
		{
			if (pauseRequested)
			{
				pauseRequested = false;
				saveGame();
				canvas.switchState("MainMenu");
			}
			else
				applyPause(true);

			return;
		}

		if (restoring) {
			restoreTimer -= dt;
			if (restoreTimer <= 0) {
				syncMirror();
			}
		}
		elapsedTime += dt;
		// update game logic with fixed time step
		int step = 0;

		while (frameAccum >= BreakQuestMIDlet.FIXED_DT) {

			// Keys are polled here only from the second step on, so each extra catch-up step reads
			// fresh input.
			if (step > 0)
				handleKeyStates();

			if (gravityOn)
			{
				// Drain per step is rate × fp_FIXED_DT. Below zero the meter is pinned at -FIXED_1
				// and gravity turns off.
				gravityMeter = gravityMeter
						- (gravityDrainRate
								* BreakQuestMIDlet.fp_FIXED_DT >> FixedPoint.FIXED_SHIFT);
				if (gravityMeter <  FixedPoint.FIXED_ZERO)
				{
					gravityMeter = -FixedPoint.FIXED_1;
					gravityOn = false;
				}
			}
			else
			{
				// Refill per unit time is 14 / rate in fixed point. With rate 8, draining runs at
				// 8 and refilling at 1.75, so a full meter of 10 lasts 1.25 units and refills from
				// zero in about 5.7.
				gravityMeter = gravityMeter
						+ (((14 << FixedPoint.FIXED_SHIFT << FixedPoint.FIXED_SHIFT)
								/ gravityDrainRate * BreakQuestMIDlet.fp_FIXED_DT) >> FixedPoint.FIXED_SHIFT);
				if (gravityMeter > FixedPoint.FIXED_10)
					gravityMeter = FixedPoint.FIXED_10;
			}

			// Toggles every 250 ms. Starting hidden with flashCount 5, the icon goes visible,
			// hidden, visible, hidden, visible, so it ends shown.
			if (flashCount > 0) {
				blinkTimer -= BreakQuestMIDlet.FIXED_DT;
				if (blinkTimer < 0) {
					if (blinkVisible) {
					}
					blinkTimer = 250;
					blinkVisible = !blinkVisible;
					flashCount--;
				}
			}
			// update board
			board.update(BreakQuestMIDlet.fp_FIXED_DT);
			this.ready = true;

			frameAccum -= BreakQuestMIDlet.FIXED_DT;
			step++;
		}
	}

	public final void paint(Graphics g) {
		if (!ready)
			return;
		board.paint(g);
		fontRenderer.setFont(ingameFont);
		int frameIndex;
		// This local shadows the field, and this.barWidth is the full width of the gravity bar.
		// The fill is meter / FIXED_10 of it: a meter of FIXED_5 fills 13 of 26 px.
		int barWidth;
		if (started) {
			frameIndex = 0;

			barWidth = ((gravityMeter << FixedPoint.FIXED_SHIFT)
					/ FixedPoint.FIXED_10 * this.barWidth >> (FixedPoint.FIXED_SHIFT << 1));
			g.setColor(colorGreen);
			
			// Unmirrored, the fill is anchored to the bar's right end. A negative meter gives a
			// negative width, and MIDP fillRect then draws nothing.
			g.fillRect(
					mirrored ? barX : (barX + (this.barWidth >> FixedPoint.FIXED_SHIFT) - barWidth),
							barY, barWidth, 4);
			

			g.setColor(colorWhite);
			g.drawRect(barX, barY, this.barWidth >> FixedPoint.FIXED_SHIFT,
					4);

			
			// targetHealth × full width, with both fixed-point scales removed, gives pixels.
			barWidth = (targetHealth * barWidth2 >> (FixedPoint.FIXED_SHIFT << 1));
			g.setColor(colorGreen);
			
			g.fillRect(
					mirrored ? barX2 : (barX2 + (this.barWidth2 >> FixedPoint.FIXED_SHIFT) - barWidth),
							barY2, barWidth, 4);
			

			g.setColor(colorWhite);
			g.drawRect(barX2, barY2, barWidth2 >> FixedPoint.FIXED_SHIFT,
					4);
			

			if (blinkVisible) {
				GameHelper.drawSpriteAt(g, shipSprite, 3 << FixedPoint.FIXED_SHIFT,
						2 << FixedPoint.FIXED_SHIFT, frameIndex);
			}
			// Shows spare lives (lives - 1), clamped at 0: one digit up to lives 10, two digits
			// above, for example lives 12 shows "11".
			if (lives <= 10) {
				int count = lives - 1 < 0 ? 0 : lives - 1;
				livesText.setCharAt(0, (char) (count + '0'));
				livesText.setCharAt(1, ' ');
			} else {
				livesText.setCharAt(0, (char) ((lives - 1) / 10 + '0'));
				livesText.setCharAt(1, (char) ((lives - 1) % 10 + '0'));
			}
			
			if (mirrored)
				fontRenderer.drawTextAligned(g,
						15,
						3, livesText,mirrored ? (byte)0 : 1);
			else
				fontRenderer.drawTextAligned(g,
						15,
						2, livesText,mirrored ? (byte)0 : 1);

			
			GameHelper.drawSpriteAt(g, starSprite,
				31 << FixedPoint.FIXED_SHIFT,
				2 << FixedPoint.FIXED_SHIFT, 0);
			
			// A single digit is enough because addBonus keeps the counter below 5.
			bonusText.setCharAt(0, (char) (bonusCounter + '0'));
			
			if (mirrored)
				fontRenderer.drawTextAligned(g, 43,
				3, bonusText,mirrored ? (byte)0 : 1);
			else
				fontRenderer.drawTextAligned(g, 43,
				2, bonusText,mirrored ? (byte)0 : 1);
			

			if (board.paddle.grab.type != -1) {
				if (started)
					board.paddle.grab.paint(g);
			}
			// Right-aligned so that the field ends 2 px from x = 320.
			fontRenderer.drawTextAligned(g, 320 - scoreTextWidth - 2, 2,
					scoreText, mirrored ? (byte)0 : 1);

			// blinking "prepare" text while the countdown runs
			if (prepareBlinks % 2 == 1) {
					
					fontRenderer.drawTextAligned(g,
							titleX,
							board.messageY,
							LocalizedStrings.prepareTexts[GameSettings.version],mirrored ? (byte)0 : 1);
				
			}

			// The font is switched to FONT_NORMAL here and stays so until the next paint sets the
			// in-game font again.
			if (paused) {
				GameHelper.drawTileGrid(g, overlayBuffer);
				TextRenderer.getInstance().setFontByName("FONT_NORMAL");
				fontRenderer.drawTextAligned(g,
						subtitleX, 
						240 / 2 - fontRenderer.getTextHeight(1)/2 - 12,
						LocalizedStrings.pauseTexts[GameSettings.version], mirrored ? (byte)0 : 1);

				fontRenderer.drawTextAligned(g,
						footerX, 
						240 / 2 + fontRenderer.getTextHeight(1)/2 - 8,
						LocalizedStrings.pressToContinueTexts[GameSettings.version], mirrored ? (byte)0 : 1);
			}
		}
	}

	/**
	 * Writes digits from the right and stops once the remaining value is 0, so 1234 fills only the
	 * last four chars and 0 writes a single "0". Digits beyond the field length are dropped.
	 */
	private static void writeNumber(int num, StringBuffer out) {
		int last = out.length() - 1;

		for (int i = last; i >= 0; i--) {
			int d = num % 10;
			out.setCharAt(i, (char) ('0' + d));
			num /= 10;
			if (num <= 0)
				break;
		}
	}

	/**
	 * The flag must be set before the masks and layouts, because they read it; the shadow region
	 * is repainted only in compact layout with a shadow image.
	 */
	public static void setMirrored(boolean isMirrored) {
		GameplayScreen2.mirrored = isMirrored;
		updateKeyMasks();
		instance.layoutTopBar();
		instance.layoutBottomBar();

		if (Board.compactLayout && Board.shadowImage != null) {
			board.paintRegion(0, 0, Board.shadowHeight, Board.shadowWidth);
		}
	}

	public static void changeMirror(boolean isMirrored) {
		// A mirroring that differs from the setting is temporary: after 10000 ms update returns it
		// to the setting through syncMirror.
		boolean shouldLerp = isMirrored != (SettingsMenu.settings.getOrientation() != 0);

		if (shouldLerp) {
			restoring = true;
			restoreTimer = 10000;
		} else {
		restoring = false;
		}
		setMirrored(isMirrored);
	}

	private static void syncMirror() {
		boolean mirror = SettingsMenu.settings.getOrientation() != 0;
		if (mirrored != mirror)
			setMirrored(mirror);
	}

	private static void updateKeyMasks() {
		// Mirrored swaps up and down for aiming and uses LEFT instead of RIGHT for gravity.
		if(mirrored)
		{
			aimLeftKey = GameCanvas.UP_PRESSED;
			aimRightKey = GameCanvas.DOWN_PRESSED;
			gravityKey = GameCanvas.LEFT_PRESSED;
		}
		else
		{
			aimLeftKey = GameCanvas.DOWN_PRESSED;
			aimRightKey = GameCanvas.UP_PRESSED;
			gravityKey = GameCanvas.RIGHT_PRESSED;
		}
	}

	public static void onLevelComplete() {

		int timeBonus = 0;

		// elapsedTime is turned into seconds in place. The bonus falls linearly, 500 × (180 - t) /
		// 180: t = 90 gives 250, which addScore then halves or doubles by difficulty, and t > 180
		// gives none.
		elapsedTime /= 1000;
		// level completion bonus :)
		if ((elapsedTime >= 0) && (elapsedTime <= 180)) {
			timeBonus = (int) ((180 - elapsedTime << FixedPoint.FIXED_SHIFT << FixedPoint.FIXED_SHIFT)
					/ (180 << FixedPoint.FIXED_SHIFT) * (500 << FixedPoint.FIXED_SHIFT) >> FixedPoint.FIXED_SHIFT >> FixedPoint.FIXED_SHIFT);
			addScore(timeBonus);
		}
		if (RecordStores.storeExists("SavedGame"))
			RecordStores.deleteAllRecords("SavedGame");

		// Short.MAX_VALUE marks "no next level" and routes to the end-of-run branch.
		Short nextLevel = new Short(Short.MAX_VALUE);

		collectedMask |= 1 << (level - 1);

		if (gameMode == 0) {
			nextLevel = new Short((short) (level + 1));

			// Unlock next level
			if (level + 1 <= 30 && level > SettingsMenu.settings.completedLevels) {
				SettingsMenu.settings.setCompletedLevels((byte)level);
			}
		} else {
			byte unlockedLevels;	
			// random mode picks one of the unlocked levels that is not finished yet
				unlockedLevels = (byte) (1 + SettingsMenu.settings.completedLevels);

				if (countCollected() < unlockedLevels) {
					int unfinishedCount = unlockedLevels
							- countCollected();
		
					byte pick = (byte) (1 + Math.abs(RandomUtil.random
							.nextInt())
							% unfinishedCount);
		
					byte index = 0;
					long mask = 1;
					while (true) {
						if ((collectedMask & mask) == 0) {
							pick--;
							if (pick == 0)
								break;
						}
						index++;
						mask <<= 1;
					}
		nextLevel = new Short((short) (index + 1));
		}
		}

		if (nextLevel.shortValue() <= 30
				&& !nextLevel.equals(new Short(Short.MAX_VALUE)))
		{
			instance.canvas
					.changeState(
							"LoadingLevel",
							new Object[] { new Byte(gameMode), nextLevel,
									new Boolean(false), null });
		} else {
			// Show congratz message if all levels are played
			if (gameMode == 0
					&& level == 30
					&& !SettingsMenu.settings.isFinished())
			{
				if (gameMode == 0) {
					SettingsMenu.settings.setFinished(true);
					RecordStores.saveRecord("settings",
							SettingsMenu.settings);
				}
				instance.canvas.switchState("Congratulations");
				return;
			}
			else if (gameMode == 1
					&& countCollected() == 1 + SettingsMenu.settings.completedLevels) {
				instance.canvas.switchState("Congratulations");
				return;
			}
			else
			{
				Vector arr;
				try {
					arr = RecordStores.loadRecords("highscores_1", Class
							.forName("unnamed.ScoreRecord"));
				} catch (ClassNotFoundException e) {
					throw new RuntimeException("Impossible!");
				}

				Highscores.sortScores(arr);

				// Check if player reached the records table
				ScoreRecord lastScore = (ScoreRecord) arr.lastElement();

				// The player goes to the menu only when the table already holds 20 or more entries
				// and the last one after sorting is not below the score.
				if ( (lastScore.score >= score) &&  arr.size() >= 20){
					instance.canvas.switchState("MainMenu");
				}
				else
				{
					// opens highscore
					instance.canvas.switchState("AddHighscore");
				}
			}
		}
	}

	/**
	 * The same highscore routing as the end of onLevelComplete, without the level logic; it also
	 * drops the saved game.
	 */
	public static void checkHighscore() {
			if (RecordStores.storeExists("SavedGame"))
				RecordStores.deleteAllRecords("SavedGame");

			Vector arr;
			try {
				arr = RecordStores.loadRecords("highscores_1", Class
						.forName("unnamed.ScoreRecord"));
			} catch (ClassNotFoundException e) {
				throw new RuntimeException("Impossible!");
			}

			Highscores.sortScores(arr);

			// Check if player reached the records table
			ScoreRecord lastScore = (ScoreRecord) arr.lastElement();

			if ( (lastScore.score >= score) &&  arr.size() >= 20){
				instance.canvas.switchState("MainMenu");
			}
			else
			{
				// opens highscore
				instance.canvas.switchState("AddHighscore");
			}
	}

	public final void addBonus(byte bonus) {
		// For example, 4 + 2 = 6 becomes 1 with one extra life and a blinking ship icon. A call
		// converts at most 5, and a negative bonus clamps at 0.
		bonusCounter += bonus;

		// every 5 bonuses give an extra life
		if (bonusCounter >= 5) {
			bonusCounter -= 5;
			lives++;
			blinkTimer = 250;
			blinkVisible = false;
			flashCount = 5;
		}

		if (bonusCounter < 0)
			bonusCounter = 0;
	}

	public static void addScore(int amount) {

		// on easy mode get half score
		switch (SettingsMenu.settings.getDifficulty()) {
		case 0:

			amount /= 2;
			break;
		// on hard mode get bonus score
		case 2:
			amount *= 2;
			break;
		}

		score += amount;

		if (amount != 0) {
			writeNumber(score, instance.scoreText);
		}
	}

	public final void showTargetHealth(byte percent) {
		// Converts a percentage into the fixed-point fraction that paint multiplies by the bar
		// width.
		targetHealth = ((percent << FixedPoint.FIXED_SHIFT << FixedPoint.FIXED_SHIFT) / FixedPoint.FIXED_100);
	}
	// Feedback at the end of a round: the phone vibrates when asked to.
	public static void endRound(boolean vibrate) {
		if (vibrate) MIDletTemplate.vibrate(300);
	}

	private static int countCollected() {
		// Each completed level of the current game counts once, since it is a single bit.
		return GameHelper.countSetBits(collectedMask);
	}

	public final void setPaused(boolean pause) {
		super.setPaused(pause);
		// Only a true argument changes the screen's pause; false leaves it paused until # is
		// pressed.
		if (pause)
			applyPause(true);
		BreakQuestMIDlet.togglePause(pause);
	}

	private void applyPause(boolean state) {
		// A repeated call with the same state does nothing, so music and save are not redone.
		if (state == paused) return;

		paused = state;
		if (state) {
			launchRequested = false;
			saveGame();
			// musicWasOn records whether to restart music on resume; the current theme id is kept
			// in musicToPlay.
			if (!BreakQuestMIDlet.musicOn) {
				musicWasOn = false;
				MusicPlayer.stop();
			} else {
				BreakQuestMIDlet.musicToPlay = MusicPlayer.getCurrentId();
				MusicPlayer.stop();
				musicWasOn = true;
			}
			// overlay drawn over the board while paused
			overlayBuffer = new int[40 * 40];
			GameHelper.fillIntArray(overlayBuffer, -1571652104);
		} else {
			if (BreakQuestMIDlet.musicToPlay != null
					&& musicWasOn == true) {
				GameHelper
						.playMusic(BreakQuestMIDlet.musicToPlay);
			}
			overlayBuffer = null;
			// Flushes keys pressed during the pause and waits briefly, as enter does.
			canvas.getKeyStates();
			try
			{
				Thread.sleep(200);
			}
			catch (Exception e)
			{
				// no need to do anything here
			}

		}
	}

	public final void quit() {
		saveGame();
	}

	/**
	 * Replaces the contents with one fresh record. The constructor creates the store, so an absent
	 * store ends in an exception.
	 */
	private void saveGame() {
		if (board == null) return;        
		if (RecordStores.storeExists("SavedGame")) {
			RecordStores.deleteAllRecords("SavedGame");
			RecordStores.appendRecord("SavedGame",
				(new SaveRecord(this, board)));
		} else {
			throw new RuntimeException(
					"Impossible! SavedGame store doesn't exist.");
		}
	}

	public final void writeState(DataOutputStream os) throws IOException {
		// The orientation setting is stored so that readState can flip the mirror if the setting
		// has changed since. restoreTimer fits a short because changeMirror sets at most 10000.
		os.writeByte(SettingsMenu.settings.getOrientation());
		os.writeBoolean(mirrored);
		os.writeBoolean(restoring);
		os.writeShort((short) restoreTimer);
		
		os.writeByte(bonusCounter);
		os.writeByte(lives);
		os.writeInt(gravityMeter);
		os.writeInt(score);
		os.writeLong(elapsedTime);
		os.writeBoolean(started);
		os.writeLong(collectedMask);
		os.writeInt(targetHealth);
		os.writeByte(flashCount);
		os.writeShort(blinkTimer);
		os.writeBoolean(blinkVisible);
	}

	public final void readState(DataInputStream is) throws IOException {
		// Reads the same order as writeState. With an unchanged orientation setting the saved
		// mirror is kept; otherwise it is inverted. setMirrored needs instance set.
		boolean mirror = is.readByte() == SettingsMenu.settings.getOrientation() ? is.readBoolean() : !is.readBoolean();

		setMirrored(mirror);
		restoring = is.readBoolean();
		restoreTimer = is.readShort();
		
		bonusCounter = is.readByte();
		lives        = is.readByte();
		gravityMeter    = is.readInt();
		score        = is.readInt();
		elapsedTime  = is.readLong();
		started      = is.readBoolean();
		collectedMask = is.readLong();
		targetHealth = is.readInt();
		flashCount    = is.readByte();
		blinkTimer    = is.readShort();
		blinkVisible  = is.readBoolean();
	}
}
