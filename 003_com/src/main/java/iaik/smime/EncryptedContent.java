package iaik.smime;

import com.solrator.toolkit.KeyAndCertificateSource;
import com.solrator.toolkit.User;
import com.solrator.toolkit.cms.NotARecipientException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.DebugCMS;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.KeyIdentifier;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.utils.InternalErrorException;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.mail.Header;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.ParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.util.Vector;

/**
 * This class represents a secure mime encrypted body part.
 */
public class EncryptedContent implements SMimeContentType
{

  /**
   * The debug flag.
   */
  private static boolean debugMode;

  /**
   * Sets the debug mode.
   */
  static
  {
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  /**
   * Creates an <code>EncryptedContent</code> object to send it in a S/MIME body part.
   */
  public EncryptedContent()
  {
      // smime-type is added only by setSMimeType(); name=smime.p7m is always set.
      this.contentType = new ContentType("application", SMimeParameters.PKCS7_MIME_SUBTYPE, null);
      this.contentType.setParameter("name", "smime.p7m");
      this.recipientInfos = new Vector();
  }

  /**
   * Creates an <code>EncryptedContent</code> object to send an already created secure
   * signed content in a S/MIME body part.
   *
   * @param signedContent the content to be encrypted and signed
   */
  public EncryptedContent(SignedContent signedContent)
  {
      this();
      this.setContent(signedContent, signedContent.getContentType());
  }

  /**
   * Creates an <code>EncryptedContent</code> object to send an attached S/MIME body part.
   *
   * @param smimeContentType the content to be encrypted
   */
  public EncryptedContent(SMimeContentType smimeContentType) throws MessagingException
  {
    this();
    this.setContent(smimeContentType, smimeContentType.getContentType());
  }

  /**
   * Creates an <code>EncryptedContent</code> object from S/MIME encoded data.
   *
   * @param value the encrypted S/MIME body part.
   * @exception IOException if the given data cannot be read or parsed.
   */
  public EncryptedContent(final DataSource value) throws IOException
  {
    this();
    // Parses the data at once. The algorithm comes from the parsed structure and replaces the
    // des_EDE3_CBC default.
    this.encryptedContent = new SMimeEncrypted(value.getInputStream());
    this.encryptionAlgorithm = this.encryptedContent.getEncryptionAlgorithm();
  }

  /**
   * Sets the smime-type parameter of the content type to enveloped-data.
   */
  public void setSMimeType()
  {
    this.contentType.setParameter("smime-type", "enveloped-data");
  }

  /**
   * Returns the SMIME type of the message
   *
   * @return the smime-type parameter value
   */
  @Override
  public String getSMimeType()
  {
    return "enveloped-data";
  }

  /**
   * Get the Content-Type of this object. Defined in SMimeContentType interface
   *
   * @return The Content-Type
   */
  @Override
  public String getContentType()
  {
    return this.contentType.toString();
  }

  /**
   * Set the DataHandler object for this class.
   *
   * @param dh                DataHandler object that contains the data
   */
  public void setDataHandler(DataHandler dh)
  {
    LOG.trace("EncryptedContent: setDataHandler() - Setting the DataHandler object!");
    this.dataHandler = dh;
  }

  /**
   * Sets the content to be encrypted.
   *
   * @param content     object to be sent
   * @param contentType String that specifies the MIME-type of <code>content</code>
   */
  public void setContent(Object content, String contentType)
  {
      // The DataHandler is always replaced. The content field changes only for S/MIME types and
      // otherwise keeps its previous value.
      this.setDataHandler(new DataHandler(content, contentType));
      if (content instanceof SMimeContentType)
      {
        LOG.trace("EncryptedContent: setContent() - Content is an SMimeContent Type!");
        this.content = (SMimeContentType) content;
      }
      if (content instanceof SignedContent)
      {
        // Lets the signed part know it is wrapped in encryption.
        LOG.trace("EncryptedContent: setContent() - Content is a SignedContent Type!");
        ((SignedContent) this.content).insideEncryptedContent = true;
      }
  }

  /**
   * Sets the given text as plain text content.
   *
   * @param text the content in its textual form
   */
  public void setText(String text)
  {
    this.setDataHandler(new DataHandler(text, "text/plain"));
  }

  /**
   * Sets the given multipart as content.
   *
   * @param multipart the multipart content to be sent
   */
  public void setContent(Multipart multipart)
  {
    this.setDataHandler(new DataHandler(multipart, multipart.getContentType()));
  }

  /**
   * Returns all recipients for the given encrypted content.
   *
   * @return the recipients array to decrypt the message.
   */
  public RecipientInfo[] getRecipientInfos()
  {
    // Parsed data takes precedence: once it exists, recipients added with addRecipient are not
    // reported.
    if (this.encryptedContent != null)
    {
      return this.encryptedContent.getRecipientInfos();
    }
    else
    {
      return (RecipientInfo[]) Util.toArray(this.recipientInfos);
    }
  }

  /**
   * Returns the index of the given certificate in the inner RecipientInfos array.
   *
   * @param cert the searched recipient part
   * @return index or -1
   */
  public int getRecipientInfoIndex(X509Certificate cert)
  {
    if (this.encryptedContent != null)
    {
      return this.encryptedContent.getRecipientInfoIndex(cert);
    }
    else
    {
      // Content being built for sending has no parsed recipients to search.
      return -1;
    }
  }

  /**
   * Decrypts the content encryption key using the specified (private) key, and sets the
   * decrypted key for the given RecipientInfo as decryption key for decrypting the message.
   *
   * @param key              the key to be used to decrypt the content-encryption key.
   * @param recipientIndex   the index of the RecipientInfo containing the encrypted key to decrypt.
   *
   * @throws SMimeException if no EnvelopedData is included or the key cannot be decrypted.
   * @throws InvalidKeyException if the specified key can not be used to decrypt the content-encryption key.
   */
  public void decryptSymmetricKey(Key key, int recipientIndex) throws SMimeException, InvalidKeyException
  {
    if (this.encryptedContent == null)
    {
      throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
    }

    // Counter 15 fires only after the key was decrypted; an exception skips it. The same holds for
    // each overload below.
    this.encryptedContent.decryptSymmetricKey(key, recipientIndex);
    SMIMECounter.getInstance().trigger(15);
  }

  /**
   * Decrypts the content encryption key using the specified password, and sets the
   * decrypted key for the given RecipientInfo as decryption key for decrypting the message.
   *
   * @param key              the password to be used to decrypt the content-encryption key.
   * @param recipientIndex   the index of the RecipientInfo containing the encrypted key to decrypt.
   *
   * @throws SMimeException if no EnvelopedData is included or the key cannot be decrypted.
   * @throws InvalidKeyException if the specified key can not be used to decrypt the content-encryption key.
   */
  public void decryptSymmetricKey(SecureStringBuffer key, int recipientIndex) throws SMimeException, InvalidKeyException
  {
    if (this.encryptedContent == null)
    {
      throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
    }

    this.encryptedContent.decryptSymmetricKey(key, recipientIndex);
    SMIMECounter.getInstance().trigger(15);
  }

  /**
   * Decrypts the content encryption key using the specified (private) key, and sets the decrypted key for
   * the recipient with the given KeyIdentifier as decryption key for decrypting the message.
   *
   * @param privateKey          the private key to be used to decrypt the key.
   * @param recipientIdentifier identifying the recipient.
   * @throws SMimeException       if no EnvelopedData is included or the key cannot be decrypted.
   * @throws InvalidKeyException  if the specified key can not be used to decrypt the content-encryption key.
   */
  public void decryptSymmetricKey(Key privateKey, KeyIdentifier recipientIdentifier) throws SMimeException, InvalidKeyException
  {
    if (this.encryptedContent == null)
    {
      throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
    }

    this.encryptedContent.decryptSymmetricKey(privateKey, recipientIdentifier);
    SMIMECounter.getInstance().trigger(15);
  }

  /**
   * Decrypts the content encryption key using the specified (private) key, and sets the decrypted key for
   * the recipient with the given X509Certificate as decryption key for decrypting the message.
   *
   * @param privateKey               the private key to be used to decrypt the key.
   * @param recipientCertificate     identifying the recipient.
   * @throws SMimeException       if no EnvelopedData is included or the key cannot be decrypted.
   * @throws InvalidKeyException  if the specified key can not be used to decrypt the content-encryption key.
   */
  public void decryptSymmetricKey(Key privateKey, X509Certificate recipientCertificate) throws SMimeException, InvalidKeyException
  {
    if (this.encryptedContent == null)
    {
      throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
    }

    this.encryptedContent.decryptSymmetricKey(privateKey, recipientCertificate);
    SMIMECounter.getInstance().trigger(15);
  }

  /**
   * Decrypts the content-encryption key using the specified user, and sets the decrypted key
   * as decryption key for decrypting the message.
   *
   * @param user the user to get the decryption key for.
   * @return recipient index of matching recipientInfo
   *
   * @throws com.solrator.toolkit.cms.NotARecipientException if the user is not a recipient for this message.
   * @throws com.solrator.toolkit.exceptions.UserNotLoggedInException
   * @throws iaik.smime.SMimeException if no EnvelopedData is included or the key cannot be decrypted.
   */
  public int decryptSymmetricKey(User user) throws UserNotLoggedInException, NotARecipientException, SMimeException
  {
    if (this.encryptedContent == null)
    {
      throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
    }

    int ret = this.encryptedContent.decryptSymmetricKey(user);
    SMIMECounter.getInstance().trigger(15);
    return ret;
  }

  /**
   * Decrypts the content-encryption key using the key and certificate taken from the specified source,
   * and sets the decrypted key as decryption key for decrypting the message.
   *
   * @param reader the key and certificate source to get the decryption key and user from.
   *
   * @throws com.solrator.toolkit.cms.NotARecipientException if the user is not a recipient for this message.
   * @throws iaik.smime.SMimeException if no EnvelopedData is included or the key cannot be decrypted.
   */
  public void decryptSymmetricKey(KeyAndCertificateSource reader) throws NotARecipientException, SMimeException
  {
    if (this.encryptedContent == null)
    {
      throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
    }

    this.encryptedContent.decryptSymmetricKey(reader);
    SMIMECounter.getInstance().trigger(15);
  }

  /**
   * Takes a MimePart as parameter, adds Content-Disposition, Filename and Content-Transfer-Encoding
   * headers to it. That sets the headers needed of a S/MIME attached EnvelopedData content.
   *
   * @param mp the <code>MimePart</code> to which MIME headers should be applied
   */
  @Override
  public void setHeaders(Part mp)
  {
    try
    {
      // Set the filename and the content-disposition to describe an attachment
      mp.setDisposition(Part.ATTACHMENT);
      mp.setFileName("smime.p7m");
      // sets the content transfer encoding to base64
      mp.setHeader("Content-Transfer-Encoding", "base64");
    }
    catch (MessagingException me)
    {
      // Header failures surface unchecked, since the interface method declares no checked
      // exception.
      throw new InternalErrorException(me);
    }
  }

  /**
   * Sets the block size used when writing the encrypted content.
   * A block size less or equal 0 is stored as 0. The default block size is 2048 bytes.
   *
   * @param blockSize the size of the block in bytes.
   */
  public void setBlockSize(int blockSize)
  {
    // The meaning of 0 is left to SMimeEncrypted.writeTo.
    if(blockSize <= 0)
      this.blockSize = 0;
    else
      this.blockSize = blockSize;
  }

  /**
   * Returns the content of the message.
   *
   * @return the message content
   */
  public Object getContent() throws IOException, MessagingException
  {
      //if dataHandler hasn't been initialized yet, then get it from underlying mime message.
      if (this.dataHandler == null)
      {
          getDataHandler();
      }

      return (this.dataHandler != null) ? this.dataHandler.getContent() : null;
  }

  /**
   * Returns the Data Handler for this message
   * @return dataHandler
   */
  public DataHandler getDataHandler() throws MessagingException
  {
      // Built lazily only for parsed content, using a MimeMessage with no Session. The message is
      // kept for getContentInputStream(). A null stream leaves the handler null, so the getters
      // then return null.
      if(this.dataHandler == null && this.encryptedContent != null)
      {
          InputStream content = this.encryptedContent.getInputStream();
          //set mime message
          try
          {
            LOG.trace("EncryptedContent: getDataHandler() - getting InputStream from SMimeEncrypted()");
            if(content!=null)
            {
              LOG.trace("EncryptedContent: getDataHandler() - creating new Mime Message() from SMimeEncrypted");

              this.mimeMessage = new MimeMessage(null, content);

              this.dataHandler = this.mimeMessage.getDataHandler();
              LOG.trace("EncryptedContent: getDataHandler() - setting Datahandler from Mime Message()");
            }
          }
          catch(MessagingException me)
          {
              throw me;
          }
      }

      return this.dataHandler;
  }

  /**
   * Returns an input stream for reading the content of the message.
   *
   * @return an input stream for reading the message content
   */
  public InputStream getInputStream() throws IOException, MessagingException
  {
      //if dataHandler hasn't been initialized yet, then get it from underlying mime message.
      if (this.dataHandler == null)
      {
        getDataHandler();
      }
      return (this.dataHandler != null) ? this.dataHandler.getInputStream() : null;
  }

  /**
   * Returns an input stream from which the inner MIME message can be read.
   *
   * @return an input stream for reading the message.
   * @exception IOException if no message is available or it cannot be read.
   */
  public InputStream getContentInputStream() throws IOException
  {
    try
    {
      if (this.dataHandler == null)
      {
        this.dataHandler = getDataHandler();
      }

      // Only parsed content with a stream, or content already passed through writeTo(), has a
      // message here.
      if (this.mimeMessage == null)
      {
        throw new IOException("No message to read!");
      }

      // The message is written on its own thread, because piped streams block when one thread both
      // writes and reads. Any failure is reduced to an IOException carrying only the message text.
      PipedOutputStream source = new PipedOutputStream();
      PipedInputStream sink = new PipedInputStream(source);
      new MessagePipe(this.mimeMessage, source).start();
      LOG.trace("EncryptedContent: getContentInputStream() - starting MessagePipe thread");
      return sink;
    }
    catch (Exception ex)
    {
      throw new IOException(ex.getMessage());
    }
  }

  /**
   * Adds a recipient for this S/MIME encrypted message.
   *
   * @param cert          The recipient's certificate
   * @param keyAlgorithm  The algorithm used to encrypt the content key
   */
  public void addRecipient(X509Certificate cert, AlgorithmID keyAlgorithm)
  {
    // The stored entries are cloned in writeTo(), so encrypting never hands these objects
    // themselves to the encryptor.
    this.recipientInfos.addElement(new KeyTransRecipientInfo(cert, keyAlgorithm));
  }

  /**
   * Adds a recipient for this S/MIME encrypted message.
   *
   * @param recipient the RecipientInfo to add.
   */
  public void addRecipient(RecipientInfo recipient)
  {
    this.recipientInfos.addElement(recipient);

  }

  /**
   * Sets the encryption algorithm to be used, if none is specified AlgorithmID.des_EDE3_CBC
   * is used as default.
   *
   * @param encryptionAlgorithm the object identifier of the encryption algorithm
   * @param keyLength           the keylength to use (only for variable length algorithms such as rc2)
   */
  public void setEncryptionAlgorithm(AlgorithmID encryptionAlgorithm, int keyLength)
  {
    // keyLength matters only for variable-length ciphers. The default is des_EDE3_CBC with 0.
    this.encryptionAlgorithm = encryptionAlgorithm;
    this.keyLength = keyLength;
  }

  /**
   * Gets the encryption algorithm used for this S/MIME encrypted message.
   *
   * @return the encryption algorithm
   */
  public AlgorithmID getEncryptionAlgorithm()
  {
    return this.encryptionAlgorithm;
  }

  /**
   * Sets the contentTransferEncoding for Mimemessages.
   *
   * @param contentTransferEncoding The ContentTransferEncoding for the underlying MimeMessage.
   */
  public void setContentContentTransferEncoding(String contentTransferEncoding)
  {
    this.contentTransferEncoding = contentTransferEncoding;
  }

  /**
   * Sets additional header fields, which are taken from the inner Content.
   *
   * @param contentHeaders the Headers, which should be set
   */
  public void setContentContentHeaders(Header[] contentHeaders)
  {
    // The array is kept by reference and must not be null. Names are compared case-sensitively.
    // The last parsable Content-Type wins, and an unparsable one keeps the previous type silently.
    this.headers = contentHeaders;
    for(int i=0;i<contentHeaders.length;i++)
    {
        if(contentHeaders[i].getName().equals("Content-Type"))
        {
            try
            {
                this.contentType = new ContentType(contentHeaders[i].getValue());
            }
            catch(ParseException pe)
            { }
        }
    }
  }

  /**
   * Sets the Session to be used for the jakarta.mail.internet.MimeMessage object.
   *
   * @param session the <code>Session</code> to be used to create a MIME
   * message if necessary
   */
  public void setSession(Session session)
  {
    this.session = session;
  }

  /**
   * Writes the secure mime encrypted body part to the specified output stream.
   *
   * @param out               the output stream where the encrypted part is written to
   *
   * @throws IOException
   * @throws MessagingException
   */
  public void writeTo(OutputStream out) throws IOException, MessagingException
  {
    Object content = null;
    if (dataHandler == null)
    {
      throw new MessagingException("Cannot send message! No data handler available!");
    }

    String contentType = dataHandler.getContentType();
    LOG.trace("EncryptedContent: writeTo() - This is the Content Type: " + contentType);

    boolean isMimeMessage = false;
    if (contentType.startsWith("message"))
    {
        content = dataHandler.getContent();
        if(content instanceof MimeMessage)
        {
            //get the MimeMessage store the message and write it through the pipe
            this.mimeMessage = (MimeMessage) content;
            this.mimeMessage.saveChanges();
            isMimeMessage = true;
            LOG.trace("EncryptedContent: writeTo() - ContentType is a Mime Message!");
        }
    }
    if (!isMimeMessage)
    {
      //Synthesize MIME message
      LOG.trace("EncryptedContent: writeTo() - ContentType is not a Mime Message!");
      LOG.trace("EncryptedContent: writeTo() - creating new Mime Message!");
      this.mimeMessage = new MimeMessage(session);
      //set the datahandler for this mimemessage
      this.mimeMessage.setDataHandler(dataHandler);
      //S/MIME content types set their own headers
      applyHeaders(mimeMessage, dataHandler.getContent());
      LOG.trace("EncryptedContent: writeTo() - setting DataHandler in the Mime Message!");

      //Only do this for MIME parts other than messages and multiparts
      if (!contentType.startsWith("message"))
      {
        if (!contentType.startsWith("multipart"))
        {
          if (headers != null)
          {
            for (int i = 0; i < headers.length; i++)
            {
              mimeMessage.setHeader(headers[i].getName(), headers[i].getValue());
            }
          }

          if (contentTransferEncoding != null)
          {
            mimeMessage.setHeader("Content-Transfer-Encoding", contentTransferEncoding);
          }
        }
      }

      //write out any changes made.
      this.mimeMessage.saveChanges();

      LOG.trace("EncryptedContent: writeTo() - Remove extraneous headers from SignedContent!");
      // saveChanges() adds Message-ID and MIME-Version. These are removed because the result is
      // encrypted content, not a top-level message.
      this.mimeMessage.removeHeader("Message-ID");
      this.mimeMessage.removeHeader("Mime-Version");
    }

    // The message is written into a pipe by a separate thread and read from the
    // other end of the pipe as the content to be encrypted.
    PipedOutputStream source = new PipedOutputStream();
    InputStream inputStream = null;
      try
      {
        //create the InputStream object
        inputStream = new PipedInputStream(source);

        // MessagePipe writes the message into the pipe on another thread while the encryptor reads
        // the other end on this one.
        new MessagePipe(this.mimeMessage, source).start();
        LOG.trace("EncryptedContent: writeTo() - Start MessagePipe thread.");

        try
        {
          // Replaces any previously parsed content, so the getters afterwards reflect this write.
          this.encryptedContent = new SMimeEncrypted(inputStream, this.encryptionAlgorithm, keyLength);
          RecipientInfo[] recipientInfos = new RecipientInfo[this.recipientInfos.size()];

          for (int i = 0; i < recipientInfos.length; i++)
          {
            recipientInfos[i] = ((RecipientInfo) this.recipientInfos.elementAt(i)).makeClone();
          }

          this.encryptedContent.setRecipientInfos(recipientInfos);
          LOG.trace("EncryptedContent: writeTo() - call SMimeEncrypted.writeTo() method");
          this.encryptedContent.writeTo(out, this.blockSize);
          SMIMECounter.getInstance().trigger(14);
        } 
        catch (Exception e)
        {
          // Any failure, including one from the pipe, becomes a MessagingException carrying only
          // its text.
          throw new MessagingException(e.toString());
        }
      }
      finally {
        // Closing the reading end in all cases also ends a writer thread still blocked on the
        // pipe.
        if (inputStream != null) {inputStream.close();}
      }
  }

  /**
   * Lets S/MIME content types set their headers on the given part.
   *
   */
  private static void applyHeaders(Part mp, Object content)
  {
    try
    {
      if (content instanceof SMimeContentType)
      {
        ((SMimeContentType) content).setHeaders(mp);
      }
    }
    catch (InternalErrorException ae)
    {
      throw ae;
    }

  }

  ////////////////////////////////////////////////////////////////////////
  // Data Members
  ////////////////////////////////////////////////////////////////////////

  /** DataHandler for the mailmessage **/
  DataHandler dataHandler;

  /** SMimeContent Object */
  SMimeContentType content;

  /** SMimeEncrypted Object */
  SMimeEncrypted encryptedContent;

  /** The blocksize to use */
  private int blockSize = 2048;

  /** The MimeMessageObject */
  MimeMessage mimeMessage;

  /**
   * The recipient infos.
   */
  Vector recipientInfos;

  /** The contentType of the message */
  ContentType contentType;

  /**
   * The EncryptionAlgorithm attribute.
   */
  AlgorithmID encryptionAlgorithm = AlgorithmID.des_EDE3_CBC;

  /**
   * The keyLength attribute.
   */
  int keyLength = 0;

  //contentTransferEncoding
  String contentTransferEncoding;

  //Additional headers for the InnerContent (additional MIME headers)
  Header[] headers;

  /**
   * The Session attribute.
   */
  private Session session;
}
