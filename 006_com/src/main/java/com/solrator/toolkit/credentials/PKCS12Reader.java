/*
 * Reads credentials from a PKCS#12 input stream by wrapping it in a PKCS12InputSource, which
 * becomes the inherited credential source.
 */
package com.solrator.toolkit.credentials;

import iaik.pkcs.PKCSParsingException;

import java.io.IOException;
import java.io.InputStream;

/**
*  A source of credentials.
*/

public class PKCS12Reader extends CredentialReader {

    public PKCS12Reader(InputStream inputStream)
        throws PKCSParsingException, IOException
    {
        credentialSource = new PKCS12InputSource(inputStream);
    }

    public String getType()
    {
        // The fixed type name matches the class name.
        return "PKCS12Reader";
    }
}
