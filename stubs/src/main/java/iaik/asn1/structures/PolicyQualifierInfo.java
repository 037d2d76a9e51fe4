// Stand-in for the third-party ASN.1 library: PolicyQualifierInfo ::= SEQUENCE { id OID, qualifier ANY }.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

public class PolicyQualifierInfo implements ASN1Type {
  static final String CPS = "1.3.6.1.5.5.7.2.1", USER_NOTICE = "1.3.6.1.5.5.7.2.2";
  private ObjectID id;
  private ASN1Object qualifier;

  public PolicyQualifierInfo(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /** Reads the CPS pointer (IA5String) and user notice (SEQUENCE) qualifiers; others are refused. */
  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() != 2 || !(obj.getComponentAt(0) instanceof ObjectID)) {
      throw new CodingException("PolicyQualifierInfo must be SEQUENCE { OBJECT IDENTIFIER, ANY }");
    }
    id = (ObjectID) obj.getComponentAt(0);
    qualifier = obj.getComponentAt(1);
    boolean ok = id.getID().equals(CPS) ? qualifier.isA(ASN.IA5String)
        : id.getID().equals(USER_NOTICE) && qualifier.isA(ASN.SEQUENCE);
    if (!ok) {
      throw new CodingException("Unknown or malformed policy qualifier " + id.getID());
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(id);
    seq.addComponent(qualifier);
    return seq;
  }

  public String toString() { return id.getID() + ": " + qualifier; }
}
