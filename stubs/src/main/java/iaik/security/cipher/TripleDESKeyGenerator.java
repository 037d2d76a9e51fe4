// Stand-in for the third-party crypto library: triple-DES key generator, three DES keys with odd
// parity, none of them weak.
package iaik.security.cipher;

import java.security.InvalidKeyException;

import javax.crypto.spec.DESKeySpec;

public class TripleDESKeyGenerator extends SymmetricKeyGenerator {

  public TripleDESKeyGenerator() {
    super("DESede", 192);
  }

  protected javax.crypto.SecretKey engineGenerateKey() {
    try {
      byte[] key;
      boolean weak;
      do {
        key = super.engineGenerateKey().getEncoded();
        weak = false;
        for (int i = 0; i < key.length; i += 8) {
          DESKeyGenerator.adjustParity(key, i);
          weak |= DESKeySpec.isWeak(key, i);
        }
      } while (weak);
      return new SecretKey(key, "DESede");
    } catch (InvalidKeyException e) {
      throw new RuntimeException(e.toString());
    }
  }
}
