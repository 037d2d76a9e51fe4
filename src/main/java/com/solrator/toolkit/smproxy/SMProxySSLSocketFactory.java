/*
 * Keeps process-wide SSL settings for SMProxy connections in static fields and copies them into
 * each factory that getDefault returns. setDefault builds a TLS context from the given managers,
 * and setEnabledProtocols stores the protocol list. Each connecting createSocket gets an SSL
 * socket from the copied delegate and passes it to tunnel, which sets the protocols, handshakes
 * and opens the wrapper's tunnel, closing the socket on any failure.
 */
package com.solrator.toolkit.smproxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.GeneralSecurityException;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Makes the directory's connections through the SMProxy over SSL: each socket connects to the
 * SMProxy, completes the handshake (the SMProxy checked by the trust manager, the key manager
 * answering a request for client authentication) and opens the tunnel. JNDI loads it by name and
 * asks {@link #getDefault()} for the factory. Sockets are made connected only.
 */
public class SMProxySSLSocketFactory extends SSLSocketFactory {

    /**
     * Static settings shared by the process; getDefault copies them into each new factory, so
     * later changes leave existing factories as they were.
     */
    private static SSLSocketFactory defaultDelegate;
    private static SMProxyWrapper defaultWrapper;
    private static String[] enabledProtocols;

    private final SSLSocketFactory delegate;
    private final SMProxyWrapper wrapper;
    private final String[] protocols;

    SMProxySSLSocketFactory(SSLSocketFactory delegate, SMProxyWrapper wrapper, String[] protocols) {
        this.delegate = delegate;
        this.wrapper = wrapper;
        this.protocols = protocols;
    }

    /** The managers and the wrapper of the sockets made from now on. */
    public static synchronized void setDefault(X509TrustManager trustManager, X509KeyManager keyManager,
        SMProxyWrapper wrapper) throws SMProxyException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // A null manager array lets SSLContext.init fall back on the provider's default
            // managers.
            context.init(keyManager == null ? null : new KeyManager[] {keyManager},
                trustManager == null ? null : new TrustManager[] {trustManager}, null);
            defaultDelegate = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new SMProxyException("Cannot set up SSL to the SMProxy: " + e.getMessage(), e);
        }
        // Assigned only after the context is built, so a failing call leaves the earlier delegate
        // and wrapper in place.
        defaultWrapper = wrapper;
    }

    /** The protocols the sockets made from now on enable (null: the defaults). */
    public static synchronized void setEnabledProtocols(String[] protocols) {
        // Copied so that later changes to the caller's array do not alter the protocols.
        enabledProtocols = protocols == null ? null : (String[]) protocols.clone();
    }

    public static synchronized SocketFactory getDefault() {
        return new SMProxySSLSocketFactory(defaultDelegate, defaultWrapper, enabledProtocols);
    }

    private Socket tunnel(Socket socket) throws IOException {
        SSLSocket ssl = (SSLSocket) socket;
        // Protocols must be set before the handshake to take effect; null keeps the delegate's
        // defaults.
        if (protocols != null) {
            ssl.setEnabledProtocols(protocols);
        }
        try {
            // The handshake runs first, so the trust manager has accepted the SMProxy before the
            // tunnel request is sent, and the request travels encrypted.
            ssl.startHandshake();
            if (wrapper == null) {
                ssl.close();
                throw new IOException("No SMProxy is configured");
            }
            wrapper.open(ssl);
        } catch (IOException e) {
            // Any failure closes the socket, so no half-open connection reaches the caller; a
            // failure while closing is dropped.
            try {
                ssl.close();
            } catch (IOException ignored) {
                // the first failure is the one reported
            }
            throw e;
        }
        return ssl;
    }

    private SSLSocketFactory delegate() throws IOException {
        // Null unless setDefault had succeeded before this factory was made.
        if (delegate == null) {
            throw new IOException("SSL to the SMProxy is not configured");
        }
        return delegate;
    }

    public Socket createSocket() throws IOException {
        // Refused because tunnel needs a connected socket to write its request on.
        throw new SocketException("Unconnected SSL sockets to the SMProxy are not supported");
    }

    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers SSL over the already connected socket s; autoClose is passed to the delegate
        // unchanged.
        return tunnel(delegate().createSocket(s, host, port, autoClose));
    }

    public Socket createSocket(String host, int port) throws IOException {
        return tunnel(delegate().createSocket(host, port));
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return tunnel(delegate().createSocket(host, port, localHost, localPort));
    }

    public Socket createSocket(InetAddress host, int port) throws IOException {
        return tunnel(delegate().createSocket(host, port));
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return tunnel(delegate().createSocket(address, port, localAddress, localPort));
    }

    public String[] getDefaultCipherSuites() {
        // Empty rather than failing when no delegate is configured.
        return delegate == null ? new String[0] : delegate.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return delegate == null ? new String[0] : delegate.getSupportedCipherSuites();
    }
}
