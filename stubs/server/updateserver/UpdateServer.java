/*
 * Stand-in for the game's update server, which is not part of this project. It listens on the
 * loopback port that the build's proxy setting names (http.proxyPort), so the app's fixed URLs
 * reach it unchanged, and answers by the request's path: the config its starter gives at
 * /cgi/config, the given file's bytes at /file/malody.apk, 404 to anything else.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdateServer implements HttpHandler, AutoCloseable {

    /** The paths asked for, in order. */
    public final List<String> paths = new CopyOnWriteArrayList<String>();
    private final String config;
    private final File apk;
    private final HttpServer server;

    public UpdateServer(String config, File apk) throws IOException {
        this.config = config;
        this.apk = apk;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.getInteger("http.proxyPort")), 0);
        server.createContext("/", this);
        server.start();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        paths.add(String.valueOf(path));
        byte[] body = null;
        if ("/cgi/config".equals(path)) {
            body = config.getBytes(StandardCharsets.UTF_8);
        } else if ("/file/malody.apk".equals(path)) {
            body = Files.readAllBytes(apk.toPath());
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
