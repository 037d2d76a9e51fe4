// Stand-in for the third-party X.509 library: IssuerAltName extension (RFC 5280 4.2.1.7).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class IssuerAltName extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.18", "IssuerAltName");

  private GeneralNames generalNames;

  public IssuerAltName() { }

  public IssuerAltName(GeneralNames generalNames) {
    this.generalNames = generalNames;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object extensionValue) throws X509ExtensionException {
    try {
      generalNames = new GeneralNames(extensionValue);
    } catch (CodingException | RuntimeException e) {
      throw new X509ExtensionException("Invalid IssuerAltName: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    try {
      return generalNames.toASN1Object();
    } catch (CodingException e) {
      throw new X509ExtensionException(e.getMessage());
    }
  }

  public GeneralNames getGeneralNames() {
    return generalNames;
  }

  public void setGeneralNames(GeneralNames generalNames) {
    this.generalNames = generalNames;
  }

  public int hashCode() {
    return oid.hashCode();
  }

  public String toString() {
    return "IssuerAltName: " + generalNames;
  }
}
