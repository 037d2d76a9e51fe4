// Stand-in for the third-party crypto library: a password for PKCS#5 password-based encryption
// (encoded as ASCII bytes).
package iaik.security.cipher;

import java.util.Arrays;

public class PBEKey implements javax.crypto.interfaces.PBEKey {

  private static final long serialVersionUID = 1L;

  private final char[] password;

  public PBEKey(char[] password) {
    this.password = password.clone();
  }

  public char[] getPassword() {
    return password.clone();
  }

  public byte[] getSalt() {
    return null;
  }

  public int getIterationCount() {
    return 0;
  }

  public String getAlgorithm() {
    return "PBE";
  }

  public String getFormat() {
    return "RAW";
  }

  public byte[] getEncoded() {
    byte[] b = new byte[password.length];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) password[i];
    }
    return b;
  }

  /** Wipes the password. */
  public void destroyCriticalData() {
    Arrays.fill(password, '\0');
  }
}
