package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.credentials.TokenECPrivateKey;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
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

/** The base class used for ECDSA signature algorithm implementations that sign on a PKCS#11 device and digest the data in software.
  */
abstract class EcdsaPkcs11Signature extends DigitalSignatureWithSoftDigestImpl {


  /** The signing key used by this implementation.
    */
  private TokenECPrivateKey privateKey;


  /** The EC domain parameters used by this signature scheme.
    */
  ECParameterSpec domainParams;


  /** Constructor.
    * 
    * @param digestAlgInfo  See {@link DigitalSignatureWithSoftDigestImpl#setDigestAlgInfo}.
    *
    */ 
  EcdsaPkcs11Signature(DigitalSignatureImpl.DigestAlgorithmInfo digestAlgInfo) {
    // The digest algorithm is fixed when the object is built; the ECDSA signing itself runs on the
    // device.
    setDigestAlgInfo(digestAlgInfo);
  }


  /** Not supported.
    */
  protected final void engineInit(PublicKey publicKey, AlgorithmParameterSpec algorithmParams)
    throws InvalidKeyException
  {
    throw new RuntimeException("Signature verification on a PKCS#11 hardware device is not supported");
  }


  /** The implementation used for initialising this signature algorithm for signing. The specified private key must be a 
    * {@link com.solrator.toolkit.credentials.TokenECPrivateKey} that exists on a PKCS#11 device.
    *
    * @param privateKey  The private key to use for signing.
    * @param algorithmParams   Optional algorithm parameters. <code>null</code> should be specified.
    *
    */ 
  protected void engineInit(PrivateKey privateKey, AlgorithmParameterSpec algorithmParams)
    throws InvalidKeyException
  {
    try {
      if(algorithmParams != null) {
        // Only null is accepted; the curve parameters come from the key itself.
        throw new InvalidKeyException("Invalid parameters for an ECDSA signature algorithm; parameters are not " +
                                      "supported");
      }

      // Cleared first so that a rejected key does not leave an earlier key ready to sign with.
      this.privateKey = null;
      if(privateKey instanceof TokenECPrivateKey) {
        TokenECPrivateKey ecKey = (TokenECPrivateKey)privateKey;

        // Retrieve and check domain paramaters from private key.
        ECParameterSpec domainParams;
        try {
          domainParams = ecKey.getParams();
        }
        catch(RuntimeException e) {
          throw new InvalidKeyException("Unable to extract the EC domain parameters from the EC private key", e);
        }
        // A validation failure surfaces as InvalidKeyException, so bad curve parameters refuse the
        // key at init.
        try {
          // Validate domain parameters.
          EcArithmetic.checkDomain(domainParams);  
        }
        catch(GeneralSecurityException e) {
          throw new InvalidKeyException("The EC private key is invalid", e);
        }
        // Assigned only after validation has passed.
        this.domainParams = domainParams;
        this.privateKey = ecKey;
        return;
      }
      throw new InvalidKeyException("This ECDSA signature algorithm implementation only operates with EC keys " +
        "that exist on a PKCS#11 device; unsupported key found." + privateKey.getClass().getName() + ")");
    }
    catch(GeneralSecurityException e) {
      throw e;
    }
  }


  /** Signs the pre-digested data.
    */
  protected final byte[] engineSignUsingDigest(byte[] hashedMessage) throws SignatureException {
    JNIPKCS11 pkcs11 = null;
    try {
      pkcs11 = privateKey.getPKCS11LibraryConnection().getJNIPKCS11();
    }
    catch(UserFatalException e) {
      throw new SignatureException("Unable to access the PKCS#11 device", e);
    }
    long session = 0;
    final long prv = privateKey.getObjectHandle();
    final long slotID  = privateKey.getSlotID();
    byte[] tempSignature = null;
    // Format digest as required by the PKCS#11 device.
    final byte[] newMessage;
    try {
      // The digest layout depends on the slot and on domainParams. It is formatted before any
      // session is opened, so a failure here leaves nothing to release.
      final int digestFormat = pkcs11.getEcdsaDigestFormat(slotID);
      newMessage = JNIPKCS11.formatEcdsaDigest(hashedMessage, digestFormat, domainParams);
    }
    catch(UserFatalException e) {
      throw new SignatureException("Error occurred while formatting the digest", e);
    }
    try {
      // Acquire a temporary session on the PKCS#11 device.
      session = pkcs11.getTemporarySession(slotID);
      // The device signs the already formatted digest; no hashing takes place on it.
      pkcs11.signInit(session, JNIPKCS11.CKM_ECDSA, prv);

      // Sign the data.
      tempSignature = pkcs11.sign(session, newMessage);
    }
    catch(UserFatalException e) {
      throw new SignatureException("Signing on the PKCS#11 device failed", e);
    }
    finally {
      // Runs on success and on failure, so temporary sessions are always handed back to the slot.
      pkcs11.releaseTemporarySession(slotID, session);
    }
    // Callers get the ANSI X9.63 form, not the raw PKCS#11 signature bytes.
    return JNIPKCS11.convertEcdsaSignaturePkcs11ToAnsix963(tempSignature);
  }


  /** See {@link java.security.Signature#sign(byte[],int,int)}.
    */
  protected final int engineSignUsingDigest(byte[] digest, byte[] buf, int offset, int len)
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
    // Verification must use a software provider with the matching public key.
    throw new RuntimeException("Signature verification on a PKCS#11 hardware device is not supported");
  }


  /** Not supported.
    */
  protected final boolean engineVerifyUsingDigest(byte[] digest, byte[] signature, int offset, int sigLength) throws SignatureException {
    throw new RuntimeException("Signature verification on a PKCS#11 hardware device is not supported");
  }
}
