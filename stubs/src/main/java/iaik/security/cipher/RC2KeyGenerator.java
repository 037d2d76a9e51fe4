// Stand-in for the third-party crypto library: RC2 key generator (128-bit keys by default).
package iaik.security.cipher;

public class RC2KeyGenerator extends SymmetricKeyGenerator {

  public RC2KeyGenerator() {
    super("RC2", 128);
  }
}
