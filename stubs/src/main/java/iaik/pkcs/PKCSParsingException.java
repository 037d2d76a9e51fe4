// Stand-in for the third-party PKCS library: a PKCS object could not be parsed.
package iaik.pkcs;

public class PKCSParsingException extends PKCSException {
  public PKCSParsingException() { }

  public PKCSParsingException(String message) {
    super(message);
  }

  public PKCSParsingException(String message, Throwable cause) {
    super(message, cause);
  }
}
