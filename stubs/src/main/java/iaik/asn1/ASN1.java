// Stand-in for the third-party ASN.1 library: holder of one ASN.1 object with its encoding, and a printer.
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;

public class ASN1 {
  private final ASN1Object obj;

  public ASN1(ASN1Object obj) throws CodingException {
    this.obj = obj;
  }

  public ASN1(byte[] encoding) throws CodingException {
    obj = DerCoder.decode(encoding);
  }

  public ASN1(InputStream in) throws IOException, CodingException {
    obj = DerCoder.decode(in);
  }

  public ASN1Object toASN1Object() { return obj; }

  public byte[] toByteArray() { return DerCoder.encode(obj); }

  public int countComponents() throws CodingException { return obj.countComponents(); }

  public ASN1Object getComponentAt(int index) throws CodingException { return obj.getComponentAt(index); }

  public String toString() { return print(obj); }

  /** Prints the tree of the object, one element a line. */
  public static String print(ASN1Object obj) {
    StringBuilder sb = new StringBuilder();
    print(obj, "", sb);
    return sb.toString();
  }

  private static void print(ASN1Object o, String indent, StringBuilder sb) {
    sb.append(indent).append(o).append('\n');
    if (o instanceof TaggedType) {
      print((ASN1Object) o.getValue(), indent + "  ", sb);
    } else if (o instanceof ConstructedType) {
      for (ASN1Object c : ((ConstructedType) o).content) {
        print(c, indent + "  ", sb);
      }
    }
  }
}
