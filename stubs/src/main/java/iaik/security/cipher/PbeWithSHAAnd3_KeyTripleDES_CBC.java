// Stand-in for the third-party crypto library: PKCS#12 password-based encryption with SHA-1 and triple DES, run by BouncyCastle.
package iaik.security.cipher;

public class PbeWithSHAAnd3_KeyTripleDES_CBC extends JceCipher {

  public PbeWithSHAAnd3_KeyTripleDES_CBC() {
    super("PBEWithSHAAnd3-KeyTripleDES-CBC", null, null);
  }
}
