// Stand-in for the third-party PKCS#7 library: EnvelopedData ::= SEQUENCE { version 0,
// recipientInfos SET, encryptedContentInfo }. The content is encrypted while it is written; a
// parsed object decrypts it as it is read once the cipher is set up with a recipient's key.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Vector;

import javax.crypto.SecretKey;

public class EnvelopedDataStream implements ContentStream {
  protected int version = 0;
  protected Vector recipient_infos = new Vector();
  protected EncryptedContentInfoStream encrypted_content_info;
  protected SecretKey symmetric_key;
  protected int block_size = -1;

  protected EnvelopedDataStream() { }

  public EnvelopedDataStream(InputStream in, AlgorithmID contentEncryptionAlgorithm) throws NoSuchAlgorithmException {
    this(in, contentEncryptionAlgorithm, -1);
  }

  public EnvelopedDataStream(InputStream in, AlgorithmID contentEncryptionAlgorithm, int keyLength)
      throws NoSuchAlgorithmException {
    encrypted_content_info = new EncryptedContentInfoStream(ObjectID.pkcs7_data, in);
    symmetric_key = encrypted_content_info.setupCipher(contentEncryptionAlgorithm, keyLength);
  }

  public EnvelopedDataStream(InputStream in) throws PKCSParsingException, IOException {
    decode(in);
  }

  public void decode(InputStream in) throws PKCSParsingException, IOException {
    DerInputStream seq = (in instanceof DerInputStream ? (DerInputStream) in : new DerInputStream(in)).readSequence();
    version = seq.readInteger().intValue();
    recipient_infos = readRecipientInfos(seq);
    try {
      encrypted_content_info = new EncryptedContentInfoStream(seq);
    } catch (CMSParsingException e) {
      throw new PKCSParsingException(e.getMessage(), e);
    }
  }

  static Vector readRecipientInfos(DerInputStream seq) throws IOException, PKCSParsingException {
    try {
      ASN1Object set = DerCoder.decode(seq);
      Vector v = new Vector();
      for (int i = 0; i < set.countComponents(); i++) {
        v.addElement(new RecipientInfo(set.getComponentAt(i)));
      }
      return v;
    } catch (CodingException e) {
      throw new PKCSParsingException("Cannot parse the recipient infos: " + e.getMessage(), e);
    }
  }

  static SET recipientInfoSet(Vector recipients, SecretKey key) throws PKCSException {
    SET set = new SET();
    try {
      for (Object o : recipients) {
        RecipientInfo ri = (RecipientInfo) o;
        if (ri.getEncryptedKey() == null) {
          ri.encryptKey(key);
        }
        set.addComponent(ri.toASN1Object());
      }
    } catch (CodingException e) {
      throw new PKCSException(e.getMessage(), e);
    }
    return set;
  }

  public void addRecipientInfo(RecipientInfo recipientInfo) {
    recipient_infos.addElement(recipientInfo);
  }

  public void setRecipientInfos(RecipientInfo[] recipientInfos) {
    recipient_infos = new Vector(java.util.Arrays.asList(recipientInfos));
  }

  public RecipientInfo[] getRecipientInfos() {
    return (RecipientInfo[]) recipient_infos.toArray(new RecipientInfo[0]);
  }

  /** Decrypts the content key of recipient index with the private key and sets up decryption. */
  public void setupCipher(PrivateKey key, int index) throws PKCSException, InvalidKeyException, NoSuchAlgorithmException {
    setupCipher(((RecipientInfo) recipient_infos.elementAt(index)).decryptKey(key));
  }

  /** Sets up decryption with the content key. */
  public void setupCipher(Key key) throws InvalidKeyException, NoSuchAlgorithmException {
    symmetric_key = (SecretKey) key;
    encrypted_content_info.setupCipher(key);
  }

  /** The decrypted content, once the cipher is set up. */
  public InputStream getInputStream() {
    return encrypted_content_info.getInputStream();
  }

  public EncryptedContentInfoStream getEncryptedContentInfo() {
    return encrypted_content_info;
  }

  public ObjectID getContentType() {
    return ObjectID.pkcs7_envelopedData;
  }

  public void setBlockSize(int blockSize) {
    block_size = blockSize;
  }

  public int getBlockSize() {
    return block_size;
  }

  public ASN1Object toASN1Object() throws PKCSException {
    return toASN1Object(block_size);
  }

  protected ASN1Object toASN1Object(int blockSize) throws PKCSException {
    SEQUENCE seq = new SEQUENCE(blockSize != 0);
    seq.addComponent(new INTEGER(version));
    seq.addComponent(recipientInfoSet(recipient_infos, symmetric_key));
    encrypted_content_info.setBlockSize(blockSize);
    try {
      seq.addComponent(encrypted_content_info.toASN1Object());
    } catch (CMSException e) {
      throw new PKCSException(e.getMessage(), e);
    }
    return seq;
  }

  public void writeTo(OutputStream out) throws IOException {
    writeTo(out, block_size);
  }

  public void writeTo(OutputStream out, int blockSize) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(blockSize), out);
    } catch (PKCSException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  public String toString() {
    return "Version: " + version + "\nRecipientInfos: " + recipient_infos.size() + "\n" + encrypted_content_info;
  }
}
