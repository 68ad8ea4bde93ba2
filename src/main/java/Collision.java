/**
 * A frame's collision rectangles, relative to the sprite's origin. Each has flags: bit 0 marks a
 * solid, bit 1 a surface solid from above only, and the high 16 bits are hurt layers.
 */
public final class Collision {
    public int count;
    public int[] flags = new int[0];
    private byte[][] rects = new byte[0][];

    public final void add(int rectFlags, byte[] rect) {
        int[] newFlags = new int[count + 1];
        byte[][] newRects = new byte[count + 1][];
        System.arraycopy(flags, 0, newFlags, 0, count);
        System.arraycopy(rects, 0, newRects, 0, count);
        newFlags[count] = rectFlags;
        newRects[count] = rect;
        flags = newFlags;
        rects = newRects;
        count++;
    }

    public final int offsetX(int index) {
        return rects[index][0];
    }

    public final int offsetY(int index) {
        return rects[index][1];
    }

    public final int width(int index) {
        return rects[index][2];
    }

    public final int height(int index) {
        return rects[index][3];
    }

    public final int offsetEnd(int index) {
        return rects[index][0] + rects[index][2];
    }

    public final int offsetBottom(int index) {
        return rects[index][1] + rects[index][3];
    }

    public final Collision copy() {
        Collision copy = new Collision();
        for (int i = 0; i < count; i++) {
            copy.add(flags[i], new byte[]{rects[i][0], rects[i][1], rects[i][2], rects[i][3]});
        }
        return copy;
    }

    /**
     * Moves every rectangle as ResourceLoader.transformPoint moves a sprite part, so the table
     * follows the layer's art.
     */
    public final void transform(int transform, int centerX, int centerY, boolean asRect) {
        for (int i = 0; i < count; i++) {
            byte[] r = rects[i];
            int[] point = ResourceLoader.transformPoint(r[0], r[1], r[2], r[3], centerX, centerY, transform, asRect);
            if (transform >= 4) {
                byte w = r[2];
                r[2] = r[3];
                r[3] = w;
            }
            r[0] = (byte) point[0];
            r[1] = (byte) point[1];
        }
    }

    /**
     * Rectangle index of table a at (ax, ay) against index of table b at (bx, by). Precise tests
     * also count rectangles that only touch at an edge, as a rider standing on a platform does.
     */
    public static boolean intersects(Collision a, int aIndex, int ax, int ay, Collision b, int bIndex, int bx, int by, boolean precise) {
        int slack = precise ? 1 : 0;
        int left = ax + a.offsetX(aIndex);
        int top = ay + a.offsetY(aIndex);
        int otherLeft = bx + b.offsetX(bIndex);
        int otherTop = by + b.offsetY(bIndex);
        return left < otherLeft + b.width(bIndex) + slack && otherLeft < left + a.width(aIndex) + slack
                && top < otherTop + b.height(bIndex) + slack && otherTop < top + a.height(aIndex) + slack;
    }

    /**
     * True when the line from (x1, y1) to (x2, y2) passes through the rectangle.
     */
    public static boolean overlaps(int x, int y, int width, int height, int x1, int y1, int x2, int y2) {
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        for (int i = 0; i <= steps; i++) {
            if (ResourceLoader.containsPoint(x1 + (steps == 0 ? 0 : (x2 - x1) * i / steps), y1 + (steps == 0 ? 0 : (y2 - y1) * i / steps), x, y, width, height)) {
                return true;
            }
        }
        return false;
    }
}
