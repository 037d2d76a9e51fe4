// Stand-in for the third-party crypto library: parameters of the CMS RC2 key wrap (RFC 3217), the
// effective key size in bits.
package iaik.security.cipher;

import java.security.spec.AlgorithmParameterSpec;

public class RC2WrapParameterSpec implements AlgorithmParameterSpec {
  private final int effectiveKeyBits;

  public RC2WrapParameterSpec(int effectiveKeyBits) {
    this.effectiveKeyBits = effectiveKeyBits;
  }

  public int getEffectiveKeyBits() {
    return effectiveKeyBits;
  }
}
