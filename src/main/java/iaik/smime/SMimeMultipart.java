/*
 * MimeMultipart subclass for S/MIME messages that adds only a check that every body part is an
 * SMimeBodyPart; the constructors and updateHeaders pass straight to MimeMultipart.
 */
package iaik.smime;

import iaik.DebugCMS;

import java.util.Enumeration;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;



public class SMimeMultipart extends MimeMultipart {

  
  private static boolean debug_ = false;

  static {
    debug_ = false;
    debug_ = (DebugCMS.getDebugMode() && debug_);
  }

  public SMimeMultipart() {
  }

  public SMimeMultipart(DataSource ds) throws MessagingException {
    super(ds);
  }

  public SMimeMultipart(String subType) {
    super(subType);
  }

  protected void updateHeaders()
    throws MessagingException
  {
    super.updateHeaders();
  }


  /**
   * Walks the inherited parts list and throws on the first plain MimeBodyPart; an empty list
   * passes.
   */
  void verifyBodyParts()
    throws MessagingException
  {
    Enumeration allBodyParts = parts.elements();
    while (allBodyParts.hasMoreElements()) {
      MimeBodyPart next = (MimeBodyPart) allBodyParts.nextElement();
      if (!(next instanceof SMimeBodyPart)) {
	throw new MessagingException("Please use SMimeBodyPart instead of MimeBodyPart!");
      }
    }
  }
}
