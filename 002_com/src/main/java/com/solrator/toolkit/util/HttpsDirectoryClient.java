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
 *  This class extends the {@link HttpDirectoryClient}
 *  to implement <code>LdapDirectory</code> with an HTTPS ssl connection.
 *  <p>
 *  When validating certificates from a directory of web pages, 
 *  this class can be used with the 
 *  {@link com.solrator.toolkit.CryptoEngineImpl}.
 */

public class HttpsDirectoryClient 
extends HttpDirectoryClient
implements LdapDirectory {

	/** An SSL Client Context.  */
	private SSLClientContext sslContext = null;

	/** Headers for proxy server connection.  */
	private Map proxyHeaders = new Hashtable();

	/** SSL debug log, opened once and shared by every connection. */
	private static FileOutputStream sslDebugStream;


/**
 *  Construct an object through which LDAP directory queries may be made 
 *  from web pages accessed using a secure HTTPS connection.
 *  <p>
 *  Note: the value of the system property "https.proxyHost" is used as the
 *  default web proxy if present.
 *  The value of the system property "https.proxyPort" is used as the port
 *  to connect to for an HTTPS tunnel through the proxy if present 
 *  (or 80 if not).
 *  <p>
 *  @param baseUrl The base URL
 *  (where "https" is <i>case-insenstive</i>)
 *  <p>
 *  @param port  Typically 443 for an Authority web server.
 *
 *  @exception MalformedURLException if (!url.startswith("http:")).
 *  @exception UnknownHostException thrown from URL constructor.
 *  @exception IOException on socket exception.
 */
public HttpsDirectoryClient(String baseUrl, int port)
throws MalformedURLException, UnknownHostException, IOException {

	super(
		((baseUrl.toLowerCase().startsWith("https")) ? 
			"http"+baseUrl.substring(5) : baseUrl), // caution: case-insensitive
		port, false);

	// create an SSL client context
	sslContext = new SSLClientContext();

	// if the user/application has not said which cipher suites to support,
	// we say we support RSA suites here.
	sslContext.setEnabledCipherSuites(CipherSuite.CS_RSA);


	// set web proxy if system property is set...
	m_proxyIP = System.getProperty("https.proxyHost");
	if (m_proxyIP != null) {
		m_proxyPort = Integer.getInteger("https.proxyPort", 80);
	}

	// redirect from a web server needs to know this host name.
	// Note set webProxy adjusts baseUrl to point to the proxy host.
	setWebProxy(m_proxyIP, m_proxyPort);
}//end constructor HttpsDirectoryClient.

/**
 *  Construct an object through which LDAP directory queries may be made 
 *  from web pages accessed using a secure HTTPS connection.
 *  <p>
 *  <b>Note:</b> the supplied SSLClientContext is <it>copied</it> so future
 *  changes to the SSLClientContext do not affect the properties used by this
 *  HttpsDirectoryClient.
 *  <p>
 *  <b>Note:</b> the value of the system property "https.proxyHost" is used as the
 *  default web proxy if present.
 *  The value of the system property "https.proxyPort" is used as the port
 *  to connect to for an HTTPS tunnel through the proxy if present 
 *  (or 80 if not).
 *  <p>
 *  @param baseUrl The base URL
 *  (where "https" is <i>case-insenstive</i>)
 *  <p>
 * @param  port  Typically 443 for an Authority web server.
 * @param  context SSL context to use.
 *
 *  @exception MalformedURLException if (!url.startswith("http:")).
 *  @exception UnknownHostException thrown from URL constructor.
 *  @exception IOException on socket exception.
 * @see com.solrator.toolkit.util.HttpsDirectoryClient#HttpsDirectoryClient(java.lang.String, int)
 */
public HttpsDirectoryClient(String baseUrl, int port, SSLClientContext context)
throws MalformedURLException, UnknownHostException, IOException {

	super(
		((baseUrl.toLowerCase().startsWith("https")) ? 
			"http"+baseUrl.substring(5) : baseUrl), // caution: case-insensitive
		port, false);

	// create an SSL client context
	sslContext = new SSLClientContext(context);

	m_proxyIP = System.getProperty("https.proxyHost");
	if (m_proxyIP != null) {
		m_proxyPort = Integer.getInteger("https.proxyPort", 80);
	}

	// redirect from a web server needs to know this host name.
	// Note; setWebProxy() adjusts baseUrl to point to the proxy host.
	setWebProxy(m_proxyIP, m_proxyPort);
}//end constructor HttpsDirectoryClient.

/**
 * Is the LDAP directory currently available?
 *
 *@return true if a connection to this directory could be opened.
 */
@Override
public boolean isAvailable() {
   boolean avail = false;
   try {
	  SSLSocket s = openSocket();
   	  s.close();
   	  avail = true;
   } catch( Exception e ) { }

   return avail;
}

	// Note openSocket may throw any number of different exceptions...

	private SSLSocket openSocket() throws java.io.IOException {
		SSLSocket s;
		if (m_proxyIP == null){
			s = Utils.proxyConnect(m_url.getHost(), m_port, 
				sslContext, proxyHeaders);
		} else {
			InetAddress proxyInetAddr =
				java.net.InetAddress.getByName(m_proxyIP);
			s = Utils.proxyConnect(
				m_url.getHost(), m_port, sslContext, 
				proxyInetAddr, m_proxyPort,
				proxyHeaders);
		}//endif use proxy.

		if (LdapOptions.isBasicTraceEnabled()) {
			synchronized (HttpsDirectoryClient.class) {
				if (sslDebugStream == null) {
					sslDebugStream = new FileOutputStream(
						"HttpsDirectoryClient_ssl.log", true);
				}
			}
			s.setDebugStream(sslDebugStream);
		}

		return s;
	}//end openSocket.

	/**
 * Retrieves the specified cRLDistributionPoint/certificate for the 
 * indicated X500Name's Distinguished Name attribute.
 *
 * Returns an array of byte arrays, each one being an X.509 cRLDistributionPoint/certificate.
 *
 *@param cn the cRLDistributionPoint/certificate Distinguished Name.
 *@param reqdAttr the cRLDistributionPoint/certificate attribute.
 *@return byte[][] An array of byte arraies, each one an ASN.1 cRLDistributionPoint/certificate.
 *@exception javax.naming.NamingException LDAP exceptions.
 */

@Override
public byte[][] getAttr(String cn, String reqdAttr)
throws javax.naming.NamingException {

   //--- Connect socket ---

   SSLSocket socket = null;

   try {
	   socket = openSocket();
   } catch( Exception openex ) {
		LdapOptions.trace(
			"No socket -- cannot respond to request for " +  reqdAttr +
			" at \"" + cn + "\"");
		NamingException ne =
			new CommunicationException("Could not connect to directory host");
		ne.setRootCause(openex);
		throw ne;
	}

	try {
		return getAttrFromSocket(
			socket, cn, reqdAttr, true/*showDetails*/, false/*writable*/);
	} catch(RuntimeException re) {
		try {
			socket.close();
		} catch(java.io.IOException ioex) {}
		throw re;
	}
	//not reached.
} //end getAttr


@Override
public void setClientCredentials( X509Certificate signCert, X509Certificate encryptCert, PrivateKey key)
{
	try
	{
		sslContext.clearClientCredentials();
		X509Certificate certs[] = new X509Certificate[2];
		certs[0] = signCert;
		certs[1] = encryptCert;
		sslContext.addClientCredentials( certs, key );
	}
	catch( Exception ex )
	{
		ex.printStackTrace();
		throw new IllegalArgumentException("Could not set client credentials", ex);
	}
}

/** Will be sent to proxy only (unless same as request headers).
 */
public void addProxyHttpHeader(String key, String value) {
	proxyHeaders.put(key, value);
}

}//end class HttpsDirectoryClient.
