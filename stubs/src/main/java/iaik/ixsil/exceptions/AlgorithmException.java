// Stand-in for the third-party XML-signature library: exception with a message key.
package iaik.ixsil.exceptions;

public class AlgorithmException extends IXSILException {

  private static final long serialVersionUID = 1L;

  public AlgorithmException(String key) {
    super(key);
  }

  public AlgorithmException(String key, Object[] params) {
    super(key, params);
  }

  public AlgorithmException(String key, Throwable cause) {
    super(key, cause);
  }

  public AlgorithmException(String key, Object[] params, Throwable cause) {
    super(key, params, cause);
  }
}
