package iaik.smime;

import iaik.DebugCMS;
import iaik.utils.InternalErrorException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

public class SMimeBodyPart extends MimeBodyPart {

	/**
	 * Whether the writeTo() of SMimeBodyPart is being executed.
	 */
	boolean writing;

	/**
	 * S/MIME signed content.
	 */
	JMailSMimeSigned signedContent = null;

	/**
	 * Generate canonical output (CRLF).
	 */
	boolean canonical = true;

	/**
     * Debugging on/off.
     */
    private static boolean debugMode_ = false;

    static {
        debugMode_ = DebugCMS.getDebugMode() && debugMode_;
    }


	/**
	 * Output the body part as an RFC 822 format stream. A canonical form is generated
	 * using CR-LF as line termination characters.
	 *
	 * @param os output stream
	 *
	 * @exception IOException
	 * @exception javax.mail.MessagingException
	 */
	public void writeTo(OutputStream os) throws
                           javax.mail.MessagingException, java.io.IOException {

		writing = true;

		if (!canonical) {
			super.writeTo(os);
			return;
		}

		// Extract headers + content and conditionally generate a canonical output stream.
		String contentType = getContentType();
		if ((contentType != null) && (contentType.startsWith("multipart"))) {
			Object getMultiPartContent = super.dh.getContent();
			if (getMultiPartContent instanceof MimeMultipart) {
				if (getMultiPartContent instanceof SMimeMultipart) {
					if(signedContent != null) {
					    ((SMimeMultipart) getMultiPartContent).markSigned();
					}
				}
				else {
					throw new MessagingException("Please use SMimeMultipart instead of MimeMultipart!");
				}
			}
		}

		try {

			if(signedContent == null) {

				String contentEncoding = getEncoding();
	            super.writeTo(
					SMimeParameters.getCanonicalizer().canonicalizeOutputStream(
					new BufferedOutputStream((OutputStream) os), contentType, contentEncoding));
			}
			else {

				MessageDigest md = null;
                try {
    				md = MessageDigest.getInstance(signedContent.digestAlgorithm.getImplementationName(), "Entrust");
                }
                catch(Exception e) {
                    // fall back to any installed provider
                    md = MessageDigest.getInstance(signedContent.digestAlgorithm.getImplementationName());
                }

				if ((contentType != null) && (contentType.startsWith("multipart"))) {
					super.writeTo(
        					new DigestOutputStream(
        					new BufferedOutputStream((OutputStream) os), md));
				}
				else {
					String contentEncoding = getEncoding();
	                DigestOutputStream dos = new DigestOutputStream(new BufferedOutputStream((OutputStream) os), md);
                    super.writeTo(SMimeParameters.getCanonicalizer().canonicalizeOutputStream(dos, contentType, contentEncoding));
				}
				
				// Set the new calculated message digest.
                byte[] hashValue = md.digest();
  				signedContent.setMessageDigest(
                    signedContent.digestAlgorithm, hashValue);
			}

		}
		catch (GeneralSecurityException e) {
			throw new InternalErrorException(e);
		}

	}

	/**
	 * Construct an SMimeBodyPart object.
	 * @param dh   DataHandler object encapsulating the data for that part.
	 * @param signedContent The signed content in which this body part is included.
	 */
	public SMimeBodyPart(DataHandler dh, JMailSMimeSigned signedContent) {
		super();
        this.signedContent = signedContent;
		super.dh = dh;
	}

	/**
	 * Create an SMimeBodyPart object.
	 * @param headers InternetHeaders object that defines the header block.
	 * @param content byte[] object that gives the body part.
	 */
	public SMimeBodyPart(InternetHeaders headers, byte[] content) throws javax.mail.MessagingException {

		super(headers, content);
		writing = false;
	}

	/**
	 * Create an empty SMimeBodyPart object.
	 */
	public SMimeBodyPart() {
		super();
		writing = false;
	}
}
