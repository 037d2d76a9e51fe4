// Stand-in for the third-party crypto library: AES key generator (128-bit keys by default).
package iaik.security.cipher;

public class AESKeyGenerator extends SymmetricKeyGenerator {

  public AESKeyGenerator() {
    super("AES", 128);
  }

  /**
   * The key size in bits; 16, 24 or 32, too short for AES bits, is the size in bytes, as the
   * toolkit's callers (SecureByteArray) give it.
   */
  protected void engineInit(int keysize, java.security.SecureRandom random) {
    super.engineInit((keysize == 16 || keysize == 24 || keysize == 32) ? keysize * 8 : keysize, random);
  }
}
