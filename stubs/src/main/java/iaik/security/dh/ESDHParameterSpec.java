// Stand-in for the third-party crypto library: X9.42 Diffie-Hellman domain parameters for
// ephemeral-static DH (RFC 2631): p, g, the subgroup order q and the optional j, seed, pgenCounter.
package iaik.security.dh;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.spec.DHParameterSpec;

public class ESDHParameterSpec extends DHParameterSpec {

  private final BigInteger q;

  private final BigInteger j;

  private final byte[] seed;

  private final int pgenCounter;

  public ESDHParameterSpec(BigInteger p, BigInteger g, BigInteger q) {
    this(p, g, q, null, null, -1);
  }

  public ESDHParameterSpec(BigInteger p, BigInteger g, BigInteger q, BigInteger j, byte[] seed, int pgenCounter) {
    super(p, g);
    this.q = q;
    this.j = j;
    this.seed = seed == null ? null : seed.clone();
    this.pgenCounter = pgenCounter;
  }

  public BigInteger getQ() {
    return q;
  }

  public BigInteger getJ() {
    return j;
  }

  public byte[] getSeed() {
    return seed == null ? null : seed.clone();
  }

  public int getPGenCounter() {
    return pgenCounter;
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof ESDHParameterSpec)) {
      return false;
    }
    ESDHParameterSpec o = (ESDHParameterSpec) obj;
    return getP().equals(o.getP()) && getG().equals(o.getG()) && Objects.equals(q, o.q)
        && Objects.equals(j, o.j) && Arrays.equals(seed, o.seed) && pgenCounter == o.pgenCounter;
  }

  public int hashCode() {
    return getP().hashCode() ^ getG().hashCode();
  }
}
