// Stand-in for the third-party ASN.1 library: X.509 GeneralName (CHOICE of tagged name forms).
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;

import java.nio.charset.StandardCharsets;
import java.security.Principal;

public class GeneralName implements ASN1Type {
  public static final int otherName = 0;
  public static final int rfc822Name = 1;
  public static final int dNSName = 2;
  public static final int x400Address = 3;
  public static final int directoryName = 4;
  public static final int ediPartyName = 5;
  public static final int uniformResourceIdentifier = 6;
  public static final int iPAddress = 7;
  public static final int registeredID = 8;

  private int type;
  /** Name, String (IA5 forms; the raw octets as ISO 8859-1 for iPAddress), ObjectID or ASN1Object. */
  private Object value;

  public GeneralName(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public GeneralName(int type, Object value) {
    if (type < otherName || type > registeredID || value == null) {
      throw new IllegalArgumentException("Invalid GeneralName type " + type + " or value " + value);
    }
    this.type = type;
    if (type == directoryName && !(value instanceof Name)) {
      value = new Name(((Principal) value).getName());
    } else if (value instanceof ASN1Type && !(value instanceof Name)) {
      try {
        value = ((ASN1Type) value).toASN1Object();
      } catch (CodingException e) {
        throw new IllegalArgumentException(e.getMessage(), e);
      }
    }
    this.value = value;
  }

  public int getType() { return type; }

  public Object getName() { return value; }

  public ASN1Object toASN1Object() throws CodingException {
    switch (type) {
      case directoryName:
        return new CON_SPEC(type, ((Name) value).toASN1Object());
      case rfc822Name: case dNSName: case uniformResourceIdentifier:
        return new CON_SPEC(type, string(ASN.IA5String, (String) value), true);
      case iPAddress:
        return new CON_SPEC(type, new OCTET_STRING(((String) value).getBytes(StandardCharsets.ISO_8859_1)), true);
      case registeredID:
        return new CON_SPEC(type, (ObjectID) value, true);
      default:
        return new CON_SPEC(type, (ASN1Object) value, true);
    }
  }

  private static ASN1Object string(ASN type, String s) throws CodingException {
    try {
      return ASN.create(type, s);
    } catch (InstantiationException e) {
      throw new CodingException(e.getMessage());
    }
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!(obj instanceof CON_SPEC)) {
      throw new CodingException("GeneralName must be context-specific tagged, found " + obj.getAsnType());
    }
    CON_SPEC c = (CON_SPEC) obj;
    type = c.getAsnType().getTag();
    switch (type) {
      case directoryName:
        value = new Name((ASN1Object) c.getValue());
        break;
      case rfc822Name: case dNSName: case uniformResourceIdentifier:
        c.forceImplicitlyTagged(ASN.IA5String);
        value = ((ASN1Object) c.getValue()).getValue();
        break;
      case iPAddress:
        c.forceImplicitlyTagged(ASN.OCTET_STRING);
        value = new String((byte[]) ((ASN1Object) c.getValue()).getValue(), StandardCharsets.ISO_8859_1);
        break;
      case registeredID:
        c.forceImplicitlyTagged(ASN.ObjectID);
        value = c.getValue();
        break;
      case otherName: case x400Address: case ediPartyName:
        c.forceImplicitlyTagged(ASN.SEQUENCE);
        value = c.getValue();
        break;
      default:
        throw new CodingException("Unknown GeneralName tag " + type);
    }
  }

  public boolean equals(Object o) {
    return o instanceof GeneralName && type == ((GeneralName) o).type && value.equals(((GeneralName) o).value);
  }

  public int hashCode() { return type ^ value.hashCode(); }

  /** The value as text; an iPAddress of 4 or 16 octets in its dotted (or IPv6) address form. */
  public String toString() {
    if (type == iPAddress) {
      byte[] ip = ((String) value).getBytes(StandardCharsets.ISO_8859_1);
      if (ip.length == 4 || ip.length == 16) {
        try {
          return java.net.InetAddress.getByAddress(ip).getHostAddress();
        } catch (java.net.UnknownHostException e) {
          // not reached for 4 or 16 octets
        }
      }
    }
    return value.toString();
  }
}
