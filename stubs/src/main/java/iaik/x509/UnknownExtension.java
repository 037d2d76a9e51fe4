// Stand-in for the third-party X.509 library: an extension with no registered implementation;
// keeps its value as it was read.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

public class UnknownExtension extends V3Extension {

  private final ObjectID oid;
  private ASN1Object value;

  public UnknownExtension(ObjectID oid) {
    this.oid = oid;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object extensionValue) {
    value = extensionValue;
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    if (value == null) {
      throw new X509ExtensionException("No value for extension " + oid.getID());
    }
    return value;
  }

  public int hashCode() {
    return oid.hashCode();
  }
}
