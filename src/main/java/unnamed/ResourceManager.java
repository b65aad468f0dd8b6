/*
 * Keeps one shared manager that holds resources in pools, each pool a table from name to object
 * stored under a short id. fill takes the next id and registers an empty pool under the manager's
 * lock, then reads the list through readLines and split, builds each row with build, stores every
 * non-null result and reports progress to the listener. The two loadResources overloads run fill
 * either on the caller's thread or on a new one. Lookups, additions and removals lock the manager,
 * so they can run while a threaded load is still filling its pool.
 */
package unnamed;

import app.BreakQuestMIDlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Keeps named resources in pools. A pool is filled from a .res list: plain
 * UTF-8 text, one resource a line, '#' starts a comment, blank lines are
 * skipped, fields are separated by spaces: NAME TYPE PATH [PARAMS...].
 * IMAGE, SPRITE, ROTATING and MUSIC are built here; any other type is
 * handed to the listener's loadUnknownResource.
 */
public final class ResourceManager {

    /**
     * Created by the first getInstance call and then shared by every caller.
     */
    private static ResourceManager instance;

    /**
     * Maps a Short pool id to that pool's Hashtable of name to resource.
     */
    private final Hashtable pools = new Hashtable();

    /**
     * Only grows, so a removed pool's id is never handed out again.
     */
    private short nextPoolId = 0;

    public static synchronized ResourceManager getInstance() {
        // The method is synchronized on the class, so two threads calling it at the same time
        // still get the same instance.
        if (instance == null) {
            instance = new ResourceManager();
        }
        return instance;
    }

    /**
     * Loads the list into a new pool before returning.
     */
    public final void loadResources(ResourceListener listener, String resFile) {
        // Every progress and error report reaches the listener before this returns; the error
        // string fill returns is not passed on.
        fill(listener, resFile);
    }

    /**
     * Loads the list into a new pool on a thread of its own.
     */
    public final void loadResources(final ResourceListener listener, final String resFile, short mode) {
        // The caller returns at once, and the listener's calls arrive on the new thread.
        new Thread(new Runnable() {
            public void run() {
                String error;
                try {
                    error = fill(listener, resFile);
                } catch (Throwable e) {
                    e.printStackTrace();
                    error = e.getMessage();
                }
                if (error != null) {
                    // The error is shown only through BreakQuestMIDlet.debugString.
                    BreakQuestMIDlet.debugString = "Error: " + error;
                }
            }
        }).start();
    }

    /** Fills a new pool from the list; returns the error, or null. */
    private String fill(ResourceListener listener, String resFile) {
        short poolId;
        Hashtable pool = new Hashtable();
        // The pool is registered before any line is read, so a missing list still leaves an empty
        // pool under the id, and entries can be looked up while loading continues.
        synchronized (this) {
            poolId = nextPoolId++;
            pools.put(new Short(poolId), pool);
        }
        Vector lines = readLines(resFile);
        // A missing list gives a single report of 0 with the error, and 100 is never sent.
        if (lines == null) {
            String error = "Resource list not found:\n" + resFile;
            listener.onResourcesLoadingProgress(poolId, (short) 0, error);
            return error;
        }
        listener.onResourcesLoadingProgress(poolId, (short) 0, null);
        for (int i = 0; i < lines.size(); i++) {
            String[] fields = (String[]) lines.elementAt(i);
            Object resource;
            try {
                // A row that is too short throws ArrayIndexOutOfBoundsException and a bad number
                // throws NumberFormatException; both end up in the catch below.
                resource = build(listener, poolId, fields);
            } catch (Exception e) {
                // The error puts the row's name, the exception class and its message each on a
                // line of its own; loading stops there, and rows already stored stay in the pool.
                String error = fields[0] + ":\n" + e.getClass().getName() + ":\n" + e.getMessage();
                listener.onResourcesLoadingProgress(poolId, (short) 0, error);
                return error;
            }
            // A null from the listener stores nothing, and a name repeated later in the list
            // replaces the earlier entry.
            if (resource != null) {
                pool.put(fields[0], resource);
            }
            // The last row is skipped here so that 100 is sent only once, after the loop; with 4
            // rows the reports are 0, 25, 50, 75 and then 100.
            if (i < lines.size() - 1) {
                listener.onResourcesLoadingProgress(poolId, (short) ((i + 1) * 100 / lines.size()), null);
            }
        }
        listener.onResourcesLoadingProgress(poolId, (short) 100, null);
        return null;
    }

    /**
     * f[0] is the name and f[1] the type; readLines ensures at least one field, but not a second.
     */
    private Object build(ResourceListener listener, short poolId, String[] f) throws Exception {
        String type = f[1];
        if (type.equals("IMAGE")) {
            return loadImage(f[2]);
        } else if (type.equals("SPRITE")) {
            Image image = loadImage(f[2]);
            // SPRITE takes either one number or two; a fifth field chooses the three-argument
            // constructor.
            if (f.length > 4) {
                return new SpriteSheet(image, Integer.parseInt(f[3]), Integer.parseInt(f[4]));
            }
            return new SpriteSheet(image, Integer.parseInt(f[3]));
        } else if (type.equals("ROTATING")) {
            return new RotatingSprite(f[2], Integer.parseInt(f[3]));
        } else if (type.equals("MUSIC")) {
            return MusicPlayer.register(f[2]);
        }
        // Fields from the fourth onward are joined with single spaces; "A ANIM /a.png 4 100" gives
        // path "/a.png" and metadata "4 100", and a row with only two fields gives path "".
        StringBuffer params = new StringBuffer();
        for (int i = 3; i < f.length; i++) {
            if (i > 3) {
                params.append(' ');
            }
            params.append(f[i]);
        }
        return listener.loadUnknownResource(poolId, f[0], type, f.length > 2 ? f[2] : "", params.toString());
    }

    private static Image loadImage(String path) throws IOException {
        InputStream in = ResourceManager.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path + "\ncould not be found.");
        }
        // The stream is closed even when createImage throws.
        try {
            return Image.createImage(in);
        } finally {
            in.close();
        }
    }

    /**
     * Reads the list as rows of fields; null when the file is missing.
     */
    private static Vector readLines(String resFile) {
        InputStream in = ResourceManager.class.getResourceAsStream(resFile);
        if (in == null) {
            return null;
        }
        Vector lines = new Vector();
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = reader.read();
                // End of file also closes a line, so a last line with no newline is still kept.
                if (c == -1 || c == '\n') {
                    String text = line.toString();
                    // Everything from the first '#' onward is dropped, including a '#' that sits
                    // inside a field.
                    int comment = text.indexOf('#');
                    if (comment != -1) {
                        text = text.substring(0, comment);
                    }
                    String[] fields = split(text);
                    // Blank and comment-only lines yield no fields and are left out.
                    if (fields.length > 0) {
                        lines.addElement(fields);
                    }
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            } while (c != -1);
            reader.close();
        } catch (Exception e) {
            throw new RuntimeException("Couldn't read\n" + resFile + ":\n" + e);
        }
        return lines;
    }

    /**
     * Every character at or below a space, such as tab or '\r', separates fields, and runs of them
     * count as one; start is -1 outside a field. Looping up to text.length() closes the last
     * field, so "A  B\r" gives ["A", "B"].
     */
    private static String[] split(String text) {
        Vector fields = new Vector();
        int start = -1;
        for (int i = 0; i <= text.length(); i++) {
            boolean blank = i == text.length() || text.charAt(i) <= ' ';
            if (blank && start != -1) {
                fields.addElement(text.substring(start, i));
                start = -1;
            } else if (!blank && start == -1) {
                start = i;
            }
        }
        String[] result = new String[fields.size()];
        fields.copyInto(result);
        return result;
    }

    /**
     * An unknown pool or a null name gives null.
     */
    public final synchronized Object getResource(String name, short poolId) {
        Hashtable pool = (Hashtable) pools.get(new Short(poolId));
        if (pool == null || name == null) {
            return null;
        }
        return pool.get(name);
    }

    /**
     * Nothing happens when the pool does not exist.
     */
    public final synchronized void addResource(short poolId, String name, Object value) {
        Hashtable pool = (Hashtable) pools.get(new Short(poolId));
        if (pool != null) {
            pool.put(name, value);
        }
    }

    public final synchronized void releaseResource(short poolId, String name, boolean ignoreMissing) {
        Hashtable pool = (Hashtable) pools.get(new Short(poolId));
        if (pool != null) {
            pool.remove(name);
        }
    }

    /**
     * Drops the whole pool, so every name in it stops resolving under this id.
     */
    public final synchronized void removeResourcesPool(short poolId) {
        pools.remove(new Short(poolId));
    }

    public final synchronized Enumeration getResourceNames(short poolId) {
        Hashtable pool = (Hashtable) pools.get(new Short(poolId));
        // An unknown pool gives an empty enumeration instead of null.
        return pool == null ? new Hashtable().keys() : pool.keys();
    }
}
