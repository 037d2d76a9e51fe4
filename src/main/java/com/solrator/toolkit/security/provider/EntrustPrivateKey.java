package com.solrator.toolkit.security.provider;

import java.security.PrivateKey;

/**
 * A private key held by the toolkit: in memory (confined), on a token, in MS-CAPI or in a
 * keychain. Its material can be destroyed when the key is no longer needed.
 */
public interface EntrustPrivateKey extends PrivateKey {

    /**
     * Returns the kind of the key, such as "TokenPrivateKey".
     */
    String getType();

    /**
     * Destroys the key material held by this key.
     */
    void destroyCriticalData();
}
