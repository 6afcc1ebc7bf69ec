/* Stand-in for the maker's update server, on this machine: it answers from a folder of "<product>-<version>.apk"
 * files with the newest version of a product and serves the file's bytes. */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Finds a product's newest "<product>-<version>.apk" by comparing dot-separated numbers with
 * non-digits stripped and missing parts taken as zero, so 1.10 beats 1.9 and 2 equals 2.0.0, where
 * the first file listed wins the tie; /files/ serves any folder file named by the path's last
 * segment, or 404.
 */
public final class UpdateServer {
    /**
     * Listens on 127.0.0.1:[port] until stopped: GET /products/[product]/latest and GET /files/[name].
     */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/products/", exchange -> {
            String product = exchange.getRequestURI().getPath().split("/")[2];
            File newest = null;
            String newestVersion = null;
            File[] files = folder.listFiles();
            for (File file : files == null ? new File[0] : files) {
                String name = file.getName();
                if (!name.startsWith(product + "-") || !name.endsWith(".apk")) continue;
                String version = name.substring(product.length() + 1, name.length() - 4);
                if (newestVersion == null || compare(version, newestVersion) > 0) {
                    newest = file;
                    newestVersion = version;
                }
            }
            if (newest == null) {
                send(exchange, 404, new byte[0]);
            } else {
                String json = "{\"version\":\"" + newestVersion + "\",\"size\":" + newest.length()
                        + ",\"path\":\"/files/" + newest.getName() + "\"}";
                send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/files/", exchange -> {
            File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            if (file.isFile()) send(exchange, 200, Files.readAllBytes(file.toPath())); else send(exchange, 404, new byte[0]);
        });
        server.start();
        return server;
    }

    private static int compare(String a, String b) {
        String[] x = a.replaceAll("[^0-9.]", "").split("\\.");
        String[] y = b.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
