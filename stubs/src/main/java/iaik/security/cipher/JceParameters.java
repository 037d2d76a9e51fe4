// Stand-in for the third-party crypto library: base of its algorithm parameters that the
// BouncyCastle provider encodes and decodes.
package iaik.security.cipher;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public abstract class JceParameters extends AlgorithmParametersSpi {

  private final AlgorithmParameters params;

  protected JceParameters(String algorithm) {
    try {
      params = AlgorithmParameters.getInstance(algorithm, JceCipher.BC);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
    params.init(paramSpec);
  }

  protected void engineInit(byte[] encoded) throws IOException {
    params.init(encoded, "ASN.1");
  }

  protected void engineInit(byte[] encoded, String format) throws IOException {
    params.init(encoded, format);
  }

  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
    return params.getParameterSpec(paramSpec);
  }

  protected byte[] engineGetEncoded() throws IOException {
    return params.getEncoded("ASN.1");
  }

  protected byte[] engineGetEncoded(String format) throws IOException {
    return params.getEncoded(format);
  }

  protected String engineToString() {
    return params.toString();
  }
}
