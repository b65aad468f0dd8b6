/*
 * Shows a splash animation, or a logo with loading text when no splash image can be loaded, while
 * the common resource pack loads in the background. enter starts that load with this object as the
 * resource listener; onResourcesLoadingProgress sets the static initialized flag at 100 percent,
 * and onFinished blocks until both that flag and the application's initializationComplete are true
 * before handing control to the base animation. leave drops the images, the first two frames and
 * the splash resources.
 */
package unnamed;

import app.BreakQuestMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreenState extends FrameAnimation implements ResourceListener {

	/**
	 * Static, so it is shared across instances; the shown code only ever sets it to true.
	 */
	public static boolean initialized = false;

	private Image logoImage;
	private Image splashImage;

	private int logoX, titleX, titleY, subtitleX;

	public SplashScreenState(String name, AppStateCanvas canvas, Image[] frames, int[] backColors,
							 int[] delays, String nextState, boolean skippable) {
		super(name, canvas, frames, backColors, delays, nextState, skippable, (byte) 0, 0);
	}

	public final boolean enter(Object obj) {

		boolean ok = super.enter(obj);

		if (!ok) {

			throw new RuntimeException("Initialization of super class SplashScreenAppState failed.");
		}

		logoImage = (Image) ResourceManager.getInstance().getResource("MAINMENU_LOGO", BreakQuestMIDlet.menusResourcesPoolId);
		// Centres the logo horizontally on x 120.
		logoX = 120 - logoImage.getWidth() / 2;

		// load splash screen (if exists)
		try {

			splashImage = (Image) ResourceManager.getInstance().getResource("SPLASH", BreakQuestMIDlet.menusResourcesPoolId);

			logoImage.getHeight();

			// fails when the splash image is missing
			splashImage.getWidth();

		} catch (Exception e) {

			// Any failure above, including a null splash image throwing on getWidth, falls back to
			// the text layout.
			splashImage = null;
		}

		// if splash not loaded then show tiny loading information
		TextRenderer.getInstance().setFontByName("FONT_NORMAL");

		if (splashImage == null) {

			titleX = 120 - TextRenderer.getInstance().getTextWidth(LocalizedStrings.loadingTexts[GameSettings.version].length()) / 2;
			// Puts the text in the middle of the space between the logo's bottom and y 320, raised
			// by half a line and 6 more pixels; e.g. logo height 100 gives 100 + 110 = 210 before
			// those subtractions.
			titleY = logoImage.getHeight() + ((320 - logoImage.getHeight()) / 2) - TextRenderer.getInstance().getTextHeight(1) / 2 - 6;

			subtitleX = 120 - TextRenderer.getInstance().getTextWidth(LocalizedStrings.ellipsisText.length()) / 2;
		}

		// begin common resources loading
		ResourceManager.getInstance().loadResources(this, "/common.res", (short) -1);
		return true;
	}

	// override onFinished so if splash animation in over but common resource still wasn't loaded stay here
	public final void onFinished() {

		// Polls every 100 ms on the calling thread and ignores interrupts, so a load that never
		// reaches 100 percent keeps this loop running.
		while (!initialized || !BreakQuestMIDlet.initializationComplete) {

			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
			}
		}
		super.onFinished();
	}

	public final void paint(Graphics g) {

		try {

			// if splash screen was loaded then render slide show
			if (splashImage != null) {

				super.paint(g);

				if (super.frameIndex != super.frames.length - 1) {
					return;
				}
			} else {

				// render logo and info
				BreakQuestMIDlet.renderMenuBackground(g);

				g.drawImage(logoImage, logoX, 0, 0);

				TextRenderer.getInstance().drawText(g, titleX, titleY, LocalizedStrings.loadingTexts[GameSettings.version]);

				TextRenderer.getInstance().drawText(g, subtitleX, titleY + TextRenderer.getInstance().getTextHeight(1), LocalizedStrings.ellipsisText);

				// with two frames only the first one is drawn over the logo
				if (super.frames.length == 2) {

					// With exactly two frames, only frame 0 is drawn over the logo; after that
					// just the logo and text remain.
					if (super.frameIndex == 0) {

						super.paint(g);
						return;
					}

				} else {

					super.paint(g);
				}
			}
		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	public final void leave() {

		logoImage = null;
		splashImage = null;

		// clear latched key states
		canvas.getKeyStates();

		// release animation frames
		super.frames[0] = null;
		// Indexes 0 and 1 directly, so the animation needs at least two frames.
		super.frames[1] = null;
		super.frames = null;

		// remove splash resources from ResourceManager
		ResourceManager.getInstance().releaseResource(BreakQuestMIDlet.menusResourcesPoolId, "SPLASH", true);
		ResourceManager.getInstance().releaseResource(BreakQuestMIDlet.menusResourcesPoolId, "SPLASH_IMAGE_1", true);
		ResourceManager.getInstance().releaseResource(BreakQuestMIDlet.menusResourcesPoolId, "SPLASH_IMAGE_2", true);

		System.gc();
	}

	public final Object loadUnknownResource(short poolId, String name, String type, String path, String metadata) {

		// SIMPLE_ANIMATION is the only type built here; any other unknown type throws.
		if (type.equals("SIMPLE_ANIMATION")) {

			return GameHelper.createAnimation(poolId, name, path, metadata, true);

		} else {
			throw new RuntimeException("This method is not implemented. ResourcesManager should know all types of common resources we want to load in splash screen.");
		}
	}

	public final synchronized void onResourcesLoadingProgress(short poolId, short percent, String error) {

		if (error != null) {

			throw new RuntimeException("Error occurred while loading common resources: " + error);
		}

		// store common resources id
		if (BreakQuestMIDlet.commonResourcesPoolId == -1) {

			// Keeps the pool id from the first callback only.
			BreakQuestMIDlet.commonResourcesPoolId = poolId;
		}

		if (percent == 100) {
			// Only an exact 100 ends the wait in onFinished.
			initialized = true;
		}
	}

	public final void setPaused(boolean paused) {

		super.setPaused(paused);

		// Pausing also reaches the application-wide pause handler.
		BreakQuestMIDlet.togglePause(paused);
	}
}
