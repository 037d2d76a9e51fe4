package com.solrator.toolkit.security.smime;

import java.io.InputStream;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

/**
 *  A MimeMessage that, once constructed, quotes the name parameter of the
 *  Content-Type header and the filename parameter of the Content-Disposition
 *  headers when they contain unquoted white space, so that such messages can
 *  be parsed.
 *  <br>
 *  Use the EntrustMimeMessage as a normal MimeMessage.
 */
public class EntrustMimeMessage
  extends  MimeMessage
{
  /**
   *  Construct a new EntrustMimeMessage from an InputStream.
   *  
   *  @param session the session
   *  @param in the input stream
   *  
   *  @exception MessagingException if an error occurs constructing the message.
   */
  public EntrustMimeMessage(
    Session     session,
    InputStream in)
    throws MessagingException
  {
    super(
      session,
      in);
    
    // Runs after the superclass has read the headers, so the quoting sees the parsed values. Every
    // constructor ends with this call.
    normalizeHeaders();
  }
  
  /**
   *  Construct a new EntrustMimeMessage from an existing MimeMessage.
   *  
   *  @param msg the message
   *  
   *  @exception MessagingException if an error occurs constructing the message.
   */
  public EntrustMimeMessage(
    MimeMessage msg)
    throws MessagingException
  {
    super(msg);
    
    normalizeHeaders();
  }
  
  /**
   *  Construct a new EntrustMimeMessage from the given arguments.
   *  
   *  @param folder the folder
   *  @param headers the headers
   *  @param content the content
   *  @param size the message size
   *  
   *  @exception MessagingException if an error occurs constructing the message.
   */
  public EntrustMimeMessage(
    Folder          folder,
    InternetHeaders headers,
    byte[]          content,
    int             size)
    throws MessagingException
  {
    super(
      folder,
      headers,
      content,
      size);
    
    normalizeHeaders();
  }
  
  /**
   *  Construct a new EntrustMimeMessage from the given arguments.
   *  
   *  @param folder the folder
   *  @param in the input stream
   *  @param msgno the message number
   *  
   *  @exception MessagingException if an error occurs constructing the message.
   */
  public EntrustMimeMessage(
    Folder      folder,
    InputStream in,
    int         msgno)
    throws MessagingException
  {
    super(
      folder,
      in,
      msgno);
    
    normalizeHeaders();
  }
  
  /**
   * Content-Type is handled first, then Content-Disposition. Each step rewrites a different
   * header, so their order does not change the result.
   */
  private void normalizeHeaders() throws MessagingException
  {
    quoteContentType();
    
    quoteContentDisposition();
  }
  
  /**
   *  Quotes the name parameter of the Content-Type if it contains
   *  white space.
   */
  private void quoteContentType() throws MessagingException
  {
    String contentType = super.getContentType();
    
    // Matches the first "name" anywhere in the header, case-sensitively, not only a parameter
    // called name. Example: "application/octet-stream; name=my file.txt" is rewritten with the
    // value "\"my file.txt\"".
    int nameIndex = contentType.indexOf( "name" );
    
    if ( nameIndex == -1 )
    {
      return;
    }
    
    int equalIndex = contentType.indexOf( "=", nameIndex );
    // The value starts at the character right after the '='.
    equalIndex += 1;
    
    // Without an '=' after it, "name" is no parameter and there is nothing to quote.
    if ( equalIndex == 0 )
    {
      return;
    }
    
    // The value runs to the next ';', or to the end of the header if there is none.
    int semicolonIndex = contentType.indexOf( ";", equalIndex );
    
    if ( semicolonIndex == -1 )
    {
      semicolonIndex = contentType.length();
    }
    
    String filename = contentType.substring( equalIndex, semicolonIndex );
    // Only values containing a space are changed. A quote is added only on a side that lacks one,
    // so a value that is already quoted stays as it is.
    if ( filename.indexOf( " " ) != -1 )
    {
      if ( !filename.startsWith( "\"" ) )
      {
        filename = "\"" + filename;
      }
      if ( !filename.endsWith( "\"" ) )
      {
        filename = filename + "\"";
      }
      // The text before the value and everything from the semicolon on are kept unchanged.
      super.setHeader( "Content-Type", contentType.substring( 0, equalIndex ) + filename + contentType.substring( semicolonIndex ) );
    }
  }
  
  /**
   *  Quotes the filename parameter of the Content-Disposition headers
   *  if it contains white space.
   */
  private void quoteContentDisposition() throws MessagingException
  {
    String[] contentDisposition = super.getHeader( "Content-Disposition" );
    
    // getHeader gives null when the message has no Content-Disposition header, and then there is
    // nothing to quote.
    if ( contentDisposition == null )
    {
      return;
    }
    
    // Each Content-Disposition value is handled with the same rules as the Content-Type name
    // parameter above.
    for ( int i = 0; i < contentDisposition.length; ++i )
    {
      String cd = contentDisposition[i];
      
      int filenameIndex = cd.indexOf( "filename" );
      
      if ( filenameIndex == -1 )
      {
        continue;
      }
      
      int equalIndex = cd.indexOf( "=", filenameIndex );
      equalIndex += 1;
      
      if ( equalIndex == 0 )
      {
        continue;
      }
      
      int semicolonIndex = cd.indexOf( ";", equalIndex );
      
      if ( semicolonIndex == -1 )
      {
        semicolonIndex = cd.length();
      }
      
      String filename = cd.substring( equalIndex, semicolonIndex );
      if ( filename.indexOf( " " ) != -1 )
      {
        if ( !filename.startsWith( "\"" ) )
        {
          filename = "\"" + filename;
        }
        if ( !filename.endsWith( "\"" ) )
        {
          filename = filename + "\"";
        }
        super.setHeader( "Content-Disposition", cd.substring( 0, equalIndex ) + filename + cd.substring( semicolonIndex ) );
      }
    }
  }
}
