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

  /** The value as an Integer (the code reads enumerated values as Integer). */
  public Object getValue() {
    return Integer.valueOf(((java.math.BigInteger) super.getValue()).intValue());
  }
}
