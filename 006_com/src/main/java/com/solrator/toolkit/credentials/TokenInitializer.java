package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * This is an implementation of the <code>CredentialWriter</code> interface,
 * for <code>Token</code>s.  It is used to initialize tokens.
 *
 */

public final class TokenInitializer extends CredentialWriter {

    /**
     * The default algorithm to use to protect the Entrust profile.
     */
    public static final String DEFAULT_PROTECTION_ALGORITHM = "pbeWithSHA1AndCAST5-CBC";
    
    public static final int DEFAULT_HASH_COUNT = 2;
    public static final int MINIMUM_HASH_COUNT = 2;
    
    /**
     * Every constructor path ends in a constructor that assigns this field or throws, so the
     * setter methods below can call it without a null check.
     */
    private TokenProfileInitializer delegate;
    
    /**
     * <p>Token initializer that will use the default protection algorithm
     * and hash count.
     * 
     * @param slotId the Id of the slot that contains the token to be initialized
     * @param pkcs11LibraryConnection the connection to the PKCS#11 library to use
     * @param entrustPath the Entrust path; cannot be null
     * @param entrustUser the name of the Entrust user; cannot be null
     */
    public TokenInitializer(long slotId,
		PKCS11LibraryConnection pkcs11LibraryConnection,
		String entrustPath,
		String entrustUser) {
    	// The cast selects the user-PIN overload; a bare null would be ambiguous with the String
    	// label overload. The null algorithm and 0 hash count go through unchanged.
    	this(slotId, pkcs11LibraryConnection, null, (SecureStringBuffer)null, entrustPath, entrustUser, null, 0);
    } // end constructor


    /**
     * <p>Token initializer that will use the specified protection algorithm
     * and hash count.
     * 
     * @param slotId the Id of the slot that contains the token to be initialized
     * @param pkcs11LibraryConnection the connection to the PKCS#11 library to use
     * @param entrustPath the Entrust path; cannot be null
     * @param entrustUser the name of the Entrust user; cannot be null
     */
	public TokenInitializer(long slotId,
		PKCS11LibraryConnection pkcs11LibraryConnection,
		String entrustPath,
		String entrustUser,
		String protectionAlgorithm,
		int hashCount){
    	// The cast selects the user-PIN overload. Both PINs are passed as null.
    	this(slotId, pkcs11LibraryConnection, null, (SecureStringBuffer)null, entrustPath, entrustUser, protectionAlgorithm, hashCount);
    } // end constructor

	/**
	 * <p>Token initializer that will use the given SO and user PINs and the
	 * default protection algorithm and hash count.
	 */
	public TokenInitializer(long slotId,
		PKCS11LibraryConnection pkcs11LibraryConnection,
		SecureStringBuffer soPin,
		SecureStringBuffer userPin,
		String entrustPath,
		String entrustUser)
	{
    	this(slotId, pkcs11LibraryConnection, soPin, userPin, entrustPath, entrustUser, null, 0);
    } // end constructor
        
	/**
	 * Unlike the label variant, this constructor allows both PINs to be null. Only the connection,
	 * path and user are required.
	 */
	public TokenInitializer(long slotId,
		PKCS11LibraryConnection pkcs11LibraryConnection,
		SecureStringBuffer soPin,
		SecureStringBuffer userPin,
		String entrustPath,
		String entrustUser,
		String protectionAlgorithm,
		int hashCount)
	{
        if(pkcs11LibraryConnection == null){
            throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
        } else if(entrustPath == null){
            throw new IllegalArgumentException("'entrustPath' cannot be null");
        } else if(entrustUser == null){
            throw new IllegalArgumentException("'entrustUser' cannot be null");
        }
    
        // Convert the protection algorithm into an integer identifier.
        int keyLength = EntrustProfileProtectionAlgorithms.keyLengthFor(protectionAlgorithm);

        // Ensure the hash count is valid.
        KeyLengthValidator.validateHashCount(hashCount, TokenInitializer.MINIMUM_HASH_COUNT);
	    
		// Create the delegate that initializes the token.
		delegate = new TokenProfileInitializer(
              						slotId,
              						pkcs11LibraryConnection,
              						soPin,
              						userPin,
              						entrustPath,
              						entrustUser,
              						protectionAlgorithm,
              						keyLength,
              						hashCount );
        // The same object serves as the sink and as the target of the setters below, so settings
        // made through the setters reach the sink.
        credentialSink = delegate;
        
    } // end constructor

	
    /**
     * <p>Token initializer that will use the default protection algorithm
     * and hash count.
     * 
     * @param slotId the Id of the slot that contains the token to be initialized
     * @param pkcs11LibraryConnection the connection to the PKCS#11 library to use
     * @param soPin the Securty Officer's password that should be set on the token
     * @param label the label to set to the token
     * @param entrustPath the Entrust path; cannot be null
     * @param entrustUser the name of the Entrust user; cannot be null
     */
 	public TokenInitializer(long slotId,
		PKCS11LibraryConnection pkcs11LibraryConnection,
		SecureStringBuffer soPin,
		String label,
		String entrustPath,
		String entrustUser) {
    	// The String label selects the label overload; both the SO PIN and the label must be
    	// non-null there.
    	this(slotId, pkcs11LibraryConnection, soPin, label, entrustPath, entrustUser, null, 0);
    } // end constructor


    /**
     * <p>Token initializer that will use the specified protection algorithm
     * and hash count.
     * 
     * @param slotId the Id of the slot that contains the token to be initialized
     * @param pkcs11LibraryConnection the connection to the PKCS#11 library to use
     * @param soPin the Securty Officer's password that should be set on the token
     * @param label the label to set to the token
     * @param entrustPath the Entrust path; cannot be null
     * @param entrustUser the name of the Entrust user; cannot be null
     */
	public TokenInitializer(long slotId,
		PKCS11LibraryConnection pkcs11LibraryConnection,
		SecureStringBuffer soPin,
		String label,
		String entrustPath,
		String entrustUser,
		String protectionAlgorithm,
		int hashCount){
    	
        if(pkcs11LibraryConnection == null){
            throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
        }
        else if(soPin == null){
            throw new IllegalArgumentException("'soPin' cannot be null");
        }
        else if(label == null){
            throw new IllegalArgumentException("'label' cannot be null");
        }
        else if(entrustPath == null){
            throw new IllegalArgumentException("'entrustPath' cannot be null");
        }
        else if(entrustUser == null){
            throw new IllegalArgumentException("'entrustUser' cannot be null");
        }
    
        // Convert the protection algorithm into an integer identifier.
        int keyLength = EntrustProfileProtectionAlgorithms.keyLengthFor(protectionAlgorithm);

        // Ensure the hash count is valid.
        KeyLengthValidator.validateHashCount(hashCount, TokenInitializer.MINIMUM_HASH_COUNT);
	    
		// Create the delegate that initializes the token.
        delegate = new TokenProfileInitializer(
              						slotId,
              						pkcs11LibraryConnection,
              						soPin,
              						label,
              						entrustPath,
              						entrustUser,
              						protectionAlgorithm,
              						keyLength,
              						hashCount );
        credentialSink = delegate;
        
    } // end constructor
    
    
    public String getType()
    {
        return "TokenInitializer";
    } // end method getType
    
    /**
     * Enables or disables the generation of the Entrust AUX profile.
     * 
     * @param enable	<code>true</code> enable generation of Entrust AUX profile, <code>false</code> disable
     * 					generation of Entrust AUX profile.
     */
    public void createAuxProfile(boolean enable) {
    	delegate.createAuxProfile(enable);
    }
    
    /**
     * Enable or disable usage of key history.
     * 
     * @param enableKeyHistory	<code>true</code> to enable the key history, <code>false</code> to disable key history.
     */
    
    public void useKeyHistory(boolean enableKeyHistory){
    	delegate.useKeyHistory(enableKeyHistory);
    }
    
    public void storeIntermediateCACertsOnToken(boolean enable){
    	delegate.storeIntermediateCACertsOnToken(enable);
    }
    
	/**
	 * Deletion mechanism to use on token.
	 */
    
    public void setDeletionMechanism(TokenDeletionMechanism deletionMechanism){
		delegate.setDeletionMechanism(deletionMechanism);
   	}
    
    /**
     * Determine if the initialization should overwrite existing objects on the token.
     * 
     * @param shouldOverwrite	<code>true</code> to indicate the initialization should overwrite existing objects
     */
    
    void setOverwriteExisting(boolean shouldOverwrite) {
    	// Package-private, so only classes in this package can switch on overwriting.
    	delegate.setOverwriteExisting(shouldOverwrite);
    }

} // end class TokenInitializer
