// Stand-in for the third-party X.509 library: base of the extensions whose value is a
// SEQUENCE OF DistributionPoint (CRLDistributionPoints, FreshestCRL; RFC 5280 4.2.1.13/15).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.DistributionPoint;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.util.Enumeration;
import java.util.Vector;

public abstract class CRLDistPointsSyntax extends V3Extension {

  private ASN1Object value;
  private final Vector<DistributionPoint> distributionPoints = new Vector<>();

  protected CRLDistPointsSyntax() { }

  public void init(ASN1Object extensionValue) throws X509ExtensionException {
    distributionPoints.clear();
    try {
      for (int i = 0; i < extensionValue.countComponents(); i++) {
        distributionPoints.addElement(new DistributionPoint(extensionValue.getComponentAt(i)));
      }
    } catch (CodingException | RuntimeException e) {
      throw new X509ExtensionException("Invalid " + getObjectID().getName() + ": " + e.getMessage());
    }
    value = extensionValue;
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    if (value == null) {
      throw new X509ExtensionException(getObjectID().getName() + " not initialised");
    }
    return value;
  }

  /** The DistributionPoint objects. */
  public Enumeration getDistributionPoints() {
    return distributionPoints.elements();
  }

  public int hashCode() {
    return getObjectID().hashCode() + distributionPoints.size();
  }

  public String toString() {
    return getObjectID().getName() + ": " + distributionPoints.size() + " distribution point(s)";
  }
}
