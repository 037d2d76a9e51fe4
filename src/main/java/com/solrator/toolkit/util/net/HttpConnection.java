package com.solrator.toolkit.util.net;

import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.ValidationInfo;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Sends one HTTP request on a caller-supplied HttpURLConnection and returns the whole response
 * body, accepting only status 200 and capping the body at maxAllowedBytes.
 */
public class HttpConnection {

    private static TraceLog         log             =
    TraceLogFactory.getInstance().getTraceLogInstance(
        "com.solrator.toolkit.util.net.HttpConnection",
        "HttpConnection");

    private final static int        BUFFER_SIZE     = 4096;

     public final static int        DEFAULT_TIMEOUT =   10000;

     private int                    connectTimeout  =   DEFAULT_TIMEOUT;

     private int                    readTimeout     =   DEFAULT_TIMEOUT;

     /**
      * Default cap is 2097152 bytes (2 MiB). The field is static, so a value read from the system
      * property by any constructor applies to every instance.
      */
     private static long            maxAllowedBytes = 2097152; // 1024 * 2048

 
    public HttpConnection()
    {
        // Every constructor reads the property again, so the last instance built decides the
        // shared limit. A value that is not a long makes Long.parseLong throw
        // NumberFormatException out of the constructor.
        String maxAllowedBytesString = System.getProperties().getProperty("com.solrator.toolkit.util.net.HttpConnection.MaxAllowedBytes");
        // initialize the maximum number of bytes that can be read via the HttpConnection
        if (maxAllowedBytesString != null)
        {
            maxAllowedBytes = Long.parseLong(maxAllowedBytesString);
        }

    }

    /**
     * Allows the user to perform an HTTP POST of a byte[] of data with set
     * timeout values
     *
     * @param pConnectTimeout
     *            the timeout value, in milliseconds, to be used for the
     *            connection
     * @param pReadTimeout
     *            the timeout value, in milliseconds, to be used when reading
     *            from the InputStream that may be returned
     */
    public HttpConnection(int pConnectTimeout, int pReadTimeout)
    {
        String maxAllowedBytesString = System.getProperties().getProperty("com.solrator.toolkit.util.net.HttpConnection.MaxAllowedBytes");
        // initialize the maximum number of bytes that can be read via the HttpConnection
        if (maxAllowedBytesString != null)
        {
            maxAllowedBytes = Long.parseLong(maxAllowedBytesString);
        }

        // Negative values are clamped to 0. HttpURLConnection treats 0 as an infinite timeout.
        connectTimeout = pConnectTimeout;
        readTimeout = pReadTimeout;

        // Ensure the timeout is not set to an invalid number
        //
        if (connectTimeout < 0)
        {
            connectTimeout = 0;
        }

        // Ensure the timeout is not set to an invalid number
        //
        if (readTimeout < 0)
        {
            readTimeout = 0;
        }
    }
    /**
     * Allows the user to perform an HTTP POST of a byte[] of data with the default
     * set timeout values or with the user set timeout values
     *
     */
    HttpConnection(ValidationInfo info)
    {
        String maxAllowedBytesString = System.getProperties().getProperty("com.solrator.toolkit.util.net.HttpConnection.MaxAllowedBytes");
        // initialize the maximum number of bytes that can be read via the HttpConnection
        if (maxAllowedBytesString != null)
        {
            maxAllowedBytes = Long.parseLong(maxAllowedBytesString);
        }

    	// A null anywhere in the settings chain, including a null info, leaves both timeouts at
    	// DEFAULT_TIMEOUT (10000 ms).
    	try
    	{
    		readTimeout = info.getClientSettings().getUser().getUserConfigSettings().getHttpReceiveTimeout ();
    		connectTimeout = info.getClientSettings().getUser().getUserConfigSettings().getHttpReceiveTimeout ();
    	}
    	catch(NullPointerException x)
    	{
    		//failing over to the default values for the timeout
    		log.trace("HTTPS():  No timeout values found in ValidationInfo, using default value of 10000 ms", TraceLevel.FINEST);
    	}
    }

    /**
     * Allows the user to perform an HTTP POST of a byte[] of data.
     *
     * @param hpc
     *            the HttpUrlConnection to be used to send the data
     * @param rq
     *            the data to be posted
     */
    public synchronized byte[] post(HttpURLConnection hpc, byte[] rq) throws IOException
    {

        // Set the timeout values on the HttpURLConnection connection object
        hpc.setConnectTimeout(connectTimeout);
        // Timeouts are applied on each call, so a setter takes effect on the next request.
        // Synchronized methods serialise requests made through one instance.
        hpc.setReadTimeout(readTimeout);

        return postData(hpc, rq);
    }

    /**
     * Allows the user to perform an HTTP GET request.
     *
     * @param hpc
     *            the HttpUrlConnection to be used for the request
     */
    public synchronized byte[] get(HttpURLConnection hpc) throws IOException
    {

        // Set the timeout values on the HttpURLConnection connection object
        hpc.setConnectTimeout(connectTimeout);
        hpc.setReadTimeout(readTimeout);

        return getData(hpc);
    }

    /**
     * Internal method doing the data posting.
     *
     * @param url
     *            the HttpUrlConnection to be used to send the data
     * @param rq
     *            the data to be posted
     */
    private byte[] postData(HttpURLConnection url, byte[] rq) throws IOException
    {
        // HttpURLConnection only hands out an output stream when doOutput is true, so the caller
        // must set it before calling post.
        OutputStream outputStream = url.getOutputStream();
        try
        {
            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(outputStream));
            // The flush is needed because the BufferedOutputStream may still hold the request when
            // the response is read.
            dos.write(rq);
            dos.flush();
            // This is the step where we get the Response
            //
            return readResponse(url);
        }

        catch (IOException e)
        {
            log.trace("An error occurred while posting the data: " + e.getMessage());
            // Now rethrow the IOException
            throw e;
        }
        finally
        {
            // Runs on success and on failure: the request stream is closed and the connection
            // disconnected, so the caller must not reuse hpc.
            closeStreams(null, outputStream);

            url.disconnect();

        }
    }

    /**
     * Internal method doing the GET request.
     *
     * @param url
     *            the HttpUrlConnection to be used for the request
     */
    private byte[] getData(HttpURLConnection url) throws IOException
    {
        byte[] result = null;

        try
        {
            // The method must be set before connect(), since HttpURLConnection rejects changes
            // once connected.
            url.setRequestMethod("GET");

            url.connect();
            // This is the step where we get the Response
            //
            result = readResponse(url);

        }
        catch (IOException e)
        {
            log.trace("An error occurred while sending the GET Request: " + e.getMessage());
            // Now rethrow the IOException
            throw e;

        } catch (Exception e) {
            // Exceptions other than IOException are logged and rethrown as an IOException.
            log.trace("A unexpected exception occured:" + e.getMessage());
            throw new IOException("A unexpected exception occured: " + e.getMessage(), e);

        } finally {
            url.disconnect();

        }
        return result;
    }

    /**
     * Reads the response from the input stream and returns it in a byte array.
     * @param is the InputStream where we read the data from
     * @return the data from the InputStream
     */
    private byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        byte[] block = new byte[BUFFER_SIZE];
        int n = 0;

        while ( (n = (is.read(block))) != -1) {
               // The limit is checked after each block is added, so up to BUFFER_SIZE - 1 bytes
               // past the limit can be held first. With the default limit, 512 full blocks
               // (2097152 bytes) pass, and the 513th (2101248) throws.
               bao.write(block, 0, n);

               // as a precaution against using too much memory, an exception is thrown once the number of bytes
               // read exceeds maxAllowedBytes (2048 KB by default; can be set via a system property)
               
               
               if (bao.size() > maxAllowedBytes)
               {
            	   throw new IOException("The data being read is larger than the number of bytes allowed.  " + bao.size() + " bytes were read using the HttpConnection class before exceeding the allowed limit of " + maxAllowedBytes + " bytes");
               }
        }
        bao.flush();
        bao.close();
        is.close();
        return bao.toByteArray();

    }

    /**
     * Closes the given streams, ignoring null ones.
     */
    private void closeStreams(InputStream is, OutputStream os) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
               log.trace("cleanup() - IOException thrown when closing InputStream " + e.getMessage());
            }
        }
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
               log.trace("cleanup() - IOException thrown when closing OutputStream " + e.getMessage());
            }
        }
    }

    /**
     * Checks the response from the server and builds a byte array with the these data.
     */
    private byte[] readResponse(HttpURLConnection hpc) throws IOException {
        byte[] result = null;

        InputStream in = null;
        int code = 0;
        try {
           // getResponseCode sends the request if needed and reads the status line. An unreachable
           // server or a timeout surfaces here as an IOException.
           code = hpc.getResponseCode();

            // Only 200 counts as success. Any other code, including other 2xx codes, becomes an
            // IOException naming the method, code and message.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("The http method " + hpc.getRequestMethod() + " was not accepted: " + code + " " + hpc.getResponseMessage());
            }

            //Now we know that we are in the clear, so we read all of the data from the source/the response
            //
            in = hpc.getInputStream();
            result = readStream(in);


        }finally {
            // Closes the input stream even when the status check or the size limit throws. It is
            // null if the status check failed.
            closeStreams(in, null);
        }

        return result;
    }

    /**
     * Allows the client to set a read timeout value for this class, in
     * milliseconds
     *
     * @param pTimeout
     *            the new timeout value, in milliseconds
     */
    public void setReadTimeout(int pTimeout)
    {
        this.readTimeout = pTimeout;

        // Ensure the timeout is not set to an invalid number
        //
        if (this.readTimeout < 0)
        {
            this.readTimeout = 0;
        }
    }

    /**
     * Allows the client to inquire the read timeout value for this class
     *
     * @return the current read timeout value
     */
    public int getReadTimeout()
    {
        return this.readTimeout;
    }

    /**
     * Allows the client to set a socket connection timeout on this class
     *
     * @param pTimeout
     *            the new timeout value, in milliseconds
     */
    public void setConnectTimeout(int pTimeout)
    {
        this.connectTimeout = pTimeout;

        // Ensure the timeout is not set to an invalid number
        //
        if (this.connectTimeout < 0)
        {
            this.connectTimeout = 0;
        }
    }

    /**
     * Returns the current connection timeout value for this class
     *
     * @return the current socket connection timeout value
     */
    public int getConnectTimeout()
    {
        return this.connectTimeout;
    }
}
