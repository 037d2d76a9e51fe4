package com.solrator.toolkit.credentials;

import iaik.pkcs.PKCSParsingException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reader class for importing PKCS12 files.
 * 
 */
public class PKCS12Reader extends CredentialReader {

    /**
     * Constructs a PKCS12Reader.
     * 
     * @param inputStream
     *            stream to read the PKCS12 data from
     * @throws PKCSParsingException
     * @throws IOException
     */
    public PKCS12Reader(InputStream inputStream) throws PKCSParsingException, IOException {
        // The stream is parsed here, so malformed PKCS12 data fails at construction rather than
        // when the identity is loaded.
        credential = new PKCS12Credential(inputStream);
    }

    public String getType() {
        return "PKCS12Reader";
    }
}
