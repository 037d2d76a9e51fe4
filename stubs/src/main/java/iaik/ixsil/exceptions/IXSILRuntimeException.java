// Stand-in for the third-party XML-signature library: its unchecked exception with a message key.
package iaik.ixsil.exceptions;

public class IXSILRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public IXSILRuntimeException(String key) {
    this(key, null, null);
  }

  public IXSILRuntimeException(String key, Object[] params) {
    this(key, params, null);
  }

  public IXSILRuntimeException(String key, Throwable cause) {
    this(key, null, cause);
  }

  public IXSILRuntimeException(String key, Object[] params, Throwable cause) {
    super(IXSILException.message(key, params), cause);
  }
}
