/*
 * Drives the score-table form through the Phone harness: it opens the form from the menu, moves
 * between its pages by firing commands, and checks that a submit with no server running lands on
 * page 3, while a retry after a local HTTP server starts reaches page 2 and then opens a URL. The
 * static fields are shared: openTheScoreTable sets form and texts before the test runs, the test
 * sets server, and stopServer relies on it being set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Job 12: from the score table the player enters a number and submits it to the score server
 * stand-in; a failed request shows the failure page, whose retry goes through.
 */
public class ScoreSubmitJobsTest {
    private static HttpServer server;
    private static ActivationForm form;
    private static String[] texts;

    @BeforeClass
    public static void openTheScoreTable() throws Exception {
        Phone.toMenu();
        // The lines of entry 2 of s.pak; page n is recognised by its title being texts[n].
        texts = ResourceLoader.splitLines(ResourceLoader.readFile("/s.pak", 2), '\n');
        Phone.choose(14);
        Phone.waitFor("score table", () -> Phone.current() instanceof ActivationForm);
        form = (ActivationForm) Phone.current();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static void press(String command) {
        // Looks up the form's Command by field name and fires it as if the player had chosen it.
        form.commandAction((Command) Phone.get(form, command), form);
    }

    private static void page(int page) throws Exception {
        Phone.waitFor("page " + page, () -> texts[page].equals(form.getTitle()));
    }

    @Test
    public void job12SubmitRefuseRetryAndTheUrlPage() throws Exception {
        press("backCmd");
        page(0);
        press("okCmd");
        page(1);
        ((TextField) form.get(0)).setString("4321");
        press("backCmd");
        page(0);
        press("okCmd");
        assertEquals("the number field keeps its text", "4321", ((TextField) form.get(0)).getString());
        // no server yet: the request fails
        ((TextField) form.get(0)).setString("");
        press("okCmd");
        // The server is started only after this failure page shows, so the first request has
        // nothing to reach and the retry does.
        page(3);
        server = ScoreServer.start(18765);
        press("okCmd");
        page(2);
        // The log must hold texts[40] followed by "0 0 " for the empty entry, and the answer
        // texts[42].
        assertTrue("an empty entry is sent as 0", Phone.out.toString().contains(texts[40] + "0 0 ") && Phone.out.toString().contains("-> " + texts[42]));
        press("okCmd");
        Phone.waitFor("url opened", () -> Phone.out.toString().contains(texts[21]));
    }
}
