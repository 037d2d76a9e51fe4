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
 * This class represents the signed data CMS object.
 * It supports streaming of the content.
 * Streaming version can be used in two modes:
 * <ul>
 * <li>in the encoding mode - you construct SignedData object and set the content.
 * To write the complete ASN.1 object into an output stream you call writeTo() method.</li>
 * <li>in the decoding mode - you construct SignedData object by passing a stream representation to the 
 * SignedDataStream(InputStream) constructor. The content is then available through the
 * input stream returned by getInputStream(); the remaining components are parsed after the
 * content has been read completely.
 * Parameter <b>blockSize</b> at setBlockSize or toASN1Object methods is used to set the size of the
 * block. If it is -1, than a default size is taken.
 * If it is 0, than no block size is used - the whole content is read in byte array.</li>
 * </ul>
 */

public class SignedDataStream implements ContentStream, EOFListener, SignedContentSource {

  /**
   * debug switch.
   */
  private static boolean debugMode_ = false;

  static {
    // ANDed with the global debug mode, so it is on only when both switches are on.
    debugMode_ &= DebugCMS.getDebugMode();
  }

  /**
   * Content is carried inside the encoded SignedData.
   */
  public static final int IMPLICIT = 1;

  /**
   * Content is not carried; only its type is encoded.
   */
  public static final int EXPLICIT = 2;

  /**
   * the version.
   */
  protected int version_ = 1;

  /**
   * the algorithmIdentifiers.
   */
  DigestManager digestManager = new DigestManager(this);

  /**
   * the content type oid.
   */
  protected ObjectID contentType_;

  /**
   * the content info.
   */
  protected EncapsulatedContentInfoStream encapContentInfo_;

  /**
   * the certificates.
   */
  protected CertificateSet certSet_;

  /**
   * the CRL's.
   */
  protected X509CRL[] crls_;

  /**
   * the signer info.
   */
  protected java.util.Vector signerInfos_;

  /**
   * the stream decoded.
   */
  protected DerInputStream thisObject_;

  /**
   * the inputStream representing of the content.
   */
  protected InputStream inputStream_;

  /**
   * the mode (IMPLICIT or EXPLICIT content.
   */
  protected int mode_ = IMPLICIT;

  /**
   * default block size used.
   */
  protected int blockSize_;

  /**
   * the SecurityProvider.
   */
  protected SecurityProvider securityProvider_;

  // constructor

  /**
   * creates an content of <code>SignedData</code>. Content is empty.
   */
  protected SignedDataStream() {
    signerInfos_ = new java.util.Vector();
    certSet_ = new CertificateSet();
    blockSize_ = -1;
    securityProvider_ = SecurityProvider.getSecurityProvider();
  }

  /**
   * creates an content of <code>SignedData</code> for specified content-type.
   * Content is empty.
   *
   * @param type
   *          the type of the encapsulated content.
   */
  public SignedDataStream(ObjectID type) {
    this();
    mode_ = EXPLICIT;
    contentType_ = type;

    // CMS requires SignedData version 3 when the encapsulated content type is not id-data.
    if (!contentType_.equals(ObjectID.cms_data)) {
      version_ = 3;
    }
  }

  /**
   * Constructs an <code>SignedData</code> for specified input data stream.
   *
   * @param in
   *          the InputStream to sign.
   * @param mode
   *          EXPLICIT or IMPLICIT.
   */
  public SignedDataStream(InputStream in, int mode) {
    this();
    // id-data keeps the default version 1.
    contentType_ = ObjectID.cms_data;
    inputStream_ = in;
    mode_ = mode;
  }

  /**
   * Constructs an <code>SignedData</code> for specified input data stream.
   *
   * @param in
   *          the InputStream to sign.
   * @param type
   *          the type of the encapsulated content.
   * @param mode
   *          EXPLICIT or IMPLICIT.
   */
  public SignedDataStream(InputStream in, ObjectID type, int mode) {
    this();
    contentType_ = type;
    inputStream_ = in;
    mode_ = mode;

    // Same version rule as in the content-type constructor.
    if (!contentType_.equals(ObjectID.cms_data)) {
      version_ = 3;
    }
  }

  /**
   * Creates an instance of <code>SignedData</code> from a byte stream.
   *
   * @param in
   *          the signed data input stream in DER-coded form.
   *
   * @exception CMSParsingException
   *              if <code>SignedData</code> could not be parsed.
   * @exception IOException
   *              if an error occurs while reading from the input stream.
   */
  public SignedDataStream(InputStream in) throws CMSParsingException, IOException {
    this();
    decode(in);
  }

  /**
   * Constructs an <code>SignedData</code> for specified input data stream.
   *
   * @param in
   *          the InputStream to sign.
   * @param digestAlgorithms
   *          the used digest algorithms.
   */
  public SignedDataStream(InputStream in, AlgorithmID[] digestAlgorithms) throws IOException {
    this();
    contentType_ = ObjectID.cms_data;
    inputStream_ = in;
    mode_ = EXPLICIT;
    digestManager = new DigestManager(this, digestAlgorithms);
    try {
      // The content is digested as the caller reads this stream, so its digests are ready once the
      // stream has been consumed.
      inputStream_ = digestManager.wrapInputStream(inputStream_, true);
    } catch (NoSuchAlgorithmException ex) {
      throw new IOException("No implementation for hash algorithm: " + ex.getMessage());
    }
  }

  /**
   * Decodes the DER-encoded SignedData object from the specified InputStream.
   * Decodes only mandatory part of the SignedData object - all but the content part.
   *
   * @param in
   *          the InputStream representation to be read from.
   * @exception IOException
   *              an IO error occurred during reading from the stream.
   * @exception CMSParsingException
   *              if error parsing input.
   */
  public void decode(InputStream in) throws IOException, CMSParsingException {

    // An existing DerInputStream is reused so reading continues from its current position.
    if (in instanceof DerInputStream) {
      thisObject_ = (DerInputStream) in;
    } else {
      thisObject_ = new DerInputStream(in);
    }
    // From here on, thisObject_ reads inside the SignedData SEQUENCE, so the fields below must be
    // read in CMS order: version, digestAlgorithms, encapContentInfo, then the optional [0] and
    // [1] fields, then signerInfos.
    thisObject_ = thisObject_.readSequence();

    version_ = thisObject_.readInteger().intValue();

    ASN1Object asn;
    try {
      asn = DerCoder.decode(thisObject_);
      // The digest algorithms must be known before the content stream is wrapped, because the
      // wrapper computes one digest per listed algorithm. The AlgorithmID class is loaded once and
      // cached in a static field.
      digestManager.setDigestAlgorithms((AlgorithmID[]) ASN.parseSequenceOf(asn, algorithmIdClass == null ? (algorithmIdClass = loadClass("iaik.asn1.structures.AlgorithmID")) : algorithmIdClass));
    } catch (CodingException ex) {
      throw new IOException("Error parsing digest algorithms!");
    }

    encapContentInfo_ = new EncapsulatedContentInfoStream(thisObject_);
    contentType_ = encapContentInfo_.getContentType();

    // Without encapsulated content (a detached signature) there is no content stream whose end
    // would trigger parsing, so the trailing components are parsed right away and the object is
    // treated as EXPLICIT.
    if (!encapContentInfo_.hasContent()) {
      mode_ = EXPLICIT;
      this.notifyEOF();
      return;
    } 
    
    inputStream_ = encapContentInfo_.getContentInputStream();
    try {
      inputStream_ = digestManager.wrapInputStream(inputStream_, true);
    } catch (NoSuchAlgorithmException ex) {
      throw new IOException("No implementation for hash algorithm: " + ex.getMessage());
    }
    // The EOF notifier is the outermost wrapper, so every content byte has passed through the
    // digests before notifyEOF parses the signer infos. Certificates, CRLs and signer infos stay
    // unset until the caller has read the content stream to its end.
    inputStream_ = new NotifyEOFInputStream(inputStream_);
    ((NotifyEOFInputStream) inputStream_).addEOFListener(this);
  }

  /**
   * Parses the components following the content (certificates, CRLs and signer infos).
   */
  public void notifyEOF() throws IOException  {    
    try {
      while (thisObject_.nextIsContextSpecific()) {
        int implTag;
        // The [0] certificates and [1] CRLs fields are implicitly tagged, so they are read back
        // with the universal SET tag (17) in place of the context tag.
        implTag = thisObject_.readContextSpecific(17);
        switch (implTag) {
          case 0:
            certSet_ = new CertificateSet(thisObject_);
            break;
          case 1:
            DerInputStream in = thisObject_.readSet();
            Vector crls = new Vector();
            try {
              while (in.nextTag() > -1) {
                crls.addElement(new X509CRL(in));
              }
            } catch (Exception ex) {
              throw new IOException("Cannot parse crl: " + ex.getMessage());
            }
            crls_ = new X509CRL[crls.size()];
            crls.copyInto(crls_);
            break;

          default:
            throw new CMSParsingException("Invalid implicit tag " + implTag + "!");
        }
      }

      // The signerInfos SET is mandatory; if it is missing, decoding fails with a CodingException.
      signerInfos_ = Util.getVector(ASN.parseSequenceOf(DerCoder.decode(thisObject_), signerInfoClass == null ? (signerInfoClass = loadClass("iaik.cms.SignerInfo")) : signerInfoClass));

      // Each decoded SignerInfo gets this object as its digestCalculator, so verification uses the
      // digests computed while the content was streamed.
      Object[] infos = Util.toArray(signerInfos_);
      for (int i = 0; i < infos.length; i++) {
        ((SignerInfo) infos[i]).digestCalculator = this;
      }

      // Nothing may follow the signerInfos; any further element is rejected.
      if (thisObject_.nextTag() > 0) {
        throw new IOException("Invalid SignedData object. To may components!");
      }
    } catch (CodingException ex) {
      throw new IOException("Error parsing Object! " + ex.getMessage());
    } catch (CMSParsingException ex) {
      throw new IOException("Error parsing Object! " + ex.getMessage());
    }
  }

  public int getMode() {
    return this.mode_;
  }

  public byte[] getMessageDigest(AlgorithmID type) throws NoSuchAlgorithmException {
    return digestManager.getMessageDigest(type);
  }

  public void setMessageDigest(AlgorithmID type, byte[] data) throws NoSuchAlgorithmException {
    digestManager.setMessageDigest(type, data);
  }

  /**
   * sets the block size to read content to be digested. Values are as follows: -
   * 1 - a default size is taken 0 - no block size is used - the whole content
   * is read in byte array other values - set the size of the block.
   *
   * @param size
   *          the size of the block.
   */
  public void setBlockSize(int size) {
    blockSize_ = size;
  }

  public int getBlockSize() {
    return blockSize_;
  }

  public void setInputStream(InputStream inputStream) {
    inputStream_ = inputStream;
  }

  public InputStream getInputStream() {
    return inputStream_;
  }

  /**
   * this method returns the content type OID of this content.
   *
   * @return the content type OID of this content.
   */
  public ObjectID getContentType() {
    // Always the SignedData type; the type of the carried content comes from
    // getEncapsulatedContentType.
    return ObjectID.cms_signedData;
  }

  /**
   * Gets the content type of the encapsulated content.
   *
   * @return the content type of the encapsulated content.
   */
  public ObjectID getEncapsulatedContentType() {
    return contentType_;
  }

  /**
   * Sets the array of certificates in this <code>SignedDataStream</code>
   * object.
   *
   * @param certificates
   *          the array of certificates.
   */
  public void setCertificates(Certificate[] certificates) {
    certSet_.setCertificates(certificates);
  }

  /**
   * Sets the CertificateSet in this <code>SignedDataStream</code> object.
   *
   * @param certSet
   *          the CertificateSet with certificates.
   */
  public void setCertificateSet(CertificateSet certSet) {
    certSet_ = certSet;
    // Attribute certificates require SignedData version 3.
    if (certSet_.containsAttributeCertificates()) {
      version_ = 3;
    }
  }

  /**
   * Sets the CRLs in this <code>SignedDataStream</code> object.
   *
   * @param crls
   *          the array of CRLs.
   */
  public void setCRLs(X509CRL[] crls) {
    crls_ = crls;
  }

  /**
   * Sets the given array of <code>SignerInfo</code>s.
   *
   * @param signerInfos
   *          the array of <code>SignerInfo</code> objects.
   */
  public void setSignerInfos(SignerInfo[] signerInfos) throws NoSuchAlgorithmException {
    // If adding an element throws, the elements before it remain in the list.
    signerInfos_.removeAllElements();
    for (int i = 0; i < signerInfos.length; i++) {
      addSignerInfo(signerInfos[i]);
    }
  }

  /**
   * Adds a <code>SignerInfo</code> to the list of <code>SignerInfos</code>
   * .
   *
   * @param signerInfo
   *          the SignerInfo to add.
   */
  public void addSignerInfo(SignerInfo signerInfo) throws NoSuchAlgorithmException {
    signerInfo.digestCalculator = this;
    AlgorithmID digestAlgorithm = signerInfo.getDigestAlgorithm();
    // Signers that share a digest algorithm share one digest; the algorithm is listed only once.
    if (!digestManager.containsDigestAlgorithm(digestAlgorithm)) {
      digestManager.addDigestAlgorithm(digestAlgorithm);
    }
    // In EXPLICIT mode the stream is wrapped again on each call so the digest of a newly added
    // algorithm is computed too. Signer infos must therefore be added before the content is read.
    if (mode_ == EXPLICIT) {
      inputStream_ = digestManager.wrapInputStream(inputStream_, false);
    }

    signerInfos_.addElement(signerInfo);
    // One version 3 signer info raises the SignedData version to 3. Nothing here lowers it again.
    if (signerInfo.getVersion() == 3) {
      version_ = 3;
    }
  }

  /**
   * Gets the syntax version number from the <code>SignedDataStream</code>
   * object.
   *
   * @return the syntax version number.
   */
  public int getVersion() {
    return version_;
  }

  /**
   * Gets the digest algorithms specified in this <code>SignedDataStream</code>
   * object.
   *
   * @return the array of digest algorithms.
   */
  public AlgorithmID[] getDigestAlgorithms() {
    return digestManager.getDigestAlgorithms();
  }

  /**
   * Gets the certificates contained in this <code>SignedDataStream</code>
   * object. The returned array also includes attribute certificates.
   *
   * @return the array of certificates.
   */
  public Certificate[] getCertificates() {
    return certSet_.getCertificates();
  }

  /**
   * Gets the X.509 public key certificates contained in this
   * <code>SignedDataStream</code> object.
   *
   * @return the array of X.509 certificates.
   */
  public X509Certificate[] getX509Certificates() {
    return certSet_.getX509Certificates();
  }

  /**
   * Gets the attribute certificates contained in this <code>SignedDataStream</code>
   * object.
   *
   * @return the array of attribute certificates.
   */
  public AttributeCertificate[] getAttributeCertificates() {
    return certSet_.getAttributeCertificates();
  }

  /**
   * Gets the CertificateSet contained in this <code>SignedDataStream</code>
   * object.
   *
   * @return the CertificateSet.
   */
  public CertificateSet getCertificateSet() {
    return certSet_;
  }

  /**
   * Verifies a signature with the given public key.
   *
   * @param key
   *          the public key used to verify the signature.
   * @param signerInfoIndex
   *          index to the signature to verify.
   *
   * @exception SignatureException
   *              if signature could not be verified.
   */
  public void verify(java.security.PublicKey key, int signerInfoIndex) throws SignatureException {
    // Rejects indexes outside 0..size-1 before elementAt is reached.
    if (signerInfoIndex < 0 || signerInfoIndex >= signerInfos_.size()) {
      throw new SignatureException("SignerInfo does not exist. Wrong index.");
    }

    SignerInfo signerInfo = (SignerInfo) signerInfos_.elementAt(signerInfoIndex);

    try {
      if (!signerInfo.verifySignature(key)) {
        throw new SignatureException("Signature verification error: wrong signature value!");
      }
    } catch (SignatureException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new SignatureException("Error verifying the signature: " + ex.getMessage());
    }
  }

  /**
   * Verifies a signature. Returns the signer's certificate.
   *
   * @param signerInfoIndex
   *          index to the signature to verify.
   *
   * @exception SignatureException
   *              if signature or public key could not be verified.
   */
  public X509Certificate verify(int signerInfoIndex) throws SignatureException {
    if (signerInfoIndex < 0 || signerInfoIndex >= signerInfos_.size()) {
      throw new SignatureException("SignerInfo does not exist. Wrong index.");
    }

    SignerInfo signerInfo = (SignerInfo) signerInfos_.elementAt(signerInfoIndex);

    try {
      X509Certificate cert = getCertificate(signerInfo.getSignerIdentifier());
      if (cert == null) {
        throw new SignatureException("Certificate for verifying the signature not found!");
      }

      verify(cert.getPublicKey(), signerInfoIndex);

      return cert;
    } catch (Exception ex) {
      throw new SignatureException(ex.getMessage());
    }
  }

  /**
   * Verifies a signature. Returns the signer's SignerInfo.
   *
   * @param signerCert
   *          certificate of the signer.
   *
   * @exception SignatureException
   *              if signature or public key could not be verified.
   */
  public SignerInfo verify(X509Certificate signerCert) throws SignatureException {
    // Uses the first signer info that identifies this certificate.
    int index = findSignerIndex(signerCert);
    if (index == -1) {
      throw new SignatureException("Cannot do verification. No signer for this certificate!");
    }

    verify(signerCert.getPublicKey(), index);
    return (SignerInfo) signerInfos_.elementAt(index);
  }

  /**
   * Searches the SignerInfo for specified certificate (the SignerInfo
   * corresponding to the certificate). Returns the index of the SignerInfo.
   */
  private int findSignerIndex(X509Certificate cert) {
    // Returns the index of the first signer info whose identifier matches the certificate, or -1
    // if none does.
    Enumeration en = signerInfos_.elements();
    int signerInfoIndex = 0;

    while (en.hasMoreElements()) {
      SignerInfo signerInfo = (SignerInfo) en.nextElement();
      if (signerInfo.getSignerIdentifier().identifiesCert(cert)) {
        return signerInfoIndex;
      }

      signerInfoIndex++;
    }

    return -1;
  }

  /**
   * return the signed digest of the specified SignerInfo.
   *
   * @param signerInfoIndex
   *          the index of the SignerInfo.
   *
   * @return the SignedDigest.
   */
  public byte[] getSignedDigest(int signerInfoIndex) throws CMSException {
    // An index outside the vector makes elementAt throw ArrayIndexOutOfBoundsException.
    SignerInfo signer = (SignerInfo) signerInfos_.elementAt(signerInfoIndex);
    if (signer == null) {
      throw new ArrayIndexOutOfBoundsException("Wrong signerInfoIndex: " + signerInfoIndex);
    }

    return signer.getSignedDigest();
  }

  /**
   * Gets the X.509 certificate contained in this <code>SignedDataStream</code>
   * object corresponding to a certificate identifier.
   *
   * @param id
   *          the certificate identifier of the certificate to be retrieved
   *
   * @return the X.509 certificate.
   */
  public X509Certificate getCertificate(CertificateIdentifier id) throws CMSException {
    // Throws rather than returning null when no certificate matches.
    if (certSet_ == null) {
      throw new CMSException("Certificate not found!");
    }

    X509Certificate cert = certSet_.getX509Certificate(id);

    if (cert == null) {
      throw new CMSException("Certificate not found!");
    }

    return cert;
  }

  /**
   * Gets the CRLs contained in this <code>SignedDataStream</code> object.
   *
   * @return the array of CRLs.
   */
  public X509CRL[] getCRLs() {
    return crls_;
  }

  /**
   * Gets the SignerInfos in this <code>SignedDataStream</code> object.
   *
   * @return the array of SignerInfos.
   */
  public SignerInfo[] getSignerInfos() {
    return (SignerInfo[]) Util.toArray(signerInfos_, signerInfoClass == null ? (signerInfoClass = loadClass("iaik.cms.SignerInfo")) : signerInfoClass);
  }

  /**
   * Returns the DER coded structure of this <code>SignedDataStream</code>
   * object. Uses the block size for reading the content set by setBlockSize
   * method.
   *
   * @return a ASN1Object representing this <code>SignedDataStream</code>
   *         object.
   *
   * @exception CMSException
   *              if no <code>SignerInfos</code> or content is specified.
   */
  public ASN1Object toASN1Object() throws CMSException {
    return toASN1Object(-1);
  }

  /**
   * Returns the DER coded structure of this <code>SignedDataStream</code>
   * object. Uses the block size for reading the content set as the parameter of
   * this method.
   *
   * @param blockSize -1 for default size, 0 for no block size or the size of the block.
   * @return a ASN1Object representing this <code>SignedDataStream</code>
   *         object.
   *
   * @exception CMSException
   *              if no <code>SignerInfos</code> or content is specified.
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    // A negative argument falls back to the value from setBlockSize, which defaults to -1.
    if (blockSize < 0) {
      blockSize = blockSize_;

    }
    if (signerInfos_ == null) {
      throw new CMSException("No SignerInfo specified!");
    }

    // In IMPLICIT mode the content is wrapped here, so it is digested as it is read out during
    // encoding.
    if (mode_ == IMPLICIT) {
      try {
        inputStream_ = digestManager.wrapInputStream(inputStream_, true);
      } catch (NoSuchAlgorithmException ex) {
        throw new CMSException("No implementation for hash algorithm: " + ex.getMessage());
      }
    }
    if (inputStream_ != null) {
      // Block size 0 buffers the whole content in memory, 1024 bytes per read. In IMPLICIT mode
      // the buffering read also feeds the digests.
      if (blockSize == 0) {
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        try {
          int n = inputStream_.read(buffer);
          while (n >= 0) {
            buff.write(buffer, 0, n);
            n = inputStream_.read(buffer);
          }
        } catch (IOException ex) {
          throw new CMSException("input error: " + ex.toString());
        }

        inputStream_ = new ByteArrayInputStream(buff.toByteArray());
      }
      // Only IMPLICIT embeds the content; EXPLICIT emits the content type alone.
      if (mode_ == IMPLICIT) {
        encapContentInfo_ = new EncapsulatedContentInfoStream(inputStream_, contentType_);
        encapContentInfo_.setBlockSize(blockSize);
      } else {
        encapContentInfo_ = new EncapsulatedContentInfoStream(contentType_);
      }
    } else {
      encapContentInfo_ = new EncapsulatedContentInfoStream(contentType_);
    }
    // The SEQUENCE uses indefinite-length encoding unless blockSize is 0, when the buffered
    // content allows definite lengths.
    SEQUENCE seq = new SEQUENCE(blockSize != 0);
    try {
      seq.addComponent(new INTEGER(version_));
      seq.addComponent(ASN.createSetOf(digestManager.getDigestAlgorithms()));
      seq.addComponent(encapContentInfo_.toASN1Object());

      // The certificates field is written only when the set is non-empty. The CRLs field below is
      // written for any non-null array, even an empty one.
      if (certSet_ != null && !certSet_.isEmpty()) {
        seq.addComponent(new CON_SPEC(0, certSet_.toASN1Object(), true));
      }

      if (crls_ != null) {
        // push the CRLs into a SET container
        ASN1Object set = ASN.createSetOf(crls_);
        seq.addComponent(new CON_SPEC(1, set, true));
      }

      seq.addComponent(ASN.createSetOf(signerInfos_));
    } catch (CodingException ex) {
      throw new CMSException(ex.toString());
    }
    return seq;
  }

  /**
   * Writes the DER coded <code>SignedDataStream</code> object to the
   * specified OutputStream. Uses the block size for reading the content set by
   * setBlockSize method.
   *
   * @param out
   *          the OutputStream to write to.
   *
   * @exception IOException
   *              if an IO error occurs while writing to the stream.
   */
  public void writeTo(OutputStream out) throws IOException {
    try {
      // Uses the block size set by setBlockSize, since toASN1Object() passes -1.
      DerCoder.encodeTo(toASN1Object(), out);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Writes the DER coded <code>SignedDataStream</code> object to the
   * specified OutputStream. Uses the block size for reading the content set as a parameter of this method.
   *
   * @param out
   *          the OutputStream to write to.
   *
   * @exception IOException
   *              if an IO error occurs while writing to the stream.
   */
  public void writeTo(OutputStream out, int blockSize) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(blockSize), out);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Returns a String representation of the SignedDataStream object.
   *
   * @return the String representation of the SignedDataStream object.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Returns a String representation of the SignedDataStream object.
   *
   * @param verbose
   *          if true then return a more verbose representation
   * @return the String representation of the SignedDataStream object.
   */
  public String toString(boolean verbose) {
    StringBuffer buf = new StringBuffer();
    buf.append("Version: " + version_ + "\n");

    AlgorithmID[] digestAlgos = digestManager.getDigestAlgorithms();

    if (digestAlgos.length > 0) {
      buf.append("digestAlgorithms: ");

      for (int i = 0; i < digestAlgos.length; i++) {
        buf.append(digestAlgos[i].getName() + ",");
      }

      // Drops the trailing comma; the length check above guarantees at least one name was
      // appended.
      buf.setLength(buf.length() - 1);
      buf.append("\n");
    }

    buf.append("ContentInfo: {\n" + (encapContentInfo_ != null ? encapContentInfo_.toString(verbose) : ""));

    buf.append("\n}\n");

    if (certSet_ != null) {
      buf.append("certificates: \n" + certSet_);
    }

    if (crls_ != null) {
      buf.append("crls: " + crls_.length + "\n");
    }

    if (verbose) {
      int cnt = 1;
      for (Enumeration en = signerInfos_.elements(); en.hasMoreElements(); cnt++) {
        buf.append("signerInfo " + cnt + ": {\n");
        buf.append(((SignerInfo) en.nextElement()).toString(true) + "}");
      }
    } else {
      buf.append("signerInfos: " + signerInfos_.size() + "\n");
    }

    return buf + "";
  }

  // SIGNED CONTENT API ===========================

  /**
   * {@inheritDoc}
   * @see iaik.cms.SignedContentSource#verifyAndValidate(int, CertVerifier)
   */
  public X509Certificate verifyAndValidate(int signerInfoIndex, CertVerifier certVerifier) throws SignatureException, CertificationException, TimeStampException, RevocationWarningException {
    if (certVerifier == null) { 
      throw new IllegalArgumentException("'certVerifier' cannot be null");
    }
    // Index is checked against the current signer infos. When decoding, they exist only after the
    // content has been read.
    if (signerInfoIndex < 0 || signerInfoIndex >= signerInfos_.size()) {
      throw new SignatureException("The SingerInfo at index " + signerInfoIndex + " does not exist - invalid index");
    }

    SignerInfo signerInfo = (SignerInfo) signerInfos_.elementAt(signerInfoIndex);
    if (signerInfo == null) {
      throw new SignatureException("The SingerInfo at index " + signerInfoIndex + " does not exist - invalid index");
    }
    return validateSigner(signerInfo, certVerifier, null);
  }

  /**
   * {@inheritDoc} 
   * @see iaik.cms.SignedContentSource#verifyAndValidate(X509Certificate, CertVerifier)
   */
  public SignerInfo verifyAndValidate(X509Certificate signerCert, CertVerifier certVerifier) throws SignatureException, CertificationException, TimeStampException, RevocationWarningException {
    if (signerCert == null) {
      throw new IllegalArgumentException("'signerCert' cannot be null");
    }
    if (certVerifier == null) { 
      throw new IllegalArgumentException("'certVerifier' cannot be null");
    }
    int signerInfoIndex = findSignerIndex(signerCert);
    if (signerInfoIndex < 0) {
      throw new SignatureException("'signerCert' cannot be used for verification/validation, it does not correspond to any SingerInfo");
    }
    SignerInfo signerInfo = (SignerInfo)signerInfos_.get(signerInfoIndex);
    if (signerInfo == null) {
      throw new SignatureException("'signerCert' cannot be used for verification/validation, it does not correspond to any SingerInfo");
    }

    validateSigner(signerInfo, certVerifier, signerCert);
    return signerInfo;
  }

  /**
   * Verifies the signer signature and validates the signer cert. 
   * If any of the steps is not passed it throws the relevant exception, 
   * otherwise it returns the signer certificate.
   */
  private X509Certificate validateSigner(SignerInfo signerInfo, CertVerifier certVerifier, X509Certificate signerCert) throws SignatureException, CertificationException, TimeStampException {
    // Step 1.
    // Obtain the verification certificate

    CertificateIdentifier identifier = signerInfo.getSignerIdentifier();

    // Lookup order for the signer certificate: the one passed in, then the certificates carried in
    // the message, then the verifier's trusted certificates.
    if (signerCert == null) {
      signerCert = certSet_.getX509Certificate(identifier);
      // if there is no cert in the stream, we look in the internal trust store
      if (signerCert == null) {
        signerCert = findCertificate(certVerifier.getCertificateStore().getTrustedCertificates(), identifier);
        if (signerCert == null) {
          // so the cert was nowhere to find!
          throw new SignatureException("Unable to find the verification certificate for signer '" + identifier + "'");
        }
      }
    }
    // Step 2.
    // Verify the signature

    // obtain the signature value for later time-stamp validation
    byte[] signatureValue = signerInfo.getSignatureValue();

    try {
      // The signature of this signer info is checked with the certificate's public key.
      verify(signerCert.getPublicKey(), signerInfos_.indexOf(signerInfo));
    } catch (SignatureException ex) {
      throw new SignatureException("Signature verification failed using certificate '" + identifier + "': " + ex.getMessage());
    }

    Attribute timeStampTokenAttr = signerInfo.getUnsignedAttribute(ObjectID.timeStampToken);
    // if unsigned attributes do not contain a Time-Stamp Token, 
    // we can validate the signer's cert now

    if (timeStampTokenAttr == null) { // the signature is not time-stamped
      // Without a time-stamp, the certificate is validated with no reference time given.
      try {
        certVerifier.validate(signerCert);
      } catch (RevocationWarningException ex) {
        throw ex;
      } catch (CertificationException ex) {
        throw new CertificationException("Validation of the signer's certificate failed, so the signature cannot be trusted", ex);
      }
      return signerCert;
    }

    // Step 3: validate Time-Stamp Token

    // convert the Attribute into a TimeStampToken
    TimeStampToken tsToken;
    try {
      // Only the first value of the time-stamp attribute is used.
      tsToken = new CMSTimeStampToken(timeStampTokenAttr.getValue()[0]);
      // we may throw DER coding exception, so we need to catch such exceptions and wrap into the appropriate TimeStampException
    } catch (CodingException ex) {
      throw new TimeStampException("The signature is time-stamped with an improperly formatted time-stamp", ex);
    }

    // verify the time-stamp token
    new TimeStampVerifier(certVerifier).verify(signatureValue, tsToken);

    // validate the signer's certificate using the time-stamp's time
    try {
      // Validating at the time-stamp's generation time accepts a signer certificate that was valid
      // when the signature was time-stamped.
      certVerifier.validate(signerCert, tsToken.getTstInfo().getGenTime());        
    } catch (RevocationWarningException ex) {
      throw ex;
    } catch (CertificationException ex) {
      throw new CertificationException("Validation of the signer's certificate failed, so the signature cannot be trusted", ex);
    }
    
    return signerCert;
  }

  //========================================

  /**
   * look for certificate in the trust store 
   */
  private static X509Certificate findCertificate(X509Certificate[] trustedCerts, CertificateIdentifier certIdentifier) {
    if (trustedCerts == null) {
      return null;
    }
    // Null entries are skipped; the first matching certificate wins.
    for (X509Certificate trustedCert: trustedCerts) {
      if (trustedCert != null && certIdentifier.identifiesCert(trustedCert)) {
        return trustedCert;
      }
    }
    return null;
  }

  //========================================

  static Class algorithmIdClass;
  static Class signerInfoClass;


  /**
   * uses to load classes.
   *
   * @param className
   *          the class name
   */
  static Class loadClass(String className) {
    try {
      // A missing class is reported as NoClassDefFoundError, an Error, so callers need not catch a
      // checked exception.
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }


}


/* end class SignedDataStream */
