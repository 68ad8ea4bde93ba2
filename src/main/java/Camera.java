/**
 * The view onto the map. x, y is the view's top-left in the map, kept inside the map; getX/getY
 * give its centre, the point the game aims the camera at. offsetX, offsetY place the view on the
 * screen.
 */
public final class Camera {
    public short x;
    public int y;
    public int viewWidth;
    public int viewHeight;
    // The part of the map in view; the view draws the map unscaled, so these equal the view size.
    public int worldWidth;
    public int worldHeight;
    public int offsetX;
    public int offsetY;
    private final int mapWidth;
    private final int mapHeight;

    public Camera(int mapWidth, int mapHeight) {
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
    }

    public final void setViewport(int width, int height) {
        viewWidth = worldWidth = width;
        viewHeight = worldHeight = height;
    }

    public final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * Centres the view on (centerX, centerY) at once.
     */
    public final void setPosition(int centerX, int centerY) {
        follow(centerX, centerY, 100, 100);
    }

    /**
     * Aims the view's centre at (centerX, centerY) and moves percentX / percentY of the remaining
     * distance, at least a pixel.
     */
    public final void follow(int centerX, int centerY, int percentX, int percentY) {
        x = (short) step(x, ResourceLoader.clamp(centerX - (worldWidth >> 1), 0, Math.max(0, mapWidth - worldWidth)), percentX);
        y = step(y, ResourceLoader.clamp(centerY - (worldHeight >> 1), 0, Math.max(0, mapHeight - worldHeight)), percentY);
    }

    private static int step(int from, int to, int percent) {
        int move = (to - from) * percent / 100;
        return from + (move != 0 ? move : to > from ? 1 : to < from ? -1 : 0);
    }

    /**
     * Puts back a view saved as x, y; an x of -1 means nothing was saved.
     */
    public final void restore(int savedX, int savedY) {
        if (savedX != -1) {
            x = (short) savedX;
            y = savedY;
        }
    }

    public final int getX() {
        return x + (worldWidth >> 1);
    }

    public final int getY() {
        return y + (worldHeight >> 1);
    }

    public final int toScreenX(int mapX) {
        return mapX - x + offsetX;
    }

    public final int toScreenY(int mapY) {
        return mapY - y + offsetY;
    }
}
