package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;

import java.math.BigInteger;

/**
 * This class represents the RoleID data structure.
 *
 * <p><b>ASN.1 Definition:</b></p>
 *
<pre>
entrustRoleId OBJECT IDENTIFIER ::= { 2 16 840 1 114027 50 6 }
EntrustRoleId::= INTEGER
</pre>
 *
 */
public class EntrustRoleId implements ASN1Type {
  /**
   * The OID representing the data structure.
   */
  public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.6", "entrustRoleId");

  /**
   * Construct an EntrustRoleId.
   *
   * <p>This constructor is used for constructing new EntrustRoleId.</p>
   *
   * @param roleId The roleId this structure represents.
   * @exception IllegalArgumentException If roleId is null.
   */
  public EntrustRoleId(final BigInteger roleId) {
    this.setRoleId(roleId);
  }

  /**
   * Constructor accepting an Encoded EntrustRoleId.
   *
   * @param obj The Encoded EntrustRoleId.
   * @exception CodingException when obj could not be decoded into a EntrustRoleId.
   */
  public EntrustRoleId(final ASN1Object obj) throws CodingException {
    this.decode(obj);
  }

  /**
   * Accessor method for roleId.
   *
   * @return the roleId this structure represents.
   */
  public BigInteger getRoleId() {
    return this.roleId;
  }
  // getRoleId()


  /**
   * Mutator method for roleId.
   *
   * @param roleId The roleId this struct represents.
   * @exception IllegalArgumentException If roleId is null.
   */
  private void setRoleId(final BigInteger roleId) {
    // Null is the only value rejected. Zero and negative role ids are accepted.
    if (roleId == null) {
      throw new IllegalArgumentException("'roleId' cannot be null");
    }
    this.roleId = roleId;
  } // setRoleId()


  /**
   * Decode the passed in Encoded EntrustRoleId.
   *
   * @param obj The Encoded object to decode.
   * @exception IllegalArgumentException If obj is null.
   * @exception CodingException If obj is not an Encoded EntrustRoleId or contains invalid elements.
   */
  public void decode(final ASN1Object obj) throws CodingException {
    if (obj == null) {
      throw new IllegalArgumentException("'obj' cannot be null");
    }
    try {
      // Any object that is not an INTEGER fails the cast, and the ClassCastException is reported
      // as CodingException. decode assigns the field directly, so it does not go through
      // setRoleId.
      this.roleId = (BigInteger)((INTEGER)obj).getValue();
    }
    catch (final Exception e) {
      throw new CodingException("EntrustRoleId decode error - must be an INTEGER");
    }
  } // decode

  /**
   * Encode this EntrustRoleId into an Encoded EntrustRoleId.
   *
   * @return A newly allocated Encoded EntrustRoleId.
   */
  public ASN1Object toASN1Object() {
    // A new INTEGER is built on every call. Changing the returned object does not affect this role
    // id.
    return new INTEGER(this.roleId);
  } // toASN1Object

  /**
   * Returns a printable representation of the EntrustRoleId.
   *
   * @return The printable representation.
   */
  public String toString() {
    return ASN1.print(this.toASN1Object());
  } // toString


  /**
   * The role Id.
   */
  private BigInteger roleId;
}
