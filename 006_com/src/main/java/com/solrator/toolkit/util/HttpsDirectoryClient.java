package com.solrator.toolkit.util;

import com.solrator.toolkit.x509.LdapDirectory;

import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLSocket;
import iaik.security.ssl.Utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.CommunicationException;
import javax.naming.NamingException;

/**
 * The HttpsDirectoryClient is a subclass of HttpDirectoryClient, which
 * connects over SSL.
 *
 * This class builds a client-side SSL connection to a server and prepares
 * for HTTP transaction over the resulting SSL socket.
 */
public class HttpsDirectoryClient extends HttpDirectoryClient
implements LdapDirectory
{
    //--------------------------------------------------------
    //                       DATA MEMBERS
    //--------------------------------------------------------

    private SSLClientContext sslContext = null;
    private Map proxyHeaders = new Hashtable();
    private static FileOutputStream sslDebugStream = null;

    //--------------------------------------------------------
    //                       CONSTRUCTORS
    //--------------------------------------------------------

    /**
     * Constructor
     * @param url Name of the element for which information is desired.
     * @param port Port of the server
     * @exception MalformedURLException Thrown if the given url cannot
     * be parsed
     * @exception UnknownHostException Thrown if the URL contains
     * a host name that cannot be resolved
     * @exception IOException Thrown if the URL contains an invalid base (no
     * slash) or is missing its scope
     */
    public HttpsDirectoryClient(
        String url,
        int port)
        throws
            MalformedURLException,
            UnknownHostException,
            IOException
    {
        super(url.toLowerCase().startsWith("https")
                ? "http" + url.substring(5)
                : url,
            port,
            false);

        sslContext = new SSLClientContext();
        sslContext.setEnabledCipherSuites(CipherSuite.CS_RSA);
        sslContext.getChainVerifier().setCheckServerName(true);

        // The following provides for the case where the SSLSocket needs
        // to use a proxy
        m_proxyIP = System.getProperty("https.proxyHost");
        if (m_proxyIP != null)
            {
            m_proxyPort = Integer.getInteger("https.proxyPort", 80).intValue();
            }

        setWebProxy(m_proxyIP, m_proxyPort);
    }

    /**
     * Constructor
     * @param url Name of the element for which information is desired.
     * @param port Port of the server
     * @param sslContext An SSLContext which has already been loaded with
     * the client certificates necessary for this SSL connection.
     * @exception MalformedURLException Thrown if the given url cannot
     * be parsed
     * @exception UnknownHostException Thrown if the URL contains
     * a host name that cannot be resolved
     * @exception IOException Thrown if the URL contains an invalid base (no
     * slash) or is missing its scope
     */
    public HttpsDirectoryClient(
        String url,
        int port,
        SSLClientContext sslContext)
        throws
            MalformedURLException,
            UnknownHostException,
            IOException
    {
        super(url.toLowerCase().startsWith("https")
                ? "http" + url.substring(5)
                : url,
            port,
            false);

        this.sslContext = new SSLClientContext(sslContext);

        // The following provides for the case where the SSLSocket needs
        // to use a proxy
        m_proxyIP = System.getProperty("https.proxyHost");
        if (m_proxyIP != null)
            {
            m_proxyPort = Integer.getInteger("https.proxyPort", 80).intValue();
            }

        setWebProxy(m_proxyIP, m_proxyPort);
    }

    //--------------------------------------------------------
    //                       PUBLIC METHODS
    //--------------------------------------------------------

    /**
     * Attempts to open a connection to the server, just to test whether
     * this is possible.
     * @return true if we can connect, false otherwise.
     */
    public boolean isAvailable ()
        {
        try
            {
            SSLSocket ss = openSocket2();
            ss.close();
            return true;
            }
        catch (Exception e)
            {
            return false;
            }
        }

    /**
     * Finds information relating to elements in a directory
     * (returns attributes of a given class).
     *
     * @param baseDN Optional name in case the <i>url</i> is relative.
     * @param urlString Name of the element for which information is
     * desired.
     * @return A two-dimensional byte array containing the value (if any)
     * of the requested attributes.
     * @exception javax.naming.NamingException Thrown if the requested
     * information cannot be retrieved or if a communication error occurs.
     */
    public byte[][] getAttr(
        String baseDN,
        String urlString)
        throws
            NamingException
    {
        byte[][] result = null;

        SSLSocket ss;
        try
        {
            ss = openSocket2();
        }
        catch (Exception e)
        {
            traceLog.trace(
                "No socket -- cannot respond to request for "+urlString+
                " at \""+baseDN+"\"");
            NamingException ne = new CommunicationException(
                                            "Could not connect to directory host");
            ne.setRootCause(e);
            throw ne;
        }

        try
        {
            result =
                fetchAttributes(
                    ss,
                    baseDN,
                    urlString,
                    true,
                    false);
        }
        catch (RuntimeException e)
        {
            // Close the socket before rethrowing
            try{ss.close();}catch(IOException ioex){}
            throw e;
        }

        return result;
    }

    /**
     * Sets the credentials used to authenticate ourself to the SSL server.
     * @param encryCert First certificate of the client chain
     * @param signCert Second certificate of the client chain
     * @param sigKey Private key matching the certificate
     */
    public void setClientCredentials(
        X509Certificate encryCert,
        X509Certificate signCert,
        PrivateKey       sigKey)
        {
        try
            {
            sslContext.clearClientCredentials();
            X509Certificate[] chain = new X509Certificate[2];
            chain[0]=encryCert;
            chain[1]=signCert;
            sslContext.addClientCredentials(chain, sigKey);
            }
        catch (Exception e)
            {
            throw new RuntimeException("Could not set client credentials", e);
            }
        }

    /**
     * Adds another HTTP header that gets sent to the proxy.
     * The headers are accumulated for subsequent requests
     * by the same object.
     * @param hdrName Name of header field
     * @param hdrText Text associated with it
     */
    public void addProxyHttpHeader(String hdrName, String hdrText)
        {
        proxyHeaders.put(hdrName, hdrText);
        }

    /**
     * openSocket2.
     *
     * Represents the overloading required to set up SSL sockets and use a proxy.
     */
    private SSLSocket openSocket2 () throws IOException
        {
        SSLSocket ss = null;

        if (m_proxyIP == null)
            {
            // No proxy
            ss = Utils.proxyConnect(m_url.getHost(),
                                    m_port,
                                    sslContext,
                                    proxyHeaders);
            }
        else
            {
            // There is a proxy, so connect on top of it.
            InetAddress addr = InetAddress.getByName(m_proxyIP);
            ss = Utils.proxyConnect(m_url.getHost(),
                                    m_port,
                                    sslContext,
                                    addr,
                                    m_proxyPort,
                                    proxyHeaders);
            }

        if (traceLog.isBasicTraceEnabled())
            {
            // Log SSL traffic when tracing is enabled
            ss.setDebugStream(getSslDebugStream());
            }
        return ss;
        }

    /**
     * Returns the shared SSL debug log stream, opening it on first use.
     */
    private static synchronized FileOutputStream getSslDebugStream() throws IOException
        {
        if (sslDebugStream == null)
            {
            sslDebugStream = new FileOutputStream("HttpsDirectoryClient_ssl.log", true);
            }
        return sslDebugStream;
        }
}
