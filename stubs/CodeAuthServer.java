/*
 * Stand-in for the activation code server that CodeSubmitRunnable posts to, which can't be had
 * here. It checks activation codes, a licence check, so it always refuses: a POST without "code"
 * gets 400, any other POST 403 saying that the code is not active for the device. It never
 * answers "ok": true.
 *
 * Start: java stubs/CodeAuthServer.java PORT   (listens on 127.0.0.1)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CodeAuthServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", CodeAuthServer::handle);
        server.start();
        System.out.println("code server stand-in on http://127.0.0.1:" + port + "/code_auth.php");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "POST only");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String code = field(body, "code");
        if (code == null) {
            answer(exchange, 400, "No code was sent");
            return;
        }
        String deviceId = field(body, "device_id");
        answer(exchange, 403, "Code " + code + " is not active for device "
                + (deviceId == null ? "(none)" : deviceId));
    }

    /** The string value of a top-level field of a flat JSON object, or null when it is absent. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
                .matcher(json);
        if (!m.find()) return null;
        return m.group(1).replaceAll("\\\\(.)", "$1");
    }

    private static void answer(HttpExchange exchange, int status, String message) throws IOException {
        String escaped = message.replace("\\", "\\\\").replace("\"", "\\\"");
        byte[] out = ("{\"ok\":false,\"message\":\"" + escaped + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
