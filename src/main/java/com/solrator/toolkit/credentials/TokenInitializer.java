package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * Initializes a PKCS#11 token through a TokenInitializerImpl, which also serves as the inherited
 * writer, so the setters below configure the same object that writes.
 */
public final class TokenInitializer extends CredentialWriter {
	public static final String DEFAULT_PROTECTION_ALGORITHM = "pbeWithSHA1AndCAST5-CBC";
	/**
	 * Default and minimum are both 2.
	 */
	public static final int DEFAULT_HASH_COUNT = 2;
	public static final int MINIMUM_HASH_COUNT = 2;
	private TokenInitializerImpl initializer;

	public TokenInitializer(long slotId, PKCS11LibraryConnection pkcs11LibraryConnection, String entrustPath, String entrustUser) {
		// The cast on null selects the PIN overload. Without it, the call would be ambiguous with
		// the label overload, whose fourth parameter is a String. Count 0 reaches checkHashCount
		// unchanged; no default is substituted here.
		this(slotId, pkcs11LibraryConnection, null, (SecureStringBuffer) null, entrustPath, entrustUser, null, 0);
	}
	
	/**
	 * @param slotId - the slot ID of the PKCS#11 token
	 * @param pkcs11LibraryConnection - the PKCS#11 library connection 
	 * @param entrustPath - the Entrust path
	 * @param entrustUser - the Entrust user 
	 * @param protectionAlgorithm - the protection algorithm, may be null 
	 * @param macIterationCount - the hash count	
	 */
	public TokenInitializer(long slotId, PKCS11LibraryConnection pkcs11LibraryConnection, String entrustPath, String entrustUser, String protectionAlgorithm, int macIterationCount) {
		this(slotId, pkcs11LibraryConnection, null, (SecureStringBuffer) null, entrustPath, entrustUser, protectionAlgorithm, macIterationCount);
	}
	
	public TokenInitializer(long slotId, PKCS11LibraryConnection pkcs11LibraryConnection, SecureStringBuffer soPin, SecureStringBuffer userPin, String entrustPath, String entrustUser) {
		// Count 0 is passed on as is, not replaced by DEFAULT_HASH_COUNT.
		this(slotId, pkcs11LibraryConnection, soPin, userPin, entrustPath, entrustUser, null, 0);
	}
	
	public TokenInitializer(long slotId, PKCS11LibraryConnection pkcs11LibraryConnection, SecureStringBuffer soPin, SecureStringBuffer userPin, String entrustPath, String entrustUser, int macIterationCount) {

		// PIN overloads require a connection, path and user. Either PIN may be null, as the
		// shorter constructors pass.
		if (pkcs11LibraryConnection == null) {
			throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
		}
		try {			
			if (entrustPath == null) {
				throw new IllegalArgumentException("'entrustPath' cannot be null");
			}
		} catch(IllegalArgumentException iae) { 
			throw iae;
		}
		try {			
			if (entrustUser == null) {
				throw new IllegalArgumentException("'entrustUser' cannot be null");
			}
		} catch(IllegalArgumentException iae) { 
			throw iae;
		}

		// The count is checked against MINIMUM_HASH_COUNT (2) before the impl is built. A failure
		// leaves initializer unset.
		ApfFile.checkHashCount(macIterationCount, MINIMUM_HASH_COUNT);
		
		this.initializer = new TokenInitializerImpl(slotId, pkcs11LibraryConnection, soPin, userPin, entrustPath, entrustUser, null, macIterationCount);
		// initializer and writer must be the same object so settings made through the setters
		// reach the write path.
		this.writer = this.initializer;
	}
	
	public TokenInitializer(long slotId, PKCS11LibraryConnection pkcs11LibraryConnection, SecureStringBuffer soPin, SecureStringBuffer userPin, String entrustPath, String entrustUser, String protectionAlgorithm, int macIterationCount) {

		if (pkcs11LibraryConnection == null) {
			throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
		}
		try {			
			if (entrustPath == null) {
				throw new IllegalArgumentException("'entrustPath' cannot be null");
			}
		} catch(IllegalArgumentException iae) { 
			throw iae;
		}
		try {			
			if (entrustUser == null) {
				throw new IllegalArgumentException("'entrustUser' cannot be null");
			}
		} catch(IllegalArgumentException iae) { 
			throw iae;
		}
		
		// The algorithm is validated before the count and before the impl is built, so a bad value
		// stops construction.
		EntrustProfileProtectionAlgorithms.keyLengthOf(protectionAlgorithm);
		ApfFile.checkHashCount(macIterationCount, MINIMUM_HASH_COUNT);
		
		this.initializer = new TokenInitializerImpl(slotId, pkcs11LibraryConnection, soPin, userPin, entrustPath, entrustUser, protectionAlgorithm, macIterationCount);
		this.writer = this.initializer;
	}

	public TokenInitializer(long slotId, PKCS11LibraryConnection pkcs11LibraryConnection, SecureStringBuffer soPin, String label, String entrustPath, String entrustUser) {
		// Same null-algorithm and zero-count defaults as the PIN form, routed to the label
		// overload.
		this(slotId, pkcs11LibraryConnection, soPin, label, entrustPath, entrustUser, null, 0);
	}
	
	public TokenInitializer(long slotId, PKCS11LibraryConnection pkcs11LibraryConnection, SecureStringBuffer soPin, String label, String entrustPath, String entrustUser, int macIterationCount) {

		if (pkcs11LibraryConnection == null) {
			throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
		}
		try {			
			// Label overloads require both soPin and label, unlike PIN overloads where the PINs
			// may be null.
			if (soPin == null) {
				throw new IllegalArgumentException("'soPin' cannot be null");
			}
		} catch(IllegalArgumentException iae) { 
			throw iae;
		}
		try {			
			if (label == null) {
				throw new IllegalArgumentException("'label' cannot be null");
			}
		} catch(IllegalArgumentException iae) { 
			throw iae;
		}
		try {			
			if (entrustPath == null) {
				throw new IllegalArgumentException("'entrustPath' cannot be null");
			}
		} catch(IllegalArgumentException iae) { 
			throw iae;
		}
		try {			
			if (entrustUser == null) {
				throw new IllegalArgumentException("'entrustUser' cannot be null");
			}
		} catch(IllegalArgumentException iae) { 
			throw iae;
		}
		
		// The same minimum of 2 applies as in the PIN overloads.
		ApfFile.checkHashCount(macIterationCount, MINIMUM_HASH_COUNT);
		
		this.initializer = new TokenInitializerImpl(slotId, pkcs11LibraryConnection, soPin, label, entrustPath, entrustUser, null, macIterationCount);
		this.writer = this.initializer;
	}
	
	public TokenInitializer(long slotId, PKCS11LibraryConnection pkcs11LibraryConnection, SecureStringBuffer soPin, String label, String entrustPath, String entrustUser, String protectionAlgorithm, int macIterationCount) {

		if (pkcs11LibraryConnection == null) {
			throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
		}
		try {			
			if (soPin == null) {
				throw new IllegalArgumentException("'soPin' cannot be null");
			}
		} catch(IllegalArgumentException iae) { 
			throw iae;
		}
		try {			
			if (label == null) {
				throw new IllegalArgumentException("'label' cannot be null");
			}
		} catch(IllegalArgumentException iae) { 
			throw iae;
		}
		try {			
			if (entrustPath == null) {
				throw new IllegalArgumentException("'entrustPath' cannot be null");
			}
		} catch(IllegalArgumentException iae) { 
			throw iae;
		}
		try {			
			if (entrustUser == null) {
				throw new IllegalArgumentException("'entrustUser' cannot be null");
			}
		} catch(IllegalArgumentException iae) { 
			throw iae;
		}
		
		// As in the PIN form, validation precedes the count check and creation of the impl.
		EntrustProfileProtectionAlgorithms.keyLengthOf(protectionAlgorithm);
		ApfFile.checkHashCount(macIterationCount, MINIMUM_HASH_COUNT);
		
		this.initializer = new TokenInitializerImpl(slotId, pkcs11LibraryConnection, soPin, label, entrustPath, entrustUser, protectionAlgorithm, macIterationCount);
		this.writer = this.initializer;
	}
	
	/**
	 * Provides a means to determine the type of this credential writer at runtime
	 */
	@Override
	public String getType() {
		return "TokenInitializer";
	}

	/**
	 * Sets whether an auxiliary profile should be created
	 * @param isAuxProfileEnabled - if the writer should create an auxiliary profile
	 */
	public void createAuxProfile(boolean isAuxProfileEnabled) {
		// Acts on the impl shared with writer, so it must be called before writing to take effect
		// there.
		this.initializer.setAuxProfile(isAuxProfileEnabled);
	}
	
	/**
	 * Sets whether the key history should be used
	 * @param includeKeyHistory - if the writer should use the key history
	 */
	public void useKeyHistory(boolean includeKeyHistory) {
		this.initializer.setKeyHistory(includeKeyHistory);
	}
	
	/**
	 * Sets whether intermediate CA certificates should be stored on the PKCS#11 token
	 * @param includeIntermediateCACerts if the writer should store the intermediate CA certificates in the token
	 */
	public void storeIntermediateCACertsOnToken(boolean includeIntermediateCACerts) {
		this.initializer.setIntermediateCACerts(includeIntermediateCACerts);
		
	}
	
	/**
	 * Specify the mechanism to use when deleting entries from a token
	 * @param mechanism The mechanism to use when deleting entries from a token
	 */
	public void setDeletionMechanism(TokenDeletionMechanism mechanism) {
		this.initializer.setDeletionMechanism(mechanism);
	}
	
	/**
	 * Sets the finalize flag of the underlying initializer.
	 * @param finalize the flag value
	 */
	void setFinalize(boolean finalize) {
		// Package-private, so it can only be set from within this package.
		this.initializer.setFinalize(finalize);
	}
}
