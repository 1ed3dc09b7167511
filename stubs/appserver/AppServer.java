/*
 * Stand-in for the app's own server and site, for local runs: GET serves the files of the folder
 * it is given (site pages, the server config app-config.json), the URL path naming the file, with
 * index.html for a folder; a POST to app-register.php records the token and messages flag that
 * the app registers, keeps them and prints them.
 *
 *   java -cp target/classes appserver.AppServer 8080 site
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public class AppServer {
    public static final Map<String, Boolean> registrations = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        Path root = Paths.get(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                if ("POST".equals(exchange.getRequestMethod())) register(exchange);
                else serve(exchange, root);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Serving " + root + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static void register(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().endsWith("app-register.php")) {
            reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        String token = form.get("token");
        if (token == null || token.isEmpty()) {
            reply(exchange, 400, "text/plain", "no token".getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (registrations) {
            registrations.put(token, Boolean.parseBoolean(form.get("messages")));
        }
        System.out.println("registered token " + token + " messages=" + form.get("messages"));
        reply(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
    }

    private static void serve(HttpExchange exchange, Path root) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = root.resolve(path.substring(1) + (path.endsWith("/") ? "index.html" : "")).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(exchange, 200, file.toString().endsWith(".json") ? "application/json" : "text/html", Files.readAllBytes(file));
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
