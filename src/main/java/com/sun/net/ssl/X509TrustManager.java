/*
 * Trust contract: lists accepted issuers and returns a boolean verdict on server or client
 * certificate chains.
 */
package com.sun.net.ssl;

import java.security.cert.X509Certificate;

public interface X509TrustManager extends TrustManager {
	public X509Certificate[] getAcceptedIssuers();

	public boolean isServerTrusted(X509Certificate chain[]);

	public boolean isClientTrusted(X509Certificate chain[]);
}
