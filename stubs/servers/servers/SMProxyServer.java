// Stand-in host (test sources only): an SMProxy fronting one directory. A client asks, in HTTP,
// for a tunnel to the service ("CONNECT ENTRUST_LDAP HTTP/1.1", headers up to the empty line);
// the proxy answers "200 Connection established" and relays bytes between the client and the
// directory until either side closes; other requests get 400. Plain, or TLS with the given key and
// certificate chain. Loopback only; host and port come from the settings servers.smproxy.host
// (default 127.0.0.1) and servers.smproxy.port (default 0: any free port).
package servers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public final class SMProxyServer implements AutoCloseable {

    private final ServerSocket server;
    private final String directoryHost;
    private final int directoryPort;

    /** A plain SMProxy. */
    public SMProxyServer(String directoryHost, int directoryPort) throws Exception {
        this(directoryHost, directoryPort, null, null);
    }

    /** An SMProxy over TLS with the given key and certificate chain (plain when the key is null). */
    public SMProxyServer(String directoryHost, int directoryPort, PrivateKey key, X509Certificate[] chain) throws Exception {
        this.directoryHost = directoryHost;
        this.directoryPort = directoryPort;
        ServerSocketFactory factory = ServerSocketFactory.getDefault();
        if (key != null) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setKeyEntry("smproxy", key, new char[0], chain);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, new char[0]);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            factory = context.getServerSocketFactory();
        }
        server = factory.createServerSocket(Integer.getInteger("servers.smproxy.port", 0), 50,
            InetAddress.getByName(System.getProperty("servers.smproxy.host", "127.0.0.1")));
        if (server instanceof SSLServerSocket) {
            // the suite whose cipher the JDK provides: the toolkit's provider, first in the test
            // JVM, draws its own GCM nonces for encryption (no TLS peer can follow them)
            ((SSLServerSocket) server).setEnabledCipherSuites(new String[] {"TLS_CHACHA20_POLY1305_SHA256"});
        }
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> serve(client)).start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "smproxy");
        accept.setDaemon(true);
        accept.start();
    }

    public String host() {
        return server.getInetAddress().getHostAddress();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            String request = line(in);
            while (line(in).length() > 0) {
                // headers are not used
            }
            if (!request.matches("CONNECT ENTRUST_LDAP HTTP/1\\.[01]")) {
                out.write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket directory = new Socket(directoryHost, directoryPort)) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread back = new Thread(() -> pump(directory, c));
                back.start();
                pump(c, directory);
                back.join();
            }
        } catch (IOException | InterruptedException e) {
            // connection ended
        }
    }

    private static void pump(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException | RuntimeException e) {
            // one side closed
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int ch = in.read(); ch != '\n'; ch = in.read()) {
            if (ch < 0) {
                throw new IOException("closed");
            }
            if (ch != '\r') {
                b.append((char) ch);
            }
        }
        return b.toString();
    }

    public void close() throws IOException {
        server.close();
    }
}
