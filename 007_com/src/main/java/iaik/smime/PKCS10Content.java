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

public class PKCS10Content {

  /**
   * Current MIME message.
   */
  MimeMessage mimeMessage = null;

  /**
   * X509Certificate request embedded in message.
   */
  CertificateRequest certRequest = null;

  /**
   * <P>Name of the content.
   */
  String contentName;

  /**
   * Content type of the message.
   */
  ContentType contentType;

  /**
   * Stores the given data handler.
   */
  DataHandler dataHandler;

  /**
   * Debugging on/off.
   */
  private static boolean debugMode_ = false;

  static {
    debugMode_ = DebugCMS.getDebugMode() && debugMode_;
  }


  /**
   * Write this S/MIME certificate request.
   * 
   * @param os
   *          The OutputStream to write to.
   * @exception javax.mail.MessagingException 
   *              Signaling a messaging error.
   * @exception IOException
   *              If an I/O error occurs.
   */
  public void writeTo(OutputStream os) throws MessagingException,
      IOException {

    certRequest.writeTo(os);
  }

  /**
   * Set the headers for sending a verification of a document.
   * 
   * @param part
   *          The message part for which to set the headers.
   */
  public void setHeaders(Message part) {

    try {
      part.setDisposition("attachment");
      part.setFileName("smime.p10");
      part.addHeader("Content-Transfer-Encoding",
                         "base64");
    }
    catch (MessagingException e) {
      throw new InternalErrorException(e);
    }
  }

  /**
   * Get the content type of the encoded data.
	 *
	 * @return The content type of the encoded data.
	 */
	public String getContentType() {
		return contentType.toString();
	}
	
   /**
	 * Get the certificate request.
	 * 
	 * @return The certificate request.
	 */
	public CertificateRequest getCertRequest() {
		return certRequest;
	}
	
  /**
	 * Sets the  certificate request.
	 * 
	 * @param certificateRequest	The certificate request to set.
	 */
	public void setCertRequest(CertificateRequest certificateRequest) {
		certRequest = certificateRequest;
	}
	
  /**
	 * Constructs a PKCS10Content object from <I>DataSource</I>.
	 * 
     * @param ds DataSource from which data is read.
     * 
	 * @exception IOException If an I/O error occured or the content of
	 *                        <code>ds</code> could not be parsed.
	 */
	public PKCS10Content(DataSource ds) throws IOException {
	
		this();
		InputStream is = ds.getInputStream();
		try {
			certRequest = new CertificateRequest(is);
		}
		catch(PKCSParsingException pe) {
			throw new IOException(pe.getMessage());
		}
		finally {
			is.close();
		}
	}
	
  /**
   * Create an empty PKCS10Content object.
   */
  public PKCS10Content() {
    mimeMessage = null;
    contentType = new ContentType("application",
        SMimeParameters.pkcs10MimeSubType, null);
    contentType.setParameter("name", "smime.p10");
  }
}
