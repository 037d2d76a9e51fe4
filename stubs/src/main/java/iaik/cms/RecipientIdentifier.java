// Stand-in for the third-party CMS library: KeyAgreeRecipientIdentifier ::= CHOICE {
// issuerAndSerialNumber IssuerAndSerialNumber, rKeyId [0] IMPLICIT RecipientKeyIdentifier }.
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;

public class RecipientIdentifier {
  private CertificateIdentifier identifier;

  public RecipientIdentifier(CertificateIdentifier identifier) {
    if (identifier.getKeyIdType() != 0 && identifier.getKeyIdType() != 2) {
      throw new IllegalArgumentException("Only IssuerAndSerialNumber or RecipientKeyIdentifier are allowed!");
    }
    this.identifier = identifier;
  }

  public RecipientIdentifier(ASN1Object obj) throws CodingException {
    if (obj instanceof CON_SPEC) {
      CON_SPEC c = (CON_SPEC) obj;
      c.forceImplicitlyTagged(ASN.SEQUENCE);
      identifier = new RecipientKeyIdentifier((ASN1Object) c.getValue());
    } else {
      identifier = new IssuerAndSerialNumber(obj);
    }
  }

  public CertificateIdentifier getCertificateIdentifier() {
    return identifier;
  }

  public ASN1Object toASN1Object() {
    ASN1Object o;
    try {
      o = identifier.toASN1Object();
    } catch (CodingException e) {
      throw new IllegalStateException("Cannot encode the recipient identifier: " + e.getMessage(), e);
    }
    return identifier.getKeyIdType() == 2 ? new CON_SPEC(0, o, true) : o;
  }
}
