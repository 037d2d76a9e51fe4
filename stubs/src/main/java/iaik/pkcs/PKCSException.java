// Stand-in for the third-party PKCS library: error while creating or processing a PKCS object.
package iaik.pkcs;

public class PKCSException extends Exception {
  public PKCSException() { }

  public PKCSException(String message) {
    super(message);
  }

  public PKCSException(String message, Throwable cause) {
    super(message, cause);
  }
}
