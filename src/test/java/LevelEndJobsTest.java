/*
 * Walks level 0 into its exit door and checks the stored bytes, the score form and the level
 * select behind it. It then opens level 9, forces the flyer's death and pages through the ending
 * to the form and the main menu. 14b runs on the level select that 14a leaves showing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 14: the exit saves the results and shows the score form, then the level select; the last
 * level ends with the flyer's death, the ending text, the form and the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndJobsTest {
    private static String[] texts;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.toMenu();
        texts = ResourceLoader.splitLines(ResourceLoader.readFile("/s.pak", 2), '\n');
    }

    /**
     * Fires the form's back command directly, then waits until the game canvas is current again.
     */
    private static void closeForm(ActivationForm form) throws Exception {
        form.commandAction((Command) Phone.get(form, "backCmd"), form);
        Phone.waitFor("game shown", () -> Phone.current() == GameCanvas.instance);
    }

    @Test
    public void job14aExitSavesAndShowsTheScoreForm() throws Exception {
        Phone.choose(0);
        GameScreen play = Phone.play();
        Sprite player = (Sprite) Phone.get(play, "player");
        SpriteBank world = (SpriteBank) Phone.get(play, "world");
        Phone.set(play, "score", 7);
        // carried to the raised ground before the exit door at the level's end
        player.setScreenPosition(world.mapWidth - 6 * world.tileWidth, 14 * world.tileHeight);
        // Holding right walks the player into the door. The key is released only once the form
        // appears, so the walk does not stop short of it.
        GameCanvas.instance.keyPressed(Phone.RIGHT);
        Phone.waitFor("score form", () -> Phone.current() instanceof ActivationForm);
        GameCanvas.instance.keyReleased(Phone.RIGHT);
        // Stored byte 1 is the level reached, as MenuJobsTest reads it from a saved record, so
        // finishing level 0 raises it to 1. The score of 7 set above comes back as stored int 0.
        assertEquals(1, GameCanvas.getStoredByte(0));
        assertEquals(1, GameCanvas.getStoredByte(1));
        assertEquals(100, GameCanvas.getStoredByte(2));
        assertEquals(7, GameCanvas.getStoredInt(0));
        ActivationForm form = (ActivationForm) Phone.current();
        assertEquals(texts[0], form.getTitle());
        assertTrue(((StringItem) form.get(1)).getText().startsWith(texts[10] + 100 + "\n" + texts[11] + 100));
        Phone.waitFor("level select", () -> Phone.scene() instanceof LevelSelectScene);
        closeForm(form);
    }

    @Test
    public void job14bLastLevelEndsWithTheFlyer() throws Exception {
        // Option byte 3 holds the highest bought level and stored byte 1 the highest reached
        // (LevelSelectJobsTest sees them at 2 and 3). Setting both to 9 opens every entry up to 9.
        GameCanvas.setOptionByte(3, 9);
        GameCanvas.setStoredByte(1, 9);
        LevelSelectScene select = (LevelSelectScene) Phone.scene();
        Phone.idle();
        // Raising lastIndex lets browsing reach entry 9. Each left press steps on, wrapping past
        // 0, until entry 9 is selected.
        select.lastIndex = 9;
        while (select.selectedIndex != 9) {
            Phone.key(Phone.LEFT);
        }
        Phone.key(Phone.SELECT);
        GameScreen play = Phone.play();
        assertEquals(9, Phone.get(play, "mapIndex"));
        SpriteBank world = (SpriteBank) Phone.get(play, "world");
        // The flyer is the first sprite of group 5 with effect 12, and it may appear some frames
        // after play starts.
        Phone.waitFor("the flyer", () -> world.groups[5].length > 0 && world.groups[5][0].effect == 12);
        // its last hit: attackCheck sends a beaten enemy to mode 6
        world.groups[5][0].nextMode = 6;
        Phone.waitFor("ending", () -> Phone.num(play, "action") == 6);
        Dialog ending = (Dialog) Phone.get(play, "overlay");
        assertEquals(ResourceLoader.decode(ResourceLoader.readFile("/talk.pak", 7)), ending.pending);
        Phone.idle();
        // Each SELECT pages the ending until the score form takes over the display.
        while (!(Phone.current() instanceof ActivationForm)) {
            Phone.key(Phone.SELECT);
        }
        ActivationForm form = (ActivationForm) Phone.current();
        assertEquals(texts[0], form.getTitle());
        closeForm(form);
        Phone.waitFor("main menu", () -> Phone.scene() instanceof GameScene);
    }
}
