package com.solrator.toolkit.credentials;

/**
 * The <b>CMPCredentialReader</b> abstract class defines the client-side APIs common to all
 * implementations of the CMP protocol credential gathering sequence. In particular, it contains
 * common methods/constants for selecting the type of key pair credential that will be generated.
 *
 */
public abstract class CMPCredentialReader extends CredentialReader {

	/**
	 * Request a RSA signing credential.
	 *
	 */
	public final static int RSASignature = 0 ;

	/**
	 * Request a DSA signing credential.
	 *
	 */
	public final static int DSASignature = 1 ;

	/**
	 * Request an ECDSA signing credential.
	 *
	 */
	public final static int ECDSASignature = 2 ;

	/**
	 * Request a PKIX4 credential.
	 * @see CredentialCreator
	 */
	public final static int PKIX4Version = 4 ;

	/**
	 * Request a PKIX5 credential.
	 * @see CredentialCreator
	 */
	public final static int PKIX5Version = 5 ;

	/**
	 * This is package-private and assigned by the subclass constructor.
	 */
	CmpKeyPairSettings keyPairSettings;

    /**
     * Forces the client credential creation process to generate key pairs
     * that are compatible with version 1 client systems.
     */
    public final void setForceV1KeyPair(boolean force) {
        // This works only after a subclass constructor has set keyPairSettings; otherwise it
        // throws NullPointerException.
        keyPairSettings.setForceV1KeyPair(force);
    }

}
