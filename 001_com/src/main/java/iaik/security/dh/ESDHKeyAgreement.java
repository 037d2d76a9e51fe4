package iaik.security.dh;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.SecureUtils;

import iaik.security.cipher.DESKeyGenerator;
import iaik.utils.CriticalObject;
import iaik.utils.CryptoUtils;
import iaik.utils.InternalErrorException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * This is the implementation class for the ephemeral static Diffie Hellman (ESDH) key agreement scheme.
 *
 */
public class ESDHKeyAgreement extends KeyAgreementSpi {

  /**
   * The parameters for deriving the KEK.
   */
  private ESDHKEKParameterSpec kekParams;

  /**
   * The shared secret computed in this scheme.
   */
  private byte[] sharedSecret;

  /**
   * The derived secret.
   */
  private byte[] derivedSecret;

  /**
   * The implementation of the random value generator.
   */
  private SecureRandom secureRandom;

  /**
   * Our private key
   */
  private ESDHPrivateKey privateKey;

  private BigInteger prime;

  private BigInteger generator;

  /**
   * Initializes this <tt>KeyAgreement</tt> instance with the key1 and the source of randomness.
   *
   * @param key1 the key for initializing the key agreement.
   * @param params the parameters for this key agreement, may be <code>null</code>
   * @param random the source of randomness.
   * @throws java.security.InvalidKeyException if the key is not a valid DH private key.
   */
  @Override
  protected void engineInit(Key key1, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {

    secureRandom = random;

    // The prime and generator come from our private key. engineDoPhase compares the peer's
    // parameters with them and uses the prime as the modulus.
    if (key1 instanceof ESDHPrivateKey) {
      privateKey = (ESDHPrivateKey) key1;
      prime = privateKey.getParams().getP();
      generator = privateKey.getParams().getG();
    }
    else {
      throw new InvalidKeyException("Only DH private keys are allowed.");
    }

    // When params is null, kekParams is not assigned here, and engineGenerateSecret(String) then
    // needs it set to work.
    if (params != null) {
      if (params instanceof ESDHKEKParameterSpec) {
        kekParams = (ESDHKEKParameterSpec) params;
      }
      else {
        throw new InvalidKeyException("Params must be ESDHKEKParameterSpec!");
      }
    }

  }

  /**
   * Initializes this <tt>KeyAgreement</tt> instance with the key1 and the source of randomness.
   *
   * @param key1 the key for initializing the key agreement.
   * @param random the source of randomness.
   * @throws java.security.InvalidKeyException if the key is not a DH private key.
   */
  @Override
  protected void engineInit(Key key1, SecureRandom random) throws InvalidKeyException {

    engineInit(key1, null, random);

  }

  /**
   * Executes the next phase of this key agreement with the given key that has to be a ESDHPublicKey.
   *
   * @param key the key for this phase.
   * @param isLast whether this is the last phase of the key agreement.
   * @return <code>null</code> if this is the last phase, otherwise the intermediate public key.
   * @throws java.security.InvalidKeyException if the key is not a DH public key thas has valid DH parameters.
   */
  @Override
  protected Key engineDoPhase(Key key, boolean isLast) throws InvalidKeyException, IllegalStateException {

    // check if security policy allows crypto operations
    SecurityEngine.assertCryptoOperationsAllowed();

    ESDHPublicKey result = null;

    if (key instanceof ESDHPublicKey) {
      ESDHPublicKey publicKey = (ESDHPublicKey) key;

      // check if we have got the same parameter
      ESDHParameterSpec spec = (ESDHParameterSpec) publicKey.getParams();
      // A public key without parameters skips this check. Its Y value is then used with our prime
      // regardless.
      if (spec != null) {
        if (prime.equals(spec.getP()) && generator.equals(spec.getG())) {
          // the parameters are equal to those of our private key!
        }
        else {
          throw new InvalidKeyException("ESDH parameters are not equal.");
        }
      }

      // the public value must lie in the range [2, p-2]
      BigInteger y = publicKey.getY();
      if (y.compareTo(BigInteger.valueOf(2)) < 0 || y.compareTo(prime.subtract(BigInteger.ONE)) >= 0) {
        throw new InvalidKeyException("ESDH public value out of range.");
      }

      // calculate the shared secret y^x mod p
      BigInteger sharedVal = y.modPow(privateKey.getX(), prime);

      byte[] altShSec;
      if (isLast) {
        // The shared secret is stored only on the last phase. The generateSecret methods depend on
        // it being set here.
        altShSec = sharedVal.toByteArray();

        // there is a leading zero byte if first bit is 1 (sign); the secret is left-padded with
        // zeros to the byte length of the prime
        int pLen = (prime.bitLength() + 7) / 8;
        int skip = (altShSec.length > pLen) ? altShSec.length - pLen : 0;
        sharedSecret = new byte[pLen];
        System.arraycopy(altShSec, skip, sharedSecret, pLen - (altShSec.length - skip), altShSec.length - skip);
      }
      else {
        // For a non-final phase, the intermediate value is wrapped as a public key that uses our
        // own parameters, and it is returned.
        result = new ESDHPublicKey(sharedVal, (ESDHParameterSpec) privateKey.getParams());
      }

      // derive the key if KEK parameters exist
      if (isLast && kekParams != null) {
        derivedSecret = deriveKeyingMaterial(sharedSecret);
      }

    }
    else {
      throw new InvalidKeyException("ESDH public key needed.");
    }

    return result;

  }

  /**
   * Generates the shared secret and returns it as a secret key of the specified algorithm. Either this algorithm has
   * to be a <code>DESede</code>, <code>DES</code> or other one for which there are key format specifications
   * registered or the <code>TlsPremasterSecret</code> algorithm.
   *
   * @param algorithm the requested key algorithm.
   * @return the secret key.
   * @exception IllegalStateException if this key agreement has not yet been completed.
   * @exception java.security.NoSuchAlgorithmException if the specified secret key algorithm is not available.
   * @exception java.security.InvalidKeyException if the shared secret has a length not compatible with the specified
   * key algorithm.
   */
  @Override
  protected SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException,
      NoSuchAlgorithmException, InvalidKeyException {

    // check if security policy allows crypto operations
    SecurityEngine.assertCryptoOperationsAllowed();

    // Keys are built only from the derived secret, which exists only if ESDHKEKParameterSpec was
    // given at init and the last phase has run.
    if (derivedSecret == null) {
      throw new InvalidKeyException(
          "Cannot create secret key. Please init this KeyAgreement with ESDHKEKParameterSpec!");
    }

    // convert to secret key
    try {
      if (algorithm.equals("DES")) {
        if (derivedSecret.length < 8) {
          throw new InvalidKeyException("Generated secret to short for a DES key!");
        }
        else {
          // The parity adjustment works on a clone so that derivedSecret keeps its unmodified
          // bytes for later calls. Only the first 8 bytes form the DES key.
          byte[] keyBytes = (byte[]) derivedSecret.clone();
          DESKeyGenerator.adjustParity(keyBytes, 0);
          return new iaik.security.cipher.SecretKey(keyBytes, 0, 8, "DES");
        }
      }
      else if (algorithm.equals("3DES") || algorithm.equals("DESede")) {
        if (derivedSecret.length < 24) {
          throw new InvalidKeyException("Generated secret to short for a Triple DES key!");
        }
        else {
          byte[] keyBytes = (byte[]) derivedSecret.clone();
          // Parity is fixed separately on each of the three 8-byte DES keys, at offsets 0, 8 and
          // 16.
          DESKeyGenerator.adjustParity(keyBytes, 0);
          DESKeyGenerator.adjustParity(keyBytes, 8);
          DESKeyGenerator.adjustParity(keyBytes, 16);
          return new iaik.security.cipher.SecretKey(keyBytes, 0, 24, "DESede");
        }
      }
      else {
        SecretKeySpec spec = new SecretKeySpec(derivedSecret, algorithm);
        // TlsPremasterSecret is returned as a raw spec, without a key factory lookup.
        if (algorithm.equals("TlsPremasterSecret")) {
          return spec;
        }
        else {
          return SecureUtils.getSecretKeyFactory(algorithm).generateSecret(spec);
        }
      }
    }
    catch (InvalidKeySpecException e) {
      throw new InvalidKeyException("Invalid key: " + e.toString());
    }

  }

  /**
   * Generates the shared secret and stores it into the buffer <code>sharedSecret</code>, starting at
   * <code>offset</code>.
   *
   * @param sharedSecret the destination buffer.
   * @param offset the offset in <code>sharedSecret</code> where the shared secret will be stored.
   * @return the number of bytes placed into <code>sharedSecret</code>.
   * @exception IllegalStateException if this key agreement has not yet been completed.
   * @exception ShortBufferException if the sharedSecret buffer is too short to hold the shared secret.
   */
  @Override
  protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws IllegalStateException,
      ShortBufferException {

    // check if security policy allows crypto operations
    SecurityEngine.assertCryptoOperationsAllowed();

    // check for buffer length
    if ((sharedSecret.length - offset) < this.sharedSecret.length) {
      throw new ShortBufferException("Output buffer is to small for holding the secret.");
    }

    // copy
    System.arraycopy(this.sharedSecret, 0, sharedSecret, offset, this.sharedSecret.length);

    return this.sharedSecret.length;

  }

  /**
   * Generates the shared secret and returns its value.
   *
   * @return the shared secret.
   * @exception IllegalStateException if this key agreement has not yet been completed.
   */
  @Override
  protected byte[] engineGenerateSecret() throws IllegalStateException {

    // check if security policy allows crypto operations
    SecurityEngine.assertCryptoOperationsAllowed();

    return this.sharedSecret;

  }

  /**
   * Derives the keying material from the shared secret using SHA-1 and the encoded KEK parameters.
   *
   * @param secret the shared secret.
   * @return the derived keying material.
   */
  private byte[] deriveKeyingMaterial(byte[] secret) {

    try {

      // N is the byte length of the shared secret. Each digest input is the secret followed by the
      // encoded OtherInfo, so the buffer below is sized N plus the encoded length.
      int N = secret.length;
      byte[] digest;
      MessageDigest mdInstance;
      AlgorithmID mdAlgID = null;

      // The counter lives in kekParams, which is kept across calls. Resetting it means every
      // derivation starts from the same counter value, not from where an earlier derivation
      // stopped.
      kekParams.resetCounter();
      ESDHKEKParameters kekParamData = new ESDHKEKParameters(kekParams);
      byte[] otherInfo;
      // The requested key length in bits is taken from the supplied public info. Dividing by 8
      // drops any remainder, so 100 bits gives a 12-byte key.
      int keyBits = kekParams.getSuppPubInfoAsInt();
      // the required key length in octets
      int keyLen = keyBits / 8;
      // number of required SHA-1 digests
      int reps = ((keyLen + 19) / 20);
      byte[] digestInput;
      // A whole number of 20-byte SHA-1 blocks is produced and later cut down. For example, 192
      // bits gives keyLen 24 and reps 2, so 40 bytes are made and the first 24 are returned.
      byte[] derivedKey = new byte[reps * 20];

      otherInfo = kekParamData.engineGetEncoded();
      digestInput = new byte[N + otherInfo.length];
      digest = null;

      try {
        mdAlgID = AlgorithmID.MessageDigestAlgs.id_sha1;
        mdInstance = mdAlgID.getMessageDigestInstance();

        for (int j = 0; j < reps; ++j) {
          // The first block uses the counter value left by resetCounter. Each later block
          // increments it and re-encodes OtherInfo, so every block hashes a different input.
          if (j > 0) {
            kekParamData.incrementCounter();
            otherInfo = kekParamData.engineGetEncoded();
          }
          // The secret is copied again on every pass, although only the OtherInfo part changes.
          CryptoUtils.copyBlock(secret, 0, digestInput, 0, N);
          CryptoUtils.copyBlock(otherInfo, 0, digestInput, N, otherInfo.length);
          digest = mdInstance.digest(digestInput);
          CryptoUtils.copyBlock(digest, 0, derivedKey, j * 20, 20);
        }
      }
      catch (java.security.NoSuchAlgorithmException ex) {
        throw new SecurityException("The ephemeral static Diffie Hellman key agreement algorithm requires a JCA/JCE cryptographic "
            + "service provider (CSP) be installed that supports the '"
            + mdAlgID.getJCAAlgName() + "' message digest algorithm: " + ex.toString());
      }

      // destroy the digest input and copy out the keying material
      CriticalObject.destroy(digestInput);
      byte[] keyMaterial = new byte[keyLen];
      CryptoUtils.copyBlock(derivedKey, 0, keyMaterial, 0, keyLen);
      // Only keyLen bytes leave this method. The full block buffer is destroyed, including the
      // surplus bytes past keyLen.
      CriticalObject.destroy(derivedKey);

      return keyMaterial;
    }
    catch (IOException ioe) {
      throw new InternalErrorException("Error encoding OtherInfo. " + ioe.getMessage(), ioe);
    }

  }

}
