package iaik.security.smime;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.x509.CertVerifier;

import iaik.smime.SMIMECounter;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.utils.Base64InputStream;
import iaik.utils.InternalErrorException;
import iaik.utils.LineInputStream;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

/**
 * This class is a wrapper class which simplifies the S/MIME signature.
 * An instance of this class is used inside the data content handler
 * and thus implements the multipart interface.
 *
 * @see javax.activation.DataContentHandler
 *
 */
public class SignedContent extends MimeMultipart {

  SMimeSigned signedData;

  DataHandler dataHandler;

  X509Certificate[] certificates;

  X509CRL[] crls;

  boolean opaque = true;

  boolean pkcs7Mime = false;

  String smimeType;

  public final static String SIGNED_DATA = "signed-data";

  public final static String CERTS_ONLY = "certs-only";

  MimeMessage mimeMessage = null;

  String contentTransferEncoding = null;
  Header[] contentHeaders;

  /**
   * Create a new SignedContent object.
   *
   * @param opaque indicates, wether to use opaque or clear signing (see S/MIME specification).
   * @param smimeType indicates, just signing data or only certificate dissemination.
   */
  public SignedContent(boolean opaque, String smimeType) {
    super("signed");
    this.opaque = opaque;
    if (opaque) {
      ContentType contentType = new ContentType("application", SMimeParameters.pkcs7MimeSubtype, null);
      contentType.setParameter("name", "smime.p7m");
      if (smimeType != null) {
        this.smimeType = smimeType.trim();
        if (this.smimeType.length() > 0) {
          contentType.setParameter("smime-type", this.smimeType);
          if (CERTS_ONLY.equals(this.smimeType)) {
            contentType.setParameter("name", "smime.p7c");
          }
        }
      }
      this.contentType = contentType.toString();
    }
    else {
      try {
        ContentType contentType = new ContentType(this.contentType);
        contentType.setParameter("protocol", SMimeParameters.signatureContentType);
        contentType.setParameter("micalg", "sha1");
        this.contentType = contentType.toString();
      }
      catch (ParseException ex) {
        throw new InternalErrorException(ex);
      }
    }
  }

  /**
   * Create a new SignedContents object which signs the data.
   *
   * @param opaque specifies, wether to use opaque or clear signing (see S/MIME specification).
   */
  public SignedContent(boolean opaque) {
    this(opaque, null);
  }

  /**
   * Create a new instance of SignedContent with the given dataSource as content.
   *
   * @param dataSource the dataSource carrieng the signed content data.
   * @exception IOException if some error occurs reading the content from the dataSource.
   */
  public SignedContent(DataSource dataSource) throws IOException {
    try {
      this.ds = dataSource;
      ContentType contentType = new ContentType(dataSource.getContentType());
      this.contentType = contentType.toString();
      smimeType = contentType.getParameter("smime-type");
      if (smimeType == null) {
        smimeType = SIGNED_DATA;
      }

      if (contentType.match("multipart/signed")) { // clear signed

        opaque = false;

        String boundary = contentType.getParameter("boundary");
        String micAlgorithm = contentType.getParameter("micalg");
        AlgorithmID digest = null;

        if (micAlgorithm == null) {
          throw new IOException("Missing MIC algorithm.");
        }
        if (micAlgorithm.equalsIgnoreCase("SHA") || micAlgorithm.equalsIgnoreCase("SHA-1")
            || micAlgorithm.equalsIgnoreCase("SHA1") || micAlgorithm.equalsIgnoreCase("RSA-SHA1")
            || micAlgorithm.equalsIgnoreCase("sha1")) {
          digest = AlgorithmID.sha1;
        }
        else {
          if (micAlgorithm.equalsIgnoreCase("MD5") || micAlgorithm.equalsIgnoreCase("RSA-MD5")) {
            digest = AlgorithmID.md5;
          }
          else {
            throw new IOException("Unknown MIC algorithm: " + micAlgorithm);
          }
        }

        LineInputStream lineIn = new LineInputStream(dataSource.getInputStream());
        MimeBoundaries.skipToNextBoundary(lineIn, boundary);

        this.signedData = new SMimeSigned(SMimeParameters.getCanonicalizer().canonicalizeInputStream(lineIn, boundary),
                                          new AlgorithmID[] { digest });

        this.mimeMessage = new MimeMessage((Session) null, this.signedData.getInputStream());
        this.dataHandler = mimeMessage.getDataHandler();
        this.pkcs7Mime = false;
        String encoding = "7bit";
        String line;
        while ((line = lineIn.readLine()) != null) {
          line = line.toLowerCase();
          if (line.indexOf("content-transfer-encoding") != -1) {
            if (line.indexOf("binary") != -1) {
              encoding = "binary";
            }
            else if (line.indexOf("base64") != -1) {
              encoding = "base64";
            }
            else if (line.indexOf("8bit") != -1) {
              encoding = "8bit";
            }
            else if (line.indexOf("quoted-printable") != -1) {
              encoding = "quoted-printable";
            }
          }
          if (line.length() <= 0) { // there is a blank line
            break;
          }
        }
        if (encoding.equals("base64")) {
          this.signedData.decode(new Base64InputStream(lineIn));
        }
        else {
          this.signedData.decode(MimeUtility.decode(lineIn, encoding));
        }
      }
      else { // must be opaque signed
        if (contentType.match("application/x-pkcs7-mime")
            ||
            contentType.match("application/pkcs7-mime")) {

          this.signedData = new SMimeSigned(dataSource.getInputStream());
          if (this.smimeType.equals(SignedContent.CERTS_ONLY)) {
            this.dataHandler = null;
          }
          else {
            this.mimeMessage = new MimeMessage((Session) null, this.signedData.getInputStream());
            this.dataHandler = this.mimeMessage.getDataHandler();
          }

          this.pkcs7Mime = true;
        }
        else {
          throw new IOException("Unknown mime type: " + this.contentType);
        }
      }
    }
    catch (MessagingException ex) {
      throw new IOException("Error reading message content.");
    }
  }

  /**
   * Set the dataHandler to the given dataHandler.
   */
  public void setDataHandler(DataHandler dataHandler) {
    this.dataHandler = dataHandler;
  }

  /**
   * Set the content object.
   *
   * @param content the content.
   * @param mimeType the mime type for the content.
   */
  public void setContent(Object content, String mimeType) {
    setDataHandler(new DataHandler(content, mimeType));
  }

  /**
   * Set text content.
   */
  public void setText(String text) {
    setDataHandler(new DataHandler(text, "text/plain"));
  }

  /**
   * Set the multipart content.
   */
  public void setContent(Multipart content) {
    setDataHandler(new DataHandler(content, content.getContentType()));
  }

  /**
   * This method is not supported.
   */
  public void addBodyPart(BodyPart part) throws MessagingException {
    throw new MessagingException("No supported for SignedContent!");
  }

  /**
   * This method is not supported.
   */
  public void addBodyPart(BodyPart part, int index) throws MessagingException {
    throw new MessagingException("No supported for SignedContent!");
  }

  public void setContentContentTransferEncoding(String encoding) {
    this.contentTransferEncoding = encoding;
  }

  public void setContentContentHeaders(Header[] headers) {
    this.contentHeaders = headers;
  }

  /**
   * Verify this S/MIME message.
   *
   * @return the certificate of the signer of this signed content
   * @exception SignatureException if the verification of this signature fails or if the certs-only flag is set.
   */
  public X509Certificate verify()
      throws SignatureException {

    if (CERTS_ONLY.equals(this.smimeType)) {
      throw new SignatureException("S/MIME message contains only certificates!");
    }
    SMIMECounter.getInstance().trigger(13);
    return this.signedData.verify();
  }

  /**
   * Verify the signature on this S/MIME signed content.
   * The supplied public key is used to check the signature.
   *
   * @param publicKey the public key to use for signature verification.
   * @exception SignatureException if the signature cannot be verified or if the certs-only flag is set.
   */
  public void verify(PublicKey publicKey)
      throws SignatureException {

    if (CERTS_ONLY.equals(smimeType)) {
      throw new SignatureException("S/MIME message contains only certificates!");
    }
    signedData.verify(publicKey);
    SMIMECounter.getInstance().trigger(13);
  }

  /**
   * Verify this S/MIME message and validate signers certificate.
   * If this S/MIME message contains more than one signer, the first signer's certificate
   * will be validated.
   *
   * @param verifier an initialized CertVerifier object to validate the certificate.
   * @return the signer of this signature.
   * @exception SignatureException if the signature cannot be verified or if the certs-only flag is set.
   * @exception CertificationException if the certificate is not valid.
   * @exception com.solrator.toolkit.exceptions.TimeStampException if trusting the timestamp failed.
   * @exception com.solrator.toolkit.exceptions.RevocationWarningException if certificate revocation is unreliable.
   */
  public X509Certificate verifyAndValidate(CertVerifier verifier)
      throws SignatureException, CertificationException, com.solrator.toolkit.exceptions.TimeStampException, com.solrator.toolkit.exceptions.RevocationWarningException {

    if (CERTS_ONLY.equals(this.smimeType)) {
      throw new SignatureException("S/MIME message contains only certificates!");
    }
    SMIMECounter.getInstance().trigger(13);
    return this.signedData.verifyAndValidate(0, verifier);
  }

  /**
   * Verify this S/MIME message for the given signer and validate the signer's certificate.
   *
   * @param signer the certificate of the signer to verify.
   * @param verifier an initialized CertVerifier object to validate the certificate/
   * @exception SignatureException if the signature cannot be verified or if the certs-only flag is set.
   * @exception CertificationException if the certificate could not be validated.
   * @exception com.solrator.toolkit.exceptions.TimeStampException if trusting the timestamp failed.
   * @exception com.solrator.toolkit.exceptions.RevocationWarningException if certificate revocation is unreliable.
   */
  public SignerInfo verifyAndValidate(X509Certificate signer, CertVerifier verifier)
      throws SignatureException, CertificationException, com.solrator.toolkit.exceptions.TimeStampException, com.solrator.toolkit.exceptions.RevocationWarningException {

    if (CERTS_ONLY.equals(this.smimeType)) {
      throw new SignatureException("S/MIME message contains only certificates!");
    }
    SMIMECounter.getInstance().trigger(13);
    return this.signedData.verifyAndValidate(signer, verifier);
  }

  public Object getContent()
      throws IOException, MessagingException {
    return getDataHandler().getContent();
  }

  public DataHandler getDataHandler()
      throws MessagingException {

    if (this.dataHandler == null) {
      this.mimeMessage = new MimeMessage((Session) null, this.signedData.getInputStream());
      this.dataHandler = this.mimeMessage.getDataHandler();
    }
    return this.dataHandler;
  }

  public InputStream getInputStream()
      throws IOException, MessagingException {
    return getDataHandler().getInputStream();
  }

  /**
   * Returns the decoded data when this content is getContent() or
   * is multipart/signed.
   *
   * @exception IOException if this contained data cannot be decoded.
   * @return the decoded data.
   */
  public InputStream getContentInputStream()
      throws IOException {
    try {
      if (this.dataHandler == null) {
        this.dataHandler = getDataHandler();
      }

      if (this.mimeMessage == null) {
        throw new IOException("No message to read!");
      }

      PipedOutputStream pout = new PipedOutputStream();
      PipedInputStream pin = new PipedInputStream(pout);

      PartWriterThread messagePipe = new PartWriterThread(this.mimeMessage, pout);
      messagePipe.start();
      return pin;
    }
    catch (Exception ex) {
      throw new IOException(ex.getMessage());
    }
  }

  /**
   * Add some X.509 certificates to this signed content.
   *
   * @param certificates the X.509 certificates.
   */
  public void setCertificates(X509Certificate[] certificates) {
    this.certificates = certificates;
  }

  /**
   * Add some X.509 CRLs to this signed content.
   *
   * @param crls the X.509 CRLs.
   */
  public void setCRLs(X509CRL[] crls) {
    this.crls = crls;
  }

  /**
   * Set the content related MIME headers for the new MimeMessage.
   *
   * @param part the part to set the headers.
   */
  public void setHeaders(Message part) {
    try {
      if (this.opaque) {
        part.setDisposition("attachment");

        if (CERTS_ONLY.equals(this.smimeType)) {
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
   * Return the array of certificates for the signer and any other certificates.
   *
   * @return the array of certificates.
   */
  public X509Certificate[] getCertificates() {
    return this.signedData.getCertificates();
  }

  /**
   * Return the array of CRLs.
   *
   * @return the array of CRLs.
   */
  public X509CRL[] getCRLs() {
    return this.signedData.getCRLs();
  }

  /**
   * Get the S/MIME type.
   */
  public String getSMimeType() {
    return this.smimeType;
  }

  /**
   * Get the array of SignerInfo.
   *
   * @return the array of SignerInfo.
   */
  public SignerInfo[] getSignerInfos() {
    return this.signedData.getSignerInfos();
  }

  /**
   * Add a signer to the SignedData.
   *
   * @param privateKey     the issuers private key used for signing.
   * @param signerCert     the certificate of the signer.
   *
   * @exception java.security.InvalidKeyException if the signers private key is invalid.
   * @exception java.security.SignatureException  if the signature cannot be created.
   */
  public void setSigner(PrivateKey privateKey, X509Certificate signerCert)
      throws java.security.InvalidKeyException, java.security.SignatureException {

    KeyUsage keyUsage = signerCert.getKeyUsageExtension();
    if ((keyUsage != null) &&
        !(keyUsage.isSet(KeyUsage.digitalSignature)
          ||
          (keyUsage.isSet(KeyUsage.nonRepudiation)))) {
      throw new InvalidKeyException("Invalid key usage: Certificate cannot be used for signing (key usage must permit 'digitalSignature' or 'nonRepudiation')");
    }

    try {
      if (this.opaque) {
        this.signedData = new SMimeSigned((InputStream) null, SMimeSigned.IMPLICIT);
      }
      else {
        this.signedData = new JMailSMimeSigned((InputStream) null, SMimeSigned.EXPLICIT);
        MimeBodyPart signature = new MimeBodyPart();
        ContentType contentType = new ContentType(SMimeParameters.signatureContentType);
        contentType.setParameter("name", "smime.p7s");
        signature.setDisposition("attachment");
        signature.setFileName("smime.p7s");
        signature.setContent(this.signedData, contentType.toString());

        SMimeBodyPart bPart = new SMimeBodyPart(this.dataHandler,
                                                (JMailSMimeSigned) this.signedData);
        String mimeType = this.dataHandler.getContentType();
        if (!mimeType.startsWith("multipart")) {
          if (!mimeType.startsWith("message")) {

            if (this.contentTransferEncoding != null) {
              bPart.setHeader("Content-Transfer-Encoding", this.contentTransferEncoding);
            }
            if (this.contentHeaders != null) {
              for (int i = 0; i < this.contentHeaders.length; i++) {
                bPart.setHeader(this.contentHeaders[i].getName(), this.contentHeaders[i].getValue());
              }
            }
          }
        }
        else {
          Object dataContent;

          if (!mimeType.startsWith("multipart/signed")) {
            dataContent = this.dataHandler.getContent();
            if (dataContent instanceof SMimeMultipart) {
              ((SMimeMultipart) dataContent).checkBodyParts();
            }
            else {
              throw new MessagingException("Please use SMimeMultipart instead of MimeMultipart!");
            }
          }
        }

        ((JMailSMimeSigned) this.signedData).bodyPart = bPart;
        super.addBodyPart(bPart, 0);
        super.addBodyPart(signature, 1);
      }
      this.signedData.setCertificates(this.certificates);
      this.signedData.setCRLs(this.crls);
      this.signedData.addSigner(privateKey, new IssuerAndSerialNumber(signerCert));
    }
    catch (java.security.NoSuchAlgorithmException ex) {
      throw new SignatureException(ex.toString());
    }
    catch (java.io.IOException ex) {
      throw new SignatureException(ex.toString());
    }
    catch (MessagingException ex) {
      throw new SignatureException(ex.toString());
    }
  }

  /**
   * Write the signed data and all other mime blocks to the output stream.
   *
   * @param outputStream the output stream to write the encoding data to.
   *
   * @exception IOException if some error occurs during output.
   * @exception MessagingException if some error occurs during parsing headers.
   */
  public void writeTo(OutputStream outputStream)
      throws IOException, MessagingException {

    if (this.opaque) {
      PartWriterThread messagePipe;
      PipedInputStream contentPipeIn = null;
      PipedOutputStream contentPipeOut;
      try {

        if (CERTS_ONLY.equals(this.smimeType)) {

          if ((this.certificates == null)
              && (this.crls == null)) {
            throw new IOException("Whether certificates nor crls are specified for certs-only message!");
          }
          this.signedData = new SMimeSigned((InputStream) null, SMimeSigned.IMPLICIT);

          if (this.certificates != null) {
            this.signedData.setCertificates(this.certificates);
          }
          if (this.crls != null) {
            this.signedData.setCRLs(this.crls);
          }
        }
        else { // no certs-only type!

          if (this.dataHandler == null) {
            throw new MessagingException("Cannot send message! No data handler available!");
          }
          String mimeType = this.dataHandler.getContentType();

          // first of all build up the mime structure of the data to be signed:
          boolean isParsed = false;
          Object content;
          if (mimeType.startsWith("message")) {
            // The first part is a mime message => just take it!
            content = this.dataHandler.getContent();
            if (content instanceof MimeMessage) {
              this.mimeMessage = (MimeMessage) content;
              this.mimeMessage.saveChanges();
              isParsed = true;
            }
          }
          if (!isParsed) {
            this.mimeMessage = new MimeMessage((Session) null);
            this.mimeMessage.setDataHandler(this.dataHandler);
            if ((!mimeType.startsWith("message")) &&
                (!mimeType.startsWith("multipart"))) {
              if (this.contentTransferEncoding != null) {
                this.mimeMessage.setHeader("Content-Transfer-Encoding", this.contentTransferEncoding);
              }

              if (this.contentHeaders != null) {
                for (int i = 0; i < this.contentHeaders.length; i++) {
                  this.mimeMessage.setHeader(this.contentHeaders[i].getName(), this.contentHeaders[i].getValue());
                }
              }
            }

            this.mimeMessage.saveChanges();
            this.mimeMessage.removeHeader("Message-ID");
            this.mimeMessage.removeHeader("Mime-Version");
          }

          contentPipeOut = new PipedOutputStream();
          contentPipeIn = new PipedInputStream(contentPipeOut);

          messagePipe = new PartWriterThread(this.mimeMessage,
                                 contentPipeOut);
          messagePipe.start();

          this.signedData.setInputStream(contentPipeIn);
        }

        this.signedData.writeTo(outputStream);
        SMIMECounter.getInstance().trigger(12);
      }
      catch (Exception ex) {
        throw new MessagingException(ex.toString());
      }
      finally {
        if (contentPipeIn != null) {
          contentPipeIn.close();
        }
      }
    }
    else {
      updateHeaders();
      super.writeTo(outputStream);
    }
  }

  public void requestTimeStamp(com.solrator.toolkit.timestamp.TimeStampClient timeStampClient) {
    if (this.signedData == null) {
      return;
    }
    this.signedData.requestTimeStamp(timeStampClient);
  }
}
