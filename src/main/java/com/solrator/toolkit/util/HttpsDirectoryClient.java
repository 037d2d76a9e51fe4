package com.solrator.toolkit.util;

import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.ssl.EntrustChainVerifier;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.LdapSSL;
import com.solrator.toolkit.x509.UserRevocationInfo;
import com.solrator.toolkit.x509.policies.ClientSettings;

import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLSocket;
import iaik.security.ssl.Utils;
import iaik.utils.Util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.CommunicationException;
import javax.naming.NamingException;

/**
 * A subclass of the HTTP client which supports the HTTPS protocol.  See HttpDirectoryClient for
 * information on the interface to this servlet.
 */
public class HttpsDirectoryClient extends HttpDirectoryClient implements LdapDirectory, LdapSSL
{
    private SSLClientContext sslContext = null;
    private Map proxyHeaders = new Hashtable();

    private X509Certificate[] clientCredentials;
    private X509Certificate[] trustRoots;
    // Opened once and shared by every connection, so tracing opens no file per connection.
    private static FileOutputStream sslTrace;

	static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance( "com.solrator.toolkit.util.HttpsDirectoryClient", "HttpsDirectoryClient");

    /**
     * Default Constructor
     * @param urlString Servlet URL to call
     * @param timeout Connection timeout
     * @exception MalformedURLException Thrown if the urlString provided is malformed
     * @exception UnknownHostException Thrown if host of the urlString provided is unknown
     * @exception IOException General purpose IO Exception classes.
     */
    public HttpsDirectoryClient(String urlString, int timeout) throws MalformedURLException,
                                                               UnknownHostException,
                                                               IOException
    {
        super(urlString.toLowerCase().startsWith("https") ? "http"+urlString.substring(5) : urlString, timeout, false);  // the parent HttpDirectoryClient handles the servlet requests
        // set up the SSL context
        this.sslContext = new SSLClientContext();
        // This constructor limits the handshake to the CS_RSA cipher suites. The constructor
        // taking a context keeps whatever suites that context has.
        this.sslContext.setEnabledCipherSuites(CipherSuite.CS_RSA);
        // The server certificate name is checked against the host. setTrustRoots later replaces
        // this verifier with one that sets the same check.
        this.sslContext.getChainVerifier().setCheckServerName(true);

        // check for system proxy for https
        m_proxyIP = System.getProperty("https.proxyHost");
        if (m_proxyIP != null)
        {
            // Integer.getInteger gives 80 when https.proxyPort is unset or not an integer. The
            // port is only read when https.proxyHost is set.
            m_proxyPort = Integer.getInteger("https.proxyPort", 80).intValue();
        }
        // This is called with a null host when https.proxyHost is unset; connectSocket then takes
        // the direct branch.
        setWebProxy(m_proxyIP,m_proxyPort);    // sets the proxy using the system settings
    }

    /**
     * Constructor
     * @param urlString Servlet URL to call
     * @param timeout Connection timeout
     * @param sslClientContext SSLClientContext whose settings are copied
     * @exception MalformedURLException Thrown if the urlString provided is malformed
     * @exception UnknownHostException Thrown if host of the urlString provided is unknown
     * @exception IOException General purpose IO Exception classes.
     */
    public HttpsDirectoryClient(String urlString, int timeout, SSLClientContext sslClientContext) throws MalformedURLException,
                                                               UnknownHostException,
                                                               IOException
    {
        super(urlString.toLowerCase().startsWith("https") ? "http"+urlString.substring(5) : urlString, timeout, false);  // the parent HttpDirectoryClient handles the servlet requests
        // Cipher suites and the server-name check come from the supplied context, not from the
        // defaults set in the other constructor.
        this.sslContext = new SSLClientContext(sslClientContext);

        // check for system proxy for https
        m_proxyIP = System.getProperty("https.proxyHost");
        if (m_proxyIP != null)
        {
            m_proxyPort = Integer.getInteger("https.proxyPort", 80).intValue();
        }
        setWebProxy(m_proxyIP, m_proxyPort);    // sets the proxy using the system settings
    }

    /**
     * Copy constructor
     * @param rhs The object to copy
     */
    public HttpsDirectoryClient(HttpsDirectoryClient rhs)
    {
        super(rhs);
        // A separate context object is built, so replacing the chain verifier or client
        // credentials here does not replace them on rhs.
        this.sslContext = new SSLClientContext(rhs.sslContext);
        // The header map is shared, not duplicated, so addProxyHttpHeader on either client affects
        // both.
        this.proxyHeaders = rhs.proxyHeaders;

        // Both arrays are shared references with rhs.
        this.clientCredentials = rhs.clientCredentials;
        this.trustRoots = rhs.trustRoots;
    }

    /**
     * Checks to see if the directory is available using an Https socket.
     * If an SSLSocket connection to the directory host can be made then this method
     * returns true.
     * @return If an HTTPS connection can be made then this method returns true
     * otherwise this method will return false.
     */
    public boolean isAvailable()
    {
        try
        {
            // Only socket creation is tested. Any exception, runtime ones included, gives false.
            SSLSocket sslSocket = this.connectSocket();
            sslSocket.close();
            return true;
        } catch (Exception e)
        {
            traceLog.trace("Exception occured: ", e, TraceLevel.FINEST);
            return false;
        }
    }

    private SSLSocket connectSocket() throws IOException
    {
        SSLSocket sslSocket;
        // Proxy headers are passed in both branches; only the second passes an explicit proxy
        // address and port.
        if (m_proxyIP == null)
        {
            sslSocket = Utils.proxyConnect(m_url.getHost(), m_port, sslContext, this.proxyHeaders);
        } else
        {
            // An unresolvable proxy host throws UnknownHostException, which is an IOException.
            InetAddress proxyAddress = InetAddress.getByName(m_proxyIP);
            sslSocket = Utils.proxyConnect(m_url.getHost(), m_port, sslContext, proxyAddress, m_proxyPort, this.proxyHeaders);
        }

        // For debugging purpose, activate the ssl debug stream (the ssl
        // debug stream can be set on an SSLSocket objct).
        if (traceLog.isBasicTraceEnabled())
        {
            try
            {
                // The file opens in append mode in the working directory, so every connection made
                // with tracing on adds to the same log.
                synchronized (HttpsDirectoryClient.class)
                {
                    if (sslTrace == null)
                    {
                        sslTrace = new FileOutputStream("HttpsDirectoryClient_ssl.log", true);
                    }
                }
                sslSocket.setDebugStream(sslTrace);
            } catch (Exception e)
            {
                // A failure to open the log is only traced; the socket is still returned.
                traceLog.trace("connectToServer() - Unable to open to debug file 'HttpsDirectoryClient_ssl.log'", e);
            }
            // end debugging
        }

        return sslSocket;
    }

    /**
     * Retrieves attributes whose certificate subject distinguished name and
     * attribute name match those provided as arguments when this method was
     * called.
     * @param dn DN of the subject who's certificate we are looking for
     * @param attr name of attribute desired from certificate
     * @return attributes encapsulated in byte arrays
     * @exception CommunicationException Thrown if a communication error occurred
     */
    public byte[][] getAttr(String dn, String attr) throws NamingException
    {
        SSLSocket sslSocket = null;
        try
        {
            // Any connect failure, runtime or I/O, is reported as CommunicationException with the
            // original as root cause.
            sslSocket = connectSocket();
        } catch (Exception e)
        {
            traceLog.trace("No socket -- cannot respond to request for " + attr + " at \"" + dn + "\"");
            NamingException ne = new CommunicationException("Could not connect to directory host");
            ne.setRootCause(e);
 			throw ne;
        }

        try
        {
            // The socket is closed here only when a RuntimeException escapes. A close error is
            // ignored so that the original exception is the one rethrown.
            return requestAttributes(sslSocket, dn, attr, true, false);
        } catch (RuntimeException re)
        {
            // close the socket if the request failed
            try
            {
                sslSocket.close();
            } catch (IOException e)
            {
            }
            throw re;
        }
    }

   /*
    * Implementation of interface methods
    */

    /**
     * Sets the client credential to use when connecting to the
     * servlet using a "mutually authenticated to the server in SSL/TLS
     * handshake.
     * @param userCert The credential to associate with this client connection
     * @param caCert The CA certificate who signed the userCert
     * @param userPrivateKey The private key associated with the userCert credential
     * @exception RuntimeException Thrown if there is a problem
     */
    public void setClientCredentials(X509Certificate userCert, X509Certificate caCert,
                         PrivateKey userPrivateKey)
    {
        try {
            // This builds a two-element chain, user first and CA last. Checked exceptions are
            // wrapped because this overload declares none.
            this.setClientCredentials(new X509Certificate [] { userCert, caCert }, userPrivateKey);
        } catch (Exception ex) {
            throw new RuntimeException("Could not set the client credentials because there was a problem with setting the trust roots: " + ex.getMessage(),
                                       ex);
        }
    }

    /**
     * Sets the trust (root) certicate to use when connecting to the
     * servlet so that the server certificate can be verified.
     * @param trustRoots The credential(s) to associate with the connection as trust roots
     * @param settings The ClientSettings policy to use during chain verification
     * @exception CertificateException
     * @exception CertificationRootException
     */
    public void setTrustRoots(X509Certificate[] trustRoots, ClientSettings settings) throws CertificateException,
                                                                                            CertificationRootException
    {
        // create the user revocation info
        UserRevocationInfo url = new UserRevocationInfo();
        url.addCRLRevocationChecking(false);

        // The field keeps the converted iaik array, which is also what getTrustRoots returns.
        iaik.x509.X509Certificate[] iTrustRoots = Util.convertCertificateChain(trustRoots);
        CertVerifier certVerifier = new CertVerifier(iTrustRoots,
                                                     null,  // used for signature verification only
                                                     settings,
                                                     url);
        // save them off for later
        this.trustRoots = iTrustRoots;
    	// the last certificate in the array is used as the trust root
        EntrustChainVerifier ecv = new EntrustChainVerifier(certVerifier, iTrustRoots[iTrustRoots.length-1]);
        // set the server name verification
        ecv.setCheckServerName(true);
        // This replaces any verifier already on the context, including the one set up in the
        // constructor.
        this.sslContext.setChainVerifier(ecv);
    }

    /**
     * Sets the client credentials to use when connecting to the
     * servlet using a "mutually authenticated to the server in SSL/TLS
     * handshake.
     * @param userCertAndChain The credentials to associate with the connection
     * @param userPrivateKey The private key associated with the userCert credential
     * @exception CertificationRootException
     * @exception CertificateException
     */
    public void setClientCredentials(X509Certificate[] userCertAndChain,
                          PrivateKey userPrivateKey) throws CertificationRootException,
                                                            CertificateException
    {
        // Clearing first means only the chain added next is offered to the server.
        this.sslContext.clearClientCredentials();

        iaik.x509.X509Certificate[] iUserCertChain = Util.convertCertificateChain(userCertAndChain);
        this.clientCredentials = iUserCertChain;

        this.sslContext.addClientCredentials(iUserCertChain, userPrivateKey);

        // check the chain verifier as we need one if the client is going to use client SSL
        if (this.sslContext.getChainVerifier() == null ||
            (this.sslContext.getChainVerifier().getClass().getName().equalsIgnoreCase("iaik.security.ssl.ChainVerifier")))
        {
            // This applies only when there is no verifier, or the verifier's class is exactly
            // iaik.security.ssl.ChainVerifier. The chain's last certificate then becomes the sole
            // trust root: {user, CA} trusts CA, and a one-element chain trusts the user
            // certificate itself. An EntrustChainVerifier set earlier through setTrustRoots fails
            // the name test and is kept, so call setTrustRoots first to use other roots.
            this.setTrustRoots(new X509Certificate[] { iUserCertChain[iUserCertChain.length-1] }, null);
        }
    }

    public void addProxyHttpHeader(String name, String value)
    {
        // A repeated name overwrites the earlier value. Hashtable throws NullPointerException for
        // a null name or value.
        this.proxyHeaders.put(name, value);
    }

    public X509Certificate[] getClientCredentials()
    {
        // This returns the stored array itself, holding iaik certificates.
        return this.clientCredentials;
    }

    public X509Certificate[] getTrustRoots()
    {
        return this.trustRoots;
    }

}
