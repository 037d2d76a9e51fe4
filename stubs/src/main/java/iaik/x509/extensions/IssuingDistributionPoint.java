// Stand-in for the third-party X.509 library: IssuingDistributionPoint CRL extension
// (RFC 5280 5.2.5). The distribution point name reads as the DistributionPoint structure reads it.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.DistributionPoint;
import iaik.x509.Bridge;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class IssuingDistributionPoint extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.28", "IssuingDistributionPoint");

  private ASN1Object value;
  private ASN1Type distributionPointName;
  private boolean onlyContainsUserCerts;
  private boolean onlyContainsCaCerts;
  private boolean onlyContainsAttributeCerts;
  private boolean indirectCRL;
  private int reasonFlags = -1;

  public IssuingDistributionPoint() { }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object extensionValue) throws X509ExtensionException {
    org.bouncycastle.asn1.x509.IssuingDistributionPoint bc =
        Bridge.parse(extensionValue, org.bouncycastle.asn1.x509.IssuingDistributionPoint::getInstance);
    distributionPointName = null;
    if (bc.getDistributionPoint() != null) {
      try {
        distributionPointName = new DistributionPoint(Bridge.fromBC(
            new org.bouncycastle.asn1.x509.DistributionPoint(bc.getDistributionPoint(), null, null)))
            .getDistributionPointName();
      } catch (CodingException e) {
        throw new X509ExtensionException("Invalid distributionPoint: " + e.getMessage());
      }
    }
    onlyContainsUserCerts = bc.onlyContainsUserCerts();
    onlyContainsCaCerts = bc.onlyContainsCACerts();
    onlyContainsAttributeCerts = bc.onlyContainsAttributeCerts();
    indirectCRL = bc.isIndirectCRL();
    reasonFlags = bc.getOnlySomeReasons() == null ? -1 : bc.getOnlySomeReasons().intValue();
    value = extensionValue;
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    if (value == null) {
      throw new X509ExtensionException("IssuingDistributionPoint not initialised");
    }
    return value;
  }

  /** GeneralNames (fullName), the relative name, or null. */
  public ASN1Type getDistributionPointName() {
    return distributionPointName;
  }

  public boolean getOnlyContainsUserCerts() {
    return onlyContainsUserCerts;
  }

  public boolean getOnlyContainsCaCerts() {
    return onlyContainsCaCerts;
  }

  public boolean getOnlyContainsAttributeCerts() {
    return onlyContainsAttributeCerts;
  }

  public boolean getIndirectCRL() {
    return indirectCRL;
  }

  /** The onlySomeReasons bits, -1 if absent. */
  public int getReasonFlags() {
    return reasonFlags;
  }

  public int hashCode() {
    return oid.hashCode();
  }

  public String toString() {
    return "IssuingDistributionPoint: user=" + onlyContainsUserCerts + ", ca=" + onlyContainsCaCerts
        + ", indirect=" + indirectCRL + ", reasons=" + reasonFlags;
  }
}
