// Stand-in for the third-party X.509 library: V2Form issuer of an attribute certificate; the
// issuerName may be absent.
package iaik.x509.attr;

import iaik.asn1.structures.GeneralNames;

public class V2Form extends AttCertIssuer {

  private final GeneralNames issuerName;

  public V2Form(GeneralNames issuerName) {
    this.issuerName = issuerName;
  }

  public int getVForm() {
    return 2;
  }

  public GeneralNames getIssuerName() {
    return issuerName;
  }
}
