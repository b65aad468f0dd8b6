/*
 * Drives the running game through the player's tasks in one emulator session, started once before
 * all tests, so every test begins from whatever screen and stores the previous one left. The tests
 * run in name order because they depend on each other: j01 leaves music off for j02, j08 leaves
 * exactly one saved game that j09 continues, and j99 ends the MIDlet, so it must come last. Each
 * step presses keys or switches state through Host, waits for the state name, then checks static
 * fields of the game classes, private fields read by reflection, and the in-memory record stores.
 */
package app;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

import framework.MIDletTemplate;
import unnamed.Board;
import unnamed.GameSettings;
import unnamed.GameplayScreen2;
import unnamed.LocalizedStrings;
import unnamed.RecordStores;
import unnamed.SaveRecord;
import unnamed.ScoreRecord;
import unnamed.SettingsMenu;

/** The player's jobs, each run from the start the host makes, in one session. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    @BeforeClass
    public static void start() {
        // At launch the game asks about music; j01 answers that question.
        Host.start("Confirmation");
    }

    /**
     * Switches straight to the main menu whatever screen is up, so each test can start from a
     * known place.
     */
    private static void menu() {
        Host.change("MainMenu", null);
        Host.waitFor("MainMenu", 5000);
        Host.sleep(300);
    }

    /**
     * Each character is sent as its own char code, so "131" presses the keys for 1, 3 and 1; cheat
     * sequences are typed this way.
     */
    private static void keys(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            Host.press(keys.charAt(i));
        }
    }

    /** The key that moves the paddle left: the phone is held sideways, turned as the settings say. */
    private static int left() {
        return GameplayScreen2.mirrored ? Host.UP : Host.DOWN;
    }

    private static int right() {
        return GameplayScreen2.mirrored ? Host.DOWN : Host.UP;
    }

    /**
     * Gravity uses the key across the paddle's axis, and it follows the same mirroring as left()
     * and right().
     */
    private static int gravity() {
        return GameplayScreen2.mirrored ? Host.LEFT : Host.RIGHT;
    }

    private static int savedGames() {
        return RecordStores.getRecordCount("SavedGame");
    }

    /**
     * Records come back in store order, so callers sort them before reading the first or last
     * score.
     */
    private static Vector table() {
        return RecordStores.loadRecords("highscores_1", ScoreRecord.class);
    }

    @Test
    public void j01StartAsksForMusicThenShowsTheMainMenu() {
        // Accepting turns music on; the test then reopens the question and declines, which leaves
        // music off for j02.
        Host.press(Host.SOFT_LEFT);
        Host.waitFor("MainMenu", 5000);
        assertTrue(BreakQuestMIDlet.musicOn);
        Host.change("Confirmation", null);
        Host.waitFor("Confirmation", 5000);
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor("MainMenu", 5000);
        assertFalse(BreakQuestMIDlet.musicOn);
    }

    @Test
    public void j02StarTogglesMusicOnTheScreensAndVolumeApplies() {
        // Music was left off by j01, so this press turns it on.
        Host.press('*');
        assertTrue(BreakQuestMIDlet.musicOn);
        Host.play(0, 1);
        Host.press('*');
        assertFalse(BreakQuestMIDlet.musicOn);
        Host.press('*');
        assertTrue(BreakQuestMIDlet.musicOn);
        // '#' pauses the game, and the music player is then expected to have no current track; the
        // next '#' resumes play.
        Host.press('#');
        Host.sleep(300);
        assertTrue(GameplayScreen2.paused);
        assertNull("music stops with the pause", unnamed.MusicPlayer.getCurrentId());
        Host.press('#');
        Host.sleep(300);
        Host.press('*');
        assertFalse(BreakQuestMIDlet.musicOn);
        menu();
    }

    @Test
    public void j03AdventureStartsAnUnlockedLevelOnly() {
        // With no saved game, the first menu item leads to level choice; j09 shows that with a
        // saved game it goes straight into play instead.
        RecordStores.deleteAllRecords("SavedGame");
        menu();
        Host.press(Host.SOFT_LEFT);
        Host.waitFor("ChooseLevel", 5000);
        Host.sleep(400);
        // The test expects the entry below level 1 to be locked, so confirming it must leave the
        // screen unchanged.
        Host.press(Host.DOWN);
        Host.sleep(300);
        Host.press(Host.SOFT_LEFT);
        Host.sleep(500);
        assertEquals("ChooseLevel", Host.state());
        Host.press(Host.UP);
        Host.sleep(300);
        Host.press(Host.SOFT_LEFT);
        Host.waitFor("LoadingLevel", 5000);
        assertEquals("Level 01", LocalizedStrings.levelLabels[0].toString());
        Host.waitFor("Game", 10000);
        assertEquals(1, GameplayScreen2.level);
        assertEquals(0, GameplayScreen2.gameMode);
    }

    @Test
    public void j04ArcadePlaysAnUnlockedLevelAndAsksWhenAGameIsSaved() {
        RecordStores.deleteAllRecords("SavedGame");
        menu();
        Host.press(Host.DOWN);
        Host.press(Host.SOFT_LEFT);
        Host.waitFor("Game", 10000);
        assertEquals(1, GameplayScreen2.gameMode);
        // Arcade may only pick a level up to one past the number of completed levels.
        assertTrue(GameplayScreen2.level <= SettingsMenu.settings.completedLevels + 1);
        Host.sleep(300);
        // Leaving a running game with the right soft key saves it, so the store then holds one
        // game.
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor("MainMenu", 5000);
        assertEquals(1, savedGames());
        Host.sleep(300);
        Host.press(Host.DOWN);
        Host.press(Host.SOFT_LEFT);
        // Because a game is saved, the second item asks for confirmation first; declining returns
        // to the menu.
        Host.waitFor("Confirmation", 5000);
        Host.sleep(300);
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor("MainMenu", 5000);
    }

    @Test
    public void j05PaddleMovesBallsLaunchAndTheLastLifeEndsTheGame() {
        Host.play(0, 1);
        Board board = GameplayScreen2.board;
        int x = board.paddle.position.xCoord;
        Host.hold(left(), 400);
        assertTrue("the paddle moves", board.paddle.position.xCoord < x);
        Host.press(Host.FIRE);
        Host.sleep(300);
        // A launched ball clears the paddle's target, and '0' does the same for the second ball's
        // pending target.
        assertNull("the first ball is launched", board.paddle.target);
        Host.press('0');
        Host.sleep(300);
        assertNull("the second ball is launched", board.paddle.pendingTarget);
        int blocks = board.blocksLeft;
        // the game over releases the board: read its paddle and balls through references taken now
        unnamed.Ship paddle = board.paddle;
        Vector balls = board.getBalls();
        // With one life left, the next lost ball ends the game.
        GameplayScreen2.lives = 1;
        // Capped at 60 seconds; if the menu never appears, the loop stops and the assertion below
        // reports it.
        long end = System.currentTimeMillis() + 60000;
        while (!"MainMenu".equals(Host.state()) && System.currentTimeMillis() < end) {
            // keep the paddle away from the lowest ball
            int ballX;
            // Held so the game thread cannot change the list between reads; a larger yCoord counts
            // as lower, and any later ball below the first one replaces its x.
            synchronized (balls) {
                ballX = balls.isEmpty() ? 0 : ((unnamed.Ball) balls.elementAt(0)).position.xCoord;
                for (int i = 1; i < balls.size(); i++) {
                    unnamed.Ball ball = (unnamed.Ball) balls.elementAt(i);
                    if (ball.position.yCoord > ((unnamed.Ball) balls.elementAt(0)).position.yCoord) {
                        ballX = ball.position.xCoord;
                    }
                }
            }
            // left() lowers xCoord, as checked above, so steering toward the side the paddle is
            // already on widens the gap, e.g. paddle 100 and ball 60 holds right().
            Host.hold(paddle.position.xCoord > ballX ? right() : left(), 200);
        }
        assertEquals("game over leads back to the menu", "MainMenu", Host.state());
        // The board object is still readable after game over, which is why it was kept before the
        // loop.
        assertTrue("blocks were hit", board.blocksLeft < blocks);
        assertEquals("the game over deletes the saved game", 0, savedGames());
    }

    @Test
    public void j06CapsulesAreCaughtAndShowTheirNameWeaponsFire() {
        // Capsule names are only shown when this setting is 1.
        SettingsMenu.settings.setPowerupMessages((byte) 1);
        Host.play(0, 1);
        Board board = GameplayScreen2.board;
        // The capsule spawns above the paddle's own x; y is 150 << 8 = 38400, in the same units as
        // the xCoord passed beside it.
        assertTrue(board.trySpawnBonus(board.paddle.position.xCoord, 150 << 8));
        // Time for the capsule to fall and be caught.
        Host.sleep(3000);
        StringBuffer message = (StringBuffer) Host.field(board, "statusText");
        assertNotNull("the caught capsule's name is shown", message);
        boolean named = false;
        // Compared by identity: the status text must be the very buffer of one of the 41 names for
        // the current version.
        for (int i = 0; i < 41; i++) {
            named |= message == LocalizedStrings.powerupNames[GameSettings.version][i];
        }
        assertTrue(named);
        // Puts the paddle straight into state 14; after that the test expects firing to create
        // bullets.
        board.paddle.requestState((byte) 14);
        Host.press(Host.FIRE);
        Host.sleep(1500);
        // Bullet.nextId grows with each bullet made, so a larger value after one more press shows
        // a shot.
        int shots = unnamed.Bullet.nextId;
        Host.press(Host.FIRE);
        assertTrue("bullets fly", unnamed.Bullet.nextId > shots);
    }

    @Test
    public void j07GravityKeyPullsAndQuakeDropsCapsules() {
        Host.play(0, 12);
        Board board = GameplayScreen2.board;
        Host.press(Host.FIRE);
        int meter = GameplayScreen2.gravityMeter;
        // Pressed without release so gravity is still on when it is checked.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(gravity());
        Host.sleep(300);
        assertTrue("gravity pulls the balls", GameplayScreen2.gravityOn);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(gravity());
        assertTrue("gravity uses up the meter", GameplayScreen2.gravityMeter < meter);
        // List 2 of the board's objects holds blocks and list 5 holds capsules; every block except
        // the first two is destroyed, then the test waits up to 12 seconds for a capsule.
        Vector blocks = ((Vector[]) Host.field(board, "objectLists"))[2];
        for (int i = blocks.size() - 1; i > 1; i--) {
            ((unnamed.Block) blocks.elementAt(i)).destroy();
        }
        Vector capsules = ((Vector[]) Host.field(board, "objectLists"))[5];
        long end = System.currentTimeMillis() + 12000;
        while (capsules.isEmpty() && System.currentTimeMillis() < end) {
            Host.sleep(50);
        }
        assertFalse("the quake drops a capsule", capsules.isEmpty());
    }

    @Test
    public void j08PauseAndHidingSaveTheGameAndSoftKeysLeave() {
        // One block is destroyed before pausing, so j09 can tell the restored board from a fresh
        // one by its count of 14.
        Host.play(0, 1);
        ((unnamed.Block) ((Vector[]) Host.field(GameplayScreen2.board, "objectLists"))[2].elementAt(0)).destroy();
        Host.sleep(200);
        // Pausing with '#' writes the saved game.
        Host.press('#');
        Host.sleep(200);
        assertTrue(GameplayScreen2.paused);
        assertEquals(1, savedGames());
        Host.press('#');
        assertFalse(GameplayScreen2.paused);
        // Called directly, as the platform does when the game is hidden.
        MIDletTemplate.midlet.gameCanvas.hideNotify();
        Host.sleep(200);
        assertTrue("hiding the game pauses it", GameplayScreen2.paused);
        MIDletTemplate.midlet.gameCanvas.showNotify();
        Host.press('#');
        // Leaving keeps the save, so the store still holds exactly one game.
        Host.press(Host.SOFT_LEFT);
        Host.waitFor("MainMenu", 5000);
        assertEquals(1, savedGames());
    }

    @Test
    public void j09ContinueRestoresTheSavedGame() {
        // Reads the game j08 saved.
        SaveRecord saved = (SaveRecord) RecordStores.loadRecords("SavedGame", SaveRecord.class).elementAt(0);
        assertEquals(1, saved.difficulty);
        menu();
        // With a saved game, the first menu item resumes it directly.
        Host.press(Host.SOFT_LEFT);
        Host.waitFor("Game", 10000);
        assertEquals(1, GameplayScreen2.level);
        assertEquals("the destroyed block stays destroyed", 14, GameplayScreen2.board.blocksLeft);
    }

    @Test
    public void j10LevelCompletedGivesTimeBonusUnlocksAndAfterThirtyCongratulates() {
        Host.play(0, 1);
        int score = GameplayScreen2.score;
        // The key sequence this test expects to finish the level; it then waits for level 2 to be
        // in play.
        keys("131114");
        Host.waitUntil("level 2", () -> GameplayScreen2.level == 2 && "Game".equals(Host.state()), 10000);
        assertTrue("time bonus", GameplayScreen2.score > score);
        assertTrue("level 2 unlocked", SettingsMenu.settings.completedLevels >= 1);
        // On level 30 the same finish leads to the congratulations screen rather than a next
        // level.
        Host.play(0, 30);
        keys("114");
        Host.waitFor("Congratulations", 5000);
        Host.sleep(500);
        Host.press(Host.SOFT_LEFT);
        Host.sleep(1500);
        keys("131");
    }

    @Test
    public void j11GoodScoreEntersTheTableAndClearingRestoresIt() {
        menu();
        // Set directly so the score is certain to beat the table.
        GameplayScreen2.score = 123456;
        GameplayScreen2.checkHighscore();
        Host.waitFor("AddHighscore", 5000);
        Host.sleep(300);
        Host.press(Host.SOFT_LEFT);
        Host.waitFor("HighScores", 5000);
        Vector scores = table();
        unnamed.Highscores.sortScores(scores);
        // The table stays at 20 entries: the new score leads and 1000 stays last.
        assertEquals(20, scores.size());
        assertEquals(123456, ((ScoreRecord) scores.elementAt(0)).score);
        assertEquals(1000, ((ScoreRecord) scores.lastElement()).score);
        Host.sleep(300);
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor("MainMenu", 5000);
        Host.change("Settings", null);
        Host.waitFor("Settings", 5000);
        Host.sleep(300);
        // Six steps down reach clear-scores, the last item; the panel must have scrolled so it is
        // visible.
        for (int i = 0; i < 6; i++) {
            Host.hold(Host.DOWN, 120);
            Host.sleep(150);
        }
        // The Settings screen object; clearScoresButton is an index into its panel's controls.
        Object settings = Host.field(MIDletTemplate.midlet.gameCanvas, "currentState");
        int clear = ((Integer) Host.field(settings, "clearScoresButton")).intValue();
        assertTrue("the selected last item is shown", ((unnamed.ControlPanel) Host.field(settings, "panel")).controls[clear].visible);
        Host.press(Host.SOFT_LEFT);
        Host.waitFor("Confirmation", 5000);
        Host.sleep(300);
        // Confirming replaces the table with its defaults, whose best score is 10000.
        Host.press(Host.SOFT_LEFT);
        Host.waitFor("Settings", 5000);
        scores = table();
        unnamed.Highscores.sortScores(scores);
        assertEquals(20, scores.size());
        assertEquals(10000, ((ScoreRecord) scores.elementAt(0)).score);
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor("MainMenu", 5000);
    }

    @Test
    public void j12SettingsAreChangedKeptInTheStoreAndTurnTheScreen() {
        GameSettings s = SettingsMenu.settings;
        int ship = s.getShipSkin(), volume = s.volume, difficulty = s.getDifficulty(), side = s.getOrientation(), names = s.getPowerupMessages();
        Host.change("Settings", null);
        Host.waitFor("Settings", 5000);
        Host.sleep(300);
        // Each round changes one setting and moves down, so five rounds step ship, volume,
        // difficulty, side and capsule names once each; e.g. ship 2 becomes (2 + 1) % 3 = 0 and
        // volume 5 becomes 0.
        for (int i = 0; i < 5; i++) {
            Host.hold(Host.RIGHT, 120);
            Host.sleep(250);
            Host.hold(Host.DOWN, 120);
            Host.sleep(150);
        }
        // Leaving the screen stores the settings as a single record.
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor("MainMenu", 5000);
        assertEquals((ship + 1) % 3, s.getShipSkin());
        assertEquals((volume + 1) % 6, s.volume);
        assertEquals((difficulty + 1) % 3, s.getDifficulty());
        assertEquals(1 - side, s.getOrientation());
        assertEquals(1 - names, s.getPowerupMessages());
        Vector stored = RecordStores.loadRecords("settings", GameSettings.class);
        assertEquals("one settings record", 1, stored.size());
        GameSettings kept = (GameSettings) stored.elementAt(0);
        assertEquals(s.getShipSkin(), kept.getShipSkin());
        assertEquals(s.volume, kept.volume);
        assertEquals(s.getOrientation(), kept.getOrientation());
        Host.play(0, 1);
        // The flipped side also flips mirrored, which left(), right() and gravity() read at each
        // call.
        assertEquals(s.getOrientation() != 0, GameplayScreen2.mirrored);
        menu();
    }

    @Test
    public void j13HelpPagesAndCredits() {
        Host.change("Help", null);
        Host.waitFor("Help", 5000);
        Host.sleep(300);
        // One step right turns to page 1.
        Host.hold(Host.RIGHT, 100);
        Object help = Host.field(MIDletTemplate.midlet.gameCanvas, "currentState");
        assertEquals("the power-ups page", 1, ((Integer) Host.field(help, "pageIndex")).intValue());
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor("MainMenu", 5000);
        Host.change("Credits", null);
        Host.waitFor("Credits", 5000);
        Host.sleep(300);
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor("MainMenu", 5000);
    }

    @Test
    public void j15CheatsToggleGodModeUnlockLockAndEnterAName() {
        menu();
        // After "131111" the three-key codes are typed without that lead, and each is expected to
        // act: 111 turns god mode off, 112 unlocks 29 levels, 113 locks them all, 115 opens name
        // entry.
        keys("131111");
        assertTrue(GameplayScreen2.godMode);
        keys("111");
        assertFalse(GameplayScreen2.godMode);
        keys("112");
        Host.waitFor("ChooseLevel", 5000);
        assertEquals(29, SettingsMenu.settings.completedLevels);
        keys("113");
        Host.sleep(300);
        assertEquals(0, SettingsMenu.settings.completedLevels);
        menu();
        keys("115");
        Host.waitFor("AddHighscore", 5000);
        keys("131");
    }

    @Test
    public void j16UnknownStateShowsTheErrorScreen() {
        // A name no screen has leads to the error screen.
        Host.change("NoSuchState", null);
        Host.waitFor("ErrorAppState", 5000);
    }

    @Test
    public void j99ExitAsksThenEnds() {
        // Runs last by name because confirming exit ends the MIDlet.
        menu();
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor("Confirmation", 5000);
        Host.sleep(300);
        Host.press(Host.SOFT_LEFT);
        Host.sleep(2000);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof BreakQuestMIDlet);
    }
}
