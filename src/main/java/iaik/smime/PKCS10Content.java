package iaik.smime;

import iaik.DebugCMS;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.utils.InternalErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

/**
 * The class represents an SMIME content of type PKCS#10.
 */
public class PKCS10Content {

  // Debugging
  private static boolean debug = false;

  static {
    debug &= DebugCMS.getDebugMode();
  }

  // ------------------------------------------------------------------------
  // MEMBER VARIABLES
  // ------------------------------------------------------------------------

  CertificateRequest certRequest = null;
  DataHandler dataHandler;
  ContentType contentType;
  String name;
  MimeMessage mimeMessage = null;

  // ------------------------------------------------------------------------
  // CONSTRUCTORS
  // ------------------------------------------------------------------------
  public PKCS10Content() {
    // The type is application/<pkcs10Type> with name smime.p10.
    contentType = new ContentType("application", SMimeParameters.pkcs10Type, null);
    contentType.setParameter("name", "smime.p10");
  }

  /**
   * A parse failure is reported as an IOException carrying only its message.
   */
  public PKCS10Content(DataSource dataSource) throws IOException {
    this();
    try (InputStream is = dataSource.getInputStream()) {
      certRequest = new CertificateRequest(is);
    } catch (PKCSParsingException e) {
      throw new IOException(e.getMessage());
    }
  }

  // ------------------------------------------------------------------------
  // METHODS
  // ------------------------------------------------------------------------

  /**
   * Returns the content type of this content object.
   *
   * @return the content type of this object.
   */
  public String getContentType() {
    return contentType.toString();
  }

  /**
   * Sets the certificate request.
   *
   * @param certRequest the certificate request.
   */
  public void setCertRequest(CertificateRequest certRequest) {
    this.certRequest = certRequest;
  }

  /**
   * Returns the certificate request.
   *
   * @return the certificate request.
   */
  public CertificateRequest getCertRequest() {
    return certRequest;
  }

  /**
   * Set the Mime headers for the passed part.
   *
   * @param part  the part to set headers for.
   */
  public void setHeaders(Message part) {
    // setHeader replaces rather than appends. A part that already has a Content-Transfer-Encoding
    // keeps only one.
    try {
      part.setDisposition("attachment");
      part.setFileName("smime.p10");
      part.setHeader("Content-Transfer-Encoding", "base64");
    } catch (MessagingException ex) {
      throw new InternalErrorException(ex);
    }
  }

  /**
   * Write this object to the passed OutputStream.
   *
   * @param out the OutputStream to write to.
   */
  public void writeTo(OutputStream out) throws IOException, MessagingException {
    // certRequest must have been set by the DataSource constructor or setCertRequest. Only the
    // request encoding is written, with no MIME headers.
    certRequest.writeTo(out);
  }

}
