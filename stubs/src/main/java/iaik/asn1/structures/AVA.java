// Stand-in for the third-party ASN.1 library: one attribute type and value of a distinguished name.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

public class AVA {
  final ObjectID type;
  final ASN1Object value;

  AVA(ObjectID type, ASN1Object value) {
    this.type = type;
    this.value = value;
  }
}
