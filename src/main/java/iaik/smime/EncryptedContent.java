/*
 * Builds and reads S/MIME enveloped-data content. To send, a caller sets content with setContent
 * or setText, adds recipients and an optional algorithm, then calls writeTo, which wraps the data
 * handler in a MimeMessage and feeds it through a MessagePipe thread into an SMimeEncrypted that
 * encrypts and encodes it. To read, the DataSource constructor parses an SMimeEncrypted, a
 * decryptSymmetricKey overload is called on it, and getDataHandler lazily parses its input stream
 * into a MimeMessage. The fields encrypted, dataHandler and mimeMessage are shared between both
 * paths and filled lazily.
 */
package iaik.smime;

import com.solrator.toolkit.KeyAndCertificateSource;
import com.solrator.toolkit.User;
import com.solrator.toolkit.cms.NotARecipientException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;

import iaik.DebugCMS;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.KeyIdentifier;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.utils.InternalErrorException;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.ParseException;

public class EncryptedContent implements SMimeContentType {

  // Debugging
  private static boolean debug = false;

  static {
    debug &= DebugCMS.getDebugMode();
  }

  /**
   * Passed to SMimeEncrypted.writeTo in writeTo; setBlockSize stores any value of zero or below as
   * 0.
   */
  private int blockSize = 2048;
  /**
   * Null until the DataSource constructor parses incoming data or writeTo creates output; each
   * decryptSymmetricKey overload throws SMimeException while it is null.
   */
  SMimeEncrypted encrypted;
  DataHandler dataHandler;
  /**
   * Default for sending; the DataSource constructor replaces it with the algorithm found in the
   * parsed data.
   */
  AlgorithmID encryptionAlgorithm = AlgorithmID.des_EDE3_CBC;
  /**
   * Handed unchanged to the SMimeEncrypted constructor in writeTo.
   */
  int encryptionFlags = 0;
  /**
   * Recipients collected for sending; getRecipientInfos returns them only while encrypted is null.
   */
  Vector recipientInfos;
  /**
   * Replaced by setContentContentHeaders with the last parsable Content-Type header it is given.
   */
  ContentType contentType = new ContentType("application", SMimeParameters.pkcs7MimeType, null);
  /**
   * Set either by getDataHandler from the parsed stream or by writeTo as the message to encrypt;
   * getContentInputStream fails while it is null.
   */
  MimeMessage mimeMessage;
  /**
   * Only set when setContent receives an SMimeContentType; writeTo checks it for a SignedContent
   * sent as an attachment.
   */
  SMimeContentType content;
  String contentTransferEncoding;
  /**
   * Copied onto the wrapping message in writeTo, together with contentTransferEncoding, only for
   * content that is neither message nor multipart.
   */
  Header[] headers;
  /**
   * Used only when writeTo builds a new MimeMessage; may stay null.
   */
  private Session session;

  /**
   * The smime-type parameter is not set here; only setSMimeType adds it.
   */
  public EncryptedContent() {
    super();
    contentType.setParameter("name", "smime.p7m");
    recipientInfos = new Vector();
  }

  public EncryptedContent(SignedContent signedContent) {
    this();
    // The content's own type becomes the DataHandler MIME type, so setContent also records it in
    // the content field.
    setContent(signedContent, signedContent.getContentType());
  }

  public EncryptedContent(SMimeContentType signedContent) throws MessagingException {
    this();
    setContent(signedContent, signedContent.getContentType());
  }

  /**
   * Parses the whole enveloped structure now; the inner message is not read until getDataHandler.
   */
  public EncryptedContent(DataSource dataSource) throws IOException {
    this();
    encrypted = new SMimeEncrypted(dataSource.getInputStream());
    encryptionAlgorithm = encrypted.getEncryptionAlgorithm();
  }

  public void setSMimeType() {
    contentType.setParameter("smime-type", "enveloped-data");
  }

  public String getSMimeType() {
    return "enveloped-data";
  }

  public String getContentType() {
    return contentType.toString();
  }

  public void setDataHandler(DataHandler dh) {
    LOG.trace("EncryptedContent: setDataHandler() - Setting the DataHandler object!");
    this.dataHandler = dh;
  }

  /**
   * The data handler is replaced on every call, but content is only replaced for an
   * SMimeContentType, so a previous value stays when a plain object is passed.
   */
  public void setContent(Object obj, String type) {
    setDataHandler(new DataHandler(obj, type));
    if (obj instanceof SMimeContentType) {
      LOG.trace("EncryptedContent: setContent() - Content is an SMimeContent Type!");
      content = (SMimeContentType) obj;
    }
    if (obj instanceof SignedContent) {
      LOG.trace("EncryptedContent: setContent() - Content is a SignedContent Type!");
      ((SignedContent) content).fromMime = true;
    }

  }

  public void setText(String text) {
    setDataHandler(new DataHandler(text, "text/plain"));
  }

  public void setContent(Multipart mp) {
    setDataHandler(new DataHandler(mp, mp.getContentType()));
  }

  /**
   * After parsing or after writeTo has run, the recipients come from SMimeEncrypted rather than
   * from those added here.
   */
  public RecipientInfo[] getRecipientInfos() {
    if (encrypted != null) {
      return encrypted.getRecipientInfos();
    }
    return (RecipientInfo[]) Util.toArray(recipientInfos);
  }

  public int getRecipientInfoIndex(X509Certificate recipientCert) {
    if (encrypted != null) return encrypted.getRecipientInfoIndex(recipientCert);
    // -1 means no enveloped data is present yet, not only that the certificate matched no
    // recipient.
    return -1;
  }

  public void decryptSymmetricKey(Key key, int index) throws SMimeException, InvalidKeyException {
    if (encrypted == null)
      throw new SMimeException("Cannot decrypt key; no EnvelopedData included");

    // If this throws, the decryption counter below is not triggered; the same order holds for
    // every overload.
    encrypted.decryptSymmetricKey(key, index);
    SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_DECRYPTION);
  }

  public void decryptSymmetricKey(Key key, KeyIdentifier keyID) throws SMimeException, InvalidKeyException {
    if (encrypted == null)
      throw new SMimeException("Cannot decrypt key; no EnvelopedData included");

    encrypted.decryptSymmetricKey(key, keyID);
    SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_DECRYPTION);
  }

  public void decryptSymmetricKey(Key key, X509Certificate recipientCert) throws SMimeException, InvalidKeyException {
    if (encrypted == null)
      throw new SMimeException("Cannot decrypt key; no EnvelopedData included");

    encrypted.decryptSymmetricKey(key, recipientCert);
    SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_DECRYPTION);
  }

  public void decryptSymmetricKey(User user) throws UserNotLoggedInException, NotARecipientException, SMimeException {
    if (encrypted == null)
      throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
    encrypted.decryptSymmetricKey(user);
    SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_DECRYPTION);
  }

  public void decryptSymmetricKey(KeyAndCertificateSource tokenManager) throws NotARecipientException, SMimeException {
    if (encrypted == null)
      throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
    encrypted.decryptSymmetricKey(tokenManager);
    SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_DECRYPTION);
  }

  /**
   * Marks the part as a base64 attachment named smime.p7m; a MessagingException is rethrown
   * unchecked.
   */
  public void setHeaders(Part p) {
    try {
      p.setDisposition("attachment");
      p.setFileName("smime.p7m");
      p.setHeader("Content-Transfer-Encoding", "base64");
    } catch (MessagingException ex) {
      throw new InternalErrorException(ex);
    }
  }

  public void setBlockSize(int blockSize) {
    // For example setBlockSize(-5) stores 0.
    if (blockSize <= 0)
      this.blockSize = 0;
    else
      this.blockSize = blockSize;

  }

  public Object getContent() throws IOException, MessagingException {
    // Tries the lazy parse first; null is returned when there is neither set nor parsed content.
    if (dataHandler == null)
      getDataHandler();
    if (dataHandler == null)
      return null;
    return dataHandler.getContent();
  }

  /**
   * Parses only while dataHandler is null, so the first result is cached; it stays null if nothing
   * was parsed or the stream is null.
   */
  public DataHandler getDataHandler() throws MessagingException {
    if (dataHandler == null && encrypted != null) {
      InputStream inStream = encrypted.getInputStream();
      LOG.trace("EncryptedContent: getDataHandler() - getting InputStream from SMimeEncrypted()");
      if (inStream != null) {
        LOG.trace("EncryptedContent: getDataHandler() - creating new Mime Message() from SMimeEncrypted");
        // Built with a null Session, since no session is needed to parse the stream.
        mimeMessage = new MimeMessage(null, inStream);
        dataHandler = mimeMessage.getDataHandler();
        LOG.trace("EncryptedContent: getDataHandler() - setting Datahandler from Mime Message()");
      }
    }
    return dataHandler;
  }

  public InputStream getInputStream() throws IOException, MessagingException {
    if (dataHandler == null)
      getDataHandler();
    if (dataHandler == null)
      return null;
    return dataHandler.getInputStream();
  }

  /**
   * A MessagePipe thread writes mimeMessage into the pipe while the caller reads, because reading
   * and writing a piped pair on one thread can deadlock once the pipe buffer fills.
   */
  public InputStream getContentInputStream() throws IOException {
    try {
      if (dataHandler == null)
        dataHandler = getDataHandler();
      // Content set through setContent creates no mimeMessage here, so this throws until writeTo
      // or a parse has filled it.
      if (mimeMessage == null) throw new IOException("No message to read!");

      PipedOutputStream source = new PipedOutputStream();
      PipedInputStream top = new PipedInputStream(source);
      (new MessagePipe(mimeMessage, source)).start();

      LOG.trace("EncryptedContent: getContentInputStream() - starting MessagePipe thread");

      return top;
    } catch (Exception e) {
      // Any failure, including a MessagingException, reaches the caller as an IOException carrying
      // only the message text.
      throw new IOException(e.getMessage());
    }

  }

  /**
   * Stored until writeTo; nothing is encrypted for the recipient at this point.
   */
  public void addRecipient(X509Certificate recipientCert, AlgorithmID keyEncAlg) {
    recipientInfos.addElement(new KeyTransRecipientInfo(recipientCert, keyEncAlg));
  }

  public void addRecipient(RecipientInfo recipientInfo) {
    recipientInfos.addElement(recipientInfo);
  }

  public void setEncryptionAlgorithm(AlgorithmID encAlg, int encryptionFlags) {
    this.encryptionAlgorithm = encAlg;
    this.encryptionFlags = encryptionFlags;
  }

  public AlgorithmID getEncryptionAlgorithm() {
    return encryptionAlgorithm;
  }

  public void setContentContentTransferEncoding(String contentTransferEncoding) {
    this.contentTransferEncoding = contentTransferEncoding;
  }

  /**
   * An unparsable Content-Type header is ignored, and when several parse the last one wins.
   */
  public void setContentContentHeaders(Header[] headers) {
    this.headers = headers;
    for (int x = 0; x < headers.length; x++) {
      if (headers[x].getName().equals("Content-Type")) {
        try {
          contentType = new ContentType(headers[x].getValue());
        } catch (ParseException pe) {
          // not MIME, or erroneously encoded.
        }
      }
    }
  }

  public void setSession(Session session) {
    this.session = session;
  }

  /**
   * Fails early without a data handler; otherwise builds the plaintext message, streams it into
   * SMimeEncrypted, adds the recipients and writes the encoding.
   */
  public void writeTo(OutputStream out) throws IOException, MessagingException {
    boolean isMessage = false;
    boolean setContentType = false;

    if (dataHandler == null)
      throw new MessagingException("Cannot send message! No data handler available!");

    String type = dataHandler.getContentType();
    LOG.trace("EncryptedContent: writeTo() - This is the Content Type: " + type);

    // Content typed message that really is a MimeMessage is encrypted as it stands, after
    // saveChanges updates its headers.
    if (type.startsWith("message")) {
      Object content = dataHandler.getContent();
      if (content instanceof MimeMessage) {
        mimeMessage = (MimeMessage) content;
        mimeMessage.saveChanges();
        isMessage = true;
        LOG.trace("EncryptedContent: writeTo() - ContentType is a Mime Message!");
      }
    }

    if (!isMessage) { // Content is not a MimeMessage, wrap it in one
      LOG.trace("EncryptedContent: writeTo() - ContentType is not a Mime Message!");
      setContentType = false;
      LOG.trace("EncryptedContent: writeTo() - creating new Mime Message!");
      mimeMessage = new MimeMessage(session);
      mimeMessage.setDataHandler(dataHandler);
      LOG.trace("EncryptedContent: writeTo() - setting DataHandler in the Mime Message!");
      // Multipart and message content keep their own headers; only leaf content gets the stored
      // headers and transfer encoding.
      if (!type.startsWith("message") && !type.startsWith("multipart")) {
        if (headers != null) {
          for (int i = 0; i < headers.length; i++) {
            mimeMessage.setHeader(headers[i].getName(), headers[i].getValue());
            if (headers[i].getName().equals("Content-Type")) {
              setContentType = true;
              LOG.trace("EncryptedContent: writeTo() - ContentType was set in the MimeMessage!");
            }
          }
        }
        if (contentTransferEncoding != null) {
          mimeMessage.setHeader("Content-Transfer-Encoding", contentTransferEncoding);
        }
      }
      // A SignedContent sent as an attachment adds its own headers, unless a stored header already
      // set Content-Type.
      if (content != null && content instanceof SignedContent) {
        LOG.trace("EncryptedContent: writeTo() - SMimeContent type is a SignedContent!");
        if (((SignedContent) content).asAttachment) {
          if (!setContentType) content.setHeaders(mimeMessage);
        }
      }
      // saveChanges lets JavaMail add headers such as Message-ID and MIME-Version; these are
      // removed so the encrypted entity carries only content headers.
      mimeMessage.saveChanges();
      LOG.trace("EncryptedContent: writeTo() - Remove extraneous headers from SignedContent!");
      mimeMessage.removeHeader("Message-ID");
      mimeMessage.removeHeader("Mime-Version");
    }

    // Create the pipe that feeds the message into the encryption
    PipedOutputStream source = new PipedOutputStream();
    // SMimeEncrypted reads the plaintext from top while the MessagePipe thread writes into source.
    InputStream top = new PipedInputStream(source);
    MessagePipe mpipe = new MessagePipe(mimeMessage, source);
    mpipe.start();

    LOG.trace("EncryptedContent: writeTo() - Start MessagePipe thread.");

    try {
      encrypted = new SMimeEncrypted(top, encryptionAlgorithm, encryptionFlags);

      RecipientInfo[] recInfos = new RecipientInfo[recipientInfos.size()];

      // Each stored RecipientInfo is cloned with makeClone, so the objects added by the caller are
      // not the ones handed to SMimeEncrypted.
      for (int i = 0; i < recInfos.length; i++) {
        recInfos[i] = ((RecipientInfo) recipientInfos.elementAt(i)).makeClone();
      }

      encrypted.setRecipientInfos(recInfos);

      LOG.trace("EncryptedContent: writeTo() - call SMimeEncrypted.writeTo() method");

      encrypted.writeTo(out, blockSize);
      // Counted only after the whole encoding has been written.
      SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_ENCRYPTION);
    }

    catch (Exception e) {
      // Every failure becomes a MessagingException holding the original exception's toString text.
      throw new MessagingException(e.toString());
    }

    finally {
      if (top != null) {
        // Closed on success and failure alike, so the pipe is released.
        top.close();
      }
    }
  }
}
