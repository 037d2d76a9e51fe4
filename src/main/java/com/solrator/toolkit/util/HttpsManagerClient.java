package com.solrator.toolkit.util;

import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLSocket;
import iaik.security.ssl.Utils;
import iaik.utils.Util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**

  HttpsManagerClient
  <p>
    A servlet client that can run inside a Java applet or Java application.
    It communicates with ManagerProxyServlet using HTTP/SSL <i>POSTs</i>
    and <i>GET</i>s and provides methods for the ManagerTransport
    functions.

 */

public class HttpsManagerClient extends ManagerTransport {
 
  /*** TRACING */
  private static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.util.HttpsManagerClient", "HttpsManagerClient");
    
  private URL                 url = null;
  private int                 port;
  private boolean             connected = false;
  private Vector              cookies = new Vector();
  private boolean             requestPending = false;
  private String              proxyHost = null;
  private int                 proxyPort;
  private Vector              httpHeaders = null;
  private Map          	      proxyHeaders = new Hashtable();
  private SSLClientContext    sslContext = null;
  private FileOutputStream    sslDebugStream = null;

  /**
   * HTTP Requests
   */
  public static final String REQUEST_BEGIN = "BEGIN";
  public static final String REQUEST_CONTINUE = "CONTINUE";

  /**
   * Responses
   */
  public static final String RESPONSE_READ = "READ";
  public static final String RESPONSE_NOREAD = "NOREAD";
  
  /**
   * Protocols
   */
  public static final String PROTOCOL_PKIX4 = "PKIX4";
  public static final String PROTOCOL_PKIXCMP = "PKIXCMP";

  /**
   * Constructor - creates a new SSLClientContext restricted to the RSA cipher suites
   */
  public HttpsManagerClient(String ManagerProxyServletURL, int undefinedDefaultPort, String theRecipientAddress)
         		throws MalformedURLException, UnknownHostException, IOException {
    
    configure(ManagerProxyServletURL, undefinedDefaultPort, theRecipientAddress);
    
    sslContext = new SSLClientContext();
    sslContext.setEnabledCipherSuites(CipherSuite.CS_RSA);
  }
  
  /**
   * Constructor - use the SSLClientContext that is passed
   */
  public HttpsManagerClient(String ManagerProxyServletURL, int undefinedDefaultPort, String theRecipientAddress, SSLClientContext aSSLContext) 
  		throws MalformedURLException, UnknownHostException, IOException {
  		  
  	configure(ManagerProxyServletURL, undefinedDefaultPort, theRecipientAddress);
  	
  	sslContext = new SSLClientContext(aSSLContext);  
  }
  
  /**
   * Common configuration between constructors
   */
  private void configure(String ManagerProxyServletURL, int undefinedDefaultPort, String theRecipientAddress)
				throws MalformedURLException,UnknownHostException, IOException {
    
    String interURL = ManagerProxyServletURL;
    
    if (interURL.toLowerCase().startsWith("https")) {
       
      interURL="http"+interURL.substring(5);
    }

    url = new URL(interURL);

    // getPort() returns -1 when the URL names no port, and then the caller's default is used
    // rather than any scheme default.
    if (url.getPort() != -1) {
      port = url.getPort();
    } else {
       port = undefinedDefaultPort;
    }

    recipientAddress = theRecipientAddress;
    
    DNSLookup();
      
    // endSession and readResponse cast this buffer to ByteArrayOutputStream, so it must stay one;
    // 32768 is only the starting capacity.
    out = new ByteArrayOutputStream(32768); // for storing request data

    proxyHost = System.getProperty("https.proxyHost");
      
    // proxyPort defaults to 80 only when https.proxyHost is set; otherwise it stays 0, and
    // setWebProxy below gets a null host and skips its probe.
    if (proxyHost != null) {
     
      proxyPort = Integer.getInteger("https.proxyPort", 80).intValue();
    }
      
    // With a proxy configured, this opens a plain TCP socket to it, so construction fails with an
    // IOException if the proxy cannot be reached.
    this.setWebProxy(proxyHost, proxyPort);  
    
  }
  
  
  /**
   * beginNewSession
   * <p>
   * Checks that an SSL connection to the server (or the proxy) can be
   * opened with the SSLClientContext and records the result.
   */
  @Override
  public void beginNewSession() {

    // Reset first so a failed probe leaves the client unconnected; postToManager and readData
    // then throw.
    connected = false;
    try {
      SSLSocket sock = null;
      if (proxyHost == null) {
        // This socket is only a probe and is closed at once; every request later opens its own
        // socket through openSocket.
        sock= new SSLSocket(url.getHost(), port, sslContext);
      } else {
        sock = new SSLSocket(proxyHost, proxyPort, sslContext);
      }
      sock.close();
      connected = true;
    } catch (IOException ioe) {
      traceLog.trace("beginNewSession() - Exception thrown when trying to create socket! IP/port may be invalid: " + ioe.getMessage());
      return;
    }
    // Set only after a successful probe, so the next post carries request=BEGIN.
    requestPending = true;

  }
  

  /**
   * Tells whether an SSL connection to the server (or the proxy) can be opened, as
   * beginNewSession checks.
   */
  @Override
  public boolean isAvailable() {
    try {
      (proxyHost == null ? new SSLSocket(url.getHost(), port, sslContext) : new SSLSocket(proxyHost, proxyPort, sslContext)).close();
      return true;
    } catch (IOException ioe) {
      return false;
    }
  }

  /**
    Terminate the current data transfer session.
   */
  @Override
  public void endSession() {

    // The buffer is emptied before the post, so its data is dropped even if the post fails.
    // IOExceptions are only logged, and connected is not checked here.
    try {
      	// Get data from the request buffer
      	out.flush();
      	byte[] reqData = ((ByteArrayOutputStream) out).toByteArray();
      	((ByteArrayOutputStream) out).reset();
      	
      	// Base-64 encode it to ASCII data
      	String reqString = new PEMString(Util.toASCIIString(Util.Base64Encode(reqData))).getPemString();
      	
        StringBuffer queryStringBuf = new StringBuffer("?");
      	queryStringBuf.append("request=ENDSESSION");
	    queryStringBuf.append("&response="+HttpsManagerClient.RESPONSE_NOREAD);
    	queryStringBuf.append("&protocol="+HttpsManagerClient.PROTOCOL_PKIXCMP);
	
        // Transmit data over SSL.
        post(reqString, new String(queryStringBuf));
    	traceLog.trace("SENT ENDSESSION TO MANAGER PROXY SERVLET");
    } catch (IOException ioe) {
        traceLog.trace("endSession() - IOException in endSession", ioe);
    }
  }

  /**

    setClientCredentials

    <p>Set credentials in the SSL context.  This involves clearing the
    previous credentials and setting the client certificate chain
    (client certificate followed by the second certificate) together
    with the client's private key.
   */
  @Override
  public void setClientCredentials(X509Certificate clientCertificate,

	X509Certificate clientServerCertificate,

	PrivateKey clientPrivateKey){

      try {
  	  
	sslContext.clearClientCredentials();
	// Chain order is client certificate first, then the second certificate.
	X509Certificate[] value = new X509Certificate[2];
	value[0] = clientCertificate;
	value[1] = clientServerCertificate;

	sslContext.addClientCredentials(value, clientPrivateKey);

      } catch (Exception e)  {

          // If clearing succeeded but adding failed, the context is left with no client
          // credentials, and the caller is not told.
          traceLog.trace("setClientCredentials() - exception occured while clearing client credentials: "+e.getMessage());

      }
  

  }


  /**
   * postToManager()
   * Puts binary data into stream.
   */
  void postToManager(byte[] data, boolean waitForReply) throws IOException {
     
    if (traceLog.isBasicTraceEnabled()) {
 
      // Overwritten on every call, in the current working directory.
      FileOutputStream file = new FileOutputStream("dataToAuthorityOverTunnel.dat");
      file.write(data);
      file.flush();
      file.close();
      traceLog.trace("postToManager() - Wrote "+data.length+" bytes to debug file 'dataToAuthorityOverTunnel.dat'");
      
    }
      
    // Checked after the debug dump, so the dump is written even when the call then throws.
    if (!connected) {
    
      throw new IOException("postToManager() - Could not connect to "+url.toString());
    }

    // Base64 encode the data first
    String encodedData = new PEMString(Util.toASCIIString(Util.Base64Encode(data))).getPemString();
      
    try {
      
      traceLog.trace("postToManager() - SENDING "+data.length+" binary bytes to servlet");
      traceLog.trace("postToManager() - Base64 encoded "+encodedData.length()+" bytes");
        
      // For SSL tunnelling
      StringBuffer queryString = new StringBuffer("?");
      
      // The first post after beginNewSession sends BEGIN and later ones send CONTINUE. The flag is
      // cleared only after post returns, so a post that throws is retried as BEGIN.
      if (requestPending) {
      
         queryString.append("request="+REQUEST_BEGIN);

      } else {
          
         queryString.append("request="+REQUEST_CONTINUE);
      }
      
      if (waitForReply) {
    
         queryString.append("&response="+RESPONSE_READ);
     } else {
   
        queryString.append("&response="+RESPONSE_NOREAD);
     }

     queryString.append("&protocol="+PROTOCOL_PKIXCMP);
    
      // Transmit data over SSL.
      post(encodedData, new String(queryString));
      
      
      requestPending = false;

    } catch (IOException ioe) {

      traceLog.trace("postToManager() - Could not POST data to servlet", ioe);
      throw ioe; // rethrow

    }

  }

  /**
   * Reads the reply from the servlet; returns null if it could not be read.
   */
  byte[] readData() throws GeneralSecurityException {

    if (!connected) {
      
      throw new GeneralSecurityException("Could not connect to "+url.toString());
    }

    byte[] readData = null;
    
    try {
    
        readData = readReply();
    
    } catch (IOException ioe) {

        traceLog.trace("readData() - HttpsManagerClient.readData() exception", ioe);

    }

    return readData;
  }
  
  /**
    post
   */
  
  private void post(String encodedData, String queryString) throws IOException {
    SSLSocket sock = null;
    String line;    
    try {
        sock = openSocket();
        DataOutputStream os = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream(), 100000));
        os.writeBytes("POST ");
        os.writeBytes(url.getFile());
        // HTTP/1.0 keeps to one request per connection; the query string is appended to the path.
        os.writeBytes(queryString + " HTTP/1.0\r\n");
        os.writeBytes("Content-Type: text/plain\r\n");
        // The length is a char count. It equals the byte count because writeBytes writes one byte
        // per char and the Base64 text is ASCII.
        os.writeBytes("Content-Length: "+encodedData.length()+"\r\n");
        os.writeBytes("Host: "+url.getHost()+":"+port+"\r\n");
        os.writeBytes("Accept: text/plain, text/html, text/*\r\n");
      
  	    // Do any additional headers
	    if (httpHeaders != null) {
		for (int i=0; i < httpHeaders.size(); i++) {
  	  	  os.writeBytes((String) httpHeaders.elementAt(i));
		}
        }
  
        // Write out all the cookies for a previous sessions
        if (!cookies.isEmpty()) {
            for (int ix = 0; ix < cookies.size(); ix++) {
                os.writeBytes(cookies.elementAt(ix) + "\r\n");
            }
      }
  
    // A blank line ends the headers and the Base64 body follows.
    os.writeBytes("\r\n");
    os.writeBytes(encodedData);
      
    os.flush();
      
    traceLog.trace("--- BEGIN REPLY FROM SERVLET ---");
      
    // Now we look at the response
	InputStream sin = sock.getInputStream();
   	BufferedReader in = new BufferedReader(new InputStreamReader(sin));
	line = null;
	// Only header lines up to the first blank line are read and the body is ignored; end of stream
	// before that is an IOException.
	do  {
	    line = in.readLine();
		  traceLog.trace(line);
	      if(line == null)
				throw new IOException("post():  No data read from servlet");

	      if (line.startsWith("Set-Cookie")) {

				int semicolonIdx = line.indexOf(";");
		
				if (semicolonIdx == -1) {
				     semicolonIdx = line.length();
				}

				// Index 4 skips "Set-", turning "Set-Cookie: id=7; path=/" into "Cookie: id=7",
				// which is sent back as a request header.
				String cookie = line.substring(4, semicolonIdx); // Don't include the ';expires=...' part
		
			traceLog.trace("COOKIE = "+cookie);
		
				// Matching is on the whole string, so a new value for an existing cookie name is
				// appended beside the old one, not replaced.
				if (!cookies.contains(cookie)) {
				     cookies.addElement(cookie);
				}
	    }

	} while (line.length() != 0 && line != null);

    traceLog.trace("--- END OF REPLY FROM SERVLET ---");
      
    } catch (SocketException se) {
    
	    // The message text only chooses the trace line; the exception is rethrown either way.
	    if (!se.getMessage().toLowerCase().endsWith("closed")) {
	    	
	    	traceLog.trace("post() - Socket exception", se);
	    
	    } else {
	
	    	traceLog.trace("post() - Servlet closed the socket.");
		
	    }
	    closeSocket(sock);
	    throw se;
	    
    } catch (IOException ioe) {
 
        // Other IOExceptions are logged and rethrown after the socket is closed.
        traceLog.trace("post() - IOException communicating with servlet", ioe);
        closeSocket(sock);
        throw ioe;
    }
  
    try {
    
        if (sock == null)

    	    throw new IOException("post() - Socket could not be closed because it was null!");
        sock.close();
    
    } catch (IOException ioe) {
 
	    traceLog.trace("post() - Exception closing socket", ioe);
	    if (sock == null) {
     	   throw new IOException("post() - Socket is null: "+ ioe.getMessage());
        }
    } 
  }
  

  /**
    readReply

    Sends a GET request to the ManagerProxy Servlet and returns the
    Base64 decoded reply data, or null if there is none.

   */

  private byte[] readReply() throws IOException, GeneralSecurityException{

    String line;
    byte[] responseData = null;
    SSLSocket sock = null;
    
    try {

	    sock = openSocket();
    	OutputStream sos = sock.getOutputStream();
	    PrintWriter os = new PrintWriter(sos, false);
		
	    // Send a request back with the session cookies
	    // asking whether anything is ready.
		
	    os.print("GET ");
	    os.print(url.getFile());
	    // The REPLY request carries no body; the session is identified by the cookies sent below.
	    os.print("?request=REPLY HTTP/1.0\r\n");
	    os.print("Host: "+url.getHost()+":"+port+"\r\n");
	    os.print("Accept: text/plain, text/html, text/*\r\n");
	
	    // Do any additional headers
	    if (httpHeaders != null) {
    		for (int ix = 0; ix < httpHeaders.size(); ix++) {
			os.print((String) httpHeaders.elementAt(ix));
		}
	    }
	    
	    // Write out all the cookies for a previous sessions
	    if (!cookies.isEmpty()) {
	    	for (int ix = 0; ix < cookies.size(); ix++) {
	    		os.print(cookies.elementAt(ix) + "\r\n");
	        }
	    }
	  
	    os.print("\r\n");
	    os.flush();
	 
	    // This trace mirrors the request just sent and does not affect what goes on the wire.
	    if (traceLog.isBasicTraceEnabled()) {
    
        traceLog.trace("SENT GET TO MANAGER PROXY SERVLET");
        traceLog.trace("--- BEGIN CONTENTS OF GET REQUEST ---");
        traceLog.trace("GET ");
        traceLog.trace(url.getFile());
		    traceLog.trace("?request=REPLY HTTP/1.0\r\n");
		    traceLog.trace("Host: "+url.getHost()+":"+port+"\r\n");
		    traceLog.trace("Accept: text/plain, text/html, text/*\r\n");
		
	    // Do any additional headers
        if (httpHeaders != null) {
        	for (int ix = 0; ix < httpHeaders.size(); ix++) {
        	     traceLog.trace("readManagerTransportMessage() - "+((String) httpHeaders.elementAt(ix)).trim());
        	}
        }
    
        // Write out all the cookies for a previous sessions
        if (!cookies.isEmpty()) {
          for (int ix = 0; ix < cookies.size(); ix++) {
            traceLog.trace("readManagerTransportMessage() - "+cookies.elementAt(ix));
          }
        }
      
	    traceLog.trace("--- END CONTENTS OF GET REQUEST ---");
	    traceLog.trace("--- START OF REPLY FROM MANAGER PROXY SERVLET ---");
            }
		
	    // Now we look at the response
	    InputStream sin = sock.getInputStream();
	    BufferedReader in = new BufferedReader(new InputStreamReader(sin));
		
	    line = in.readLine();
	    if (line == null) {
	        throw new IOException("readManagerTransportMessage():  No data read from servlet");
	    } else {
        	traceLog.trace(line);
	    }

	    // A status line containing "No Content" means there is nothing to read, and null is
	    // returned.
	    if (line.indexOf("No Content") == -1) { // Not the No Content response
		
    		do  {
    		     
        	    line = in.readLine();
            if (line == null) {
      				throw new IOException("readManagerTransportMessage():  No data read from servlet");
            } else {
        	   traceLog.trace(line);
            }

            // The body is expected as a single Base64 line after the blank line; only that line is
            // decoded.
            if(line.length() == 0) { // The next line should be our data
        		
            	line = in.readLine();
              traceLog.trace(line);
        		if (line != null) {
        		     responseData = Util.Base64Decode(Util.toASCIIBytes(line));
        		}
    
        		break;
    		}
    
	    } while(line != null);

	    }
		
	    traceLog.trace("--- END OF REPLY FROM MANAGER PROXY SERVLET ---");
		
    } catch (SocketException se) {
   	
	    if (!se.getMessage().toLowerCase().endsWith("closed")) {
	    	
	    	traceLog.trace("readManagerTransportMessage() - Socket exception", se);
	     } else {
	    	traceLog.trace("readManagerTransportMessage() - Servlet closed the socket.");		
	    }
	    closeSocket(sock);
	    throw se;
	    
    } catch (IOException ioe) {
    
        traceLog.trace("readManagerTransportMessage() - IOException communicating with servlet", ioe);
	    closeSocket(sock);
	    throw ioe;
    }
  
  try {
      // Close failures are only logged, so data already read is still returned.
      if (sock == null) throw new IOException("readManagerTransportMessage() - Socket could not be closed because it was null!");
      sock.close();
    } catch (IOException ioe) {
      traceLog.trace("readManagerTransportMessage() - Exception closing socket", ioe);
    }
    return responseData;
  }


  private static void closeSocket(SSLSocket sock) {
    if (sock == null) return;
    try {
      sock.close();
    } catch (IOException ce) {
      traceLog.trace("closeSocket() - Exception closing socket", ce);
    }
  }

  private SSLSocket openSocket() throws IOException {
 
    SSLSocket sock = null;
    
    if (proxyHost == null) {
     
      sock = Utils.proxyConnect(url.getHost(), port, sslContext, proxyHeaders);
      
    } else {
   	    // The proxy name is resolved again on every connection.
   	    InetAddress proxyInet = InetAddress.getByName(proxyHost);
        sock = Utils.proxyConnect(url.getHost(), port, sslContext, proxyInet, proxyPort, proxyHeaders);
    }
    if (traceLog.isBasicTraceEnabled()) {
        // Overwritten for each new socket, so it holds only the latest connection; the stream of
        // the one before is closed first.
        if (sslDebugStream != null) {
          sslDebugStream.close();
        }
        sslDebugStream = new FileOutputStream("HttpsManagerClient_ssl.log", false);
        sock.setDebugStream(sslDebugStream);
    }
    
    sock.setSoTimeout(getSoTimeout());
    // A negative linger value turns SO_LINGER off: -1 gives (false, 0) and 5 gives (true, 5).
    sock.setSoLinger(getSoLinger() >= 0, Math.max(getSoLinger(), 0));
    return sock;
  }
  
  /**
   * Posts the buffered request data to the ManagerProxy Servlet and,
   * if requested, reads the reply.
   * 
   * @param theWaitForReplyFlag a boolean telling the transport protocol to run in synchronous mode.
   *  
   */
  private byte[] readResponse(boolean theWaitForReplyFlag) throws IOException, GeneralSecurityException {
  
    byte[] replyData = null;
    
    // First write our data to the buffer as usual
    out.flush();
    ByteArrayOutputStream bos = (ByteArrayOutputStream) out;
    byte[] reqData = bos.toByteArray();
    // The buffer is reset only after the post returns, so a post that throws leaves the request
    // data in place.
    postToManager(reqData, theWaitForReplyFlag);
    bos.reset();
    // Now we get the reply
    if (theWaitForReplyFlag) {
    	replyData = readData();
    	if (replyData != null) {
    		in = new ByteArrayInputStream(replyData);
    		traceLog.trace("readResponse() - Received "+replyData.length+" bytes from Authority");
    	} else {
    		throw new IOException("readResponse() - Could not read any data from the Manager");
    	}
    }  
    return replyData;
  }

  /**
   * readPKIXCMPResponse
   */
  @Override
  public byte[] readPKIXCMPResponse(boolean theWaitForReplyFlag) throws GeneralSecurityException, IOException
  {
    byte[] toret = null;
    // IOExceptions are logged and thrown on to the caller.
    try {
    	toret = readResponse(theWaitForReplyFlag);
    } catch (IOException ioe) {
    	traceLog.trace("readPKIXCMPResponse() - Exception thrown while reading PKIXCMPResponse: "+ioe.getMessage());
    	throw ioe;
    }
    return toret;
  }



  @Override
  public void readNegPollRep() {
	//Don't need to implement this
  }

  /**
   * setWebProxy
   * 
   * @param host a String representing the host or IP address of the proxy host
   * @param port an int representing the port number of the proxy server
   */
  public void setWebProxy(String host, int port) throws UnknownHostException,IOException
  {
    proxyHost = host;
    proxyPort = port;

    // A null host turns proxying off and skips the reachability probe.
    if (proxyHost != null) {
      
      // check the proxy host works!
      Socket sock = new Socket(proxyHost, proxyPort);
      sock.close();
    }
  }

  /**
   * addHttpHeader
   *
   * Method to add http headers other than those already defined
   * internally. For example,
   *
   *	addHttpHeader("Authorization", Credentials);
   */

  public void addHttpHeader(String header, String value) throws IllegalArgumentException {

    if (httpHeaders == null)
	    httpHeaders = new Vector();

    // These headers are written by post and readReply themselves, so they are dropped silently
    // here. For example, ("Authorization", "Basic x") is stored as "Authorization: Basic x\r\n".
    if (header.equalsIgnoreCase("host")                 ||
 	header.equalsIgnoreCase("accept")               ||
        header.equalsIgnoreCase("content-type")         ||
        header.equalsIgnoreCase("content-length"))
        return;

    httpHeaders.addElement(header + ": " + value + "\r\n");
  }
  
  /**
   * addProxyHttpHeader
   * 
   * Add HTTP headers for calls to a proxy server only.
   * 
   */
  public void addProxyHttpHeader(String header, String value) {
	  // Sent on every openSocket call. Hashtable throws NullPointerException for a null header or
	  // value.
	  proxyHeaders.put(header, value);
	  
  }
  
}
