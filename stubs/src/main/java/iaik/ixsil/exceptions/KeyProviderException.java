// Stand-in for the third-party XML-signature library: exception with a message key.
package iaik.ixsil.exceptions;

public class KeyProviderException extends IXSILException {

  private static final long serialVersionUID = 1L;

  public KeyProviderException(String key) {
    super(key);
  }

  public KeyProviderException(String key, Object[] params) {
    super(key, params);
  }

  public KeyProviderException(String key, Throwable cause) {
    super(key, cause);
  }

  public KeyProviderException(String key, Object[] params, Throwable cause) {
    super(key, params, cause);
  }
}
