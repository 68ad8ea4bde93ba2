import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An on-screen button: an image centred in a tappable box. Menu item buttons use ids 0..-14;
 * the named ids are above 0.
 */
public final class ButtonIcon {
    public static final int ID_SELECT = 1;
    public static final int ID_BACK = 2;
    public static final int ID_PREV = 3;
    public static final int ID_NEXT = 4;
    public static final int ID_NONE = 5;
    public static final int SELECT = ID_SELECT;
    public static final int BACK = ID_BACK;
    public static final int TYPE_A = 6;
    public static final int TYPE_B = 7;
    public static final int TYPE_C = 8;
    public static final int TYPE_D = 9;
    public static final int TYPE_E = 10;
    public static final int TYPE_F = 11;

    public int id;
    public Image image;
    public short posX;
    public short posY;
    public int width;
    public int height;
    public boolean visible = true;
    // A disabled button is only drawn dimmed; it is still hit-tested.
    public boolean enabled = true;
    // MIDP Sprite.TRANS_* value the image is drawn with
    public int transform;

    public ButtonIcon(int id, Image image) {
        this.id = id;
        this.image = image;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public void place(int x, int y, int areaWidth, int areaHeight, int anchor) {
        posX = (short) ResourceLoader.alignX(width, x, areaWidth, anchor);
        posY = (short) ResourceLoader.alignY(height, y, areaHeight, anchor);
    }

    public void draw(Graphics g) {
        if (visible) {
            ResourceLoader.drawImage(g, image, posX, posY, width, height, transform, 3);
            if (!enabled) {
                ResourceLoader.fillRect(g, posX, posY, width, height, 0x80000000);
            }
        }
    }

    /**
     * Inserts delta empty slots at index (delta > 0) or removes -delta slots there (delta < 0).
     */
    public static ButtonIcon[] resizeArray(ButtonIcon[] a, int index, int delta) {
        return (ButtonIcon[]) ResourceLoader.resize(a, new ButtonIcon[a.length + delta], index, delta);
    }
}
