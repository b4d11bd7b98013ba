// Stand-in for the tester API / Pusher: a small working server for the app's REST calls (Retrofit BaseApiService and Fuel
// TesterAPI, under /tester/v1/) on port P and the Pusher websocket on port P+1, with state seeded from stubs/server/seed.json.
package io.test.stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <pre>
 * StubServer server = StubServer.start(0);   // a free port P (and P+1 for the Pusher websocket), fresh seed state
 * System.setProperty("tester.server", server.url());
 * ...
 * server.stop();
 * </pre>
 * Alone: {@code mvn -q -o exec:java -Dexec.classpathScope=test -Dexec.mainClass=io.test.stubserver.StubServer -Dexec.args=8765}
 */
public final class StubServer {
    private final HttpServer http;
    private final PusherStub pusher;
    private final ExecutorService executor;
    private final TesterApi api;
    private final int port;
    private volatile HttpHandler handler;

    private StubServer(HttpServer http, PusherStub pusher, ExecutorService executor, TesterApi api, int port) {
        this.http = http;
        this.pusher = pusher;
        this.executor = executor;
        this.api = api;
        this.port = port;
        this.handler = exchange -> handle(api, exchange);
    }

    /** Starts the REST server on {@code port} (0: a free one) and the Pusher websocket on port+1, seeded fresh. */
    public static StubServer start(int port) throws IOException {
        Map<String, Object> seed = Json.map(Json.parse(new String(Files.readAllBytes(seedFile()), StandardCharsets.UTF_8)));
        IOException last = null;
        for (int attempt = 0; attempt < 20; attempt++) {
            int p = port != 0 ? port : freePort();
            HttpServer http;
            try {
                if (port == 0 && !isFree(p + 1)) {
                    continue;
                }
                http = HttpServer.create(new InetSocketAddress(p), 50);
            } catch (IOException e) {
                last = e;
                if (port != 0) {
                    throw e;
                }
                continue;
            }
            PusherStub pusher = new PusherStub(p + 1);
            try {
                pusher.startAndWait();
            } catch (Exception e) {
                http.stop(0);
                last = new IOException("Pusher stand-in could not start on port " + (p + 1), e);
                if (port != 0) {
                    throw last;
                }
                continue;
            }
            TesterApi api = new TesterApi(seed, pusher, "http://127.0.0.1:" + p);
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server-" + p);
                t.setDaemon(true);
                return t;
            });
            http.setExecutor(executor);
            StubServer server = new StubServer(http, pusher, executor, api, p);
            http.createContext("/", exchange -> server.handler.handle(exchange));
            http.start();
            return server;
        }
        throw last != null ? last : new IOException("No free port pair found");
    }

    /** "http://127.0.0.1:P" — the value for the app's {@code tester.server} setting. */
    public String url() {
        return "http://127.0.0.1:" + port;
    }

    public int port() {
        return port;
    }

    public int pusherPort() {
        return port + 1;
    }

    /** A copy of one collection of the state (a key of seed.json, e.g. "testers", "device_registration_tokens"). */
    public List<Map<String, Object>> state(String collection) {
        return api.snapshot(collection);
    }

    /** From now on {@code handler} answers every request in the API's place, on the connections already open too. */
    public void answerWith(HttpHandler handler) {
        this.handler = handler;
    }

    public void stop() {
        http.stop(0);
        try {
            pusher.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        StubServer server = start(port);
        System.out.println("Stand-in tester API: REST " + server.url() + "/tester/v1/  Pusher ws://127.0.0.1:"
                + server.pusherPort() + "/app/" + PusherStub.APP_KEY + "  (seed " + seedFile() + ")");
        System.out.println("Point the app at it with -Dtester.server=" + server.url() + "  (Ctrl-C stops)");
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            server.stop();
        }
    }

    private static Path seedFile() {
        String property = System.getProperty("stubserver.seed");
        if (property != null && !property.isEmpty()) {
            return Paths.get(property);
        }
        Path dir = Paths.get("").toAbsolutePath();
        while (dir != null) {
            Path candidate = dir.resolve("stubs/server/seed.json");
            if (Files.exists(candidate)) {
                return candidate;
            }
            dir = dir.getParent();
        }
        throw new IllegalStateException("stubs/server/seed.json not found from " + Paths.get("").toAbsolutePath()
                + " (set -Dstubserver.seed=<path>)");
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static boolean isFree(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // HTTP plumbing

    /** A request as the API handlers see it. */
    static final class Req {
        String method;
        String path;
        final Map<String, List<String>> query = new LinkedHashMap<>();
        Headers headers;
        byte[] body;
        String base;
        Map<String, Object> tester;

        String q(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> qs(String name) {
            List<String> values = query.get(name);
            return values == null ? new ArrayList<>() : values;
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        /** The JSON object body; 400 when it is not one. */
        Map<String, Object> json() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) {
                return new LinkedHashMap<>();
            }
            Map<String, Object> map;
            try {
                map = Json.map(Json.parse(text));
            } catch (IllegalArgumentException e) {
                throw new ApiError(400, "Invalid JSON body");
            }
            if (map == null) {
                throw new ApiError(400, "The body must be a JSON object");
            }
            return map;
        }

        /** application/x-www-form-urlencoded body. */
        Map<String, List<String>> form() {
            Map<String, List<String>> out = new LinkedHashMap<>();
            parseQuery(new String(body, StandardCharsets.UTF_8), out);
            return out;
        }
    }

    /** An answer: JSON (status + value) or raw bytes. */
    static final class Res {
        final int status;
        final Object json;
        final byte[] bytes;
        final String contentType;

        Res(int status, Object json) {
            this(status, json, null, null);
        }

        Res(int status, Object json, byte[] bytes, String contentType) {
            this.status = status;
            this.json = json;
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    /** Ends a request with {"error": message}. */
    static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static void handle(TesterApi api, HttpExchange exchange) throws IOException {
        Res res;
        try {
            Req req = new Req();
            req.method = exchange.getRequestMethod().toUpperCase();
            String rawPath = exchange.getRequestURI().getRawPath();
            req.path = URLDecoder.decode(rawPath.replaceAll("/{2,}", "/"), "UTF-8");
            if (req.path.length() > 1 && req.path.endsWith("/")) {
                req.path = req.path.substring(0, req.path.length() - 1);
            }
            parseQuery(exchange.getRequestURI().getRawQuery(), req.query);
            req.headers = exchange.getRequestHeaders();
            req.body = readAll(exchange.getRequestBody());
            String host = req.header("Host");
            req.base = host != null ? "http://" + host : api.defaultBase();
            res = api.handle(req);
        } catch (ApiError e) {
            res = new Res(e.status, Json.obj("error", e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            res = new Res(500, Json.obj("error", "Internal error: " + e));
        }
        byte[] bytes;
        String contentType;
        if (res.bytes != null) {
            bytes = res.bytes;
            contentType = res.contentType;
        } else {
            bytes = Json.write(res.json).getBytes(StandardCharsets.UTF_8);
            contentType = "application/json; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(res.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void parseQuery(String raw, Map<String, List<String>> out) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            out.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
