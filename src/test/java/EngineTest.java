/*
 * Checks Engine's fixed-point helpers against hand-worked values: table sine and cosine, vector
 * angles and their round trip through cos and sin, integer roots including sums that overflow an
 * int, the segment and proximity tests, and the repeatability of the seeded random stream.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EngineTest {
    @Test
    public void trigonometryUses256UnitsAndScale256() {
        assertEquals(256, Engine.cos(0));
        assertEquals(0, Engine.sin(0));
        assertEquals(256, Engine.sin(64));
        assertEquals(0, Engine.cos(64));
        assertEquals(-256, Engine.cos(128));
        assertEquals(-256, Engine.sin(192));
        assertEquals(181, Engine.cos(32)); // 256 * cos 45 degrees
        assertEquals(181, Engine.sin(32));
        assertEquals(-98, Engine.cos(80)); // 256 * cos 112.5 degrees
        assertEquals(Engine.sin(-32), Engine.sin(224)); // any int wraps modulo 256
    }

    @Test
    public void angleOfVector() {
        assertEquals(0, Engine.angleOf(100, 0));
        assertEquals(32, Engine.angleOf(100, 100));
        assertEquals(64, Engine.angleOf(0, 5));
        assertEquals(128, Engine.angleOf(-7, 0));
        assertEquals(160, Engine.angleOf(-100, -100));
        assertEquals(192, Engine.angleOf(0, -5));
        for (int a = 0; a < 256; a++)
            assertEquals(a, Engine.angleOf(1000 * Engine.cos(a), 1000 * Engine.sin(a)));
        // 181 is the table entry at step 32, so its arc sine is 32; -300 runs the search to 64 and
        // gives -64.
        assertEquals(32, Engine.arcSine(181));
        assertEquals(-64, Engine.arcSine(-300));
    }

    @Test
    public void rootsAndDistances() {
        // 71 * 71 = 5041 <= 5120 < 72 * 72 = 5184, so the root rounds down to 71; likewise 1831
        // squared is 3352561 and 1832 squared 3356224.
        assertEquals(71, Engine.sqrt(5120));
        assertEquals(1831, Engine.sqrt(3355443));
        assertEquals(0, Engine.sqrt(-4));
        // 3037000499 squared is just below Long.MAX_VALUE and 3037000500 squared is above it.
        assertEquals(3037000499L, Engine.sqrt(Long.MAX_VALUE));
        assertEquals(5, Engine.distance(-3, 4));
        assertEquals(30000, Engine.distance(18000, -24000)); // squares sum past Integer.MAX_VALUE
        assertEquals(13, Engine.distance3D(3, 4, 12));
    }

    @Test
    public void segmentTests() {
        // move (0,-5)-(0,5) across the wall x=-10..10 at y=0; a move that only reaches it counts
        assertTrue(Engine.crossesSegment(-10, 0, 10, 0, 0, -5, 0, 5));
        assertTrue(Engine.crossesSegment(-10, 0, 10, 0, 0, -5, 0, 0));
        assertFalse(Engine.crossesSegment(-10, 0, 10, 0, 0, 0, 0, 5)); // leaving the wall
        assertFalse(Engine.crossesSegment(-10, 0, 10, 0, 20, -5, 20, 5)); // past its end
        int[] p = Engine.intersectPoint(0, 0, 100, 100, 0, 100, 100, 0);
        assertEquals(50, p[0]);
        assertEquals(50, p[1]);
        // goal line x=100, y in -50..50, seen from the origin
        assertTrue(Engine.rayCrossesSegment(100, -50, 100, 50, 0, 0, 256, 0));
        assertFalse(Engine.rayCrossesSegment(100, -50, 100, 50, 0, 0, -256, 0));
        assertTrue(Engine.lineCrossesSegment(100, -50, 100, 50, 0, 0, -256, 0));
        // The move runs along y = 40, so its nearest point to the origin is 40 away, within 62;
        // along y = 70 it stays 70 away.
        assertTrue(Engine.passesNear(0, 0, -100, 40, 100, 40, 62));
        assertFalse(Engine.passesNear(0, 0, -100, 70, 100, 70, 62));
        // The segment lies on the z axis and the point (30, 40, 50) is exactly 50 from it, which
        // counts as near; with y = 41 the distance is about 50.8.
        assertTrue(Engine.isNearSegment(0, 0, 0, 0, 0, 100, 30, 40, 50, 50));
        assertFalse(Engine.isNearSegment(0, 0, 0, 0, 0, 100, 30, 41, 50, 50));
    }

    @Test
    public void randomRangeIsZeroToBoundExclusive() {
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 1000; i++) {
            // i & 1 alternates between streams 0 and 1, so both are checked to stay in 0..2.
            int r = Engine.randomRange(i & 1, 3);
            assertTrue(r >= 0 && r < 3);
            seen[r] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
        assertEquals(0, Engine.randomRange(0, 0));
        // Reseeding stream 0 with 42 before each draw must repeat the same value.
        Engine.setSeed(42);
        int a = Engine.randomRange(0, 1000000);
        Engine.setSeed(42);
        assertEquals(a, Engine.randomRange(0, 1000000));
    }
}
