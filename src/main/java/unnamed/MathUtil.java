package unnamed;

/**
 * Fixed-point math (8 fractional bits) on integer degrees.
 */
public final class MathUtil {

    /** Coefficients of the length approximation max * 0.96 + min * 0.40. */
    public static final int APPROX_MAX_FACTOR = 246;

    /**
     * Both factors are out of 256: 246 / 256 is about 0.96 and 102 / 256 is about 0.40.
     */
    public static final int APPROX_MIN_FACTOR = 102;

    /** sin of 0..90 degrees, fixed point. */
    private static final int[] SINES = new int[91];

    static {
        for (int i = 0; i <= 90; i++) {
            // Adding 0.5 rounds to nearest, so sin 90 is exactly 256 and sin 30 is 128.
            SINES[i] = (int) (Math.sin(Math.PI * i / 180.0) * (1 << FixedPoint.FIXED_SHIFT) + 0.5);
        }
    }

    public static int sin(int deg) {
        // Java's % keeps the sign, so -30 gives -30 here and the add below makes it 330.
        deg %= 360;
        if (deg < 0) {
            deg += 360;
        }
        // Each quadrant is mirrored into 0..90: 150 reads SINES[30], 200 gives -SINES[20], and 300
        // gives -SINES[60].
        if (deg <= 90) {
            return SINES[deg];
        } else if (deg <= 180) {
            return SINES[180 - deg];
        } else if (deg <= 270) {
            return -SINES[deg - 180];
        }
        return -SINES[360 - deg];
    }

    public static int cos(int deg) {
        return sin(deg + 90);
    }

    /** Square root of a fixed-point value, as a fixed-point value. */
    public static int sqrt(int fx) {
        // Shifting left by 8 before the integer root keeps the result fixed point: 4.0 is 1024,
        // 1024 << 8 is 262144, and its root 512 is 2.0.
        return isqrt(((long) fx) << FixedPoint.FIXED_SHIFT);
    }

    /**
     * Exact floor of the root; zero or negative n gives 0.
     */
    private static int isqrt(long n) {
        if (n <= 0) {
            return 0;
        }
        // The double root can be off by one for large n, so the two loops correct it to the exact
        // floor.
        long x = (long) Math.sqrt((double) n);
        while (x * x > n) {
            x--;
        }
        while ((x + 1) * (x + 1) <= n) {
            x++;
        }
        return (int) x;
    }

    /**
     * Repeated multiply; an exp of 0 or less gives 1, and overflow wraps.
     */
    public static int pow(int base, int exp) {
        int result = 1;
        for (int i = 0; i < exp; i++) {
            result *= base;
        }
        return result;
    }

    /** Length of a - b. */
    public static int distance(Vector2 a, Vector2 b) {
        long dx = a.xCoord - b.xCoord;
        long dy = a.yCoord - b.yCoord;
        // The differences are long so their squares do not overflow int; the result is in the same
        // units as the coordinates.
        return isqrt(dx * dx + dy * dy);
    }

    public static int distanceBetween(Vector2 a, Vector2 b) {
        return distance(a, b);
    }

    public static int lengthBetween(Vector2 a, Vector2 b) {
        return distance(a, b);
    }

    public static int distanceSquared(Vector2 a, Vector2 b) {
        return distance(a, b);
    }

    /** atan2 in degrees, 0..359. */
    public static int angleOf(int dy, int dx) {
        // A zero vector has no direction, so 0 is returned.
        if (dx == 0 && dy == 0) {
            return 0;
        }
        long ax = Math.abs((long) dx);
        long ay = Math.abs((long) dy);
        long min = Math.min(ax, ay);
        long max = Math.max(ax, ay);
        // the angle a in 0..45 whose tangent is nearest min / max
        int a = 0;
        // tan(a) < min / max is tested as sin(a) * max < cos(a) * min to avoid division; since min
        // <= max, a stops at 45.
        while (a < 45 && (long) SINES[a] * max < (long) SINES[90 - a] * min) {
            a++;
        }
        // Steps back when a - 1 is nearer, comparing the overshoot at a with the shortfall at a -
        // 1.
        if (a > 0 && (long) SINES[a] * max - (long) SINES[90 - a] * min
                > (long) SINES[91 - a] * min - (long) SINES[a - 1] * max) {
            a--;
        }
        // The octant is unfolded by mirroring: (dy -1, dx -1) gives 45, then 135, then 225.
        if (ay > ax) {
            a = 90 - a;
        }
        if (dx < 0) {
            a = 180 - a;
        }
        if (dy < 0) {
            a = 360 - a;
        }
        // dy < 0 with a = 0 gives 360, which folds to 0.
        return a % 360;
    }

    /** Signed atan(y / x) in degrees. */
    public static int toFixed(int y, int x) {
        int a = angleOf(y, x);
        // Results fall in -179..180; 270 becomes -90.
        return a > 180 ? a - 360 : a;
    }

    /** out = p turned by deg about c. */
    public static void rotateVector(Vector2 p, Vector2 c, int deg, Vector2 out) {
        int cos = cos(deg);
        int sin = sin(deg);
        int x = p.xCoord - c.xCoord;
        int y = p.yCoord - c.yCoord;
        // Long products keep coordinate times scaled sine from overflowing. For example, (256, 0)
        // turned by 90 gives (0, 256).
        int rx = (int) (((long) x * cos - (long) y * sin) >> FixedPoint.FIXED_SHIFT);
        int ry = (int) (((long) x * sin + (long) y * cos) >> FixedPoint.FIXED_SHIFT);
        out.setXY(c.xCoord + rx, c.yCoord + ry);
    }

    /**
     * Centre passed to rotateVector, which only reads it.
     */
    private static final Vector2 ORIGIN = new Vector2();

    /** dst = src turned by deg. */
    public static void rotate(Vector2 src, int deg, Vector2 dst) {
        rotateVector(src, ORIGIN, deg, dst);
    }

    /** Turns v by deg about centre, in place. */
    public static void rotate(Vector2 v, Vector2 centre, int deg) {
        // out may be p itself; its coordinates are read into locals before setXY writes them.
        rotateVector(v, centre, deg, v);
    }

    public static void setFromAngle(Vector2 src, int deg, Vector2 dst) {
        rotate(src, deg, dst);
    }

    /**
     * Moves a and b along the line between them until they are rest apart;
     * a takes shareA of the correction, b the rest.
     */
    public static void constrainDistance(Vector2 a, Vector2 b, int rest, int shareA) {
        int dx = b.xCoord - a.xCoord;
        int dy = b.yCoord - a.yCoord;
        int length = distance(a, b);
        // Coincident points give no direction and would divide by zero, so they stay where they
        // are.
        if (length == 0) {
            return;
        }
        // The result is (length - rest) / length scaled by 256: length 5120 with rest 3840 gives
        // 64, a quarter. It is negative when too close, which pushes the points apart.
        long correction = ((long) (length - rest) << FixedPoint.FIXED_SHIFT) / length;
        int cx = (int) ((dx * correction) >> FixedPoint.FIXED_SHIFT);
        int cy = (int) ((dy * correction) >> FixedPoint.FIXED_SHIFT);
        // shareA is out of 256: 128 splits the move evenly, 256 moves only a, and 0 moves only b.
        int ax = (int) (((long) cx * shareA) >> FixedPoint.FIXED_SHIFT);
        int ay = (int) (((long) cy * shareA) >> FixedPoint.FIXED_SHIFT);
        a.addXY(ax, ay);
        // b takes the remainder, so together they move by the full correction.
        b.subtractXY(cx - ax, cy - ay);
    }

    public static void pushApart(Vector2 a, Vector2 b, int dist, int shareA) {
        constrainDistance(a, b, dist, shareA);
    }

    /** Puts p on the ray from anchor through p, dist from anchor. */
    public static void placeAt(Vector2 anchor, Vector2 p, int dist, int shareAnchor) {
        constrainDistance(anchor, p, dist, shareAnchor);
    }

    public static void placeAtDistance(Vector2 anchor, Vector2 p, int dist, int shareAnchor) {
        constrainDistance(anchor, p, dist, shareAnchor);
    }
}
