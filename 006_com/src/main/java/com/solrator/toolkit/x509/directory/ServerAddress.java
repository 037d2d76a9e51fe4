/*
 * Holds one directory server's host, port and protocol, tied to its owning JNDIDirectory, and
 * formats them as a URL string.
 */
package com.solrator.toolkit.x509.directory;

class ServerAddress {

    ServerAddress(JNDIDirectory owner) {
        this.owner = owner;
    }

    ServerAddress(JNDIDirectory owner, String host, int port, String protocol) {
        this.owner = owner;
        this.host = host;
        this.port = port;
        this.protocol = protocol;
    }

    String toUrl() {
        return protocol + "://" + host + ":" + port;
    }

    String getHost() {
        return host;
    }

    int getPort() {
        return port;
    }

    String getProtocol() {
        return protocol;
    }

    private final JNDIDirectory owner;
    private String host;
    private int port;
    private String protocol;
}
