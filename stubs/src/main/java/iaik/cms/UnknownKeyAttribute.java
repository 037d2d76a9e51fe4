// Stand-in for the third-party CMS library: a key attribute of a type no class is registered for.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

public class UnknownKeyAttribute extends KeyAttribute {
  private final ObjectID id;
  private ASN1Object value;

  public UnknownKeyAttribute(ObjectID id) {
    this.id = id;
  }

  public ObjectID getKeyAttributeID() {
    return id;
  }

  public void decode(ASN1Object obj) {
    value = obj;
  }

  public ASN1Object toASN1Object() {
    return value;
  }

  public boolean equals(Object o) {
    return o instanceof UnknownKeyAttribute && id.equals(((UnknownKeyAttribute) o).id)
        && (value == null ? ((UnknownKeyAttribute) o).value == null : value.equals(((UnknownKeyAttribute) o).value));
  }

  public int hashCode() {
    return id.hashCode();
  }

  public String toString() {
    return String.valueOf(value);
  }
}
