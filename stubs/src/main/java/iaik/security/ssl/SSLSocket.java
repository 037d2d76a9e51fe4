// Stand-in for the third-party SSL library: a client socket speaking TLS with the settings of an
// SSLClientContext; the connection is the JDK's TLS socket, the handshake runs when it is opened.
package iaik.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class SSLSocket extends Socket {

  private final javax.net.ssl.SSLSocket socket;

  /** Connects to the host and runs the handshake. */
  public SSLSocket(String host, int port, SSLClientContext context) throws IOException {
    this(new Socket(host, port), host, port, context);
  }

  /** Runs the handshake over a socket already connected (directly or through a proxy) to the host. */
  SSLSocket(Socket plain, String host, int port, SSLClientContext context) throws IOException {
    try {
      socket = context.handshake(plain, host, port);
    } catch (IOException e) {
      plain.close();
      throw e;
    }
  }

  /** Writes what was negotiated to the stream, and the end of the connection when it closes. */
  public void setDebugStream(OutputStream out) {
    debug = out == null ? null : new PrintStream(out, true);
    if (debug != null) {
      debug.println("TLS connection to " + socket.getInetAddress() + ":" + socket.getPort() + ": "
          + socket.getSession().getProtocol() + ", " + socket.getSession().getCipherSuite());
    }
  }

  private PrintStream debug;

  public InputStream getInputStream() throws IOException {
    return socket.getInputStream();
  }

  public OutputStream getOutputStream() throws IOException {
    return socket.getOutputStream();
  }

  public synchronized void close() throws IOException {
    if (debug != null && !socket.isClosed()) {
      debug.println("TLS connection closed");
    }
    socket.close();
  }

  public boolean isClosed() {
    return socket.isClosed();
  }

  public boolean isConnected() {
    return socket.isConnected();
  }

  public InetAddress getInetAddress() {
    return socket.getInetAddress();
  }

  public int getPort() {
    return socket.getPort();
  }

  public void setSoTimeout(int timeout) throws SocketException {
    socket.setSoTimeout(timeout);
  }

  public int getSoTimeout() throws SocketException {
    return socket.getSoTimeout();
  }

  public void setSoLinger(boolean on, int linger) throws SocketException {
    socket.setSoLinger(on, linger);
  }

  public int getSoLinger() throws SocketException {
    return socket.getSoLinger();
  }
}
