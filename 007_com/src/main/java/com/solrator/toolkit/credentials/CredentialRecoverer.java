package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.security.spec.AlgorithmParameterSpec;

/**
 * A <code>CredentialRecoverer</code> represents an
 * object that provides methods to recover the Credential.
 * This class is a holder for the information required
 * to recover the Entrust Default Profile, but does not perform any
 * internal logic to actually recover it.
 *   
 **/
 
public final class CredentialRecoverer extends CMPSoftwareCredentialReader {

	/**
	 * Return the <b>String</b> 'CredentialRecoverer'.
	 *
	**/
	
	public String getType() {
		return "CredentialRecoverer";
	}
	
	/**
	 * Create a Credential Recoverer, which is used to recover Credentials.
	 * The key size and version are ignored.
	 * 
	 * @param password  password required to store the credential
	 * @param keySize  size of the keys (in bits)
     * @param algParamSpec algorithm parameters
	 * @param authCode authorisation codes and roles of the user
	 **/
	
	public CredentialRecoverer(SecureStringBuffer password, AuthorizationCode authCode, int keySize,
                               AlgorithmParameterSpec algParamSpec, int version) {
		
		// Passes false where CredentialCreator passes true; otherwise the constructors match one
		// for one.
		super(password, authCode, false);

		// keySize and version are accepted but never read.
		setClientKeyGenParams(algParamSpec);

	}


	/**
	 * The same as the five-argument form without the unused ints.
	 */
	public CredentialRecoverer(SecureStringBuffer password, AuthorizationCode authCode,
                               AlgorithmParameterSpec algParamSpec) {
		
		super(password, authCode, false);

		setClientKeyGenParams(algParamSpec);

	}


	public CredentialRecoverer(SecureStringBuffer password, AuthorizationCode authCode, int keySize, int authCodePosition, int version) {
		
		// keySize, authCodePosition and version are ignored, and setClientKeyGenParams is not
		// called.
		super(password, authCode, false);

	}

    /**
     * Create a credential recoverer.
     **/
    public CredentialRecoverer(SecureStringBuffer password,
                               AuthorizationCode authCode) {

        // Leaves key generation parameters unset, as the constructor above does.
        super(password, authCode, false);
    }

}
