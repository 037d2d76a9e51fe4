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

/**
   This class represents the S/MIME content type of an enveloped-data message.
*/
public class EncryptedContent implements SMimeContentType {

  /**
   * Debug output is on only when both DebugCMS and this flag are on. With the flag initialised to
   * false, the static block leaves it false.
   */
  private static boolean debugMode = false;
  
  /**
   * Passed to SMimeEncrypted.writeTo. setBlockSize clamps negative values to 0.
   */
  private int blockSize = 2048;
 
  SMimeEncrypted encrypted;
  
  DataHandler dataHandler;
  
  /**
   * Triple-DES in CBC mode is the default until setEncryptionAlgorithm is called or parsed data
   * supplies an algorithm.
   */
  AlgorithmID encryptionAlgorithm = AlgorithmID.des_EDE3_CBC;
  
  int encryptionOptions = 0;
  
  Vector recipientInfos;
  
  ContentType contentType = new ContentType("application", SMimeParameters.CONTENT_SUBTYPE, null);
  
  MimeMessage message;
  
  // the (maybe signed) object to be encrypted
  SMimeContentType content;
  
  String transferEncoding;
  
  Header[] headers;
  
  private Session session;
  
  static {
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }
  
  /**
   * Creates an empty EncryptedContent object.
   */
  public EncryptedContent() {
    // The smime-type parameter is added only by setSMimeType, and setContentContentHeaders can
    // replace the whole type.
    contentType.setParameter("name", "smime.p7m");
    recipientInfos = new Vector();
  }
  
  /**
   * Creates an EncryptedContent object containing a SignedContent object.
   * @param signedContent the signed content to encrypt.
   */
  public EncryptedContent(SignedContent signedContent) {
    this();
    setContent(signedContent, signedContent.getContentType());
  }  

  /**
   * Creates an EncryptedContent object containing the given SMimeContentType object.
   * @param signedContent the content to encrypt.
   * @throws MessagingException if a MessagingException occurs.
   */
  public EncryptedContent(SMimeContentType signedContent) throws MessagingException {
    this();
    setContent(signedContent, signedContent.getContentType());
  }  

  /**
   * Creates a EncryptedContent object from a given DataSource. The data 
   * source is parsed immediately using an SMimeEncrypted.
   * @param dataSource    the datasource containing encrypted data.
   * @throws IOException if an IOException occurs.
   */
  public EncryptedContent(DataSource dataSource) throws IOException {
    this();
    // Parses the enveloped data right away. The algorithm is taken from the parsed data, not the
    // default.
    encrypted = new SMimeEncrypted(dataSource.getInputStream());
    encryptionAlgorithm = encrypted.getEncryptionAlgorithm();
  }
  
  /**
   * This method sets the SMIME type parameter in the content-type header.
   */
  public void setSMimeType() {
    contentType.setParameter("smime-type", "enveloped-data");
  }
  
  /**
   * This method returns the SMIME type of this SMIME content.
   * @return String  The SMIME type.
   */
  public String getSMimeType() {
    return "enveloped-data";
  }
  
  /**
   * This method returns the content type of the enveloped data.
   * @return String the content type of the enveloped data.
   */
  public String getContentType() {
    return contentType.toString();
  }
  
  /**
   * This method sets the DataHandler with the given dataHandler object. The 
   * dataHandler will not be wrapped into a MimePart.
   * @param dataHandler   the dataHandler to set.
   */
  public void setDataHandler(DataHandler dataHandler) {
    LOG.trace("EncryptedContent: setDataHandler() - Setting the DataHandler object!");
    this.dataHandler = dataHandler;
  }
  
  /** This method sets the encapsulated content. */
  public void setContent(Object object, String type) {
    // Marking a SignedContent as enveloped tells it that it is carried inside this encrypted
    // content.
    setDataHandler(new DataHandler(object, type));
    if (object instanceof SMimeContentType ) {
      LOG.trace("EncryptedContent: setContent() - Content is an SMimeContent Type!");
      content = (SMimeContentType)object;
    }
    if (object instanceof SignedContent) {
      LOG.trace("EncryptedContent: setContent() - Content is a SignedContent Type!");
      ((SignedContent) content).enveloped = true;
    }
  }
  
  /** This method sets the content as being text. */
  public void setText(String text) {
    setDataHandler(new DataHandler(text, "text/plain"));
  }

  /** This method sets the content as being a multipart. */
  public void setContent(Multipart mp) {
    setDataHandler(new DataHandler(mp, mp.getContentType()));
  }
  
  /**
   * Returns the array of RecipientInfos.
   * @return the array of RecipientInfos.
   */
  public RecipientInfo[] getRecipientInfos() {
    if (encrypted != null) {
      return encrypted.getRecipientInfos();
    }
    // Before any parse or writeTo this returns the recipients added locally. Once encrypted
    // exists, it returns encrypted's list instead.
    return (RecipientInfo[])Util.toArray(recipientInfos);
  }
  
  /**
   * Gets the index of the RecipientInfo structure in the array of RecipientInfos for
   * a certain recipient.
   * @param recipient the recipients certificate.
   * @return the index of the recipients RecipientInfo instance, or -1 if 
   * there is no EnvelopedData included.
   */
  public int getRecipientInfoIndex(X509Certificate recipient) {
    if (encrypted != null) {
      return encrypted.getRecipientInfoIndex(recipient);
    }
    return -1;
  }
  
  /**
   * Decrypts the symmetric content-encryption key being encrypted in this 
   * EnvelopedData with the receivers private key and enters the key as the current
   * encryption key.
   * @param key the receivers private key of the recipient.
   * @param recipientIndex  the recipientInfos index for the recipient using 
   * <code>getRecipientInfoIndex()</code>.
   * @exception InvalidKeyException if the receivers key does not match its 
   * certificate.
   * @exception  SMimeException     if no EnvelopedData in this EncryptedContent
   *     object was specified.
   */
  public void decryptSymmetricKey(Key key, int recipientIndex) 
  throws SMimeException, InvalidKeyException {
    if (encrypted == null) {
      throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
    }
    encrypted.decryptSymmetricKey(key, recipientIndex);
    // The counter is triggered only after a successful decryption, because any exception skips it.
    // The same holds for each overload below.
    SMIMECounter.getInstance().
        trigger(15);
  }

  /**
   * Decrypts the symmetric content-encryption key being encrypted in this 
   * EnvelopedData with the receivers private key and enters the key as the current
   * encryption key.
   * @param key the receivers private key of the recipient.
   * @param rki the receiver's KeyIdentifier
   * @exception InvalidKeyException if the receivers key does not match its 
   * certificate.
   * @exception  SMimeException     if no EnvelopedData included in this 
   * EncryptedContent object.
   */
  public void decryptSymmetricKey(Key key, KeyIdentifier rki) 
  throws SMimeException, InvalidKeyException {
    if (encrypted == null) {
      throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
    }
    encrypted.decryptSymmetricKey(key, rki);
    SMIMECounter.getInstance().
        trigger(15);
  }

  /**
   * Decrypts the symmetric content-encryption key being encrypted in this 
   * EnvelopedData with the receivers private key and enters the key as the current
   * encryption key.
   * @param key the receivers private key of the recipient.
   * @param rc the receiver's certificate.
   * @exception InvalidKeyException if the receivers key does not match its 
   * certificate.
   * @exception  SMimeException     if no EnvelopedData included in this 
   * EncryptedContent object.
   */
  public void decryptSymmetricKey(Key key, X509Certificate rc) 
  throws SMimeException, InvalidKeyException {
    if (encrypted == null) {
      throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
    }
    encrypted.decryptSymmetricKey(key, rc);
    SMIMECounter.getInstance().
        trigger(15);
  }

  /**
   * Decrypts the symmetric content-encryption key being encrypted in this 
   * EnvelopedData using the private key of the provided User.
   * @param user {@link com.solrator.toolkit.User}
   * The user that is assumed to be a receiver.
   * @exception UserNotLoggedInException if the user is not logged in.
   * @exception NotARecipientException if the user is not a recipient.
   * @exception  SMimeException     if no EnvelopedData included in this 
   * EncryptedContent object.
   */
  public void decryptSymmetricKey(User user) 
  throws UserNotLoggedInException, NotARecipientException, SMimeException  {
    if (encrypted == null) {
      throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
    }
    encrypted.decryptSymmetricKey(user);
    SMIMECounter.getInstance().
        trigger(15);
  }

  /**
   * Decrypts the symmetric content-encryption key being encrypted in this 
   * EnvelopedData using a private key from the provided KeyAndCertificateSource.
   * @param source {@link com.solrator.toolkit.KeyAndCertificateSource}
   * The source that is assumed to contain the receivers private key.
   * @exception NotARecipientException if no matching recipient was found.
   * @exception  SMimeException     if no EnvelopedData included in this 
   * EncryptedContent object.
   */
  public void decryptSymmetricKey(KeyAndCertificateSource source) 
  throws NotARecipientException, SMimeException  {
    if (encrypted == null) {
      throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
    }
    encrypted.decryptSymmetricKey(source);
    SMIMECounter.getInstance().
        trigger(15);
  }
  
  /**
   * This method sets the disposition, file name and transfer encoding
   * headers of the given part.
   * @param part   the part to set the headers.
   */
  public void setHeaders(Part part) {
    try {
      part.setDisposition("attachment");   
      part.setFileName("smime.p7m");
      part.setHeader("Content-Transfer-Encoding", "base64");    
    }
    catch (MessagingException ex) {
      throw new InternalErrorException(ex);
    }    
  }
  
  /**
   * This method sets the block size for the encryption. A block size of 0 or
   * less sets the block size to 0.
   * @param blockSize the block size for encryption.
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
   * Returns the content of the decrypted message.
   * @return the content.
   * @throws IOException if an IOException occurs.
   * @throws MessagingException if a MessagingException occurs.
   */
  public Object getContent() throws IOException, MessagingException {
    if (dataHandler == null) {
      getDataHandler();
    }
    if (dataHandler == null) {
      return null;
    }
    return dataHandler.getContent();    
  } 
  
  /**
   * This method returns a dataHandler for the enveloped content.
   * @return  the DataHandler object.
   * @throws MessagingException if a MessagingException occurs.
   */
  public DataHandler getDataHandler() throws MessagingException {
    // Decryption is lazy. The decrypted stream is parsed as a MimeMessage with no session and
    // cached. If the stream is null, the handler stays null.
    if (dataHandler == null) {   
      if (encrypted != null) {
        InputStream in = encrypted.getInputStream();
        LOG.trace("EncryptedContent: getDataHandler() - getting InputStream from SMimeEncrypted()");
        if (in != null) {
          LOG.trace("EncryptedContent: getDataHandler() - creating new Mime Message() from SMimeEncrypted");
          message = new MimeMessage(null, in);
          dataHandler = message.getDataHandler();   
          LOG.trace("EncryptedContent: getDataHandler() - setting Datahandler from Mime Message()");
        }
      }
    }
    return dataHandler;     
  }  
  
  /**
   * Returns the input stream of the DataHandler of the decrypted content.
   * @return the input stream.
   * @throws IOException if an IOException occurs.
   * @throws MessagingException if a MessagingException occurs.
   */
  public InputStream getInputStream() throws IOException, MessagingException {
    if (dataHandler == null) {
      getDataHandler();
    }
    if (dataHandler == null) {
      return null;
    }
    return dataHandler.getInputStream();    
  }
  
  /**
   * Returns a stream to read the decrypted message from. The message is
   * written to the stream by a MessagePipe thread.
   * @return  the InputStream object.
   * @throws  IOException if an IOException occurs.
   */
  public InputStream getContentInputStream() throws IOException {
    try {
      if (dataHandler == null) {
        dataHandler = getDataHandler();
      }
      // message exists only after getDataHandler parsed decrypted data or writeTo built one.
      // Content that was only set through setContent has none yet.
      if (message == null) {
        throw new IOException("No message to read!");
      }
      PipedOutputStream pout = new PipedOutputStream();
      InputStream pin = new PipedInputStream(pout);      
      MessagePipe pipe = new MessagePipe(message, pout);
      pipe.start();  
      LOG.trace("EncryptedContent: getContentInputStream() - starting MessagePipe thread");
      return pin;      
    }
    catch (Exception ex) {
      // Every failure, including the missing message, becomes a plain IOException with the message
      // text only.
      throw new IOException(ex.getMessage());
    }    

  }    
  
  /**
   * Adds a KeyTransRecipientInfo for a new recipient.
   * @param rc                the receivers certificate
   * @param keyEncryptionAlg  the key encryption algorithm
   */
  public void addRecipient(X509Certificate rc, AlgorithmID keyEncryptionAlg) {
    recipientInfos.addElement(
        new KeyTransRecipientInfo(rc, keyEncryptionAlg));
  }

  /**
   * Adds the given recipientInfo.
   * @param recipientInfo     the RecipientInfo to add
   */
  public void addRecipient(RecipientInfo recipientInfo) {
    recipientInfos.addElement(recipientInfo);
  }

  /**
   * This method sets the encryption algorithm which is to be used.
   * @param algorithm The algorithm which is to be used for encryption.
   * @param encParameterBits  the encryption parameter bits.
   */
  public void setEncryptionAlgorithm(
      AlgorithmID algorithm, int encParameterBits) {
    this.encryptionAlgorithm = algorithm;
    this.encryptionOptions = encParameterBits;
  }
  
  /**
   * Returns the encryption algorithms currently set.
   * @return AlgorithmID the ID of the algorithm used for encrypting.
   */
  public AlgorithmID getEncryptionAlgorithm() {
    return encryptionAlgorithm;
  }
  
  /**
   * This method sets the transfer-encoding of the enveloped data.
   * @param encoding  the new transfer-encoding.
   */
  public void setContentContentTransferEncoding(String encoding) {
    transferEncoding = encoding;
  }

  /**
   * This method sets the headers of the encrypted data. They are written to
   * the message when it is encrypted; a Content-Type header also replaces
   * the content type of this object.
   * @param headers   the headers to set.
   */
  public void setContentContentHeaders(Header[] headers) {
    // headers must not be null. The last parsable Content-Type entry wins, and the name must match
    // exactly, case included. Unparsable values keep the previous type.
    this.headers = headers;
    
    // find out new content type in headers    
    for (int i = 0; i < headers.length; i++) {
      if (headers[i].getName().equals("Content-Type")) {
          try {
            contentType = new ContentType(headers[i].getValue());
          } catch (ParseException e) {
            // ignore
          }
      }
    }
  }
  
  /**
   * This method sets the session which has to be used when creating message
   * pipes.
   * @param session the mail session used for pipes
   */
  public void setSession(Session session) {
    this.session = session;
  }
  
  /**
   * Writes the encrypted content to the given stream.
   * @param out   the stream to write the content to.
   * @throws MessagingException if a MessagingException occurs.
   * @throws IOException if an IOException occurs.
   */
  public void writeTo(OutputStream out) 
  throws IOException, MessagingException {
    
    MessagePipe pipe = null;
    InputStream in = null;
    
    if (dataHandler == null) {
      throw new MessagingException("Cannot send message! No data handler available!");
    }
    
    boolean isMessage = false;

    String cType = dataHandler.getContentType();
    LOG.trace("EncryptedContent: writeTo() - This is the Content Type: " + cType);
    // A MimeMessage taken from the handler is saved as it is. Stored headers, the transfer
    // encoding and signed-content headers apply only to messages built below.
    if (cType.startsWith("message")) {
      Object ob = dataHandler.getContent();
      if (ob instanceof MimeMessage) {
        message = (MimeMessage)ob;
        message.saveChanges();
        isMessage = true;
        LOG.trace("EncryptedContent: writeTo() - ContentType is a Mime Message!");
      }
    }
    boolean setContentType = false;
    if (!isMessage) {
      
      LOG.trace("EncryptedContent: writeTo() - ContentType is not a Mime Message!");
      
      LOG.trace("EncryptedContent: writeTo() - creating new Mime Message!");
      message = new MimeMessage(session);
      message.setDataHandler(dataHandler);
      LOG.trace("EncryptedContent: writeTo() - setting DataHandler in the Mime Message!");
      // with multiparts headers should not be set to the body
      if (!(cType.startsWith("message"))
          && !((cType.startsWith("multipart")))) {   
        if (headers != null) {
          for (int i = 0; i < headers.length; i++) {
            message.setHeader(headers[i].getName(), headers[i].getValue());            
            if (headers[i].getName().equals("Content-Type")) {
              setContentType = true;
              LOG.trace("EncryptedContent: writeTo() - ContentType was set in the MimeMessage!");
            }
            
          }
        }
        if (transferEncoding != null) {        
          message.setHeader(
              "Content-Transfer-Encoding", 
              transferEncoding);
        }
      }  
    
    
      if (content != null && content instanceof SignedContent) {
      
        LOG.trace("EncryptedContent: writeTo() - SMimeContent type is a SignedContent!");
      
        // The signed content adds its own headers only when it asks to and no explicit
        // Content-Type header was set above.
        if (((SignedContent) content).useOwnHeaders && !setContentType) {
          content.setHeaders(message);
        }
      }
      message.saveChanges();
    
      LOG.trace("EncryptedContent: writeTo() - Remove extraneous headers from SignedContent!");
      // saveChanges adds these message-level headers, but the encrypted body is a MIME part, so
      // they are removed.
      message.removeHeader("Message-ID");
      message.removeHeader("Mime-Version");

    }

    // setup MessagePipe to read content from
    PipedOutputStream pout = new PipedOutputStream();
    in = new PipedInputStream(pout);   
    // MimeMessage writes the message into the pipe on a separate thread while SMimeEncrypted reads
    // and encrypts it on this one. Both ends on one thread would block when the pipe fills.
    pipe = new MessagePipe(message, pout);
    pipe.start();
    LOG.trace("EncryptedContent: writeTo() - Start MessagePipe thread.");    

    try {        
      // Each call builds a new SMimeEncrypted and replaces any parsed one. getRecipientInfos then
      // reports this instance's list.
      encrypted = 
        new SMimeEncrypted(in, this.encryptionAlgorithm, this.encryptionOptions);
        RecipientInfo[] ris = new RecipientInfo[this.recipientInfos.size()];
        for (int i = 0; i < ris.length; i++) {
          // The stored RecipientInfos are handed over as clones, so the originals stay as they
          // were added.
          ris[i] = ((RecipientInfo) this.recipientInfos.elementAt(i)).makeClone();     
        }
      encrypted.setRecipientInfos(ris);               
      LOG.trace("EncryptedContent: writeTo() - call SMimeEncrypted.writeTo() method");
      encrypted.writeTo(out, blockSize);      
      // The counter is triggered only when the whole encrypted output has been written.
      SMIMECounter.getInstance().
          trigger(14);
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
}
