// Stand-in for the scheduling portal's server (app.schedule-portal.example), which can't be had here.
// It answers only what the app calls, computed from its input and the files beside it: pages and
// assets from stubs/site on every host that stubs/hosts names, redirects listed in stubs/redirects
// ("path target" a line), calendar/api_events.php from stubs/events.json (one event a line), and
// push/register.php and push/unregister.php, which keep the tokens in memory. HTTPS with the key in
// stubs/portal.p12, on 127.0.0.1:443; the app reaches it by JVM settings alone (see README.md).
// By hand, from the project's root: java stubs/portal/PortalStub.java
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PortalStub {
    public static final String SESSION_COOKIE = "PHPSESSID";
    private static final char[] PASSWORD = "portal-stub".toCharArray();
    private static final String JSON = "application/json; charset=utf-8";
    private static final Pattern TOKEN = Pattern.compile("\"native_token\"\\s*:\\s*\"([^\"]+)\"");

    private final Path root;
    private final HttpsServer server;
    /** Registered tokens by session, and each push call that was answered, as "register:TOKEN". */
    public final Map<String, Set<String>> tokens = new ConcurrentHashMap<>();
    public final List<String> pushCalls = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        start(Path.of("stubs"));
        System.out.println("Portal stub listening on https://127.0.0.1:443");
    }

    public static PortalStub start(Path root) throws Exception {
        return new PortalStub(root);
    }

    private PortalStub(Path root) throws Exception {
        this.root = root;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(root.resolve("portal.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String session = session(exchange.getRequestHeaders().getFirst("Cookie"));
            switch (path) {
                case "/calendar/api_events.php" -> {
                    if (session == null) send(exchange, 401, JSON, "{\"error\":\"not logged in\"}");
                    else send(exchange, 200, JSON, events(query(exchange.getRequestURI().getRawQuery())));
                }
                case "/push/register.php", "/push/unregister.php" -> push(exchange, path, session);
                default -> page(exchange, path);
            }
        } finally {
            exchange.close();
        }
    }

    private String events(Map<String, String> query) throws IOException {
        LocalDateTime start = time(query.get("start"));
        LocalDateTime end = time(query.get("end"));
        boolean includeCanceled = "1".equals(query.get("include_canceled"));
        List<String> kept = new ArrayList<>();
        for (String line : Files.readAllLines(root.resolve("events.json"))) {
            line = line.trim();
            if (!line.startsWith("{")) continue;
            String event = line.endsWith(",") ? line.substring(0, line.length() - 1) : line;
            LocalDateTime eventStart = time(field(event, "start"));
            LocalDateTime eventEnd = time(field(event, "end"));
            if (eventEnd == null) eventEnd = eventStart;
            // Kept when it overlaps [start, end).
            if (start != null && eventEnd != null && !eventEnd.isAfter(start)) continue;
            if (end != null && eventStart != null && !eventStart.isBefore(end)) continue;
            if (!includeCanceled && event.matches(".*\"is_canceled\"\\s*:\\s*true.*")) continue;
            kept.add(event);
        }
        return "[" + String.join(",", kept) + "]";
    }

    private void push(HttpExchange exchange, String path, String session) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, JSON, "{\"ok\":false,\"error\":\"POST only\"}");
            return;
        }
        Matcher token = TOKEN.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (session == null) {
            send(exchange, 401, JSON, "{\"ok\":false,\"error\":\"not logged in\"}");
        } else if (!token.find()) {
            send(exchange, 400, JSON, "{\"ok\":false,\"error\":\"native_token missing\"}");
        } else {
            Set<String> sessionTokens = tokens.computeIfAbsent(session, key -> ConcurrentHashMap.newKeySet());
            boolean register = path.endsWith("/register.php");
            if (register) sessionTokens.add(token.group(1));
            else sessionTokens.remove(token.group(1));
            pushCalls.add((register ? "register:" : "unregister:") + token.group(1));
            send(exchange, 200, JSON, "{\"ok\":true}");
        }
    }

    private void page(HttpExchange exchange, String path) throws IOException {
        for (String line : Files.readAllLines(root.resolve("redirects"))) {
            String[] redirect = line.split(" ", 2);
            if (redirect.length == 2 && redirect[0].equals(path)) {
                exchange.getResponseHeaders().set("Location", redirect[1]);
                send(exchange, 302, "text/html; charset=utf-8", "");
                return;
            }
        }
        Path site = root.resolve("site").normalize();
        Path file = site.resolve((path.endsWith("/") ? path + "index.php" : path).substring(1)).normalize();
        if (!file.startsWith(site) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/html; charset=utf-8", "<h1>Nicht gefunden</h1>");
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".css") ? "text/css; charset=utf-8"
            : name.endsWith(".png") ? "image/png" : "text/html; charset=utf-8";
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    private static String session(String cookieHeader) {
        if (cookieHeader == null) return null;
        for (String cookie : cookieHeader.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(SESSION_COOKIE) && !pair[1].isBlank()) return pair[1];
        }
        return null;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery == null) return values;
        for (String part : rawQuery.split("&")) {
            String[] pair = part.split("=", 2);
            values.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                pair.length == 2 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static String field(String event, String name) {
        Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(event);
        return value.find() ? value.group(1) : null;
    }

    private static LocalDateTime time(String value) {
        if (value == null || value.length() < 19) return null;
        try {
            return LocalDateTime.parse(value.substring(0, 19).replace(' ', 'T'));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
