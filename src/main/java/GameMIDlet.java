import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: creates the canvas and runs its frame loop on a thread of its own; when the
 * loop returns (quitting), the MIDlet ends.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
    protected void startApp() {
        if (ResourceLoader.midlet == null) {
            ResourceLoader.midlet = this;
            new GameCanvas();
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
        GameCanvas.instance.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.quitting = true;
        AudioManager.release();
    }

    public void run() {
        GameCanvas.instance.update();
        destroyApp(true);
        notifyDestroyed();
    }
}
