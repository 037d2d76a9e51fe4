// Stand-in for the third-party X.509 library: an extension could not be read or written.
package iaik.x509;

public class X509ExtensionException extends Exception {

  private static final long serialVersionUID = 1L;

  public X509ExtensionException() {
    super();
  }

  public X509ExtensionException(String message) {
    super(message);
  }
}
