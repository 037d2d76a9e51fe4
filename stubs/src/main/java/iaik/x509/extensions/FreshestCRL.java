// Stand-in for the third-party X.509 library: FreshestCRL extension (RFC 5280 4.2.1.15), where delta CRLs are found.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;

public class FreshestCRL extends CRLDistPointsSyntax {

  public static final ObjectID oid = new ObjectID("2.5.29.46", "FreshestCRL");

  public FreshestCRL() { }

  public ObjectID getObjectID() {
    return oid;
  }
}
