package com.solrator.toolkit.util;

/**
 * The smallest form of the connection to the CA that the key store ini file names (host and port,
 * or a tunnel URL), until the CMP part brings 006's ManagerTransport into the build; this file
 * then leaves the build. It holds the address only.
 */
public class ManagerTransport {

    private final String host;
    private final int port;

    public ManagerTransport(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static ManagerTransport getInstance(String tunnelUrl, int port, Object proxy) throws java.net.MalformedURLException {
        java.net.URL url = new java.net.URL(tunnelUrl);
        return new ManagerTransport(url.getHost(), url.getPort() < 0 ? port : url.getPort());
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
