package unnamed;

import app.BreakQuestMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameplayScreen extends Widget implements MenuListener
{
    private ControlPanel board;
    private int pauseButtonIndex;
    private int soundButtonIndex;
    private boolean gameOver = false;
    private ParticleEmitter firstSprite;
    private ParticleEmitter secondSprite;
    private int firstSpawnTimer;
    private int secondSpawnTimer;
    private int tickAccumulator;

    public GameplayScreen(String name, AppStateCanvas canvas, byte transitionFlags, int fadeColor)
    {
        super(name, canvas, transitionFlags, fadeColor);

        // InitUI
        initUi();
    }

    /**
     * Initialisation of UI
     */
    private void initUi()
    {
        try
        {
            // Controls panel
            board = ControlPanel.create(
                3,
                new int[]
                {
                    15,
                    10, -1, 10, 7
                },
                new int[]
                {
                    10,
                    -1,
                    10
                },
                240,
                320,
                (byte) 0,
                (byte) 0);

            // Listener for button press
            board.listener = this;

            /// Header
            board.addControl(2,
                             100, 10, -1,
                             0, 1, 18, 18,
                             null, (LocalizedStrings.congratulationsTitles[GameSettings.version]), 0, 0);

            // Text message
            StringBuffer text = LocalizedStrings.gameFinishedMessages[GameSettings.version];

            // Scroll box width, computed in fixed point
            int sb = 9;
            int sb2;
            sb <<= FixedPoint.FIXED_SHIFT;
            sb <<= FixedPoint.FIXED_SHIFT;
            sb /= FixedPoint.FIXED_10;
            sb *= (240 << FixedPoint.FIXED_SHIFT);
            sb >>= FixedPoint.FIXED_SHIFT;
            sb2 = sb >>= FixedPoint.FIXED_SHIFT;

            // Add message scroll box
            soundButtonIndex = board.addScrollBox(
                sb2, 300,
                -1, 2,
                1, 10, 10, text, 0);

            // Add OK button
            pauseButtonIndex = board.addControl(4,
                                                100, 10, 2,
                                                4,
                                                0,
                                                17, 17,
                                                null, LocalizedStrings.okButtons[GameSettings.version],
                                                0,
                                                5);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Update pause button state
     */
    private void updateButtonStates()
    {
        board.controls[pauseButtonIndex].frame = 0;
        if (board.selectedControl == pauseButtonIndex)
        {
            board.controls[pauseButtonIndex].frame = 1;
        }
    }

    /**
     * Prepare the screen when it is shown
     *
     */
    public final boolean enter(Object obj)
    {
        // Setup text
        (GameplayScreen2.gameMode == 0 ? board.controls[soundButtonIndex] : board.controls[soundButtonIndex]).text = GameplayScreen2.gameMode == 0 ? LocalizedStrings.gameFinishedMessages[GameSettings.version] : LocalizedStrings.allLevelsCompletedMessages[GameSettings.version];
        // Cancel selection
        board.selectedControl = -1;

        // Disable game over
        gameOver = false;

        updateButtonStates();

        // PollKeys
        canvas.getKeyStates();

        // Sleep thread 200ms
        try
        {
            Thread.sleep(200);
        }
        catch (Exception exception1)
        {
        }

        // Starting timers
        firstSpawnTimer = 0;
        secondSpawnTimer = 800;

        // Start acc
        tickAccumulator = 0;

        return true;
    }

    /**
     * Release the particle emitters
     */
    public final void leave()
    {
        ParticleEmitter.releaseImages();
        firstSprite = null;
        secondSprite = null;
        System.gc();
    }

    // =============================================================
    // [Input]
    // =============================================================

    /**
     * Handle key presses
     */
    public final void keyPressed(int keyCode)
    {
        // Soft key or fire
        if (keyCode == -6 || keyCode == -5)
        {
            gameOver = true;
            board.selectedControl = pauseButtonIndex;
        }

        // Toggle music
        if (keyCode == '*')
        {
            BreakQuestMIDlet.toggleMusic();
        }

        // Send cmd
        board.handleCommand(keyCode);

        // Update button state
        updateButtonStates();
    }

    /**
     * Dont care
     *
     * @param keyCode
     */
    public final void selectItem(int keyCode)
    {
    }

    /**
     * Paint background, particles and panel
     *
     * @param g
     */
    public final void paint(Graphics g)
    {
        // Bg
        BreakQuestMIDlet.renderMenuBackground(g);

        if (firstSprite != null)
        {
            firstSprite.render(g);
        }

        if (secondSprite != null)
        {
            secondSprite.render(g);
        }
        board.paint(g);
    }

    /**
     * Timed ticker
     */
    public final void update(int dt)
    {
        //==========================================================
        // Update control panel elements

        board.updateTimers(dt);
        tickAccumulator += dt;

        // Limit ticks!
        if (tickAccumulator > 100)
        {
            tickAccumulator = 100;
        }

        //==========================================================
        // Update background particles

        int iterations = 0;

        // Run in fixed steps of 15
        for (; tickAccumulator >= 15; iterations++)
        {
            if (iterations > 0)
            {
                // Extra step: run the frame handler again
                handleKeyStates();
            }

            // Advance first emitter, or respawn it when finished
            if (firstSprite != null && !firstSprite.finished)
            {
                firstSprite.update(BreakQuestMIDlet.fp_FIXED_DT);
            }
            else
            {

                if (firstSpawnTimer <= 0)
                {
                    int randomNumber = Math.abs(RandomUtil.random.nextInt()) % 200 + 20;
                    int randomNumber2 = Math.abs(RandomUtil.random.nextInt()) % 106 + 5;
                    firstSprite = new ParticleEmitter(randomNumber << FixedPoint.FIXED_SHIFT, randomNumber2 << FixedPoint.FIXED_SHIFT, 25);
                    firstSpawnTimer = 200;
                }
                else
                    firstSpawnTimer -= 15;
            }

            // Advance second emitter, or respawn it when finished
            if (secondSprite != null && !secondSprite.finished)
            {
                secondSprite.update(BreakQuestMIDlet.fp_FIXED_DT);
            }
            else
            {
                if (secondSpawnTimer <= 0)
                {
                    int randomNumber = Math.abs(RandomUtil.random.nextInt()) % 200 + 20;
                    int randomNumber2 = Math.abs(RandomUtil.random.nextInt()) % 106 + 5;

                    secondSprite = new ParticleEmitter(randomNumber << FixedPoint.FIXED_SHIFT, randomNumber2 << FixedPoint.FIXED_SHIFT, 35);
                    secondSpawnTimer = 500;
                }
                else
                {
                    secondSpawnTimer -= 15;
                }
            }

            // Reduce dt
            tickAccumulator -= 15;
        }

        // On gameOver save to highscores
        if (gameOver)
        {
            Vector records;
            try
            {
                records = RecordStores.loadRecords("highscores_1",
                                                   Class.forName("unnamed.ScoreRecord"));

            }
            catch (ClassNotFoundException e)
            {
                throw new RuntimeException("Impossible!");
            }

            Highscores.sortScores(records);
            // Score qualifies for the highscore table
            if (((ScoreRecord) records.lastElement()).score < GameplayScreen2.score || records.size() < 20)
            {
                canvas.switchState("AddHighscore");
            }
            // Exit to mainmen
            else
            {
                canvas.switchState("MainMenu");
            }
        }
    }

    /**
     * Set visibility and toggle pause
     */
    public final void setPaused(boolean paused)
    {
        super.setPaused(paused);
        BreakQuestMIDlet.togglePause(paused);
    }
}
