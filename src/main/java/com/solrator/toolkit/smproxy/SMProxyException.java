package com.solrator.toolkit.smproxy;

/**
 * A connection through the SMProxy could not be configured.
 */
public class SMProxyException extends Exception {

    public SMProxyException(String message) {
        super(message);
    }

    public SMProxyException(String message, Throwable cause) {
        super(message, cause);
    }
}
