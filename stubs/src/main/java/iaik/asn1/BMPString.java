// Stand-in for the third-party ASN.1 library: ASN.1 BMPString (UTF-16BE).
package iaik.asn1;

import java.nio.charset.StandardCharsets;

public class BMPString extends ASN1String {
  BMPString() {
    asnType = ASN.BMPString;
  }

  public BMPString(String s) {
    this();
    setValue(s);
  }

  public Object getValue() { return new String(value, StandardCharsets.UTF_16BE); }

  public void setValue(Object v) { value = ((String) v).getBytes(StandardCharsets.UTF_16BE); }
}
