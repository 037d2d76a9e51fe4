/*
 * Acts as one trust and key manager that forwards its work to replaceable delegates.
 * setTrustManager and setKeyManager swap the delegates, and logout clears both. Each forwarding
 * method reads its field once, then either calls that delegate or returns a fixed answer when it
 * is absent.
 */
package com.solrator.toolkit.smproxy;

import com.solrator.toolkit.credentials.LogoutListener;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * The trust and key managers of the SSL connections to the SMProxy, shared by all of them and
 * replaceable at any time (the connections made afterwards use the new ones); cleared when the
 * user they came from logs out. Until a trust manager is set, no SMProxy is trusted.
 */
public final class SMProxyTrustStoreSingleton implements X509TrustManager, X509KeyManager, LogoutListener {

    /**
     * The only instance; SMProxyConfig hands it out both as the trust manager and as the key
     * manager.
     */
    private static final SMProxyTrustStoreSingleton INSTANCE = new SMProxyTrustStoreSingleton();

    /**
     * Volatile so that a manager set or cleared on one thread is seen by handshakes on other
     * threads.
     */
    private volatile X509TrustManager trustManager;
    private volatile X509KeyManager keyManager;

    private SMProxyTrustStoreSingleton() {
    }

    public static SMProxyTrustStoreSingleton getSMProxyTrustStoreSingleton() {
        return INSTANCE;
    }

    public void setTrustManager(X509TrustManager trustManager) {
        this.trustManager = trustManager;
    }

    public void setKeyManager(X509KeyManager keyManager) {
        this.keyManager = keyManager;
    }

    /** The user logged out: its trust and keys are no longer used. */
    public void logout() {
        // From here on every certificate check fails and no client key is offered, until new
        // managers are set.
        trustManager = null;
        keyManager = null;
    }

    private X509TrustManager trust() throws CertificateException {
        // Read once into a local, so a concurrent logout cannot null the field between the check
        // and the call.
        X509TrustManager tm = trustManager;
        if (tm == null) {
            // Failing the check makes the handshake fail, so no SMProxy is trusted without a trust
            // manager.
            throw new CertificateException("No trust is set for the SMProxy");
        }
        return tm;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trust().checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trust().checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        X509TrustManager tm = trustManager;
        // An empty array rather than null when no trust manager is set.
        return tm == null ? new X509Certificate[0] : tm.getAcceptedIssuers();
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        X509KeyManager km = keyManager;
        // Null when no key manager is set; for chooseClientAlias that means no client certificate
        // is sent.
        return km == null ? null : km.getClientAliases(keyType, issuers);
    }

    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        X509KeyManager km = keyManager;
        return km == null ? null : km.chooseClientAlias(keyType, issuers, socket);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        X509KeyManager km = keyManager;
        return km == null ? null : km.getServerAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        X509KeyManager km = keyManager;
        return km == null ? null : km.chooseServerAlias(keyType, issuers, socket);
    }

    public X509Certificate[] getCertificateChain(String alias) {
        X509KeyManager km = keyManager;
        return km == null ? null : km.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias) {
        X509KeyManager km = keyManager;
        return km == null ? null : km.getPrivateKey(alias);
    }
}
