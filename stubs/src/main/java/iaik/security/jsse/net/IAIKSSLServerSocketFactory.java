// Stand-in for the third-party JSSE provider: a server socket factory over an SSL context whose
// server sockets enable only the supported cipher suites set here (all while none are set).
package iaik.security.jsse.net;

import iaik.security.ssl.CipherSuiteList;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class IAIKSSLServerSocketFactory extends SSLServerSocketFactory {

  private static String[] supportedCipherSuites;

  private final SSLContext context;

  public IAIKSSLServerSocketFactory(SSLContext context) {
    this.context = context;
  }

  public static synchronized void setSupportedCipherSuites(String[] names) {
    supportedCipherSuites = names.clone();
  }

  public static void setSupportedCipherSuites(CipherSuiteList suites) {
    setSupportedCipherSuites(suites.getNames());
  }

  /** The suites set for this class of factory, or null. */
  String[] supported() {
    synchronized (IAIKSSLServerSocketFactory.class) {
      return supportedCipherSuites;
    }
  }

  public String[] getDefaultCipherSuites() {
    return IAIKSSLSocketFactory.restrict(context.getServerSocketFactory().getDefaultCipherSuites(), supported());
  }

  public String[] getSupportedCipherSuites() {
    return IAIKSSLSocketFactory.restrict(context.getServerSocketFactory().getSupportedCipherSuites(), supported());
  }

  private ServerSocket enable(ServerSocket socket) {
    SSLServerSocket s = (SSLServerSocket) socket;
    s.setEnabledCipherSuites(IAIKSSLSocketFactory.restrict(s.getEnabledCipherSuites(), supported()));
    return s;
  }

  public ServerSocket createServerSocket() throws IOException {
    return enable(context.getServerSocketFactory().createServerSocket());
  }

  public ServerSocket createServerSocket(int port) throws IOException {
    return enable(context.getServerSocketFactory().createServerSocket(port));
  }

  public ServerSocket createServerSocket(int port, int backlog) throws IOException {
    return enable(context.getServerSocketFactory().createServerSocket(port, backlog));
  }

  public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
    return enable(context.getServerSocketFactory().createServerSocket(port, backlog, address));
  }
}
