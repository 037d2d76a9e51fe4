/*
 * Builds and parses a CMS EnvelopedData structure whose encrypted content is streamed rather than
 * held in memory. For sending, a constructor sets up the content cipher and a symmetric key,
 * recipients are added, and writeTo encodes the version, optional originator info, the recipient
 * infos, the encrypted content and optional unprotected attributes, wrapping the symmetric key for
 * every recipient at encode time. For receiving, decode reads everything up to the encrypted
 * content, one setupCipher variant unwraps the content key through a matching RecipientInfo, and
 * getInputStream yields the decrypted content. Unprotected attributes follow the content, so they
 * are read in notifyEOF only after that stream reaches its end.
 */
package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * This class represents an CMS EnvelopedDataStream type.<br>
 * In contrast to class EnvelopedData it does not parse the content before streaming it.
 */
public class EnvelopedDataStream implements ContentStream, EOFListener
{

  static {
    if (DebugCMS.getDebugMode())
      debugMode = true;
  }
  private static boolean debugMode = false;
  /**
   * Starts at 0 and is only raised to 2 by the setters below; decode overwrites it with the
   * encoded value, and removing recipients never lowers it.
   */
  protected int version_ = 0;
  protected OriginatorInfo originatorInfo_;
  protected Vector recipientInfos_ = new Vector();
  protected EncryptedContentInfoStream encryptedContentInfo_;
  /**
   * Content-encryption key produced by the encrypting constructors; it stays null for decoded or
   * pre-built instances, in which case toASN1Object wraps no key for the recipients.
   */
  protected SecretKey symmetricKey_;
  /**
   * -1 by default; toASN1Object falls back to it whenever the caller passes a size of zero or
   * less.
   */
  protected int blockSize_ = -1;
  protected Attribute[] unprotectedAttrs_;

  /**
   * Cursor left positioned inside the decoded SEQUENCE; notifyEOF resumes reading from it after
   * the content, and only decode sets it.
   */
  protected DerInputStream m_envelopedData;

  protected EnvelopedDataStream()
  {

  }

  public EnvelopedDataStream(InputStream enc, AlgorithmID encryptionScheme) throws NoSuchAlgorithmException
  {
    this(ObjectID.cms_data, enc, encryptionScheme, -1);
  }

  public EnvelopedDataStream(ObjectID contentType, InputStream enc,
                             AlgorithmID encryptionScheme)
          throws NoSuchAlgorithmException {
    this(contentType, enc, encryptionScheme, -1);
  }

  public EnvelopedDataStream(InputStream enc, AlgorithmID encryptionScheme,
                             int keySize)
          throws NoSuchAlgorithmException {
    this(ObjectID.cms_data, enc, encryptionScheme, keySize);
  }

  /**
   * The key size is passed to the content info's cipher setup together with the algorithm; the
   * returned key is kept so it can be wrapped for each recipient when encoding.
   */
  public EnvelopedDataStream(ObjectID contentType, InputStream enc,
                             AlgorithmID encryptionScheme, int keySize)
          throws NoSuchAlgorithmException
  {
    this();
    encryptedContentInfo_ =
            new EncryptedContentInfoStream(contentType, enc);
    symmetricKey_ =
            encryptedContentInfo_.setupCipher(encryptionScheme, keySize);
  }

  /**
   * Takes recipient infos and content info as given; no symmetric key is stored, so the recipient
   * infos must already carry their encrypted keys.
   */
  public EnvelopedDataStream(RecipientInfo[] recInfos, EncryptedContentInfoStream encContInfo)
  {
    this();
    setRecipientInfos(recInfos);
    encryptedContentInfo_ = encContInfo;
  }

  public EnvelopedDataStream(InputStream in) throws CMSParsingException, java.io.IOException
  {
    this();
    decode(in);
  }

  /**
   * Reads the outer SEQUENCE up to the start of the encrypted content, leaving the content and any
   * trailing unprotected attributes unread in the stream. An optional context-specific element
   * before the recipients must carry tag 0, otherwise parsing fails.
   */
  public void decode(InputStream in) throws java.io.IOException, CMSParsingException
  {
    // Wrapping is needed because the sequence and context-specific reads below are DerInputStream
    // operations.
    if (!(in instanceof DerInputStream))
      in = new DerInputStream(in);

    m_envelopedData = ((DerInputStream) in).readSequence();
    version_ = m_envelopedData.readInteger().intValue();

    if (m_envelopedData.nextIsContextSpecific()) {
      int tagValue = m_envelopedData.readContextSpecific(0x10);

      if (tagValue != 0)
        throw new CMSParsingException("Invalid OriginatorInfo tag: " + tagValue);

      originatorInfo_ = new OriginatorInfo(m_envelopedData);
    }

    recipientInfos_ =
            Util.getVector(RecipientInfo.parseRecipientInfos(m_envelopedData));

    encryptedContentInfo_ =
            new EncryptedContentInfoStream(m_envelopedData);
  }

  public ObjectID getContentType()
  {
    return ObjectID.cms_envelopedData;
  }

  public void setOriginatorInfo(OriginatorInfo originatorInfo)
  {
    originatorInfo_ = originatorInfo;
    version_ = 2;
  }

  /**
   * Replaces the list in order; each element goes through addRecipientInfo, so one recipient with
   * a version above 0 raises the structure version to 2, and clearing the list does not undo an
   * earlier raise.
   */
  public void setRecipientInfos(RecipientInfo[] recipientInfos)
  {
    recipientInfos_.removeAllElements();

    for (int i = 0; i < recipientInfos.length; i++)
      addRecipientInfo(recipientInfos[i]);
  }

  public void addRecipientInfo(RecipientInfo recipientInfo)
  {
    recipientInfos_.addElement(recipientInfo);

    if ((recipientInfo.getVersion() > 0))
      version_ = 2;
  }

  public void setUnprotectedAttributes(Attribute[] attrs)
  {
    unprotectedAttrs_ = attrs;
    version_ = 2;
  }

  public void setBlockSize(int blockSize)
  {
    blockSize_ = blockSize;
  }

  public int getBlockSize()
  {
    return blockSize_;
  }

  /**
   * Picks the recipient by its position in the list, which follows the order of addRecipientInfo
   * calls or the decoded order; an index outside the list makes Vector.elementAt throw.
   */
  public void setupCipher(Key key, int index)
          throws CMSException, NoSuchAlgorithmException, InvalidKeyException
  {
    setupCipher(((RecipientInfo) recipientInfos_.elementAt(index))
            .decryptKey(key));
  }

  public void setupCipher(Key recipientKey, KeyIdentifier ki)
          throws CMSException, NoSuchAlgorithmException, InvalidKeyException
  {
    RecipientInfo ri = getRecipientInfo(ki);
    if (ri == null) {
      throw new CMSException("No recipient for the given recipient identifier included!");
    }
    setupCipher(ri.decryptKey(recipientKey, ki));
  }

  /**
   * Scans the recipients in order and uses the first whose isRecipientInfoFor returns a
   * certificate identifier; that identifier is passed to decryptKey so the matching encrypted key
   * is chosen. No match leaves ckId null and raises CMSException.
   */
  public void setupCipher(Key key, X509Certificate cert)
          throws CMSException, NoSuchAlgorithmException, InvalidKeyException
  {
    CertificateIdentifier ckId = null;
    RecipientInfo rInfo = null;
    RecipientInfo recInfo;

    Enumeration riEnum = recipientInfos_.elements();
    while (riEnum.hasMoreElements()) {
      recInfo = (RecipientInfo) riEnum.nextElement();
      ckId = recInfo.isRecipientInfoFor(cert);
      if (ckId != null) {
        rInfo = recInfo;
        break;
      }
    }

    if (ckId == null) {
      throw new CMSException("No recipient for the given recipient identifier included!");
    }
    setupCipher(rInfo.decryptKey(key, ckId));
  }

  /**
   * All recipient-based variants end here with the unwrapped content key; one of them must be
   * called before reading from getInputStream.
   */
  public void setupCipher(Key key)
          throws CMSException, NoSuchAlgorithmException, InvalidKeyException
  {
    encryptedContentInfo_.setupCipher(key);
  }

  /**
   * Each call wraps the content stream anew and registers this object, so reading the returned
   * stream to its end triggers notifyEOF and fills the unprotected attributes of a decoded
   * message.
   */
  public InputStream getInputStream() {
    NotifyEOFInputStream strm = new NotifyEOFInputStream(
            encryptedContentInfo_.getInputStream());
    strm.addEOFListener(this);
    return strm;
  }

  public int getVersion()
  {
    return version_;
  }

  public OriginatorInfo getOriginatorInfo()
  {
    return originatorInfo_;
  }

  public RecipientInfo[] getRecipientInfos()
  {
    return (RecipientInfo[]) Util.toArray(recipientInfos_, RecipientInfo.class);
  }

  public RecipientInfo getRecipientInfo(X509Certificate cert)
  {
    Enumeration riEnum = recipientInfos_.elements();
    while (riEnum.hasMoreElements()) {
      RecipientInfo recipInfo = (RecipientInfo) riEnum.nextElement();
      if (recipInfo.isRecipientInfoFor(cert) != null) {
        return recipInfo;
      }
    }
    return null;
  }

  public RecipientInfo getRecipientInfo(KeyIdentifier kid)
  {
    Enumeration riEnum = recipientInfos_.elements();
    while (riEnum.hasMoreElements()) {
      RecipientInfo recipInfo = (RecipientInfo) riEnum.nextElement();
      if (recipInfo.isRecipientInfoFor(kid)) {
        return recipInfo;
      }
    }
    return null;
  }

  public EncryptedContentInfoStream getEncryptedContentInfo()
  {
    return encryptedContentInfo_;
  }

  /**
   * For a decoded message this stays null until the stream from getInputStream has been read to
   * the end.
   */
  public Attribute[] getUnprotectedAttributes()
  {
    return unprotectedAttrs_;
  }

  public Attribute getUnprotectedAttribute(ObjectID type)
  {
    if (unprotectedAttrs_ == null)
      return null;
    for (int i = 0; i < unprotectedAttrs_.length; i++) {
      if (unprotectedAttrs_[i].getType().equals(type))
        return unprotectedAttrs_[i];
    }
    return null;
  }

  public ASN1Object toASN1Object()
          throws CMSException
  {
    return toASN1Object(-1);
  }

  /**
   * Example: writeTo(out) passes -1, so with no setBlockSize call blockSize_ is -1 as well; that
   * value goes to the content info and the SEQUENCE constructor receives true. Only an explicit
   * size of 0 makes the flag false. At least one recipient is required, otherwise CMSException is
   * thrown.
   */
  protected ASN1Object toASN1Object(int blockSize)
          throws CMSException
  {
    if (blockSize <= 0)
      blockSize = blockSize_;
    if (recipientInfos_ == null || recipientInfos_.isEmpty()) // at least one recipientInfo is mandatory
      throw new CMSException("No recipients specified.");

    // Wraps the content key for every recipient at this point, so recipients added after
    // construction are all covered; decoded instances skip this because no key is stored.
    if (symmetricKey_ != null) {
      Enumeration riEnum = recipientInfos_.elements();
      while (riEnum.hasMoreElements()) {
        RecipientInfo recInfo = (RecipientInfo) riEnum.nextElement();
        recInfo.encryptKey(symmetricKey_);
      }
    }

    encryptedContentInfo_.setBlockSize(blockSize);

    SEQUENCE encData = new SEQUENCE(blockSize != 0);
    try {
      encData.addComponent(new INTEGER(version_));

      // Originator info goes under tag [0] and unprotected attributes under [1], matching what
      // decode and notifyEOF expect; empty values are left out.
      if ((originatorInfo_ != null) && (!originatorInfo_.isEmpty())) {
        encData.addComponent(new CON_SPEC(0, originatorInfo_.toASN1Object(), true));
      }

      encData.addComponent(RecipientInfo.encodeSequence(recipientInfos_));
      encData.addComponent(encryptedContentInfo_.toASN1Object());

      if ((unprotectedAttrs_ != null) && (unprotectedAttrs_.length > 0)) {
        ASN1Object attrs = ASN.createSetOf(unprotectedAttrs_);
        encData.addComponent(new CON_SPEC(1, attrs, true));
      }

      return encData;
    } catch (CodingException ce) {
      throw new CMSException(ce.toString());
    }
  }

  public void writeTo(OutputStream out)
          throws IOException
  {
    try {
      DerCoder.encodeTo(toASN1Object(), out);
    } catch (CMSException cmse) {
      throw new IOException(cmse.toString());
    }
  }

  public void writeTo(OutputStream out, int blockSize)
          throws IOException
  {
    try {
      DerCoder.encodeTo(toASN1Object(blockSize), out);
    } catch (CMSException cmse) {
      throw new IOException(cmse.toString());
    }
  }

  public String toString()
  {
    return toString(false);
  }

  /**
   * With details each RecipientInfo is printed numbered from 1; otherwise only their count
   * appears.
   */
  public String toString(boolean details)
  {
    StringBuffer str = new StringBuffer();

    str.append("Version: " + version_ + "\n");
    if ((originatorInfo_ != null) && (!originatorInfo_.isEmpty()))
      str.append("originatorInfo: " + originatorInfo_ + "\n");

    if (details == true) { // print details

      for (int i = 0; i < recipientInfos_.size(); i++) {
        str.append("\nRecipientInfo " + (i + 1) + ":{\n");
        str.append(((RecipientInfo) recipientInfos_.elementAt(i)).
                toString());
        str.append("\n}");
      }

    } else {
      str.append("RecipientInfos: " + recipientInfos_.size() + "\n");
    }
    str.append("\nEncryptedContentInfo: {\n");
    str.append(encryptedContentInfo_.toString() + "}");
    if (unprotectedAttrs_ != null) {
      str.append("unprotected attributes:\n");
      for (int i = 0; i < unprotectedAttrs_.length; i++) {
        str.append(unprotectedAttrs_[i].toString());
      }
    }

    return str.toString();
  }

  /**
   * Runs once the content stream is exhausted and reads the optional trailing element from the
   * cursor set by decode. If nothing follows, the attributes stay null; a tag other than 1 or a
   * decoding error becomes an IOException.
   */
  public void notifyEOF()
          throws IOException
  {
    if (!m_envelopedData.nextIsContextSpecific()) {
      return;
    }
    try {
      int tagValue = m_envelopedData.readContextSpecific(0x11);

      if (tagValue != 1)
        throw new CodingException("Invalid tag for unprotected attributes: "
                + tagValue);

      unprotectedAttrs_ = (Attribute[]) ASN.parseSequenceOf(
              DerCoder.decode(m_envelopedData), Attribute.class);
    }
    catch (CodingException ex) {
      throw new IOException("Error parsing unprotected attributes: "
              + ex.getMessage());
    }
  }
}
