// Stand-in for the third-party XML-signature library: exception with a message key.
package iaik.ixsil.exceptions;

public class SignedInfoException extends IXSILException {

  private static final long serialVersionUID = 1L;

  public SignedInfoException(String key) {
    super(key);
  }

  public SignedInfoException(String key, Object[] params) {
    super(key, params);
  }

  public SignedInfoException(String key, Throwable cause) {
    super(key, cause);
  }

  public SignedInfoException(String key, Object[] params, Throwable cause) {
    super(key, params, cause);
  }
}
