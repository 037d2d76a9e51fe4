// Stand-in for the third-party crypto library: AES key generator (128-bit keys by default).
package iaik.security.cipher;

public class AESKeyGenerator extends SymmetricKeyGenerator {

  public AESKeyGenerator() {
    super("AES", 128);
  }
}
