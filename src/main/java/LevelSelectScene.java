/*
 * Runs a level-choice screen: onEnter loads images, adds the select and back buttons and the menu
 * sprite, and restores the choice from stored bytes. Each update advances the menu animation,
 * reads keys, pointer taps and the buttons, and may switch to a confirmation prompt whose answer
 * comes from GameScreen. State changes are queued in pendingState and applied at the start of the
 * next update, so drawScene keeps showing the old state until then. A confirmed choice is saved
 * before moving to scene 6, and back leads to scene 2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelSelectScene
implements Scene {
    public int offsetX = 0;
    public int offsetY = 0;
    public int width = GameCanvas.screenWidth;
    public int height = GameCanvas.screenHeight;
    public Sprite menuSprite;
    public SpriteBank spriteBank;
    /**
     * Also used as the menu sprite's sequence number; value 10 is an extra entry on which select
     * does nothing and the select button is disabled.
     */
    public int selectedIndex;
    public int lastIndex;
    /**
     * 0 shows the menu, 1 shows the confirmation prompt.
     */
    private byte state;
    /**
     * -1 means no change is queued; starting at 0 makes the first update enter state 0.
     */
    private byte pendingState = 0;
    public Image[] images;

    @Override
    public final void onEnter() {
        GameCanvas.showOverlay = true;
        GameCanvas.clearSprites();
        // Only scene argument 0 loads anything; with any other value the fields stay as they were.
        switch (GameCanvas.sceneArg) {
            case 0: {
                GameCanvas.beginLoading();
                this.images = new Image[4];
                ResourceLoader.openPak("/main.pak");
                this.images[0] = ResourceLoader.loadImage(0);
                this.images[1] = ResourceLoader.loadImage(1);
                this.images[2] = ResourceLoader.loadImage(4);
                this.images[3] = ResourceLoader.loadImage(5);
                // Each button is sized from its own image and anchored within the scene area;
                // refreshSelection looks the select button up by its id, so it must be added
                // before that call.
                GameCanvas.addSpriteAt(new ButtonIcon(ButtonIcon.SELECT, this.images[2]), this.images[2].getWidth(), this.images[2].getHeight(), this.offsetX, this.offsetY, this.width, this.height, 36);
                GameCanvas.addSpriteAt(new ButtonIcon(ButtonIcon.BACK, this.images[3]), this.images[3].getWidth(), this.images[3].getHeight(), this.offsetX, this.offsetY, this.width, this.height, 40);
                ResourceLoader.closePak();
                this.spriteBank = new SpriteBank();
                this.selectedIndex = GameCanvas.getStoredByte(0);
                this.lastIndex = GameCanvas.getStoredByte(1);
                this.spriteBank.load(10, ResourceLoader.images, (short)100);
                // The menu sprite is placed by its collision rectangle 0, and in update rectangles
                // 0, 1 and 2 of its current piece serve as tap targets.
                this.menuSprite = this.spriteBank.templates[33];
                this.menuSprite.placeByAnchor(this.offsetX, this.offsetY, this.width, this.height, 0, 3);
                this.refreshSelection();
                break;
            }
        }
    }

    private void refreshSelection() {
        // The selected index picks the sequence while frameIndex is kept, so the animation goes on
        // at the same step.
        this.menuSprite.setFrame(this.selectedIndex, this.menuSprite.frameIndex);
        GameCanvas.findSprite(ButtonIcon.SELECT).enabled = this.selectedIndex != 10;
    }

    @Override
    public final void update() {
        int cmd;
        this.menuSprite.loopFrame();
        // A queued state is applied once; entering state 1 opens the prompt here, before that
        // update handles state 1.
        if (this.pendingState != -1) {
            this.state = this.pendingState;
            this.pendingState = -1;
            switch (this.state) {
                case 1: {
                    GameScreen.openPrompt(0);
                }
            }
        }
        switch (this.state) {
            case 1: {
                // Result 1 stores the choice both as option byte 3, which the select check
                // compares against, and as stored byte 0, then saves both groups before changing
                // scene; result 2 queues a return to the menu and closes the prompt.
                if ((cmd = GameScreen.checkGameOver()) == 1) {
                    GameCanvas.setOptionByte(3, this.selectedIndex);
                    GameCanvas.saveGroup(0);
                    GameCanvas.setStoredByte(0, this.selectedIndex);
                    GameCanvas.saveGroup(1);
                    GameCanvas.goToScene(6);
                    return;
                }
                if (cmd != 2) break;
                this.pendingState = 0;
                GameScreen.closePrompt();
                break;
            }
            case 0: {
                // Holding both directions cancels out to 0.
                int dx = (GameCanvas.isKeyPressed(32832) ? 1 : 0) + (GameCanvas.isKeyPressed(16400) ? -1 : 0);
                boolean select = GameCanvas.isKeyPressed(327712) || GameCanvas.isSpriteIdVisible(ButtonIcon.SELECT);
                if (GameCanvas.isKeyPressed(134217728)) {
                    // Tapping rectangle 1 moves left, 2 moves right and 0 selects; taps outside
                    // every rectangle change nothing.
                    switch (cmd = this.menuSprite.findPieceAt(GameCanvas.pointerFrameX, GameCanvas.pointerFrameY)) {
                        case 1: {
                            --dx;
                            break;
                        }
                        case 2: {
                            ++dx;
                            break;
                        }
                        case 0: {
                            select = true;
                        }
                    }
                }
                if (dx > 0) {
                    // If lastIndex is 9 or more, indices wrap through 0..9; otherwise they cycle
                    // 0..lastIndex, then 10, then 0. With lastIndex 3, right goes 3 to 10 to 0,
                    // and left goes 0 to 10 to 3.
                    this.selectedIndex = this.lastIndex + 1 >= 10 ? (this.selectedIndex + 1) % 10 : (this.selectedIndex == this.lastIndex ? 10 : (this.selectedIndex == 10 ? 0 : this.selectedIndex + 1));
                } else if (dx < 0) {
                    this.selectedIndex = this.lastIndex + 1 >= 10 ? (this.selectedIndex + 10 - 1) % 10 : (this.selectedIndex == 10 ? this.lastIndex : (this.selectedIndex == 0 ? 10 : this.selectedIndex - 1));
                }
                if (dx != 0) {
                    this.refreshSelection();
                }
                if (select) {
                    if (this.selectedIndex == 10) {
                        break;
                    }
                    // entries beyond the unlocked one ask for confirmation first
                    if (this.selectedIndex > GameCanvas.getOptionByte(3) && !(GameCanvas.getOptionByte(3) == 3 && this.selectedIndex == 4 || GameCanvas.getOptionByte(3) == 8 && this.selectedIndex == 9)) {
                        this.pendingState = 1;
                        return;
                    }
                    // A direct start stores the choice and saves group 1 before changing scene,
                    // then stops the audio.
                    GameCanvas.setStoredByte(0, this.selectedIndex);
                    GameCanvas.saveGroup(1);
                    GameCanvas.goToScene(6);
                    AudioManager.stop();
                    return;
                }
                if (!GameCanvas.isKeyPressed(131072) && !GameCanvas.isSpriteIdVisible(ButtonIcon.BACK)) break;
                GameCanvas.goToScene(2);
                return;
            }
        }
    }

    @Override
    public final void drawScene(Graphics g) {
        switch (this.state) {
            case 1: {
                // Draws nothing until GameScreen.menuBox exists.
                if (GameScreen.menuBox == null) break;
                GameScreen.drawPrompt(g, this.images[0], this.images[1]);
                break;
            }
            case 0: {
                // The menu state clears the screen before painting the menu sprite at no extra
                // offset.
                GameCanvas.fillScreen(g, -16777216);
                this.menuSprite.paint(g, 0, 0);
            }
        }
    }
}
