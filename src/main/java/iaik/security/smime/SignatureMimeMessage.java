/*
 * Reads the Content-Type header and maps the pkcs7-mime types to the matching signature types,
 * passing any other type through with its parameters.
 */
package iaik.security.smime;

import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * Internal class which represents a signature's inner content.
 * Provides a correct content-type.
 *
 */
class SignatureMimeMessage extends MimeMessage {

  private final EncryptedContent owner;

  public SignatureMimeMessage(EncryptedContent dataManager, Session session, InputStream inputStream)
      throws MessagingException {
    super(session, inputStream);
    this.owner = dataManager;
  }

  /**
   * Return the modified MIME type.
   */
  public String getContentType()
      throws MessagingException {
    String contentType = getHeader("Content-Type", null);
    String baseType = contentType;
    if (baseType != null) {
      // Parameters are cut off so only the base type is compared, e.g. "application/pkcs7-mime;
      // smime-type=signed-data" becomes "application/pkcs7-mime".
      int semi = baseType.indexOf(';');
      if (semi >= 0) {
        baseType = baseType.substring(0, semi);
      }
      baseType = baseType.trim();
    }

    if ((contentType != null) &&
        (!baseType.equals("application/x-pkcs7-mime")
         &&
         !baseType.equals("application/pkcs7-mime"))) {
      return contentType;
    }
    else if ((contentType != null) && baseType.equals("application/pkcs7-mime")) {
      return "application/pkcs7-signature";
    }
    // Reached when the header is absent or its base type is "application/x-pkcs7-mime".
    return "application/x-pkcs7-signature";
  }
}
