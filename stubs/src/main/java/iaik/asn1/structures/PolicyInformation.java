// Stand-in for the third-party ASN.1 library: PolicyInformation ::= SEQUENCE { id OID, qualifiers SEQUENCE OF ... OPTIONAL }.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

public class PolicyInformation implements ASN1Type {
  private ObjectID policyIdentifier;
  private PolicyQualifierInfo[] qualifiers;
  private ASN1Object rawQualifiers;
  private boolean parsed;

  public PolicyInformation(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public ObjectID getPolicyIdentifier() { return policyIdentifier; }

  /** The qualifiers, or null if there are none or they could not be parsed. */
  public PolicyQualifierInfo[] getPolicyQualifiers() { return qualifiers; }

  /** False if qualifiers are present that could not be parsed. */
  public boolean qualifiersParsed() { return parsed; }

  public void decode(ASN1Object obj) throws CodingException {
    int n = obj.isA(ASN.SEQUENCE) ? obj.countComponents() : 0;
    if (n < 1 || n > 2 || !(obj.getComponentAt(0) instanceof ObjectID)) {
      throw new CodingException("PolicyInformation must be SEQUENCE { OBJECT IDENTIFIER, SEQUENCE OPTIONAL }");
    }
    policyIdentifier = (ObjectID) obj.getComponentAt(0);
    rawQualifiers = n == 2 ? obj.getComponentAt(1) : null;
    qualifiers = null;
    parsed = true;
    if (rawQualifiers != null) {
      try {
        if (!rawQualifiers.isA(ASN.SEQUENCE)) {
          throw new CodingException("policyQualifiers must be a SEQUENCE");
        }
        PolicyQualifierInfo[] q = new PolicyQualifierInfo[rawQualifiers.countComponents()];
        for (int i = 0; i < q.length; i++) {
          q[i] = new PolicyQualifierInfo(rawQualifiers.getComponentAt(i));
        }
        qualifiers = q;
      } catch (CodingException e) {
        parsed = false;
      }
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(policyIdentifier);
    if (rawQualifiers != null) {
      seq.addComponent(rawQualifiers);
    }
    return seq;
  }

  public String toString() { return policyIdentifier.getID(); }
}
