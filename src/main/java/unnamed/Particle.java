package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Firework particle: moves like a MovingBody and expires when its life runs
 * out; its image strip is played from the first frame to the last meanwhile.
 */
public final class Particle extends MovingBody {

    public boolean expired;

    private final SpriteSheet frames;

    private final int lifeTime;

    private int life;

    public Particle(int x, int y, int size, Image image, int frameCount, int life) {
        super(x, y, size);
        frames = new SpriteSheet(image, frameCount);
        lifeTime = life;
        this.life = life;
    }

    public final void tick(int dt) {
        super.tick(dt);
        life -= dt;
        // Once set, expired stays set; life may go below zero.
        if (life <= 0) {
            expired = true;
        }
    }

    public final void paint(Graphics g) {
        // The frame follows the elapsed share of life: lifeTime 1000, life 250 and 8 frames give
        // frame 6.
        int frame = (lifeTime - life) * frames.frameCount / lifeTime;
        // Positions are fixed point; shifting right by FIXED_SHIFT gives pixels.
        frames.drawFrameSafe(g, position.xCoord >> FixedPoint.FIXED_SHIFT, position.yCoord >> FixedPoint.FIXED_SHIFT,
                frame, 0, Graphics.HCENTER | Graphics.VCENTER);
    }
}
