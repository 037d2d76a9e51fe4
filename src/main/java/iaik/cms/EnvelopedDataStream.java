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
 * This class represents the CMS enveloped-data type. <br>
 * It is used to create or parse CMS enveloped-data objects that supports stream data.
 * 
 * @see iaik.cms.RecipientInfo
 */
public class EnvelopedDataStream implements ContentStream, EOFListener {

  /** debug mode */
  private static boolean debugMode;

  static {
    debugMode = false;
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  /** version number */
  protected int version_ = 0;

  /** sender certificates and certificate revocation lists (optional) */
  protected OriginatorInfo originatorInfo_;

  /** list of the recipients (RecipientInfo) */
  protected Vector recipientInfos_ = new Vector();

  /** the encrypted content */
  protected EncryptedContentInfoStream encryptedContentInfo_;

  /** symmetric keys for encrypting this EnvelopedData */
  protected SecretKey symmetricKey_;

  /**
   * if symmetric block cipher is used with indefinite length encoding a non-zero blocksize forces the stream to be
   * blocksize aligned by adding a padding attribute
   */
  protected int blockSize_ = -1;

  /** unprotected attributes (optional) */
  protected Attribute[] unprotectedAttrs_;

  /** the enveloped-data */
  protected DerInputStream m_envelopedData;

  /**
   * Don't use this constructor! It is needed for sub-classes only.
   * 
   */
  protected EnvelopedDataStream() {
    super();
  }

  /**
   * Constructs a new EnvelopedDataStream object from the given data and settings. This will set up a symmetric cipher
   * operating in CBC more with the default key length. Then you can call <code>addRecipientInfo</code> to add
   * recipients.
   * 
   * @param data a stream from which the data to be digested will be read
   * @param encryptionAlgorithm the AlgorithmID of the content encryption algorithm like
   *          <code>AlgorithmID.des_EDE3_CBC</code>
   * @exception NoSuchAlgorithmException if the encryption algorithm is not supported by any of the installed
   *              providers
   * @exception NullPointerException if data is null
   */
  public EnvelopedDataStream(InputStream data, AlgorithmID encryptionAlgorithm)
      throws NoSuchAlgorithmException {
    this(ObjectID.cms_data, data, encryptionAlgorithm, -1);
  }

  /**
   * Constructs a new EnvelopedDataStream object from the given data and settings. This will set up a symmetric cipher
   * operating in CBC more with the default key length. Then you can call <code>addRecipientInfo</code> to add
   * recipients.
   * 
   * @param contentType the content type of the data to be encrypted
   * @param data a stream from which the data to be digested will be read
   * @param encryptionAlgorithm the AlgorithmID of the content encryption algorithm like
   *          <code>AlgorithmID.des_EDE3_CBC</code>
   * @exception NoSuchAlgorithmException if the encryption algorithm is not supported by any of the installed
   *              providers
   * @exception NullPointerException if contentType or data is null
   */
  public EnvelopedDataStream(ObjectID contentType, InputStream data,
      AlgorithmID encryptionAlgorithm) throws NoSuchAlgorithmException {
    this(contentType, data, encryptionAlgorithm, -1);
  }

  /**
   * Constructs a new EnvelopedDataStream object from the given data and settings. This will set up a symmetric cipher
   * operating in CBC more. Then you can call <code>addRecipientInfo</code> to add recipients.
   * 
   * @param data a stream from which the data to be digested will be read
   * @param encryptionAlgorithm the AlgorithmID of the content encryption algorithm like
   *          <code>AlgorithmID.des_EDE3_CBC</code>
   * @param keyLength the key length to be used for encrypton, if only one key is possible then you may pass -1
   * @exception NoSuchAlgorithmException if the encryption algorithm is not supported by any of the installed
   *              providers
   * @exception InvalidParameterException if the key length is wrong for the specified algorithm
   */
  public EnvelopedDataStream(InputStream data, AlgorithmID encryptionAlgorithm, int keyLength)
      throws NoSuchAlgorithmException {
    this(ObjectID.cms_data, data, encryptionAlgorithm, keyLength);
  }

  /**
   * Constructs a new EnvelopedDataStream object from the given data and settings. This will set up a symmetric cipher
   * operating in CBC more. Then you can call <code>addRecipientInfo</code> to add recipients.
   * 
   * @param contentType the content type of the data to be encrypted
   * @param data a stream from which the data to be digested will be read
   * @param encryptionAlgorithm the AlgorithmID of the content encryption algorithm like
   *          <code>AlgorithmID.des_EDE3_CBC</code>
   * @param keyLength the key length to be used for encryption, if only one key length is supported by the algorithm
   *          then it may be -1
   * @exception NoSuchAlgorithmException if the encryption algorithm is not supported by any of the installed
   *              providers
   * @exception InvalidParameterException if the key length is wrong for the specified algorithm
   * @exception NullPointerException if contentType or data is null
   */
  public EnvelopedDataStream(ObjectID contentType, InputStream data,
      AlgorithmID encryptionAlgorithm, int keyLength) throws NoSuchAlgorithmException {

    this();

    encryptedContentInfo_ = new EncryptedContentInfoStream(contentType, data);
    symmetricKey_ = encryptedContentInfo_.setupCipher(encryptionAlgorithm, keyLength);
  }

  /**
   * Constructs a new EnvelopedDataStream object from the given RecipientInfos and the rest of the EnvelopedDataStream
   * parts. The EncryptedContentInfoStream, that can also be used for constructing this stream object, provides the
   * method <code>getEncryptedData()</code>, which directly returns the already encrypted data. So here is a hook
   * where you can sign already encrypted data or do other things.
   * 
   * @param recipientInfos the encrypted symmetric keys for the different recipient stored in RecipientInfo objects
   * @param encryptedContentInfo the EncryptedContentInfoStream containing the encrypted data, if the encryption
   *          occurred via this library, you may get the encrypted data via
   *          <code>getEncryptedContentInfo().getEncryptedData()</code>
   * @exception NullPointerException if recipientInfos or encryptedContentInfo is null
   */
  public EnvelopedDataStream(RecipientInfo recipientInfos[],
      EncryptedContentInfoStream encryptedContentInfo) {
    this();

    setRecipientInfos(recipientInfos);
    encryptedContentInfo_ = encryptedContentInfo;
  }

  /**
   * Constructs a new EnvelopedDataStream by parsing the data from the given InputStream.
   * 
   * @throws CMSParsingException if the encodedObject contains invalid data
   * @throws NullPointerException if encodedObject is null
   * @throws IOException if an IO error occurred
   */
  public EnvelopedDataStream(InputStream is) throws CMSParsingException, IOException {
    this();
    // After decode the reader sits inside the encrypted content. Unprotected attributes are parsed
    // only in notifyEOF, once the content has been read to its end.
    decode(is);
  }

  /**
   * Parse the EnvelopedDataStream from the given data accessed through the InputStream.
   * 
   * @throws CMSParsingException if the encodedObject contains invalid data
   * @throws IOException if some IO error occurs
   * @see iaik.cms.EnvelopedDataStream#decode(java.io.InputStream)
   */
  public void decode(InputStream is) throws IOException, CMSParsingException {

    if (!(is instanceof DerInputStream)) {
      is = new DerInputStream(is);
    }

    // The sequence reader is kept in a field because the unprotected attributes follow the
    // content. They can only be read after the caller has consumed the content stream.
    m_envelopedData = ((DerInputStream) is).readSequence();
    version_ = m_envelopedData.readInteger().intValue();

    // look for tag 0 (optional)
    if (m_envelopedData.nextIsContextSpecific()) {
      int contextTag = m_envelopedData.readContextSpecific(16);
      if (contextTag != 0) {
        throw new CMSParsingException("Invalid OriginatorInfo tag: " + contextTag);
      }
      originatorInfo_ = new OriginatorInfo(m_envelopedData);
    }

    recipientInfos_ = Util.getVector(RecipientInfo.parseRecipientInfos(m_envelopedData));

    // The content info wraps the same reader. The encrypted octets are read later through
    // getInputStream, not here.
    encryptedContentInfo_ = new EncryptedContentInfoStream(m_envelopedData);
  }

  /**
   * Get the ObjectID of that type of the CMS data object. This method returns the ObjectID of the "enveloped-data"
   * type: "1.2.840.113549.1.7.3".
   * 
   * @return ObjectID the object identifier (OID) of the CMS object, which is an OBJECT IDENTIFIER.
   */
  public ObjectID getContentType() {
    return ObjectID.cms_envelopedData;
  }

  /**
   * Set the originatorInfo for this envelopedData. This overrides any previous set encapsulated certificates.
   * 
   * @param originatorInfo the OriginatorInfo object encapsulating the certificates
   */
  public void setOriginatorInfo(OriginatorInfo originatorInfo) {
    originatorInfo_ = originatorInfo;
    // Version 2 is set whenever this is called, even with null.
    version_ = 2;
  }

  /**
   * Set the specified RecipientInfo objects, overriding previously set ones.
   * 
   * @param recipientInfos the recipients' RecipientInfo objects
   */
  public void setRecipientInfos(RecipientInfo[] recipientInfos) {
    // Clearing first makes this a replacement. version_ is not reset, so an earlier raise to 2
    // stays.
    recipientInfos_.removeAllElements();

    for (int i = 0; i < recipientInfos.length; i++) {
      addRecipientInfo(recipientInfos[i]);
    }
  }

  /**
   * Add the given RecipientInfo as part recipient of this EnvelopedDataStream. You may add multiple recipients, but at
   * least one!
   */
  public void addRecipientInfo(RecipientInfo recipientInfo) {
    recipientInfos_.addElement(recipientInfo);

    // A recipient version above 0 raises the enveloped-data version to 2. Nothing here lowers it
    // again.
    if (recipientInfo.getVersion() > 0) {
      version_ = 2;
    }
  }

  /**
   * Set the unprotected attributes.
   * 
   * @param attrs the array of Attribute objects
   */
  public void setUnprotectedAttributes(Attribute[] attrs) {
    unprotectedAttrs_ = attrs;
    // Setting attributes forces version 2, even for a null or empty array.
    version_ = 2;
  }

  /**
   * Set the block size.
   * 
   * @param blockSize if symmetric block cipher is used with indefinite length encoding a non-zero blocksize forces the
   *          stream to be blocksize aligned by adding a padding attribute
   */
  public void setBlockSize(int blockSize) {
    // toASN1Object and writeTo fall back to this value when given zero or a negative block size.
    // The default is -1.
    blockSize_ = blockSize;
  }

  /**
   * Get the block size used to align stream data if symmetric encryption with indefinite length encoding is used.
   * 
   * @return the block size used to align stream data if symmetric encryption with indefinite length encoding is used
   * @see #setBlockSize
   */
  public int getBlockSize() {
    return blockSize_;
  }

  /**
   * Initialize the recipient with the receipient matching the specified recipientInfo, manually. Call this method
   * before calling any method of cipherRecipientInfo.
   * 
   * @param privateKey the private key of the recipient, necessary for decrypting the session key
   * @param recipientID the index of the recipient
   * @exception CMSException if the recipient could not be initialized
   * @exception NoSuchAlgorithmException if a suitable decryption algorithm is not installed
   * @exception InvalidKeyException if the private key does not match any public key of the recipient
   * @exception ArrayIndexOutOfBoundsException if recipientID is out of range
   */
  public void setupCipher(Key privateKey, int recipientID) throws CMSException,
      NoSuchAlgorithmException, InvalidKeyException {

    // select appropriate recipient
    RecipientInfo recipient = (RecipientInfo) recipientInfos_.elementAt(recipientID);

    // The index goes straight to Vector.elementAt, so an out-of-range value throws
    // ArrayIndexOutOfBoundsException.
    setupCipher(recipient.decryptKey(privateKey));
  }

  /**
   * Initialize the recipient for the recipient identified by the recipientIdentifier, manually. Call this method before
   * calling any method of cipherContentInfo.
   * 
   * @param privateKey the private key of the recipient, necessary for decrypting the session key
   * @param recipientID the identifier of the recipient
   * @exception CMSException if the recipient could not be initialized
   * @exception NoSuchAlgorithmException if a suitable decryption algorithm is not installed
   * @exception InvalidKeyException if the private key does not match any public key of the recipient
   * @exception NullPointerException if privateKey is null
   */
  public void setupCipher(Key privateKey, KeyIdentifier recipientID) throws CMSException,
      NoSuchAlgorithmException, InvalidKeyException {
    // select appropriate recipient
    RecipientInfo recipient = getRecipientInfo(recipientID);

    // getRecipientInfo returns null when nothing matches, so the missing recipient is reported
    // here.
    if (recipient == null) {
      throw new CMSException("No recipient for the given recipient identifier included!");
    }

    setupCipher(recipient.decryptKey(privateKey, recipientID));
  }

  /**
   * Initialize the recipient for the recipient identified by the certificate, manually. Call this method before calling
   * any method of cipherContentInfo.
   * 
   * @param privateKey the private key of the recipient, necessary for decrypting the session key
   * @param certificate the certificate of the recipient
   * @exception CMSException if the recipient could not be initialized
   * @exception NoSuchAlgorithmException if a suitable decryption algorithm is not installed
   * @exception InvalidKeyException if the private key does not match any public key of the recipient
   * @exception NullPointerException if privateKey is null
   */
  public void setupCipher(Key privateKey, X509Certificate certificate) throws CMSException,
      NoSuchAlgorithmException, InvalidKeyException {

    RecipientInfo recipient = null;
    CertificateIdentifier identifier = null;

    // find recipient info for the given certificate
    Enumeration en = recipientInfos_.elements();
    while (en.hasMoreElements()) {
      recipient = (RecipientInfo) en.nextElement();
      // The first RecipientInfo that yields an identifier wins. That identifier, not the
      // certificate, is passed to decryptKey.
      identifier = recipient.isRecipientInfoFor(certificate);
      if (identifier != null) {
        break;
      }
    }

    // The check is on identifier rather than recipient, because recipient still holds the last
    // element examined when nothing matched.
    if (identifier == null) {
      throw new CMSException("No recipient for the given recipient identifier included!");
    }

    setupCipher(recipient.decryptKey(privateKey, identifier));
  }

  /**
   * Initialize this contentInfo manually with a symmetric encryption key. Call this method before calling any method of
   * an input stream aquired via cipherContentInfo. Usually this method is only called when the RecipientInfo has been
   * initialized right from the start. Otherwise in sounds a bit confusing to have a public key and then a symmetric
   * encryption key for each single recipient. It is useful however, when there are multiple recipients included and it
   * is guaranteed, that all use the same encryption key. This can be achieved by using a key exchange via key agreement
   * schemes, e.g. Diffie-Hellman.
   * 
   * @param decryptionKey
   * @exception NoSuchAlgorithmException if a suitable decryption algorithm is not installed
   */
  public void setupCipher(Key decryptionKey) throws CMSException, NoSuchAlgorithmException,
      InvalidKeyException {
    // For parsed data this must run after decode and before getInputStream is read.
    encryptedContentInfo_.setupCipher(decryptionKey);
  }

  /**
   * Get an InputStream to read the data represented by this EnvelopedDataStream. To get the right InputStream, the
   * EnvelopedDataStream must be initialized correctly, that means one of the setupCipher methods must have been called
   * before calling this method.
   * 
   * @return the InputStream
   */
  public InputStream getInputStream() {
    // Registering this object on the wrapper makes notifyEOF run when the content is exhausted.
    // Only a stream read to its end makes the unprotected attributes available through
    // getUnprotectedAttributes.
    NotifyEOFInputStream is = new NotifyEOFInputStream(encryptedContentInfo_.getInputStream());
    is.addEOFListener(this);
    return is;
  }

  /**
   * Gets the version number of this EnvelopedDataStream.
   * 
   * @return the version number
   */
  public int getVersion() {
    return version_;
  }

  /**
   * Gets the OriginatorInfo object of this EnvelopedDataStream.
   * 
   * @return the OriginatorInfo, null means that not optional originatorInfo_ was included
   */
  public OriginatorInfo getOriginatorInfo() {
    return originatorInfo_;
  }

  static Class recipientInfoClass;

  /**
   * Gets an array of the recipient objects.
   * 
   * @return Array of RecipientInfo objects
   */
  public RecipientInfo[] getRecipientInfos() {

    // The RecipientInfo class is resolved once and cached in recipientInfoClass to build the typed
    // array.
    return (RecipientInfo[]) Util.toArray(recipientInfos_,
        recipientInfoClass == null ? (recipientInfoClass = classForName("iaik.cms.RecipientInfo"))
            : recipientInfoClass);
  }

  /**
   * Get the RecipientInfo for the specified recipient, represented by the certificate.
   * 
   * @param certificate the certificate of the recipient
   * @return the RecipientInfo matching the certificate, returns null if no RecipientInfo for the certificate was
   *         included
   * @exception NullPointerException if certificate is null
   */
  public RecipientInfo getRecipientInfo(X509Certificate certificate) {

    Enumeration en = recipientInfos_.elements();
    while (en.hasMoreElements()) {
      RecipientInfo recipientInfo = (RecipientInfo) en.nextElement();
      // Returns the first match; a non-null identifier from isRecipientInfoFor means a match.
      if (recipientInfo.isRecipientInfoFor(certificate) != null) {
        return recipientInfo;
      }
    }
    return null;
  }

  /**
   * Get the RecipientInfo for the specified recipient, represented by the recipient identifier.
   * 
   * @param recipientID the id of the recipient
   * @return the RecipientInfo matching the recipientID, returns null if no RecipientInfo for the recipientID was
   *         included
   * @exception NullPointerException if recipientID is null
   */
  public RecipientInfo getRecipientInfo(KeyIdentifier recipientID) {
    Enumeration en = recipientInfos_.elements();
    while (en.hasMoreElements()) {
      RecipientInfo recipientInfo = (RecipientInfo) en.nextElement();
      if (recipientInfo.isRecipientInfoFor(recipientID)) {
        return recipientInfo;
      }
    }
    return null;
  }

  /**
   * Gets the EncryptedContentInfoStream of this EnvelopedDataStream. To decrypt data you must have setup the stream by
   * one of the <code>SetupCipher</code> methods. If you already have the encrypted data, then use the method
   * {@link iaik.cms.EncryptedContentInfoStream#writeTo(java.io.OutputStream) }over the encrypted content info to get
   * the encoded EncryptedContentInfo object. You may then pass the object to the constructor of this EnvelopedDataStream`
   * object.
   * 
   * @return the EncryptedContentInfoStream of this EnvelopedDataStream
   */
  public EncryptedContentInfoStream getEncryptedContentInfo() {
    return encryptedContentInfo_;
  }

  /**
   * Gets an array of the unprotected attributes of this EnvelopedDataStream encoded in the ASN.1-structure. This
   * may be null if no unprotected attributes were included.
   * 
   * @return Array of unprotected Attribute objects
   */
  public Attribute[] getUnprotectedAttributes() {
    return unprotectedAttrs_;
  }
  
  /** Return an unprotected attribute with the specified type.
   * 
   * @param type the ObjectID of the attribute
   * @return the attribute of the specified type or null if no attribut with the
   * specified type is present.
	 */
  public Attribute getUnprotectedAttribute(ObjectID type) {
  	// For parsed data this is also null until the content stream has been read to its end.
  	if (unprotectedAttrs_ == null) {
  		return null;
  	}
  	
  	for (int i = 0; i < unprotectedAttrs_.length; i++) {
  		// Returns the first attribute of the given type; later ones of the same type are not
  		// reached.
  		if (unprotectedAttrs_[i].getType().equals(type)) {
  			return unprotectedAttrs_[i];
  		}
  	}
  	
  	return null;
	}

  /**
   * Convert this EnvelopedDataStream object into an ASN1 object.
   * 
   * @return this EnvelopedDataStream object as an ASN.1-structure
   * @throws CMSException if the EnvelopedDataStream object contains invalid data
   */
  public ASN1Object toASN1Object() throws CMSException {
    // -1 selects the block size from setBlockSize.
    return toASN1Object(-1);
  }

  /**
   * Convert this EnvelopedDataStream object into an ASN1 object.
   * 
   * @param blocksize if symmetric block cipher is used with indefinite length encoding a non-zero blocksize forces the
   *          stream to be blocksize aligned by adding a padding attribute
   * @return this EnvelopedDataStream object as an ASN1Object
   * @throws CMSException if block cipher padding fails
   */
  protected ASN1Object toASN1Object(int blocksize) throws CMSException {

    // A zero or negative argument falls back to blockSize_.
    if (blocksize <= 0)
      blocksize = blockSize_;

    if (recipientInfos_ == null || recipientInfos_.isEmpty()) {
      throw new CMSException("No recipients specified.");
    }

    // write out recipients and encrypted symmetric keys
    if (symmetricKey_ != null) {
      // Each recipient wraps the content key only when this object created it. Recipients given
      // with their keys already encrypted are encoded unchanged.
      Enumeration en = recipientInfos_.elements();
      while (en.hasMoreElements()) {
        ((RecipientInfo) en.nextElement()).encryptKey(symmetricKey_);
      }
    }

    // Here any non-zero block size, including the default -1, makes the outer SEQUENCE indefinite
    // length. Only 0 gives definite length.
    encryptedContentInfo_.setBlockSize(blocksize);
    // create enveloped data sequence
    SEQUENCE sigData = new SEQUENCE(blocksize != 0);

    try {

      sigData.addComponent(new INTEGER(version_));

      // encode originatorInfo_ if it was set
      if (originatorInfo_ != null && !originatorInfo_.isEmpty()) {
        sigData.addComponent(new CON_SPEC(0, originatorInfo_.toASN1Object(), true));
      }

      // recipient infos
      sigData.addComponent(RecipientInfo.encodeSequence(recipientInfos_));

      // content info
      sigData.addComponent(encryptedContentInfo_.toASN1Object());

      // unprotected attributes
      if ((unprotectedAttrs_ != null) && (unprotectedAttrs_.length > 0)) {
        ASN1Object attrObject = ASN.createSetOf(unprotectedAttrs_);
        sigData.addComponent(new CON_SPEC(1, attrObject, true));
      }

    } catch (CodingException ex) {
      throw new CMSException(ex.toString());
    }

    return sigData;

  }

  /**
   * Write the DER encoded representation of this EnvelopedDataStream object to the specified OutputStream. Please be
   * sure, that you have at least added one recipient per <code>addRecipientInfo</code>, else the setup of the
   * enveloped data stream will be incomplete. If no encrypted data is present in the
   * {@link #getEncryptedContentInfo()}, any data set gets encrypted via the {@link #setupCipher(Key) } and the
   * encrypted content gets encoded implicit, writing the data to the given OutputStream.
   * 
   * @param os the OutputStream to write the encoded data to
   * @throws IOException if writing to the stream failed
   */
  public void writeTo(OutputStream os) throws IOException {
    try {
      // A CMSException is rethrown as IOException carrying its toString, so callers see only
      // IOException.
      DerCoder.encodeTo(toASN1Object(), os);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Write the DER encoded representation of this EnvelopedDataStream object to the specified OutputStream. Please be
   * sure, that you have at least added one recipient per <code>addRecipientInfo</code>, else the setup of the
   * enveloped data stream will be incomplete. If no encrypted data is present in the
   * {@link #getEncryptedContentInfo()}, any data set gets encrypted via the {@link #setupCipher(Key) } and the
   * encrypted content gets encoded according to the specified blocksize and written to given OutputStream. When
   * encoding an EnvelopedDataStream object it is possible to define the blocksize. This implicitly means the content
   * (and only the content) gets encoded with an "indefinite" length octet (length octet of 0x80). Since the content
   * must be block aligned, a stuffing will be added at the end of the data, signaled via an appropriate attribute.
   * 
   * @param os the OutputStream to write the encoded data to
   * @param blocksize the blocksize of symmetric encryption algorithm's blocks in bytes
   * @throws IOException if writing to the stream failed
   */
  public void writeTo(OutputStream os, int blocksize) throws IOException {
    try {
      // A zero or negative blocksize uses blockSize_ instead.
      DerCoder.encodeTo(toASN1Object(blocksize), os);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Gets the textual representation of this EnvelopedDataStream.
   * 
   * @return the textual representation of this EnvelopedDataStream.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Gets the textual representation of this EnvelopedDataStream.
   * 
   * @param detailed whether each RecipientInfo should be listed in detail
   * @return the textual representation of this EnvelopedDataStream.
   */
  public String toString(boolean detailed) {

    StringBuffer buffer = new StringBuffer();

    buffer.append("Version: " + version_ + "\n");
    if (originatorInfo_ != null && !originatorInfo_.isEmpty()) {
      buffer.append("originatorInfo: " + originatorInfo_ + "\n");
    }

    if (detailed) {
      for (int i = 0; i < recipientInfos_.size(); i++) {
        buffer.append("\nRecipientInfo " + (i + 1) + ":{\n");
        buffer.append(((RecipientInfo) recipientInfos_.elementAt(i)).toString());
        buffer.append("\n}");
      }
    } else {
      buffer.append("RecipientInfos: " + recipientInfos_.size() + "\n");
    }

    buffer.append("\nEncryptedContentInfo: {\n");
    buffer.append(encryptedContentInfo_.toString() + "}");

    // A zero-length array prints only the header line.
    if (unprotectedAttrs_ != null) {
      buffer.append("unprotected attributes:\n");

      for (int i = 0; i < unprotectedAttrs_.length; i++) {
        buffer.append(unprotectedAttrs_[i].toString());
      }
    }

    return buffer.toString();
  }

  static Class attributeClass;

  /**
   * Parses the optional unprotected attributes once the encrypted content has been read.
   * 
   * @see iaik.utils.EOFListener#notifyEOF()
   */
  public void notifyEOF() throws IOException {
    // Runs from the NotifyEOFInputStream at end of content. When no context-specific element
    // follows, it returns without touching unprotectedAttrs_.
    if (!m_envelopedData.nextIsContextSpecific()) {
      return;
    }
    // parse unprotected attributes
    try {
      int contextTag = m_envelopedData.readContextSpecific(17);
      if (contextTag != 1) {
        // A wrong tag is raised as CodingException so the catch below turns it, like other parse
        // errors, into the IOException that notifyEOF may throw.
        throw new CodingException("Invalid tag for unprotected attributes: " + contextTag);
      }
      // The Attribute class is resolved once and cached in attributeClass.
      unprotectedAttrs_ = (Attribute[]) ASN.parseSequenceOf(DerCoder.decode(m_envelopedData),
          attributeClass == null ? (attributeClass = classForName("iaik.asn1.structures.Attribute"))
              : attributeClass);
    } catch (CodingException ex) {
      throw new IOException("Error parsing unprotected attributes: " + ex.getMessage());
    }
  }

  /**
   * <b>For internal use only! </b> Load the class with the specified name. If the class could not be found, a
   * NoClassDefFoundError is thrown.
   * 
   * @param className the name of the class to be loaded
   * @return the Class-object for the given class name
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

}
