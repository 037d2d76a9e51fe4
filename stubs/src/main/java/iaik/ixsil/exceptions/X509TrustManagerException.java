// Stand-in for the third-party XML-signature library: exception with a message key.
package iaik.ixsil.exceptions;

public class X509TrustManagerException extends IXSILException {

  private static final long serialVersionUID = 1L;

  public X509TrustManagerException(String key) {
    super(key);
  }

  public X509TrustManagerException(String key, Object[] params) {
    super(key, params);
  }

  public X509TrustManagerException(String key, Throwable cause) {
    super(key, cause);
  }

  public X509TrustManagerException(String key, Object[] params, Throwable cause) {
    super(key, params, cause);
  }
}
