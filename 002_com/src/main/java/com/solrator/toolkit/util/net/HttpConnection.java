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
 * This class allows the user to specify connect timeouts when using the Http protocol under Java 1.5.
 */
public class HttpConnection {

    private static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.util.net.HttpConnection", "HttpConnection");
    private final static int BUFFER_SIZE = 4096;
    /**
     * Default timeout in miliseconds (10 seconds)
     */
    public static final int DEFAULT_TIMEOUT = 10000;
    private int connectTimeout = DEFAULT_TIMEOUT;
    private int readTimeout = DEFAULT_TIMEOUT;
    /**
     * Static, so every instance shares it, and each constructor re-reads the system property and
     * overwrites it for all. The default is 1024 * 1024 * 2 = 2,097,152 bytes. A non-numeric
     * property makes the constructor throw NumberFormatException.
     */
    private static long maxAllowedBytes = (1024 * 1024 * 2);

    /**
     * Create a new HttpConnection, by default, read and connection timeouts are set to 10 seconds
     */
    public HttpConnection() {
        connectTimeout = DEFAULT_TIMEOUT;
        readTimeout = DEFAULT_TIMEOUT;
        String bytesValue = System.getProperties().getProperty("com.solrator.toolkit.util.net.HttpConnection.MaxAllowedBytes");
        if (bytesValue != null) {
            maxAllowedBytes = Long.parseLong(bytesValue);
        }        
    }
    
    /**
     * Create a new HTTP Connection, setting the connect and read timeout parameters
     * @param connectTimeout The timeout, in milliseconds, to use for HTTP connections
     * @param readTimeout The timeout, in milliseconds, to use when reading from HTTP connections
     */
    public HttpConnection(int connectTimeout, int readTimeout) {
        String bytesValue = System.getProperties().getProperty("com.solrator.toolkit.util.net.HttpConnection.MaxAllowedBytes");
        if (bytesValue != null) {
            maxAllowedBytes = Long.parseLong(bytesValue);
        }                
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        // Negative values are clamped to zero. HttpURLConnection treats zero as no timeout, and
        // ConnectionTimer treats it as waiting without limit.
        if (this.connectTimeout < 0) { this.connectTimeout = 0; }
        if (this.readTimeout < 0) { this.readTimeout = 0; }        
    }
    
    /**
     * Create a new HTTP Connection
     * @param vi The current ValidationInfo
     */
    HttpConnection(ValidationInfo vi) {
        String bytesValue = System.getProperties().getProperty("com.solrator.toolkit.util.net.HttpConnection.MaxAllowedBytes");
        if (bytesValue != null) {
            maxAllowedBytes = Long.parseLong(bytesValue);
        }   
        
        // With a null vi the field defaults of 10000 ms stay in place.
        if (vi != null) {
            try {
                // Both timeouts take the HTTP receive timeout setting.
                readTimeout = vi.getClientSettings().getUser().getUserConfigSettings().getHttpReceiveTimeout();
                connectTimeout = vi.getClientSettings().getUser().getUserConfigSettings().getHttpReceiveTimeout();
            } catch (NullPointerException userConfigNPE ) {
                // A null anywhere in the settings chain lands here and restores both defaults.
                traceLog.trace("HTTPS():  NullPointer encountered when trying to set timeout values, using default value of 10000 ms");            
                connectTimeout = DEFAULT_TIMEOUT;
                readTimeout = DEFAULT_TIMEOUT;                
            }
        }
    }
    
    /**
     * Post the given data to the specified HTTP connection, with the appropriate connect timeout.  If Java 1.5 is not being used, then
     * the timeout will be done synchronously.
     * @param conn The HTTP URL Connection
     * @param data The byte[] to post
     * @return A byte[] containing the response data
     * @exception java.io.IOException Thrown if the byte[] cannot be succesfully posted
     */
    public synchronized byte[] post(HttpURLConnection conn, byte [] data) throws IOException {
        // if connection timeouts are available in this version of Java,
        // then use them
        if (Version.JAVA_15_API_AVAILABLE) {
            // These are set through reflection so the class still loads on runtimes without these
            // methods. The Integer[] serves as the Object[] argument list, holding one int. Any
            // reflection failure falls back to a timer thread.
            try {
                conn.getClass().getMethod("setConnectTimeout",
                                                      new Class[] { int.class }).invoke(conn,
                                                                                        new Integer[] { new Integer(connectTimeout) });
                conn.getClass().getMethod("setReadTimeout",
                                                      new Class[] { int.class }).invoke(conn,
                                                                                        new Integer[] { new Integer(readTimeout) });
            } catch (IllegalArgumentException iae1) {
                traceLog.trace("sendRequest() - IllegalArgumentException caught when reflecting Connection Timeouts: " + iae1.getMessage());
                return runWithTimeout(new HttpPostSender(this, conn, data));                
            } catch (IllegalAccessException iae2) {
                traceLog.trace("sendRequest() - IllegalAccessException caught when reflecting Connection Timeouts: " + iae2.getMessage());                
                return runWithTimeout(new HttpPostSender(this, conn, data));                                
            } catch (InvocationTargetException ite) {
                traceLog.trace("sendRequest() - InvocationTargetException caught when reflecting Connection Timeouts: " + ite.getMessage());                                
                return runWithTimeout(new HttpPostSender(this, conn, data));                
            } catch (SecurityException se) {
                traceLog.trace("sendRequest() - SecurityException caught when reflecting Connection Timeouts: " + se.getMessage());                                
                return runWithTimeout(new HttpPostSender(this, conn, data));                
            } catch (NoSuchMethodException nsme) {
                traceLog.trace("sendRequest() - NoSuchMethodException caught when reflecting Connection Timeouts: " + nsme.getMessage());                                
                return runWithTimeout(new HttpPostSender(this, conn, data));                
            }
            // Both timeouts are now set on conn itself, so the request runs on the calling thread.
            return writeAndRead(conn, data);
        } else {
            // Without the 1.5 API the request runs on a separate thread, and only the overall wait
            // is bounded.
            return runWithTimeout(new HttpPostSender(this, conn, data));            
        }
    }
    
    /**
     * Download data from the specified HTTP connection, with the appropriate connect timeout.  If Java 1.5 is not being used, then
     * the timeout will be done synchronously.
     * @param conn The HTTP URL Connection
     * @return A byte[] containing the data downloaded
     * @exception java.io.IOException Thrown if the byte[] cannot be succesfully downloaded
     */    
    public synchronized byte [] get(HttpURLConnection conn) throws IOException {
        // if connection timeouts are available in this version of Java,
        // then use them
        if (Version.JAVA_15_API_AVAILABLE) {
            // Same reflective setup as post(); any failure falls back to a timer thread.
            try {
                conn.getClass().getMethod("setConnectTimeout",
                                                      new Class[] { int.class }).invoke(conn,
                                                                                        new Integer[] { new Integer(connectTimeout) });
                conn.getClass().getMethod("setReadTimeout",
                                                      new Class[] { int.class }).invoke(conn,
                                                                                        new Integer[] { new Integer(readTimeout) });
            } catch (IllegalArgumentException iae1) {
                traceLog.trace("sendRequest() - IllegalArgumentException caught when reflecting Connection Timeouts: " + iae1.getMessage());
                return runWithTimeout(new HttpGetSender(this, conn));                
            } catch (IllegalAccessException iae2) {
                traceLog.trace("sendRequest() - IllegalAccessException caught when reflecting Connection Timeouts: " + iae2.getMessage());                
                return runWithTimeout(new HttpGetSender(this, conn));                                
            } catch (InvocationTargetException ite) {
                traceLog.trace("sendRequest() - InvocationTargetException caught when reflecting Connection Timeouts: " + ite.getMessage());                                
                return runWithTimeout(new HttpGetSender(this, conn));                
            } catch (SecurityException se) {
                traceLog.trace("sendRequest() - SecurityException caught when reflecting Connection Timeouts: " + se.getMessage());                                
                return runWithTimeout(new HttpGetSender(this, conn));                
            } catch (NoSuchMethodException nsme) {
                traceLog.trace("sendRequest() - NoSuchMethodException caught when reflecting Connection Timeouts: " + nsme.getMessage());                                
                return runWithTimeout(new HttpGetSender(this, conn));                
            }
            return sendGet(conn);
        } else {
            return runWithTimeout(new HttpGetSender(this, conn));
        }        
    }
    
    /**
     * Writes the whole body, then reads the response. Once the output stream is obtained, it is
     * closed and conn disconnected whether or not the exchange succeeds.
     */
    byte [] writeAndRead(HttpURLConnection conn, byte []data) throws IOException {
        // Obtained before the try, so if this call throws, the finally below does not run.
        OutputStream post = conn.getOutputStream();

        try {
           DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(post));
           dos.write(data);
           // Flush pushes the buffered bytes out before the response code is requested.
           dos.flush();
           return readResponse(conn);
        } catch (IOException e) {
           traceLog.trace("An error occurred while loading the Certificate from the HTTP URL distribution point: " + e.getMessage());
           throw e;
        } finally {            
           closeStreams(null, post);            
           conn.disconnect();
        }
    }
    
    /**
     * conn is disconnected in the finally block even when connect or the read fails.
     */
    byte[] sendGet(HttpURLConnection conn) throws IOException {
        try {
            conn.setRequestMethod("GET");
            conn.connect();
            return readResponse(conn);
        } catch (IOException e) {
            traceLog.trace("An error occurred while loading the Certificate from the HTTP URL distribution point: " + e.getMessage());
            throw e;
        } finally {                   
            conn.disconnect();
        }                       
    }

    /**
     * Reads to end of stream and fails once more than maxAllowedBytes are collected. The check
     * runs after each chunk, so up to maxAllowedBytes + 4095 bytes may be buffered before the
     * throw. A body of exactly maxAllowedBytes passes, and an empty body returns an empty array.
     */
    private byte [] readLimitedBytes(InputStream inputStream) throws IOException {
        
        // the buffered array to read into
        byte [] buffArray = new byte[BUFFER_SIZE];
        
        // the buffer for the read bytes
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        
        int read = 0;
        while ((read = inputStream.read(buffArray)) != -1) {
            bos.write(buffArray, 0, read); 
            if (bos.size() > maxAllowedBytes) {
                throw new IOException("The data being read is larger than " + 
                                 "the number of bytes allowed.  " + 
                                 bos.size() + " bytes were read using the HttpConnection " +
                                 "class before exceeding the allowed limit of " +
                                 maxAllowedBytes + " bytes");
            }
        }    
        
        bos.flush();
        bos.close();
 
        // Closed here on success; readResponse closes it again in its finally block.
        inputStream.close();        
 
        return bos.toByteArray();
    }        
           
    /**
     * Close errors are traced and swallowed so they never replace an exception already in flight.
     * Either stream may be null.
     */
    private void closeStreams(InputStream inputStream, OutputStream outputStream) {
        // close the inputStream if it is non-null
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ioe) {
                traceLog.trace("cleanup() - IOException thrown when closing InputStream " + ioe.getMessage());
            }            
        }
               
        // close the outputStream
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ioe) {
                traceLog.trace("cleanup() - IOException thrown when closing OutputStream " + ioe.getMessage());
            }            
        }        
    } 
    
    private byte[] readResponse(HttpURLConnection conn) throws IOException {
        int responseCode;
        InputStream is = null;
        try {
            responseCode = conn.getResponseCode();
            // Any code other than 200, including other 2xx codes, is an error, and the body is not
            // read.
            if (responseCode != HttpURLConnection.HTTP_OK) {
               throw new IOException("The http method " + conn.getRequestMethod() +
                                             " was not accepted: " +
                                             responseCode + " " + conn.getResponseMessage());
            }
            is = conn.getInputStream();       
            return readLimitedBytes(is);
        } finally {
            // is stays null if the status check throws, so closeStreams skips it.
            closeStreams(is, null);            
        }        
    }
    
    /**
     * The whole request, reading included, is bounded by connectTimeout; readTimeout plays no part
     * on this path. The task's own exception is not rethrown, so any failure shows up as null data
     * and the generic IOException below.
     */
    private byte [] runWithTimeout(HttpSender runnable) throws IOException {
        ConnectionTimer connectionTimer = new ConnectionTimer();
        // Throws IOException if the task outlives the timeout or the wait is interrupted.
        connectionTimer.startTimer(connectTimeout, runnable);   
        if (runnable.getData() == null) {
            throw new IOException("The thread did not receive any data from the HTTP location.  " +
                                  "There may be a problem with the HTTP server, or the thread did not have enough " + 
                                  "time to complete");
        } else {
            return runnable.getData();
        }                    
    }
    
    /**
     * Sets the read timeout in milliseconds when using Java 1.5
     * @param readTimeout The read timeout, in milliseconds
     */
    public void setReadTimeout(int readTimeout) { 
        this.readTimeout = readTimeout; 
        // Negative values are clamped to zero, meaning no timeout.
        if (this.readTimeout < 0) { this.readTimeout = 0; }  
    }

    /**
     * Obtains the read timeout when using Java 1.5
     * @return The read timeout being used
     */    
    public int getReadTimeout() { return readTimeout; }

    /**
     * Set the connection timeout when using Java 1.5
     * @param connectTimeout The connection timeout, in milliseconds
     */    
    public void setConnectTimeout(int connectTimeout) { 
        this.connectTimeout = connectTimeout; 
        // Negative values are clamped to zero, meaning no timeout.
        if (this.connectTimeout < 0) { this.connectTimeout = 0; }
    }

    /**
     * Get the connection timeout being used when using Java 1.5
     */    
    public int getConnectTimeout() { return connectTimeout; }
}
