/*
 * Loads each of the 30 adventure levels through the loading screen and checks that it yields
 * blocks to destroy, then plays level one with god mode until the ball alone clears it and the
 * game moves on to level 2.
 */
package app;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameplayScreen2;
import unnamed.LocalizedStrings;

/** The 30 levels, as the loading screen loads them and as the ball plays them. */
public class LevelsTest {

    @BeforeClass
    public static void start() {
        // Declines music at the launch question to reach the menu.
        Host.start("Confirmation");
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor("MainMenu", 5000);
    }

    @Test
    public void everyLevelLoadsIntoABoardWithSomethingToDestroy() {
        for (int level = 1; level <= 30; level++) {
            Host.play(0, level);
            assertEquals(level, GameplayScreen2.level);
            assertTrue("level " + level, GameplayScreen2.board.blocksLeft > 0);
        }
        Host.change("MainMenu", null);
    }

    @Test
    public void levelOnePlayedWithTheBallIsCompleted() {
        Host.play(0, 1);
        // The cheat that turns god mode on, as the assertion below checks.
        for (char c : "131111".toCharArray()) {
            Host.press(c);
        }
        assertTrue("god mode: the ball is never lost", GameplayScreen2.godMode);
        Host.press(Host.FIRE);
        // Allows up to four minutes, since only the ball's own bounces clear the board.
        Host.waitUntil("level completed", () -> GameplayScreen2.board.gameOver, 240000);
        assertEquals(0, GameplayScreen2.board.blocksLeft);
        // Compared by identity with the first completion message.
        assertSame(LocalizedStrings.levelCompletedMessages[0], Host.field(GameplayScreen2.board, "endMessage"));
        Host.waitUntil("the next level", () -> GameplayScreen2.level == 2 && "Game".equals(Host.state()), 15000);
    }
}
