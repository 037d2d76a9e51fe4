// Stand-in for the third-party XML-signature library: exception with a message key.
package iaik.ixsil.exceptions;

public class DOMUtilsException extends IXSILException {

  private static final long serialVersionUID = 1L;

  public DOMUtilsException(String key) {
    super(key);
  }

  public DOMUtilsException(String key, Object[] params) {
    super(key, params);
  }

  public DOMUtilsException(String key, Throwable cause) {
    super(key, cause);
  }

  public DOMUtilsException(String key, Object[] params, Throwable cause) {
    super(key, params, cause);
  }
}
