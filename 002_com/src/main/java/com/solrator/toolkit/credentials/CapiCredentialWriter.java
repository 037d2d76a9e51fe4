package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.CapiException;

/**
 * Writes a user's credential to Microsoft CAPI certificate stores.
 */
public class CapiCredentialWriter extends CredentialWriter {
	public CapiCredentialWriter()    {
		this.writerImpl =  new CapiCredentialSink(false);
	}

	public String getType() {
		return "CapiCredentialWriter";
	}

	/**
	 * Attempts to delete the specified identity from the CAPI certificate stores.
	 *
	 * @param identity - the CAPI identity to be deleted.
	 */    
    public static void eraseIdentity(CapiIdentity identity) throws CapiException  {
    	// A fresh sink built with the same false flag does the erase, so no writer instance is
    	// needed.
    	new CapiCredentialSink(false).eraseIdentity(identity);
	}
}
