package unnamed;

import app.BreakQuestMIDlet;

import framework.utils.cheatmode.CheatSequence;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Platno gry. Zarzadza biegiem petli glownej gry oraz przechowuje
 * zarejestrowane stany aplikacji. Odbiera rowniez zdarzenia klawiszy
 * i przekazuje je biezacemu stanowi.
 */
public final class AppStateCanvas extends GameCanvas implements Runnable {

    /**
     * Sum of frame deltas in milliseconds. Time spent paused or entering a state is not counted,
     * because both reset lastFrameTime and the next pass only records the time.
     */
    public long elapsedTotal;
    /**
     * Liczba wykreowanych klatek od poczatku dzialania aplikacji. Jesli
     * aplikacja jest zapauzowana zmienna nie ulega zmianie.
     */
    public long frameCount;
    /**
     * Watek odpowiedzialny za zarzadzanie petla gry i aktualizacja ekranu.
     */
    private Thread gameThread;
    /**
     * Definiuje, czy gra powinna zakonczyc dzialanie.
     */
    private boolean stopRequested;
    /**
     * Definiuje, czy petla gry skonczyla swoj bieg i mozna ja restartowac
     * lub konczyc aplikacje.
     */
    private boolean threadFinished;
    /**
     * Definiuje, czy gra jest zapauzowana.
     */
    private boolean paused;
    /**
     * Trzyma czas ostatniej klatki. Wykorzystywany do obliczenia delty.
     */
    private long lastFrameTime;
    /* Delta over the previous frame */
    private int deltaTime;
    /**
     * Zarejestrowane stany aplikacji wedlug nazwy.
     */
    private Hashtable states;
    /**
     * Stan biezacy.
     */
    private Widget currentState;
    /**
     * Stan oczekujacy; zostanie ustawiony w kolejnym obiegu petli.
     */
    private Widget nextState;
    /**
     * Parameter handed to enter() of nextState. It is cleared together with nextState.
     */
    private Object nextParam;
    private Graphics graphics;
    /**
     * The thread running run(). stop() compares against it so that it never waits on itself.
     */
    private Thread loopThread;
    private int[] fadeBuffer = null;
    public boolean cheatActive;
    private Hashtable cheats;
    private BreakQuestMIDlet midlet;
    private CheatSequence keySequence;
    /**
     * Number of keys recorded in keySequence, up to its key count. Once the buffer is full, each
     * new key shifts the older ones out.
     */
    private int keyIndex;

    public AppStateCanvas() {
        super(false);
        setFullScreenMode(true);
        states = new Hashtable();
        cheats = new Hashtable();
        cheatActive = false;
    }

    /**
     * Rozpoczyna dzialanie watku gry.
     */
    public final void startThread() {
        // A loop that was asked to stop but has not exited yet keeps running. The flag is cleared
        // here and no second thread is started.
        stopRequested = false;
        if (threadFinished || gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
        paused = false;
    }

    /**
     * Porzadny stop aplikacji.
     */
    public final void stop() {
        // The loop checks this flag once per pass, so it exits after finishing the current frame.
        stopRequested = true;
        if (!Thread.currentThread().equals(loopThread)) {
            // Do not call blocking sleep() if called by the game thread
            while (!threadFinished) {
                sleep(50);
            }
        }
    }

    public final void registerState(Widget state) {
        // Labels are unique. A duplicate throws instead of replacing the registered state.
        if (states.containsKey(state.label)) {
            throw new RuntimeException(":: State with name " + state.label
                    + " has already been registered.");
        }
        states.put(state.label, state);
    }

    /**
     * Zmienia stan aplikacji (na przyklad z uruchomienia na menu glowne). Jesli
     * nie ma jeszcze biezacego stanu, nowy stan jest ustawiany od razu.
     */
    public final void changeState(String stateLabel, Object param) {
        // An unknown label is redirected to the error state, with the label in the message.
        if (!states.containsKey(stateLabel)) {
            changeState("ErrorAppState", "Error: There's no such\nstate as " + stateLabel + ".");
            return;
        }
        nextState = (Widget) states.get(stateLabel);
        nextParam = param;
        // The loop reads currentState as soon as a change is pending, so the first state is
        // entered at once. Later changes wait for the loop.
        if (currentState == null) {
            enterState(nextState, param);
        }
    }

    public final void switchState(String stateLabel) {
        changeState(stateLabel, null);
    }

    /**
     * Main game loop.
     */
    public final void run() {
        int showFade = -1;
        // Recorded first so that stop(), when called from inside a state, can tell it runs on this
        // thread.
        loopThread = Thread.currentThread();
        threadFinished = false;
        //Store Graphics object
        graphics = getGraphics();

        while (stopRequested == false) {

            if (nextState != null) {
                // Fade out the current state
                if ((currentState.transitionFlags & 2) != 0) {
                    fadeTransition(currentState.fadeColor);
                }
                // Enter pending states until none is left
                do {
                    // enter() may itself call changeState, so states are entered one after another
                    // until one stays without requesting another.
                    enterState(nextState, nextParam);
                } while (nextState != null);

                // Now draw that state (but with an transition effect)
                if ((currentState.transitionFlags & 1) != 0) {
                    // showFade counts down in milliseconds from fadeDuration. While it is at least
                    // zero, each frame is overlaid with the fade color at falling alpha.
                    showFade = Widget.fadeDuration;
                    fillFade(currentState.fadeColor);
                }
            }

            if (paused == false) {

                long timeNow = System.currentTimeMillis();
                // -1 marks a fresh start after entering a state or pausing. This pass only records
                // the time, so the first delta excludes the paused or loading period.
                if (lastFrameTime == -1) {
                    // Start animation and wait for next frame to occur
                    lastFrameTime = timeNow;
                    continue;
                }
                // Grab actual frame's delta time
                deltaTime = (int) (timeNow - lastFrameTime);
                elapsedTotal += deltaTime;
                // Update time holder
                lastFrameTime = timeNow;
                currentState.handleKeyStates();

                currentState.update(deltaTime);

                currentState.paint(graphics);

                // Fade frame
                if (showFade >= 0
                        && (currentState.transitionFlags & 1) != 0) {
                    setFadeAlpha(currentState.fadeColor, showFade);
                    drawFade();
                    showFade -= deltaTime;
                }

                frameCount++;
                // Print off to screen
                try {
                    flushGraphics();
                } catch (Exception e) {
                    // Don't care about that
                }
                // Let other threads run
                Thread.yield();

            } else {
                sleep(50);
            }

        }
        // Can we exit now?
        threadFinished = true;
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
        if (paused) {
            // Without this, the first frame after resuming would get the whole paused time as its
            // delta.
            lastFrameTime = -1;
        }
    }

    /**
     * Enter new state
     */
    private void enterState(Widget newState, Object param) {
        // Leave the current state
        if (currentState != null) {
            this.currentState.leave();
        }
        // The pending request is cleared before enter(), so a changeState made inside enter()
        // stays pending for the loop in run().
        nextState = null;
        nextParam = null;
        currentState = newState;

        // Try to enter new state
        if (!currentState.enter(param) && nextState == null) {
            changeState("ErrorAppState",
                    "Unknown error.\nHave you forgotten\nto request error state\nafter failed initialization?");
        }
        lastFrameTime = -1;
    }

    public final void keyPressed(int keyCode) {
        //Check if cheat mode has been initialised
        if (midlet != null) {
            //Record the pressed key, shifting older keys once the sequence is full
            if (keyIndex < keySequence.getKeyCount()) {
                keySequence.setKey(keyIndex, keyCode);
                keyIndex++;
            } else {
                keySequence.shiftKeys();
                // After shifting, the last slot (keyIndex - 1 equals the key count) takes the
                // newest key. The buffer therefore holds the most recent keys.
                keySequence.setKey(keyIndex - 1, keyCode);
            }
            // ID 0 is the toggle sequence from initCheatMode. It always responds and flips
            // cheatActive. Other IDs respond only while cheat mode is active.
            if (cheats.containsKey(keySequence)) {
                int cheatID = ((Integer) cheats.get(keySequence)).intValue();
                if (cheatID == 0) {
                    cheatActive = !cheatActive;
                }
                if (cheatActive || cheatID == 0) {
                    midlet.cheatResponse(keySequence, cheatID);
                    // Clearing the buffer after a match means the keys must be typed again in full
                    // to trigger again.
                    keyIndex = 0;
                    keySequence.fillKeys(0x00);
                }
            }
        }
        // Keys reach the state whether or not they completed a cheat.
        currentState.keyPressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
        currentState.keyReleased(keyCode);
    }

    public final void showNotify() {
        // Prevent state drawing when pause mode occurs
        if (paused) {
            currentState.setPaused(false);
        }
        // run() draws through this field, so it is fetched again each time the canvas is shown.
        graphics = getGraphics();
    }

    public final void hideNotify() {
        currentState.setPaused(true);
    }

    public final String getStateName() {
        if (currentState != null) {
            return currentState.label;
        } else {
            return null;
        }
    }

    public final void quitState() {
        if (this.currentState != null) {
            this.currentState.quit();
        }
    }

    public final void initCheatMode(CheatSequence sequence, BreakQuestMIDlet midlet) {
        // With zero keys there is no slot to record into, and keyPressed would write to index -1.
        if (sequence.getKeyCount() == 0) {
            changeState("ErrorAppState", "keysCheatMode must\nbe at least 1\nkeycode long.");
            return;
        }
        keySequence = new CheatSequence(new int[sequence.getKeyCount()]);
        keyIndex = 0;
        keySequence.describeKeys().toString();
        cheatActive = false;
        this.midlet = midlet;
        // The toggle sequence is stored under ID 0, which is why registerCheat rejects 0.
        cheats.put(sequence, new Integer(0));
    }

    public final void registerCheat(CheatSequence sequence, int cheatID) {
        if (cheatID == 0) {
            changeState("ErrorAppState", "Error: cheatID\ncannot be equal 0!");
            return;
        }
        // A duplicate sequence reports an error rather than replacing the existing cheat.
        if (cheats.containsKey(sequence)) {
            changeState("ErrorAppState", "Error: given cheat\nkeys sequence already\nexists!");
            return;
        }
        cheats.put(sequence, new Integer(cheatID));
    }

    /**
     * Metoda pomocnicza sluzaca prostemu "zasnieciu" watku.
     */
    private void sleep(int time) {
        try {
            // An interruption only ends the sleep early.
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }
    }

    private void fillFade(int color) {
        // Allocated once on first use and reused by later fades.
        if (fadeBuffer == null) {
            fadeBuffer = new int[BreakQuestMIDlet.FADE_RGB_SQUARE_SIZE * BreakQuestMIDlet.FADE_RGB_SQUARE_SIZE];
        }
        for (int i = 0; i < fadeBuffer.length; i++) {
            fadeBuffer[i] = color;
        }
    }

    private void setFadeAlpha(int initialColor, int value) {
        if (fadeBuffer == null) {
            return;
        }
        // Computes alpha = value * 255 / fadeDuration in fixed point. For example, with value at
        // half of fadeDuration the result is about 127.
        value <<= FixedPoint.FIXED_SHIFT;
        value <<= FixedPoint.FIXED_SHIFT;
        value /= Widget.fadeDuration << FixedPoint.FIXED_SHIFT;
        value *= 255 << FixedPoint.FIXED_SHIFT;
        value >>= FixedPoint.FIXED_SHIFT;
        value >>= FixedPoint.FIXED_SHIFT;
        // Clamped because value can exceed fadeDuration, or go negative once the countdown passes
        // zero.
        if (value > 255) {
            value = 255;
        } else if (value < 0) {
            value = 0;
        }
        for (int i = 0; i < fadeBuffer.length; i++) {
            // Alpha goes in the top byte. Any alpha bits already in initialColor are ORed with it.
            fadeBuffer[i] = (value << 24) | initialColor;
        }
    }

    private void drawFade() {
        if (fadeBuffer == null) {
            return;
        }
        int size = BreakQuestMIDlet.FADE_RGB_SQUARE_SIZE;
        // Tiles a 6 by 8 grid of squares, covering 6 * size by 8 * size pixels. The last drawRGB
        // argument makes it blend using the alpha byte.
        for (int x = 0; x < 6; x++) {
            for (int y = 0; y < 8; y++) {
                graphics.drawRGB(fadeBuffer, 0, size, x * size, y * size, size, size, true);
            }
        }
    }

    private void fadeTransition(int color) {
        // Runs on the calling thread, raising alpha from 0 towards 255 until more than
        // fadeDuration milliseconds have passed. No state updates run meanwhile.
        int frameTime = 0;
        long previousTime;
        fillFade(color);
        do {
            previousTime = System.currentTimeMillis();
            setFadeAlpha(color, frameTime);
            drawFade();
            flushGraphics();

            // Each pass is timed whole, including flushGraphics.
            frameTime += (System.currentTimeMillis() - previousTime);
        } while (frameTime <= Widget.fadeDuration);
    }
}
