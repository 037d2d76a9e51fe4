// Stand-in for the third-party utility library: a mail could not be sent.
package iaik.utils;

public class SmtpException extends Exception {
  public SmtpException(String message) {
    super(message);
  }
}
