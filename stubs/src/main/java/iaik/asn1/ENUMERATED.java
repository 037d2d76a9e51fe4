// Stand-in for the third-party ASN.1 library: ASN.1 ENUMERATED (coded like INTEGER).
package iaik.asn1;

public class ENUMERATED extends INTEGER {
  ENUMERATED() {
    asnType = ASN.ENUMERATED;
  }

  public ENUMERATED(int value) {
    super(value);
    asnType = ASN.ENUMERATED;
  }
}
