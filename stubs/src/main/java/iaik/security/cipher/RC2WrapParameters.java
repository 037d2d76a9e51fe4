// Stand-in for the third-party crypto library: CMS RC2 key-wrap parameters (RFC 3217), the DER
// INTEGER RC2ParameterVersion coding the effective key size as RFC 2268 does.
package iaik.security.cipher;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import org.bouncycastle.asn1.ASN1Integer;

public class RC2WrapParameters extends AlgorithmParametersSpi {

  private int effectiveKeyBits;

  /**
   * Only 40, 64 and 128 bits get RFC 2268 version codes here, and bits() undoes just those three;
   * RFC 2268 codes every size below 256 through its table, so other sizes under 256 encode
   * differently.
   */
  private static int version(int bits) {
    switch (bits) {
      case 40: return 160;
      case 64: return 120;
      case 128: return 58;
      default: return bits;
    }
  }

  private static int bits(int version) {
    switch (version) {
      case 160: return 40;
      case 120: return 64;
      case 58: return 128;
      default: return version;
    }
  }

  protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
    if (!(paramSpec instanceof RC2WrapParameterSpec)) {
      throw new InvalidParameterSpecException("RC2WrapParameterSpec required");
    }
    effectiveKeyBits = ((RC2WrapParameterSpec) paramSpec).getEffectiveKeyBits();
  }

  protected void engineInit(byte[] params) throws IOException {
    try {
      effectiveKeyBits = bits(ASN1Integer.getInstance(params).intValueExact());
    } catch (IllegalArgumentException | ArithmeticException e) {
      throw new IOException("Invalid RC2 wrap parameters", e);
    }
  }

  protected void engineInit(byte[] params, String format) throws IOException {
    engineInit(params);
  }

  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
    if (paramSpec.isAssignableFrom(RC2WrapParameterSpec.class)) {
      return new RC2WrapParameterSpec(effectiveKeyBits);
    }
    throw new InvalidParameterSpecException("Only RC2WrapParameterSpec is supported");
  }

  protected byte[] engineGetEncoded() throws IOException {
    return new ASN1Integer(BigInteger.valueOf(version(effectiveKeyBits))).getEncoded("DER");
  }

  protected byte[] engineGetEncoded(String format) throws IOException {
    return engineGetEncoded();
  }

  protected String engineToString() {
    return "RC2 wrap parameters: effective key bits " + effectiveKeyBits;
  }
}
