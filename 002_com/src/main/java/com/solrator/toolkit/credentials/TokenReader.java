package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

/**
 * A CredentialReader that reads credentials from a token.
 */
public final class TokenReader extends CredentialReader
{
    /**
     * Constructs a TokenReader.
     * 
     * @param pkcs11LibraryConnection
     *            The connection object to a pkcs11 library
     * @param tokenHandle
     *            The token to read from
     */
    public TokenReader(PKCS11LibraryConnection pkcs11LibraryConnection,
            long tokenHandle)
    {
        // Only the connection is checked; the token handle is passed through without validation.
        if (pkcs11LibraryConnection == null)
        {
            throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
        } // if
        this.source = new TokenReadEngine(pkcs11LibraryConnection, tokenHandle);
    }

    @Override
    public String getType()
    {
        return "TokenReader";
    } // getType.

} // TokenReader.

// class TokenReader
