// Stand-in for the third-party JSSE provider: a socket factory over an SSL context whose sockets
// enable only the supported cipher suites set here (all the context's suites while none are set).
package iaik.security.jsse.net;

import iaik.security.ssl.CipherSuiteList;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class IAIKSSLSocketFactory extends SSLSocketFactory {

  private static String[] supportedCipherSuites;

  private final SSLContext context;

  public IAIKSSLSocketFactory(SSLContext context) {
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
    synchronized (IAIKSSLSocketFactory.class) {
      return supportedCipherSuites;
    }
  }

  /** The suites of the list that are also supported. */
  static String[] restrict(String[] suites, String[] supported) {
    if (supported == null) {
      return suites;
    }
    List<String> r = new ArrayList<String>(Arrays.asList(suites));
    r.retainAll(Arrays.asList(supported));
    return r.toArray(new String[r.size()]);
  }

  public String[] getDefaultCipherSuites() {
    return restrict(context.getSocketFactory().getDefaultCipherSuites(), supported());
  }

  public String[] getSupportedCipherSuites() {
    return restrict(context.getSocketFactory().getSupportedCipherSuites(), supported());
  }

  private Socket enable(Socket socket) {
    SSLSocket s = (SSLSocket) socket;
    s.setEnabledCipherSuites(restrict(s.getEnabledCipherSuites(), supported()));
    return s;
  }

  public Socket createSocket() throws IOException {
    return enable(context.getSocketFactory().createSocket());
  }

  public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
    return enable(context.getSocketFactory().createSocket(s, host, port, autoClose));
  }

  public Socket createSocket(String host, int port) throws IOException {
    return enable(context.getSocketFactory().createSocket(host, port));
  }

  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
    return enable(context.getSocketFactory().createSocket(host, port, localHost, localPort));
  }

  public Socket createSocket(InetAddress host, int port) throws IOException {
    return enable(context.getSocketFactory().createSocket(host, port));
  }

  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
    return enable(context.getSocketFactory().createSocket(address, port, localAddress, localPort));
  }
}
