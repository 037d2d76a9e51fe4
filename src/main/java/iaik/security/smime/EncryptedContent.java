/*
 * Represents an S/MIME enveloped-data part, in one of two directions. For sending, content is set
 * through setContent, setText or setDataHandler and recipients are added. writeTo then turns the
 * content into a MimeMessage, streams it through a pipe into SMimeEncrypted, and writes the
 * encrypted result. For receiving, the DataSource constructor parses SMimeEncrypted, one of the
 * decryptSymmetricKey overloads is called, and getDataHandler lazily parses the decrypted stream
 * into a MimeMessage. encryptedContent links the two paths; the accessors that delegate to it need
 * it to be set first.
 */
package iaik.security.smime;

import com.solrator.toolkit.KeyAndCertificateSource;
import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.NotARecipientException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;

import iaik.smime.SMIMECounter;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

public class EncryptedContent {
	/**
	 * Set by the DataSource constructor for received data, or replaced on each writeTo.
	 */
	SMimeEncrypted encryptedContent;

	/**
	 * When sending, this is the content to encrypt. When receiving, it is filled lazily from the
	 * decrypted message.
	 */
	DataHandler dataHandler;

	AlgorithmID encryptionAlgorithm = AlgorithmID.des_EDE3_CBC;
	/**
	 * A value of 0 is passed to SMimeEncrypted unchanged unless setEncryptionAlgorithm sets
	 * another.
	 */
	int keyLength = 0;

	/**
	 * Gets one RecipientInfo per addRecipient call; writeTo copies them into an array.
	 */
	Vector recipientInfos;
	ContentType contentType;

	String contentEncoding;

	/**
	 * Holds either the parsed decrypted message or the message built for writing.
	 */
	MimeMessage message = null;

	SignedContent signedContent = null;

	String transferEncoding = null;
	Header[] headers;

	public EncryptedContent() {
		contentType = new ContentType("application", SMimeParameters.SUB_TYPE, null);
		contentType.setParameter("name", "smime.p7m");
		recipientInfos = new Vector();
	}

	public EncryptedContent(SignedContent signedContent) {
		this();
		// Also marks the signed content as pkcs7Mime and chooses its transfer encoding.
		setContent(signedContent, signedContent.getContentType());
	}


	public void setSMimeType() {
		// Adds smime-type=enveloped-data to the string that getContentType returns.
		contentType.setParameter("smime-type", "enveloped-data");
	}

	public EncryptedContent(DataSource dataSource) throws IOException {
		this();
		encryptedContent = new SMimeEncrypted(dataSource.getInputStream());
	}

	public String getContentType() {
		return contentType.toString();
	}

	/**
	 * Set the content for this part.
	 *
	 * @param dh The DataHandler for the content.
	 */
	public void setDataHandler(DataHandler dh) {
		dataHandler = dh;
	}

	public void setContent(Object o, String contentType) {
		setDataHandler(new DataHandler(o, contentType));
		if (o instanceof SignedContent) {
			signedContent = (SignedContent) o;
			signedContent.pkcs7Mime = true;

			// Opaque signed data is binary, so it gets base64; other signed content gets 7bit.
			if (signedContent.opaque) {
				contentEncoding = "base64";
			} else {
				contentEncoding = "7bit";
			}


		}
	}

	public void setText(String plainText) {
		setDataHandler(new DataHandler(plainText, "text/plain"));
	}

	public void setContent(Multipart mp) {
		setDataHandler(new DataHandler(mp, mp.getContentType()));
	}


	public RecipientInfo[] getRecipientInfos() {
		return encryptedContent.getRecipientInfos();
	}


	public int getRecipientInfoIndex(X509Certificate cert) {
		return encryptedContent.getRecipientInfoIndex(cert);
	}

	public int decryptSymmetricKey(PrivateKey privateKey, int recipientIndex) throws SMimeException, InvalidKeyException {
		// This overload triggers the counter before decrypting. The other two trigger it only
		// after decryption returns without an exception.
		SMIMECounter.getInstance().trigger(15);
		return encryptedContent.decryptSymmetricKey(privateKey, recipientIndex);
	}
	
	public void decryptSymmetricKey(User user) throws UserNotLoggedInException, NotARecipientException, SMimeException  {
		if (encryptedContent == null) {
			throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
		} else {
			encryptedContent.decryptSymmetricKey(user);
		}
		SMIMECounter.getInstance().trigger(15);
	}

	public void decryptSymmetricKey(KeyAndCertificateSource kocache) throws NotARecipientException, SMimeException {
		if (encryptedContent == null) {
			throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
		} else {
			encryptedContent.decryptSymmetricKey(kocache);
		}
		SMIMECounter.getInstance().trigger(15);
	}

	public void setHeaders(Message message) {
		try {
			// Sets the outer message headers: attachment disposition, file name smime.p7m and
			// base64 transfer encoding. MessagingException is wrapped as an unchecked exception.
			message.setDisposition("attachment");
			message.setFileName("smime.p7m");
			message.addHeader("Content-Transfer-Encoding", "base64");
		} catch (MessagingException ex) {
			throw new InternalErrorException(ex);
		}
	}

	public Object getContent()
		throws IOException, MessagingException {
		if (this.dataHandler == null) {
				this.getDataHandler();
		}

		if (this.dataHandler == null) {
			return null;
		} else {
			return this.dataHandler.getContent();
		}
	}

	public DataHandler getDataHandler()
		throws MessagingException {
		if (this.dataHandler == null) {
			// Needs encryptedContent to be set. If it yields no stream, dataHandler stays null and
			// getContent and getInputStream return null.
			InputStream inputStream = this.encryptedContent.getInputStream();
			if (inputStream != null) {
				this.message = new MimeMessage(null, inputStream);
				this.dataHandler = this.message.getDataHandler();
			}
		}

		return this.dataHandler;
	}

	public InputStream getInputStream() throws IOException, MessagingException {
		if (this.dataHandler == null) {
				this.getDataHandler();
		}

		if (this.dataHandler == null) {
			return null;
		} else {
			return this.dataHandler.getInputStream();
		}
	}

	 public InputStream getContentInputStream()
	  throws IOException {
		 try {
		   if (this.dataHandler == null) {
				 this.dataHandler = this.getDataHandler();
		   }

		   // message is null when the content was set directly rather than parsed, so there is
		   // nothing to pipe.
		   if (this.message == null) {
				 throw new IOException("No message to read!");
		   }

		   PipedOutputStream pos = new PipedOutputStream();
		   PipedInputStream pis = new PipedInputStream(pos);
		   // The writer thread fills the pipe while the caller reads pis. Any failure here is
		   // rethrown as an IOException that carries only the message.
		   PartWriterThread pwt = new PartWriterThread(this.message, pos);
		   pwt.start();

		   return pis;
		 }
		 catch (Exception e) {
				throw new IOException(e.getMessage());
		 }
	 }

	public void addRecipient(X509Certificate recipientCertificate, AlgorithmID encryptionAlgorithm) {
		try {
			// An unsupported key-encryption algorithm fails here, when the recipient is added, not
			// later in writeTo.
			recipientInfos.addElement(new RecipientInfo(recipientCertificate, encryptionAlgorithm));
		} catch (NoSuchAlgorithmException ex) {
			throw new InternalErrorException(ex);
		}
	}

	public void setEncryptionAlgorithm(AlgorithmID encryptionAlgorithm, int keyLength) {
		this.encryptionAlgorithm = encryptionAlgorithm;
		this.keyLength = keyLength;
	}

	public AlgorithmID getEncryptionAlgorithm() {
		// Reads the algorithm from encryptedContent, not the field set by setEncryptionAlgorithm.
		return encryptedContent.getEncryptionAlgorithm();
	}

	public void setContentContentTransferEncoding(String transferEncoding) {
		this.transferEncoding = transferEncoding;
	}

	public void setContentContentHeaders(Header[] headers) {
		this.headers = headers;
	}


	public void writeTo (OutputStream os) throws IOException, MessagingException {
		MimeMessage internalMessage = null;
		MimeBodyPart bodyPart = null;

		if (dataHandler == null) {
			throw new MessagingException("Cannot send message! No data handler available!");
		}
		String mime = dataHandler.getContentType();
		boolean found = false;
		if ( mime.startsWith("message")) {
			Object msg = dataHandler.getContent();
			if (msg instanceof MimeMessage) {
				message =  (MimeMessage) msg;
				message.saveChanges();
				found = true;
			}
		}
		if (!found) {
			message = new MimeMessage((Session) null);
			message.setDataHandler( dataHandler );

			// The transfer encoding and extra headers apply only to single-part content that is
			// not itself a message.
			if (!mime.startsWith("message") && !mime.startsWith("multipart")) {
				if (transferEncoding != null) {
					message.setHeader("Content-Transfer-Encoding", transferEncoding);
				}

				if (headers != null) {
					for (int i = 0; i < headers.length; i++)
						message.setHeader(headers[i].getName(), headers[i].getValue());
				}
			}
			if ( signedContent != null) {
				if ( signedContent.opaque)
					signedContent.setHeaders( message);
			}
			message.saveChanges();
			// saveChanges adds Message-ID and MIME-Version; removing them leaves only content
			// headers on the inner entity.
			message.removeHeader("Message-ID");
			message.removeHeader("Mime-Version");
		}

		// the message is written by a separate thread and read back through a pipe
		PipedOutputStream pos = new PipedOutputStream();
		// A separate thread writes while SMimeEncrypted reads; writing and reading a pipe in one
		// thread could block once its buffer fills.
		InputStream is = new PipedInputStream(pos);
		PartWriterThread pwt = new PartWriterThread(message, pos);
		pwt.start();

		try {
			encryptedContent = new SMimeEncrypted(is, encryptionAlgorithm, keyLength);

			// Takes a snapshot of the recipients at this moment, so recipients added later do not
			// affect this write.
			RecipientInfo[] recipients = new RecipientInfo[recipientInfos.size()];
			recipientInfos.copyInto(recipients);
			encryptedContent.setRecipientInfos(recipients);

			encryptedContent.writeTo(os);
			// The counter fires only after the encrypted output has been fully written.
			SMIMECounter.getInstance().trigger(14);
		} catch (Exception ex) {
			throw new MessagingException(ex.toString());
		} finally {
			if (is != null ) is.close();
		}

	}

}
