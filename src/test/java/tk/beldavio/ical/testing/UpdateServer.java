package tk.beldavio.ical.testing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * STAND-IN for the update server, which can't be had here: a plain HTTP server on 127.0.0.1. GET
 * /api/ical/update/&lt;first letter of the app type&gt; answers the release published for that type as
 * the JSON Updater reads (app_version, download_url, forced_url); nothing published: 404.
 */
public final class UpdateServer {

    public static final String PATH = "/api/ical/update/";

    private static HttpServer server;
    private static final Map<String, String> releases = new HashMap<>();

    private UpdateServer() {
    }

    /**
     * Starts the server once per JVM; returns the base URL for the "updateServerUrl" setting.
     */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext(PATH, UpdateServer::answer);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public static synchronized void publish(String typeLetter, int appVersion, String downloadUrl) throws Exception {
        releases.put(typeLetter, new JSONObject().put("app_version", appVersion).put("download_url", downloadUrl).toString());
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String release;
        synchronized (UpdateServer.class) {
            release = releases.get(exchange.getRequestURI().getPath().substring(PATH.length()));
        }
        byte[] body = (release == null ? "" : release).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(release == null ? 404 : 200, release == null ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
