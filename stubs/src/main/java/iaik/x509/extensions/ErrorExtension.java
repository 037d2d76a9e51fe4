// Stand-in for the third-party X.509 library: stands in the extension list for a present
// extension whose value could not be read; carries the error text.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class ErrorExtension extends V3Extension {

  private final ObjectID oid;
  private final String error;

  public ErrorExtension(ObjectID oid, boolean critical, String error) {
    this.oid = oid;
    this.critical = critical;
    this.error = error;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object extensionValue) throws X509ExtensionException {
    throw new X509ExtensionException(error);
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    throw new X509ExtensionException(error);
  }

  public String getErrorMessage() {
    return error;
  }

  public int hashCode() {
    return oid.hashCode();
  }

  public String toString() {
    return oid.getName() + ": " + error;
  }
}
