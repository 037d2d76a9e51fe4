package com.solrator.toolkit.credentials;

/**
 * An exception with a single shared instance.
 * 
 */
class CachedSilentException extends Exception
{
    /**
     * This is one shared instance. Its stack trace records class initialisation, not the place it
     * is thrown from.
     */
    static final CachedSilentException instance = new CachedSilentException();
}
