// Stand-in for the third-party XML-signature library: exception with a message key.
package iaik.ixsil.exceptions;

public class KeyManagerException extends IXSILException {

  private static final long serialVersionUID = 1L;

  public KeyManagerException(String key) {
    super(key);
  }

  public KeyManagerException(String key, Object[] params) {
    super(key, params);
  }

  public KeyManagerException(String key, Throwable cause) {
    super(key, cause);
  }

  public KeyManagerException(String key, Object[] params, Throwable cause) {
    super(key, params, cause);
  }
}
