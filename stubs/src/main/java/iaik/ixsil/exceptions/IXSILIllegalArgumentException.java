// Stand-in for the third-party XML-signature library: an illegal argument, with a message key.
package iaik.ixsil.exceptions;

public class IXSILIllegalArgumentException extends IllegalArgumentException {

  private static final long serialVersionUID = 1L;

  public IXSILIllegalArgumentException(String key, Object[] params) {
    super(IXSILException.message(key, params));
  }
}
