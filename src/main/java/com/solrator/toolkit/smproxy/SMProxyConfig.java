package com.solrator.toolkit.smproxy;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * How the directory reaches the SMProxy: plain or over SSL, and for SSL the protocols, the trust
 * (the SMProxy trust store) and, when client authentication is on, the key the client
 * authenticates with (also from the SMProxy trust store).
 */
public class SMProxyConfig {

    private static boolean clientAuth = false;

    private final boolean sslEnabled;
    private String[] sslProtocols;

    public SMProxyConfig(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public boolean getSSLEnabled() {
        return sslEnabled;
    }

    /** The trust manager that checks the SMProxy: the SMProxy trust store's current one. */
    public X509TrustManager getTrustManager() {
        return SMProxyTrustStoreSingleton.getSMProxyTrustStoreSingleton();
    }

    /** The key manager the client authenticates with, or null without client authentication. */
    public X509KeyManager getKeyManager() {
        return clientAuth ? SMProxyTrustStoreSingleton.getSMProxyTrustStoreSingleton() : null;
    }

    /** The SSL protocols to enable, or null for the defaults. */
    public String[] getSSLProtocols() {
        return sslProtocols;
    }

    public void setSSLProtocols(String[] sslProtocols) {
        this.sslProtocols = sslProtocols;
    }

    /** Whether clients authenticate to the SMProxy with their own key. */
    public static boolean getClientAuth() {
        return clientAuth;
    }

    public static void setClientAuth(boolean clientAuth) {
        SMProxyConfig.clientAuth = clientAuth;
    }
}
