import javax.microedition.lcdui.Graphics;

/**
 * Scene 2: the main menu (menu kind 0), which every other scene returns to.
 */
public final class GameScene implements Scene {
    /**
     * Builds the menu; on the first start this also runs the loading bar initOnce began up to
     * 100. Later entries find progress at 100 and show no bar.
     */
    public void onEnter() {
        GameCanvas.loadMenu(0, ResourceLoader.progress, 100);
    }

    public void update() {
        switch (GameCanvas.updateMenu()) {
            case 0:
                // New game: level 0 (always free) with no score
                GameCanvas.setStoredByte(0, 0);
                GameCanvas.setStoredInt(0, 0);
                GameCanvas.saveGroup(1);
                GameCanvas.goToScene(6);
                break;
            case 1:
                // Continue: the level select, which runs the purchase check
                GameCanvas.goToScene(10);
                break;
            case -2:
                GameCanvas.goToScene(1);
                break;
            default:
                break;
        }
    }

    public void drawScene(Graphics g) {
        if (GameCanvas.currentState == 0) {
            GameCanvas.drawMenuBackground(g);
        }
        GameCanvas.drawMenu(g);
    }
}
