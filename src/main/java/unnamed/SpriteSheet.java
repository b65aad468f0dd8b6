/*
 * Cuts an image into equal frames in row-major order, keeps each frame's top-left corner, and
 * draws a chosen frame with Graphics.drawRegion, optionally transformed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet {

    private Image image;

    private int[][] frameOffsets;

    public int frameWidth;

    public int frameHeight;

    public int frameCount;

    public SpriteSheet(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        // Leftover pixels are ignored: a 100x40 image with 32x20 frames gives 3 × 2 = 6 frames.
        int tilesX = image.getWidth() / frameWidth;
        int tilesY = image.getHeight() / frameHeight;
        frameCount = tilesX * tilesY;
        frameOffsets = new int[frameCount][2];
        int x = 0;
        int y = 0;
        for (int f = 0; f < frameCount; f++) {
            frameOffsets[f][0] = x;
            frameOffsets[f][1] = y;
            x += frameWidth;
            // Wraps to the next row when another frame would not fit in the image width.
            if (x + frameWidth > image.getWidth()) {
                x = 0;
                y += frameHeight;
            }
        }
    }

    /**
     * Treats the image as a single-row strip: a 64-wide image with hint 4 gives 16-pixel frames of
     * full height.
     */
    public SpriteSheet(Image image, int frameCountHint) {
        this(image,
                image.getWidth() / frameCountHint,
                image.getHeight());
    }

    public final void drawFrameTransformed(Graphics g, int destX,
                                           int destY,
                                           int frameIndex,
                                           int transform) {
        // Anchor 0 is treated by MIDP as TOP|LEFT, so destX and destY are the frame's top-left
        // corner.
        g.drawRegion(image,
                frameOffsets[frameIndex][0],
                frameOffsets[frameIndex][1],
                frameWidth, frameHeight, transform, destX, destY, 0);
    }

    public final void drawFrame(Graphics g, int destX, int destY,
                                int frameIndex) {
        g.drawRegion(image, frameOffsets[frameIndex][0],
                frameOffsets[frameIndex][1],
                frameWidth,
                frameHeight,
                Sprite.TRANS_NONE,
                destX, destY, 0);
    }

    /**
     * Falls back to the first frame when the index is out of range.
     */
    public final void drawFrameSafe(Graphics g,
                                    int destX, int destY, int frameIndex, int transform, int anchor) {
        // An index at or above frameCount draws frame 0.
        if (frameCount <= frameIndex)
            frameIndex = 0;
        g.drawRegion(image, frameOffsets[frameIndex][0],
                frameOffsets[frameIndex][1],
                frameWidth,
                frameHeight,
                transform,
                destX, destY, anchor);
    }
}
