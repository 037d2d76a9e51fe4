// Stand-in for the third-party ASN.1 library: PolicyMapping ::= SEQUENCE { issuerDomainPolicy, subjectDomainPolicy }.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

public class PolicyMapping {
  private final ObjectID issuerDomainPolicy, subjectDomainPolicy;

  public PolicyMapping(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() != 2 || !(obj.getComponentAt(0) instanceof ObjectID)
        || !(obj.getComponentAt(1) instanceof ObjectID)) {
      throw new CodingException("PolicyMapping must be SEQUENCE { OBJECT IDENTIFIER, OBJECT IDENTIFIER }");
    }
    issuerDomainPolicy = (ObjectID) obj.getComponentAt(0);
    subjectDomainPolicy = (ObjectID) obj.getComponentAt(1);
  }

  public ObjectID getIssuerDomainPolicy() { return issuerDomainPolicy; }

  public ObjectID getSubjectDomainPolicy() { return subjectDomainPolicy; }
}
