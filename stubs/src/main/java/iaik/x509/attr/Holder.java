// Stand-in for the third-party X.509 library: the holder of an attribute certificate
// (RFC 5755 4.2.2); the entity name may be absent.
package iaik.x509.attr;

import iaik.asn1.structures.GeneralNames;

public class Holder {

  private final GeneralNames entityName;

  public Holder(GeneralNames entityName) {
    this.entityName = entityName;
  }

  public GeneralNames getEntityName() {
    return entityName;
  }
}
