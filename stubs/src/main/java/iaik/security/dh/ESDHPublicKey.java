// Stand-in for the third-party crypto library: an ephemeral-static DH public key (RFC 2631).
package iaik.security.dh;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.crypto.spec.DHParameterSpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class ESDHPublicKey implements javax.crypto.interfaces.DHPublicKey {

  private static final long serialVersionUID = 1L;

  private final BigInteger y;

  private final ESDHParameterSpec params;

  public ESDHPublicKey(BigInteger y, ESDHParameterSpec params) {
    this.y = y;
    this.params = params;
  }

  public ESDHPublicKey(ESDHPublicKeySpec spec) {
    this(spec.getY(), spec.getParams());
  }

  /** Decodes an X.509 SubjectPublicKeyInfo. */
  public ESDHPublicKey(byte[] encoded) throws InvalidKeyException {
    try {
      SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(encoded);
      this.params = ESDHKeyEncoding.params(info.getAlgorithm());
      this.y = ASN1Integer.getInstance(info.parsePublicKey()).getValue();
    } catch (IOException | IllegalArgumentException e) {
      throw new InvalidKeyException("Invalid ESDH public key encoding", e);
    }
  }

  public BigInteger getY() {
    return y;
  }

  public DHParameterSpec getParams() {
    return params;
  }

  public String getAlgorithm() {
    return "ESDH";
  }

  public String getFormat() {
    return "X.509";
  }

  public byte[] getEncoded() {
    return ESDHKeyEncoding.encodePublic(y, params);
  }
}
