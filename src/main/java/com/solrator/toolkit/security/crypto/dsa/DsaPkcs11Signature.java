package com.solrator.toolkit.security.crypto.dsa;

import com.solrator.toolkit.credentials.TokenDSAPrivateKey;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureWithSoftDigestImpl;
import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.interfaces.DSAParams;
import java.security.spec.AlgorithmParameterSpec;

/** The base class used for DSA signature algorithm implementations that sign on a PKCS#11 device and digest the data in software.
  */
abstract class DsaPkcs11Signature extends DigitalSignatureWithSoftDigestImpl {


  /** The signing key used by this implementation.
    */
  private TokenDSAPrivateKey privateKey;


  /** The DSA domain parameters used by this signature scheme.
    */
  DSAParams domainParams;


  /** Constructor.
    * 
    * @param digestAlgInfo  See {@link DigitalSignatureWithSoftDigestImpl#setDigestAlgInfo}.
    *
    */ 
  DsaPkcs11Signature(DigitalSignatureImpl.DigestAlgorithmInfo digestAlgInfo) {
    // The digest algorithm is fixed when the object is built; the DSA signing itself runs on the
    // device, but hashing is done in software.
    setDigestAlgInfo(digestAlgInfo);
  }


  /** Not supported.
    */
  protected final void engineInit(PublicKey publicKey, AlgorithmParameterSpec algorithmParams)
    throws InvalidKeyException
  {
    // Unchecked, so callers catching only InvalidKeyException will not catch it; this class can
    // only sign.
    throw new RuntimeException("Signature verification on a PKCS#11 hardware device is not supported");
  }


  /** The implementation used for initialising this signature algorithm for signing. The specified private key must be a 
    * {@link com.solrator.toolkit.credentials.TokenDSAPrivateKey} that exists on a PKCS#11 device.
    *
    * @param privateKey  The private key to use for signing.
    * @param algorithmParams   Optional algorithm parameters. <code>null</code> should be specified.
    *
    */ 
  protected void engineInit(PrivateKey privateKey, AlgorithmParameterSpec algorithmParams)
    throws InvalidKeyException
  {
    // Any previous key is dropped even if the new key is rejected.
    initFromKey(privateKey, algorithmParams);
  }


  /** Signs the pre-digested data.
    */
  protected final byte[] engineSignUsingDigest(byte[] digest) throws SignatureException {
    return signOnDevice(digest);
  }


  /** See {@link java.security.Signature#sign(byte[],int,int)}.
    */
  protected final int engineSignUsingDigest(byte[] digest, byte[] buf, int offset, int len)
    throws SignatureException
  {
    // The signature is built fresh here and wiped in the finally block, so no copy stays in this
    // method once it returns or throws.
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


  /** Checks the key and parameters and stores the key and its DSA domain parameters for signing.
    */
  private void initFromKey(Key key, AlgorithmParameterSpec algorithmParams)
    throws InvalidKeyException
  {
    try {
      if(algorithmParams != null) {
        // Only null is accepted; the DSA domain parameters come from the key itself.
        throw new InvalidKeyException("Invalid parameters for an DSA signature algorithm; parameters are not " +
                                      "supported");
      }

      // Cleared first so that a rejected key does not leave an earlier key ready to sign with.
      this.privateKey = null;
      if(key instanceof TokenDSAPrivateKey) {
        TokenDSAPrivateKey privateKey = (TokenDSAPrivateKey)key;

        // Retrieve and check domain paramaters from private key.
        try {
          this.domainParams = privateKey.getParams();
        }
        catch(RuntimeException e) {
          throw new InvalidKeyException("Unable to extract the DSA domain parameters from the DSA private key", e);
        }
        DSAParams domainParams = privateKey.getParams();
        // A token key without domain parameters is rejected, so a stored key always has non-null
        // parameters.
        if(domainParams == null) {
          throw new InvalidKeyException(
            "The DSA private key is invalid",
            new InvalidAlgorithmParameterException("DSA domain parameters are missing"));
        }
        this.domainParams = domainParams;
        this.privateKey = privateKey;
        return;
      }
      throw new InvalidKeyException("This DSA signature algorithm implementation only operates with DSA keys " +
        "that exist on a PKCS#11 device; unsupported key found." + key.getClass().getName() + ")");
    }
    catch(RuntimeException e) {
      throw e;
    }
  }


  /** Sign the specified data using the signing key that exists on the PKCS#11 device.
    */
  private byte[] signOnDevice(byte[] hashedMessage) throws SignatureException {
    // A device connection failure is reported as SignatureException, like signing failures.
    JNIPKCS11 pkcs11 = null;
    try {
      pkcs11 = privateKey.getPKCS11LibraryConnection().getJNIPKCS11();
    }
    catch(UserFatalException e) {
      throw new SignatureException("Unable to access the PKCS#11 device", e);
    }
    // Stays 0 if no session is opened; the finally block still passes it to
    // releaseTemporarySession.
    long session = 0;
    final long privKey = privateKey.getObjectHandle();
    final long slotID  = privateKey.getSlotID();
    byte[] tempSignature = null;
    try {
      // Acquire a temporary session on the PKCS#11 device.
      session = pkcs11.getTemporarySession(slotID);

      pkcs11.signInit(session, 17L, privKey);  // CKM_DSA
      // Sign the data.
      tempSignature = pkcs11.sign(session, hashedMessage);
    }
    catch(UserFatalException e) {
      throw new SignatureException("Signing on the PKCS#11 device failed", e);
    }
    finally {
      // Runs on success and on failure, so temporary sessions are always handed back to the slot.
      pkcs11.releaseTemporarySession(slotID, session);
    }

    // DSA intermediate representation. Used to create ASN.1 signature representation.
    BigInteger R;
    BigInteger S;
    // The device returns R and S as one unsigned byte string, each half the length. For example, a
    // 40-byte result gives a 20-byte R and a 20-byte S.
    byte[] part = new byte[tempSignature.length >>> 1];
    System.arraycopy(tempSignature, 0, part, 0, part.length);
    // Signum 1 keeps a leading high bit from making R negative.
    R = new BigInteger(1, part);  // Extract R from signature.
    // The same buffer is reused for the second half, overwriting R's bytes, which are already
    // captured in R.
    System.arraycopy(tempSignature, part.length, part, 0, part.length);
    S = new BigInteger(1, part);  // Extract S from signature.
    // Create the DER-encoded ASN.1 SEQUENCE of R and S.
    SEQUENCE asn1Signature = new SEQUENCE();
    asn1Signature.addComponent(new INTEGER(R));
    asn1Signature.addComponent(new INTEGER(S));
    // Callers get the DER SEQUENCE of two INTEGERs rather than the device's raw R||S bytes.
    return DerCoder.encode(asn1Signature);
  }
}
