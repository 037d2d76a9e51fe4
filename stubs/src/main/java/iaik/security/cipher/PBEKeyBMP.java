// Stand-in for the third-party crypto library: a password for PKCS#12 password-based encryption
// (encoded as a null-terminated BMPString, big-endian UTF-16).
package iaik.security.cipher;

public class PBEKeyBMP extends PBEKey {

  private static final long serialVersionUID = 1L;

  public PBEKeyBMP(char[] password) {
    super(password);
  }

  public String getFormat() {
    return "PKCS#12";
  }

  public byte[] getEncoded() {
    char[] p = getPassword();
    byte[] b = new byte[2 * p.length + 2];
    for (int i = 0; i < p.length; i++) {
      b[2 * i] = (byte) (p[i] >>> 8);
      b[2 * i + 1] = (byte) p[i];
    }
    return b;
  }
}
