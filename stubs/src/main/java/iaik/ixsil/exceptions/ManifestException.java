// Stand-in for the third-party XML-signature library: exception with a message key.
package iaik.ixsil.exceptions;

public class ManifestException extends IXSILException {

  private static final long serialVersionUID = 1L;

  public ManifestException(String key) {
    super(key);
  }

  public ManifestException(String key, Object[] params) {
    super(key, params);
  }

  public ManifestException(String key, Throwable cause) {
    super(key, cause);
  }

  public ManifestException(String key, Object[] params, Throwable cause) {
    super(key, params, cause);
  }
}
