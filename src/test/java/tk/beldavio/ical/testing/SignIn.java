package tk.beldavio.ical.testing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

/**
 * STAND-IN for the Google sign-in service and Google's CalDAV front, which can't be had here: a plain
 * HTTP server on 127.0.0.1 that the app's settings point at while it runs. GET /auth is the sign-in
 * page: the account's e-mail in a title attribute and an "Allow" link to the redirect_uri with a fresh
 * code. POST /token trades the code last handed out for the JSON TokenAuthenticator reads, and refuses
 * any other with 400. Any other path is CalDAV: without the access token it gave, 401 with a Bearer
 * challenge; with it, the request goes on to the Radicale peer as its user (Basic), &lt;e-mail&gt;/user
 * being the user's principal.
 */
public final class SignIn implements Closeable {
    public final String accessToken = "access-" + System.nanoTime();
    private final Radicale radicale;
    private final HttpServer server;
    private String code;

    /** The account's e-mail is the Radicale user. */
    public SignIn(Radicale radicale) throws IOException {
        this.radicale = radicale;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/auth", this::page);
        server.createContext("/token", this::token);
        server.createContext("/", this::caldav);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("tk.beldavio.ical.oauth.auth_endpoint", base + "auth");
        System.setProperty("tk.beldavio.ical.oauth.token_endpoint", base + "token");
        System.setProperty("tk.beldavio.ical.oauth.caldav_base", base);
    }

    private synchronized void page(HttpExchange exchange) throws IOException {
        String redirect = URLDecoder.decode(exchange.getRequestURI().getRawQuery().replaceAll(".*redirect_uri=([^&]*).*", "$1"), "UTF-8");
        code = "code-" + System.nanoTime();
        reply(exchange, 200, "text/html", "<html><body><div title=\"Account " + radicale.user + "\">" + radicale.user
                + "</div><a href=\"" + redirect + "/?code=" + code + "&scope=https://www.googleapis.com/auth/calendar\">Allow</a></body></html>");
    }

    private synchronized void token(HttpExchange exchange) throws IOException {
        String form = "&" + new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8) + "&";
        if (code != null && form.contains("&grant_type=authorization_code&") && form.contains("&code=" + code + "&")) {
            code = null;
            reply(exchange, 200, "application/json", "{\"access_token\":\"" + accessToken
                    + "\",\"refresh_token\":\"refresh\",\"expires_in\":3600,\"token_type\":\"Bearer\"}");
        } else {
            reply(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
        }
    }

    private void caldav(HttpExchange exchange) throws IOException {
        if (!("Bearer " + accessToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"caldav\"");
            reply(exchange, 401, "text/plain", "");
            return;
        }
        List<String> headers = new ArrayList<>();
        for (String name : new String[]{"Depth", "If-Match", "If-None-Match"}) {
            if (exchange.getRequestHeaders().containsKey(name)) {
                headers.add(name);
                headers.add(exchange.getRequestHeaders().getFirst(name));
            }
        }
        byte[] body = read(exchange.getRequestBody());
        String path = exchange.getRequestURI().getRawPath().substring(1).replaceFirst("/user$", "/");
        try (Response response = radicale.send(exchange.getRequestMethod(), radicale.url(path),
                exchange.getRequestHeaders().getFirst("Content-Type"),
                body.length == 0 ? null : new String(body, StandardCharsets.UTF_8), headers.toArray(new String[0]))) {
            if (response.header("ETag") != null) {
                exchange.getResponseHeaders().set("ETag", response.header("ETag"));
            }
            reply(exchange, response.code(), response.header("Content-Type", "text/plain"), response.body().string());
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty("tk.beldavio.ical.oauth.auth_endpoint");
        System.clearProperty("tk.beldavio.ical.oauth.token_endpoint");
        System.clearProperty("tk.beldavio.ical.oauth.caldav_base");
    }
}
