// Stand-in for the third-party XML-signature library: exception with a message key.
package iaik.ixsil.exceptions;

public class SignatureHandlerException extends IXSILException {

  private static final long serialVersionUID = 1L;

  public SignatureHandlerException(String key) {
    super(key);
  }

  public SignatureHandlerException(String key, Object[] params) {
    super(key, params);
  }

  public SignatureHandlerException(String key, Throwable cause) {
    super(key, cause);
  }

  public SignatureHandlerException(String key, Object[] params, Throwable cause) {
    super(key, params, cause);
  }
}
