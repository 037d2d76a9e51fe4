package com.sun.net.ssl;

/**
 * Base of the trust managers handed out by TrustManagerFactory.
 */
public interface TrustManager {
}
