// Stand-in for the third-party ASN.1 library: DER encoder (indefinite lengths where asked) and BER decoder.
package iaik.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DerCoder {
  private DerCoder() { }

  public static byte[] encode(ASN1Object obj) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    try {
      encodeTo(obj, b);
    } catch (IOException e) {
      throw new IllegalStateException("Cannot encode " + obj.getAsnType() + ": " + e.getMessage(), e);
    }
    return b.toByteArray();
  }

  /**
   * Writes the encoding to the stream. Constructed objects marked indefinite are streamed with an
   * indefinite length; encode listeners are called before their object is written.
   */
  public static void encodeTo(ASN1Object obj, OutputStream out) throws IOException {
    try {
      obj.fireEncodeListeners();
    } catch (CodingException e) {
      throw new IOException(e.getMessage(), e);
    }
    ASN type = obj.getAsnType();
    boolean cons = obj.isConstructed();
    if (cons && obj.indefinite()) {
      writeHeader(out, type.tagClass, true, type.tag, -1);
      obj.encode(out);
      out.write(0);
      out.write(0);
    } else {
      ByteArrayOutputStream content = new ByteArrayOutputStream();
      obj.encode(content);
      writeHeader(out, type.tagClass, cons, type.tag, content.size());
      content.writeTo(out);
    }
  }

  /** Writes identifier and length octets; a negative length is written as indefinite. */
  static void writeHeader(OutputStream out, int tagClass, boolean cons, int tag, int length) throws IOException {
    int id = tagClass | (cons ? 0x20 : 0);
    if (tag < 31) {
      out.write(id | tag);
    } else {
      out.write(id | 0x1f);
      for (int shift = (31 - Integer.numberOfLeadingZeros(tag)) / 7 * 7; shift >= 0; shift -= 7) {
        out.write((tag >>> shift) & 0x7f | (shift > 0 ? 0x80 : 0));
      }
    }
    if (length < 0) {
      out.write(0x80);
    } else if (length < 0x80) {
      out.write(length);
    } else {
      int n = (39 - Integer.numberOfLeadingZeros(length)) / 8;
      out.write(0x80 | n);
      for (int i = n - 1; i >= 0; i--) {
        out.write(length >>> (8 * i));
      }
    }
  }

  public static ASN1Object decode(byte[] encoding) throws CodingException {
    try {
      return new DerInputStream(new ByteArrayInputStream(encoding)).readObject();
    } catch (IOException e) {
      throw new CodingException("Cannot decode: " + e.getMessage(), e);
    }
  }

  /** Reads one object from the stream (a DerInputStream continues where it stands). */
  public static ASN1Object decode(InputStream in) throws IOException, CodingException {
    return (in instanceof DerInputStream ? (DerInputStream) in : new DerInputStream(in)).readObject();
  }
}
