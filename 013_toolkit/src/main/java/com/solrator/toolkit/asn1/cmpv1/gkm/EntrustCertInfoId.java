package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

import java.math.BigInteger;

/**
 * Holds a UTF8String name, an INTEGER id, or both, encoded in that order inside a SEQUENCE. The
 * constructors keep at least one of the two non-null.
 */
public class EntrustCertInfoId implements ASN1Type {
	/**
	 * UTF8 string for 'name' form
	 */
	private String name;

	/**
	 * Integer for 'id' form
	 */
	private BigInteger id;

	public EntrustCertInfoId(String name) {
		// The id is still null at this point, so setName rejects a null name.
		setName(name);
	}

	public EntrustCertInfoId(BigInteger id) {
		setId(id);
	}

	public EntrustCertInfoId(String name, BigInteger id) {
		// This constructor assigns the fields directly, so the both-null rule is checked here
		// instead of in the setters.
		if(name == null && id == null) {
			throw new IllegalArgumentException("'name' and 'id' cannot both be null");
		}
		this.name = name;
		this.id = id;

	}

	public EntrustCertInfoId(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	public String getName() {
		return name;
	}

	public BigInteger getId() {
		return id;
	}

	public void setName(String name) {
		// One field may be cleared only while the other is set. For example, with name "a" and id
		// 5, setName(null) succeeds and a following setId(null) then fails.
		if(name == null && this.id == null) {
			throw new IllegalArgumentException("'name' cannot be null when 'id' is also null");
		}
		this.name = name;
	}

	public void setId(BigInteger id) {
		if(id == null && this.name == null) {
			throw new IllegalArgumentException("'id' cannot be null when 'name' is also null");
		}
		this.id = id;
	}

	/**
	 * Decodes an EntrustCertInfoId from an ASN.1 SEQUENCE.
	 *
	 * @param obj
	 *            The ASN1Object
	 * @exception CodingException
	 *                if obj is not an EntrustCertInfoId
	 */
	public void decode(iaik.asn1.ASN1Object obj) throws iaik.asn1.CodingException {
		if(obj == null) {
			throw new IllegalArgumentException("'obj' cannot be null");
		}

		// default values
		this.name = null;
		// Both fields are cleared first so that the setters below reject a null decoded value. A
		// failed decode leaves both fields null.
		this.id = null;

		try {
			SEQUENCE seq;
			try {
				seq = (SEQUENCE) obj;
			} catch (Exception e) {
				throw new iaik.asn1.CodingException("EntrustCertInfoId must be a SEQUENCE");
			}

			int nbComponents = seq.countComponents();
			if(nbComponents < 1) {
				throw new iaik.asn1.CodingException("not enough components");
			}
			if(nbComponents > 2) {
				throw new iaik.asn1.CodingException("too many components");
			}

			int componentPosition = 0;
			// If the first component is not a UTF8String, two components are an error. With one
			// component, the position is stepped back and the count raised so the same component
			// is retried as the id. For example, SEQUENCE { INTEGER 7 } gives name null and id 7.
			try {
				setName((String) ((iaik.asn1.UTF8String) seq.getComponentAt(componentPosition++)).getValue());
			} catch (Exception e) {
				if(nbComponents == 2) {
					// a name and an id were supplied
					throw new iaik.asn1.CodingException("'name' must be a UTF8String");
				}
				// a name was not supplied, try to decode 'id' as the only field
				componentPosition--;
				nbComponents++; // so the next 'if' return true
			}
			if(nbComponents == 2) {
				// a name and an id was supplied, try to decode 'id'
				try {
					setId((BigInteger) ((iaik.asn1.INTEGER) seq.getComponentAt(componentPosition++)).getValue());
				} catch (Exception e) {
					throw new iaik.asn1.CodingException("'id' must be an INTEGER");
				}
			}
		} catch (Exception e) {
			// Only the message is carried over. The original exception is not attached as the
			// cause.
			throw new iaik.asn1.CodingException("EntrustCertInfoId decode error - " + e.getMessage());
		}
	}

	/**
	 * Returns the ASN.1 representation of this object.
	 *
	 * @return a SEQUENCE
	 */
	public iaik.asn1.ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();

		if(name != null) {
			seq.addComponent(new UTF8String(name));
		}

		if(id != null) {
			seq.addComponent(new INTEGER(id));
		}

		return seq;
	}

	/**
	 * Return an ASN.1 print String representation of this object.
	 *
	 * @return an ASN.1 print String representation of this object.
	 */
	public String toString() {
		return ASN1.print(toASN1Object());
	}

	/**
	 * Return a display String representation of this object.
	 *
	 * @return a display String representation of this object.
	 */
	public String toMessageString() {
		if(name == null) {
			// The constructors keep the id non-null whenever the name is null. For example, name
			// "ca" with id 3 gives "ca(3)", and id 3 alone gives "3".
			return id.toString();
		} else {
			StringBuffer buffer = new StringBuffer();
			buffer.append(name);
			if(id != null) {
				buffer.append("(");
				buffer.append(id);
				buffer.append(")");
			}
			return buffer.toString();
		}
	}

	/**
	 * Determines whether the supplied object is equal to this EntrustCertInfoId.
	 * <p>
	 * One EntrustCertInfoId is equal to another if it is of the same class and both its 'id' and its 'name' are equal
	 * (or both null).
	 *
	 * @return true if the supplied object is equal to this EntrustCertInfoId
	 */
	public boolean equals(Object other) {
		if(this == other)
			return true;
		// Comparing classes means an instance never equals an instance of a subclass.
		if(other == null || other.getClass() != this.getClass())
			return false;
		EntrustCertInfoId test = (EntrustCertInfoId) other;
		// both the 'id' and the 'name' must match
		return ((id == test.getId()) || (id != null && id.equals(test.getId()))) && ((name == test.getName()) || (name != null && name.equals(test.getName())));
	}

	/**
	 * Determines whether the supplied EntrustCertInfoId is equivalent to this one.
	 * <p>
	 * One EntrustCertInfoId is equivalent to another if it is non-null and either
	 * <ul>
	 * <li>they have an identical non-null 'name' and not both have an 'id'
	 * <li>they have an identical non-null 'id' and not both have a 'name'
	 * <li>or they have both an identical non-null 'id' and 'name'
	 * </ul>
	 *
	 * @return true if the supplied object is equivalent to this EntrustCertInfoId
	 */
	public boolean isEquivalent(EntrustCertInfoId other) {
		if(this == other) {
			return true;
		}
		if(other == null) {
			return false;
		}
		// if the 'name' matches and there is no 'id' to compare, it's probably the same info id
		if(!(id != null && other.getId() != null) && name != null && other.getName() != null && name.equals(other.getName())) {
			return true;
		}

		// if the 'id' matches and there is no 'name' to compare, it's probably the same info id
		if(!(name != null && other.getName() != null) && id != null && other.getId() != null && id.equals(other.getId())) {
			return true;
		}
		// if both 'id' and 'name' matches, it's the same info id
		if(id != null && other.getId() != null && id.equals(other.getId()))
			if(name != null && other.getName() != null && name.equals(other.getName())) {
				return true;
			}

		return false;
	}

	/**
	 * Returns the hash code value of this EntrustCertInfoId.
	 *
	 * @return the hash code value of this EntrustCertInfoId
	 */
	public int hashCode() {
		// Uses the same two fields as equals, so equal objects produce the same hash.
		int result = 7;
		result = 31 * result + (null == id ? 0 : id.hashCode());
		result = 31 * result + (null == name ? 0 : name.hashCode());
		return result;
	}
}
