// Stand-in for the third-party ASN.1 library: base of SEQUENCE, SET and tagged types.
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public abstract class ConstructedType extends ASN1Object {
  protected Vector<ASN1Object> content = new Vector<>();

  protected ConstructedType() { }

  boolean isConstructed() { return true; }

  public void addComponent(ASN1Object component) {
    content.addElement(component);
  }

  public int countComponents() { return content.size(); }

  public ASN1Object getComponentAt(int index) { return content.elementAt(index); }

  public Object getValue() { return content.toArray(new ASN1Object[0]); }

  public void setValue(Object value) {
    content.clear();
    for (ASN1Object o : (ASN1Object[]) value) {
      content.addElement(o);
    }
  }

  public void setIndefiniteRecursive(boolean indefinite) {
    setIndefiniteLength(indefinite);
    for (ASN1Object o : content) {
      o.setIndefiniteRecursive(indefinite);
    }
  }

  protected void encode(OutputStream out) throws IOException {
    for (ASN1Object o : content) {
      DerCoder.encodeTo(o, out);
    }
  }

  protected void decode(int length, InputStream in) throws IOException, CodingException {
    DerInputStream d = in instanceof DerInputStream ? (DerInputStream) in : new DerInputStream(in, length);
    content.clear();
    while (d.nextTag() != -1) {
      content.addElement(d.readObject());
    }
  }

  void decodeContent(DerInputStream in, boolean constructed, int length) throws IOException, CodingException {
    if (!constructed) {
      throw new CodingException(asnType.getName() + " must use the constructed encoding");
    }
    decode(length, in);
  }

  public String toString() {
    return super.toString() + content.size() + " elements";
  }
}
