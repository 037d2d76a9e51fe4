// Stand-in for the third-party crypto library: an ESDH public value with its domain parameters.
package iaik.security.dh;

import java.math.BigInteger;
import java.security.spec.KeySpec;

public class ESDHPublicKeySpec implements KeySpec {

  private final BigInteger y;

  private final ESDHParameterSpec params;

  public ESDHPublicKeySpec(BigInteger y, BigInteger p, BigInteger g, BigInteger q, BigInteger j, byte[] seed, int pgenCounter) {
    this.y = y;
    this.params = new ESDHParameterSpec(p, g, q, j, seed, pgenCounter);
  }

  public BigInteger getY() {
    return y;
  }

  public ESDHParameterSpec getParams() {
    return params;
  }
}
