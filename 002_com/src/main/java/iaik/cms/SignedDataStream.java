package iaik.cms;

import com.solrator.toolkit.asn1.tsp.CMSTimeStampToken;
import com.solrator.toolkit.asn1.tsp.TimeStampToken;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.RevocationWarningException;
import com.solrator.toolkit.exceptions.TimeStampException;
import com.solrator.toolkit.timestamp.TimeStampVerifier;
import com.solrator.toolkit.x509.CertVerifier;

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
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class models the CMS SignedData type.
 *
 * The content is processed in a streaming manner. For parsing, a SignedDataStream is
 * created from an InputStream; the content can then be read from {@link #getInputStream()},
 * and the remaining components are parsed when the end of the content is reached.
 *
 * For creating a CMS SignedData, one of the constructors taking the content type or
 * the content InputStream is used.
 *
 * @see DigestManager
 */

public class SignedDataStream implements ContentStream, EOFListener, DigestProvider {

  /**
   * Debug flag.
   */
  private static boolean debugMode = false;

  static {
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  /**
   * Mode in which the content is included in the SignedData.
   */
  public static final int IMPLICIT = 1;
  /**
   * Mode in which the content is not included in the SignedData.
   */
  public static final int EXPLICIT = 2;

  /**
   * Version.
   */
  protected int version_ = 1;

  /**
   * Digest algorithms.
   */
  DigestManager digestManager = new DigestManager(this);

  /**
   * Content type.
   */
  protected ObjectID contentType_;

  /**
   * Encapsulated content.
   */
  protected EncapsulatedContentInfoStream encapContentInfo_;

  /**
   * Certificates.
   */
  protected CertificateSet certSet_;

  /**
   * Certificate revocation lists.
   */
  protected X509CRL[] crls_;

  /**
   * Signer information.
   */
  protected Vector signerInfos_;

  /**
   * Encapsulation mode. (either IMPLICIT or EXPLICIT)
   */
  protected int mode_;

  /* --- members for decoding --- */

  /**
   * Input decoding stream.
   */
  protected DerInputStream thisObject_;

  /**
   * Stream containing the message content.
   */
  protected InputStream inputStream_;

  /**
   * Block size in bytes.
   */
  protected int blockSize_;

  /**
   * Hold a reference to SecurityProvider
   */
  protected SecurityProvider securityProvider_;

  {
    // This instance initializer runs before every constructor body, so each constructor starts
    // from IMPLICIT mode, an empty signer list, an empty certificate set and block size -1.
    mode_ = IMPLICIT;
    signerInfos_ = new Vector();
    certSet_ = new CertificateSet();
    blockSize_ = -1;
    securityProvider_ = SecurityProvider.getSecurityProvider();
  }


  protected SignedDataStream() {
  }



  /**
   * Creates a new SignedDataStream object from given parameters.
   *
   * @param contentType ObjectID of content type.
   */
  public SignedDataStream(ObjectID contentType) {

    this();
    mode_ = EXPLICIT;
    contentType_ = contentType;
    // Non-data content forces version 3. Because the content stream is null, toASN1Object writes
    // no content.
    if (! contentType_.equals(ObjectID.cms_data)) {
      // non id-data content needs at least version 3.
      version_ = 3;
    }
  }


  /**
   * Creates a new SignedDataStream object from given parameters.
   *
   * @param inputStream InputStream containing data to sign.
   * @param mode Either IMPLICIT or EXPLICIT.
   */
  public SignedDataStream(InputStream inputStream, int mode) {

    this();

    contentType_ = ObjectID.cms_data;
    inputStream_ = inputStream;
    mode_ = mode;
  }


  /**
   * Creates a new SignedDataStream object from given parameters.
   *
   * @param inputStream InputStream containing data to sign
   * @param contentType ObjectID of content type
   * @param mode Either IMPLICIT or EXPLICIT.
   */
  public SignedDataStream(InputStream inputStream, ObjectID contentType, int mode) {

    this();

    contentType_ = contentType;
    inputStream_ = inputStream;
    mode_ = mode;
    if (! contentType_.equals(ObjectID.cms_data)) {
      // non id-data content needs at least version 3.
      version_ = 3;
    }
  }


  /**
   * Creates a SignedDataStream by decoding the given InputStream.
   *
   * @param inputStream the InputStream with the encoding data
   * @exception CMSParsingException if the data is no valid SignedData
   * @exception IOException if an I/O error occurs
   */
  public SignedDataStream(InputStream inputStream)
    throws CMSParsingException, IOException
  {
    this();
    decode(inputStream);
  }


  /**
   * Creates a SignedDataStream in EXPLICIT mode that computes the given
   * digests over the content read from the given InputStream. The signer
   * infos and certificates can be added later on.
   *
   * @param inputStream the contents
   * @param digestAlgorithms the digest algorithms to use
   * @exception IOException if no implementation for a digest algorithm is available
   */
  public SignedDataStream(InputStream inputStream, AlgorithmID[] digestAlgorithms)
    throws IOException
  {
    this();

    contentType_ = ObjectID.cms_data;
    inputStream_ = inputStream;
    mode_ = EXPLICIT;
    // This replaces the default DigestManager so that these algorithms are known before any signer
    // info is added.
    digestManager = new DigestManager(this, digestAlgorithms);
    try {
      // The caller must read the content through getInputStream for these digests to be computed.
      inputStream_ = digestManager.getDigestInputStream(inputStream_, true);
    } catch (NoSuchAlgorithmException ex) {
      throw new IOException("No implementation for hash algorithm: " + ex.getMessage());
    }
  }


  /**
   * Decodes a SignedData from the given InputStream.
   *
   * If the SignedData contains content, it can be read from the InputStream
   * returned by {@code getInputStream}; the remaining components are parsed
   * when the end of the content is reached.
   *
   * @param inputStream the InputStream with the encoding data
   * @exception IOException if an IO error occures
   * @exception CMSParsingException if the InputStream object is no valid
   * SignedDataStream.
   */
  public void decode(InputStream inputStream)
    throws IOException, CMSParsingException
  {
    // Any other stream is wrapped so the DER reading methods are available. All later reads go
    // through the SEQUENCE sub-stream returned here.
    if (! (inputStream instanceof DerInputStream)) {
      inputStream = new DerInputStream(inputStream);
    }
    thisObject_ = ((DerInputStream) inputStream).readSequence();

    version_ = thisObject_.readInteger().intValue();

    try {
      digestManager.addDigestAlgorithms((AlgorithmID[]) ASN.parseSequenceOf(DerCoder.decode(thisObject_),
                                      AlgorithmID.class));
    } catch (CodingException ex) {
      throw new IOException("Error parsing digest algorithms!");
    }

    encapContentInfo_ = new EncapsulatedContentInfoStream(thisObject_);
    // After decoding, the encapsulated content type comes from the parsed data and not from a
    // constructor.
    contentType_ = encapContentInfo_.getContentType();

    // Without content nothing follows for the caller to read, so the trailing components are
    // parsed at once and the object is treated as EXPLICIT.
    if (! encapContentInfo_.hasContent()) {
      mode_ = EXPLICIT;
      notifyEOF();
    } else {
      inputStream_ = encapContentInfo_.getContentInputStream();

      try {
        inputStream_ = digestManager.getDigestInputStream(inputStream_, true);
      } catch (NoSuchAlgorithmException ex) {
        throw new IOException("No implementation for hash algorithm: " + ex.getMessage());
      }

      // The chain is raw content, then the digest stream, then this EOF notifier. Digests are
      // therefore complete when the notifier fires, and only then are the certificates, CRLs and
      // signer infos parsed.
      inputStream_ = new NotifyEOFInputStream(inputStream_);
      ((NotifyEOFInputStream) inputStream_).addEOFListener(this);
    }
  }


  /**
   * notifyeof implements the EOFListener interface to read information
   * from the stream after the user has consumed all data from it.
   */
  public void notifyEOF()
    throws IOException
  {
    try {
      while (thisObject_.nextIsContextSpecific()) {
        DerInputStream stream;
        int implicitTag;
        // the tagged components are implicitly tagged SETs
        switch (implicitTag = thisObject_.readContextSpecific(17)) {

          case 0:
            certSet_ = new CertificateSet(thisObject_);
            break;
          case 1:
            stream = thisObject_.readSet();
            Vector vec = new Vector(); // vector for the crls
            try {
              // Reads CRLs until the SET is exhausted. Any CRL parse failure becomes a single
              // IOException.
              while (stream.nextTag() > -1) {
                vec.addElement(new X509CRL(stream));
              }
            } catch (Exception ex) {
              throw new IOException("Cannot parse crl: " + ex.getMessage());
            }
            crls_ = new X509CRL[vec.size()];
            vec.copyInto(crls_);
            break;
          default:
            throw new CMSParsingException("Invalid implicit tag " + implicitTag + "!");
        }
      }

      // Until the content has been read to its end, signerInfos_ stays the empty vector from the
      // initializer. Until then, every verify by index reports that the SignerInfo does not exist.
      signerInfos_ = Util.getVector(ASN.parseSequenceOf(DerCoder.decode(thisObject_),
                                             SignerInfo.class));
      // Each parsed SignerInfo gets this object as its digest provider, so it can take the digests
      // computed while the content streamed past.
      Object[] infos = Util.toArray(signerInfos_);
      for (int i = 0; i < infos.length; i++) {
        ((SignerInfo) infos[i]).digestProvider = this;
      }

      if (thisObject_.nextTag() > 0) {
        // no components may follow the signer infos
        throw new IOException("Invalid SignedData object. To may components!");
      }

    } catch (CodingException ex) {
      // notifyEOF may only throw IOException, so decoding errors are converted and keep just their
      // message.
      throw new IOException("Error parsing Object! " + ex.getMessage());
    } catch (CMSParsingException ex) {
      throw new IOException("Error parsing Object! " + ex.getMessage());
    }
  }


  /**
   * Returns the SignedDataStream encapsulation mode.
   *
   * @return Either IMPLICIT or EXPLICIT
   */
  public int getMode() {
    return mode_;
  }


  /**
   * Returns a message digest value for the given digest algorithm.
   *
   * @param algorithm the AlgorithmID of the digest algorithm
   * @return the message digest value
   */
  public byte[] getMessageDigest(AlgorithmID algorithm) throws NoSuchAlgorithmException {
    return digestManager.getMessageDigest(algorithm);
  }


  /**
   * Sets the message digest value to the given value for the given algorithm.
   *
   * @param algorithm the AlgorithmID of the digest algorithm
   * @param messageDigest the message digest value
   */
  public void setMessageDigest(AlgorithmID algorithm, byte[] messageDigest) throws NoSuchAlgorithmException {
    digestManager.setMessageDigest(algorithm, messageDigest);
  }


  /**
   * Set the maximum allowed block size for the InputStreams.
   * It has to be set before "toASN1Object", "writeTo" is
   * called.
   *
   * @param blockSize Maximum allowed buffer size in bytes.
   */
  public void setBlockSize(int blockSize) {
    blockSize_ = blockSize;
  }


  /**
   * Get the currently set block size in bytes for the InputStream objects.
   * Note: the default value is -1.
   *
   * @return The actual set block size.
   */
  public int getBlockSize() {
    return blockSize_;
  }


  /**
   * Set the InputStream containing the raw message to be signed.
   *
   * @param inputStream the InputStream containing the raw message.
   */
  public void setInputStream(InputStream inputStream) {
    inputStream_ = inputStream;
  }


  /**
   * Get the current message InputStream - which could have not been read until the
   * end.
   *
   * @return The current message InputStream
   */
  public InputStream getInputStream() {
    return inputStream_;
  }


  /**
   * Get the signed data stream object type ({@link ObjectID#cms_signedData}).
   * You cannot obtain the data object ID using this method, this is done
   * by calling {@link #getEncapsulatedContentType getEncapsulatedContentType()}.
   *
   * @return The SignedData Object identifier.
   */
  public ObjectID getContentType() {
    // This is always the SignedData type, never the type of the content it carries.
    return ObjectID.cms_signedData;
  }


  /**
   * Get the type of the encapsulated content.
   *
   * @return The encapsulated content's object identfier.
   */
  public ObjectID getEncapsulatedContentType() {
    return contentType_;
  }


  /**
   * Specifies the SignedData certificates array.
   *
   * @param certArray An array of Certificates.
   */
  public void setCertificates(Certificate[] certArray) {
    certSet_.setCertificates(certArray);
  }


  /**
   * Specifies the SignedData certificate-set.
   *
   * @param certSet The certificate-set.
   */
  public void setCertificateSet(CertificateSet certSet) {
    certSet_ = certSet;
    // Attribute certificates require version 3. A set without them leaves the current version
    // unchanged.
    if (certSet_.containsAttributeCertificates()) {
      version_ = 3;
    }
  }


  /**
   * Specifies the SignedData crls array.
   *
   * @param crlArray An array of CertificateRevocationLists.
   */
  public void setCRLs(X509CRL[] crlArray) {
    crls_ = crlArray;
  }


  /**
   * Specifies the SignedData SignerInfos.
   *
   * @param signerInfos An array of SignerInfo objects
   */
  public void setSignerInfos(SignerInfo[] signerInfos)
      throws NoSuchAlgorithmException
  {
    // Existing signers are dropped, but digest algorithms they added stay registered.
    signerInfos_.removeAllElements();
    for (int i = 0; i < signerInfos.length; i++) {
      addSignerInfo(signerInfos[i]);
    }
  }


  /**
   * Adds a SignerInfo to the SignerInfo list.
   *
   * @param signerInfo The SignerInfo object.
   */
  public void addSignerInfo(SignerInfo signerInfo)
     throws NoSuchAlgorithmException
  {
    signerInfo.digestProvider = this;

    AlgorithmID digestAlgorithm = signerInfo.getDigestAlgorithm();

    if (! digestManager.containsDigestAlgorithm(digestAlgorithm)) {
      digestManager.addDigestAlgorithm(digestAlgorithm);
    }

    // Every signer added in EXPLICIT mode wraps the current content stream once more. The content
    // must therefore be read after all signers are added.
    if (mode_ == EXPLICIT) {
      // in explicit mode the digest is computed while the content is read
      inputStream_ = digestManager.getDigestInputStream(inputStream_, false);
    }
    signerInfos_.addElement(signerInfo);

    // The version is only ever raised to 3 here and never lowered when signers are replaced.
    if (signerInfo.getVersion() == 3) {
      version_ = 3;
    }
  }


  /**
   * Get the SignedData Object's version.
   *
   * @return The SignedData object version.
   */
  public int getVersion() {
    return version_;
  }


  /**
   * Gets the SignedData object's digest algorithm array.
   *
   * @return the SignedData algorithms array.
   */
  public AlgorithmID[] getDigestAlgorithms() {
    return digestManager.getDigestAlgorithms();
  }


  /**
   * Gets the SignedData object's certificate array.
   *
   * @return the SignedData certificate array.
   */
  public Certificate[] getCertificates() {
    return certSet_.getCertificates();
  }


  /**
   * Gets the SignedData object's X509Certificate array.
   *
   * @return The SignedData certificate array.
   */
  public X509Certificate[] getX509Certificates() {
    return certSet_.getX509Certificates();
  }


  /**
   * Returns a array of the attached attribute certificates.
   *
   * @return an array of attached attribute certificates.
   */
  public AttributeCertificate[] getAttributeCertificates() {
    return certSet_.getAttributeCertificates();
  }


  /**
   * Returns the CertificateSets containing the "certificates" attribute.
   *
   * @return the CertificateSets containing the certificates.
   */
  public CertificateSet getCertificateSet() {
    return certSet_;
  }


  /**
   * Verifies the SignedData against the public key.
   *
   * @param verificationKey The key against to checked the SignedData.
   * @param index The signerInfo index.
   * @exception SignatureException If the verify() failed.
   */
  public void verify(PublicKey verificationKey, int index)
      throws SignatureException
  {
    // Indices outside the list are reported as a SignatureException instead of an index exception.
    if (index < 0 || index >= signerInfos_.size()) {
      throw new SignatureException("SignerInfo does not exist. Wrong index.");
    }

    SignerInfo signerInfo = (SignerInfo) signerInfos_.elementAt(index);

    try {
      if (! signerInfo.verifySignature(verificationKey)) {
        throw new SignatureException("Signature verification error: wrong signature value!");
      }
    } catch (SignatureException se) {
      // Rethrown unchanged so the message is not wrapped twice; other failures are converted with
      // their message only.
      throw se;
    } catch (Exception ex) {
      throw new SignatureException("Error verifying the signature: "
                                   + ex.getMessage());
    }
  }


  /**
   * Verifies the SignedData against the public key contained in the certificate.
   *
   * @param index The index of the SignerInfo to be verified
   * @return X509Certificate The signer's certificate used for verification
   *
   * @exception SignatureException If the verify() failed.
   */
  public X509Certificate verify(int index)
      throws SignatureException
  {
    X509Certificate cert = null;

    if (index < 0 || index >= signerInfos_.size()) {
      throw new SignatureException("SignerInfo does not exist. Wrong index.");
    }

    SignerInfo signerInfo = (SignerInfo) signerInfos_.elementAt(index);

    try {
      // getCertificate throws rather than returning null, and the catch below turns that into a
      // SignatureException.
      cert = this.getCertificate(signerInfo.getSignerIdentifier());
      if (cert == null) {
        throw new SignatureException("Certificate for verifying the signature not found!");
      }
      verify(cert.getPublicKey(), index);
   } catch (Exception ex) {
      throw new SignatureException(ex.getMessage());
    }

    return cert;
  }


  /**
   * Verifies the SignedData against the given signers (public key contained in the certificate)
   * parameter.
   *
   * @param verificationCert The certificate used for the verification of the SignedData.
   * @return SignerInfo The signer's used for verification.
   *
   * @exception SignatureException If the verify() failed.
   */
  public SignerInfo verify(X509Certificate verificationCert)
      throws SignatureException
  {
    // The first SignerInfo whose identifier matches this certificate is the one verified.
    int index = findSignerIndex(verificationCert);

    if (index == -1) {
      throw new SignatureException("Cannot do verification. No signer for this certificate!");
    }
    verify(verificationCert.getPublicKey(), index);

    return (SignerInfo) signerInfos_.elementAt(index);
  }


  /**
   * Returns the index of the SignerInfo identifying the given certificate, or -1 if there is none.
   */
  private int findSignerIndex(X509Certificate verificationCert) {

    // get the verification cert's index to the SignersInfos array
    int index = 0;
    boolean found = false;
    // The loop update runs once more after the match, so index ends one past it. With a match at
    // the first SignerInfo, index becomes 1 and 0 is returned.
    for (Enumeration e = signerInfos_.elements(); (!found) && e.hasMoreElements(); ++index) {
      SignerInfo signerInfo = (SignerInfo) e.nextElement();

      if (signerInfo.getSignerIdentifier().identifiesCert(verificationCert))   {
        found = true;
      }
    }
    int indexout = -1;
    if (found) {
      indexout = index - 1;
    }
    return indexout;
  }


  /**
   * Returns the signed message digest.
   *
   * @param index the index of the signerInfo object
   * @return the signed digest
   * @exception CMSException if an error occurred while decrypting the signed
   * digest
   */
  public byte[] getSignedDigest(int index)
      throws CMSException
  {
    SignerInfo signerInfo = (SignerInfo) signerInfos_.elementAt(index);
    if (signerInfo != null) {
      return signerInfo.getSignedDigest();
    } else {
      throw new ArrayIndexOutOfBoundsException("Wrong signerInfoIndex: " + index);
    }
  }


  /**
   * Get an X509Certificate from the certificate array based on an CertificateIdentifier object.
   *
   * @param signerIdentifier The CertificateIdentifier of the certificate to search for.
   * @return The X509Certificate searched for
   * @exception CMSException if the certificate is not found.
   */
  public X509Certificate getCertificate(CertificateIdentifier signerIdentifier)
      throws CMSException
  {

    if (certSet_ == null) {
      throw new CMSException("Certificate not found!");
    }

    X509Certificate cert = certSet_.getX509Certificate(signerIdentifier);
    if (cert == null) {
      throw new CMSException("Certificate not found!");
    }

    return cert;
  }


  /**
   * Gets the SignedData object's certificate revocation list array.
   *
   * @return the crl array.
   */
  public X509CRL[] getCRLs() {
    return crls_;
  }


  /**
   * Gets the SignerInfos from the SignedData object.
   *
   * @return the newly created SignerInfos array.
   */
  public SignerInfo[] getSignerInfos() {
    return (SignerInfo[]) Util.toArray(signerInfos_, SignerInfo.class);
  }


  /**
   * Creates ASN.1 Object for the SignedData Object.
   * This method uses the block size set by setBlockSize.
   *
   * @return The new SignedData ASN.1 Object.
   * @exception CMSException if creation fails.
   */
  public ASN1Object toASN1Object()
      throws CMSException
  {
    return toASN1Object(-1);
  }


  /**
   * Creates ASN.1 Object for the SignedData Object.
   * If blockSize is negative, the block size set by setBlockSize is used.
   * If blockSize == 0 the content is read completely into memory before
   * it is encoded.
   *
   * @param blockSize Maximum allowed buffer size in bytes.
   * @return The new SignedData ASN.1 Object.
   * @exception CMSException if creation fails.
   */
  protected ASN1Object toASN1Object(int blockSize)
      throws CMSException
  {
    // A negative argument falls back to the stored block size, which is -1 until setBlockSize is
    // called.
    if (blockSize < 0) {
      blockSize = blockSize_;
    }

    if (signerInfos_ == null) {
      throw new CMSException("No SignerInfo specified!");
    }

    //handle the ContentInfo/ContentInfoStream
    if (mode_ == IMPLICIT) {
      try {
        // In IMPLICIT mode the digests are computed while the content is read for encoding. The
        // signer infos, which reach the digests through this object, therefore depend on the
        // encoding having read the content to its end.
        inputStream_ = digestManager.getDigestInputStream(inputStream_, true);
      } catch (NoSuchAlgorithmException ex) {
        throw new CMSException("No implementation for hash algorithm: " + ex.getMessage());
      }
    }

    if (inputStream_ != null) {
      // A block size of 0 reads the whole content into memory in 1024-byte reads. This consumes
      // the original stream, which is then replaced by an in-memory copy.
      if (blockSize == 0) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        try {
          for (len = inputStream_.read(buf); len >= 0; len = inputStream_.read(buf)) {
            bout.write(buf, 0, len);
          }
        } catch (IOException e) {
          throw new CMSException("input error: " + e.toString());
        }
        inputStream_ = new ByteArrayInputStream(bout.toByteArray());
      }
      if (mode_ == IMPLICIT) {
        encapContentInfo_ = new EncapsulatedContentInfoStream(inputStream_, contentType_);
        encapContentInfo_.setBlockSize(blockSize);
      } else {
        // In EXPLICIT mode the content is not embedded. Unless the block size is 0, the stream is
        // not read here.
        encapContentInfo_ = new EncapsulatedContentInfoStream(contentType_);
      }
    } else {
      // No content stream means no content is embedded, whatever the mode.
      encapContentInfo_ = new EncapsulatedContentInfoStream(contentType_);
    }

    // ASN.1 SEQUENCE
    SEQUENCE seq = new SEQUENCE(blockSize != 0);
    try {
      // Components are added in SignedData order: version, digest algorithms, encapsulated
      // content, [0] certificates, [1] CRLs, signer infos.
      seq.addComponent(new INTEGER(version_));
      seq.addComponent(ASN.createSetOf(digestManager.getDigestAlgorithms()));
      seq.addComponent(encapContentInfo_.toASN1Object());

      if (certSet_ != null) {
        // only add the certificate/attribute block to the SignedData object if the certificate set is not empty
        if (!certSet_.isEmpty()) {
          ASN1Object obj = certSet_.toASN1Object();
          seq.addComponent(new CON_SPEC(0, obj, true));
        }
      }

      // The certificateRevocationLists [1] is optional
      if (crls_ != null) {
        // Only a null CRL array omits [1]; an empty array still writes an empty set.
        ASN1Object obj = ASN.createSetOf(crls_);
        seq.addComponent(new CON_SPEC(1, obj, true));
      }

      seq.addComponent(ASN.createSetOf(signerInfos_));

    } catch (CodingException ex) {
      CMSException cmsEx = new CMSException(ex.toString());
      cmsEx.initCause(ex);
      throw cmsEx;
    }
    return seq;
  }


  /**
   * Writes the encoding of the SignedDataStream object to an OutputStream.
   * The block size set by setBlockSize is used.
   *
   * @param outputStream a OutputStream for writing the encoding of the SignedDataStream object.
   * @exception IOException if an I/O error occurs.
   */
  public void writeTo(OutputStream outputStream)
    throws IOException
  {
    try {
      DerCoder.encodeTo(toASN1Object(), outputStream);
    } catch (CMSException cmsEx) {
      throw new IOException(cmsEx.toString());
    }
  }


  /**
   * Writes the encoding of the SignedDataStream object to an OutputStream.
   *
   * @param outputStream a OutputStream for writing the encoding of the SignedDataStream object.
   * @param blockSize Maximum allowed buffer size in bytes.
   * @exception IOException if an I/O error occurs.
   */
  public void writeTo(OutputStream outputStream, int blockSize)
      throws IOException
  {
    try {
      DerCoder.encodeTo(toASN1Object(blockSize), outputStream);
    } catch (CMSException cmsEx) {
      throw new IOException(cmsEx.toString());
    }
  }


  /**
   * Get a simple string representation for this cms signedData object.
   *
   * @return A string representation for this cms signedData object.
   */
  @Override
  public String toString() {
    return toString(false);
  }


  /**
   * Get a dump of this cms signedData object.
   *
   * @param dump If true, detailed information is included in the string.
   * @return a dump of this cms signedData object.
   */
  public String toString(boolean dump) {

    StringBuffer strbuf = new StringBuffer();

    // version
    strbuf.append("Version: " + version_ + "\n");

    // digest algorithms
    AlgorithmID[] algs = digestManager.getDigestAlgorithms();
    if (algs.length > 0) {
      strbuf.append("digestAlgorithms: ");
      for (int i = 0; i < algs.length; i++) {
        strbuf.append(algs[i].getName() + ",");
      }
      // This removes the trailing comma left by the loop; it runs only when at least one algorithm
      // is listed.
      strbuf.setLength(strbuf.length() - 1);
      strbuf.append("\n");
    }

    // encapsulated content
    strbuf.append("ContentInfo: {\n" + (encapContentInfo_ != null ? encapContentInfo_.toString(dump) : ""));
    strbuf.append("\n}\n");

    // certificate array
    if (certSet_ != null) {
      strbuf.append("certificates: \n" + certSet_);
    }

    //crl array
    if (crls_ != null) {
      strbuf.append("crls: " + crls_.length + "\n");
    }

    // signer infos
    if (dump) {
      int index = 1;
      for (Enumeration e = signerInfos_.elements(); e.hasMoreElements();) {
        strbuf.append("signerInfo " + index + ": {\n");
        strbuf.append(((SignerInfo) e.nextElement()).toString(true) + "}");
        ++index;
      }

    } else {
      strbuf.append("signerInfos: " + signerInfos_.size() + "\n");
    }

    return strbuf.toString();
  }


  /**
   * Verifies and validates the signature over this SignedData at a given index.
   *
   * @param iSignerIndex the index of the SignerInfo
   * @param certVerifier the CertVerifier implementation used to verify and validate the certificate
   * @return the signer's certificate used for verification
   * @exception SignatureException if the signature cannot be verified
   * @exception CertificationException if the signer's certificate cannot be validated
   * @exception TimeStampException if the time-stamp cannot be verified
   * @exception RevocationWarningException if validation results in a revocation warning
   */
  public X509Certificate verifyAndValidate(int iSignerIndex, CertVerifier certVerifier)
      throws SignatureException, CertificationException, TimeStampException, RevocationWarningException {
    // A null verifier is a programming error and is reported as IllegalArgumentException, not as a
    // verification failure.
    if (certVerifier == null) {
      throw new IllegalArgumentException("'certVerifier' cannot be null");
    }

    if ((iSignerIndex < 0) || (iSignerIndex >= signerInfos_.size())) {
      throw new SignatureException("The SingerInfo at index " + iSignerIndex + " does not exist - invalid index");
    }

    SignerInfo oSignerInfo = (SignerInfo) signerInfos_.elementAt(iSignerIndex);

    if (oSignerInfo == null) {
      throw new SignatureException("The SingerInfo at index " + iSignerIndex + " does not exist - invalid index");
    }

    return validateSigner(oSignerInfo, certVerifier, null);
  }

  
  /**
   * Verifies and validates a signature over this SignedData, corresponding to a signer certificate (this way
   * this signer is uniquely identified).
   *
   * @param signerCert the signer's certificate
   * @param certVerifier the CertVerifier implementation used to verify and validate the certificate
   * @return the {@link SignerInfo} corresponding to the signer's certificate
   * @exception SignatureException if the signature cannot be verified
   * @exception CertificationException if the signer's certificate cannot be validated
   * @exception TimeStampException if the time-stamp cannot be verified
   * @exception RevocationWarningException if validation results in a revocation warning
   */
  public SignerInfo verifyAndValidate(X509Certificate signerCert, CertVerifier certVerifier)
    throws SignatureException, CertificationException, TimeStampException, RevocationWarningException
  {
    if (signerCert == null) {
      throw new IllegalArgumentException("'signerCert' cannot be null");
    }

    if (certVerifier == null) {
      throw new IllegalArgumentException("'certVerifier' cannot be null");
    }

    // Signers are matched by identifier only; -1 means no SignerInfo names this certificate.
    int i_signerInfoIndex = findSignerIndex(signerCert);

    if (i_signerInfoIndex < 0) {
      throw new SignatureException("'signerCert' cannot be used for verification/validation, it does not correspond to any SingerInfo");
    }

    SignerInfo oSignerInfo = (SignerInfo) signerInfos_.get(i_signerInfoIndex);

    if (oSignerInfo == null) {
      throw new SignatureException("'signerCert' cannot be used for verification/validation, it does not correspond to any SingerInfo");
    }


    validateSigner(oSignerInfo, certVerifier, signerCert);
    return oSignerInfo;
  }
  
  
  /**
   * Certificate lookup order is the given certificate, then the certificate set, then the
   * verifier's trust anchors. The signature is checked before any certificate validation.
   */
  private X509Certificate validateSigner(SignerInfo oSignerInfo, CertVerifier certVerifier,
      X509Certificate verificationCert)
      throws SignatureException, CertificationException, TimeStampException
  {
    CertificateIdentifier signerIdentifier = oSignerInfo.getSignerIdentifier();
    // find signing/verifying certificate
    X509Certificate signingCertificate;
    if (verificationCert != null) {
      signingCertificate = verificationCert;
    } else {
      signingCertificate = certSet_.getX509Certificate(signerIdentifier);
    }

    if (signingCertificate == null) {
      // search explicitly in trust anchors
      X509Certificate[] aoTrustAnchors = certVerifier.getCertificateStore().getTrustedCertificates();

      signingCertificate = findCertificate(aoTrustAnchors, signerIdentifier);

      if (signingCertificate == null) {
        throw new SignatureException("Unable to find the verification certificate for signer '" + signerIdentifier + "'");
      }
    }

    byte[] signatureValue = oSignerInfo.getSignatureValue();
    
    try {
      // first, verify the signature
      verify(signingCertificate.getPublicKey(), signerInfos_.indexOf(oSignerInfo));
    } catch (SignatureException se) {
      throw new SignatureException("Signature verification failed using certificate '" + signerIdentifier +"': "+ se.getMessage(), se);
    }

    // verification has succeeded, now check the signing time
    
    Attribute timeStampTokenAttribute = oSignerInfo.getUnsignedAttribute(ObjectID.timeStampToken);
    if (timeStampTokenAttribute == null) {
      // no time stamp token included, so validate signer cert against current DateAndTime 
      try {
        certVerifier.validate(signingCertificate);
      } catch (CertificationException ce) {
        throw new CertificationException("Validation of the signer's certificate failed, so the signature cannot be trusted", ce);
      }
    }
    else {
      TimeStampToken timeStampToken = null;
      try {
        // Only the first value of the time-stamp attribute is used.
        timeStampToken = new CMSTimeStampToken(timeStampTokenAttribute.getValue()[0]);
      }
      catch (CodingException ce) {
        throw new TimeStampException("The signature is time-stamped with an improperly formatted time-stamp", ce); 
      }

      TimeStampVerifier timeStampVerifier = new TimeStampVerifier(certVerifier);
      // The token must cover this SignerInfo's signature value. The signer certificate is then
      // validated at the token's generation time instead of the current time.
      timeStampVerifier.verify(signatureValue, timeStampToken);  // verify the TSA's signature over the signature

      // now validate the signer cert with the time-stamp token
      try {
        certVerifier.validate(signingCertificate, timeStampToken.getTstInfo().getGenTime());
      } catch (RevocationWarningException rw) {
        // Rethrown as is, so callers can tell a revocation warning apart from a failed validation.
        throw rw;
      } catch (CertificationException ce) {
        throw new CertificationException("Validation of the signer's certificate failed, so the signature cannot be trusted", ce);
      }
    }
    return signingCertificate;
  }


  /**
   * Returns null for a null array and skips null entries. The first certificate the identifier
   * matches wins.
   */
  private static X509Certificate findCertificate(X509Certificate[] aoCerts, final CertificateIdentifier signerIdentifier) {
    if (aoCerts == null) {
      return null;
    }
    for (X509Certificate oCert : aoCerts) {
      if (oCert == null)  {
        continue;
      }

      if (signerIdentifier.identifiesCert(oCert)) {
        return oCert;
      }
    }
    return null;
  }

} // SignedDataStream
