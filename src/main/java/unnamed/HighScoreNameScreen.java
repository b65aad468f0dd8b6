/*
 * Runs the name-entry screen shown after a high score, where seven letter slots are cycled with up
 * and down and then saved with the score. The constructor builds the control panel once, along
 * with the decorative ball and two rails, and enter() reloads the last used name and the score
 * text each time the screen opens. Key states edit the selected letter, and key presses erase a
 * letter, save the score or toggle music. After a save, the next update() switches to the
 * "HighScores" state. scoreSaved is the shared flag that links keyPressed and update.
 */
package unnamed;

import app.BreakQuestMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Screen for entering the player's name after a new high score.
 */
public final class HighScoreNameScreen extends Widget implements MenuListener {
    /**
     * Milliseconds left before another up or down press may change a letter; set to 150 on each
     * change and counted down in update().
     */
    private int keyRepeatDelay;
    private ControlPanel elements;
    /**
     * Control ids of the seven letter slots; their order matches letterIndices, so entry j of each
     * array belongs to the same slot.
     */
    private int[] letterSlots = new int[7];
    private int okButtonId;
    private int cancelButtonId;
    private int scoreTextId;

    private Ball ball;
    private int animTimer;
    private Barrier leftPanel;
    private Barrier rightPanel;
    
    /**
     * Set by the first save so that repeated confirm keys cannot store the score twice; update()
     * leaves the screen while it is true, and enter() clears it.
     */
    private boolean scoreSaved = false;
    /** selected character index from list */
    private byte[] letterIndices = {0, 0, 0, 0, 0, 0, 0};

    public HighScoreNameScreen(String name, AppStateCanvas canvas,
        byte transitionFlags, int fadeColor) {
        super(name, canvas, transitionFlags, fadeColor);

        // The controls must exist before enter() runs, because enter() writes into the letter,
        // score and selection controls.
        createElements();
        createPanels();

    }

    private void createElements() {
        try {
            TextRenderer.getInstance().setFontByName("FONT_NORMAL");

            // Width and height of a single character, used below to size the panel rows and
            // columns.
            int charW = TextRenderer.getInstance().getTextWidth(1);
            int charH = TextRenderer.getInstance().getTextHeight(1);

            elements = ControlPanel.create(13,
                    new int[] {
                        charH * 3, charH * 8, charH * 5, charH * 3, charH * 2,
                        charH, charH, charH * 3, -1, 20
                    },
                    new int[] {
                        -1, charW, charW, charW, charW, charW, charW, charW, -1
                    },
                    240, 320, (byte) 1, (byte) 1);
            elements.listener = this;

            elements.addControl(1, 150, 40, -1, 1, 4, 10, 18,
                null, LocalizedStrings.highscoreMessages[GameSettings.version],
                0, 0);

            elements.addControl(4, 100, 30, -1, 3, 4, 18, 18,
                null, LocalizedStrings.enterNamePrompts[GameSettings.version],
                0, 0);

            scoreTextId = elements.addControl(4, 100, 10, -1,
                2, 4, 18, 18, null, new StringBuffer("score 0"), 0, 0);

            //create characters
            for(int i = 0; i < letterSlots.length; i++) {
                // Each letter control starts with a placeholder "a", and the next line replaces it
                // with the character for the slot's current index.
                letterSlots[i] = elements.addControl(4, charW,
                    charH, i, 6, i + 1, 18, 18, null, new StringBuffer("a"), 0,
                    0);
                elements.controls[letterSlots[i]].text.setCharAt(0,
                    BreakQuestMIDlet.languageCharacters[letterIndices[i]]);
            }

            //add special scroll list
            elements.addScrollBox(150, 80, -1, 8, 4, 18, 18,
                LocalizedStrings.changeLetterHints[GameSettings.version], 0);

            //add commands
            okButtonId = elements.addControl(4, 100, 10, -1, 9,
                0, 17, 17, null,
                LocalizedStrings.okButtons[GameSettings.version], 0, 5);
            
            cancelButtonId = elements.addControl(4, 100, 10, -1, 9,
                    8, 20, 20, null, LocalizedStrings.clearButtons[GameSettings.version], 0, 5);            

            // Input starts on the first letter, so up and down edit it at once.
            elements.selectedControl = letterSlots[0];
        } catch(Exception e) {}
    }

    private void createPanels() {
        // All rail and ball coordinates are fixed-point values made by shifting whole pixels left
        // by FIXED_SHIFT.
        int x = 270 << FixedPoint.FIXED_SHIFT;
        int halfLength = 55 << FixedPoint.FIXED_SHIFT;
        int bx = x;
        int by = (240 << FixedPoint.FIXED_SHIFT) - halfLength;
        int stepCorner = 80 << FixedPoint.FIXED_SHIFT;

        int panelWidth = 15 << FixedPoint.FIXED_SHIFT;
        int panelHeight = 8 << FixedPoint.FIXED_SHIFT;

        int particleDist = 12 << FixedPoint.FIXED_SHIFT;

        // Selects the menu resource pool only while the rails and ball are built; it is reset to
        // -1 at the end of this method.
        Board.resourcesPoolId = BreakQuestMIDlet.menusResourcesPoolId;

        leftPanel = Barrier.createRail(x, halfLength, stepCorner, 5,
            0x265c85, null);
        leftPanel.activateBurst(panelWidth, panelHeight, Short.MAX_VALUE,
            (byte) 0, null, "S", null, null, false, (byte) 0);

        for(int i = 0; i < leftPanel.nodes.length; i++) {
            leftPanel.nodes[i].active = false;
            // Every node is inactive and gets the same horizontal velocity: minus nine units plus
            // a fixed-point quotient with FIXED_100, and no vertical velocity.
            leftPanel.nodes[i].velocity.set(-(9 << FixedPoint.FIXED_SHIFT)
                + (((81 << FixedPoint.FIXED_SHIFT) << FixedPoint.FIXED_SHIFT)
                / FixedPoint.FIXED_100), FixedPoint.FIXED_ZERO);
        }

        rightPanel = Barrier.createRail(bx, by, stepCorner, 5,
            0x265c85, null);
        rightPanel.activateBurst(panelWidth, panelHeight, Short.MAX_VALUE,
            (byte) 0, null, "S", null, null, false, (byte) 0);

        for(int i = 0; i < rightPanel.nodes.length; i++) {
            rightPanel.nodes[i].active = false;
            rightPanel.nodes[i].velocity.set(-(9 << FixedPoint.FIXED_SHIFT)
                + (((81 << FixedPoint.FIXED_SHIFT) << FixedPoint.FIXED_SHIFT)
                / FixedPoint.FIXED_100), FixedPoint.FIXED_ZERO);
        }

        for(int i = 0; i < rightPanel.particles.length; i++) {
            rightPanel.particles[i].active = false;
            rightPanel.particles[i].velocity.set(
                -(9 << FixedPoint.FIXED_SHIFT) + (((81 << FixedPoint.FIXED_SHIFT)
                << FixedPoint.FIXED_SHIFT) / FixedPoint.FIXED_100),
                FixedPoint.FIXED_ZERO);
            leftPanel.particles[i].active = false;
            leftPanel.particles[i].velocity.set(
                -(9 << FixedPoint.FIXED_SHIFT) + (((81 << FixedPoint.FIXED_SHIFT)
                << FixedPoint.FIXED_SHIFT) / FixedPoint.FIXED_100),
                FixedPoint.FIXED_ZERO);
        }

        // The speed tables are set before the ball is created, so it uses level 1 limits.
        Ball.speedLevels = Ball.getSpeedLevels((byte) 1);
        Ball.maxSpeed = Ball.getMaxSpeed((byte) 1);

        //create ball
        ball = new Ball(null);
        // Shift binds looser than addition, so the y value is (halfLength + halfLength) >> 1,
        // which equals halfLength, that is 55 << FIXED_SHIFT.
        ball.reset(x + particleDist, halfLength + halfLength >> 1,
            -(FixedPoint.FIXED_1 >> 1), FixedPoint.FIXED_1, (short) 0);

        Board.resourcesPoolId = -1;
    }

    public boolean enter(Object param) {
        scoreSaved = false;

        // Fills letterIndices in place with the last name saved in the settings, so the slots open
        // prefilled.
        SettingsMenu.settings.getLastName(letterIndices);

        for(int i = 0; i < letterSlots.length; i++) {
            elements.controls[letterSlots[i]].text.setCharAt(0,
                BreakQuestMIDlet.languageCharacters[letterIndices[i]]);
        }

        // Starts the menu track only when music is on and that track is not already playing, so
        // returning from another menu does not restart it.
        if(BreakQuestMIDlet.musicOn && BreakQuestMIDlet.menuMusicId != null) {
            //play menu music
            if((MusicPlayer.getPlayingId() == null) ||
                (MusicPlayer.getPlayingId() != BreakQuestMIDlet.menuMusicId)) {
                GameHelper.playMusic(BreakQuestMIDlet.menuMusicId);
            }
        }
        BreakQuestMIDlet.musicToPlay = BreakQuestMIDlet.menuMusicId;

        int score = param != null ? ((Short) param).shortValue() : (short) 0;
        // The shown score always comes from GameplayScreen2.score, which replaces any value taken
        // from param.
        score = GameplayScreen2.score;

        // A new buffer is built on each entry so the score from an earlier visit is not appended
        // to.
        elements.controls[scoreTextId].text = new StringBuffer();
        elements.controls[scoreTextId].text.append(LocalizedStrings.scoreLabels[GameSettings.version]);
        elements.controls[scoreTextId].text.append(score);

        // Shifts the text left by half the width the digits add to the label. For example, a
        // 6-character label with 4 digits gives -(w(10) - w(6)) / 2.
        int offsetX = -(
            (TextRenderer.getInstance().getTextWidth(
                    elements.controls[scoreTextId].text.length()) - TextRenderer.getInstance().getTextWidth(
                    LocalizedStrings.scoreLabels[GameSettings.version].length())) / 2);

        elements.controls[scoreTextId].layout(offsetX, 0,
            TextRenderer.getInstance());
            //update selection
            elements.selectedControl = letterSlots[0];
            updateSelection();
            
            if(GameplayScreen2.mirrored) {
                GameplayScreen2.mirrored = false;
            }
            //flush previous input
            canvas.getKeyStates();
            try {
                Thread.sleep(200);
            } catch(Exception e) {
            }

        return true;
    }
    
    private void saveHighScore()
    {
            StringBuffer playerName = new StringBuffer("");
            // One character per slot, so the name is always seven characters long.
            for(int j = 0; j < letterIndices.length; j++) {
                playerName.append(BreakQuestMIDlet.languageCharacters[letterIndices[j]]);
            }
            
            Vector scores;
            try {
                // Loads the stored scores before the new one is appended, so the size and the list
                // below hold only the older records.
                scores = RecordStores.loadRecords("highscores_1", Class.forName("unnamed.ScoreRecord"));
            } catch(ClassNotFoundException e) {
                throw new RuntimeException("Impossible!");
            }
            
            int numScores = scores.size();
            // A name that equals seven spaces is stored as "anonym" instead.
            if(playerName.toString().compareTo("       ") == 0) {
                RecordStores.appendRecord("highscores_1",
                    new ScoreRecord(-1,
                        new String("anonym"),
                        GameplayScreen2.score));
            } else {
                RecordStores.appendRecord("highscores_1",
                    new ScoreRecord(-1,
                        playerName.toString(),
                        GameplayScreen2.score));
            }
            
            // The count includes the new record. For example, 20 stored scores make 21, so the
            // list loaded before the append is sorted and its last record's slot is deleted.
            if(++numScores > 20) {
                Highscores.sortScores(scores);
                //delete the last score
                RecordStores.deleteRecord("highscores_1",
                    ((ScoreRecord) scores.lastElement()).slot);
            }
                        
            // Keeps the name so that the next visit to this screen opens with it.
            SettingsMenu.settings.setLastName(letterIndices);
            RecordStores.saveRecord("settings", SettingsMenu.settings);
    }

    public void handleKeyStates() {
        int keyStates = canvas.getKeyStates();

        //edit the currently selected letter
        for(int j = 0; j < letterSlots.length; j++) {
            // Only the slot that currently has the selection reacts to up or down.
            if(elements.selectedControl == letterSlots[j]) {
                if((keyStates & GameCanvas.UP_PRESSED) != 0) {
                    // While the repeat delay runs, a held key leaves the letter unchanged.
                    if(keyRepeatDelay > 0) {
                        continue;
                    }
                    // Going up from index 0 jumps to 16, and other indices step by one. The modulo
                    // wraps the last index back to 0, so the path runs 0, 16, 17, through the end,
                    // then 0.
                    letterIndices[j] = letterIndices[j] == 0 ? (byte) (letterIndices[j] +
                            16) : (byte) (letterIndices[j] + 1);
                    letterIndices[j] = (byte) (letterIndices[j] % BreakQuestMIDlet.languageCharacters.length);
                } else if((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
                    if(keyRepeatDelay > 0) {
                        continue;
                    }
                    // Going down mirrors this: 16 drops straight to 0, others step down by one,
                    // and -1 wraps to the last index. So 0 goes to the end, and 17 goes to 16.
                    letterIndices[j] = letterIndices[j] == 16 ? (byte) (letterIndices[j] -
                            16) : (byte) (letterIndices[j] - 1);
                    if(letterIndices[j] < 0) {
                        letterIndices[j] = (byte) (BreakQuestMIDlet.languageCharacters.length -
                            1);
                    }
                } else {
                    continue;
                }
                // The control text is updated at once so the new letter shows on the next paint.
                elements.controls[letterSlots[j]].text.setCharAt(0,
                    BreakQuestMIDlet.languageCharacters[letterIndices[j]]);
                keyRepeatDelay = 150;
            }
        }

        // The panel moves the selection after the letter edit, so the same key state can do both.
        elements.handleInput(keyStates);
        updateSelection();
    }

    public void keyPressed(int keyCode) {
        //erase letter
        if(keyCode == -7) {
            for(int j = 0; j < letterSlots.length; j++) {
                if(elements.selectedControl == letterSlots[j]) {
                    letterIndices[j] = 0;
                    elements.controls[letterSlots[j]].text.setCharAt(0,
                        BreakQuestMIDlet.languageCharacters[0]);
                    
                    if(elements.selectedControl != letterSlots[0]) {
                        elements.selectedControl--;
                    }
                }
            }
        }

        //save score
        if(keyCode == -6 || keyCode == -5 || keyCode == 53) 
        {
            if(!scoreSaved)  //prevent multiple saving
            {
                saveHighScore();
                elements.selectedControl = okButtonId;
                scoreSaved = true;
            }
  
        }

        //toggle sound
        if(keyCode == 42) {
            BreakQuestMIDlet.toggleMusic();
        }

        // The panel also gets every key, after the handling above.
        elements.handleCommand(keyCode);
        updateSelection();
    }

    private void updateSelection() {
        // All frames are cleared first, so only the current selection ends up drawn with frame 1;
        // the clear button is only ever reset here.
        elements.controls[okButtonId].frame = 0;
        elements.controls[cancelButtonId].frame = 0;
        
        for(int j = 0; j < letterSlots.length; j++) {
            elements.controls[letterSlots[j]].frame = 0;
        }

        //update selected control
        for(int j = 0; j < letterSlots.length; j++) {
            if(elements.selectedControl == letterSlots[j]) {
                elements.controls[letterSlots[j]].frame = 1;
            }
        }

        if(elements.selectedControl == okButtonId) {
            elements.controls[okButtonId].frame = 1;
        }
    }

    public void paint(Graphics g) {
        // Draw order puts the background first, then the ball and rails, then the controls, with
        // the bracket and underline lines on top.
        BreakQuestMIDlet.renderMenuBackground(g);

        ball.paint(g);
        leftPanel.paint(g);
        rightPanel.paint(g);
        elements.paint(g);
        
        g.setColor(0xffffff);
        //draw start and end of selection
        g.drawLine(elements.controls[letterSlots[0]].absX -
            (elements.controls[letterSlots[0]].width / 2) - 5,
            (elements.controls[letterSlots[0]].absY -
            (elements.controls[letterSlots[0]].height / 2)) - 2,
            elements.controls[letterSlots[0]].absX -
            (elements.controls[letterSlots[0]].width / 2) - 5,
            elements.controls[letterSlots[0]].absY +
            (elements.controls[letterSlots[0]].height / 2) + 1);
        g.drawLine(elements.controls[letterSlots[0]].absX -
            (elements.controls[letterSlots[0]].width / 2) - 5,
            (elements.controls[letterSlots[0]].absY -
            (elements.controls[letterSlots[0]].height / 2)) - 2,
            elements.controls[letterSlots[0]].absX -
            (elements.controls[letterSlots[0]].width / 2) - 3,
            (elements.controls[letterSlots[0]].absY -
            (elements.controls[letterSlots[0]].height / 2)) - 2);
        g.drawLine(elements.controls[letterSlots[0]].absX -
            (elements.controls[letterSlots[0]].width / 2) - 5,
            elements.controls[letterSlots[0]].absY +
            (elements.controls[letterSlots[0]].height / 2) + 1,
            elements.controls[letterSlots[0]].absX -
            (elements.controls[letterSlots[0]].width / 2) - 3,
            elements.controls[letterSlots[0]].absY +
            (elements.controls[letterSlots[0]].height / 2) + 1);
        // The matching bracket sits to the right of the last letter, 5 pixels outside its right
        // edge, with its ticks pointing left.
        g.drawLine(elements.controls[letterSlots[letterSlots.length - 1]].absX +
            (elements.controls[letterSlots[letterSlots.length - 1]].width /
            2) + 5,
            (elements.controls[letterSlots[letterSlots.length - 1]].absY -
            ((elements.controls[letterSlots[letterSlots.length - 1]].height /
            2)) - 2),
            elements.controls[letterSlots[letterSlots.length - 1]].absX +
            (elements.controls[letterSlots[letterSlots.length - 1]].width /
            2) + 5,
            elements.controls[letterSlots[letterSlots.length - 1]].absY +
            (elements.controls[letterSlots[letterSlots.length - 1]].height /
            2) + 1);
        g.drawLine(elements.controls[letterSlots[letterSlots.length - 1]].absX +
            (elements.controls[letterSlots[letterSlots.length - 1]].width /
            2) + 5,
            (elements.controls[letterSlots[letterSlots.length - 1]].absY -
            (elements.controls[letterSlots[letterSlots.length - 1]].height /
            2)) - 2,
            elements.controls[letterSlots[letterSlots.length - 1]].absX +
            (elements.controls[letterSlots[letterSlots.length - 1]].width /
            2) + 3,
            (elements.controls[letterSlots[letterSlots.length - 1]].absY -
            (elements.controls[letterSlots[letterSlots.length - 1]].height /
            2)) - 2);
        g.drawLine(elements.controls[letterSlots[letterSlots.length - 1]].absX +
            (elements.controls[letterSlots[letterSlots.length - 1]].width /
            2) + 5,
            elements.controls[letterSlots[letterSlots.length - 1]].absY +
            (elements.controls[letterSlots[letterSlots.length - 1]].height /
            2) + 1,
            elements.controls[letterSlots[letterSlots.length - 1]].absX +
            (elements.controls[letterSlots[letterSlots.length - 1]].width /
            2) + 3,
            elements.controls[letterSlots[letterSlots.length - 1]].absY +
            (elements.controls[letterSlots[letterSlots.length - 1]].height /
            2) + 1);
            
        //draw selection
        for(int j = 0; j < letterSlots.length; j++) {
            if(elements.selectedControl == letterSlots[j]) {
                g.setColor(0xffffff);
                // Underlines the selected letter 4 pixels below its bottom edge across its full
                // width, with 1-pixel upward ticks at both ends.
                g.drawLine(elements.controls[letterSlots[j]].absX -
                    (elements.controls[letterSlots[j]].width / 2),
                    elements.controls[letterSlots[j]].absY +
                    (elements.controls[letterSlots[j]].height / 2) + 4,
                    elements.controls[letterSlots[j]].absX +
                    (elements.controls[letterSlots[j]].width / 2),
                    elements.controls[letterSlots[j]].absY +
                    (elements.controls[letterSlots[j]].height / 2) + 4);
                g.drawLine(elements.controls[letterSlots[j]].absX -
                    (elements.controls[letterSlots[j]].width / 2),
                    elements.controls[letterSlots[j]].absY +
                    (elements.controls[letterSlots[j]].height / 2) + 3,
                    elements.controls[letterSlots[j]].absX -
                    (elements.controls[letterSlots[j]].width / 2),
                    elements.controls[letterSlots[j]].absY +
                    (elements.controls[letterSlots[j]].height / 2) + 4);
                g.drawLine(elements.controls[letterSlots[j]].absX +
                    (elements.controls[letterSlots[j]].width / 2),
                    elements.controls[letterSlots[j]].absY +
                    (elements.controls[letterSlots[j]].height / 2) + 3,
                    elements.controls[letterSlots[j]].absX +
                    (elements.controls[letterSlots[j]].width / 2),
                    elements.controls[letterSlots[j]].absY +
                    (elements.controls[letterSlots[j]].height / 2) + 4);
            }
        }
    }

    public void update(int delta) {
        // The repeat delay is clamped at zero so a long frame cannot leave it negative.
        keyRepeatDelay -= delta;
        if(keyRepeatDelay < 0) {
            keyRepeatDelay = 0;
        }
        elements.updateTimers(delta);

        animTimer += delta;
        //cap the accumulated time
        if(animTimer > 100) {
            animTimer = 100;
        }

        //run the animation in fixed steps
        while(animTimer >= 15) {
            animTimer -= 15;
            // Each step moves the ball and both rails, then tests the ball against each rail.
            ball.tick(BreakQuestMIDlet.fp_FIXED_DT);
            leftPanel.tick(BreakQuestMIDlet.fp_FIXED_DT);
            rightPanel.tick(BreakQuestMIDlet.fp_FIXED_DT);

            leftPanel.collideWithBall(ball);
            rightPanel.collideWithBall(ball);
        }
        
        // Leaves on the first update after a save, passing false to the HighScores state.
        if(scoreSaved)
            canvas.changeState("HighScores", new Boolean(false));
    }

    public void selectItem(int index) {
    }

    public void setPaused(boolean paused) {
        // Also pauses or resumes the application-wide state along with the widget.
        super.setPaused(paused);
        BreakQuestMIDlet.togglePause(paused);
    }
}
