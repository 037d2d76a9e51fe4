// Stand-in for the third-party ASN.1 library: ASN.1 SET (components kept in the given order).
package iaik.asn1;

public class SET extends ConstructedType {
  public SET() {
    asnType = ASN.SET;
  }

  public SET(boolean indefiniteLength) {
    this();
    this.indefiniteLength = indefiniteLength;
  }
}
