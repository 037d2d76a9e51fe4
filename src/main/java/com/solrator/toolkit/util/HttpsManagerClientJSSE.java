package com.solrator.toolkit.util;

import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.net.HttpConnection;

import iaik.utils.Util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * HttpsManagerClientJSSE supports communicating with a Manager proxy servlet
 * over the HTTPS (Secure Sockets Layer) protocol.  This class supports the
 * use of JSSE.
 * @see com.solrator.toolkit.util.ManagerTransport
 */
public class HttpsManagerClientJSSE extends ManagerTransport
{
  /**
   * Trace log instance.
   */
  private static TraceLog log=TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.util.HttpsManagerClientJSSE","HttpsManagerClientJSSE");

  /**
   * URL where the servlet resides.
   */
  private URL url=null;

  /**
   * Stores whether or not a connection to the servlet URL could be opened.
   */
  private boolean connected = false;

  /**
   * Store cookies between requests.
   */
  private Vector<String> cookies=new Vector<String>();

  /**
   * Indicate whether or not we're starting a new session.
   */
  private boolean newSession=false;

  /**
   * Stores key-value pairs for HTTP Headers that we wish to add to the HTTP requests.
   * We initialize this lazily in <code>addHttpHeader</code>.
   *
   * @see addHttpHeader
   */
  private HashMap<String, String> headers=null;

  /**
   * String indicating the start of a new session.
   */
  public static final String REQUEST_BEGIN = "BEGIN";

  /**
   * String indicating a message continuing a session.
   */
  public static final String REQUEST_CONTINUE = "CONTINUE";

  /**
   * String indicating end of a session.
   */
  public static final String REQUEST_ENDSESSION = "ENDSESSION";

  /**
   * String indicating we are interested in reading the response back from the server.
   */
  public static final String RESPONSE_READ = "READ";

  /**
   * String indicating we are not interested in reading the response back from the server.
   */
  public static final String RESPONSE_NOREAD = "NOREAD";

  /**
   * String indicating that we are sending a PKIX4 message.
   */
  public static final String PROTOCOL_PKIX4 = "PKIX4";

  /**
   * String indicating that we are sending a PKIXCMP message.
   */
  public static final String PROTOCOL_PKIXCMP = "PKIXCMP";

  /**
   * Default timeout in miliseconds
   */
  public static final int DEFAULT_TIMEOUT=10000;

  /**
   * Connection timeout value in milliseconds.  Default is 10 seconds (10000) milliseconds
   */
  private int connectionTimeout=DEFAULT_TIMEOUT;

  /**
   * Read timeout value in milliseconds.  Default is 10 seconds (10000) milliseconds
   */
  private int readTimeout=DEFAULT_TIMEOUT;

  /**
   * Stream handler
   */
  private URLStreamHandler streamHandler;

  /**
   * Size of buffer for reading data in.
   */
  private static final int BUFFER_SIZE=4096;

  /**
   * Maximum size of data to read back after a POST.  Default is 2 MB
   */
  private static long maxResponseSize=2*1024*1024;


  /**
   * Creates a client for the servlet at the given address.
   */
  public HttpsManagerClientJSSE (String address)
    throws MalformedURLException, UnknownHostException, IOException
  {
    // The nulls keep the current HttpsURLConnection defaults and use the default stream handler
    // for the URL's protocol.
    this(address, null, null, null);
  }

  /**
   * Creates a client for the servlet at the given address and installs the
   * SSL socket factory and hostname verifier as the defaults used by
   * HttpsURLConnection.
   *
   * @param address Internet address of the servlet you are trying to access in the form of a String.
   * @param factory SSL Socket Factory for this connection.  This can be null.
   * @param verifier Hostname verifier specified by this connection.  This can be null.
   * @param sh The protocol handler for the URL.  This can be null.
   * @throws MalformedURLException exception thrown if the address is invalid.
   * @throws UnknownHostException
   * @throws IOException
   */
  public HttpsManagerClientJSSE (String address, SSLSocketFactory factory, HostnameVerifier verifier, URLStreamHandler sh)
    throws MalformedURLException, UnknownHostException, IOException  {

    // URL "https://www.foo.com:4500/servlet"
    // Protocol: https
    // Hostname: www.foo.com
    // Port: 4500
    // Filename: servlet
    initialize(address);

    //stores the new URL handler
    streamHandler=sh;

    //stores the socket factory
    if (factory==null)
    {
      factory = HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    //stores the verifier
    if (verifier==null)
    {
      verifier = HttpsURLConnection.getDefaultHostnameVerifier();
    }

    // This replaces the process-wide defaults, so every HttpsURLConnection opened afterwards in
    // the JVM uses this verifier and factory, not only this client. With null arguments the
    // current defaults are read and set back, leaving them unchanged.
    HttpsURLConnection.setDefaultHostnameVerifier(verifier);
    HttpsURLConnection.setDefaultSSLSocketFactory(factory);

    log.trace("Using HttpsManagerClientJSSE with toolkit Version: " + Version.getInfo());
  }

  /**
   * Parses the servlet address and creates the output buffer.
   */
  private void initialize (String address)
    throws MalformedURLException, UnknownHostException, IOException {

    url=new URL(address);

    //Create the buffer that collects outgoing data.
    out=new ByteArrayOutputStream(32768);
  }


  /**
   * This method is used to start a new session with the CA over HTTP.
   */
  @Override
  public void beginNewSession()
  {

    // This is cleared first so that a failed open leaves the client refusing to post or read until
    // a later call succeeds.
    connected=false;

    HttpURLConnection urlc;

    try
    {
      // This only creates and discards a connection object to check that the URL can be opened;
      // each POST and GET opens its own.
      urlc=(HttpURLConnection)(url.openConnection());
      urlc.disconnect();
      connected=true;
    }
    catch (IOException ioe)
    {
      log.trace("beginNewSession() - Exception thrown when trying to URL Connection! IP/port may be invalid: " + ioe.getMessage());
      return;
    }

    // This is reached only on success and makes the next post go out as REQUEST_BEGIN.
    newSession=true;
  }

  /**
   * Tells whether the servlet's host accepts a connection on the servlet's port.
   */
  @Override
  public boolean isAvailable()
  {
    try
    {
      new java.net.Socket(url.getHost(), getPort()).close();
      return true;
    }
    catch (IOException ioe)
    {
      return false;
    }
  }

  /**
   * This method is used to end the session with the CA over HTTP.
   */
  @Override
  public void endSession()
  {
    String encodedRequest;

    try
    {
      out.flush();
      // The buffer is emptied before posting, so whatever was buffered goes out with ENDSESSION
      // (possibly nothing) and is not sent again. A failed post is only logged.
      byte[] request=((ByteArrayOutputStream)out).toByteArray();
      ((ByteArrayOutputStream)out).reset();
      // The raw bytes are Base64-encoded and wrapped as PEM text because the servlet expects a
      // text body.
      encodedRequest=(new PEMString(Util.toASCIIString(Util.Base64Encode(request)))).getPemString();

      postRequest(encodedRequest,
                  REQUEST_ENDSESSION, // end session
                  RESPONSE_NOREAD,    // nobody cares what's read back
                  PROTOCOL_PKIXCMP);  // PKIXCMP protocol

      log.trace("SENT ENDSESSION TO MANAGER PROXY SERVLET");
    }
    catch (IOException ioe)
    {
      log.trace("endSession() - IOException in endSession",ioe);
    }
  }


  /**
   * This method is used to send data to the CA over HTTP.
   */
  void postToManager (byte[] data, boolean isReplyExpected)
    throws java.io.IOException
  {
    // Dump data as bytes
    if (log.isBasicTraceEnabled())
    {
      FileOutputStream fos = null;
      try
      {
        // This runs only when basic tracing is on and appends to a file in the working directory.
        // Any failure here is logged and does not stop the post.
        fos = new FileOutputStream("dataToAuthorityOverTunnel.dat", true);
        try
        {
          fos.write(data);
          fos.flush();
        }
        finally
        {
          fos.close();
        }
        log.trace("postToManager() - Wrote " + data.length + " bytes to debug file 'dataToAuthorityOverTunnel.dat'");
      }
      catch (IOException e)
      {
        log.trace("postToManager() - Unable to write to debug file 'dataToAuthorityOverTunnel.dat'", e);
      }
      catch (Exception e)
      {
        log.trace("postToManager() - Unable to open debug file 'dataToAuthorityOverTunnel.dat'", e);
      }
    }

    // This is checked after the debug dump, so data is dumped even when it will not be sent.
    if (!connected)
    {
      throw new IOException("postToManager() - Could not connect to " + url.toString());
    }

    String encodedData = (new PEMString(Util.toASCIIString(Util.Base64Encode(data)))).getPemString();

    try
    {
       log.trace("postToManager() - SENDING " + data.length + " binary bytes to servlet", TraceLevel.FINEST);
       log.trace("postToManager() - Base64 encoded " + encodedData.length() + " bytes", TraceLevel.FINEST);

      // Example: a second message that expects a reply sends
      // request=CONTINUE&response=READ&protocol=PKIXCMP.
      String requestType = REQUEST_BEGIN;
      String responseType = RESPONSE_READ;
      String protocolType = PROTOCOL_PKIXCMP;

      if (!newSession)
      {
        requestType = REQUEST_CONTINUE;
      }

      if (!isReplyExpected)
      {
        responseType = RESPONSE_NOREAD;
      }

      postRequest(encodedData,requestType,responseType,protocolType);

      // This is cleared only after a successful POST, so a failed first message is sent again as
      // BEGIN.
      newSession=false;
    }
    catch (IOException ioe)
    {
      log.trace("postToManager() - Could not POST data to servlet",ioe);
      throw ioe;
    }
  }


  /**
   * This method is used to retrieve data from the CA over HTTP.
   */
  byte[] readData()
    throws GeneralSecurityException
  {
    if (!connected)
    {
      throw new GeneralSecurityException("Could not connect to " + url.toString());
    }

    byte[] responseData=null;

    try
    {
      responseData=readManagerTransportMessage();
    }
    catch (IOException ioe)
    {
      log.trace("readData() - HttpsManagerClient.readData() exception", ioe);
    }
    return(responseData);
  }

  /**
   * This method is used to send a request via a POST over HTTPS. The actual
   * message body is a String in PEM (Privacy Enhanced Mail) format.
   *
   * @param body A string to send to the server as part of the body of the post.
   * @param requestType one of possible REQUEST_xxx values.
   * @param responseType one of possible RESPONSE_xxx values.
   * @param protocol one of possible PROTOCOL_xxx values.
   */
  private void postRequest(String body, String requestType, String responseType, String protocol) throws IOException
  {

    // Create the URL-encoded request String
    String requestString = URLEncoder.encode("request", "UTF-8") + "=" + URLEncoder.encode(requestType, "UTF-8");

    // The names and values are plain letters and pass through URLEncoder unchanged, e.g.
    // request=BEGIN&response=NOREAD&protocol=PKIXCMP.
    requestString += "&" + URLEncoder.encode("response", "UTF-8") + "=" + URLEncoder.encode(responseType, "UTF-8");

    requestString += "&" + URLEncoder.encode("protocol", "UTF-8") + "=" + URLEncoder.encode(protocol, "UTF-8");

    // Create an SSL URL connection
    String urlString=url.toString() + "?" + requestString;

    log.trace("--- BEGIN OF POST TO SERVLET ---");
    log.trace("THIS IS URL:  " + urlString, TraceLevel.FINEST);

    // Open Connection
    URL u = new URL(null, urlString, streamHandler);
    // When streamHandler is null, the default handler for the URL's protocol is used.
    HttpURLConnection urlConnection=(HttpURLConnection) u.openConnection();

    try
    {
      // HTTP RFC2616 requires uppercase method names
      urlConnection.setRequestMethod("POST");

      // Setup to write the POST data
      urlConnection.setDoOutput(true);

      //set HTTP headers in the POST
      urlConnection.setRequestProperty("Content-Length", String.valueOf(body.length()));
      urlConnection.setRequestProperty("Content-Type","text/plain");
      urlConnection.setRequestProperty("Host", url.getHost() + ":" + getPort());
      urlConnection.setRequestProperty("Accept", "text/plain, text/html, text/*");

      // These values are in milliseconds. Zero means wait indefinitely.
      urlConnection.setConnectTimeout(connectionTimeout);
      urlConnection.setReadTimeout(readTimeout);

      if (!cookies.isEmpty())
      {
        // adds cookies to the POST request
        log.trace("post() - There are " + cookies.size() + " cookies", TraceLevel.FINEST);
        // Stored cookies are sent in the order they were received, joined by semicolons.
        StringBuffer cookieList=new StringBuffer();
        for(int i=0;i<cookies.size();i++)
        {
          log.trace("post() - " + cookies.elementAt(i), TraceLevel.FINEST);
          cookieList.append(cookies.elementAt(i));
          if(i<cookies.size()-1){cookieList.append("; ");}
        }
        urlConnection.setRequestProperty("Cookie",cookieList.toString());
      }

      //add any HTTP headers that we have been asked to add
      if (headers!=null)
      {

        log.trace("post() - There are " + headers.size() + " headers", TraceLevel.FINEST);

        // These are applied after the fixed headers. addHttpHeader rejects the four fixed names,
        // but a "Cookie" entry here replaces the cookie list set above.
        for (String key : headers.keySet())
        {
          String headerValue = headers.get(key);
          log.trace("post() - " + key + " : " + headerValue, TraceLevel.FINEST);
          urlConnection.setRequestProperty(key,headerValue);
        }
      }

      // Setup output stream
      DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(urlConnection.getOutputStream(),100000));

      // Send POST data
      dos.writeBytes(body);
      dos.flush();

      log.trace("--- END OF POST TO SERVLET ---");
    }
    catch(IOException ioe)
    {
      log.trace("Error occured when configuring connection: " + ioe.getMessage());
      throw ioe;
    }

    // Parse out response
    log.trace("--- BEGIN POST-REPLY FROM SERVLET ---");

    String headerKey=null;
    String headerValue=null;
    String fullResponseData=null;

    try
    {
      // Throw IOException if it's anything but an OK message
      int responseCode=urlConnection.getResponseCode();

      // This exception, like every other one in this block, is caught below, printed and passed
      // on to the caller after the connection is closed.
      if(responseCode!=HttpURLConnection.HTTP_OK)
        throw new IOException("The http method " + urlConnection.getRequestMethod() + " was not accepted: " +
                              responseCode + " " + urlConnection.getResponseMessage());

      //Collecting data from Servlet
      byte[] rawBytes;
      InputStream is = urlConnection.getInputStream();

      // The body is read only for tracing and is limited to maxResponseSize. The reply data itself
      // is fetched later by a separate GET.
      rawBytes=readStream(is);
      fullResponseData=Util.toASCIIString(rawBytes);
      log.trace("Responce Data: " + fullResponseData, TraceLevel.FINEST);


      // log the headers and collect any cookies
      log.trace("--- START OF HEADERS ---", TraceLevel.FINEST);
      // Index 0 normally holds the status line with a null key. setCookie ignores a null key, so
      // only the trace uses it.
      headerValue=urlConnection.getHeaderField(0);
      if(headerValue!=null)
      {
        //the zero-index field usually holds the status line and has no key
        headerKey=urlConnection.getHeaderFieldKey(0);
        log.trace((headerKey==null?"":headerKey + ": ") + headerValue, TraceLevel.FINEST);
        setCookie(headerKey,headerValue);
      }
      // Header fields are numbered from 1 upward until the first null value.
      for(int i = 1; (headerValue=urlConnection.getHeaderField(i))!=null; i++)
      {
        headerKey=urlConnection.getHeaderFieldKey(i);
        log.trace((headerKey==null?"":headerKey + ": ") + headerValue, TraceLevel.FINEST);
        setCookie(headerKey,headerValue);
      }
      log.trace("---END OF HEADERS---", TraceLevel.FINEST);

      log.trace("--- END OF POST-REPLY FROM SERVLET ---");
    }
    catch(Exception ioe)
    {
      ioe.printStackTrace();
      urlConnection.disconnect();
      if (ioe instanceof IOException)
      {
        throw (IOException) ioe;
      }
      throw new IOException("Could not read the reply from the servlet: " + ioe.getMessage());
    }
  }


  /**
   * Checks the header key and if the key is Set-Cookie get the value and add
   * it to this objects list of cookies.
   *
   * @param headerKey key.
   * @param headerValue value.
   *
   */
  private void setCookie(String headerKey, String headerValue)
  {
    // only Set-Cookie headers are of interest

    if ((headerKey != null) && headerKey.equalsIgnoreCase("Set-Cookie"))
    {
      // cookies are delimited by commas that are followed by a NAME=value pair
      String[] currentCookieInfo = headerValue.split(",(?=[^;,]*=)");

      // Example: "a=1; Path=/, b=2" splits into "a=1; Path=/" and " b=2", which are stored as
      // "a=1" and " b=2" (the leading space is kept).
      if (currentCookieInfo.length > 1)
      {
        log.trace("setCookie() - More than 1 cookie set:  Parsing through cookies", TraceLevel.FINEST);
      }

      // parse through the array of cookies
      for (int j = 0; j < currentCookieInfo.length; j++)
      {
        // attributes follow the first semicolon
        int endIndex = currentCookieInfo[j].indexOf(";");

        // With no attributes, the whole piece is the cookie.
        if (endIndex == -1)
        {
          // current cookie does not contain any characters associated with
          // expiration or the path
          endIndex = currentCookieInfo[j].length();
        }

        // The actual NAME=value string
        String uniqueCookie = currentCookieInfo[j].substring(0, endIndex);
        log.trace("setCookie() - COOKIE = " + uniqueCookie, TraceLevel.FINEST);

        // Duplicates are matched on the exact NAME=value text, so a cookie whose value changes is
        // kept as an additional entry next to the old one.
        if (!cookies.contains(uniqueCookie))
        {
         //displays the unique cookies that are being stored
         log.trace("setCookie() - Storing Cookie: " + uniqueCookie);
         cookies.addElement(uniqueCookie);
        }
      } //for each cookie
    } //if cookie
  }

  /**
   * Reads a stream completely and closes it afterwards.
   * @param is the input stream to read.
   * @return the stream as a byte array.
   */
  private byte[] readStream(InputStream is) throws IOException
  {
    // This grows as needed. Its size is checked only after each chunk is written, so up to
    // maxResponseSize + BUFFER_SIZE - 1 bytes (2,097,152 + 4,095) can be held before the
    // exception.
    ByteArrayOutputStream baos=new ByteArrayOutputStream();
    byte[] buf=new byte[BUFFER_SIZE];
    int read;

    while((read=is.read(buf))!=-1)
    {
      baos.write(buf,0,read);
      //Bail out if the response is too large
      if (baos.size() > maxResponseSize)
      {
        throw(new IOException("The data being read is larger than the number of bytes allowed.  " +
                              baos.size() + " bytes were read using the HttpConnection class before exceeding the allowed limit of " + maxResponseSize + " bytes"));
      }
    }
    baos.flush();
    baos.close();
    is.close();
    return(baos.toByteArray());
  }

  /**
   * Reads the servlet's reply for the given connection using HttpConnection.
   * @param connection the prepared connection to the servlet.
   * @return the data returned by the servlet.
   */
  byte[] readViaHttpConnection(HttpURLConnection connection) throws IOException
  {
   // This uses the same connect and read timeouts as the POST.
   HttpConnection hc=new HttpConnection(connectionTimeout,readTimeout);
   byte[] response;

    try
    {
      response=hc.get(connection);
    }
    catch(IOException ioe)
    {
      // Only the original message is carried over into the new exception.
      throw new IOException("IO error communicating with servlet: " + ioe.getMessage());
    }
    return(response);
  }

  /**
   * This method is used to retrieve data from the Manager proxy servlet and
   * returns the Base64 decoded reply.
   */
  private byte[] readManagerTransportMessage () throws IOException, GeneralSecurityException
	{
    byte[] responseMessage;

		// Create an SSL URL connection
    String urlString=url.toString() + "?request=REPLY";

    log.trace("--- BEGIN CONTENTS OF GET REQUEST ---");
    log.trace(urlString);

    // Open Connection
    URL u = new URL(null, urlString, streamHandler);
    // The GET is sent with the same Host, Accept, cookies and extra headers as the POST so the
    // servlet can match it to the session.
    HttpURLConnection urlConnection=(HttpURLConnection) u.openConnection();

    urlConnection.setRequestProperty("Host", url.getHost() + ":" + getPort());
    urlConnection.setRequestProperty("Accept", "text/plain, text/html, text/*");


    if (log.isFinestTraceEnabled())
    {
      log.trace("GET ");
      log.trace("?request=REPLY HTTP/1.0");
      log.trace("Host: " + url.getHost() + ":" + getPort());
      log.trace("Accept: text/plain, text/html, text/*");
    }

    if (!cookies.isEmpty())
    {
      log.trace("readManagerTransportMessage() - There are " + cookies.size() + " cookies");
      StringBuffer cookieList=new StringBuffer();
      for(int i=0;i<cookies.size();i++)
      {
        log.trace("readManagerTransportMessage() - " + cookies.elementAt(i));
        cookieList.append(cookies.elementAt(i));
        if(i<cookies.size()-1){cookieList.append("; ");}
      }
      urlConnection.setRequestProperty("Cookie",cookieList.toString());
    }

    //add any HTTP headers that we have been asked to add
    if (headers!=null)
    {

      log.trace("readManagerTransportMessage() - There are " + headers.size() + " headers");

      for (String key : headers.keySet())
      {
        String headerValue = headers.get(key);

        log.trace("readManagerTransportMessage() - " + key + " : " + headerValue);
        urlConnection.setRequestProperty(key,headerValue);

      }
    }

    log.trace("--- END CONTENTS OF GET REQUEST ---");

    try
    {
      log.trace("--- START OF REPLY FROM MANAGER PROXY SERVLET ---");

      // use a raw HttpConnection in favor of HttpURLConnection
      responseMessage=readViaHttpConnection(urlConnection);

      // A null reply is turned into an IOException here, before decoding.
      if(responseMessage==null)
      {
        throw new IOException("readManagerTransportMessage() - Did not receive any data back from the servlet");
      }

      if (log.isFinestTraceEnabled())
      {
        log.trace("Data in reply: " + Util.toASCIIString(responseMessage));
      }

      log.trace("--- END OF REPLY FROM MANAGER PROXY SERVLET ---");
    }
    catch(IOException ioe)
    {
        log.trace("readManagerTransportMessage() - IOException communicating with servlet", ioe);
        throw(ioe);
    }

    // The whole reply is treated as Base64 text. The decoded bytes are what the caller sees.
    return(Util.Base64Decode(responseMessage));
	}


  /**
   * Posts the buffered data to the CA over HTTP and, if a reply is expected,
   * reads the response.
   */
  private byte[] readResponse (boolean isReplyExpected)
    throws IOException, GeneralSecurityException
  {
    byte[] response=null;

    out.flush();

    // If postToManager throws, reset is skipped and the data stays buffered for the next send.
    ByteArrayOutputStream baos = (ByteArrayOutputStream) out;
    postToManager(baos.toByteArray(), isReplyExpected);
    baos.reset();

    if (isReplyExpected)
    {
      // readData logs an IOException and returns null, which is raised again here as an
      // IOException.
      response = readData();

      if(response==null)
      {
        throw new IOException("The response from the Manager proxy servlet is null");
      }

      // Later reads through the inherited stream see only this reply.
      in=new ByteArrayInputStream(response);
      log.trace("readResponse() - Received " + response.length + " bytes from Authority");
    }

    return(response);
    }

  /**
   * This method is used to read a PKIX Message from the CA over HTTP.
   */
  @Override
  public byte[] readPKIXCMPResponse (boolean isReplyExpected)
    throws GeneralSecurityException, IOException
  {
    byte[] token = null;

    try
    {
      // An IOException is logged and thrown on; null comes back only when no reply is expected.
      token=readResponse(isReplyExpected);
    }
    catch (IOException e)
    {
      log.trace("readPKIXCMPResponse() - Exception thrown while reading PKIXCMPResponse: " + e.getMessage());
      throw e;
    }

    return token;
  }


  /**
   * This method is used to send the buffered Negative Poll Reply to the CA.
   */
  @Override
  public void readNegPollRep() throws IOException
  {
    this.out.flush();

    // The request is posted with a reply expected; the reply itself is not read here.
    ByteArrayOutputStream baos = (ByteArrayOutputStream) out;
    // The buffer is reset only after this post succeeds.
    postToManager(baos.toByteArray(), true);
    baos.reset();
  }

  /**
   * Adds HTTP headers to the requests sent to the servlet.  The following headers cannot be added:
   * <P>
   * <UL>
   * <LI>Host</LI>
   * <LI>Accept</LI>
   * <LI>Content-Type</LI>
   * <LI>Content-Length</LI>
   * </UL>
   * <P>
   * If a call to this method is used to add these headers, calling this method will have no effect,
   * as HttpsManagerClientJSSE sets these headers itself.
   *
   * @param key - the header name
   * @param value - the header value
   */
  public void addHttpHeader(String key, String value) throws IllegalArgumentException
  {
    //we lazy initialize the data structure used to store the properties
    if(headers==null)
    {
      // The map is created even when the key is rejected below. A null key throws a
      // NullPointerException here.
      headers=new HashMap<String, String>();
    }

    if (key.equalsIgnoreCase("host"))
    {
      //this is exclusively set by the client
      return;
    }

    if (key.equalsIgnoreCase("accept"))
    {
      //this is exclusively set by the client
      return;
    }

    if (key.equalsIgnoreCase("content-type"))
    {
      //this is exclusively set by the client
      return;
    }

    if (key.equalsIgnoreCase("content-length"))
    {
        //this is exclusively set by the client
        return;
    }

    // The map is case-sensitive: a second call with the same key replaces the value, but keys
    // differing only in case are both sent.
    headers.put(key,value);
  }

  /**
   * Gets the address of the Manager servlet.
   * @return the address in String format of the servlet that is being used
   * when connecting.
   */
  @Override
  public String getAddress()
  {
    return(url.toString());
  }

  /**
   * Gets the port used.  Defaults to the URL protocol's default port if the
   * URL object reports that the port is -1, invalid port.
   */
  @Override
  public int getPort()
  {
    if(url.getPort() == -1)
      return(url.getDefaultPort());
    else
      return(url.getPort());
  }


  /**
   * Provides a way to change the connection timeout that is used.
   *
   * @param timeout the time out value in seconds.  Values less than zero are ignored.
   */
  public void setConnectionTimeout(int timeout)
  {
    //a timeout value set to zero is an infinite timeout.  Negative values are ignored.
    if (timeout >= 0)
    {
      //convert seconds to milliseconds
      connectionTimeout = timeout * 1000;
    }
  }

  /**
   * Provides a way to change the timeout when reading a response from the servlet.
   *
   * @param timeout the time out value in seconds.  Values less than zero are ignored.
   *
   */
  public void setReadTimeout(int timeout)
  {
    //a timeout value set to zero is an infinite timeout.  Negative values are ignored.
    if (timeout >= 0)
    {
      //convert seconds to milliseconds
      readTimeout = timeout * 1000;
    }
  }

}
