package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.util.Date;

/**
 * This class represents a recipient key identifier:
 *
 * <pre>
 *     RecipientKeyIdentifier ::= SEQUENCE {
 *         subjectKeyIdentifier SubjectKeyIdentifier,
 *         Date OPTIONAL,
 *         otherKeyAttribute OtherKeyAttribute OPTIONAL }
 * </pre>
 *
 */
public class RecipientKeyIdentifier implements CertificateIdentifier {
  SubjectKeyID subjectKeyIdentifier;
  Date date;
  OtherKeyAttribute otherKeyAttribute;

  /**
   * Default constructor.
   */
  public RecipientKeyIdentifier() {
  }

  /**
   * Constructor.
   *
   * @param  x509Certificate    the certificate whose SubjectKeyIdentifier
                                is encoded in this RecipientKeyIdentifier.
   * @exception X509ExtensionException    If the given certificate does not contain
   *                                      a SubjectKeyIdentifier.
   */
  public RecipientKeyIdentifier(X509Certificate x509Certificate)
      throws X509ExtensionException {
    // The certificate must carry a SubjectKeyIdentifier extension; otherwise
    // X509ExtensionException is thrown.
    subjectKeyIdentifier = new SubjectKeyID(x509Certificate);
  }

  /**
   * Constructor.
   *
   * @param  subjectKeyIdentifier It is strongly recommended that the SubjectKeyIdentifier
                                  provided by the certificate be used to insure
                                  uniqueness between developers.
   */
  public RecipientKeyIdentifier(SubjectKeyID subjectKeyIdentifier) {
    if (subjectKeyIdentifier == null) {
      throw new IllegalArgumentException("Cannot create a RecipientKeyIdentifier with no SubjectKeyIdentifier");
    }
    this.subjectKeyIdentifier = subjectKeyIdentifier;
  }

  /**
   * Constructor.
   *
   * @param  in           the DER-encoded ASN.1 value for this RecipientKeyIdentifier
   * @exception CodingException   is thrown, if the ASN.1 object does not contain a
   *                              valid RecipientKeyIdentifier
   */
  public RecipientKeyIdentifier(ASN1Object in) throws CodingException {
    decode(in);
  }

  /**
   * Set the date.
   *
   * @param  d            The Date is optional. It is used to help distinguish between
   *                      two keys from the same entity that have the same SubjectKeyIdentifier.
   */
  public void setDate(Date d) {
    date = d;
  }

  /**
   * Set the otherKeyAttribute.
   *
   * @param  keyAttribute the OtherKeyAttribute.
   */
  public void setOtherKeyAttribute(OtherKeyAttribute keyAttribute) {
    otherKeyAttribute = keyAttribute;
  }

  /**
   * Get the date.
   *
   * @return  The Date is optional. It is used to help distinguish between
   *          two keys from the same entity that have the same SubjectKeyIdentifier.
   *          This may be null.
   */
  public Date getDate() {
    return date;
  }

  /**
   * Get the otherKeyAttribute.
   *
   * @return  the optional OtherKeyAttribute. This may be null.
   */
  public OtherKeyAttribute getOtherKeyAttribute() {
    return otherKeyAttribute;
  }

  /**
   * Get the subjectKeyIdentifier.
   *
   * @return  It is strongly recommended that the SubjectKeyIdentifier provided by
   *          the certificate be used to insure uniqueness between developers.
   */
  public SubjectKeyID getSubjectKeyIdentifier() {
    return subjectKeyIdentifier;
  }

  /**
   * Decode the given ASN.1 value.
   *
   * @param  in           the ASN.1 object to decode.
   * @exception CodingException
   */
  public void decode(ASN1Object in) throws CodingException {
    int compCount = in.countComponents();
    // The first component is always read as the SubjectKeyIdentifier, and that happens before the
    // component count is checked.
    subjectKeyIdentifier = new SubjectKeyID(in.getComponentAt(0));
    if (subjectKeyIdentifier == null) {
      throw new CodingException("Invalid RecipientKeyIdentifier. " +
                                "Missing SubjectKeyIdentifier!");
    }
    // There are at most three components: subject key ID, date and other attribute.
    if (compCount > 3) {
      throw new CodingException("Cannot create RecipientKeyIdentifier. " +
                                "Invalid number of components: " + compCount);
    }

    for (int i = 1; i < compCount; i++) {
      // Only a GeneralizedTime is taken as the date, and only in second place; a GeneralizedTime
      // in third place is rejected.
      if (in.getComponentAt(i).isA(ASN.GeneralizedTime)) { // date
        if (i != 1) {
          throw new CodingException("Invalid RecipientKeyIdentifier. " +
                                    "Date is not second component!");
        }
        this.date = new ChoiceOfTime(in.getComponentAt(i)).getDate();
      }
      else { // otherKeyAttribute
        // Any component that is not a GeneralizedTime is read as an OtherKeyAttribute.
        otherKeyAttribute = new OtherKeyAttribute(in.getComponentAt(i));
      }
    }
  }

  /**
   * Creates the ASN.1 object for this RecipientKeyIdentifier
   *
   * @return the ASN.1 object for this RecipientKeyIdentifier
   */
  public ASN1Object toASN1Object() {
    SEQUENCE result = new SEQUENCE();
    // Components are written in the order decode expects. The date uses GeneralizedTime because
    // decode recognizes no other time type.
    result.addComponent(subjectKeyIdentifier.toASN1Object());
    if (date != null) {
      // the date is always encoded as GeneralizedTime
      ChoiceOfTime cTime = new ChoiceOfTime(date);
      cTime.setEncodingType(ASN.GeneralizedTime);
      result.addComponent(cTime.toASN1Object());
    }
    if (otherKeyAttribute != null) {
      result.addComponent(otherKeyAttribute.toASN1Object());
    }
    return result;
  }

  /**
   * Check whether this RecipientKeyIdentifier contains a SubjectKeyIdentifier, which matches
   * subjectKeyIdentifier.
   *
   * @param  subjectKeyIdentifier   the SubjectKeyIdentifier to check,
   *                                whether this RecipientKeyIdentifier is for.
   * @return true, if this RecipientKeyIdentifier identifies the match to subjectKeyIdentifier.
   */
  public boolean hasSubjectKeyIdentifier(SubjectKeyID subjectKeyIdentifier) {
    // Null matches only null. The same rule applies in hasDate and hasOtherKeyAttribute, so an
    // absent optional part matches only an absent one.
    if (this.subjectKeyIdentifier == null || subjectKeyIdentifier == null) {
      return this.subjectKeyIdentifier == null && subjectKeyIdentifier == null;
    }
    return this.subjectKeyIdentifier.equals(subjectKeyIdentifier);
  }

  /**
   * Check whether this RecipientKeyIdentifier identifies the given date.
   *
   * @param  date         the date to check whether this RecipientKeyIdentifier identifies.
   * @return true, if this RecipientKeyIdentifier identifies date, false otherwise.
   */
  public boolean hasDate(Date date) {
    if (this.date == null || date == null) {
      return this.date == null && date == null;
    }
    // Date.equals compares to the millisecond.
    return this.date.equals(date);

  }

  /**
   * Check whether this RecipientKeyIdentifier identifies the given OtherKeyAttribute.
   *
   * @param  otherKeyAttribute  the OtherKeyAttribute to check whether this RecipientKeyIdentifier
                                is for.
   * @return true, if this RecipientKeyIdentifier identifies OtherKeyAttribute,
             false otherwise.
   */
  public boolean hasOtherKeyAttribute(OtherKeyAttribute otherKeyAttribute) {
    if (this.otherKeyAttribute == null || otherKeyAttribute == null) {
      return this.otherKeyAttribute == null && otherKeyAttribute == null;
    }
    return this.otherKeyAttribute.equals(otherKeyAttribute);
  }

  /**
   * Compare with the given Object for equality.
   *
   * @param  obj  the Object to compare with.
   * @return true if the RecipientKeyIdentifier is equal to obj, false otherwise.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj instanceof RecipientKeyIdentifier) {
      RecipientKeyIdentifier other = (RecipientKeyIdentifier) obj;
      // All three parts must match, optional ones included, so an identifier with a date never
      // equals one without.
      if (!hasSubjectKeyIdentifier(other.getSubjectKeyIdentifier())) {
        return false;
      }
      if (!hasDate(other.getDate())) {
        return false;
      }
      if (!hasOtherKeyAttribute(other.getOtherKeyAttribute())) {
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Get a hash code value of this object.
   *
   * @return a hash code value for this object.
   */
  public int hashCode() {
    int result = 0;
    // subjectKeyIdentifier must be set. Absent optional parts add nothing, so objects that are
    // equal under equals sum to the same value.
    result += subjectKeyIdentifier.hashCode();
    if (date != null) {
      result += date.hashCode();
    }
    if (otherKeyAttribute != null) {
      // The attribute is hashed through its DER encoding because OtherKeyAttribute does not
      // override hashCode.
      result += Util.calculateHashCode(DerCoder.encode(otherKeyAttribute.toASN1Object()));
    }
    return result;
  }

  /**
   * Check whether this RecipientKeyIdentifier is for the given certificate.
   *
   * @param  certificate  the certificate to check.
   * @return true, if this RecipientKeyIdentifier identifies the given certificate, false otherwise.
   */
  public boolean identifiesCert(X509Certificate certificate) {
    try {
      // A certificate without a SubjectKeyIdentifier extension is treated as no match instead of
      // raising an error.
      return subjectKeyIdentifier.equals(new SubjectKeyID(certificate));
    } catch (X509ExtensionException ex) {
      return false;
    }
  }

  /**
   * Get the KeyIdentifierType for this identifier.
   *
   * @return the KeyIdentifierType
   */
  public int getKeyIdType() {
    return 2;
  }

  /**
   * Get the name of this identifier.
   *
   * @return the name.
   */
  public String getKeyIdTypeName() {
    return "RecipientKeyIdentifier";
  }

  /**
   * Get a string representation of this object.
   *
   * @return a string representation of this object.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    // subjectKeyIdentifier must be set here; only the optional parts are checked for null.
    sb.append("subjectKeyIdentifier: " + subjectKeyIdentifier.toString());
    if (date != null) {
      sb.append("\ndate: " + date.toString());
    }
    if (otherKeyAttribute != null) {
      sb.append("\nother: " + otherKeyAttribute.toString());
    }
    return sb.toString();
  }
}
