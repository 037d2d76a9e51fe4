package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

import java.math.BigInteger;

/**
 * Identifies an Entrust certificate information by name and/or id.
 */

public class EntrustCertInfoId implements ASN1Type {

  private String name = null; // OPTIONAL
  private BigInteger id = null; // OPTIONAL

  /**
   * The hash uses both fields, in line with equals. isEquivalent can match objects whose hashes
   * differ, so it cannot serve as a hash-key test.
   */
  public int hashCode() {
    int temp = 7;
    temp = 31 * temp + (null == this.id ? 0 : this.id.hashCode());
    temp = 31 * temp + (null == this.name ? 0 : this.name.hashCode());
    return temp;
  }

  /**
   * Determines if a <code>EntrustCertInfoId</code> is equivalent to another <code>EntrustCertInfoId</code>. Returns true
   * if either the ids or the names of both are set and equal.
   *
   * @param other
   *          The EntrustCertInfoId used for comparison
   * @return true if either the id or the name is a match, false otherwise
   */
  public boolean isEquivalent(EntrustCertInfoId other) {
    if (this == other) {
      return true;
    } else if (other == null) {
      return false;
    } else if (this.id != null && other.getId() != null && this.id.equals(other.getId())) {
      return true;
    } else if (this.name != null && other.getName() != null
               && this.name.equals(other.getName())) {
      return true;
    } else {
      return false;
    }

  }

  /**
   * Determines if a <code>EntrustCertInfoId</code> is equal to another <code>EntrustCertInfoId</code>. Returns true if
   * all component fields are the same.
   *
   * @param o
   *          The EntrustCertInfoId used for comparison
   * @return true if equal, false otherwise
   */
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    } else if (o == null || o.getClass() != this.getClass()) {
      return false;
    } else {
      EntrustCertInfoId that = (EntrustCertInfoId) o;
      // The comparison is null-safe: two null ids count as equal, and a null id against a set one
      // does not.
      boolean bEqual = (this.id == that.getId() || (this.id != null && this.id.equals(that.getId())));

      bEqual = bEqual
               && (this.name == that.getName() || (this.name != null && this.name.equals(that.getName())));

      return bEqual;
    }
  }

  /*
   * Returns a message-friendly String representation of this instance.
   */
  public String toMessageString() {
    String result;

    if (name == null) {
      // A null name means id is set, because the constructors and setters never allow both to be
      // null.
      result = this.id.toString();
    } else {
      // The result is "name" or "name(id)", for example "A(5)".
      StringBuffer buffer = new StringBuffer();
      buffer.append(this.name);

      if (this.id != null) {
        buffer.append("(");
        buffer.append(this.id);
        buffer.append(")");
      }

      result = buffer.toString();

    }

    return result;

  }

  /**
   * Returns a string representation of the <code>EntrustCertInfoId</code>.
   *
   * @return The <code>EntrustCertInfoId</code> as a String
   */
  public String toString() {
    return iaik.asn1.ASN1.print(toASN1Object());
  }

  /**
   * Returns the DER-encoded form of the <code>EntrustCertInfoId</code>.
   *
   * @return the DER-encoded form as an ASN1Object
   */
  public ASN1Object toASN1Object() {
    SEQUENCE entrustcertinfoId = new SEQUENCE();
    // Name comes before id, and decode relies on this order to tell a lone INTEGER from a lone
    // name.
    if (name != null) entrustcertinfoId.addComponent(new UTF8String(name));
    if (id != null) entrustcertinfoId.addComponent(new INTEGER(id));
    return entrustcertinfoId;
  }

  /**
   * Decodes the EntrustCertInfoId syntax from an ASN1Object.
   *
   * @param obj
   *          the ASN.1 object representing the EntrustCertInfoId syntax
   *
   * @exception CodingException
   *              if an error occured while parsing
   */
  public void decode(ASN1Object obj) throws CodingException {
    if (obj == null) {
      throw new IllegalArgumentException("'obj' cannot be null");
    }
    SEQUENCE seq = null;
    // Both fields are cleared before parsing, so a failed decode leaves them null and
    // setName/setId do not check against stale values.
    id = null;
    name = null;
    try {
      try {
        seq = (SEQUENCE) obj;
      } catch (Exception e) {
        throw new CodingException("EntrustCertInfoId must be a SEQUENCE");
      }
      int componentCount = seq.countComponents();
      if (componentCount < 1) {
        throw new CodingException("not enough components");
      }
      if (componentCount > 2) {
        throw new CodingException("too many components");
      }
      int offset = 0;
      try {
        // The first component is tried as the name. With one component, a failure here means it
        // may be the id instead.
        setName((String) ((UTF8String) seq.getComponentAt(offset++)).getValue());
      } catch (Exception e) {
        if (componentCount == 2) /* with two components the first one must be the name */
          throw new CodingException("'name' must be a UTF8String");
        // We must see if the component was id, keeping in mind we didn't match name
        offset--;
        componentCount++;
      }
      if (componentCount == 2) {
        try {
          setId((BigInteger) ((INTEGER) seq.getComponentAt(offset++)).getValue());
        } catch (Exception e) {
          throw new CodingException("'id' must be an INTEGER");
        }
      }
    } catch (Exception e) {
      throw new CodingException("EntrustCertInfoId decode error - " + e.getMessage());
    }
  }

  /**
   * Sets the entrust cert info ID.
   *
   * @param id
   *          the id. Pass null to set an undefined id; it may only be null while the name is not null.
   */
  public void setId(BigInteger id) {
    // At least one of id and name must stay set. To switch from id-only to name-only, call setName
    // before setId(null).
    if (id == null && name == null)
      throw new IllegalArgumentException("'id' cannot be null when 'name' is also null");
    this.id = id;
  }

  /**
   * Sets the name; it may only be null while the id is not null.
   *
   * @param name
   *          the name.
   */
  public void setName(String name) {
    if (name == null && id == null)
      throw new IllegalArgumentException("'name' cannot be null when 'id' is also null");
    this.name = name;
  }

  /**
   * The cert info ID. May be null, in which case we'll be using the name only. If this value is null, the nme may not be
   * null to avoid possbity of all null fields.
   */
  public BigInteger getId() {
    return id;
  }

  /**
   * The name. May be null, in which case we'll be using the id only. If this value is null, the Id may not be null to
   * avoid possbity of all null fields.
   */
  public String getName( ) {
    return name;
  }

  /**
   * Constructs the <code>EntrustCertInfoId</code> from an ASN1object.
   *
   * @param obj
   *          The ASN Object.
   * @exception CodingException
   *              if an error occured while decoding
   */
  public EntrustCertInfoId(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /**
   * Constructs the <code>EntrustCertInfoId</code> from the data supplied.
   *
   * @param name
   *          the name, may be null. If this is null the Id may not be null.
   * @param id
   *          the id, may be null. If this is null the name may not be null.
   */
  public EntrustCertInfoId(String name, BigInteger id) {
    if (name == null && id == null)
      throw new IllegalArgumentException("'name' and 'id' cannot both be null");
    this.name = name;
    this.id = id;
  }

  /**
   * Constructs the <code>EntrustCertInfoId</code> from an id.
   *
   * @param id
   *          The id
   */
  public EntrustCertInfoId(BigInteger id) {
    // Passing null here throws, because name is still null.
    setId(id);
  }

  /**
   * Constructs the <code>EntrustCertInfoId</code> from an name.
   *
   * @param name
   *          The name
   */
  public EntrustCertInfoId(String name) {
    setName(name);
  }

}
