// Stand-in for the third-party crypto library: AES key generator (128-bit keys by default).
package iaik.security.cipher;

import java.security.SecureRandom;

public class AESKeyGenerator extends SymmetricKeyGenerator {

  public AESKeyGenerator() {
    super("AES", 128);
  }

  /** 16, 24 and 32 (no AES bit length) are taken as the key length in bytes, as callers pass it. */
  protected void engineInit(int keysize, SecureRandom random) {
    super.engineInit(keysize == 16 || keysize == 24 || keysize == 32 ? keysize * 8 : keysize, random);
  }
}
