/*
 * Frames messages over a socket: each message is a 12-byte header followed by a body whose length
 * the header announces. receive reads the whole header, sets the body format from the header's
 * version bytes, reads the body in chunks, passes it through decodeBody and wraps it in a
 * RoamingMessage. send runs encodeBody and writes header then body. encodeBody and decodeBody
 * return their input unchanged here but are overridable, and format changes on every receive, so
 * getFormat reflects the last message read (UNKNOWN before any).
 */
package com.solrator.toolkit.roaming;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * This is a private class for handling of communication with the Roaming Server
 */

class RoamingConnection {

    /**
     * Version byte pairs that detectFormat compares against the header's version field.
     */
    static final byte[] VERSION_A = new byte[] {0x00, 0x00};

    static final byte[] VERSION_B = new byte[] {0x00, 0x01};

    static final byte[] VERSION_C = new byte[] {0x01, 0x00};

    /**
     * Values of the format field; only detectFormat assigns them.
     */
    static final int FORMAT_NEW = 0;

    static final int FORMAT_OLD = 1;

    static final int FORMAT_UNKNOWN = 2;

    /**
     * The connection owns the socket from here on, and close closes it.
     */
    RoamingConnection(Socket socket) {
        this.socket = socket;
    }

    /**
     * The reference is cleared only after a successful close; an IOException is swallowed and the
     * socket is kept. A second call after success does nothing.
     */
    void close() {
        if (socket != null) {
            try {
                socket.close();
                socket = null;
            } catch (IOException e) { }
        }
    }

    final RoamingMessage receiveChecked(int operation, int msgType)
            throws RoamingException, IOException {

        // Receive the message, then check its header
        RoamingMessage message = receive();
        // The operation is checked before the type, so when both differ only the operation
        // mismatch is reported.
        if (message.getHeader().getOperation() != operation) {

            throw new RoamingException("Error receiving from Roaming Server, "
                    + "expected operation code " + operation + " but got "
                    + message.getHeader().getOperation());
        }
        if (message.getHeader().getMessageType() != msgType) {

            throw new RoamingException("Error receiving from Roaming Server, "
                    + "expected message type " + msgType + " but got "
                    + message.getHeader().getMessageType());
        }
        return message;
    }

    final RoamingMessage receive() throws RoamingException, IOException {

        InputStream in = socket.getInputStream();

        // First read the header
        byte header[] = new byte[12];

        int total = 0;
        // A first read of -1 means the stream ended at once, so total stays 0.
        int read = in.read(header);
        if (read != -1) {
            total = read;
        }
        // Loops until all 12 bytes arrive or the stream ends; a read of 0 bytes just loops again.
        while ((read != -1) && (total != header.length)) {
            read = in.read(header, total, header.length - total);
            if (read > 0) {
                total += read;
            }
        }

        // A stream that closes part way, for example after 5 header bytes, ends here.
        if (total != header.length) {
            throw new RoamingException("Could not read message " +
                        "from Roaming Server");
        }

        MessageHeader messageHeader = new MessageHeader(header);
        // The format is updated before the length is checked, so even a rejected message changes
        // getFormat.
        detectFormat(messageHeader.getVersion());

        int bodyLength = messageHeader.getBodyLength();
        if (bodyLength < 0) {
            throw new RoamingException("Invalid message length received " +
                        "from Roaming Server");
        }

        // If there is a message body, download it
        byte[] tmpBody;
        if (bodyLength > 0) {

            // Grow the body as data arrives rather than trusting the
            // announced length for a single allocation
            ByteArrayOutputStream bodyStream =
                    new ByteArrayOutputStream(Math.min(bodyLength, 8192));
            // Reads are capped at 8192 bytes, and each request never goes past bodyLength so bytes
            // of the next message are not consumed. For a length of 20000 the reads ask for 8192,
            // 8192 and 3616.
            byte[] chunk = new byte[Math.min(bodyLength, 8192)];
            total = 0;
            read = 0;
            while ((read != -1) && (total != bodyLength)) {
                read = in.read(chunk, 0,
                        Math.min(chunk.length, bodyLength - total));
                if (read > 0) {
                    bodyStream.write(chunk, 0, read);
                    total += read;
                }
            }

            // The stream ended before the announced length arrived.
            if (total != bodyLength) {
                throw new RoamingException("Could not read message " +
                        "from Roaming Server");
            }

            tmpBody = bodyStream.toByteArray();
        } else {
            // An empty body still goes through decodeBody.
            tmpBody = new byte[0];
        }

        tmpBody = decodeBody(tmpBody);

        RoamingMessage msg = new RoamingMessage(this, messageHeader, tmpBody);
        return msg;
    }

    /**
     * VERSION_C selects NEW, VERSION_A or VERSION_B selects OLD, and any other pair selects
     * UNKNOWN.
     */
    private void detectFormat(byte[] serverVersion) {
        
        if (Arrays.equals(serverVersion, VERSION_C)) {
            format = FORMAT_NEW;
        } else if (Arrays.equals(serverVersion, VERSION_A)) {
            format = FORMAT_OLD;
        } else if (Arrays.equals(serverVersion, VERSION_B)) {
            format = FORMAT_OLD;
        } else {
            format = FORMAT_UNKNOWN;
        }
    }

    final void send(int op, int type, byte[] fileBuf)
            throws RoamingException, IOException {

        // Encoding happens first so the header carries the length of the encoded body.
        fileBuf = encodeBody(fileBuf);

        MessageHeader head = new MessageHeader(op, type, fileBuf.length);

        OutputStream out = socket.getOutputStream();
        out.write(head
                .getEncoded());
        out.write(fileBuf);
        out.flush();
    }

    int getFormat() {
        return format;
    }

    /**
     * Identity on this plain channel; the result must be what the peer's decodeBody expects.
     */
    byte[] encodeBody(byte[] plainBody) throws RoamingException {
        // non secure channel
        return plainBody;
    }

    byte[] decodeBody(byte[] encryptedBody)
            throws RoamingException {
        // non secure channel
        return encryptedBody;
    }

    // standard socket
    private Socket socket;

    // format
    private int format = FORMAT_UNKNOWN;

}
