/*
 * Keeps char-to-frame pairs in two parallel arrays that are searched linearly. put replaces the
 * frame of a key already present, and get returns 0 for a key never put.
 */
package unnamed;

/**
 * Maps characters to glyph frames of a font sprite sheet.
 * A character with no glyph maps to frame 0.
 */
public final class CharMap {

    private char[] keys;

    private int[] frames;

    private int size;

    public CharMap(int capacity) {
        keys = new char[capacity];
        frames = new int[capacity];
    }

    public final void put(char c, int frame) {
        for (int i = 0; i < size; i++) {
            if (keys[i] == c) {
                frames[i] = frame;
                return;
            }
        }
        // When full, the arrays grow to twice the size plus one, so a capacity of 0 becomes 1 and
        // a full 4 becomes 9.
        if (size == keys.length) {
            char[] newKeys = new char[size * 2 + 1];
            int[] newFrames = new int[size * 2 + 1];
            System.arraycopy(keys, 0, newKeys, 0, size);
            System.arraycopy(frames, 0, newFrames, 0, size);
            keys = newKeys;
            frames = newFrames;
        }
        keys[size] = c;
        frames[size] = frame;
        size++;
    }

    public final int get(char c) {
        for (int i = 0; i < size; i++) {
            if (keys[i] == c) {
                return frames[i];
            }
        }
        return 0;
    }
}
