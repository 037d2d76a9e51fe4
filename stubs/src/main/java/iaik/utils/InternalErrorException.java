// Stand-in for the third-party utility library: unexpected internal error.
package iaik.utils;

public class InternalErrorException extends RuntimeException {
  public InternalErrorException(String msg) { super(msg); }
  public InternalErrorException(Throwable cause) { super(cause); }
  public InternalErrorException(String msg, Throwable cause) { super(msg, cause); }
}
