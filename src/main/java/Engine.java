import java.util.Random;

/**
 * Fixed-point maths and random numbers. Angles use 256 units per turn (64 = a quarter turn,
 * x axis = 0, y axis = 64); sin and cos are scaled by 256. Lengths are in world units.
 */
public final class Engine {
    // sin of 0..64 (a quarter turn) times 256, rounded
    private static final short[] SIN = {
        0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92,
        98, 104, 109, 115, 121, 126, 132, 137, 142, 147, 152, 157, 162, 167, 172, 177,
        181, 185, 190, 194, 198, 202, 206, 209, 213, 216, 220, 223, 226, 229, 231, 234,
        237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254, 255, 255, 256, 256,
        256
    };

    // Stream 0 drives the match and the menus, stream 1 only visual effects, so effects that
    // run while paused or in a replay never shift the game's own sequence.
    private static Random[] streams;

    static {
        // Both streams exist from class load, so randomRange(0, n) and randomRange(1, n) work
        // before any other setup call.
        createStreams(2);
    }

    /**
     * Only static members; no instances are made.
     */
    private Engine() {
    }

    public static int sin(int a) {
        // Any int wraps into one turn; two's complement gives -32 & 255 = 224, the same angle.
        a &= 255;
        // The table covers a quarter turn. The second quarter mirrors it (sin a = sin(128 - a))
        // and the second half is the first negated. Example: sin 80 = SIN[48] = 237, and sin 144 =
        // -SIN[16] = -98.
        if (a < 128)
            return SIN[a < 64 ? a : 128 - a];
        a -= 128;
        return -SIN[a < 64 ? a : 128 - a];
    }

    public static int cos(int a) {
        // A quarter turn ahead turns sine into cosine. If a + 64 overflows, the mask in sin still
        // gives the right angle because 2^32 is a multiple of 256.
        return sin(a + 64);
    }

    /** Angle 0..255 of the vector (x, y), nearest table step; 0 for a zero vector. */
    public static int angleOf(int x, int y) {
        // A zero vector has no direction, so it is defined as 0.
        if (x == 0 && y == 0)
            return 0;
        // Widened before negating so that Integer.MIN_VALUE gets a positive magnitude.
        long ax = x < 0 ? -(long) x : x;
        long ay = y < 0 ? -(long) y : y;
        // first a in 0..64 whose tangent reaches ay/ax
        int lo = 0, hi = 64;
        // This runs in the first quadrant. SIN[64 - m] is cos m, so the test asks whether tan m >=
        // ay/ax without dividing. The answer flips only once as m grows, which the binary search
        // relies on. With ax = 0 only m = 64 passes.
        while (lo < hi) {
            int m = (lo + hi) >> 1;
            // ay and ax are at most 2^31 and table entries at most 256, so the products fit in a
            // long.
            if (ay * SIN[64 - m] <= ax * SIN[m])
                hi = m;
            else
                lo = m + 1;
        }
        // |ay cos a - ax sin a| grows with the angle error, so it picks the nearer step
        if (lo > 0 && Math.abs(ay * SIN[65 - lo] - ax * SIN[lo - 1]) < Math.abs(ay * SIN[64 - lo] - ax * SIN[lo]))
            lo--;
        // Mirrors into the left half: angle lo becomes 128 - lo.
        if (x < 0)
            lo = 128 - lo;
        // Below the x axis the angle is negated and masked. For (-100, -100): 32, then 96, then
        // -96 & 255 = 160.
        return (y < 0 ? -lo : lo) & 255;
    }

    /** Angle -64..64 whose sine is s/256 (s clamped to -256..256). */
    public static int arcSine(int s) {
        // Works on the magnitude and restores the sign at the end, since sine is odd.
        int v = s < 0 ? -s : s;
        int a = 0;
        // A linear scan of at most 64 steps to the last entry not above v. Repeated 255 and 256
        // entries are passed over, and any v of 256 or more stops at 64.
        while (a < 64 && SIN[a + 1] <= v)
            a++;
        // Steps up only when the next entry is strictly nearer, so ties keep the lower angle.
        // Example: 181 equals SIN[32] and stays 32.
        if (a < 64 && SIN[a + 1] - v < v - SIN[a])
            a++;
        return s < 0 ? -a : a;
    }

    /** Integer square root, rounded down; 0 for n <= 0. */
    public static long sqrt(long n) {
        if (n <= 0)
            return 0;
        // Digit-by-digit root. bit walks down the powers of four, and each step settles one bit of
        // the result.
        long r = 0, bit = 1L << 62;
        // Starts at the largest power of four not above n.
        while (bit > n)
            bit >>= 2;
        while (bit != 0) {
            // If the remainder holds r + bit, this result bit is 1 and that amount is taken off.
            if (n >= r + bit) {
                n -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
            bit >>= 2;
        }
        // Rounded down: sqrt(5120) = 71, since 71² = 5041 and 72² = 5184.
        return r;
    }

    public static int sqrt(int n) {
        return (int) sqrt((long) n);
    }

    public static int distance(int dx, int dy) {
        // Squares are summed in long. distance(40000, 30000) sums to 2,500,000,000, past int
        // range, and still gives 50000.
        return (int) sqrt((long) dx * dx + (long) dy * dy);
    }

    public static int distance3D(int dx, int dy, int dz) {
        return (int) sqrt((long) dx * dx + (long) dy * dy + (long) dz * dz);
    }

    public static int abs(int v) {
        return v < 0 ? -v : v;
    }

    public static int absDiff(int a, int b) {
        return a < b ? b - a : a - b;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    /** Whether the move P-Q crosses segment A-B: P strictly on one side, Q on or past it. */
    public static boolean crossesSegment(int ax, int ay, int bx, int by, int px, int py, int qx, int qy) {
        long ex = bx - ax, ey = by - ay;
        // The cross products give the sides of P and Q against line A-B: the sign picks the side,
        // and 0 means on the line.
        long d1 = ex * (py - ay) - ey * (px - ax);
        long d2 = ex * (qy - ay) - ey * (qx - ax);
        // P must be strictly off the line, and Q on it or past it. A move that starts on the wall
        // or stays on one side does not cross.
        if (d1 == 0 || (d1 > 0 ? d2 > 0 : d2 < 0))
            return false;
        // Crossing the line is not enough. A and B must lie on both sides of the move's own line,
        // so the crossing falls between the segment's ends.
        return straddles(px, py, qx - px, qy - py, ax, ay, bx, by);
    }

    /** Whether the line through P with direction (dx, dy) meets segment A-B. */
    public static boolean lineCrossesSegment(int ax, int ay, int bx, int by, int px, int py, int dx, int dy) {
        // A zero direction makes every side test 0, which straddles would take as a hit on any
        // segment.
        return (dx != 0 || dy != 0) && straddles(px, py, dx, dy, ax, ay, bx, by);
    }

    /** Like lineCrossesSegment, but only ahead of P: the ray from P along (dx, dy). */
    public static boolean rayCrossesSegment(int ax, int ay, int bx, int by, int px, int py, int dx, int dy) {
        long ex = bx - ax, ey = by - ay;
        // den is 0 when the direction is parallel to A-B, or is zero; then there is no single
        // crossing point.
        long den = dx * ey - dy * ex;
        long num = (ax - px) * ey - (ay - py) * ex;
        // num / den is the ray parameter of the crossing, so it must be 0 or of den's sign.
        // Example: wall x = 100 seen from the origin with D = (256, 0) gives num 10000 and den
        // 25600, a hit. D = (-256, 0) flips den, a miss.
        return den != 0 && (num == 0 || (num > 0) == (den > 0)) && straddles(px, py, dx, dy, ax, ay, bx, by);
    }

    // A and B on opposite sides of (or on) the line through P along D
    private static boolean straddles(int px, int py, long dx, long dy, int ax, int ay, int bx, int by) {
        long s1 = dx * (ay - py) - dy * (ax - px);
        long s2 = dx * (by - py) - dy * (bx - px);
        // A point on the line counts, so a segment touching the line with one end is a hit.
        return s1 == 0 || s2 == 0 || (s1 < 0) != (s2 < 0);
    }

    /** Point {x, y} where line P-Q meets line A-B (P if they are parallel). */
    public static int[] intersectPoint(int ax, int ay, int bx, int by, int px, int py, int qx, int qy) {
        long ex = bx - ax, ey = by - ay, fx = qx - px, fy = qy - py;
        // The crossing is P + (Q - P) * num / den. The lines are not limited to the segments.
        long den = fx * ey - fy * ex;
        long num = (ax - px) * ey - (ay - py) * ex;
        // Parallel or coincident lines, or P equal to Q, give den 0, so P is returned rather than
        // dividing by zero.
        if (den == 0)
            return new int[] {px, py};
        // Multiplies before dividing to keep precision; the division truncates toward zero.
        // Example: A(0,0)-B(100,100) against P(0,100)-Q(100,0) gives num 10000, den 20000, point
        // (50, 50).
        return new int[] {px + (int) (fx * num / den), py + (int) (fy * num / den)};
    }

    /** Whether the move P-Q passes within r of the point C. */
    public static boolean passesNear(int cx, int cy, int px, int py, int qx, int qy, int r) {
        // Every z is 0, so the 3D test serves as a 2D one.
        return isNearSegment(px, py, 0, qx, qy, 0, cx, cy, 0, r);
    }

    /** Whether point P lies within r of the 3D segment A-B. */
    public static boolean isNearSegment(int ax, int ay, int az, int bx, int by, int bz,
            int px, int py, int pz, int r) {
        long dx = bx - ax, dy = by - ay, dz = bz - az;
        long wx = px - ax, wy = py - ay, wz = pz - az;
        long len2 = dx * dx + dy * dy + dz * dz;
        // t is the projection of P - A on the segment, scaled by len2: 0 at A and len2 at B.
        long t = wx * dx + wy * dy + wz * dz;
        long r2 = (long) r * r;
        // Before A, or for a zero-length segment, the nearest point is A.
        if (t <= 0 || len2 == 0)
            return wx * wx + wy * wy + wz * wz <= r2;
        // Past B, the nearest point is B, so the distance is measured from there.
        if (t >= len2) {
            wx -= dx;
            wy -= dy;
            wz -= dz;
            return wx * wx + wy * wy + wz * wz <= r2;
        }
        // squared distance to the line times len2
        return (wx * wx + wy * wy + wz * wz) * len2 - t * t <= r2 * len2;
    }

    /** Creates count random streams seeded from the clock. */
    public static void createStreams(int count) {
        // One clock reading seeds every stream. Each stream gets a different offset so they do not
        // repeat one sequence.
        long seed = System.currentTimeMillis();
        // Replaces every stream, so a seed set earlier through setSeed is lost.
        streams = new Random[count];
        for (int i = 0; i < count; i++)
            streams[i] = new Random(seed + i * 0x9E3779B9L);
    }

    /** Reseeds stream 0, so the same seed repeats the same draws. */
    public static void setSeed(long seed) {
        // Stream 1 is left alone, so a seeded run of stream 0 does not depend on how many effect
        // draws were made.
        streams[0].setSeed(seed);
    }

    /** Random 0..n-1 from the given stream; 0 when n <= 0. */
    public static int randomRange(int stream, int n) {
        // The unsigned shift clears the sign bit, so the remainder is 0..n-1 and never negative.
        // stream must be below the count passed to createStreams.
        return n <= 0 ? 0 : (streams[stream].nextInt() >>> 1) % n;
    }
}
