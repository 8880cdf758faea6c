// Stand-in for the panel backend that mints /pac panel links (plain HTTP on 127.0.0.1, test host).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** POST {group, server, serverId, key} → {url, reused, expiresInSec}: one link per group/server/id, valid 24 h. */
public final class PanelServer implements Closeable {
    static final long TTL_SEC = 24 * 3600;
    final HttpServer http;
    final Map<String, Long> expiry = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public PanelServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The URL the plug-in posts to (config key panel.url). */
    public String mintUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/panel_token";
    }

    void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(body);
        String server = field(body, "server");
        int code = 200;
        String resp;
        if (!"POST".equals(ex.getRequestMethod()) || server.isEmpty()) {
            code = 400;
            resp = "{\"error\":\"bad request\"}";
        } else {
            String link = field(body, "group") + "/" + server + "/" + field(body, "serverId");
            long now = System.currentTimeMillis();
            Long until = expiry.get(link);
            boolean reused = until != null && until > now;
            if (!reused) expiry.put(link, until = now + TTL_SEC * 1000);
            resp = "{\"url\":\"http://127.0.0.1:" + http.getAddress().getPort() + "/panel/"
                    + URLEncoder.encode(link, StandardCharsets.UTF_8) + "\",\"reused\":" + reused
                    + ",\"expiresInSec\":" + (until - now) / 1000 + "}";
        }
        byte[] out = resp.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
