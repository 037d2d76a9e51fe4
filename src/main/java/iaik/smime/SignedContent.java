package iaik.smime;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.RevocationWarningException;
import com.solrator.toolkit.exceptions.TimeStampException;
import com.solrator.toolkit.timestamp.TimeStampClient;
import com.solrator.toolkit.x509.CertVerifier;

import iaik.DebugCMS;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.utils.InternalErrorException;
import iaik.utils.LineInputStream;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.Certificate;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.ParseException;

/**
 * Represents signed data. This content can either be sent as a multipart/signed
 * MIME message or transmitted as an opaque attachment (smime.p7m).
 *
 * To send the content to a recipient, only <code>writeTo()</code> must be called.
 */

public class SignedContent extends javax.mail.internet.MimeMultipart implements SMimeContentType {

  /**
   * Block size handed to SMimeSigned.writeTo for attachments. The value 0 lets the underlying
   * stream choose.
   */
  private int blockSize = 2048;

  SMimeSigned signedData;
  DataHandler dataHandler;

  /**
   * Chooses the layout. True gives opaque application/pkcs7-mime; false gives multipart/signed
   * with a detached signature part.
   */
  boolean asAttachment = true;
  /**
   * Set true only when reading opaque signed data. The detached reader and the creating
   * constructors leave it false.
   */
  boolean fromMime = false;

  String smimeType;
  SMimeContentType parent;

  public static final String SIGNED_DATA = "signed-data";
  public static final String CERTS_ONLY = "certs-only";

  /**
   * Set when getDataHandler parses the signed content or when writeTo builds the entity to sign.
   * getContentInputStream needs it.
   */
  MimeMessage message;

  String contentTransferEncoding;
  Header[] headers;

  private Session session;

  private static boolean debugMode = false;

  static {
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  /**
  * Use this constructor to create signed content. This constructor sets the attachment flag and the S/MIME type.
  * Before writeTo the content must be set by means of setText(),
  * setContent(Object, String)... or by setDataHandler(DataHandler).
  * @param asAttachment If true, this object will be sent as attachment; data will not be encapsulated within S/MIME message.
  * @param smimeType the S/MIME type; "certs-only" always forces sending as attachment.
  */
  public SignedContent(boolean asAttachment, String smimeType) {
    // The "signed" subtype makes the inherited content type multipart/signed with a boundary,
    // which getMicalgContentType builds on.
    super("signed");

    this.asAttachment = asAttachment;
    if (smimeType!=null) {
      this.smimeType = smimeType.trim();

      if(this.smimeType.length() > 0)
        if(CERTS_ONLY.equals(this.smimeType)) {
          // certs-only carries no content to sign, so it is always marked as an attachment.
          this.asAttachment = true;
        }
    }

    if (this.asAttachment) {

      // The content stream is supplied later, in writeTo, through a pipe.
      signedData = new SMimeSigned((java.io.InputStream)null, SMimeSigned.IMPLICIT);

      ContentType ct = new ContentType("application", SMimeParameters.pkcs7MimeType, null);
      // The file name matches the one setHeaders puts on the enclosing part. certs-only uses
      // smime.p7c instead.
      ct.setParameter("name", "smime.p7m");

      if ((this.smimeType!=null) && (this.smimeType.length() > 0)) {
        ct.setParameter("smime-type", this.smimeType);
        if (CERTS_ONLY.equals(this.smimeType)) {
          ct.setParameter("name", "smime.p7c");
        }
      }

      contentType = ct.toString();
    }
    else {
      // writeTo casts signedData to JMailSMimeSigned on the detached path, so that type is
      // required here.
      signedData = new JMailSMimeSigned((java.io.InputStream)null, SMimeSigned.EXPLICIT);

      // sha1 is the default. addSigner with an explicit digest, and writeTo, replace this micalg
      // value.
      contentType = getMicalgContentType("sha1");
    }
  }



  /**
   * Parses the current content type, which must already be multipart/signed, and adds protocol and
   * micalg. A parse failure becomes an unchecked InternalErrorException.
   */
  private String getMicalgContentType(String micAlgName) {
    try {
      ContentType ct;

      ct = new ContentType(contentType);

      ct.setParameter("protocol", SMimeParameters.pkcs7SignatureType);
      ct.setParameter("micalg", micAlgName);

      return ct.toString();
    }
    catch (javax.mail.internet.ParseException ex) {
      throw new InternalErrorException(ex);
    }
  }



  /**
  * Use this constructor to create signed content with content to be signed.
  * @param content content to be signed as <code>SMimeContentType</code> object.
  * @param asAttachment If true, this object will be sent as attachment; data will not be encapsulated within S/MIME message.
  */
  public SignedContent(SMimeContentType content, boolean asAttachment) throws MessagingException {
    // smimeType stays null, so no smime-type parameter is written.
    this(asAttachment);

    setContent(content, content.getContentType());
  }



  /**
  * Use this constructor to create signed content. This constructor sets only the attachment flag.
  * Before writeTo the content must be set by means of setText(),
  * setContent(Object, String)... or by setDataHandler(DataHandler).
  * @param asAttachment If true, this object will be sent as attachment; data will not be encapsulated within S/MIME message.
  */
  public SignedContent(boolean asAttachment) {
    this(asAttachment, null);
  }



  /**
  * Use this constructor to create signed content from a data source (typically stream data).
  * Data in the DataSource is in S/MIME format, i.e. the data will be decoded using the content transfer encoding
  * (if a MIME message will be signed).
  * @param ds a DataSource containing the S/MIME signed data.
  * @exception IOException on any decoding errors.
  */
  public SignedContent(DataSource ds) throws IOException {

    try {
      this.ds = ds;

      String line;

      ContentType ct = new ContentType(ds.getContentType());

      this.contentType = ct.toString();

      this.smimeType = ct.getParameter("smime-type");

      // A missing smime-type parameter is treated as signed-data.
      if (this.smimeType==null)
        this.smimeType = SIGNED_DATA;

      if (ct.match("multipart/signed")) {

        asAttachment = false;

        String boundary = ct.getParameter("boundary");

        String micAlgName = ct.getParameter("micalg");
        AlgorithmID[] digestAlgorithms =
          SecurityProvider.getSecurityProvider().getMicAlgs(micAlgName);
        // Without a known digest for micalg the content cannot be checked, so the data is rejected
        // up front.
        if (digestAlgorithms == null || digestAlgorithms.length == 0) {
          throw new IOException("Unknown MIC algorithm: " + micAlgName);
        }

        LineInputStream in = new LineInputStream(ds.getInputStream());

        // Skips the preamble so the stream starts at the first body part, the signed content.
        MimeUtils.skipToNextBoundary(in, boundary);

        // The canonicalizer stops at the boundary, so only the first part is digested.
        signedData = new SMimeSigned(SMimeParameters.getCanonicalizer().canonicalizeInputStream(in, boundary),
          digestAlgorithms);

        // The header loop below continues on the same stream, so the content part is set up first.
        dataHandler = this.getDataHandler();

        fromMime = false;
        // Used when the signature part has no Content-Transfer-Encoding header, or names an
        // encoding not matched below.
        String encoding = "7bit";

        // Reads the signature part's headers up to the empty line that ends them, or to end of
        // stream. Matching is by substring on the lowercased line, so "Content-Transfer-Encoding:
        // BASE64" selects base64.
        while (true) {
          line = in.readLine();

          if (line == null)
            break;

          String lowerLine = line.toLowerCase();
          if (lowerLine.indexOf("content-transfer-encoding") != -1) {
            if (lowerLine.indexOf("binary") != -1) {
              encoding = "binary";
            } else if (lowerLine.indexOf("base64") != -1)
              encoding = "base64";
            else if (lowerLine.indexOf("8bit") != -1)
              encoding = "8bit";
            else if (lowerLine.indexOf("quoted-printable") != -1)
              encoding = "quoted-printable";
          }
          if (debugMode) System.out.println(line);

          if (line.length() == 0)
            break; // The last one is the empty Line
        }

        // The remaining bytes are the signature body, decoded with the encoding found above.
        signedData.decode(javax.mail.internet.MimeUtility.decode(in, encoding));

      } else if (ct.match("application/x-pkcs7-mime") || ct.match("application/pkcs7-mime")) {
        // opaque signed data
        signedData = new SMimeSigned(ds.getInputStream());

        // certs-only carries no content, so no data handler is built.
        if (smimeType.equals(CERTS_ONLY))
          dataHandler = null;
        else
          dataHandler = this.getDataHandler();

        fromMime = true;
      } else {
        throw new IOException("Unknown mime type: " + contentType);
      }
    } catch (MessagingException me) {
      // Header parsing failures surface as IOException, as the constructor declares.
      throw new IOException("Error reading message content.");
    }
  }



  /**
  * Sets a new <code>DataHandler</code>.
  */
  public void setDataHandler(DataHandler handler) {
    this.dataHandler = handler;
  }



  /**
  * Sets a new content object.
  * @param content the new content.
  * @param contentType Mime content type of the content.
  */
  public void setContent(Object content, String contentType) {
    setDataHandler(new DataHandler(content, contentType));
  }



  /**
  * Sets the text of this message.
  * @param text the new text.
  */
  public void setText(String text) {
    setDataHandler(new DataHandler(text, "text/plain"));
  }



  /**
  * Sets content according to the given <code>Multipart</code> object. This is the recommended method to sign a S/MIME message that consists of its own parts.
  * @param content the <code>Multipart</code> object. When not sent as attachment, a multipart content must be a <code>SMimeMultipart</code>.
  */
  public void setContent(Multipart content) {
    setDataHandler(new DataHandler(content, content.getContentType()));
  }



  /**
  * Not supported. Please use setContent(Object, String) or setContent(Multipart) instead.
  */
  public void addBodyPart(BodyPart part) throws MessagingException {
    // writeTo adds the content and signature parts itself at indices 0 and 1 and removes them
    // afterwards, so extra parts are refused.
    throw new MessagingException("No supported for SignedContent!");
  }



  /**
  * Not supported. Please use setContent(Object, String) or setContent(Multipart) instead.
  */
  public void addBodyPart(BodyPart part, int index) throws MessagingException {
    throw new MessagingException("No supported for SignedContent!");
  }



  /**
  * Sets the content transfer encoding for the data that will be signed. This string will be
  * written in the Mime Header for the encoding of this MimeMessage.
  * Acceptable strings are "base64", "binary", "7bit", ...
  * @param contentTransferEncoding String with the content transfer encoding name.
  */
  public void setContentContentTransferEncoding(String contentTransferEncoding) {
    // Applied in writeTo only when the content is neither multipart nor message.
    this.contentTransferEncoding = contentTransferEncoding;
  }



  /**
  * Sets the Mime Headers for the data that will be signed. This headers will be
  * written in the Mime Header of the MimeMessage that will be signed.
  * @param headers Headers as array of MIME Header objects.
  */
  public void setContentContentHeaders(Header[] headers) {
    // Same rule: set on the signed entity only for content that is neither multipart nor message.
    this.headers = headers;
  }



  /**
  * Verifies the signature of the first signer.
  * @return the certificate of the signer.
  * @exception SignatureException if signature validation failed.
  */
  public X509Certificate verify() throws SignatureException {
    return verify(0);
  }



  /**
  * Sets a Session used when creating the message to be signed.
  * @param session the Session to be used for writing the message
  */
  public void setSession(Session session) {
    this.session = session;
  }



  /**
  * Verifies the signature of a given signer.
  * @param index the signer index. Signers are indexed in the order they were added.
  * @return the certificate of the signer.
  * @exception SignatureException if signature validation failed.
  */
  public X509Certificate verify(int index) throws SignatureException {
    // A certs-only message has no signer to check.
    if (smimeType!=null)
      if (smimeType.equals(CERTS_ONLY))
        throw new SignatureException("S/MIME message contains only certificates!");

    if (signedData==null)
      throw new NullPointerException("Cannot verify signature; no SignedData set!");

    // Counted before verifying, so failed attempts are counted too.
    SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_VERIFICATION);
    return signedData.verify(index);
  }



  /**
  * Verifies the signature of the first signer.
  * @param publicKey the public key to verify the signature.
  * @exception SignatureException if signature validation failed.
  */
  public void verify(java.security.PublicKey publicKey) throws SignatureException {
    verify(publicKey, 0);
  }



  /**
  * Verifies the signature of a given signer.
  * @param publicKey the public key to verify the signature.
  * @param index the signer index. Signers are indexed in the order they were added.
  * @exception SignatureException if signature validation failed.
  */
  public void verify(java.security.PublicKey publicKey, int index) throws SignatureException {
    if (smimeType!=null)
      if (smimeType.equals(CERTS_ONLY))
        throw new SignatureException("S/MIME message contains only certificates!");

    if (signedData==null)
      throw new NullPointerException("Cannot verify signature; no SignedData set!");

    signedData.verify(publicKey, index);

    // Here the count happens only after verification returned without exception.
    SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_VERIFICATION);

  }



  /**
  * Verifies the signature of the signer identified by the given certificate.
  * @param certificate the certificate of the signer.
  * @return the SignerInfo of this signature.
  * @exception SignatureException if signature validation failed.
  */
  public SignerInfo verify(X509Certificate certificate) throws SignatureException {

    if (smimeType!=null)
      if (smimeType.equals(CERTS_ONLY)) {
        throw new SignatureException("S/MIME message contains only certificates!");
      }

    if (signedData==null)
      throw new NullPointerException("Cannot verify signature; no SignedData set!");

    SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_VERIFICATION);
    return signedData.verify(certificate);
  }



  /**
   * Verifies the signature of a given signer and performs extended certificate
   * validation as specified by the CertVerifier.
   *
   * @param signerIndex the signer index. Signers are indexed in the order they were added.
   * @param certVerifier
   *   the certificate verifier used to check the signer certificate
   * @exception CertificationException
   *   if certificate validation fails
   * @exception RevocationWarningException
   *   if certificate revocation could not be checked
   * @exception TimeStampException
   *   if time stamp validation fails
   * @exception SignatureException
   *   if signature validation fails
   * @exception NullPointerException if no SignedData available for signature verification
   * @return a X509Certificate object containing the validated signer certificate.
   */
  public X509Certificate verifyAndValidate(int signerIndex,
      CertVerifier certVerifier)
      throws SignatureException, CertificationException, TimeStampException,
      RevocationWarningException {

    // The constant comes first in the comparison, so a null smimeType passes this check.
    if (this.CERTS_ONLY.equals(smimeType)) {
      throw new SignatureException("S/MIME message contains only certificates!");
    }

    if (this.signedData==null)
      throw new NullPointerException("Cannot verify signature; no SignedData set!");

    SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_VERIFICATION);
    return signedData.verifyAndValidate(signerIndex, certVerifier);
  }



  /**
   * Verifies the signature of a given signer and performs extended certificate
   * validation as specified by the CertVerifier.
   *
   * @param signerCert
   *   the signer's certificate
   * @param certVerifier
   *   the certificate verifier used to check the signer certificate
   * @exception CertificationException
   *   if certificate validation fails
   * @exception RevocationWarningException
   *   if certificate revocation could not be checked
   * @exception TimeStampException
   *   if time stamp validation fails
   * @exception SignatureException
   *   if signature validation fails
   * @return the SignerInfo of this signature.
   */
  public SignerInfo verifyAndValidate(X509Certificate signerCert,
      CertVerifier certVerifier)
      throws SignatureException, CertificationException, TimeStampException,
      RevocationWarningException {

    if (this.CERTS_ONLY.equals(smimeType)) {
      throw new SignatureException("S/MIME message contains only certificates!");
    }

    if (this.signedData==null)
      throw new NullPointerException("Cannot verify signature; no SignedData set!");

    SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_VERIFICATION);
    return signedData.verifyAndValidate(signerCert, certVerifier);
  }



  /**
  * Returns the content as object. This is not the encoded content,
  * but the decoded content without Mime headers.
  */
  public Object getContent() throws IOException, MessagingException {
    return getDataHandler().getContent();
  }



  /**
  * Returns the <code>DataHandler</code> of the content of this object. If none is set yet,
  * the content is parsed as MIME message from the signed data.
  */
  public javax.activation.DataHandler getDataHandler() throws MessagingException {

    // Parses lazily and caches both the handler and the parsed message. A handler set by
    // setDataHandler is returned as is.
    if ((dataHandler==null)&&(signedData!=null)) {

      SMimeContentType.LOG.trace("SignedContent: getDataHandler() - creating new Mime Message() from SMimeSigned");

      // Parsed without a Session.
      message = new javax.mail.internet.MimeMessage(null, signedData.getInputStream());

      dataHandler = message.getDataHandler();

      String dataContentType = dataHandler.getContentType();

      // Keeps a leaf part's transfer encoding so writing the content again reproduces it.
      // Multipart and message contents carry encodings in their own parts.
      if ((!dataContentType.startsWith("multipart"))&&(!dataContentType.startsWith("message")))
        contentTransferEncoding = message.getHeader("Content-Transfer-Encoding", null);
    }

    return dataHandler;
  }



  /**
  * Returns the InputStream of the content of this object. This is not the encoded content,
  * but the decoded content without Mime headers.
  */
  public java.io.InputStream getInputStream() throws IOException, MessagingException {
    return getDataHandler().getInputStream();
  }



  /**
  * Returns an <code>InputStream</code> delivering the enclosed MIME message, which
  * is written by a separate pipe thread.
  * @exception IOException if there is no message to read.
  */
  public java.io.InputStream getContentInputStream() throws IOException {
    try {
      if (dataHandler==null)
        dataHandler = getDataHandler();

      // message is null when the handler came from setDataHandler and writeTo has not run.
      if (message==null)
        throw new IOException("No message to read!");

      java.io.PipedOutputStream out = new java.io.PipedOutputStream();
      java.io.PipedInputStream in = new java.io.PipedInputStream(out);

      // The pipe thread writes while the caller reads. Writing and reading a piped stream from one
      // thread can block once the pipe buffer fills.
      MessagePipe messagePipe = new MessagePipe(message, out);
      messagePipe.start();

      SMimeContentType.LOG.trace("SignedContent: getContentInputStream() - starting Message Pipe");

      return in;
    }
    catch (Exception ex) {
      // Only the exception message is kept.
      throw new IOException(ex.getMessage());
    }
  }



  /**
  * Sets the certificates to be included in the created S/MIME message.
  * @param certs Certificates to include in this SignedData structure otherwise null.
  */
  public void setCertificates(Certificate[] certs) {
    signedData.setCertificates(certs);
  }



  /**
  * Sets the X509 CRLs to be included in the created S/MIME message.
  * @param crls Revocation lists to include in this SignedData structure otherwise null.
  */
  public void setCRLs(X509CRL[] crls) {
    signedData.setCRLs(crls);
  }



  /**
   * Only attachments get a disposition and file name. The names match those in the content type.
   */
  public void setHeaders(Part part) {
    try {
      if (asAttachment) {
        part.setDisposition("attachment");

        if(CERTS_ONLY.equals(smimeType)) {
          part.setFileName("smime.p7c");
        }
        else {
          part.setFileName("smime.p7m");
        }
      }
    }
    catch (MessagingException ex) {
      throw new InternalErrorException(ex);
    }
  }



  /**
  * Sets the block size used when writing this content. Default is 2048 bytes.
  * @param blockSize Blocksize. If blocksize is 0 or smaller, it is set to 0, so no own blocksize will be set.
  * For writing BER encoded data, the underlying stream can then choose the blocksize.
  */
  public void setBlockSize(int blockSize) {
    // Negative values collapse to 0, e.g. -5 becomes 0.
    if (blockSize<=0)
      this.blockSize = 0;
    else
      this.blockSize = blockSize;
  }



  /**
  * Returns the array of certificates.
  * @return Array of certificates otherwise null.
  */
  public Certificate[] getCertificates() {
    return (signedData == null) ? null : signedData.getCertificates();
  }



  /**
  * Returns the set of X509 CRLs.
  * @return set of crls otherwise null.
  */
  public X509CRL[] getCRLs() {
    return (signedData == null) ? null : signedData.getCRLs();
  }



  public String getSMimeType() {
    return smimeType;
  }



  public SignerInfo[] getSignerInfos() {
    return signedData.getSignerInfos();
  }



  /**
  * Adds a signer.
  * @param signerKey the private key used for signing; it must be the private key corresponding
  * to the public key in the certificate.
  * @param signerCertificate is the certificate of the signer.
  */
  public void addSigner(PrivateKey signerKey, X509Certificate signerCertificate) throws NoSuchAlgorithmException, InvalidKeyException {
    // Checked before adding, so a rejected certificate leaves no signer behind.
    checkKeyUsage(signerCertificate);
    signedData.addSigner(signerKey, new IssuerAndSerialNumber(signerCertificate));
  }



  /**
  * Adds a signer, optionally identifying a further certificate of the signer.
  * @param signerKey the private key used for signing; it must be the private key corresponding
  * to the public key in the certificate.
  * @param signerCertificate is the certificate of the signer.
  * @param encryptionCertificate a further certificate of the signer; may be null.
  * @param includeEncryptionKeyPreference flag passed on together with the further certificate.
  */
  public void addSigner(PrivateKey signerKey, X509Certificate signerCertificate,
                        X509Certificate encryptionCertificate, boolean includeEncryptionKeyPreference)
                        throws NoSuchAlgorithmException, InvalidKeyException {
    checkKeyUsage(signerCertificate);

    // Without a further certificate the preference flag is not used.
    if (encryptionCertificate == null) {
      signedData.addSigner(signerKey, new IssuerAndSerialNumber(signerCertificate));
    } else {
      signedData.addSigner(signerKey, new IssuerAndSerialNumber(signerCertificate),
                           new IssuerAndSerialNumber(encryptionCertificate), includeEncryptionKeyPreference);
    }
  }



  public void addSigner(PrivateKey signerKey, X509Certificate signerCertificate,
                        AlgorithmID digestAlgorithm, AlgorithmID signingAlgorithm) throws NoSuchAlgorithmException, InvalidKeyException {
    checkKeyUsage(signerCertificate);
    signedData.addSigner(signerKey, new IssuerAndSerialNumber(signerCertificate), digestAlgorithm, signingAlgorithm);
    // On the detached path micalg follows the last explicitly given digest. writeTo later lists
    // all digests unless sha1 is the only one.
    if (!asAttachment) {
      contentType = getMicalgContentType(digestAlgorithm.getName());
    }
  }



  public void addSigner(PrivateKey signerKey, X509Certificate signerCertificate,
                        AlgorithmID digestAlgorithm, AlgorithmID signingAlgorithm,
                        X509Certificate encryptionCertificate, boolean includeEncryptionKeyPreference)
                        throws NoSuchAlgorithmException, InvalidKeyException {
    checkKeyUsage(signerCertificate);
    if (encryptionCertificate == null) {
      signedData.addSigner(signerKey, new IssuerAndSerialNumber(signerCertificate), digestAlgorithm, signingAlgorithm);
    } else {
      signedData.addSigner(signerKey, new IssuerAndSerialNumber(signerCertificate), digestAlgorithm, signingAlgorithm,
                           new IssuerAndSerialNumber(encryptionCertificate), includeEncryptionKeyPreference);
    }
    if (!asAttachment) {
      contentType = getMicalgContentType(digestAlgorithm.getName());
    }
  }



  /**
  * Adds a signer including the signers' certificate.
  * @param signerKey the private key used for signing; it must be the private key corresponding
  * to the public key in the signerCertificate.
  * @param signerCertificate is the certificate of the signer.
  * @param digestAlg the digest algorithm used in this signature.
  * @param signingAlg the signing algorithm to use.
  * @param attrs Array of signed attributes. May be null.
  */
  public void addSigner(PrivateKey signerKey, X509Certificate signerCertificate,
                        AlgorithmID digestAlg, AlgorithmID signingAlg, Attribute[] attrs) throws NoSuchAlgorithmException, InvalidKeyException {
    checkKeyUsage(signerCertificate);
    signedData.addSigner(signerKey, new IssuerAndSerialNumber(signerCertificate),
                         digestAlg, signingAlg, attrs);
    if (!asAttachment) {
      contentType = getMicalgContentType(digestAlg.getName());
    }
  }



  /**
   * Writes the signed content to the given output stream. When sent as attachment,
   * the signed data is written using the block size set by setBlockSize.
   *
   * @param out
   *   the OutputStream for writing data
   */
  public void writeTo(java.io.OutputStream out) throws java.io.IOException, MessagingException {

    if (asAttachment) {

      InputStream in = null;

      try {

        if(CERTS_ONLY.equals(smimeType)) {
          SMimeContentType.LOG.trace("SignedContent: writeTo() - SmimeType is certs-only");

          // Empty arrays count as absent. At least one certificate or CRL is required.
          if (((signedData.getCertificates() == null) ||
              (signedData.getCertificates().length == 0)) &&
              ((signedData.getCRLs() == null) ||
               (signedData.getCRLs().length == 0))) {
            throw new java.io.IOException("Whether certificates nor crls are specified for certs-only message!");
          }
        }
        else {
          if (dataHandler==null)
            throw new MessagingException("Cannot send message! No data handler available!");

          String dataContentType = dataHandler.getContentType();

          boolean messageSet = false;

          // An enclosed MimeMessage is signed as it is, after saveChanges refreshes its headers.
          if (dataContentType.startsWith("message")) {
            Object content = dataHandler.getContent();

            if (content instanceof MimeMessage) {
              message = (MimeMessage) content;
              message.saveChanges();
              messageSet = true;
            }
          }

          if (!messageSet) {

            // session may be null.
            message = new MimeMessage(session);

            SMimeContentType.LOG.trace("SignedContent: writeTo() - creating new Mime Message");

            message.setDataHandler(dataHandler);

            SMimeContentType.LOG.trace("SignedContent: writeTo() - setting Data Handler in new Mime Message");

            // Extra headers and the transfer encoding apply only to leaf content. Multipart and
            // message contents keep their own.
            if ((!dataContentType.startsWith("message"))&&(!dataContentType.startsWith("multipart"))) {

              if (headers!=null)
                for (int i=0; i<headers.length; i++)
                  message.setHeader(headers[i].getName(), headers[i].getValue());

              if (contentTransferEncoding != null)
                message.setHeader("Content-Transfer-Encoding", contentTransferEncoding );
            }

            SMimeContentType.LOG.trace("SignedContent: writeTo() - save Mime Message");
            // saveChanges adds headers such as Message-ID and MIME-Version, so the removals below
            // must follow it.
            message.saveChanges();

            // remove headers that do not belong into the signed content
            message.removeHeader("Message-ID");

            message.removeHeader("Mime-Version");
            SMimeContentType.LOG.trace("SignedContent: writeTo() - remove extraneous Mime Headers");

          }

          // signedData reads the entity from this pipe while MessagePipe writes it on its own
          // thread. Reading and writing a pipe in one thread can block.
          java.io.PipedOutputStream reading = new PipedOutputStream();
          in = new java.io.PipedInputStream(reading);

          MessagePipe messagePipe = new MessagePipe(message, reading);
          messagePipe.start();

          signedData.setInputStream(in);
        }

        SMimeContentType.LOG.trace("SignedContent: writeTo() - call SMimeSigned.writeTo()");
        // A block size of 0 lets the underlying stream choose.
        signedData.writeTo(out, blockSize);

        // Counted only after a successful write.
        SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_SIGNING);

      } catch (Exception ex) {
        // Every failure, including the certs-only IOException above, leaves as a
        // MessagingException carrying the original text.
        throw new MessagingException(ex.toString());
      }
      finally {
        // Closing the read end ends the pipe even when signing failed.
        if(in!=null) {
          in.close();
        }
      }
    } else {
      try {

        // unless sha1 is the only digest algorithm, list all digest
        // algorithms in the micalg parameter
          AlgorithmID[] digestAlgorithms = signedData.getDigestAlgorithms();
          // A single sha1 keeps the current micalg. Two digests give their names joined by a
          // comma, e.g. "a,b". An empty array gives an empty micalg value, and a null array leaves
          // the content type unchanged.
          if (digestAlgorithms != null && (digestAlgorithms.length != 1 ||
                                           !digestAlgorithms[0].equals(AlgorithmID.sha1))) {
            String name = "";
            for (int i = 0; i < digestAlgorithms.length; i++) {
              if (i > 0) {
                name += ",";
              }
              try {
                name += digestAlgorithms[i].getImplementationName();
              }
              catch (NoSuchAlgorithmException ex) {
                // Falls back to the object identifier's name when no implementation name is known.
                name += digestAlgorithms[i].getAlgorithm().getName();
              }
            }
            ContentType ct = new ContentType(contentType);
            ct.setParameter("micalg", name);

            contentType = ct.toString();

          }
      }
      catch (ParseException ex) {
        throw new InternalErrorException(ex);
      }

      // The second part carries the detached signature, named smime.p7s.
      MimeBodyPart sig = new MimeBodyPart();
      ContentType ct = new ContentType(SMimeParameters.pkcs7SignatureType);
      ct.setParameter("name", "smime.p7s");
      sig.setDisposition("attachment");
      sig.setFileName("smime.p7s");
      sig.setContent(signedData, ct.toString());

      SMimeBodyPart bp = new SMimeBodyPart(dataHandler, (JMailSMimeSigned)signedData);

      String dataContentType = dataHandler.getContentType();

      SMimeContentType.LOG.trace("SignedContent: writeTo() - ContentType is: " + dataContentType);

      // Extra headers and transfer encoding apply only to leaf content.
      if (!dataContentType.startsWith("multipart")) {
        if (!dataContentType.startsWith("message")) {
          if (headers != null) {
            for (int i = 0; i < headers.length; i++)
              bp.setHeader(headers[i].getName(), headers[i].getValue());
          }

          if (contentTransferEncoding != null)
            bp.setHeader("Content-Transfer-Encoding", contentTransferEncoding);
        }
      }
      else {
        // a multipart that is not already signed must be an SMimeMultipart
        // whose body parts are checked before signing

        if(!dataContentType.startsWith("multipart/signed")) {
          SMimeContentType.LOG.trace("SignedContent: writeTo() - ContentType is multipart/signed!");

          Object obj = dataHandler.getContent();

          if (!(obj instanceof SMimeMultipart))
          throw new MessagingException("Please use SMimeMultipart instead of MimeMultipart!");

          SMimeMultipart smmp = (SMimeMultipart)obj;
          smmp.verifyBodyParts();
        }
      }

      ((JMailSMimeSigned)signedData).bodyPart = bp;

      // multipart/signed order: content first, signature second.
      super.addBodyPart(bp, 0);
      super.addBodyPart(sig, 1);

      SMimeContentType.LOG.trace("SignedContent: writeTo() - added bodyPart and signature to message!");

      try {
         // Body part headers are updated before writing so they reflect the current content.
         updateHeaders();
         super.writeTo(out);
      }
      finally {

         // Removing index 0 twice drops both parts, since the signature shifts down. This runs in
         // finally so the next writeTo starts with no parts.
         super.removeBodyPart(0);
         super.removeBodyPart(0);

         SMimeContentType.LOG.trace("SignedContent: writeTo() - removed bodypart and signature from message!");
      }
    }
  }

  private void checkKeyUsage(X509Certificate signerCertificate)
    throws InvalidKeyException {

    KeyUsage keyUsageExt = signerCertificate.getKeyUsageExtension();
    // A certificate without the key usage extension is accepted.
    if (keyUsageExt == null) {
      return;
    }
    // usage 1: digitalSignature, usage 2: nonRepudiation
    if (keyUsageExt.isSet(KeyUsage.digitalSignature) ||
        keyUsageExt.isSet(KeyUsage.nonRepudiation)) {
      return;
    }
    else {
      // Thrown before any signer is added.
      throw new InvalidKeyException(
        "Invalid key usage: Certificate cannot be used for signing "
        + "(key usage must permit 'digitalSignature' or 'nonRepudiation')");
    }
  }

/**
   * Requests a time stamp using the specified client. Does nothing if no signed data is set.
   *
   * @param tspClient
   *  the time-stamp client used for requesting the time-stamp
   */
  public void requestTimeStamp(TimeStampClient tspClient) {
    if (signedData == null) {
      return;
    }
    signedData.requestTimeStamp(tspClient);
  }


  /**
   * Requests a time stamp for the given signer using the specified TSP client.
   * Does nothing if no signed data is set.
   *
   * @param tspClient
   *  the time-stamp client used for requesting the time-stamp
   * @param signerIndex the index of the signer for which a time stamp will be requested.
   */
  public void requestTimeStamp(TimeStampClient tspClient, int signerIndex) {
    if (signedData == null) {
      return;
    }
    signedData.requestTimeStamp(tspClient, signerIndex);
  }

}
