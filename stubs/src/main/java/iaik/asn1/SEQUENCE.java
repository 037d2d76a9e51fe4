// Stand-in for the third-party ASN.1 library: ASN.1 SEQUENCE.
package iaik.asn1;

public class SEQUENCE extends ConstructedType {
  public SEQUENCE() {
    asnType = ASN.SEQUENCE;
  }

  public SEQUENCE(boolean indefiniteLength) {
    this();
    this.indefiniteLength = indefiniteLength;
  }
}
