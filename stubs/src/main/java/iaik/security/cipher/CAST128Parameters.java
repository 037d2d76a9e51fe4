// Stand-in for the third-party crypto library: CAST5-CBC parameters (RFC 2144: IV and key length),
// from and to the library's CAST128ParameterSpec.
package iaik.security.cipher;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.asn1.misc.CAST5CBCParameters;

public class CAST128Parameters extends AlgorithmParametersSpi {

  private byte[] iv;

  private int keyLength = 128;

  protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
    if (paramSpec instanceof CAST128ParameterSpec) {
      iv = ((CAST128ParameterSpec) paramSpec).getIV();
      keyLength = ((CAST128ParameterSpec) paramSpec).getKeyLength();
    } else if (paramSpec instanceof IvParameterSpec) {
      iv = ((IvParameterSpec) paramSpec).getIV();
    } else {
      throw new InvalidParameterSpecException("CAST128ParameterSpec or IvParameterSpec required");
    }
  }

  protected void engineInit(byte[] encoded) throws IOException {
    try {
      CAST5CBCParameters p = CAST5CBCParameters.getInstance(encoded);
      iv = p.getIV();
      keyLength = p.getKeyLength();
    } catch (IllegalArgumentException e) {
      throw new IOException("Invalid CAST5-CBC parameters", e);
    }
  }

  protected void engineInit(byte[] encoded, String format) throws IOException {
    engineInit(encoded);
  }

  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
    if (paramSpec.isAssignableFrom(CAST128ParameterSpec.class)) {
      return new CAST128ParameterSpec(keyLength, iv);
    }
    if (paramSpec.isAssignableFrom(IvParameterSpec.class)) {
      return new IvParameterSpec(iv);
    }
    throw new InvalidParameterSpecException("Unsupported parameter specification: " + paramSpec.getName());
  }

  protected byte[] engineGetEncoded() throws IOException {
    return new CAST5CBCParameters(iv, keyLength).getEncoded("DER");
  }

  protected byte[] engineGetEncoded(String format) throws IOException {
    return engineGetEncoded();
  }

  protected String engineToString() {
    return "CAST128 parameters: key length " + keyLength;
  }
}
