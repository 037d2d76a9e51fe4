/*
 * Registers a JCA provider that maps trust-manager and key-manager factory names to toolkit
 * classes and decides where the SSLContext names point. The constructor runs the toolkit
 * initializer and moves SunJSSE to the end of the provider list. It then probes for JSSE export
 * restrictions. If they are in place, each SSLContext name is copied from an installed provider
 * that already offers it; otherwise the names map to this package's context classes. Property
 * lookups that miss this provider's table fall through to SunJSSE, and static helpers push one
 * cipher-suite list to four socket factory classes.
 */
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
 * 
 * the JSSE security provider. <br>
 * To enable the JSSE provider: <br>
 * static { <br>
 * java.security.Security.insertProviderAt(new IAIKJSSEProvider(), position); <br>
 * } <br>
 * Now, if you want to instantiate a "TLS" SSLContext object, calling <br>
 * <code>SSLContext.getInstance(&quot;TLS&quot;);</code> <br>
 * will return an instance of the <code> iaik.security.jsse.IAIKSSLContextJSSETLS </code> class
 * when no JSSE export restrictions are in place.<br>
 */
public final class IAIKJSSEProvider extends Provider {
  
    /**
     * Constructor for the JSSE Java security Provider.
     */
    public IAIKJSSEProvider() {
        super("IAIK_JSSE", Version.VERSION_NUMBER,
            "Acme JSSE service provider" + " - Support for SSLv2, SSLv3 and TLS (TLSv1)");
        Initializer.getInstance().setProviders();
        // Security.addProvider appends at the last position, so removing and re-adding SunJSSE
        // keeps it installed but gives it the lowest preference; when it is absent nothing
        // changes.
        Provider sun_jsse = Security.getProvider("SunJSSE");
        if(sun_jsse != null) {
            Security.removeProvider("SunJSSE");
            Security.addProvider(sun_jsse);
        }
        // All four trust-manager names resolve to one factory class, and the three key-manager
        // names below likewise share one class.
        put("TrustManagerFactory.PKIX",
                "com.solrator.toolkit.x509.jsse.JSSEX509TrustManagerFactory");
        put("TrustManagerFactory.X509",
                "com.solrator.toolkit.x509.jsse.JSSEX509TrustManagerFactory");
        put("TrustManagerFactory.SunX509",
                "com.solrator.toolkit.x509.jsse.JSSEX509TrustManagerFactory");
        put("TrustManagerFactory.IbmX509",
                "com.solrator.toolkit.x509.jsse.JSSEX509TrustManagerFactory");
        put("KeyManagerFactory.X509",
                "com.solrator.toolkit.x509.jsse.JSSEX509KeyManagerFactory");
        put("KeyManagerFactory.SunX509",
                "com.solrator.toolkit.x509.jsse.JSSEX509KeyManagerFactory");
        put("KeyManagerFactory.IbmX509",
                "com.solrator.toolkit.x509.jsse.JSSEX509KeyManagerFactory");
        /* Determine whether JSSE export restrictions are in place */
        boolean jsseExportRestrictionsInPlace = true;
        RuntimeException restrictExc = null;
        try {
            // Asks a LdapOptions instance for an SSLContext named Test and then its socket
            // factory; returning normally clears the restriction flag, while a RuntimeException
            // marks restrictions and is kept for the log message.
            SSLContext.getInstance("Test", new LdapOptions()).getSocketFactory();
            // We expect to get here
            jsseExportRestrictionsInPlace = false;
        } catch (RuntimeException e) {
            restrictExc = e;
        } catch (NoSuchAlgorithmException e) {
            // Failing to find the Test algorithm means the probe itself did not work, so
            // construction is aborted instead of guessing either way.
            throw new RuntimeException(
                    "Logic Error: The check for JSSE export restrictions is not functioning properly: "
                            + e.toString());
        }

        if (jsseExportRestrictionsInPlace) {
            Debug
                    .getInstance()
                    .println(
                            "JSSE export restrictions in place: Installing SSL/TLS protocol implementations ["
                                    + restrictExc + "]");
            // Each name is registered only if some installed provider already supplies it; a name
            // no provider has stays unregistered here.
            addSSLContext("SSLContext.SSL");
            addSSLContext("SSLContext.SSLv2");
            addSSLContext("SSLContext.SSLv3");
            addSSLContext("SSLContext.TLS");
            addSSLContext("SSLContext.TLSv1");
        } else {
            Debug.getInstance().println(
                    "No JSSE export restrictions: Installing Acme SSL/TLS protocol implementations");
            put("SSLContext.SSL", "iaik.security.jsse.IAIKSSLContextJSSESSL");
            put("SSLContext.SSLv2", "iaik.security.jsse.IAIKSSLContextJSSESSLv2");
            put("SSLContext.SSLv3", "iaik.security.jsse.IAIKSSLContextJSSESSLv3");
            put("SSLContext.TLS", "iaik.security.jsse.IAIKSSLContextJSSETLS");
             put("SSLContext.TLSv1", "iaik.security.jsse.IAIKSSLContextJSSETLSv1");
        }
    }

    public static void setSupportedCipherSuites(String[] cipherSuiteNames) {
        // A null list returns at once and leaves every factory's current suites unchanged.
        if(cipherSuiteNames == null) {
            return;
        }
        IAIKSSLSocketFactoryJSSE.setSupportedCipherSuites(cipherSuiteNames);
        IAIKSSLServerSocketFactoryJSSE.setSupportedCipherSuites(cipherSuiteNames);
        IAIKSSLSocketFactory.setSupportedCipherSuites(cipherSuiteNames);
        IAIKSSLServerSocketFactory.setSupportedCipherSuites(cipherSuiteNames);
        return;
    }

    public static void setSupportedCipherSuites(CipherSuiteList cipherSuites) {
        if(cipherSuites == null) {
            return;
        }
        IAIKSSLSocketFactoryJSSE.setSupportedCipherSuites(cipherSuites);
        IAIKSSLServerSocketFactoryJSSE.setSupportedCipherSuites(cipherSuites);
        IAIKSSLSocketFactory.setSupportedCipherSuites(cipherSuites);
        IAIKSSLServerSocketFactory.setSupportedCipherSuites(cipherSuites);
        return;
    }
  
    /**
     * Security.getProviders returns null when no installed provider matches, giving false;
     * otherwise the first match's class name is stored under the same key and true is returned.
     */
    private boolean addSSLContext(String context) {
        Provider[] spi_providers = Security.getProviders(context);
        if (spi_providers == null) {
            return false;
        }
        Debug.getInstance().println(
                "IAIKJSSEProvider.addSSLContext(String contextName): " + context + " = "
                        + spi_providers[0].getProperty(context));
        put(context, spi_providers[0].getProperty(context));
        return true;
    }
  
    @Override
    public synchronized String getProperty(String key) {
        Debug.getInstance().println("IAIKJSSEProvider.getProperty(String key): " + key);
        // Entries held by this provider are answered first.
        if (containsKey(key)) {
            return (String) get(key);
        }
        if (super.containsKey(key)) {
            return super.getProperty(key);
        }
        // Keys not held here are answered by SunJSSE if it is installed, else null is returned.
        if (Security.getProvider("SunJSSE") != null) {
            return Security.getProvider("SunJSSE").getProperty(key);
        }
        return null;
    }

    @Override
    public synchronized String getProperty(String key, String defaultValue) {
        throw new RuntimeException("Not implemented.");
    }

    public static void addAsProvider() {
        // Position 1 makes this the most preferred provider; the constructor's SunJSSE reordering
        // has already run by the time it is inserted.
        Security.insertProviderAt(new IAIKJSSEProvider(), 1);
    }

}
