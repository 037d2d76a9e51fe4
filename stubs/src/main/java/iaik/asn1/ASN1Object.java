// Stand-in for the third-party ASN.1 library: base of every ASN.1 value (subclass hooks encode/decode).
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ASN1Object {
  protected ASN asnType;
  protected boolean isStringType;
  boolean indefiniteLength;
  private List<Object[]> listeners;

  protected ASN1Object() { }

  public abstract Object getValue();
  public abstract void setValue(Object value);
  /** Writes the content octets (no tag, no length). */
  protected abstract void encode(OutputStream out) throws IOException;
  /** Reads the content octets; length is -1 for an indefinite length. */
  protected abstract void decode(int length, InputStream in) throws IOException, CodingException;

  public ASN getAsnType() { return asnType; }

  /** Whether this is of the given type; ASN.CON_SPEC stands for any context-specific tag. */
  public boolean isA(ASN type) {
    return asnType.equals(type) || (type == ASN.CON_SPEC && asnType.getTagClass() == ASN.CONTEXT_SPECIFIC);
  }

  /** Whether the encoding uses the constructed form. */
  boolean isConstructed() { return false; }

  public int countComponents() throws CodingException {
    throw new CodingException(asnType.getName() + " has no components");
  }

  public ASN1Object getComponentAt(int index) throws CodingException {
    throw new CodingException(asnType.getName() + " has no components");
  }

  public void addComponent(ASN1Object component) {
    throw new IllegalArgumentException(asnType.getName() + " takes no components");
  }

  public void setIndefiniteLength(boolean indefinite) { indefiniteLength = indefinite; }

  boolean indefinite() { return indefiniteLength; }

  public void setIndefiniteRecursive(boolean indefinite) { setIndefiniteLength(indefinite); }

  /** The listener is called with the id just before this object is encoded. */
  public void addEncodeListener(EncodeListener listener, int id) {
    if (listeners == null) {
      listeners = new ArrayList<>();
    }
    listeners.add(new Object[] {listener, id});
  }

  void fireEncodeListeners() throws CodingException {
    if (listeners != null) {
      for (Object[] l : listeners) {
        ((EncodeListener) l[0]).encodeCalled(this, (Integer) l[1]);
      }
    }
  }

  /** Reads the contents after the header: primitive contents go to decode(int, InputStream). */
  void decodeContent(DerInputStream in, boolean constructed, int length) throws IOException, CodingException {
    byte[] content;
    if (constructed) {
      // BER constructed string: join the contents of the primitive chunks
      java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
      while (in.nextTag() != -1) {
        ASN1Object chunk = in.readObject();
        if (!chunk.asnType.equals(asnType) && !(chunk instanceof OCTET_STRING)) {
          throw new CodingException("Bad chunk " + chunk.asnType + " in constructed " + asnType);
        }
        chunk.encode(b);
      }
      content = b.toByteArray();
    } else {
      if (length < 0) {
        throw new CodingException("Primitive " + asnType.getName() + " with indefinite length");
      }
      content = in.readContent(length);
    }
    decode(content.length, new java.io.ByteArrayInputStream(content));
  }

  public boolean equals(Object o) {
    return o instanceof ASN1Object && asnType.equals(((ASN1Object) o).asnType)
        && Arrays.equals(DerCoder.encode(this), DerCoder.encode((ASN1Object) o));
  }

  public int hashCode() {
    return Arrays.hashCode(DerCoder.encode(this));
  }

  public String toString() {
    return asnType.toString() + ": ";
  }
}
