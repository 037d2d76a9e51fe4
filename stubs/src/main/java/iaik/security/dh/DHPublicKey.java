// Stand-in for the third-party crypto library: a Diffie-Hellman public key (y, p, g), encoded as
// X.509 SubjectPublicKeyInfo by the JDK.
package iaik.security.dh;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

public class DHPublicKey implements javax.crypto.interfaces.DHPublicKey {

  private static final long serialVersionUID = 1L;

  private final BigInteger y;

  private final DHParameterSpec params;

  public DHPublicKey(BigInteger y, DHParameterSpec params) {
    this.y = y;
    this.params = params;
  }

  /** Decodes an X.509 SubjectPublicKeyInfo. */
  public DHPublicKey(byte[] encoded) throws GeneralSecurityException {
    javax.crypto.interfaces.DHPublicKey key = (javax.crypto.interfaces.DHPublicKey)
        KeyFactory.getInstance("DH", "SunJCE").generatePublic(new X509EncodedKeySpec(encoded));
    this.y = key.getY();
    this.params = key.getParams();
  }

  public BigInteger getY() {
    return y;
  }

  public DHParameterSpec getParams() {
    return params;
  }

  public String getAlgorithm() {
    return "DH";
  }

  public String getFormat() {
    return "X.509";
  }

  public byte[] getEncoded() {
    try {
      // Encoding needs SunJCE here, and a GeneralSecurityException from it gives null; the
      // library's key encodes itself without the JDK provider.
      return KeyFactory.getInstance("DH", "SunJCE").generatePublic(
          new DHPublicKeySpec(y, params.getP(), params.getG())).getEncoded();
    } catch (GeneralSecurityException e) {
      return null;
    }
  }
}
