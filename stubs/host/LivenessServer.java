// Stand-in for the anti-spoofing / liveness service at api.service.example (not reachable here):
// a small HTTP server on 127.0.0.1:80 (stubs/hosts maps the name to it) that answers every upload
// with the score it was started with. Tests and the start example start it in their own JVM.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LivenessServer {

    private static HttpServer server;
    private static volatile double score;

    /** Starts the server once; later calls only change the score it answers. */
    public static synchronized void start(double newScore) throws IOException {
        score = newScore;
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            server.createContext("/hackness/image_detection/stateless", e -> answer(e, "image_file", "hackness_score"));
            server.createContext("/liveness/silent_detection/stateless", e -> answer(e, "video_file", "liveness_score"));
            server.start();
        }
    }

    /** Stops the server, as when the service can't be reached; start brings it back. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void answer(HttpExchange exchange, String part, String field) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        String file = boundary.find() ? part(body, boundary.group(1), part) : null;
        if (file == null || file.isEmpty()) {
            send(exchange, 400, part + " is missing or empty");
        } else {
            send(exchange, 200, "{\"" + field + "\": " + score + "}");
        }
    }

    /** The content of the multipart part named name, or null. */
    private static String part(String body, String boundary, String name) {
        for (String p : body.split(Pattern.quote("--" + boundary))) {
            int head = p.indexOf("\r\n\r\n");
            if (head >= 0 && p.substring(0, head).contains("name=\"" + name + "\"")) {
                String content = p.substring(head + 4);
                return content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = (text + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
