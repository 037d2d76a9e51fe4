package com.solrator.toolkit.x509.revocation.ocsp.net;

import com.solrator.toolkit.util.net.HttpConnection;

import iaik.asn1.CodingException;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.UnknownResponseException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.AccessControlException;

/**
 * This class implements a HTTP OCSP Protocol handler.   This class is
 * provided when the user chooses to configure a HTTP Access Location
 * to an OCSP Responder in the OCSP Request.   The Toolkit's OCSP Client
 * provides a factory method to return an appropriate OCSPProtocolHandler
 * depending on the Access Location in the request.
 */
public class HTTPOCSPProtocolHandler extends OCSPProtocolHandler
  {

    /** The HTTP success response code. */
    private static final int SUCCESS_CODE = HttpURLConnection.HTTP_OK;

    /**
     * Holds the connection opened by the latest sendRequest call; each call replaces it.
     */
    HttpURLConnection connection;

    Exception lastException = null;

    /** Constructor takes the Access Location URL. */
    public HTTPOCSPProtocolHandler(URL accessLocation)
      {
        // Only set the accessLocation if its a HTTP protocol
        // Otherwise the factory should have thrown an UnknownURLProtocolException
        if (accessLocation != null && accessLocation.getProtocol().equalsIgnoreCase("http"))
          {
            // A null or non-http URL leaves accessLocation unset, so the failure shows up later as
            // an IOException from sendRequest rather than here.
            this.accessLocation = accessLocation;
          }
      }

    /**
     * This method sends the OCSP Request to the responder on the other end of
     * the HTTP connection.
     * In HTTP, the responder is expected to respond with OCSP Response encoded
     * in the "application/ocsp-response" content type.
     *
     * @param ocspRequest - the OCSP request to send to the responder
     * @return the HTTP response code
     * @throws IOException
     * @throws UnknownResponseException
     * @throws CodingException
     * @throws InterruptedException
     */
    @Override
    public int sendRequest (OCSPRequest ocspRequest)
    throws IOException,
           UnknownResponseException,
           iaik.asn1.CodingException,
           InterruptedException
      {

        // Cleared first so that a failed send never leaves the previous response visible through
        // the getters.
        responseMessage = null;
        ocspResponse = null;
        if (this.accessLocation == null)
          {
            throw new java.io.IOException (
                "No AccessLocation has been configured.   Make sure the Access Location is configured " +
                "in the OCSP request.");
          }

        try
          {
            // The cast relies on the constructor having accepted only http URLs.
            connection = (HttpURLConnection) accessLocation.openConnection();
          }
        catch (AccessControlException e)
          {
            // Callers only see the declared IOException; the original exception type is lost and
            // only its message is kept.
            throw new IOException ("AccessControlException was thrown with " +
                                      "message: " + e.getMessage());
          }

        // Specify the request and response media types
        connection.setRequestProperty ("Content-Type", "application/ocsp-request");
        connection.setRequestProperty ("Accept", "application/ocsp-response");
        // Must be set before the connection is written to, or the POST body cannot be sent.
        connection.setDoOutput (true);

        // This class allows specification of a socket timeout value.
        com.solrator.toolkit.util.net.HttpConnection client = new com.solrator.toolkit.util.net.HttpConnection();
        client.setConnectTimeout(getConnectTimeout());
        client.setReadTimeout(getReadTimeout());

        // The DER encoding of the request is sent as the POST body.
        byte[] request = ocspRequest.getEncoded();

        // If the reply does not parse as an OCSP response, the constructor throws and ocspResponse
        // stays null.
        byte[] responseBytes = client.post (connection, request);
        responseMessage = connection.getResponseMessage();

        // Update the internal oscp response object
        ocspResponse = new OCSPResponse(responseBytes);

        //when an http error condition is detected, the exception is not thrown
        // we just return the code back to the caller.
        return connection.getResponseCode();

      }

    /**
     * Returns the OCSP response from the responder.
     */
    @Override
    public OCSPResponse getOCSPResponse()
      {
        // Null before any send, and after a send that failed.
        return ocspResponse;
      }

    /**
     * Returns the response message.
     */
    @Override
    public String getResponseMessage()
      {
        // sendRequest resets this to null and records it once the response has been received.
        return responseMessage;
      }

    /**
     * Returns the HTTP success response code (HttpURLConnection.HTTP_OK)
     */
    @Override
    public int getSuccessCode()
      {
        // the http protocol success code is HttpURLConnection.HTTP_OK
        return HttpURLConnection.HTTP_OK;
      }
  }
