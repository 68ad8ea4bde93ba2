/*
 * Starts from a record with level 3 reached and nothing bought. It opens the level select from
 * continue, browses it with keys and taps, and checks that entry 2 asks for a purchase. The
 * gateway without PaidBilling refuses that purchase and a paid one grants it. The tests share the
 * static select scene and run in name order, each starting where the previous one stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 8 and 9: continue leads to the level select, which browses its entries and lets only the
 * unlocked ones through; a later one asks for the purchase, which billing refuses.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelSelectJobsTest {
    private static LevelSelectScene select;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        // levels up to 3 reached, none bought: option byte 3 is 0
        ResourceLoader.saveRecord(1, new byte[]{0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        Phone.key(Phone.SELECT);
        // 19 sprites marks the main menu as fully built, the same check Phone.toMenu uses.
        Phone.waitFor("main menu", () -> Phone.scene() instanceof GameScene && GameCanvas.sprites.length == 19);
        Phone.idle();
    }

    private static LevelSelectScene levelSelect() throws Exception {
        Phone.choose(1);
        Phone.waitFor("level select", () -> Phone.scene() instanceof LevelSelectScene);
        Phone.idle();
        return (LevelSelectScene) Phone.scene();
    }

    /**
     * Checks that the scene's index and the menu sprite's frame move together after each key.
     */
    private static void browse(int key, int expected) throws Exception {
        Phone.key(key);
        assertEquals(expected, select.selectedIndex);
        assertEquals(expected, select.menuSprite.sequenceIndex);
    }

    @Test
    public void job8aContinueLeadsToTheLevelSelect() throws Exception {
        select = levelSelect();
        assertEquals(0, select.selectedIndex);
    }

    @Test
    public void job9aEntriesBrowseWithKeysAndTaps() throws Exception {
        browse(Phone.RIGHT, 1);
        browse(Phone.LEFT, 0);
        // Left from 0 wraps to 10, then goes to 3, the highest level reached, passing over 4 to 9.
        browse(Phone.LEFT, 10);
        assertTrue("locked entry disables select", !GameCanvas.findSprite(ButtonIcon.SELECT).enabled);
        browse(Phone.LEFT, 3);
        Sprite s = select.menuSprite;
        // Taps 1 px inside the corners of the menu sprite's pieces: piece 2 moves the selection
        // from 3 to 10, and piece 1 moves it from 10 back to 3.
        Phone.tap(s.screenX + s.piece.offsetX(2) + 1, s.screenY + s.piece.offsetY(2) + 1);
        assertEquals(10, select.selectedIndex);
        Phone.tap(s.screenX + s.piece.offsetX(1) + 1, s.screenY + s.piece.offsetY(1) + 1);
        assertEquals(3, select.selectedIndex);
        browse(Phone.LEFT, 2);
    }

    @Test
    public void job9bLaterEntryAsksForThePurchaseAndBillingRefuses() throws Exception {
        Phone.key(Phone.SELECT);
        Phone.waitFor("purchase prompt", () -> GameScreen.menuBox != null);
        String[] lines = ResourceLoader.splitLines(ResourceLoader.readFile("/s.pak", 0), '\n');
        assertEquals(lines[0], GameScreen.menuBox.pending);
        Phone.key(Phone.SELECT);
        assertNotNull("unpaid: the prompt stays", GameScreen.menuBox);
        assertEquals(2, GameCanvas.sprites.length);
        assertEquals(0, GameCanvas.getOptionByte(3));
        Phone.key(Phone.BACK);
        assertNull(GameScreen.menuBox);
        assertTrue(Phone.scene() == select);
    }

    @Test
    public void job9cPaidUnlockStartsTheLevel() throws Exception {
        PaidBilling paid = PaidBilling.install();
        Phone.key(Phone.SELECT);
        Phone.waitFor("purchase prompt", () -> GameScreen.menuBox != null);
        Phone.tap(GameCanvas.sprites[0]);
        Phone.play();
        assertEquals(2, GameCanvas.getOptionByte(3));
        assertEquals(2, GameCanvas.getStoredByte(0));
        assertEquals(ResourceLoader.splitLines(ResourceLoader.readFile("/s.pak", 0), '\n')[3], paid.sent);
        // Clearing the hook undoes PaidBilling.install.
        org.microemu.cldc.sms.Connection.gateway = null;
    }

    @Test
    public void job9dUnlockedEntryPlaysAndBackReturnsToTheMenu() throws Exception {
        Phone.quitToMenu();
        select = levelSelect();
        // When reopened, the select starts on entry 2, the one played last.
        assertEquals(2, select.selectedIndex);
        browse(Phone.LEFT, 1);
        Phone.key(Phone.SELECT);
        // Entry 1 is now open, so it starts map 1 without a prompt.
        assertEquals(1, Phone.get(Phone.play(), "mapIndex"));
        Phone.quitToMenu();
        levelSelect();
        Phone.key(Phone.BACK);
        Phone.waitFor("main menu", () -> Phone.scene() instanceof GameScene);
    }
}
