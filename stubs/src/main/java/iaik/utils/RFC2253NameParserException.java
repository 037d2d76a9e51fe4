// Stand-in for the third-party utility library: a distinguished name string that cannot be parsed.
package iaik.utils;

public class RFC2253NameParserException extends Exception {
  public RFC2253NameParserException(String msg) { super(msg); }
}
