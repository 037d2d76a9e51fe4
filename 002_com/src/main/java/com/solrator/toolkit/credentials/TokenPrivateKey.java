package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.security.provider.PrivateKey;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A PKCS#11-backed private key that holds only the session and object handles
 * of the key on the token. Its keying material cannot be accessed, and it
 * cannot be serialized.
 */
public class TokenPrivateKey implements PrivateKey
{
    /**
     * All fields are transient and the serialization hooks throw, so the handles into a live token
     * session are never written to or restored from a stream.
     */
    private transient PKCS11LibraryConnection connection = null;
    private transient long session = 0;
    private transient long objectHandle = 0;
    private transient long slotId = 0;

    public TokenPrivateKey(PKCS11LibraryConnection connection, long session,
            long objectHandle, long slotId)
    {
        // Only the connection is validated; the session, object handle and slot ID are taken as
        // given, including 0.
        if (connection == null)
        {
            throw new IllegalArgumentException("A PKCS#11 library connection is required (cannot be null)");
        }
        this.connection = connection;
        this.session = session;
        this.objectHandle = objectHandle;
        this.slotId = slotId;
    } // TokenPrivateKey.

    public PKCS11LibraryConnection
            getPKCS11LibraryConnection()
    {
        return this.connection;
    } // getPKCS11LibraryConnection.

    public long
            getSession()
    {
        return this.session;
    } // getSession.

    public long
            getObjectHandle()
    {
        return this.objectHandle;
    } // getObjectHandle.


    public long
            getSlotID()
    {
        return this.slotId;
    } // getSlotID.

    /**
     * For the sake of completeness.
     */
    public String getAlgorithm()
    {
        // Subclasses override this with their algorithm name; the base reports null.
        return null;
    } // getAlgorithm.

    /**
     * For the sake of completeness.
     */
    public String getFormat()
    {
        return null;
    } // getFormat.

    /**
     * Disabled; calling this method results in a runtime exception.
     */
    public byte[]
            getEncoded()
    {
        throw new RuntimeException("Caught attempt to access private key material.");
    } // getEncoded.

    /**
     * Clears the connection and handles but keeps the slot ID. Afterwards
     * getPKCS11LibraryConnection returns null, so later calls that need the token find no
     * connection. The method is final so subclasses cannot skip the clearing.
     */
    public final void destroyCriticalData()
    {
        this.connection = null;
        this.session = 0;
        this.objectHandle = 0;
    } // destroyCriticalData.

    public final String getType()
    {
        return "TokenPrivateKey";
    } // getType.

    /**
     * Throwing here makes every attempt to serialize fail, including when the key is part of a
     * larger object graph.
     */
    private void writeObject(ObjectOutputStream oos)
            throws IOException
    {
        throw new SecurityException("Token private keys cannot be serialized");
    } // writeObject.

    private void readObject(ObjectInputStream ois)
            throws IOException, ClassNotFoundException
    {
        throw new SecurityException("Token private keys cannot be de-serialized");
    } // readObject.

} // TokenPrivateKey.

// class TokenPrivateKey.
