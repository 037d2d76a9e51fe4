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
         * Class implementing the compressed content container.
         */
        public class CompressedContent implements SMimeContentType
        {
        	private static final String COMPRESSED_DATA_TYPE = "compressed-data";
        	private static final int BUFFER_SIZE = 8192;
        	  
        	private Session session;
          /**
           * The headers of the data part.
           */
          ContentHeaders contentHeaders;

          CompressionProvider compressionProvider;

          /**
           * The data handler of the content.
           */
          DataHandler dataHandler;

          /**
           * The content type of this bodypart.
           */
          ContentType contentType; // never null

          /**
           * The datasource expected to deliver the outermost content of the bodypart on demand
           * or <code>null</code> if not available.
           */
          DataSource dataSource;

          /**
           * The message expected to deliver the outermost content of the bodypart on demand
           * or <code>null</code> if not available.
           */
          MimeMessage message;

          /**
           * Smime container of content.
           */
          SMimeContentType content;

          /**
           * The compressed content.
           */
          private SMimeCompressed compressed;

          /**
           * Get the used compression provider.
           *
           * @return the used compression provider or <code>null</code> if no provider
           * was set.
           */
          public CompressionProvider getCompressionProvider() {
            return compressionProvider;
          }

          /**
           * Set the compression provider implementation.
           *
           * @param compressionProvider the compression provider to use.
           */
          public void setCompressionProvider(CompressionProvider compressionProvider) {
            this.compressionProvider=compressionProvider;
            // Keeps an existing compressed object in step; one created later receives the provider
            // in setCompressionAlgorithm.
            if (this.compressed!=null) {
              this.compressed.setCompressionProvider(this.compressionProvider);
            }
          }

          /**
           * Create an empty new sub part.
           */
          public CompressedContent()
          {
            // Defaults to smime-type compressed-data with the file name smime.p7z.
            contentType=new ContentType("application", SMimeParameters.SUBTYPE, null);
            contentType.setParameter("smime-type", COMPRESSED_DATA_TYPE);
            contentType.setParameter("name", "smime.p7z");
          }

          /**
           * Create a new compressed content object with outermost content provided by the
           * given smime content.
           *
           * @param anSMimeContent the outermost smime content.
           */
          public CompressedContent(SMimeContentType anSMimeContent) throws MessagingException
          {
            this();
            setContent(anSMimeContent, anSMimeContent.getContentType());
          }

          /**
           * Create a new compressed content object with providing access to the outermost compressed content.
           *
           * @param compressedDataSource the data source to read the compressed data from.
           * @throws IOException when reading from the input stream failed.
           */
          public CompressedContent(final DataSource compressedDataSource) throws IOException
          {
            this();
            try {
              compressed=new SMimeCompressed(compressedDataSource.getInputStream());
              if (compressionProvider!=null) {
                compressed.setCompressionProvider(compressionProvider);
              }
            } catch (Exception ex) {
              // Any parse failure surfaces as an IOException carrying only the cause's text.
              throw new IOException("Error parsing compressed content: "+ex.toString());
            }
            // Kept so that writeTo copies the received bytes unchanged until new content or
            // headers clear it.
            this.dataSource=compressedDataSource;
            try {
              // A missing or unparsable content type keeps the default set by this().
              this.contentType=new ContentType(compressedDataSource.getContentType());
            } catch (Exception ex) {
            }
         }

          public void setContentContentHeaders(Header[] aHeaders)
            throws MessagingException
          {
            if (contentHeaders==null) {
              contentHeaders=new ContentHeaders();
            }
            // Only an actual change discards the parsed bytes and pushes the headers into the
            // current message.
            if (contentHeaders.updateHeaders(aHeaders)) {
              dataSource=null;
              InternetHeaders ih=contentHeaders.getHeaders();
              if (ih!=null && message!=null) {
                try {
                  MimeUtils.copyHeaders(message,ih,true);
                } catch (MessagingException ex) {
                  throw new MessagingException("Error setting header: "+ex.toString(),ex);
                }
              }
            }
          }

          public void setContentContentTransferEncoding(String aContentTransferEncoding)
            throws MessagingException
          {
            if (contentHeaders==null) {
              contentHeaders=new ContentHeaders();
            }
            // This follows the same rule as the content headers: an unchanged encoding leaves
            // dataSource and the message untouched.
            if (contentHeaders.updateTransferEncoding(aContentTransferEncoding)) {
              dataSource=null;
              if (message!=null) {
                try {
                  message.setHeader("Content-Transfer-Encoding",aContentTransferEncoding);
                  message.saveChanges();
                } catch (MessagingException ex) {
                  throw new MessagingException("Error setting header: "+ex.toString(),ex);
                }
              }
            }
          }

          /**
           * Set the content to be compressed.
           *
           * @param content the data object.
           * @param contentTypeStr  The Java MIME type of the content data.
           * @throws MessagingException if setting the content fails.
           */
          public void setContent(Object content,String contentTypeStr) throws MessagingException  {
        	  boolean isMimeMessage = false;
        	  // A Part is unwrapped to its data handler. A simple part keeps its own headers, and
        	  // the S/MIME content is taken from the handler. Message and multipart parts get
        	  // neither, and the message is not saved.
        	  if(content instanceof Part) { //this is for the case that this content will be a MIME message
	        	  try {
	        		  DataHandler dh = ((Part)content).getDataHandler();
	        		  if(dh != null) {
	        			  String contType = dh.getContentType();
	        			  LOG.trace("CompressedContent: setContent() - getting content type: " + contType);
	        			  if(!contType.startsWith("message") && !contType.startsWith("multipart")) { //It is a simple part
	        				  
	        				  applyDataHandler(dh, true, true, true, ((Part)content).getAllHeaders());
	        				  // This flag is set only after applyDataHandler returns. Any failure
	        				  // above is swallowed, and the content is then wrapped as a plain
	        				  // object below.
	        				  isMimeMessage = true;
	        				  LOG.trace("CompressedContent: setContent() - Content is a Mime Message! " + contType);
	        			  } else { //it is a message or multipart
	        				  applyDataHandler(dh, false, false, true, null);
	        				  isMimeMessage = true;
	        				  LOG.trace("CompressedContent: setContent() - Content is a Multipart Mime Message! " + contType);
	        			  }
	        		  }
	        	  } catch(Exception e) {
	        		  
	        	  }
        	  }
        	  if(!isMimeMessage) {
        		  LOG.trace("CompressedContent: setContent() - Content is not a Mime Message! ");
	          	  SMimeContentType smimeContent = null;
	        	  // Only SMimeContentType objects are remembered as content; other objects are
	        	  // just wrapped with the given MIME type.
	        	  if(content instanceof SMimeContentType) {
	        		smimeContent = (SMimeContentType)content;
	        		this.content = smimeContent;
	        		LOG.trace("CompressedContent: setContent() - Content is SMimeContentType: " + smimeContent.getContentType());
	        	  } else {
	        		smimeContent = null;
	        		this.content = null;
	        	  }
	        	  LOG.trace("CompressedContent: setContent() - Setting the Datahandler. ");
	        	  // The handler is not marked as fixed, so the content chosen above is kept.
	        	  applyDataHandler(new DataHandler(content,contentTypeStr), false, true, true, null);
        	  }
          }

          /**
           * Set a multipart as the content.
           *
           * @param mp MimeMultipart.
           */
          public void setContent(Multipart mp) throws MessagingException {
        	  
        	// Only a SignedContent is kept as content, so applyDataHandler can let it set its
        	// headers.
        	if(mp instanceof SignedContent)
        		this.content = (SignedContent)mp;
        	else
        		this.content = null;
            applyDataHandler(new DataHandler(mp,mp.getContentType()),false, true, true, null);
          }

          public AlgorithmID getCompressionAlgorithm() {
            AlgorithmID result=null;
            if (compressed!=null) {
              result=compressed.getCompressionAlgorithm();
            }
            return result;
          }

          /**
           * @see SMimeContentType#getContentInputStream()
           */
          public InputStream getContentInputStream() throws IOException {
        	InputStream result = null;
            // Without a handler the content is still the parsed compressed data and is
            // decompressed directly; the compressed object must exist then.
            if (dataHandler==null) {
              try {
            	LOG.trace("CompressedContent: getContentInputStream() - getting inputstream from SMimeCompressed");
                result= compressed.getInputStream();
              } catch (NoSuchAlgorithmException ex) {
                throw new IOException("Cannot setup compression engine for content stream decompression: "+ex.toString());
              }
            } else {
              if (message==null) {
                throw new NullPointerException("No message to read!");
              }
              // The message is written into the pipe by its own thread, since reading and writing
              // a piped stream on one thread can deadlock.
              MessagePipeThread thread=null;
              try {
                PipedOutputStream out=new PipedOutputStream();
                result=new PipedInputStream(out);
                thread=new MessagePipeThread(message,out);
                LOG.trace("CompressedContent: getContentInputStream() - Starting Message Pipe Thread");
                thread.start();
              } finally {
                if (thread!=null) {
                  Throwable t=thread.getException();
                  if (t!=null) {
                    throw new IOException("Error reading content: "+t.toString());
                  }
                }
              }
            }
            return result;
          }

          /**
           * Get the content of the part as a data handler.
           *
           * @return the data handler for this part or <code>null</code> if no content is available.
           * @throws MessagingException when get data handler from Mime message failed.
           */
          public DataHandler getDataHandler() throws MessagingException {
            // Decompression happens once. The parsed message and its handler are cached, so later
            // calls and getContent reuse them.
            if (dataHandler==null) {
              if (compressed!=null) {
                try {
                  //Decompress
                  BufferedInputStream in=new BufferedInputStream(compressed.getInputStream());
                  if(in!=null) {
                    try {
                      LOG.trace("CompressedContent: getDataHandler() - Creating New Mime Message from SMimeCompressed");
                	  // The decompressed bytes are parsed as a MIME message without a session.
                	  message=new MimeMessage(null,in);
                      dataHandler=message.getDataHandler();
                      LOG.trace("CompressedContent: getDataHandler() - Setting Datahandler from Mime Message");
                    } finally {
                      try {
                        in.close();
                      } catch (IOException e) {
                      }
                    }
                  }
                } catch (NoSuchAlgorithmException ex) {
                  throw new MessagingException("Cannot setup compression engine for content stream decompression: "+ex.toString());
                } catch (IOException ex) {
                  throw new MessagingException(ex.toString());
                }
              }
            }
            return dataHandler;
          }

          /**
           * The MIME type of this message.
           *
           * @return the MIME type.
           */
          public String getSMimeType() {
            return COMPRESSED_DATA_TYPE;
          }

          public void setCompressionAlgorithm(AlgorithmID compressionAlgorithm) throws NoSuchAlgorithmException {
            // Only the first call creates the compressed object with its algorithm. Later calls
            // keep the earlier algorithm but still clear dataSource.
            if (compressed==null) {
              compressed=new SMimeCompressed();
              compressed.setCompressionAlgorithm(compressionAlgorithm);
              if (compressionProvider!=null) {
                compressed.setCompressionProvider(compressionProvider);
              }
            }
            // Clearing dataSource makes writeTo recompress rather than copy the parsed bytes.
            dataSource=null;
          }

          /**
           * Set the the SMIME type of this message explicitly.
           */
          public void setSMimeType() {
            contentType.setParameter("smime-type", COMPRESSED_DATA_TYPE);
          }

          /**
           * Set the session used by this object. The session is used when a new MimeMessage
           * is created for the content. May be set to <code>null</code>.
           */
          public void setSession(Session session) {
            this.session = session;
          }

          /**
           * Set content headers on a part.
           *
           * @param part the target part.
           */
          public void setHeaders(Part part)
          {
            try {
              part.setDisposition(Part.ATTACHMENT);
              part.setFileName("smime.p7z");
              part.setHeader("Content-Transfer-Encoding", "base64");
            } catch (MessagingException ex) {
              // The MessagingException is rethrown unchecked because this method declares none.
              throw new InternalErrorException(ex);
            }
          }

          /**
           * Get the content type of this content.
           *
           * @return the MIME type of the outermost content.
           */
          public String getContentType() {
                LOG.trace("CompressedContent: getContentType(): " + this.contentType.toString());
              return contentType.toString();
          }
          
          /**
           * Get the content of the part.
           *
           * Example:
           * <pre>{@code
           *   MimeMultipart mp=(MimeMultipart) bodyPart.getContent();
           *   String value=(String) bodyPart.getContent();
           * }</pre>
           *
           * @return the Java object representing the data of this part or <code>null</code>
           * if no content is available.
           */
          public Object getContent() throws IOException, MessagingException
          {
            Object result=null;
            if (dataHandler==null) {
              // Reading the content triggers decompression on first use.
              getDataHandler();
            }
            if (dataHandler!=null) {
              result = dataHandler.getContent();
            }
            
            
            return result;
          }

          /**
           * Initialize this part with the content provided by the given datahandler.
           *
           * @param dataHandler the datahandler providing the content.
           * @param isContentFixed indicates whether the smime content container is taken from the data handler.
           * @param saveChanges indicates whether the changes to the mime message have to be saved.
           * @param applyContentRelatedHeaders indicates whether content related headers have to be applied.
           * @param headers headers to set into the mime message or <code>null</code>.
           * @throws MessagingException on underlying mime errors.
           */
          private void applyDataHandler(DataHandler dataHandler, boolean isContentFixed,boolean saveChanges,boolean applyContentRelatedHeaders,Enumeration headers)
            throws MessagingException
          {
            // Order matters: set the handler, derive the content and clear dataSource first. Then
            // build the message, add headers and content headers, call saveChanges, and clean up
            // headers last.
            this.dataHandler=dataHandler;

            if (isContentFixed) {
              this.content=SMimeParameters.contentFromHandler(this.dataHandler);
            }
            // New content makes the originally parsed bytes stale, so writeTo must not copy them.
            this.dataSource=null;

            boolean complex=false;
            if (dataHandler.getContentType().startsWith("message")) {
              Object cont=null;
              try {
                cont=dataHandler.getContent();
                if (cont instanceof MimeMessage) {
                  LOG.trace("CompressedContent: setDataHandler() - Datahandler.getContent() is a Mime Message, setting Mime Message from Datahandler content");
                  message=(MimeMessage) cont;
                  complex=true;
                }
              } catch (IOException ex) {
                throw new MessagingException(ex.getMessage());
              } finally {
                // A raw stream returned instead of a MimeMessage is not used, so it is closed
                // here.
                if (cont!=null && (cont instanceof InputStream)) {
                  try {
                    ((InputStream)cont).close();
                  } catch (IOException e){
                  }
                }
              }
            }
            // Any other content is wrapped in a fresh message built with the current session,
            // which may be null.
            if (!complex) {
                LOG.trace("CompressedContent: setDataHandler() - creating new MimeMessage");
                message=new MimeMessage(session);
                message.setDataHandler(dataHandler);
                LOG.trace("CompressedContent: setDataHandler() - setting the DataHandler in the Mime Message");
            }
          
            if(headers != null) {
            	LOG.trace("CompressedContent: setDataHandler() - setting headers into the Mime Message");
            	while (headers.hasMoreElements())
            	{
            		Header h = (Header)(headers.nextElement());
            		LOG.trace("Header: " + h.getValue());
            		message.setHeader(h.getName(), h.getValue());
            	}
            }
            if (contentHeaders!=null && applyContentRelatedHeaders) {
              MimeUtils.copyHeaders(message,contentHeaders.getHeaders(),false);
            }
            // Lets the inner S/MIME content, such as a signed multipart, add its own headers to
            // the message.
            if (content!=null) {
              content.setHeaders(message);
            }
            // This must run after all headers are set, so the saved state includes them.
            if (saveChanges) {
              LOG.trace("CompressedContent: setDataHandler() - saving changes to the Mime Message");
              message.saveChanges();
            }
            // saveChanges adds Message-ID and MIME-Version as for a top-level message. They are
            // dropped from a wrapped message because it is only the entity that gets compressed.
            if (!complex) {
                LOG.trace("CompressedContent: setDataHandler() - Removing extraneous headers from Mime Message");
              // remove just created headers relating to current message
              message.removeHeader("Message-ID");
              message.removeHeader("Mime-Version");
            }
          }

          /**
           * Set the content as data handler.
           *
           * @param aDataHandler the data handler instance.
           */
          public void setDataHandler(DataHandler aDataHandler) throws MessagingException {
            applyDataHandler(aDataHandler, true,true,true,null);
          }

          /**
           * Set the content as a <code>String</code> (plain text).
           * <p/>
           * Shortcut for
           * <pre>
           *   setDataHandler(new DataHandler(aText,"text/plain"));
           * </pre>
           *
           * @param aText the plain text this part must contain.
           * @throws MessagingException if this function fails for some reason.
           */
          public void setText(String aText) throws MessagingException {
            setDataHandler(new DataHandler(aText,"text/plain"));
          }

          /**
           * Write the compressed content to an output stream.
           *
           * @param output the stream to write the binary data of this content to.
           * @throws IOException when writing to the output stream failed.
           * @throws MessagingException on Mime layer related errors.
           */
          public void writeTo(OutputStream output) throws IOException,MessagingException
          {
            // There are three paths, tried in order. Copy the parsed bytes unchanged while
            // dataSource is still set; otherwise compress the current message; otherwise fail.
            InputStream in=null;
            /*
             * The dataSource has only to be available when mime message was read from input already
             * and not yet overwritten by new content.
             */
            if (dataSource!=null) {
              LOG.trace("CompressedContent: WriteTo() - DataSource being used to write content!");
              in=dataSource.getInputStream();
              if (in!=null) {
                try {
                  // Copies in BUFFER_SIZE chunks; the stream is closed even when copying fails.
                  Utils.copyStream(in,output,new byte[BUFFER_SIZE]);
                } finally {
                  if (in!=null) {
                    try {
                      in.close();
                    } catch (IOException ex) {
                    }
                  }
                }
                return;
              }
            }
            if (dataHandler!=null && message!=null) {
              if (compressed==null) {
                // Compressing needs the compressed object, created either by
                // setCompressionAlgorithm or by parsing.
                throw new NullPointerException("Cannot compress message! No compression algorithm set!");
              }
              // The message is serialized by a separate thread into the pipe while this thread
              // compresses from the other end. Doing both on one thread can block forever once the
              // pipe buffer fills.
              PipedOutputStream pipeOut=new PipedOutputStream();
              PipedInputStream pipeIn=new PipedInputStream(pipeOut);
              MessagePipeThread thread=new MessagePipeThread(message,pipeOut);
              thread.start();
              LOG.trace("CompressedContent: WriteTo() - MessagePipe thread! started");
              try {
                compressed.setInputStream(pipeIn);
                compressed.writeTo(output);
              } catch (Exception ex) {
                throw new MessagingException(ex.toString());
              } finally {
                // Closing the read end makes the writer thread fail rather than block if
                // compression stops early.
                if (pipeIn!=null) {
                  try {
                    pipeIn.close();
                  } catch (IOException ex) {
                    ex.printStackTrace();
                  }
                }
                if (thread!=null) {
                  // An error the writer thread has recorded is rethrown as a MessagingException.
                  Throwable t=thread.getException();
                  if (t!=null) {
                    throw new MessagingException(t.toString());
                  }
                }
              }
              return;
            }
            // Reached when neither parsed bytes nor a message with a handler are present.
            throw new NullPointerException("Cannot send message! No content data available!");
          }
        }
