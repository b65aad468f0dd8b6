package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base physics model used by balls and projectiles.
 * Handles acceleration, scaling, and integration over time steps.
 */
public class MovingBody {

	/** Base radius size used when radius is not explicitly set. */
	private static final int baseSize = 5 << FixedPoint.FIXED_SHIFT;

	/** Simulation position. */
	public final Vector2 position;
	
	/** Velocity after acceleration is applied. */
	public final Vector2 velocity;
	
	/** Acceleration force before integration. */
	public final Vector2 acceleration;
	
	/** Transient force accumulator cleared each tick. */
	public final Vector2 force;
	
	/** Scratch vector used for target acceleration. */
	private final Vector2 targetVector;
	
	/** Scratch vector used for delta acceleration. */
	private final Vector2 deltaVector;
	
	/** Scratch vector for force contributions. */
	private final Vector2 tempVector;

	/** Radius used by collision and bounds checks. */
	public int radius = baseSize;
	
	/** Size divisor used for movement scaling. */
	public int size = FixedPoint.FIXED_1;
	
	/** True when the body is simulated/moving. */
	public boolean active = true;
	
	/** Weight factor applied to velocity. */
	public int weight = FixedPoint.FIXED_1;

	/** Creates a default moving body with zeroed vectors. */
	public MovingBody() {
		this.position = new Vector2();
		this.velocity = new Vector2();
		this.acceleration = new Vector2();
		this.force = new Vector2();
		this.targetVector = new Vector2();
		this.deltaVector = new Vector2();
		this.tempVector = new Vector2();
	}
	
	public MovingBody(int positionX, int positionY, int radius, int size) {
		this();
		this.position.xCoord = positionX;
		this.position.yCoord = positionY;
		this.radius = radius;
		this.size = size;
	}

	/**
	 * Uses baseSize (5 units) as the radius.
	 */
	public MovingBody(int positionX, int positionY, int size) {
		this(positionX, positionY, baseSize, size);
	}

	/**
	 * Advances the body using acceleration and applies a force adjustment.
	 */
	public void tick(int deltaTime) {
		// Order matters: position advances with the old velocity before velocity is updated, so an
		// acceleration change shows in position one tick later.
		prepareStep();
		this.targetVector.copyTo(this.deltaVector);
		// size must not be zero. Active bodies get START_VECTOR*size+acceleration, so after this
		// division the base pull is equal for every size, while acceleration and force shrink as
		// size grows.
		this.deltaVector.divide(this.size);
		this.force.copyTo(this.tempVector);
		this.tempVector.divide(this.size);
		this.position.add(this.velocity);
		this.deltaVector.scale(deltaTime);
		this.velocity.add(this.deltaVector);
		// Force is scaled by SPEED_STEP, not deltaTime, so it acts as a per-tick impulse.
		this.tempVector.scale(ShipConstants.SPEED_STEP);
		this.velocity.add(this.tempVector);
		// weight multiplies the whole velocity each tick. FIXED_1 leaves it unchanged; smaller
		// values damp it.
		this.velocity.scale(this.weight);
		// Force is cleared here, so callers must add it again every tick.
		this.force.setXY(FixedPoint.FIXED_ZERO, FixedPoint.FIXED_ZERO);
	}

	/** Builds target acceleration based on whether the body is active. */
	private final void prepareStep() {
		// Inactive bodies get no base pull, only their own acceleration.
		if (this.active) {
			ShipConstants.START_VECTOR.copyTo(this.targetVector);
			this.targetVector.scale(this.size);
		} else {
			this.targetVector.setXY(FixedPoint.FIXED_ZERO, FixedPoint.FIXED_ZERO);
		}
		this.targetVector.add(this.acceleration);
	}

	/** Saves movement state. */
	public void writeState(DataOutputStream out) throws IOException {
		// Order must match readState.
		GameHelper.writeVector2(out, this.position);
		GameHelper.writeVector2(out, this.velocity);
		GameHelper.writeVector2(out, this.acceleration);
		GameHelper.writeVector2(out, this.force);
		out.writeInt(this.radius);
		out.writeInt(this.size);
		out.writeInt(this.weight);
		out.writeBoolean(this.active);
	}

	/** Loads movement state from saved data. */
	public void readState(DataInputStream in) throws IOException {
		GameHelper.readVector2(in, this.position);
		GameHelper.readVector2(in, this.velocity);
		GameHelper.readVector2(in, this.acceleration);
		GameHelper.readVector2(in, this.force);
		this.radius = in.readInt();
		this.size = in.readInt();
		this.weight = in.readInt();
		this.active = in.readBoolean();
	}
}
