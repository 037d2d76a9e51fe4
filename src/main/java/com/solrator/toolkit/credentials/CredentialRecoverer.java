package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The <b>CredentialRecoverer</b> recovers client software credentials
 * using the CMP protocol.
 * <p>
 * A reference number and corresponding authorization code must be provided
 * when instantiating this class. Once created, instances of this class cannot
 * accept new values for the reference number or authorization code.
 * 
 * 
 */
public final class CredentialRecoverer
    extends CMPSoftwareCredentialReader {

  /**
   * Creates a new <b>CredentialRecoverer</b> object. The integer arguments
   * are ignored.
   *
   * @param referenceNumber - the reference number used to initiate the credential gathering sequence
   * @param authorizationCode - the authorization code used to initiate the credential gathering sequence
   */
  public CredentialRecoverer(
      SecureStringBuffer referenceNumber,
      AuthorizationCode authorizationCode,
      int signatureRequest,
      int capiRequest,
      int pkixFormat
      ) {
    // The flag false marks the shared request as a recovery. The three integer arguments are
    // unused.
    super(referenceNumber, authorizationCode, false);
  }

  /**
   * Instantiates the <b>CredentialRecoverer</b> class to recover a credential with the specified
   * reference number and authorization code.
   *
   * @param referenceNumber - the reference number used to initiate the credential gathering sequence.
   * @param authorizationCode - the authorization code used to initiate the credential gathering sequence.
   */
  public CredentialRecoverer(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode) {
    super(referenceNumber, authorizationCode, false);
  }

  /**
   * Creates a new <b>CredentialRecoverer</b> object with client keygen
   * parameters. The integer arguments are ignored.
   *
   * @param referenceNumber - the reference number used to initiate the credential gathering sequence
   * @param authorizationCode - the authorization code used to initiate the credential gathering sequence
   * @param algorithmParameterSpec - describes the client generated keypair parameters to use.
   *
   * @see #setClientKeyGenParams(AlgorithmParameterSpec)
   */
  public CredentialRecoverer(
      SecureStringBuffer referenceNumber,
      AuthorizationCode authorizationCode,
      int signatureRequest,
      AlgorithmParameterSpec algorithmParameterSpec,
      int pkixFormat)
  {
    super(referenceNumber, authorizationCode, false);
    // This must run after super, which creates the request that receives the parameters. The
    // integer arguments are unused.
    setClientKeyGenParams(algorithmParameterSpec);
  }

  /**
   * Creates a new <b>CredentialRecoverer</b> object with an
   * additional parameter to describe the keypair generation parameters.
   *
   * @param referenceNumber - the reference number used to initiate the credential gathering sequence.
   * @param authorizationCode - the authorization code used to initiate the credential gathering sequence.
   * @param algorithmParameterSpec - describes the client generated keypair parameters to use.
   *
   * @see #setClientKeyGenParams(AlgorithmParameterSpec)
   */
  public CredentialRecoverer(
      SecureStringBuffer referenceNumber,
      AuthorizationCode authorizationCode,
      AlgorithmParameterSpec algorithmParameterSpec)
  {
    super(referenceNumber, authorizationCode, false);
    // This is the same as the constructor above, without the unused integer arguments.
    setClientKeyGenParams(algorithmParameterSpec);
  }

  /**
   * Returns the type for the <b>CredentialRecoverer</b> class. 
   */
  public String getType() {
    return "CredentialRecoverer";
  }
}
