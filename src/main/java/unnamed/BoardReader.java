/*
 * Opens a board file from the class path as a DataInputStream; a missing resource fails the
 * constructor with an IOException, and close never throws.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a board (level) file: big-endian values, names as UTF strings.
 */
public final class BoardReader extends DataInputStream {

    public BoardReader(String path) throws IOException {
        super(open(path));
    }

    private static InputStream open(String path) throws IOException {
        // getResourceAsStream returns null for a missing path, so this check keeps a null stream
        // from reaching the superclass.
        InputStream in = BoardReader.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("Board file not found: " + path);
        }
        return in;
    }

    public final String readString() throws IOException {
        return readUTF();
    }

    public final void close() {
        try {
            super.close();
        } catch (IOException e) {
        }
    }
}
