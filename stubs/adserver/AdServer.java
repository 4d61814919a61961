package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the ad server (not the real one): an HTTP server on 127.0.0.1.
 * GET /ads?appId=..&adType=N answers {"data": [...]} with the ads listed under "N" in the data
 * file ads.json of its folder; any other path serves the file of that name beside it (images, APKs).
 * It keeps the query of each ad request so that a caller can see what reached it.
 */
public class AdServer {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final File dir;

    public AdServer(File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ads";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        try {
            if (path.equals("/ads")) {
                String query = exchange.getRequestURI().getQuery();
                requests.add(query);
                String adType = query.replaceAll(".*adType=(\\d+).*", "$1");
                String data = new String(Files.readAllBytes(new File(dir, "ads.json").toPath()), StandardCharsets.UTF_8);
                JSONArray ads = new JSONObject(data).optJSONArray(adType);
                body = new JSONObject().put("data", ads != null ? ads : new JSONArray()).toString().getBytes(StandardCharsets.UTF_8);
            } else if (new File(dir, path).isFile()) {
                body = Files.readAllBytes(new File(dir, path).toPath());
            }
        } catch (Exception e) {
            body = null;
        }
        exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }
}
