// Stand-in for the third-party XML-signature library: exception with a message key.
package iaik.ixsil.exceptions;

public class SignatureException extends IXSILException {

  private static final long serialVersionUID = 1L;

  public SignatureException(String key) {
    super(key);
  }

  public SignatureException(String key, Object[] params) {
    super(key, params);
  }

  public SignatureException(String key, Throwable cause) {
    super(key, cause);
  }

  public SignatureException(String key, Object[] params, Throwable cause) {
    super(key, params, cause);
  }
}
