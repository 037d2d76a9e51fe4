/*
 * Frames messages over a socket as a 12-byte MessageHeader followed by a body. encrypt and decrypt
 * are hooks that pass bytes through here and that a subclass may override. sendMessage writes the
 * header for the already transformed body. receiveMessage reads the header and exactly the
 * announced number of body bytes, records the mode implied by the version bytes and returns the
 * message. receiveExpected also checks the operation code and message type.
 */
package com.solrator.toolkit.roaming;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

class RoamingConnection
{
    private Socket socket;
    static final int MODE_UNKNOWN = 2;
    static final int MODE_LEGACY = 1;
    static final int MODE_ENCRYPTED = 0;
    /**
     * Starts as MODE_UNKNOWN until the first received header sets it.
     */
    private int mode = 2;
    static final byte[] encryptedMarker = { 1, 0 };
    static final byte[] noneMarker = { 0, 0 };
    static final byte[] clearMarker = { 0, 1 };

    byte[] decrypt(byte[] input)
        throws RoamingException
    {
        return input;
    }
    byte[] encrypt(byte[] data) throws RoamingException
    {
        return data;
    }

    int getMode() {
        return this.mode;
    }

    final void sendMessage(int operationCode, int messageType, byte[] body)
            throws IOException, RoamingException
    {
        // Encrypting first makes the header carry the length of the bytes actually sent.
        byte[] bodyEnc = encrypt(body);
        MessageHeader header = new MessageHeader(operationCode, messageType, bodyEnc.length);

        OutputStream stream = this.socket.getOutputStream();
        stream.write(header.encode());

        stream.write(bodyEnc);

        stream.flush();
    }

    /**
     * Maps version bytes 01 00 to MODE_ENCRYPTED, 00 00 and 00 01 to MODE_LEGACY, and anything
     * else to MODE_UNKNOWN. The mode is set on every receive, so the latest header decides it.
     */
    private void detectMode(byte[] bytes) {
        if (Arrays.equals(bytes, encryptedMarker))
            this.mode = 0;
        else if (Arrays.equals(bytes, noneMarker))
            this.mode = 1;
        else if (Arrays.equals(bytes, clearMarker)) {
            this.mode = 1;
        }
        else
            this.mode = 2;
    }

    final RoamingMessage receiveMessage() throws IOException, RoamingException
    {
        InputStream stream = this.socket.getInputStream();
        MessageHeader header = null;
        byte[] headerBytes = new byte[12];

        // Reads repeat until all 12 bytes have arrived. End of stream before that throws.
        int headerRead = 0;
        while (headerRead < headerBytes.length) {
            int n = stream.read(headerBytes, headerRead, headerBytes.length - headerRead);
            if (n == -1) {
                throw new RoamingException("Could not read Roaming message header");
            }
            headerRead += n;
        }

        // Throws on a wrong magic before any body bytes are read.
        header = new MessageHeader(headerBytes);

        detectMode(header.getPayload());

        int bodyLength = header.getBodyLength();
        if (bodyLength < 0) {
            throw new RoamingException("Invalid body length in Roaming message header");
        }

        byte[] bodyEnc;

        if (bodyLength > 0) {
            // Read in chunks so that memory grows only with the data actually received
            byte[] chunk = new byte[Math.min(bodyLength, 8192)];
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
            int remaining = bodyLength;
            int bytesRead;

            // For a 20000-byte body the buffer holds 8192 bytes, and the reads take at most 8192,
            // 8192 and 3616 bytes. A 100-byte body uses a 100-byte buffer.
            while ((remaining > 0) && ((bytesRead = stream.read(chunk, 0, Math.min(chunk.length, remaining))) != -1)) {
                if (bytesRead > 0) {
                    buffer.write(chunk, 0, bytesRead);
                    remaining -= bytesRead;
                }
            }
            // A stream that ends early leaves remaining above zero, and the partial body is
            // discarded.
            if (remaining != 0) {
                throw new RoamingException("Could not read message from Roaming Server");
            }
            bodyEnc = buffer.toByteArray();
        } else {
            bodyEnc = new byte[0];
        }

        byte[] body = decrypt(bodyEnc);

        RoamingMessage message = new RoamingMessage(this, header, body);

        return message;
    }

    final RoamingMessage receiveExpected(int operationCode, int messageType)
            throws IOException, RoamingException
    {
        RoamingMessage message = receiveMessage();
        // When these checks fail, the message has already been read and decrypted, and it is not
        // returned to the caller.
        if (message.getHeader().getOperationCode() != operationCode) {
            throw new RoamingException(new StringBuffer().append("Error receiving from Roaming Server, expected operation code ").append(operationCode).append(" but got ").append(message.getHeader().getOperationCode()).toString());
        }

        if (message.getHeader().getMessageType() != messageType) {
            throw new RoamingException(new StringBuffer().append("Error receiving from Roaming Server, expected message type ").append(messageType).append(" but got ").append(message.getHeader().getMessageType()).toString());
        }

        return message;
    }

    void close()
    {
        // A failed close is ignored and leaves the socket field set, so a later close call tries
        // again.
        if (this.socket != null)
            try {
                this.socket.close();
                this.socket = null;
            }
            catch (IOException ex)
            {
            }
    }

    RoamingConnection(Socket socket)
    {
        this.socket = socket;
    }
}
