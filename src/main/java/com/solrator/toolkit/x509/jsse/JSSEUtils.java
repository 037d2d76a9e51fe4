package com.solrator.toolkit.x509.jsse;

import com.solrator.toolkit.x509.directory.EntrustSSLSocketFactory;

import iaik.security.jsse.provider.IAIKJSSEProvider;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;

import javax.net.ssl.SSLContext;

/**
 * Helpers for callers that set up JSSE connections with this package's managers.
 */
public final class JSSEUtils
{
    private JSSEUtils()
    {
    }

    /**
     * Returns a new, uninitialised TLS context of the default SSL provider (installed first when
     * absent), which signs with the toolkit's keys, or else of the installed providers; the caller
     * initialises it with its key and trust managers.
     *
     * @throws NoSuchAlgorithmException if no installed provider offers TLS
     */
    public static SSLContext getSSLContext() throws NoSuchAlgorithmException
    {
        if (Security.getProvider(EntrustSSLSocketFactory.DEFAULT_SSL_PROVIDER) == null)
        {
            IAIKJSSEProvider.addAsProvider();
        }
        try
        {
            return SSLContext.getInstance("TLS", EntrustSSLSocketFactory.DEFAULT_SSL_PROVIDER);
        }
        catch (NoSuchProviderException e)
        {
            return SSLContext.getInstance("TLS");
        }
    }
}
