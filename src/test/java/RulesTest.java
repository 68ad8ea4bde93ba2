/*
 * Checks the fixed-point math, the transform table, the rectangle and bit helpers, anchor
 * alignment, collision boxes and text helpers directly, with no phone started.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The number, geometry and text rules the jobs rest on, without the phone.
 */
public class RulesTest {
    /**
     * Angles carry 64 units per degree, and sin and cos answer in 64ths, so 64 stands for 1.0.
     */
    private static final int DEGREE = 64;

    @Test
    public void fixedPointTrigonometry() {
        assertEquals(0, FixedMath.sin(0));
        assertEquals(64, FixedMath.sin(90 * DEGREE));
        assertEquals(-64, FixedMath.cos(180 * DEGREE));
        assertEquals(-64, FixedMath.sin(-90 * DEGREE));
        // 390 degrees wraps to 30, whose sine 0.5 is 32.
        assertEquals(32, FixedMath.sin(390 * DEGREE));
        // atan2 answers -90..270 degrees: enemies facing -x clamp their aim to 180 +- 65 degrees
        assertEquals(45 * DEGREE, FixedMath.atan2(10, 10));
        assertEquals(-45 * DEGREE, FixedMath.atan2(-10, 10));
        assertEquals(135 * DEGREE, FixedMath.atan2(10, -10));
        assertEquals(225 * DEGREE, FixedMath.atan2(-10, -10));
        assertEquals(90 * DEGREE, FixedMath.atan2(5, 0));
        // With 6 fraction bits, sqrt of 4.0 (256) is 2.0 (128), 96 / 32 is 3.0, and scale(64, 32)
        // takes 1.0 of 32.
        assertEquals(2 << 6, FixedMath.sqrt(4 << 6));
        assertEquals(3 << 6, FixedMath.divide(96 << 6, 32 << 6));
        assertEquals(32, FixedMath.scale(64, 32));
        // -65 is just under -1.0, and toInt floors it to -2, as an arithmetic shift by 6 would.
        assertEquals(-2, FixedMath.toInt(-65));
    }

    @Test
    public void transformsComposeAsSpriteLayersDo() {
        byte[][] table = (byte[][]) Phone.get(Sprite.class, null, "rotationTable");
        int[] mirrored = ResourceLoader.transformPoint(2, -10, 4, 10, 0, 0, 2, true);
        assertArrayEquals(new int[]{-6, -10}, mirrored);
        assertArrayEquals(new int[]{10, 2}, ResourceLoader.transformPoint(2, -10, 4, 10, 0, 0, 5, false));
        // rotationTable[a][b] must name the single transform equal to applying a and then b, for
        // all 64 pairs.
        for (int a = 0; a < 8; a++) {
            for (int b = 0; b < 8; b++) {
                int[] once = ResourceLoader.transformPoint(3, -7, 0, 0, 0, 0, a, false);
                int[] twice = ResourceLoader.transformPoint(once[0], once[1], 0, 0, 0, 0, b, false);
                assertArrayEquals("transform " + a + " then " + b, ResourceLoader.transformPoint(3, -7, 0, 0, 0, 0, table[a][b], false), twice);
            }
        }
    }

    @Test
    public void pointTestsTakeCornersOrSizes() {
        // pointInRect takes two corners and leaves out the far edge, so x 20 in 10..20 is outside.
        // containsPoint takes a size, so x 29 lies inside 10 + 20 while y 15 lies outside 10 + 5.
        assertTrue(ResourceLoader.pointInRect(10, 10, 10, 10, 20, 20));
        assertFalse(ResourceLoader.pointInRect(20, 15, 10, 10, 20, 20));
        assertTrue(ResourceLoader.containsPoint(29, 10, 10, 10, 20, 5));
        assertFalse(ResourceLoader.containsPoint(25, 15, 10, 10, 20, 5));
    }

    @Test
    public void bitsAndAnchors() {
        // the landing test hasFlag(actor, 12) asks for a ground (4) or an air (8) state
        assertTrue(ResourceLoader.hasBits(8, 12));
        // hasBits is true when any bit of the mask is set: 8 & 12 is 8, while 3 & 12 is 0.
        assertFalse(ResourceLoader.hasBits(3, 12));
        // 0xC5 & 192 is 0xC0, and shifting that down by 6 gives 3.
        assertEquals(3, ResourceLoader.extractBits((byte) 0xC5, 192, 6));
        // The anchors match the Graphics constants. HCENTER (1) gives 80 + (80 - 40) / 2 = 100,
        // RIGHT (8) gives 80 + 80 - 40 = 120 and LEFT (4) gives 80. BOTTOM (32) gives 320 - 30 =
        // 290 and VCENTER (2) gives (320 - 30) / 2 = 145.
        assertEquals(100, ResourceLoader.alignX(40, 80, 80, 1));
        assertEquals(120, ResourceLoader.alignX(40, 80, 80, 8));
        assertEquals(80, ResourceLoader.alignX(40, 80, 80, 4));
        assertEquals(290, ResourceLoader.alignY(30, 0, 320, 32));
        assertEquals(145, ResourceLoader.alignY(30, 0, 320, 2));
        assertEquals(7, ResourceLoader.clamp(9, 0, 7));
        // randomBetween includes both ends, and 200 draws check the range.
        for (int i = 0; i < 200; i++) {
            int r = ResourceLoader.randomBetween(-2, 2);
            assertTrue(r >= -2 && r <= 2);
        }
    }

    @Test
    public void collisionRectangles() {
        Collision a = new Collision();
        a.add(0, new byte[]{-5, -10, 10, 10});
        Collision b = a.copy();
        // a body standing on another's top touches without overlapping: only precise tests see it
        assertFalse(Collision.intersects(a, 0, 0, 0, b, 0, 0, 10, false));
        assertTrue(Collision.intersects(a, 0, 0, 0, b, 0, 0, 10, true));
        assertTrue(Collision.intersects(a, 0, 0, 0, b, 0, 9, 9, false));
        b.transform(5, 0, 0, true);
        assertEquals(0, b.offsetX(0));
        assertEquals(-5, b.offsetY(0));
        assertEquals(10, b.offsetEnd(0));
        // a beam from above down through the box, and one passing beside it
        assertTrue(Collision.overlaps(0, 0, 10, 10, 5, -20, 5, 30));
        assertFalse(Collision.overlaps(0, 0, 10, 10, 20, -20, 20, 30));
    }

    @Test
    public void textsSplitAndChecksum() {
        String[] lines = ResourceLoader.splitLines("a\nbc\n".getBytes(), '\n');
        // A trailing newline yields an empty last string.
        assertArrayEquals(new String[]{"a", "bc", ""}, lines);
        String code = ResourceLoader.encode("d=0 23");
        // encode gives 8 characters, and changing one digit changes them.
        assertEquals(8, code.length());
        assertFalse(code.equals(ResourceLoader.encode("d=1 23")));
    }
}
