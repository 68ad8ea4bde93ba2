import javax.microedition.lcdui.Graphics;

/**
 * A screen the frame loop runs: onEnter on entry (and on GameCanvas.setSceneParam), update once a
 * frame, drawScene from paint.
 */
public interface Scene {
    void onEnter();

    void update();

    void drawScene(Graphics g);
}
