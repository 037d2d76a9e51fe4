// Stand-in for the third-party XML-signature library: exception with a message key.
package iaik.ixsil.exceptions;

public class VerifierException extends SignatureHandlerException {

  private static final long serialVersionUID = 1L;

  public VerifierException(String key) {
    super(key);
  }

  public VerifierException(String key, Object[] params) {
    super(key, params);
  }

  public VerifierException(String key, Throwable cause) {
    super(key, cause);
  }

  public VerifierException(String key, Object[] params, Throwable cause) {
    super(key, params, cause);
  }
}
