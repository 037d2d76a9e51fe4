// Stand-in for the third-party ASN.1 library: ASN.1 GeneralString (read as ISO 8859-1).
package iaik.asn1;

import java.nio.charset.StandardCharsets;

public class GeneralString extends ASN1String {
  GeneralString() {
    asnType = ASN.GeneralString;
  }

  public GeneralString(String s) {
    this();
    setValue(s);
  }

  public Object getValue() { return new String(value, StandardCharsets.ISO_8859_1); }

  public void setValue(Object v) { value = ((String) v).getBytes(StandardCharsets.ISO_8859_1); }
}
