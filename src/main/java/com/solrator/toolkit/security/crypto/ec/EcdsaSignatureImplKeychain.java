package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.credentials.KeychainEcPrivateKey;
import com.solrator.toolkit.exceptions.KeychainException;
import com.solrator.toolkit.keychain.JniKeychain;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureWithSoftDigestImpl;
import com.solrator.toolkit.util.SecureUtils;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;

/** ECDSA signature implementation that signs with EC keys held in the Keychain and digests the data in software.
  */
public class EcdsaSignatureImplKeychain extends DigitalSignatureWithSoftDigestImpl {


  /** The signing key used by this implementation.
    */
  private KeychainEcPrivateKey privateKey;


  /** The EC domain parameters used by this signature scheme.
    */
  ECParameterSpec domainParams;


  /** Constructor without digest algorithm information.
    */
  public EcdsaSignatureImplKeychain() {
  }


  /** Constructor.
    * 
    * @param digestAlgInfo  See {@link DigitalSignatureWithSoftDigestImpl#setDigestAlgInfo}.
    *
    */ 
  public EcdsaSignatureImplKeychain(DigitalSignatureImpl.DigestAlgorithmInfo digestAlgInfo) {
    // Unlike the no-argument constructor, this sets the software digest used before signing.
    super(digestAlgInfo);
  }


  /** Initialises this signature algorithm for signing. The specified private key must be a
    * {@link com.solrator.toolkit.credentials.KeychainEcPrivateKey}.
    */
  protected void engineInit(PrivateKey key, AlgorithmParameterSpec algParams) throws InvalidKeyException {
    // Only null is accepted; the curve parameters come from the key itself.
    if(algParams != null) {
      throw new InvalidKeyException("Invalid parameters for an ECDSA signature algorithm; parameters are not " +
        "supported");
    }

    // Cleared first so that a rejected key does not leave an earlier key ready to sign with.
    privateKey = null;
    this.domainParams = null;
    if(key instanceof KeychainEcPrivateKey) {
      KeychainEcPrivateKey ecKey = (KeychainEcPrivateKey)key;
      // Retrieve and check domain parameters from private key.
      try {
        ecKey.getParams();
      }
      catch(RuntimeException e) {
        throw new InvalidKeyException("Unable to extract the EC domain parameters from the EC private key", e);
      }
      ECParameterSpec domainParams = ecKey.getParams();
      try {
        // A validation failure is reported as InvalidKeyException, so the key is refused instead
        // of signing later with bad parameters.
        EcArithmetic.checkDomain(domainParams);  // Validate domain parameters
      }
      catch(GeneralSecurityException e) {
        throw new InvalidKeyException("The EC private key is invalid", e);
      }
      // Assigned only after validation has passed.
      privateKey = ecKey;
      this.domainParams = domainParams;
      return;
    }
    throw new InvalidKeyException("This ECDSA signature algorithm implementation only operates with EC keys " +
      "that exist on a Keychain device; unsupported key found." + key.getClass().getName() + ")");
  }


  /** Not supported.
    */
  protected void engineInit(PublicKey key, AlgorithmParameterSpec algParams) throws InvalidKeyException {
    // Unchecked, so callers catching only InvalidKeyException will not catch it; this class can
    // only sign.
    throw new RuntimeException("Signature verification in the Keychain is not supported");
  }


  /** Signs the data digest using ECDSA signing.
    */
  protected byte[] engineSignUsingDigest(byte[] digest) throws SignatureException {
    byte[] sig = null;
    try {
      // The Keychain signature is returned unchanged; KeychainException is rewrapped with its
      // message as SignatureException.
      sig = JniKeychain.createSignature(privateKey, digest);
    }
    catch(KeychainException e) {
      throw new SignatureException("A problem occured when signing the data using the KeychainEcPrivateKey: " +
        e.getMessage(), e);
    }
    return sig;
  }


  /** See {@link java.security.Signature#sign(byte[],int,int)}.
    */
  protected int engineSignUsingDigest(byte[] digest, byte[] buf, int offset, int len)
    throws SignatureException
  {
    // The signature is wiped in the finally block, so no copy stays here after returning or
    // throwing.
    byte[] sig = engineSignUsingDigest(digest);
    try {
      // If buf is too small it is left untouched, but the signature is still wiped.
      if(sig.length > len) {
        throw new SignatureException("The output buffer is not large enough for the signature");
      }
      System.arraycopy(sig, 0, buf, offset, sig.length);
      return sig.length;
    }
    finally {
      SecureUtils.wipe(sig);
      sig = null;
    }
  }


  /** Not supported.
    */
  protected final boolean engineVerifyUsingDigest(byte[] digest, byte[] signature) throws SignatureException {
    throw new RuntimeException("Signature verification in the Keychain is not supported");
  }


  /** Not supported.
    */
  protected final boolean engineVerifyUsingDigest(byte[] digest, byte[] signature, int offset, int sigLength) throws SignatureException {
    throw new RuntimeException("Signature verification in the Keychain is not supported");
  }
}
