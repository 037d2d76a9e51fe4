// Stand-in for the third-party ASN.1 library: ASN.1 GeneralizedTime (value kept as its string form).
package iaik.asn1;

import java.nio.charset.StandardCharsets;

public class GeneralizedTime extends ASN1String {
  GeneralizedTime() {
    asnType = ASN.GeneralizedTime;
  }

  public GeneralizedTime(String time) {
    this();
    setValue(time);
  }

  public Object getValue() { return new String(value, StandardCharsets.US_ASCII); }

  public void setValue(Object v) { value = ((String) v).getBytes(StandardCharsets.US_ASCII); }
}
