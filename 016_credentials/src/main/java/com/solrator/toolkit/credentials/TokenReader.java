/*
 * Checks that a library connection is given, then installs a TokenReaderImpl for the slot as the
 * inherited readerImpl, which the parent's read operations use.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

/**
 * {@code TokenReader} is used to read credentials from a PKCS#11 device.
 */

public final class TokenReader extends CredentialReader {

    public TokenReader(PKCS11LibraryConnection pkcs11LibraryConnection, long slotID) {
        if (pkcs11LibraryConnection == null) {
            throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
        }
        readerImpl = new TokenReaderImpl(pkcs11LibraryConnection, slotID);
    }

    public String getType()

    { return "TokenReader"; }
}
