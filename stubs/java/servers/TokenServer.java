/* Stand-in for the maker's token service of the MQTT uplink, on this machine: it issues broker credentials for
 * a licence it is shown. */
package servers;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Answers every request to /token, whatever its method, from its form-encoded body: a non-empty
 * key and any non-empty signature get 200 with an account derived from the key's hash and a random
 * UUID password, and the signature is never checked against the key; anything else gets 401 with
 * no body.
 */
public final class TokenServer {
    /**
     * Listens on 127.0.0.1:[port] until stopped; a POST to /token with a licence key and signature is answered
     * with {"username": the key's account, "password": a fresh password}, one without them with 401.
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/token", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2) form.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
            String key = form.getOrDefault("key", "");
            boolean shown = !key.isEmpty() && !form.getOrDefault("signature", "").isEmpty();
            byte[] body = shown
                    ? ("{\"username\":\"" + accountOf(key) + "\",\"password\":\"" + UUID.randomUUID() + "\"}")
                            .getBytes(StandardCharsets.UTF_8)
                    : new byte[0];
            exchange.sendResponseHeaders(shown ? 200 : 401, shown ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The account a licence key belongs to, as it appears in the MQTT topics. */
    public static String accountOf(String key) {
        return "account-" + Integer.toHexString(key.hashCode());
    }
}
