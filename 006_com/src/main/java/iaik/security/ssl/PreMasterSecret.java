package iaik.security.ssl;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

/**
 * The ClientKeyExchange message for an RSA public key encrypted
 * pre-master-secret.
 *
 */
class PreMasterSecret extends HandshakeMessage {

  /**
   * The encrypted premaster secret.
   */
  private byte[] encryptedPreMasterSecret = null;

  /**
   * The premaster secret.
   */
  private byte[] preMasterSecret = null;

  /**
   * The client version as requested by the client. It is written into
   * the first two bytes of the pre-master secret.
   */
  private int clientVersion;

  /**
   * The version defined in the protocol our peer expects.
   */
  private int version;

  /**
   * The random number generator to be used by the cryptographic
   * algorithms.
   */
  private SecureRandom random;

  /**
   * The constructor. Creates a new not yet initialized message.
   */
  private PreMasterSecret() {
    super(1);
  }

  /**
   * Create ClientKeyExchange message type (the client side representation).
   * @param random the random number generator to be used by the
   * cryptographic algorithms
   * @param version the version the peer expects, encoded in a 16 bit integer
   * @param requestedVersion the version as requested by the client,
   * specified as an integer combining the major and minor version number.
   */
  PreMasterSecret(SecureRandom random, int version, int requestedVersion) {
    this();
    this.version = version;
    this.clientVersion = requestedVersion;
    // The pre-master secret is always 48 bytes: two version bytes followed by 46 random bytes.
    preMasterSecret = new byte[48];
    random.nextBytes(preMasterSecret);
    // High byte is the major and low byte the minor version, so 0x0301 (769) gives 3 and 1.
    preMasterSecret[0] = (byte) (requestedVersion >> 8);
    preMasterSecret[1] = (byte) (requestedVersion & 0xff);
    this.random = random;
  }

  /**
   * Reads from the input stream and parses the data. The data is the encoded
   * RSA encrypted pre-secret key.
   * <p/>
   * Use {@link #decrypt(java.security.PrivateKey)} afterwards to obtain
   * the pre-master-secret.
   * @param input   the input data stream
   * @param random the random number generator to be used by the
   * cryptographic algorithms.
   * @param version the version the peer expects, encoded in a 16 bit integer
   * @param requestedVersion the version as requested by the client,
   * specified as an integer combining the major and minor version number.
   */
  PreMasterSecret(HandshakeInput input,
      SecureRandom random,
      int version, int requestedVersion)
      throws IOException {

    this();
    this.version = version;
    this.clientVersion = requestedVersion;
    this.random = random;
    read(input);
  }

  /**
   * Encrypt the pre-master-secret by means of the
   * receiver peer's public key.
   * @param key the receiver peer's public key.
   * @return The pre master secrect.
   */
  byte[] encrypt(PublicKey key)
      throws SSLException {

    try {
      // This must run before writeTo, which otherwise finds no encrypted secret to send.
      encryptedPreMasterSecret =
          SecurityProvider.getSecurityProvider().getCipher("RSA/ECB/PKCS1Padding/Encrypt",
              SecurityProvider.CIPHER_ENCRYPT, key, null, random).doFinal(preMasterSecret);

    } catch (Exception e) {
      throw new SSLException("Unable to encrypt preMasterSecret: " + e);
    }

    // Returns the plaintext secret; the encrypted form is kept only for writeTo.
    return preMasterSecret;
  }

  /**
   * Decrypt the pre-master-secret by means of the
   * own private key.
   * @param key the own private key.
   * @return The pre master secrect.
   */
  byte[] decrypt(PrivateKey key)
      throws SSLException {

    byte[] randomData = new byte[48];
    try {
      // The fallback secret is drawn before decrypting, whether or not decryption succeeds.
      random.nextBytes(randomData);
      preMasterSecret =
          SecurityProvider.getSecurityProvider().getCipher(
          "RSA/ECB/PKCS1Padding/Decrypt", SecurityProvider.CIPHER_DECRYPT, key, null, random)
          .doFinal(encryptedPreMasterSecret);
      if (preMasterSecret == null || preMasterSecret.length != 48) {
        preMasterSecret = randomData;
      }

    } catch (Exception e) {
      //on failure random data is used instead, so a master secret
      //is produced in both the positive and the negative case.
      preMasterSecret = randomData;
    } finally {
      //the first two bytes always carry the client version.
      preMasterSecret[0] = (byte) (clientVersion >> 8);
      preMasterSecret[1] = (byte) (clientVersion & 0xff);
    }

    return preMasterSecret;
  }

  /**
   * Write the handshake client key exchange message to the output stream.
   * @param output    the output data stream
   */
  void writeTo(HandshakeOutput output)
      throws IOException {

    // 16 is the client_key_exchange handshake type.
    output.writeUInt8(16);
    //The information content of the length field is redundant
    //and has not been included in the SSLv3 protocol but has only
    //been introduced in the SSLv3.1 protocol.
    //The requirement for the length field is that the value "length -2"
    //is equal to the length of the encoded RSA encrypted pre-secret-key.
    //this is given trivially.
    if (version >= 769) {
      // The outer length covers the two-byte inner length, so a 128-byte ciphertext gives 130 and
      // then 128.
      output.writeUInt24(encryptedPreMasterSecret.length+2);
      output.writeUInt16(encryptedPreMasterSecret.length);
    } else {
      output.writeUInt24(encryptedPreMasterSecret.length);
    }
    output.write(encryptedPreMasterSecret);
  }

  /**
   * Read the pre-master-secret from the data.
   * @param input   the input as data stream
   */
  void read(HandshakeInput input)
      throws IOException {

    //This length field is redundant therefore we have multiple
    //code paths.
    int length = input.readUInt24();
    if (version >= 769) {
      // From 3.1 on, the 24-bit value is read but discarded, and the inner 16-bit length decides
      // how many bytes follow.
      length = input.readUInt16();
    }
    // A zero length yields an empty ciphertext, which decrypt then replaces with random data.
    encryptedPreMasterSecret = new byte[length];
    input.readFully(encryptedPreMasterSecret);
  }


}
