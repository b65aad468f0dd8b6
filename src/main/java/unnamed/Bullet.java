package unnamed;

import app.BreakQuestMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The static scratch vectors are shared by every bullet, so their values hold only within one call
 * of tick or explode.
 */
public final class Bullet extends MovingBody implements Ticker, Drawable, Streamable {

	// Counter of bullets created (used for ids)
	public static int nextId = 0;

	// Base direction for explosion fragments
	private static final Vector2 tmpVector = new Vector2();

	// Rotated direction for explosion fragments
	private static final Vector2 dirVector = new Vector2();

	// Scratch vector for following the target ball
	private static final Vector2 velVector = new Vector2();

	// Damage / weapon levels
	public short damage;

	public short power;

	public byte weaponType;
	
	// Time left before bullet expires
	private int lifeTimer;

	// Bullet sprite sheet
	public static SpriteSheet bulletSprite;

	private byte frameIndex;

	// Owning board
	private Board owner;

	// Ball the bullet is attached to
	public Ball target;

	public int bulletId = -1;
	
	// This sets up the bullet MovingBody, parent board reference, and shared bullet sprite sheet.
	public Bullet(Board owner) {
		// Inactive, so MovingBody adds no START_VECTOR pull; the bullet moves only by its own
		// velocity and acceleration.
		super(FixedPoint.FIXED_ZERO, FixedPoint.FIXED_ZERO, FixedPoint.FIXED_1);
		this.active = false;
		this.owner = owner;
		if (bulletSprite == null) {
			bulletSprite = (SpriteSheet) ResourceManager.getInstance()
					.getResource("BULLETS",
							BreakQuestMIDlet.commonResourcesPoolId);
		}
	}

	// This initializes position, velocity, damage, lifetime, and attached ball based on weapon type.
	public final void initialize(byte weaponId, int originX, int originY, int dirX, int dirY, int speed, short damage, short penetration, int lifeSpan, Ball targetBall) {
		this.position.xCoord = originX;
		this.position.yCoord = originY;
		this.weaponType = weaponId;
		this.damage = damage;
		this.power = penetration;
		this.lifeTimer = lifeSpan;
		this.target = targetBall;
		// Velocity is the given direction scaled by speed.
		this.velocity.setXY(dirX, dirY);
		this.velocity.scale(speed);
		switch (weaponId) {
			case -2:
				this.radius = FixedPoint.FIXED_1;
				this.size = FixedPoint.HALF;
				this.frameIndex = -1;
				break;
			case 12:
				this.radius = 3 << FixedPoint.FIXED_SHIFT;
				this.size = FixedPoint.FIXED_1 + FixedPoint.HALF;
				this.frameIndex = 0;
				break;
			case 13:
				this.radius = 3 << FixedPoint.FIXED_SHIFT;
				this.size = FixedPoint.FIXED_1 + FixedPoint.HALF;
				this.frameIndex = 0;
				break;
			case 14:
				this.radius = FixedPoint.FIXED_1;
				this.size = FixedPoint.HALF;
				this.frameIndex = 1;
				break;
			case 15:
				this.radius = 3 << FixedPoint.FIXED_SHIFT;
				this.size = FixedPoint.FIXED_1 + FixedPoint.HALF;
				this.frameIndex = 2;
				break;
			case 16:
				this.radius = 3 << FixedPoint.FIXED_SHIFT;
				this.size = FixedPoint.FIXED_1;
				this.frameIndex = 3;
				break;
			case 17:
				this.radius = 4 << FixedPoint.FIXED_SHIFT;
				this.size = FixedPoint.FIXED_1;
				this.frameIndex = 4;
				// The ball keeps a back-reference to the projectile riding on it; checkExpire
				// clears it when the fuse starts.
				if (targetBall != null) {
					targetBall.pendingProjectile = this;
				}
				break;
			case 18:
				this.radius = 4 << FixedPoint.FIXED_SHIFT;
				this.size = FixedPoint.FIXED_1;
				this.frameIndex = 5;
				if (targetBall != null) {
					targetBall.pendingProjectile = this;
				}
				break;
			default:
				// Only types -2 and 12 to 18 are valid; any other type fails at spawn time.
				throw new RuntimeException(
						"At Bullet.initialize(): Unknown type of the weapon.");
		}
	}

	// This updates bullet movement, keeps attached bullets in front of their ball, and removes the bullet when it expires.
	public final void tick(int deltaTime) {
		// Integer.MIN_VALUE means no timer, so the bullet never expires by time; checkExpire
		// replaces it with a fuse for types 17 and 18.
		if (this.lifeTimer != Integer.MIN_VALUE) {
			this.lifeTimer -= deltaTime;
			if (this.lifeTimer <= 0) {
				// Types 17 and 18 burst into fragments when their fuse runs out; other types just
				// vanish.
				if (this.weaponType == 17 || this.weaponType == 18) {
					explode();
				}
				this.owner.queueBulletRemoval(this);
				return;
			}
		}
		// Every type except 17 and 18 is integrated normally and dropped once wholly outside the
		// board bounds, radius included. Types 17 and 18 skip physics.
		switch (this.weaponType) {
			default:
				super.tick(deltaTime);
				if (this.position.xCoord + this.radius < Board.originX
						|| this.position.xCoord - this.radius > Board.screenHeight
						|| this.position.yCoord + this.radius < Board.originY
						|| this.position.yCoord - this.radius > Board.screenWidth) {
					this.owner.queueBulletRemoval(this);
				}
				return;
			case 17:
			case 18:
				break;
		}
		// An attached bullet sits ahead of its ball along the ball's heading, at both radii plus 3
		// units. Once detached (target null) it stays where it was.
		if (this.target != null) {
			this.position.set(this.target.position);
			velVector.set(this.target.velocity);
			velVector.normalizeFast();
			velVector.scale(this.radius + this.target.radius + (3 << FixedPoint.FIXED_SHIFT));
			this.position.add(velVector);
		}
	}

	// This handles a hit: explodes and removes the bullet, or starts the fuse of an attached bullet.
	private void checkExpire(boolean onHit) {
		// Cases fall through on purpose: 15 explodes and is then removed like the default; 18
		// ignores non-hit calls, then shares the path of 17.
		switch (this.weaponType) {
			case 15:
				explode();
			default:
				this.owner.queueBulletRemoval(this);
				return;
			case 18:
				if (!onHit) {
					return;
				}
			case 17:
				// The fuse starts only once, and later hits do not reset it. It lasts 1.5
				// fixed-point units, and releasing the ball clears its landed flag and
				// back-reference.
				if (this.lifeTimer == Integer.MIN_VALUE) {
					this.lifeTimer = FixedPoint.FIXED_1 + FixedPoint.HALF;
					if (this.target != null) {
						this.target.landed = false;
						this.target.pendingProjectile = null;
						this.target = null;
					}
				}
				return;
		}
	}

	// This triggers bullet expiration logic when the bullet hits a target.
	public final void onHit() {
		checkExpire(true);
	}

	// This spawns explosion bullets in multiple directions and adds a sprite effect.
	private void explode() {
		// Both vectors start pointing up. Each pass spawns a fragment along dirVector, then
		// rotates the base by 45*i, giving eight fragments spread in equal steps. Fragments start
		// 4 direction-lengths out, use this bullet's power as damage and have zero penetration.
		tmpVector.setXY(0, -FixedPoint.FIXED_1);
		dirVector.setXY(0, -FixedPoint.FIXED_1);
		for (int i = 1; i <= 8; i++) {
			this.owner.spawnBullet((byte) -2, this.position.xCoord + (dirVector.xCoord << 2), this.position.yCoord + (dirVector.yCoord << 2), dirVector.xCoord, dirVector.yCoord, FixedPoint.FIXED_1, this.power, (short) 0, FixedPoint.FIXED_ONE >> 1, null);
			MathUtil.rotate(tmpVector, 45 * i, dirVector);
		}
		this.owner.addSprite("EXPLODE", this.position.xCoord, this.position.yCoord, true);
	}

	// This renders the bullet sprite frame at its current position.
	public final void paint(Graphics g) {
		// Frame -1 (explosion fragments) has no sprite and draws nothing.
		if (this.frameIndex != -1) {
			GameHelper.drawSpriteAt(g, bulletSprite, this.position.xCoord - (
					bulletSprite.frameHeight >> 1 << FixedPoint.FIXED_SHIFT)
					, this.position.yCoord - (
					bulletSprite.frameWidth >> 1 << FixedPoint.FIXED_SHIFT)
					, this.frameIndex);
		}
	}

	// This assigns the next bullet ID.
	public final void assignId() {
		// nextId is static, so ids are unique across all boards until the counter wraps.
		this.bulletId = nextId++;
	}

	/**
	 * Field order must match readState exactly. The target is stored as its ball index.
	 */
	public final void writeState(DataOutputStream out) throws IOException {
		out.writeInt(this.bulletId);
		out.writeByte(this.weaponType);
		out.writeShort(this.damage);
		out.writeShort(this.power);
		out.writeInt(this.lifeTimer);
		out.writeByte(this.frameIndex);
		out.writeByte(this.owner.indexOfBall(this.target));
		super.writeState(out);
	}

	public final void readState(DataInputStream in) throws IOException {
		this.bulletId = in.readInt();
		this.weaponType = in.readByte();
		this.damage = in.readShort();
		this.power = in.readShort();
		this.lifeTimer = in.readInt();
		this.frameIndex = in.readByte();
		byte ballIndex = in.readByte();
		// -1 means no ball; in that case the current target is left unchanged.
		if (ballIndex != -1) {
			this.target = (Ball) this.owner.getBalls().elementAt(ballIndex);
		}
		super.readState(in);
	}

	public final byte getSaveId() {
		return -1;
	}

}
