/*
 * Holds an ASN.1 BOOLEAN and converts it to and from its single content octet: encode writes 0xFF
 * for true and 0x00 for false, while decode accepts any nonzero byte as true.
 */
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * The class <code>BOOLEAN</code> represents an ASN.1 BOOLEAN.
 * </p>
 * 
 * @see ASN1Object
 */
public class BOOLEAN extends ASN1Object {

  boolean booleanValue = false;

  protected BOOLEAN() {
    asnType = ASN.BOOLEAN;
  }

  public BOOLEAN(boolean value) {
    this();
    booleanValue = value;
  }

  public Object getValue() {
    return booleanValue;
  }

  public void setValue(Object value) {
    // A null or non-Boolean argument fails with an unchecked exception, leaving the old value in
    // place.
    booleanValue = ((Boolean) value).booleanValue();
  }

  protected void encode(OutputStream out) throws IOException {
    out.write(booleanValue ? 0xFF : 0x00);
  }

  protected void decode(int length, InputStream in) throws IOException, CodingException {
    if (length != 1) {
      throw new CodingException("Boolean length not one, length=" + length);
    }
    int b = in.read();
    // InputStream.read returns -1 at end of stream, so a truncated encoding is reported here
    // instead of being decoded as false.
    if (b < 0) {
      throw new CodingException("Unexpected end of input in BOOLEAN");
    }
    booleanValue = (b != 0);
  }

  public String toString() {
    return super.toString() + booleanValue;
  }

}
