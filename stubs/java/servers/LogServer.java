/* Stand-in for the maker's log upload service, on this machine: it keeps each upload with the names given. */
package servers;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.MultipartReader;
import okio.Okio;

public final class LogServer {
    private static final Pattern FIELD_NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
    /**
     * The uploads received: each form field by name, and the uploaded file under its field name.
     */
    public final List<Map<String, byte[]>> uploads = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    private LogServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/logs", exchange -> {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, byte[]> upload = new TreeMap<>();
            upload.put("X-Api-Key", String.valueOf(exchange.getRequestHeaders().getFirst("X-Api-Key")).getBytes());
            try (MultipartReader reader = new MultipartReader(Okio.buffer(Okio.source(exchange.getRequestBody())),
                    type.substring(type.indexOf("boundary=") + 9))) {
                MultipartReader.Part part;
                while ((part = reader.nextPart()) != null) {
                    String disposition = part.headers().get("Content-Disposition");
                    Matcher name = FIELD_NAME.matcher(disposition);
                    name.find();
                    upload.put(name.group(1), part.body().readByteArray());
                }
            }
            uploads.add(upload);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public static LogServer start(int port) throws IOException {
        return new LogServer(port);
    }

    public void stop() {
        server.stop(0);
    }
}
