/*
 * Holds fixed-point ship constants; ACCELERATION is 20480·((25·25)>>8)>>8 = 160, since SPEED_STEP
 * truncates 0.1 to 25.
 */
package unnamed;

import static unnamed.FixedPoint.*;

public final class ShipConstants {

    public final static Vector2 START_VECTOR = new Vector2(
            FIXED_ZERO, (9 << FIXED_SHIFT) + ((81 << FIXED_SHIFT << FIXED_SHIFT) / FIXED_100));

    public static int SPEED_STEP = (FIXED_1 << FIXED_SHIFT) / FIXED_10;

    private static int BASE_LIMIT = 80;

    public static int LIMIT_PX = BASE_LIMIT << FIXED_SHIFT;

    public static int ACCELERATION = LIMIT_PX * ((SPEED_STEP * SPEED_STEP) >> FIXED_SHIFT) >> FIXED_SHIFT;
}
