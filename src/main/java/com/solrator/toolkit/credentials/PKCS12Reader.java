/*
 * Credential reader whose verifier parses PKCS#12 data from the stream through PKCS12Reader2;
 * parse and I/O errors propagate out of the constructor.
 */
package com.solrator.toolkit.credentials;

import iaik.pkcs.PKCSParsingException;

import java.io.IOException;
import java.io.InputStream;

public class PKCS12Reader extends CredentialReader
{
    public PKCS12Reader( final InputStream inputStream) throws PKCSParsingException,IOException
    {
        verifier = new PKCS12Reader2( inputStream);
    }

    @Override
    public String getType()
    {
        return( PKCS12Reader.class.getSimpleName());
    }
}
