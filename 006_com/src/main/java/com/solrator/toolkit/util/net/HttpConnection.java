package com.solrator.toolkit.util.net;

import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.Version;
import com.solrator.toolkit.x509.ValidationInfo;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;

/**
 * Sends HTTP GET and POST requests and reads the response body, bounded in size and guarded by
 * connect and read timeouts.
 */
public class HttpConnection {
	/**
	 * The trace log used by this class.
	 */
	private static TraceLog log = TraceLogFactory.getInstance()
			.getTraceLogInstance("com.solrator.toolkit.util.net.HttpConnection",
					"HttpConnection");

	/**
	 * Buffer size to use when reading from the input stream.
	 */
	private static final int BUFFER_SIZE = 4096;
	
    /**
     * The default (10 s) timeout in use.
     */
    public static final int DEFAULT_TIMEOUT = 10000;
    
    /**
     * The timeout (in ms) to use when starting a http connection. Negative
     * values are treated as 0.
     */
    private int connectTimeout = DEFAULT_TIMEOUT;
    
    /**
     * The timeout (in ms) to use when reading from a http connection. Negative
     * values are treated as 0.
     */
    private int readTimeout = DEFAULT_TIMEOUT;

    /**
     * Max number of bytes (2MB by default) that will be accepted, so that an
     * unlimited input stream is not read
     */
    private static long maxAllowedBytes = 2097152;


	/**
	 * Keeps both default timeouts. maxAllowedBytes is static, so the property read by any
	 * constructor applies to every instance. A non-numeric value throws NumberFormatException.
	 */
	public HttpConnection() {
		String maxBytesProp = System.getProperties().getProperty("com.solrator.toolkit.util.net.HttpConnection.MaxAllowedBytes");
    	if(maxBytesProp != null)
    	{
    		maxAllowedBytes  = Long.parseLong(maxBytesProp);
    	}

	}
	
	/**
	 * Class constructor with user-defined timeouts.
	 * @param connectTimeout the user-defined connect timeout.
	 * @param readTimeout the user-defined read timeout.
	 */
	public HttpConnection(int connectTimeout, int readTimeout) {
		String maxBytesProp = System.getProperties().getProperty("com.solrator.toolkit.util.net.HttpConnection.MaxAllowedBytes");
    	if(maxBytesProp != null)
    	{
    		maxAllowedBytes  = Long.parseLong(maxBytesProp);
    	}
		
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		
		// Negative timeouts are clamped to 0, which both HttpURLConnection and ConnectionTimer
		// treat as no limit.
		if(this.connectTimeout<0){
			this.connectTimeout=0;
		}
		if(this.readTimeout<0){
			this.readTimeout=0;
		}
	}
	
	/**
	 * Class constructor which sets the timeout to match the values provided by the ValidationInfo argument.
	 * @param info a ValidationInfo to base timeout value on
	 */
	HttpConnection(ValidationInfo info) {
		String maxBytesProp = System.getProperties().getProperty("com.solrator.toolkit.util.net.HttpConnection.MaxAllowedBytes");
    	if(maxBytesProp != null)
    	{
    		maxAllowedBytes  = Long.parseLong(maxBytesProp);
    	}
    	
    	// A null info keeps the defaults.
    	if(info != null){
	    	// A missing link anywhere in the chain to the user settings raises
	    	// NullPointerException, which restores both defaults.
	    	try {
	    		
	    		//If we don't have a user, the config code will raise NPE
				this.readTimeout = info.getClientSettings().getUser().getUserConfigSettings().getHttpReceiveTimeout();
		    	this.connectTimeout = info.getClientSettings().getUser().getUserConfigSettings().getHttpReceiveTimeout();
	    	}
	    	catch (NullPointerException e){
	    		log.trace("HTTPS():  NullPointer encountered when trying to set timeout values, using default value of " + DEFAULT_TIMEOUT + " ms");
	    		this.connectTimeout = DEFAULT_TIMEOUT;
	    		this.readTimeout = DEFAULT_TIMEOUT;
	    	}
    	}
	}

	/**
	   * Posts data to the URL and reads the response. If the connection
         * timeouts cannot be set, reading is performed by a daemon thread.
         *
         * Returns the response (if any) from the server.
         *
         * @param conn the connection to the HTTP url to fetch the certificate from.
         * @param outgoingData the data to sent out as the body of the HTTP post.
         */
	public synchronized byte[] post(HttpURLConnection conn, byte[] outgoingData)
			throws IOException {
		// The timeouts are set by reflection, so this runs where those methods do not exist. Any
		// reflection failure falls back to the thread-timed path instead of failing the request.
		if(Version.JAVA_15_API_AVAILABLE) {
            try
            {

                java.lang.reflect.Method setConnectTimeoutMethod = conn.getClass().getMethod("setConnectTimeout", new Class[]{Integer.TYPE});
                // The Integer[] serves as invoke's Object[] of arguments and is unboxed to int.
                setConnectTimeoutMethod.invoke(conn, new Integer[]{new Integer(connectTimeout)});

                java.lang.reflect.Method setReadTimeoutMethod = conn.getClass().getMethod("setReadTimeout", new Class[]{Integer.TYPE});
                setReadTimeoutMethod.invoke(conn, new Integer[]{new Integer(readTimeout)});

            }
            catch(IllegalArgumentException iae)
            {
                log.trace("sendRequest() - IllegalArgumentException caught when reflecting Connection Timeouts: " + iae.getMessage());
                //regardless, if we can't set the timeout - code should attempt send to occur
                return fetchViaSender(new PostSender(this, conn, outgoingData));
            }
            catch(IllegalAccessException iae)
            {
            	log.trace("sendRequest() - IllegalAccessException caught when reflecting Connection Timeouts: " + iae.getMessage());
            	//regardless, if we can't set the timeout - code should attempt send to occur
            	return fetchViaSender(new PostSender(this, conn, outgoingData));
            }
            catch(InvocationTargetException ite)
            {
            	log.trace("sendRequest() - InvocationTargetException caught when reflecting Connection Timeouts: " + ite.getMessage());
            	//regardless, if we can't set the timeout - code should attempt send to occur
            	return fetchViaSender(new PostSender(this, conn, outgoingData));
            }
            catch(SecurityException se)
            {
            	log.trace("sendRequest() - SecurityException caught when reflecting Connection Timeouts: " + se.getMessage());
            	//regardless, if we can't set the timeout - code should attempt send to occur
            	return fetchViaSender(new PostSender(this, conn, outgoingData));
            }
            catch(NoSuchMethodException nsme)
            {
            	log.trace("sendRequest() - NoSuchMethodException caught when reflecting Connection Timeouts: " + nsme.getMessage());
            	//regardless, if we can't set the timeout - code should attempt send to occur
            	return fetchViaSender(new PostSender(this, conn, outgoingData));
            }
            // The timeouts now live on the connection itself, so the request runs on the calling
            // thread.
            return writeAndRead(conn, outgoingData);
		}
		//Java 1.4.2 or lower we have to use thread timer
		return fetchViaSender(new PostSender(this, conn, outgoingData));
	}

	/**
	 * GET a resource from the URL. If the connection timeouts cannot be
         * set, reading is performed by a daemon thread.
         *
         * Returns the response from the server.
         *
         * @param conn the connection to the HTTP url to fetch the certificate from.
         */
	public synchronized byte[] get(HttpURLConnection conn) throws IOException {
		// Same timeout setup and fallback as post.
		if(Version.JAVA_15_API_AVAILABLE)
		{
	            try
	            {
	                java.lang.reflect.Method setConnectTimeoutMethod = conn.getClass().getMethod("setConnectTimeout", new Class[]{Integer.TYPE});
	                setConnectTimeoutMethod.invoke(conn, new Integer[]{new Integer(connectTimeout)});

	                java.lang.reflect.Method setReadTimeoutMethod = conn.getClass().getMethod("setReadTimeout", new Class[]{Integer.TYPE});
	                setReadTimeoutMethod.invoke(conn, new Integer[]{new Integer(readTimeout)});

	            }
	            catch(IllegalArgumentException iae)
	            {
	                log.trace("sendRequest() - IllegalArgumentException caught when reflecting Connection Timeouts: " + iae.getMessage());
	                //regardless, if we can't set the timeout - code should attempt send to occur
	                return fetchViaSender(new GetSender(this, conn));
	            }
	            catch(IllegalAccessException iae)
	            {
	            	log.trace("sendRequest() - IllegalAccessException caught when reflecting Connection Timeouts: " + iae.getMessage());
	            	//regardless, if we can't set the timeout - code should attempt send to occur
	            	return fetchViaSender(new GetSender(this, conn));
	            }
	            catch(InvocationTargetException ite)
	            {
	            	log.trace("sendRequest() - InvocationTargetException caught when reflecting Connection Timeouts: " + ite.getMessage());
	            	//regardless, if we can't set the timeout - code should attempt send to occur
	            	return fetchViaSender(new GetSender(this, conn));
	            }
	            catch(SecurityException se)
	            {
	            	log.trace("sendRequest() - SecurityException caught when reflecting Connection Timeouts: " + se.getMessage());
	            	//regardless, if we can't set the timeout - code should attempt send to occur
	            	return fetchViaSender(new GetSender(this, conn));
	            }
	            catch(NoSuchMethodException nsme)
	            {
	            	log.trace("sendRequest() - NoSuchMethodException caught when reflecting Connection Timeouts: " + nsme.getMessage());
	            	//regardless, if we can't set the timeout - code should attempt send to occur
	            	return fetchViaSender(new GetSender(this, conn));
	            }
			      return fetchFromConnection(conn);
		}

		//Java 1.4.2 or lower we have to use thread timer
		return fetchViaSender(new GetSender(this, conn));
		
		
	}

	/**
	 * Performs the actual writing and reading of data to the URL.
         *
         * Returns the response from the server.
         *
         * @param conn the connection to the HTTP url to fetch the certificate from.
         * @param outgoingData the data to sent out as the body of the HTTP post.
         */
	private byte[] writeAndRead(HttpURLConnection conn, byte[] outgoingData)
			throws IOException {
		// Obtained before the try, so if getOutputStream throws, the finally block below does not
		// run.
		OutputStream outputStream = conn.getOutputStream();
		DataOutputStream httpOut = null;

		try {
			httpOut = new DataOutputStream(new BufferedOutputStream(
					outputStream));
			httpOut.write(outgoingData);
			// The flush sends the buffered body before the response is requested.
			httpOut.flush();
			return readResponseBody(conn);
		} catch (IOException e) {
			log.trace("An error occurred while loading the Certificate from the HTTP URL distribution point: "
					+ e.getMessage());
			throw e;
		} finally {
			// Only the raw stream is closed here. disconnect follows on every path, including
			// errors.
			this.closeQuietly(null, outputStream);
			conn.disconnect();
		}
	}

	/**
	 * Performs the actual reading of data from the URL.
         *
         * Returns the response from the server.
         *
         * @param conn the connection to the HTTP url to fetch the certificate from.
         */
	private byte[] fetchFromConnection(HttpURLConnection conn)
			throws IOException {
		DataOutputStream httpOut = null;

		try {
			// The method is set before connect, because HttpURLConnection rejects changes once
			// connected.
			conn.setRequestMethod("GET");
			conn.connect();

			return readResponseBody(conn);
		} catch (IOException e) {
			log.trace("An error occurred while loading the Certificate from the HTTP URL distribution point: "
					+ e.getMessage());
			throw e;
		} finally {
			conn.disconnect();
		}
	}


  	/**
         * Reads the data being transmitted, failing once more than the
         * allowed number of bytes has been read.
         *
         * Returns the response from the server.
         *
         * @param httpIn the input stream of the connection
         */
  	private byte[] readBounded(InputStream httpIn)
  	throws IOException
  	{			  
		// The limit is checked after each chunk is stored, so up to BUFFER_SIZE bytes past the
		// limit may be held before failing. With the 2097152 default, a body of 2097153 bytes
		// fails.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] tmpBuffer = new byte[this.BUFFER_SIZE];
		int numBytes = 0;
	    // read returns -1 only at end of stream. A zero-byte read just loops.
	    while ((numBytes = httpIn.read(tmpBuffer)) != -1)
		{
			buffer.write(tmpBuffer, 0, numBytes);

	    	if(buffer.size() > maxAllowedBytes){
					throw new IOException("The data being read is larger than the number of bytes allowed.  "+buffer.size()
						+" bytes were read using the HttpConnection class before exceeding the allowed limit of "
						+maxAllowedBytes+" bytes");		    		
				}
	   }
	    buffer.flush();
	    buffer.close();
	    // On an exception the stream is left open here and is closed by readResponseBody.
	    httpIn.close();
	    return buffer.toByteArray();
  	}
  	
  	/**
  	 * Either argument may be null. Close failures are only traced, so they never replace an
  	 * earlier exception or result.
  	 */
  	private void closeQuietly(InputStream httpIn, OutputStream outputStream) {
		if (httpIn != null) {
			try {
				httpIn.close();
			} catch (IOException e) {
				log.trace("cleanup() - IOException thrown when closing InputStream "
						+ e.getMessage());
			}
		}
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				log.trace("cleanup() - IOException thrown when closing OutputStream "
						+ e.getMessage());
			}
		}

	}
	
	private byte[] readResponseBody(HttpURLConnection conn) throws IOException {
		InputStream httpIn = null;

		try {
			int ResponseCode = conn.getResponseCode();

			// Any status other than 200 fails before the body is read, so an error response body
			// is never returned.
			if (ResponseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("The http method " + conn.getRequestMethod() + " was not accepted: " + 
						+ ResponseCode + " " + conn.getResponseMessage());
			}
			httpIn = conn.getInputStream();

			return readBounded(httpIn);
		} finally {
			// Runs on both success and failure. httpIn is still null if the status check threw.
			closeQuietly(httpIn, null);
		}
	}

	/**
	 * Fetches the data from the URL by running a HttpSender (GET or POST)
	 * 
	 * @param sender
	 *            the HttpSender (GET or POST) to attempt using
	 * @return the response from the server
	 */
	private byte[] fetchViaSender(HttpSender sender) throws IOException {
		// On this path the whole exchange is bounded by connectTimeout alone. readTimeout is not
		// applied.
		ConnectionTimer ct = new ConnectionTimer();
		ct.startTimer(this.connectTimeout, sender);
		// A sender that produced no data is reported as an IOException rather than returning null.
		if (sender.getData() == null) {
			throw new IOException("The thread did not receive any data from "
					+ "the HTTP location.  There may be a problem with the "
					+ "HTTP server, or the thread did not have enough time "
					+ "to complete");
		}

		/* Return the data read by the sender */
		return sender.getData();
	}

	/**
	 * Sets the HTTP read timeout.
	 * @see #getReadTimeout
	 * @param timeout the optional timeout (in msec).
	 */
	public void setReadTimeout(int timeout) {
		// Takes effect on the next post or get, which is when timeouts are applied to the
		// connection.
		this.readTimeout = timeout;
		if(this.readTimeout<0){
			this.readTimeout=0;
		}
	}
	
	/**
	 * Gets the HTTP read timeout.
	 * @see #setReadTimeout
	 * @return timeout the optional timeout (in msec).
	 */
	public int getReadTimeout() {
		return this.readTimeout;
	}
	
	/**
	 * Sets the HTTP connection timeout.
	 * @see #getConnectTimeout
	 * @param timeout the optional timeout (in msec).
	 */
	public void setConnectTimeout(int timeout) {
		// Takes effect on the next post or get. It also bounds the whole thread-timed exchange.
		this.connectTimeout = timeout;
		if(this.connectTimeout<0){
			this.connectTimeout=0;
		}
	}
	
	/**
	 * Gets the HTTP connection timeout.
	 * @see #setConnectTimeout
	 * @return timeout the optional timeout (in msec).
	 */
	public int getConnectTimeout() {
		return this.connectTimeout;
	}

}
