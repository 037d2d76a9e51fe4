/*
 * Credential reader whose store is a CapiCredentialReader2 built from either certificate contexts
 * or an identity; getType returns a fixed name.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CertContext;

/**
 * This class loads credential information from the
 * Microsoft WinCrypt Store.
 *
 *
 */
public final class CapiCredentialReader extends CredentialReader {
    public String getType()
    {
        return "CapiCredentialReader";
    }

    public CapiCredentialReader(CertContext[] contexts)
    {
        this.store = new CapiCredentialReader2(contexts);
    }

    public CapiCredentialReader(CapiIdentity identity)
    {
        this.store = new CapiCredentialReader2(identity);
    }
}
