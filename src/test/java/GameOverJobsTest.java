/*
 * Plays level 0 into a game over and checks its countdown, the revive prompt that stays open
 * without PaidBilling, the way back to the countdown, the timeout to the main menu and a paid
 * revive. The tests run in name order and share the static play scene. 13b ends the countdown that
 * 13a restarted, and 13c starts a fresh game from the menu that 13b reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 13: game over, its countdown, the revive purchase (unpaid, then paid in a test) and the
 * way back to the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameOverJobsTest {
    private static GameScreen play;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.toMenu();
    }

    private static int num(String name) {
        return Phone.num(play, name);
    }

    /**
     * A new game with a gauge of 10, the player over the first gap.
     */
    private static void fallWithTheLastGauge() throws Exception {
        Phone.choose(0);
        play = Phone.play();
        // A fall costs 10 of the gauge (70 to 60 in PlayJobsTest), so 10 leaves 0. The player is
        // set at x 21 * 16 + 8 = 344, over the gap, and that fall ends in action 2.
        Phone.set(play, "gauge", 10);
        ((Sprite) Phone.get(play, "player")).setScreenPosition(21 * 16 + 8, 250);
        Phone.waitFor("game over", () -> num("action") == 2);
        assertEquals(0, num("gauge"));
        Phone.idle();
    }

    @Test
    public void job13aCountdownThenUnpaidReviveAndBack() throws Exception {
        fallWithTheLastGauge();
        // shakeTimer counts down frame by frame while the game-over screen shows.
        int timer = num("shakeTimer");
        Phone.frames(3);
        assertTrue(num("shakeTimer") < timer);
        assertEquals(3, GameCanvas.sprites.length);
        Phone.key(Phone.SELECT);
        assertEquals(4, num("action"));
        String[] lines = ResourceLoader.splitLines(ResourceLoader.readFile("/s.pak", 0), '\n');
        assertEquals(lines[1], GameScreen.menuBox.pending);
        Phone.key(Phone.SELECT);
        assertEquals("billing answers unpaid: the prompt stays", 4, num("action"));
        assertEquals(2, GameCanvas.sprites.length);
        Phone.key(Phone.BACK);
        assertEquals(2, num("action"));
        assertTrue("the countdown starts again", num("shakeTimer") > 190);
    }

    @Test
    public void job13bTimeOutGoesToTheMainMenu() throws Exception {
        // With only 3 left, the countdown runs out within a few frames.
        Phone.set(play, "shakeTimer", 3);
        Phone.waitFor("main menu", () -> Phone.scene() instanceof GameScene);
        Phone.idle();
    }

    @Test
    public void job13cPaidReviveRespawnsWithAFullGauge() throws Exception {
        fallWithTheLastGauge();
        PaidBilling.install();
        Phone.key(Phone.SELECT);
        assertEquals(4, num("action"));
        Phone.tap(GameCanvas.sprites[0]);
        Phone.waitFor("respawn", () -> num("action") == 0 && num("mode") == 0);
        // Clearing the gateway hook undoes PaidBilling.install for whatever runs next.
        org.microemu.cldc.sms.Connection.gateway = null;
        // 70 is the gauge a level starts with, as job10a checks.
        assertEquals(70, num("gauge"));
        Sprite player = (Sprite) Phone.get(play, "player");
        assertEquals(play.respawnX, player.screenX);
    }
}
