// Stand-in for the third-party S/MIME library (older package): an S/MIME content could not be processed.
package iaik.security.smime;

import javax.mail.MessagingException;

public class SMimeException extends MessagingException {
  public SMimeException(String message) {
    super(message);
  }
}
