package com.solrator.toolkit.x509.revocation.ocsp.net;

import com.solrator.toolkit.exceptions.UnknownURLProtocolException;

import java.net.URL;

/**
 * Factory returning an OCSPProtocolHandler suitable for the protocol of
 * an OCSP responder's Access Location.   Only http access locations are
 * supported.
 */
public class OCSPProtocolHandlerFactory
  {

    /**
     * This factory method returns an OCSPProtocolHandler depending on
     * the protocol in the supplied Access Location
     */
    public static OCSPProtocolHandler getOCSPProtocolHandler (URL accessLocation)
    throws com.solrator.toolkit.exceptions.UnknownURLProtocolException
      {
        //First verify that the passed parameter is non-null.
        if (accessLocation == null)
          {
            // The factory rejects a null location outright, while the handler constructor would
            // accept it silently.
            throw new IllegalArgumentException ("The access location cannot be null");
          }

        // Switch on the protocol
        String protocol = accessLocation.getProtocol();

        // If http then return the HTTPOCSPProtocolHandler
        if (protocol.equalsIgnoreCase("http"))
          {
            // The match ignores case, so "HTTP" is accepted too; the handler constructor applies
            // the same test.
            return new HTTPOCSPProtocolHandler (accessLocation);
          }

        // https is not supported
        if (protocol.equalsIgnoreCase("https"))
          {
            throw new UnknownURLProtocolException ("OCSP access locations over HTTPS are not supported in this release");
          }

        // ftp is not yet supported
        if (protocol.equalsIgnoreCase("ftp"))
          {
            throw new UnknownURLProtocolException ("OCSP access locations over FTP are not supported in this release");
          }

        // Any other scheme ends up here, and the message quotes the scheme exactly as given.
        throw new UnknownURLProtocolException ("An unknown URL protocol '" + protocol + "' was specified in the access location");
      }
  }
