/*
 * Selects main menu item 5 and checks that the emulator drops this MIDlet, GameCanvas.quitting is
 * set and frames stop counting.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 7: exit ends the game and the MIDlet is destroyed.
 */
public class ExitJobTest {
    @Test
    public void job7ExitEndsTheMidlet() throws Exception {
        Phone.toMenu();
        for (int i = 0; i < 10 && !GameCanvas.sprites[5].visible; i++) {
            Phone.key(Phone.LEFT);
        }
        GameCanvas.instance.keyPressed(Phone.SELECT);
        Phone.waitFor("MIDlet destroyed", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != ResourceLoader.midlet);
        assertTrue(GameCanvas.quitting);
        int frames = ResourceLoader.frameCount;
        // An unchanged count after 300 ms means no frame ran after the MIDlet was destroyed.
        Thread.sleep(300);
        assertTrue("the frame loop has ended", frames == ResourceLoader.frameCount);
    }
}
