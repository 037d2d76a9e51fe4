package com.solrator.toolkit.smproxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;

import javax.net.SocketFactory;

/**
 * Makes the directory's connections through the SMProxy (plain): each socket connects to the
 * SMProxy and opens the tunnel of the wrapper set with {@link #setDefault(SMProxyWrapper)}. JNDI
 * loads it by name and asks {@link #getDefault()} for the factory.
 */
public class SMProxySocketFactory extends SocketFactory {

    private static SMProxyWrapper defaultWrapper;

    private final SMProxyWrapper wrapper;

    SMProxySocketFactory(SMProxyWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public static synchronized void setDefault(SMProxyWrapper wrapper) {
        defaultWrapper = wrapper;
    }

    public static synchronized SocketFactory getDefault() {
        return new SMProxySocketFactory(defaultWrapper);
    }

    private Socket tunnel(Socket socket) throws IOException {
        if (wrapper == null) {
            socket.close();
            throw new IOException("No SMProxy is configured");
        }
        try {
            wrapper.open(socket);
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
        return socket;
    }

    /** An unconnected socket that opens the tunnel when it connects. */
    public Socket createSocket() {
        return new Socket() {
            public void connect(SocketAddress endpoint, int timeout) throws IOException {
                super.connect(endpoint, timeout);
                tunnel(this);
            }
        };
    }

    public Socket createSocket(String host, int port) throws IOException {
        return tunnel(new Socket(host, port));
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return tunnel(new Socket(host, port, localHost, localPort));
    }

    public Socket createSocket(InetAddress host, int port) throws IOException {
        return tunnel(new Socket(host, port));
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return tunnel(new Socket(address, port, localAddress, localPort));
    }
}
