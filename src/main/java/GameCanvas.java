/*
 * Runs the game's frame loop on a MIDP Canvas. update() latches input, builds any queued Scene
 * once the closing transition has finished, and calls the scene's update. It then repaints and
 * sleeps for the rest of frameDelay. paint() draws either the loading bar, which a separate thread
 * running run() eases forward, or the scene, the ButtonIcon overlay held in sprites and the
 * current transition wipe. Settings persist as typed value groups serialized to records through
 * ResourceLoader. A shared menu is built by loadMenu, whose items are indexes into sprites, and is
 * then driven by updateMenu and drawMenu.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Scene, Runnable {
    /**
     * sizeChanged only ever raises these, so they hold the largest size the canvas has reported.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Target milliseconds per frame. update resets it to 66 on every scene switch, and run also
     * paces the loading bar with it.
     */
    public static int frameDelay = 66;
    /**
     * Once set, the loop in update ends on its next check and audio is released.
     */
    public static boolean quitting = false;
    public static boolean paused = false;
    /**
     * showNotify resumes audio only when this is true.
     */
    public static boolean resumeOnShow = false;

    // Number of ints, shorts, bytes and strings stored per record group
    public static final byte[] intCounts = new byte[]{0, 1};
    public static final byte[] shortCounts = new byte[]{0, 0};
    /**
     * Group 0 holds the option bytes: byte 0 is the volume level 0..3, and loadGroup and saveGroup
     * read byte 2. Group 1 holds the stored int and twelve stored bytes.
     */
    public static final byte[] byteCounts = new byte[]{4, 12};
    public static final byte[] stringCounts = new byte[]{0, 0};

    /**
     * Indexed [group][slot]. loadGroup, saveGroup and clearGroup loop up to the counts above, so
     * each inner array must be at least that long.
     */
    private static int[][] intValues;
    public static short[][] shortValues;
    public static byte[][] byteValues;
    public static String[][] stringValues;

    static {
        // Sizes must match intCounts, shortCounts, byteCounts and stringCounts; changing a count
        // means changing the allocation here too.
        intValues = new int[][]{new int[0], new int[1]};
        shortValues = new short[][]{new short[0], new short[0]};
        byteValues = new byte[][]{new byte[4], new byte[12]};
        stringValues = new String[][]{new String[0], new String[0]};
    }

    // Input state. The event handlers write keysDown, keysPressed and the pointer
    // fields; latchInput() copies them once per frame for the game loop.
    private static int keysDown = 0;
    private static int keysPressed = 0;
    private static int keysReleased = 0;
    private static boolean dragging = false;
    private static int pointerX;
    private static int pointerY;
    private static int keysHeldPrev = 0;        // keys held at the last latch
    public static int keysJustPressed = 0;      // keys pressed since the last latch
    public static int pointerFrameX;            // pointer position at the last latch
    public static int pointerFrameY;
    /**
     * Set by the constructor. startLoaderThread starts and repaints through it, so a GameCanvas
     * must exist before beginLoading is called.
     */
    public static GameCanvas instance;

    private static Scene currentScene = null;
    /**
     * -1 means no switch is pending. It starts at 1, so the first frame of update builds
     * TitleScene.
     */
    private static int nextSceneId = 1;
    /**
     * -1 means none. Because it starts at 0, the first scene also gets onEnter with sceneArg 0.
     */
    private static int pendingSceneArg;
    /**
     * Reset to -1 whenever a scene is built, then set from pendingSceneArg just before onEnter.
     */
    public static int sceneArg;
    // initOnce() only does its work on the first call
    private static boolean firstRun = true;
    /**
     * Read from Display.numAlphaLevels when update starts.
     */
    public static int alphaLevels;

    // Per-type transition durations, indexed by transitionType
    private static final byte[] TRANSITION_DURATIONS = new byte[]{8, 10, 10, 8, 8, 16, 16};
    // Transition states: covering the old scene (2) is followed by revealing the new one (1)
    private static final int T_NONE = 0;
    private static final int T_OPEN = 1;
    private static final int T_CLOSE = 2;
    /**
     * In T_CLOSE, update neither switches nor updates scenes. paint moves it to T_OPEN and then to
     * T_NONE.
     */
    public static int transitionState = T_NONE;
    // TRANSITION_NONE switches scenes without a wipe; TRANSITION_AUTO picks a
    // random type on every transition.
    private static final int TRANSITION_NONE = -1;
    private static final int TRANSITION_AUTO = -2;

    private static int transitionType = TRANSITION_AUTO;
    /**
     * Kept in step with transitionType by setTransitionType. When true, beginTransition draws a
     * new type on every call.
     */
    private static boolean transitionRandom = transitionType == TRANSITION_AUTO;
    private static byte transitionDuration;
    /**
     * Runs from 0 up to transitionDuration, and paint caps it there.
     */
    private static byte transitionStep;
    // Colour the transitions draw with
    public static int transitionColor = 0xFF000000;
    /**
     * True from startLoaderThread until run's bar reaches 100. While true, update skips scene work
     * and discards input.
     */
    public static boolean loading = false;
    /**
     * Bar fill in percent, 0..100, chasing ResourceLoader.progress.
     */
    private static int loadProgress = 0;
    /**
     * Gates drawing of the sprite overlay in paint and of the menu frame image in drawMenu.
     */
    public static boolean showOverlay = true;
    /**
     * The menu keeps its items as indexes into this array, so the order in which sprites are added
     * matters.
     */
    public static ButtonIcon[] sprites = new ButtonIcon[0];

    private static final byte STATE_MENU = 0;
    /**
     * updateMenu and drawMenu also use a literal state 2 for a second dialog screen, next to
     * STATE_INFO.
     */
    private static final byte STATE_INFO = 1;

    // Menu item that opens each submenu, indexed by submenu
    private static byte[] submenuOpeners = new byte[]{-1, 7, -1, 1};
    /**
     * menuItems[menu] lists the sprite indexes of that menu's entries in cursor order. Slots that
     * buildMenuGraph does not fill stay null.
     */
    public static byte[][] menuItems;
    /**
     * The root menu for this loadMenu call. Pressing back while selectedMenu equals it makes
     * updateMenu return -2.
     */
    private static byte menuKind;
    private static byte selectedMenu;
    /**
     * Copied into menuLabels[1] by loadMenu and shown as the text of dialog state 2.
     */
    public static String statusText = "";
    public static Dialog dialog = null;
    private static byte selectedItem;
    public static byte currentState;
    /**
     * -1 means no change. updateMenu applies a pending state at the start of its next call, so
     * visibility and dialog changes appear one frame later.
     */
    public static byte pendingState;
    /**
     * Set when the volume option changes. Group 0 is saved once when the player leaves that
     * submenu.
     */
    private static boolean menuDirty = false;
    private static Image[] menuImages;
    private static String[] menuLabels;
    public static int menuCenterX;
    public static int menuCenterY;
    private static int menuSpacing;
    /**
     * Added to every effect coordinate by drawEffects.
     */
    private static int effectOffsetX;
    private static int effectOffsetY;
    private static int[][] effects = new int[0][];

    /**
     * Zeroes every slot of a group, then applies defaults. For group 0 the volume level becomes 2,
     * which initOnce turns into volume 2*100/3 = 66.
     */
    private static void clearGroup(int group) {
        for (int i = 0; i < intCounts[group]; i++) {
            intValues[group][i] = 0;
        }
        for (int i = 0; i < shortCounts[group]; i++) {
            shortValues[group][i] = 0;
        }
        for (int i = 0; i < byteCounts[group]; i++) {
            byteValues[group][i] = 0;
        }
        for (int i = 0; i < stringCounts[group]; i++) {
            stringValues[group][i] = "";
        }
        switch (group) {
            case 0:
                setOptionByte(0, 2);
                return;
            default:
                return;
        }
    }

    /**
     * Fills a group from its record in the order ints, shorts, bytes, strings, which must match
     * saveGroup. Returns false when the record is missing or too short, so the caller can fall
     * back to clearGroup.
     */
    public static boolean loadGroup(int group) {
        int storeId = group;
        if (group == 1) {
            storeId += ResourceLoader.clamp(getOptionByte(2), 0, 0);
        }
        // A null record means the record does not exist yet, and the caller's arrays are left
        // untouched.
        byte[] blob = ResourceLoader.loadRecord(storeId);
        if (blob == null) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
            for (int i = 0; i < intCounts[group]; i++) {
                intValues[group][i] = in.readInt();
            }
            for (int i = 0; i < shortCounts[group]; i++) {
                shortValues[group][i] = in.readShort();
            }
            for (int i = 0; i < byteCounts[group]; i++) {
                byteValues[group][i] = in.readByte();
            }
            for (int i = 0; i < stringCounts[group]; i++) {
                stringValues[group][i] = in.readUTF();
                stringValues[group][i] = "";
            }
            in.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Serializes a group in the same field order that loadGroup reads and stores it under the same
     * record id. An IOException is swallowed, so a failed save gives the caller no sign.
     */
    public static void saveGroup(int group) {
        int storeId = group;
        if (group == 1) {
            storeId += ResourceLoader.clamp(getOptionByte(2), 0, 0);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < intCounts[group]; i++) {
                out.writeInt(intValues[group][i]);
            }
            for (int i = 0; i < shortCounts[group]; i++) {
                out.writeShort(shortValues[group][i]);
            }
            for (int i = 0; i < byteCounts[group]; i++) {
                out.writeByte(byteValues[group][i]);
            }
            for (int i = 0; i < stringCounts[group]; i++) {
                out.writeUTF(stringValues[group][i]);
            }
            out.close();
            byte[] blob = bytes.toByteArray();
            bytes.close();
            ResourceLoader.saveRecord(storeId, blob);
        } catch (IOException e) {
        }
    }

    /**
     * The option bytes are group 0. Byte 0 is the volume level that initOnce and handleMenuAction
     * use.
     */
    public static byte getOptionByte(int index) { return byteValues[0][index]; }
    public static void setOptionByte(int index, int value) { byteValues[0][index] = (byte) value; }

    public static int getStoredInt(int index) { return intValues[1][index]; }
    public static void setStoredInt(int index, int value) { intValues[1][index] = value; }

    /**
     * Stored values are group 1. buildMenuGraph adds an extra root item when stored byte 1 is
     * above 0.
     */
    public static byte getStoredByte(int index) { return byteValues[1][index]; }
    public static void setStoredByte(int index, int value) { byteValues[1][index] = (byte) value; }

    // --- Input handling ----------------------------------------------------

    /**
     * Maps a key code to its input bit. Digits '0'..'9' take bits 0-9; keys
     * without a mapping all share the top bit.
     */
    private static final int keyToMask(int key) {
        switch (key) {
            case -50: return 4194304;
            case -31: return 67108864;
            // Codes that share a case get the same mask, so the game cannot tell them apart.
            case -30: case -9: return 33554432;
            case -23: case 23: return 8388608;
            case -22: case -7: case 22: return 131072;
            case -21: case -6: case 21: return 65536;
            case -20: case -5: case 20: return 262144;
            case -12: return 16777216;
            case -11: return 1048576;
            case -10: case 10: return 524288;
            // 69206016 is 67108864 | 2097152, so this code sets the bit that -31 sets plus a bit
            // no other case uses.
            case -8: return 69206016;
            case -4: case 5: return 32768;
            case -3: case 2: return 16384;
            case -2: case 6: return 8192;
            case -1: case 1: return 4096;
            case '#': return 1024;
            case '*': return 2048;
            case '0': return 1;
            case '1': return 2;
            case '2': return 4;
            case '3': return 8;
            case '4': return 16;
            case '5': return 32;
            case '6': return 64;
            case '7': return 128;
            case '8': return 256;
            case '9': return 512;
            // Integer.MIN_VALUE is the top bit, so every unmapped key reports the same input.
            default: return Integer.MIN_VALUE;
        }
    }

    /**
     * Sets both the edge bit and the held bit. The edge bit survives until the next latch even if
     * the key is released first, so a quick tap between frames is not lost.
     */
    public final void keyPressed(int key) {
        int m = keyToMask(key);
        keysPressed |= m;
        keysDown |= m;
    }

    /**
     * Clears only the held bit. A key pressed and released within one frame still shows in
     * keysJustPressed but not in keysHeldPrev.
     */
    public final void keyReleased(int key) {
        int m = keyToMask(key);
        keysReleased |= m;
        keysDown &= ~m;
    }

    // The pointer is reported as bit 0x8000000
    public final void pointerPressed(int x, int y) {
        keysPressed |= 0x8000000;
        keysDown |= 0x8000000;
        // A new press starts outside any drag, whatever the previous gesture was.
        dragging = false;
        pointerX = x;
        pointerY = y;
    }

    public final void pointerReleased(int x, int y) {
        keysReleased |= 0x8000000;
        keysDown &= ~0x8000000;
        dragging = false;
        pointerX = x;
        pointerY = y;
    }

    /**
     * Dragging moves the stored position only and sets no input bit.
     */
    public final void pointerDragged(int x, int y) {
        dragging = true;
        pointerX = x;
        pointerY = y;
    }

    /**
     * Snapshots the edges and held keys for this frame and consumes the edges. update calls it
     * once per frame before the scene runs, so every isKey query within a frame sees the same
     * input.
     */
    private static final void latchInput() {
        keysJustPressed = keysPressed;
        keysHeldPrev = keysDown;
        pointerFrameX = pointerX;
        pointerFrameY = pointerY;
        keysPressed = 0;
        keysReleased = 0;
    }

    /**
     * Also drops keys that are physically still down. Such a key counts again only after a new
     * keyPressed, but the pointer position is kept.
     */
    public static final void clearInput() {
        keysPressed = 0;
        keysDown = 0;
        keysReleased = 0;
        dragging = false;
        keysJustPressed = 0;
        keysHeldPrev = 0;
    }

    /**
     * Edge test: true only for a press since the previous latch. Example: a key pressed and
     * released between two frames passes here but fails isKeyHeld.
     */
    public static final boolean isKeyPressed(int mask) {
        return (keysJustPressed & mask) != 0;
    }

    public static final boolean isKeyHeld(int mask) {
        return (keysHeldPrev & mask) != 0;
    }

    /**
     * True if the key was newly pressed or still held at the latch.
     */
    public static final boolean isKeyActive(int mask) {
        return ((keysJustPressed | keysHeldPrev) & mask) != 0;
    }

    // True when the pointer was pressed this frame inside the given rectangle
    private static boolean checkHit(int x, int y, int width, int height) {
        return isKeyPressed(0x8000000) && ResourceLoader.containsPoint(pointerFrameX, pointerFrameY, x, y, width, height);
    }

    public GameCanvas() {
        instance = this;
    }

    /**
     * The Scene hooks are empty on GameCanvas itself.
     */
    public final void onEnter() {}

    public final void drawScene(Graphics g) {}

    /**
     * Searches from the end, so when ids repeat the most recently added sprite wins. Returns -1
     * when absent.
     */
    private static int indexOfSprite(int id) {
        for (int i = sprites.length - 1; i >= 0; i--) {
            ButtonIcon sprite = sprites[i];
            if (sprite.id == id) {
                return i;
            }
        }
        return -1;
    }

    private static void clearSpriteVisibility() {
        for (int i = sprites.length - 1; i >= 0; i--) {
            sprites[i].visible = false;
        }
    }

    /**
     * Returns the highest index whose sprite is visible and was tapped this frame, or -1 when none
     * was.
     */
    private static int findVisibleSprite() {
        for (int i = sprites.length - 1; i >= 0; i--) {
            if (isSpriteVisible(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Despite the name, this also requires a pointer press this frame inside the sprite's
     * rectangle.
     */
    public static final boolean isSpriteVisible(int index) {
        return isSpriteActive(sprites[index]);
    }

    private static boolean isSpriteActive(ButtonIcon sprite) {
        return sprite.visible && checkHit(sprite.posX, sprite.posY, sprite.width, sprite.height);
    }

    public static final boolean isSpriteIdVisible(int id) {
        for (int i = sprites.length - 1; i >= 0; i--) {
            ButtonIcon sprite = sprites[i];
            if (sprite.id == id && isSpriteVisible(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws from the last index down, so lower indexes end up on top.
     */
    private static final void drawSprites(Graphics g) {
        for (int i = sprites.length - 1; i >= 0; i--) {
            sprites[i].draw(g);
        }
    }

    /**
     * Does its work only on the first call. It starts the loader bar, then adds 2+2+2+5*4 = 26 to
     * the loading progress while it loads settings and five sounds.
     */
    private static void initOnce() {
        if (firstRun) {
            firstRun = false;
            beginLoading();
            ResourceLoader.progress += 2;
            if (!loadGroup(0)) {
                clearGroup(0);
            }
            // The level goes through ResourceLoader.clamp with bounds 8 and 11 and then has 8
            // subtracted, matching buildMenuGraph, which uses 8 + level as the volume item's
            // index.
            setOptionByte(0, ResourceLoader.clamp(8 + getOptionByte(0), 8, 11) - 8);
            saveGroup(0);
            ResourceLoader.progress += 2;
            if (!loadGroup(1)) {
                clearGroup(1);
                // A missing group 1 record is created at once, so later saves overwrite an
                // existing record.
                saveGroup(1);
            }
            ResourceLoader.progress += 2;
            ResourceLoader.openPak("/snd.pak");
            for (int i = 0; i < 5; i++) {
                ResourceLoader.progress += 4;
                AudioManager.loadSound(i, 1);
            }
            // Levels 0..3 map to volumes 0, 33, 66 and 100, the same values handleMenuAction sets.
            AudioManager.setVolume(getOptionByte(0) * 100 / 3);
            ResourceLoader.closePak();
        }
    }

    public final synchronized void sizeChanged(int w, int h) {
        screenWidth = Math.max(screenWidth, w);
        screenHeight = Math.max(screenHeight, h);
    }

    /**
     * Does nothing if the state is unchanged. Unpausing clears input, so keys held across the
     * pause do not act.
     */
    private static void setPaused(boolean pause) {
        if (paused == pause) return;
        if (!pause)
            clearInput();
        GameCanvas.paused = pause;
    }

    public static final void fillScreen(Graphics g, int color) {
        ResourceLoader.fillRect(g, 0, 0, screenWidth, screenHeight, color);
    }

    private static void setClipToScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Runs the whole game on the calling thread until quitting. Each frame latches input, switches
     * or updates the scene, forces a paint and sleeps the rest of frameDelay.
     */
    public final void update() {
        Display.getDisplay(ResourceLoader.midlet).setCurrent(this);
        setFullScreenMode(true);
        alphaLevels = Display.getDisplay(ResourceLoader.midlet).numAlphaLevels();
        new StringBuffer().append("numAlphaLevels:").append(alphaLevels).toString();
        // Reads the size again after full-screen mode is set, so screenWidth and screenHeight
        // cover the full-screen area.
        sizeChanged(getWidth(), getHeight());
        try {
            while (!quitting) {
                long start = System.currentTimeMillis();
                // Input is discarded during wipes and loading, so taps cannot reach a scene the
                // player cannot see.
                if (transitionState != T_NONE || loading) {
                    clearInput();
                } else {
                    latchInput();
                }

                // The scene is frozen while the screen is covered or loading. A queued switch
                // therefore happens only after the closing wipe finishes, and the new scene is
                // built behind the opening one.
                if (transitionState == T_CLOSE || loading) {
                    // scene hidden: no update runs
                } else {
                    // Building a scene first drops the old menu and sprites and resets the font
                    // and frame delay. Every scene except the title (id 1) runs initOnce first.
                    if (nextSceneId >= 0) {
                        currentScene = null;
                        resetMenu();
                        ResourceLoader.setFontSize(8);
                        frameDelay = 66;
                        if (nextSceneId != 1) {
                            initOnce();
                        }
                        sceneArg = -1;
                        switch (nextSceneId) {
                            case 1:
                                currentScene = new TitleScene();
                                break;
                            case 2:
                                currentScene = new GameScene();
                                break;
                            case 6:
                                currentScene = new GameScreen();
                                break;
                            case 10:
                                currentScene = new LevelSelectScene();
                                break;
                            // Any other id ends the game, including 0 from goToScene(0). continue
                            // returns to the while check, which now exits.
                            default:
                                quitting = true;
                                beginTransition(T_CLOSE);
                                continue;
                        }
                        nextSceneId = -1;
                    }
                    // Runs whenever an argument is pending, even without a scene switch.
                    // setSceneParam therefore makes the current scene's onEnter run again.
                    if (pendingSceneArg >= 0) {
                        sceneArg = pendingSceneArg;
                        pendingSceneArg = -1;
                        currentScene.onEnter();
                    }
                    currentScene.update();
                }

                // serviceRepaints waits for paint to finish, so each frame advances the transition
                // by exactly one step before the sleep.
                repaint();
                serviceRepaints();
                ResourceLoader.frameCount++;
                // Sleeps the rest of the frame budget, but at least 1 ms. Example: an update
                // taking 20 ms with frameDelay 66 sleeps 46 ms.
                Thread.sleep(Math.max(frameDelay - (System.currentTimeMillis() - start), 1L));
            }
            // An exception ends the loop and is swallowed, and it skips this release call.
            AudioManager.release();
        } catch (Exception e) {
        }
    }

    /**
     * Resets both progress values and sets loading before starting run on a new thread. The forced
     * paint shows the empty bar at once. Loading ends only when ResourceLoader.progress reaches
     * 100, so some caller must raise it that far.
     */
    private static void startLoaderThread() {
        ResourceLoader.progress = 0;
        loadProgress = 0;
        loading = true;
        new Thread(instance).start();
        instance.repaint();
        instance.serviceRepaints();
    }

    public static void beginLoading() {
        startLoaderThread();
    }

    public static void showLoading() {
        startLoaderThread();
    }

    private static void drawLoadingBar(Graphics g) {
        // Example at width 240 and 50% progress: margin 30, black frame 180 wide, white inner 178
        // wide, red fill (240-64)*50/100 = 88 pixels.
        int margin = screenWidth >> 3;
        ResourceLoader.fillRect(g, 0 + margin, 0 + (screenHeight >> 1) - 2, screenWidth - (margin << 1), 5, 0xFF000000);
        ResourceLoader.fillRect(g, 0 + margin + 1, 0 + (screenHeight >> 1) - 1, screenWidth - ((margin + 1) << 1), 3, 0xFFFFFFFF);
        ResourceLoader.fillRect(g, 0 + margin + 2, 0 + (screenHeight >> 1) - 0, (screenWidth - ((margin + 2) << 1)) * loadProgress / 100, 1, 0xFFFF0000);
    }

    // Loading screen thread: eases the bar towards ResourceLoader.progress
    public final void run() {
        long start = System.currentTimeMillis();
        while (loadProgress < 100) {
            // Moves a quarter of the remaining gap, at least 1, then caps at the target. Example:
            // with target 40 from 0 the bar goes 10, 17, 22 and so on. Once the bar has caught up,
            // it waits at the target until progress rises.
            loadProgress += Math.max(1, (ResourceLoader.progress - loadProgress) >> 2);
            if (loadProgress > ResourceLoader.progress) {
                loadProgress = ResourceLoader.progress;
            }
            repaint();
            serviceRepaints();
            try {
                long elapsed = System.currentTimeMillis() - start;
                Thread.sleep(Math.max(1L, frameDelay - elapsed));
            } catch (InterruptedException e) {
            }
            start = System.currentTimeMillis();
        }
        // Clearing this lets update resume scene work on its next frame.
        loading = false;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFF000000);

        int originY = 0;
        if (screenHeight < screenHeight) {
            int padY = (screenHeight - screenHeight) >> 1;
            originY = padY;
            g.fillRect(0, 0, screenWidth, padY);
            g.fillRect(0, padY + screenHeight, screenWidth, (screenHeight - screenHeight) - padY);
        }

        if (screenWidth < screenWidth) {
            int padX = (screenWidth - screenWidth) >> 1;
            g.fillRect(0, originY, padX, screenHeight);
            g.fillRect(padX + screenWidth, originY, (screenWidth - screenWidth) - padX, screenHeight);
        }

        setClipToScreen(g);

        // While loading, only the bar is drawn; scene, overlay and transitions are skipped.
        if (loading) {
            drawLoadingBar(g);
            return;
        }

        if (currentScene != null) {
            currentScene.drawScene(g);
        }
        if (showOverlay) {
            drawSprites(g);
        }

        // Coverage is step/duration while closing and (duration-step)/duration while opening, so a
        // wipe covers the old scene and then uncovers the new one.
        if (transitionState != T_NONE) {
            switch (transitionType) {
                case 0: { // grid of growing/shrinking squares
                    // Example: duration 8 at closing step 4 gives 16*4/8 = 8, an 8-pixel square
                    // centred in each 16-pixel cell.
                    int progress = 16 * (transitionState == T_CLOSE ? transitionStep : transitionDuration - transitionStep) / transitionDuration;
                    for (int y = screenHeight / 16; y >= 0; y--) {
                        for (int x = screenWidth / 16; x >= 0; x--) {
                            ResourceLoader.fillRect(g, 0 + (x * 16) + ((16 - progress) / 2), 0 + (y * 16) + ((16 - progress) / 2), progress, progress, transitionColor);
                        }
                    }
                    break;
                }
                case 1: { // horizontal bars from top and bottom
                    // At the last step each bar reaches (height+1)/2. Example: height 320 gives
                    // two 160-pixel bars that meet.
                    int barHeight = ((screenHeight + 1) * (transitionState == T_CLOSE ? transitionStep : transitionDuration - transitionStep)) / (transitionDuration << 1);
                    ResourceLoader.fillRect(g, 0, 0, screenWidth, barHeight, transitionColor);
                    ResourceLoader.fillRect(g, 0, 0 + screenHeight - barHeight, screenWidth, barHeight, transitionColor);
                    break;
                }
                case 2: { // vertical bars from left and right
                    int barWidth = ((screenWidth + 1) * (transitionState == T_CLOSE ? transitionStep : transitionDuration - transitionStep)) / (transitionDuration << 1);
                    ResourceLoader.fillRect(g, 0, 0, barWidth, screenHeight, transitionColor);
                    ResourceLoader.fillRect(g, 0 + screenWidth - barWidth, 0, barWidth, screenHeight, transitionColor);
                    break;
                }
                case 3: { // alpha fade
                    // Example: duration 8 at closing step 2 gives alpha 63 over transitionColor's
                    // RGB.
                    int alpha = 255 * (transitionState == T_CLOSE ? transitionStep : transitionDuration - transitionStep) / transitionDuration;
                    ResourceLoader.fillRect(g, 0, 0, screenWidth, screenHeight, (alpha << 24) | (transitionColor & 0x00ffffff));
                    break;
                }
                case 4: { // growing/shrinking ellipse
                    int arcWidth;
                    int arcHeight;
                    if (transitionState == T_OPEN) {
                        // At full size the ellipse is 1.5 times the screen in each dimension,
                        // large enough to cover the corners. Example: width 240 gives 360.
                        arcWidth = (screenWidth * 3 * (transitionDuration - transitionStep)) / (transitionDuration << 1);
                        arcHeight = (screenHeight * 3 * (transitionDuration - transitionStep)) / (transitionDuration << 1);
                    } else {
                        arcWidth = (screenWidth * 3 * transitionStep) / (transitionDuration << 1);
                        arcHeight = (screenHeight * 3 * transitionStep) / (transitionDuration << 1);
                    }
                    g.setColor(transitionColor);
                    g.fillArc(0 + ((screenWidth - arcWidth) >> 1), 0 + ((screenHeight - arcHeight) >> 1), arcWidth, arcHeight, 0, 360);
                    break;
                }
                case 5: { // horizontal slices
                    // Adds a slice when ten whole slices leave a remainder. Example: height 325
                    // gives slices of 32, and 320 < 325 makes 11.
                    int sliceCount = 10;
                    int sliceHeight = screenHeight / 10;
                    if (sliceCount * sliceHeight < screenHeight) {
                        sliceCount++;
                    }
                    for (int slice = 0; slice <= sliceCount; slice++) {
                        // Slice n starts n steps after slice 0. Example: with duration 16 and 10
                        // slices the divisor is 6, so slice 0 is fully covered by step 6 and slice
                        // 3 starts growing at step 3.
                        int revealed = (sliceHeight * (transitionStep - slice)) / (transitionDuration - sliceCount);
                        if (transitionState == T_OPEN) {
                            ResourceLoader.fillRect(g, 0, 0 + revealed + (slice * sliceHeight), screenWidth, sliceHeight - revealed, transitionColor);
                        } else {
                            ResourceLoader.fillRect(g, 0, 0 + (slice * sliceHeight), screenWidth, revealed, transitionColor);
                        }
                    }
                    break;
                }
                case 6: { // vertical slices
                    int sliceCount = 10;
                    int sliceWidth = screenWidth / 10;
                    if (sliceCount * sliceWidth < screenWidth) {
                        sliceCount++;
                    }
                    for (int slice = 0; slice <= sliceCount; slice++) {
                        int revealed = (sliceWidth * (transitionStep - slice)) / (transitionDuration - sliceCount);
                        if (transitionState == T_OPEN) {
                            ResourceLoader.fillRect(g, 0 + revealed + (slice * sliceWidth), 0, sliceWidth - revealed, screenHeight, transitionColor);
                        } else {
                            ResourceLoader.fillRect(g, 0 + (slice * sliceWidth), 0, revealed, screenHeight, transitionColor);
                        }
                    }
                    break;
                }
                // An unknown type ends the transition immediately.
                default: {
                    transitionState = T_NONE;
                    break;
                }
            }
            // The step after the last one ends the phase. A finished close starts the open phase,
            // with a new random type when in auto mode. A finished open clears the state, which
            // lets update run the scene again.
            if (transitionStep >= transitionDuration) {
                if (transitionState == T_CLOSE) {
                    beginTransition(T_OPEN);
                } else {
                    transitionState = T_NONE;
                }
                return;
            }
            transitionStep++;
            if (transitionStep > transitionDuration) {
                transitionStep = transitionDuration;
            }
        }
    }

    /**
     * Marks the game paused and pauses audio whenever the canvas is hidden.
     */
    public final void hideNotify() {
        AudioManager.pause();
        setPaused(true);
    }

    /**
     * Clears input, so keys held while the canvas was hidden do not act.
     */
    public final void showNotify() {
        if (resumeOnShow) {
            AudioManager.resume();
        }
        clearInput();
    }

    /**
     * With TRANSITION_NONE no wipe runs and the state clears at once. Otherwise the step restarts
     * at 0, and a random type is drawn for each phase, so the closing and opening wipes can
     * differ.
     */
    private static final void beginTransition(int state) {
        if (transitionType == TRANSITION_NONE) {
            transitionState = T_NONE;
            return;
        }
        transitionState = state;
        transitionStep = 0;
        if (transitionRandom) {
            transitionType = ResourceLoader.randomBetween(0, 6);
        }
        transitionDuration = TRANSITION_DURATIONS[transitionType];
    }

    /**
     * The argument 0 means the new scene's onEnter sees sceneArg 0.
     */
    public static final void goToScene(int id) {
        switchScene(id, 0);
    }

    /**
     * The queued ids are acted on by update only after the closing wipe ends.
     */
    private static void queueScene(int sceneId, int arg) {
        nextSceneId = sceneId;
        pendingSceneArg = arg;
    }

    private static void switchScene(int sceneId, int arg) {
        queueScene(sceneId, arg);
        beginExitTransition();
    }

    /**
     * Takes TRANSITION_NONE (-1), TRANSITION_AUTO (-2) or a fixed type from 0 to 6.
     */
    public static final void setTransitionType(int type) {
        transitionRandom = type == TRANSITION_AUTO;
        transitionType = type;
    }

    public static final void beginExitTransition() {
        beginTransition(T_CLOSE);
    }

    /**
     * Grows the array by one through ButtonIcon.resizeArray and appends, so the new sprite's index
     * is the old length.
     */
    private static void addSprite(ButtonIcon sprite) {
        int index = sprites.length;
        sprites = ButtonIcon.resizeArray(sprites, index, 1);
        sprites[index] = sprite;
    }

    /**
     * update copies this into sceneArg on its next frame and calls the current scene's onEnter.
     */
    public static final void setSceneParam(int value) {
        pendingSceneArg = value;
    }

    public static final void addSpriteAt(ButtonIcon sprite, int width, int height, int x, int y, int areaWidth, int areaHeight, int anchor) {
        sprite.setSize(width, height);
        sprite.place(x, y, areaWidth, areaHeight, anchor);
        addSprite(sprite);
    }

    public static final void clearSprites() {
        sprites = new ButtonIcon[0];
    }

    /**
     * Shows the overlay with every button in sprites, as play sets them up.
     */
    public static final void showAllButtons() {
        showOverlay = true;
        for (int i = sprites.length - 1; i >= 0; i--) {
            sprites[i].visible = true;
        }
    }

    /**
     * Returns null when the id is absent. setMenuVisibility dereferences the result, so the
     * select, back, prev and next buttons must have been added.
     */
    public static final ButtonIcon findSprite(int id) {
        int index = indexOfSprite(id);
        return index < 0 ? null : sprites[index];
    }

    /**
     * Appended at the end. drawEffects removes an entry once its frame count runs out.
     */
    public static void addEffect(int[] effect) {
        int index = effects.length;
        effects = ResourceLoader.resizeIntArrays(effects, index, 1);
        effects[index] = effect;
    }

    public static void setEffectOffset(int x, int y) {
        effectOffsetX = x;
        effectOffsetY = y;
    }

    /**
     * Builds the menu's sprites and item graph. With delta = toProgress - fromProgress above 0, it
     * also advances the loading bar: 5%, 30% and 30% of delta, then exactly toProgress. Example: 0
     * to 100 gives 5, 35, 65, then 100. sprites must be empty on entry so that the item indexes
     * below line up.
     */
    public static void loadMenu(int kind, int fromProgress, int toProgress) {
        int delta = toProgress - fromProgress;
        boolean showingBar = delta > 0;
        if (showingBar) {
            // Starting from 0 also starts the loader thread.
            if (fromProgress == 0) {
                beginLoading();
            }
            ResourceLoader.progress += (5 * delta) / 100;
        }

        // Kind 0 puts the menu 48 pixels above the bottom edge; other kinds centre it.
        if (kind == 0) {
            menuCenterX = 0 + (screenWidth >> 1);
            menuCenterY = 0 + screenHeight - 48;
        } else {
            menuCenterX = 0 + (screenWidth >> 1);
            menuCenterY = 0 + (screenHeight >> 1);
        }
        pendingState = STATE_MENU;
        selectedMenu = menuKind = (byte) kind;
        selectedItem = 0;
        if (showingBar) {
            ResourceLoader.progress += (30 * delta) / 100;
        }

        ResourceLoader.openPak("/menu.pak");
        // Images 0..17 are the buttons, 18..20 the frame and border images, and entry 21 the info
        // text. All of them are read before closePak. statusText is not read from the pak.
        Image[] images = new Image[18];
        for (int i = 18; --i >= 0; ) {
            images[i] = ResourceLoader.loadImage(i);
        }
        menuImages = new Image[3];
        menuImages[0] = ResourceLoader.loadImage(18);
        menuImages[1] = ResourceLoader.loadImage(19);
        menuImages[2] = ResourceLoader.loadImage(20);
        menuLabels = new String[2];
        menuLabels[0] = ResourceLoader.decode(ResourceLoader.readEntry(21));
        ResourceLoader.closePak();
        menuLabels[1] = statusText;

        if (showingBar) {
            ResourceLoader.progress += (30 * delta) / 100;
        }

        ResourceLoader.setFontSize(8);
        // All 15 item buttons share the frame image's size and centre point, so they overlap and
        // setMenuVisibility shows only the selected one.
        int imgWidth = menuImages[0].getWidth();
        int imgHeight = menuImages[0].getHeight();
        for (int i = 0; i < 15; i++) {
            // Item i gets id -i, at most 0, which updateMenu treats as select. Tapping the visible
            // item therefore activates it.
            addSpriteAt(new ButtonIcon(-i, images[i]), imgWidth, imgHeight, menuCenterX, menuCenterY, 0, 0, 3);
        }

        addSpriteAt(new ButtonIcon(ButtonIcon.ID_SELECT, images[15]), images[15].getWidth(), images[15].getHeight(), 0, 0, screenWidth, screenHeight, 36);
        addSpriteAt(new ButtonIcon(ButtonIcon.ID_BACK, images[16]), images[16].getWidth(), images[16].getHeight(), 0, 0, screenWidth, screenHeight, 40);

        // The arrows' x positions are overwritten each frame in updateMenu, which places them
        // beside sprites[0].
        int spacing = 6 + (imgWidth >> 1);
        imgWidth = images[17].getWidth();
        imgHeight = images[17].getHeight();
        addSpriteAt(new ButtonIcon(ButtonIcon.ID_PREV, images[17]), imgWidth, imgHeight, menuCenterX - spacing, menuCenterY, 0, 0, 10);
        addSpriteAt(new ButtonIcon(ButtonIcon.ID_NEXT, images[17]), imgWidth, imgHeight, menuCenterX - spacing, menuCenterY, 0, 0, 6);
        (sprites[sprites.length - 1]).transform = 2;
        // One slot per submenuOpeners entry; slots for menus that are not built stay null.
        menuItems = new byte[submenuOpeners.length][];
        buildMenuGraph();
        // Setting exactly toProgress lets run finish the bar when toProgress is 100.
        if (showingBar) {
            ResourceLoader.progress = toProgress;
        }
    }

    /**
     * Drops the menu's images, labels and items and empties sprites. update calls it before each
     * new scene is built.
     */
    public static void resetMenu() {
        menuImages = null;
        menuLabels = null;
        menuItems = null;
        clearSprites();
    }

    // Menu items are indices into sprites
    private static void buildMenuGraph() {
        // Root menu 0 gets item 1 only when stored byte 1 is above 0. For a kind other than 0 or 2
        // the method returns before submenu 1 is built.
        switch (menuKind) {
            case 0:
                if (getStoredByte(1) > 0) {
                    menuItems[0] = new byte[]{1, 0, 7, 2, 13, 14, 5};
                } else {
                    menuItems[0] = new byte[]{0, 7, 2, 13, 14, 5};
                }
                break;
            case 2:
                menuItems[2] = new byte[]{12, 6, 7, 2, 13};
                break;
            default:
                return;
        }

        // Submenu 1 holds the item for the current volume level and item 4, which acts as back.
        // Example: level 2 gives {10, 4}.
        menuItems[1] = new byte[]{(byte) (8 + getOptionByte(0)), 4};
    }

    /**
     * Runs the action of a menu item that opens no submenu. Items 2 and 3 open the two dialog
     * states. Item 7 opens submenu 1 through submenuOpeners and does nothing here.
     */
    private static void handleMenuAction(int button) {
        switch (button) {
            case 2:
                pendingState = STATE_INFO;
                return;
            case 3:
                pendingState = 2;
                return;
            // Scene 0 has no case in update, so this item ends the game.
            case 5:
                goToScene(0);
                break;
            case 7:
                return;
            // Items 8..11 step the level up by one, with 3 wrapping to 0. Rebuilding submenu 1
            // swaps in the item for the new level while the cursor stays in the same slot.
            case 8:
                setOptionByte(0, 1);
                AudioManager.setVolume(33);
                menuDirty = true;
                buildMenuGraph();
                return;
            case 9:
                setOptionByte(0, 2);
                AudioManager.setVolume(66);
                menuDirty = true;
                buildMenuGraph();
                return;
            case 10:
                setOptionByte(0, 3);
                AudioManager.setVolume(100);
                menuDirty = true;
                buildMenuGraph();
                return;
            case 11:
                setOptionByte(0, 0);
                AudioManager.setVolume(0);
                menuDirty = true;
                buildMenuGraph();
                return;
            case 13:
                // Opens the address decoded from entry 1 of /s.pak.
                ResourceLoader.openUrl(ResourceLoader.decode(ResourceLoader.readFile("/s.pak", 1)));
                return;
            case 14:
                new ActivationForm(4).show();
                return;
            default:
                break;
        }
    }

    /**
     * Hides every sprite, then shows the requested buttons. With showItem it also shows the
     * selected item and both arrows.
     */
    private static final void setMenuVisibility(boolean showSelect, boolean showBack, boolean showItem) {
        clearSpriteVisibility();
        findSprite(ButtonIcon.ID_SELECT).visible = showSelect;
        findSprite(ButtonIcon.ID_BACK).visible = showBack;
        if (showItem) {
            sprites[menuItems[selectedMenu][selectedItem]].visible = true;
            findSprite(ButtonIcon.ID_PREV).visible = true;
            findSprite(ButtonIcon.ID_NEXT).visible = true;
        }
    }

    /**
     * Returns -1 when nothing happened and -2 when back was pressed in the root menu. Otherwise it
     * returns the id of the item whose action ran.
     */
    public static int updateMenu() {
        if (pendingState >= 0) {
            currentState = pendingState;
            pendingState = -1;
            dialog = null;
            switch (currentState) {
                case STATE_MENU: {
                    setMenuVisibility(true, true, true);
                    break;
                }
                case STATE_INFO:
                case 2: {
                    setMenuVisibility(false, true, false);
                    // The dialog height leaves 36 pixels for the header and room for the back
                    // button, at least 14. Example: a back button 20 high gives screenHeight - 36
                    // - 22.
                    dialog = new Dialog(currentState == STATE_INFO ? 0 : 2, screenWidth - 28, screenHeight - 36 - Math.max(sprites[16].height + 2, 14), 0xFFFFFFFF, 0xFF000000, 0, 0);
                    dialog.setText(menuLabels[currentState == STATE_INFO ? 0 : 1]);
                    if (currentState == 2) {
                        dialog.mode = 3;
                    }
                    break;
                }
                default:
                    break;
            }
        }

        int action = -1;
        switch (currentState) {
            case STATE_MENU: {
                // Each frame the arrows are placed just outside sprites[0], which shares its
                // position with every item button. menuSpacing changes with frameCount through
                // FixedMath.sin.
                menuSpacing = 2 + ((FixedMath.sin(ResourceLoader.frameCount << 10) * 2) >> 6);
                ButtonIcon centerSprite = sprites[0];
                ButtonIcon leftSprite = sprites[17];
                ButtonIcon rightSprite = sprites[18];
                leftSprite.posX = (short) (centerSprite.posX - leftSprite.width - menuSpacing);
                rightSprite.posX = (short) (centerSprite.posX + centerSprite.width + menuSpacing);

                int targetId = findVisibleSprite();
                // Taps on item sprites, whose ids are 0 or below, are read as select.
                int hitId = targetId >= 0 ? sprites[targetId].id : ButtonIcon.ID_NONE;
                if (hitId <= 0) {
                    hitId = ButtonIcon.ID_SELECT;
                }
                // 327712 is 262144 | 65536 | 32, the masks keyToMask gives codes -5, -6 and '5'.
                boolean selectPressed = isKeyPressed(327712) || hitId == ButtonIcon.ID_SELECT;
                // The back key here is mask 131072. Choosing item 4 also counts as back.
                if (isKeyPressed(131072) || hitId == ButtonIcon.ID_BACK
                        || menuItems[selectedMenu][selectedItem] == 4 && selectPressed) {
                    // back: leave the submenu for the item that opened it
                    if (menuDirty) {
                        // Saves the options once when the player leaves a submenu after changing
                        // them.
                        menuDirty = false;
                        saveGroup(0);
                    }
                    if (selectedMenu == menuKind) {
                        action = -2;
                        break;
                    }
                    // Moves the cursor to the item that opened the current submenu, found through
                    // submenuOpeners.
                    for (int menu = 0; menu < menuItems.length; menu++) {
                        if (menuItems[menu] != null) {
                            for (int item = 0; item < menuItems[menu].length; item++) {
                                if (menuItems[menu][item] == submenuOpeners[selectedMenu]) {
                                    selectedMenu = (byte) menu;
                                    selectedItem = (byte) item;
                                    pendingState = STATE_MENU;
                                    return action;
                                }
                            }
                        }
                    }
                    // If no menu lists the opener, the cursor stays where it is.
                    break;
                }
                // 32832 is 32768 | 64, the masks keyToMask gives codes -4 and 5 and the digit '6'.
                // The cursor wraps from the last item to the first.
                if (isKeyPressed(32832) || hitId == ButtonIcon.ID_NEXT) {
                    selectedItem++;
                    if (selectedItem >= menuItems[selectedMenu].length) {
                        selectedItem = 0;
                    }
                    pendingState = STATE_MENU;
                    break;
                }
                // 16400 is 16384 | 16, the masks for codes -3 and 2 and the digit '4'.
                if (isKeyPressed(16400) || hitId == ButtonIcon.ID_PREV) {
                    selectedItem--;
                    if (selectedItem < 0) {
                        selectedItem = (byte) (menuItems[selectedMenu].length - 1);
                    }
                    pendingState = STATE_MENU;
                    break;
                }
                if (selectPressed) {
                    // open a submenu, or run the item's action
                    boolean itemFound = false;
                    // Opens a built submenu whose opener is the selected item. Example: item 7
                    // matches submenuOpeners[1], so menu 1 opens with its first item selected.
                    for (int menu = 0; menu < submenuOpeners.length; menu++) {
                        if (menuItems[selectedMenu][selectedItem] == submenuOpeners[menu] && menuItems[menu] != null) {
                            selectedMenu = (byte) menu;
                            selectedItem = 0;
                            itemFound = true;
                            break;
                        }
                    }
                    pendingState = STATE_MENU;
                    if (!itemFound) {
                        // The item id becomes the return value as well as the action.
                        handleMenuAction(action = menuItems[selectedMenu][selectedItem]);
                    }
                }
                break;
            }
            case STATE_INFO:
            case 2: {
                // Pressing the back key or tapping the back button returns to the menu on the next
                // call.
                dialog.update();
                if (isKeyPressed(131072) || isSpriteIdVisible(ButtonIcon.ID_BACK)) {
                    pendingState = STATE_MENU;
                }
                break;
            }
            default:
                break;
        }
        return action;
    }

    /**
     * Draws the frame image for menu states 3 and 4 as it does for the menu. The buttons
     * themselves come from paint's sprite overlay.
     */
    public static void drawMenu(Graphics g) {
        switch (currentState) {
            case STATE_MENU:
            case 3:
            case 4: {
                if (showOverlay) {
                    ResourceLoader.drawImage(g, menuImages[0], menuCenterX, menuCenterY, 0, 0, 0, 3);
                }
                break;
            }
            case STATE_INFO:
            case 2: {
                drawMenuBackground(g);
                // The header reuses the image of item sprite 2 or 3, the items whose actions open
                // these dialog states.
                ResourceLoader.drawImage(g, (sprites[currentState == STATE_INFO ? 2 : 3]).image, 0, 0, screenWidth, 36, 0, 3);
                dialog.draw(g, 14, 36);
                break;
            }
            default:
                break;
        }
    }

    public static final void drawMenuBackground(Graphics g) {
        // Fills the screen with a fixed colour, then draws the border from the two menu images.
        fillScreen(g, -15200717);
        ResourceLoader.drawBorder(g, menuImages[1], menuImages[2], 0, 0, screenWidth, screenHeight);
    }

    // Each effect: {type, frames left, x1, y1, x2, y2, color}; type 0 is a line, 1 an arrow
    public static void drawEffects(Graphics g) {
        for (int i = effects.length - 1; i >= 0; i--) {
            int[] entry;
            // Walking down from the end keeps the indexes of unvisited entries valid when one is
            // removed. An effect with 3 frames is drawn 3 times and removed on the fourth call.
            if ((entry = effects[i])[1] <= 0) {
                effects = ResourceLoader.resizeIntArrays(effects, i, -1);
            } else {
                switch (entry[0]) {
                    case 0: {
                        ResourceLoader.drawLine(g, effectOffsetX + entry[2], effectOffsetY + entry[3], effectOffsetX + entry[4], effectOffsetY + entry[5], entry[6]);
                        break;
                    }
                    case 1: {
                        ResourceLoader.drawArrow(g, effectOffsetX + entry[2], effectOffsetY + entry[3], effectOffsetX + entry[4], effectOffsetY + entry[5], 6, 12, 9, entry[6]);
                        break;
                    }
                    default:
                        break;
                }
                entry[1]--;
            }
        }
    }
}
