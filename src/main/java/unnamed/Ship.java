/*
 * Models the player's ship on a board drawn with its axes swapped: board x runs along the screen's
 * vertical and board y along its horizontal, and GameplayScreen2.mirrored picks the flipped
 * layout. A curved bumper has its chord width and offset from [tier][bumperHeight] tables and a
 * sag height from curvatureIndex. Together these give a circle whose center (hitPoint) and radius
 * drive both ball collision and the aim trail, while an eight-point feeler polygon covers the
 * body. tick moves and clamps the ship, then updateGeometry turns board coordinates into the
 * screen positions paint uses. Weapon state codes decide whether a touching ball is hooked or
 * shot, and writeState/readState keep one fixed field order.
 */
package unnamed;

import app.BreakQuestMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import static unnamed.FixedPoint.*;

/**
 * =========================================================
 * Represents an Aiming Ship (:
 * =========================================================
 */
public final class Ship extends MovingBody implements Ticker, Drawable, Streamable {

    public int arcWidth;
    public boolean flat;
    public boolean locked;
    public int launchHeight;

    /**
     * Speed row indexed by engineLevel 0..2. It is static and read by aimLeft and aimRight, so it
     * must be assigned before either runs; getSpeedTable returns a suitable row.
     */
    public static int[] speedTable;

    public static final int BODY_SIZE;

    private static final int FEELER_LENGTH;

    /**
     * Bumper chord widths and offsets in fixed point, indexed [tier][bumperHeight], both 0..2.
     */
    private static final int[][] ARC_WIDTHS;
    private static final int[][] ARC_OFFSETS;

    /**
     * Sag heights of the bumper arc in whole pixels, indexed by curvatureIndex 0..5.
     */
    private static final int[] CURVATURE_HEIGHTS;
    /**
     * Pixel offsets for placing the feeler sprites, indexed [tier][bumperHeight].
     */
    private static final int[][] ANGLE_TABLE;
    private static final int[][] ANGLE_OFFSETS;

    /**
     * Half-angles in degrees for drawArc, indexed [tier][bumperHeight][curvatureIndex]; the array
     * is static but every constructor refills it through buildTrajectory.
     */
    private static final int[][][] TRAJECTORY;

    /**
     * Per-difficulty speeds in fixed point: 768 is 3.0 px and 1920 is 7.5 px.
     */
    private static final int[][] SPEED_TABLES;

    private byte spriteIndex;
    private int color;

    private byte bumperHeight;
    public byte tier;
    private byte curvatureIndex;

    /**
     * Screen x and top y of the straight bumper line, also the base for the arc's bounding box.
     */
    private int lineX;
    private int lineY;

    public int arcRadius;

    public Vector2 hitPoint;

    public AimTrail aimTrail;

    private byte engineLevel;

    public int curvatureHeight;

    private int moveStep;

    private SpriteSheet feelerSprite;
    private SpriteSheet shipSprite;

    private int homeY;
    /**
     * Holds the board x captured when dragging starts, not a y value; tick shakes x around it.
     */
    private int dragStartY;
    private boolean dragging;
    private boolean autoMove;
    private int moveTimer;
    private boolean flipped;

    /**
     * Weapon state code: -1 is none, and 36 is the hooking state that isHeld reports.
     */
    private byte pendingState;
    public boolean bumperOn;
    public Ball target;
    public Ball pendingTarget;
    public final Weapon grab;
    private FeelerSet feelers;
    private int cooldown;

    /**
     * Passed as the mask argument to the feeler polygon test: 1 while curved, 0 while flat.
     */
    private int restTicks;

    private int screenRow;
    private int screenCol;
    private int shipFrame;
    private int feelerFrame;
    private int feelerState;
    private int feelerX;
    private int feelerY1;
    private int feelerY2;
    private int diameter;
    private int drawX;
    private int drawY;
    private int arcStart;
    private int arcSweep;

    private Board playfield;

    static {
        BODY_SIZE = 13 << FIXED_SHIFT;
        FEELER_LENGTH = 2 << FIXED_SHIFT;
        ARC_WIDTHS = new int[][]{
                {parseFixed("49.6"), parseFixed("43.16"), parseFixed("39.44")},
                {parseFixed("55.76"), parseFixed("50.32"), parseFixed("45.88")},
                {parseFixed("62.92"), parseFixed("52.76"), parseFixed("51.32")}};
        ARC_OFFSETS = new int[][]{
                {parseFixed("23.48"), parseFixed("26.92"), parseFixed("30.28")},
                {parseFixed("23.48"), parseFixed("27.64"), parseFixed("31.36")},
                {parseFixed("23.48"), parseFixed("30"), parseFixed("33.08")}};
        CURVATURE_HEIGHTS = new int[]{8, 11, 14, 16, 19, 22};
        ANGLE_TABLE = new int[][]{
                {-9, -6, -8},
                {-9, -8, -9},
                {-9, -9, -11}
        };
        ANGLE_OFFSETS = new int[][]{
                {7, 7, 7},
                {4, 4, 4},
                {1, 2, 2}
        };
        // The second dimension uses ARC_WIDTHS.length because each bumper-height row also has
        // three entries.
        TRAJECTORY = new int[ARC_WIDTHS.length][ARC_WIDTHS.length][CURVATURE_HEIGHTS.length];
        SPEED_TABLES = new int[][]{
                {768, 1280, 1920},
                {896, 1536, 2048},
                {1152, 1664, 2176}
        };
    }

    public Ship(int ox, int oy, byte index, int color, Board pf) {
        super(ox + HALF, oy, 18 << FIXED_SHIFT, FEELER_LENGTH);
        
        aimTrail = new AimTrail(ox, oy, FIXED_1);
        hitPoint = new Vector2();
        flat = false;
        locked = false;
        spriteIndex = 0;
        bumperHeight = 0;
        tier = 1;
        curvatureIndex = 2;
        engineLevel = 1;

        moveStep = 4 << FIXED_SHIFT;
        pendingState = -1;
        autoMove = false;
        dragging = false;
        bumperOn = true;
        flipped = false;
        target = null;
        pendingTarget = null;
        cooldown = 0;
        restTicks = 1;

        this.spriteIndex = index;
        this.color = color;
        playfield = pf;

        grab = new Weapon(playfield);
        super.active = false;
        // homeY is the resting board y that tick, setAutoMove and setDragging return the ship to.
        homeY = position.yCoord;

        // arcWidth must be set before buildTrajectory, which computes arcRadius from it.
        curvatureHeight = CURVATURE_HEIGHTS[curvatureIndex] << FIXED_SHIFT;
        arcWidth = ARC_WIDTHS[tier][bumperHeight];
        launchHeight = ARC_OFFSETS[tier][0] + curvatureHeight;

        shipSprite = (SpriteSheet) ResourceManager.getInstance().getResource(
                "SHIPS", BreakQuestMIDlet.commonResourcesPoolId);
        feelerSprite = (SpriteSheet) ResourceManager.getInstance().getResource(
                "FEELERS", BreakQuestMIDlet.commonResourcesPoolId);

        // Both sprite sheets must load, or construction throws.
        if (shipSprite != null && feelerSprite != null) {
            buildTrajectory();

            // Feeler polygon: points 0 and 1 are the chord ends, 2 and 7 sit 3 px below them, and
            // 3 to 6 trace the body. updateFeelers repeats this layout and must stay in step with
            // it.
            Vector2 fp[] = new Vector2[8];

            // updateGeometry recomputes lineX and lineY on every tick.
            if (GameplayScreen2.mirrored) {
                lineX = 240 - ((position.yCoord + BODY_SIZE - ARC_OFFSETS[tier][bumperHeight]) >> FIXED_SHIFT);
                lineY = 1 + ((position.xCoord - (ARC_WIDTHS[tier][bumperHeight] >> 1)) >> FIXED_SHIFT);
            } else {
                lineX = -1 + ((position.yCoord + BODY_SIZE - ARC_OFFSETS[tier][bumperHeight]) >> FIXED_SHIFT);
                lineY = 321 - ((position.xCoord + (ARC_WIDTHS[tier][bumperHeight] >> 1)) >> FIXED_SHIFT);
            }

            fp[0] = new Vector2(position.xCoord - (ARC_WIDTHS[tier][bumperHeight] >> 1),
                    position.yCoord + BODY_SIZE - ARC_OFFSETS[tier][bumperHeight]);
            fp[1] = new Vector2(fp[0].xCoord + ARC_WIDTHS[tier][bumperHeight],
                    fp[0].yCoord);
            fp[2] = new Vector2(fp[1].xCoord, fp[1].yCoord + 3 * FIXED_1);
            fp[3] = new Vector2(position.xCoord + BODY_SIZE - FIXED_1,
                    position.yCoord - BODY_SIZE + 5 * FIXED_1);
            fp[4] = new Vector2(fp[3].xCoord - FIXED_2,
                    position.yCoord + BODY_SIZE + 4 * FIXED_1);
            fp[5] = new Vector2(position.xCoord - BODY_SIZE + 3 * FIXED_1,
                    fp[4].yCoord);
            fp[6] = new Vector2(fp[5].xCoord - FIXED_1, fp[3].yCoord);
            fp[7] = new Vector2(fp[0].xCoord, fp[2].yCoord);

            feelers = new FeelerSet(fp);
        } else {
            throw new RuntimeException("Couldn't load ship's sprites.");
        }
    }

    /**
     * Moves the existing polygon points for the current position, tier and bumperHeight without
     * making a new set; recalcBumper follows it with rebuild, relax and sync.
     */
    private void updateFeelers() {
        feelers.points[0].setXY(
                position.xCoord - (ARC_WIDTHS[tier][bumperHeight] >> 1),
                position.yCoord + BODY_SIZE - ARC_OFFSETS[tier][bumperHeight]);
        feelers.points[1].setXY(
                feelers.points[0].xCoord + ARC_WIDTHS[tier][bumperHeight],
                feelers.points[0].yCoord);
        feelers.points[2].setXY(
                feelers.points[1].xCoord,
                feelers.points[1].yCoord + 3 * FIXED_1);
        feelers.points[3].setXY(
                position.xCoord + BODY_SIZE - FIXED_1,
                position.yCoord - BODY_SIZE + 5 * FIXED_1);
        feelers.points[4].setXY(
                feelers.points[3].xCoord - FIXED_2,
                position.yCoord + BODY_SIZE + 4 * FIXED_1);
        feelers.points[5].setXY(
                position.xCoord - BODY_SIZE + 3 * FIXED_1,
                feelers.points[4].yCoord);
        feelers.points[6].setXY(
                feelers.points[5].xCoord - FIXED_1,
                feelers.points[3].yCoord);
        feelers.points[7].setXY(
                feelers.points[0].xCoord,
                feelers.points[2].yCoord);
    }

    public final void tick(int elapsed) {
        if (dragging) {
            // Shakes x around dragStartY and y around homeY by a random -3 to +1 whole pixels each
            // tick.
            position.xCoord = dragStartY + ((Math.abs(RandomUtil.random.nextInt()) % 5 - 3) << FIXED_SHIFT);
            position.yCoord = homeY + ((Math.abs(RandomUtil.random.nextInt()) % 5 - 3) << FIXED_SHIFT);
        } else if (autoMove) {
            // (elapsed·256000)>>16 converts elapsed into timer units, so an elapsed of 256 removes
            // 1000. An elapsed above 8388 overflows the int product.
            moveTimer -= (elapsed * FIXED_1000) >> FIXED_SHIFT >> FIXED_SHIFT;

            if (moveTimer <= FIXED_ZERO) {
                // Each expiry flips the steering direction that aimLeft and aimRight use; flipped
                // spells last 125..374 and normal ones 250..749.
                flipped = !flipped;
                if (flipped) {
                    moveTimer = 125 + Math.abs(RandomUtil.random.nextInt()) % 250;
                } else {
                    moveTimer = 250 + Math.abs(RandomUtil.random.nextInt()) % 500;
                }
            }

            // Keeps the vertical drift within homeY ±3 px by reversing y velocity at each limit.
            if (position.yCoord > homeY + 3 * FIXED_1) {
                super.velocity.yCoord = -FIXED_1;
            } else if (position.yCoord < homeY - 3 * FIXED_1) {
                super.velocity.yCoord = FIXED_1;
            }
        } else {
            super.velocity.yCoord = FIXED_ZERO;
            position.yCoord = homeY;
        }

        super.tick(elapsed);

        // Keeps the bumper span inside Board.originX..Board.screenHeight along board x and stops
        // motion with a forced setLocked.
        int difference = arcWidth >> 1;
        if (position.xCoord - difference <= Board.originX) {
            position.xCoord = Board.originX + difference + FIXED_2;
            setLocked(true);
        } else if (position.xCoord + difference >= Board.screenHeight) {
            position.xCoord = Board.screenHeight - difference - FIXED_1;
            setLocked(true);
        }

        // Snaps x to the center of its pixel: 12345 becomes (48<<8)+128 = 12416.
        position.xCoord = ((position.xCoord >> FIXED_SHIFT) << FIXED_SHIFT) + HALF;

        updateGeometry();

        // cooldown, set to 256 by releaseTarget, blocks fire until elapsed time has used it up.
        if (cooldown > 0) {
            cooldown -= elapsed;
        }
    }

    /**
     * Derives every screen value paint needs, plus hitPoint, which is the bumper circle's center
     * turned back into board fixed coordinates from the arc's bounding box. It must run after any
     * change of position or shape and before painting.
     */
    public final void updateGeometry() {
        if (GameplayScreen2.mirrored) {
            screenRow = 239 - ((position.yCoord + BODY_SIZE) >> FIXED_SHIFT);
            screenCol = ((position.xCoord - BODY_SIZE) >> FIXED_SHIFT) - 1;
            feelerY1 = screenCol - 22 + ANGLE_OFFSETS[tier][bumperHeight];
            feelerY2 = screenCol + 27 - ANGLE_OFFSETS[tier][bumperHeight];
            feelerX = screenRow + 27 - ANGLE_TABLE[tier][bumperHeight] - 19;
            lineX = 239 - ((position.yCoord + BODY_SIZE - ARC_OFFSETS[tier][bumperHeight]) >> FIXED_SHIFT);
            lineY = ((position.xCoord - (ARC_WIDTHS[tier][bumperHeight] >> 1)) >> FIXED_SHIFT) - 1;
            diameter = arcRadius << 1;
            // In this layout the box lies on the other side of the chord, and the arc starts at T
            // and sweeps -2T.
            drawX = lineX + CURVATURE_HEIGHTS[curvatureIndex] - diameter;
            drawY = lineY + (ARC_WIDTHS[tier][bumperHeight] >> (FIXED_SHIFT + 1)) - arcRadius + 1;
            hitPoint.setXY(((drawY + (diameter >> 1)) << FIXED_SHIFT),
                    ((240 - drawX - (diameter >> 1)) << FIXED_SHIFT));
            aimTrail.head.set(hitPoint);
            arcStart = TRAJECTORY[tier][bumperHeight][curvatureIndex];
            arcSweep = -TRAJECTORY[tier][bumperHeight][curvatureIndex] << 1;
            shipFrame = 3;
            feelerFrame = 3;
            feelerState = 2;
        } else {
            screenRow = ((position.yCoord - BODY_SIZE) >> FIXED_SHIFT);
            screenCol = 320 - ((position.xCoord + BODY_SIZE) >> FIXED_SHIFT);
            feelerX = screenRow + ANGLE_TABLE[tier][bumperHeight] - 3;
            feelerY1 = screenCol + 27 - ANGLE_OFFSETS[tier][bumperHeight];
            feelerY2 = screenCol - 22 + ANGLE_OFFSETS[tier][bumperHeight];
            lineX = ((position.yCoord + BODY_SIZE - ARC_OFFSETS[tier][bumperHeight]) >> FIXED_SHIFT) - 1;
            lineY = 321 - ((position.xCoord + (ARC_WIDTHS[tier][bumperHeight] >> 1)) >> FIXED_SHIFT);
            diameter = arcRadius << 1;
            // The arc's box starts curvature-height pixels past the chord line and is centered on
            // the chord's midpoint along screen y.
            drawX = lineX - CURVATURE_HEIGHTS[curvatureIndex];
            drawY = lineY + (ARC_WIDTHS[tier][bumperHeight] >> (FIXED_SHIFT + 1)) - arcRadius;
            hitPoint.setXY(((320 - drawY - (diameter >> 1)) << FIXED_SHIFT),
                    ((drawX + (diameter >> 1)) << FIXED_SHIFT));
            aimTrail.head.set(hitPoint);
            // drawArc takes degrees: the arc starts at 180 - T and sweeps 2T, where T is the
            // half-angle from TRAJECTORY.
            arcStart = 180 - TRAJECTORY[tier][bumperHeight][curvatureIndex];
            arcSweep = TRAJECTORY[tier][bumperHeight][curvatureIndex] << 1;
            shipFrame = 0;
            feelerFrame = 0;
            feelerState = 1;
        }
        updateFeelers();
    }

    public final void paint(Graphics g) {
        if (bumperOn) {
            if (!flat) {
                g.setColor(color);
                g.drawArc(drawX, drawY, diameter, diameter, arcStart, arcSweep);
            } else if (bumperHeight > 0) {
                g.setColor(color);
                g.drawLine(lineX, lineY, lineX, lineY + (arcWidth >> FIXED_SHIFT) - 1);
            }
            
            // The feeler frame follows bumperHeight; the last argument comes from the layout
            // updateGeometry picked.
            feelerSprite.drawFrameTransformed(g, feelerX, feelerY1, bumperHeight, feelerFrame);
            feelerSprite.drawFrameTransformed(g, feelerX, feelerY2, bumperHeight, feelerState);
        }

        shipSprite.drawFrameTransformed(g, screenRow, screenCol, spriteIndex, shipFrame);
    }

    /**
     * Sets the engine speed and a 4 px acceleration toward negative x. A flipped auto-move
     * reverses both, and auto-move with no vertical drift starts a random ±1 px drift.
     */
    public final void aimLeft() {
        super.velocity.xCoord = -speedTable[engineLevel];
        acceleration.xCoord = -moveStep;
        if (flipped) {
            super.velocity.xCoord = -super.velocity.xCoord;
            acceleration.xCoord = -acceleration.xCoord;
        }
        if (autoMove && super.velocity.yCoord == 0) {
            super.velocity.yCoord = Math.abs(RandomUtil.random.nextInt()) % 2 == 0 ? FIXED_1 : -FIXED_1;
        }
    }

    /**
     * Same as aimLeft with the signs swapped.
     */
    public final void aimRight() {
        super.velocity.xCoord = speedTable[engineLevel];
        acceleration.xCoord = moveStep;
        if (flipped) {
            super.velocity.xCoord = -super.velocity.xCoord;
            acceleration.xCoord = -acceleration.xCoord;
        }
        if (autoMove && super.velocity.yCoord == 0) {
            super.velocity.yCoord = Math.abs(RandomUtil.random.nextInt()) % 2 == 0 ? FIXED_1 : -FIXED_1;
        }
    }

    /**
     * Zeroes velocity and acceleration when forced or when locked is false. It never changes
     * locked itself, so halt always stops the ship and stopMoving stops only an unlocked one.
     */
    private void setLocked(boolean force) {
        if (force || !locked) {
            super.velocity.setXY(FIXED_ZERO, FIXED_ZERO);
            acceleration.setXY(FIXED_ZERO, FIXED_ZERO);
        }
    }

    public final void halt() {
        setLocked(true);
    }

    public final void stopMoving() {
        setLocked(false);
    }

    public final void raiseBumper() {
        // bumperHeight ranges 0..2 as a row index into the arc tables.
        if (bumperHeight < 2) {
            bumperHeight += 1;
            recalcBumper();
        }
    }

    public final void lowerBumper() {
        // A flat bumper keeps at least height 1, since paint draws no flat line at height 0.
        if ((!flat && bumperHeight > 0) || (flat && bumperHeight > 1)) {
            bumperHeight -= 1;
            recalcBumper();
        }
    }

    public final void increaseCurvature() {
        // Bending a flat bumper starts again at the lowest curvature index.
        if (flat) {
            curvatureIndex = 0;
            setFlat(false);
        } else {
            if (curvatureIndex < CURVATURE_HEIGHTS.length - 1) {
                curvatureIndex += 1;
            }
        }
        recalcCurvature();
    }

    public final void decreaseCurvature() {
        // Stops at index 0 and never makes the bumper flat.
        if (!flat && curvatureIndex > 0) {
            curvatureIndex -= 1;
            recalcCurvature();
        }
    }

    public final void expandBumper() {
        // tier ranges 0..2 and selects the width and offset rows.
        if (tier < 2) {
            ++tier;
            recalcBumper();
        }
    }

    public final void shrinkBumper() {
        if (tier > 0) {
            --tier;
            recalcBumper();
        }
    }

    public final void setMaxCurvature() {
        curvatureIndex = (byte) (CURVATURE_HEIGHTS.length - 1);
        recalcCurvature();
        setFlat(false);
    }

    public final void setMinCurvature() {
        curvatureIndex = 0;
        recalcCurvature();
        setFlat(false);
    }

    /**
     * Uses the current curvatureHeight, so a caller that changes curvature also runs
     * recalcCurvature. The radius is that of the circle through a chord of width w with sag h,
     * (4h² + w²)/(8h) in whole pixels; with h 14 and w 55 that is 3809/112 = 34.
     */
    private void recalcBumper() {
        arcWidth = ARC_WIDTHS[tier][bumperHeight];
        launchHeight = ARC_OFFSETS[tier][bumperHeight] + curvatureHeight;
        arcRadius = ((4 * CURVATURE_HEIGHTS[curvatureIndex] * CURVATURE_HEIGHTS[curvatureIndex])
                + (arcWidth >> FIXED_SHIFT) * (arcWidth >> FIXED_SHIFT))
                / (8 * CURVATURE_HEIGHTS[curvatureIndex]);
        aimTrail.radius = arcRadius;
        // Feeler points move first, so FeelerSet's rebuild, relax and sync, in that order, work on
        // the new outline.
        updateFeelers();
        feelers.rebuild();
        feelers.relax();
        feelers.sync();
    }

    /**
     * Leaves the feeler polygon alone, since its points depend only on position, tier and
     * bumperHeight.
     */
    private void recalcCurvature() {
        curvatureHeight = CURVATURE_HEIGHTS[curvatureIndex] << FIXED_SHIFT;
        launchHeight = ARC_OFFSETS[tier][bumperHeight] + curvatureHeight;
        // radius of the circle whose arc spans the ship's width at the current height
        arcRadius = ((4 * CURVATURE_HEIGHTS[curvatureIndex] * CURVATURE_HEIGHTS[curvatureIndex])
                + (ARC_WIDTHS[tier][bumperHeight] >> FIXED_SHIFT) * (ARC_WIDTHS[tier][bumperHeight] >> FIXED_SHIFT))
                / (8 * CURVATURE_HEIGHTS[curvatureIndex]);
        aimTrail.radius = arcRadius;
    }

    /**
     * engineLevel indexes speedTable: 0 slow, 1 normal, 2 fast.
     */
    public final void setEngineNormal() {
        engineLevel = 1;
    }

    public final void setEngineFast() {
        engineLevel = 2;
    }

    public final void setEngineSlow() {
        engineLevel = 0;
    }

    public final void jitterPosition() {
        // Moves the ship a random 70 to (half span - 1) px, negated when x is past half the span.
        // Half the span must exceed 70 px, since at 70 the remainder by zero throws
        // ArithmeticException.
        int difference = ((70 + Math.abs(RandomUtil.random.nextInt())
                % ((((Board.screenHeight - Board.originX) >> 1) >> FIXED_SHIFT) - 70)) << FIXED_SHIFT);
        if (position.xCoord >= (Board.screenHeight - Board.originX) >> 1) {
            difference = -difference;
        }
        position.xCoord += difference;
    }

    public final void collideWith(Ball ball) {
        // A ball already on a hook is left to its hook.
        if (ball.hook != null) {
            return;
        }

        boolean collide = false;

        int difference = arcWidth >> 1;

        // First test: the ball overlaps the bumper's x span, and its bottom edge plus 1 px reaches
        // the top of the launch zone, launchHeight above the body's bottom.
        if (ball.position.xCoord - ball.radius <= position.xCoord + difference
                && ball.position.xCoord + ball.radius >= position.xCoord - difference) {

            if (ball.position.yCoord + ball.radius + FIXED_1 >= position.yCoord + BODY_SIZE - launchHeight) {
                // The arc is tested only while the ball is still on the near side of the chord
                // line.
                if (bumperOn && !flat && ball.position.yCoord <= position.yCoord + BODY_SIZE - ARC_OFFSETS[tier][bumperHeight]) {
                    collide = GameHelper.collideWithCircle(ball, hitPoint, arcRadius << FIXED_SHIFT);
                }

                // A hit in state 36 with no target hooks the ball; in states 17 or 18, grab shoots
                // a ball that is neither landed nor in play.
                if (collide && !ball.inPlay && pendingState == 36
                        && target == null) {
                    ball.attachToHook(this);
                } else if (collide && !ball.landed && !ball.inPlay && (pendingState == 17 || pendingState == 18)) {
                    grab.shoot(playfield, this, ball);
                } else if (!collide) {
                    if (bumperOn) {
                        // When the arc misses, the feeler polygon is tried, with restTicks as the
                        // mask.
                        collide = GameHelper.collideWithPolygonMasked(ball, feelers, restTicks);

                        if (collide && !ball.inPlay && pendingState == 36
                                && target == null && ball.position.yCoord < position.yCoord + BODY_SIZE - launchHeight + curvatureHeight) {
                            if (ball.position.xCoord <= position.xCoord + difference
                                    && ball.position.xCoord >= position.xCoord - difference) {
                                ball.attachToHook(this);
                            }
                        } else if (collide && !ball.landed && !ball.inPlay && (pendingState == 17 || pendingState == 18)
                                && ball.position.yCoord < position.yCoord + BODY_SIZE - launchHeight + curvatureHeight) {
                            grab.shoot(playfield, this, ball);
                        }
                    } else {
                        // With the bumper off, only the body circle of radius BODY_SIZE collides.
                        collide = GameHelper.collideWithCircle(ball, position, BODY_SIZE);
                    }
                }

                if (collide) {
                    // Any hit passes half the ship's velocity to the ball: a ship x speed of 1280
                    // adds 640.
                    ball.velocity.addXY(
                            (super.velocity.xCoord * HALF) >> FIXED_SHIFT,
                            (super.velocity.yCoord * HALF) >> FIXED_SHIFT);
                }
            }
        }
    }

    /**
     * Fills every [tier][bumperHeight][curvature] entry from the negated half chord and the
     * center-to-chord distance radius - h, then sets arcRadius for the current shape.
     */
    private void buildTrajectory() {
        for (int i = 0; i < ARC_WIDTHS.length; i++) {
            for (int j = 0; j < ARC_WIDTHS.length; j++) {
                int arcSquare = (ARC_WIDTHS[i][j] >> FIXED_SHIFT) * (ARC_WIDTHS[i][j] >> FIXED_SHIFT);
                int arcHalf = -(ARC_WIDTHS[i][j] >> 1);
                for (int k = 0; k < CURVATURE_HEIGHTS.length; k++) {
                    int radius = ((4 * CURVATURE_HEIGHTS[k] * CURVATURE_HEIGHTS[k]) + arcSquare) / (8 * CURVATURE_HEIGHTS[k]);

                    TRAJECTORY[i][j][k] = MathUtil.toFixed(arcHalf, (radius - CURVATURE_HEIGHTS[k]) << FIXED_SHIFT);
                }
            }
        }

        arcRadius = ((4 * CURVATURE_HEIGHTS[curvatureIndex] * CURVATURE_HEIGHTS[curvatureIndex])
                + (arcWidth >> FIXED_SHIFT) * (arcWidth >> FIXED_SHIFT))
                / (8 * CURVATURE_HEIGHTS[curvatureIndex]);
        aimTrail.radius = arcRadius;
    }

    public final void setAutoMove(boolean autoMove) {
        this.autoMove = autoMove;
        if (this.autoMove) {
            // A fresh unflipped spell of 250..749 starts when auto-move turns on.
            moveTimer = 250 + Math.abs(RandomUtil.random.nextInt()) % 500;
        } else {
            flipped = false;
            position.yCoord = homeY;
        }
    }

    public final void setDragging(boolean dragging) {
        this.dragging = dragging;
        if (this.dragging) {
            // Stores x, not y, as the point tick shakes around.
            dragStartY = position.xCoord;
        } else {
            position.yCoord = homeY;
        }
    }

    /**
     * Picks the speed row for difficulty 0..2; any other difficulty throws.
     */
    public static int[] getSpeedTable() {
        return SPEED_TABLES[SettingsMenu.settings.getDifficulty()];
    }

    public final byte getSaveId() {
        return -1;
    }

    public final void setState(byte weapon) {
        // Requesting the current state again keeps any hooked target.
        if (pendingState == weapon) {
            return;
        }

        // Leaving the hooking state first releases its target.
        clearState();

        pendingState = weapon;

        if (pendingState == 36) {
            grab.type = -1;
        }
    }

    public final void clearState() {
        if (pendingState == 36) {
            pendingState = -1;
            if (target != null) {
                target.detach();
                target = null;
            }
        }
    }

    public final void releaseTarget() {
        if (target != null) {
            target.detach();
            target = null;
            // 256 is one fixed-point unit, which tick wears down by elapsed before fire can shoot
            // again.
            cooldown = FIXED_1;
            if (grab.repeating) {
                grab.fired = false;
            }
        }
    }

    public final void fire() {
        // Nothing happens until the gameplay screen is ready.
        if (!GameplayScreen2.ready) {
            return;
        }

        // The shot check runs before releaseTarget, so a call that drops a held ball does not also
        // shoot; states 12..16 are the ones grab fires here.
        if (target == null && cooldown <= 0) {
            switch (pendingState) {
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    grab.shoot(playfield, this, null);
                    break;
                default:
            }
        }
        releaseTarget();
    }

    public final void releaseGrab() {
        if (grab.repeating) {
            grab.fired = true;
        }
    }

    public final boolean requestState(byte value) {
        // Homing weapon types are refused while the bumper is off.
        if (!bumperOn && Weapon.isHoming(value)) {
            return false;
        }
        setState(value);
        grab.setType(value);
        return true;
    }

    public final void cancelRequest() {
        requestState((byte) -1);
    }

    public final void setFlat(boolean aiming) {
        // restTicks also feeds the polygon mask in collideWith, and going flat raises bumperHeight
        // to 1 so a line is drawn.
        this.flat = aiming;
        if (this.flat) {
            restTicks = 0;
            if (bumperHeight == 0) {
                raiseBumper();
            }
        } else {
            restTicks = 1;
        }
    }

    public final void dropPendingTarget() {
        // Launches only a ball still on its hook, and only when no target is held.
        if (pendingTarget != null && target == null && pendingTarget.hook != null) {
            pendingTarget.launchFromHook();
            pendingTarget = null;
        }
    }

    public final void reset() {
        bumperHeight = 0;
        curvatureIndex = 2;
        restTicks = 1;
        // Difficulty 0 gets the widest tier, 2; every other difficulty gets tier 1.
        tier = SettingsMenu.settings.getDifficulty() == 0 ? (byte)2 : (byte)1;

        bumperOn = true;

        setFlat(false);
        setDragging(false);
        setAutoMove(false);
        setEngineNormal();

        locked = false;
        // recalcBumper runs before recalcCurvature, so launchHeight and arcRadius end on the new
        // curvature values.
        recalcBumper();
        recalcCurvature();

        setState((byte) -1);
        grab.type = -1;
    }

    public final boolean isHeld() {
        return pendingState == 36;
    }

    public final void writeState(DataOutputStream out) throws IOException {
        super.writeState(out);

        out.writeInt(homeY);
        out.writeInt(dragStartY);
        out.writeByte(curvatureIndex);
        out.writeByte(tier);
        out.writeByte(bumperHeight);
        out.writeInt(moveTimer);
        out.writeBoolean(flipped);
        out.writeBoolean(bumperOn);
        out.writeBoolean(dragging);
        out.writeBoolean(autoMove);
        out.writeBoolean(flat);
        out.writeBoolean(locked);
        out.writeByte(pendingState);
        out.writeByte(engineLevel);

        // Grab data is written only outside state 36. readState checks the same condition at the
        // same point, so the stream stays aligned.
        if (pendingState != 36) {
            out.writeByte(grab.type);
            grab.writeState(out);
        }

        out.writeInt(cooldown);
        out.writeInt(restTicks);
    }

    /**
     * Reads fields in exactly writeState's order. arcWidth, launchHeight, arcRadius and the feeler
     * points are not stored; they are recomputed once tier, bumperHeight and curvatureIndex are
     * read.
     */
    public final void readState(DataInputStream in) throws IOException {
        super.readState(in);

        homeY = in.readInt();
        dragStartY = in.readInt();
        curvatureIndex = in.readByte();
        tier = in.readByte();
        bumperHeight = in.readByte();
        moveTimer = in.readInt();
        flipped = in.readBoolean();
        bumperOn = in.readBoolean();
        dragging = in.readBoolean();
        autoMove = in.readBoolean();
        // setFlat runs after bumperHeight is read, so a flat save at height 0 is raised to 1.
        setFlat(in.readBoolean());
        locked = in.readBoolean();
        setState(in.readByte());
        engineLevel = in.readByte();

        recalcBumper();
        recalcCurvature();
        updateFeelers();

        if (pendingState != 36) {
            requestState(in.readByte());
            grab.readState(in);
        }

        cooldown = in.readInt();
        restTicks = in.readInt();
    }
}
