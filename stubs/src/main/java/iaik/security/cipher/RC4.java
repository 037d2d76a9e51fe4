// Stand-in for the third-party crypto library: the RC4 stream cipher, run by BouncyCastle.
package iaik.security.cipher;

public class RC4 extends JceCipher {

  public RC4() {
    super("ARC4", null, null);
  }
}
