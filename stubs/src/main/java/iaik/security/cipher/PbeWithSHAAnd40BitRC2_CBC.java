// Stand-in for the third-party crypto library: PKCS#12 password-based encryption with SHA-1 and 40-bit RC2, run by BouncyCastle.
package iaik.security.cipher;

public class PbeWithSHAAnd40BitRC2_CBC extends JceCipher {

  public PbeWithSHAAnd40BitRC2_CBC() {
    super("PBEWithSHAAnd40BitRC2-CBC", null, null);
  }
}
