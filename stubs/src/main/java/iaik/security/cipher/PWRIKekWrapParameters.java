// Stand-in for the third-party crypto library: parameters of the CMS password-recipient key wrap
// (RFC 3211 id-alg-PWRI-KEK): the AlgorithmIdentifier of the block cipher that wraps, whose IV
// is given out as an IvParameterSpec.
package iaik.security.cipher;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class PWRIKekWrapParameters extends AlgorithmParametersSpi {

  private AlgorithmIdentifier kekAlgorithm;

  protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
    throw new InvalidParameterSpecException("PWRI-KEK parameters are initialized from their encoding");
  }

  protected void engineInit(byte[] params) throws IOException {
    try {
      kekAlgorithm = AlgorithmIdentifier.getInstance(params);
    } catch (IllegalArgumentException e) {
      throw new IOException("Invalid PWRI-KEK parameters", e);
    }
  }

  protected void engineInit(byte[] params, String format) throws IOException {
    engineInit(params);
  }

  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
    if (paramSpec.isAssignableFrom(IvParameterSpec.class) && kekAlgorithm.getParameters() instanceof ASN1OctetString) {
      return new IvParameterSpec(((ASN1OctetString) kekAlgorithm.getParameters()).getOctets());
    }
    throw new InvalidParameterSpecException("Only the IV of the key-encryption algorithm can be given out");
  }

  protected byte[] engineGetEncoded() throws IOException {
    return kekAlgorithm.getEncoded("DER");
  }

  protected byte[] engineGetEncoded(String format) throws IOException {
    return engineGetEncoded();
  }

  protected String engineToString() {
    return "PWRI-KEK: " + kekAlgorithm.getAlgorithm();
  }
}
