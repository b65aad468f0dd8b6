/*
 * Runs the main menu screen: a column of localized buttons on a ControlPanel, drawn over a small
 * scene of a ball bouncing between two circles and a rail. Input from the canvas goes to the
 * panel, which calls back selectItem. selectItem only records the choice. The next update acts on
 * it, moving the canvas to another named state, and then steps the scene in fixed 15 ms ticks.
 * Whether the "SavedGame" record store holds exactly one record decides whether Continue is
 * offered and whether New Game and Random Level ask for confirmation first.
 */
package unnamed;

import app.BreakQuestMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuState extends Widget implements MenuListener
{

    //menu
    private ControlPanel menuView;
    /**
     * Indices returned by addControl, used both to index menuView.controls and to compare with
     * menuView.selectedControl.
     */
    private int continueIndex;
    private int newGameIndex;
    private int randomLevelIndex;
    private int highScoresIndex;
    private int settingsIndex;
    private int creditsIndex;
    private int helpIndex;
    private int musicIndex;
    private int quitIndex;
    private Ball ball;
    private Barrier leftCircle;
    private Barrier rightCircle;
    private Barrier rail;
    private int elapsedTime;
    /**
     * Set by key -7. While it is true, every update requests the Confirmation state with argument
     * 4. enter clears it when the menu is shown again.
     */
    private boolean confirmExit = false;
    /**
     * -1 means nothing is pending. selectItem sets it and update consumes it and resets it, so a
     * choice is acted on during the frame update rather than inside the input callback.
     */
    private int pendingChoice = -1;


    public MainMenuState(String name, AppStateCanvas canvas, byte transitionFlags, int fadeColor)
    {
        super(name, canvas, transitionFlags, fadeColor);
        createMenu();
        initLayout();
    }

    /**
     * The logo image is wrapped as a one-frame sprite, because its frame size is the whole image.
     * Any failure is rethrown as a RuntimeException, so the constructor fails instead of leaving
     * menuView null.
     */
    private void createMenu()
    {
        try
        {
            Image logoImage = (Image) ResourceManager.getInstance().getResource("MAINMENU_LOGO", BreakQuestMIDlet.menusResourcesPoolId);
            SpriteSheet logoSprite = new SpriteSheet(logoImage, logoImage.getWidth(), logoImage.getHeight());
            menuView = ControlPanel.create(10, new int[]
                    {
                        -1, 7, 7, 7, 7, 7, 7, 7, 7, 3, 8
                    }, new int[]
                    {
                        10, -1, 10
                    }, 240, 320, (byte) 0, (byte) 0);
            menuView.listener = this;
            menuView.addListItem(logoSprite.frameWidth, logoSprite.frameHeight, 0, 1, 10, logoSprite);
            continueIndex = menuView.addControl(4, 100, 7, 6, 2, 1, 18, 18, null, LocalizedStrings.mainMenuItems[GameSettings.version][0], 5, 0);
            newGameIndex = menuView.addControl(4, 100, 7, 0, 3, 1, 18, 18, null, LocalizedStrings.mainMenuItems[GameSettings.version][1], 0, 0);
            randomLevelIndex = menuView.addControl(4, 100, 7, 1, 4, 1, 18, 18, null, LocalizedStrings.mainMenuItems[GameSettings.version][2], 0, 0);
            highScoresIndex = menuView.addControl(4, 100, 7, 2, 5, 1, 18, 18, null, LocalizedStrings.highScoresTitles[GameSettings.version], 0, 0);
            settingsIndex = menuView.addControl(4, 100, 7, 3, 6, 1, 18, 18, null, LocalizedStrings.settingsLabels[GameSettings.version], 0, 0);
            creditsIndex = menuView.addControl(4, 100, 7, 4, 7, 1, 18, 18, null, LocalizedStrings.mainMenuItems[GameSettings.version][3], 0, 0);
            helpIndex = menuView.addControl(4, 100, 7, 5, 8, 1, 18, 18, null, LocalizedStrings.helpButtons[GameSettings.version], 0, 0);
            quitIndex = menuView.addControl(4, 100, 8, -1, 10, 0, 33, 33, null, LocalizedStrings.selectButtons[GameSettings.version], 0, 5);
            musicIndex = menuView.addControl(4, 100, 8, -1, 10, 2, 36, 36, null, LocalizedStrings.mainMenuItems[GameSettings.version][4], 0, 5);
            // A save counts as valid only when the store exists and holds exactly one record. The
            // same test is repeated in enter, updateSelection and update.
            if (!RecordStores.storeExists("SavedGame") || RecordStores.getRecordCount("SavedGame") != 1)
            {
                menuView.selectedControl = newGameIndex;
                // With no save, Continue gets frameB -1 and frame 2, and the selection starts on
                // New Game. enter restores frameB 6 once a save appears.
                menuView.controls[continueIndex].frameB = -1;
                menuView.controls[continueIndex].frame = 2;
            } else
            {
                menuView.selectedControl = continueIndex;
            }
        } catch (Exception e)
        {
            System.out.println("wyjatek w create menu");
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    private void initLayout()
    {
        // All coordinates are fixed point, whole units shifted left by FixedPoint.SHIFT. In whole
        // units leftCircle is built from (60, 40) and rightCircle from (60, 200), because pmax =
        // 240 - 40.
        int py = 60 << FixedPoint.SHIFT;
        int speed = 40 << FixedPoint.SHIFT;
        int px = py;
        int pmax = (240 << FixedPoint.SHIFT) - speed;
        int i = 244 << FixedPoint.SHIFT;
        int eventQueueLengthFP = 120 << FixedPoint.SHIFT;
        int cornerRadius = 17 << FixedPoint.SHIFT;
        int m2 = 8 << FixedPoint.SHIFT;
        int offset = 4 << FixedPoint.SHIFT;
        int panelStartx = 144 << FixedPoint.SHIFT;
        int lineY = 20 << FixedPoint.SHIFT;
        int margin = 12 << FixedPoint.SHIFT;
        // The menus resource pool is set on Board only while the barriers and ball are built, and
        // is reset to -1 afterwards.
        Board.resourcesPoolId = BreakQuestMIDlet.menusResourcesPoolId;
        leftCircle = Barrier.createCircle(py, speed, cornerRadius, m2, offset, (short) 32767, (byte) 0, null, "SSA", "SSC");
        rightCircle = Barrier.createCircle(px, pmax, cornerRadius, m2, offset, (short) 32767, (byte) 0, null, "SSA", "SSC");
        rail = Barrier.createRail(i, eventQueueLengthFP, panelStartx, 5, 0x265C85, null);
        rail.activate(lineY, (short) 32767, (byte) 0, null, "V", null, null, false, (byte) 0);
        for (i = 0; i < rail.nodes.length; i++)
        {
            rail.nodes[i].active = false;
            // Rail nodes are deactivated and each gets the same horizontal velocity. Shifting 81
            // twice keeps the quotient in fixed-point units after dividing by the fixed-point
            // constant FIXED_100.
            rail.nodes[i].velocity.set(-(9 << FixedPoint.SHIFT) + (81 << FixedPoint.SHIFT << FixedPoint.SHIFT) / FixedPoint.FIXED_100, FixedPoint.FIXED_ZERO);
        }
        // These are static fields, so the level-1 speed tables stay in effect for any Ball created
        // later until something else sets them.
        Ball.speedLevels = Ball.getSpeedLevels((byte) 1);
        Ball.maxSpeed = Ball.getMaxSpeed((byte) 1);
        ball = new Ball(null);
        // The first two arguments work out to 72 (60 + 12) and 120. The second is (40 + 200) >> 1,
        // the midpoint of the two circles' second coordinates, since + binds before >>.
        ball.reset(py + margin, speed + pmax >> 1, FixedPoint.FIXED_ZERO, FixedPoint.FIXED_1, (short) 0);
        Board.resourcesPoolId = -1;
    }

    /**
     * Called each time the menu becomes active. It refreshes music, gameplay flags and the
     * Continue state, because a save may have been written or deleted while another state was
     * shown. Exceptions are only logged, and it always returns true.
     */
    @Override
    final public boolean enter(Object params)
    {
        confirmExit = false;
        try
        {
            if (BreakQuestMIDlet.musicOn && BreakQuestMIDlet.menuMusicId != null)
            {
                // The ids are compared with != as references, so an equal string held in a
                // different object still restarts the music.
                if (MusicPlayer.getPlayingId() == null || MusicPlayer.getPlayingId() != BreakQuestMIDlet.menuMusicId)
                {
                    GameHelper.playMusic(BreakQuestMIDlet.menuMusicId);
                }
            }
            GameplayScreen2.mirrored = false;
            GameplayScreen2.gravityOn = false;
            if (!RecordStores.storeExists("SavedGame") || RecordStores.getRecordCount("SavedGame") != 1)
            {
                menuView.controls[continueIndex].frameB = -1;
                if (menuView.selectedControl == continueIndex)
                {
                    menuView.selectedControl = newGameIndex;
                }
            } else if (menuView.selectedControl == newGameIndex || menuView.selectedControl == randomLevelIndex)
            {
                menuView.selectedControl = continueIndex;
                menuView.controls[continueIndex].frameB = 6;
            }
            // The returned key bits are discarded. The call is made only for its effect on the
            // canvas's key state, before the short pause.
            canvas.getKeyStates();
            try
            {
                Thread.sleep(200);
            } catch (Exception e)
            {
            }
            updateSelection();
        } catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("blad w init game state");
        }
        return true;
    }

    @Override
    final public void keyPressed(int keyCode)
    {
        // Key -7 shows the control at musicIndex as pressed and raises confirmExit. Key -6 shows
        // quit as pressed, and star toggles music. Every key, these included, is then passed on to
        // handleCommand.
        if (keyCode == -7)
        {
            menuView.controls[musicIndex].frame = 1;
            confirmExit = true;
        } else if (keyCode == -6)
        {
            menuView.controls[quitIndex].frame = 1;
        } else if (keyCode == Canvas.KEY_STAR)
        {
            BreakQuestMIDlet.toggleMusic();
        }
        menuView.handleCommand(keyCode);
    }

    @Override
    final public void keyReleased(int keyCode)
    {
        // Any release resets only the quit control's frame. The frame set on musicIndex by -7 is
        // left as it is.
        menuView.controls[quitIndex].frame = 0;
    }

    @Override
    final public void handleKeyStates()
    {
        // Polled once per frame so the panel can react to keys held down, not only to press
        // events.
        int bitset = canvas.getKeyStates();
        menuView.handleInput(bitset);
    }

    @Override
    final public void selectItem(int index)
    {
        // MenuListener callback from the panel. The action itself is deferred to update through
        // pendingChoice.
        menuView.controls[index].frame = 1;
        pendingChoice = index;
    }

    /**
     * Every frame is first reset to 0, or to 2 for Continue when there is no valid save. Then the
     * selected control alone gets frame 1. A selectedControl that matches none of the nine indices
     * leaves all frames at their reset values.
     */
    private void updateSelection()
    {
        if (RecordStores.storeExists("SavedGame") && RecordStores.getRecordCount("SavedGame") == 1)
        {
            menuView.controls[continueIndex].frame = 0;
        } else
        {
            menuView.controls[continueIndex].frame = 2;
        }
        menuView.controls[newGameIndex].frame = 0;
        menuView.controls[randomLevelIndex].frame = 0;
        menuView.controls[highScoresIndex].frame = 0;
        menuView.controls[settingsIndex].frame = 0;
        menuView.controls[creditsIndex].frame = 0;
        menuView.controls[helpIndex].frame = 0;
        menuView.controls[musicIndex].frame = 0;
        menuView.controls[quitIndex].frame = 0;
        if (menuView.selectedControl == continueIndex)
        {
            menuView.controls[continueIndex].frame = 1;
        } else if (menuView.selectedControl == newGameIndex)
        {
            menuView.controls[newGameIndex].frame = 1;
        } else if (menuView.selectedControl == randomLevelIndex)
        {
            menuView.controls[randomLevelIndex].frame = 1;
        } else if (menuView.selectedControl == highScoresIndex)
        {
            menuView.controls[highScoresIndex].frame = 1;
        } else if (menuView.selectedControl == settingsIndex)
        {
            menuView.controls[settingsIndex].frame = 1;
        } else if (menuView.selectedControl == creditsIndex)
        {
            menuView.controls[creditsIndex].frame = 1;
        } else if (menuView.selectedControl == helpIndex)
        {
            menuView.controls[helpIndex].frame = 1;
        } else if (menuView.selectedControl == musicIndex)
        {
            menuView.controls[musicIndex].frame = 1;
        } else if (menuView.selectedControl == quitIndex)
        {
            menuView.controls[quitIndex].frame = 1;
        }
    }

    @Override
    final public void paint(Graphics g)
    {
        BreakQuestMIDlet.renderMenuBackground(g);
        ball.paint(g);
        rail.paint(g);
        leftCircle.paint(g);
        rightCircle.paint(g);
        menuView.paint(g);
    }

    @Override
    final public void update(int delta)
    {
        menuView.updateTimers(delta);
        elapsedTime += delta;
        if (pendingChoice != -1)
        {
            if (pendingChoice == continueIndex)
            {
                try
                {
                    // The first loaded SaveRecord supplies the version and difficulty passed to
                    // LoadingLevel, with false and the record itself. If the store returns no
                    // records, nothing happens, but the choice is still cleared below.
                    Vector savedGames = RecordStores.loadRecords("SavedGame", Class.forName("unnamed.SaveRecord"));
                    if (savedGames.size() > 0)
                    {
                        SaveRecord savedGame = (SaveRecord) savedGames.elementAt(0);
                        canvas.changeState("LoadingLevel", new Object[]
                                {
                                    new Byte(savedGame.version), new Short(savedGame.difficulty), new Boolean(false), savedGame
                                });
                    }
                } catch (ClassNotFoundException e1)
                {
                    throw new RuntimeException("Impossible!");
                }
            } else if (pendingChoice == newGameIndex)
            {
                if (RecordStores.storeExists("SavedGame") && RecordStores.getRecordCount("SavedGame") == 1)
                {
                    // Confirmation is passed 2 for New Game, 3 for Random Level and 4 for exit.
                    canvas.changeState("Confirmation", new Integer(2));
                } else {
                    canvas.switchState("ChooseLevel");
                }
            } else if (pendingChoice == randomLevelIndex)
            {
                if (RecordStores.storeExists("SavedGame") && RecordStores.getRecordCount("SavedGame") == 1)
                {
                    canvas.changeState("Confirmation", new Integer(3));
                } else
                {
                    // The random level lies in 1..level. For example, completedLevels 4 gives
                    // level 5, and Math.abs(nextInt()) % 5 + 1 gives 1 to 5.
                    byte level = (byte) (1 + SettingsMenu.settings.completedLevels);
                    canvas.changeState("LoadingLevel", new Object[]
                            {
                                new Byte((byte) 1), new Short((short) (Math.abs(RandomUtil.random.nextInt()) % level + 1)), new Boolean(true), null
                            });
                }
            } else if (pendingChoice == highScoresIndex)
            {
                canvas.changeState("HighScores", new Boolean(true));
            } else if (pendingChoice == settingsIndex)
            {
                canvas.switchState("Settings");
            } else if (pendingChoice == creditsIndex)
            {
                canvas.switchState("Credits");
            } else if (pendingChoice == helpIndex)
            {
                canvas.switchState("Help");
            }
            pendingChoice = -1;
        }
        if (confirmExit)
        {
            canvas.changeState("Confirmation", new Integer(4));
        }
        // fixed-step animation update, with the accumulated time capped at 100 ms
        if (elapsedTime > 100)
        {
            elapsedTime = 100;
        }
        // For example, 100 accumulated ms run 6 ticks and carry the remaining 10 ms into the next
        // frame. In each tick all objects move first, and only then is the ball collided with each
        // barrier.
        while (elapsedTime >= 15)
        {
            ball.tick(BreakQuestMIDlet.fp_FIXED_DT);
            leftCircle.tick(BreakQuestMIDlet.fp_FIXED_DT);
            rightCircle.tick(BreakQuestMIDlet.fp_FIXED_DT);
            rail.tick(BreakQuestMIDlet.fp_FIXED_DT);
            leftCircle.collideWithBall(ball);
            rightCircle.collideWithBall(ball);
            rail.collideWithBall(ball);
            elapsedTime -= 15;
        }
    }

    @Override
    final public void setPaused(boolean paused)
    {
        // The pause state is passed on to the MIDlet as well as kept by the base Widget.
        super.setPaused(paused);
        BreakQuestMIDlet.togglePause(paused);
    }

}
