// Stand-in for the third-party crypto library: an ESDH private value with its domain parameters.
package iaik.security.dh;

import java.math.BigInteger;
import java.security.spec.KeySpec;

public class ESDHPrivateKeySpec implements KeySpec {

  private final BigInteger x;

  private final ESDHParameterSpec params;

  public ESDHPrivateKeySpec(BigInteger x, BigInteger p, BigInteger g, BigInteger q, BigInteger j, byte[] seed, int pgenCounter) {
    this.x = x;
    this.params = new ESDHParameterSpec(p, g, q, j, seed, pgenCounter);
  }

  public BigInteger getX() {
    return x;
  }

  public ESDHParameterSpec getParams() {
    return params;
  }
}
