package com.solrator.toolkit.credentials;

import iaik.pkcs.PKCSParsingException;

import java.io.IOException;
import java.io.InputStream;

/**
 * A PKCS#12 stored credentials class.
 */
public class PKCS12Reader extends CredentialReader
{
    public String getType() {
        return "PKCS12Reader";
    }

    /**
     * Initializes a PKCS#12 stored credentials class.
     *
     * @param inputStream, from which the PKCS#12 is read.
     *
     * @exception IOException Invalid PKCS#12 specified.
     * @exception iaik.pkcs.PKCSParsingException Invalid PKCS#12 specified.
     *
     */
    public PKCS12Reader(InputStream inputStream) throws IOException, PKCSParsingException {
        // Errors reading or parsing the stream come out of this constructor as IOException or
        // PKCSParsingException.
        this.store = new PKCS12StreamSource(inputStream);
    }

}
