/*
 * Handles the RSA key exchange message of type 16. One constructor builds a 48-byte premaster
 * secret, stamps the protocol version into its first two bytes, and encrypts it with a public key.
 * The other reads the encrypted bytes, which decryptPreMasterSecret then recovers with a private
 * key. From version 0x0301 on, the ciphertext carries its own two-byte length inside the body.
 */
package iaik.security.ssl;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

/**
 * This class implements the ClientKeyExchange message.
 */

class ClientKeyExchange extends KeyExchangeMessage {

  private int version;
  private SecureRandom random;
  private byte[] preMasterSecret = null;
  private byte[] encryptedPreMasterSecret = null;

  void readFrom (SSLRecordWriter in) throws IOException {
    int length = in.readBodyLength ();
    // TLS prefixes the encrypted secret with its own two byte length
    if (version >= 0x0301) {
      length = in.readShort ();
    }
    encryptedPreMasterSecret = new byte[length];
    in.readFully (encryptedPreMasterSecret);
  }

  void writeTo (RecordOutput out) throws IOException {
    out.writeType (16);
    if (version >= 0x0301) {
      // The body length counts the two extra length bytes: a 128-byte ciphertext gives body length
      // 130 and inner length 128.
      out.writeBodyLength (encryptedPreMasterSecret.length + 2);
      out.writeShort (encryptedPreMasterSecret.length);
    } else {
      out.writeBodyLength (encryptedPreMasterSecret.length);
    }
    out.write (encryptedPreMasterSecret);
  }

  byte[] decryptPreMasterSecret (PrivateKey key) throws SSLException {
    // Filled before decryption so that every failure path has a 48-byte replacement secret ready.
    byte[] randomSecret = new byte[48];

    try {
      random.nextBytes (randomSecret);

      byte[] decrypted = SecurityProvider.getSecurityProvider ().getCipher (
          "RSA/ECB/PKCS1Padding/Decrypt", SecurityProvider.CIPHER_DECRYPT, key,
          null, random).doFinal (encryptedPreMasterSecret);
      // a secret of the wrong length is treated like a decryption failure
      if (decrypted != null && decrypted.length == randomSecret.length) {
        preMasterSecret = decrypted;
      } else {
        preMasterSecret = randomSecret;
      }
    } catch (Exception ex) {
      // fall back to a random secret so that decryption failures are not revealed
      preMasterSecret = randomSecret;
    } finally {
      // Runs on success and failure alike, overwriting the first two bytes with the version given
      // at construction: 0x0301 gives 0x03, 0x01.
      preMasterSecret[0] = (byte) (version >> 8);
      preMasterSecret[1] = (byte) (version & 0xFF);
    }

    return preMasterSecret;
  }

  byte[] encryptPreMasterSecret (PublicKey key) throws SSLException {
    try {
      encryptedPreMasterSecret = SecurityProvider.getSecurityProvider ().getCipher (
          "RSA/ECB/PKCS1Padding/Encrypt", SecurityProvider.CIPHER_ENCRYPT, key,
          null, random).doFinal (preMasterSecret);
    } catch (Exception ex) {
      throw new SSLException ("Unable to encrypt preMasterSecret: " + ex);
    }
    // Returns the plaintext secret; the ciphertext stays in its field for writeTo.
    return preMasterSecret;
  }

  ClientKeyExchange (SSLRecordWriter in, SecureRandom random, int version)
                     throws IOException {
    this ();
    this.version = version;
    this.random = random;
    readFrom (in);
  }

  ClientKeyExchange (SecureRandom random, int version) {
    this ();
    this.version = version;
    preMasterSecret = new byte[48];
    random.nextBytes (preMasterSecret);
    preMasterSecret[0] = (byte) (version >> 8);
    preMasterSecret[1] = (byte) (version & 0xFF);
    this.random = random;
  }

  private ClientKeyExchange () {
    super (1);
    preMasterSecret = null;
  }

}
