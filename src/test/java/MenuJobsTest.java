/*
 * Runs jobs 1 to 6 in name order on one phone, each test starting from the screen the previous one
 * left. Job 1 saves the records while the title still shows, so the menu's load reads them.
 * shown(item) tells which menu item is on screen from the visibility of its sprite.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 1 to 6 in one run of the phone: start, main menu, options, help, more games, score table.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    private static int volumeBefore;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    private static boolean shown(int item) {
        return GameCanvas.sprites[item].visible;
    }

    @Test
    public void job1StartReadsSettingsAndProgress() throws Exception {
        assertTrue(ResourceLoader.frameCount > 0);
        // a player who reached level 3 with the volume off, stored before the menu loads them
        ResourceLoader.saveRecord(0, new byte[]{0, 0, 0, 0});
        // Stored byte n comes from byte n + 4 of record 1, as the 3 and 90 read back below show.
        ResourceLoader.saveRecord(1, new byte[]{0, 0, 0, 0, 2, 3, 90, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        Phone.key(Phone.SELECT);
        Phone.waitFor("main menu", () -> Phone.scene() instanceof GameScene);
        Phone.waitFor("loading bar end", () -> !GameCanvas.loading);
        assertEquals(100, ResourceLoader.progress);
        assertEquals(0, GameCanvas.getOptionByte(0));
        assertEquals(3, GameCanvas.getStoredByte(1));
        assertEquals(90, GameCanvas.getStoredByte(2));
        // continue is listed first once a level was reached
        assertEquals(1, GameCanvas.menuItems[0][0]);
        Phone.idle();
        assertTrue(shown(1));
    }

    @Test
    public void job2MenuBrowsesWithKeysAndArrows() throws Exception {
        // Right from continue (1) shows new game (0). The next arrow goes to options (7) and prev
        // comes back. Two lefts pass continue and wrap to the last item, 5, and a final right
        // returns to continue for job 3.
        Phone.key(Phone.RIGHT);
        assertTrue(shown(0));
        assertFalse(shown(1));
        Phone.tap(GameCanvas.findSprite(ButtonIcon.ID_NEXT));
        assertTrue(shown(7));
        Phone.tap(GameCanvas.findSprite(ButtonIcon.ID_PREV));
        Phone.key(Phone.LEFT);
        assertTrue(shown(1));
        Phone.key(Phone.LEFT);
        assertTrue("wraps to the last item", shown(5));
        Phone.key(Phone.RIGHT);
    }

    @Test
    public void job3OptionsCycleVolumeAndKeepIt() throws Exception {
        volumeBefore = GameCanvas.getOptionByte(0);
        Phone.choose(7);
        // Option sprites 8 to 11 show volume levels 0 to 3, so the one shown is 8 plus the stored
        // level.
        assertTrue(shown(8 + volumeBefore));
        // Starting from level 0, each SELECT steps up one, and 11 wraps to 8.
        int[] expected = {9, 10, 11, 8};
        for (int i = 0; i < expected.length; i++) {
            Phone.key(Phone.SELECT);
            assertTrue("item " + expected[i], shown(expected[i]));
        }
        Phone.key(Phone.SELECT);
        assertEquals(1, GameCanvas.getOptionByte(0));
        assertEquals(33, Phone.get(AudioManager.class, null, "volume"));
        Phone.key(Phone.BACK);
        assertTrue("back at options", shown(7));
        // Back writes the level to byte 0 of record 0.
        assertEquals(1, ResourceLoader.loadRecord(0)[0]);
        // after a restart the stored level is read back
        GameCanvas.setOptionByte(0, 3);
        assertTrue(GameCanvas.loadGroup(0));
        assertEquals(1, GameCanvas.getOptionByte(0));
    }

    @Test
    public void job4HelpPagesAndGoesBack() throws Exception {
        Phone.choose(2);
        // Help sets currentState to 1 and shows decoded entry 21 of /menu.pak in the shared
        // dialog.
        assertEquals(1, GameCanvas.currentState);
        Dialog help = GameCanvas.dialog;
        assertEquals(ResourceLoader.decode(ResourceLoader.readFile("/menu.pak", 21)), help.pending);
        Phone.key(Phone.DOWN);
        assertTrue("next page", help.scrollPos > 0);
        Phone.key(Phone.UP);
        assertEquals(0, help.scrollPos);
        Phone.key(Phone.BACK);
        // Back restores state 0 with the help item still current.
        assertEquals(0, GameCanvas.currentState);
        assertTrue(shown(2));
    }

    @Test
    public void job5MoreGamesOpensTheUrl() throws Exception {
        Phone.choose(13);
        String url = ResourceLoader.decode(ResourceLoader.readFile("/s.pak", 1));
        // The URL, decoded entry 1 of /s.pak, is looked for in System.out, which Phone.start
        // redirects into Phone.out.
        Phone.waitFor("platform request", () -> Phone.out.toString().contains(url));
    }

    @Test
    public void job6ScoreTableListsRatings() throws Exception {
        Phone.choose(14);
        Phone.waitFor("score table", () -> Phone.current() instanceof ActivationForm);
        ActivationForm form = (ActivationForm) Phone.current();
        String[] texts = ResourceLoader.splitLines(ResourceLoader.readFile("/s.pak", 2), '\n');
        assertEquals(texts[4], form.getTitle());
        String table = ((StringItem) form.get(0)).getText();
        // Each table line joins texts from entry 2 of /s.pak with a stored value, 90 being the one
        // saved in job 1.
        assertTrue(table.contains(texts[28] + texts[38] + "90\n"));
        assertTrue(table.contains(texts[29] + texts[38] + "0\n"));
        assertTrue(table.contains(texts[12] + 90 + "\n" + texts[13] + 9));
        // back leads through the form's pages to the game
        for (int i = 0; i < 4 && Phone.current() == form; i++) {
            form.commandAction((Command) Phone.get(form, "backCmd"), form);
        }
        // Leaving the form must not leave the game paused.
        assertFalse(GameCanvas.paused);
        Phone.waitFor("game shown", () -> Phone.current() == GameCanvas.instance);
    }
}
