/*
 * The emitter is a circle with a radius of half the larger sprite side, and the beam is a
 * rectangle polygon from the emitter's y to beamEnd. Collisions during a tick may pull blockedEnd
 * in. The next tick's placeBeam copies it into beamEnd, and tick then resets it to dividerY, so a
 * block lasts only while it is found again each tick. Every collision method applies damage
 * through onHit, which scores, queues removal and reports the health percentage.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Laser: an emitter with hit points whose beam runs straight to the
 * divider line. Balls bounce off the emitter and the beam and damage the
 * laser; shots damage it too. A beam ends at another laser's emitter in
 * its way. Destroyed, it scores and is removed like a block.
 */
public final class Laser implements Ticker, Drawable, Streamable {

    private static final int BEAM_COLOR = 0xFF0000;

    public byte id;

    public final Vector2 position;

    public short hitPoints;

    private final short maxHitPoints;

    private final byte dropChance;

    private final SpriteSheet sprite;

    private final int radius;

    private final int dividerY;

    private int beamEnd;

    private int blockedEnd;

    private final FeelerSet beam;

    private final Board world;

    private final String hitEffect;

    private final String destroyEffect;

    public Laser(int x, int y, short hitPoints, byte dropChance, String sprite, int dividerY, Board board, String hitEffect, String destroyEffect) {
        this.position = new Vector2(x, y);
        this.hitPoints = hitPoints;
        this.maxHitPoints = hitPoints;
        this.dropChance = dropChance;
        this.sprite = (SpriteSheet) ResourceManager.getInstance().getResource(sprite, Board.resourcesPoolId);
        if (this.sprite == null) {
            throw new RuntimeException("Laser's sprite couldn't be loaded. Resource name: " + sprite + ".");
        }
        // For example, a 16 by 12 frame gives 16 << shift >> 1, a radius of 8 px in fixed point.
        this.radius = Math.max(this.sprite.frameWidth, this.sprite.frameHeight) << FixedPoint.FIXED_SHIFT >> 1;
        this.dividerY = dividerY;
        this.world = board;
        this.hitEffect = hitEffect;
        this.destroyEffect = destroyEffect;
        this.beam = new FeelerSet(new Vector2[] { new Vector2(), new Vector2(), new Vector2(), new Vector2() });
        // Set before placeBeam so the first beam runs the full way to the divider.
        this.blockedEnd = dividerY;
        placeBeam();
    }

    // The beam is a thin rectangle from the emitter to where it ends.
    private void placeBeam() {
        // The rectangle reaches FIXED_1 to either side of the emitter's x, with top and bottom
        // ordered whichever side of the emitter the end lies on.
        beamEnd = blockedEnd;
        int top = Math.min(position.yCoord, beamEnd);
        int bottom = Math.max(position.yCoord, beamEnd);
        beam.points[0].setXY(position.xCoord - FixedPoint.FIXED_1, top);
        beam.points[1].setXY(position.xCoord + FixedPoint.FIXED_1, top);
        beam.points[2].setXY(position.xCoord + FixedPoint.FIXED_1, bottom);
        beam.points[3].setXY(position.xCoord - FixedPoint.FIXED_1, bottom);
        beam.rebuild();
    }

    public final void tick(int elapsed) {
        // The order matters: the beam is placed from the end found by the last round of
        // collisions, then the end is reset so a block does not outlive its cause.
        placeBeam();
        blockedEnd = dividerY;
    }

    public final boolean collideWithBall(Ball ball, short damage) {
        if (hitPoints <= 0) {
            return false;
        }
        // The beam polygon is tested only when the emitter circle is missed; either kind of hit
        // damages the laser once.
        boolean hit = GameHelper.collideWithCircle(ball, position, radius)
                || GameHelper.collideWithPolygon(ball, beam);
        if (hit) {
            onHit(damage);
        }
        return hit;
    }

    public final boolean collideWithShot(Bullet shot) {
        // Shots of weapon type 17 or 18 with no target pass through.
        if (hitPoints <= 0 || (shot.weaponType == 17 || shot.weaponType == 18) && shot.target == null) {
            return false;
        }
        boolean hit = MathUtil.distance(shot.position, position) <= radius || FeelerSet.contains(shot.position, beam);
        if (hit) {
            onHit(shot.damage);
            shot.onHit();
        }
        return hit;
    }

    /** A beam that meets the other's emitter ends there, and the struck one takes damage. */
    public final boolean collideWithLaser(Laser other, short damage) {
        if (hitPoints <= 0 || other.hitPoints <= 0) {
            return false;
        }
        boolean hit = false;
        if (other.blocks(this)) {
            // This beam stops at the near edge of the other emitter, which takes the damage. For
            // example, this laser at y 100 and the other at 150 with radius 8 give an end of 142.
            blockedEnd = other.position.yCoord + (position.yCoord < other.position.yCoord ? -other.radius : other.radius);
            other.onHit(damage);
            hit = true;
        }
        if (blocks(other)) {
            other.blockedEnd = position.yCoord + (other.position.yCoord < position.yCoord ? -radius : radius);
            onHit(damage);
            hit = true;
        }
        return hit;
    }

    // True when this emitter stands in the other's beam.
    private boolean blocks(Laser other) {
        // The emitter's x must lie within this laser's own radius of the other's x, and its y
        // strictly between the other's emitter and divider.
        return Math.abs(position.xCoord - other.position.xCoord) <= radius
                && position.yCoord > Math.min(other.position.yCoord, other.dividerY)
                && position.yCoord < Math.max(other.position.yCoord, other.dividerY);
    }

    private void onHit(short damage) {
        // 32767 hit points make a laser immune: it takes no damage, drops nothing, shows no effect
        // and gets no health display.
        if (hitPoints == 32767) {
            return;
        }
        // A zero-damage hit rolls no drop but still checks for death and updates the health
        // display.
        if (damage > 0) {
            hitPoints -= damage;
            if (Math.abs(RandomUtil.random.nextInt()) % 100 < dropChance) {
                world.trySpawnBonus(position.xCoord, position.yCoord);
            }
        }
        // The value is clamped to zero. The collision methods ignore a laser at zero, so it scores
        // its maximum hit points and is queued for removal once.
        if (hitPoints <= 0) {
            hitPoints = 0;
            GameplayScreen2.addScore(maxHitPoints);
            world.queueLaserRemoval(this);
            world.addSprite(destroyEffect, position.xCoord, position.yCoord, false);
        } else if (damage > 0) {
            world.addSprite(hitEffect, position.xCoord, position.yCoord, false);
        }
        // For example, 30 of 40 hit points shows 75.
        Board.showTargetHealth((byte) (100 * hitPoints / maxHitPoints));
    }

    public final void paint(Graphics g) {
        if (hitPoints <= 0) {
            return;
        }
        g.setColor(BEAM_COLOR);
        int x = position.xCoord >> FixedPoint.FIXED_SHIFT;
        int y = position.yCoord >> FixedPoint.FIXED_SHIFT;
        int end = beamEnd >> FixedPoint.FIXED_SHIFT;
        // World y runs along the screen's x. Unmirrored, screen x is y and screen y is 320 minus
        // x; mirrored, screen x is 240 minus y and screen y is x.
        if (GameplayScreen2.mirrored) {
            g.drawLine(240 - y, x, 240 - end, x);
        } else {
            g.drawLine(y, 320 - x, end, 320 - x);
        }
        // Frames advance with damage taken. For example, a maximum of 10, 4 left and 3 frames give
        // 6 * 3 / 10 = 1, and the min keeps the index within the sheet.
        int frame = (maxHitPoints - hitPoints) * sprite.frameCount / maxHitPoints;
        GameHelper.drawSpriteAt(g, sprite, position.xCoord - (sprite.frameHeight << FixedPoint.FIXED_SHIFT >> 1),
                position.yCoord - (sprite.frameWidth << FixedPoint.FIXED_SHIFT >> 1), Math.min(frame, sprite.frameCount - 1));
    }

    public final void writeState(DataOutputStream out) throws IOException {
        // Only hit points are saved; the beam is placed again on the next tick.
        out.writeShort(hitPoints);
    }

    public final void readState(DataInputStream in) throws IOException {
        hitPoints = in.readShort();
    }

    public final byte getSaveId() {
        return id;
    }
}
