// Stand-in for the third-party ASN.1 library: ASN.1 OCTET STRING (BER constructed chunks joined by getWholeValue).
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

public class OCTET_STRING extends ASN1Object {
  /** Chunk size of the indefinite-length (streaming) encoding. */
  static final int CHUNK = 1024;
  byte[] value;
  /** The chunks of a constructed (BER) encoding, as decoded. */
  private Vector<OCTET_STRING> chunks;

  public OCTET_STRING() {
    asnType = ASN.OCTET_STRING;
    value = new byte[0];
  }

  public OCTET_STRING(byte[] value) {
    this();
    this.value = value;
  }

  boolean isConstructed() { return chunks != null || indefiniteLength; }

  public Object getValue() { return getWholeValue(); }

  public void setValue(Object v) {
    value = (byte[]) v;
    chunks = null;
  }

  /** The value; the chunks of a constructed encoding are joined. */
  public byte[] getWholeValue() {
    if (chunks != null) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      for (OCTET_STRING c : chunks) {
        b.writeBytes(c.getWholeValue());
      }
      value = b.toByteArray();
      chunks = null;
    }
    return value;
  }

  public void destroyCriticalData() {
    if (value != null) {
      Arrays.fill(value, (byte) 0);
    }
    chunks = null;
  }

  protected void encode(OutputStream out) throws IOException {
    if (chunks != null && !indefiniteLength) {
      for (OCTET_STRING c : chunks) {
        DerCoder.encodeTo(c, out);
      }
    } else if (indefiniteLength) {
      byte[] v = getWholeValue();
      for (int off = 0; off < v.length; off += CHUNK) {
        DerCoder.encodeTo(new OCTET_STRING(Arrays.copyOfRange(v, off, Math.min(v.length, off + CHUNK))), out);
      }
    } else {
      out.write(value);
    }
  }

  protected void decode(int length, InputStream in) throws IOException {
    value = in.readNBytes(length);
    chunks = null;
  }

  void decodeContent(DerInputStream in, boolean constructed, int length) throws IOException, CodingException {
    if (!constructed) {
      super.decodeContent(in, false, length);
      return;
    }
    chunks = new Vector<>();
    while (in.nextTag() != -1) {
      ASN1Object c = in.readObject();
      if (!(c instanceof OCTET_STRING)) {
        throw new CodingException("Constructed OCTET STRING holds " + c.getAsnType());
      }
      chunks.addElement((OCTET_STRING) c);
    }
  }

  public String toString() {
    byte[] v = getWholeValue();
    return super.toString() + v.length + " bytes";
  }
}
