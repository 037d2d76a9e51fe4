// Stand-in for the third-party utility library: invalid Base64 data.
package iaik.utils;

public class Base64Exception extends java.io.IOException {
  public Base64Exception(String msg) { super(msg); }
}
