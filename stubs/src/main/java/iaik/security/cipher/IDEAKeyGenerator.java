// Stand-in for the third-party crypto library: IDEA key generator (128-bit keys by default).
package iaik.security.cipher;

public class IDEAKeyGenerator extends SymmetricKeyGenerator {

  public IDEAKeyGenerator() {
    super("IDEA", 128);
  }
}
