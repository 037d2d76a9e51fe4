package com.sun.net.ssl;

/**
 * Base of the key managers handed out by KeyManagerFactory.
 */
public interface KeyManager {
}
