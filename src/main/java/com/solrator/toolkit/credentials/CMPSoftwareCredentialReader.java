package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The {@code CMPSoftwareCredentialReader} abstract class is used to obtain CMP raw
 * data (using the CMP protocol) which will eventually be used to populate a client software
 * credential. It contains common methods used when downloading or creating
 * client software credentials using the CMP protocol.
 *
 */
public abstract class CMPSoftwareCredentialReader extends CMPCredentialReader {

  /**
   * Constructor for the CMPSoftwareCredentialReader class.
   *
   * @param referenceNumber - the reference number used to initiate the credential
   *          gathering sequence.
   * @param authorizationCode - the authorization code used to initiate the credential
   *          gathering sequence.
   */
  CMPSoftwareCredentialReader(
      SecureStringBuffer referenceNumber,
      AuthorizationCode authorizationCode, boolean isCreating) {
    // Both values are checked before any request object is built, so a null argument leaves no
    // partial state.
    if (referenceNumber == null) {
      throw new IllegalArgumentException(
        "'referenceNumber' cannot be null");
    }
    if (authorizationCode == null) {
      throw new IllegalArgumentException(
        "'authroizationCode' cannot be null");
    }
    // One CmpSoftwareRequest serves as the key pair settings and as the credential source.
    // Settings made through either reference reach the same request.
    softwareRequest = new CmpSoftwareRequest(referenceNumber,
        authorizationCode, isCreating);
    keyPairSettings = softwareRequest;
    this.verifier = softwareRequest;
  }


  /**
   * Sets the client generated keypair parameters.
   *
   * @param algorithmParameterSpec - describes the client generated keypair parameters to
   *          use.
   */
  public final void setClientKeyGenParams(
      AlgorithmParameterSpec algorithmParameterSpec) {
    // The spec is passed to the shared request unchanged.
    softwareRequest.setClientKeyGenParams(algorithmParameterSpec);
  }

  // Private Data
  private CmpSoftwareRequest softwareRequest;
}
