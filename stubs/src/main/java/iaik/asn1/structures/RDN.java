// Stand-in for the third-party ASN.1 library: relative distinguished name (a SET of AVAs).
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;

import java.util.ArrayList;
import java.util.List;

public class RDN implements ASN1Type {
  final List<AVA> avas = new ArrayList<>();

  RDN() { }

  public RDN(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object set) throws CodingException {
    if (!set.isA(ASN.SET) || set.countComponents() == 0) {
      throw new CodingException("RDN must be a non-empty SET");
    }
    avas.clear();
    for (int j = 0; j < set.countComponents(); j++) {
      ASN1Object ava = set.getComponentAt(j);
      if (!ava.isA(ASN.SEQUENCE) || ava.countComponents() != 2 || !(ava.getComponentAt(0) instanceof ObjectID)) {
        throw new CodingException("AttributeTypeAndValue must be SEQUENCE { OBJECT IDENTIFIER, ANY }");
      }
      avas.add(new AVA((ObjectID) ava.getComponentAt(0), ava.getComponentAt(1)));
    }
  }

  public ASN1Object toASN1Object() {
    SET set = new SET();
    for (AVA a : avas) {
      SEQUENCE ava = new SEQUENCE();
      ava.addComponent(a.type);
      ava.addComponent(a.value);
      set.addComponent(ava);
    }
    return set;
  }
}
