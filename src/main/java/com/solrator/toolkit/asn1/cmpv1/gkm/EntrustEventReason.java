package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;

/**
 * This is the internal representation of an EntrustEventReason ASN.1 data type<BR>
 * It's defined as follows:
 * <PRE>
 * EntrustEventReason ::= ENUMERATED {
 *     nearExpired(1),
 *     expired(2),
 *     revoked(3),
 *     dnChange(4),
 *     forceUpdate(5),
 *     typeChange(6),
 *     defnUpdate(7),
 *     roleChange(8),
 *     newCertDefn(9),
 *     stateChange(10),
 *     other(11),         --  an event EnRoll cannot process
 *     unknown(12),       --  an event EnRoll knows nothing about
 *     upgrade(13)        --  event is caused by upgrade
 * }
 * </PRE>
 */
public class EntrustEventReason implements iaik.asn1.ASN1Type {

  /**
   * Shared constants for values 1 to 13. They are built with decoded false, so decode refuses to
   * change them.
   */
  public static final EntrustEventReason nearExpired = new EntrustEventReason(1);
  public static final EntrustEventReason expired = new EntrustEventReason(2);
  public static final EntrustEventReason revoked = new EntrustEventReason(3);
  public static final EntrustEventReason dnChange = new EntrustEventReason(4);
  public static final EntrustEventReason forceUpdate = new EntrustEventReason(5);
  public static final EntrustEventReason typeChange = new EntrustEventReason(6);
  public static final EntrustEventReason defnUpdate = new EntrustEventReason(7);
  public static final EntrustEventReason roleChange = new EntrustEventReason(8);
  public static final EntrustEventReason newCertDefn = new EntrustEventReason(9);
  public static final EntrustEventReason stateChange = new EntrustEventReason(10);
  public static final EntrustEventReason other = new EntrustEventReason(11);
  public static final EntrustEventReason unknown = new EntrustEventReason(12);
  public static final EntrustEventReason upgrade = new EntrustEventReason(13);

  private int value;
  private boolean decoded;

  /**
   * Constructor.
   *
   * @param value                 The integer value of the object
   */
  private EntrustEventReason(int value) {
    this.value = value;
    this.decoded = false;
  }

  /**
   * Constructor.
   *
   * @param obj                   The ASN1Object containing the ASN.1 structure to be represented
   * @exception CodingException   Thrown if the ASN.1 structure is invalid
   */
  public EntrustEventReason(ASN1Object obj) throws CodingException {
    // The flag must be set before decode runs, because decode throws on any instance whose flag is
    // false.
    this.decoded = true;
    this.decode(obj);
  }

  /**
   * Get the integer value of the object.
   *
   * @return              The integer value of the object
   */
  public int intValue() {
    return (this.value);
  }

  /**
   * Set the integer value of the object.
   *
   * @param value                 The integer value of the object
   */
  private void setValue(int value) {
    // The bounds come from the first and last constants, giving 1 to 13. For example, 0 or 14 is
    // rejected.
    if (value < EntrustEventReason.nearExpired.intValue() ||
        value > EntrustEventReason.upgrade.intValue())
      throw new IllegalArgumentException ("'eventReason' must be in the range [" +
                                              nearExpired.intValue() + ".." +
                                              upgrade.intValue() + "], found '" +
                                              value + "'");
    this.value = value;
  }

  /**
   * Decode the ASN.1 structure into this instance.
   *
   * @exception CodingException   If the input ASN.1 structure is invalid
   */
  public void decode(ASN1Object obj) throws CodingException {
    // The constants are shared, so decoding into one would change it for every user.
    if (this.decoded == false)
      throw new RuntimeException ("This object is a constant, and not modifable");

    if (obj == null)
      throw new IllegalArgumentException("'obj' cannot be null");

    try {
      ENUMERATED im;
      int value;
      try {
        im = (ENUMERATED) obj;
        // This unboxing cast fails for a value of any other type, which is reported as not
        // ENUMERATED.
        value = (Integer) im.getValue();
      } catch (Exception e) {
        throw new CodingException ("must be an ENUMERATED");
      }
      setValue(value);
    } catch (Exception e) {
      throw new CodingException ("EntrustEventReason decode error - " + e.getMessage());
    }
  }

  /**
   * Encode the EntrustEventReason into an ASN.1 structure.
   *
   * @return                      the ASN.1 structure
   */
  public ASN1Object toASN1Object() {
    return(new ENUMERATED (value));
  }

  /**
   * Convert the EntrustEventReason into a printable structure.
   *
   * @return                      the printable structure
   */
  public String toString() {
    return(ASN1.print(this.toASN1Object()));
  }

  /**
   * Equality compares the value and the exact class, so a decoded reason equals the constant with
   * the same number.
   */
  public boolean equals(Object obj) {
    if (this == obj)
      return (true);
    if (obj == null || obj.getClass() != this.getClass())
      return (false);
    EntrustEventReason that = (EntrustEventReason)obj;
    return (this.value == that.intValue());
  }

  public int hashCode() {
    return (this.value);
  }

} // class EntrustEventReason
