// Stand-in for the third-party XML-signature library: base of its checked exceptions. The message
// is looked up by key in the library's message bundle and filled with the given parameters.
package iaik.ixsil.exceptions;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class IXSILException extends Exception {

  private static final long serialVersionUID = 1L;

  public IXSILException(String key) {
    this(key, null, null);
  }

  public IXSILException(String key, Object[] params) {
    this(key, params, null);
  }

  public IXSILException(String key, Throwable cause) {
    this(key, null, cause);
  }

  public IXSILException(String key, Object[] params, Throwable cause) {
    super(message(key, params), cause);
  }

  /** Text of the key in the message bundle, with {0}, {1} ... replaced by the parameters. */
  static String message(String key, Object[] params) {
    String text;
    try {
      text = ResourceBundle.getBundle("iaik.ixsil.exceptions.Messages").getString(key);
    } catch (MissingResourceException e) {
      text = key;
    }
    return key + ": " + (params == null ? text : MessageFormat.format(text, params));
  }
}
