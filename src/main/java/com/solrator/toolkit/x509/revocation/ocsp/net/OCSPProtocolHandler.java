package com.solrator.toolkit.x509.revocation.ocsp.net;

import iaik.asn1.CodingException;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.UnknownResponseException;

import java.io.IOException;
import java.net.URL;

/**
 * Carries OCSP requests to a responder over one transport and keeps the last response.
 * OCSPProtocolHandlerFactory picks the handler for the responder's URL.
 */
public abstract class OCSPProtocolHandler {

    /** The responder's location. */
    protected URL accessLocation;
    /** The response to the last request, or null. */
    protected OCSPResponse ocspResponse;
    /** The transport's message about the last request, or null. */
    protected String responseMessage;

    private int connectTimeout;
    private int readTimeout;

    /**
     * Sends the request and reads the response.
     * @return the transport's status code (compare with getSuccessCode())
     */
    public abstract int sendRequest(OCSPRequest request)
        throws IOException, UnknownResponseException, InterruptedException, CodingException;

    public abstract OCSPResponse getOCSPResponse();

    public abstract String getResponseMessage();

    /** The status code of a successful exchange. */
    public abstract int getSuccessCode();

    public URL getAccessLocation() {
        return accessLocation;
    }

    /** Milliseconds to wait for the connection; 0 waits as long as the transport does. */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int timeout) {
        connectTimeout = timeout;
    }

    /** Milliseconds to wait for the response; 0 waits as long as the transport does. */
    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int timeout) {
        readTimeout = timeout;
    }
}
