// Stand-in for the third-party ASN.1 library: CRL DistributionPoint (RFC 5280 4.2.1.13).
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;

public class DistributionPoint {
  private ASN1Type distributionPointName;
  private GeneralNames crlIssuer;

  public DistributionPoint(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE)) {
      throw new CodingException("DistributionPoint must be a SEQUENCE");
    }
    // Each component is read as a context-tagged field, and the reasons field [1] is passed over;
    // this stub keeps no reason flags, unlike the library's DistributionPoint, which also decodes
    // them.
    for (int i = 0; i < obj.countComponents(); i++) {
      CON_SPEC c = (CON_SPEC) obj.getComponentAt(i);
      int tag = c.getAsnType().getTag();
      if (tag == 0) {
        // DistributionPointName ::= CHOICE { fullName [0] GeneralNames, nameRelativeToCRLIssuer [1] RDN }
        CON_SPEC dpn = (CON_SPEC) c.getValue();
        if (dpn.getAsnType().getTag() == 0) {
          dpn.forceImplicitlyTagged(ASN.SEQUENCE);
          distributionPointName = new GeneralNames((ASN1Object) dpn.getValue());
        } else {
          dpn.forceImplicitlyTagged(ASN.SET);
          distributionPointName = new RDN((ASN1Object) dpn.getValue());
        }
      } else if (tag == 2) {
        c.forceImplicitlyTagged(ASN.SEQUENCE);
        crlIssuer = new GeneralNames((ASN1Object) c.getValue());
      }
    }
  }

  /** GeneralNames (fullName), the RDN relative to the CRL issuer, or null. */
  public ASN1Type getDistributionPointName() { return distributionPointName; }

  public GeneralNames getCrlIssuer() { return crlIssuer; }
}
