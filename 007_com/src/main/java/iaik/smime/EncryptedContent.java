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

  /**
   * Stores a reference to a Session object.
   */
  private Session session;

  /**
   * Stores the headers of the content
   */
  Header[] contentHeaders;

  /**
   * Content transfer encoding of the content.
   */
  String contentTransferEncoding;

  /**
   * If content is an S/MIME object store a reference here.
   */
  SMimeContentType innerContent;
  
  /**
   * Current MIME message.
   */
  MimeMessage mimeMessage;

  /**
   * Content type of the message.
   */
  ContentType contentType;

  /**
   * Current recipient info objects.
   */
  Vector recipientInfos;

  /**
   * Current encryption parameter.
   */
  int encryptionParameter;

  /**
   * Current encryption algorithm.
   * 
   * @see AlgorithmID#des_EDE3_CBC
   */
  AlgorithmID encryptionAlgorithm = AlgorithmID.des_EDE3_CBC;

  /**
   * Stores current data handler.
   */
  DataHandler dataHandler;

  /**
   * Current S/MIME encrypted object.
   */
  SMimeEncrypted encrypted;

  /**
   * The size of the future I/O buffer is given in bytes.
   */
  private int blockSize = 2048;

  /**
   * Debugging on/off.
   */
  private static boolean debugMode_ = false;

  static {
    debugMode_ = DebugCMS.getDebugMode() && debugMode_;
  }

  /**
   * Write this S/MIME encrypted object.
   * 
   * @param os
   *          The OutputStream to write to.
   * @exception MessagingException
   *              Signaling a messaging error.
   * @exception IOException
   *              If an I/O error occurs.
   * @see #getSMimeType
   */
  public void writeTo(OutputStream os) throws MessagingException, IOException {

    String headerContentType = null;

    if (dataHandler == null) {
      throw new MessagingException("Cannot send message! "
          + "No data handler available!");
    }

    headerContentType = dataHandler.getContentType();

    LOG.trace("EncryptedContent: writeTo() - This is the Content Type: " + headerContentType);

    // If the DataHandler object contained a MimeMessage
    // we grab this object (if it contains headers) and use
    // it.
    boolean isMessage = false;
    if (headerContentType.startsWith("message")) {
      Object cont = dataHandler.getContent();
      if ((cont instanceof MimeMessage)) {
          // get the MIME message
          mimeMessage = (MimeMessage) cont;
          mimeMessage.saveChanges();
          isMessage = true;
          LOG.trace("EncryptedContent: writeTo() - ContentType is a Mime Message!");
       }
      }
      if(isMessage == false) {
        LOG.trace("EncryptedContent: writeTo() - ContentType is not a Mime Message!");
  
        // Whether the S/MIME encoder has so far set the Content-Type header.
        boolean ctSetBySmimeEncoder = false;
        
      // otherwise we create a new MIME message (without headers).
      LOG.trace("EncryptedContent: writeTo() - creating new Mime Message!");
      mimeMessage = new MimeMessage(session);
	  mimeMessage.setDataHandler(dataHandler);
      LOG.trace("EncryptedContent: writeTo() - setting DataHandler in the Mime Message!");
  
      if (!headerContentType.startsWith("message") &&
         !headerContentType.startsWith("multipart")) {
        if (contentHeaders != null) {
          for (int i = 0; i < contentHeaders.length; i++) {
            mimeMessage.setHeader(contentHeaders[i]
                .getName(), contentHeaders[i].getValue());
            if(contentHeaders[i].getName().equals("Content-Type")) {
              ctSetBySmimeEncoder = true;
              LOG.trace("EncryptedContent: writeTo() - ContentType was set in the MimeMessage!");
            }
          }
        }
        if (contentTransferEncoding != null) {
          mimeMessage.setHeader("Content-Transfer-Encoding", contentTransferEncoding);
        }
      }
  
      // Get this in case SMimeContent type is defined.
      if (innerContent != null) {
        if(innerContent instanceof SignedContent) {
          LOG.trace("EncryptedContent: writeTo() - SMimeContent type is a SignedContent!");
          if(((SignedContent)innerContent).needsHeaders == true &&
              ctSetBySmimeEncoder == false) {
            // make sure the Content-Type includes the smime protocol type
            innerContent.setHeaders(mimeMessage);
          }
        }
      }
  
      mimeMessage.saveChanges();
      
      //
      // Remove extraneous headers from the new message.
      //
      LOG.trace("EncryptedContent: writeTo() - Remove extraneous headers from SignedContent!");
      mimeMessage.removeHeader("Message-ID");
      mimeMessage.removeHeader("Mime-Version");
    }

    // Send to pipe thread.
    PipedOutputStream pipeOut = new PipedOutputStream();
    InputStream in = new PipedInputStream(pipeOut);
    new MessagePipeThread(mimeMessage, pipeOut).start();
    LOG.trace("EncryptedContent: writeTo() - Start MessagePipe thread.");

    try {

      // Create the SMIMEEncrypted object.
      encrypted = new SMimeEncrypted(in, encryptionAlgorithm,
                                     encryptionParameter);

      // Set clones of the recipient infos.
      RecipientInfo[] newRecips = new RecipientInfo[recipientInfos.
          size()];
      for (int i = 0; i < newRecips.length; i++) {
        newRecips[i] = ( (RecipientInfo) recipientInfos.elementAt(i)).
            makeClone();
      }
      encrypted.setRecipientInfos(newRecips);

      // Call SMimeEncrypted.writeTo() method
      LOG.trace("EncryptedContent: writeTo() - call SMimeEncrypted.writeTo() method");
        encrypted.writeTo(os, blockSize);

        // make SMIME counter observable
        SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_ENCRYPTION);
    }
    catch (Exception e) {
      throw new MessagingException(e.toString());
    }
    finally {
      if (in != null) {
        in.close();
      }
    }
  }

  /**
   * Set the session for this object.
   * 
   * @param session
   *          The session for this object.
   */
  public void setSession(Session session) {
    this.session = session;
  }

  /**
   * Sets the headers of the content.
   * 
   * @param headers
   *          The headers of the content.
   */
  public void setContentContentHeaders(Header headers[]) {

    contentHeaders = headers;
    for (int n = 0; n < headers.length; n++) {
      if (headers[n].getName().equals("Content-Type")) {
        try {
          contentType = new ContentType(headers[n]
              .getValue());
        }
        catch (ParseException pe) {
          ;
        }
      }
    }
  }

  /**
   * Sets the content transfer encoding of the content.
   * 
   * @param encoding
   *          The encoding to set.
   */
  public void setContentContentTransferEncoding(String encoding) {
    contentTransferEncoding = encoding;
  }

  /**
   * Get the encryption algorithm used.
   * 
   * @return The encryption algorithm used.
   */
  public AlgorithmID getEncryptionAlgorithm() {
    return encryptionAlgorithm;
  }

  /**
   * Set the encryption algorithm to use.
   * The default value is <code>AlgorithmID.des_EDE3_CBC</code>.
   * 
   * @param algorithm
   *          The encryption algorithm to use.
   * @param parameter
   *          Parameter for the algorithm, passed on to the
   *          <code>SMimeEncrypted</code> object.
   * @see AlgorithmID
   */
  public void setEncryptionAlgorithm(AlgorithmID algorithm,
                                     int parameter) {
    encryptionAlgorithm = algorithm;
    encryptionParameter = parameter;
  }

  /**
   * Add a recipient to the content.
   * 
   * @param recipientInfo
   *          The recipient.
   */
  public void addRecipient(RecipientInfo recipientInfo) {
    recipientInfos.addElement(recipientInfo);
  }
      
  /**
   * Add a recipient to the content.
   * 
   * @param recipientCert
   *          The certificate of the recipient.
   * @param keyEncryptionAlgorithm
   *          The key encryption algorithm to use for this recipient.
   */
  public void addRecipient(X509Certificate recipientCert, AlgorithmID keyEncryptionAlgorithm) 
  {
	  recipientInfos.addElement(new KeyTransRecipientInfo( recipientCert, keyEncryptionAlgorithm ));
  }

  /**
   * Get an input stream containing the MIME message content.
   * 
   * @return An InputStream object.
   * @exception IOException
   *              If an I/O error occurs.
   */
  public InputStream getContentInputStream() throws IOException {

    try {

      if (dataHandler == null) {
        dataHandler = getDataHandler();
      }
      
      if(mimeMessage == null) {
        throw new IOException("No message to read!");
      }

      PipedOutputStream pipeOut = new PipedOutputStream();
      PipedInputStream pipeIn = new PipedInputStream(pipeOut);
      new MessagePipeThread(mimeMessage, pipeOut).start();
      LOG.trace("EncryptedContent: getContentInputStream() - starting MessagePipe thread");
      return pipeIn;
    }
    catch (Exception e) {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Get an input stream containing the S/MIME enveloped content.
   * 
   * @return The InputStream object.
   * @exception javax.mail.MessagingException 
   *              Signaling a messaging error.
   * @exception IOException
   *              If an I/O error occurs.
   */
  public InputStream getInputStream() throws MessagingException,
      IOException {
    if (dataHandler == null) {
      getDataHandler();
    }
    return (dataHandler == null) ? null :
        dataHandler.getInputStream();
  }

  /**
   * Get the data handler of the S/MIME enveloped content.
   * 
   * @return A DataHandler object.
   * @exception javax.mail.MessagingException 
   *              Signaling a messaging error.
   */
  public DataHandler getDataHandler() throws MessagingException {
    if (dataHandler == null) {
      if (encrypted != null) {
        InputStream in = encrypted.getInputStream();
        LOG.trace("EncryptedContent: getDataHandler() - getting InputStream from SMimeEncrypted()");
        if (in != null) {
          LOG.trace("EncryptedContent: getDataHandler() - creating new Mime Message() from SMimeEncrypted");
          mimeMessage = new MimeMessage(null, in);
          dataHandler = mimeMessage.getDataHandler();
          LOG.trace("EncryptedContent: getDataHandler() - setting Datahandler from Mime Message()");
        }
      }
    }
    return dataHandler;
  }

  /**
   * Get the S/MIME enveloped content.
   * 
   * @return The content.
   * @exception javax.mail.MessagingException 
   *              Signaling a messaging error.
   * @exception IOException
   *              If an I/O error occurs.
   */
  public Object getContent() throws javax.mail.MessagingException,
      IOException {
    if (dataHandler == null) {
      getDataHandler();
    }
    return (dataHandler == null) ? null :
        dataHandler.getContent();
  }

  /**
   * Set the size of the I/O buffer used by <I>writeTo()</I>. Values of
   * zero or less set the size to 0.
   * 
   * @param blockSize The size of the I/O buffer in bytes.
   */
  public void setBlockSize(int blockSize) {
    if (blockSize <= 0) {
      this.blockSize = 0;
    }
    else {
      this.blockSize = blockSize;
    }
  }

  /**
   * Set the headers for sending a verification of a document.
   * 
   * @param part
   *          The message part for which to set the headers.
   */
  public void setHeaders(Part part) {
    try {
        part.setDisposition("attachment");
        part.setFileName("smime.p7m");
        part.setHeader("Content-Transfer-Encoding", "base64");
    }
    catch (MessagingException e) {
      throw new InternalErrorException(e);
    }
  }

  /**
   * Decrypt the symmetric key that was created during the encryption.
   * 
   * @param userManager
   *          KeyAndCertificateSource object to access key and certificate
   *          information.
   * @exception NotARecipientException If the user is not a recipient of this message.
   * @exception SMimeException
   *              If no EnvelopedData is included.
   */
  public void decryptSymmetricKey(KeyAndCertificateSource userManager) throws SMimeException, NotARecipientException {
    
    if(encrypted == null) {
        throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
    }
    encrypted.decryptSymmetricKey(userManager);    
    // make SMIME counter observable
    SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_DECRYPTION);
  }

  /**
   * Decrypt the symmetric key that was created during the encryption.
   * 
   * @param user
   *          The users private key to decrypt the key with.
   * @exception NotARecipientException If the user is not a recipient of this message.
   * @exception UserNotLoggedInException If the user is not logged in.
   * @exception SMimeException If no EnvelopedData is included.
   */
  public void decryptSymmetricKey(User user) throws SMimeException, NotARecipientException, UserNotLoggedInException {

    if(encrypted == null) {
        throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
    }
    encrypted.decryptSymmetricKey(user);
    // make SMIME counter observable
    SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_DECRYPTION);
  }

  /**
   * Decrypt the symmetric key that was created during the encryption.
   * 
   * @param privateKey
   *          The private key to decrypt the key with.
   * @param recipientCert
   *          The recipients certificate
   * @exception InvalidKeyException If the given key cannot be used.
   * @exception SMimeException If no EnvelopedData is included.
   */
  public void decryptSymmetricKey(Key privateKey, X509Certificate recipientCert) throws InvalidKeyException, SMimeException {
    
    if(encrypted == null) {
        throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
    }
    encrypted.decryptSymmetricKey(privateKey, recipientCert);    
	// make SMIME counter observable
	SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_DECRYPTION);  
  }

  /**
   * Decrypt the symmetric key that was created during the encryption.
   *
   * @param privateKey
   *          The private key to decrypt the key with.
   * @param keyId
   *          The key identifier of the recipient
   * @exception InvalidKeyException If the given key cannot be used.
   * @exception SMimeException If no EnvelopedData is included.
   */
  public void decryptSymmetricKey(Key privateKey, KeyIdentifier keyId)
      throws InvalidKeyException, SMimeException {

    if(encrypted == null) {
        throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
    }
    encrypted.decryptSymmetricKey(privateKey, keyId);
    // make SMIME counter observable
    SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_DECRYPTION);
  }


  /**
   * Decrypt the symmetric key that was created during the encryption.
   * 
   * @param privateKey
   *          The private key to decrypt the key with.
   * @param recipientIndex
   *          The index of the recipient
   * @exception InvalidKeyException If the given key cannot be used.
   * @exception SMimeException If no EnvelopedData is included.
   */
  public void decryptSymmetricKey(Key privateKey, int recipientIndex)
      throws InvalidKeyException, SMimeException {
    
    if(encrypted == null) {
        throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
    }
    encrypted.decryptSymmetricKey(privateKey, recipientIndex);    
    // make SMIME counter observable
    SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_DECRYPTION);
  }
  
  /**
   * Get the index of the recipient info that belongs to the given recipient.
   * 
   * @param recipientCert the recipient's certificate
   * @return either the index of the <code>RecipientInfo</code> within
   *   the <code>RecipientInfos</code> set or -1, if no such 
   *   <code>RecipientInfo</code> could be found.
   */
  public int getRecipientInfoIndex (X509Certificate recipientCert)
  {
      int index = -1;
      
      if (encrypted != null)
          index = encrypted.getRecipientInfoIndex (recipientCert);
          
      return index;
  }
  
  /**
   * Get the recipient infos.
   * 
   * @return The recipient infos as an array of RecipientInfo objects.
   * @see iaik.cms.RecipientInfo
   */
  public RecipientInfo[] getRecipientInfos() {
	if (encrypted != null)
      return encrypted.getRecipientInfos();
    else
      return (RecipientInfo[]) Util.toArray(recipientInfos);
  }

  /**
   * Sets a <code>Multipart</code> object as content.
   * 
   * @param cont
   *          The content object.
   */
  public void setContent(Multipart cont) {
    setDataHandler(new DataHandler(cont, cont.getContentType()));
  }

  /**
   * Set the content of the message as text.
   * 
   * @param text
   *          The message text to set.
   */
  public void setText(String text) {
    setDataHandler(new DataHandler(text, "text/plain"));
  }

  /**
   * Set the content of the message object.
   * 
   * @param cont
   *          The content object.
   * @param type
   *          The type of the content.
   */
  public void setContent(Object cont, String type) {
    setDataHandler(new DataHandler(cont, type));
	if(cont instanceof SMimeContentType) {
	  LOG.trace("EncryptedContent: setContent() - Content is an SMimeContent Type!");
      innerContent = (SMimeContentType) cont;
	}
    if(cont instanceof SignedContent) {
      LOG.trace("EncryptedContent: setContent() - Content is a SignedContent Type!");
      ((SignedContent) innerContent).enveloped = true;
    }
  }

  /**
   * Set the content of the message.
   * 
   * @param dataHandler
   *          The data handler object to set.
   */
  public void setDataHandler(DataHandler dataHandler) {
	LOG.trace("EncryptedContent: setDataHandler() - Setting the DataHandler object!");
	this.dataHandler = dataHandler;
  }

  /**
   * Get the content type of the encoded data.
   *
   * @return The content type of the encoded data.
   * @see #getSMimeType
   */
  public String getContentType() {
    return contentType.toString();
  }
  
 /**
   * Get the S/MIME type for encrypted data: <code>enveloped-data</code>
   * 
   * @return The S/MIME type as a String.
   */
  public String getSMimeType() {
    return "enveloped-data";
  }
  
  /**
   * Set the S/MIME type of the content of the message.
   */
  public void setSMimeType() {
    contentType.setParameter("smime-type", "enveloped-data");
  }

  /**
   * Create an EncryptedContent object from <I>DataSource</I>.
   * 
   * @param ds
   *          DataSource object from which the EncryptedContent must be constructed.
   * @exception IOException
   *              If an I/O error occured.
   */
  public EncryptedContent(DataSource ds) throws IOException {

    this();
    encrypted = new SMimeEncrypted(ds.getInputStream());
    encryptionAlgorithm = encrypted.getEncryptionAlgorithm();
  }

  /**
   * Create an EncryptedContent object with arbitrary content.
   * @param obj The object to set the protected content of the S/MIME enveloped data.
   * @throws MessagingException 
   */
  public EncryptedContent(SMimeContentType obj) throws MessagingException {
    this();
    setContent(obj, obj.getContentType());
  }
  
  /**
   * Create an EncryptedContent object with signed content.
   * @param spc The content to set.
   */
  public EncryptedContent(SignedContent spc) {
    this();
    setContent(spc, spc.getContentType());
  }
  
  /**
   * Create an empty EncryptedContent object.
   */
  public EncryptedContent() {
    contentType = new ContentType("application",
        SMimeParameters.pkcs7MimeSubType, null);
    contentType.setParameter("name", "smime.p7m");
    recipientInfos = new Vector();
  }
  
  /**
   * MIME message that maps its S/MIME Content-Type header
   * to the matching signature type.
   */
  class EncryptedMimeMessage extends javax.mail.internet.MimeMessage {
    private final EncryptedContent encryptedContent;
    /**
     * Returns the Content-Type header, or a pkcs7 signature type if the
     * header is absent or a pkcs7-mime type.
     * @return String
     * @throws MessagingException
     */    
    public String getContentType() throws MessagingException {
      String contentType =
          getHeader("Content-Type", null);

      if (contentType == null ||
          contentType.equals("application/x-pkcs7-mime") ||
          contentType.equals("application/pkcs7-mime")) {
        String outType;

        if (contentType != null &&
            contentType.equals("application/pkcs7-mime")) {
          outType = "application/pkcs7-signature";
        }
        else {
          outType = "application/x-pkcs7-signature";
        }

        return outType;
      }
      else {
        return contentType;
      }
    }

    public EncryptedMimeMessage(Session session, InputStream is) throws MessagingException {
      super(session, is);
      this.encryptedContent = EncryptedContent.this;
    }
  }
}
