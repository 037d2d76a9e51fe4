package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.security.spec.AlgorithmParameterSpec;

  /**
   * A <code>CredentialCreator</code> represents
   * an object that creates the public and private keys
   * useful for creating the Entrust Default Profile.
   * This class is a holder for the information required
   * to build the Entrust Default Profile, but does not perform any
   * internal logic to actually build it.
   *
  **/

public final class CredentialCreator extends CMPSoftwareCredentialReader {

	/** Return the <b>String</b> 'CredentialCreator'.
	*
	**/

	public String getType() {
		return "CredentialCreator";
	}


	/**
	 * Create a Credential Creator, which is used to construct a
	 * Credential. The key size and version are ignored.
	 *
	 * @param password  password required to store the credential
	 * @param authCode  authorization code of the user
	 * @param keySize  size of the keys (in bits)
     * @param algParamSpec algorithm parameters
	 * @param version the protocol version being requested
     */

	public CredentialCreator(SecureStringBuffer password, AuthorizationCode authCode, int keySize,
                             AlgorithmParameterSpec algParamSpec, int version) {

		// All creator constructors pass true as the third argument; that flag is the only
		// difference from CredentialRecoverer, which passes false.
		super(password, authCode, true);

		// keySize and version are not read anywhere in this constructor.
		setClientKeyGenParams(algParamSpec);
	}


	public CredentialCreator(SecureStringBuffer password, AuthorizationCode authCode,
                             AlgorithmParameterSpec algParamSpec) {
		super(password, authCode, true);

		setClientKeyGenParams(algParamSpec);
	}


	public CredentialCreator(SecureStringBuffer password, AuthorizationCode authCode, int keySize, int authCodePosition, int version){

		// keySize, authCodePosition and version are ignored, and setClientKeyGenParams is not
		// called.
		super(password, authCode, true);
	}

    /**
     * Create a credential creator.
     **/
    public CredentialCreator(SecureStringBuffer password, AuthorizationCode authCode) {
        // Like the constructor above, this leaves key generation parameters unset.
        super(password, authCode, true);
    }

}
