package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.util.Date;

/**
 * This class represents an CMS KEKIdentifier type.
 */
public class KEKIdentifier implements KeyIdentifier
{
  /**
   * keyIdentifier is required; date and otherKeyAttribute are optional and may be null.
   */
  byte[] keyIdentifier;

  Date date;

  OtherKeyAttribute otherKeyAttribute;

  public KEKIdentifier()
  {
  }

  /**
   * Creates a new instance of KEKIdentifier from a byte array containing the keyIdentifier.
   *
   * @param keyIdentifier the keyIdentifier as byte array
   */
  public KEKIdentifier(byte[] keyIdentifier)
  {
    // The array is stored as given, not copied, so later changes by the caller change this
    // identifier.
    if (keyIdentifier == null) {
      throw new IllegalArgumentException("Cannot create a KEKIdentifier with no key identifier");
    }
    this.keyIdentifier = keyIdentifier;
  }

  /**
   * Create a new instance of KEKIdentifier from the specified ASN object.
   *
   * @param ki the ASN.1 representation of the KEKIdentifier
   * @exception CodingException if the input does not contain a correct KEKIdentifier.
   */
  public KEKIdentifier(ASN1Object ki)
    throws CodingException
  {
    decode(ki);
  }

  /**
   * Sets the date.
   *
   * @param date the date
   */
  public void setDate(Date date)
  {
    this.date = date;
  }

  /**
   * Sets the other key attribute.
   *
   * @param other the other key attribute
   */
  public void setOtherKeyAttribute(OtherKeyAttribute other)
  {
    this.otherKeyAttribute = other;
  }

  /**
   * Returns the Date.
   *
   * @return the Date
   */
  public Date getDate()
  {
    return date;
  }

  /**
   * Returns the other key attribute.
   *
   * @return the other key attribute
   */
  public OtherKeyAttribute getOtherKeyAttribute()
  {
    return otherKeyAttribute;
  }

  /**
   * Returns the keyIdentifier.
   * @return the keyIdentifier
   */
  public byte[] getKeyIdentifier()
  {
    return keyIdentifier;
  }

  /**
   * Reads the KEKIdentifier from an ASN.1 object.
   *
   * @param asn the ASN.1 object
   * @exception CodingException if the input does not contain a correct KEKIdentifier.
   */
  public void decode(ASN1Object asn)
    throws CodingException
  {
    // Layout: the key identifier octets at index 0, an optional GeneralizedTime date that must be
    // at index 1, and an optional other key attribute, with at most 3 components. Any component
    // that is not a GeneralizedTime is read as an OtherKeyAttribute.
    int numComponents = asn.countComponents();
    keyIdentifier    = (byte[]) (asn.getComponentAt(0)).getValue();
    if (keyIdentifier == null) {
      throw new CodingException("Invalid KEKIdentifier. Missing key identifier!");
    }
    if (numComponents > 3) {
      throw new CodingException("Cannot create KEKIdentifier. Invalid number of components: " +
                numComponents);
    }
    for (int i = 1; i < numComponents; i++) {
      if ((asn.getComponentAt(i)).isA(ASN.GeneralizedTime)) {
        if (i != 1)
          throw new CodingException("Invalid KEKIdentifier. Date is not second component!");
        date = (new ChoiceOfTime(asn.getComponentAt(i))).getDate();
      } else {
        otherKeyAttribute = new OtherKeyAttribute(asn.getComponentAt(i));
      }
    }
  }

  /**
   * Creates an ASN.1 object from this instance.
   *
   * @return The ASN.1 object of this instance.
   */
  public ASN1Object toASN1Object()
  {
    SEQUENCE asn = new SEQUENCE();
    asn.addComponent(new OCTET_STRING(keyIdentifier));
    if (date != null) {
      ChoiceOfTime cot = new ChoiceOfTime(date);
      // The date is always written as GeneralizedTime, because decode only recognizes that type as
      // the date.
      cot.setEncodingType(ASN.GeneralizedTime);
      asn.addComponent(cot.toASN1Object());
    }
    if (otherKeyAttribute != null) {
      asn.addComponent(otherKeyAttribute.toASN1Object());
    }
    return asn;
  }

  /**
   * Checks whether the given byte array is equal to the keyIdentifier.
   * @param k the bytes to be checked
   * @return true if both byte arrays are equal
   */
  public boolean hasKeyIdentifier(byte[] k)
  {
    return CryptoUtils.equalsBlock(keyIdentifier, k);
  }

  /**
   * Checks whether the given Date is equal to the attached date.
   * @param d the date to be tested
   * @return true if both values are equal
   */
  public boolean hasDate(Date d)
  {
    // Two null dates count as equal; a null and a non-null date do not.
    if ((date != null) && (d != null))
      return date.equals(d);
    return (date == null) && (d == null);
  }

  /**
   * Checks whether the given OtherKeyAttribute is equal to this.OtherKeyAttribute.
   * @param otka the otka to check.
   * @return true if both OtherKeyAttributes are equal
   */
  public boolean hasOtherKeyAttribute(OtherKeyAttribute otka)
  {
    if ((otherKeyAttribute != null) && (otka != null))
      return otherKeyAttribute.equals(otka);
    return (otherKeyAttribute == null) && (otka == null);

  }

  /**
   * Checks whether this object is equal to the given one. True will be returned if the specified
   * objects keyIdentifier, date and other_key_attribute are equal.
   *
   * @param other the Object to be compared with this KEKIdentifier.
   * @return true if keyIdentifiers, date and other_key_attribute are equal to the values of the specified Object,<br>
   *         false otherwise.
   */
  public boolean equals(Object other)
  {
    if (this == other)
      return true;
    if (other instanceof KEKIdentifier) {
      KEKIdentifier incoming = (KEKIdentifier) other;
      if (!this.hasKeyIdentifier(incoming.getKeyIdentifier()))
        return false;
      if (!this.hasDate(incoming.getDate()))
        return false;
      return this.hasOtherKeyAttribute(incoming.getOtherKeyAttribute());
    }
    return false;
  }

  /**
   * The other key attribute is hashed over its DER encoding. Equal attributes therefore hash
   * equally without relying on their own hashCode.
   */
  public int hashCode()
  {
    int h = 0;
    h += Util.calculateHashCode(keyIdentifier);
    if (date != null)
      h += date.hashCode();
    if (otherKeyAttribute != null)
      h += Util.calculateHashCode(DerCoder.encode(otherKeyAttribute.toASN1Object()));
    return h;
  }

  /**
   * Returns the key identifier type of KEKIdentifier.
   * @return 3
   */
  public int getKeyIdType()
  {
    // Type 3 identifies KEKIdentifier; IssuerAndSerialNumber returns 0.
    return 3;
  }

  /**
   * Returns the type name of this key identifier.
   * @return <i>KEKIdentifier</i>
   */
  public String getKeyIdTypeName()
  {
    return "KEKIdentifier";
  }

  /**
   * Returns the name of this object (KEKIdentifier) and all member values.
   * @return the name of this object (KEKIdentifier) and all member values
   */
  public String toString()
  {
    StringBuffer str = new StringBuffer();
    str.append("keyIdentifier: " + Util.toString(keyIdentifier));
    if (date != null)
      str.append("\ndate: " + date.toString());
    if (otherKeyAttribute != null)
      str.append("\nother: " + otherKeyAttribute.toString());
    return str.toString();
  }

}
