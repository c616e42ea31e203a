// Stand-in for the feedback server: accepts the form POST to /feedback and records each value it received.
package feedbackserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FeedbackServer {

    /** Each form received, field name to value, in order of arrival. */
    public final List<Map<String, String>> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public FeedbackServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/feedback", exchange -> {
            int status = 405;
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = new LinkedHashMap<>();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String pair : body.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
                System.out.println("feedback received: " + form);
                received.add(form);
                status = 200;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
    }

    public FeedbackServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new FeedbackServer(port).start();
        System.out.println("feedback server listening on http://127.0.0.1:" + port + "/feedback");
    }
}
