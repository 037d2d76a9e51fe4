// Stand-in for the third-party ASN.1 library: ASN.1 NULL.
package iaik.asn1;

import java.io.InputStream;
import java.io.OutputStream;

public class NULL extends ASN1Object {
  public NULL() {
    asnType = ASN.NULL;
  }

  public Object getValue() { return null; }

  public void setValue(Object v) { }

  protected void encode(OutputStream out) { }

  protected void decode(int length, InputStream in) throws CodingException {
    if (length != 0) {
      throw new CodingException("NULL with content octets");
    }
  }
}
