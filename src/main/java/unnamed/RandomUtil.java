package unnamed;

import java.util.Random;

/**
 * Shared random generator.
 */
public final class RandomUtil {

    public static final Random random = new Random();
}
