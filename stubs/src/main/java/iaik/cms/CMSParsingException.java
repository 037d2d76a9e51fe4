// Stand-in for the third-party CMS library: a CMS object could not be parsed.
package iaik.cms;

public class CMSParsingException extends CMSException {
  public CMSParsingException() { }

  public CMSParsingException(String message) {
    super(message);
  }
}
