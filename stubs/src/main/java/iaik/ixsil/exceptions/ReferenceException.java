// Stand-in for the third-party XML-signature library: exception with a message key.
package iaik.ixsil.exceptions;

public class ReferenceException extends IXSILException {

  private static final long serialVersionUID = 1L;

  public ReferenceException(String key) {
    super(key);
  }

  public ReferenceException(String key, Object[] params) {
    super(key, params);
  }

  public ReferenceException(String key, Throwable cause) {
    super(key, cause);
  }

  public ReferenceException(String key, Object[] params, Throwable cause) {
    super(key, params, cause);
  }
}
