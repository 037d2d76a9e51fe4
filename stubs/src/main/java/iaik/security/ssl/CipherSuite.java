// Stand-in for the third-party SSL library: a cipher suite, named as the JDK's TLS names it.
package iaik.security.ssl;

public class CipherSuite {

  /**
   * The suites authenticated by an RSA server key with AES in CBC mode: ephemeral ECDH with RSA
   * signatures, and RSA key transport (TLS 1.2).
   */
  public static final CipherSuite[] CS_RSA = {
    new CipherSuite("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384"),
    new CipherSuite("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256"),
    new CipherSuite("TLS_RSA_WITH_AES_256_CBC_SHA256"),
    new CipherSuite("TLS_RSA_WITH_AES_128_CBC_SHA256"),
    new CipherSuite("TLS_RSA_WITH_AES_256_CBC_SHA"),
    new CipherSuite("TLS_RSA_WITH_AES_128_CBC_SHA"),
  };

  private final String name;

  public CipherSuite(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** The JDK names of the suites. */
  static String[] names(CipherSuite[] suites) {
    String[] names = new String[suites.length];
    for (int i = 0; i < suites.length; i++) {
      names[i] = suites[i].getName();
    }
    return names;
  }
}
