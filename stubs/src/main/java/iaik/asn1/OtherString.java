// Stand-in for the third-party ASN.1 library: the string types no caller names (Printable, IA5, T61, ...).
package iaik.asn1;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

class OtherString extends ASN1String {
  OtherString(int tag) {
    asnType = ASN.forTag(tag);
  }

  private Charset charset() {
    switch (asnType.getTag()) {
      case 20: return StandardCharsets.ISO_8859_1;
      case 28: return Charset.forName("UTF-32BE");
      default: return StandardCharsets.US_ASCII;
    }
  }

  public Object getValue() { return new String(value, charset()); }

  public void setValue(Object v) { value = ((String) v).getBytes(charset()); }
}
