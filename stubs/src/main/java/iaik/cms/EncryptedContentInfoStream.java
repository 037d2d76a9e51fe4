// Stand-in for the third-party CMS library: EncryptedContentInfo ::= SEQUENCE { contentType,
// contentEncryptionAlgorithm, encryptedContent [0] IMPLICIT OCTET STRING OPTIONAL }. Encrypts the
// content while it is encoded; decrypts it as it is read. The ciphers come from the JCA.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedContentInfoStream {
  protected ObjectID contentType;
  protected AlgorithmID contentEncryptionAlgorithm;
  protected InputStream inputStream;
  protected byte[] encryptedContent;
  protected int blockSize = -1;
  protected Cipher cipher;

  public EncryptedContentInfoStream(ObjectID contentType, InputStream data) {
    this.contentType = contentType;
    this.inputStream = data;
  }

  public EncryptedContentInfoStream(InputStream in) throws IOException, CMSParsingException {
    decode(in);
  }

  public void decode(InputStream in) throws IOException, CMSParsingException {
    DerInputStream seq = (in instanceof DerInputStream ? (DerInputStream) in : new DerInputStream(in)).readSequence();
    contentType = seq.readObjectID();
    contentEncryptionAlgorithm = new AlgorithmID(seq);
    if (seq.nextTag() != -1) {
      if (seq.readContextSpecific(4) != 0) {
        throw new CMSParsingException("encryptedContent must be [0] IMPLICIT");
      }
      encryptedContent = seq.readOctetString();
    }
  }

  /** The JCA name of the key for a cipher name such as "AES/CBC/PKCS5Padding". */
  protected static String keyAlgorithm(AlgorithmID alg) throws NoSuchAlgorithmException {
    String n = alg.getImplementationName();
    int slash = n.indexOf('/');
    return slash > 0 ? n.substring(0, slash) : n;
  }

  /** Creates a new content-encryption key (keyLength bits, or the default for -1) and the cipher. */
  public SecretKey setupCipher(AlgorithmID algorithm, int keyLength) throws NoSuchAlgorithmException {
    try {
      KeyGenerator kg = algorithm.getKeyGeneratorInstance();
      if (keyLength > 0) {
        try {
          kg.init(keyLength);
        } catch (java.security.InvalidParameterException e) {
          // a cipher of fixed key size (3DES given as 192 bits): its own size
        }
      }
      SecretKey key = kg.generateKey();
      contentEncryptionAlgorithm = (AlgorithmID) algorithm.clone();
      cipher = contentEncryptionAlgorithm.getCipherInstance();
      cipher.init(Cipher.ENCRYPT_MODE, key, new SecureRandom());
      AlgorithmParameters params = cipher.getParameters();
      if (params != null) {
        byte[] der;
        try {
          der = params.getEncoded("ASN.1");
        } catch (java.io.IOException e) {
          der = params.getEncoded();
        }
        contentEncryptionAlgorithm.setParameter(iaik.asn1.DerCoder.decode(der));
      }
      if (algorithm.equals(AlgorithmID.cast5_CBC)) {
        // RFC 2144: CAST5 parameters carry the key length beside the IV the cipher gives
        contentEncryptionAlgorithm.setParameter(new iaik.security.cipher.CAST128ParameterSpec(key.getEncoded().length * 8, cipher.getIV()).toASN1Object());
      }
      return key;
    } catch (NoSuchAlgorithmException e) {
      throw e;
    } catch (GeneralSecurityException | java.io.IOException | iaik.asn1.CodingException | RuntimeException e) {
      throw new NoSuchAlgorithmException("Cannot set up " + algorithm.getName() + ": " + e.getMessage(), e);
    }
  }

  /** Sets up decryption with the content-encryption key. */
  public void setupCipher(Key key) throws NoSuchAlgorithmException, InvalidKeyException {
    if (encryptedContent == null) {
      throw new InvalidKeyException("No encrypted content to decrypt");
    }
    cipher = contentEncryptionAlgorithm.getCipherInstance();
    AlgorithmParameters params = parameters(contentEncryptionAlgorithm);
    Key k = new SecretKeySpec(key.getEncoded(), keyAlgorithm(contentEncryptionAlgorithm));
    try {
      if (params != null) {
        cipher.init(Cipher.DECRYPT_MODE, k, params);
      } else {
        cipher.init(Cipher.DECRYPT_MODE, k);
      }
    } catch (java.security.InvalidAlgorithmParameterException e) {
      throw new InvalidKeyException("Bad parameters for " + contentEncryptionAlgorithm.getName() + ": " + e.getMessage(), e);
    }
    inputStream = new CipherInputStream(new ByteArrayInputStream(encryptedContent), cipher);
  }

  /** The JCA parameters of the content-encryption algorithm (read as ASN.1); null if it has none. */
  protected static AlgorithmParameters parameters(AlgorithmID alg) throws NoSuchAlgorithmException {
    iaik.asn1.ASN1Object p = alg.getParameter();
    if (p == null || p.isA(iaik.asn1.ASN.NULL)) {
      return null;
    }
    String name = keyAlgorithm(alg);
    AlgorithmParameters params;
    try {
      params = AlgorithmParameters.getInstance(name);
    } catch (NoSuchAlgorithmException e) {
      params = AlgorithmParameters.getInstance(name, new org.bouncycastle.jce.provider.BouncyCastleProvider());
    }
    try {
      params.init(iaik.asn1.DerCoder.encode(p), "ASN.1");
    } catch (java.io.IOException e) {
      throw new NoSuchAlgorithmException("Cannot read the parameters of " + alg.getName() + ": " + e.getMessage(), e);
    }
    return params;
  }

  /** The decrypted content once setupCipher(Key) was called. */
  public InputStream getInputStream() {
    return inputStream;
  }

  public ObjectID getContentType() {
    return contentType;
  }

  public AlgorithmID getContentEncryptionAlgorithm() {
    return contentEncryptionAlgorithm;
  }

  public void setBlockSize(int blockSize) {
    this.blockSize = blockSize;
  }

  public int getBlockSize() {
    return blockSize;
  }

  public ASN1Object toASN1Object() throws CMSException {
    if (cipher == null || contentEncryptionAlgorithm == null) {
      throw new CMSException("Cipher not set up");
    }
    SEQUENCE seq = new SEQUENCE(blockSize != 0);
    seq.addComponent(contentType);
    seq.addComponent(contentEncryptionAlgorithm.toASN1Object());
    if (inputStream != null) {
      InputStream enc = new CipherInputStream(inputStream, cipher);
      try {
        seq.addComponent(new CON_SPEC(0, blockSize == 0 ? InputStreamOctetString.readAll(enc)
            : new InputStreamOctetString(enc, blockSize), true));
      } catch (IOException e) {
        throw new CMSException("Cannot encrypt content: " + e.getMessage());
      }
    }
    return seq;
  }

  public String toString() {
    return "ContentType: " + contentType.getName() + "\nContentEncryptionAlgorithm: "
        + (contentEncryptionAlgorithm == null ? "not set" : contentEncryptionAlgorithm.getName());
  }
}
