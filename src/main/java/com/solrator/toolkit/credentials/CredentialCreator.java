package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The <b>CredentialCreator</b> class creates new client software credentials
 * using the CMP protocol.
 *
 * <pre>
 *
 *  A reference number and authorization code must be provided when instantiating this class.
 *  Once created, instances of this class cannot accept a new reference number or a new
 *  authorization code.
 *
 * </pre>
 *
 */
public final class CredentialCreator
    extends CMPSoftwareCredentialReader {

  /**
   * Declares the constructor for the <b>CredentialCreator</b> class.
   *
   * @param referenceNumber - the reference number used to initiate the credential gathering sequence
   * @param authorizationCode - the authorization code used to initiate the credential gathering sequence
   *
   */
  public CredentialCreator(
      SecureStringBuffer referenceNumber,
      AuthorizationCode authorizationCode) {
    // The flag true marks the shared request as a creation rather than a recovery.
    super(referenceNumber, authorizationCode, true);
  }

   /**
     * Creates a new CredentialCreator object. The integer arguments are
     * ignored.
     *
     * @param referenceNumber
     *         - the reference number used to initiate the credential gathering sequence
     * @param authorizationCode
     *         - the authorization code used to initiate the credential gathering sequence
     * @param signatureRequest
     *         - ignored
     * @param pkixFormat
     *         - ignored
     * @param cmpVersion
     *         - ignored
     *
     */
    public CredentialCreator(
        SecureStringBuffer referenceNumber,
        AuthorizationCode authorizationCode,
        int signatureRequest,
        int pkixFormat,
        int cmpVersion)
    {
      // The three integer arguments are accepted but never used. Only the reference number and
      // authorization code take effect.
      super(referenceNumber, authorizationCode, true);
    }

  /**
   * Creates an instance of the <b>CredentialCreator</b> class with additional parameters for client
   * keygen parameters.
   *
   * @param referenceNumber - the reference number used to initiate the credential gathering sequence.
   * @param authorizationCode - the authorization code used to initiate the credential gathering sequence.
   * @param algorithmParameterSpec - describes the client generated keypair parameters to use.
   *
   * @see #setClientKeyGenParams(AlgorithmParameterSpec)
   */
  public CredentialCreator(
      SecureStringBuffer referenceNumber,
      AuthorizationCode authorizationCode,
      AlgorithmParameterSpec algorithmParameterSpec)
  {
    super(referenceNumber, authorizationCode, true);
    // The key generation parameters can only be set after super returns, because the shared
    // request is created in the superclass constructor.
    setClientKeyGenParams(algorithmParameterSpec);
  }

  /**
   * Creates an instance of the <b>CredentialCreator</b> class with additional parameters for client
   * keygen parameters. The integer arguments are ignored.
   *
   * @param referenceNumber - the reference number used to initiate the credential gathering sequence.
   * @param authorizationCode - the authorization code used to initiate the credential gathering sequence.
   * @param algorithmParameterSpec - describes the client generated keypair parameters to use.
   *
   * @see #setClientKeyGenParams(AlgorithmParameterSpec)
   */
  public CredentialCreator(
      SecureStringBuffer referenceNumber,
      AuthorizationCode authorizationCode,
      int cmpVersion,
      AlgorithmParameterSpec algorithmParameterSpec,
      int pkixFormat) {
    // The cmpVersion and pkixFormat arguments are unused. The result matches the three-argument
    // spec constructor.
    super(referenceNumber, authorizationCode, true);
    setClientKeyGenParams(algorithmParameterSpec);
  }

  /**
   * Returns the type for the <b>CredentialCreator</b> class.
   */
  public String getType() {
    return "CredentialCreator";
  }
}
