// Stand-in for the third-party CMS library: identifies a key (recipient, originator or KEK).
package iaik.cms;

import iaik.asn1.ASN1Type;

public interface KeyIdentifier extends ASN1Type {
  /** 0 IssuerAndSerialNumber, 1 SubjectKeyIdentifier, 2 RecipientKeyIdentifier, 3 KEKIdentifier, 4 OriginatorPublicKey. */
  int getKeyIdType();

  String getKeyIdTypeName();
}
