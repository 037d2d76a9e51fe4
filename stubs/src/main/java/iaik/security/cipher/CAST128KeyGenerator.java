// Stand-in for the third-party crypto library: CAST128 key generator (128-bit keys by default).
package iaik.security.cipher;

public class CAST128KeyGenerator extends SymmetricKeyGenerator {

  public CAST128KeyGenerator() {
    super("CAST128", 128);
  }
}
