// Stand-in host (test sources only): an HTTP server that serves fixed files by path, such as
// CRLs at CRL distribution points and certificate files (.cer, .p7c). Loopback only; host and
// port come from the settings servers.http.host (default 127.0.0.1) and servers.http.port
// (default 0: any free port).
package servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HttpFileServer implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public HttpFileServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(System.getProperty("servers.http.host", "127.0.0.1"),
            Integer.getInteger("servers.http.port", 0)), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if (body == null || !"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** Serves the bytes at the path (e.g. "/ca.crl"). */
    public void put(String path, byte[] content) {
        files.put(path, content);
    }

    /** The URL of the path on this server. */
    public String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    public void close() {
        server.stop(0);
    }
}
