package com.solrator.toolkit.timestamp;

import com.solrator.toolkit.asn1.tsp.TimeStampReq;
import com.solrator.toolkit.asn1.tsp.TimeStampResp;

import java.io.IOException;

/**
 * Carries a time-stamp request to a Time-Stamp Authority and brings back its response
 * (RFC 3161); HttpTimeStampTransport does so over HTTP.
 */
public interface TimeStampTransport {

    /**
     * Sends the request and returns the authority's response.
     *
     * @param request the time-stamp request
     * @return the response of the Time-Stamp Authority
     * @throws IOException if the authority cannot be reached or its answer cannot be read
     */
    TimeStampResp requestTimeStamp(TimeStampReq request) throws IOException;
}
