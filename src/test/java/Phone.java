import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Test helper: runs GameMIDlet in MicroEmulator's headless phone (one per test JVM; surefire forks
 * a JVM per test class) and plays it with keys and taps.
 */
final class Phone {
    static final int SELECT = -5;
    static final int BACK = -7;
    static final int SOFT_LEFT = -6;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int UP = -1;
    static final int DOWN = -2;
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Starts the phone with the MIDlet and waits for the title scene.
     */
    static void start() throws Exception {
        System.setOut(new PrintStream(out, true));
        org.microemu.app.Headless.main(new String[]{"--resizableDevice", "240", "320", "--appclassloader", "system", "GameMIDlet"});
        waitFor("title scene", () -> scene() instanceof TitleScene);
        frames(1);
        GameCanvas.setTransitionType(-1);
    }

    /**
     * From the title into the main menu.
     */
    static void toMenu() throws Exception {
        start();
        key(SELECT);
        waitFor("main menu", () -> scene() instanceof GameScene && GameCanvas.sprites.length == 19);
        idle();
    }

    static Scene scene() {
        return (Scene) get(GameCanvas.class, null, "currentScene");
    }

    static Displayable current() {
        return Display.getDisplay(ResourceLoader.midlet).getCurrent();
    }

    static Object get(Object target, String name) {
        return get(target.getClass(), target, name);
    }

    static Object get(Class<?> type, Object target, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int num(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (check.ok()) {
                return;
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static void frames(int count) throws Exception {
        int target = ResourceLoader.frameCount + count;
        waitFor(count + " frames", () -> ResourceLoader.frameCount >= target);
    }

    /**
     * Waits until no transition or loading bar swallows input.
     */
    static void idle() throws Exception {
        waitFor("idle", () -> GameCanvas.transitionState == 0 && !GameCanvas.loading);
        frames(2);
    }

    static void key(int code) throws Exception {
        hold(code, 1);
    }

    static void hold(int code, int count) throws Exception {
        GameCanvas.instance.keyPressed(code);
        frames(count);
        GameCanvas.instance.keyReleased(code);
        frames(1);
    }

    static void tap(int x, int y) throws Exception {
        GameCanvas.instance.pointerPressed(x, y);
        frames(1);
        GameCanvas.instance.pointerReleased(x, y);
        frames(1);
    }

    static void tap(ButtonIcon button) throws Exception {
        tap(button.posX + button.width / 2, button.posY + button.height / 2);
    }

    /**
     * Waits until play has begun and takes input; returns the play scene.
     */
    static GameScreen play() throws Exception {
        waitFor("play", () -> scene() instanceof GameScreen);
        idle();
        return (GameScreen) scene();
    }

    /**
     * In play: the menu button, then "main menu" (item 6).
     */
    static void quitToMenu() throws Exception {
        idle();
        key(SOFT_LEFT);
        waitFor("pause menu", () -> GameCanvas.sprites.length == 19);
        idle();
        choose(6);
        waitFor("main menu", () -> scene() instanceof GameScene);
        idle();
    }

    /**
     * Picks the main menu item with the given value, moving right, and selects it.
     */
    static void choose(int item) throws Exception {
        for (int i = 0; i < 10 && !GameCanvas.sprites[item].visible; i++) {
            key(RIGHT);
        }
        key(SELECT);
    }
}
