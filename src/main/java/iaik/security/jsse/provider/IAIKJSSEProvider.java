package iaik.security.jsse.provider;

import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.util.Version;

import iaik.security.jsse.net.IAIKSSLServerSocketFactory;
import iaik.security.jsse.net.IAIKSSLServerSocketFactoryJSSE;
import iaik.security.jsse.net.IAIKSSLSocketFactory;
import iaik.security.jsse.net.IAIKSSLSocketFactoryJSSE;
import iaik.security.jsse.utils.Debug;
import iaik.security.ssl.CipherSuiteList;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.SSLContext;

/**
 * JSSE provider offering SSLContext, TrustManagerFactory and 
 * KeyManagerFactory implementations.
 */
public final class IAIKJSSEProvider extends Provider {

  /**
   * Constructor for the IAIKJSSEProvider class.
   */
  public IAIKJSSEProvider() {
    super("IAIK_JSSE", Version.VERSION_NUMBER, "Acme JSSE service provider - Support for SSLv2, SSLv3 and TLS (TLSv1)");

    // make sure the ciphers etc. are properly installed and set up
    Initializer.getInstance().setProviders();

    // move SunJSSE provider to the end of the provider list
    Provider sunJSSE = Security.getProvider("SunJSSE");
    if (sunJSSE != null) {
      Security.removeProvider("SunJSSE");
      Security.addProvider(sunJSSE);
    }

    // this class offers SSLContext, TrustManagerFactory and KeyManagerFactory.
    put("TrustManagerFactory.PKIX", "com.solrator.toolkit.x509.jsse.JSSEX509TrustManagerFactory");
    put("TrustManagerFactory.X509", "com.solrator.toolkit.x509.jsse.JSSEX509TrustManagerFactory");
    put("TrustManagerFactory.SunX509", "com.solrator.toolkit.x509.jsse.JSSEX509TrustManagerFactory");
    put("TrustManagerFactory.IbmX509", "com.solrator.toolkit.x509.jsse.JSSEX509TrustManagerFactory");
    put("KeyManagerFactory.X509", "com.solrator.toolkit.x509.jsse.JSSEX509KeyManagerFactory");
    put("KeyManagerFactory.SunX509", "com.solrator.toolkit.x509.jsse.JSSEX509KeyManagerFactory");
    put("KeyManagerFactory.IbmX509", "com.solrator.toolkit.x509.jsse.JSSEX509KeyManagerFactory");

    boolean exportRestricted = true;
    RuntimeException exportRestrictedException = null;

    // test to see if JSSE has export restrictions 
    try {
      SSLContext context = SSLContext.getInstance("Test", new ExportTestProvider());
      context.getSocketFactory();
      // no export restrictions
      exportRestricted = false;
    } catch (RuntimeException e) {
      // export restricted
      exportRestrictedException = e;
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException("Logic Error: The check for JSSE export restrictions is not functioning properly: "
          + e.toString());
    }

    if (exportRestricted) {
      // since JSSE is export restricted, SSL/TLS is only installed from a 
      // 3rd party service provider, and only if unbound re-negotiation is 
      // permitted on both client and server side
      if (!(("true" .equalsIgnoreCase(System.getProperty("iaik.security.ssl.clientAllowUnboundRenegotiate", "true")))
          && ("true" .equalsIgnoreCase(System.getProperty("iaik.security.ssl.serverAllowUnboundRenegotiate", "false")))))
        throw new RuntimeException("JSSE is export restricted ("
            + exportRestrictedException.getMessage()
            + ") and unbound SSL re-negotiation is not permitted; SSL/TLS protocol implementations cannot be installed");

      Debug.getInstance().println("JSSE export restrictions in place: Installing 3rd party SSL/TLS protocol implementations"
          + " [" + exportRestrictedException + "]");

      // install 3rd party SSL/TLS protocol implementations
      addSSLContext("SSLContext.SSL");
      addSSLContext("SSLContext.SSLv2");
      addSSLContext("SSLContext.SSLv3");
      addSSLContext("SSLContext.TLS");
      addSSLContext("SSLContext.TLSv1");
    } else {
      Debug.getInstance().println("No JSSE export restrictions: Installing Acme SSL/TLS protocol implementations");

      put("SSLContext.SSL", "iaik.security.jsse.IAIKSSLContextJSSESSL");
      put("SSLContext.SSLv2", "iaik.security.jsse.IAIKSSLContextJSSESSLv2");
      put("SSLContext.SSLv3", "iaik.security.jsse.IAIKSSLContextJSSESSLv3");
      put("SSLContext.TLS", "iaik.security.jsse.IAIKSSLContextJSSETLS");
      put("SSLContext.TLSv1", "iaik.security.jsse.IAIKSSLContextJSSETLSv1");
    }
  }

  /**
   * Sets the supported cipher suites for the IAIK socket and server socket 
   * factories. Does nothing if <tt>supportedCipherSuites</tt> is null.
   */
  public static void setSupportedCipherSuites(String[] supportedCipherSuites) {
    if (supportedCipherSuites != null) { 
      IAIKSSLSocketFactoryJSSE.setSupportedCipherSuites(supportedCipherSuites);
      IAIKSSLServerSocketFactoryJSSE.setSupportedCipherSuites(supportedCipherSuites);
      IAIKSSLSocketFactory.setSupportedCipherSuites(supportedCipherSuites); 
      IAIKSSLServerSocketFactory.setSupportedCipherSuites(supportedCipherSuites); 
    }
  }

  /**
   * Sets the supported cipher suites for the IAIK socket and server socket 
   * factories from a {@link CipherSuiteList}. Does nothing if 
   * <tt>supportedCipherSuites</tt> is null.
   */
  public static void setSupportedCipherSuites(CipherSuiteList supportedCipherSuites) {
    if (supportedCipherSuites != null) {
      IAIKSSLSocketFactoryJSSE.setSupportedCipherSuites(supportedCipherSuites);
      IAIKSSLServerSocketFactoryJSSE.setSupportedCipherSuites(supportedCipherSuites);
      IAIKSSLSocketFactory.setSupportedCipherSuites(supportedCipherSuites); 
      IAIKSSLServerSocketFactory.setSupportedCipherSuites(supportedCipherSuites); 
    }
  }

  /**
   * Adds an SSLContext Engine if an implementation is available.
   *
   * @param engineName the name of the engine to add
   * @return true on success; false otherwise
   */
  private boolean addSSLContext(String engineName) {
    Provider[] providers = Security.getProviders(engineName);
    if (providers == null)
      return false;
    Debug.getInstance().println(
        "IAIKJSSEProvider.addSSLContext(String contextName): " + engineName + " = " + providers[0].getProperty(engineName));
    put(engineName, providers[0].getProperty(engineName));
    return true;
  }

  /**
   * Returns a property for this provider.
   *
   * @param key the property to retrieve
   * @return the value of the property or null
   */
  public synchronized String getProperty(String key) {
    Debug.getInstance().println("IAIKJSSEProvider.getProperty(String key): " + key);
    if (containsKey(key))
      return (String) get(key);
    else {
      if (super.containsKey(key))
        return super.getProperty(key);
      if (Security.getProvider("SunJSSE") != null)
        return Security.getProvider("SunJSSE").getProperty(key);
      else
        return null;
    }
  }

  public synchronized String getProperty(String key, String defaultValue) {
    throw new RuntimeException("Not implemented.");
  }

  /**
   * Inserts this providers at the first preferred position.
   */
  public static void addAsProvider() {
    Security.insertProviderAt(new IAIKJSSEProvider(), 1);
  }
}
