/**
 * Fixed point with 6 fraction bits (64 = 1.0). Angles are degrees << 6, so 23040 is a full turn;
 * sin and cos return values scaled by 64.
 */
public final class FixedMath {
    // sin of 0..90 degrees, scaled by 64
    private static final byte[] SINES = {
        0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27,
        28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 39, 40, 41, 42, 43, 44, 44, 45, 46, 47, 48, 48, 49, 50,
        50, 51, 52, 52, 53, 54, 54, 55, 55, 56, 57, 57, 58, 58, 58, 59, 59, 60, 60, 61, 61, 61, 62, 62, 62, 62,
        63, 63, 63, 63, 63, 64, 64, 64, 64, 64, 64, 64, 64
    };

    public static int toInt(int value) {
        return value >> 6;
    }

    public static int sin(int angle) {
        int degrees = (angle >> 6) % 360;
        if (degrees < 0) {
            degrees += 360;
        }
        if (degrees >= 180) {
            return -SINES[degrees < 270 ? degrees - 180 : 360 - degrees];
        }
        return SINES[degrees <= 90 ? degrees : 180 - degrees];
    }

    public static int cos(int angle) {
        return sin(angle + 5760);
    }

    /**
     * The angle of (x, y), in -90..270 degrees: facing +x gives -90..90, facing -x 90..270.
     */
    public static int atan2(int y, int x) {
        if (x == 0) {
            return y > 0 ? 5760 : y < 0 ? -5760 : 0;
        }
        long ay = Math.abs((long) y);
        long ax = Math.abs((long) x);
        int degrees = 0;
        // largest angle whose tangent stays within |y| / |x|
        while (degrees < 90 && ay * SINES[90 - degrees - 1] >= ax * SINES[degrees + 1]) {
            degrees++;
        }
        if (x < 0) {
            degrees = 180 - degrees;
        }
        return (y < 0 ? (x < 0 ? 360 - degrees : -degrees) : degrees) << 6;
    }

    public static int scale(int a, int b) {
        return a * b >> 6;
    }

    public static int divide(int a, int b) {
        return (a << 6) / b;
    }

    public static int sqrt(int value) {
        long v = (long) value << 6;
        long root = 0;
        for (long bit = 1L << 40; bit > 0; bit >>= 2) {
            if (v >= root + bit) {
                v -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return (int) root;
    }
}
