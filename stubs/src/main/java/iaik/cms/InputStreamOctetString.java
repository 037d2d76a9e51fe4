// Stand-in for the third-party CMS library (helper): an OCTET STRING whose value is read from a
// stream while it is encoded, written as an indefinite-length string of chunks of blockSize bytes.
package iaik.cms;

import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InputStreamOctetString extends OCTET_STRING {
  private final InputStream in;
  private final int blockSize;

  public InputStreamOctetString(InputStream in, int blockSize) {
    this.in = in;
    this.blockSize = blockSize > 0 ? blockSize : 2048;
    setIndefiniteLength(true);
  }

  protected void encode(OutputStream out) throws IOException {
    byte[] buf = new byte[blockSize];
    int n;
    while ((n = in.readNBytes(buf, 0, buf.length)) > 0) {
      DerCoder.encodeTo(new OCTET_STRING(java.util.Arrays.copyOf(buf, n)), out);
      if (n < buf.length) {
        break;
      }
    }
  }

  /** Reads the whole stream into a definite-length OCTET STRING. */
  public static OCTET_STRING readAll(InputStream in) throws IOException {
    java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int n;
    while ((n = in.read(buf, 0, buf.length)) >= 0) {
      b.write(buf, 0, n);
    }
    return new OCTET_STRING(b.toByteArray());
  }
}
