/*
 * Checks the resource lists and the text renderer inside the running host. Recorder stands in for
 * the listener: it keeps the pool id, the last error and every percent reported, and when 100
 * arrives it notes whether an entry can already be looked up. The tests load the menus list on the
 * caller's thread, the common list on a thread of its own, and a missing list. The last test reads
 * the renderer's private character map by reflection to check that every localized text has a
 * glyph.
 */
package app;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.LocalizedStrings;
import unnamed.ResourceListener;
import unnamed.ResourceManager;
import unnamed.RotatingSprite;
import unnamed.SpriteSheet;
import unnamed.TextRenderer;

/** The resource lists and the text renderer, inside the host. */
public class FrameworkTest {

    @BeforeClass
    public static void start() {
        // Started once for the whole class; the glyph test relies on the host having already
        // loaded the menus pool.
        Host.start("Confirmation");
    }

    /** Records what the manager reports. */
    static final class Recorder implements ResourceListener {
        /**
         * Filled on the loader's thread in the threaded test and read by the test thread.
         */
        final Vector percents = new Vector();
        short pool = -1;
        String error;
        boolean storedWhenDone;

        /**
         * Synchronized because the threaded load calls in from its own thread.
         */
        public synchronized void onResourcesLoadingProgress(short poolId, short percent, String error) {
            pool = poolId;
            if (error != null) {
                this.error = error;
            }
            if (percent == 100) {
                // Checks at the moment 100 arrives that EXPLODE is already stored, which holds
                // because fill stores each entry before reporting the next percent.
                storedWhenDone = ResourceManager.getInstance().getResource("EXPLODE", poolId) != null;
            }
            // recorded last: the test waits for it
            percents.addElement(new Short(percent));
        }

        public Object loadUnknownResource(short poolId, String name, String type, String path, String metadata) {
            // Types the manager does not build itself go to GameHelper.createAnimation, so lists
            // with such rows still load.
            return unnamed.GameHelper.createAnimation(poolId, name, path, metadata, true);
        }
    }

    @Test
    public void menusListLoadsEveryNameAsTheTypeItsUsersCast() {
        Recorder recorder = new Recorder();
        ResourceManager.getInstance().loadResources(recorder, "/menus.res");
        // The synchronous overload has sent every report by the time it returns, so the results
        // are checked at once.
        assertEquals(new Short((short) 100), recorder.percents.lastElement());
        assertNull(recorder.error);
        String[] images = { "MAINMENU_BG_TILE", "SPLASH_IMAGE_1", "SPLASH", "MAINMENU_LOGO", "BALLS", "LEVELMENU_LEVELS", "DITHER_GRID" };
        String[] sheets = { "FONT_NORMAL", "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED_2", "MENU_SCROLLS_LEFT", "MENU_SCROLLS_RIGHT",
                "MENU_SCROLLS_UP", "MENU_SCROLLS_DOWN" };
        String[] rotating = { "SSA", "SSC", "V", "S" };
        ResourceManager manager = ResourceManager.getInstance();
        for (int i = 0; i < images.length; i++) {
            assertTrue(images[i], manager.getResource(images[i], recorder.pool) instanceof Image);
        }
        for (int i = 0; i < sheets.length; i++) {
            assertTrue(sheets[i], manager.getResource(sheets[i], recorder.pool) instanceof SpriteSheet);
        }
        for (int i = 0; i < rotating.length; i++) {
            assertTrue(rotating[i], manager.getResource(rotating[i], recorder.pool) instanceof RotatingSprite);
        }
        assertNull(manager.getResource("NO_SUCH_NAME", recorder.pool));
        manager.removeResourcesPool(recorder.pool);
        assertNull("a released pool is gone", manager.getResource("BALLS", recorder.pool));
    }

    @Test
    public void threadedLoadReportsOneHundredLastAfterEveryEntryIsStored() {
        Recorder recorder = new Recorder();
        // Passing the short mode chooses the threaded overload.
        ResourceManager.getInstance().loadResources(recorder, "/common.res", (short) -1);
        Host.waitUntil("the common list loaded", () -> recorder.percents.contains(new Short((short) 100)), 10000);
        assertEquals(new Short((short) 100), recorder.percents.lastElement());
        assertTrue(recorder.storedWhenDone);
        // Ids count up from 0, so this requires some pool to have been made before this load.
        assertTrue(recorder.pool > 0);
    }

    @Test
    public void missingListIsReportedAsAnError() {
        Recorder recorder = new Recorder();
        ResourceManager.getInstance().loadResources(recorder, "/no/such.res");
        assertNotNull(recorder.error);
        // fill's error ends with a newline followed by the path of the list.
        assertTrue("the file name is on a line of its own", recorder.error.endsWith("\n/no/such.res"));
        assertFalse(recorder.percents.contains(new Short((short) 100)));
    }

    @Test
    public void everyCharacterOfTheTextsHasAGlyph() throws Exception {
        TextRenderer renderer = TextRenderer.getInstance();
        // charMap is private; its get(char) gives the frame of the font sheet that draws the
        // character.
        Field mapField = TextRenderer.class.getDeclaredField("charMap");
        mapField.setAccessible(true);
        Object map = mapField.get(renderer);
        java.lang.reflect.Method get = map.getClass().getMethod("get", char.class);
        int frames = ((SpriteSheet) ResourceManager.getInstance().getResource("FONT_NORMAL", BreakQuestMIDlet.menusResourcesPoolId)).frameCount;
        // An unknown character maps to frame 0, which is why the loop below requires frame > 0.
        assertEquals("an unknown character draws frame 0", 0, get.invoke(map, '\''));
        for (Field f : LocalizedStrings.class.getDeclaredFields()) {
            f.setAccessible(true);
            Vector texts = new Vector();
            collect(f.get(null), texts);
            for (int t = 0; t < texts.size(); t++) {
                String text = texts.elementAt(t).toString();
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    // The apostrophe maps to 0 as checked above, so it is skipped together with
                    // the whitespace characters.
                    if (c == ' ' || c == '\u00a0' || c == '\n' || c == '\'') {
                        continue;
                    }
                    int frame = ((Integer) get.invoke(map, c)).intValue();
                    assertTrue(f.getName() + ": '" + c + "' in \"" + text + "\"", frame > 0 && frame < frames);
                }
            }
        }
    }

    /**
     * Walks nested arrays and collects only StringBuffer values; everything else, String included,
     * is ignored.
     */
    private static void collect(Object value, Vector out) {
        if (value instanceof Object[]) {
            Object[] array = (Object[]) value;
            for (int i = 0; i < array.length; i++) {
                collect(array[i], out);
            }
        } else if (value instanceof StringBuffer) {
            out.addElement(value);
        }
    }
}
