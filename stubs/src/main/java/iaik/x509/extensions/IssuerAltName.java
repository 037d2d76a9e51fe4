// Stand-in for the third-party X.509 library: IssuerAltName extension (RFC 5280 4.2.1.7).
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;

public class IssuerAltName extends GeneralNamesExtension {

  public static final ObjectID oid = new ObjectID("2.5.29.18", "IssuerAltName");

  public IssuerAltName() {
    super(null);
  }

  public IssuerAltName(GeneralNames generalNames) {
    super(generalNames);
  }

  public ObjectID getObjectID() {
    return oid;
  }
}
