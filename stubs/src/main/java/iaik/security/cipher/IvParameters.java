// Stand-in for the third-party crypto library: an initialization vector as algorithm parameters,
// encoded as a DER OCTET STRING.
package iaik.security.cipher;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.utils.Util;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

public class IvParameters extends AlgorithmParametersSpi {

  /** The initialization vector. */
  protected byte[] iv;

  protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
    if (!(paramSpec instanceof IvParameterSpec)) {
      throw new InvalidParameterSpecException("IvParameterSpec required");
    }
    iv = ((IvParameterSpec) paramSpec).getIV();
  }

  protected void engineInit(byte[] params) throws IOException {
    try {
      ASN1Object obj = DerCoder.decode(params);
      if (!obj.isA(ASN.OCTET_STRING)) {
        throw new IOException("An OCTET STRING is expected");
      }
      iv = ((OCTET_STRING) obj).getWholeValue();
    } catch (CodingException e) {
      throw new IOException("DER decoding error", e);
    }
  }

  protected void engineInit(byte[] params, String format) throws IOException {
    engineInit(params);
  }

  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
    if (paramSpec.isAssignableFrom(IvParameterSpec.class)) {
      return new IvParameterSpec(iv);
    }
    throw new InvalidParameterSpecException("Only IvParameterSpec is supported");
  }

  protected byte[] engineGetEncoded() throws IOException {
    return DerCoder.encode(new OCTET_STRING(iv));
  }

  protected byte[] engineGetEncoded(String format) throws IOException {
    return engineGetEncoded();
  }

  protected String engineToString() {
    return "IV: " + (iv == null ? "null" : Util.toString(iv));
  }
}
