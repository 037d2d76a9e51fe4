// Stand-in for the third-party XML-signature library: exception with a message key.
package iaik.ixsil.exceptions;

public class SignerException extends SignatureHandlerException {

  private static final long serialVersionUID = 1L;

  public SignerException(String key) {
    super(key);
  }

  public SignerException(String key, Object[] params) {
    super(key, params);
  }

  public SignerException(String key, Throwable cause) {
    super(key, cause);
  }

  public SignerException(String key, Object[] params, Throwable cause) {
    super(key, params, cause);
  }
}
