// Stand-in for the third-party PKCS#7 library: SignedAndEnvelopedData ::= SEQUENCE { version 1,
// recipientInfos SET, digestAlgorithms SET, encryptedContentInfo, certificates [0] IMPLICIT
// OPTIONAL, crls [1] IMPLICIT OPTIONAL, signerInfos SET }. The content is digested and encrypted;
// each signature is encrypted with the content key (PKCS#7 section 12).
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public class SignedAndEnvelopedDataStream extends SignedDataStream {
  protected Vector recipient_infos = new Vector();
  protected EncryptedContentInfoStream encrypted_content_info;
  protected SecretKey symmetric_key;

  protected SignedAndEnvelopedDataStream() {
    version = 1;
  }

  public SignedAndEnvelopedDataStream(InputStream in, AlgorithmID contentEncryptionAlgorithm, int keyLength)
      throws NoSuchAlgorithmException {
    super(in, IMPLICIT);
    version = 1;
    encrypted_content_info = new EncryptedContentInfoStream(ObjectID.pkcs7_data, null);
    symmetric_key = encrypted_content_info.setupCipher(contentEncryptionAlgorithm, keyLength);
  }

  public void addRecipientInfo(RecipientInfo recipientInfo) {
    recipient_infos.addElement(recipientInfo);
  }

  public RecipientInfo[] getRecipientInfos() {
    return (RecipientInfo[]) recipient_infos.toArray(new RecipientInfo[0]);
  }

  /** Decrypts the content key of recipient index; the content and the signatures are then readable. */
  public void setupCipher(PrivateKey key, int index) throws PKCSException, InvalidKeyException, NoSuchAlgorithmException {
    symmetric_key = ((RecipientInfo) recipient_infos.elementAt(index)).decryptKey(key);
    encrypted_content_info.setupCipher(symmetric_key);
    setInputStream(encrypted_content_info.getInputStream());
  }

  public EncryptedContentInfoStream getEncryptedContentInfo() {
    return encrypted_content_info;
  }

  public ObjectID getContentType() {
    return ObjectID.pkcs7_signedAndEnvelopedData;
  }

  protected byte[] encryptSignature(byte[] signature) throws GeneralSecurityException {
    return encrypted_content_info.newCipher(Cipher.ENCRYPT_MODE, symmetric_key).doFinal(signature);
  }

  protected byte[] decryptSignature(byte[] encrypted) throws GeneralSecurityException {
    if (symmetric_key == null) {
      throw new InvalidKeyException("The content key is not decrypted yet");
    }
    return encrypted_content_info.newCipher(Cipher.DECRYPT_MODE, symmetric_key).doFinal(encrypted);
  }

  protected ASN1Object toASN1Object(int blockSize) throws PKCSException {
    SEQUENCE seq = new SEQUENCE(blockSize != 0);
    seq.addComponent(new INTEGER(version));
    seq.addComponent(EnvelopedDataStream.recipientInfoSet(recipient_infos, symmetric_key));
    seq.addComponent(digestAlgorithmSet());
    encrypted_content_info.setContent(getInputStream());
    encrypted_content_info.setBlockSize(blockSize);
    try {
      seq.addComponent(encrypted_content_info.toASN1Object());
    } catch (CMSException e) {
      throw new PKCSException(e.getMessage(), e);
    }
    addCertificatesAndCRLs(seq);
    seq.addComponent(signerInfoSet());
    return seq;
  }

  public void decode(InputStream in) throws PKCSParsingException, IOException {
    DerInputStream seq = (in instanceof DerInputStream ? (DerInputStream) in : new DerInputStream(in)).readSequence();
    version = seq.readInteger().intValue();
    recipient_infos = EnvelopedDataStream.readRecipientInfos(seq);
    readDigestAlgorithms(seq);
    try {
      encrypted_content_info = new EncryptedContentInfoStream(seq);
    } catch (CMSParsingException e) {
      throw new PKCSParsingException(e.getMessage(), e);
    }
    mode = IMPLICIT;
    readCertificatesAndSignerInfos(seq);
  }
}
