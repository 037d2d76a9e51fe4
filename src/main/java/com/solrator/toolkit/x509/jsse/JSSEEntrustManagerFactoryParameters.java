package com.solrator.toolkit.x509.jsse;

import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.policies.ClientSettings;

import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;

/**
 * Parameters for <code>TrustManagerFactory.init(ManagerFactoryParameters)</code>: the key store
 * holding the trusted certificates, and the directory and client settings used when validating
 * peer chains against them.
 *
 * @see JSSEX509TrustManagerFactory
 */
public class JSSEEntrustManagerFactoryParameters implements ManagerFactoryParameters
{
    private final KeyStore keyStore;
    private final LdapDirectory directory;
    private final ClientSettings clientSettings;

    /**
     * @param keyStore the key store with the trusted certificates (required by the factory)
     * @param directory the directory to search for certificates and CRLs, or null
     * @param clientSettings the client settings for validation, or null
     */
    public JSSEEntrustManagerFactoryParameters(KeyStore keyStore, LdapDirectory directory, ClientSettings clientSettings)
    {
        this.keyStore = keyStore;
        this.directory = directory;
        this.clientSettings = clientSettings;
    }

    public KeyStore getKeyStore()
    {
        return keyStore;
    }

    public LdapDirectory getDirectory()
    {
        return directory;
    }

    public ClientSettings getClientSettings()
    {
        return clientSettings;
    }
}
