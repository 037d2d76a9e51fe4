/*
 * Holds one received message: its parsed header, its body as returned by the connection's decrypt
 * hook, and the connection it arrived on.
 */
package com.solrator.toolkit.roaming;

class RoamingMessage
{
    private final RoamingConnection connection;
    private MessageHeader header;
    private byte[] body;

    byte[] getBody()
    {
        return this.body;
    }

    MessageHeader getHeader() {
        return this.header;
    }

    RoamingMessage(RoamingConnection connection, MessageHeader header, byte[] body)
    {
        this.connection = connection;
        this.header = header;
        this.body = body;
    }
}
