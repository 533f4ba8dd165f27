// Stand-in for OneSignal's REST API (api.onesignal.com), which the OneSignal SDK asks for its app's parameters and
// where it registers the device: a JDK HTTP server on 127.0.0.1 (a free port), reached through https.Handler.
package onesignal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <pre>
 * GET  /apps/{appId}/android_params.js  -> the app's parameters (push without a sender id, no location, no consent)
 * POST /players                          -> {success, id} a new device record
 * PUT  /players/{id}, POST /players/{id}/on_session -> {success, id} for a known device, else 400
 * </pre>
 */
public final class OneSignalApi {
    private static final Pattern PARAMS = Pattern.compile("/apps/([0-9a-f-]{36})/android_params\\.js");
    private static final Pattern PLAYER = Pattern.compile("/players/([0-9a-f-]{36})(/on_session)?");
    private static HttpServer server;
    private static final Map<String, String> players = new ConcurrentHashMap<>();

    private OneSignalApi() {
    }

    /** Starts the server on first use. */
    public static synchronized int port() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", OneSignalApi::handle);
            server.start();
        }
        return server.getAddress().getPort();
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher player = PLAYER.matcher(path);
        int status = 200;
        String out;
        if ("GET".equals(method) && PARAMS.matcher(path).matches()) {
            out = "{\"enterp\":false,\"require_user_id_auth\":false,\"receive_receipts_enable\":false,"
                    + "\"unsubscribe_on_notifications_disabled\":true,\"location_shared\":false,"
                    + "\"requires_user_privacy_consent\":false,\"awl_list\":{},\"chnl_lst\":[]}";
        } else if ("POST".equals(method) && "/players".equals(path)) {
            String id = UUID.randomUUID().toString();
            players.put(id, body);
            out = "{\"success\":true,\"id\":\"" + id + "\"}";
        } else if (player.matches() && players.containsKey(player.group(1))) {
            players.put(player.group(1), body);
            out = "{\"success\":true,\"id\":\"" + player.group(1) + "\"}";
        } else {
            status = player.matches() ? 400 : 404;
            out = "{\"errors\":[\"" + method + " " + path + " not found\"]}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
