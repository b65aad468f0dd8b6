/*
 * Models an obstacle as particles (AimTrail) held together by distance constraints, with polygon
 * hit areas (FeelerSet) rebuilt from those particles on every tick. A private constructor and one
 * factory per layout fill in type. The activate methods can then turn the last node of a chain
 * layout into a breakable end piece, recorded in state. Each tick integrates the particles, runs
 * solveParts to restore distances and pins, and re-places the hit polygons; collideWithBall and
 * collideWithShot test those polygons, push particles through the shared impulse and heading
 * vectors, and pass counted hits to applyHit. applyHit lowers hit points, picks sprite frames,
 * spawns effects and bonuses, and either calls remove or lets the broken piece fall until
 * despawnIfOffscreen removes it, while paint draws the current shape and writeState/readState
 * store and restore the mutable parts in one fixed field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Hit points of 32767 act as a marker: applyHit never subtracts from that value, remove adds no
 * score for it, the health bar is not updated for it, and isDestructible reports false for it
 * except for type 4.
 */
public final class Barrier implements Ticker, Drawable, Streamable {
    /**
     * Layout chosen by the factory: 0 createCircle, 1 createRail, 2 createLine, 3 createTriple, 4
     * createRow, 5 createPivot, 6 createArm, 7 createSquare, 8 createGate. tick, solveParts, both
     * collision methods and paint switch on it before they switch on state.
     */
    private byte type;
    /**
     * End piece added after construction: 0 none, 1 from activate, 2 or 3 from activateSpin
     * (outline or filled), 4 from activateBurst. remove sets a repeatable piece back to 0, and the
     * value is saved and restored by writeState/readState.
     */
    private byte state;
    /**
     * Push strengths multiplied onto the normalised hit direction, one per layout or end piece;
     * collideWithShot first multiplies each by DAMAGE_SCALE and shifts by NORMAL_PRECISION, a
     * fixed-point product.
     */
    private static final int RING_PUSH;
    private static final int GATE_PUSH;
    private static final int TRIPLE_PUSH;
    private static final int PIVOT_PUSH;
    private static final int BOX_PUSH;
    private static final int TIP_PUSH;
    private static final int SPIN_PUSH;
    private static final int BURST_PUSH;
    /**
     * Factor on the force given to a piece that breaks loose in applyHit; the static block makes
     * it ONE divided by three, with integer division.
     */
    private static final int RECOIL_IMPULSE;
    private static final int DAMAGE_SCALE;
    /**
     * Radius handed to every AimTrail this class creates, except rail nodes, which use the smaller
     * ROPE_RADIUS.
     */
    private static final int PART_RADIUS;
    private static final int ROPE_RADIUS;
    /**
     * Particle masses per layout or end piece; activate, activateSpin and activateBurst overwrite
     * the mass of the tip node they take over.
     */
    private static final int RING_MASS;
    private static final int GATE_MASS;
    private static final int TRIPLE_MASS;
    private static final int PIVOT_MASS;
    private static final int BOX_MASS;
    private static final int TIP_MASS;
    private static final int SPIN_MASS;
    private static final int BURST_PART_MASS;
    private static final int RAIL_MASS;
    private static final int ROW_MASS;
    private static final int LINE_MASS;
    private static final int ARM_MASS;
    /**
     * Subtracted from the spoke length in createTriple, placeSpoke and solveParts, so the triple's
     * tips sit this far inside radius + size.
     */
    private static final int SPOKE_INSET;
    /**
     * How long, in the units of tick's elapsed argument, the hit frame stays on when damageTint is
     * 2.
     */
    private static final int EFFECT_COOLDOWN;
    /**
     * Frame rule applied by applyHit: 1 derives the frame from remaining hit points through
     * frameStep, and 2 shows frame 1 until effectTimer runs out. Any other value leaves frameIndex
     * alone. createSquare always sets 2; the other factories and activate calls take it from their
     * effectMode argument.
     */
    private byte damageTint = 0;
    /**
     * Remaining time of the hit frame; only counted down while damageTint is 2 and frameIndex is
     * not 0.
     */
    private int effectTimer;
    /**
     * Frame passed to the sprite draws; applyHit clamps it to 0..frameCount-1 of whichever sprite
     * is set.
     */
    private byte frameIndex = 0;
    // Sprite frames per hit point, negative so the frame advances as hit points drop
    private int frameStep = 0;
    /**
     * Finish effect returned by world.addSprite when hit points run out. tick moves it along with
     * position while its serialId still equals fxSerial, and drops it once the two differ.
     */
    private ItemRecord fxRecord;
    private int fxSerial = -1;
    /**
     * Point used for effects, fx tracking and, for squares and spin pieces, the body's midpoint.
     * Several factories make it the same object as center, a particle position or the tip node, so
     * calling set on it can move that object too.
     */
    public Vector2 position = new Vector2();
    /**
     * Anchor of the barrier. linkChildren replaces it with a parent node's position object, so a
     * linked child follows that node without any copying.
     */
    public Vector2 center = new Vector2();
    /**
     * Fixed end of a row; solveParts pins the row's last node here until the row is detached.
     */
    public Vector2 tail = new Vector2();
    /**
     * Meaning depends on layout: the distance from center to each end particle for circle, gate
     * and pivot (plus size for circle and triple), the rest length of the line's spring, and the
     * value divided by the node count to get link length for rails and rows.
     */
    public int radius;
    /**
     * Thickness of the blade and bar hit quads for circle, gate, triple and pivot; link length
     * between nodes for rails, rows and arms; spring stiffness for lines.
     */
    public int height;
    /**
     * Hub circle radius for circle and triple, tip radius in state 1 (rescaled through arcScales
     * for arms), and the diagonal length of the star in state 4.
     */
    public int size;
    /**
     * Extent grown by each factory and activate call: each adds its own piece size plus four whole
     * units, shifted by NORMAL_PRECISION.
     */
    public int bounds = 0;
    /**
     * Tip radius as given to activate; arm hits rescale size from this, so repeated hits don't
     * compound.
     */
    private int baseSize;
    public short hitPoints;
    /**
     * Basis for the health percentage in applyHit and the score that remove adds.
     */
    private short startingHitPoints;
    /**
     * Percent chance that a damaging hit calls world.trySpawnBonus; for example 25 passes when the
     * roll modulo 100 falls in 0..24.
     */
    public int drops;
    public Board world;
    public int width;
    public int color = 16711680;
    public int fillColor = 65280;
    public int lineColor = 16711680;
    public int innerRadius;
    public int outerRadius;
    /**
     * Node index of the parent this child hangs from; the row's tick copies the child's
     * particles[1].force onto that node.
     */
    public int index;
    /**
     * Side of the square or spin diamond, measured once from corner 0 to corner 1 and kept by
     * relaxParts.
     */
    public int edgeLength;
    /**
     * Extra depth of the gate's bar quads, added to height in placeArc and placeArcMirrored.
     */
    public int reach;
    /**
     * Rest positions: the square's four corners, which tick steers the particles back toward while
     * hit points remain; the pivot stores its two starting ends here.
     */
    public Vector2[] points = {new Vector2(), new Vector2(), new Vector2(), new Vector2()};
    /**
     * Half the arm bar's width, used to offset the arm sprite from node 0.
     */
    public int halfWidth;
    /**
     * Chain of particles for rails, rows, arms and lines, and the pivot's rest point. The activate
     * methods build on the last node, and the row sets it to tail.
     */
    public AimTrail[] nodes;
    /**
     * Moving particles of the body or end piece. Index 0 may be the same object as the last node
     * until applyHit replaces it with a loose copy.
     */
    public AimTrail[] particles;
    /**
     * Polygon hit areas. tick refreshes their points from the particles and rebuilds them, except
     * the arm's bar, which keeps its creation-time corners.
     */
    public FeelerSet[] shapes;
    /**
     * When true, a destroyed end piece is detached and falls instead of the whole barrier being
     * removed; remove then returns state to 0 and keeps the barrier.
     */
    public boolean repeatable;
    /**
     * Impulse collected from the latest hit. tick applies it as a force on the tip node, the line
     * end, the pivot end or all box corners, then clears it for those layouts.
     */
    public Vector2 heading = new Vector2();
    /**
     * Identifier written for each child in writeState and matched in readState; it stays -1 unless
     * other code assigns it.
     */
    public byte id = -1;
    /**
     * Scratch vectors shared by the geometry and collision helpers. Each helper overwrites them,
     * so nothing in them survives the next helper call, and impulse must hold the hit velocity
     * before pullToward or pullAlong runs.
     */
    private Vector2 scratch = new Vector2();
    private Vector2 delta = new Vector2();
    private Vector2 normal = new Vector2();
    private Vector2 anchor = new Vector2();
    private Vector2 impulse = new Vector2();
    /**
     * Barriers linked by linkChildren; unlinkChild removes entries and marks the parent detached
     * when none remain.
     */
    public Vector children = new Vector();
    public Barrier parent = null;
    public RotatingSprite fxSprite;
    public RotatingSprite baseSprite;
    public SpriteSheet replaceSprite;
    public SpriteSheet armSheet;
    private String breakFx;
    private String finishFx;
    /**
     * Sprite anchors for circle and triple: bits[1..] hold each blade's offset at rest, and
     * bits[0] is overwritten with the rotated copy on every paint.
     */
    private Vector2[] bits;
    /**
     * Set once the last child unlinks; the row stops pinning its ends and is removed when node 0
     * leaves the screen.
     */
    private boolean detached;
    /**
     * True after applyHit gave a destroyed end piece its own particles[0], separate from the tip
     * node; readState uses it to recreate that split.
     */
    private boolean partsActive;
    /**
     * Per-frame multipliers for the arm tip radius, indexed by frameIndex, so the array needs at
     * least as many entries as the sprite has frames.
     */
    private int[] arcScales;

    private Barrier() {
    }

    /**
     * Stores the fields every layout shares; startingHitPoints gets the same hp, so the first
     * health percentage is 100.
     */
    private void baseInit(int x, int y, int radius, int height, short hp, byte chance, Board world) {
        this.center.setXY(x, y);
        this.radius = radius;
        this.height = height;
        this.hitPoints = hp;
        this.drops = chance;
        this.world = world;
        this.startingHitPoints = hp;
    }

    /**
     * Builds a bar spinning about a fixed hub: two end particles on either side of center, a blade
     * quad from the hub edge to each end, and a hub circle of radius size. Hit polygon 1 is always
     * the point reflection of polygon 0, so only particle 0's position shapes the blades.
     */
    public static Barrier createCircle(int x, int y, int radius, int height, int size, short hp, byte chance, Board world, String bladeSprite, String hubSprite) {
        Barrier b = new Barrier();
        b.type = 0;
        b.state = 0;
        b.baseInit(x, y, radius, height, hp, chance, world);
        // The bar's reach, radius + size, plus four whole units of margin.
        b.bounds = radius + size + (4 << FixedPoint.NORMAL_PRECISION);
        b.size = size;
        b.particles = new AimTrail[2];
        // Ends start on a horizontal line through center, radius + size to the left and right;
        // solveParts keeps them 2 × (radius + size) apart.
        b.particles[0] = new AimTrail(x - radius - size, y, PART_RADIUS);
        b.particles[1] = new AimTrail(x + radius + size, y, PART_RADIUS);
        b.particles[0].mass = RING_MASS;
        b.particles[1].mass = RING_MASS;
        Vector2[] fanOut = {new Vector2(0, 1), new Vector2(0, 1), new Vector2(0, 1), new Vector2(0, 1)};
        Vector2[] fanIn = {new Vector2(20, 20), new Vector2(80, 20), new Vector2(80, 40), new Vector2(20, 40)};
        // placeFan reads particles[0] only, so both arrays get the same quad; mirrorHitAreas then
        // overwrites shape 1 with the reflected copy.
        b.placeFan(fanOut);
        b.placeFan(fanIn);
        b.shapes = new FeelerSet[2];
        b.shapes[0] = new FeelerSet(fanOut);
        b.shapes[1] = new FeelerSet(fanIn);
        b.mirrorHitAreas();
        b.bits = new Vector2[2];
        b.bits[0] = new Vector2();
        b.bits[1] = new Vector2();
        // Blade sprite offset: the unit direction from end 0 to end 1 scaled to radius/2 + size,
        // then added to center. With radius 20 and size 10 that is 20 to the right of the hub,
        // halfway along the blade.
        Vector2.difference(b.particles[1].position, b.particles[0].position, b.bits[1]);
        b.bits[1].normalize();
        b.bits[1].scale((b.radius >> 1) + b.size);
        b.bits[1].add(b.center);
        // The end particles are not collidable; balls and shots meet the hub circle and the blade
        // polygons instead.
        b.particles[0].collidable = false;
        b.particles[1].collidable = false;
        // Position and center are the same object here, so effects and the health point follow the
        // hub.
        b.position = b.center;
        if (bladeSprite != null) {
            b.fxSprite = (RotatingSprite) ResourceManager.getInstance().getResource(bladeSprite, Board.resourcesPoolId);
        }
        if (hubSprite != null) {
            b.baseSprite = (RotatingSprite) ResourceManager.getInstance().getResource(hubSprite, Board.resourcesPoolId);
        }
        return b;
    }

    /**
     * Builds a two-ended bar held at center whose two bar quads sit on either side of the line
     * through the ends. With a sprite, the hit points are split across the sprite's frames so
     * damage advances the frame.
     */
    public static Barrier createGate(int x, int y, int radius, int height, int reach, short hp, byte chance, Board world, String sprite, String breakFx, String finishFx, byte effectMode) {
        Barrier b = new Barrier();
        b.breakFx = breakFx;
        b.finishFx = finishFx;
        b.bounds = radius + (4 << FixedPoint.NORMAL_PRECISION);
        b.type = 8;
        b.state = 0;
        b.baseInit(x, y, radius, height, hp, chance, world);
        b.position = b.center;
        b.reach = reach;
        b.size = FixedPoint.ZERO;
        b.particles = new AimTrail[2];
        b.particles[0] = new AimTrail(x - radius, y, PART_RADIUS);
        b.particles[1] = new AimTrail(x + radius, y, PART_RADIUS);
        b.particles[0].mass = GATE_MASS;
        b.particles[1].mass = GATE_MASS;
        Vector2[] shieldOut = {new Vector2(0, 1), new Vector2(0, 1), new Vector2(0, 1), new Vector2(0, 1)};
        Vector2[] shieldIn = {new Vector2(20, 20), new Vector2(80, 20), new Vector2(80, 40), new Vector2(20, 40)};
        // Shape 0 is built on the mirrored side and shape 1 on the normal side; collision checks
        // shape 1 first and only counts hits on shape 0.
        b.placeArcMirrored(shieldOut);
        b.placeArc(shieldIn);
        b.shapes = new FeelerSet[2];
        b.shapes[0] = new FeelerSet(shieldOut);
        b.shapes[1] = new FeelerSet(shieldIn);
        b.particles[0].collidable = false;
        b.particles[1].collidable = false;
        if (sprite != null) {
            b.fxSprite = (RotatingSprite) ResourceManager.getInstance().getResource(sprite, Board.resourcesPoolId);
            // frameStep is minus frames per hit point in fixed point: (frameCount << 2P) / (hp <<
            // P). With 5 frames and 10 hit points it is -0.5, so frame = -0.5 × hp + 5 gives frame
            // 0 at full health and frame 3 at 4 hit points.
            b.frameStep = -(b.fxSprite.frameCount << FixedPoint.NORMAL_PRECISION << FixedPoint.NORMAL_PRECISION) / (hp << FixedPoint.NORMAL_PRECISION);
        }
        b.damageTint = effectMode;
        return b;
    }

    /**
     * Builds a hub with three spokes: particles[0] sits on center and particles 1..3 are the spoke
     * tips, each with a quad from the hub circle out to the tip. solveParts keeps each tip at
     * radius + size - SPOKE_INSET from the hub and the tips spread apart.
     */
    public static Barrier createTriple(int x, int y, int radius, int height, int size, short hp, byte chance, Board world, String bladeSprite, String hubSprite) {
        Barrier b = new Barrier();
        b.type = 3;
        b.state = 0;
        b.baseInit(x, y, radius, height, hp, chance, world);
        b.size = size;
        b.bounds = radius + size + (4 << FixedPoint.NORMAL_PRECISION);
        b.particles = new AimTrail[4];
        b.particles[0] = new AimTrail(x, y, PART_RADIUS);
        b.particles[1] = new AimTrail(x, y + radius + size - SPOKE_INSET, PART_RADIUS);
        b.particles[2] = new AimTrail(0, 0, PART_RADIUS);
        b.particles[3] = new AimTrail(0, 0, PART_RADIUS);
        b.particles[0].mass = TRIPLE_MASS;
        b.particles[1].mass = TRIPLE_MASS;
        b.particles[2].mass = TRIPLE_MASS;
        b.particles[3].mass = TRIPLE_MASS;
        // Tips 2 and 3 come from rotating the previous tip by 240 about the hub, so the three tips
        // are set by two successive turns of tip 1.
        MathUtil.rotateVector(b.particles[1].position, b.particles[0].position, 240, b.particles[2].position);
        MathUtil.rotateVector(b.particles[2].position, b.particles[0].position, 240, b.particles[3].position);
        for (int i = 0; i < 4; ++i) {
            b.particles[i].collidable = false;
        }
        Vector2[] t1 = {new Vector2(0, 1), new Vector2(0, 1), new Vector2(0, 1), new Vector2(0, 1)};
        Vector2[] t2 = {new Vector2(0, 1), new Vector2(0, 1), new Vector2(0, 1), new Vector2(0, 1)};
        Vector2[] t3 = {new Vector2(0, 1), new Vector2(0, 1), new Vector2(0, 1), new Vector2(0, 1)};
        b.placeSpoke(t1, 1);
        b.placeSpoke(t2, 2);
        b.placeSpoke(t3, 3);
        b.shapes = new FeelerSet[3];
        b.shapes[0] = new FeelerSet(t1);
        b.shapes[1] = new FeelerSet(t2);
        b.shapes[2] = new FeelerSet(t3);
        b.bits = new Vector2[4];
        b.bits[0] = new Vector2();
        b.position = b.center;
        // Sprite anchor for each spoke: the unit direction from center to the tip, scaled to
        // radius/2 + size - SPOKE_INSET and added to center. Slot 0 stays as scratch for paint.
        for (int i = 1; i < 4; ++i) {
            b.bits[i] = new Vector2();
            Vector2.difference(b.particles[i].position, b.center, b.bits[i]);
            b.bits[i].normalize();
            b.bits[i].scale((b.radius >> 1) + b.size - SPOKE_INSET);
            b.bits[i].add(b.center);
        }
        if (bladeSprite != null) {
            b.fxSprite = (RotatingSprite) ResourceManager.getInstance().getResource(bladeSprite, Board.resourcesPoolId);
        }
        if (hubSprite != null) {
            b.baseSprite = (RotatingSprite) ResourceManager.getInstance().getResource(hubSprite, Board.resourcesPoolId);
        }
        return b;
    }

    /**
     * Builds a pendulum: particles[0] at the pivot, particles[1] radius below it, and nodes[0]
     * marking the rest spot that solveParts pulls particles[1] toward while hit points remain. The
     * hit quad spans radius on each side of the pivot.
     */
    public static Barrier createPivot(int x, int y, int radius, int height, short hp, byte chance, Board world, int color, int fillColor, String sprite, String breakFx, String finishFx) {
        Barrier b = new Barrier();
        b.breakFx = breakFx;
        b.finishFx = finishFx;
        b.type = 5;
        b.state = 0;
        b.bounds = radius + (4 << FixedPoint.NORMAL_PRECISION);
        b.baseInit(x, y, radius, height, hp, chance, world);
        b.color = color;
        b.fillColor = fillColor;
        b.size = FixedPoint.ZERO;
        b.particles = new AimTrail[2];
        // nodes[0] starts on the same spot as particles[1]; tick then keeps it radius straight
        // below particles[0].
        b.nodes = new AimTrail[1];
        b.nodes[0] = new AimTrail(x, y + radius, PART_RADIUS);
        b.particles[0] = new AimTrail(x, y, PART_RADIUS);
        b.particles[1] = new AimTrail(x, y + radius, PART_RADIUS);
        b.particles[0].mass = PIVOT_MASS;
        b.particles[1].mass = PIVOT_MASS;
        // Position is the pivot particle's position object, so effects follow the pivot even after
        // it breaks free.
        b.position = b.particles[0].position;
        b.points[0].setXY(x, y);
        b.points[1].setXY(x, y + radius);
        Vector2[] cap = {new Vector2(0, 1), new Vector2(0, 1), new Vector2(0, 1), new Vector2(0, 1)};
        // Placeholder points are overwritten by placeBelow before the FeelerSet is built from
        // them.
        b.placeBelow(cap);
        b.shapes = new FeelerSet[1];
        b.shapes[0] = new FeelerSet(cap);
        if (sprite != null) {
            b.fxSprite = (RotatingSprite) ResourceManager.getInstance().getResource(sprite, Board.resourcesPoolId);
        }
        return b;
    }

    /**
     * Builds a square body as a diamond of four particles, with particle 0 at (x, y). With width
     * 10 the corners are (x, y), (x+5, y+5), (x, y+10) and (x-5, y+5); both diagonals are width
     * long. points[] keeps these as the rest positions tick steers back to.
     */
    public static Barrier createSquare(int x, int y, int width, short hp, byte chance, Board world, String sprite, String breakFx, String finishFx) {
        Barrier b = new Barrier();
        b.type = 7;
        b.state = 0;
        b.baseInit(x, y, FixedPoint.ZERO, FixedPoint.ZERO, hp, chance, world);
        b.width = width;
        b.bounds = width + (4 << FixedPoint.NORMAL_PRECISION);
        b.position.set(b.center);
        b.particles = new AimTrail[4];
        b.particles[0] = new AimTrail(x, y, PART_RADIUS);
        b.particles[0].collidable = false;
        b.particles[0].mass = BOX_MASS;
        b.points[0].set(b.particles[0].position);
        b.particles[1] = new AimTrail(x + (b.width >> 1), y + (b.width >> 1), PART_RADIUS);
        b.particles[1].mass = BOX_MASS;
        b.particles[1].collidable = false;
        b.points[1].set(b.particles[1].position);
        b.particles[2] = new AimTrail(x, y + b.width, PART_RADIUS);
        b.particles[2].mass = BOX_MASS;
        b.particles[2].collidable = false;
        b.points[2].set(b.particles[2].position);
        b.particles[3] = new AimTrail(x - (b.width >> 1), y + (b.width >> 1), PART_RADIUS);
        b.particles[3].mass = BOX_MASS;
        b.particles[3].collidable = false;
        b.points[3].set(b.particles[3].position);
        // Side of the diamond, width/√2 in length, about 7.07 for width 10; relaxParts holds all
        // four sides to it.
        b.edgeLength = MathUtil.distance(b.particles[0].position, b.particles[1].position);
        b.shapes = new FeelerSet[1];
        Vector2[] edge = {new Vector2(0, 1), new Vector2(0, 1), new Vector2(0, 1), new Vector2(0, 1)};
        // The hit area is a width-by-width square built on the axis from corner 0 to corner 2, not
        // the diamond itself.
        b.placeSideways(edge);
        b.shapes[0] = new FeelerSet(edge);
        b.breakFx = breakFx;
        b.finishFx = finishFx;
        if (sprite != null) {
            b.fxSprite = (RotatingSprite) ResourceManager.getInstance().getResource(sprite, Board.resourcesPoolId);
            b.frameStep = -(b.fxSprite.frameCount << FixedPoint.NORMAL_PRECISION << FixedPoint.NORMAL_PRECISION) / (hp << FixedPoint.NORMAL_PRECISION);
        }
        // Squares always use the short hit frame, whatever the effectMode of other factories.
        b.damageTint = 2;
        return b;
    }

    /**
     * Builds a rope of count nodes hanging straight down from (x, y). The link length is
     * radius/count; for example radius 40 and count 5 give links of 8 and nodes at y, y+8, ...,
     * y+32. It starts with 32767 hit points and no drop chance.
     */
    public static Barrier createRail(int x, int y, int radius, int count, int lineColor, Board world) {
        Barrier b = new Barrier();
        b.type = 1;
        b.baseInit(x, y, radius, (radius << FixedPoint.NORMAL_PRECISION) / (count << FixedPoint.NORMAL_PRECISION), (short) 32767, (byte) 0, world);
        b.lineColor = lineColor;
        b.nodes = new AimTrail[count];
        for (int i = 0; i < count; ++i) {
            // (i << P) × height >> P is i × height in fixed point, the node's offset below the
            // anchor.
            b.nodes[i] = new AimTrail(x, y + ((i << FixedPoint.NORMAL_PRECISION) * b.height >> FixedPoint.NORMAL_PRECISION), ROPE_RADIUS);
            b.nodes[i].mass = RAIL_MASS;
        }
        // The anchor node is not collidable; solveParts also pins it to center every tick.
        b.nodes[0].collidable = false;
        return b;
    }

    /**
     * Builds a chain between (x, y) and a fixed tail. count must be at least 2, because the
     * spacing divides by count - 1. Nodes are laid out along x only, stepSize apart, where
     * stepSize is the center-to-tail distance over count - 1; length 60 with 4 nodes gives x,
     * x+20, x+40, x+60.
     */
    public static Barrier createRow(int x, int y, int tailX, int tailY, int radius, int count, int lineColor, Board world) {
        Barrier b = new Barrier();
        b.type = 4;
        b.baseInit(x, y, radius, (radius << FixedPoint.NORMAL_PRECISION) / (count << FixedPoint.NORMAL_PRECISION), (short) 32767, (byte) 0, world);
        b.lineColor = lineColor;
        b.tail.setXY(tailX, tailY);
        b.nodes = new AimTrail[count];
        int stepSize = (MathUtil.lengthBetween(b.center, b.tail) << FixedPoint.NORMAL_PRECISION) / (count - 1 << FixedPoint.NORMAL_PRECISION);
        for (int i = 0; i < count; ++i) {
            b.nodes[i] = new AimTrail(x + ((i << FixedPoint.NORMAL_PRECISION) * stepSize >> FixedPoint.NORMAL_PRECISION), y, PART_RADIUS);
            b.nodes[i].mass = ROW_MASS;
        }
        return b;
    }

    /**
     * Builds a two-node rod standing bounds above (x, y), with a bar polygon of barWidth by
     * barHeight under node 0. Both nodes start with velocity equal to ShipConstants.START_VECTOR
     * reversed. tick never re-places the bar polygon, so its corners stay where they were built.
     */
    public static Barrier createArm(int x, int y, int bounds, int barWidth, int barHeight, int lineColor, Board world, String sheet, int[] scales) {
        Barrier b = new Barrier();
        b.type = 6;
        b.baseInit(x, y, bounds, bounds, (short) 32767, (byte) 0, world);
        b.lineColor = lineColor;
        b.halfWidth = barWidth >> 1;
        b.arcScales = scales;
        b.bounds = bounds;
        b.nodes = new AimTrail[2];
        for (int i = 0; i < 2; ++i) {
            b.nodes[i] = new AimTrail(x, y - ((i << FixedPoint.NORMAL_PRECISION) * b.height >> FixedPoint.NORMAL_PRECISION), PART_RADIUS);
            b.nodes[i].mass = ARM_MASS;
            b.nodes[i].collidable = false;
            // Velocity is copied and then scaled by -ONE, so START_VECTOR itself is left
            // unchanged.
            b.nodes[i].velocity.set(ShipConstants.START_VECTOR);
            b.nodes[i].velocity.scale(-FixedPoint.ONE);
        }
        // Corners run clockwise from node 0's left: left top, right top, right bottom, left
        // bottom, with the top edge at node 0's y.
        Vector2[] bar = {new Vector2(b.nodes[0].position.xCoord - (barWidth >> 1), b.nodes[0].position.yCoord), new Vector2(b.nodes[0].position.xCoord + (barWidth >> 1), b.nodes[0].position.yCoord), new Vector2(b.nodes[0].position.xCoord + (barWidth >> 1), b.nodes[0].position.yCoord + barHeight), new Vector2(b.nodes[0].position.xCoord - (barWidth >> 1), b.nodes[0].position.yCoord + barHeight)};
        b.shapes = new FeelerSet[1];
        b.shapes[0] = new FeelerSet(bar);
        if (sheet != null) {
            b.armSheet = (SpriteSheet) ResourceManager.getInstance().getResource(sheet, Board.resourcesPoolId);
        }
        return b;
    }

    /**
     * Builds a pinned spring: node 0 fixed at (x, y), and node 1 radius below with rest length
     * radius and stiffness as height. tick pulls node 1 back along the line in proportion to the
     * stretch.
     */
    public static Barrier createLine(int x, int y, int radius, int stiffness, int lineColor, Board world) {
        Barrier b = new Barrier();
        b.type = 2;
        b.baseInit(x, y, radius, stiffness, (short) 32767, (byte) 0, world);
        b.lineColor = lineColor;
        b.nodes = new AimTrail[2];
        b.nodes[0] = new AimTrail(x, y, PART_RADIUS);
        b.nodes[0].collidable = false;
        b.nodes[1] = new AimTrail(x, y + radius, PART_RADIUS);
        b.nodes[1].mass = LINE_MASS;
        return b;
    }

    /**
     * Hangs each barrier on node levels[i] of this chain; every levels[i] must be a valid node
     * index. The child keeps a reference to the node's position, so it moves with the chain
     * without copying.
     */
    public final void linkChildren(Barrier[] barriers, int[] levels) {
        for (int i = 0; i < barriers.length; ++i) {
            // Assigning the object, not its coordinates, is what makes the child follow; the
            // child's old center object is dropped.
            barriers[i].center = this.nodes[levels[i]].position;
            barriers[i].index = levels[i];
            barriers[i].parent = this;
            // A pivot child's particles and rest node were placed around its creation point, so
            // they are moved onto the new center. previous is matched too, so the jump is not
            // taken as motion.
            if (barriers[i].type == 5) {
                barriers[i].particles[0].position.set(barriers[i].center);
                barriers[i].particles[0].previous.set(barriers[i].center);
                barriers[i].particles[1].position.set(barriers[i].center);
                barriers[i].particles[1].position.yCoord = barriers[i].center.yCoord + barriers[i].radius;
                barriers[i].particles[1].previous.set(barriers[i].particles[1].position);
                barriers[i].nodes[0].position.set(barriers[i].particles[1].position);
                barriers[i].nodes[0].previous.set(barriers[i].particles[1].position);
            }
            this.children.addElement(barriers[i]);
        }
    }

    /**
     * Turns the chain's last node into a round breakable tip of radius size with the given hit
     * points. The tip particle is the same object as the node, so the chain carries it and hits on
     * it move the chain. For the line (type 2) the particle limit is raised to three whole units.
     */
    public final void activate(int size, short hp, byte chance, Board world, String sprite, String breakFx, String finishFx, boolean repeatable, byte effectMode) {
        this.repeatable = repeatable;
        this.breakFx = breakFx;
        this.finishFx = finishFx;
        this.bounds += size + (4 << FixedPoint.NORMAL_PRECISION);
        this.startingHitPoints = hp;
        this.particles = new AimTrail[1];
        // particles[0] shares the last node, so ticking the chain moves the tip as well.
        this.particles[0] = this.nodes[this.nodes.length - 1];
        this.particles[0].mass = TIP_MASS;
        this.position = this.particles[0].position;
        this.size = size;
        this.baseSize = size;
        // The tip node's restLength is set to the tip radius.
        this.nodes[this.nodes.length - 1].restLength = size;
        this.state = 1;
        this.hitPoints = hp;
        this.drops = chance;
        this.world = world;
        this.particles[0].limit = PART_RADIUS;
        if (this.type == 2) {
            this.particles[0].limit = 3 << FixedPoint.NORMAL_PRECISION;
        }
        if (sprite != null) {
            // A RotatingSprite is drawn rotated along the rope; any other resource is cast to
            // SpriteSheet and drawn unrotated. Either way frameStep maps hit points onto its
            // frames.
            Object resource = ResourceManager.getInstance().getResource(sprite, Board.resourcesPoolId);
            if (resource instanceof RotatingSprite) {
                this.fxSprite = (RotatingSprite) resource;
                this.frameStep = -(this.fxSprite.frameCount << FixedPoint.NORMAL_PRECISION << FixedPoint.NORMAL_PRECISION) / (hp << FixedPoint.NORMAL_PRECISION);
            } else {
                this.replaceSprite = (SpriteSheet) resource;
                this.frameStep = -(this.replaceSprite.frameCount << FixedPoint.NORMAL_PRECISION << FixedPoint.NORMAL_PRECISION) / (hp << FixedPoint.NORMAL_PRECISION);
            }
        }
        this.damageTint = effectMode;
    }

    /**
     * Hangs a four-particle diamond from the chain's last node. Particle 0 is that node, and the
     * others sit at width/2 right and down, width down, and width/2 left and down. filled picks
     * state 3, whose hit area is the diamond itself, over state 2, whose hit area is the square
     * from placeSideways.
     */
    public final void activateSpin(int width, boolean filled, short hp, byte chance, Board world, String sprite, String breakFx, String finishFx, int color, int fillColor, boolean repeatable) {
        this.repeatable = repeatable;
        this.breakFx = breakFx;
        this.finishFx = finishFx;
        this.startingHitPoints = hp;
        this.hitPoints = hp;
        this.bounds += width + (4 << FixedPoint.NORMAL_PRECISION);
        this.drops = chance;
        this.world = world;
        this.color = color;
        this.fillColor = fillColor;
        this.shapes = new FeelerSet[1];
        this.width = width;
        // State 3 uses copyParts for the hit area and the filled diamond for drawing; state 2 uses
        // the square from placeSideways.
        this.state = (byte) (filled ? 3 : 2);
        this.particles = new AimTrail[4];
        this.particles[0] = this.nodes[this.nodes.length - 1];
        this.particles[0].mass = SPIN_MASS;
        this.particles[1] = new AimTrail(this.nodes[this.nodes.length - 1].position.xCoord + (this.width >> 1), this.nodes[this.nodes.length - 1].position.yCoord + (this.width >> 1), PART_RADIUS);
        this.particles[1].mass = SPIN_MASS;
        this.particles[2] = new AimTrail(this.nodes[this.nodes.length - 1].position.xCoord, this.nodes[this.nodes.length - 1].position.yCoord + this.width, PART_RADIUS);
        this.particles[2].mass = SPIN_MASS;
        this.particles[3] = new AimTrail(this.nodes[this.nodes.length - 1].position.xCoord - (this.width >> 1), this.nodes[this.nodes.length - 1].position.yCoord + (this.width >> 1), PART_RADIUS);
        this.particles[3].mass = SPIN_MASS;
        // position becomes the midpoint of corners 0 and 2; tick recomputes it each frame for
        // states 2 and 3.
        Vector2.difference(this.particles[2].position, this.particles[0].position, this.delta);
        this.delta.scale(FixedPoint.HALF);
        this.normal.set(this.particles[0].position);
        this.normal.add(this.delta);
        this.position.set(this.normal);
        this.edgeLength = MathUtil.distance(this.particles[0].position, this.particles[1].position);
        Vector2[] body = {new Vector2(0, 1), new Vector2(0, 1), new Vector2(0, 1), new Vector2(0, 1)};
        if (filled) {
            this.copyParts(body);
        } else {
            this.placeSideways(body);
        }
        this.shapes[0] = new FeelerSet(body);
        if (sprite != null) {
            this.fxSprite = (RotatingSprite) ResourceManager.getInstance().getResource(sprite, Board.resourcesPoolId);
        }
    }

    /**
     * Hangs a five-pointed star from the chain's last node. particles[0..4] are its outer corners,
     * with particle 0 being the tip node, and particles[5] is the hub outerRadius below the tip.
     * The ten-point outline alternates outer corners in even slots with inner points in odd slots,
     * each innerRadius from the hub.
     */
    public final void activateBurst(int outerRadius, int innerRadius, short hp, byte chance, Board world, String sprite, String breakFx, String finishFx, boolean repeatable, byte effectMode) {
        this.repeatable = repeatable;
        this.startingHitPoints = hp;
        this.hitPoints = hp;
        this.drops = chance;
        this.world = world;
        this.bounds += outerRadius + (4 << FixedPoint.NORMAL_PRECISION);
        this.state = 4;
        this.innerRadius = innerRadius;
        this.outerRadius = outerRadius;
        this.breakFx = breakFx;
        this.finishFx = finishFx;
        this.shapes = new FeelerSet[1];
        // Ten placeholders; even slots are replaced below by the particle position objects
        // themselves, so they follow the particles with no copying.
        Vector2[] outline = {new Vector2(0, 1), new Vector2(0, 1), new Vector2(0, 1), new Vector2(0, 1), new Vector2(0, 1), new Vector2(0, 1), new Vector2(0, 1), new Vector2(0, 1), new Vector2(0, 1), new Vector2(0, 1)};
        this.shapes[0] = new FeelerSet(outline);
        this.particles = new AimTrail[6];
        for (int i = 0; i < 6; ++i) {
            this.particles[i] = new AimTrail(FixedPoint.ZERO, FixedPoint.ZERO, PART_RADIUS);
            this.particles[i].mass = BURST_PART_MASS;
        }
        // The hub goes outerRadius below the tip node and becomes position, so effects centre on
        // the star.
        this.particles[5].position.setXY(this.nodes[this.nodes.length - 1].position.xCoord, this.nodes[this.nodes.length - 1].position.yCoord + outerRadius);
        this.position = this.particles[5].position;
        // Particle 0 must be the tip node before the loop, since corner 1 is rotated from it.
        this.particles[0] = this.nodes[this.nodes.length - 1];
        this.shapes[0].points[0] = this.particles[0].position;
        // Each corner is the previous one rotated by 288 about the hub, which fills particles 1..4
        // and outline slots 2, 4, 6 and 8.
        for (int i = 0; i < 4; ++i) {
            MathUtil.rotateVector(this.particles[i].position, this.particles[5].position, 288, this.particles[i + 1].position);
            this.shapes[0].points[(i + 1) * 2] = this.particles[i + 1].position;
        }
        this.layoutSpokes();
        this.shapes[0].rebuild();
        this.shapes[0].refresh();
        // width becomes the side length and size the diagonal length measured at rest; the state 4
        // branch of solveParts holds the star to these.
        this.width = MathUtil.distance(this.particles[0].position, this.particles[1].position);
        this.size = MathUtil.distance(this.particles[0].position, this.particles[2].position);
        if (sprite != null) {
            this.fxSprite = (RotatingSprite) ResourceManager.getInstance().getResource(sprite, Board.resourcesPoolId);
            this.frameStep = -(this.fxSprite.frameCount << FixedPoint.NORMAL_PRECISION << FixedPoint.NORMAL_PRECISION) / (hp << FixedPoint.NORMAL_PRECISION);
        }
        this.damageTint = effectMode;
    }

    /**
     * Places the five inner points of the star: each odd slot is the preceding outer point rotated
     * by 324 about the hub, then pulled in along that direction to innerRadius. The impulse
     * scratch vector is overwritten here.
     */
    private void layoutSpokes() {
        for (int i = 1; i <= 9; i += 2) {
            MathUtil.rotateVector(this.shapes[0].points[i - 1], this.particles[5].position, 324, this.shapes[0].points[i]);
            Vector2.difference(this.shapes[0].points[i], this.particles[5].position, this.impulse);
            this.impulse.normalizeFast();
            this.impulse.scale(this.innerRadius);
            Vector2.sum(this.impulse, this.particles[5].position, this.shapes[0].points[i]);
        }
    }

    /**
     * Fills bits with the quad for spoke n of the triple. The anchor is the point on the spoke
     * SPOKE_INSET short of size from center; for radius 20, size 10 and inset 1 the spoke delta is
     * scaled by 9/29. The quad then runs from that anchor to the tip, height wide.
     */
    private void placeSpoke(Vector2[] bits, int n) {
        Vector2.difference(this.particles[n].position, this.center, this.delta);
        this.delta.scale((this.size - SPOKE_INSET << FixedPoint.NORMAL_PRECISION) / (this.radius + this.size - SPOKE_INSET));
        this.anchor.set(this.center);
        this.anchor.add(this.delta);
        Vector2.difference(this.particles[n].position, this.anchor, this.delta);
        // (-dy, dx) is the spoke direction turned a quarter; half of height goes to each side of
        // the spoke.
        this.normal.setXY(-this.delta.yCoord, this.delta.xCoord);
        this.normal.normalizeFast();
        this.normal.scale(this.height >> 1);
        Vector2.sum(this.normal, this.anchor, bits[1]);
        Vector2.sum(bits[1], this.delta, bits[0]);
        this.normal.scale(-FixedPoint.ONE);
        Vector2.sum(this.anchor, this.normal, bits[2]);
        Vector2.sum(bits[2], this.delta, bits[3]);
    }

    /**
     * Same quad as placeSpoke, for particles[0] with no inset. The anchor is size from center; for
     * radius 20 and size 10 the delta is scaled by 10/30, so the blade runs from the hub circle's
     * edge out to the end particle.
     */
    private void placeFan(Vector2[] bits) {
        Vector2.difference(this.particles[0].position, this.center, this.delta);
        this.delta.scale((this.size << FixedPoint.NORMAL_PRECISION) / (this.radius + this.size));
        this.anchor.set(this.center);
        this.anchor.add(this.delta);
        Vector2.difference(this.particles[0].position, this.anchor, this.delta);
        this.normal.setXY(-this.delta.yCoord, this.delta.xCoord);
        this.normal.normalizeFast();
        this.normal.scale(this.height >> 1);
        Vector2.sum(this.normal, this.anchor, bits[1]);
        Vector2.sum(bits[1], this.delta, bits[0]);
        this.normal.scale(-FixedPoint.ONE);
        Vector2.sum(this.anchor, this.normal, bits[2]);
        Vector2.sum(bits[2], this.delta, bits[3]);
    }

    /**
     * Fills bits with the pivot's bar quad: height wide and reaching from one radius before the
     * pivot to one radius past it, along the pivot-to-end direction. With radius 10 and the end
     * straight below, the quad covers 10 above to 10 below the pivot.
     */
    private void placeBelow(Vector2[] bits) {
        Vector2.difference(this.particles[1].position, this.particles[0].position, this.delta);
        this.normal.setXY(this.delta.yCoord, -this.delta.xCoord);
        this.normal.normalizeFast();
        this.normal.scale(this.height >> 1);
        Vector2.sum(this.particles[0].position, this.normal, bits[2]);
        this.normal.scale(-FixedPoint.ONE);
        Vector2.sum(this.particles[0].position, this.normal, bits[1]);
        Vector2.sum(bits[1], this.delta, bits[0]);
        Vector2.sum(bits[2], this.delta, bits[3]);
        // Reversing delta and moving corners 1 and 2 back by it stretches the quad to cover the
        // far side of the pivot.
        this.delta.scale(-FixedPoint.ONE);
        bits[1].add(this.delta);
        bits[2].add(this.delta);
    }

    /**
     * Fills bits with a square on the axis from corner 0 to corner 2, as wide as the distance from
     * corner 3 to corner 1. For corners (0,0), (5,5), (0,10), (-5,5) it gives (-5,0), (5,0),
     * (5,10), (-5,10).
     */
    private void placeSideways(Vector2[] bits) {
        Vector2.difference(this.particles[2].position, this.particles[0].position, this.anchor);
        Vector2.difference(this.particles[1].position, this.particles[3].position, this.impulse);
        this.impulse.scale(FixedPoint.HALF);
        Vector2.sum(this.particles[0].position, this.impulse, bits[1]);
        Vector2.sum(bits[1], this.anchor, bits[2]);
        Vector2.difference(this.particles[0].position, this.impulse, bits[0]);
        Vector2.sum(bits[0], this.anchor, bits[3]);
    }

    /**
     * Fills bits with a bar quad along the line through the gate's ends, offset to one side by the
     * normal. It spans from (height+reach)/2 - height to (height+reach)/2; for height 4 and reach
     * 10 that is 3 to 7 out, four units thick.
     */
    private void placeArc(Vector2[] bits) {
        Vector2.difference(this.particles[0].position, this.particles[1].position, this.delta);
        this.normal.setXY(this.delta.yCoord, -this.delta.xCoord);
        this.normal.normalizeFast();
        this.anchor.set(this.normal);
        this.anchor.scale(this.height + this.reach >> 1);
        this.delta.scale(-FixedPoint.ONE);
        this.normal.scale((this.height + this.reach >> 1) - this.height);
        Vector2.sum(this.particles[0].position, this.normal, bits[2]);
        Vector2.sum(this.particles[0].position, this.anchor, bits[1]);
        Vector2.sum(bits[1], this.delta, bits[0]);
        Vector2.sum(bits[2], this.delta, bits[3]);
    }

    /**
     * Like placeArc but measured from end 0 toward end 1, so its normal points the other way. The
     * two offsets are (height+reach)/2 and -((height+reach)/2 - height); with height 4 and reach
     * 10 they are 7 and -3.
     */
    private void placeArcMirrored(Vector2[] bits) {
        Vector2.difference(this.particles[1].position, this.particles[0].position, this.delta);
        this.normal.setXY(this.delta.yCoord, -this.delta.xCoord);
        this.normal.normalizeFast();
        this.anchor.set(this.normal);
        this.normal.scale(this.height + this.reach >> 1);
        this.anchor.scale(-FixedPoint.ONE);
        this.anchor.scale((this.height + this.reach >> 1) - this.height);
        Vector2.sum(this.particles[0].position, this.normal, bits[2]);
        Vector2.sum(this.particles[0].position, this.anchor, bits[1]);
        Vector2.sum(bits[1], this.delta, bits[0]);
        Vector2.sum(bits[2], this.delta, bits[3]);
    }

    /**
     * Makes the hit polygon the particle outline; bits needs no more entries than particles has.
     */
    private void copyParts(Vector2[] bits) {
        for (int i = 0; i < bits.length; ++i) {
            bits[i].set(this.particles[i].position);
        }
    }

    /**
     * Point-reflects shape 0 through center (p' = 2c - p) into shape 1, so the two blades always
     * stay opposite each other.
     */
    private void mirrorHitAreas() {
        this.shapes[1].points[0].xCoord = -this.shapes[0].points[0].xCoord + (this.center.xCoord << 1);
        this.shapes[1].points[0].yCoord = -this.shapes[0].points[0].yCoord + (this.center.yCoord << 1);
        this.shapes[1].points[1].xCoord = -this.shapes[0].points[1].xCoord + (this.center.xCoord << 1);
        this.shapes[1].points[1].yCoord = -this.shapes[0].points[1].yCoord + (this.center.yCoord << 1);
        this.shapes[1].points[2].xCoord = -this.shapes[0].points[2].xCoord + (this.center.xCoord << 1);
        this.shapes[1].points[2].yCoord = -this.shapes[0].points[2].yCoord + (this.center.yCoord << 1);
        this.shapes[1].points[3].xCoord = -this.shapes[0].points[3].xCoord + (this.center.xCoord << 1);
        this.shapes[1].points[3].yCoord = -this.shapes[0].points[3].yCoord + (this.center.yCoord << 1);
    }

    /**
     * Advances one frame. It integrates and constrains the layout first, then the end piece,
     * updates the hit frame timer, and finally moves the finish effect to position. For rails,
     * lines, rows, pivots and squares, heading set by a hit is applied here once and then cleared.
     */
    public final void tick(int elapsed) {
        int i = 0;
        switch (this.type) {
            case 1:
            case 6:
                // A hit on a rail or arm pushes only the last node.
                if (this.nodes.length > 1) {
                    this.nodes[this.nodes.length - 1].force.set(this.heading);
                }
                for (i = 0; i < this.nodes.length; ++i) {
                    this.nodes[i].tick(elapsed);
                }
                this.solveParts();
                // Cleared after use, so a hit pushes for a single frame.
                this.heading.setXY(FixedPoint.ZERO, FixedPoint.ZERO);
                break;
            case 0:
                this.particles[0].tick(elapsed);
                this.particles[1].tick(elapsed);
                this.solveParts();
                // Shape 1 is rebuilt from shape 0's new points, so placeFan must run before
                // mirrorHitAreas.
                this.placeFan(this.shapes[0].points);
                this.mirrorHitAreas();
                this.shapes[0].rebuild();
                this.shapes[1].rebuild();
                break;
            case 2:
                // Spring pull on the loose end: the stretch is the current length minus radius,
                // times the stiffness in height. For example a length of 12 with rest 10 and
                // stiffness 0.5 gives a pull of 1 back toward the anchor.
                Vector2.difference(this.nodes[1].position, this.nodes[0].position, this.scratch);
                int length = this.scratch.fastLength();
                int stretch = length - this.radius;
                this.scratch.normalizeFast();
                this.scratch.scale(-(stretch * this.height >> FixedPoint.NORMAL_PRECISION));
                this.nodes[1].pull.set(this.scratch);
                this.nodes[1].force.set(this.heading);
                this.nodes[1].tick(elapsed);
                // The line runs no solveParts in this branch, so node 0 is re-pinned here after
                // the tick.
                this.nodes[0].position.set(this.center);
                this.heading.setXY(FixedPoint.ZERO, FixedPoint.ZERO);
                break;
            case 3:
                for (i = 0; i < 4; ++i) {
                    this.particles[i].tick(elapsed);
                }
                this.solveParts();
                for (i = 0; i < 3; ++i) {
                    this.placeSpoke(this.shapes[i].points, i + 1);
                }
                this.shapes[0].rebuild();
                this.shapes[1].rebuild();
                this.shapes[2].rebuild();
                break;
            case 4:
                for (i = 0; i < this.nodes.length; ++i) {
                    this.nodes[i].tick(elapsed);
                }
                for (i = 0; i < this.children.size(); ++i) {
                    // Each child's pending force on its particles[1] is copied onto the row node
                    // it hangs from, so pushing a pivot child also drags the row. The copy happens
                    // after the nodes tick, so it takes effect on the next tick.
                    this.nodes[((Barrier) this.children.elementAt(i)).index].force.set(((Barrier) this.children.elementAt(i)).particles[1].force);
                }
                this.solveParts();
                this.heading.setXY(FixedPoint.ZERO, FixedPoint.ZERO);
                // A detached row is removed once node 0 is more than radius past the left or right
                // limit or past the bottom limit.
                if (this.detached) {
                    if (this.nodes[0].position.xCoord < Board.originX - this.radius || this.nodes[0].position.xCoord > Board.screenHeight + this.radius || this.nodes[0].position.yCoord > Board.screenWidth + this.radius) {
                        this.remove();
                    }
                }
                break;
            case 5:
                this.particles[0].tick(elapsed);
                this.particles[1].tick(elapsed);
                // The force is set after this tick, so a hit's push moves the pendulum end on the
                // next frame.
                this.particles[1].force.set(this.heading);
                // The rest spot is kept radius straight below the pivot; solveParts pulls the
                // swinging end toward it while hit points remain.
                this.nodes[0].position.setXY(this.particles[0].position.xCoord, this.particles[0].position.yCoord + this.radius);
                this.solveParts();
                this.placeBelow(this.shapes[0].points);
                this.shapes[0].rebuild();
                this.heading.setXY(FixedPoint.ZERO, FixedPoint.ZERO);
                if (this.hitPoints <= 0) {
                    this.despawnIfOffscreen(this.radius << 1);
                }
                break;
            case 7:
                for (i = 0; i < this.particles.length; ++i) {
                    this.particles[i].tick(elapsed);
                    this.particles[i].force.set(this.heading);
                    // While alive, each corner's velocity is set to the offset back to its rest
                    // point in points[]; once hit points are gone this stops and the box is left
                    // to the hit force and constraints.
                    if (this.hitPoints > 0) {
                        Vector2.difference(this.points[i], this.particles[i].position, this.scratch);
                        this.particles[i].velocity.set(this.scratch);
                    }
                }
                // The box's position is the midpoint of corners 0 and 2, written into position's
                // own object.
                Vector2.difference(this.particles[2].position, this.particles[0].position, this.delta);
                this.delta.scale(FixedPoint.HALF);
                this.normal.set(this.particles[0].position);
                this.normal.add(this.delta);
                this.position.set(this.normal);
                this.solveParts();
                this.placeSideways(this.shapes[0].points);
                this.shapes[0].rebuild();
                this.heading.setXY(FixedPoint.ZERO, FixedPoint.ZERO);
                if (this.hitPoints <= 0) {
                    this.despawnIfOffscreen(this.width << 1);
                }
                break;
            case 8:
                this.particles[0].tick(elapsed);
                this.particles[1].tick(elapsed);
                this.solveParts();
                this.placeArcMirrored(this.shapes[0].points);
                this.placeArc(this.shapes[1].points);
                this.shapes[0].rebuild();
                this.shapes[1].rebuild();
                break;
        }
        // End piece update, after the layout branch has moved the node the piece hangs on.
        switch (this.state) {
            case 1:
                // Lines and arms already tick their tip node in the layout branch. For them,
                // particles[0] is only ticked here after applyHit has replaced it with a loose
                // particle at zero hit points.
                if (this.type != 2 && this.type != 6) {
                    this.particles[0].tick(elapsed);
                }
                // A broken repeatable tip falls until it is more than 2 × size off screen, then
                // remove resets the barrier to state 0.
                if (this.repeatable) {
                    if (this.hitPoints <= 0) {
                        if (this.type == 2 || this.type == 6) {
                            this.particles[0].tick(elapsed);
                        }
                        this.despawnIfOffscreen(this.size << 1);
                    }
                }
                break;
            case 2:
                for (i = 0; i < this.particles.length; ++i) {
                    this.particles[i].tick(elapsed);
                }
                this.solveParts();
                Vector2.difference(this.particles[2].position, this.particles[0].position, this.delta);
                this.delta.scale(FixedPoint.HALF);
                this.normal.set(this.particles[0].position);
                this.normal.add(this.delta);
                this.position.set(this.normal);
                this.placeSideways(this.shapes[0].points);
                this.shapes[0].rebuild();
                if (this.repeatable) {
                    if (this.hitPoints <= 0) {
                        this.despawnIfOffscreen(this.width);
                    }
                }
                break;
            case 3:
                for (i = 0; i < this.particles.length; ++i) {
                    this.particles[i].tick(elapsed);
                }
                this.solveParts();
                Vector2.difference(this.particles[2].position, this.particles[0].position, this.delta);
                this.delta.scale(FixedPoint.HALF);
                this.normal.set(this.particles[0].position);
                this.normal.add(this.delta);
                this.position.set(this.normal);
                this.copyParts(this.shapes[0].points);
                this.shapes[0].rebuild();
                if (this.repeatable) {
                    if (this.hitPoints <= 0) {
                        this.despawnIfOffscreen(this.width);
                    }
                }
                break;
            case 4:
                for (i = 0; i < 6; ++i) {
                    this.particles[i].tick(elapsed);
                }
                this.solveParts();
                this.layoutSpokes();
                this.shapes[0].rebuild();
                if (this.repeatable) {
                    if (this.hitPoints <= 0) {
                        this.despawnIfOffscreen(this.outerRadius << 1);
                    }
                }
        }
        // The hit frame is cleared when the timer runs out.
        switch (this.damageTint) {
            case 2:
                if (this.frameIndex != 0) {
                    this.effectTimer -= elapsed;
                    if (this.effectTimer <= 0) {
                        this.frameIndex = 0;
                    }
                }
        }
        // A differing serialId means the record no longer belongs to this barrier's effect, so the
        // reference is dropped instead of moving it.
        if (this.fxRecord != null) {
            if (this.fxRecord.serialId != this.fxSerial) {
                this.fxRecord = null;
                this.fxSerial = -1;
            } else {
                this.fxRecord.valueA = this.position.xCoord;
                this.fxRecord.valueB = this.position.yCoord;
            }
        }
    }

    /**
     * Calls remove once particles[0] is more than n beyond the left limit Board.originX, beyond
     * Board.screenHeight in x, or beyond Board.screenWidth in y; no other edge is checked.
     */
    private void despawnIfOffscreen(int n) {
        if (this.particles[0].position.xCoord < Board.originX - n || this.particles[0].position.xCoord > Board.screenHeight + n || this.particles[0].position.yCoord > Board.screenWidth + n) {
            this.remove();
        }
    }

    /**
     * Separates two barriers of the same type by their last nodes: rails only when both have an
     * end piece, arms always. Any other pairing, including mixed types, returns false.
     */
    public final boolean collideWith(Barrier barrier, int elapsed) {
        if (this.type != barrier.type) {
            return false;
        }
        switch (this.type) {
            case 1:
                if (this.state != 0 && barrier.state != 0) {
                    if (GameHelper.separateRigidBodies(this.nodes[this.nodes.length - 1], barrier.nodes[barrier.nodes.length - 1], elapsed)) {
                        return true;
                    }
                }
                break;
            case 6:
                if (GameHelper.separateRigidBodies(this.nodes[this.nodes.length - 1], barrier.nodes[barrier.nodes.length - 1], elapsed)) {
                    return true;
                }
                break;
            default:
                return false;
        }
        return false;
    }

    /**
     * Pushes one particle of a rotating body, weighted by how far along the spoke the contact is.
     * The weight is (radius - distance from the particle toward center) / radius; with radius 20,
     * a contact 5 in from the tip gives 0.75. impulse must already hold the hitter's velocity; it
     * is normalised, scaled by weight and push, and stored as both the particle force and heading.
     */
    private void pullToward(Vector2 contact, int index, int push) {
        Vector2.difference(contact, this.particles[index].position, this.delta);
        Vector2.difference(this.center, this.particles[index].position, this.normal);
        this.normal.normalizeFast();
        int weight = Vector2.dot(this.normal, this.delta);
        weight = this.radius - weight;
        weight = (weight << FixedPoint.NORMAL_PRECISION) / this.radius;
        this.impulse.normalizeFast();
        this.impulse.scale(weight);
        this.impulse.scale(push);
        this.particles[index].force.set(this.impulse);
        this.heading.set(this.impulse);
    }

    /**
     * Splits a push on a square or spin diamond between corners 1 and 3 by where the contact falls
     * along the line from 1 to 3. With width 10 and a contact projecting 3 from corner 1, corner 3
     * gets 0.3 × push and corner 1 gets 0.7 × push. impulse must hold the hitter's velocity.
     */
    private void pullAlong(Vector2 contact, int push) {
        Vector2.difference(contact, this.particles[1].position, this.delta);
        Vector2.difference(this.particles[3].position, this.particles[1].position, this.normal);
        this.normal.normalizeFast();
        int endWeight = Vector2.dot(this.normal, this.delta);
        int startWeight = this.width - endWeight;
        endWeight = (endWeight << FixedPoint.NORMAL_PRECISION) / this.width;
        startWeight = (startWeight << FixedPoint.NORMAL_PRECISION) / this.width;
        this.impulse.normalizeFast();
        this.impulse.scale(push);
        this.scratch.set(this.impulse);
        this.impulse.scale(endWeight);
        this.particles[3].force.set(this.impulse);
        this.scratch.scale(startWeight);
        this.particles[1].force.set(this.scratch);
    }

    /**
     * Bounces the ball off the layout's shapes and then the end piece, pushes the touched
     * particles, and returns whether the hit counts. Only counted hits reach applyHit, and a
     * barrier with no hit points left is ignored.
     */
    public final boolean collideWithBall(Ball ball) {
        if (this.hitPoints <= 0) {
            return false;
        }
        boolean collided = false;
        switch (this.type) {
            case 0:
                this.impulse.set(ball.velocity);
                // The hub circle and the blades deflect the ball here, but collided stays false,
                // so a ball never damages a ring or triple.
                GameHelper.collideWithCircle(ball, this.center, this.size);
                if (GameHelper.collideWithPolygonMasked(ball, this.shapes[0], 2)) {
                    this.pullToward(ball.position, 0, RING_PUSH);
                }
                if (GameHelper.collideWithPolygonMasked(ball, this.shapes[1], 2)) {
                    this.pullToward(ball.position, 1, RING_PUSH);
                }
                break;
            case 3:
                GameHelper.collideWithCircle(ball, this.center, this.size);
                this.impulse.set(ball.velocity);
                if (GameHelper.collideWithPolygon(ball, this.shapes[0])) {
                    this.pullToward(ball.position, 1, TRIPLE_PUSH);
                }
                if (GameHelper.collideWithPolygon(ball, this.shapes[1])) {
                    this.pullToward(ball.position, 2, TRIPLE_PUSH);
                }
                if (GameHelper.collideWithPolygon(ball, this.shapes[2])) {
                    this.pullToward(ball.position, 3, TRIPLE_PUSH);
                }
                break;
            case 5:
                this.impulse.set(ball.velocity);
                // A contact above the pivot pushes the swinging end; one at or below it pushes the
                // pivot particle.
                if (collided = GameHelper.collideWithPolygon(ball, this.shapes[0])) {
                    if (ball.position.yCoord < this.center.yCoord) {
                        this.pullToward(ball.position, 1, PIVOT_PUSH);
                    } else {
                        this.pullToward(ball.position, 0, PIVOT_PUSH);
                    }
                }
                break;
            case 6:
                // The arm's bar only deflects the ball and never counts as damage.
                GameHelper.collideWithPolygon(ball, this.shapes[0]);
                break;
            case 7:
                this.impulse.set(ball.velocity);
                this.anchor.set(ball.velocity);
                if (collided = GameHelper.collideWithPolygon(ball, this.shapes[0])) {
                    this.pullAlong(ball.position, BOX_PUSH);
                }
                break;
            case 8:
                this.impulse.set(ball.velocity);
                // Shape 1 takes priority and only pushes; a hit counts only when shape 1 is missed
                // and shape 0 is touched.
                if (GameHelper.collideWithPolygon(ball, this.shapes[1])) {
                    this.pullToward(ball.position, 1, GATE_PUSH);
                } else if (collided = GameHelper.collideWithPolygon(ball, this.shapes[0])) {
                    this.pullToward(ball.position, 0, GATE_PUSH);
                }
                break;
        }
        // Each branch here assigns collided again, so for a barrier with an end piece only the end
        // piece decides whether the hit counts.
        switch (this.state) {
            case 1:
                this.impulse.set(ball.velocity);
                if (collided = GameHelper.collideWithCircle(ball, this.particles[0].position, this.size)) {
                    this.impulse.scale(TIP_PUSH);
                    this.heading.set(this.impulse);
                }
                break;
            case 2:
            case 3:
                this.impulse.set(ball.velocity);
                this.anchor.set(ball.velocity);
                if (collided = GameHelper.collideWithPolygon(ball, this.shapes[0])) {
                    this.pullAlong(ball.position, SPIN_PUSH);
                }
                break;
            case 4:
                this.impulse.set(ball.velocity);
                if (collided = GameHelper.collideWithPolygon(ball, this.shapes[0])) {
                    this.impulse.scale(BURST_PUSH);
                    this.particles[5].force.set(this.impulse);
                }
                break;
        }
        // All damage, frames, effects and drops follow from applyHit.
        if (collided) {
            this.applyHit(ball, null);
        }
        return collided;
    }

    /**
     * Like collideWithBall but with point tests, since a shot does not bounce, and with each push
     * scaled by DAMAGE_SCALE. A counted shot whose target leaves hit points above zero is told
     * through shot.onHit; one that brings them to zero or below is not.
     */
    public final boolean collideWithShot(Bullet shot) {
        if (this.hitPoints <= 0) {
            return false;
        }
        // Shots of weapon type 17 or 18 with no target pass through every barrier.
        if (shot.target == null && (shot.weaponType == 17 || shot.weaponType == 18)) {
            return false;
        }
        boolean collided = false;
        switch (this.type) {
            case 0:
                this.impulse.set(shot.velocity);
                // Unlike a ball, a shot inside the hub circle of a ring or triple counts as a hit,
                // and so does one touching a blade.
                collided = MathUtil.distanceBetween(shot.position, this.center) <= this.size;
                if (FeelerSet.touches(shot.position, this.shapes[0])) {
                    this.pullToward(shot.position, 0, RING_PUSH * DAMAGE_SCALE >> FixedPoint.NORMAL_PRECISION);
                    collided = true;
                }
                if (FeelerSet.touches(shot.position, this.shapes[1])) {
                    this.pullToward(shot.position, 1, RING_PUSH * DAMAGE_SCALE >> FixedPoint.NORMAL_PRECISION);
                    collided = true;
                }
                break;
            case 3:
                this.impulse.set(shot.velocity);
                collided = MathUtil.distanceBetween(shot.position, this.center) <= this.size;
                if (FeelerSet.touches(shot.position, this.shapes[0])) {
                    this.pullToward(shot.position, 1, TRIPLE_PUSH * DAMAGE_SCALE >> FixedPoint.NORMAL_PRECISION);
                    collided = true;
                }
                if (FeelerSet.touches(shot.position, this.shapes[1])) {
                    this.pullToward(shot.position, 2, TRIPLE_PUSH * DAMAGE_SCALE >> FixedPoint.NORMAL_PRECISION);
                    collided = true;
                }
                if (FeelerSet.touches(shot.position, this.shapes[2])) {
                    this.pullToward(shot.position, 3, TRIPLE_PUSH * DAMAGE_SCALE >> FixedPoint.NORMAL_PRECISION);
                    collided = true;
                }
                break;
            case 5:
                this.impulse.set(shot.velocity);
                if (collided = FeelerSet.touches(shot.position, this.shapes[0])) {
                    if (shot.position.yCoord < this.center.yCoord) {
                        this.pullToward(shot.position, 1, PIVOT_PUSH * DAMAGE_SCALE >> FixedPoint.NORMAL_PRECISION);
                    } else {
                        this.pullToward(shot.position, 0, PIVOT_PUSH * DAMAGE_SCALE >> FixedPoint.NORMAL_PRECISION);
                    }
                }
                break;
            case 6:
                if (FeelerSet.touches(shot.position, this.shapes[0])) {
                    if (this.hitPoints > 0) {
                        // The arm's bar stops shots without taking damage. A weapon type 18 shot
                        // is not stopped while hit points are 32767.
                        if (shot.weaponType != 18 || this.hitPoints != 32767) {
                            shot.onHit();
                        }
                    }
                }
                break;
            case 7:
                this.impulse.set(shot.velocity);
                this.anchor.set(shot.velocity);
                if (collided = FeelerSet.touches(shot.position, this.shapes[0])) {
                    this.pullAlong(shot.position, BOX_PUSH * DAMAGE_SCALE >> FixedPoint.NORMAL_PRECISION);
                }
                break;
            case 8:
                this.impulse.set(shot.velocity);
                if (FeelerSet.touches(shot.position, this.shapes[1])) {
                    this.pullToward(shot.position, 1, GATE_PUSH * DAMAGE_SCALE >> FixedPoint.NORMAL_PRECISION);
                    if (this.hitPoints > 0) {
                        if (shot.weaponType != 18 || this.hitPoints != 32767) {
                            shot.onHit();
                        }
                    }
                } else if (collided = FeelerSet.touches(shot.position, this.shapes[0])) {
                    this.pullToward(shot.position, 0, GATE_PUSH * DAMAGE_SCALE >> FixedPoint.NORMAL_PRECISION);
                }
                break;
        }
        switch (this.state) {
            case 1:
                this.impulse.set(shot.velocity);
                if (collided = MathUtil.distanceBetween(shot.position, this.particles[0].position) <= this.size) {
                    this.impulse.scale(TIP_PUSH * DAMAGE_SCALE >> FixedPoint.NORMAL_PRECISION);
                    this.heading.set(this.impulse);
                }
                break;
            case 2:
            case 3:
                this.impulse.set(shot.velocity);
                this.anchor.set(shot.velocity);
                if (collided = FeelerSet.touches(shot.position, this.shapes[0])) {
                    this.pullAlong(shot.position, SPIN_PUSH * DAMAGE_SCALE >> FixedPoint.NORMAL_PRECISION);
                }
                break;
            case 4:
                this.impulse.set(shot.velocity);
                if (collided = FeelerSet.touches(shot.position, this.shapes[0])) {
                    this.impulse.scale(BURST_PUSH * DAMAGE_SCALE >> FixedPoint.NORMAL_PRECISION);
                    this.particles[5].force.set(this.impulse);
                }
                break;
        }
        // applyHit runs before the onHit check, so the check sees the hit points after damage.
        if (collided) {
            this.applyHit(null, shot);
            if (this.hitPoints > 0) {
                if (shot.weaponType != 18 || this.hitPoints != 32767) {
                    shot.onHit();
                }
            }
        }
        return collided;
    }

    /**
     * Applies one hit. It lowers hit points, updates the frame, spawns break or finish effects,
     * handles destruction, rolls for a bonus drop and reports health. Exactly one of ball and shot
     * is non-null: a ball deals its speed, a shot its damage.
     */
    private void applyHit(Ball ball, Bullet shot) {
        short damage = ball == null ? shot.damage : ball.speed;
        // 32767 hit points are never reduced, so such a barrier can never be destroyed here.
        if (this.hitPoints != 32767) {
            this.hitPoints -= damage;
        }
        // Frames change only when a rotating sprite is set, or a sprite sheet is set for a round
        // tip.
        if (this.fxSprite != null || this.state == 1 && this.replaceSprite != null) {
            switch (this.damageTint) {
                case 1:
                    if (this.frameStep == 0) {
                        this.frameIndex = 0;
                    } else if (this.fxSprite != null) {
                        // frame = frameStep × hp + frameCount, taken to an integer. With frameStep
                        // -0.5 and 5 frames, 4 hit points give -2 + 5 = 3, and 0 hit points give
                        // 5, which the clamp below lowers to 4.
                        this.frameIndex = (byte) ((this.frameStep * (this.hitPoints << FixedPoint.NORMAL_PRECISION) >> FixedPoint.NORMAL_PRECISION) + (this.fxSprite.frameCount << FixedPoint.NORMAL_PRECISION) >> FixedPoint.NORMAL_PRECISION);
                    } else if (this.replaceSprite != null) {
                        this.frameIndex = (byte) ((this.frameStep * (this.hitPoints << FixedPoint.NORMAL_PRECISION) >> FixedPoint.NORMAL_PRECISION) + (this.replaceSprite.frameCount << FixedPoint.NORMAL_PRECISION) >> FixedPoint.NORMAL_PRECISION);
                    }
                    break;
                case 2:
                    if (this.frameIndex == 0) {
                        this.effectTimer = EFFECT_COOLDOWN;
                        this.frameIndex = 1;
                    }
            }
            // Keeps the frame inside 0..frameCount-1; negative results come from hit points above
            // the starting value.
            if (this.frameIndex < 0) {
                this.frameIndex = 0;
            } else if (this.fxSprite != null && this.frameIndex >= this.fxSprite.frameCount) {
                this.frameIndex = (byte) (this.fxSprite.frameCount - 1);
            } else if (this.replaceSprite != null && this.frameIndex >= this.replaceSprite.frameCount) {
                this.frameIndex = (byte) (this.replaceSprite.frameCount - 1);
            }
            if (this.type == 6 && this.state == 1) {
                // The arm's tip radius follows the frame: baseSize times arcScales[frame], a
                // fixed-point multiply.
                this.size = this.baseSize * this.arcScales[this.frameIndex] >> FixedPoint.NORMAL_PRECISION;
            }
        }
        // The break effect is spawned only while the barrier survives the hit.
        if (this.world != null) {
            if (this.hitPoints > 0) {
                this.world.addSprite(this.breakFx, this.position.xCoord, this.position.yCoord, false);
            }
        }
        if (this.hitPoints <= 0) {
            if (this.world != null) {
                // The finish effect is kept with its serial, so tick can move it along with
                // position and remove can notify its owner.
                this.fxRecord = this.world.addSprite(this.finishFx, this.position.xCoord, this.position.yCoord, false);
                if (this.fxRecord != null) {
                    this.fxSerial = this.fxRecord.serialId;
                }
            }
            // A barrier with no end piece, or whose end piece is not repeatable, is removed at
            // once, except pivots and squares, which instead come loose and fall.
            if (this.state == 0 && this.type != 5 && this.type != 7 || !this.repeatable && this.type != 5 && this.type != 7) {
                this.remove();
            } else {
                switch (this.state) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        // The broken piece gets a new particle at the tip node's spot, so it moves
                        // freely while the chain stays intact; partsActive records this for
                        // saving.
                        this.particles[0] = new AimTrail(this.nodes[this.nodes.length - 1].position.xCoord, this.nodes[this.nodes.length - 1].position.yCoord, PART_RADIUS);
                        this.partsActive = true;
                        if (ball != null || shot != null) {
                            this.delta.set(this.impulse);
                        }
                        // The piece is pushed along the last hit impulse at a third of its
                        // strength.
                        this.delta.scale(RECOIL_IMPULSE);
                        this.particles[0].force.set(this.delta);
                }
                switch (this.type) {
                    case 5:
                    case 7:
                        if (this.type == 7) {
                            for (int i = 0; i < this.particles.length; ++i) {
                                this.particles[i].collidable = true;
                            }
                        }
                        // Pivots and squares are pushed against the ball's direction but along a
                        // shot's; squares first become collidable so the falling box hits things.
                        if (ball != null) {
                            this.delta.set(this.impulse);
                            this.delta.scale(-FixedPoint.ONE);
                        } else if (shot != null) {
                            this.delta.set(this.impulse);
                        }
                        this.delta.scale(RECOIL_IMPULSE);
                        this.particles[0].force.set(this.delta);
                }
            }
        }
        // Hits with zero damage never drop bonuses; the drop spawns at the chain's last node if
        // there is one, otherwise at center.
        if (damage > 0) {
            if (Math.abs(RandomUtil.random.nextInt()) % 100 < this.drops) {
                if (this.nodes != null) {
                    if (this.world != null) {
                        this.world.trySpawnBonus(this.nodes[this.nodes.length - 1].position.xCoord, this.nodes[this.nodes.length - 1].position.yCoord);
                    }
                } else if (this.world != null) {
                    this.world.trySpawnBonus(this.center.xCoord, this.center.yCoord);
                }
            }
        }
        // No health display for barriers that can't be damaged or whose hit points fell below
        // zero.
        if (this.hitPoints == 32767 || this.hitPoints < 0) {
            return;
        }
        byte relative;
        // Percentage of the starting hit points, kept in 0..100; 30 of 120 gives 25.
        int t = 100 * this.hitPoints / this.startingHitPoints;
        if ((relative = (byte) t) < 0) {
            relative = 0;
        } else if (relative > 100) {
            relative = 100;
        }
        Board.showTargetHealth(relative);
    }

    /**
     * Ends the barrier or its end piece: hit points go to zero, the score gains the starting hit
     * points, and the finish effect's owner is told. A repeatable end piece, or any arm, is reset
     * and kept; everything else is unlinked from its parent and queued for removal by the world.
     */
    private void remove() {
        this.hitPoints = 0;
        if (this.startingHitPoints != 32767) {
            GameplayScreen2.addScore(this.startingHitPoints);
        }
        if (this.fxRecord != null && this.fxRecord.isOwnerEnabled()) {
            this.fxRecord.notifyOwner();
            this.fxRecord = null;
            this.fxSerial = -1;
        }
        // Repeatable pieces with an end piece and all arms take the else branch and stay in the
        // world.
        if (!(this.state != 0 && this.repeatable) && this.type != 6) {
            if (this.parent != null) {
                this.unlinkChild(this.parent);
            }
            this.world.queueBarrierRemoval(this);
        } else {
            // Back to bare chain, and the world's block counters each drop by one.
            this.state = 0;
            --this.world.blocksLeft;
            --this.world.blockHitPointsLeft;
            if (this.type == 6) {
                // The arm becomes immune again, so later hits leave it at 32767.
                this.hitPoints = 32767;
            }
        }
    }

    /**
     * Called on the child with its parent: takes the child out of the parent's list and marks the
     * parent detached once it has no children left.
     */
    private void unlinkChild(Barrier barrier) {
        barrier.children.removeElement(this);
        if (barrier.children.isEmpty()) {
            barrier.detached = true;
        }
    }

    /**
     * Holds the four-corner diamond shape: each side to edgeLength and both diagonals to width,
     * with each constraint given a weight of HALF. The outer loop runs one pass.
     */
    private void relaxParts() {
        for (int i = 0; i < 1; ++i) {
            for (int i2 = 0; i2 < 4; ++i2) {
                MathUtil.constrainDistance(this.particles[i2].position, this.particles[(i2 + 1) % 4].position, this.edgeLength, FixedPoint.HALF);
            }
            MathUtil.constrainDistance(this.particles[0].position, this.particles[2].position, this.width, FixedPoint.HALF);
            MathUtil.constrainDistance(this.particles[1].position, this.particles[3].position, this.width, FixedPoint.HALF);
        }
    }

    /**
     * Restores distances and pins after particles move, first for the layout and then for the end
     * piece. tick runs it after integrating and before re-placing the hit polygons.
     */
    private void solveParts() {
        switch (this.type) {
            case 1:
            case 6:
                for (int i2 = 0; i2 < 1; ++i2) {
                    // The anchor node is pinned to center, the first link uses weight ZERO, and
                    // later links use HALF.
                    this.nodes[0].position.set(this.center);
                    if (this.nodes.length > 1) {
                        MathUtil.constrainDistance(this.nodes[0].position, this.nodes[1].position, this.height, FixedPoint.ZERO);
                    }
                    this.nodes[0].previous.set(this.nodes[0].position);
                    for (int i3 = 2; i3 < this.nodes.length; ++i3) {
                        MathUtil.constrainDistance(this.nodes[i3 - 1].position, this.nodes[i3].position, this.height, FixedPoint.HALF);
                    }
                }
                break;
            case 0:
            case 8:
                for (int i4 = 0; i4 < 1; ++i4) {
                    // The two ends are held 2 × (radius + size) apart using particles[0].limit.
                    MathUtil.constrainDistance(this.particles[0].position, this.particles[1].position, this.radius + this.size << 1, this.particles[0].limit);
                }
                // Both ends and their previous positions are shifted together so their midpoint
                // returns to center. For ends at (-12,0) and (10,0) around center (0,0), the
                // midpoint is (-1,0), so both move +1 in x; the bar can turn but not drift.
                int n = this.particles[0].position.xCoord + this.particles[1].position.xCoord >> 1;
                int n2 = this.particles[0].position.yCoord + this.particles[1].position.yCoord >> 1;
                n = this.center.xCoord - n;
                n2 = this.center.yCoord - n2;
                this.particles[0].position.addXY(n, n2);
                this.particles[0].previous.addXY(n, n2);
                this.particles[1].position.addXY(n, n2);
                this.particles[1].previous.addXY(n, n2);
                break;
            case 3:
                // The hub particle is pinned before and after each push, so only the tips move.
                this.particles[0].position.set(this.center);
                // Target spacing between tips, the spoke length divided by a constant. Three
                // passes push each tip to spoke length from the hub and to this spacing from the
                // next tip, cycling 1→2, 2→3, 3→1.
                int i5 = (this.radius + this.size - SPOKE_INSET << FixedPoint.NORMAL_PRECISION) / (37814272 / FixedPoint.THOUSAND);
                for (int i6 = 0; i6 < 3; ++i6) {
                    for (int i7 = 1; i7 < 4; ++i7) {
                        MathUtil.pushApart(this.particles[i7].position, this.particles[0].position, this.radius + this.size - SPOKE_INSET, FixedPoint.HALF);
                        MathUtil.pushApart(this.particles[i7].position, this.particles[i7 % 3 + 1].position, i5, FixedPoint.HALF);
                        this.particles[0].position.set(this.center);
                    }
                }
                break;
            case 4:
                for (int i8 = 0; i8 < 1; ++i8) {
                    // While attached, both ends are pinned, to center and tail, with previous
                    // matched and the end links given weight ZERO; once detached the ends are free
                    // and only the distances are held.
                    if (!this.detached) {
                        this.nodes[0].position.set(this.center);
                    }
                    MathUtil.constrainDistance(this.nodes[0].position, this.nodes[1].position, this.height, FixedPoint.ZERO);
                    if (!this.detached) {
                        this.nodes[0].previous.set(this.nodes[0].position);
                    }
                    for (int i9 = 2; i9 < this.nodes.length - 1; ++i9) {
                        MathUtil.constrainDistance(this.nodes[i9 - 1].position, this.nodes[i9].position, this.height, FixedPoint.HALF);
                    }
                    if (!this.detached) {
                        this.nodes[this.nodes.length - 1].position.set(this.tail);
                    }
                    MathUtil.constrainDistance(this.nodes[this.nodes.length - 1].position, this.nodes[this.nodes.length - 2].position, this.height, FixedPoint.ZERO);
                    if (!this.detached) {
                        this.nodes[this.nodes.length - 1].previous.set(this.nodes[this.nodes.length - 1].position);
                    }
                }
                break;
            case 5:
                for (int i10 = 0; i10 < 1; ++i10) {
                    // The pendulum length is held to radius. While alive, the pivot is pinned to
                    // center and the swinging end is pulled toward the rest node with target
                    // distance ZERO; once destroyed, only the length is held and the pendulum
                    // falls.
                    MathUtil.constrainDistance(this.particles[0].position, this.particles[1].position, this.radius, FixedPoint.HALF);
                    if (this.hitPoints > 0) {
                        this.particles[0].position.set(this.center);
                        MathUtil.constrainDistance(this.nodes[0].position, this.particles[1].position, FixedPoint.ZERO, 589824 / FixedPoint.TEN);
                    }
                }
                break;
            case 7:
                this.relaxParts();
        }
        switch (this.state) {
            case 2:
            case 3:
                this.relaxParts();
                return;
            case 4:
                // Star: the five sides to width, the five spokes to outerRadius, and all five
                // diagonals (0–2, 0–3, 1–3, 1–4, 2–4) to size, each with weight HALF.
                for (int i2 = 0; i2 < 1; ++i2) {
                    for (int i3 = 0; i3 < 5; ++i3) {
                        MathUtil.constrainDistance(this.particles[i3].position, this.particles[(i3 + 1) % 5].position, this.width, FixedPoint.HALF);
                        MathUtil.constrainDistance(this.particles[i3].position, this.particles[5].position, this.outerRadius, FixedPoint.HALF);
                    }
                    for (int i4 = 0; i4 < 2; ++i4) {
                        MathUtil.constrainDistance(this.particles[i4].position, this.particles[i4 + 2].position, this.size, FixedPoint.HALF);
                        MathUtil.constrainDistance(this.particles[i4].position, this.particles[i4 + 3].position, this.size, FixedPoint.HALF);
                    }
                    MathUtil.constrainDistance(this.particles[2].position, this.particles[4].position, this.size, FixedPoint.HALF);
                }
                return;
        }
    }

    /**
     * Draws the layout, then the end piece. World coordinates are fixed point shifted by
     * NORMAL_PRECISION; when not mirrored, world y becomes screen x and world x is subtracted from
     * 320 for screen y, and the mirrored view applies its own offsets as written in each branch.
     */
    public final void paint(Graphics g) {
        g.setColor(255);
        switch (this.type) {
            case 0: {
                if (this.fxSprite != null && this.baseSprite != null) {
                    // The bar's angle from end 0 to end 1 turns the rest blade offset in bits[1];
                    // the second blade is drawn at its reflection through the hub.
                    short angle = (short) MathUtil.angleOf(this.particles[1].position.yCoord - this.particles[0].position.yCoord, this.particles[1].position.xCoord - this.particles[0].position.xCoord);
                    MathUtil.rotateVector(this.bits[1], this.center, angle, this.bits[0]);
                    GameHelper.drawAnimatedSprite(g, this.fxSprite, this.bits[0].xCoord, this.bits[0].yCoord, angle, (byte) 0, true);
                    this.bits[0].xCoord = -this.bits[0].xCoord + (this.center.xCoord << 1);
                    this.bits[0].yCoord = -this.bits[0].yCoord + (this.center.yCoord << 1);
                    GameHelper.drawAnimatedSprite(g, this.fxSprite, this.bits[0].xCoord, this.bits[0].yCoord, angle, (byte) 0, true);
                    GameHelper.drawAnimatedSprite(g, this.baseSprite, this.center.xCoord, this.center.yCoord, angle, (byte) 0, true);
                    break;
                }
                int n;
                int n2;
                // Without sprites the hub is drawn as a circle of radius size, with n and n2 as
                // the top-left of its bounding box in screen pixels.
                if (!GameplayScreen2.mirrored) {
                    n = this.center.yCoord - this.size >> FixedPoint.NORMAL_PRECISION;
                    n2 = 320 - (this.center.xCoord >> FixedPoint.NORMAL_PRECISION);
                } else {
                    n = 240 - (this.center.yCoord >> FixedPoint.NORMAL_PRECISION) - (this.size >> FixedPoint.NORMAL_PRECISION);
                    n2 = this.center.xCoord >> FixedPoint.NORMAL_PRECISION;
                }
                n2 = n2 - (this.size >> FixedPoint.NORMAL_PRECISION);
                g.setColor(this.color);
                // Width and height are 2 × size in whole pixels: size × (2 << P) >> P >> P.
                g.drawArc(n, n2, this.size * (2 << FixedPoint.NORMAL_PRECISION) >> FixedPoint.NORMAL_PRECISION >> FixedPoint.NORMAL_PRECISION, (2 << FixedPoint.NORMAL_PRECISION) * this.size >> FixedPoint.NORMAL_PRECISION >> FixedPoint.NORMAL_PRECISION, 0, 360);
                GameHelper.outlinePolygon(g, this.shapes[0], GameplayScreen2.mirrored);
                GameHelper.outlinePolygon(g, this.shapes[1], GameplayScreen2.mirrored);
                break;
            }
            case 1:
            case 6:
                g.setColor(this.lineColor);
                // One segment per pair of neighbouring nodes, so count nodes give count - 1 lines.
                for (int i = 0; i < this.nodes.length - 1; ++i) {
                    if (GameplayScreen2.mirrored) {
                        g.drawLine(239 - (this.nodes[i].position.yCoord >> FixedPoint.NORMAL_PRECISION), (this.nodes[i].position.xCoord >> FixedPoint.NORMAL_PRECISION) - 1, 239 - (this.nodes[i + 1].position.yCoord >> FixedPoint.NORMAL_PRECISION), (this.nodes[i + 1].position.xCoord >> FixedPoint.NORMAL_PRECISION) - 1);
                    } else {
                        g.drawLine(this.nodes[i].position.yCoord >> FixedPoint.NORMAL_PRECISION, 320 - (this.nodes[i].position.xCoord >> FixedPoint.NORMAL_PRECISION), this.nodes[i + 1].position.yCoord >> FixedPoint.NORMAL_PRECISION, 320 - (this.nodes[i + 1].position.xCoord >> FixedPoint.NORMAL_PRECISION));
                    }
                }
                if (this.type == 6) {
                    // Without a sheet the arm's bar polygon is outlined; with one, the sprite is
                    // placed off node 0 by halfWidth.
                    if (this.armSheet == null) {
                        g.setColor(this.color);
                        GameHelper.outlinePolygon(g, this.shapes[0], GameplayScreen2.mirrored);
                    } else {
                        GameHelper.drawSpriteAt(g, this.armSheet, this.nodes[0].position.xCoord - this.halfWidth - 1, this.nodes[0].position.yCoord - 1, 0);
                    }
                }
                break;
            case 2:
                g.setColor(this.lineColor);
                // The line is drawn only while it has hit points left.
                if (this.hitPoints > 0) {
                    if (GameplayScreen2.mirrored) {
                        g.drawLine(239 - (this.nodes[0].position.yCoord >> FixedPoint.NORMAL_PRECISION), (this.nodes[0].position.xCoord >> FixedPoint.NORMAL_PRECISION) - 1, 239 - (this.nodes[1].position.yCoord >> FixedPoint.NORMAL_PRECISION), (this.nodes[1].position.xCoord >> FixedPoint.NORMAL_PRECISION) - 1);
                        break;
                    }
                    g.drawLine(this.nodes[0].position.yCoord >> FixedPoint.NORMAL_PRECISION, 320 - (this.nodes[0].position.xCoord >> FixedPoint.NORMAL_PRECISION), this.nodes[1].position.yCoord >> FixedPoint.NORMAL_PRECISION, 320 - (this.nodes[1].position.xCoord >> FixedPoint.NORMAL_PRECISION));
                    break;
                }
                break;
            case 3: {
                if (this.fxSprite != null && this.baseSprite != null) {
                    for (int i = 1; i < 4; ++i) {
                        short angle = (short) MathUtil.angleOf(this.particles[i].position.yCoord - this.particles[0].position.yCoord, this.particles[i].position.xCoord - this.particles[0].position.xCoord);
                        // Each spoke sprite is placed by turning that spoke's rest anchor by the
                        // current spoke angle plus 90 plus 120 per spoke index, modulo 360.
                        MathUtil.rotateVector(this.bits[i], this.center, (angle + 90 + (i - 1) * 120) % 360, this.bits[0]);
                        GameHelper.drawAnimatedSprite(g, this.fxSprite, this.bits[0].xCoord, this.bits[0].yCoord, angle, (byte) 0, true);
                    }
                    short angle = (short) MathUtil.angleOf(this.particles[1].position.yCoord - this.particles[0].position.yCoord, this.particles[1].position.xCoord - this.particles[0].position.xCoord);
                    GameHelper.drawAnimatedSprite(g, this.baseSprite, this.center.xCoord, this.center.yCoord, angle, (byte) 0, true);
                    break;
                }
                int n;
                int n2;
                if (!GameplayScreen2.mirrored) {
                    n = this.center.yCoord - this.size >> FixedPoint.NORMAL_PRECISION;
                    n2 = 320 - (this.center.xCoord >> FixedPoint.NORMAL_PRECISION) - (this.size >> FixedPoint.NORMAL_PRECISION);
                } else {
                    n = 240 - (this.center.yCoord >> FixedPoint.NORMAL_PRECISION) - (this.size >> FixedPoint.NORMAL_PRECISION);
                    n2 = this.center.xCoord - this.size >> FixedPoint.NORMAL_PRECISION;
                }
                g.setColor(this.color);
                g.drawArc(n, n2, this.size << 1 >> FixedPoint.NORMAL_PRECISION, this.size << 1 >> FixedPoint.NORMAL_PRECISION, 0, 360);
                GameHelper.outlinePolygon(g, this.shapes[0], GameplayScreen2.mirrored);
                GameHelper.outlinePolygon(g, this.shapes[1], GameplayScreen2.mirrored);
                GameHelper.outlinePolygon(g, this.shapes[2], GameplayScreen2.mirrored);
                break;
            }
            case 4:
                g.setColor(this.lineColor);
                for (int i = 0; i < this.nodes.length - 1; ++i) {
                    if (GameplayScreen2.mirrored) {
                        g.drawLine(240 - (this.nodes[i].position.yCoord >> FixedPoint.NORMAL_PRECISION), this.nodes[i].position.xCoord >> FixedPoint.NORMAL_PRECISION, 240 - (this.nodes[i + 1].position.yCoord >> FixedPoint.NORMAL_PRECISION), this.nodes[i + 1].position.xCoord >> FixedPoint.NORMAL_PRECISION);
                    } else {
                        g.drawLine(this.nodes[i].position.yCoord >> FixedPoint.NORMAL_PRECISION, 320 - (this.nodes[i].position.xCoord >> FixedPoint.NORMAL_PRECISION), this.nodes[i + 1].position.yCoord >> FixedPoint.NORMAL_PRECISION, 320 - (this.nodes[i + 1].position.xCoord >> FixedPoint.NORMAL_PRECISION));
                    }
                }
                break;
            case 5: {
                if (this.fxSprite == null) {
                    // A fill or outline colour equal to -65281 is skipped, so either can be turned
                    // off by that value.
                    if (this.fillColor != -65281) {
                        g.setColor(this.fillColor);
                        GameHelper.fillPolygon(g, this.shapes[0], GameplayScreen2.mirrored);
                    }
                    if (this.color != -65281) {
                        g.setColor(this.color);
                        GameHelper.outlinePolygon(g, this.shapes[0], GameplayScreen2.mirrored);
                    }
                    break;
                }
                short angle = (short) MathUtil.angleOf(this.particles[0].position.yCoord - this.particles[1].position.yCoord, this.particles[0].position.xCoord - this.particles[1].position.xCoord);
                GameHelper.drawAnimatedSprite(g, this.fxSprite, this.particles[0].position.xCoord, this.particles[0].position.yCoord, angle, (byte) 0, true);
                break;
            }
            case 7: {
                if (this.fxSprite != null) {
                    // The box sprite sits at the midpoint of corners 0 and 2 and is turned along
                    // the axis from corner 2 to corner 0; frameIndex shows the damage frame.
                    short angle = (short) MathUtil.angleOf(this.particles[0].position.yCoord - this.particles[2].position.yCoord, this.particles[0].position.xCoord - this.particles[2].position.xCoord);
                    Vector2.difference(this.particles[2].position, this.particles[0].position, this.delta);
                    this.delta.divide(2 << FixedPoint.NORMAL_PRECISION);
                    this.delta.add(this.particles[0].position);
                    GameHelper.drawAnimatedSprite(g, this.fxSprite, this.delta.xCoord, this.delta.yCoord, angle, this.frameIndex, true);
                    break;
                }
                g.setColor(this.color);
                GameHelper.outlinePolygon(g, this.shapes[0], GameplayScreen2.mirrored);
                break;
            }
            case 8: {
                if (this.fxSprite != null) {
                    short angle = (short) MathUtil.angleOf(this.particles[0].position.yCoord - this.particles[1].position.yCoord, this.particles[0].position.xCoord - this.particles[1].position.xCoord);
                    GameHelper.drawAnimatedSprite(g, this.fxSprite, this.center.xCoord, this.center.yCoord, angle, this.frameIndex, true);
                    break;
                }
                if (this.fillColor != -65281) {
                    g.setColor(this.fillColor);
                    GameHelper.fillPolygon(g, this.shapes[0], GameplayScreen2.mirrored);
                    GameHelper.fillPolygon(g, this.shapes[1], GameplayScreen2.mirrored);
                }
                if (this.color != -65281) {
                    g.setColor(this.color);
                    GameHelper.outlinePolygon(g, this.shapes[0], GameplayScreen2.mirrored);
                    GameHelper.outlinePolygon(g, this.shapes[1], GameplayScreen2.mirrored);
                    break;
                }
                break;
            }
        }
        switch (this.state) {
            case 1: {
                if (this.fxSprite != null) {
                    // The tip sprite is turned along the last rope segment, from the tip node
                    // toward the node before it.
                    short angle = (short) MathUtil.angleOf(this.nodes[this.nodes.length - 2].position.yCoord - this.nodes[this.nodes.length - 1].position.yCoord, this.nodes[this.nodes.length - 2].position.xCoord - this.nodes[this.nodes.length - 1].position.xCoord);
                    GameHelper.drawAnimatedSprite(g, this.fxSprite, this.particles[0].position.xCoord, this.particles[0].position.yCoord, angle, this.frameIndex, true);
                } else if (this.replaceSprite != null) {
                    // The sheet frame is drawn with its corner baseSize up and left of the tip
                    // particle.
                    GameHelper.drawSpriteAt(g, this.replaceSprite, this.particles[0].position.xCoord - this.baseSize, this.particles[0].position.yCoord - this.baseSize, this.frameIndex);
                } else {
                    g.setColor(this.color);
                    int n3;
                    int n4;
                    if (!GameplayScreen2.mirrored) {
                        n3 = (this.particles[0].position.yCoord >> FixedPoint.NORMAL_PRECISION) - (this.size >> FixedPoint.NORMAL_PRECISION);
                        n4 = 320 - (this.particles[0].position.xCoord >> FixedPoint.NORMAL_PRECISION);
                    } else {
                        n3 = 240 - (this.particles[0].position.yCoord >> FixedPoint.NORMAL_PRECISION) - (this.size >> FixedPoint.NORMAL_PRECISION);
                        n4 = this.particles[0].position.xCoord >> FixedPoint.NORMAL_PRECISION;
                    }
                    g.drawArc(n3, n4 - (this.size >> FixedPoint.NORMAL_PRECISION), this.size << 1 >> FixedPoint.NORMAL_PRECISION, this.size << 1 >> FixedPoint.NORMAL_PRECISION, 0, 360);
                }
                break;
            }
            case 2:
            case 3: {
                if (this.fxSprite != null) {
                    short angle = (short) MathUtil.angleOf(this.particles[0].position.yCoord - this.particles[2].position.yCoord, this.particles[0].position.xCoord - this.particles[2].position.xCoord);
                    Vector2.difference(this.particles[2].position, this.particles[0].position, this.delta);
                    this.delta.divide(2 << FixedPoint.NORMAL_PRECISION);
                    this.delta.add(this.particles[0].position);
                    GameHelper.drawAnimatedSprite(g, this.fxSprite, this.delta.xCoord, this.delta.yCoord, angle, (byte) 0, true);
                    break;
                }
                if (this.fillColor != -65281) {
                    g.setColor(this.fillColor);
                    GameHelper.fillPolygon(g, this.shapes[0], GameplayScreen2.mirrored);
                }
                if (this.color != -65281) {
                    g.setColor(this.color);
                    GameHelper.outlinePolygon(g, this.shapes[0], GameplayScreen2.mirrored);
                    break;
                }
                break;
            }
            case 4: {
                if (this.fxSprite != null) {
                    short angle = (short) MathUtil.angleOf(this.particles[0].position.yCoord - this.particles[5].position.yCoord, this.particles[0].position.xCoord - this.particles[5].position.xCoord);
                    GameHelper.drawAnimatedSprite(g, this.fxSprite, this.particles[5].position.xCoord, this.particles[5].position.yCoord, angle, this.frameIndex, true);
                    break;
                }
                g.setColor(this.color);
                GameHelper.outlinePolygon(g, this.shapes[0], GameplayScreen2.mirrored);
                break;
            }
        }
    }

    /**
     * Writes the mutable state in a fixed order that readState reads back: hit points, state,
     * nodes, the partsActive flag, particles, shapes, heading, the detached flag, child ids,
     * fxSerial, effectTimer and frameIndex. Each array is preceded by its length as a byte, or 0
     * when the array is null.
     */
    public final void writeState(DataOutputStream out) throws IOException {
        out.writeShort(this.hitPoints);
        out.writeByte(this.state);
        if (this.nodes == null) {
            out.writeByte(0);
        } else {
            out.writeByte((byte) this.nodes.length);
            for (int i = 0; i < this.nodes.length; ++i) {
                this.nodes[i].writeState(out);
            }
        }
        out.writeBoolean(this.partsActive);
        if (this.particles == null) {
            out.writeByte(0);
        } else {
            out.writeByte((byte) this.particles.length);
            for (int i = 0; i < this.particles.length; ++i) {
                this.particles[i].writeState(out);
            }
        }
        if (this.shapes == null) {
            out.writeByte(0);
        } else {
            out.writeByte((byte) this.shapes.length);
            for (int i = 0; i < this.shapes.length; ++i) {
                this.shapes[i].writeState(out);
            }
        }
        GameHelper.writeVector2(out, this.heading);
        out.writeBoolean(this.detached);
        // Children are saved by id only, with -1 written when the list is null; readState uses the
        // ids to drop children that had been unlinked.
        if (this.children != null) {
            byte children = (byte) this.children.size();
            out.writeByte(children);
            for (int i = 0; i < children; ++i) {
                out.writeByte(((Barrier) this.children.elementAt(i)).id);
            }
        } else {
            out.writeByte(-1);
        }
        out.writeInt(this.fxSerial);
        out.writeInt(this.effectTimer);
        out.writeByte(this.frameIndex);
    }

    /**
     * Reads what writeState wrote, in the same order, into the existing nodes, particles and
     * shapes. The barrier must already be built with arrays at least as long as the saved counts,
     * since nothing is allocated for them.
     */
    public final void readState(DataInputStream in) throws IOException {
        this.hitPoints = in.readShort();
        this.state = in.readByte();
        byte items = in.readByte();
        for (int i = 0; i < items; ++i) {
            this.nodes[i].readState(in);
        }
        this.partsActive = in.readBoolean();
        // A piece that had broken loose gets its own particle again before its state is read, so
        // it is not tied to the tip node.
        if (this.partsActive && this.particles != null && this.particles.length >= 1) {
            this.particles[0] = new AimTrail();
        }
        items = in.readByte();
        for (int i = 0; i < items; ++i) {
            this.particles[i].readState(in);
        }
        items = in.readByte();
        for (int i = 0; i < items; ++i) {
            this.shapes[i].readState(in);
        }
        GameHelper.readVector2(in, this.heading);
        this.detached = in.readBoolean();
        byte children;
        if ((children = in.readByte()) != -1) {
            byte[] ids = new byte[children];
            for (int i = 0; i < children; ++i) {
                ids[i] = in.readByte();
            }
            // Walks backwards so removing an entry does not skip the next one; children are only
            // dropped, never added.
            for (int i = (byte) this.children.size() - 1; i >= 0; --i) {
                if (!GameHelper.containsByte(ids, ((Barrier) this.children.elementAt(i)).id)) {
                    this.children.removeElementAt(i);
                }
            }
        }
        this.fxSerial = in.readInt();
        this.effectTimer = in.readInt();
        this.frameIndex = in.readByte();
        // The finish effect is found again by its saved serial; world.findSprite determines what
        // is returned for -1.
        if (this.world != null) {
            this.fxRecord = this.world.findSprite(this.fxSerial);
        }
    }

    public final byte getSaveId() {
        return this.id;
    }

    /**
     * False only for 32767 hit points on a layout other than a row; rows always report true.
     */
    public final boolean isDestructible() {
        if (this.hitPoints == 32767 && this.type != 4) {
            return false;
        }
        return true;
    }

    static {
        // Pushes for ring, gate and triple are eleven whole units; the other pushes are plain
        // whole-unit multiples except BURST_PUSH, which is FixedPoint.TEN.
        RING_PUSH = FixedPoint.TEN + FixedPoint.ONE;
        GATE_PUSH = FixedPoint.TEN + FixedPoint.ONE;
        TRIPLE_PUSH = FixedPoint.TEN + FixedPoint.ONE;
        PIVOT_PUSH = 3 << FixedPoint.NORMAL_PRECISION;
        BOX_PUSH = 10 << FixedPoint.NORMAL_PRECISION;
        TIP_PUSH = 5 << FixedPoint.NORMAL_PRECISION;
        SPIN_PUSH = 12 << FixedPoint.NORMAL_PRECISION;
        BURST_PUSH = FixedPoint.TEN;
        // (ONE << P) / (3 << P) is ONE / 3 with integer division.
        RECOIL_IMPULSE = (FixedPoint.ONE << FixedPoint.NORMAL_PRECISION) / (3 << FixedPoint.NORMAL_PRECISION);
        DAMAGE_SCALE = FixedPoint.SCALE_FACTOR;
        PART_RADIUS = FixedPoint.ONE;
        ROPE_RADIUS = FixedPoint.HALF;
        RING_MASS = FixedPoint.ONE;
        GATE_MASS = 6160384 / FixedPoint.HUNDRED;
        TRIPLE_MASS = FixedPoint.ONE;
        PIVOT_MASS = FixedPoint.ONE;
        BOX_MASS = 6488064 / FixedPoint.HUNDRED;
        TIP_MASS = 6488064 / FixedPoint.HUNDRED;
        SPIN_MASS = 6488064 / FixedPoint.HUNDRED;
        BURST_PART_MASS = FixedPoint.ONE;
        RAIL_MASS = FixedPoint.ONE;
        ROW_MASS = FixedPoint.ONE;
        LINE_MASS = 6488064 / FixedPoint.HUNDRED;
        ARM_MASS = FixedPoint.ONE;
        SPOKE_INSET = FixedPoint.ONE;
        // (8 << 2P) / TEN, the hit frame's duration in elapsed units.
        EFFECT_COOLDOWN = (8 << FixedPoint.NORMAL_PRECISION << FixedPoint.NORMAL_PRECISION) / FixedPoint.TEN;
    }
}
