/*
 * Parses a MIME message from a stream and keeps the given encrypted content alongside it. It
 * reports a changed content type: a missing header or a bare PKCS#7 MIME type maps to the matching
 * signature type.
 */
package iaik.smime;

import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

class EncryptedMessage extends MimeMessage
{
    private final EncryptedContent encryptedContent;

    public EncryptedMessage(EncryptedContent encryptedContent, Session session, InputStream is) throws MessagingException
    {
        super(session, is);
        this.encryptedContent = encryptedContent;
    }

    public String getContentType() throws MessagingException
    {
      // for enveloped data we have to set the content type...
      String header = getHeader( "Content-Type", null );

      // Matching uses exact equality. A header with parameters, such as "application/pkcs7-mime;
      // smime-type=enveloped-data", fails every test and is returned unchanged. A missing header
      // yields the x- form.
      if( header == null
          || header.equals( "application/x-pkcs7-mime" )
          || header.equals( "application/pkcs7-mime" ) )
      {
        if( header != null && header.equals( "application/pkcs7-mime" ) )
        {
          return "application/pkcs7-signature";
        }
        else
        {
          return "application/x-pkcs7-signature";
        }
      }

      return( header );
    }
}
