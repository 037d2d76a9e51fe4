// Stand-in for the third-party X.509 library: V1Form issuer of an attribute certificate (GeneralNames).
package iaik.x509.attr;

import iaik.asn1.structures.GeneralNames;

public class V1Form extends AttCertIssuer {

  private final GeneralNames generalNames;

  public V1Form(GeneralNames generalNames) {
    this.generalNames = generalNames;
  }

  public int getVForm() {
    return 1;
  }

  public GeneralNames getGeneralNames() {
    return generalNames;
  }
}
