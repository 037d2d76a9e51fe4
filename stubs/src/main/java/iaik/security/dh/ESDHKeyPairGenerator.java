// Stand-in for the third-party crypto library: ESDH key pairs over given X9.42 domain parameters,
// x random in [2, q-2] (or p-2 without q), y = g^x mod p.
package iaik.security.dh;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class ESDHKeyPairGenerator extends KeyPairGenerator {

  private ESDHParameterSpec params;

  private SecureRandom random;

  public ESDHKeyPairGenerator() {
    super("ESDH");
  }

  /**
   * Throws UnsupportedOperationException; KeyPairGenerator's contract names
   * InvalidParameterException for an unsupported size.
   */
  public void initialize(int keysize, SecureRandom random) {
    throw new UnsupportedOperationException("ESDH key pairs need domain parameters (ESDHParameterSpec)");
  }

  public void initialize(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException {
    if (!(params instanceof ESDHParameterSpec)) {
      throw new InvalidAlgorithmParameterException("ESDHParameterSpec required");
    }
    this.params = (ESDHParameterSpec) params;
    this.random = random;
  }

  public KeyPair generateKeyPair() {
    // Using the generator before initialize throws here, while KeyPairGenerator's contract lets a
    // provider fall back to default values.
    if (params == null) {
      throw new IllegalStateException("Not initialized");
    }
    if (random == null) {
      random = new SecureRandom();
    }
    BigInteger order = params.getQ() != null ? params.getQ() : params.getP();
    BigInteger x;
    do {
      x = new BigInteger(order.bitLength(), random);
    } while (x.compareTo(BigInteger.TWO) < 0 || x.compareTo(order.subtract(BigInteger.TWO)) > 0);
    BigInteger y = params.getG().modPow(x, params.getP());
    return new KeyPair(new ESDHPublicKey(y, params), new ESDHPrivateKey(x, params));
  }
}
