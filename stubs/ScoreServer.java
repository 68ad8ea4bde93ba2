// Stand-in for the game's score server (desktop Java, loopback only): checks the checksum that
// ActivationForm.run sends and answers s.pak's accept text, or REFUSED.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;

public class ScoreServer implements HttpHandler {
    private final String prefix;
    private final String suffix;
    private final String accept;

    private ScoreServer() {
        String[] texts = ResourceLoader.splitLines(ResourceLoader.readFile("/s.pak", 2), '\n');
        String url = texts[39];
        // the request target is the URL's path and query: "/score?" for "http://host:port/score?"
        prefix = url.substring(url.indexOf('/', url.indexOf("//") + 2));
        suffix = texts[41];
        accept = texts[42];
    }

    /** Starts the server on 127.0.0.1:port; stop it with stop(0). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new ScoreServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        start(port);
        System.out.println("ScoreServer listening on 127.0.0.1:" + port);
    }

    public void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI(); // getPath/getQuery undo the %20 escapes
        String target = uri.getPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getQuery());
        String answer = "REFUSED";
        if ("GET".equals(ex.getRequestMethod()) && target.startsWith(prefix) && target.endsWith(suffix)) {
            String rest = target.substring(prefix.length(), target.length() - suffix.length());
            int space = rest.lastIndexOf(' ');
            if (space >= 0) {
                String enc = ResourceLoader.encode(rest.substring(0, space));
                if (rest.substring(space + 1).equals(enc.substring(0, 2) + enc.substring(enc.length() - 2))) {
                    answer = accept;
                }
            }
        }
        System.out.println(ex.getRequestMethod() + " " + target + " -> " + answer);
        byte[] body = answer.getBytes("UTF-8");
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
