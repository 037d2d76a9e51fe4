// Stand-in for the third-party X.509 library: CRLDistributionPoints extension (RFC 5280 4.2.1.13).
package iaik.x509.extensions;

import iaik.asn1.ObjectID;

public class CRLDistributionPoints extends CRLDistPointsSyntax {

  public static final ObjectID oid = new ObjectID("2.5.29.31", "CRLDistributionPoints");

  public CRLDistributionPoints() { }

  public ObjectID getObjectID() {
    return oid;
  }
}
