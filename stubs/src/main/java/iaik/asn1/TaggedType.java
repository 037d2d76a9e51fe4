// Stand-in for the third-party ASN.1 library: base of CON_SPEC and APPLICATION (one tagged value).
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public abstract class TaggedType extends ConstructedType {
  boolean implicit;
  /** Decoded contents not yet given a type: primitive octets, or the constructed components. */
  private byte[] raw;
  private Vector<ASN1Object> parts;

  protected TaggedType(ASN asnType) {
    this.asnType = asnType;
  }

  protected TaggedType(int tag, ASN1Object value, boolean implicit, ASN asnType) {
    this(asnType);
    asnType.tag = tag;
    this.implicit = implicit;
    setValue(value);
  }

  public Object getValue() {
    return content.isEmpty() ? null : content.elementAt(0);
  }

  public void setValue(Object value) {
    content.clear();
    raw = null;
    parts = null;
    if (value != null) {
      content.addElement((ASN1Object) value);
    }
  }

  boolean isConstructed() {
    return !implicit || ((ASN1Object) getValue()).isConstructed();
  }

  boolean indefinite() {
    return indefiniteLength || (implicit && ((ASN1Object) getValue()).indefinite());
  }

  protected void encode(OutputStream out) throws IOException {
    ASN1Object inner = (ASN1Object) getValue();
    if (implicit) {
      inner.encode(out);
    } else {
      DerCoder.encodeTo(inner, out);
    }
  }

  void decodeContent(DerInputStream in, boolean constructed, int length) throws IOException, CodingException {
    if (constructed) {
      // one component: taken as EXPLICIT; otherwise as IMPLICIT SEQUENCE until forceImplicitlyTagged says more
      super.decode(length, in);
      parts = new Vector<>(content);
      implicit = parts.size() != 1;
      if (implicit) {
        SEQUENCE seq = new SEQUENCE();
        seq.content.addAll(parts);
        content.clear();
        content.addElement(seq);
      }
    } else {
      if (length < 0) {
        throw new CodingException("Primitive tagged value with indefinite length");
      }
      raw = in.readContent(length);
      implicit = true;
      content.clear();
      content.addElement(new OCTET_STRING(raw));
    }
  }

  /** Re-reads the tagged contents as an IMPLICIT value of the given universal type. */
  public void forceImplicitlyTagged(ASN type) throws CodingException {
    ASN1Object inner = (ASN1Object) getValue();
    if (implicit && raw == null && parts == null && inner != null && inner.isA(type)) {
      return;
    }
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    ByteArrayOutputStream tlv = new ByteArrayOutputStream();
    boolean cons;
    try {
      if (raw != null) {
        b.write(raw);
        cons = false;
      } else if (parts != null) {
        for (ASN1Object o : parts) {
          DerCoder.encodeTo(o, b);
        }
        cons = true;
      } else if (inner != null) {
        if (!implicit) {
          DerCoder.encodeTo(inner, b);
        } else {
          inner.encode(b);
        }
        cons = !implicit || inner.isConstructed();
      } else {
        throw new CodingException("No tagged value");
      }
      DerCoder.writeHeader(tlv, ASN.UNIVERSAL_CLASS, cons, type.getTag(), b.size());
      b.writeTo(tlv);
    } catch (IOException e) {
      throw new CodingException(e.getMessage(), e);
    }
    ASN1Object value = DerCoder.decode(tlv.toByteArray());
    setValue(value);
    implicit = true;
  }

  public String toString() {
    return asnType + (implicit ? " IMPLICIT" : " EXPLICIT");
  }
}
