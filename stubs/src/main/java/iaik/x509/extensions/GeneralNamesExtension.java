// Stand-in for the third-party X.509 library: the common form of the extensions whose value is
// GeneralNames (SubjectAltName, IssuerAltName, CertificateIssuer).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

abstract class GeneralNamesExtension extends V3Extension {

  private GeneralNames generalNames;

  GeneralNamesExtension(GeneralNames generalNames) {
    this.generalNames = generalNames;
  }

  public void init(ASN1Object extensionValue) throws X509ExtensionException {
    try {
      generalNames = new GeneralNames(extensionValue);
    } catch (CodingException | RuntimeException e) {
      throw new X509ExtensionException("Invalid " + getObjectID().getName() + ": " + e.getMessage());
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
    return getObjectID().hashCode();
  }

  public String toString() {
    return getObjectID().getName() + ": " + generalNames;
  }
}
