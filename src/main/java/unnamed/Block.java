/*
 * Models one breakable level object whose hit points drop as a ball or projectile strikes it. It
 * comes in three kinds: a plain polygon or circle drawn in flat colours, a sprite-sheet block, and
 * a rotating animated sprite. Each factory sets up a block through init, which fixes size, centre
 * and the hit polygon from buildShape, and then adds the state its kind needs. tick runs the
 * kind's motion, paint draws it, and the two collide methods detect contact and pass it to onHit.
 * onHit applies damage, switches frames, spawns effects and bonuses, reports health, and calls
 * destroy once hit points reach zero.
 */
package unnamed;

import app.BreakQuestMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Block
        implements Ticker, Drawable, Streamable {
    public boolean frozen = false;
    public boolean registered = true;
    public int posX;
    public int posY;
    public int width;
    private int baseWidth;
    public int height;
    private int baseHeight;
    /**
     * The value 32767 marks the block as invulnerable: onHit never subtracts damage from it, and
     * the toggle in tick parks the real value in savedHitPoints while it is set.
     */
    public short hitPoints;
    public short savedHitPoints;
    /**
     * Selects how onHit advances currentFrame: 0 leaves it, 1 maps remaining health to a frame, 2
     * wraps to the next frame, 3 steps forward; any other value throws when a hit lands.
     */
    private byte actionMode;
    /**
     * Index of the current entry in waypoints, wrapped modulo its length by tick and onHit.
     */
    private byte frameIndex;
    private short maxHitPoints;
    /**
     * For motionType 3: the vulnerable phase lasts threshold scaled time units, the invulnerable
     * phase lasts limit, and delayTimer counts down once before the first switch.
     */
    public short threshold;
    public short delayTimer;
    public int limit;
    /**
     * Scratch point reused by isInsideWorld, so that call allocates nothing.
     */
    public final Vector2 scratchPoint = new Vector2();
    public Board world;
    /**
     * Width and height shifted down by FixedPoint.SHIFT; paint uses them for the circle diameter
     * and the screen offsets.
     */
    private int scaledWidth;
    private int scaledHeight;
    /**
     * Fixed-point frames per hit point, stored negative; it is set only in createSpriteBlock and
     * read by actionMode 1 in onHit.
     */
    private int frameScale;
    /**
     * Percent chance, from 0 to 100, that a damaging hit asks the board for a bonus.
     */
    private byte sparkChance;
    /**
     * When set, onHit only counts hits while linkedBlock.hitCount modulo linkPeriod equals
     * linkPhaseA or linkPhaseB; linkTo sets all four.
     */
    public Block linkedBlock;
    private byte linkPeriod;
    private byte linkPhaseA;
    private byte linkPhaseB;
    public UnitGroup group;
    /**
     * Rotation in fixed-point degrees. Its whole part is kept in 0 to 360 by tick, and its
     * fraction builds up across frames.
     */
    private int angle;
    private short initialAngle;
    /**
     * Last whole degree the bounds were rotated to, so setAngle skips rotating again when the
     * degree has not changed.
     */
    private short lastAngle;
    private int spinSpeed;
    private int spinAcceleration;
    /**
     * Four unit offsets pointing up, right, down and left, attached to the rectangle of shape 0
     * when init is asked to.
     */
    public static final Vector2[] cornerOffsets = {
            new Vector2(FixedPoint.FIXED_ZERO, -FixedPoint.FIXED_1),
            new Vector2(FixedPoint.FIXED_1, FixedPoint.FIXED_ZERO),
            new Vector2(FixedPoint.FIXED_ZERO, FixedPoint.FIXED_1),
            new Vector2(-FixedPoint.FIXED_1, FixedPoint.FIXED_ZERO)
    };
    /**
     * Motion kinds handled here: 1 and 2 step or pulse a plain circle's size, 3 toggles a sprite
     * block's invulnerability, and 4 spins an animated block.
     */
    public byte motionType;
    public byte shapeType;
    public final Vector2 center = new Vector2();
    public int outlineColor;
    public int fillColor;
    /**
     * Fixed-point scale factors applied to baseWidth and baseHeight in turn; a value of
     * FixedPoint.FIXED_1 gives the base size.
     */
    public int[] waypoints;
    public byte currentFrame;
    /**
     * Scale applied to a ball's velocity after each contact in collideWithActor.
     */
    public int reward;
    /**
     * Counts every accepted hit, including those absorbed while invulnerable; a block linked to
     * this one reads it.
     */
    public short hitCount;
    /**
     * Polygon used for collision and drawing, in fixed-point world units; it is null for circles
     * (shape 1).
     */
    public FeelerSet hitShape;
    /**
     * Rotated copy of hitShape, present only on rotated blocks and refreshed by updateBounds.
     */
    public FeelerSet boundsShape;
    public SpriteSheet sprite;
    public RotatingSprite animSprite;
    public String deathEffectName;
    public String removeEffectName;
    /**
     * timer drives the size pulse of motionType 2, where 3000 means idle; elapsed measures the
     * phases of motionType 3.
     */
    public int timer, elapsed;

    /**
     * Save identifier returned by getSaveId; -1 until assigned.
     */
    public byte id = -1;
    /**
     * prepared is false while createSpriteBlock is still running, and paint ignores the
     * shadow-image path until it is true. drawn and lastDrawnFrame record what has already been
     * drawn into that image.
     */
    public boolean prepared;
    public boolean drawn;
    private int lastDrawnFrame;
    public int shadowX;
    public int shadowY;
    private static final Vector2 tmpPoint = new Vector2();


    /**
     * Builds a plain coloured block. Setting timer to 3000 leaves the motionType 2 pulse idle
     * until onHit resets it, and baseWidth and baseHeight keep the unscaled size that the waypoint
     * scales multiply.
     */
    public static Block createBlock(byte shapeType, int x, int y, int w, int h, short hp, int rewardScore, byte sparkChance, byte movementType, Board world, int fillColor, int outlineColor, int[] waypoints, String deathEffect, String woundEffect) {
        Block block = new Block();
        block.init(shapeType, x, y, w, h, hp, rewardScore, sparkChance, movementType, world, true, deathEffect, woundEffect);
        block.fillColor = fillColor;
        block.outlineColor = outlineColor;
        block.motionType = movementType;
        block.waypoints = waypoints;
        block.baseWidth = w;
        block.baseHeight = h;
        block.timer = 3000;
        return block;
    }

    /**
     * Builds a rotating sprite block from its centre. The centre is turned into the top-left
     * corner init expects, for example centre 100 with width 40 gives 80.
     */
    public static Block createAnimatedBlock(byte shapeType, int centerX, int centerY, int w, int h, short hp, int rewardScore, byte sparkChance, byte movementType, Board world, String spritePath, short initialAngle, int spinAccel, byte angleMode, String deathEffect, String woundEffect) {
        Block block = new Block();
        block.actionMode = angleMode;
        block.spinAcceleration = spinAccel;
        int startX = centerX - (w >> 1);
        int startY = centerY - (h >> 1);
        block.init(shapeType, startX, startY, w, h, hp, rewardScore, sparkChance, movementType, world, false, deathEffect, woundEffect);
        // A failed lookup is reported with the resource name rather than surfacing later as a null
        // dereference in paint.
        block.animSprite = (RotatingSprite) ResourceManager.getInstance().getResource(spritePath, Board.resourcesPoolId);
        if (block.animSprite == null) {
            throw new RuntimeException("Block's texture sprite couldn't be loaded. Resource name: " + spritePath + ".");
        }
        block.center.setXY(centerX, centerY);
        block.angle = initialAngle << FixedPoint.SHIFT;
        block.lastAngle = initialAngle;
        block.initialAngle = initialAngle;
        // Circles have no polygon to rotate. Other shapes keep hitShape unrotated and rotate a
        // copy, so no rounding builds up from repeated rotation.
        if (block.shapeType != 1) {
            block.boundsShape = block.hitShape.copy();
            block.updateBounds((short) (block.angle >> FixedPoint.SHIFT));
        }
        return block;
    }

    /**
     * Builds a sprite-sheet block. A zero anchorOffset makes init attach cornerOffsets to a
     * rectangle; a nonzero one recentres the shape on the sprite frame and rotates its bounds by
     * that amount.
     */
    public static Block createSpriteBlock(byte shapeType, int x, int y, int w, int h, short hp, int rewardScore,
                                           byte sparkChance, byte movementType, Board world, String spritePath,
                                           String deathEffect, String woundEffect, short offsetX, byte actionMode, short anchorOffset) {
        Block block = new Block();
        block.prepared = false;
        block.init(shapeType, x, y, w, h, hp, rewardScore, sparkChance, movementType, world, anchorOffset == 0, deathEffect, woundEffect);
        block.currentFrame = 0;
        block.actionMode = actionMode;
        // "BLOCKER" sprites come from the common resource pool, and every other sprite comes from
        // the board's pool.
        if (spritePath.equals("BLOCKER")) {
            block.sprite = (SpriteSheet) ResourceManager.getInstance().getResource(spritePath, BreakQuestMIDlet.commonResourcesPoolId);
        } else {
            block.sprite = (SpriteSheet) ResourceManager.getInstance().getResource(spritePath, Board.resourcesPoolId);
        }
        if (block.sprite == null) {
            throw new RuntimeException("Block's texture sprite couldn't be loaded. Resource name: " + spritePath + ".");
        }
        if (anchorOffset != 0) {
            // Half the gap between the sprite frame and the block size in fixed point. The centre
            // and polygon are moved by it so they sit over the frame's middle.
            int widthDiff = (block.sprite.frameHeight << FixedPoint.SHIFT) - w >> 1;
            int heightDiff = (block.sprite.frameWidth << FixedPoint.SHIFT) - h >> 1;
            block.center.xCoord += widthDiff;
            block.center.yCoord += heightDiff;
            if (block.hitShape != null) {
                block.hitShape.translate(widthDiff, heightDiff);
                block.boundsShape = block.hitShape.copy();
                block.updateBounds(anchorOffset);
            }
        }
        // hp must be positive, because the frameScale division below divides by it.
        if (hp <= 0) {
            throw new RuntimeException("Health for texture block has to be non-negative.");
        }
        // This is -(frameCount / hp) in fixed point. onHit later computes frameCount + frameScale
        // * hitPoints, which is frameCount * (1 - hitPoints / maxHitPoints); with 4 frames and 8
        // hp, 6 hp left gives frame 1.
        block.frameScale = -((block.sprite.frameCount << FixedPoint.SHIFT) << FixedPoint.SHIFT) / (hp << FixedPoint.SHIFT);
        block.prepared = true;
        block.drawn = false;
        return block;
    }


    /**
     * Rotates hitShape about center into boundsShape. It does nothing for circles or for blocks
     * built without a bounds copy.
     */
    private void updateBounds(short rotation) {
        if (shapeType == 1 || boundsShape == null) return;
        FeelerSet.rotate(boundsShape, hitShape, center, rotation);
    }

    /**
     * Sets the whole-degree part of angle while keeping its fractional bits, so slow spins still
     * build up. The polygon is rotated only when the degree really changes.
     */
    private void setAngle(short deg) {
        if (deg != lastAngle) {
            updateBounds(deg);
            lastAngle = deg;
        }
        angle = (deg << FixedPoint.SHIFT) + (angle & ((1 << FixedPoint.SHIFT) - 1));
    }

    /**
     * Shared setup for all factories. The centre is the middle of the w by h box at (x, y),
     * maxHitPoints remembers hp for reset and the health display, and the last flag is passed
     * through to buildShape.
     */
    private void init(byte shapeType, int x, int y, int w, int h, short hp, int rewardScore, byte sparkChance, byte movementType, Board world, boolean trueShosF, String deathEffect, String woundEffect) {
        this.shapeType = shapeType;
        this.posX = x;
        this.posY = y;
        this.width = w;
        this.height = h;
        this.scaledWidth = w >> FixedPoint.SHIFT;
        this.scaledHeight = h >> FixedPoint.SHIFT;
        this.hitPoints = hp;
        this.reward = rewardScore;
        this.sparkChance = sparkChance;
        this.motionType = movementType;
        this.world = world;
        this.center.setXY(this.posX + (this.width >> 1), this.posY + (this.height >> 1));
        this.hitShape = buildShape(shapeType, x, y, w, h, trueShosF);
        this.maxHitPoints = hp;
        this.deathEffectName = deathEffect;
        this.removeEffectName = woundEffect;
    }

    // Interpolates between two scales and adds a decaying oscillation on top.
    private static int lerpScale(int start, int end, int t) {
        // Plain linear interpolation from start to end by t, where t runs from 0 to
        // FixedPoint.FIXED_1.
        int result = start + (((end - start) * t) >> FixedPoint.SHIFT);
        // The amplitude shrinks as t grows, because t sits in the denominator.
        int decay = (FixedPoint.FIXED_1 << FixedPoint.SHIFT) / (t + (FixedPoint.FIXED_1 << FixedPoint.SHIFT) / FixedPoint.DAMPING);
        int inner2 = decay * (2 << FixedPoint.SHIFT << FixedPoint.SHIFT) / FixedPoint.DAMPING >> FixedPoint.SHIFT;
        int inner3 = ((5 << FixedPoint.SHIFT) * FixedPoint.COS_SCALE >> FixedPoint.SHIFT) * t >> FixedPoint.SHIFT;
        int angle = FixedPoint.SIN_SCALE * inner3 >> FixedPoint.SHIFT;
        int wave = MathUtil.sin((angle >> FixedPoint.SHIFT) % 360);
        // Multiplies the interpolated scale by (1 + amplitude * wave), so the size swings around
        // the linear path with swings that fade as t rises.
        return ((result * ((inner2 * wave >> FixedPoint.SHIFT) + FixedPoint.FIXED_1)) >> FixedPoint.SHIFT);
    }

    /**
     * Advances the motion for this block's kind; each branch acts only on the motionType listed in
     * it.
     */
    public final void tick(int dt) {
        if (animSprite != null) {
            switch (motionType) {
                case 4: {
                    int delta = (spinSpeed * dt) >> FixedPoint.SHIFT;
                    angle += delta;
                    short degrees = (short) (angle >> FixedPoint.SHIFT);
                    // Wraps the degree into range, for example 370 becomes 10 and -30 becomes 330,
                    // before setAngle writes it back into angle.
                    while (degrees > 360) {
                        degrees -= 360;
                    }
                    while (degrees < 0) {
                        degrees += 360;
                    }
                    int snapped = degrees;
                    setAngle((short) snapped);
                    break;
                }
            }
        } else if (sprite == null) {
            switch (motionType) {
                case 2: {
                    // The pulse runs only while timer is below 3000. onHit restarts it from 0, and
                    // each frame adds the scaled dt.
                    if (timer < 3000) {
                        timer += ((dt * FixedPoint.TIME_SCALE) >> FixedPoint.SHIFT) >> FixedPoint.SHIFT;
                        // Adding half the previous growth puts posX and posY back at the unscaled
                        // origin, for example base width 20 drawn at 30 moves posX by +5.
                        // Subtracting the new half growth below then keeps the shape centred.
                        int widthDiff = width - baseWidth >> 1;
                        posX += widthDiff;
                        int heightDiff = height - baseHeight >> 1;
                        posY += heightDiff;
                        int scale = 3000;
                        scale <<= FixedPoint.SHIFT;
                        // Elapsed fraction of the 3000-unit pulse in fixed point, capped at
                        // FixedPoint.FIXED_1 so the scale stops at the next waypoint.
                        int elapsed = timer << FixedPoint.SHIFT << FixedPoint.SHIFT;
                        elapsed /= scale;
                        int progress = Math.min(elapsed, FixedPoint.FIXED_1);
                        int lerped = lerpScale(waypoints[frameIndex], waypoints[(frameIndex + 1) % waypoints.length], progress);
                        width = (baseWidth * lerped) >> FixedPoint.SHIFT;
                        height = (baseHeight * lerped) >> FixedPoint.SHIFT;
                        scaledWidth = width >> FixedPoint.SHIFT;
                        scaledHeight = height >> FixedPoint.SHIFT;
                        widthDiff = width - baseWidth >> 1;
                        posX -= widthDiff;
                        heightDiff = height - baseHeight >> 1;
                        posY -= heightDiff;
                        // Once the pulse completes, the next hit scales from the waypoint just
                        // reached.
                        if (progress == FixedPoint.FIXED_1) {
                            frameIndex = (byte) ((frameIndex + 1) % waypoints.length);
                        }
                    }
                    break;
                }
            }
        } else {
            switch (motionType) {
                case 3: {
                    // dt is converted to the same scaled time units as threshold, limit and
                    // delayTimer.
                    dt = ((dt * FixedPoint.TIME_SCALE) >> FixedPoint.SHIFT) >> FixedPoint.SHIFT;
                    // The countdown happens only once at start. After it, the block alternates
                    // between vulnerable for threshold units and invulnerable (hitPoints 32767,
                    // frame 1) for limit units, and savedHitPoints carries its real health across
                    // each invulnerable phase.
                    if (delayTimer > 0) {
                        delayTimer -= dt;
                        if (delayTimer <= 0) {
                            savedHitPoints = hitPoints;
                            hitPoints = 32767;
                            currentFrame = 1;
                            elapsed = 0;
                        }
                    } else {
                        elapsed += dt;
                        if (hitPoints == 32767) {
                            if (elapsed > limit) {
                                hitPoints = savedHitPoints;
                                currentFrame = 0;
                                elapsed = 0;
                            }
                        } else if (elapsed > threshold) {
                            savedHitPoints = hitPoints;
                            hitPoints = 32767;
                            currentFrame = 1;
                            elapsed = 0;
                        }
                    }
                    break;
                }
            }
        }
    }

    public final void paint(Graphics g) {
        // Blocks with no hit points left draw nothing at all.
        if (hitPoints <= 0) return;

        if (animSprite != null) {
            GameHelper.drawAnimatedSprite(g, animSprite, center.xCoord, center.yCoord, (short) (angle >> FixedPoint.SHIFT), currentFrame, true);
            return;
        }

        if (sprite == null) {
            int renderX;
            int renderY;
            // The playfield is drawn turned a quarter turn on a 240 by 320 screen, so world y
            // becomes screen x. Mirroring flips the other axis; these coordinates are used only by
            // the circle case.
            if (GameplayScreen2.mirrored) {
                renderX = (240 - (posY >> FixedPoint.SHIFT)) - scaledHeight;
                renderY = posX >> FixedPoint.SHIFT;
            } else {
                renderX = posY >> FixedPoint.SHIFT;
                renderY = (320 - (posX >> FixedPoint.SHIFT)) - scaledWidth;
            }
            // -65281 marks a color that is not drawn
            switch (shapeType) {
                case 0:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14: {
                    if (fillColor != -65281) {
                        g.setColor(fillColor);
                        GameHelper.fillPolygon(g, hitShape, GameplayScreen2.mirrored);
                    }
                    if (outlineColor != -65281) {
                        g.setColor(outlineColor);
                        GameHelper.outlinePolygon(g, hitShape, GameplayScreen2.mirrored);
                    }
                    break;
                }
                case 1: {
                    if (fillColor != -65281) {
                        g.setColor(fillColor);
                        // A circle is drawn with its width as the diameter on both axes.
                        g.fillArc(renderX, renderY, scaledWidth, scaledWidth, 0, 360);
                    }
                    if (outlineColor != -65281) {
                        g.setColor(outlineColor);
                        g.drawArc(renderX, renderY, scaledWidth, scaledWidth, 0, 360);
                    }
                    break;
                }
            }
        } else {
            // Sprites are drawn straight to the screen each frame, unless the compact layout is on
            // and the block is prepared and not frozen. In that case it is drawn once into
            // Board.shadowImage and redrawn only when its frame changes.
            if (!Board.compactLayout || !prepared || frozen) {
                GameHelper.drawSpriteAt(g, sprite, posX, posY, currentFrame);
            } else if (hitPoints > 0) {
                if (drawn && currentFrame == lastDrawnFrame) return;
                int offsetX = (posX);
                int offsetY = (posY);
                // Makes the position relative to the shadow image's origin at Board.minX,
                // Board.minY.
                offsetX -= Board.minX << 8;
                offsetY -= Board.minY << 8;
                GameHelper.drawSprite(Board.shadowImage.getGraphics(),
                        Board.shadowWidth, Board.shadowHeight, sprite, offsetX, offsetY, currentFrame);
                drawn = true;
                lastDrawnFrame = currentFrame;
            } else if (drawn) {
                world.paintRegion(posX >> FixedPoint.SHIFT, posY >> FixedPoint.SHIFT, sprite.frameWidth, sprite.frameHeight);
                drawn = false;
            }
        }
    }

    /**
     * Tests a ball against the circle or polygon and, on contact, applies the hit and scales the
     * ball's velocity by reward. It returns true on contact even when a link rule makes onHit
     * ignore the hit.
     */
    public final boolean collideWithActor(Ball ball) {
        boolean hit = false;
        switch (shapeType) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: {
                hit = GameHelper.collideWithPolygon(ball, hitShape);
                break;
            }
            case 1: {
                hit = GameHelper.collideWithCircle(ball, center, width >> 1);
                break;
            }
        }
        if (hit) {
            onHit(ball, null);
            ball.velocity.scale(reward);
        }
        return hit;
    }

    public final boolean collideWithProjectile(Bullet proj) {
        // Weapon types 17 and 18 without a target never touch blocks.
        if ((proj.weaponType == 17 || proj.weaponType == 18) && proj.target == null) {
            return false;
        }
        boolean hit = false;
        switch (shapeType) {
            case 1: {
                hit = MathUtil.distance(proj.position, center) <= (width >> 1);
                break;
            }
            default: {
                hit = FeelerSet.contains(proj.position, hitShape);
                break;
            }
        }
        // Weapon type 18 passes through an invulnerable block without damaging it. The
        // projectile's own onHit runs only if the block survives.
        if (hit && !(proj.weaponType == 18 && hitPoints == 32767)) {
            onHit(null, proj);
            if (hitPoints > 0) proj.onHit();
        }
        return hit;
    }

    /**
     * Applies one hit: damage comes from the projectile, or from the ball's speed for ball
     * contacts. A block at 32767 takes no damage but still counts the hit.
     */
    private void onHit(Ball ball, Bullet proj) {
        int dmg;
        // With period 3 and phases 0 and 2, a linked block that has counted 4 hits gives 4 % 3 =
        // 1, so this hit is dropped whole, with no damage, count or effects.
        if (linkedBlock != null && linkedBlock.hitCount % linkPeriod != linkPhaseA && linkedBlock.hitCount % linkPeriod != linkPhaseB) {
            return;
        }
        if (ball == null) {
            dmg = proj.damage;
        } else {
            dmg = ball.speed;
        }
        hitCount++;
        if (hitPoints != 32767) {
            hitPoints -= dmg;
        }
        if (hitPoints <= 0) {
            destroy();
        } else {
            int frameIdx;
            if (animSprite != null) {
                switch (motionType) {
                    case 4:
                        // Each hit on a spinning block adds spinAcceleration to its spin speed, so
                        // it turns faster.
                        spinSpeed += spinAcceleration;
                        break;
                }
                switch (actionMode) {
                    case 0:
                        break;
                    case 3:
                        currentFrame += 1;
                        break;
                    default:
                        throw new RuntimeException("Operation not implemented!");
                }
                if (currentFrame < 0) {
                    currentFrame = 0;
                } else if (currentFrame >= animSprite.frameCount) {
                    currentFrame = (byte) (animSprite.frameCount - 1);
                }
            } else if (sprite == null) {
                switch (motionType) {
                    case 2: {
                        switch (shapeType) {
                            case 1: {
                                // A plain circle with motionType 2 starts a new pulse only when
                                // the previous one has finished.
                                if (timer >= 3000) timer = 0;
                                break;
                            }
                            default:
                                throw new RuntimeException("Operation not implemented!");
                        }
                        break;
                    }
                    case 1: {
                        switch (shapeType) {
                            case 1: {
                                // motionType 1 jumps straight to the next waypoint scale, keeping
                                // the centre fixed in the same way as the pulse in tick.
                                int grew = 0;
                                int widthDiff = width - baseWidth >> 1;
                                posX += widthDiff;
                                int heightDiff = height - baseHeight >> 1;
                                posY += heightDiff;
                                frameIndex = (byte) ((frameIndex + 1) % waypoints.length);
                                int newWidth = (waypoints[frameIndex] * baseWidth) >> FixedPoint.SHIFT;
                                if (newWidth > width) {
                                    grew = 1;
                                }
                                width = newWidth;
                                height = (waypoints[frameIndex] * baseHeight) >> FixedPoint.SHIFT;
                                scaledWidth = width >> FixedPoint.SHIFT;
                                scaledHeight = height >> FixedPoint.SHIFT;
                                widthDiff = width - baseWidth >> 1;
                                posX -= widthDiff;
                                heightDiff = height - baseHeight >> 1;
                                posY -= heightDiff;
                                center.setXY(posX + (width >> 1), posY + (height >> 1));
                                // If the circle grew, the ball is moved out to its radius plus the
                                // new radius plus FixedPoint.FIXED_1, so it does not end up
                                // inside.
                                if (ball != null && grew != 0) {
                                    MathUtil.placeAtDistance(center, ball.position, ball.radius + (width >> 1) + FixedPoint.FIXED_1, FixedPoint.FIXED_ZERO);
                                }
                                break;
                            }
                            default:
                                throw new RuntimeException("Operation not implemented!");
                        }
                        break;
                    }
                }
            } else {
                switch (actionMode) {
                    case 0:
                        break;
                    case 1:
                        if (frameScale == 0) {
                            currentFrame = 0;
                        } else {
                            // Maps remaining health to a frame through frameScale. Full health
                            // gives frame 0, and the frame rises as health drops; the clamp below
                            // keeps it below frameCount.
                            frameIdx = (byte) ((sprite.frameCount << FixedPoint.SHIFT) + ((frameScale * (hitPoints << FixedPoint.SHIFT)) >> FixedPoint.SHIFT) >> FixedPoint.SHIFT);
                            currentFrame = (byte) frameIdx;
                        }
                        break;
                    case 2:
                        currentFrame = (byte) ((currentFrame + 1) % sprite.frameCount);
                        break;
                    case 3:
                        currentFrame += 1;
                        break;
                    default:
                        throw new RuntimeException("Operation not implemented!");
                }
                if (currentFrame < 0) {
                    currentFrame = 0;
                } else if (currentFrame >= sprite.frameCount) {
                    currentFrame = (byte) (sprite.frameCount - 1);
                }
            }
            // The wound effect is skipped while a toggling block is invulnerable.
            if ((linkedBlock == null || linkedBlock.hitCount % linkPeriod == linkPhaseA || linkedBlock.hitCount % linkPeriod == linkPhaseB) && !(motionType == 3 && hitPoints == 32767)) {
                world.addSprite(removeEffectName, center.xCoord, center.yCoord, false);
            }
        }
        // Rolls 0 to 99 against sparkChance, so a value of 25 gives roughly one bonus attempt in
        // four damaging hits.
        if (dmg > 0 && Math.abs(RandomUtil.random.nextInt()) % 100 < sparkChance) {
            world.trySpawnBonus(posX + (width >> 1), posY + (height >> 1));
        }
        if (group != null) {
            group.tick();
        }
        // Reports remaining health as a percentage clamped to 0..100, for example 3 of 4 hit
        // points gives 75. It runs after destroy as well, which shows 0, and is skipped while
        // invulnerable.
        if (hitPoints != 32767 && hitPoints >= 0) {
            byte volume = (byte) ((100 * hitPoints / maxHitPoints));
            if (volume < 0) {
                volume = 0;
            } else if (volume > 100) {
                volume = 100;
            }
            Board.showTargetHealth(volume);
        }
    }

    /**
     * Builds the hit polygon for a shape code in fixed-point units inside the w by h box at (x,
     * y). Right and bottom vertices are inset by FixedPoint.FIXED_1. Circles and unknown codes
     * return null.
     */
    private static FeelerSet buildShape(byte shapeType, int x, int y, int w, int h, boolean trueShosF) {
        tmpPoint.setXY(x + (w >> 1), y + (h >> 1));
        switch (shapeType) {
            case 0: {
                Vector2[] verts = new Vector2[4];
                verts[0] = new Vector2(x, y);
                verts[1] = new Vector2((x + w) - FixedPoint.FIXED_1, y);
                verts[2] = new Vector2((x + w) - FixedPoint.FIXED_1, (y + h) - FixedPoint.FIXED_1);
                verts[3] = new Vector2(x, (y + h) - FixedPoint.FIXED_1);
                if (trueShosF) {
                    return new FeelerSet(verts, cornerOffsets);
                }
                return new FeelerSet(verts);
            }
            case 1: {
                return null;
            }
            case 2: {
                Vector2[] verts = new Vector2[4];
                // Shape 2 uses the four edge midpoints, giving a rhombus.
                verts[0] = new Vector2(x + (w >> 1), y);
                verts[1] = new Vector2((x + w) - FixedPoint.FIXED_1, y + (h >> 1));
                verts[2] = new Vector2(x + (w >> 1), (y + h) - FixedPoint.FIXED_1);
                verts[3] = new Vector2(x, y + (h >> 1));
                return new FeelerSet(verts);
            }
            case 3: {
                // Shapes 3 to 10 are triangles: 3 to 6 point up, left, down and right, and 7 to 10
                // are right triangles filling the lower-left, lower-right, upper-right and
                // upper-left halves.
                Vector2[] verts = new Vector2[3];
                verts[0] = new Vector2(x + (w >> 1), y);
                verts[1] = new Vector2((x + w) - FixedPoint.FIXED_1, (y + h) - FixedPoint.FIXED_1);
                verts[2] = new Vector2(x, (y + h) - FixedPoint.FIXED_1);
                return new FeelerSet(verts);
            }
            case 4: {
                Vector2[] verts = new Vector2[3];
                verts[0] = new Vector2((x + w) - FixedPoint.FIXED_1, y);
                verts[1] = new Vector2((x + w) - FixedPoint.FIXED_1, (y + h) - FixedPoint.FIXED_1);
                verts[2] = new Vector2(x, y + (h >> 1));
                return new FeelerSet(verts);
            }
            case 5: {
                Vector2[] verts = new Vector2[3];
                verts[0] = new Vector2(x, y);
                verts[1] = new Vector2((x + w) - FixedPoint.FIXED_1, y);
                verts[2] = new Vector2(x + (w >> 1), (y + h) - FixedPoint.FIXED_1);
                return new FeelerSet(verts);
            }
            case 6: {
                Vector2[] verts = new Vector2[3];
                verts[0] = new Vector2(x, y);
                verts[1] = new Vector2((x + w) - FixedPoint.FIXED_1, y + (h >> 1));
                verts[2] = new Vector2(x, (y + h) - FixedPoint.FIXED_1);
                return new FeelerSet(verts);
            }
            case 7: {
                Vector2[] verts = new Vector2[3];
                verts[0] = new Vector2(x, y);
                verts[1] = new Vector2((x + w) - FixedPoint.FIXED_1, (y + h) - FixedPoint.FIXED_1);
                verts[2] = new Vector2(x, (y + h) - FixedPoint.FIXED_1);
                return new FeelerSet(verts);
            }
            case 8: {
                Vector2[] verts = new Vector2[3];
                verts[0] = new Vector2((x + w) - FixedPoint.FIXED_1, y);
                verts[1] = new Vector2((x + w) - FixedPoint.FIXED_1, (y + h) - FixedPoint.FIXED_1);
                verts[2] = new Vector2(x, (y + h) - FixedPoint.FIXED_1);
                return new FeelerSet(verts);
            }
            case 9: {
                Vector2[] verts = new Vector2[3];
                verts[0] = new Vector2(x, y);
                verts[1] = new Vector2((x + w) - FixedPoint.FIXED_1, y);
                verts[2] = new Vector2((x + w) - FixedPoint.FIXED_1, (y + h) - FixedPoint.FIXED_1);
                return new FeelerSet(verts);
            }
            case 10: {
                Vector2[] verts = new Vector2[3];
                verts[0] = new Vector2(x, y);
                verts[1] = new Vector2((x + w) - FixedPoint.FIXED_1, y);
                verts[2] = new Vector2(x, (y + h) - FixedPoint.FIXED_1);
                return new FeelerSet(verts);
            }
            case 11: {
                return buildDiamondShape(x, y, w, h);
            }
            case 12: {
                Vector2[] verts = new Vector2[5];
                // stepY and stepX are a third of the height and width, for example h = 30 gives
                // 10; shapes 12 to 14 are pentagons placed on that grid.
                int stepY = (h << FixedPoint.SHIFT) / (3 << FixedPoint.SHIFT);
                int stepX = (w << FixedPoint.SHIFT) / (3 << FixedPoint.SHIFT);
                verts[0] = new Vector2(x, y + stepY);
                verts[1] = new Vector2(x + stepX, y);
                verts[2] = new Vector2((x + w) - FixedPoint.FIXED_1, y + stepY);
                verts[3] = new Vector2((x + w) - FixedPoint.FIXED_1, y + (stepY << 1));
                verts[4] = new Vector2(x + stepX, (y + h) - FixedPoint.FIXED_1);
                return new FeelerSet(verts);
            }
            case 13: {
                Vector2[] verts = new Vector2[5];
                int stepY = (h << FixedPoint.SHIFT) / (3 << FixedPoint.SHIFT);
                int stepX = (w << FixedPoint.SHIFT) / (3 << FixedPoint.SHIFT);
                verts[0] = new Vector2(x + stepX, y);
                verts[1] = new Vector2(x + (stepX << 1), y);
                verts[2] = new Vector2((x + w) - FixedPoint.FIXED_1, y + (stepY << 1));
                verts[3] = new Vector2(x + (w >> 1), (y + h) - FixedPoint.FIXED_1);
                verts[4] = new Vector2(x, y + (stepY << 1));
                return new FeelerSet(verts);
            }
            case 14: {
                Vector2[] verts = new Vector2[5];
                int stepY = (h << FixedPoint.SHIFT) / (3 << FixedPoint.SHIFT);
                int stepX = (w << FixedPoint.SHIFT) / (3 << FixedPoint.SHIFT);
                verts[0] = new Vector2(x + (stepX << 1), y);
                verts[1] = new Vector2((x + w) - FixedPoint.FIXED_1, y + (h >> 1));
                verts[2] = new Vector2(x + (stepX << 1), (y + h) - FixedPoint.FIXED_1);
                verts[3] = new Vector2(x, y + (stepY << 1));
                verts[4] = new Vector2(x, y + stepY);
                return new FeelerSet(verts);
            }
        }
        return null;
    }

    /**
     * Shape 11: a five-sided outline with its apex at the top middle, its sides at one third of
     * the height and its base between one and two thirds of the width.
     */
    private static FeelerSet buildDiamondShape(int x, int y, int w, int h) {
        Vector2[] verts = new Vector2[5];
        int stepY = (h << FixedPoint.SHIFT) / (3 << FixedPoint.SHIFT);
        int stepX = (w << FixedPoint.SHIFT) / (3 << FixedPoint.SHIFT);
        verts[0] = new Vector2(x + (w >> 1), y);
        verts[1] = new Vector2((x + w) - FixedPoint.FIXED_1, y + stepY);
        verts[2] = new Vector2(x + (stepX << 1), (y + h) - FixedPoint.FIXED_1);
        verts[3] = new Vector2(x + stepX, (y + h) - FixedPoint.FIXED_1);
        verts[4] = new Vector2(x, y + stepY);
        return new FeelerSet(verts);
    }

    /**
     * Ends the block: the score gains maxHitPoints unless the block is invulnerable-type or
     * frozen, and the board removes it only if it is registered.
     */
    public final void destroy() {
        hitPoints = 0;
        if (maxHitPoints != 32767 && !frozen) {
            GameplayScreen2.addScore(maxHitPoints);
        }
        if (registered) {
            world.queueBlockRemoval(this);
        }

        // Repaints the board under a sprite that was drawn into the shadow image, so it does not
        // linger after removal.
        if (prepared && drawn) {
            world.paintRegion(
                    (posX >> FixedPoint.SHIFT) - Board.minX,
                    (posY >> FixedPoint.SHIFT) - Board.minY,
                    sprite.frameHeight, sprite.frameWidth);
            drawn = false;
        }
        world.addSprite(deathEffectName, center.xCoord, center.yCoord, false);
    }

    /**
     * Restores the state a factory left, so the block can be reused. Plain blocks go back to an
     * idle pulse at 3000 and sprite blocks go back to timer 0.
     */
    public final void reset() {
        hitPoints = maxHitPoints;
        hitCount = 0;
        frameIndex = 0;
        currentFrame = 0;
        elapsed = 0;
        if (animSprite != null) {
            angle = initialAngle << FixedPoint.SHIFT;
            lastAngle = initialAngle;
            spinSpeed = FixedPoint.FIXED_ZERO;
            updateBounds(initialAngle);
        } else if (sprite == null) {
            timer = 3000;
        } else {
            timer = 0;
        }
    }

    /**
     * Ties this block's hits to other's hit count, as checked at the start of onHit. period must
     * be nonzero, because onHit takes the count modulo it.
     */
    public final void linkTo(Block other, byte period, byte phaseA, byte phaseB) {
        linkedBlock = other;
        linkPeriod = period;
        linkPhaseA = phaseA;
        linkPhaseB = phaseB;
    }

    /**
     * Asks the board whether a ball touches this block: a circle is tested by centre and radius,
     * and any other shape by its polygon.
     */
    public final boolean isInsideWorld() {
        switch (shapeType) {
            case 1: {
                int halfW = width >> 1;
                // The circle's centre uses half the width on both axes, as everywhere circles are
                // handled here.
                scratchPoint.setXY(posX + halfW, posY + halfW);
                return world.isBallNear(scratchPoint, halfW);
            }
            default:
                return world.overlapsBall(hitShape);
        }
    }

    /**
     * Writes the changing state in a fixed order, which readState must match field for field.
     * Geometry and configuration come from the level, not from here.
     */
    public final void writeState(DataOutputStream out) throws IOException {
        out.writeBoolean(frozen);
        out.writeBoolean(registered);
        out.writeShort(hitPoints);
        out.writeShort(savedHitPoints);
        out.writeByte(frameIndex);
        out.writeByte(currentFrame);
        out.writeShort(hitCount);
        out.writeInt(timer);
        out.writeInt(elapsed);
        out.writeInt(angle);
        out.writeInt(spinSpeed);
        out.writeShort(lastAngle);
        out.writeShort(delayTimer);
    }

    public final void readState(DataInputStream in) throws IOException {
        frozen = in.readBoolean();
        registered = in.readBoolean();
        hitPoints = in.readShort();
        savedHitPoints = in.readShort();
        frameIndex = in.readByte();
        currentFrame = in.readByte();
        hitCount = in.readShort();
        timer = in.readInt();
        elapsed = in.readInt();
        angle = in.readInt();
        spinSpeed = in.readInt();
        lastAngle = in.readShort();
        delayTimer = in.readShort();
        // boundsShape is not saved, so an animated block rotates it again from the restored angle.
        if (animSprite != null) {
            updateBounds((short) (angle >> FixedPoint.SHIFT));
        }
    }

    public final byte getSaveId() {
        return id;
    }
}
