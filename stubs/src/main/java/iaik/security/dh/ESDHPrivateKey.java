// Stand-in for the third-party crypto library: an ephemeral-static DH private key (RFC 2631).
package iaik.security.dh;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.crypto.spec.DHParameterSpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

public class ESDHPrivateKey implements javax.crypto.interfaces.DHPrivateKey {

  private static final long serialVersionUID = 1L;

  private final BigInteger x;

  private final ESDHParameterSpec params;

  public ESDHPrivateKey(BigInteger x, ESDHParameterSpec params) {
    this.x = x;
    this.params = params;
  }

  public ESDHPrivateKey(ESDHPrivateKeySpec spec) {
    this(spec.getX(), spec.getParams());
  }

  /** Decodes a PKCS#8 PrivateKeyInfo. */
  public ESDHPrivateKey(byte[] encoded) throws InvalidKeyException {
    try {
      PrivateKeyInfo info = PrivateKeyInfo.getInstance(encoded);
      this.params = ESDHKeyEncoding.params(info.getPrivateKeyAlgorithm());
      this.x = ASN1Integer.getInstance(info.parsePrivateKey()).getValue();
    } catch (IOException | IllegalArgumentException e) {
      throw new InvalidKeyException("Invalid ESDH private key encoding", e);
    }
  }

  public BigInteger getX() {
    return x;
  }

  public DHParameterSpec getParams() {
    return params;
  }

  public String getAlgorithm() {
    return "ESDH";
  }

  public String getFormat() {
    return "PKCS#8";
  }

  public byte[] getEncoded() {
    return ESDHKeyEncoding.encodePrivate(x, params);
  }
}
