package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.SecureUtils;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Supports RSASSA-PSS signature algorithm.
 * <p>
 * The functionality provided by this component includes signature generation
 * with an RSA private key and signature verification with an RSA public key.
 * Subclasses supply the private key handling.
 */
abstract class RsaPssSignature extends RsaSignatureImpl {
  /** The RSA-PSS algorithm parameters. */
  private RsaPssParameterSpec pssParameters;

  /** The digest algorithm object used in PSS computation. */
  private MessageDigest messageDigest;

  /** The buffer used to store transient salt generation values. */
  private byte[] salt;

  /** The mask generation function. */
  private MaskGenerationFunction maskGenerator;

  /** RSA key length in bytes. */
  private int keyLength;

  /** The buffer used to store a PKCS#1 encoded message. */
  private byte[] encodedMessage;

  /** The RSA public key used for signature verification. */
  private RSAPublicKey publicKey;

  @Override
  protected void engineInit(PrivateKey key, AlgorithmParameterSpec params) throws InvalidKeyException {
    initPss(true, key, params);
  }

  @Override
  protected void engineInit(PublicKey key, AlgorithmParameterSpec params) throws InvalidKeyException {
    initPss(false, key, params);
  }

  /**
   * Shared setup for signing and verifying. Order matters: the digest and the salt buffer must
   * exist before the key strength check, which reads the digest length and salt.length.
   */
  private void initPss(boolean signing, Key key, AlgorithmParameterSpec params) throws InvalidKeyException {
    // Algorithm parameters are mandatory for signature verification.
    if (!signing && params == null) {
      throw new InvalidKeyException("Invalid Algorithm Parameters: Algorithm parameters are required, but were not provided; " + "when initializing RSA-PSS for signature verification, "
                                    + "RSA-PSS algorithm parameters must be provided");
    }

    // Extract the algorithm parameters.
    try {
      // Any spec type other than RsaPssParameterSpec is treated as an internal usage error, so a
      // RuntimeException is thrown instead of InvalidKeyException.
      pssParameters = (RsaPssParameterSpec)params;
    } catch(ClassCastException ex) {
      throw new RuntimeException("Logic Error: Incorrect internal usage of RSA-PSS implementation; the algorithm parameter specification is unsupported");
    }

    // Instantiate the hash algorithm.
    AlgorithmID messageDigestAlgorithmID = pssParameters.getHashAlgorithm();
    try {
      // The inherited digest algorithm info follows the hash named in the parameters, so both it
      // and messageDigest can change with each init.
      setDigestAlgInfo(DigitalSignatureImpl.DigestAlgorithmInfo.getInstance(messageDigestAlgorithmID));
      messageDigest = messageDigestAlgorithmID.getMessageDigestInstance();
    } catch(NoSuchAlgorithmException ex) {
      throw new InvalidKeyException("Invalid Algorithm Parameters: " + "Unsupported hash algorithm; the algorithm parameters "
                                    + "reference a digest algorithm for which an implementation " + "does not exist ("
                                    + messageDigestAlgorithmID.toMessageString() + "): " + ex.toString());
    }

    // Instantiate the mask generation algorithm.
    try {
      maskGenerator = MaskGenerationFunction.getInstance(pssParameters.getMaskGenAlgorithm());
    } catch(GeneralSecurityException ex) {
      throw new InvalidKeyException("Invalid Algorithm Parameters: " + "Unsupported mask generation function; the algorithm "
                                    + "parameters reference a mask generation for which an " + "implementation does not exist: " + ex.toString());
    }

    // Initialize the salt array.
    int saltLength = pssParameters.getSaltLength();
    if (saltLength < 0) {
      throw new InvalidKeyException("Invalid Algorithm Parameters: " + "Invalid salt length; the salt length must be a "
                                    + "non-negative integer, found: " + saltLength);
    }
    // A length of zero is accepted and gives an empty salt. The buffer is reused when the length
    // is unchanged, because only its length matters here; its contents are drawn fresh for every
    // signature.
    if (salt == null || salt.length != saltLength) {
      salt = new byte[saltLength];
    }

    // Verify the trailer field.
    if (pssParameters.getTrailerField() != 1) {
      throw new InvalidKeyException("Invalid Algorithm Parameters: " + "Invalid trailer field; The following trailer field "
                                    + "values are supported: ['1'], found '" + pssParameters.getTrailerField() + "'");
    }

    // Verify the key and initialize the relevant key components.
    if (key == null) {
      throw new InvalidKeyException("The key cannot be null");
    }
    if (signing) {
      // For signing, the subclass stores the private key and returns its length in bytes.
      keyLength = loadKeyBits(key);
    } else {
      if (key instanceof RSAPublicKey) {
        RSAPublicKey rsaPublicKey = (RSAPublicKey)key;
        keyLength = DigestAlgorithmChecker.getPublicKeyLength(rsaPublicKey);
        publicKey = rsaPublicKey;
      } else {
        throw new InvalidKeyException("When initializing for signature verification an RSA public key is required (Expected: instance of " + RSAPublicKey.class.getName() + ", Actual: "
                                      + key.getClass().getName() + ")");
      }
    }

    // One scratch block of exactly keyLength bytes serves as the encoding output when signing and
    // as the work area when verifying.
    if (encodedMessage == null || keyLength != encodedMessage.length) {
      encodedMessage = new byte[keyLength];
    }

    // Ensure that a key is not provided with an insufficient key strength.
    int minimalKeyLength = messageDigest.getDigestLength() + salt.length + 2;
    // Example: a 32-byte digest with a 20-byte salt needs 32 + 20 + 2 = 54 bytes, reported as 54
    // << 3 = 432 bits.
    if (keyLength < minimalKeyLength) {
      throw new InvalidKeyException("The RSA key is not strong enough to be used with the " + "RSA-PSS algorithm when configured to use a salt length of '" + salt.length
                                    + "' and the '" + pssParameters.getHashAlgorithm().getAlgorithm() + "' digest algorithm; key must have a strength of at least "
                                    + (minimalKeyLength << 3) + " bits");
    }
  }

  /**
   * Must record the private key for signEncoded, return the key length in bytes, and throw
   * InvalidKeyException for unsupported keys.
   */
  abstract int loadKeyBits(Key key) throws InvalidKeyException;

  @Override
  protected byte[] engineSignUsingDigest(byte[] digest) throws SignatureException {
    SecurityEngine.assertCryptoOperationsAllowed();
    try {
      // A fresh salt is drawn for every signature. The salt and encodedMessage are wiped in
      // finally, even when signing fails.
      getPrng().nextBytes(salt);
      DigestAlgorithmChecker.encodePss(digest, keyLength, messageDigest, maskGenerator, salt, encodedMessage);
      return signEncoded(encodedMessage, keyLength);
    } finally {
      SecureUtils.wipe(salt);
      SecureUtils.wipe(encodedMessage);
    }
  }

  @Override
  protected final int engineSignUsingDigest(byte[] digest, byte[] signatureBuffer, int signatureBufferOffset, int signatureBufferLen) throws SignatureException {
    byte[] signature = engineSignUsingDigest(digest);
    try {
      // The caller's buffer must have room for keyLength bytes from the offset. signatureBufferLen
      // is not consulted, and System.arraycopy throws IndexOutOfBoundsException if the signature
      // does not fit.
      System.arraycopy(signature, 0, signatureBuffer, signatureBufferOffset, signature.length);
      return signature.length;
    } finally {
      SecureUtils.wipe(signature);
      signature = null;
    }
  }

  /**
   * Applies the RSA private-key operation to the encoded block of keyLength bytes.
   */
  abstract byte[] signEncoded(byte[] encodedMessage, int keyLength) throws SignatureException;

  @Override
  protected boolean engineVerifyUsingDigest(byte[] digest, byte[] sigBytes) {
    SecurityEngine.assertCryptoOperationsAllowed();
    // The signature length must equal the key length; otherwise the signature is invalid.
    if (sigBytes.length != keyLength) {
      return false;
    }

    byte[] recoveredRsaBlock = null;
    try {
      // Recover the message from the signature.
      try {
        recoveredRsaBlock = DigestAlgorithmChecker.publicOperation(publicKey, keyLength, sigBytes);
      } catch(SignatureException ex) {
        // The signature could not be verified; simply return with verification failed.
        return false;
      }

      // Check that the padding is correct and verify that the encoded message digest matches the
      // expected digest computation result.
      return DigestAlgorithmChecker.verifyPss(digest, messageDigest, maskGenerator, salt.length, recoveredRsaBlock, this.encodedMessage);
    } finally {
      SecureUtils.wipe(encodedMessage);
      SecureUtils.wipe(recoveredRsaBlock);
      recoveredRsaBlock = null;
    }
  }

  @Override
  protected final boolean engineVerifyUsingDigest(byte[] digest, byte[] sigBytes, int offset, int len) throws SignatureException {
    // Copies the slice so that the length check sees exactly len bytes. The copy is wiped
    // afterwards.
    byte[] copy = new byte[len];
    System.arraycopy(sigBytes, offset, copy, 0, len);
    try {
      return engineVerifyUsingDigest(digest, copy);
    } finally {
      SecureUtils.wipe(copy);
      copy = null;
    }
  }

  MaskGenerationFunction getMaskGenerator() {
    return maskGenerator;
  }

  RsaPssParameterSpec getPssParameters() {
    return pssParameters;
  }

}
