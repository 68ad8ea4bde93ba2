/*
 * Keeps a growable array of images addressed by index, and hands size queries and the drawing of
 * one image to ResourceLoader.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageList {
    public Image[] images;

    public final int getImageWidth(int index) {
        return this.images[index].getWidth();
    }

    public final int getImageHeight(int index) {
        return this.images[index].getHeight();
    }

    /**
     * Starts with an empty array so that add can copy from it; the constructor runs this before
     * any add.
     */
    private void clear() {
        this.images = new Image[0];
    }

    /**
     * Each call allocates an array one longer and copies the old entries, so the new image always
     * goes last and earlier indices stay valid.
     */
    public final void add(Image img) {
        int len = this.images.length;
        Image[] newImages = new Image[len + 1];
        System.arraycopy(this.images, 0, newImages, 0, len);
        this.images = newImages;
        this.images[this.images.length - 1] = img;
    }

    public final void drawImage(Graphics g, int index, int x, int y, int transform) {
        ResourceLoader.drawImage(g, this.images[index], x, y, transform);
    }

    public final void drawImage(Graphics g, int index, int x, int y, int areaWidth, int areaHeight, int transform, int anchor) {
        ResourceLoader.drawImage(g, this.images[index], x, y, areaWidth, areaHeight, transform, anchor);
    }

    public ImageList() {
        this.clear();
    }
}
