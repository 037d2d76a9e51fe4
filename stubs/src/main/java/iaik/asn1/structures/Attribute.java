// Stand-in for the third-party ASN.1 library: Attribute ::= SEQUENCE { type OID, values SET OF ANY }.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;

public class Attribute implements ASN1Type {
  private ObjectID type;
  private ASN1Object[] values;

  public Attribute() { }

  public Attribute(ObjectID type, ASN1Object[] values) {
    this.type = type;
    this.values = values;
  }

  public Attribute(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public ObjectID getType() { return type; }

  public ASN1Object[] getValue() { return values; }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(type);
    SET set = new SET();
    for (ASN1Object v : values) {
      set.addComponent(v);
    }
    seq.addComponent(set);
    return seq;
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() != 2 || !(obj.getComponentAt(0) instanceof ObjectID)
        || !obj.getComponentAt(1).isA(ASN.SET)) {
      throw new CodingException("Attribute must be SEQUENCE { OBJECT IDENTIFIER, SET OF ANY }");
    }
    type = (ObjectID) obj.getComponentAt(0);
    values = (ASN1Object[]) obj.getComponentAt(1).getValue();
  }

  public String toString() { return type.getName() + ": " + values.length + " value(s)"; }
}
