/*
 * Carries out raw RSA signing operations for a key held on a PKCS#11 token, on behalf of an RSA
 * signature engine. signingKeyLength binds the key and reports the modulus size, and it must run
 * before sign or signParts, which dereference key. sign sends a message as given under
 * CKM_RSA_X_509, and signParts concatenates two byte arrays into a reused buffer and signs them
 * under CKM_RSA_PKCS. Both go through signWithMechanism, which runs signInit and sign in a
 * temporary session. Verification and recovery always throw SignatureException.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.credentials.TokenRSAPrivateKey;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.util.SecureUtils;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.SignatureException;

final class RsaPkcs11RawSigner extends RsaKeyOps {

  /**
   * Package-private so RsaPssPkcs11Signature can read the bound token key after init.
   */
  TokenRSAPrivateKey key;

  /**
   * Reused across signParts calls of the same total size, and wiped after each call.
   */
  private byte[] buffer;

  int signingKeyLength(Key privateKey) throws InvalidKeyException {
    if (privateKey instanceof TokenRSAPrivateKey) {
      TokenRSAPrivateKey rsaTokenKey = (TokenRSAPrivateKey) privateKey;
      int bits = rsaTokenKey.getModulus().bitLength();
      this.key = rsaTokenKey;

      // The modulus length in octets.
      return (bits + 7) >>> 3;
    } else {

      throw new InvalidKeyException("Unsupported RSA private key; Found: '" + privateKey.getClass().getName()
          + "', Supported: instances of ['" + TokenRSAPrivateKey.class.getName() + "']");
    }
  }

  int verificationKeyLength(Key publicKey) throws InvalidKeyException {
    throw new InvalidKeyException("Signature verification on a PKCS#11 hardware device is not supported");
  }

  byte[] sign(byte[] message, SecureRandom random) throws SignatureException {
    // CKM_RSA_X_509 is raw RSA, so the device adds no padding and the message must already be
    // encoded by the caller.
    return signWithMechanism(message, JNIPKCS11.CKM_RSA_X_509);
  }

  byte[] signParts(byte[] signedAttributesPayload, byte[] signedAttributesAlgorithm, SecureRandom random)
      throws SignatureException {
    try {

      // Reallocates only when the total size changes. For example, a 51-byte payload and a 19-byte
      // algorithm give a 70-byte buffer, which is kept for the next 51+19 call.
      if (buffer == null || buffer.length != signedAttributesPayload.length + signedAttributesAlgorithm.length) {
        buffer = new byte[signedAttributesPayload.length + signedAttributesAlgorithm.length];
      }

      System.arraycopy(signedAttributesPayload, 0, buffer, 0, signedAttributesPayload.length);
      System.arraycopy(signedAttributesAlgorithm, 0, buffer, signedAttributesPayload.length,
          signedAttributesAlgorithm.length);

      // Unlike sign, this uses CKM_RSA_PKCS, so the device applies PKCS#1 v1.5 padding to the
      // concatenated bytes.
      return signWithMechanism(buffer, JNIPKCS11.CKM_RSA_PKCS);

    } finally {
      // Zeroes the concatenated data after signing, and also when signing throws.
      SecureUtils.wipe(buffer);
    }
  }

  private byte[] signWithMechanism(byte[] passedInput, long mechanism) throws SignatureException {
    // get the handle to the JNIPKCS11 instance
    JNIPKCS11 jniP11;
    try {
      jniP11 = key.getPKCS11LibraryConnection().getJNIPKCS11();
    } catch (UserFatalException e) {
      throw new SignatureException(
          "Signature generation on thePKCS#11 device failed; unable to access the PKCS#11 API", e);
    }

    long slotID = key.getSlotID();
    // The outer catch covers both session acquisition and signing. The inner finally releases only
    // a session that was actually obtained.
    try {
      long session = jniP11.getTemporarySession(slotID);
      try {
        jniP11.signInit(session, mechanism, key.getObjectHandle());
        return jniP11.sign(session, passedInput);

      } finally {
        jniP11.releaseTemporarySession(slotID, session);
      }
    } catch (UserFatalException e) {
      throw new SignatureException("Signature generation on the PKCS#11 device failed", e);
    }
  }

  byte[] recover(byte[] signature) throws SignatureException {
    throw new SignatureException("Signature verification on a PKCS#11 hardware device is not supported");
  }

  boolean verifyParts(byte[] signedAttributesPayload, byte[] signedAttributesAlgorithm, byte[] signature)
      throws SignatureException {
    throw new SignatureException("Signature verification on a PKCS#11 hardware device is not supported");
  }

  /**
   * The buffer is wiped in signParts and the key is rebound by signingKeyLength, so nothing else
   * needs clearing.
   */
  void reset() throws SignatureException {
    // No state to reset
  }
}
