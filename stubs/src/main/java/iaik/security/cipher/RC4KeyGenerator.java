// Stand-in for the third-party crypto library: RC4 key generator (128-bit keys by default).
package iaik.security.cipher;

public class RC4KeyGenerator extends SymmetricKeyGenerator {

  public RC4KeyGenerator() {
    super("RC4", 128);
  }
}
