package app;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import framework.MIDletTemplate;

/**
 * Starts BreakQuest in MicroEmulator inside the test JVM and presses keys
 * the way the host does.
 */
public final class Host {

    /**
     * Negative codes are the device's soft and game keys; positive codes are characters, so
     * press('*') sends 42.
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private Host() {
    }

    /** Starts the game with in-memory record stores and waits for the given state. */
    public static void start(String state) {
        // The MIDlet runs on the emulator's own threads, so the state is polled afterwards instead
        // of being ready on return.
        Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "--rms", "memory",
                "app.BreakQuestMIDlet" });
        waitFor(state, 30000);
    }

    /** The state now shown, or null before the canvas exists. */
    public static String state() {
        MIDletTemplate midlet = MIDletTemplate.midlet;
        // Null until both the MIDlet and its canvas exist, so polling during start-up never
        // throws.
        return midlet == null || midlet.gameCanvas == null ? null : midlet.gameCanvas.getStateName();
    }

    /** Waits for the state, and for it to have been entered. */
    public static void waitFor(final String state, long millis) {
        // The name can change before the state is ready for keys; the pause after it covers that.
        waitUntil("state " + state, () -> state.equals(state()), millis);
        sleep(300);
    }

    /**
     * Checks the condition at least once, then every 10 ms; on timeout the error names the state
     * still shown.
     */
    public static void waitUntil(String what, java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected " + what + ", still in " + state());
            }
            sleep(10);
        }
    }

    public static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        // The 60 ms gaps let the game loop see the press and the release as separate events.
        sleep(60);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        sleep(60);
    }

    public static void hold(int key, long millis) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        // Holding for millis lets moves that repeat while a key is down take effect.
        sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        sleep(60);
    }

    /** Switches state the way the game's own screens do. */
    public static void change(String state, Object param) {
        MIDletTemplate.midlet.gameCanvas.changeState(state, param);
        // changeState only queues nextState; it turns null once the canvas has switched.
        waitUntil("entering " + state, () -> field(MIDletTemplate.midlet.gameCanvas, "nextState") == null, 5000);
        sleep(300);
    }

    /** Starts a level of the given mode (0 adventure, 1 arcade) through the loading screen. */
    public static void play(int mode, int level) {
        change("LoadingLevel", new Object[] { new Byte((byte) mode), new Short((short) level), Boolean.TRUE, null });
        waitFor("Game", 15000);
        sleep(300);
    }

    /** Reads a private field of the game's objects. */
    public static Object field(Object owner, String name) {
        try {
            // A Class owner means a static field, read with a null instance.
            Class type = owner instanceof Class ? (Class) owner : owner.getClass();
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            // A renamed or missing field fails the test here rather than returning null.
            throw new RuntimeException(e);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Turned unchecked so callers and lambdas need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
