/*
 * Shows the end-of-game congratulations screen: a control panel with a title, a scrolling message
 * and an OK button, drawn over the menu background and two particle emitters that respawn at
 * random positions. enter picks the message from GameplayScreen2.gameMode and resets the
 * selection, the spawn timers and the finished flag. update then advances the panel and the
 * emitters in fixed time steps. The fire key or soft key -6 sets finished, and the next update
 * reads the stored scores and moves to the AddHighscore or MainMenu state. leave releases the
 * emitter images and drops both emitters.
 */
package unnamed;

import app.BreakQuestMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameplayScreen extends Widget implements MenuListener
{
    private ControlPanel panel;
    private int okButtonIndex;
    private int messageBoxIndex;
    /**
     * Set by the fire or soft key in keyPressed and checked at the end of each update, which
     * performs the actual state switch.
     */
    private boolean finished = false;
    private ParticleEmitter firstEmitter;
    private ParticleEmitter secondEmitter;
    /**
     * Respawn countdowns for each emitter, decremented by FIXED_DT only while that emitter is
     * missing or finished.
     */
    private int firstSpawnTimer;
    private int secondSpawnTimer;
    /**
     * Elapsed time not yet simulated, spent in FIXED_DT slices by update.
     */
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
            panel = ControlPanel.create(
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
            panel.listener = this;

            /// Header
            panel.addControl(2,
                             100, 10, -1,
                             0, 1, 18, 18,
                             null, (LocalizedStrings.congratulationsTitles[GameSettings.version]), 0, 0);

            // Text message
            StringBuffer text = LocalizedStrings.gameFinishedMessages[GameSettings.version];

            // Scroll box width, computed in fixed point
            int sb = 9;
            // 9 is shifted up twice before the divide so that the quotient 9 / FIXED_10 keeps its
            // fractional bits. After the multiply by 240 in fixed point, the two shifts down
            // return a whole-pixel width that is a fraction of the 240-pixel panel.
            sb <<= FixedPoint.FIXED_SHIFT;
            sb <<= FixedPoint.FIXED_SHIFT;
            sb /= FixedPoint.FIXED_10;
            sb *= (240 << FixedPoint.FIXED_SHIFT);
            sb >>= FixedPoint.FIXED_SHIFT;
            sb >>= FixedPoint.FIXED_SHIFT;

            // Add message scroll box
            messageBoxIndex = panel.addScrollBox(
                sb, 300,
                -1, 2,
                1, 10, 10, text, 0);

            // Add OK button
            okButtonIndex = panel.addControl(4,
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
     * Update OK button state
     */
    private void updateButtonStates()
    {
        // Frame 0 is the idle look and frame 1 the highlighted one, so the button shows
        // highlighted exactly when it is the panel's selected control.
        panel.controls[okButtonIndex].frame = 0;
        if (panel.selectedControl == okButtonIndex)
        {
            panel.controls[okButtonIndex].frame = 1;
        }
    }

    /**
     * Prepare the screen when it is shown
     *
     */
    public final boolean enter(Object obj)
    {
        // Setup text
        panel.controls[messageBoxIndex].text = GameplayScreen2.gameMode == 0 ? LocalizedStrings.gameFinishedMessages[GameSettings.version] : LocalizedStrings.allLevelsCompletedMessages[GameSettings.version];
        // Cancel selection
        panel.selectedControl = -1;

        // Disable game over
        finished = false;

        // Runs after selectedControl is cleared, so the OK button starts in its idle frame.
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
        // The first emitter spawns on the first fixed step, while the second waits 800 ms of
        // steps, so the two appear staggered.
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
        // Drops the shared emitter images and both references before System.gc, so their memory
        // can be reclaimed after the screen is left.
        ParticleEmitter.releaseImages();
        firstEmitter = null;
        secondEmitter = null;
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
            // Only marks the screen done and selects OK; the highscore check and state change
            // happen in the next update.
            finished = true;
            panel.selectedControl = okButtonIndex;
        }

        // Toggle music
        if (keyCode == '*')
        {
            BreakQuestMIDlet.toggleMusic();
        }

        // Send cmd
        panel.handleCommand(keyCode);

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

        if (firstEmitter != null)
        {
            firstEmitter.render(g);
        }

        if (secondEmitter != null)
        {
            secondEmitter.render(g);
        }
        panel.paint(g);
    }

    /**
     * Timed ticker
     */
    public final void update(int dt)
    {
        //==========================================================
        // Update control panel elements

        panel.updateTimers(dt);
        // Clamping to MAX_ACC_DT limits how many fixed steps one long frame can trigger.
        tickAccumulator += dt;

        // Limit ticks!
        if (tickAccumulator > BreakQuestMIDlet.MAX_ACC_DT)
        {
            tickAccumulator = BreakQuestMIDlet.MAX_ACC_DT;
        }

        //==========================================================
        // Update background particles

        int iterations = 0;

        // Run in fixed steps
        for (; tickAccumulator >= BreakQuestMIDlet.FIXED_DT; iterations++)
        {
            // Each step after the first in the same update polls input again, so every simulated
            // step sees fresh key states.
            if (iterations > 0)
            {
                // Extra step: run the frame handler again
                handleKeyStates();
            }

            // Advance first emitter, or respawn it when finished
            if (firstEmitter != null && !firstEmitter.finished)
            {
                firstEmitter.update(BreakQuestMIDlet.fp_FIXED_DT);
            }
            else
            {

                // At zero or below, a new emitter is created and the countdown restarts at 200;
                // otherwise one fixed step is subtracted.
                if (firstSpawnTimer <= 0)
                {
                    // Whole-pixel coordinates that the shifts convert to fixed point. For example,
                    // nextInt giving 437 yields x = 437 % 200 + 20 = 57, and 250 yields y = 250 %
                    // 106 + 5 = 43.
                    int randomNumber = Math.abs(RandomUtil.random.nextInt()) % 200 + 20;
                    int randomNumber2 = Math.abs(RandomUtil.random.nextInt()) % 106 + 5;
                    firstEmitter = new ParticleEmitter(randomNumber << FixedPoint.FIXED_SHIFT, randomNumber2 << FixedPoint.FIXED_SHIFT, 25);
                    firstSpawnTimer = 200;
                }
                else
                    firstSpawnTimer -= BreakQuestMIDlet.FIXED_DT;
            }

            // Advance second emitter, or respawn it when finished
            if (secondEmitter != null && !secondEmitter.finished)
            {
                secondEmitter.update(BreakQuestMIDlet.fp_FIXED_DT);
            }
            else
            {
                if (secondSpawnTimer <= 0)
                {
                    int randomNumber = Math.abs(RandomUtil.random.nextInt()) % 200 + 20;
                    int randomNumber2 = Math.abs(RandomUtil.random.nextInt()) % 106 + 5;

                    // Built like the first emitter but with argument 35 and a longer respawn delay
                    // of 500.
                    secondEmitter = new ParticleEmitter(randomNumber << FixedPoint.FIXED_SHIFT, randomNumber2 << FixedPoint.FIXED_SHIFT, 35);
                    secondSpawnTimer = 500;
                }
                else
                {
                    secondSpawnTimer -= BreakQuestMIDlet.FIXED_DT;
                }
            }

            // Reduce dt
            tickAccumulator -= BreakQuestMIDlet.FIXED_DT;
        }

        // On gameOver save to highscores
        if (finished)
        {
            Vector records;
            try
            {
                // The scores are read only once finished is set. A missing ScoreRecord class is
                // turned into an unchecked RuntimeException.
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
        // Besides the base visibility handling, forwards the pause state to
        // BreakQuestMIDlet.togglePause.
        BreakQuestMIDlet.togglePause(paused);
    }
}
