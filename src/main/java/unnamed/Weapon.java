/*
 * Holds the state of the ship's current weapon, one of types 12 to 18: its ammo, bullet size,
 * spread, fire cooldown and shooting angle. setType loads the stats for a type and scales them by
 * the difficulty setting. shoot checks the cooldown and the fired flag, updates the angle for the
 * type and spawns bullets through the Board. paint draws the weapon icon and the ammo count, which
 * is kept in a three-character buffer that is rewritten in place, and readState restores a save by
 * calling setType before it restores ammo and angle.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Weapon implements Streamable {

	public byte  type; // -1 until setType() is called
	public int   cooldown;
	/**
	 * fired must be set to true from outside before each shot of a repeating weapon after the
	 * first; shoot clears it again.
	 */
	public boolean fired = false, repeating;

	private short ammo, size, spread;
	private int drawSize, y; // y = start drawing y
	private long lastShotTime;
	private int angle; // the shooting angle!
	private final StringBuffer ammoText = new StringBuffer("   ");
	private SpriteSheet font;
	
	// reused to avoid allocations
	private static final Vector2 tmpOffset = new Vector2(),
    							 tmpDirection = new Vector2();

	public Weapon(final Board board) {
	    super();
		type = -1;

		font = (SpriteSheet)ResourceManager.getInstance().getResource("FONT_INGAME", Board.resourcesPoolId);
		y = (3 << FixedPoint.FIXED_SHIFT);
	}

	public final void setType(final byte type) {
		this.type = type;
		// -1 makes the next shoot() fire at once, whatever the cooldown.
		lastShotTime = -1;
		fired = false;
		switch (type) {
			case 12 :
				ammo = 16;
				size = 12;
				spread = 0;
				cooldown = 300; // 300 millis
				drawSize = (3 << FixedPoint.FIXED_SHIFT) + FixedPoint.HALF;
				repeating = true;
				break;
			case 13 :
				ammo = 22;
				size = 10;
				spread = 0;
				cooldown = 300; // 300 millis
				drawSize = (3 << FixedPoint.FIXED_SHIFT) + FixedPoint.HALF;
				repeating = true;
				break;
			case 14 :
				ammo = 30;
				size = 5;
				spread = 0;
				cooldown = 180; // 180 millis
				drawSize = (4 << FixedPoint.FIXED_SHIFT) + FixedPoint.HALF;
				repeating = false;
				break;
			case 15 :
				ammo = 10;
				size = 0;
				spread = 4;
				cooldown = 650; // 650 millis
				drawSize = (FixedPoint.FIXED_2 + FixedPoint.SCALE_FACTOR);
				repeating = true;
				break;
			case 16 :
				ammo = 22;
				size = 6;
				spread = 0;
				cooldown = 210; // 210 millis
				drawSize = (4 << FixedPoint.FIXED_SHIFT);
				repeating = false;
				// Only type 16 sets angle here; shoot moves it down in steps of 5 before each of
				// its shots.
				angle = 20;
				break;
			case 17:
				ammo = 12;
				size = 0;
				spread = 4;
				cooldown = 0; // 0 millis
                drawSize = FixedPoint.FIXED_ZERO;
                repeating = false;
				break;
			case 18:
				ammo = 10;
				size = 0;
				spread = 6;
				cooldown = 0; // 0 millis
                drawSize = FixedPoint.FIXED_ZERO;
                repeating = false;
				break;
			default :
				break;
		}
		
		final byte mode = SettingsMenu.settings.getDifficulty();
		if (mode == 0) {
		    // On difficulty 0, ammo, size and spread are multiplied by the fixed-point factor
		    // FIXED_1 + HALF and truncated.
		    ammo = (short)((((ammo << FixedPoint.FIXED_SHIFT) * (FixedPoint.FIXED_1 + FixedPoint.HALF)) >> FixedPoint.FIXED_SHIFT) >> FixedPoint.FIXED_SHIFT);
            size = (short)((((size << FixedPoint.FIXED_SHIFT) * (FixedPoint.FIXED_1 + FixedPoint.HALF)) >> FixedPoint.FIXED_SHIFT) >> FixedPoint.FIXED_SHIFT);
            spread = (short)((((spread << FixedPoint.FIXED_SHIFT) * (FixedPoint.FIXED_1 + FixedPoint.HALF)) >> FixedPoint.FIXED_SHIFT) >> FixedPoint.FIXED_SHIFT);
		}
		else if (mode == 2) {
		    // On difficulty 2, only size and spread are divided by the same factor; ammo is left
		    // as it is.
		    size = (short)(((((size << FixedPoint.FIXED_SHIFT) << FixedPoint.FIXED_SHIFT) / (FixedPoint.FIXED_1 + FixedPoint.HALF)) >> FixedPoint.FIXED_SHIFT));
            spread = (short)(((((spread << FixedPoint.FIXED_SHIFT) << FixedPoint.FIXED_SHIFT) / (FixedPoint.FIXED_1 + FixedPoint.HALF)) >> FixedPoint.FIXED_SHIFT));
		}
		
		formatAmmo(ammo, ammoText);
	}

	public final void shoot(final Board board, final Ship ship, final Ball ball) {

		final long now = System.currentTimeMillis();
		final boolean cooldownOver =  (now - lastShotTime > cooldown);
		// Types 17 and 18 ignore the cooldown; non-repeating weapons fire whenever the cooldown
		// has passed, and repeating ones also need fired to be set.
		if (type == 17 || type == 18 || lastShotTime == -1
			|| (!repeating && cooldownOver) || (repeating && fired && cooldownOver)) {
			// lastShotTime == -1 right after setType(): first shot is immediate

			int x, y;
			x = ship.position.xCoord;
			y = ship.position.yCoord;
			switch (type) {
				case 12 :
					ammo--;
					angle = 0;
					break;

				case 13 :
					ammo -= 2;
					angle = 0;
					x = ship.position.xCoord + (ship.arcWidth >> 1);
					y = ship.position.yCoord + Ship.BODY_SIZE - ship.launchHeight + ship.curvatureHeight;
					final int spawnX = ship.position.xCoord - (ship.arcWidth >> 1);
					// Type 13 fires two bullets: this one goes straight up from the left side of
					// the arc, and the shared spawn below uses the right side.
					board.spawnBullet(type, spawnX, y, 0, -FixedPoint.FIXED_1, drawSize, size, spread, Integer.MIN_VALUE, ball);
					break;

				case 14 :
					ammo--;
                    // nextInt() % 11 lies in -10..10, so its absolute value is 0..10 and angle
                    // falls in -5..5.
                    angle = 5 - Math.abs(RandomUtil.random.nextInt() % 11);
					break;
					
				case 16 :
					ammo--;
					angle -= 5;
					// Starting from 20, the shots go 15, 10, 5, 0, -5, -10, -15, and then -20
					// wraps back to 15.
					if (angle <= -20) {
						angle = 15;
					}
					break;

				case 15 :
				    ammo--;
					angle = 0;
					break;
				case 17:
				    // fall-through
				case 18:
				    ammo--;
                    angle = 0;
                    ball.landed = true;
					break;
				default :
					throw new RuntimeException("At Weapon.shoot(): Unknown type of the weapon!");
			}
			
		    tmpOffset.setXY(0, -FixedPoint.FIXED_1);
			tmpDirection.setXY(0, -FixedPoint.FIXED_1);
			// A negative angle is passed as 360 + angle, so -5 becomes 355; an angle of 0 leaves
			// the direction pointing straight up.
			if (angle < 0) {
				MathUtil.rotate(tmpOffset, 360 + angle, tmpDirection);
			} else if (angle > 0) {
				MathUtil.rotate(tmpOffset, angle, tmpDirection);
			}

			board.spawnBullet(type, x, y, tmpDirection.xCoord, tmpDirection.yCoord, drawSize, size, spread,
					Integer.MIN_VALUE, ball);
			fired = false;
			lastShotTime = now;

			// Once ammo runs out, the text is not rewritten and keeps the last count shown.
			if (ammo <= 0) {
				ship.cancelRequest();
			} else {
				formatAmmo(ammo, ammoText);
			}
		}
	}

	// writes up to three digits, left-aligned and padded with spaces
	private static void formatAmmo(short ammo, final StringBuffer ammoText) {
		// i is the index of the last digit; for example, 24 gives i = 1, and the loop writes '4'
		// and then '2', which leaves "24 ".
		int i = ammo < 10 ? 0 : ammo < 100 ? 1 : 2;
		ammoText.setCharAt(0, ' ');
		ammoText.setCharAt(1, ' ');
		ammoText.setCharAt(2, ' ');
		while (i >= 0) {
		    ammoText.setCharAt(i--, (char)((char)(ammo % 10) + '0'));
			ammo /= 10;
		}
	}

	public final void paint(final Graphics g) {

		int f = 0;

		switch (type) {

			case 12 :
				f = 0;
				break;
			case 13 :
				f = 0;
				break;
			case 14 :
				f = 1;
				break;
			case 15 :
				f = 2;
				break;
			case 16 :
				f = 3;
				break;
			case 17 :
                f = 4;
                break;
			case 18:
                f = 5;
                break;

		}
			// Types 12 and 13 share icon frame 0, and any other unlisted type also draws frame 0.
			GameHelper.drawSpriteAt(g, Bullet.bulletSprite, 56 << FixedPoint.FIXED_SHIFT, y - FixedPoint.FIXED_1, f);

		
		
		TextRenderer.getInstance().setFont(font);
		if (GameplayScreen2.mirrored) {
			TextRenderer.getInstance().drawTextAligned(g, 68, (y >> FixedPoint.FIXED_SHIFT), ammoText,
			        GameplayScreen2.mirrored ? (byte) 0 : (byte) 1);
		} else {
            // The unmirrored layout draws the count one pixel higher.
            TextRenderer.getInstance().drawTextAligned(g, 68, (y >> FixedPoint.FIXED_SHIFT) - 1, ammoText,
                    GameplayScreen2.mirrored ? (byte) 0 : (byte) 1);
        }
	}

	public final void writeState(final DataOutputStream out) throws IOException {
		out.writeByte(type);
		out.writeShort(ammo);
		out.writeShort(angle);
	}

	public final void readState(final DataInputStream in) throws IOException {
		// setType has to run first because it overwrites ammo and resets fired and lastShotTime;
		// the saved ammo and angle are then applied on top.
		setType(in.readByte());
		ammo = in.readShort();
		angle = in.readShort();

		formatAmmo(ammo, ammoText);
	}

	public static boolean isHoming(final byte type) {
		switch (type) {
			case 13 :
			    // fall-through
			case 17 :
			    // fall-through
			case 18:
				return true;

			default :
				return false;

		}
	}
	
    public final byte getSaveId() {
        // Always returns -1, unlike UnitGroup, which returns its id.
        return -1;
    }
}
