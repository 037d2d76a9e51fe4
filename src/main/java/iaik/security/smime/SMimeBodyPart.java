/*
 * A MimeBodyPart that writes its content through the configured canonicalizer. When it is linked
 * to a JMailSMimeSigned, it digests exactly the bytes it writes and passes the digest to that
 * signer. The written flag lets JMailSMimeSigned.writeTo skip a part that has already been
 * written. With raw false, it writes like a plain MimeBodyPart.
 */
package iaik.security.smime;

import iaik.utils.InternalErrorException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * SMimeBodyPart extends MimeBodyPart with functionality to digest
 * its content for signing.
 * @see iaik.security.smime.SignedContent
 *
 */

public class SMimeBodyPart extends MimeBodyPart {

	JMailSMimeSigned signed = null;

	boolean raw = true;
	boolean written = false;


	/**
     * Default constructor
     */
    public SMimeBodyPart() {
	}

	public SMimeBodyPart( InternetHeaders headers, byte[] content)
	 throws MessagingException {
		super( headers, content);
	}

	public SMimeBodyPart(DataHandler dh, JMailSMimeSigned signed) {

		this.signed = signed;
		// Assigns the inherited dh field directly.
		this.dh = dh;

	}

	public void writeTo(OutputStream os) throws IOException, MessagingException {
		// The flag is set before writing, so a write that fails still counts as written.
		written = true;
		MessageDigest md= null;
		IOException eio= null;
		if (raw == false) {
			super.writeTo( os);
		} else {

			String constraint = null;
			String contentType = getContentType();

			// Multipart content must be an SMimeMultipart, and when signing, its body parts are
			// checked first.
			if ((contentType != null) && (contentType.startsWith("multipart"))) {
				Object o = dh.getContent();



				if (o instanceof MimeMultipart) {
					if (!(o instanceof SMimeMultipart)) {
						throw new javax.mail.MessagingException("Please use SMimeMultipart instead of MimeMultipart!");
					}

					if (signed != null) {
						((SMimeMultipart) o).checkBodyParts();
					}
				}
			}


			try {
				if (signed == null) {
					//unsigned: just write to os without digesting
					String encoding = getEncoding();
					super.writeTo(SMimeParameters.getCanonicalizer().canonicalizeOutputStream(
							new BufferedOutputStream(os), contentType, encoding));

				} else {
					md = signed.digestAlgorithm.getMessageDigestInstance();

					//is signed: digest MIMEBodyPart, no canonicalization for multipart
					if ((contentType != null) && (contentType.startsWith("multipart"))) {
						// Multipart content is digested exactly as written, without
						// canonicalization. Other content passes through the canonicalizer; the
						// default one leaves binary encodings unchanged and sends the rest through
						// a CrlfOutputStream.
						super.writeTo( new java.security.DigestOutputStream( new BufferedOutputStream(os), md));
					} else {
						//digest and if necessary canonicalize
						String encoding = getEncoding();
						super.writeTo(SMimeParameters.getCanonicalizer().canonicalizeOutputStream(
								new java.security.DigestOutputStream( new BufferedOutputStream(os), md), contentType, encoding));
					}
					// The digest covers only what the stream chain passed to md and becomes the
					// signer's message digest.
					byte[] digest = md.digest();
					signed.setMessageDigest( signed.digestAlgorithm, digest);
				}

			} catch (GeneralSecurityException e) {
				throw new InternalErrorException(e);
			}

		}

	}

}
