/*
 * Starts a JDK HttpServer on a free loopback port and stores its base URL in the default
 * preferences, so app code fetches pages from it. Tests fill pages and read requests. They use
 * await to pump the Robolectric main looper while background work finishes, then close the server.
 */
package com.welnoria.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The test's own site on 127.0.0.1: serves the pages put into it under base, and records each
 * request as "METHOD path cookies body". The app's base-URL setting points at it.
 */
public class TestSite implements AutoCloseable {
    /**
     * Concurrent collections, because the server thread writes requests and reads pages while the
     * test thread does the opposite.
     */
    public final Map<String, String> pages = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final String base;
    private final HttpServer server;

    public TestSite() throws IOException {
        // Port 0 lets the OS pick a free port, which is read back once the server starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Stripping the base prefix makes the keys relative, so base + "app-config.json" is
            // looked up as app-config.json.
            String path = exchange.getRequestURI().getPath().replace("/welnoria.com/app/", "");
            requests.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("Cookie")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String page = pages.get(path);
            // An unknown path gets a 404 with an empty body.
            byte[] body = (page == null ? "" : page).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/welnoria.com/app/";
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("perf_site_base_url", base).commit();
    }

    /** Runs the main looper until the condition holds, while background tasks work. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds with a 20 ms sleep each, about ten seconds plus idle time, before the
        // assertion fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
