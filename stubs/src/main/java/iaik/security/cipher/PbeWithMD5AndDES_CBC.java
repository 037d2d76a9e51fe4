// Stand-in for the third-party crypto library: PKCS#5 password-based encryption with MD5 and DES-CBC, run by BouncyCastle.
package iaik.security.cipher;

public class PbeWithMD5AndDES_CBC extends JceCipher {

  public PbeWithMD5AndDES_CBC() {
    super("PBEWithMD5AndDES", null, null);
  }
}
