// Stand-in for the third-party ASN.1 library: ASN.1 UTF8String.
package iaik.asn1;

import java.nio.charset.StandardCharsets;

public class UTF8String extends ASN1String {
  UTF8String() {
    asnType = ASN.UTF8String;
  }

  public UTF8String(String s) {
    this();
    setValue(s);
  }

  public Object getValue() { return new String(value, StandardCharsets.UTF_8); }

  public void setValue(Object v) { value = ((String) v).getBytes(StandardCharsets.UTF_8); }
}
