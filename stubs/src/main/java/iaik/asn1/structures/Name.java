// Stand-in for the third-party ASN.1 library: X.500 distinguished name with RFC 2253 strings.
// Strings are parsed with BouncyCastle's X500Name and printed here.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.RFC2253NameParserException;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class Name implements ASN1Type, Principal, Cloneable {
  // RFC 2253 keywords (and two more that the parser reads back)
  static {
    new ObjectID("2.5.4.6", "countryName", "C");
    new ObjectID("2.5.4.7", "localityName", "L");
    new ObjectID("2.5.4.8", "stateOrProvinceName", "ST");
    new ObjectID("2.5.4.9", "streetAddress", "STREET");
    new ObjectID("2.5.4.10", "organizationName", "O");
    new ObjectID("2.5.4.11", "organizationalUnitName", "OU");
    new ObjectID("2.5.4.5", "serialNumber", "SERIALNUMBER");
    new ObjectID("0.9.2342.19200300.100.1.25", "domainComponent", "DC");
    new ObjectID("0.9.2342.19200300.100.1.1", "userid", "UID");
  }

  private List<RDN> rdns = new ArrayList<>();

  public Name() { }

  public Name(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /** From the DER encoding, or from its Base64 (PEM) text, as the archive keeps recipient names. */
  public Name(byte[] der) throws CodingException {
    if (der.length > 0 && der[0] != 0x30) {
      try {
        der = java.util.Base64.getMimeDecoder().decode(der);
      } catch (IllegalArgumentException e) {
        throw new CodingException("Name is neither DER nor Base64: " + e.getMessage());
      }
    }
    decode(DerCoder.decode(der));
  }

  /** From an RFC 2253 string (most specific RDN first). */
  public Name(String dn) {
    X500Name x;
    try {
      x = new X500Name(BCStyle.INSTANCE, dn);
      decode(DerCoder.decode(x.getEncoded()));
    } catch (IOException | CodingException | RuntimeException e) {
      throw new IllegalArgumentException("Invalid distinguished name '" + dn + "': " + e.getMessage(), e);
    }
    Collections.reverse(rdns);
  }

  public void addRDN(RDN rdn) {
    rdns.add(rdn);
  }

  public Enumeration<RDN> elements() {
    return Collections.enumeration(rdns);
  }

  public boolean isEmpty() { return rdns.isEmpty(); }

  /** All values of the type, in encoding order. */
  public String[] getRDNValues(ObjectID type) {
    List<String> r = new ArrayList<>();
    for (RDN rdn : rdns) {
      for (AVA a : rdn.avas) {
        if (a.type.equals(type)) {
          r.add(valueString(a.value));
        }
      }
    }
    return r.toArray(new String[0]);
  }

  public String[] getRDNs(ObjectID type) { return getRDNValues(type); }

  /** The most specific value of the type, or null. */
  public String getRDN(ObjectID type) {
    String[] v = getRDNValues(type);
    return v.length == 0 ? null : v[v.length - 1];
  }

  public String getRDNValue(ObjectID type) { return getRDN(type); }

  private static String valueString(ASN1Object v) {
    Object o = v.getValue();
    return o instanceof String ? (String) o : null;
  }

  public String getRFC2253String() throws RFC2253NameParserException { return print(false); }

  /** RFC 2253 form with values in lower case and white space runs folded, for comparing names. */
  public String getComparableString() { return print(true); }

  private String print(boolean comparable) {
    StringBuilder sb = new StringBuilder();
    for (int i = rdns.size() - 1; i >= 0; i--) {
      List<AVA> avas = rdns.get(i).avas;
      for (int j = 0; j < avas.size(); j++) {
        AVA a = avas.get(j);
        sb.append(j > 0 ? "+" : i < rdns.size() - 1 ? "," : "");
        String key = ObjectID.getObjectID(a.type.getID()).getShortName();
        String v = valueString(a.value);
        if (key == null || v == null) {
          sb.append(a.type.getID()).append("=#");
          for (byte b : DerCoder.encode(a.value)) {
            sb.append(String.format("%02x", b & 0xff));
          }
          continue;
        }
        if (comparable) {
          key = key.toLowerCase(Locale.ROOT);
          v = v.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        }
        sb.append(key).append('=').append(escape(v));
      }
    }
    return sb.toString();
  }

  private static String escape(String v) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < v.length(); i++) {
      char c = v.charAt(i);
      if (",+\"\\<>;".indexOf(c) >= 0 || (i == 0 && (c == '#' || c == ' ')) || (i == v.length() - 1 && c == ' ')) {
        sb.append('\\');
      }
      sb.append(c);
    }
    return sb.toString();
  }

  public String getName() { return print(false); }

  public String toString() { return print(false); }

  public byte[] getEncoded() { return DerCoder.encode(toASN1Object()); }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    for (RDN rdn : rdns) {
      seq.addComponent(rdn.toASN1Object());
    }
    return seq;
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE)) {
      throw new CodingException("Name must be a SEQUENCE of RDNs, found " + obj.getAsnType());
    }
    List<RDN> r = new ArrayList<>();
    for (int i = 0; i < obj.countComponents(); i++) {
      r.add(new RDN(obj.getComponentAt(i)));
    }
    rdns = r;
  }

  public Object clone() {
    try {
      return new Name(getEncoded());
    } catch (CodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public boolean equals(Object o) {
    return o instanceof Name && getComparableString().equals(((Name) o).getComparableString());
  }

  public int hashCode() { return getComparableString().hashCode(); }
}
