// Stand-in for the third-party PKCS#7 library: EncryptedContentInfo (same structure as in CMS),
// with the cipher also set up from a given key and parameters.
package iaik.pkcs.pkcs7;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSParsingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedContentInfoStream extends iaik.cms.EncryptedContentInfoStream {
  public EncryptedContentInfoStream(ObjectID contentType, InputStream data) {
    super(contentType, data);
  }

  public EncryptedContentInfoStream(InputStream in) throws IOException, CMSParsingException {
    super(in);
  }

  /** Encryption with the given algorithm (its parameters already set), key and parameters. */
  public void setupCipher(AlgorithmID algorithm, SecretKey key, AlgorithmParameterSpec params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    contentEncryptionAlgorithm = algorithm;
    cipher = algorithm.getCipherInstance();
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), keyAlgorithm(algorithm)), params);
  }

  /** Decryption with the given key and parameters. */
  public void setupCipher(SecretKey key, AlgorithmParameterSpec params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    if (encryptedContent == null) {
      throw new InvalidKeyException("No encrypted content to decrypt");
    }
    cipher = contentEncryptionAlgorithm.getCipherInstance();
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getEncoded(), keyAlgorithm(contentEncryptionAlgorithm)), params);
    inputStream = new CipherInputStream(new ByteArrayInputStream(encryptedContent), cipher);
  }

  /** The plain content to be encrypted when encoded. */
  void setContent(InputStream in) {
    inputStream = in;
  }

  /** A cipher of the content algorithm with the same key and parameters (for encrypted digests). */
  Cipher newCipher(int mode, SecretKey key) throws java.security.GeneralSecurityException {
    Cipher c = contentEncryptionAlgorithm.getCipherInstance();
    java.security.AlgorithmParameters p = parameters(contentEncryptionAlgorithm);
    SecretKeySpec k = new SecretKeySpec(key.getEncoded(), keyAlgorithm(contentEncryptionAlgorithm));
    if (p != null) {
      c.init(mode, k, p);
    } else {
      c.init(mode, k);
    }
    return c;
  }
}
