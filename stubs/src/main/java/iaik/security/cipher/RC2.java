// Stand-in for the third-party crypto library: the RC2 block cipher, run by BouncyCastle.
package iaik.security.cipher;

public class RC2 extends JceCipher {

  public RC2() {
    super("RC2", "CBC", "PKCS5Padding");
  }
}
