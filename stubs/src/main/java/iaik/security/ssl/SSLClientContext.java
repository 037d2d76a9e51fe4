// Stand-in for the third-party SSL library: the settings of client connections (chain verifier,
// enabled cipher suites, client credentials). Each connection runs the JDK's TLS with a key
// manager offering these credentials and a trust manager asking the chain verifier.
package iaik.security.ssl;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public class SSLClientContext {

  private ChainVerifier chainVerifier;
  private CipherSuite[] enabledCipherSuites;
  private final List<X509Certificate[]> chains = new ArrayList<X509Certificate[]>();
  private final List<PrivateKey> keys = new ArrayList<PrivateKey>();
  private final DefaultSessionManager sessionManager;

  /** A context that trusts no certificate until its chain verifier is given some. */
  public SSLClientContext() {
    chainVerifier = new ChainVerifier();
    sessionManager = new DefaultSessionManager();
  }

  /**
   * A context with the settings of the other: the same chain verifier and session cache, its own
   * copies of the cipher suites and credentials.
   */
  public SSLClientContext(SSLClientContext other) {
    chainVerifier = other.chainVerifier;
    enabledCipherSuites = other.enabledCipherSuites;
    chains.addAll(other.chains);
    keys.addAll(other.keys);
    sessionManager = other.sessionManager;
  }

  public void setEnabledCipherSuites(CipherSuite[] suites) {
    enabledCipherSuites = suites;
  }

  public ChainVerifier getChainVerifier() {
    return chainVerifier;
  }

  public void setChainVerifier(ChainVerifier chainVerifier) {
    this.chainVerifier = chainVerifier;
  }

  /** Adds a certificate chain (own certificate first) and its private key for client authentication. */
  public void addClientCredentials(X509Certificate[] chain, PrivateKey key) {
    chains.add(chain.clone());
    keys.add(key);
  }

  public void clearClientCredentials() {
    chains.clear();
    keys.clear();
  }

  /** Runs the TLS handshake as client over the connected socket and returns the TLS socket. */
  javax.net.ssl.SSLSocket handshake(Socket plain, String host, int port) throws IOException {
    SSLTransport transport = new SSLTransport(host, port);
    javax.net.ssl.SSLSocket socket;
    try {
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(new KeyManager[] {ProviderKeys.usable(new Credentials())}, new TrustManager[] {new Verifier(chainVerifier, transport)}, null);
      socket = (javax.net.ssl.SSLSocket) tls.getSocketFactory().createSocket(plain, host, port, true);
    } catch (GeneralSecurityException e) {
      throw new IOException("TLS is not available: " + e.getMessage(), e);
    }
    SSLParameters parameters = socket.getSSLParameters();
    if (enabledCipherSuites != null) {
      List<String> supported = Arrays.asList(socket.getSupportedCipherSuites());
      List<String> enabled = new ArrayList<String>();
      for (String name : CipherSuite.names(enabledCipherSuites)) {
        if (supported.contains(name)) {
          enabled.add(name);
        }
      }
      parameters.setCipherSuites(enabled.toArray(new String[enabled.size()]));
    }
    if (chainVerifier != null && chainVerifier.getCheckServerName()) {
      parameters.setEndpointIdentificationAlgorithm("HTTPS");
    }
    socket.setSSLParameters(parameters);
    try {
      socket.startHandshake();
    } catch (IOException e) {
      socket.close();
      throw e;
    }
    sessionManager.cacheSession(transport, host + ":" + port, new Session(socket.getSession()));
    return socket;
  }

  /** The client credentials, offered for the key types and issuers the server asks for. */
  private final class Credentials implements X509KeyManager {

    public String[] getClientAliases(String keyType, Principal[] issuers) {
      List<String> aliases = new ArrayList<String>();
      for (int i = 0; i < keys.size(); i++) {
        if (type(keys.get(i)).equalsIgnoreCase(type(keyType))) {
          aliases.add(Integer.toString(i));
        }
      }
      return aliases.isEmpty() ? null : aliases.toArray(new String[aliases.size()]);
    }

    /** The first credential of a wanted key type under one of the issuers, else of the key type. */
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
      String fallback = null;
      for (int t = 0; t < keyTypes.length; t++) {
        String[] aliases = getClientAliases(keyTypes[t], issuers);
        for (int i = 0; aliases != null && i < aliases.length; i++) {
          if (issuedBy(chains.get(Integer.parseInt(aliases[i])), issuers)) {
            return aliases[i];
          }
          if (fallback == null) {
            fallback = aliases[i];
          }
        }
      }
      return fallback;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
      return null;
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
      return null;
    }

    public X509Certificate[] getCertificateChain(String alias) {
      int i = Integer.parseInt(alias);
      return i < chains.size() ? chains.get(i).clone() : null;
    }

    public PrivateKey getPrivateKey(String alias) {
      int i = Integer.parseInt(alias);
      return i < keys.size() ? keys.get(i) : null;
    }

    private String type(PrivateKey key) {
      return type(key.getAlgorithm());
    }

    private String type(String keyType) {
      return keyType.equalsIgnoreCase("ECDSA") ? "EC" : keyType;
    }

    private boolean issuedBy(X509Certificate[] chain, Principal[] issuers) {
      for (int i = 0; issuers != null && i < issuers.length; i++) {
        for (X509Certificate c : chain) {
          if (c.getIssuerX500Principal().equals(issuers[i]) || c.getSubjectX500Principal().equals(issuers[i])) {
            return true;
          }
        }
      }
      return false;
    }
  }

  /** Hands the server's chain, as the X.509 stand-in's certificates, to the chain verifier. */
  private static final class Verifier implements X509TrustManager {
    private final ChainVerifier chainVerifier;
    private final SSLTransport transport;

    Verifier(ChainVerifier chainVerifier, SSLTransport transport) {
      this.chainVerifier = chainVerifier;
      this.transport = transport;
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      if (chainVerifier == null || !chainVerifier.verifyChain(iaik.utils.Util.convertCertificateChain(chain), transport)) {
        throw new CertificateException("The server's certificate chain is not trusted");
      }
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      throw new CertificateException("A client context does not authenticate clients");
    }

    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }
}
