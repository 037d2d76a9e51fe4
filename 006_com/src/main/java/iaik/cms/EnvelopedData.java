package iaik.cms;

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
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

/**
 * This class represents the CMS enveloped-data type. <br>
 * It is used to create or parse CMS enveloped-data objects.
 * 
 * @see iaik.cms.RecipientInfo
 */
public class EnvelopedData extends EnvelopedDataStream implements Content {

  /**
   * Don't use this constructor! It is needed for sub-classes only.
   *  
   */
  protected EnvelopedData() {
    super();
  }

  /**
   * Constructs a new EnvelopedData object from the given data and settings. This will set up a symmetric cipher
   * operating in CBC more with the default key length. Then you can call <code>addRecipientInfo</code> to add
   * recipients.
   * 
   * @param data the data to be encrypted
   * @param encryptionAlgorithm the AlgorithmID of the content encryption algorithm like
   *          <code>AlgorithmID.des_EDE3_CBC</code>
   * @exception NoSuchAlgorithmException if the encryption algorithm is not supported by any of the installed
   *              providers
   * @exception NullPointerException if encryptionAlgorithm is null
   * @exception IllegalArgumentException if <code>data</code> is null
   */
  public EnvelopedData(byte[] data, AlgorithmID encryptionAlgorithm)
      throws NoSuchAlgorithmException {
    this(ObjectID.cms_data, data, encryptionAlgorithm, -1);
  }

  /**
   * Constructs a new EnvelopedData object from the given data and settings. This will set up a symmetric cipher
   * operating in CBC more with the default key length. Then you can call <code>addRecipientInfo</code> to add
   * recipients.
   * 
   * @param contentType the content type of the data to be encrypted
   * @param data the data to be encrypted
   * @param encryptionAlgorithm the AlgorithmID of the content encryption algorithm like
   *          <code>AlgorithmID.des_EDE3_CBC</code>
   * @exception NoSuchAlgorithmException if the encryption algorithm is not supported by any of the installed
   *              providers
   * @exception NullPointerException if contentType or encryptionAlgorithm is null
   * @exception IllegalArgumentException if <code>data</code> is null
   */
  public EnvelopedData(ObjectID contentType, byte[] data, AlgorithmID encryptionAlgorithm)
      throws NoSuchAlgorithmException {
    this(contentType, data, encryptionAlgorithm, -1);
  }

  /**
   * Constructs a new EnvelopedData object from the given data and settings. This will set up a symmetric cipher
   * operating in CBC more. Then you can call <code>addRecipientInfo</code> to add recipients.
   * 
   * @param data the data to be encrypted
   * @param encryptionAlgorithm the AlgorithmID of the content encryption algorithm like
   *          <code>AlgorithmID.des_EDE3_CBC</code>
   * @param keyLength the key length due to the algorithm if only one key is possible then you may pass -1
   * @exception NoSuchAlgorithmException if the encryption algorithm is not supported by any of the installed
   *              providers
   * @exception InvalidParameterException if the key length is wrong for the specified algorithm
   * @exception NullPointerException if encryptionAlgorithm is null
   * @exception IllegalArgumentException if <code>data</code> is null
   */
  public EnvelopedData(byte[] data, AlgorithmID encryptionAlgorithm, int keyLength)
      throws NoSuchAlgorithmException {
    this(ObjectID.cms_data, data, encryptionAlgorithm, keyLength);
  }

  /**
   * Constructs a new EnvelopedData object from the given data and settings. This will set up a symmetric cipher
   * operating in CBC more. Then you can call <code>addRecipientInfo</code> to add recipients.
   * 
   * @param contentType the content type of the data to be encrypted
   * @param data the data to be encrypted
   * @param encryptionAlgorithm the AlgorithmID of the content encryption algorithm like
   *          <code>AlgorithmID.des_EDE3_CBC</code>
   * @param keyLength the key length due to the algorithm if only one key is possible then you may pass -1
   * @exception NoSuchAlgorithmException if the encryption algorithm is not supported by any of the installed
   *              providers
   * @exception InvalidParameterException if the key length is wrong for the specified algorithm
   * @exception NullPointerException if contentType or encryptionAlgorithm is null
   * @exception IllegalArgumentException if <code>data</code> is null
   */
  public EnvelopedData(ObjectID contentType, byte[] data, AlgorithmID encryptionAlgorithm,
      int keyLength) throws NoSuchAlgorithmException {

    this();

    // The content info is created first because its setupCipher produces the content key. That key
    // is kept in symmetricKey_ so toASN1Object can wrap it for every recipient added later.
    encryptedContentInfo_ = new EncryptedContentInfo(contentType, data);
    symmetricKey_ = encryptedContentInfo_.setupCipher(encryptionAlgorithm, keyLength);
  }

  /**
   * Constructs a new EnvelopedData object from the given RecipientInfos and the rest of the EnvelopedData parts. The
   * EncryptedContentInfo, that can also be used for constructing this stream object, provides the method
   * <code>getEncryptedData()</code>, which directly returns the already encrypted data. So here is a hook where you
   * can sign already encrypted data or do other things.
   * 
   * @param recipientInfos the encrypted symmetric keys for the different recipient stored in RecipientInfo objects
   * @param encryptedContentInfo the EncryptedContentInfo containing the encrypted data, if the encryption occurred via
   *          this library, you may get the encrypted data via
   *          <code>getEncryptedContentInfo().getEncryptedData()</code>
   * @exception NullPointerException if recipientInfos or encryptedContentInfo is null
   */
  public EnvelopedData(RecipientInfo recipientInfos[], EncryptedContentInfo encryptedContentInfo) {
    this();

    // setRecipientInfos sets the version to 2 when any given recipient has a version above 0.
    setRecipientInfos(recipientInfos);
    // The caller's content info is stored as given and no content key is kept. toASN1Object
    // therefore does not wrap any key and encodes the recipients as passed in.
    encryptedContentInfo_ = encryptedContentInfo;
  }

  /**
   * Constructs a new EnvelopedData by parsing the given ASN1Object and the rest of the given data.
   * 
   * @param asn1Object the already DER decoded ASN1Object from which the EnvelopedData object will be parsed
   * @throws CMSParsingException if the asn1Object contains invalid data
   * @throws NullPointerException if asn1Object is null
   */
  public EnvelopedData(ASN1Object asn1Object) throws CMSParsingException {

    this();

    decode(asn1Object);
  }

  /**
   * Constructs a new EnvelopedData by parsing the data from the given InputStream.
   * 
   * @throws CMSParsingException if the encodedObject contains invalid data
   * @throws NullPointerException if encodedObject is null
   * @throws IOException if an IO error occurred
   */
  public EnvelopedData(InputStream is) throws CMSParsingException, IOException {
    // This constructor does not call this(), but the implicit super() still runs the superclass
    // field initializers. So recipientInfos_ is non-null before decode replaces it.
    decode(is);
  }

  /**
   * Parse the EnvelopedData from the given ASN1Object.
   * 
   * @throws CMSParsingException if the encodedObject contains invalid data
   * @see iaik.cms.ContentStream#decode(java.io.InputStream)
   */
  public void decode(ASN1Object asn1Object) throws CMSParsingException {
    try {
      // The parser works only on a stream, so an already decoded object is DER-encoded again and
      // read back. An IOException from this round trip is reported as CMSParsingException with the
      // same message.
      decode(new ByteArrayInputStream(DerCoder.encode(asn1Object)));
    } catch (IOException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }

  /**
   * Parse the EnvelopedData from the given data accessed through the InputStream.
   * 
   * @throws CMSParsingException if the encodedObject contains invalid data
   * @throws IOException if some IO error occurs
   * @see iaik.cms.EnvelopedDataStream#decode(java.io.InputStream)
   */
  public void decode(InputStream is) throws IOException, CMSParsingException {

    // A DerInputStream is used as is, so parsing starts at its current position. Any other stream
    // is wrapped first.
    if (!(is instanceof DerInputStream)) {
      is = new DerInputStream(is);
    }

    DerInputStream envelopedData = ((DerInputStream) is).readSequence();

    version_ = envelopedData.readInteger().intValue();

    // look for tag 0 (optional)
    if (envelopedData.nextIsContextSpecific()) {
      int contextTag = envelopedData.readContextSpecific(16);
      // Only context tag 0 may appear before the recipient infos. Any other context-specific
      // element aborts the parse.
      if (contextTag != 0) {
        throw new CMSParsingException("Invalid OriginatorInfo tag: " + contextTag);
      }
      originatorInfo_ = new OriginatorInfo(envelopedData);
    }

    // The recipient infos are mandatory and must follow the optional originator info. This order
    // matches the one used by toASN1Object.
    recipientInfos_ = Util.getVector(RecipientInfo.parseRecipientInfos(envelopedData));

    // Unlike the stream class, this decodes the encrypted content in full. The trailing
    // unprotected attributes can then be read at once rather than at end of stream.
    encryptedContentInfo_ = new EncryptedContentInfo();
    encryptedContentInfo_.decode(envelopedData);

    if (envelopedData.nextIsContextSpecific()) {
      // parse unprotected attributes
      try {
        int contextTag = envelopedData.readContextSpecific(17);
        // Unprotected attributes are recognized only under context tag 1. Any other tag raises
        // CMSParsingException.
        if (contextTag != 1) {
          throw new CMSParsingException("Invalid tag for unprotected attributes: " + contextTag);
        }
        // The Attribute class is looked up once and cached in attributeClass2.
        unprotectedAttrs_ = (Attribute[]) ASN.parseSequenceOf(DerCoder.decode(envelopedData),
            attributeClass2 == null ? (attributeClass2 = classForName2("iaik.asn1.structures.Attribute"))
                : attributeClass2);
      } catch (CodingException ex) {
        throw new CMSParsingException("Error parsing unprotected attributes: " + ex.getMessage());
      }
    }
  }

  /**
   * Get the content of the encapsulated EncryptedContentInfo.
   * 
   * @return the content bytes of the encapsulated EncryptedContentInfo
   */
  public byte[] getContent() {
    // The cast relies on encryptedContentInfo_ holding an EncryptedContentInfo, which the public
    // constructors and decode here store.
    return ((EncryptedContentInfo) encryptedContentInfo_).getContent();
  }

  /**
   * Convert this EnvelopedData object into an ASN1 object.
   * 
   * @param blockSize if symmetric block cipher is used with indefinite length encoding a non-zero blocksize forces the
   *          stream to be blocksize aligned by adding a padding attribute
   * @return this EnvelopedData object as an ASN1Object
   * @throws CMSException if block cipher padding fails
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    // A zero or negative argument falls back to the value from setBlockSize, which defaults to -1.
    if (blockSize <= 0)
      blockSize = blockSize_;

    if (recipientInfos_ == null) {
      throw new CMSException("No recipients specified.");
    }

    // write out recipients and encrypted symmetric keys
    if (symmetricKey_ != null) {
      Enumeration en = recipientInfos_.elements();
      while (en.hasMoreElements()) {
        ((RecipientInfo) en.nextElement()).encryptKey(symmetricKey_);
      }
    }

    // The block size must reach the content info before its encoding is built. Here the outer
    // SEQUENCE uses indefinite length only for a positive block size, so the default -1 gives
    // definite length. The stream class instead treats any non-zero value as indefinite.
    encryptedContentInfo_.setBlockSize(blockSize);
    // create enveloped data sequence
    SEQUENCE sigData = new SEQUENCE(blockSize > 0);

    try {

      // The component order is version, optional [0] originator info, recipient set, encrypted
      // content info, optional [1] attributes. decode reads them in the same order.
      sigData.addComponent(new INTEGER(version_));

      // encode originatorInfo_ if it was set
      if (originatorInfo_ != null && !originatorInfo_.isEmpty()) {
        // An originator info that is set but empty is left out instead of being encoded as an
        // empty [0].
        sigData.addComponent(new CON_SPEC(0, originatorInfo_.toASN1Object(), true));
      }

      // recipient infos
      sigData.addComponent(ASN.createSetOf(recipientInfos_));

      // content info
      sigData.addComponent(encryptedContentInfo_.toASN1Object());

      // unprotected attributes
      if ((unprotectedAttrs_ != null) && (unprotectedAttrs_.length > 0)) {
        // A null or zero-length attribute array leaves [1] out entirely.
        ASN1Object attrObject = ASN.createSetOf(unprotectedAttrs_);
        sigData.addComponent(new CON_SPEC(1, attrObject, true));
      }

    } catch (CodingException ex) {
      throw new CMSException(ex.toString());
    }

    return sigData;

  }

  /**
   * Get the DER encoded enveloped-data. Please be sure, that you have at least added one recipient per
   * <code>addRecipientInfo</code>, else the setup of the enveloped data stream will be incomplete.
   * 
   * @return the DER encoding of this EnvelopedData object
   */
  public byte[] getEncoded() throws CMSException {
    try {
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();

      // The no-argument toASN1Object passes -1, so the block size from setBlockSize applies.
      DerCoder.encodeTo(toASN1Object(), bOut);

      return bOut.toByteArray();
    } catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }

  /**
   * Lazily filled cache of the Attribute class, used by decode. It is kept separate from the
   * superclass's attributeClass.
   */
  static Class attributeClass2;

  /**
   * <b>For internal use only! </b> Load the class with the specified name. If the class could not be found, a
   * NoClassDefFoundError is thrown.
   * 
   * @param className the name of the class to be loaded
   * @return the Class-object for the given class name
   */
  static Class classForName2(String className) {
    try {
      // A missing class becomes NoClassDefFoundError, an unchecked error, so callers need not
      // declare it.
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

}
