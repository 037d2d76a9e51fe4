package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.smproxy.SMProxyConfig;
import com.solrator.toolkit.smproxy.SMProxyException;
import com.solrator.toolkit.smproxy.SMProxySSLSocketFactory;
import com.solrator.toolkit.smproxy.SMProxySocketFactory;
import com.solrator.toolkit.smproxy.SMProxyTrustStoreSingleton;
import com.solrator.toolkit.smproxy.SMProxyType;
import com.solrator.toolkit.smproxy.SMProxyWrapper;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.x509.jsse.JSSEX509KeyManager;
import com.solrator.toolkit.x509.jsse.JSSEX509TrustManager;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * <p>This class implements a directory class that is capable of querying an
 * LDAP directory accessible via the SMProxy. The connection to the SMProxy
 * can be secured using SSL.</p>
 * 
 * <p>This class can be used in two different ways. The first way is to provide
 * the constructor with an IniFile containing SMProxy information.</p>
 * 
 * <p>Here is an example of the IniFile that might be used with
 * SMProxyDirectory.</p>
 * 
 * <pre>
 * [Entrust Settings]
 * SMServerProxyURL = https://smproxy-host:7777
 * SMProxyURL = https://smproxy-host:7777
 * [Client Authentication]
 * CertStoreType = PKCS12
 * CertStoreLoc = client.p12
 * CertStorePass = &lt;password&gt;
 * [SSL]
 * TrustedStoreType = JKS
 * TrustedStoreLoc = truststore.jks
 * TrustedStorePass = &lt;password&gt;
 * </pre>
 * 
 * The second way is to use a single SMProxyConfig object to configure the
 * SMProxy.
 * 
 * <p>Some responsibilities of the configuration settings:</p>
 * 
 * <ul>
 * <li>Set the SMProxy Host. Stored in the wrapper property.</li>
 * </ul>
 * 
 * setClientCredentials can be used to update the certificates in the trust
 * manager dynamically
 */
public class SMProxyDirectory extends JNDIDirectory {
    private SMProxyConfig config;
    private SMProxyWrapper wrapper;
    private String host;
    private int port;
    private static int readTimeout;
    private static int connectTimeout;
    
    /**
     * Creates an SMProxy directory given the SMProxy host, and port.
     * @param smProxyHost a String containing the SMProxy host
     * @param smProxyPort an int value containing the SMProxy port
     * @throws SMProxyException if smProxyHost is null
     * @see setSMProxyConfig 
     * @see getSMProxyConfig 
     */
    public SMProxyDirectory(String smProxyHost, int smProxyPort)
            throws
                SMProxyException {
        this(smProxyHost, smProxyPort, new SMProxyConfig(false));
    }

    SMProxyDirectory(
            String smProxyHost,
            int smProxyPort,
            SMProxyConfig httpsConfig)
            throws
                SMProxyException {
        super(smProxyHost, smProxyPort);
        if (smProxyHost == null) {
            throw new SMProxyException("'smProxyHost' cannot be null");
        }
        if (httpsConfig == null) {
            throw new SMProxyException("'httpsConfig' cannot be null");
        }
        //setup SMProxy
        SMProxyType smpType = new SMProxyType(SMProxyType.SMType.ENTRUST_LDAP);
        Date dtNow = new Date();
        wrapper = new SMProxyWrapper(smpType, dtNow.getTime());
        wrapper.setSMProxyHost(smProxyHost);
        host = smProxyHost;
        port = smProxyPort;
        setSMProxyConfig(httpsConfig);
    }
    /**
     * Creates an SMProxy directory based on the provided INI file
     * which should contain SMServerProxyURL (or SMProxyURL).
     * @param invocation the INI file holding the SMProxy URL
     * @throws SMProxyException if the SMProxy could not be configured
     * @throws MalformedURLException if the SMProxyURL is missing from the INI
     *             file
     * @see setSMProxyConfig 
     * @see getSMProxyConfig 
     */
    public SMProxyDirectory(IniFile invocation)
            throws
                SMProxyException,
                MalformedURLException {
        this(getProxyUrl(invocation));
    }
    
    public SMProxyDirectory(URL smProxyUrl) throws SMProxyException {
    	this(smProxyUrl.getHost(),  smProxyUrl.getPort() < 0 ? smProxyUrl.getDefaultPort() : smProxyUrl.getPort(), new SMProxyConfig("https".equalsIgnoreCase(smProxyUrl.getProtocol())));
    }
    
    public void setSMProxyConfig(SMProxyConfig smProxyConfig)
    throws SMProxyException {
        if (smProxyConfig == null) {
            throw new SMProxyException("config must not be null");
        }
        config = smProxyConfig;
        if (config.getSSLEnabled()) {
            try {
                setAuthentication(new SMProxyAuthenticationType(true));
                SMProxySSLSocketFactory.setDefault(config.getTrustManager(),
                    config.getKeyManager(), wrapper);
                if (config.getSSLProtocols() != null) {
                    SMProxySSLSocketFactory.setEnabledProtocols(config.
                        getSSLProtocols());
                }
                String enableCompatMode = 
                    System.getProperty("com.solrator.toolkit.smproxy.compat", "false");
                if (enableCompatMode.equalsIgnoreCase("true")) {
                    traceLog.trace("SMProxy compatibility mode is enabled.  "
                            + "Protocol limited to TLS 1.0", TraceLevel.FINE);
                    SMProxySSLSocketFactory
                        .setEnabledProtocols(new String[]{"TLSv1"});
                }
            } catch (SMProxyException e) {
                throw (e);
            }
        } else {
            setAuthentication(new SMProxyAuthenticationType(false));
            SMProxySocketFactory.setDefault(wrapper);
        }
    }

    /**
     * LDAPS configuration is not used by this class; it is only traced.
     */
    public void setLDAPSConfig(LDAPSConfig config) {
        traceLog.trace("LDAPS configuration was provided but "
                + "cannot be used with SMProxy", TraceLevel.FINEST);
    }
    
    public SMProxyConfig getSMProxyConfig() {
        return config;
    }
    
    /**
     * Updates the credentials in the SMProxy truststore.
     * 
     * @param clientCertificate the client certificate
     * @param caCert the CA certificate
     * @param key the client private key
     */
    @Override
    public void setClientCredentials(X509Certificate clientCertificate,
            X509Certificate caCert, PrivateKey key) {
        //one of the parameters is null, so do not change anything
        if (clientCertificate == null || caCert == null || key == null) {
            traceLog.trace("One of the provided parameters is null",
                TraceLevel.BASIC);
            return;
        }
        X509Certificate[] chain = new X509Certificate[2];
        chain[0] = clientCertificate;
        chain[1] = caCert;
        setClientCredentials(chain, key);
    }
    
    /**
     * Updates the credentials in the SMProxy truststore.
     * 
     * @param certChain the certificate chain
     * @param key the client private key
     */
    public void setClientCredentials(X509Certificate[] certChain, PrivateKey key) {
        if (certChain == null) {
            traceLog.trace("Chain value is null", TraceLevel.BASIC);
            return;
        }
        SMProxyTrustStoreSingleton trustStore = SMProxyTrustStoreSingleton.getSMProxyTrustStoreSingleton();
        JSSEX509TrustManager trustManager = new JSSEX509TrustManager(certChain, null);
        trustStore.setTrustManager(trustManager);
        if (SMProxyConfig.getClientAuth()) {
            try {
                JSSEX509KeyManager keyManager = new JSSEX509KeyManager(certChain, key);
                trustStore.setKeyManager(keyManager);
            } catch (CertificateException e) {
                traceLog.trace("Unable to set JSSEX509KeyManager: "
                        + e.getMessage(), TraceLevel.BASIC);
                throw new IllegalStateException("Unable to set JSSEX509KeyManager", e);
            }
        }
    }
    
    /**
     * When SSL is enabled, returns whether a socket connection to the SMProxy
     * can be established; otherwise defers to the superclass.
     */
	@Override
	public synchronized boolean isAvailable() {
		if (config == null || !config.getSSLEnabled()) {
			return super.isAvailable();
		}
		try (Socket s = new Socket()){

			s.connect(new InetSocketAddress(host, port), connectTimeout);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

    public void setClientCredentials(User user) throws UserNotLoggedInException {
        SMProxyTrustStoreSingleton trustStore = SMProxyTrustStoreSingleton
                .getSMProxyTrustStoreSingleton();
        try {
            user.addLogoutListener(trustStore);
            JSSEX509TrustManager trustManager = new JSSEX509TrustManager(user);
            trustStore.setTrustManager(trustManager);
            //now set the client credentials
            if (SMProxyConfig.getClientAuth()) {
                try {
                    JSSEX509KeyManager keyManager = new JSSEX509KeyManager(user);
                    trustStore.setKeyManager(keyManager);
                } catch (UserFatalException e) {
                    traceLog.trace("Unable to set JSSEX509KeyManager: "
                            + e.getMessage(), TraceLevel.BASIC);
                    throw new IllegalStateException("Unable to set JSSEX509KeyManager", e);
                } catch (CertificateException e) {
                    traceLog.trace("Unable to set JSSEX509KeyManager: "
                            + e.getMessage(), TraceLevel.BASIC);
                    throw new IllegalStateException("Unable to set JSSEX509KeyManager", e);
                }
            }
        } catch (UserNotLoggedInException e) {
            throw (e);
        }
    }

    static URL getProxyUrl(IniFile invocation) throws MalformedURLException {
        String proxyUrl = invocation.getString("Entrust Settings", "SMServerProxyURL",
                invocation.getString("Entrust Settings", "SMProxyURL"));
        return new URL(proxyUrl);
    }

    static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance(
        "com.solrator.toolkit.x509.directory.SMProxyDirectory", "SMProxyDirectory");
}
