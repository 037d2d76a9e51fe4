// Stand-in for the third-party CMS library: error while creating or processing a CMS object.
package iaik.cms;

public class CMSException extends Exception {
  public CMSException() { }

  public CMSException(String message) {
    super(message);
  }

  public CMSException(String message, Throwable cause) {
    super(message, cause);
  }
}
