// Stand-in for the third-party ASN.1 library: ASN.1 SET (components kept in the given order; a SET
// made sorted by ASN.createSetOf is written in DER order, sorted when it is encoded).
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class SET extends ConstructedType {
  /** Written in DER order: the encodings sorted when the SET is encoded (after encode listeners ran). */
  boolean sortOnEncode;

  public SET() {
    asnType = ASN.SET;
  }

  public SET(boolean indefiniteLength) {
    this();
    this.indefiniteLength = indefiniteLength;
  }

  protected void encode(OutputStream out) throws IOException {
    if (!sortOnEncode) {
      super.encode(out);
      return;
    }
    byte[][] enc = new byte[content.size()][];
    for (int i = 0; i < enc.length; i++) {
      java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
      DerCoder.encodeTo(content.elementAt(i), b);
      enc[i] = b.toByteArray();
    }
    Arrays.sort(enc, Arrays::compareUnsigned);
    for (byte[] e : enc) {
      out.write(e);
    }
  }
}
