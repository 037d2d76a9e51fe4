// Stand-in for the third-party crypto library: RC2-CBC parameters (RFC 2268 version and IV).
package iaik.security.cipher;

public class RC2Parameters extends JceParameters {

  public RC2Parameters() {
    super("RC2");
  }
}
