/*
 * Models the fixed 12-byte header that comes before every roaming message in both directions. One
 * constructor parses and checks received bytes, and the other holds values for an outgoing header.
 * encode lays out magic, version, operation code, message type and body length, and caches the
 * bytes until a setter changes a field.
 */
package com.solrator.toolkit.roaming;

import com.solrator.toolkit.util.ByteArray;

import iaik.asn1.CodingException;

import java.math.BigInteger;

class MessageHeader
{
    private int operationCode;
    private int messageType;
    private int bodyLength;
    private byte[] rawHeader;
    private byte[] payload;
    private static final byte[] MAGIC = { 117, 17 };
    static final byte[] PROTOCOL_VERSION = { 0, 2 };
    static final int CONSTANT_14 = 14;
    static final int CONSTANT_13 = 13;
    static final int CONSTANT_12 = 12;
    static final int CONSTANT_11 = 11;
    static final int CONSTANT_10 = 10;
    static final int CONSTANT_9 = 9;
    static final int CONSTANT_8 = 8;
    static final int CONSTANT_7 = 7;
    static final int CONSTANT_6A = 6;
    static final int CONSTANT_5A = 5;
    static final int CONSTANT_4A = 4;
    static final int CONSTANT_3A = 3;
    static final int CONSTANT_2A = 2;
    static final int CONSTANT_1A = 1;
    static final int CONSTANT_6B = 6;
    static final int CONSTANT_5B = 5;
    static final int CONSTANT_4B = 4;
    static final int CONSTANT_3B = 3;
    static final int CONSTANT_2B = 2;
    static final int CONSTANT_1B = 1;
    static final int HEADER_LENGTH = 12;

    /**
     * Layout: bytes 0-1 are the magic, 2-3 the protocol version, 4-5 the operation code, 6-7 the
     * message type and 8-11 the body length, all big-endian. Only the low 16 bits of the code and
     * type are kept. A body length of 300 gives 00 00 01 2C in bytes 8-11.
     */
    byte[] encode()
    {
        if (this.rawHeader == null) {
            this.rawHeader = new byte[HEADER_LENGTH];

            this.rawHeader[0] = MAGIC[0];
            this.rawHeader[1] = MAGIC[1];
            // The version bytes always come from PROTOCOL_VERSION, not from the payload field.
            this.rawHeader[2] = PROTOCOL_VERSION[0];
            this.rawHeader[3] = PROTOCOL_VERSION[1];
            this.rawHeader[4] = ((byte)((this.operationCode & 0xFF00) >> 8));
            this.rawHeader[5] = ((byte)(this.operationCode & 0xFF));
            this.rawHeader[6] = ((byte)((this.messageType & 0xFF00) >> 8));
            this.rawHeader[7] = ((byte)(this.messageType & 0xFF));
            this.rawHeader[8] = ((byte)((this.bodyLength & 0xFF000000) >> 24));
            this.rawHeader[9] = ((byte)((this.bodyLength & 0xFF0000) >> 16));
            this.rawHeader[10] = ((byte)((this.bodyLength & 0xFF00) >> 8));
            this.rawHeader[11] = ((byte)(this.bodyLength & 0xFF));
        }

        return this.rawHeader;
    }

    int getBodyLength()
    {
        return this.bodyLength;
    }

    int getMessageType() {
        return this.messageType;
    }

    int getOperationCode() {
        return this.operationCode;
    }

    byte[] getPayload() {
        return this.payload;
    }

    void setBodyLength(int bodyLength)
    {
        this.bodyLength = bodyLength;
        this.rawHeader = null;
    }

    void setMessageType(int messageType) throws CodingException
    {
        // Only types 2, 3 and 4 pass; when this throws, the field keeps its old value.
        if ((messageType != CONSTANT_2A) && (messageType != CONSTANT_3A) && (messageType != CONSTANT_4A))
        {
            throw new CodingException(new StringBuffer().append("Invalid message type: ").append(messageType).toString());
        }

        this.messageType = messageType;
        this.rawHeader = null;
    }

    void setOperationCode(int operationCode)
            throws CodingException
    {
        if (operationCode != CONSTANT_1A) {
            throw new CodingException("Invalid operation code: only login is supported");
        }

        this.operationCode = operationCode;
        this.rawHeader = null;
    }

    void setPayload(byte[] payload)
    {
        this.payload = payload;
        this.rawHeader = null;
    }

    /**
     * Length and magic are checked before the array is kept. The array is held by reference, so
     * encode later returns exactly the received bytes.
     */
    MessageHeader(byte[] rawHeader) throws RoamingException
    {
        if (rawHeader.length != HEADER_LENGTH) {
            throw new RoamingException("Invalid length: 12 bytes expected");
        }

        if ((rawHeader[0] != MAGIC[0]) || (rawHeader[1] != MAGIC[1])) {
            throw new RoamingException("Invalid magic number in message header");
        }

        this.rawHeader = rawHeader;

        // On received headers the payload field carries the two version bytes, which
        // RoamingConnection reads to pick its mode.
        this.payload = new byte[CONSTANT_2A];
        this.payload[0] = this.rawHeader[2];
        this.payload[1] = this.rawHeader[3];

        byte[] intField = new byte[CONSTANT_2A];
        intField[0] = this.rawHeader[4];
        intField[1] = this.rawHeader[5];
        // BigInteger with signum 1 reads the bytes as unsigned, so ff ff becomes 65535, not -1.
        this.operationCode = new BigInteger(1, intField).intValue();

        intField[0] = this.rawHeader[6];
        intField[1] = this.rawHeader[7];
        this.messageType = new BigInteger(1, intField).intValue();

        ByteArray bodyLengthBytes = new ByteArray(this.rawHeader);
        bodyLengthBytes.tail(HEADER_LENGTH - CONSTANT_4A);

        // The bytes left after tail are read as unsigned. intValue keeps only the low 32 bits, so
        // a length with the top bit set becomes negative, which receiveMessage rejects.
        this.bodyLength = new BigInteger(1, bodyLengthBytes.getArray()).intValue();
    }

    /**
     * Unlike the setters, this constructor does no range checks. The raw bytes are built on the
     * first encode call.
     */
    MessageHeader(int operationCode, int messageType, int bodyLength)
    {
        this.payload = PROTOCOL_VERSION;
        this.operationCode = operationCode;
        this.messageType = messageType;
        this.bodyLength = bodyLength;
        this.rawHeader = null;
    }
}
