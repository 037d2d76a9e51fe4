// Stand-in for the third-party ASN.1 library: X.509 GeneralNames (SEQUENCE OF GeneralName).
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.util.Enumeration;
import java.util.Vector;

public class GeneralNames implements ASN1Type {
  private Vector<GeneralName> names = new Vector<>();

  public GeneralNames() { }

  public GeneralNames(GeneralName name) {
    addName(name);
  }

  public GeneralNames(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void addName(GeneralName name) {
    names.addElement(name);
  }

  public Enumeration getNames() { return names.elements(); }

  /** The first name of the given type, or null. */
  public GeneralName getName(int type) {
    for (GeneralName n : names) {
      if (n.getType() == type) {
        return n;
      }
    }
    return null;
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    for (GeneralName n : names) {
      seq.addComponent(n.toASN1Object());
    }
    return seq;
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE)) {
      throw new CodingException("GeneralNames must be a SEQUENCE, found " + obj.getAsnType());
    }
    Vector<GeneralName> v = new Vector<>();
    for (int i = 0; i < obj.countComponents(); i++) {
      v.addElement(new GeneralName(obj.getComponentAt(i)));
    }
    names = v;
  }

  public String toMessageString() {
    StringBuilder sb = new StringBuilder();
    for (GeneralName n : names) {
      sb.append(sb.length() > 0 ? ", " : "").append(n);
    }
    return sb.toString();
  }

  public boolean equals(Object o) {
    return o instanceof GeneralNames && names.equals(((GeneralNames) o).names);
  }

  public int hashCode() { return names.hashCode(); }

  public String toString() { return toMessageString(); }
}
