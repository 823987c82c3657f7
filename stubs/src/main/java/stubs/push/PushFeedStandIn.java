package stubs.push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the push-notification feed: an HTTP server on localhost that answers
 * GET /notifications with the JSON of a file the tester writes, read anew on each request
 * ({"results": [{"id", "title", "message", "minVersion", "maxVersion", "editions"}]}, or
 * {"error": {"message"}}). Without the file it answers 404. Tests start it in-process;
 * {@link #main} runs it on its own.
 */
public final class PushFeedStandIn implements AutoCloseable {
    public static final int DEFAULT_PORT = 5000;

    private final HttpServer server;

    private PushFeedStandIn(int port, Path feedFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/notifications", exchange -> answer(exchange, feedFile));
        server.start();
    }

    /**
     * Starts a server on the given port that serves the file.
     */
    public static PushFeedStandIn start(int port, Path feedFile) throws IOException {
        return new PushFeedStandIn(port, feedFile);
    }

    private static void answer(HttpExchange exchange, Path feedFile) throws IOException {
        int status;
        byte[] body;
        if (!"GET".equals(exchange.getRequestMethod())) {
            status = 405;
            body = "{\"error\": {\"message\": \"Only GET is served\"}}".getBytes(StandardCharsets.UTF_8);
        } else if (!Files.isRegularFile(feedFile)) {
            status = 404;
            body = ("{\"error\": {\"message\": \"No feed file " + feedFile.toAbsolutePath() + "\"}}")
                    .getBytes(StandardCharsets.UTF_8);
        } else {
            status = 200;
            body = Files.readAllBytes(feedFile);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Runs until stopped; the arguments are the feed file (push-feed.json in the current folder by
     * default) and the port (5000 by default).
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        Path feedFile = Paths.get(args.length > 0 ? args[0] : "push-feed.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        start(port, feedFile);
        System.out.println("Push feed stand-in on http://localhost:" + port + "/notifications serving " + feedFile.toAbsolutePath());
        Thread.currentThread().join();
    }
}
