// Stand-in for the third-party crypto library: Rijndael (AES, 128-bit blocks), run by BouncyCastle.
package iaik.security.cipher;

public class Rijndael extends JceCipher {

  public Rijndael() {
    super("AES", "ECB", "PKCS5Padding");
  }
}
