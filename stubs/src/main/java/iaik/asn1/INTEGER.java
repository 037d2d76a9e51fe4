// Stand-in for the third-party ASN.1 library: ASN.1 INTEGER.
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public class INTEGER extends ASN1Object {
  BigInteger value;

  INTEGER() {
    asnType = ASN.INTEGER;
  }

  public INTEGER(int value) {
    this(BigInteger.valueOf(value));
  }

  public INTEGER(BigInteger value) {
    this();
    this.value = value;
  }

  public Object getValue() { return value; }

  public void setValue(Object v) {
    value = v instanceof BigInteger ? (BigInteger) v : BigInteger.valueOf(((Number) v).longValue());
  }

  protected void encode(OutputStream out) throws IOException {
    out.write(value.toByteArray());
  }

  protected void decode(int length, InputStream in) throws IOException, CodingException {
    if (length < 1) {
      throw new CodingException(asnType.getName() + " without content octets");
    }
    byte[] b = in.readNBytes(length);
    value = new BigInteger(b);
  }

  public String toString() { return super.toString() + value; }
}
