// Stand-in for the third-party crypto library: a Diffie-Hellman private key (x, p, g), encoded as
// PKCS#8 by the JDK.
package iaik.security.dh;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;

public class DHPrivateKey implements javax.crypto.interfaces.DHPrivateKey {

  private static final long serialVersionUID = 1L;

  private final BigInteger x;

  private final DHParameterSpec params;

  public DHPrivateKey(BigInteger x, DHParameterSpec params) {
    this.x = x;
    this.params = params;
  }

  /** Decodes a PKCS#8 PrivateKeyInfo. */
  public DHPrivateKey(byte[] encoded) throws GeneralSecurityException {
    javax.crypto.interfaces.DHPrivateKey key = (javax.crypto.interfaces.DHPrivateKey)
        KeyFactory.getInstance("DH", "SunJCE").generatePrivate(new PKCS8EncodedKeySpec(encoded));
    this.x = key.getX();
    this.params = key.getParams();
  }

  public BigInteger getX() {
    return x;
  }

  public DHParameterSpec getParams() {
    return params;
  }

  public String getAlgorithm() {
    return "DH";
  }

  public String getFormat() {
    return "PKCS#8";
  }

  public byte[] getEncoded() {
    try {
      // Encoding needs SunJCE here, and a GeneralSecurityException from it gives null; the
      // library's key encodes itself without the JDK provider.
      return KeyFactory.getInstance("DH", "SunJCE").generatePrivate(
          new DHPrivateKeySpec(x, params.getP(), params.getG())).getEncoded();
    } catch (GeneralSecurityException e) {
      return null;
    }
  }
}
