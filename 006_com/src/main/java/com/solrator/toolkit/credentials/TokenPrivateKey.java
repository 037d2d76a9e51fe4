package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.security.provider.PrivateKey;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class implements a private key contained on a token device.
 *
 */

public class TokenPrivateKey implements PrivateKey {
    
    /**
     * Constructs an <code>TokenPrivateKey</code> that represents a private key
     * object stored on a token.
     * 
     * @param pkcs11LibraryConnection the connection to the PKCS#11 library.
     * @param session the session handle used with the token.
     * @param objectHandle the key's object handle on the token.
     * @param slotID the ID of the slot holding the token.
     */
    public TokenPrivateKey(
    	PKCS11LibraryConnection pkcs11LibraryConnection,
      	long session,
      	long objectHandle,
     	long slotID)
    {
        this.pkcs11LibraryConnection = pkcs11LibraryConnection;
        this.session = session;
        this.objectHandle = objectHandle;
        this.slotID = slotID;
    } // end constructor

    public PKCS11LibraryConnection getPKCS11LibraryConnection()
    {
        return(pkcs11LibraryConnection);
    } // end method getPKCS11LibraryConnection
    
    public long           getSession()
    {
        return(session);
    } // end method getSession
    

    public long           getObjectHandle()
    {
        return(objectHandle);
    } // end method getObjectHandle

    public long           getSlotID()
    {
        return(slotID);
    } // end method getSlotID

    /**
     * Returns null here; the RSA and DSA subclasses override this with their algorithm names.
     */
    public String getAlgorithm()
    {
        return(null);
    } // end method getAlgorithm

    public String getFormat()
    {
        return(null);
    } // end method getFormat


    /**
     * This always throws, so callers must use the handles below rather than encoded bytes.
     */
    public byte[] getEncoded() {
		throw(new RuntimeException("Caught attempt to access private key material."));
	} // end getEncoded

    
    /** Destroys any sensitive data that is stored internally within the
     * object.  After this method has been called, the state of the
     * object is considered to be undefined.
	 */

    public final void destroyCriticalData()
    {
        // slotID is kept but the connection, session and handle are cleared. After this call,
        // getPKCS11LibraryConnection returns null and the two handles return 0.
        this.pkcs11LibraryConnection  = null;
        this.session                  = 0;
        this.objectHandle             = 0;
    } // end method destroyCriticalData

    public final String getType()
    {
        return "TokenPrivateKey";
    } // end method getType 


    /**
     * The fields are transient and both serialization hooks throw SecurityException, so an
     * instance can never be written to or restored from a stream.
     */
    private transient PKCS11LibraryConnection pkcs11LibraryConnection = null;
    private transient long           session                  = 0;
    private transient long           objectHandle             = 0;
    private transient long           slotID                   = 0;


	/**
	 * We throw a security exception here to prevent serialization (and then de-serialization) of any of
	 * the tokens (or their private keys).
	 */

	private void writeObject(ObjectOutputStream ignoredStream) throws IOException {
		// This runs whenever an instance is serialized, so any graph containing a token key fails
		// to serialize.
		throw new SecurityException("Token private keys cannot be serialized");
	} // end writeObject


	  private void readObject(ObjectInputStream ignoredStream) throws IOException, ClassNotFoundException {
		throw new SecurityException("Token private keys cannot be de-serialized");
	  } // end readObject

} // end class TokenPrivateKey
