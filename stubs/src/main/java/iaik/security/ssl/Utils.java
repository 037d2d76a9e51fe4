// Stand-in for the third-party SSL library: opening TLS client connections, directly or tunnelled
// through an HTTP proxy (CONNECT).
package iaik.security.ssl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

public class Utils {

  private Utils() {
  }

  /** Connects straight to the host; the proxy headers have no proxy to go to. */
  public static SSLSocket proxyConnect(String host, int port, SSLClientContext context, Map proxyHeaders)
      throws IOException {
    return new SSLSocket(host, port, context);
  }

  /**
   * Asks the proxy for a tunnel to the host (CONNECT, with the given headers), then runs the
   * handshake with the host through it.
   */
  public static SSLSocket proxyConnect(String host, int port, SSLClientContext context, InetAddress proxy,
      int proxyPort, Map proxyHeaders) throws IOException {
    Socket tunnel = new Socket(proxy, proxyPort);
    try {
      StringBuilder request = new StringBuilder();
      request.append("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.0\r\n");
      if (proxyHeaders != null) {
        for (Iterator i = proxyHeaders.entrySet().iterator(); i.hasNext();) {
          Map.Entry header = (Map.Entry) i.next();
          request.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
      }
      request.append("\r\n");
      OutputStream out = tunnel.getOutputStream();
      out.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
      out.flush();
      InputStream in = tunnel.getInputStream();
      String status = readLine(in);
      String[] parts = status.split(" ");
      if (parts.length < 2 || !parts[0].startsWith("HTTP/") || !parts[1].equals("200")) {
        throw new IOException("The proxy refused the tunnel to " + host + ":" + port + ": " + status);
      }
      while (readLine(in).length() > 0) {
        // the rest of the proxy's header
      }
    } catch (IOException e) {
      tunnel.close();
      throw e;
    }
    return new SSLSocket(tunnel, host, port, context);
  }

  /** One header line without its CRLF, read byte by byte so that nothing past it is consumed. */
  private static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int b;
    while ((b = in.read()) != '\n') {
      if (b < 0) {
        throw new IOException("The proxy closed the connection");
      }
      if (b != '\r') {
        line.write(b);
      }
    }
    return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
  }
}
