<<<<<<< HEAD
// Stand-in for the third-party library's PKCS parsing exception, with the members the code calls.
package iaik.pkcs;

public class PKCSParsingException extends PKCSException {

    private static final long serialVersionUID = 1L;

    public PKCSParsingException() {
    }

    public PKCSParsingException(String message) {
        super(message);
    }
=======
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
>>>>>>> main
}
