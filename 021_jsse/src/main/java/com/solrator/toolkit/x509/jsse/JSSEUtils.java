package com.solrator.toolkit.x509.jsse;

import java.security.NoSuchAlgorithmException;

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
     * Returns a new, uninitialised TLS context from the installed providers; the caller
     * initialises it with its key and trust managers.
     *
     * @throws NoSuchAlgorithmException if no installed provider offers TLS
     */
    public static SSLContext getSSLContext() throws NoSuchAlgorithmException
    {
        return SSLContext.getInstance("TLS");
    }
}
