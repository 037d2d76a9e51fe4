// Stand-in for the third-party crypto library: Rijndael key generator (128-bit keys by default).
package iaik.security.cipher;

public class RijndaelKeyGenerator extends SymmetricKeyGenerator {

  public RijndaelKeyGenerator() {
    super("Rijndael", 128);
  }
}
