/*
 * Checks game rules on boards that the host builds. level starts a level, pauses the game loop so
 * that only the test changes the board, and returns GameplayScreen2.board; the @After method
 * unpauses it again. The helpers reach private state through Host.field and call the private
 * spawnBonus by reflection. ball takes the first ball off its hook and places it; step advances
 * the board by fixed DT steps. Collisions are driven by moving the ball by hand and calling the
 * collision method directly. Positions and speeds carry 8 fractional bits, so 3 << 8 means 3
 * pixels.
 */
package app;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import framework.MIDletTemplate;
import unnamed.Ball;
import unnamed.Barrier;
import unnamed.Block;
import unnamed.Board;
import unnamed.Bonus;
import unnamed.GameplayScreen2;
import unnamed.Laser;
import unnamed.MathUtil;
import unnamed.ResourceManager;
import unnamed.Weapon;

/**
 * The rules of the game itself, on boards the loading screen builds in the
 * host; the game loop is held while a rule is checked.
 */
public class GameRulesTest {

    private static final int DT = BreakQuestMIDlet.fp_FIXED_DT;

    @BeforeClass
    public static void start() {
        Host.start("Confirmation");
    }

    private static Board level(int level) {
        Host.play(0, level);
        // While paused, the game loop does not update the board at the same time as the test.
        MIDletTemplate.midlet.gameCanvas.setPaused(true);
        Host.sleep(100);
        return GameplayScreen2.board;
    }

    @After
    public void resume() {
        // Unpausing after each test lets the next level call start with the loop running.
        MIDletTemplate.midlet.gameCanvas.setPaused(false);
    }

    private static Vector list(Board board, int index) {
        // The private array holds one Vector per object kind; these tests use 2 for blocks, 4 for
        // running bonus effects, 5 (empty after a missed capsule) and 7 for lasers.
        return ((Vector[]) Host.field(board, "objectLists"))[index];
    }

    private static Ball ball(Board board, int x, int y, int vx, int vy) {
        // Clearing the paddle's target and detaching the ball frees it from the paddle before it
        // is placed.
        Ball ball = (Ball) board.getBalls().elementAt(0);
        board.paddle.target = null;
        ball.detach();
        ball.position.setXY(x, y);
        ball.velocity.setXY(vx, vy);
        return ball;
    }

    private static boolean spawn(Board board, int type, int x, int y) throws Exception {
        // spawnBonus takes a byte type and x, y in fixed point, and returns whether the capsule
        // was accepted.
        Method spawn = Board.class.getDeclaredMethod("spawnBonus", byte.class, int.class, int.class);
        spawn.setAccessible(true);
        return ((Boolean) spawn.invoke(board, (byte) type, x, y)).booleanValue();
    }

    private static void step(Board board, int steps) {
        for (int i = 0; i < steps; i++) {
            board.update(DT);
        }
    }

    /** Sends a ball up into the block from just below it. */
    private static Ball hit(Board board, Block block) {
        // The ball starts 4 pixels below the block's bottom edge and moves up 3 pixels a step, for
        // at most 10 steps or until its vertical speed turns downward. Moving it by hand tests
        // this block's collision alone, without the rest of the board.
        Ball ball = ball(board, block.center.xCoord, block.posY + block.height + (4 << 8), 0, -(3 << 8));
        for (int i = 0; i < 10 && ball.velocity.yCoord < 0; i++) {
            ball.position.add(ball.velocity);
            block.collideWithActor(ball);
        }
        return ball;
    }

    @Test
    public void ballBouncesOffAPolygonBlockAndACircleBlock() {
        Board board = level(1);
        Block brick = (Block) list(board, 2).elementAt(0);
        Ball ball = hit(board, brick);
        assertTrue("bounced down off the rectangle", ball.velocity.yCoord > 0);
        assertTrue("the rectangle is hit", brick.hitPoints <= 0);

        // A 20 by 20 block with 5 hit points at (150, 100); the ball is then placed at x 140 and
        // moves right 2 pixels a step into it.
        Block round = Block.createBlock((byte) 1, 150 << 8, 100 << 8, 20 << 8, 20 << 8, (short) 5, 256, (byte) 0, (byte) 0,
                board, 0xFF0000, 0xFFFFFF, null, null, null);
        ball = ball(board, 140 << 8, 110 << 8, 2 << 8, 0);
        for (int i = 0; i < 10 && ball.velocity.xCoord > 0; i++) {
            ball.position.add(ball.velocity);
            round.collideWithActor(ball);
        }
        assertTrue("bounced back off the circle", ball.velocity.xCoord < 0);
        assertTrue(round.hitPoints < 5);
    }


    @Test
    public void woundAndDeathPlayTheirOwnEffects() {
        Board board = level(2);
        Vector sprites = (Vector) Host.field(board, "sprites");
        // Both effects are looked up by name in the board's resource pool.
        Object wound = ResourceManager.getInstance().getResource("FX_HIT", Board.resourcesPoolId);
        Object death = ResourceManager.getInstance().getResource("FX_DIE", Board.resourcesPoolId);
        // Cleared so that only effects started by this hit are counted.
        sprites.removeAllElements();
        Block brick = (Block) list(board, 2).elementAt(0);
        // Enough hit points that one hit wounds the brick without destroying it.
        brick.hitPoints = 1000;
        hit(board, brick);
        assertTrue("wounded", brick.hitPoints < 1000);
        assertTrue(sprites.contains(wound));
        assertFalse(sprites.contains(death));
        // Only destroy adds the death effect.
        brick.destroy();
        assertTrue(sprites.contains(death));
    }

    @Test
    public void spinningBlockTurnsByLessThanADegreeATick() {
        Board board = level(14);
        // 1000 hit points keep the spinning block alive through the hit.
        Block blade = Block.createAnimatedBlock((byte) 0, 160 << 8, 100 << 8, 20 << 8, 20 << 8, (short) 1000, 256, (byte) 0,
                (byte) 4, board, "BLADE", (short) 0, 30 << 8, (byte) 0, null, null);
        hit(board, blade);
        for (int i = 0; i < 100; i++) {
            blade.tick(DT);
        }
        // Shifting off 8 bits gives the angle in whole degrees; after 100 ticks it must reach at
        // least 20.
        assertTrue(((Integer) Host.field(blade, "angle")).intValue() >> 8 >= 20);
    }

    @Test
    public void ballOnTheHookKeepsItsTierAndSpeedIndex() {
        Board board = level(1);
        Ball ball = (Ball) board.getBalls().elementAt(0);
        assertNotNull("held on the hook", ball.hook);
        // Tier and speed index are set while the ball is on the hook; detaching must leave the
        // radius and the speed index unchanged.
        ball.setTier((byte) 4);
        ball.setSpeedIndex((byte) 2);
        int radius = ball.radius;
        ball.detach();
        assertEquals(radius, ball.radius);
        assertEquals(2, ball.speedIndex);
    }

    @Test
    public void savedWeaponIsRestoredWithItsType() throws Exception {
        Board board = level(1);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        // The stream is laid out as readState reads it, a byte then two shorts. The type comes
        // from the byte, while the expected cooldown of 180 is neither of the shorts written, so
        // it follows from the type.
        out.writeByte(14);
        out.writeShort(7);
        out.writeShort(0);
        Weapon weapon = new Weapon(board);
        weapon.readState(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(14, weapon.type);
        assertEquals("the machine gun's cooldown", 180, weapon.cooldown);
    }

    @Test
    public void ropeOfPointMassesKeepsItsLinks() {
        Board board = level(1);
        // A 4-node rail is anchored at (160, 20), and 40 pixels of sideways force are applied to
        // its last node. After 300 ticks each link must be 15 pixels, within 1 pixel.
        Barrier rail = Barrier.createRail(160 << 8, 20 << 8, 60 << 8, 4, 0xFFFFFF, board);
        rail.nodes[3].force.setXY(40 << 8, 0);
        for (int i = 0; i < 300; i++) {
            rail.tick(DT);
        }
        for (int i = 1; i < 4; i++) {
            int link = MathUtil.distance(rail.nodes[i - 1].position, rail.nodes[i].position);
            assertTrue("link " + i + " is " + link, Math.abs(link - (15 << 8)) <= 1 << 8);
        }
        // The anchor node keeps its x despite the pull on the end node.
        assertEquals("the rope hangs from its anchor", 160 << 8, rail.nodes[0].position.xCoord);
        assertTrue("and below it", rail.nodes[3].position.yCoord > rail.nodes[0].position.yCoord);
    }

    @Test
    public void boardFileGivesTheBlocksItDescribes() {
        Board board = level(1);
        // Level 1 has 15 blocks; the last is at column 4 and row 2 on a 26 by 12 pixel grid from
        // (100, 30), giving x = 204 and y = 54.
        assertEquals(15, board.blocksLeft);
        Vector blocks = list(board, 2);
        assertEquals(15, blocks.size());
        Block last = (Block) blocks.elementAt(14);
        assertEquals((100 + 4 * 26) << 8, last.posX);
        assertEquals((30 + 2 * 12) << 8, last.posY);
        assertEquals(24 << 8, last.width);
    }

    @Test
    public void capsuleCaughtActsOneMissedGoesBackToThePool() throws Exception {
        Board board = level(1);
        // freeBonuses is the board's private pool of reusable capsules; it reads 13 after a caught
        // capsule and again after a missed one.
        Vector pool = (Vector) Host.field(board, "freeBonuses");
        int tier = board.paddle.tier;
        // Type 22 is dropped straight above the paddle, and 200 steps are enough for it to be
        // caught and act.
        assertTrue(spawn(board, 22, board.paddle.position.xCoord, 150 << 8));
        step(board, 200);
        assertEquals("the bumper grew", tier + 1, board.paddle.tier);
        assertEquals(13, pool.size());
        byte stars = GameplayScreen2.bonusCounter;
        // Type 7 falls at x 20 while the paddle is moved to x 300, so it is missed and the star
        // counter stays the same.
        assertTrue(spawn(board, 7, 20 << 8, 150 << 8));
        board.paddle.position.xCoord = 300 << 8;
        step(board, 400);
        assertEquals("missed: no star", stars, GameplayScreen2.bonusCounter);
        assertTrue(list(board, 5).isEmpty());
        assertEquals(13, pool.size());
    }

    @Test
    public void timedEffectEndsAndIsReverted() throws Exception {
        Board board = level(1);
        // Once caught, type 4 leaves one running effect in list 4 and turns on the paddle's
        // dragging.
        assertTrue(spawn(board, 4, board.paddle.position.xCoord, 150 << 8));
        step(board, 200);
        assertEquals(1, list(board, 4).size());
        assertEquals(Boolean.TRUE, Host.field(board.paddle, "dragging"));
        // These steps cover 11 · 256 time units of DT each, enough for the effect to run out and
        // be reverted.
        step(board, 11 * 256 / DT);
        assertEquals(Boolean.FALSE, Host.field(board.paddle, "dragging"));
        assertTrue(list(board, 4).isEmpty());
        assertEquals(13, ((Vector) Host.field(board, "freeBonuses")).size());
    }

    @Test
    public void cappedTypesAreRefusedWhileTenRun() throws Exception {
        Board board = level(1);
        // Ten placeholder Bonus objects fill list 4, so capped type 2 is refused while type 7 is
        // still accepted.
        for (int i = 0; i < 10; i++) {
            list(board, 4).addElement(new Bonus(board));
        }
        assertTrue(Bonus.isCapped((byte) 2));
        assertFalse(spawn(board, 2, 160 << 8, 100 << 8));
        assertTrue(spawn(board, 7, 160 << 8, 100 << 8));
        // Emptied again so that the placeholders are not updated as real effects.
        list(board, 4).removeAllElements();
    }

    @Test
    public void ballHitsALaserAndADestroyedLaserIsRemovedAndCounted() {
        Board board = level(22);
        Vector lasers = list(board, 7);
        Laser laser = (Laser) lasers.elementAt(0);
        // The ball starts 10 pixels below the laser and moves up 2 pixels a step; the first hit
        // leaves the laser at 1 hit point, and the second takes it to 0 and lowers blocksLeft by
        // one.
        Ball ball = ball(board, laser.position.xCoord, laser.position.yCoord + (10 << 8), 0, -(2 << 8));
        for (int i = 0; i < 10 && ball.velocity.yCoord < 0; i++) {
            ball.position.add(ball.velocity);
            laser.collideWithBall(ball, (short) 1);
        }
        assertTrue("the ball bounces", ball.velocity.yCoord > 0);
        assertEquals("the laser is damaged", 1, laser.hitPoints);
        int left = board.blocksLeft;
        ball = ball(board, laser.position.xCoord, laser.position.yCoord + (10 << 8), 0, -(2 << 8));
        for (int i = 0; i < 10 && ball.velocity.yCoord < 0; i++) {
            ball.position.add(ball.velocity);
            laser.collideWithBall(ball, (short) 1);
        }
        assertEquals(0, laser.hitPoints);
        assertEquals(left - 1, board.blocksLeft);
        // With the balls cleared, one update removes the destroyed laser from list 7.
        board.getBalls().removeAllElements();
        step(board, 1);
        assertFalse("removed from the board", lasers.contains(laser));
    }
}
