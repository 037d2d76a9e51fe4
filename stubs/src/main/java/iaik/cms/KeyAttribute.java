// Stand-in for the third-party CMS library: the value of an OtherKeyAttribute, registered per type.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

public abstract class KeyAttribute {
  public abstract ObjectID getKeyAttributeID();

  public abstract void decode(ASN1Object obj) throws CodingException;

  public abstract ASN1Object toASN1Object();
}
