package com.solrator.toolkit.credentials;

/**
 * A Credential reader that reads private key material from the Keychain.
 */
public final class KeychainCredentialReader extends CredentialReader {

    /**
     * Constructor for KeychainCredentialReader.
     *
     * @param identity The KeychainIdentity from which the private key should
     * be imported
     */
    public KeychainCredentialReader(KeychainIdentity identity) {
        // All reading is delegated to the implementation built here from the identity. This class
        // only adds the type name.
        this.a = new ad(identity);
    }

    /**
     * {@inheritDoc}
     */
    public String getType() {

        return "KeychainCredentialReader";
    }

}
