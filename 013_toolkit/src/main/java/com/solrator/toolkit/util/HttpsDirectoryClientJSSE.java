package com.solrator.toolkit.util;

import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.net.HttpConnection;
import com.solrator.toolkit.x509.LdapDirectory;

import iaik.utils.Util;
import iaik.x509.X509CRL;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.security.PrivateKey;
import java.security.cert.CRLException;
import java.security.cert.X509Certificate;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * A class which allows one to fetch information from a directory using
 * an HTTPS interface to that directory.
 * <P>
 * When connecting to a directory servlet, a GET request is sent to the server with
 * the following parameters:
 * <P>
 * Parameters:
 * <ul>
 * <li><b>attribute</b> attribute to retrieve a value of, e.g. "authorityRevocationList"
 *<li><b>data</b> DN to retrieve the attribute value for, encoded as a Base64 string
 *<li><b>checkAvailable</b> If included, the request checks whether the servlet is available.
 * A response starting with "true" means it is available.
 *</ul>
 */
public class HttpsDirectoryClientJSSE implements LdapDirectory
{
    static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance( "com.solrator.toolkit.util.HttpsDirectoryClientJSSE", "HttpsDirectoryClientJSSE");
    private URL url;
    /**
     * The value is in milliseconds: 10000 is 10 seconds.
     */
    public final static int DEFAULT_TIMEOUT = 10000;
    private int connectionTimeout = DEFAULT_TIMEOUT;
    private int readTimeout = DEFAULT_TIMEOUT;
    private URLStreamHandler streamHandler;
    private SSLSocketFactory sslSocketFactory;
    private HostnameVerifier hostnameVerifier;

    /**
     * Default Constructor
     * @param urlString Servlet URL to call
     * @param factory The SSL socket factory to use
     * @param verifier The hostname verifier to use to check that the hostname matches the certificate subject name
     * @param handler URL stream handler to use
     * @exception MalformedURLException Thrown if the urlString provided is malformed
     * @exception UnknownHostException Thrown if host of the urlString provided is unknown
     * @exception IOException General purpose IO Exception classes.
     */
    public HttpsDirectoryClientJSSE(String urlString, SSLSocketFactory factory, HostnameVerifier verifier, URLStreamHandler handler) throws MalformedURLException,
                                                               UnknownHostException,
                                                               IOException


    {
        // A null handler makes URL use the default handler for the scheme.
        this.url = new URL(null, urlString, handler);
        this.streamHandler = handler;

        //-------------------------------
        // Do the JSSE work now

        // if the factory is not specified then use the default one.
        if (factory == null)
        {
            factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        }
        // if the verifier is not specified then use the default one.
        if (verifier == null)
        {
            verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        }
        // They are kept for this client's own connections; the JVM-wide defaults are left as
        // they are.
        this.hostnameVerifier = verifier;
        this.sslSocketFactory = factory;
        // end JSSE work
        //----------------------------------

        traceLog.trace("Using HttpsDirectoryClientJSSE with toolkit Version: "+ Version.getInfo());
    }


    /**
     * Constructor
     * @param urlString Servlet URL to call
     * @exception MalformedURLException Thrown if the urlString provided is malformed
     * @exception UnknownHostException Thrown if host of the urlString provided is unknown
     * @exception IOException General purpose IO Exception classes.
     */
    public HttpsDirectoryClientJSSE(String urlString) throws MalformedURLException,
                                                               UnknownHostException,
                                                               IOException
    {
        this(urlString, null, null, null);    // uses the default socket factory and hostname verifier
    }

    /**
     * Copy constructor
     * @param rhs The object to copy
     */
    public HttpsDirectoryClientJSSE(HttpsDirectoryClientJSSE rhs)
    {
        // Copying does not touch the JVM-wide factory or verifier. The URL, handler, factory and
        // verifier are shared with rhs.
        this.connectionTimeout = rhs.connectionTimeout;
        this.readTimeout = rhs.readTimeout;
        this.streamHandler = rhs.streamHandler;
        this.sslSocketFactory = rhs.sslSocketFactory;
        this.hostnameVerifier = rhs.hostnameVerifier;
        this.url = rhs.url;
    }

    public URL getURL()
    {
        return this.url;
    }


    /**
     * Get the URL connection available from the directory servlet.
     * This method only opens the connection, does not get the information from the
     * servlet.
     * @param dn A string representing the DN of the subject whose certificate is required
     *  DN should be in X500 notation.
     * @param attrName A string representing the name of the attribute to be obtained
     * @param localhost When set to true the URL asks the servlet whether it is available;
     * when set to false the URL requests the attribute for the DN.
     * @return A HttpURLConnection if the connection was successfully opend
     */
    HttpURLConnection openServletConnection(String dn, String attrName, boolean localhost) throws IOException
    {
        // Without this, string concatenation would send the literal text "null" as the attribute
        // name.
        dn = dn == null ? "" : dn;
        attrName = attrName == null ? "" : attrName;

        URL tempURL;
        byte[] data = null;
        String urlString = null;
        if (localhost) {
            // An availability check ignores dn and attrName.
            urlString = url.toString() + "?checkAvailable=true";
        }
        else {
            //pack stuff up for upload
            data = Util.Base64Encode(Util.toASCIIBytes(dn));

            //build string
            String theData = Util.toASCIIString(data);
            PEMString pem = new PEMString(theData);
            urlString = url.toString() + "?attribute=" + attrName + "&data=" +  URLEncoder.encode(pem.getPemString());

        }
        traceLog.trace("URL to connect to: " + urlString);
        tempURL = new URL(null, urlString, this.streamHandler);

        HttpURLConnection uc = null;
        try
        {

            // openConnection does not contact the server. The request is made later by
            // HttpConnection.get. The cast needs an http or https handler.
            uc = (HttpURLConnection) tempURL.openConnection();
            if (uc instanceof HttpsURLConnection) {
                ((HttpsURLConnection) uc).setSSLSocketFactory(this.sslSocketFactory);
                ((HttpsURLConnection) uc).setHostnameVerifier(this.hostnameVerifier);
            }
            uc.setRequestProperty("Content-Type", "text/plain, text/html, text/*");
            uc.setRequestProperty("Accept", "text/plain, text/html, text/*");
            uc.setRequestMethod("GET");
            return uc;
        }
        catch (IOException ioe) {
            traceLog.trace("Could not open URL: " + urlString , TraceLevel.FINEST);
            throw new IOException("Could not open URL: " + urlString);
        }
    }


    /**
     * Retrieves attributes from a directory service using a servlet/serverside program.
     * @param uc URL connection to use.
     * @return An array of byte array of the attributes retrieved
     * encapsulated in a byte arrays
     * @exception CommunicationException Thrown if a communication error occurred
     */
    byte[][] fetchAttributes(HttpURLConnection uc) throws NamingException
    {


        String line = null;
        byte[] ret = null;

        //try to talk to servlet
        HttpConnection httpConn = new HttpConnection(this.connectionTimeout, this.readTimeout);
        try {
            ret = httpConn.get(uc);

            //at this point the server should return base 64 data on a line seperated by a newline character
            if (ret == null) {
                throw new IOException("getAttributesByHttp():  Did not receive any data back from the servlet");
            }


            line = Util.toASCIIString(ret);
            traceLog.trace("Data from Server: " + line, TraceLevel.FINEST);
            // Each connection serves one request, so it is dropped once the body is read. On the
            // error path it is not disconnected here.
            uc.disconnect();  // disconnect the connection... we can only use connections to the servlet once.


            //split up attributes and store in array
            String[] attrs = line.split("\n");
            byte[][] attrFromServerArray = new byte[attrs.length][];

            for (int i = 0; i < attrs.length; i++)
            {
                attrFromServerArray[i] = (byte[])Util.Base64Decode(Util.toASCIIBytes(attrs[i]));
            }
            return attrFromServerArray;
        } catch (IOException ioe) {
            NamingException ne = new CommunicationException("IO error communicating with servlet");
            ne.setRootCause(ioe);
            throw ne;
        }

    }


    /**
     * Determine whether the servlet is currently loaded and ready to accept attribute queries.
     * @param uc URL connection in use.
     * @exception CommunicationException Thrown if a communication error occurred.
     * @return True if the servlet is available
     */
    boolean checkServletAvailable(HttpURLConnection uc) throws NamingException
    {
        //try to talk to servlet
        HttpConnection httpConn = new HttpConnection(this.connectionTimeout, this.readTimeout);
        try {
            byte[] ret = httpConn.get(uc);
            String line = Util.toASCIIString(ret);
            line.trim();
            traceLog.trace("Data from Server: " + line, TraceLevel.FINEST);
            uc.disconnect();  // disconnect the connection... we can only use connections to the servlet once.
            // This is a case-sensitive prefix test: "true\n" passes, "True" does not.
            if (!line.startsWith("true")) {     // if the servlet didn't respond with the line starting with true
                return false;
            }
            return true;
        } catch (IOException ioe) {
            traceLog.trace("IO error communicating with servlet: " + ioe.getMessage(), TraceLevel.FINEST);
            NamingException ne = new CommunicationException("IO error communicating with servlet");
            ne.setRootCause(ioe);
            throw ne;
        }
    }


    /**
     * Retrieves attributes whose certificate subject distinguished name and
     * attribute name match those provided as arguments when this method was
     * called.
     * @param dn DN of the subject who's certificate we are looking for
     * @param attribute name of attribute desired from certificate
     * @return attributes encapsulated in byte arrays
     * @exception CommunicationException Thrown if a communication error occurred
     */
    public byte[][] getAttr(String dn,
                            String attribute) throws NamingException
    {
        HttpURLConnection uc = null;
        try {
            uc = openServletConnection(dn, attribute, false);
        } catch (IOException ioe) {
            NamingException ne = new CommunicationException("Could not connect to directory host");
            ne.setRootCause(ioe);
            throw ne;
        }
        return this.fetchAttributes(uc);
    }


   /*
    * Implementation of interface methods
    */


    /**
     * Retrieves a list of X.509 CRLs from directory
     * @param dn DN
     * @param authority boolean for whether an ARL or CRL is desired
     * @return X509CRL objects (or null, if none available)
     */
    public X509CRL[] getCRLs(String dn, boolean authority) throws NamingException,
                                                                  CRLException
    {
        // A null DN returns null without contacting the servlet.
        if (dn == null) {
            return null;
        }
        byte[][] attrs;
        if (authority) {
            attrs = getAttr(dn, "authorityRevocationList");
        } else {
            attrs = getAttr(dn, "certificateRevocationList");
        }

        if (attrs == null) {
            return null;
        }

        X509CRL[] crls = new X509CRL[attrs.length];
        for (int i=0; i< attrs.length; i++) {
            // Each returned line must hold one encoded CRL. A bad entry fails the whole call.
            crls[i] = new X509CRL(attrs[i]);
        }
        return crls;
    }


    /**
     * Determines whether the directory servlet is available.  If the servlet check fails, this method
     * falls back to checking whether a server accepts connections on the host / port of the URL.  In that
     * case a return value of true indicates that a server is running, but does not necessarily indicate
     * that a directory server is running.
     */
    public boolean isAvailable()
    {
        try
        {
            // A servlet that answers without "true" gives false here directly. Only an exception
            // leads to the socket probe below.
            return checkServletAvailable(openServletConnection(null, null, true));
        }

        catch (Exception ioe) {

            // one of two things has occured.
            //  1. The directory servlet is running on an OLD version of the HttpDirectoryServlet which doesn't return an OK
            //  	under the GET request.
            //  2. The directory is not running and we don't know what is going on.
            // Assume number 1 and couldn't truly tell number 2 easily.
            int port = (this.url.getPort() == -1 ? this.url.getDefaultPort() : this.url.getPort());
            traceLog.trace("Could not check directory availability using servlet.  HttpDirectoryServlet may be old, checking if host " + this.url.getHost() + " on port " + port);
            traceLog.trace("Exception occured: ", ioe, TraceLevel.FINEST);

            try
            {
                // check if the connection if https or not.
                java.net.HttpURLConnection uc = (java.net.HttpURLConnection)this.url.openConnection();
                Socket socket = null;
                if (uc instanceof HttpsURLConnection)
                {
                    final HttpsURLConnection sslUc = (HttpsURLConnection)uc;
                    sslUc.setSSLSocketFactory(this.sslSocketFactory);
                    final SSLSocketFactory ssf = sslUc.getSSLSocketFactory();
                    // Opening the socket is the whole test; nothing is written to it.
                    socket = ssf.createSocket(this.url.getHost(), port);
                }
                else
                {
                    socket = new Socket(this.url.getHost(), port);
                }

                if (socket != null)
                {
                    socket.close();
                }
            }
            catch (IOException ioe2)
            {
                // end of the road really.  connection doesn't exist for some reason.
                traceLog.trace("IOException occured: ", ioe2, TraceLevel.FINEST);
                return false;
            }
            // True here only means something accepts connections on that host and port, not that a
            // directory answers.
            return true;
        }
    }


    /**
     * This implementation does nothing.
     * @param userCert cert to use for client authentication
     * @param caCert cert of CA who signed user cert
     * @param userPrivateKey private key of the user.
     */
    public void setClientCredentials(X509Certificate userCert,
                                     X509Certificate caCert,
                                     PrivateKey userPrivateKey)
    {



    }



    /**
     * Specifies the connection timeout of the socket in seconds.
     *
     * @param seconds Time in seconds, if invalid (eg. less than 0) this routine will not do anything
     */
    public void setConnectionTimeout(int seconds)
    {
        if (seconds >= 0)
        {
            // For example, 5 becomes 5000. Zero is accepted. Values above 2147483 seconds overflow
            // int.
            this.connectionTimeout = seconds*1000;  // HttpConnection expects milliseconds
        }
    }

    /**
     * Sets the read timeout of the socket connection when attempting to read from the stream.
     *
     * @param seconds Time in seconds, if invalid (eg. less than 0) this routine will not do anything
     */
    public void setReadTimeout(int seconds)
    {
        if (seconds >= 0)
        {
            // For example, 30 becomes 30000. Values above 2147483 seconds overflow int.
            this.readTimeout = seconds*1000;  // HttpConnection expects milliseconds
        }
    }
}
