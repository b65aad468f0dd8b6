/*
 * Plays timed full-screen frames, each centered on a 240x320 screen over an optional solid
 * background, then switches the canvas to a named state once. update adds up ticks and advances
 * frames under a lock it shares with keyPressed, which can skip the current frame. paint draws the
 * frame update left and moves to an error state when the debug string reports one.
 */
package unnamed;

import app.BreakQuestMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameAnimation extends Widget {

	public Image frames[];
	private int backColors[];
	private int frameDelays[];

	private String onEndLabel;

	public int frameIndex;
	private int frameTicks;
	private boolean skippable;

	private Object lock = new Object();

	private boolean finished = false;

	public FrameAnimation(String name, AppStateCanvas canvas, Image images[], int colors[],
			int delays[], String endLabel, boolean skippable, byte transitionFlags, int fadeColor) {
		super(name, canvas, transitionFlags, fadeColor);

		frames = images;
		backColors = colors;
		frameDelays = delays;

		onEndLabel = endLabel;

		this.skippable = skippable;

		if (frames == null || backColors == null || frames.length == 0) {
			throw new RuntimeException("Neither images nor backColors can be null!");
		}
	}

	public void leave() {
		frames = null;
		System.gc();
	}

	public final void keyPressed(int keyCode) {
		if (!skippable) {
			return;
		}

		synchronized (lock) {
			// Setting the tick count to the current delay makes the next update move past this
			// frame.
			if (frameIndex < frameDelays.length) {
				frameTicks = frameDelays[frameIndex];
			}
		}
	}

	public final void update(int ticks) {
		synchronized (lock) {
			frameTicks += ticks;
                        
			if (frameIndex < frames.length - 1) {
				if (frameTicks >= frameDelays[frameIndex]) {
					frameIndex += 1;
					frameTicks = 0;
				}
			}
		}

		// frameDelays needs an entry for every frame index, including the last, whose delay sets
		// how long it shows before finishing.
		if (frameIndex == frames.length - 1 && frameTicks >= frameDelays[frameIndex]) {
			onFinished();
		}
	}

	public void paint(Graphics g) {
    if (frameIndex < frames.length) {
			// A back color of 0xFFFF00FF skips the background fill.
			if (backColors[frameIndex] != 0xFFFF00FF) {
        g.setColor(backColors[frameIndex]);
        g.fillRect(0, 0, 240, 320);
      }
			if (frames[frameIndex] != null) {
        Image f = frames[frameIndex];
				g.drawImage(f, 120 - f.getWidth() / 2,
				160 - f.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
			}
		} else {
			if (backColors[frames.length - 1] != 0xFFFF00FF) {
				g.setColor(backColors[frames.length - 1]);
				g.fillRect(0, 0, 240, 320);
			}
		}

    if (BreakQuestMIDlet.debugString.indexOf("Error") != -1) {
      canvas.changeState("ErrorAppState", BreakQuestMIDlet.debugString);
    }
	}

	public void onFinished() {
		 // The flag stops repeated updates on the last frame from switching state more than once.
		 if (!finished) {
			canvas.switchState(onEndLabel);
			finished = true;
		 }
	}
}
