package com.solrator.toolkit.x509.revocation.ocsp.net;

import com.solrator.toolkit.exceptions.UnknownURLProtocolException;

import java.net.URL;

/**
 * A factory of OCSP protocol handlers.
 * This class does not have any member variables, and is thread safe.  It is a
 * utility class with one public method: to obtain an OCSPProtocolHandler.
 */

public class OCSPProtocolHandlerFactory
{
    /**
     * Obtains an OCSPProtocolHandler to send an OCSP request to a
     * responder.  Since the OCSP Protocol handler takes an OCSP access location
     * during its construction, the method takes the access location and does
     * part of the constructor's preconditions checking.
     *
     * @param accessLocation the location that an OCSP Request is going to
     * be sent to.
     * @return an OCSPProtocolHandler object that is fully constructed.
     * @exception com.solrator.toolkit.exceptions.UnknownURLProtocolException If the protocol specified
     *                                                     in the
     *                                                     URL is not HTTP.
     * @exception IllegalArgumentException If the access location is null
     */

    public static OCSPProtocolHandler getOCSPProtocolHandler(URL accessLocation)
        throws UnknownURLProtocolException
    {
        //
        // Perform some quick validation on the protocol.
        //
        if (accessLocation == null)
        {
            // Null is rejected loudly here, unlike the handler constructor, which ignores it and
            // leaves the handler unusable.
            throw new IllegalArgumentException("The access location cannot "+
            	   "be null");
        } // end if.

        String protocol = accessLocation.getProtocol();

        // Compared case-insensitively, as the handler does, so a handler returned here always has
        // its access location set.
        if (protocol.equalsIgnoreCase("http"))
            return new HTTPOCSPProtocolHandler(accessLocation);

        // https and ftp are recognised and refused with specific messages; any other scheme falls
        // through to the generic exception at the end.
        if (protocol.equalsIgnoreCase("https"))
        {
            throw new UnknownURLProtocolException("OCSP access locations " +
            	   "over HTTPS are not supported in this release");
        } // end if https

        if (protocol.equalsIgnoreCase("ftp"))
        {
            throw new UnknownURLProtocolException("OCSP access locations " +
            	   "over FTP are not supported in this release");
        } // end if ftp

        throw new UnknownURLProtocolException("An unknown URL protocol '" +
                                            protocol +
                                            "' was specified in the access " +
                                            "location");
    } // end getOCSPProtocolHandler.
}// end class OCSPProtocolHandlerFactory
