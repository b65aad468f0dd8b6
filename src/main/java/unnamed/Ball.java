package unnamed;

import app.BreakQuestMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A ball on the board, either moving freely or held by the ship's hook. */
public final class Ball extends MovingBody implements Ticker, Drawable, Streamable {
	//Balls' speeds.
	public static int[] speedLevels;
	/**
	 * reset and tick index speedLevels by speedIndex, so it must be assigned before any ball is
	 * reset. Each table from getSpeedLevels has four entries, so valid indices are 0 to 3.
	 */
	public static int maxSpeed;
	//Per-setting values returned by getLaunchSpeed.
	public static final byte[] launchSpeeds = { 20, 15, 10 };
	//Per-setting values returned by getSplitSpeed.
	public static final byte[] splitSpeeds = { 10, 7, 5 };
	//Radii and sizes for the two tiers, for balls out of play and in play.
	private static final int[] radii = { 4 << FixedPoint.FIXED_SHIFT, 5 << FixedPoint.FIXED_SHIFT },
	radiiInPlay = { 3 << FixedPoint.FIXED_SHIFT, 3 << FixedPoint.FIXED_SHIFT },
	sizes = { FixedPoint.FIXED_1, FixedPoint.FIXED_1 + FixedPoint.SCALE_FACTOR },
	sizesInPlay = { FixedPoint.HALF, FixedPoint.FIXED_1 };
	//Utils
	private static final int ballPadding = 2 << FixedPoint.FIXED_SHIFT,
	ballHalfSize = 5 << FixedPoint.FIXED_SHIFT;
	//Per-setting value sets returned by getSpeedLevels.
	private static final int[][] speedLevelTables = {
		{ 320, 416, 496, 160 },
		{ 400, 480, 592, 256 },
		{ 480, 560, 656, 384 }
	};
	//Per-setting values returned by getMaxSpeed.
	private static final int[] maxSpeeds = { 512, 768, 896 };
	//Value a slow velocity component is set to (fixed pt).
	private static final int maxRandomSpeed = (12 << FixedPoint.FIXED_SHIFT << FixedPoint.FIXED_SHIFT) / FixedPoint.FIXED_100,
	//Threshold at or below which a velocity component (fixed pt) is reset.
	slowThreshold = (2 << FixedPoint.FIXED_SHIFT << FixedPoint.FIXED_SHIFT) / FixedPoint.FIXED_100;
	//Last position coordinates.
	public Vector2 lastPosition = new Vector2();
	//Game data.
	public short speed;
	public boolean landed = false;
	public Bullet pendingProjectile;
	public boolean inPlay;
	public Ball partner;
	public Ship hook = null;
	public boolean attachedToHook = false;
	public byte tier = 0;
	public byte state = 0;
	/**
	 * Base speed that setState starts from, so a state change never compounds an earlier one.
	 */
	private short savedSpeed;
	public byte speedIndex;
	//Hook position seen on the previous update.
	private final Vector2 hookOffset = new Vector2();
	//Animation.
	private SpriteSheet sprite;
	//Board the ball belongs to; null for previews.
	private Board board;
	/**
	 * Milliseconds-like countdown to the next random turn in state 2; it is saved and restored
	 * with the ball.
	 */
	private int wobbleTimer;
	/**
	 * Scratch vector that receives the turned velocity.
	 */
	private Vector2 aimTarget = new Vector2();
	
	//Constructors.
	public Ball(Board aBoard) {
		// A null board marks a preview ball: it bounces inside the screen and is never removed.
		this.board = aBoard;
		//Load sheet.
		Image ballSheet = (Image)ResourceManager.getInstance().getResource("BALLS", BreakQuestMIDlet.menusResourcesPoolId);
		sprite = new SpriteSheet(ballSheet, 10, 10);
		if (sprite == null)
			throw new RuntimeException("Couldn't load balls' sprites.");
	}
	
	//Methods.
	//Resets ball using provided position and velocity direction.
	public final void reset(int newX, int newY, int xVel, int yVel, short newSpeed) {
		position.setXY(newX, newY);
		radius = radii[0];
		size = sizes[0];
		active = false;
		velocity.setXY(FixedPoint.FIXED_ZERO, FixedPoint.FIXED_ZERO);
		acceleration.setXY(FixedPoint.FIXED_ZERO, FixedPoint.FIXED_ZERO);
		lastPosition.set(position);
		speedIndex = 1;
		speed = newSpeed;
		savedSpeed = newSpeed;
		pendingProjectile = null;
		landed = false;
		velocity.setXY(xVel, yVel);
		velocity.normalizeFast();
		// The velocity magnitude always starts at speedLevels[1], whatever newSpeed is. For
		// example, difficulty 0 gives 416. newSpeed is only stored.
		velocity.scale(speedLevels[speedIndex]);
	}
	
	//Updates the ball each frame: free movement with speed control, or following the hook.
	public final void tick(int time) {
		if (hook == null) {
			int magnitude = velocity.fastLength();
			if (magnitude > maxSpeed) {
				velocity.normalizeFast();
				velocity.scale(maxSpeed);
			}
			//Accelerates toward the speed of the current speed index.
			if (magnitude < speedLevels[speedIndex]) {
				// If the magnitude equals the target exactly, neither branch runs and the previous
				// acceleration stays.
				acceleration.setXY(velocity.xCoord, velocity.yCoord);
				acceleration.normalizeFast();
				acceleration.scale(ballPadding);
			} else if (magnitude > speedLevels[speedIndex]) {
				acceleration.setXY(-velocity.xCoord, -velocity.yCoord);
				acceleration.normalizeFast();
				acceleration.scale(ballPadding);
			}
			if (GameplayScreen2.gravityOn && !inPlay)
				acceleration.yCoord += (speedLevels[speedIndex] << 1) + FixedPoint.FIXED_1;
			//State 2 wobbles: the velocity is periodically turned by a random angle.
			if (state == 2) {
				wobbleTimer -= time * FixedPoint.FIXED_1000 >> FixedPoint.FIXED_SHIFT >> FixedPoint.FIXED_SHIFT;
				if (wobbleTimer > 0)
					; //Nothing.
				else {
					// The next turn comes after 100 to 249 units.
					wobbleTimer = 100 + Math.abs(RandomUtil.random.nextInt()) % 150;
					//Randomly select if angle adds positive amount to original one or negative.
					if (Math.abs(RandomUtil.random.nextInt()) % 2 == 0)
						MathUtil.setFromAngle(velocity, 15 + Math.abs(RandomUtil.random.nextInt()) % 15, aimTarget);
					else MathUtil.setFromAngle(velocity, 345 - Math.abs(RandomUtil.random.nextInt()) % 15, aimTarget);
					velocity.set(aimTarget);
				}
			} else {
				// Only one component is corrected per tick. The new value is the positive
				// maxRandomSpeed whatever its old sign was.
				if (Math.abs(velocity.xCoord) <= slowThreshold) {
					Math.abs(RandomUtil.random.nextInt() % 2);
					velocity.xCoord = maxRandomSpeed;
				} else if (Math.abs(velocity.yCoord) <= slowThreshold) {
					Math.abs(RandomUtil.random.nextInt() % 2);
					velocity.yCoord = maxRandomSpeed;
				}
			}
			// Saved before super.tick so it holds the position from before this frame's step.
			lastPosition.xCoord = position.xCoord;
			lastPosition.yCoord = position.yCoord;
			//While in play, acceleration is derived from the partner's position.
			if (inPlay)
				Vector2.difference(partner.position, position, acceleration);
			//Super:
			super.tick(time);
			if (this.board == null) //Preview.
				GameHelper.bounceInBounds(this, Board.originX, Board.screenHeight, Board.originY, Board.screenWidth);
			else {
				// The extra FIXED_1000 on the last limit lets the ball pass the bottom edge, so
				// handleBoundary decides between bouncing and removal.
				GameHelper.bounceInBounds(this, Board.originX, Board.screenHeight, Board.originY, Board.screenWidth + FixedPoint.FIXED_1000);
				handleBoundary();
			}
		} else {
			// The ball moves by the hook's displacement since the previous tick. hookOffset must
			// be subtracted before it is overwritten below.
			position.add(hook.position);
			position.subtract(hookOffset);
			hookOffset.set(hook.position);
			if (attachedToHook)
				if (hook.flat)
					position.yCoord = hook.position.yCoord - Ship.BODY_SIZE;
				else position.yCoord = hook.position.yCoord - Ship.BODY_SIZE - FixedPoint.FIXED_1;
			else if (hook.flat)
				position.yCoord = hook.position.yCoord + Ship.BODY_SIZE - hook.launchHeight + hook.curvatureHeight - radius - FixedPoint.FIXED_1;
			else MathUtil.placeAt(hook.hitPoint, position, (hook.arcRadius << FixedPoint.FIXED_SHIFT) + radius - FixedPoint.FIXED_1, FixedPoint.FIXED_ZERO);
		}
	}

	//Renders ball sprite for its tier and state, shifted when attached to the hook in mirrored mode.
	public final void paint(Graphics g) {
		if (attachedToHook && GameplayScreen2.mirrored)
			GameHelper.drawSpriteAt(g, sprite, position.xCoord - ballHalfSize - FixedPoint.FIXED_1, position.yCoord - ballHalfSize + FixedPoint.FIXED_1, this.tier + this.state);
		else GameHelper.drawSpriteAt(g, sprite, position.xCoord - ballHalfSize, position.yCoord - ballHalfSize, this.tier + this.state);
	}
	
	//Handles the bottom edge: bounces back in god mode, otherwise removes the ball.
	private void handleBoundary() {
		// The bottom limit is Board.screenWidth, the same value passed as the last bound to
		// bounceInBounds.
		if (position.yCoord + radius + 1 >= Board.screenWidth) {
			if (GameplayScreen2.godMode) {
				position.yCoord = Board.screenWidth - radius - 1;
				velocity.yCoord = -velocity.yCoord;
			} else {
				//Removes this ball, its partner and their pending projectiles.
				if (!inPlay) {
					if (partner != null) {
						if (partner.pendingProjectile != null)
							board.queueBulletRemoval(partner.pendingProjectile);
						board.removeBall(partner);
					}
					if (pendingProjectile != null)
						board.queueBulletRemoval(pendingProjectile);
					board.removeBall(this);
				}
			}
		}
	}
	
	//Tests if this ball is currently colliding with a bullet used by
	//the ship.
	public final boolean tryCollect(Bullet projectile) {
		// Held balls and weapon types 17 and 18 never collide with a ball.
		if (hook == null && projectile.weaponType != 17 && projectile.weaponType != 18) {
			if (GameHelper.bounceMovingBodies(this, projectile)) {
				projectile.onHit();
				return true;
			}
		}
		return false;
	}
	
	//Tests if this ball is currently colliding with given ball.
	public final boolean tryLink(Ball other) {
		// Partners never bounce off each other, and a held ball never bounces.
		if (hook == null && other.hook == null && this.partner != other && other.partner != this) {
			if (GameHelper.bounceMovingBodies(this, other))
				return true;
		}
		return false;
	}
	
	public final void setTier(byte aTier) {
		// Any non-zero tier uses the second radius and size, so set inPlay before calling this.
		if (aTier == 0) {
			this.tier = aTier;
			if (inPlay) {
				radius = radiiInPlay[0];
				size = sizesInPlay[0];
			} else {
				radius = radii[0];
				size = sizes[0];
			}
		} else {
			this.tier = aTier;
			if (inPlay) {
				radius = radiiInPlay[1];
				size = sizesInPlay[1];
			} else {
				radius = radii[1];
				size = sizes[1];
			}
		}
	}
	
	//Changes current ball's state and resets the speed.
	public final void setState(byte aState) {
		// Ignored while in play. speed restarts from savedSpeed, so state 1 gives, for example, 15
		// to 30, never 60.
		if (inPlay)
			return;
		this.state = aState;
		this.speed = this.savedSpeed;
		if (this.state == 2) {
			this.wobbleTimer = 100 + Math.abs(RandomUtil.random.nextInt()) % 150;
		} else if (this.state == 1) {
			this.speed = (short)(this.speed * 200 / 100);
		}
	}
	
	public final void setSpeedIndex(byte index) {
		if (inPlay)
			return;
		speedIndex = index;
	}
	
	//Attaches this ball to the given hook.
	public final void attachToHook(Ship aHook) {
		// hookOffset starts at the hook's current position, so the first held tick adds no
		// displacement.
		if (inPlay)
			return;
		hook = aHook;
		hook.target = this;
		hookOffset.set(aHook.position);
		moveWithHook();
	}
	
	public final void detach() {
		if (hook == null)
			;
		else {
			// Velocity is recomputed from the hook before the link is cleared. With no hook, only
			// the field is cleared.
			moveWithHook();
			hook.target = null;
		}
		hook = null;
	}
	
	//Resets velocity from the hook: upward while aiming, otherwise away from its hit point.
	private void moveWithHook() {
		// reset overwrites savedSpeed, speedIndex, radius and size, so they are kept here and
		// restored afterwards.
		short baseSpeed = savedSpeed;
		byte index = speedIndex;
		if (hook.flat) {
			// On a flat hook the ball goes straight up plus half the hook's velocity. Otherwise it
			// moves away from hitPoint.
			reset(position.xCoord, position.yCoord, FixedPoint.FIXED_ZERO, -FixedPoint.FIXED_1, speed);
			this.velocity.addXY(hook.velocity.xCoord >> 1, hook.velocity.yCoord >> 1);
		} else {
			reset(position.xCoord, position.yCoord, position.xCoord - hook.hitPoint.xCoord, position.yCoord - hook.hitPoint.yCoord, speed);
		}
		savedSpeed = baseSpeed;
		speedIndex = index;
		setTier(tier);
	}
	
	//Holds the ball on the hook as its pending target.
	public final void attachPassive(Ship aHook) {
		// Unlike attachToHook, this sets pendingTarget, leaves velocity alone and has no inPlay
		// check.
		hook = aHook;
		hook.pendingTarget = this;
		attachedToHook = true;
		hookOffset.set(aHook.position);
	}
	
	//Releases a ball held on the hook: places it above the hook and launches it.
	public final void launchFromHook() {
		// Requires a hook. The ball is placed above it, then attach and detach give it a launch
		// velocity and leave hook.target null.
		if (hook == null) {
			throw new RuntimeException("Impossible!");
		}
		attachedToHook = false;
		position.yCoord = hook.position.yCoord + Ship.BODY_SIZE - hook.launchHeight - radius;
		attachToHook(hook);
		detach();
	}
	
	//Switches the ball in or out of play mode, adjusting state and size.
	public final void setInPlay(boolean aFlag) {
		this.inPlay = aFlag;
		if (aFlag) {
			// Assigned directly because setState and setSpeedIndex refuse changes once inPlay is
			// true. Radius is left to setTier.
			this.state = 3;
			this.speedIndex = 3;
			this.size = sizesInPlay[tier == 0 ? 0 : 1];
		} else {
			// Leaving play breaks the link on both sides. state and speedIndex keep their in-play
			// values.
			if (partner != null) {
				partner.partner = null;
				partner = null;
			}
			size = sizes[tier == 0 ? 0 : 1];
		}
	}
	
	//Lookups indexed by the current settings value.
	public static short getLaunchSpeed() {
		// Difficulty must be 0 to 2, the length of every per-setting table.
		return (short)launchSpeeds[SettingsMenu.settings.getDifficulty()];
	}
	public static short getSplitSpeed() {
		return (short)splitSpeeds[SettingsMenu.settings.getDifficulty()];
	}
	public static int[] getSpeedLevels(byte difficulty) {
		// Returns the shared table itself, so writes to it change later lookups.
		return speedLevelTables[difficulty];
	}
	public static int[] getSpeedLevels() {
		return getSpeedLevels(SettingsMenu.settings.getDifficulty());
	}
	public static int getMaxSpeed(byte difficulty) {
		return maxSpeeds[difficulty];
	}
	public static int getMaxSpeed() {
		return getMaxSpeed(SettingsMenu.settings.getDifficulty());
	}
	
	//Streamable interface implementation.
	public final void writeState(DataOutputStream stream) throws IOException {
		// readState reads these fields in exactly this order.
		stream.writeShort(speed);
		stream.writeBoolean(landed);
		stream.writeBoolean(inPlay);
		stream.writeBoolean(hook == null ? false : true);
		stream.writeBoolean(attachedToHook);
		stream.writeByte(tier);
		stream.writeByte(state);
		stream.writeByte(speedIndex);
		stream.writeInt(wobbleTimer);
		super.writeState(stream);
	}
	public final void readState(DataInputStream stream) throws IOException {
		// reset clears everything first. The position comes later from super.readState.
		reset(FixedPoint.FIXED_ZERO, FixedPoint.FIXED_ZERO, FixedPoint.FIXED_1, FixedPoint.FIXED_1, stream.readShort());
		landed = stream.readBoolean();
		// inPlay is restored before tier, state and speed index, which depend on it.
		setInPlay(stream.readBoolean());
		if (stream.readBoolean())
			hook = board.paddle;
		if (stream.readBoolean())
			attachPassive(board.paddle);
		setTier(stream.readByte());
		setState(stream.readByte());
		setSpeedIndex(stream.readByte());
		// Read after setState, because setState(2) draws a fresh random timer.
		wobbleTimer = stream.readInt();
		// A hooked ball that is not passively held gets its velocity from the hook again.
		if (!attachedToHook && hook != null)
			attachToHook(hook);
		super.readState(stream);
	}
	
	public final byte getSaveId() {
		return -1;
	}
}
