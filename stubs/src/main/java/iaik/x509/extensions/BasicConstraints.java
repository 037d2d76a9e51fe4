// Stand-in for the third-party X.509 library: BasicConstraints extension (RFC 5280 4.2.1.9).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.Bridge;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class BasicConstraints extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.19", "BasicConstraints");

  private boolean ca;
  private int pathLenConstraint = -1;

  public BasicConstraints() { }

  public BasicConstraints(boolean ca, int pathLenConstraint) {
    this.ca = ca;
    this.pathLenConstraint = pathLenConstraint;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object extensionValue) throws X509ExtensionException {
    org.bouncycastle.asn1.x509.BasicConstraints bc =
        Bridge.parse(extensionValue, org.bouncycastle.asn1.x509.BasicConstraints::getInstance);
    ca = bc.isCA();
    pathLenConstraint = bc.getPathLenConstraint() == null ? -1 : bc.getPathLenConstraint().intValue();
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    return Bridge.fromBC(ca && pathLenConstraint >= 0
        ? new org.bouncycastle.asn1.x509.BasicConstraints(pathLenConstraint)
        : new org.bouncycastle.asn1.x509.BasicConstraints(ca));
  }

  public boolean ca() {
    return ca;
  }

  /** The path length constraint, -1 if none. */
  public int getPathLenConstraint() {
    return pathLenConstraint;
  }

  public int hashCode() {
    return oid.hashCode() + (ca ? 1 : 0) + pathLenConstraint;
  }

  public String toString() {
    return "BasicConstraints: ca=" + ca + (pathLenConstraint >= 0 ? ", pathLen=" + pathLenConstraint : "");
  }
}
