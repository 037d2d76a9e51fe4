/*
 * Key manager contract for X.509 credentials: aliases are chosen or listed by key type and
 * acceptable issuers, for the server or the client side, then resolved to a private key and
 * certificate chain.
 */
package com.sun.net.ssl;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public interface X509KeyManager extends KeyManager {
	public PrivateKey getPrivateKey(String alias);
	
	public X509Certificate[] getCertificateChain(String alias);
	
	public String chooseServerAlias(String keyType, Principal issuers[]);	
	
	public String[] getServerAliases(String keyType, Principal issuers[]);
	
	public String chooseClientAlias(String keyType, Principal issuers[]);
	
	public String[] getClientAliases(String keyType, Principal issuers[]);
}
