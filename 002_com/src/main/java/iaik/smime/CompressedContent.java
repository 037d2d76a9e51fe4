package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CompressionProvider;
import iaik.cms.Utils;
import iaik.utils.InternalErrorException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

/**
   This class represents the S/MIME content type of a compressedData message.
*/
public class CompressedContent implements SMimeContentType {   
  
  DataHandler dataHandler;
  
  DataSource dataSource;
  
  private SMimeCompressed compressed;
  
  TransferHeaders transferOptions;
  
  /**
   * The default type is application with the S/MIME subtype. The constructor adds the smime-type
   * and name parameters. The DataSource constructor may replace this object completely.
   */
  ContentType contentType = new ContentType("application", SMimeParameters.CONTENT_SUBTYPE, null);
  
  SMimeContentType wrappedContent;
  
  MimeMessage message;
  
  CompressionProvider compressionProvider;
  
  // buffer used for writing
  private static final int BUFFER_SIZE = 8192;

  private static final String COMPRESSED_SMIME_TYPE = "compressed-data";
  
  private Session session;
    
  /**
   * Creates an empty CompressedData Content object.
   */
  public CompressedContent() {
    contentType.setParameter("smime-type", COMPRESSED_SMIME_TYPE);
    contentType.setParameter("name", "smime.p7z");
  }
  
  /**
   * Creates a CompressedData Content object from a given smimeContentType.
   * @param smimeContentType The encapsulated SMimeContentType.
   * @throws MessagingException If setting the content fails.
   */
  public CompressedContent(SMimeContentType smimeContentType) throws MessagingException {
    this();
    setContent(smimeContentType, smimeContentType.getContentType());
  }  

  /**
   * Creates a CompressedData Content object from a given DataSource. The data 
   * source is parsed immediately using an SMimeCompressed instance.
   * @param datasource The datasource containing compressed data.
   * @throws IOException If reading from the data source fails.
   */
  public CompressedContent(DataSource datasource) throws IOException {
    this();
    try {
      // The DataSource is parsed right away. Any parse failure becomes an IOException that carries
      // only the text of the original exception.
      compressed = new SMimeCompressed(datasource.getInputStream());
      if (compressionProvider != null) {
        compressed.setCompressionProvider(compressionProvider);
      }
    }
    catch (Exception ex) {
      throw new IOException("Error parsing compressed content: " + ex.toString());
    }
    // Keeping the DataSource lets writeTo copy the received bytes unchanged. Every setter that
    // changes the content, encoding, headers or algorithm clears it, so the content is compressed
    // again.
    this.dataSource = datasource;
    try {
      // If the source's type cannot be parsed, the compressed-data type built by the constructor
      // is kept.
      this.contentType = new ContentType(datasource.getContentType());      
    }
    catch (Exception ex) {
      // ignore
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
   * Sets the content as text.
   * @param text the text to be compressed
   */
  public void setText(String text) throws MessagingException {
    setDataHandler(new DataHandler(text, "text/plain"));
  }

  /**
   * Sets the content as a multipart.
   * @param multipart the multipart to be compressed
   */
  public void setContent(Multipart multipart) throws MessagingException {
    // A SignedContent multipart is remembered so its headers are put on the message in
    // applyDataHandler. Any other multipart clears an earlier wrapped content.
    if (multipart instanceof SignedContent) {
      wrappedContent = (SignedContent) multipart;
    }
    else {
      wrappedContent = null;
    }
    // setWrappedContent is false so the wrappedContent chosen above is not overwritten.
    applyDataHandler(new DataHandler(multipart, multipart.getContentType()), false, true, true, null);
  }

  /**
   * This method sets the content of this object. The transfer encoding of 
   * CompressedContent is hardcoded to "base64".
   * @param content   the content
   * @param cType     the content type of the content to be compressed
   */
  public void setContent(Object content, String cType) 
  throws MessagingException {
    // A Part with a message or multipart type is wrapped through its own DataHandler without
    // saving changes. Any other Part also carries all of its headers. If either path throws, the
    // code falls back to wrapping the object itself.
    boolean messageFound = false;
    if (content instanceof Part) {
      try {
        DataHandler pdh = ((Part) content).getDataHandler();
        if (pdh != null) {
          String partType = pdh.getContentType();
          LOG.trace("CompressedContent: setContent() - getting content type: " + partType);
          if ((partType.startsWith("message")) || (partType.startsWith("multipart"))) {
            applyDataHandler(pdh, false, false, true, null);
            messageFound = true;
            LOG.trace("CompressedContent: setContent() - Content is a Multipart Mime Message! " + partType);
          }
          else {
            // initialize dataHandler and message
            applyDataHandler(pdh, true, true, true, ((Part)content).getAllHeaders());
            messageFound = true;
            LOG.trace("CompressedContent: setContent() - Content is a Mime Message! " + partType);
          }          
        }
      }
      catch (Exception ex) {
        // continue - message not found
      }
    }
    if (!messageFound) {
      LOG.trace("CompressedContent: setContent() - Content is not a Mime Message! ");
      if (content instanceof SMimeContentType ) {
        wrappedContent = (SMimeContentType)content;
        LOG.trace("CompressedContent: setContent() - Content is SMimeContentType: " + wrappedContent.getContentType());
      }
      else {
        wrappedContent = null;
      }    
      LOG.trace("CompressedContent: setContent() - Setting the Datahandler. ");
      applyDataHandler(new DataHandler(content, cType), false, true, true, null);
    }
  }

  /**
   * Sets the compressed DataHandler. To ensure correct content-type headers 
   * etc. this is done by creating a MIME message encapsulating the data.
   */
  public void setDataHandler(DataHandler dataHandler) 
  throws MessagingException {
    applyDataHandler(dataHandler, true, true, true, null);
  }
  
  /**
   * Every content setter goes through here. The flags choose whether wrappedContent is derived
   * from the handler, whether saveChanges runs, and whether the transfer headers are applied.
   * modificationHeaders may be null.
   */
  private void applyDataHandler (
    DataHandler dataHandler, 
    boolean setWrappedContent,
    boolean saveChanges,
    boolean setEncodingHeader,
    Enumeration modificationHeaders) 
  throws MessagingException {
    this.dataHandler = dataHandler;
    if (setWrappedContent) {    
      wrappedContent = SMimeParameters.toSMimeContentType(dataHandler);
    }
    // Clearing the DataSource means writeTo compresses this new content and does not copy old
    // input.
    dataSource = null;
    boolean isMessage = false;
    if (dataHandler.getContentType().startsWith("message")) {
      Object ob = null;
      try {
        ob = dataHandler.getContent();
        if (ob instanceof MimeMessage) {
          LOG.trace("CompressedContent: setDataHandler() - Datahandler.getContent() is a Mime Message, setting Mime Message from Datahandler content");
          this.message = (MimeMessage)ob;
          isMessage = true;
        }
      }
      catch (IOException e) {
        throw new MessagingException(e.getMessage());
      }
      finally {
        // Some handlers return their content as a stream. It is closed here whether or not it
        // turned out to be a message.
        if (ob != null && ob instanceof InputStream) {
          try {
            ((InputStream)ob).close();
          }
          catch (IOException e) {
            // ignore
          }
        }
      }
    }
    if (!isMessage) {
      LOG.trace("CompressedContent: setDataHandler() - creating new MimeMessage");
      this.message = new MimeMessage(session);
      this.message.setDataHandler(dataHandler);
      LOG.trace("CompressedContent: setDataHandler() - setting the DataHandler in the Mime Message");
    } 
    if (modificationHeaders != null) {
      LOG.trace("CompressedContent: setDataHandler() - setting headers into the Mime Message");
      while (modificationHeaders.hasMoreElements()) {
        Header hh = (Header)modificationHeaders.nextElement();
        LOG.trace("Header: " + hh.getValue());
        this.message.setHeader(hh.getName(), hh.getValue());
      }
    }
    if (transferOptions != null && setEncodingHeader) {
      MimeHeaderUtils.applyHeaders(this.message, transferOptions.getHeaders(), false);
    }
    if (wrappedContent != null) {
      wrappedContent.setHeaders(this.message);
    }
    // saveChanges brings the content headers up to date from the handler.
    if (saveChanges) {
      LOG.trace("CompressedContent: setDataHandler() - saving changes to the Mime Message");
      this.message.saveChanges();
    }
    // saveChanges also adds Message-ID and Mime-Version. These are removed only from messages
    // built here; a MimeMessage taken from the handler keeps its headers.
    if (!isMessage) {
      LOG.trace("CompressedContent: setDataHandler() - Removing extraneous headers from Mime Message");
      this.message.removeHeader("Message-ID");
      this.message.removeHeader("Mime-Version");
    }    
  }
    
  /**
   * Returns the content of the message encapsulated compressedData CMS 
   * Structure.
   * @return the content of the encapsulated message.
   * @throws MessagingException if a MessagingException occurs.
   * @throws IOException if an IOException occurs.
   */
  public Object getContent() throws MessagingException, IOException {
    Object retVal = null;
    // The compressed data is decompressed only when the content is first asked for. The result is
    // null when there is neither a handler nor compressed data.
    if (dataHandler == null) {
      getDataHandler();
    }
    if (dataHandler != null) {
      retVal = dataHandler.getContent();
    }
    return retVal;
  }
    
  /**
   * Returns the content type of the message. 
   * @return the content type of the message.
   */
  public String getContentType() {
    LOG.trace("CompressedContent: getContentType(): " + contentType.toString());
    return contentType.toString();
  }  
  
  /**
   * This method sets the transfer-encoding of the compressed data.
   * @param encoding  the new transfer-encoding
   */
  public void setContentContentTransferEncoding(String encoding) 
  throws MessagingException {
    if (transferOptions == null) {
      transferOptions = new TransferHeaders();
    }
    // Only when setTransferEncoding returns true are the cached DataSource dropped and the message
    // header rewritten.
    if (transferOptions.setTransferEncoding(encoding)) {
      this.dataSource = null;
      if (message != null) {
        try {
          message.setHeader("Content-Transfer-Encoding", encoding);
          message.saveChanges();
        }
        catch (MessagingException ex) {
          throw new MessagingException("Error setting header: "+ ex.toString(), ex); 
        }
      }
    }        
  }
  
  /**
   * This method sets the headers of the compressed data and applies them
   * to the encapsulated message, if there is one.
   * @param headers the headers to set.
   */
  public void setContentContentHeaders(Header[] headers) throws MessagingException {
    if (transferOptions == null) {
      transferOptions = new TransferHeaders();
    }
    // Like the transfer encoding, headers take effect only when TransferHeaders reports them as
    // set.
    if (transferOptions.setHeaders(headers)) {
      this.dataSource = null;
      InternetHeaders hh = transferOptions.getHeaders();
      if (hh != null && message != null) {
        try {
          MimeHeaderUtils.applyHeaders(this.message, hh, true);
        }
        catch (MessagingException ex) {
          throw new MessagingException("Error setting header: "+ ex.toString(), ex); 
        }
      }
    }        
  }
  
  /**
   * This method sets the disposition, file name and transfer encoding
   * headers of the given part.
   */
  public void setHeaders(Part multipart) {
    try {
      multipart.setDisposition("attachment");   
      multipart.setFileName("smime.p7z");
      multipart.setHeader("Content-Transfer-Encoding", "base64");
    }
    catch (MessagingException ex) {
      throw new InternalErrorException(ex);
    }    
  }  
  
  /**
   * Writes the message to the given stream.
   * @param out   the stream to write the message to.
   * @throws IOException    if an IOException occurs.
   * @throws MessagingException if a MessagingException occurs.
   */
  public void writeTo(OutputStream out) 
  throws MessagingException, IOException {
    MessagePipe pipe = null;
    InputStream in = null;
    // Parsed input is written as received. The early return happens only when the source gives a
    // stream; a null stream falls through to compression.
    if (dataSource != null) {
      LOG.trace("CompressedContent: WriteTo() - DataSource being used to write content!");
      in = dataSource.getInputStream();
      if (in != null) {
        try {
          Utils.copyStream(in, out, new byte[BUFFER_SIZE]);        
        }
        finally {
          try {
            in.close();
          }
          catch (IOException ex) {
            // ignore
          }
        }
        return;
      }
    }
    if (dataHandler == null || message == null){
      throw new NullPointerException("Cannot send message! No content data available!");
    }
    // compressed exists only after setCompressionAlgorithm or the DataSource constructor.
    if (compressed == null) {
      throw new NullPointerException(
          "Cannot compress message! No compression algorithm set!");
    }
    // Piped streams need a writer on another thread. MessagePipe writes the message into pout
    // while this thread compresses from in. Doing both on one thread would block once the pipe's
    // buffer is full.
    PipedOutputStream pout = new PipedOutputStream();
    in = new PipedInputStream(pout);
    pipe = new MessagePipe(message, pout);
    pipe.start();
    LOG.trace("CompressedContent: WriteTo() - MessagePipe thread! started");
    try {
      compressed.setInputStream(in);
      compressed.writeTo(out);        
    }
    catch (Exception e) {
      throw new MessagingException(e.toString());
    }
    finally {
      if (in != null) {
        try {
          in.close();
        }
        catch (IOException ex) {
          ex.printStackTrace();
        }
      }
      if (pipe != null) {
        // Failures inside the pipe thread are reported only through getException. They are
        // rethrown here after the input side is closed.
        Exception pipeEx = pipe.getException();
        if (pipeEx != null) {
          throw new MessagingException(pipeEx.toString());
        }
      }
    }    
  }
  
  /**
   * This method returns a dataHandler for the compressed content.
   * @return  the DataHandler object.
   * @throws MessagingException if a MessagingException occurs.
   */
  public DataHandler getDataHandler() throws MessagingException {
    // Decompresses and parses the result as a MimeMessage with no session. The handler is cached,
    // so later calls do not decompress again.
    if (dataHandler == null) {
      if (compressed != null) {
        BufferedInputStream bin = null;
        try {
          bin = new BufferedInputStream(compressed.getInputStream());
          if (bin != null) {
            LOG.trace("CompressedContent: getDataHandler() - Creating New Mime Message from SMimeCompressed");
            message = new MimeMessage(null, bin);
            dataHandler = message.getDataHandler();
            LOG.trace("CompressedContent: getDataHandler() - Setting Datahandler from Mime Message");
          }
        }
        catch (NoSuchAlgorithmException ex) {
          throw new MessagingException("Cannot setup compression engine for content stream decompression: "+ ex.toString());
        }
        catch (IOException ex) {
          throw new MessagingException(ex.toString());
        }
        finally {
          if (bin != null) {
            try {
              bin.close();
            }
            catch (IOException ex) {
              // ignore
            }
          }
        }
      }      
    }
    return dataHandler;     
  }

  /**
   * Returns a stream over the decompressed data. Without a DataHandler the
   * stream is read directly from the compressed data, else the message is
   * written to the stream by a MessagePipe thread.
   * @return  the InputStream object.
   * @throws  IOException if an IOException occurs.
   */
  public InputStream getContentInputStream() throws IOException {
    InputStream content = null;
    MessagePipe pipe = null;
    // Without a handler, the stream comes straight from the compressed data, which must then be
    // set.
    if (dataHandler == null) {
      try {
        LOG.trace("CompressedContent: getContentInputStream() - getting inputstream from SMimeCompressed");
        content = compressed.getInputStream();
      }
      catch (NoSuchAlgorithmException ex) {
        throw new IOException("Cannot setup compression engine for content stream decompression: "+ ex.toString());
      }      
    }
    else {
      if (message == null) {
        throw new NullPointerException("No message to read!"); 
      }
      // set up MessagePipe to read contents of MIME object
      try {
        PipedOutputStream pout = new PipedOutputStream();
        content = new PipedInputStream(pout);
        pipe = new MessagePipe(message, pout);
        LOG.trace("CompressedContent: getContentInputStream() - Starting Message Pipe Thread");
        pipe.start();          
      }
      finally {
        // This check runs right after start, so it catches only errors the pipe thread has already
        // recorded.
        if (pipe != null) {
          Exception e = pipe.getException();
          if (e != null) {
            throw new IOException("Error reading content: " + e.toString());
          }
        }
      }      
    }
    return content;
  }

  /**
   * Gets the used CompressionProvider. If no provider is set, null is 
   * returned.
   * @return CompressionProvider the provider used for compressing/decompressing.
   * @see CompressionProvider
   */
  public CompressionProvider getCompressionProvider() {
    return compressionProvider;
  }
  
  /**
   * Sets the used CompressionProvider and passes it on to the compressed
   * data, if there is one.
   * @param compressionProvider The CompressionProvider to be used.
   * @see CompressionProvider
   */
  public void setCompressionProvider(CompressionProvider compressionProvider) {
    this.compressionProvider = compressionProvider;
    if (compressed != null) {
      compressed.setCompressionProvider(this.compressionProvider);
    }
  }
  
  /**
   * Returns the Algorithm Identifier giving the used compression algorithm.
   * @return AlgorithmID the ID of the algorithm used for compressing.
   */
  public AlgorithmID getCompressionAlgorithm() {
    AlgorithmID algId = null;
    if (compressed != null) {
      algId = compressed.getCompressionAlgorithm();
    }
    return algId;
  }  
  
  /**
   * Sets the compression algorithm which is to be used.
   * @param algorithm The algorithm which is to be used for compression.
   */
  public void setCompressionAlgorithm(AlgorithmID algorithm)
      throws NoSuchAlgorithmException {
    // Only the first call creates the SMimeCompressed and fixes its algorithm. Later calls only
    // clear the DataSource.
    if (compressed == null) {
      compressed = new SMimeCompressed();
      compressed.setCompressionAlgorithm(algorithm);      
      if (compressionProvider != null) {
        compressed.setCompressionProvider(compressionProvider);
      }
    }
    dataSource = null;
  }
  
  /**
   * This method returns the SMIME type of this SMIME content.
   * @return String  The SMIME type.
   */
  public String getSMimeType() {
    return COMPRESSED_SMIME_TYPE;
  }
  
  /**
   * This method sets the SMIME type parameter in the content-type header.
   */
  public void setSMimeType() {
    contentType.setParameter("smime-type", COMPRESSED_SMIME_TYPE);
  }  
}
