// Stand-in for the third-party ASN.1 library: streaming BER reader (definite and indefinite lengths).
// A sub-stream returned by readSequence/readSet/readContextSpecific reads the contents of that element;
// the parent skips what is left of it before its own next read.
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class DerInputStream extends InputStream {
  private static final long UNBOUNDED = -2, INDEFINITE = -1;

  private final InputStream in;
  private long remaining;
  private boolean ended;
  private DerInputStream child;
  // the header read ahead by nextTag
  private boolean peeked;
  private int pClass, pTag, pLen;
  private boolean pCons;

  public DerInputStream(InputStream in) {
    this.in = in;
    remaining = UNBOUNDED;
  }

  /** Contents of an element: length bytes, or up to the end-of-contents octets if length is -1. */
  DerInputStream(InputStream in, long length) {
    this.in = in;
    remaining = length < 0 ? INDEFINITE : length;
  }

  public int read() throws IOException {
    if (remaining == 0) {
      return -1;
    }
    int b = in.read();
    if (b < 0) {
      if (remaining == UNBOUNDED) {
        return -1;
      }
      throw new EOFException("ASN.1 data truncated");
    }
    if (remaining > 0) {
      remaining--;
    }
    return b;
  }

  public int read(byte[] buf, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    if (remaining == 0) {
      return -1;
    }
    int n = in.read(buf, off, remaining > 0 ? (int) Math.min(len, remaining) : len);
    if (n < 0) {
      if (remaining == UNBOUNDED) {
        return -1;
      }
      throw new EOFException("ASN.1 data truncated");
    }
    if (remaining > 0) {
      remaining -= n;
    }
    return n;
  }

  private int readByte() throws IOException {
    int b = read();
    if (b < 0) {
      throw new EOFException("ASN.1 data truncated");
    }
    return b;
  }

  /** Reads the next header ahead; false at the end of this stream. */
  private boolean fetch() throws IOException {
    if (peeked) {
      return true;
    }
    if (child != null) {
      child.skipRest();
      child = null;
    }
    if (ended || remaining == 0) {
      ended = true;
      return false;
    }
    int id = read();
    if (id < 0) {
      if (remaining == INDEFINITE) {
        throw new EOFException("ASN.1 data truncated: end-of-contents missing");
      }
      ended = true;
      return false;
    }
    int tag = id & 0x1f;
    if (tag == 0x1f) {
      tag = 0;
      int b;
      do {
        b = readByte();
        if (tag > (Integer.MAX_VALUE >> 7)) {
          throw new IOException("ASN.1 tag number too large");
        }
        tag = tag << 7 | (b & 0x7f);
      } while ((b & 0x80) != 0);
    }
    int len = readByte();
    if (len == 0x80) {
      if ((id & 0x20) == 0) {
        throw new IOException("Indefinite length on a primitive encoding");
      }
      len = -1;
    } else if (len > 0x80) {
      int n = len & 0x7f;
      if (n > 4) {
        throw new IOException("ASN.1 length too large");
      }
      len = 0;
      for (int i = 0; i < n; i++) {
        len = len << 8 | readByte();
      }
      if (len < 0) {
        throw new IOException("ASN.1 length too large");
      }
    }
    if (id == 0 && len == 0) {
      if (remaining != INDEFINITE) {
        throw new IOException("Unexpected end-of-contents octets");
      }
      ended = true;
      return false;
    }
    pClass = id & 0xc0;
    pCons = (id & 0x20) != 0;
    pTag = tag;
    pLen = len;
    peeked = true;
    return true;
  }

  private void skipRest() throws IOException {
    if (remaining == INDEFINITE) {
      while (fetch()) {
        peeked = false;
        new DerInputStream(this, pLen).skipRest();
      }
    } else if (remaining > 0) {
      while (remaining > 0) {
        if (read(new byte[(int) Math.min(remaining, 4096)]) < 0) {
          break;
        }
      }
    }
    ended = true;
  }

  /** The tag number of the next element, or -1 at the end. */
  public int nextTag() throws IOException {
    return fetch() ? pTag : -1;
  }

  public boolean nextIsContextSpecific() throws IOException {
    return fetch() && pClass == ASN.CONTEXT_SPECIFIC;
  }

  private DerInputStream open(int tagClass, int tag) throws IOException {
    if (!fetch()) {
      throw new EOFException("No more ASN.1 elements");
    }
    if (pClass != tagClass || (tag >= 0 && pTag != tag) || !pCons) {
      throw new IOException("Expected " + (tag < 0 ? ASN.tagClassToString(tagClass) : "tag " + tag)
          + ", found " + ASN.tagClassToString(pClass) + " " + pTag);
    }
    peeked = false;
    child = new DerInputStream(this, pLen);
    return child;
  }

  public DerInputStream readSequence() throws IOException {
    return open(ASN.UNIVERSAL_CLASS, 16);
  }

  public DerInputStream readSet() throws IOException {
    return open(ASN.UNIVERSAL_CLASS, 17);
  }

  /** Enters an EXPLICIT context-specific element. */
  public DerInputStream readContextSpecific() throws IOException {
    return open(ASN.CONTEXT_SPECIFIC, -1);
  }

  /**
   * Reads the tag of an IMPLICIT context-specific element and returns its number; the element is
   * then read as the given universal type.
   */
  public int readContextSpecific(int universalTag) throws IOException {
    if (!nextIsContextSpecific()) {
      throw new IOException("Expected a context-specific element");
    }
    int tag = pTag;
    pClass = ASN.UNIVERSAL_CLASS;
    pTag = universalTag;
    return tag;
  }

  /** Reads the next whole element. */
  ASN1Object readObject() throws IOException, CodingException {
    if (!fetch()) {
      throw new EOFException("No more ASN.1 elements");
    }
    peeked = false;
    ASN1Object o;
    if (pClass == ASN.UNIVERSAL_CLASS) {
      o = ASN.create(pTag);
    } else {
      o = pClass == ASN.APPLICATION ? new APPLICATION() : new CON_SPEC();
      o.asnType.tag = pTag;
      o.asnType.tagClass = pClass;
    }
    child = new DerInputStream(this, pLen);
    o.decodeContent(child, pCons, pLen);
    child.skipRest();
    child = null;
    return o;
  }

  /** Reads length content octets (buffered in steps, so a false length fails at the end of data). */
  byte[] readContent(int length) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream(Math.min(length, 1 << 16));
    byte[] buf = new byte[Math.min(length, 1 << 16)];
    while (b.size() < length) {
      int n = read(buf, 0, Math.min(buf.length, length - b.size()));
      if (n < 0) {
        throw new EOFException("ASN.1 data truncated");
      }
      b.write(buf, 0, n);
    }
    return b.toByteArray();
  }

  private <T> T read(Class<T> type) throws IOException {
    try {
      ASN1Object o = readObject();
      if (!type.isInstance(o)) {
        throw new IOException("Expected " + type.getSimpleName() + ", found " + o.getAsnType());
      }
      return type.cast(o);
    } catch (CodingException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  public BigInteger readInteger() throws IOException {
    return (BigInteger) read(INTEGER.class).getValue();
  }

  public ObjectID readObjectID() throws IOException {
    return read(ObjectID.class);
  }

  public byte[] readOctetString() throws IOException {
    return read(OCTET_STRING.class).getWholeValue();
  }

  public String readString() throws IOException {
    return (String) read(ASN1String.class).getValue();
  }
}
