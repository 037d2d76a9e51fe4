package com.solrator.toolkit.x509.directory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * An SSLSocket that hands every call on to the socket it holds, so that EntrustSSLSocketFactory
 * can configure a socket through one type and return either the holder or the socket itself.
 */
final class SSLSocketHolder extends SSLSocket {

    private final SSLSocket socket;

    SSLSocketHolder(SSLSocket socket) {
        this.socket = socket;
    }

    /** The socket held. */
    SSLSocket getSocket() {
        return socket;
    }

    public String[] getSupportedCipherSuites() { return socket.getSupportedCipherSuites(); }
    public String[] getEnabledCipherSuites() { return socket.getEnabledCipherSuites(); }
    public void setEnabledCipherSuites(String[] suites) { socket.setEnabledCipherSuites(suites); }
    public String[] getSupportedProtocols() { return socket.getSupportedProtocols(); }
    public String[] getEnabledProtocols() { return socket.getEnabledProtocols(); }
    public void setEnabledProtocols(String[] protocols) { socket.setEnabledProtocols(protocols); }
    public SSLSession getSession() { return socket.getSession(); }
    public SSLSession getHandshakeSession() { return socket.getHandshakeSession(); }
    public void addHandshakeCompletedListener(HandshakeCompletedListener l) { socket.addHandshakeCompletedListener(l); }
    public void removeHandshakeCompletedListener(HandshakeCompletedListener l) { socket.removeHandshakeCompletedListener(l); }
    public void startHandshake() throws IOException { socket.startHandshake(); }
    public void setUseClientMode(boolean mode) { socket.setUseClientMode(mode); }
    public boolean getUseClientMode() { return socket.getUseClientMode(); }
    public void setNeedClientAuth(boolean need) { socket.setNeedClientAuth(need); }
    public boolean getNeedClientAuth() { return socket.getNeedClientAuth(); }
    public void setWantClientAuth(boolean want) { socket.setWantClientAuth(want); }
    public boolean getWantClientAuth() { return socket.getWantClientAuth(); }
    public void setEnableSessionCreation(boolean flag) { socket.setEnableSessionCreation(flag); }
    public boolean getEnableSessionCreation() { return socket.getEnableSessionCreation(); }
    public SSLParameters getSSLParameters() { return socket.getSSLParameters(); }
    public void setSSLParameters(SSLParameters params) { socket.setSSLParameters(params); }

    public void connect(SocketAddress endpoint) throws IOException { socket.connect(endpoint); }
    public void connect(SocketAddress endpoint, int timeout) throws IOException { socket.connect(endpoint, timeout); }
    public void bind(SocketAddress bindpoint) throws IOException { socket.bind(bindpoint); }
    public InetAddress getInetAddress() { return socket.getInetAddress(); }
    public InetAddress getLocalAddress() { return socket.getLocalAddress(); }
    public int getPort() { return socket.getPort(); }
    public int getLocalPort() { return socket.getLocalPort(); }
    public SocketAddress getRemoteSocketAddress() { return socket.getRemoteSocketAddress(); }
    public SocketAddress getLocalSocketAddress() { return socket.getLocalSocketAddress(); }
    public SocketChannel getChannel() { return socket.getChannel(); }
    public InputStream getInputStream() throws IOException { return socket.getInputStream(); }
    public OutputStream getOutputStream() throws IOException { return socket.getOutputStream(); }
    public void setTcpNoDelay(boolean on) throws SocketException { socket.setTcpNoDelay(on); }
    public boolean getTcpNoDelay() throws SocketException { return socket.getTcpNoDelay(); }
    public void setSoLinger(boolean on, int linger) throws SocketException { socket.setSoLinger(on, linger); }
    public int getSoLinger() throws SocketException { return socket.getSoLinger(); }
    public void setSoTimeout(int timeout) throws SocketException { socket.setSoTimeout(timeout); }
    public int getSoTimeout() throws SocketException { return socket.getSoTimeout(); }
    public void setKeepAlive(boolean on) throws SocketException { socket.setKeepAlive(on); }
    public boolean getKeepAlive() throws SocketException { return socket.getKeepAlive(); }
    public void close() throws IOException { socket.close(); }
    public void shutdownInput() throws IOException { socket.shutdownInput(); }
    public void shutdownOutput() throws IOException { socket.shutdownOutput(); }
    public boolean isConnected() { return socket.isConnected(); }
    public boolean isBound() { return socket.isBound(); }
    public boolean isClosed() { return socket.isClosed(); }
    public boolean isInputShutdown() { return socket.isInputShutdown(); }
    public boolean isOutputShutdown() { return socket.isOutputShutdown(); }
    public String toString() { return "SSLSocketHolder[" + socket + "]"; }
}
