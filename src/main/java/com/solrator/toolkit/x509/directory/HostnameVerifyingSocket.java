package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.exceptions.HostnameVerificationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/*
 * A class used as a wrapper for SSLSockets.  The purpose of this class is to post-process a successful
 * SSL handshake by verifying the server's hostname.
 *
 * An HostnameVerificationException is thrown if the hostname verification fails.
 */
final class HostnameVerifyingSocket extends SSLSocket {

    /**
     * Every behaviour comes from this wrapped socket. Any Socket or SSLSocket method not
     * overridden below runs against the wrapper's own unconnected base socket instead, so a new
     * method needs a forwarding override here.
     */
    private SSLSocket socket;

    /**
     * The socket is stored as given. Its hostname is checked only through connect() or
     * verifyHostname(), so a socket that is already connected stays unchecked until
     * verifyHostname() is called.
     */
    HostnameVerifyingSocket(SSLSocket socket) {
        this.socket = socket;
    }

    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        socket.addHandshakeCompletedListener(listener);
    }

    public boolean getEnableSessionCreation() {
        return socket.getEnableSessionCreation();
    }

    public String[] getEnabledCipherSuites() {
        return socket.getEnabledCipherSuites();
    }

    public String[] getEnabledProtocols() {
        return socket.getEnabledProtocols();
    }

    public boolean getNeedClientAuth() {
        return socket.getNeedClientAuth();
    }

    public SSLSession getSession() {
        return socket.getSession();
    }

    public String[] getSupportedCipherSuites() {
        return socket.getSupportedCipherSuites();
    }

    public String[] getSupportedProtocols() {
        return socket.getSupportedProtocols();
    }

    public boolean getUseClientMode() {
        return socket.getUseClientMode();
    }

    public boolean getWantClientAuth() {
        return socket.getWantClientAuth();
    }

    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        socket.removeHandshakeCompletedListener(listener);
    }

    public void setEnableSessionCreation(boolean flag) {
        socket.setEnableSessionCreation(flag);
    }

    public void setEnabledCipherSuites(String[] suites) {
        socket.setEnabledCipherSuites(suites);
    }

    public void setEnabledProtocols(String[] protocols) {
        socket.setEnabledProtocols(protocols);
    }

    public void setNeedClientAuth(boolean need) {
        socket.setNeedClientAuth(need);
    }

    public void setUseClientMode(boolean mode) {
        socket.setUseClientMode(mode);
    }

    public void setWantClientAuth(boolean want) {
        socket.setWantClientAuth(want);
    }

    /**
     * Unlike connect(), this only forwards and makes no hostname check. Callers who start the
     * handshake this way must call verifyHostname() themselves.
     */
    public void startHandshake() throws IOException {
        // When this method returns, the handshake has been completed.
        socket.startHandshake();
    }

    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        // The connect() method does not have an advanced knowledge of what
        // hostname the application intends to verify.  Therefore, the name verification
        // must be performed prior to transmitting any data.  To return invalid information
        // to the caller defeats the purpose of this class, so the verifyHostname() method is
        // always called prior to returning.
        socket.connect(endpoint, timeout);
        // A failed check throws out of connect() but does not close the underlying socket. Closing
        // it is left to the caller.
        verifyHostname();
    }

    public void connect(SocketAddress endpoint) throws IOException {
        // Delegates to connect(SocketAddress, int), which verifies the hostname
        // before returning.
        connect(endpoint, 0);
    }

    /*
     * The verifyHostname() method is used as an extra step following a successful SSL
     * handshake.  The hostname associated with the peer is verified to ensure the intended host was
     * the actual host connected to.  If the verification succeeds, this method
     * returns a reference to the SSLSocket.
     */
    SSLSocket verifyHostname() throws IOException {
        // A handshake is started here only for an unconnected socket. For a connected one,
        // getSession() below starts the handshake itself if it has not yet run.
        if (!socket.isConnected()) {
            socket.startHandshake();
        }
        // Basic SSL Handshake information
        SSLSession session = socket.getSession();
        // After a failed handshake, getSession() returns a session whose cipher suite is
        // SSL_NULL_WITH_NULL_NULL. This catches a failure that did not throw, comparing without
        // regard to case.
        if (session == null || session.getCipherSuite().equalsIgnoreCase("SSL_NULL_WITH_NULL_NULL")) {
            throw new SSLHandshakeException("The SSL Session has become invalid due to a problem during the SSL handshake.  ");
        }
        // The name checked is the one recorded in the session, not one given by the caller. If no
        // host is known it is null, and it is passed to the verifier as is.
        String peerHost = session.getPeerHost();  // get the peer hostname

        // Ensure the hostname defined in the server's certificate matches
        // the hostname that is connected.
        EntrustHostnameVerifier hostnameVerifier = new EntrustHostnameVerifier();
        // A new verifier is made on each call, so no state carries over between checks. The
        // exception carries the peer host and session so the caller can inspect them.
        if (!hostnameVerifier.verify(peerHost, session)) {
            throw new HostnameVerificationException("Hostname verification failed for hostname '" + peerHost, peerHost, session);
        }
        // This returns the wrapped socket rather than this wrapper, so code using the result no
        // longer goes through the wrapper's checks.
        return socket;
    }

    public SocketChannel getChannel() {
        return socket.getChannel();
    }

    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }

    public boolean getKeepAlive() throws SocketException {
        return socket.getKeepAlive();
    }

    public InetAddress getLocalAddress() {
        return socket.getLocalAddress();
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public SocketAddress getLocalSocketAddress() {
        return socket.getLocalSocketAddress();
    }

    public boolean getOOBInline() throws SocketException {
        return socket.getOOBInline();
    }

    public int getPort() {
        return socket.getPort();
    }

    public int getReceiveBufferSize() throws SocketException {
        return socket.getReceiveBufferSize();
    }

    public SocketAddress getRemoteSocketAddress() {
        return socket.getRemoteSocketAddress();
    }

    public boolean getReuseAddress() throws SocketException {
        return socket.getReuseAddress();
    }

    public int getSendBufferSize() throws SocketException {
        return socket.getSendBufferSize();
    }

    public int getSoLinger() throws SocketException {
        return socket.getSoLinger();
    }

    public int getSoTimeout() throws SocketException {
        return socket.getSoTimeout();
    }

    public boolean getTcpNoDelay() throws SocketException {
        return socket.getTcpNoDelay();
    }

    public int getTrafficClass() throws SocketException {
        return socket.getTrafficClass();
    }

    public boolean isBound() {
        return socket.isBound();
    }

    public boolean isClosed() {
        return socket.isClosed();
    }

    public boolean isConnected() {
        return socket.isConnected();
    }

    public boolean isInputShutdown() {
        return socket.isInputShutdown();
    }

    public boolean isOutputShutdown() {
        return socket.isOutputShutdown();
    }

    public void sendUrgentData(int data) throws IOException {
        socket.sendUrgentData(data);
    }

    public void setKeepAlive(boolean on) throws SocketException {
        socket.setKeepAlive(on);
    }

    public void setOOBInline(boolean on) throws SocketException {
        socket.setOOBInline(on);
    }

    public void setReceiveBufferSize(int size) throws SocketException {
        socket.setReceiveBufferSize(size);
    }

    public void setReuseAddress(boolean on) throws SocketException {
        socket.setReuseAddress(on);
    }

    public void setSendBufferSize(int size) throws SocketException {
        socket.setSendBufferSize(size);
    }

    public void setSoLinger(boolean on, int linger) throws SocketException {
        socket.setSoLinger(on, linger);
    }

    public void setSoTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        socket.setTcpNoDelay(on);
    }

    public void setTrafficClass(int trafficClass) throws SocketException {
        socket.setTrafficClass(trafficClass);
    }

    public void shutdownInput() throws IOException {
        socket.shutdownInput();
    }

    public void shutdownOutput() throws IOException {
        socket.shutdownOutput();
    }

    public String toString() {
        return socket.toString();
    }

    public void bind(SocketAddress bindpoint) throws IOException {
        socket.bind(bindpoint);
    }

    public void close() throws IOException {
        socket.close();
    }

    /**
     * No hostname check is made here. The check depends on connect() or verifyHostname() having
     * run before data is read or written.
     */
    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }
}
