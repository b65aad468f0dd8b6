package unnamed;

import java.util.Random;

/**
 * Shared random generator. Its callers take Math.abs(nextInt()) % n as an
 * index, so it never yields Integer.MIN_VALUE, whose Math.abs is negative.
 */
public final class RandomUtil {

    public static final Random random = new Random() {
        public int nextInt() {
            int value = super.nextInt();
            // Maps MIN_VALUE to 0. Only the no-argument nextInt() is overridden.
            return value == Integer.MIN_VALUE ? 0 : value;
        }
    };
}
