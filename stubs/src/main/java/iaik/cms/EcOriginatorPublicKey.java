// Stand-in for the third-party CMS library: an EC originator public key sent without domain
// parameters (RFC 5753); it becomes a full EC public key with the curve of the recipient's key.
package iaik.cms;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECPublicKeySpec;

import org.bouncycastle.jce.ECPointUtil;

public class EcOriginatorPublicKey implements PublicKey {
  private static final long serialVersionUID = 1L;
  private final byte[] point;

  public EcOriginatorPublicKey(byte[] encodedPoint) {
    this.point = encodedPoint.clone();
  }

  /** The key on the curve of the given private key. */
  public PublicKey convertToECPublicKey(PrivateKey recipientKey) throws java.security.GeneralSecurityException {
    java.security.spec.ECParameterSpec params = ((ECPrivateKey) recipientKey).getParams();
    return KeyFactory.getInstance("EC").generatePublic(
        new ECPublicKeySpec(ECPointUtil.decodePoint(params.getCurve(), point), params));
  }

  public String getAlgorithm() {
    return "EC";
  }

  public String getFormat() {
    return null;
  }

  public byte[] getEncoded() {
    return null;
  }
}
