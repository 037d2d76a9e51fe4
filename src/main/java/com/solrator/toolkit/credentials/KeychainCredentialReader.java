/*
 * Credential reader whose verifier reads the given keychain identity through a
 * KeychainIdentitySource.
 */
package com.solrator.toolkit.credentials;

public final class KeychainCredentialReader extends CredentialReader
{
    public KeychainCredentialReader( final KeychainIdentity kId)
    {
        verifier = new KeychainIdentitySource( kId);
    }

    @Override
    public String getType()
    {
        return (KeychainCredentialReader.class.getSimpleName());
    }
}
