/*
 * Token-based client reader whose constructors check their arguments, build one TokenReaderCore
 * and install it as this class's core, the inherited core and the store. As a result, the setters
 * here and inherited ones such as setForceV1KeyPair all reach the same object, and the setters
 * only forward to it.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 *  This class represents the Token implementation of the <b>PKIX-CMP</b> client for the Credentials
 *  Management System.
 */

public abstract class CMPTokenCredentialReader extends CMPCredentialReader {
	
	/**
	 * The same object as the inherited core and the store; set once in a constructor.
	 */
	private TokenReaderCore core;
	
	/**
	 *   This method sets whether the <b>CA</b> certificates are written
	 *   as public objects on the token.
	 */
    
    final void setPublicCACerts(boolean publicCACerts) {
        // Package-private, so only code in this package can choose whether CA certificates are
        // written as public objects.
        this.core.setPublicCACerts(publicCACerts);
    }

    /**
     * This method sets a <i>TokenDeletionMechanism</i> that identifies
     * key material to destroy on the token.
	 * 
     * @param mechanism The <i>TokenDeletionMechanism</i> object to use.
     */
    
    public final void setDeletionMechanism(TokenDeletionMechanism mechanism)
    {
        this.core.setDeletionMechanism(mechanism);
    }

    /**
     * With a String label, the SO PIN and the label are both required.
     */
    CMPTokenCredentialReader(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode, long slotId, PKCS11LibraryConnection pkcs11LibraryConnection, SecureStringBuffer soPin, String label, boolean flag)
    {
        if(referenceNumber == null)
            throw new IllegalArgumentException("'referenceNumber' cannot be null");
        if(authorizationCode == null)
            throw new IllegalArgumentException("'authorizationCode' cannot be null");
        if(pkcs11LibraryConnection == null)
            throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
        if(soPin == null)
            throw new IllegalArgumentException("'soPin' cannot be null");
        if(label == null)
            throw new IllegalArgumentException("'label' cannot be null");
        // The core takes slotId after the library connection, unlike the parameter order of this
        // constructor.
        this.core = new TokenReaderCore(referenceNumber, authorizationCode, pkcs11LibraryConnection, slotId, soPin, label, flag);
        super.core = this.core;
        this.store = this.core;
    }

    /**
     * With a SecureStringBuffer label, neither the SO PIN nor the label is checked here, and a
     * null value is passed on to TokenReaderCore.
     */
    CMPTokenCredentialReader(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode, long slotId, PKCS11LibraryConnection pkcs11LibraryConnection, SecureStringBuffer soPin, SecureStringBuffer label, boolean flag)
    {
        if(referenceNumber == null)
            throw new IllegalArgumentException("'referenceNumber' cannot be null");
        if(authorizationCode == null)
            throw new IllegalArgumentException("'authorizationCode' cannot be null");
        if(pkcs11LibraryConnection == null)
            throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
        this.core = new TokenReaderCore(referenceNumber, authorizationCode, pkcs11LibraryConnection, slotId, soPin, label, flag);
        super.core = this.core;
        this.store = this.core;
    }

}
