package com.solrator.toolkit.credentials;

/**
 * A <code>CredentialWriter</code> represents an
 * object that provides methods to write information to a CredentialStore. 
 * This class is a holder for the information required
 * to write the Entrust Default Profile, but does not perform any
 * internal logic to actually write it.
 *   
**/


public abstract class CredentialWriter {

	
	/**
  	 * Return the object type.
  	 * 
  	 * @return String
    **/
	public abstract String getType();


	/**
	 * Checks whether it will result in a complete 
	 * Credential if the CredentialWriter is committed. 
	 */
	public boolean writePossible() {
		// Throws NullPointerException until a subclass assigns store, as CapiCredentialWriter does
		// in its constructor.
		return store.isComplete();
	}

	/**
    * Return the credential handler.
    **/
	CredentialHandler getStore() {
		return store;
	}

	
	/**
	 * Left null here; subclasses assign it.
	 */
	CredentialHandler store;


    }
