/*
 * Reads and writes CMS EnvelopedData wrapped in a ContentInfo for S/MIME, building on the
 * streaming EnvelopedDataStream base. Decoding checks the envelopedData content type and hands the
 * inner structure to the base class. A receiver then finds its recipient entry and calls one of
 * the decryptSymmetricKey overloads, all of which end in the base setupCipher. On the sending side
 * addRecipient encrypts the inherited symmetric key for each new certificate, and writeTo wraps
 * the whole object in a ContentInfo using the shared blockSize_ field.
 */
package iaik.smime;

import com.solrator.toolkit.CMSUtil;
import com.solrator.toolkit.KeyAndCertificateSource;
import com.solrator.toolkit.User;
import com.solrator.toolkit.cms.NotARecipientException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.ContentInfoStream;
import iaik.cms.EnvelopedDataStream;
import iaik.cms.KeyIdentifier;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Enumeration;

public class SMimeEncrypted extends EnvelopedDataStream {

  private static boolean debug_ = false;

  static {
    debug_ = false;
    debug_ = (DebugCMS.getDebugMode() && debug_);
  }

  public SMimeEncrypted(InputStream inStream,
			AlgorithmID algorithm, int keySize)
    throws NoSuchAlgorithmException
  {
    super(inStream, algorithm, keySize);
  }


  public SMimeEncrypted(InputStream inStream)
    throws IOException
  {
    decode(inStream);
  }


  /**
   * Expects SEQUENCE { contentType OID, [0] content }. A plain stream is wrapped in a
   * DerInputStream first, and a parse failure in the inner structure surfaces as an IOException
   * without the original cause.
   */
  public void decode(InputStream in)
    throws IOException
  {
    if (!(in instanceof DerInputStream)) {
      in = new DerInputStream(in);
    }
    DerInputStream derIn = ((DerInputStream)in).readSequence();
    ObjectID dataType = derIn.readObjectID();
    if (!dataType.equals(ObjectID.cms_envelopedData)) {
      throw new IOException("Content type not EnvelopedData!");
    }
    derIn = derIn.readContextSpecific();
    try {
      super.decode(derIn);
    } catch (CMSParsingException cpe) {
      throw new IOException("Error parsing enveloped data!");
    }

  }


  /**
   * Returns the zero-based position of the first recipient entry whose isRecipientInfoFor gives
   * non-null for the certificate, so a match on the third entry yields 2. It returns -1 if none
   * match or the list is empty.
   */
  public int getRecipientInfoIndex(X509Certificate certificate) {
    int index = -1;
    for (Enumeration e = recipientInfos_.elements(); e.hasMoreElements();) {
      index++;
      RecipientInfo ri = (RecipientInfo)e.nextElement();
      if (null != ri.isRecipientInfoFor(certificate)) {
        return index;
      }
    }
    return -1;
  }


  /**
   * InvalidKeyException is rethrown unchanged so callers can tell a wrong key apart from other
   * failures. Any other failure becomes an SMimeException that keeps only its message. The two
   * overloads below follow the same rule.
   */
  public void decryptSymmetricKey(Key privKey, int recipientInfoIndex)
    throws SMimeException, InvalidKeyException {

    try {
      super.setupCipher(privKey, recipientInfoIndex);
    } catch(InvalidKeyException ike) {
      throw ike;
    } catch(Exception e) {
      throw new SMimeException("Key/content decryption error: " + e.getMessage());
    }
  }


  public void decryptSymmetricKey(Key key, X509Certificate certificate)
    throws SMimeException, InvalidKeyException
  {
    try {
      super.setupCipher(key, certificate);
    } catch(InvalidKeyException ike) {
      throw ike;
    } catch(Exception ex) {
      throw new SMimeException("Key/content decryption error: " + ex.getMessage());
    }
  }


  public void decryptSymmetricKey(Key privKey, KeyIdentifier originatorKey)
    throws SMimeException, InvalidKeyException {

    try {
      super.setupCipher(privKey, originatorKey);
    } catch(InvalidKeyException ike) {
      throw ike;
    } catch(Exception e) {
      throw new SMimeException("Key/content decryption error: " + e.getMessage());
    }
  }




  /**
   * Relies on CMSUtil returning the private key at position 0 and the recipient index as an
   * Integer at position 1, as the casts require. An InvalidKeyException here is turned into an
   * unchecked RuntimeException; the next overload does the same.
   */
  public void decryptSymmetricKey(User user)
    throws UserNotLoggedInException, NotARecipientException, SMimeException {

    Object[] pkc = CMSUtil.getRecipientDecryptionKey(user, getRecipientInfos());
    try {
      decryptSymmetricKey((PrivateKey)(pkc[0]), ((Integer)pkc[1]).intValue());
    } catch (InvalidKeyException ike) {
      throw new RuntimeException("Logic error: This should never happen; once the key has been located, it should always be valid");
    }

  }

  public void decryptSymmetricKey(KeyAndCertificateSource source)
    throws NotARecipientException, SMimeException {

    Object[] pkc = CMSUtil.getRecipientDecryptionKey(source, getRecipientInfos());
    try {
      decryptSymmetricKey((PrivateKey)(pkc[0]), ((Integer)pkc[1]).intValue());
    } catch (InvalidKeyException ike) {
      throw new RuntimeException("Logic error: This should never happen; once the key has been located, it should always be valid");
    }

  }

  /**
   * Encrypts the inherited symmetricKey_ for this certificate and only then adds the entry, so a
   * failed encryption leaves the recipient list unchanged.
   */
  public void addRecipient(X509Certificate cert, AlgorithmID rsaEncryptionAlgorithm) throws SMimeException {
    RecipientInfo ri = new KeyTransRecipientInfo(cert, rsaEncryptionAlgorithm);

    try {
      ri.encryptKey(symmetricKey_);
    } catch(CMSException ex) {
      throw new SMimeException("Error encrypting symmetric key!");
    }

    addRecipientInfo(ri);
  }


  public AlgorithmID getEncryptionAlgorithm() {

    return encryptedContentInfo_.getContentEncryptionAlgorithm();
  }


  /**
   * A negative block size is replaced by 2048 and stored, so later calls reuse it.
   */
  public ASN1Object toASN1Object()
    throws CMSException
  {
    if (blockSize_ < 0) {
      blockSize_ = 2048;
    }
    return toASN1Object(blockSize_);
  }


  public void writeTo(OutputStream out)
    throws IOException
  {
    writeTo(out, 2048);
  }


  /**
   * Stores the block size in blockSize_, the field toASN1Object() above reads, before encoding. A
   * CMSException becomes an IOException carrying its text.
   */
  public void writeTo(OutputStream out, int blockSize)
    throws IOException
  {
    blockSize_ = blockSize;
    try {
      DerCoder.encodeTo((new ContentInfoStream(this)).toASN1Object(), out);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }


}
