<<<<<<< HEAD
// Stand-in for the third-party library's PKCS exception, with the members the code calls.
package iaik.pkcs;

public class PKCSException extends Exception {

    private static final long serialVersionUID = 1L;

    public PKCSException() {
    }

    public PKCSException(String message) {
        super(message);
    }
=======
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
>>>>>>> main
}
