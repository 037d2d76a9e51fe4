// Stand-in for the third-party X.509 library: SubjectAltName extension (RFC 5280 4.2.1.6).
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;

public class SubjectAltName extends GeneralNamesExtension {

  public static final ObjectID oid = new ObjectID("2.5.29.17", "SubjectAltName");

  public SubjectAltName() {
    super(null);
  }

  public SubjectAltName(GeneralNames generalNames) {
    super(generalNames);
  }

  public ObjectID getObjectID() {
    return oid;
  }
}
