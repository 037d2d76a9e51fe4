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
 *<p>
 *This class implements the HTTP binding for sending Time-Stamp requests to, and retrieving the Time-Stamp
 *response from, a Time-Stamp Authority (TSA) over the internet.
 *</p><p>
 *This implementation is not thread safe.
 *</p><p>
 *A HTTP POST is sent to the TSA with the DER encoded TimeStampReq in the body of the request.  The 
 *<code>Content-type</code> Header value of the request is "application/timestamp-query".  The 
 *<code>Content-length</code> Header value of the request is determined automatically.
 *</p><p>
 *A successful HTTP response is indicated by a 200 status code.  The entity body that is in the response
 *to a successful HTTP request is expected to contain a DER encoded TimeStampResp object.  Other 
 *success status codes are considered failures.  The <code>Content-type</code> Header value of the 
 *response must be "application/timestamp-reply".
 *</p>
 *
 */
public class HttpTimeStampTransport
        implements TimeStampTransport
{
    /**
     * Media types of the HTTP binding of the Time-Stamp Protocol (RFC 3161).
     */
    private static final String QUERY_CONTENT_TYPE = "application/timestamp-query";
    private static final String REPLY_CONTENT_TYPE = "application/timestamp-reply";
    private static final int BUFFER_SIZE = 4096;

    /**
     * The default amount of time in milliseconds to allot to receiving a response from the TSA.
     */
    public static final int DEFAULT_RECEIVE_TIMEOUT = 10000;

    private URL url;
    /**
     * Milliseconds. Never negative, because the setter rejects negative values.
     */
    private int receiveTimeout;


    /**
     * Constructs an HttpTimeStampTransport instance using the specified URL and 
     * a default receive timeout.
     * 
     * @param urlString must be in the form "http://&lt;host>:&lt;port>/"
     */
    public HttpTimeStampTransport(String urlString)
            throws MalformedURLException
    {
        if (urlString == null)
        {
            throw new IllegalArgumentException("'url' cannot be null");
        }

        // setUrl accepts only the "http" scheme, so an "https" URL is rejected here with
        // IllegalArgumentException.
        setUrl(new URL(urlString));
        receiveTimeout = DEFAULT_RECEIVE_TIMEOUT;
    }

    /**
     * Constructs an HttpTimeStampTransport instance using the specified URL and 
     * a default receive timeout.
     * 
     * @param url a URL in the form "http://&lt;host>:&lt;port>/"
     */
    public HttpTimeStampTransport(URL url)
    {
        if (url == null)
        {
            throw new IllegalArgumentException("'url' cannot be null");
        }

        setUrl(url);
        receiveTimeout = DEFAULT_RECEIVE_TIMEOUT;
    }

    /**
     * Requests a TimeStampResp from the TSA indicated by the URL that was 
     * set for this HttpTimeStampTransport instance.  A DER encoded
     * TimeStampReq is sent to the TSA, a DER encoded TimeStampResp is the
     * expected response.  This method will not attempt to decode instances of
     * ASN.1 objects in the TSA response other than the TimeStampResp itself.
     * 
     * @param request the request to be sent to the TSA
     * @return the response received from the TSA
     * 
     * @throws IOException if an error occurs when sending the TimeStampReq
     */
    public TimeStampResp requestTimeStamp(TimeStampReq request)
            throws IOException
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) url.openConnection();
        }
        catch (IOException ioe)
        {
            throw new IOException("Unable to connect to the Timestamp Authority: " +
                    ioe.getMessage());
        }
        catch (ClassCastException cce)
        {
            throw new IOException("The URL to the Timestamp Authority must use the HTTP protocol");
        }
        // Must be set before getOutputStream is called, or writing the body fails.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", QUERY_CONTENT_TYPE);
        // A URLConnection timeout of zero means no limit, so at least 1 ms is used.
        connection.setConnectTimeout(Math.max(1, receiveTimeout));
        connection.setReadTimeout(Math.max(1, receiveTimeout));

        // DER encode and write the request to a byte array.
        OutputStream outputStream = null;
        try
        {
            // The method has to be set before the output stream is opened, because it cannot be
            // changed once the connection is open.
            connection.setRequestMethod("POST");
            byte[] requestBytes = DerCoder.encode(request.toASN1Object());
            // Opening the output stream connects and starts the request. The explicit connect
            // below is therefore ignored on a connection that is already open.
            outputStream = connection.getOutputStream();
            outputStream.write(requestBytes);
            outputStream.flush();
            outputStream.close();
        }
        catch (Exception e)
        {
            // Releases the connection before the error leaves the method.
            connection.disconnect();
            throw new IOException("Unable to create and send the Time-Stamp request: " +
                    e.getMessage());
        }

        try
        {
            connection.connect();
        }
        catch (IOException ioe)
        {
            connection.disconnect();
            throw new IOException("Unable to open a connection to the Time-Stamp Authority: " +
                    ioe.getMessage());
        }

        TimeStampResp tsResponse = null;
        try
        {
            // Check the http status code. Only 200 is deemed a successful request:
            // the http body of the response will contain the Time-Stamp response.
            int statusCode = connection.getResponseCode();
            // Any other code is a failure, including other 2xx codes such as 202.
            if (statusCode != 200)
            {
                throw new IOException("The http request was not accepted by the " +
                        "Time-Stamp Authority: " + statusCode + " " +
                        connection.getResponseMessage());
            }

            // Verify the http body of the response has the expected type
            String contentType = connection.getContentType();
            // The match is exact, so a header such as "application/timestamp-reply; charset=x" is
            // rejected.
            if (!REPLY_CONTENT_TYPE.equals(contentType))
            {
                throw new IOException("The http response received from the Time-Stamp Authority " +
                        "has an invalid 'Content-Type': expected = '" +
                        REPLY_CONTENT_TYPE + "', found = '" + contentType + "'");
            }
            InputStream inputStream = connection.getInputStream();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead = 0;
            // The timeout is measured from here and checked only after a read returns data. Time
            // spent blocked inside one read is counted only once that read returns, and a single
            // read that blocks longer than the timeout fails through the connection's read timeout.
            long timeStarted = System.currentTimeMillis();
            while ((bytesRead = inputStream.read(buffer)) != -1)
            {
                baos.write(buffer, 0, bytesRead);

                // With a timeout of 0, any chunk that arrives after at least 1 ms raises the
                // timeout.
                if (System.currentTimeMillis() - timeStarted > receiveTimeout)
                {
                    throw new IOException("Timeout occured: A complete response " +
                            "was not received after " + receiveTimeout +
                            " milliseconds of attempting to receive one");
                }
            }
            baos.flush();


            byte[] responseBytes = baos.toByteArray();
            baos.close();
            inputStream.close();

            // DER decode the response body into a Time-Stamp response
            try
            {
                tsResponse = new TimeStampResp(DerCoder.decode(responseBytes));
            }
            catch (CodingException e)
            {
                throw new IOException("An error occurred while DER decoding the Time-Stamp response: " +
                        e.getMessage());
            }
        }
        catch (IOException e)
        {
            // Every failure in this block is wrapped again, including status, content type,
            // timeout and decoding, so messages carry both prefixes.
            throw new IOException("An error occurred while receiving the Time-Stmap response from " +
                    "the Timestamp Authority: " + e.getMessage());
        }
        finally
        {
            // Runs on success and on every failure, so the connection is always released.
            connection.disconnect();
        }

        return tsResponse;
    }

    /**
     * @return the url that was set for this instance to attempt to send Time-Stamp requests to
     */
    public URL getUrl()
    {
        return url;
    }

    /**
     * Sets the amount of time for the TSA to respond to requests sent by this 
     * instance.
     * 
     * @param receiveTimeout the time interval in milliseconds to wait for a 
     *          response from the TSA.
     * 
     * @throws IllegalArgumentException if a negative number is provided
     */
    public void setReceiveTimeout(int receiveTimeout)
            throws IllegalArgumentException
    {
        // Zero is accepted. See the receive loop for how a zero timeout behaves.
        if (receiveTimeout < 0)
        {
            throw new IllegalArgumentException("'receiveTimeout' must not be a negative number");
        }
        this.receiveTimeout = receiveTimeout;
    }

    /**
     * @return the amount of time this instance will wait for the TSA to 
     *          respond
     */
    public int getReceiveTimeout()
    {
        return receiveTimeout;
    }

    /*******************************
     * PRIVATE METHODS
     ********************************/
    private void setUrl(URL url)
            throws IllegalArgumentException
    {
        // The comparison is case-sensitive and allows only plain "http".
        if(!"http".equals(url.getProtocol()))
            throw new IllegalArgumentException("The URL must indicate " +
                    "the 'http' protocol");

        this.url = url;
    }
}
