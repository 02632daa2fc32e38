/*
 * Stand-in for the app's backend (its auth endpoints), on the JDK alone, for runs and tests on this
 * machine. It does the real work of the endpoints that NativeAuthSessionStore calls:
 *   POST /api/auth/login    {"username": ...}         issues a refresh token (stands in for the
 *                                                     page's own sign-in)
 *   POST /api/auth/refresh  {"refresh_token": ...}    rotates the token: the old one is revoked, a new
 *                                                     one and an access token with its lifetime come back
 *   POST /api/auth/logout   {"refresh_token": ...}    revokes the token
 * Unknown or revoked tokens get 401. Start: java stubs/AuthBackend.java [port]  (loopback only).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AuthBackend {
    public static final long ACCESS_TOKEN_LIFETIME_SECONDS = 900;
    private static final Pattern FIELD = Pattern.compile("\"(username|refresh_token)\"\\s*:\\s*\"([^\"\\\\]*)\"");

    private final SecureRandom random = new SecureRandom();
    /** Active refresh tokens and the user each belongs to; a revoked token is removed. */
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final HttpServer server;

    public AuthBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/auth/login", exchange -> handle(exchange, "username"));
        server.createContext("/api/auth/refresh", exchange -> handle(exchange, "refresh_token"));
        server.createContext("/api/auth/logout", exchange -> handle(exchange, "refresh_token"));
        server.start();
    }

    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, String field) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "{\"error\":\"method_not_allowed\"}");
                return;
            }
            String value = field(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), field);
            if (value == null || value.isEmpty()) {
                send(exchange, 400, "{\"error\":\"missing_" + field + "\"}");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/login")) {
                send(exchange, 200, issue(value));
                return;
            }
            String user = refreshTokens.remove(value);
            if (user == null) {
                send(exchange, 401, "{\"error\":\"invalid_refresh_token\"}");
            } else if (path.endsWith("/refresh")) {
                send(exchange, 200, issue(user));
            } else {
                send(exchange, 200, "{\"revoked\":true}");
            }
        }
    }

    private String issue(String user) {
        String refreshToken = token();
        refreshTokens.put(refreshToken, user);
        return "{\"access_token\":\"" + token() + "\",\"expires_in\":" + ACCESS_TOKEN_LIFETIME_SECONDS
            + ",\"refresh_token\":\"" + refreshToken + "\"}";
    }

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String field(String json, String name) {
        Matcher matcher = FIELD.matcher(json);
        while (matcher.find()) {
            if (matcher.group(1).equals(name)) {
                return matcher.group(2);
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        AuthBackend backend = new AuthBackend(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("auth backend stand-in on " + backend.origin());
    }
}
