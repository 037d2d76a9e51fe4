package com.sun.net.ssl;

/**
 * The host name check an HttpsURLConnection holds.
 */
public interface HostnameVerifier {
}
