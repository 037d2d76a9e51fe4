package iaik.security.ssl;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;

/**
 * RSA ClientKeyExchange message.
 */
class RsaClientKeyExchange extends KeyExchange {

  /**
   * The encrypted premaster secret.
   */
  private byte[] encryptedPreMaster = null;

  /**
   * The premaster secret.
   */
  private byte[] preMasterSecret = null;

  /**
   * Random source for encryption and fallback secrets.
   */
  private SecureRandom random;

  /**
   * The client protocol version.
   */
  private int clientVersion;

  private RsaClientKeyExchange() {
    super(1);
  }

  /**
   * Creates a client key exchange with a fresh premaster secret.
   *
   * @param random        the random source
   * @param clientVersion the client protocol version
   */
  RsaClientKeyExchange(SecureRandom random, int clientVersion) {
    this();

    this.clientVersion = clientVersion;
    // 48 bytes, and the first two carry the client version, for example 0x0301 gives 0x03, 0x01.
    this.preMasterSecret = new byte[48];
    random.nextBytes(this.preMasterSecret);
    preMasterSecret[0] = (byte) (clientVersion >> 8);
    preMasterSecret[1] = (byte) (clientVersion & 0xff);
    this.random = random;
  }

  /**
   * Reads a client key exchange from the given input.
   *
   * @param input         the handshake input
   * @param random        the random source
   * @param clientVersion the client protocol version
   * @exception IOException if reading fails
   */
  RsaClientKeyExchange(HandshakeInput input, SecureRandom random,
      int clientVersion)
      throws IOException {
    this();

    this.clientVersion = clientVersion;
    this.random = random;
    readFrom(input);
  }

  /**
   * Encrypts the premaster secret with the given public key.
   *
   * @param pubKey the server's RSA public key
   * @return the premaster secret
   * @exception SSLException if encryption fails
   */
  byte[] encryptPreMaster(PublicKey pubKey)
      throws SSLException {
    try {
      Cipher cipher =
          SecurityProvider.getSecurityProvider().getCipher(
          "RSA/ECB/PKCS1Padding/Encrypt",
          SecurityProvider.CIPHER_ENCRYPT,
          pubKey, null, random);
      encryptedPreMaster = cipher.doFinal(preMasterSecret);
    } catch (Exception ex) {
      throw new SSLException("Unable to encrypt preMasterSecret: " + ex);
    }

    return preMasterSecret;
  }

  /**
   * Decrypts the premaster secret; on failure a random secret is used.
   *
   * @param key the server's RSA private key
   * @return the premaster secret
   * @exception SSLException declared for callers
   */
  byte[] decryptPreMaster(PrivateKey key)
      throws SSLException {
    // The random fallback is made before decrypting on every call. A failed decryption therefore
    // raises no error and returns a secret the client does not share.
    byte[] newPremaster = new byte[48];
    try {
      random.nextBytes(newPremaster);
      Cipher cipher =
          SecurityProvider.getSecurityProvider().getCipher(
          "RSA/ECB/PKCS1Padding/Decrypt",
          SecurityProvider.CIPHER_DECRYPT,
          key, null, random);
      byte[] decrypted = cipher.doFinal(encryptedPreMaster);
      this.preMasterSecret = (decrypted.length == 48) ? decrypted : newPremaster;
    } catch (Exception ex) {
      preMasterSecret = newPremaster;
    } finally {
      // override the first two premaster secret bytes with the client version
      preMasterSecret[0] = (byte) (clientVersion >> 8);
      preMasterSecret[1] = (byte) (clientVersion & 0xff);
    }

    return preMasterSecret;
  }

  /**
   * Writes this message to the given output.
   *
   * @param output the handshake output
   * @exception IOException if writing fails
   */
  @Override
  void writeTo(HandshakeOutput output)
      throws IOException {
    output.writeInt8(16);

    // 769 = 0x0301 (TLS 1.0)
    if (clientVersion >= 769) {
      // From TLS 1.0 on, a two-byte length goes before the ciphertext: 128 bytes give a body
      // length of 130 and an inner length of 128. Older versions send the ciphertext bare.
      output.writeInt24(encryptedPreMaster.length + 2);
      output.writeInt16(encryptedPreMaster.length);
    } else {
      output.writeInt24(encryptedPreMaster.length);
    }

    output.write(encryptedPreMaster);
  }

  /**
   * Reads the message body from the given input.
   *
   * @param input the handshake input
   * @exception IOException if reading fails
   */
  @Override
  void readFrom(HandshakeInput input)
      throws IOException {
    int len = input.readInt24(); // bytes
    int encLen = len;

    // For these versions only the inner length sizes the buffer. Below 769 the whole body is the
    // ciphertext.
    if (clientVersion >= 769) {
      // TLS message -> contains length before actual encryptedPreMasterSecret
      encLen = input.readInt16();
    }

    encryptedPreMaster = new byte[encLen];
    input.readFully(encryptedPreMaster);
  }
}
