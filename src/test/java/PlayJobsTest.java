/*
 * Plays level 0 from a new game through one chain of tests in name order, each starting where the
 * previous one left the player. The chain covers the load, a conversation, a jump, an attack and
 * its sound, touch walking, a fall and respawn, a summoner's first cast, the pause menu, and the
 * volume and MIDlet pause. Fields of the play scene are read by reflection through Phone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 8 (new game), 10 (play), 11 (pause) and 15 (sound), playing level 0 from the start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest {
    private static GameScreen play;
    /**
     * The collected entries counted right after the load, compared again after the fall.
     */
    private static int seen;

    @BeforeClass
    public static void newGame() throws Exception {
        Phone.toMenu();
        Phone.choose(0);
        play = Phone.play();
    }

    private static Object field(String name) {
        return Phone.get(play, name);
    }

    private static int num(String name) {
        return Phone.num(play, name);
    }

    private static Sprite player() {
        return (Sprite) field("player");
    }

    private static SpriteBank world() {
        return (SpriteBank) field("world");
    }

    private static int collected() {
        int count = 0;
        for (boolean entry : (boolean[]) Phone.get(world(), "collected")) {
            count += entry ? 1 : 0;
        }
        return count;
    }

    @Test
    public void job10aLevelLoadsWithTitleTickerAndHud() throws Exception {
        assertEquals(0, num("mapIndex"));
        assertEquals(100, ResourceLoader.progress);
        String[] titles = ResourceLoader.splitLines(ResourceLoader.readFile("/talk.pak", 8), '\n');
        assertEquals(titles[0], play.textMessage);
        assertEquals(ResourceLoader.decode(ResourceLoader.readFile("/s.pak", 3)), field("introImage"));
        int ticker = num("introOffset");
        Phone.frames(3);
        assertTrue(num("introOffset") > ticker);
        assertEquals(70, num("gauge"));
        seen = collected();
        assertTrue(field("hudHeart") != null && world().groups[3][0] == player());
    }

    @Test
    public void job10bPlayerWalksTheCameraFollowsAndMeetsTheVillager() throws Exception {
        int x = player().screenX;
        GameCanvas.instance.keyPressed(Phone.RIGHT);
        // Right is held until mode 1, the conversation. By then the player has moved over 80 px
        // and pulled the camera along.
        Phone.waitFor("conversation", () -> num("mode") == 1);
        GameCanvas.instance.keyReleased(Phone.RIGHT);
        assertTrue(player().screenX > x + 80);
        assertTrue(world().camera.x > 0);
        String[] lines = ResourceLoader.splitLines(ResourceLoader.readFile("/talk.pak", 0), '\n');
        assertArrayEquals(lines, (String[]) field("dialogLines"));
        // A SELECT every 5 frames, at most 30 times, advances the lines until mode returns to 0.
        // lineIndex then sits one past the last line and interactTarget is cleared.
        for (int i = 0; i < 30 && num("mode") == 1; i++) {
            Phone.frames(5);
            Phone.key(Phone.SELECT);
        }
        assertEquals(0, num("mode"));
        assertEquals(lines.length, num("lineIndex"));
        assertNull(play.interactTarget);
    }

    @Test
    public void job10cPlayerJumpsAndLands() throws Exception {
        Phone.waitFor("standing", () -> player().mode == 1);
        int ground = player().screenY;
        Phone.key(Phone.UP);
        Phone.frames(2);
        // Two frames after the key the player has risen over 20 px, and landing puts it back at
        // the same y.
        assertTrue(player().screenY < ground - 20);
        Phone.waitFor("landing", () -> player().mode == 1);
        assertEquals(ground, player().screenY);
    }

    @Test
    public void job10dAttackPlaysItsSound() throws Exception {
        // -1 marks that no sound has played, so the 0 read after SELECT comes from the attack
        // (player mode 10).
        AudioManager.lastPlayed = -1;
        Phone.key(Phone.SELECT);
        assertEquals(10, player().mode);
        assertEquals(0, AudioManager.lastPlayed);
        Phone.waitFor("attack ends", () -> player().mode == 1);
    }

    @Test
    public void job10eTouchBesideThePlayerWalks() throws Exception {
        int x = player().screenX;
        int screenX = world().camera.toScreenX(x);
        // The camera converts world to screen coordinates. The press lands 60 px right of the
        // player and 10 px above, and 6 held frames move the player right.
        GameCanvas.instance.pointerPressed(screenX + 60, world().camera.toScreenY(player().screenY) - 10);
        Phone.frames(6);
        GameCanvas.instance.pointerReleased(screenX + 60, 100);
        assertTrue(player().screenX > x);
    }

    @Test
    public void job10fFallRespawnsAtTheCheckpoint() throws Exception {
        GameCanvas.instance.keyPressed(Phone.RIGHT);
        // Holding right from the villager runs into the gap, and the fall costs 10 of the gauge.
        Phone.waitFor("fall", () -> num("lostCount") == 1);
        GameCanvas.instance.keyReleased(Phone.RIGHT);
        assertEquals(60, num("gauge"));
        assertTrue("spawns came in around the camera", collected() > seen);
        Phone.waitFor("respawn", () -> num("mode") == 0 && player().mode == 1);
        assertEquals(play.respawnX, player().screenX);
        // set 1 px above the checkpoint's foot, then standing on the ground there
        assertEquals(play.respawnY, player().screenY);
    }

    @Test
    public void job10gSummonedHomingShotTakesItsFirstStepAtOnce() throws Exception {
        Phone.idle();
        Phone.key(Phone.BACK);
        assertTrue(GameCanvas.paused);
        // while paused no update runs: the summoner's cast (mode 12) spawns the shot at tick 1
        Sprite summoner = world().templates[5].copy();
        summoner.setScreenPosition(player().screenX, player().screenY);
        world().addSprite(summoner);
        summoner.mode = 12;
        summoner.nextMode = -1;
        // updateMob is private, so reflection calls it once, giving the summoner a single tick
        // outside the paused loop.
        Method updateMob = GameScreen.class.getDeclaredMethod("updateMob", Sprite.class, int.class);
        updateMob.setAccessible(true);
        updateMob.invoke(play, summoner, world().groups[5].length - 1);
        Sprite[] mobs = world().groups[5];
        // The spawned shot is appended after the summoner, so it is the new last member of group
        // 5.
        Sprite shot = mobs[mobs.length - 1];
        assertEquals(13, shot.effect);
        assertTrue("the shot entered mode 0 and rose", shot.nextMode == -1 && shot.speedY == -64);
        assertEquals("the summoner counted one tick", 1, summoner.modeTimer);
        world().removeSprite(shot);
        world().removeSprite(summoner);
        Phone.key(Phone.BACK);
        assertEquals(0, num("action"));
    }

    @Test
    public void job11PauseAndThePauseMenu() throws Exception {
        Phone.idle();
        Phone.key(Phone.BACK);
        // Back pauses with action 3. Tapping sprites[0] resumes, and sprites[1], the pause button,
        // pauses again.
        assertEquals(3, num("action"));
        assertTrue(GameCanvas.paused);
        int x = player().screenX;
        Phone.tap(GameCanvas.sprites[0]);
        assertEquals(0, num("action"));
        Phone.tap(GameCanvas.sprites[1]);
        assertEquals("the pause button", 3, num("action"));
        Phone.key(Phone.BACK);
        // From the pause, back resumes and soft left opens the pause menu (action 1, 19 sprites).
        // Item 12 there resumes play and leaves the player where it was.
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("pause menu", () -> GameCanvas.sprites.length == 19);
        Phone.idle();
        assertEquals(1, num("action"));
        assertTrue(GameCanvas.sprites[12].visible);
        Phone.key(Phone.SELECT);
        assertEquals(0, num("action"));
        assertEquals(x, player().screenX);
    }

    @Test
    public void job15SoundsFollowTheVolumeAndTheMidletPause() throws Exception {
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("pause menu", () -> GameCanvas.sprites.length == 19);
        Phone.idle();
        Phone.choose(7);
        // SELECT cycles the volume until sprite 8, level 0, shows; back and item 12 then return to
        // play.
        while (!GameCanvas.sprites[8].visible) {
            Phone.key(Phone.SELECT);
        }
        Phone.key(Phone.BACK);
        Phone.choose(12);
        Phone.idle();
        AudioManager.lastPlayed = -1;
        Phone.key(Phone.SELECT);
        assertEquals(10, player().mode);
        assertEquals("volume 0 plays nothing", -1, AudioManager.lastPlayed);
        // The emulator's pauseApp drops the game into action 3, the same as the back key does.
        org.microemu.MIDletBridge.getMIDletAccess(ResourceLoader.midlet).pauseApp();
        Phone.frames(2);
        assertEquals(3, num("action"));
    }
}
