package iaik.security.ssl;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Random;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

/**
 * Diffie-Hellman ClientKeyExchange message.
 */
class DiffieHellmanClientKeyExchange extends KeyExchange {

  private static final boolean DEBUG = false;

  /**
   * Random source for the private value.
   */
  private Random random;

  /**
   * The client's public Diffie-Hellman value.
   */
  private BigInteger publicValue = null;

  /**
   * The private Diffie-Hellman value.
   */
  private BigInteger privateValue = null;

  /**
   * The derived shared secret.
   */
  private byte[] sharedSecret = null;

  /**
   * Whether the public value is implicit (taken from the client certificate).
   */
  private boolean implicitKey;

  private DiffieHellmanClientKeyExchange() {
    super(2);
  }

  /**
   * Creates a client key exchange that uses the given random source.
   *
   * @param random the random source for the private value
   */
  DiffieHellmanClientKeyExchange(Random random) {
    this();

    this.random = random;
  }

  /**
   * Reads a client key exchange from the given input.
   *
   * @param input the handshake input
   * @exception IOException if reading fails
   */
  DiffieHellmanClientKeyExchange(HandshakeInput input)
      throws IOException {
    this();

    readFrom(input);
  }

  /**
   * Derives the shared secret from the server's public key and computes
   * the client's public value.
   *
   * @param publicKey the server's Diffie-Hellman public key
   * @return the shared secret
   */
  byte[] deriveSecret(PublicKey publicKey) {
    DHPublicKey serverKey = (DHPublicKey) publicKey;
    BigInteger serverPublicValue = serverKey.getY();
    BigInteger g = serverKey.getParams().getG();
    BigInteger p = serverKey.getParams().getP();
    // The private value is created only once, on first use, and a value given through
    // setPrivateValue is kept.
    if (privateValue == null) {
      privateValue = new BigInteger(300, random);
    }

    // The shared secret is the server value raised to the private value mod p. The client's own
    // value, g to that power mod p, is also computed here, so writeTo needs this call first unless
    // the key is implicit.
    BigInteger premasterSecret = serverPublicValue.modPow(privateValue, p);
    this.sharedSecret = Utils.toUnsignedByteArray(premasterSecret);

    this.publicValue = g.modPow(privateValue, p);

    return sharedSecret;
  }

  /**
   * Derives the shared secret from the server's private key and the
   * received public value.
   *
   * @param privateKey the server's Diffie-Hellman private key
   * @return the shared secret
   */
  byte[] deriveSecret(PrivateKey privateKey) {
    DHPrivateKey certPrivateKey = (DHPrivateKey) privateKey;
    this.privateValue = certPrivateKey.getX();

    BigInteger p = certPrivateKey.getParams().getP();

    // publicValue comes from readFrom or setPublicValue. After an empty body it stays null until
    // setPublicValue supplies it.
    BigInteger premasterSecret = publicValue.modPow(privateValue, p);
    this.sharedSecret = Utils.toUnsignedByteArray(premasterSecret);

    return sharedSecret;
  }

  /**
   * Sets the private value; the public value is then sent implicitly.
   *
   * @param value the private value
   */
  void setPrivateValue(BigInteger value) {
    privateValue = value;
    implicitKey = true;
  }

  /**
   * Sets the public value.
   *
   * @param value the public value
   */
  void setPublicValue(BigInteger value) {
    this.publicValue = value;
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

    if (implicitKey) {
      // An implicit key sends an empty body with length 0.
      output.writeInt24(0);
    } else {
      byte[] valueEncoding = Utils.toUnsignedByteArray(publicValue);
      output.writeInt24(valueEncoding.length + 2);
      output.writeBytes16(valueEncoding);
    }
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

    byte[] valueEncoding = null;
    // A body length of 0, or 2 with only an empty inner length, means no public value is carried.
    if ((len == 0) || (len == 2)) {
      if (len == 2) {
        input.readInt16();
      }
      publicValue = null;
    } else if (len == 1) {
      valueEncoding = new byte[1];
      input.readFully(valueEncoding);
      publicValue = new BigInteger(1, valueEncoding);
    } else {
      int publicValueLength = input.readInt16();
      // Example: body length 130 with a leading 0x0080 (128) has an inner length prefix. With body
      // length 128 and leading bytes 0xABCD, 0xABCD + 2 is not 128, so all 128 bytes form the
      // value.
      if (publicValueLength + 2 != len) {
        // no inner length field: the two bytes already read belong to the value
        valueEncoding = new byte[len];
        valueEncoding[0] = (byte) (publicValueLength >> 8);
        valueEncoding[1] = (byte) publicValueLength;
        input.readFully(valueEncoding, 2, len - 2);
      } else {
        valueEncoding = new byte[publicValueLength];
        input.readFully(valueEncoding);
      }

      publicValue = new BigInteger(1, valueEncoding);
    }
  }

}
