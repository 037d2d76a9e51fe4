// Stand-in for the third-party X.509 library: ReasonCode CRL entry extension (RFC 5280 5.3.1).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ENUMERATED;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;


public class ReasonCode extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.21", "ReasonCode");

  public static final int unspecified = 0;
  public static final int keyCompromise = 1;
  public static final int cACompromise = 2;
  public static final int affiliationChanged = 3;
  public static final int superseded = 4;
  public static final int cessationOfOperation = 5;
  public static final int certificateHold = 6;
  public static final int removeFromCRL = 8;
  public static final int privilegeWithdrawn = 9;
  public static final int aACompromise = 10;

  private int reasonCode;

  public ReasonCode() { }

  public ReasonCode(int reasonCode) {
    this.reasonCode = reasonCode;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object extensionValue) throws X509ExtensionException {
    if (!(extensionValue instanceof ENUMERATED)) {
      throw new X509ExtensionException("ReasonCode must be an ENUMERATED");
    }
    reasonCode = ((Number) extensionValue.getValue()).intValue();
  }

  public ASN1Object toASN1Object() {
    return new ENUMERATED(reasonCode);
  }

  public int getReasonCode() {
    return reasonCode;
  }

  public int hashCode() {
    return reasonCode;
  }

  public String toString() {
    return "ReasonCode: " + reasonCode;
  }
}
