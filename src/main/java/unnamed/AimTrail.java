package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Verlet point mass of the ropes, arms and rigid barrier parts: its motion is
 * the step from previous to position. velocity is its own steady
 * acceleration (world gravity is added while active), force a push for one
 * tick, pull a spring force; mass is the part of the motion kept each tick.
 */
public final class AimTrail {

    public final Vector2 position = new Vector2();

    public final Vector2 previous = new Vector2();

    /** The names the collision code and the ship use for position and previous. */
    public final Vector2 anchor = position, head = position, tip = previous;

    public final Vector2 velocity = new Vector2();

    public final Vector2 force = new Vector2();

    public final Vector2 pull = new Vector2();

    public int mass = FixedPoint.FIXED_1;

    public int radius;

    public int limit = FixedPoint.FIXED_1;

    public int restLength;

    public boolean collidable = true;

    public boolean active = true;

    private final Vector2 motion = new Vector2();

    public AimTrail() {
    }

    public AimTrail(int x, int y, int radius) {
        position.setXY(x, y);
        previous.setXY(x, y);
        this.radius = radius;
    }

    /**
     * Verlet step. The last motion, scaled by mass (FIXED_1 keeps all of it), is carried forward
     * and acceleration times dt is added on top.
     */
    public final void tick(int dt) {
        Vector2.difference(position, previous, motion);
        motion.scale(mass);
        // This must come after the difference and before position moves, so that the next tick's
        // motion is exactly this tick's step.
        previous.set(position);
        int ax = velocity.xCoord + force.xCoord + pull.xCoord;
        int ay = velocity.yCoord + force.yCoord + pull.yCoord;
        if (active) {
            ax += ShipConstants.START_VECTOR.xCoord;
            ay += ShipConstants.START_VECTOR.yCoord;
        }
        position.addXY(motion.xCoord + (ax * dt >> FixedPoint.FIXED_SHIFT),
                motion.yCoord + (ay * dt >> FixedPoint.FIXED_SHIFT));
        // force and pull last one tick only, so callers must set them again before every tick.
        force.setXY(FixedPoint.FIXED_ZERO, FixedPoint.FIXED_ZERO);
        pull.setXY(FixedPoint.FIXED_ZERO, FixedPoint.FIXED_ZERO);
    }

    /**
     * motion is not saved because tick recomputes it from position and previous.
     */
    public final void writeState(DataOutputStream out) throws IOException {
        GameHelper.writeVector2(out, position);
        GameHelper.writeVector2(out, previous);
        GameHelper.writeVector2(out, velocity);
        GameHelper.writeVector2(out, force);
        GameHelper.writeVector2(out, pull);
        out.writeInt(mass);
        out.writeInt(radius);
        out.writeInt(limit);
        out.writeInt(restLength);
        out.writeBoolean(collidable);
        out.writeBoolean(active);
    }

    /**
     * This must read the fields in exactly the order writeState writes them.
     */
    public final void readState(DataInputStream in) throws IOException {
        GameHelper.readVector2(in, position);
        GameHelper.readVector2(in, previous);
        GameHelper.readVector2(in, velocity);
        GameHelper.readVector2(in, force);
        GameHelper.readVector2(in, pull);
        mass = in.readInt();
        radius = in.readInt();
        limit = in.readInt();
        restLength = in.readInt();
        collidable = in.readBoolean();
        active = in.readBoolean();
    }
}
