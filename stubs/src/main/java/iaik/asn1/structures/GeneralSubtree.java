// Stand-in for the third-party ASN.1 library: GeneralSubtree ::= SEQUENCE { base GeneralName, min [0], max [1] }.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

public class GeneralSubtree {
  private final GeneralName base;

  public GeneralSubtree(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() < 1) {
      throw new CodingException("GeneralSubtree must be a SEQUENCE starting with a GeneralName");
    }
    base = new GeneralName(obj.getComponentAt(0));
  }

  public GeneralName getBase() { return base; }
}
