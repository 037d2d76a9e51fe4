// Stand-in for the third-party CMS library: creates the OtherRecipientInfo of an application's own type.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

public interface OtherRecipientInfoFactory {
  OtherRecipientInfo getOtherRecipientInfo(ASN1Object obj) throws CodingException;
}
