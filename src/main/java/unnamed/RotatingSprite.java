package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shouldn't be used simultaneously from different threads!
 */
public final class RotatingSprite {
	private short frameWidth, frameHeight, diagonal, halfDiagonal;
	// first, we should calculate diagonal of an image (by Pythagorean theorem)

	// will store the image
	private int[][] fb, fb2;

	// angle each rotated frame was last built for; -1 = none yet
	private short[] currentAngles;

	public int frameCount;
	
	// some pre-calculated values
	private int px, py, pz, pw; // pivot coordinates
	private int maxX, maxY; // frame size in fixed point

	/**
	 * Splits the image into frames and prepares the rotation buffers
	 * @param image image holding all frames side by side
	 * @param frameCount number of frames in the image
	 */
	private RotatingSprite(final Image image, final int frameCount) throws IOException {
		super();

		this.frameCount = frameCount;
		
		// both of those arrays are dealt with in similar way; the only
		// difference is the content
		frameWidth = (short) (image.getWidth() / frameCount);
		frameHeight = (short) image.getHeight();
		
		// fill diagonal with a value that corresponds to diagonal of the
		// main image
		diagonal = (short) (MathUtil.sqrt(((frameWidth * frameWidth + frameHeight
				* frameHeight) << FixedPoint.FIXED_SHIFT)) >> FixedPoint.FIXED_SHIFT);

		halfDiagonal = (short) (diagonal >> 1);
		
		fb = new int[frameCount][];
		fb2 = new int[frameCount][];
		currentAngles = new short[frameCount];

		int t = 0;
		for (int i = 0; i < frameCount; i++) {
			fb[i] = new int[frameWidth * frameHeight];
			image.getRGB(fb[i], 0, frameWidth, t, 0, frameWidth, (int) frameHeight);
			// A square with side diagonal, so the frame fits at any angle. A 30x40 frame gives
			// diagonal 50.
			fb2[i] = new int[diagonal * diagonal];
			t += frameWidth;
			// Forces a rotation on the first draw of each frame for any angle but -1.
			currentAngles[i] = -1;
		}

		// these values are pre-calculated so that rotation algorithm will work fast:
		px = ((int)(frameWidth >> 1) << FixedPoint.FIXED_SHIFT);
		py = ((int)(frameHeight >> 1) << FixedPoint.FIXED_SHIFT);

        // Offset from the buffer's center to its top-left corner, used to find where that corner
        // falls in the source.
        pz = halfDiagonal << FixedPoint.FIXED_SHIFT;
		pw = pz;

		maxX = frameWidth << FixedPoint.FIXED_SHIFT;
		maxY = frameHeight << FixedPoint.FIXED_SHIFT;
	}

    public RotatingSprite(final String path, final int frameCount) throws IOException {
        this(Image.createImage(path), frameCount);
    }

    /**
	 * Draws a frame rotated by degree; the rotated frame is kept until the
	 * angle changes
	 */
	public final void drawFrame(final Graphics g, final int x, final int y,
			short degree, final byte spriteType, final int frame, final boolean transparency) {
		// first, rotate the image

		switch (spriteType) {
			case 1 : {
				// Type 1 turns the sprite a further 180 degrees.
				degree = (short) ((degree + 180) % 360);
				break;
			}
		}

		// Each frame keeps its last rotation, so rotation only runs again when that frame's angle
		// changes.
		if (degree != currentAngles[frame]) {
			rotateFrame(fb[frame], fb2[frame], degree);
			currentAngles[frame] = degree;
		}

		// Centers the square buffer on (x, y).
		final int x2 = x - halfDiagonal;
		final int y2 = y - halfDiagonal;
		
		// the host does not clip drawRGB at the right and bottom edges of the screen
		final int w = Math.min(diagonal, 240 - x2), h = Math.min(diagonal, 320 - y2);
		// Width and height are clamped to a 240x320 screen, and nothing is drawn once the square
		// is past the right or bottom edge.
		if (w <= 0 || h <= 0)
			return;

		// next, render actual image:
		if (x2 >= 0 && y2 >= 0) {
			
			// draw the whole image
			g.drawRGB(fb2[frame], 0, diagonal, x2, y2, w, h, transparency);
		} else {
			
			// draw only part of an image
			int xx = x2 + diagonal,
				yy = y2 + diagonal;
			if ((xx <= 0) || (yy <= 0))
				return;

			// Here y2 is negative, so the first -y2 rows are skipped. With diagonal 20 and y2 -5
			// the offset is 100 and 15 rows are drawn.
			if (x2 > 0)
				g.drawRGB(fb2[frame], -diagonal * y2, diagonal, x2, 0, w, yy, transparency);
			else if (y2 > 0)
				g.drawRGB(fb2[frame], -x2, diagonal, 0, y2, xx, Math.min(h, diagonal - 1), transparency);
			else
				g.drawRGB(fb2[frame], -diagonal * y2 - x2, diagonal, 0, 0, xx, yy - 1, transparency);
		}
	}

	/**
	 * Inverse mapping: each destination pixel takes the nearest source pixel. The source position
	 * steps by (cos, sin) along a row and by (-sin, cos) per row. Samples outside the frame become
	 * 0, which is fully transparent.
	 */
	private void rotateFrame(final int[] fb, final int[] fb2, final short degree) {

        // get cosine and sine
        final int cos = MathUtil.cos(degree);
        final int sin = MathUtil.sin(degree);

        // source position of the rotated frame's top-left corner
        int px = ((this.px - (pz * cos >> FixedPoint.FIXED_SHIFT)) + (pw * sin >> FixedPoint.FIXED_SHIFT)),
                py = ((this.py - (pw * cos >> FixedPoint.FIXED_SHIFT)) - (pz * sin >> FixedPoint.FIXED_SHIFT));

        int c = 0;
        for (int y = 0; y < diagonal; y++) {

            int xcor = px;
            int poi = py;

            for (int x = 0; x < diagonal; x++) {

                if (xcor >= 0 && poi >= 0 && xcor < maxX
                        && poi < maxY) {
                    fb2[c] = fb[(xcor >> FixedPoint.FIXED_SHIFT) + (poi >> FixedPoint.FIXED_SHIFT)
                            * frameWidth];
                } else {
                    fb2[c] = 0;
                }

                xcor = xcor + cos; // make step on source bitmap
                poi = poi + sin; // make step on source bitmap
                c++;

            }

            px = px - sin; // make step on source bitmap
            py = py + cos; // make step on source bitmap

        }
    }
	
	private SpriteSheet buildImage(final short degree) {
		// first, rotate actual frame

		for (int i = 0; i < frameCount; i++) {
			if (currentAngles[i] != degree) {
				rotateFrame(fb[i], fb2[i], degree);
			}
		}

		// next, "assemble" frames into one
		int[] result = new int[diagonal * frameCount * diagonal];
		int c = 0;
		for (int y = 0; y < diagonal; y++) {

			int yy = y * diagonal;
			// Copies row y of each frame in turn, so frames sit side by side in an image diagonal
			// * frameCount wide.
			for (int x = 0; x < frameCount; x++) {

				// per-frame operation:
				int xx = yy;
				for (int xx2 = 0; xx2 < diagonal; xx2++) {
					result[c++] = fb2[x][xx++];
				}
			}
		}
		Image img = Image.createRGBImage(result, diagonal * frameCount, diagonal, true);

		// assemble them into SpriteSheet and we're done!
		return new SpriteSheet(img, frameCount);
	}

	/** Builds appropriate frame; if degree == 0, it just creates new SpriteSheet from image */
	public static SpriteSheet createFrames(final Image image, final int frameCount, final short degree)
			throws IOException {

		// Angle 0 reuses the source image without rotating.
		if (degree == 0) {
			return new SpriteSheet(image, frameCount);
		}
		
		final RotatingSprite rs = new RotatingSprite(image, frameCount);
		final SpriteSheet builtSprite = rs.buildImage(degree);
		// Requests collection of the rotation buffers, which rs no longer needs.
		System.gc();
		return builtSprite;
	}
}
