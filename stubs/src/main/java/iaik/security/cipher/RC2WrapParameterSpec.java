// Stand-in for the third-party crypto library: parameters of the CMS RC2 key wrap (RFC 3217), the
// effective key size in bits.
package iaik.security.cipher;

import javax.crypto.spec.RC2ParameterSpec;

public class RC2WrapParameterSpec extends RC2ParameterSpec {

  public RC2WrapParameterSpec(int effectiveKeyBits) {
    super(effectiveKeyBits);
  }
}
