// Stand-in for the third-party CMS library: OriginatorIdentifierOrKey ::= CHOICE {
// issuerAndSerialNumber, subjectKeyIdentifier [0] SubjectKeyIdentifier, originatorKey [1]
// OriginatorPublicKey }. An EC originator key without domain parameters (RFC 5753) is kept as an
// EcOriginatorPublicKey, completed with the recipient's parameters when the key is agreed.
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

class OriginatorIdentifierCoder {
  private KeyIdentifier identifier;

  OriginatorIdentifierCoder(KeyIdentifier identifier) {
    this.identifier = identifier;
  }

  OriginatorIdentifierCoder(ASN1Object obj) throws CodingException {
    if (!(obj instanceof CON_SPEC)) {
      identifier = new IssuerAndSerialNumber(obj);
      return;
    }
    CON_SPEC c = (CON_SPEC) obj;
    int tag = c.getAsnType().getTag();
    if (tag == 0) {
      c.forceImplicitlyTagged(ASN.OCTET_STRING);
      identifier = new SubjectKeyID((byte[]) ((ASN1Object) c.getValue()).getValue());
    } else if (tag == 1) {
      c.forceImplicitlyTagged(ASN.SEQUENCE);
      ASN1Object key = (ASN1Object) c.getValue();
      AlgorithmID alg = new AlgorithmID(key.getComponentAt(0));
      ASN1Object params = alg.getParameter();
      if (alg.getAlgorithm().equals(ObjectID.Algorithms.id_ecPublicKey) && (params == null || params.isA(ASN.NULL))) {
        identifier = new OriginatorPublicKey(new EcOriginatorPublicKey((byte[]) key.getComponentAt(1).getValue()));
      } else {
        identifier = new OriginatorPublicKey(key);
      }
    } else {
      throw new CodingException("Invalid originator identifier tag [" + tag + "]");
    }
  }

  KeyIdentifier getOriginatorIdentifier() {
    return identifier;
  }

  ASN1Object toASN1Object() throws CodingException {
    ASN1Object o = identifier.toASN1Object();
    switch (identifier.getKeyIdType()) {
    case 1:
      return new CON_SPEC(0, o, true);
    case 4:
      return new CON_SPEC(1, o, true);
    default:
      return o;
    }
  }
}
