/*
 * Defines 8-bit fixed-point constants, where 256 stands for 1.0, and parses decimal strings such
 * as "49.6" into that format for the game's geometry tables.
 */
package unnamed;

public final class FixedPoint {

    public static int FIXED_SHIFT = 8;

    public static int FIXED_ONE = 1 << FIXED_SHIFT;

    public static int FIXED_ZERO = 0 << FIXED_SHIFT;

    public static int FIXED_1 = 1 << FIXED_SHIFT;

    public static int FIXED_2 = 2 << FIXED_SHIFT;

    public static int FIXED_10 = 10 << FIXED_SHIFT;

    public static int FIXED_100 = 100 << FIXED_SHIFT;

    public static int FIXED_1000 = 1000 << FIXED_SHIFT;

    public static int COS_SCALE = 3216 >> (10 - FIXED_SHIFT);

    public static int SIN_SCALE = 58670 >> (10 - FIXED_SHIFT);

    /**
     * HALF is 0.5 as 128. SCALE_FACTOR works out to 192 and DELTA to 217, both truncated by the
     * integer division.
     */
    public static int HALF = (FIXED_1 << FIXED_SHIFT) / FIXED_2;

    public static int SCALE_FACTOR = ((75 << FIXED_SHIFT) << FIXED_SHIFT) / FIXED_100;

    public static int SHIFT = FIXED_SHIFT, NORMAL_PRECISION = FIXED_SHIFT, ONE = FIXED_ONE, ZERO = FIXED_ZERO;

    public static int TEN = FIXED_10, DAMPING = FIXED_10, HUNDRED = FIXED_100, DECIMAL_SCALE = FIXED_100;

    public static int THOUSAND = FIXED_1000, TIME_SCALE = FIXED_1000, PARTICLE_SPEED = FIXED_1;

    public static int DELTA = ((85 << FIXED_SHIFT) << FIXED_SHIFT) / FIXED_100, SPEED_STEP = (FIXED_1 << FIXED_SHIFT) / FIXED_10;

    /**
     * Reads an optional leading '-', then whole digits, then fraction digits, with no checks; an
     * empty string throws. The sign applies to the whole result, so "-2.5" gives -640.
     */
    public static final int parseFixed(String str) {
        int length = str.length();
        int separator = str.indexOf('.');
        int whole = (separator == -1) ? length : separator;
        int value = 0;
        int p = ((str.charAt(0) == '-') ? 1 : 0);
        boolean isNegative = p != 0;
        for (; p < whole; p++) {
            value = (value * 10) + (str.charAt(p) - '0');
        }
        p++;

        int dec = Math.max(0, length - p);

        int decimal = 0;
        for (; p < length; p++) {
            decimal = (decimal * 10) + (str.charAt(p) - '0');
        }

        int result = value << FIXED_SHIFT;

        // Adds the fraction as decimal·2^16 / (10^dec·2^8). For "49.6", 49<<8 = 12544 plus
        // (6<<16)/(10<<8) = 153 gives 12697, if MathUtil.pow(10, 1) yields 10. With no point, dec
        // and decimal are both 0.
        result = (result) +
                (int) ((((long) decimal << FIXED_SHIFT) << FIXED_SHIFT) / (((long) MathUtil.pow(10, dec) << FIXED_SHIFT)));

        return (isNegative ? -result : result);
    }
}
