package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CertContext;

/**<P>
 * Reads a user credential from the Microsoft CAPI certificate stores.</p>
 */
public final class CapiCredentialReader extends CredentialReader {

	/**
	 * Reads the credential of the given CAPI identity. 
	 */
	public CapiCredentialReader(CapiIdentity identity) {
		// Both constructors hand all reading to CapiCredentialReader2.
		this.readerImpl =  new CapiCredentialReader2(identity);
	}

	/**
	 * Specify credentials list to read from 
	 */
    public CapiCredentialReader(CertContext[] certificateAndKeyList) {
		// The context array is passed on as given, without a null check here.
		this.readerImpl =   new CapiCredentialReader2(certificateAndKeyList);
	}

	public String getType() {
		return "CapiCredentialReader";
	}
	
}
