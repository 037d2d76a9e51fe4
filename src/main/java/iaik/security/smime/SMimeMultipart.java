package iaik.security.smime;

import java.util.Enumeration;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

public class SMimeMultipart extends MimeMultipart
{
  /**
   * Create an empty multipart.
   */
  public SMimeMultipart() {
    super();
  }

  /**
   * Construct a Multipart object from a DataSource.
   *
   * @param data The DataSource
   */
  public SMimeMultipart(DataSource data) throws MessagingException {
    super(data);
  }

  /**
   * Create an empty multipart whose type is the specified subtype string.
   *
   * @param subtype The subtype of the multipart object.
   */
  public SMimeMultipart(String subtype) {
    super(subtype);
  }

  /**
   * Updates the headers.
   */
  protected void updateHeaders() throws MessagingException {
    super.updateHeaders();
  }

  /**
   * Checks that all body parts are SMimeBodyParts.
   *
   */
  void checkBodyParts() throws MessagingException {
    Enumeration e = parts.elements();

    while (e.hasMoreElements()) {
      if (!((MimeBodyPart)e.nextElement() instanceof SMimeBodyPart)) {
        throw new MessagingException(
            "Please use SMimeBodyPart instead of MimeBodyPart!");
      }
    }
  }
}
