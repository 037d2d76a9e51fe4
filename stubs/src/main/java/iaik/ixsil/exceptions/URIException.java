// Stand-in for the third-party XML-signature library: exception with a message key.
package iaik.ixsil.exceptions;

public class URIException extends IXSILException {

  private static final long serialVersionUID = 1L;

  public URIException(String key) {
    super(key);
  }

  public URIException(String key, Object[] params) {
    super(key, params);
  }

  public URIException(String key, Throwable cause) {
    super(key, cause);
  }

  public URIException(String key, Object[] params, Throwable cause) {
    super(key, params, cause);
  }
}
