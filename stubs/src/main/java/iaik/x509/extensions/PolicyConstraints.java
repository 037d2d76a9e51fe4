// Stand-in for the third-party X.509 library: PolicyConstraints extension (RFC 5280 4.2.1.11);
// an absent field reads as -1.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.Bridge;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;

public class PolicyConstraints extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.36", "PolicyConstraints");

  private int requireExplicitPolicy = -1;
  private int inhibitPolicyMapping = -1;

  public PolicyConstraints() { }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object extensionValue) throws X509ExtensionException {
    org.bouncycastle.asn1.x509.PolicyConstraints bc =
        Bridge.parse(extensionValue, org.bouncycastle.asn1.x509.PolicyConstraints::getInstance);
    requireExplicitPolicy = value(bc.getRequireExplicitPolicyMapping());
    inhibitPolicyMapping = value(bc.getInhibitPolicyMapping());
  }

  private static int value(BigInteger v) {
    return v == null ? -1 : v.intValue();
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    return Bridge.fromBC(new org.bouncycastle.asn1.x509.PolicyConstraints(
        requireExplicitPolicy < 0 ? null : BigInteger.valueOf(requireExplicitPolicy),
        inhibitPolicyMapping < 0 ? null : BigInteger.valueOf(inhibitPolicyMapping)));
  }

  public int getRequireExplicitPolicy() {
    return requireExplicitPolicy;
  }

  /** The inhibitPolicyMapping field. */
  public int getInhibitExplicitPolicy() {
    return inhibitPolicyMapping;
  }

  public int hashCode() {
    return oid.hashCode() + requireExplicitPolicy * 31 + inhibitPolicyMapping;
  }

  public String toString() {
    return "PolicyConstraints: requireExplicitPolicy=" + requireExplicitPolicy
        + ", inhibitPolicyMapping=" + inhibitPolicyMapping;
  }
}
