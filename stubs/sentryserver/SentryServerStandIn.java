package sentryserver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for a Sentry server, on localhost. It takes the client's POST /api/PROJECT/store/,
 * prints each event's JSON on one line and answers with the event's id.
 * Run by itself: java sentryserver.SentryServerStandIn PORT
 */
public final class SentryServerStandIn {
    private static final Pattern _EVENT_ID = Pattern.compile("\"event_id\"\\s*:\\s*\"([^\"]*)\"");

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // This code accepts any project id and never looks at an X-Sentry-Auth header, unlike
            // a Sentry server, which rejects a store request whose key does not authenticate. Each
            // event is printed and then dropped, not stored.
            if (!"POST".equals(exchange.getRequestMethod()) || !path.matches("/api/[^/]+/store/?")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            InputStream body = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            ByteArrayOutputStream json = new ByteArrayOutputStream();
            body.transferTo(json);
            String event = json.toString(StandardCharsets.UTF_8).replaceAll("[\\r\\n]+", " ");
            System.out.println("Sentry stand-in got event: " + event);

            Matcher id = _EVENT_ID.matcher(event);
            byte[] answer = ("{\"id\":\"" + (id.find() ? id.group(1) : "") + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port);
        System.out.println("Sentry stand-in listening on localhost:" + port);
    }
}
