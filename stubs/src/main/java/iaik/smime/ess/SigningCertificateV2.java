// Stand-in for the third-party S/MIME library: ESS SigningCertificateV2 ::= SEQUENCE { certs
// SEQUENCE OF ESSCertIDv2, policies SEQUENCE OF PolicyInformation OPTIONAL } (RFC 5035).
package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

public class SigningCertificateV2 extends SigningCertificate {
  public SigningCertificateV2(ESSCertIDv2[] certIDs) {
    super(certIDs);
  }

  public SigningCertificateV2(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  protected ESSCertID newCertID(ASN1Object obj) throws CodingException {
    return new ESSCertIDv2(obj);
  }

  public ESSCertIDv2[] getESSCertIDs() {
    ESSCertID[] ids = super.getESSCertIDs();
    ESSCertIDv2[] v2 = new ESSCertIDv2[ids.length];
    System.arraycopy(ids, 0, v2, 0, ids.length);
    return v2;
  }
}
