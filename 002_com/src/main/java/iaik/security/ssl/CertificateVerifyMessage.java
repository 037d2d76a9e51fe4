package iaik.security.ssl;

import com.solrator.toolkit.security.crypto.signature.RawSslRsaSignature;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * CertificateVerify handshake message (type 15).
 */
class CertificateVerifyMessage extends HandshakeMessage {

  /**
   * The signature over the handshake hashes.
   */
  private byte[] signatureValue = null;


  /**
   * Creates a CertificateVerify message by signing the handshake hashes.
   *
   * @param keyType 1 for an RSA key, otherwise a DSA or EC key
   * @param key     the private key used for signing
   * @param hashes  the handshake hashes to sign
   * @param random  the random source for the signature
   * @exception SSLException if the signature cannot be created
   */
  CertificateVerifyMessage(int keyType, PrivateKey key,
      HandshakeHashes hashes, SecureRandom random)
      throws SSLException {
    // Key type 1 takes the RSA path, which signs hash 3; every other value signs hash 4 with DSA
    // or ECDSA. verify must use the same hash for each algorithm, or valid signatures fail.
    super(15);

    String algorithm = null;
    try {

      byte[] rawDigest = null;
      Signature signature = null;

      if (keyType == 1) {
        algorithm = "RSA";

        rawDigest = hashes.getHash(3);
        signature = new RawSslRsaSignature();
        signature.initSign(key, random);
      } else {
        rawDigest = hashes.getHash(4);

        SecurityProvider securityProvider =
            SecurityProvider.getSecurityProvider();

        // A null algorithm name, or any name other than EC or ECDSA, falls through to the DSA
        // path.
        algorithm = key.getAlgorithm();
        if (algorithm != null) {
          algorithm = algorithm.toUpperCase();
        }
        if ("EC".equalsIgnoreCase(algorithm) || "ECDSA".equalsIgnoreCase(algorithm)) {
          signature = securityProvider.getSignature("RawECDSA",
              SecurityProvider.SIGNATURE_SIGN, key, random);
        } else {
          algorithm = "DSA";
          signature = securityProvider.getSignature("RawDSA",
              SecurityProvider.SIGNATURE_SIGN, key, random);
        }
      }
      signature.update(rawDigest);
      signatureValue = signature.sign();

    } catch (Exception ex) {
      // Any failure, including a key that does not suit the chosen signature, is reported as an
      // SSLException that names the algorithm.
      throw new SSLException(
          "Unable to create a CertificateVerify handshake message "
          + "using a " + algorithm + " signature: " + ex);
    }
  }


  /**
   * Reads a CertificateVerify message from the given input.
   *
   * @param input the handshake input
   * @exception IOException if reading fails
   */
  CertificateVerifyMessage(HandshakeInput input)
      throws IOException {
    super(15);

    readFrom(input);
  }


  /**
   * Verifies the signature against the handshake hashes.
   *
   * @param key    the public key of the signer
   * @param hashes the handshake hashes
   * @return true if the verification succeeded, false otherwise.
   */
  boolean verify(PublicKey key, HandshakeHashes hashes) {
    SecurityProvider securityProvider =
        SecurityProvider.getSecurityProvider();
    String algorithm = key.getAlgorithm();
    if (algorithm != null) {
      algorithm = algorithm.toUpperCase();
    }

    try {
      // The RSA signature is checked by decrypting it with the public key and comparing the result
      // byte for byte with hash 3.
      if ("RSA".equals(algorithm)) {
        byte[] rawDigest = hashes.getHash(3);

        Cipher rsaCipher =
            securityProvider.getCipher("RSA/1/PKCS1Padding",
            SecurityProvider.CIPHER_DECRYPT, key, null, null);
        byte[] decrypted = rsaCipher.doFinal(signatureValue);
        return Arrays.equals(rawDigest, decrypted);
      } else if ("DSA".equals(algorithm)) {
        byte[] rawDigest = hashes.getHash(4);
        Signature signature =
            securityProvider.getSignature("RawDSA",
            SecurityProvider.SIGNATURE_VERIFY, key, null);
        signature.update(rawDigest);
        return signature.verify(signatureValue);
      } else if ("EC".equalsIgnoreCase(algorithm) || "ECDSA".equalsIgnoreCase(algorithm)) {
        byte[] rawDigest = hashes.getHash(4);
        Signature signature =
            securityProvider.getSignature("RawECDSA",
            SecurityProvider.SIGNATURE_VERIFY, key, null);
        signature.update(rawDigest);
        return signature.verify(signatureValue);
      } else {
        // Keys of any other algorithm, or with a null algorithm name, are never accepted.
        return false;
      }
    } catch (Exception ex) {
      // any failure counts as a failed verification
    }

    return false;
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
    output.writeInt8(15);
    // The +2 counts the two-byte length prefix that writeBytes16 writes before the signature, so a
    // 128-byte signature gives a body length of 130.
    output.writeInt24(signatureValue.length + 2);
    output.writeBytes16(signatureValue);
  }


  /**
   * Reads the message body from the given input.
   *
   * @param input the handshake input
   * @exception IOException if reading fails
   */
  void readFrom(HandshakeInput input)
      throws IOException {
    // The body length is read and dropped; the signature's own two-byte prefix decides how many
    // bytes are read.
    input.readInt24(); // bytes
    signatureValue = input.readBytes16();
  }

}
