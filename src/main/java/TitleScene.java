import javax.microedition.lcdui.Graphics;

/**
 * Scene 1, the first: a title on black until a key or tap leads to the main menu. It runs before
 * GameCanvas.initOnce, so it uses no packs, settings or sounds.
 */
public final class TitleScene implements Scene {
    public void onEnter() {
        // nothing to load
    }

    public void update() {
        if (GameCanvas.keysJustPressed != 0) {
            GameCanvas.goToScene(2);
        }
    }

    public void drawScene(Graphics g) {
        GameCanvas.fillScreen(g, 0xFF000000);
        int x = GameCanvas.screenWidth >> 1;
        ResourceLoader.drawText(g, "PLATFORM ACTION", x, GameCanvas.screenHeight / 3, 0xFFFFFFFF, 0, 3);
        ResourceLoader.drawText(g, "PRESS ANY KEY", x, GameCanvas.screenHeight * 2 / 3, 0xFFFFFFFF, 0, 3);
    }
}
