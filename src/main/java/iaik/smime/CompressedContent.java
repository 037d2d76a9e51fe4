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
 * The CompressedContent class represents the MIME entity for Compressed Data objects.
 *
 */

public class CompressedContent implements SMimeContentType
{
	/**
	 * Content Type
	 */
	ContentType contentType = new ContentType("application", SMimeParameters.pkcs7MimeType, null);

	/**
	 * Indicates the DataSource to be used for content in the case that Multipart Content or SMimeContentType content are not set.
	 */
	DataSource dataSource;

	/**
	 * Indicates the type of compression to be applied to the content prior to sending it.  This can be overridden if the initial
	 * content type is based on SMimeCompressed.  The contentStream will be decompressed using the algorithm associated with the given compressed content.
	 */
  private SMimeCompressed compressedContent;

  /**
   * The wrapped S/MIME content, if any.
   */
  SMimeContentType wrappedContent;

  private Session session;

	/**
	 * Holds an encoded mime message to be compressed.  Note that in the case of a datahandler based message the compression is stream based.
	 */
	MimeMessage mimeMessage;

	/**
	 * Indicates the DataHandler in the case that a Content-Object and Content-type are supplied.
	 */
	DataHandler dataHandler;
  
  /**
   * Compression provider to be used to compress/decompress the data.
   */
  CompressionProvider compressionProvider;
  
  /** Used to hold message headers */
	MimeHeaders headerHolder;
  
  /** Buffer size for streaming methods */
	private static final int BUFFER_SIZE = 8192;

  /**
   * Smime Type parameter value for Compressed Objects.
   */
  private static final String COMPRESSED_DATA = "compressed-data";


 	/**
	 * This method should simply write the raw content bytes using to the provided OutputStream.  In the case of compressed Data, the data must be compressed here.
	 */
	public void writeTo(OutputStream outStream) throws MessagingException, IOException
	{
		PipedInputStream pis = null;
		PipedOutputStream pos = null;
		MessagePipe mp = null;
		// dataSource is set only by the DataSource constructor, and every content or header setter
		// clears it. While set, its bytes are already compressed and are copied unchanged. A null
		// stream falls through to compression.
		if (dataSource != null)
		{	
	    LOG.trace("CompressedContent: WriteTo() - DataSource being used to write content!");
	
			// just dump the stream, nothing to do
			InputStream dataInStream = dataSource.getInputStream();
			if (dataInStream != null)
			{
				try
				{
					Utils.copyStream(dataInStream, outStream, new byte[BUFFER_SIZE]);
				}
				finally
				{
					try
					{
						dataInStream.close();
					}
					catch (IOException exIgnored)
					{
					}
				}
				return;
			}
		}
		
		// The pipe writes mimeMessage, so both it and the handler it came from must be present.
		if (dataHandler == null || mimeMessage == null)
		{
			throw new NullPointerException("Cannot send message! No content data available!"); 
		}
        
    if (compressedContent == null)
    {
      throw new NullPointerException("Cannot compress message! No compression algorithm set!");
    }  

    // write the message into a pipe which is read by the compressor
    pos = new PipedOutputStream();
    // The message is written on its own thread. Piped streams used from one thread block once the
    // pipe buffer fills.
    pis = new PipedInputStream(pos);
    mp = new MessagePipe(mimeMessage, pos);
    mp.start();
    LOG.trace("CompressedContent: WriteTo() - MessagePipe thread! started");

		try
		{	
	    compressedContent.setInputStream(pis);
	    compressedContent.writeTo(outStream);
		}
		catch (Exception ex)
		{
			// Only the exception text is kept and the cause is dropped.
			throw new MessagingException(ex.toString());
		}
		finally
		{
			if (pis != null)
			{
				try
				{
					pis.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			if (mp != null)
			{
				// An error from the writer thread is thrown from finally, so it replaces any
				// exception from the try block.
				Exception ex = mp.getException();
				if (ex != null)
				{
					throw new MessagingException(ex.toString());
				}
			}
		}
	}

	/**
	 * Set the raw content for writing to the Compressed Content MIME entity
	 */
	public void setText(String text) throws MessagingException
	{
		setDataHandler(new DataHandler(text, "text/plain"));
	}
  
	/**
	 * Set the raw content for writing to the Compressed Content MIME entity
	 */
	public void setDataHandler(DataHandler mimeContent) throws MessagingException
	{
		setContentFromDataHandler(mimeContent, true,  true, true, null);
	}

	/**
	 * Set the raw content associated as well as all headers.
	 */
	private void setContentFromDataHandler(DataHandler mimeContent, boolean updateContentStream, boolean removeMsgHeaders, boolean updateEncoding, Enumeration headerIter) throws MessagingException
	{
		dataHandler = mimeContent;
		
		// False when the caller has already chosen wrappedContent, so that choice is not
		// overwritten.
		if (updateContentStream)
		{
			wrappedContent = SMimeParameters.getSMimeContent(dataHandler);
		}
		
    dataSource = null;
		
    // create the mime message
    boolean hasMessage = false;
		// A contained MimeMessage is used as-is with its own headers. Any other content is wrapped
		// in a new message below.
		if (dataHandler.getContentType().startsWith("message"))
		{
			// need to find out if this message is a Mime message
			Object obj = null;
			try
			{
				obj = dataHandler.getContent();
				if (obj instanceof MimeMessage)
				{
					// just handle the mime message
					LOG.trace("CompressedContent: setDataHandler() - Datahandler.getContent() is a Mime Message, setting Mime Message from Datahandler content");
					mimeMessage = (MimeMessage)obj;
					hasMessage = true;
				}
			}
			catch (IOException ex)
			{
				throw new MessagingException(ex.getMessage());
			}
			finally
			{
				// If getContent returned a stream instead of a message, it is closed here.
				if (obj != null && obj instanceof InputStream)
				{
					try
					{
						((InputStream)obj).close();
					}
					catch (IOException ex)
					{
						// Ignore!
					}
				}
			}
		}
		
		if (!hasMessage)
		{
			// create a message with the associated datahandler
	    LOG.trace("CompressedContent: setDataHandler() - creating new MimeMessage");
			mimeMessage = new MimeMessage(this.session);
			mimeMessage.setDataHandler(dataHandler);
	    LOG.trace("CompressedContent: setDataHandler() - setting the DataHandler in the Mime Message");
		}
		
		// Only the non-message Part path passes headers, copied from that Part.
		if (headerIter != null)
		{
			LOG.trace("CompressedContent: setDataHandler() - setting headers into the Mime Message");
			while (headerIter.hasMoreElements())
			{
				Header header = (Header)headerIter.nextElement();
				LOG.trace("Header: " + header.getValue());
				mimeMessage.setHeader(header.getName(), header.getValue());
			}
		}
		
	  // Headers set through setContentContentHeaders or setContentContentTransferEncoding take
	  // precedence over the content's own headers.
	  if (headerHolder != null && updateEncoding)
	  {
			MimeUtils.replaceHeaders(mimeMessage, headerHolder.getHeaders(), false);
	  }
		
		if (wrappedContent != null)
		{
			wrappedContent.setHeaders(mimeMessage);
		}
    
    // saveChanges recomputes headers such as Content-Type, and also adds Message-ID and
    // MIME-Version. It is skipped for message and multipart Parts, whose headers are already set.
    if (removeMsgHeaders)
    {
		  // save
	    LOG.trace("CompressedContent: setDataHandler() - saving changes to the Mime Message");
		  mimeMessage.saveChanges();
		}

		// The removal must come after saveChanges, which would add these headers again. A wrapped
		// body is not a message, so it should not carry them.
		if (!hasMessage)
		{
			LOG.trace("CompressedContent: setDataHandler() - Removing extraneous headers from Mime Message");
			// remove headers added only because of the message
			mimeMessage.removeHeader("Message-ID");
			mimeMessage.removeHeader("Mime-Version");
		}
	}

	/**
	 * Get the raw content associated with this MIME entity.
	 */
	public Object getContent() throws MessagingException, IOException
	{
		Object obj = null;
		
    // Content parsed from a DataSource is decompressed lazily on first access.
    if (dataHandler == null)
    {
    	// get Datahandler
    	getDataHandler();
    }
    
    if (dataHandler != null)
    {
      obj = dataHandler.getContent();
    }
		
		return obj;
	}

	public String getContentType()
	{
    LOG.trace("CompressedContent: getContentType(): " + contentType.toString());
    
  	return contentType.toString();
	}

	public void setHeaders(Part p)
	{
		try
		{
			p.setDisposition("attachment");
			p.setFileName("smime.p7z");
			p.setHeader("Content-Transfer-Encoding", "base64");
		}
		catch (MessagingException tmpException)
		{
			throw new InternalErrorException(tmpException);
		}
	}


	/*****************  Implementation for this specific class **********************/
	/**
	 * Sets the mail session used when creating new MIME messages.
	 * 
	 * @param session the mail session
	 */
	public void setSession(Session session)
	{
		this.session = session;
	}

	public void setSMimeType()
	{
		contentType.setParameter("smime-type", COMPRESSED_DATA);
	}

	public void setCompressionAlgorithm(AlgorithmID algorithm) throws NoSuchAlgorithmException
	{
    // Only the first algorithm set takes effect. Later calls keep the existing SMimeCompressed.
    if (compressedContent == null)
    {
      compressedContent = new SMimeCompressed();
      compressedContent.setCompressionAlgorithm(algorithm);
      if (compressionProvider != null)
      {
      	compressedContent.setCompressionProvider(compressionProvider);
      }
      // Cleared so that writeTo compresses the content again instead of copying the original bytes.
      dataSource = null;
    }
	}
	
	/** 
	* Returns the S/MIME Type of the content.  
	* 
	* @return String S/MIME Type of the contents.
	*/
	public String getSMimeType()
	{
	  return COMPRESSED_DATA;
	}

	public DataHandler getDataHandler() throws MessagingException
	{
		// Only for content built from a DataSource. The decompressed bytes are parsed as a MIME
		// message with no session.
		if (dataHandler == null && compressedContent != null)
		{
			BufferedInputStream contentIn = null;
			try
			{
				contentIn = new BufferedInputStream(compressedContent.getInputStream());
				if (contentIn != null)
				{
			    LOG.trace("CompressedContent: getDataHandler() - Creating New Mime Message from SMimeCompressed");
					mimeMessage = new MimeMessage(null, contentIn);
					dataHandler = mimeMessage.getDataHandler();
			    LOG.trace("CompressedContent: getDataHandler() - Setting Datahandler from Mime Message");
				}
			}
			catch (NoSuchAlgorithmException ex)
			{
			  throw new MessagingException("Cannot setup compression engine for content stream decompression: " + ex.toString());
			}
			catch (IOException ex)
			{
				throw new MessagingException(ex.toString());
			}
			finally
			{
				if (contentIn != null)
				{
					try
					{
						contentIn.close();
					}
					catch (IOException ex)
					{
						// ignore
					}
				}
			}
		}
		return dataHandler;
	}
	
	public InputStream getContentInputStream() throws IOException
	{
		InputStream contentInputStream = null;
		// No handler means the content came from a DataSource, so the decompressed stream is
		// returned directly.
		if (dataHandler == null)
		{
			// got to decompress the content stream directly
	    try
	    {
	    	LOG.trace("CompressedContent: getContentInputStream() - getting inputstream from SMimeCompressed");
	    	contentInputStream = compressedContent.getInputStream();
	    }
	    catch (NoSuchAlgorithmException ex)
	    {
	      throw new IOException("Cannot setup compression engine for content stream decompression: " + ex.toString());
	    }
		}
		else if (mimeMessage != null)
		{
			PipedInputStream pis = null;
			PipedOutputStream pos = null;
			MessagePipe mp = null;

			try
			{
	      pos = new PipedOutputStream();
	      pis = new PipedInputStream(pos);
	      mp = new MessagePipe(mimeMessage, pos);
		    LOG.trace("CompressedContent: getContentInputStream() - Starting Message Pipe Thread");
	      mp.start();
        contentInputStream = pis;
			}
			finally
			{
				if (mp != null)
				{
					Exception ex = mp.getException();
					if (ex != null)
					{
						throw new IOException("Error reading content: " + ex.toString());
					}
				}
			}
		}
		else
		{
			throw new NullPointerException("No message to read!");
		}
		return contentInputStream;
	}
  
  /**
   * Get the Compression Algorithm used to compress the content.
   *
   * @return the ID of the compression algorithm used or null.
   */
  public AlgorithmID getCompressionAlgorithm()
  {
    AlgorithmID algorithm = null;
    if (compressedContent != null)
    {
      algorithm = compressedContent.getCompressionAlgorithm();
    }
    return algorithm;
  
  }

	public void setContent(Multipart mp) throws MessagingException
	{
		// Only SignedContent is kept as wrapped content. Any other multipart gets none.
		wrappedContent = ((mp instanceof SignedContent) ? (SignedContent)mp : null);
		setContentFromDataHandler(new DataHandler(mp, mp.getContentType()), false,  true, true, null);
  }

	public void setContent(Object obj, String contentType) throws MessagingException
	{
		// Need to handle a Message content type separately
		boolean isMessage = false;
		if (obj instanceof Part)
		{
			try
			{
        Part part = (Part)obj;
        
        DataHandler dh = part.getDataHandler();
        
        if (dh != null)
        {
          String type = dh.getContentType();
          LOG.trace("CompressedContent: setContent() - getting content type: " + type);
          // Message and multipart parts already carry their headers, so none are copied and
          // saveChanges is skipped.
          if (type.startsWith("message") || type.startsWith("multipart"))
          {
            // only get the datahandler as the information should already be in the part
            setContentFromDataHandler(dh, false, false, true, null);
            isMessage = true;
            LOG.trace("CompressedContent: setContent() - Content is a Multipart Mime Message! " + type);
          }
          else
          {
			      setContentFromDataHandler(dh, true,  true, true, part.getAllHeaders());
            isMessage = true;
            LOG.trace("CompressedContent: setContent() - Content is a Mime Message! " + type);
          }
        }
			}
			catch (Exception ex)
			{
				// Not a datahandler, assume another type of object
			}
		}
		if (!isMessage)
		{
      LOG.trace("CompressedContent: setContent() - Content is not a Mime Message! ");
			if (obj instanceof SMimeContentType)
			{
				wrappedContent = (SMimeContentType)obj;
        LOG.trace("CompressedContent: setContent() - Content is SMimeContentType: " + wrappedContent.getContentType());
			}
			else
			{
				wrappedContent = null;
			}
      LOG.trace("CompressedContent: setContent() - Setting the Datahandler. ");
			setContentFromDataHandler(new DataHandler(obj, contentType), false, true, true, null);
		} 		
	}

	public void setContentContentTransferEncoding(String transferEncoding) throws MessagingException
	{
		if (headerHolder == null)
		{
			headerHolder = new MimeHeaders();
		}
		
	  // Only a real change drops the cached dataSource and updates the message.
	  if (headerHolder.setContentTransferEncoding(transferEncoding))
		{
      dataSource = null;
		  if (mimeMessage != null)
		  {
		    try
		    {
		  	  mimeMessage.setHeader("Content-Transfer-Encoding", transferEncoding);
		  	  String[] msgId = mimeMessage.getHeader("Message-ID");
		  	  String[] mimeVersion = mimeMessage.getHeader("Mime-Version");
		      mimeMessage.saveChanges();
		      if (msgId == null)
		      {
		        mimeMessage.removeHeader("Message-ID");
		      }
		      if (mimeVersion == null)
		      {
		        mimeMessage.removeHeader("Mime-Version");
		      }
		    }
		    catch (MessagingException ex)
		    {
		  	  throw new MessagingException("Error setting header: " + ex.toString(), ex);
		    }
		  }
		}
	}

	public void setContentContentHeaders(Header[] headers) throws MessagingException
	{
		if (headerHolder == null)
		{
			headerHolder = new MimeHeaders();
		}
		
	  if (headerHolder.copyHeaders(headers))
		{
      dataSource = null;
			InternetHeaders allHeaders = headerHolder.getHeaders();
	    if (allHeaders != null)
	    {
		    if (mimeMessage != null)
		    {
					try
					{
						MimeUtils.replaceHeaders(mimeMessage, allHeaders, true);
					}
					catch (MessagingException ex)
					{
						throw new MessagingException("Error setting header: " + ex.toString(), ex);
					}
		    }
	    }
		}
	}
	
	public CompressedContent(DataSource dataSource) throws IOException
	{
		// this() sets the smime-type and name parameters. The content type parsed below may
		// replace them.
		this();
		
		try
		{
			this.compressedContent = new SMimeCompressed(dataSource.getInputStream());
      if (compressionProvider != null)
      {
      	compressedContent.setCompressionProvider(compressionProvider);
      }
		}
		catch (Exception ex)
		{
			throw new IOException("Error parsing compressed content: " + ex.toString());
		}
	  // Kept so that writeTo can pass the original compressed bytes through unchanged.
	  this.dataSource = dataSource;
		
		try
		{
		  // An unparseable content type keeps the default.
		  contentType = new ContentType(dataSource.getContentType());
		}
		catch (Exception ex)
		{
			// Ignore. Use the default.
		}
	}
  
	public CompressedContent(SMimeContentType content) throws MessagingException
  {
    this();

		setContent(content, content.getContentType());
	} 

	public CompressedContent()
	{
    contentType.setParameter("smime-type", COMPRESSED_DATA);
    contentType.setParameter("name", "smime.p7z");
	}
	
	/**
	 * Sets the Compression Provider for compression and decompression services
	 */
	public void setCompressionProvider(CompressionProvider provider)
	{
    this.compressionProvider = provider;
    
    // Without a SMimeCompressed yet, the provider is applied later by setCompressionAlgorithm.
    if (compressedContent != null)
    {
      this.compressedContent.setCompressionProvider(this.compressionProvider);
    }
	}
  
  /**
   * Returns the CompressionProvider used
   * 
   * @return the compression provider used
   */
  public CompressionProvider getCompressionProvider()
  {
  	return compressionProvider;
  }

}
