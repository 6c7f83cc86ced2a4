// A stand-in for the code service, which can't be had here: JDK only, in memory, on 127.0.0.1 alone.
// Start: java stubs/CodeService.java PORT FILE
// The client's path suffixes are hidden strings, blank in this source, so every call comes to "/":
// GET serves FILE; a POST with ttlDays issues an access code; any other POST submits a code.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CodeService {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Set<String> submitted = new HashSet<>();
    private static final Map<String, Long> issued = new HashMap<>();
    private static Path file;

    public static void main(String[] args) throws IOException {
        file = Path.of(args[1]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", CodeService::handle);
        server.start();
        System.out.println("code service stand-in on http://127.0.0.1:" + args[0] + "/");
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (exchange.getRequestMethod().equals("GET")) {
                if (!Files.isRegularFile(file)) {
                    send(exchange, 404, "{\"error\":\"no_file\"}".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, Files.readAllBytes(file));
                }
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String game = field(body, "game");
            String ttlDays = field(body, "ttlDays");
            if (game.isEmpty()) {
                json(exchange, 400, "{\"error\":\"no_game\"}");
            } else if (!ttlDays.isEmpty()) {
                int days = Math.min(Math.max(Integer.parseInt(ttlDays), 1), 7);
                String code = randomCode();
                long expiresAt = System.currentTimeMillis() / 1000 + days * 86400L;
                issued.put(game + "\n" + code, expiresAt);
                json(exchange, 200, "{\"code\":\"" + code + "\",\"expires_at\":" + expiresAt
                        + ",\"ttl_days\":" + days + "}");
            } else {
                String code = field(body, "code");
                if (code.isEmpty()) {
                    json(exchange, 400, "{\"error\":\"no_code\"}");
                } else if (!submitted.add(game + "\n" + code)) {
                    json(exchange, 409, "{\"error\":\"code_used\"}");
                } else {
                    // the success flag's key is a hidden string, blank in the client's source
                    json(exchange, 200, "{\"\":true}");
                }
            }
        }
    }

    /** The value of a flat string or number field of a JSON object, or "" where it is missing. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name)
                + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").matcher(json);
        if (!m.find()) {
            return "";
        }
        return m.group(2) != null ? m.group(2) : m.group(1).replaceAll("\\\\(.)", "$1");
    }

    private static String randomCode() {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            code.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return code.toString();
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
