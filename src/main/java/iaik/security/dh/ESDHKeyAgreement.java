package iaik.security.dh;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.util.SecureUtils;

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
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * JCE key agreement SPI for ephemeral-static Diffie-Hellman. The raw shared secret is always
 * available after the last phase. A SecretKey can be made only if ESDHKEKParameterSpec was given
 * at init, because that is what triggers key derivation.
 */
public class ESDHKeyAgreement extends KeyAgreementSpi {

  private ESDHKEKParameterSpec kekParams;

  private byte[] derivedKeyMaterial;

  private SecureRandom random;

  // our own private key
  private ESDHPrivateKey privateKey;

  private BigInteger prime;

  private BigInteger generator;

  // the final shared secret
  private byte[] sharedSecret;

  /**
   * Creates a new ESDH KeyAgreement.
   */
  public ESDHKeyAgreement() {
  }

  /**
   * Initializes this KeyAgreement.
   *
   * @param key
   *          your own private key.
   * @param params
   *          Specifies additional key encryption parameters
   *          (ESDHKEKParameterSpec).
   * @param random
   *          a source of randomness.
   * @exception InvalidKeyException
   *              if key is not an ESDH private key.
   */
  protected void engineInit(Key key, AlgorithmParameterSpec params,
      SecureRandom random) throws InvalidKeyException {
    this.random = random;
    if (key instanceof ESDHPrivateKey) {
      this.privateKey = (ESDHPrivateKey) key;
      // P and G are cached from our own key. They define the group that every peer key is checked
      // against and exponentiated in.
      this.prime = privateKey.getParams().getP();
      this.generator = privateKey.getParams().getG();
    } else {
      throw new InvalidKeyException("Only DH private keys are allowed.");
    }
    // Null params are accepted. In that case no key material is derived, and
    // engineGenerateSecret(String) rejects every algorithm.
    if (params != null) {
      if (params instanceof ESDHKEKParameterSpec) {
        this.kekParams = (ESDHKEKParameterSpec) params;
      } else {
        throw new InvalidKeyException("Params must be ESDHKEKParameterSpec!");
      }
    }
  }

  /**
   * Initializes this KeyAgreement.
   *
   * @param key
   *          your own private key.
   * @param random
   *          a source of randomness.
   *
   * @exception InvalidKeyException
   *              if key is not an ESDH private key.
   */
  protected void engineInit(Key key, SecureRandom random)
      throws InvalidKeyException {
    engineInit(key, null, random);
  }

  /**
   * Processes a key agreement phase.
   *
   * @param key
   *          the other parties public key.
   * @param lastPhase
   *          whether this is the last phase of the key agreement.
   *
   * @return null if this is the last phase, otherwise the intermediate
   *         public key.
   *
   * @exception java.security.InvalidKeyException
   *              if key is not an ESDH public key or its parameters differ.
   */
  protected Key engineDoPhase(Key key, boolean lastPhase)
      throws InvalidKeyException, IllegalStateException {
    com.solrator.toolkit.security.fips.SecurityEngine.assertCryptoOperationsAllowed();
    ESDHPublicKey myKey = null;
    if (key instanceof ESDHPublicKey) {
      ESDHPublicKey esdhKey = (ESDHPublicKey) key;
      ESDHParameterSpec spec = (ESDHParameterSpec) esdhKey.getParams();

      // A peer key without parameters skips this comparison, so the peer value is then taken to be
      // in our group.
      if (spec != null) {
        if ((this.prime.equals(spec.getP()) == false) ||
            (this.generator.equals(spec.getG()) == false)) {
          throw new InvalidKeyException("ESDH parameters are not equal.");
        }
      }
      BigInteger y = esdhKey.getY();
      // Requires 1 < y < p-1. The values 0, 1 and p-1 would give a shared secret of 0, 1 or ±1,
      // whatever our x is.
      if ((y == null) || (y.compareTo(BigInteger.ONE) <= 0) ||
          (y.compareTo(this.prime.subtract(BigInteger.ONE)) >= 0)) {
        throw new InvalidKeyException("ESDH public value out of range.");
      }
      BigInteger q = ((ESDHParameterSpec) this.privateKey.getParams()).getQ();
      // The subgroup check runs only when our parameters carry q. A value y in the subgroup
      // satisfies y^q mod p == 1.
      if ((q != null) && !y.modPow(q, this.prime).equals(BigInteger.ONE)) {
        throw new InvalidKeyException("ESDH public value is not in the subgroup of order q.");
      }
      // Z = y^x mod p, computed with our static private value x.
      BigInteger sharedSecret = y.modPow(this.privateKey.getX(), this.prime);

      if (lastPhase) {
        // we're done. Store secret into ouput buffer.
        byte[] z = sharedSecret.toByteArray();
        // Z has the byte length of p: a sign byte is removed, leading zeros are kept. For
        // example, Z = 0x80 encodes as {0x00, 0x80} and is stored as {0x80}.
        int pLen = (this.prime.bitLength() + 7) / 8;
        int skip = Math.max(z.length - pLen, 0);
        this.sharedSecret = new byte[pLen];
        System.arraycopy(z, skip, this.sharedSecret, pLen - (z.length - skip),
            z.length - skip);
      } else {
        // generate my public key for the next phase
        myKey = new ESDHPublicKey(sharedSecret, (ESDHParameterSpec) privateKey
            .getParams());
      }

      // Key material is derived only once, from the final secret, and only if KEK parameters were
      // given.
      if (lastPhase && (this.kekParams != null)) {
        this.derivedKeyMaterial = deriveKeyMaterial(this.sharedSecret);
      }
      return myKey;
    } else {
      throw new InvalidKeyException("ESDH public key needed.");
    }
  }

  /**
   * Generates a key based on the shared secret generated in the preceeding
   * key agreement phases.
   * @param algorithm decides what kind of key to generate, e.g. "DES",
   *        "DESede", "AES"
   *
   * @return a SecretKey object of type algorithm.
   *
   * @exception java.security.NoSuchAlgorithmException
   *              if algorithm is unknown.
   * @exception java.security.InvalidKeyException
   *              if no key material was derived, it is too short, or the
   *              key cannot be created.
   */
  protected SecretKey engineGenerateSecret(String algorithm)
      throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
    com.solrator.toolkit.security.fips.SecurityEngine.assertCryptoOperationsAllowed();
    if (this.derivedKeyMaterial == null) {
      throw new InvalidKeyException("Cannot create secret key. Please init this KeyAgreement with ESDHKEKParameterSpec!");
    }

    try {
      if (algorithm.equals("DES")) {
        if (this.derivedKeyMaterial.length < 8) {
          throw new InvalidKeyException("Generated secret to short for a DES key!");
        }

        // The parity adjustment works on a copy, so the stored material stays unchanged for later
        // calls. Only the first 8 bytes become the key.
        byte desKey[] = this.derivedKeyMaterial.clone();

        iaik.security.cipher.DESKeyGenerator.adjustParity(desKey, 0);

        return new iaik.security.cipher.SecretKey(desKey, 0, 8, "DES");
      } else if (algorithm.equals("3DES") || algorithm.equals("DESede")) {
        if (this.derivedKeyMaterial.length < 24) {
          throw new InvalidKeyException(
              "Generated secret to short for a Triple DES key!");
        }

        byte desKey[] = this.derivedKeyMaterial.clone();

        // Each 8-byte DES subkey at offsets 0, 8 and 16 gets its own parity fix, which is why 24
        // bytes are required.
        iaik.security.cipher.DESKeyGenerator.adjustParity(desKey, 0);
        iaik.security.cipher.DESKeyGenerator.adjustParity(desKey, 8);
        iaik.security.cipher.DESKeyGenerator.adjustParity(desKey, 16);

        return new iaik.security.cipher.SecretKey(desKey, 0, 24, "DESede");
      }

      // Any other algorithm gets the whole derived buffer. Its length comes from the SuppPubInfo
      // bit count.
      SecretKeySpec keySpec = new SecretKeySpec(this.derivedKeyMaterial,
          algorithm);
      SecretKeyFactory keyFactory = SecureUtils.getSecretKeyFactory(algorithm);
      return keyFactory.generateSecret(keySpec);
    } catch (InvalidKeySpecException ex) {
      throw new InvalidKeyException("Invalid key: " + ex.toString());
    }
  }

  /**
   * Generates the secret into the supplied buffer.
   *
   * @param sharedSecret
   *          the buffer to receive the secret.
   * @param offset
   *          specifies the start offset in the byte array at which the
   *          secret is to be placed.
   *
   * @return the number of bytes placed into sharedSecret
   *
   * @see javax.crypto.KeyAgreement#generateSecret(byte[],int)
   *
   * @exception ShortBufferException
   *              if the buffer is too small.
   */
  protected int engineGenerateSecret(byte sharedSecret[], int offset)
      throws IllegalStateException, ShortBufferException {
    com.solrator.toolkit.security.fips.SecurityEngine.assertCryptoOperationsAllowed();
    // This needs a completed last phase, because this.sharedSecret stays null until then.
    if ((sharedSecret.length - offset) < this.sharedSecret.length) {
      throw new ShortBufferException(
          "Output buffer is to small for holding the secret.");
    }

    System.arraycopy(this.sharedSecret, 0, sharedSecret, offset,
        this.sharedSecret.length);
    return this.sharedSecret.length;
  }

  /**
   * Generates the secret.
   *
   * @return the secret.
   */
  protected byte[] engineGenerateSecret() throws IllegalStateException {
    com.solrator.toolkit.security.fips.SecurityEngine.assertCryptoOperationsAllowed();
    // Returns the stored array itself, and null before the last phase.
    return this.sharedSecret;
  }

  /**
   * Calculates the derived key material from the shared secret.
   *
   * @param Z
   *          the secret value shared between both parties.
   *
   * @return the derived keying material.
   */
  private byte[] deriveKeyMaterial(byte[] Z) {
    try {
      // size of Z in bytes
      int zLen = Z.length;

      // first reset this counter to 0
      this.kekParams.resetCounter();

      // generate algorithm id of corresponding ESDH base algorithm parameters,
      // encode it as an OtherInfo structure and get it as a byte array
      ESDHKEKParameters params = new ESDHKEKParameters(this.kekParams);
      // SuppPubInfo is a length in bits. For example, 192 bits gives outputSize 24, reps = (24 +
      // 19) / 20 = 2, a 40-byte K, and the leftmost 24 bytes kept. The counter was reset just
      // before this, so repeated derivations yield the same bytes.
      int outputSize = this.kekParams.getSuppPubInfoAsInt() / 8;
      // round to next higher multiple of h (size of SHA-1 output)
      int h = 20; // size of output of SHA is 20
      // to avoid integer rounding problems
      int reps = (outputSize + h - 1) / h; // rounding up
      byte K[] = new byte[reps * h];

      byte[] encodedParams = params.engineGetEncoded();
      byte[] Z_OtherInfo = new byte[zLen + encodedParams.length];

      byte compute_KEK_result[] = null;

      MessageDigest sha = null;
      AlgorithmID algorithmID = null;

      try {
        // The digest is fixed to SHA-1, and h = 20 must match its output length.
        algorithmID = AlgorithmID.MessageDigestAlgs.id_sha1;
        sha = algorithmID.getMessageDigestInstance();
      } catch (NoSuchAlgorithmException ex) {
        // algorithmID is assigned before the lookup that can throw, so it is not null here.
        throw new SecurityException("The ephemeral static Diffie "
            + "Hellman key agreement algorithm requires a JCA/JCE "
            + "cryptographic service provider (CSP) be installed "
            + "that supports the '" + algorithmID.getJCAAlgName()
            + "' message digest algorithm: " + ex.toString());
      }

      // make reps iterations of the following
      for (int j = 0; j < reps; j++) {
        // The counter from the spec is used as given for block 0. Each later block increments it
        // and re-encodes OtherInfo, so every block hashes different input.
        if (j > 0) {
          /*
           * The first iteration will be done using the counter actually
           * specified in the ESDHKEKParameterSpec. For all subsequent
           * iterations, the counter is incremented.
           */
          params.incrementCounter();
          encodedParams = params.engineGetEncoded();
        }

        // now for OtherInfo:
        // fill it with the encoded ESDHKEKParameters
        // (which themselves contain the counter)
        CryptoUtils.copyBlock(Z, 0, Z_OtherInfo, 0, zLen);
        // The buffer is laid out as Z || OtherInfo. It is sized once, which assumes every
        // re-encoding has the same length as the first.
        CryptoUtils.copyBlock(encodedParams, 0, Z_OtherInfo, zLen,
            encodedParams.length);

        // digest() resets the MessageDigest, so each block starts from a fresh state.
        compute_KEK_result = sha.digest(Z_OtherInfo);

        // Block j fills bytes j*20 to j*20+19 of K.
        CryptoUtils.copyBlock(compute_KEK_result, 0, K, j * h, h);
      }
      // this is not needed any longer.
      CriticalObject.destroy(Z_OtherInfo);

      // copy outputSize leftmost bytes into the derived key material buffer
      byte derivedKeyMaterial[] = new byte[outputSize];
      CryptoUtils.copyBlock(K, 0, derivedKeyMaterial, 0, outputSize);
      CriticalObject.destroy(K);

      return derivedKeyMaterial;
    } catch(IOException e) {
      // The only IOException source is encoding the KEK parameters, so it is reported as an
      // internal error.
      throw new InternalErrorException("Error encoding OtherInfo. "+e.getMessage(), e);
    }
  }

}
