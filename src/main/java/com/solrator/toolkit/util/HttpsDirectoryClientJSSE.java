package com.solrator.toolkit.util;

import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.net.HttpConnection;
import com.solrator.toolkit.x509.LdapDirectory;

import iaik.utils.Util;
import iaik.x509.X509CRL;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.TimeLimitExceededException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * HttpsDirectoryClientJSSE - Uses a CA's HttpsDirectoryServlet to retrieve certificates and CRLs. Client authentication is
 * not supported.
 */
public class HttpsDirectoryClientJSSE implements LdapDirectory {
	/**
	 * Trace logging utility.
	 */	
	static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.util.HttpsDirectoryClientJSSE", "HttpsDirectoryClientJSSE");

	/**
	 * The fully qualified URL to the HttpDirectoryServlet.
	 */
	private URL url;
	/** Buffer size in bytes for read/write operations */
	private static final int BUFFER_SIZE = 4*1024;
	
	/** The maximum bytes allowed to be read using the readStream().  Default to 2 Mb. **/
	private static long maxAllowedBytes = 2*1024*1024;

	/** The default timeout is 10 seconds **/
	public final static int DEFAULT_TIMEOUT = 10000;	

	/**
	 * connectionTimeout, in milliseconds
	 */
	private int connectionTimeout;

	/**
	 * readTimeout, in milliseconds
	 */
	private int readTimeout;

	/** The stream handler used to open URL connections */
	private URLStreamHandler streamHandler;

	/** The SSL socket factory and hostname verifier used for this client's connections */
	private SSLSocketFactory sslFactory;
	private HostnameVerifier hostVerifier;

	/**
	 * Constructor for the HttpsDirectoryClientJSSE object
	 * 
	 * @param urlIn
	 *            the fully qualified URL to the HttpsDirectoryServlet, ex.:
	 *            "https://hostname:port/toolkit/HttpsDirectoryServlet" If no
	 *            port is specified will use default port 443.
	 * @exception MalformedURLException
	 *                The exception occurs when a malformation in a string
	 *                representation of an URL is found.
	 * @exception UnknownHostException
	 *                The exception occurs when a the IP address of a host could
	 *                not be determined.
	 * @exception IOException
	 *                A general class of exceptions produced by failed or
	 *                interrupted I/O operations.
	 */
	public HttpsDirectoryClientJSSE( String urlIn )
			throws MalformedURLException, UnknownHostException, IOException {
		this( urlIn, null, null, null );
	}

	/**
	 * Constructor for the HttpsDirectoryClientJSSE object
	 * @param urlString The fully qualified URL of the HttpsDirectoryServlet, usually of the form "https://hostname:port/toolkit/HttpsDirectoryServlet".
	 * If the port is not specified, the default port 443 will be used. 
	 * @param sslFactory An implementation of <code>SSLSocketFactory
	 * </code> abstract class. If null the current default SSLSocketFactory will be used.
	 * @param hostVerifier An implementation of <code>HostnameVerifier
	 * </code> interface. If null the current default HostnameVerifier will be used.
	 * @param urlStreamHandler	An implementation of <code>URLStreamHandler
	 * </code> class.
	 * @exception MalformedURLException
	 *                The exception occurs when a malformation in a string
	 *                representation of an URL is found.
	 * @exception UnknownHostException
	 *                The exception occurs when a the IP address of a host could
	 *                not be determined.
	 * @exception IOException If an I/O error has occured.
	 */
	public HttpsDirectoryClientJSSE( String urlString,
			SSLSocketFactory sslFactory, HostnameVerifier hostVerifier,
			URLStreamHandler urlStreamHandler ) throws 	MalformedURLException, UnknownHostException, IOException {

		// maxAllowedBytes is static, so this property, read in every constructor, changes the
		// limit for all instances. A non-numeric value throws a NumberFormatException.
		String maxValue = 
			System.getProperties().getProperty("com.solrator.toolkit.util.net.HttpConnection.MaxAllowedBytes");
		if (maxValue != null) {
			maxAllowedBytes = Long.parseLong(maxValue);
		}
		
		connectionTimeout = DEFAULT_TIMEOUT;
		readTimeout = DEFAULT_TIMEOUT;

		// The handler passed in is kept and reused when building each request URL, so all requests
		// go through it.
		url = new URL(null, urlString, urlStreamHandler);
		this.streamHandler = urlStreamHandler;

		if (sslFactory == null) {
			sslFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		}
		if (hostVerifier == null) {
			hostVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		}
		// They are kept for this client's own connections; the process-wide defaults are left
		// as they are.
		this.hostVerifier = hostVerifier;
		this.sslFactory = sslFactory;
		traceLog.trace("Using HttpsDirectoryClientJSSE with toolkit Version: "
				+ com.solrator.toolkit.util.Version.getInfo());
	}

	/**
	 * Constructor for the HttpsDirectoryClientJSSE object
	 * @param dirClient
	 * 		An existing HttpsDirectoryClientJSSE object
	 */
	public HttpsDirectoryClientJSSE( HttpsDirectoryClientJSSE dirClient ) {

		String maxValue = 
			System.getProperties().getProperty("com.solrator.toolkit.util.net.HttpConnection.MaxAllowedBytes");
		if (maxValue != null) {
			maxAllowedBytes = Long.parseLong(maxValue);
		}
		connectionTimeout = DEFAULT_TIMEOUT;
		readTimeout = DEFAULT_TIMEOUT;

		// The source client's values replace the defaults set just above. The URL, stream
		// handler, SSL socket factory and hostname verifier are shared, not duplicated.
		connectionTimeout = dirClient.connectionTimeout;
		readTimeout = dirClient.readTimeout;
		streamHandler = dirClient.streamHandler;
		sslFactory = dirClient.sslFactory;
		hostVerifier = dirClient.hostVerifier;
		url = dirClient.url;
	}

	/**
	 * Get the URL associated with this directory.  
	 * @return The URL for this directory.
	 */
	public URL getURL() {
		return this.url;
	}

	/**
	 * Attempts to open a HttpURLConnection to the Servlet.
	 * 
	 * @param dn
	 *            The distinguished name of the certificate subject.
	 * @param attr
	 *            The name of the attribute to find.
	 * @param testAvailability
	 *            If set true, only the servlet availability is queried, using
	 *            checkAvailable=true in the request. In this case, attr and dn are not needed.
	 * @return The HttpURLConnection object.
	 * @exception IOException
	 *                The exception occurs when the connection to the HTTPS server
	 *                cannot be established.
	 */
	HttpURLConnection openConnection( String dn, String attr, 
			boolean testAvailability) throws IOException {

		if (dn == null) {
			dn = "";
		}
		if (attr == null) {
			attr = "";
		}

		String request = null;
		if (testAvailability) {
			request = this.url.toString() + "?checkAvailable=true";
		}
		else {
			// The DN is sent base64-encoded and then URL-encoded, so its characters need no
			// escaping in the query. A null DN becomes the base64 of an empty string.
			byte [] dnBytes = Util.Base64Encode(Util.toASCIIBytes(dn));
			String base64AndCrLf = new PEMString(Util.toASCIIString(dnBytes)).getPemString();
			String encodedString = URLEncoder.encode(base64AndCrLf, "US-ASCII");
			request = this.url.toString() + "?attribute=" + attr + "&data=" + encodedString;
		}
		traceLog.trace("URL to connect to: " + request );

		URL urlWithEncodedString = new URL(null, request, this.streamHandler);

		HttpURLConnection httpIn = null;
		try {
			httpIn = (HttpURLConnection) urlWithEncodedString.openConnection();
			if (httpIn instanceof HttpsURLConnection) {
				((HttpsURLConnection) httpIn).setSSLSocketFactory(sslFactory);
				((HttpsURLConnection) httpIn).setHostnameVerifier(hostVerifier);
			}
			httpIn.setRequestProperty("Content-Type", "text/plain, text/html, text/*");
			httpIn.setRequestProperty("Accept", "text/plain, text/html, text/*");
			httpIn.setRequestMethod("GET");

		} catch (IOException ioEx) {
			// The request URL is kept in the message, but the original exception is not passed on
			// as a cause.
			traceLog.trace("Could not open URL: " + request, TraceLevel.FINEST);
			throw new IOException("Could not open URL: " + request);
		}
		return httpIn;
	}

	/**
	 * Handles the http connection.
	 * 
	 * @param httpIn
	 *            HttpURLConnection object.
	 * @return An array of byte arrays, each element decoded from one base64 line of the response,
	 * or null if the attribute was not found.
	 * @exception NamingException
	 *                The exception occurs when the servlet reports an error or when there are
	 *                problems communicating with the HTTPS server.
	 */
	byte[][] handleResponse( HttpURLConnection httpIn )
	throws NamingException{
		try {
			// Timeouts must be set before connect() or they have no effect on this connection.
			httpIn.setConnectTimeout(connectionTimeout);
			httpIn.setReadTimeout(readTimeout);
			httpIn.getErrorStream();

			String response = null;
			httpIn.setRequestMethod("GET");
			httpIn.connect();

			// Each servlet status maps to its own NamingException subtype, so callers can tell a
			// bad DN, a directory outage and a timeout apart.
			switch (httpIn.getResponseCode()) {
			case HttpURLConnection.HTTP_OK:
				byte[] retBytes = readStream(
							httpIn.getInputStream());

				if (retBytes == null) {
					throw new IOException("getAttributesByHttp():  Did not receive any data back from the servlet");
				}

				response = Util.toASCIIString(retBytes);
				traceLog.trace("Data from Server: " + response, TraceLevel.FINEST);
				httpIn.disconnect();

				// The servlet returns one base64 value per line, and each line becomes one element
				// of the result.
				String[] certs = response.split("\n");
				byte [][] certsInBytes = new byte[certs.length][];
				for( int i = 0; i < certs.length; i++ ) {
					certsInBytes[i] = (byte [])Util.Base64Decode(Util.toASCIIBytes(certs[i]));
				}
				return certsInBytes;
			case HttpURLConnection.HTTP_NOT_FOUND:
				traceLog.trace("Failed to find attribute: " + httpIn.getResponseMessage());
				// Not found leaves the switch and returns null, which getAttr and getCRLs pass on
				// as "no such attribute".
				break;
			case HttpURLConnection.HTTP_BAD_REQUEST:
				traceLog.trace("The DN is invalid: " + httpIn.getResponseMessage());
				// NamingException subtypes are not IOExceptions, so they bypass the catch below
				// and reach the caller unwrapped.
				throw new InvalidNameException(httpIn.getResponseMessage());
			case HttpURLConnection.HTTP_INTERNAL_ERROR:
				traceLog.trace("An exception occured in the servlet: " + httpIn.getResponseMessage());
				throw new NamingException(httpIn.getResponseMessage());
			case HttpURLConnection.HTTP_BAD_GATEWAY:
				traceLog.trace("The servlet was not able to communicate with the directory: " + httpIn.getResponseMessage());
				throw new CommunicationException(httpIn.getResponseMessage());
			case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
				traceLog.trace("Directory search timed out at the servlet: " + httpIn.getResponseMessage());
				throw new TimeLimitExceededException(httpIn.getResponseMessage());
			default:
				traceLog.trace("Unknown HTTP error code returned from servlet: " + httpIn.getResponseMessage());
				throw new NamingException("Unknown HTTP error code returned from servlet: " + httpIn.getResponseCode());
			}

		} catch (IOException ie) {
			// Only I/O failures are wrapped here, with the original exception kept as the root
			// cause.
			CommunicationException ce = new CommunicationException("IO error communicating with servlet");
			ce.setRootCause(ie);
			throw ce;
		}

		return null;
	}

	/**
	 * Checks to see if the servlet is available on the server.
	 * 
	 * @param httpIn
	 *            HttpURLConnection object.
	 * @return an indication of whether the servlet is available.
	 * @exception NamingException
	 *                The exception occurs when there are problems reading the response
	 *                returned by the HTTP/HTTPS server.
	 */
	boolean checkServletAvailable( HttpURLConnection httpIn )
	throws NamingException{
		HttpConnection conn = new HttpConnection(connectionTimeout, readTimeout);

		try {
			byte[] retBytes = conn.get(httpIn);

			String response = Util.toASCIIString(retBytes);

			//strip whitespace from the string, so no leading/trailing whitespace
			response = response.trim();

			traceLog.trace("Data from Server: " + response, TraceLevel.FINEST);

			httpIn.disconnect();
			// The servlet answers in text. Only a reply starting with "true" after trimming counts
			// as available. For example, "true\n" is available, while "false" or an empty reply is
			// not.
			if (!response.startsWith("true")) {
				return false;
			}
			else {
				return true;
			}
		} catch (IOException ie) {
			traceLog.trace("IO error communicating with servlet: " + ie.getMessage(), TraceLevel.FINEST);
			CommunicationException ce = new CommunicationException("IO error communicating with servlet");
			ce.setRootCause(ie);
			throw ce;
		}
	}

	/**
	 * Attempts to get an attribute (e.g. <i>CertificateRevocationList</i> or
	 * <i>certificate</i>) from an entry in the directory.
	 * 
	 * @param dn
	 *            The distinguished name of the certificate subject.
	 * @param attr
	 *            The name of the attribute to find.
	 * @return An array of byte arrays, each byte array element representing data, or null if the
	 *            attribute was not found.
	 * @exception NamingException
	 *                The exception occurs when an error occurs communicating
	 *                with the HTTP/HTTPs server.
	 * @exception javax.naming.InvalidNameException
	 *                The exception occurs when the distinguished name supplied was not valid.
	 */
	public byte[][] getAttr( String dn, String attr )
	throws NamingException {

		HttpURLConnection httpIn = null;
		try {
			httpIn = openConnection(dn, attr, false);
		} catch (IOException ie) {
			CommunicationException ce = new CommunicationException("Could not connect to directory host");
			ce.setRootCause(ie);
			throw ce;
		}

		return handleResponse(httpIn);
	}

	/**
	 * Get the CRLs from a directory. The CRLs may be either certifcate
	 * revocation lists or authority revocation lists.
	 * 
	 * @param dn
	 *            LDAP Distinguished Name of the issuer of the CRL.
	 * @param authority
	 *            If this is set to true the Authority revocation lists (ARLs)
	 *            are retrieved. If it is set to false the certificate
	 *            revocation lists (CRLs) are retrieved.
	 * @return An array of X509CRLs.
	 * @exception NamingException
	 *                Exception occurs when there is an error retrieving CRL
	 *                using the servlet.
	 * @exception CRLException
	 *                Exception occurs when there is an error decoding the CRL
	 *                object.
	 */
	public X509CRL[] getCRLs( String dn, boolean authority )
	throws NamingException, CRLException
	{
		// A null DN yields null rather than a request with an empty DN.
		if (dn == null) {
			return null;
		}

		String certAttribute = authority ? "authorityRevocationList" : "certificateRevocationList";
		byte[][] attributes = getAttr(dn, certAttribute );
		if (attributes == null) {
			return null;
		}
		X509CRL[] crls = new X509CRL[attributes.length];
		for( int i = 0; i < attributes.length; i++ ) {
			// One CRL is decoded per returned value. A malformed value throws a CRLException and
			// no CRLs are returned.
			crls[i] = new X509CRL(attributes[i]);
		}
		return (crls);
	}

	/**
	 * Check to see if the directory is up and available.
	 * @return a boolean indicating whether the directory is available.
	 */
	public boolean isAvailable()
	{
		HttpURLConnection httpIn = null;
		try {
			//first open a connection specifically to check the servlets availability.
			httpIn = openConnection(null, null, true);
			// A reply that is not "true" returns false straight away. Only an exception leads to
			// the socket probe below.
			return checkServletAvailable(httpIn);

		} catch (Exception ex) {
			//if we get exception, then it is likely that the servlet is not available yet.
			int port = (this.url.getPort() == -1 ? this.url.getDefaultPort() : this.url.getPort());
			traceLog.trace("Could not check directory availability using servlet.  HttpDirectoryServlet may be old, checking if host "+this.url.getHost() + " on port "+port);
			traceLog.trace("Exception occured: ", ex, TraceLevel.FINEST);

			//if that fails, open the Url connection to the server and make sure that we can get open a Socket connection to 
			//the hostname and Port
			try {
				HttpURLConnection endPointConn = 
					(HttpURLConnection) this.url.openConnection();
				java.net.Socket sock;
				// Uses the connection's own SSL socket factory for https URLs, so the probe also
				// performs the TLS handshake, not just a TCP connect.
				if( endPointConn instanceof javax.net.ssl.HttpsURLConnection ) {
					// Try making a SSL connection with the URL
					javax.net.ssl.SSLSocketFactory factory;
					((HttpsURLConnection) endPointConn).setSSLSocketFactory(sslFactory);
					factory = ((HttpsURLConnection) endPointConn)
					.getSSLSocketFactory();
					sock = factory.createSocket(this.url.getHost(), port);
				} else {
					// Try making a connection with the URL
					sock = new java.net.Socket( this.url.getHost(), port);
				}
				// Reaching the host is taken as "available", even though the servlet itself was
				// not confirmed.
				if( sock != null) {
					//if socket was opened, then we connected to the host so directory is available
					sock.close();
				}

			} catch (IOException ioEx) {
				traceLog.trace("IOException occured: ", ioEx, TraceLevel.FINEST);
				// A failure in the servlet check and in the socket probe both end here with false.
				return false; //could not open the connection so directory is not available.
			}
		}
		return true; //got the socket connection, so directory is available
	}
	
	/**
	 *  Sets client credentials to identify and authenticate the owner of the message.
	 *  Since specifying client credentials is not supported, there is no implementation for
	 *  this method.
	 *  
	 *  @param signCert
	 *  	is the X509 certificate used for signing messages.
	 *  @param confCert
	 *  	is the X509 certificate used for decrypting messages.
	 *  @param privKey	
	 *  	is the private key associated with the certificate given by confCert.
	 */
	public void setClientCredentials( X509Certificate signCert, X509Certificate confCert,
			PrivateKey privKey ) { 	
		// there is no client authentication
	}

	/**
	 *  Sets the connection timeout, in seconds.
	 *  
	 *  @param timeoutSecs 	timeout in seconds
	 */
	public void setConnectionTimeout( int timeoutSecs) {
		//put timeout into milliseconds to be used with HTTP-Url connections.
		if (timeoutSecs >=0) {
			// 0 is passed through and means no timeout for HttpURLConnection. For example, 30
			// becomes 30000 ms. Negative values are ignored and the previous timeout is kept.
			connectionTimeout = timeoutSecs*1000;
		}
	}

	/**
	 * Sets the read timeout, in seconds.
	 * @param timeoutSecs	the timeout in seconds.
	 */
	public void setReadTimeout( int timeoutSecs) {
		//put timeout into milliseconds to be used with HTTP-Url connections.
		if (timeoutSecs >=0) {
			// Same conversion as the connection timeout. For example, 10 seconds becomes the 10000
			// ms default.
			this.readTimeout  = timeoutSecs*1000;
		}
	}


	/**
	 * Reads the entire stream and returns it, failing once more than maxAllowedBytes are read.
	 * 
	 * @param inputStream
	 *            An input stream object from which to read.
	 * @return An array of bytes from the input stream.
	 */
	private byte[] readStream( InputStream inputStream ) throws IOException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buf = new byte[BUFFER_SIZE];
		int c = 0;
		while( (c = inputStream.read(buf)) != -1 ) {
			outStream.write(buf, 0, c);
			// The check runs after each chunk, so up to BUFFER_SIZE more bytes than the limit can
			// be buffered before this throws. The default limit is 2097152 bytes.
			if (outStream.size()>maxAllowedBytes) {
				throw new IOException("The data being read is larger than the number of bytes allowed.  "+
						outStream.size()+" bytes were read using the HttpConnection class before exceeding the allowed limit of "+maxAllowedBytes+" bytes");
			}
		}
		outStream.flush();
		outStream.close();
		inputStream.close();
		// Returns an empty array, never null, when the stream ends immediately.
		return outStream.toByteArray();
	}
}
