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
 * Provides an implementation for the HTTP communication between an OCSP
 * Responder and an OCSP Requestor.
 */

public class HTTPOCSPProtocolHandler extends OCSPProtocolHandler
{
    /**
     * HTTP status reported by getSuccessCode; callers compare the value returned by sendRequest
     * against it.
     */
    private static final int successCode = 200;
    HttpURLConnection connection;
    Exception          lastException   = null;

    /**
     * Cannot create this object without an access location.  If the
     * specified location is not a valid access location, it is ignored,
     * leaving the object in what amounts to an unusable state.
     *
     * @param location the URL of the OCSP Responder
     */

    public HTTPOCSPProtocolHandler(URL location)
    {
        // Only plain http locations are kept. A null or non-http location leaves accessLocation
        // unset, so every later sendRequest throws IOException.
        if (location == null ||
                !location.getProtocol().equalsIgnoreCase("http"))
            return;
        accessLocation = location;
    }

    /**
     * Sends an OCSP Request to the destination of a OCSP Responder and
     * reads the OCSP Response that is sent back.
     * <p>
     * This method is not synchronized.  Don't use this object with
     * multiple threads at a time.
     *
     * @param request the request to send to the OCSP responder
     * @return the HTTP response code of the request.
     * @exception IOException If the Access Location is null.
     * @exception UnknownResponseException If the response message type
     *                                     is not recognized.
     */
 
    public int sendRequest(OCSPRequest request)
        throws    IOException, UnknownResponseException,
                  InterruptedException, CodingException
    {
        int response;
        // Results of an earlier call are cleared first, so a call that fails part way leaves
        // getOCSPResponse returning null rather than an old response.
        responseMessage  = null;
        ocspResponse = null;

        if (accessLocation == null) {
            throw new IOException("No AccessLocation has been configured." + 
               "   Make sure the Access Location is configured in the " +
               "OCSP request.");
        } // end if.

        //
        // First set up a connection to the OCSP destination.  This
        // involves using the java.net.URL class to open a connection.
        // A java.net.HttpURLConnection is used with this class.
        //
        try
        {
            // The cast holds because the constructor only accepts http URLs.
            connection = (HttpURLConnection)
                accessLocation.openConnection();
        }

        catch(AccessControlException e)
        {
            // The security exception is rewrapped so callers only deal with the declared
            // IOException.
            throw new IOException("AccessControlException was " +
                              "thrown with message: " + e.getMessage());
        }

        connection.setRequestProperty("Content-Type",
                                      "application/ocsp-request");
        connection.setRequestProperty("Accept",
                                      "application/ocsp-response");

        // Required so the request body can be written as a POST.
        connection.setDoOutput(true);
        HttpConnection conn = new HttpConnection();
        conn.setConnectTimeout(getConnectTimeout());
        conn.setReadTimeout(getReadTimeout());

        // The body is parsed as an OCSP response before the status code is read, so a body that
        // cannot be decoded throws instead of returning a code.
        byte[] resBs = conn.post(connection, request.getEncoded());
        ocspResponse = new iaik.x509.ocsp.OCSPResponse(resBs);        
        response     = connection.getResponseCode();
        responseMessage = connection.getResponseMessage();

        return response;

    } // end sendRequest

    public iaik.x509.ocsp.OCSPResponse getOCSPResponse()
    {
        return ocspResponse;
    }

    public String getResponseMessage()
    {
        return responseMessage;
    }

    public int getSuccessCode()
    {
        return successCode;
    }

}// end class HTTPOCSPProtocolHandler
