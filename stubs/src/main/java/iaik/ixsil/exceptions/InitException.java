// Stand-in for the third-party XML-signature library: exception with a message key.
package iaik.ixsil.exceptions;

public class InitException extends IXSILException {

  private static final long serialVersionUID = 1L;

  public InitException(String key) {
    super(key);
  }

  public InitException(String key, Object[] params) {
    super(key, params);
  }

  public InitException(String key, Throwable cause) {
    super(key, cause);
  }

  public InitException(String key, Object[] params, Throwable cause) {
    super(key, params, cause);
  }
}
