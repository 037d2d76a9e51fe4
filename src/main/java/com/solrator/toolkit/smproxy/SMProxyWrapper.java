package com.solrator.toolkit.smproxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Wraps a connection to the SMProxy so that it carries one service: on a connected socket it asks
 * the SMProxy, in HTTP, for a tunnel to the service ("CONNECT &lt;service&gt; HTTP/1.1", with the
 * proxy host and the session identifier as headers); once the SMProxy has answered 200, the socket
 * carries the service's own protocol.
 */
public class SMProxyWrapper {

    private final SMProxyType type;
    private final long sessionId;
    private String smProxyHost;

    public SMProxyWrapper(SMProxyType type, long sessionId) {
        this.type = type;
        this.sessionId = sessionId;
    }

    public void setSMProxyHost(String smProxyHost) {
        this.smProxyHost = smProxyHost;
    }

    public String getSMProxyHost() {
        return smProxyHost;
    }

    /** Opens the tunnel on the connected socket; throws if the SMProxy refuses it. */
    void open(Socket socket) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(("CONNECT " + type + " HTTP/1.1\r\nHost: " + smProxyHost + "\r\nX-SMProxy-Session: " + sessionId
            + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        InputStream in = socket.getInputStream();
        String status = readLine(in);
        if (!status.startsWith("HTTP/1.") || !status.substring(status.indexOf(' ') + 1).startsWith("200")) {
            socket.close();
            throw new IOException("The SMProxy at " + smProxyHost + " refused the " + type + " tunnel: " + status);
        }
        while (readLine(in).length() > 0) {
            // headers of the answer are not used
        }
    }

    /** One line of the answer, read a byte at a time so that no tunnelled data is consumed. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("The SMProxy closed the connection");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
