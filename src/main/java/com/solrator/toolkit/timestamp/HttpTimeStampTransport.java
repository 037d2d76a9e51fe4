package com.solrator.toolkit.timestamp;

import com.solrator.toolkit.asn1.tsp.TimeStampReq;
import com.solrator.toolkit.asn1.tsp.TimeStampResp;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Used to communicate with the Timestamp Authority (TSA) over HTTP.
 */
public class HttpTimeStampTransport implements TimeStampTransport {
	/**
	 * The reply type is compared with String.equals, so a Content-Type header with added
	 * parameters does not match and is rejected.
	 */
	private static final String REQUEST_CONTENT_TYPE = "application/timestamp-query";
	private static final String REPLY_CONTENT_TYPE = "application/timestamp-reply";
	/**
	 * Chunk size for each read. The whole reply is still collected in memory before decoding.
	 */
	private static final int BUFFER_SIZE = 4096;
	
	/**
	 * The default timeout . This timeout is used when requesting a time-stamp token from a TSA.
	 */
	public static final int DEFAULT_RECEIVE_TIMEOUT = 10000;
	
	/**
	 * The url to which to send the time stamp request
	 */
	private URL url;
	/**
	 * The maximum time to wait for the response 
	 */
	private int receiveTimeout;

	/**
     * Construct with a url to which to send time stamp request
     * 
     * @param urlString the url to which time stamp requests are sent. must use the
     * HTTP protocol.
     * 
     * @throws MalformedURLException thrown if the URL is invalid
	 * 
	 * @see #setUrl
	 */
	public HttpTimeStampTransport(String urlString) throws MalformedURLException {
		if (urlString == null) {
			throw new IllegalArgumentException("'url' cannot be null");
		}
		// setUrl accepts only the http protocol, so an https URL throws IllegalArgumentException.
		setUrl(new URL(urlString));
		// 10000 ms, that is 10 seconds, until setReceiveTimeout changes it.
		receiveTimeout = DEFAULT_RECEIVE_TIMEOUT;
	}
	
	/**
     * Construct with a url to which to send time stamp request
     * 
     * @param url the url to which time stamp requests are sent. must use the
     * HTTP protocol.
	 * 
	 * @see #setUrl
	 */
	public HttpTimeStampTransport(URL url) {
		if (url == null) {
			throw new IllegalArgumentException("'url' cannot be null");
		}
		setUrl(url);
		receiveTimeout = DEFAULT_RECEIVE_TIMEOUT;
	}
	
	/**
     * Sends a time stamp request to the Timestamp authority
     * 
     * @param timeStampReq the request
     * 
     * @return the response from the timestamp authority
     * 
     * @throws IOException thrown if any error occurs during the transport of the request or response
	 */
    public TimeStampResp requestTimeStamp(TimeStampReq timeStampReq) throws IOException {
        HttpURLConnection http = null;
        TimeStampResp timeStampResp = null;
        
        // Establish a connection
        try {
			// setUrl already limits the protocol to http. The ClassCastException branch covers a
			// handler that returns some other connection type.
			http = (HttpURLConnection)url.openConnection();
		} catch (IOException ioEx) {
			throw new IOException("Unable to connect to the Timestamp Authority: " + ioEx.getMessage());
		} catch (ClassCastException ccEx) {
			throw new IOException("The URL to the Timestamp Authority must use the HTTP protocol");
		}
        
        // The time stamp query and response
        byte[] timeStampQuery = null;
        byte[] timeStampResponse = null;
        
        // Prepare to send the time stamp request
        http.setDoOutput(true);
        // A URLConnection timeout of zero means no limit, so at least 1 ms is used.
        http.setConnectTimeout(Math.max(1, receiveTimeout));
        http.setReadTimeout(Math.max(1, receiveTimeout));
        // The method and headers must be set before getOutputStream, because HttpURLConnection
        // refuses changes once the request has started.
        http.setRequestProperty("Content-Type", REQUEST_CONTENT_TYPE);
        
        // Any failure while encoding or writing, runtime ones included, becomes an IOException,
        // and the connection is dropped.
        try {
        	// Set the request method
        	http.setRequestMethod("POST");
        	
        	// DER encode the request
        	timeStampQuery = DerCoder.encode(timeStampReq.toASN1Object());
            
        	// Send out the request
	        OutputStream os = http.getOutputStream();
	        os.write(timeStampQuery);
	        os.flush();
	        os.close();
		} catch (Exception encOutEx) {
			http.disconnect();
			throw new IOException("Unable to create and send the Time-Stamp request: " + encOutEx.getMessage());
		}
		
		try {
			// Opens the connection to the TSA
			http.connect();
		} catch (IOException connectEx) {
			http.disconnect();
			throw new IOException("Unable to open a connection to the Time-Stamp Authority: " + connectEx.getMessage());
		}
		
		// The finally block disconnects whether reading succeeds or fails.
		try {
			// Check response code
			int responseCode = http.getResponseCode();
			// Only 200 is accepted. Any other status fails, other 2xx codes included.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("The http request was not accepted by the Time-Stamp Authority: " + responseCode + " " + http.getResponseMessage());
			}
	        
	        // Check the content type of the response
	        String contentType = http.getContentType();
	        // A missing Content-Type header gives null, which also fails.
	        if (!REPLY_CONTENT_TYPE.equals(contentType)) {
	        	throw new IOException("The http response received from the Time-Stamp Authority has an invalid 'Content-Type': " +
	        					      "expected = '" + REPLY_CONTENT_TYPE + "', " +
	        					      "found = '" + contentType + "'");
	        }
	        
	        // Read the time stamp response
	        InputStream is = http.getInputStream();
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        byte[] buffer = new byte[BUFFER_SIZE];
	        int bytesRead = 0;
	        // The limit covers reading the body and is checked after each chunk; a single
	        // read() that blocks is cut short by the read timeout set on the connection.
	        long responseStartTime = System.currentTimeMillis();
	        while ((bytesRead = is.read(buffer)) != -1) {
		  		baos.write(buffer, 0, bytesRead);
		  		// Example: with 10000 ms, a reply whose chunks are still arriving after 10.5 s
		  		// fails, even if it would have completed soon after.
		  		if (System.currentTimeMillis() - responseStartTime > receiveTimeout) {
		  			throw new IOException("Timeout occured: A complete response was not received after " + receiveTimeout + " milliseconds of attempting to receive one");
		  		}
	  		}
	  		baos.flush();
	  		timeStampResponse = baos.toByteArray();
	  		
	  		baos.close();
	  		is.close();
	  		baos = null;
	  		is = null;
	  		
	  		try {
	  			// A decoding error becomes an IOException here, and the outer catch wraps it once
	  			// more.
	  			timeStampResp = new TimeStampResp(DerCoder.decode(timeStampResponse));
	  			timeStampResponse = null;
	  		} catch (CodingException codingEx) {
	  			throw new IOException("An error occurred while DER decoding the Time-Stamp response: " + codingEx.getMessage());
	  		}
		} catch (IOException readEx) {
			// Only the message of the original exception is kept, not the exception itself as a
			// cause.
			throw new IOException("An error occurred while receiving the Time-Stmap response from the Timestamp Authority: " + readEx.getMessage());
		} finally {
			// Disconnecting
			http.disconnect();
		}
 
  		return timeStampResp;
    }

    /**
     * Get the URL as which this http transport will be used to communicate to the timestamp authority
     * 
     * @return the url as which this http transport will be used to communicate to the timestamp authority
     */
	public URL getUrl() {
		return url;
	}
	
	/**
     * Sets the time to wait in milliseconds for a time stamp response to be received. By default,
	 * the receive timeout is set to 10 seconds
     * 
     * @param receiveTimeout the time to wait in milliseconds
	 * 
	 * @throws IllegalArgumentException thrown if the timeout is negative
	 */
	public void setReceiveTimeout(int receiveTimeout) throws IllegalArgumentException {
  	  // Zero is accepted. Reading then fails as soon as more than one millisecond has passed after
  	  // a chunk.
  	  if (receiveTimeout < 0) {
  		throw new IllegalArgumentException("'receiveTimeout' must not be a negative number");
  	  }
  	  this.receiveTimeout = receiveTimeout;
  	}
  	
  	/**
     * Gets the time to wait in milliseconds for a time stamp response to be received. 
	 * By default, the receive timeout is set to 10 seconds
     * 
     * @return the time to wait in milliseconds for a time stamp response to be received
	 */
  	public int getReceiveTimeout() {
  	  return receiveTimeout;
  	}

	/**
	 * Sets the URL used for communicating with the time stamp authority. The URL must specify
	 * the HTTP protocol
	 *
	 * @param url the time stamp authority url
	 * 
     * @throws IllegalArgumentException thrown if protocol specified by the URL is not 'http' 
	 */
	private void setUrl(URL url) throws IllegalArgumentException {
		// java.net.URL stores the protocol in lower case, so an "HTTP:" URL passes and "https"
		// does not.
		if (!"http".equals(url.getProtocol())) {
			throw new IllegalArgumentException("The URL must indicate the 'http' protocol");
		}
		this.url = url;
	}

}
