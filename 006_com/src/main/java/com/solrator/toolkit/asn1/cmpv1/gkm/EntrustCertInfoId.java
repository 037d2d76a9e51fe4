/*
 * Holds a certificate info identifier made of an optional UTF8 name and an optional integer id, at
 * least one of which must be set, and converts it to and from an ASN.1 SEQUENCE through the IAIK
 * library. The constructors and setters enforce the at-least-one rule against whatever the other
 * field currently holds, and decode refills both fields through those same setters. toASN1Object
 * writes only the fields that are set. equals and hashCode use both fields, while isEquivalent
 * accepts a single matching field.
 */
package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

import java.math.BigInteger;

/*
 *	EntrustCertInfoId
 *
 *	EntrustCertInfoId ::= SEQUENCE {
 *		name UTF8String OPTIONAL,
 *		id INTEGER OPTIONAL, -- at least one of name or id must be present
 *		...
 *	}
 * 
 */
public class 	EntrustCertInfoId
extends 	Object
implements 	ASN1Type{

    private String name;

    private BigInteger id;

    public EntrustCertInfoId(String name) {
	setName(name);
    }

    public EntrustCertInfoId(BigInteger id) {
	setId(id);
    }

    public EntrustCertInfoId(String name, BigInteger id) {
	if ((name == null) && (id == null)) {
	    throw new IllegalArgumentException("'name' and 'id' cannot both be null");
	}
	this.name = name;
	this.id = id;
    }
    
    public EntrustCertInfoId(ASN1Object obj) throws CodingException {
	decode(obj);
    }

    public String getName(){
	return name;
    }

    public BigInteger getId(){
	return id;
    }

    public void setName(String name) {
	if ((name == null) && (this.id == null)) {
	    throw new IllegalArgumentException("'name' cannot be null when 'id' is also null");
	}
	this.name = name;
    }

    public void setId(BigInteger id) {
	if ((id == null) && (this.name == null)) {
	    throw new IllegalArgumentException("'id' cannot be null when 'name' is also null");
	}
	this.id = id;
    }

    public void decode(ASN1Object obj) throws CodingException {
        if (obj == null) throw new IllegalArgumentException("'obj' cannot be null");
	// Clearing both fields first means the setters' checks and the decoded result depend only on
	// this SEQUENCE, not on values left from an earlier decode.
	this.name = null;
	this.id = null;
	try {
	    SEQUENCE seq;
	    try {
		seq = (SEQUENCE)obj;
	    } catch(Exception ex) {
		throw new CodingException("EntrustCertInfoId must be a SEQUENCE");
	    }
	    int size = seq.countComponents();
	    if (size < 1) {
		throw new CodingException("not enough components");
	    }
	    if (size > 2) {
		throw new CodingException("too many components");
	    }
	    int index = 0;

	    try {
		UTF8String str = (UTF8String)seq.getComponentAt(index++);
		setName((String)str.getValue());
	    } catch (Exception ex) {
		// With two components the first must be the name; with one component a non-string is taken
		// as the id instead: index steps back to 0 and size rises to 2, so the branch below reads
		// that same component, e.g. SEQUENCE { INTEGER 5 } ends with name null and id 5.
		if (size == 2) {
		    throw new CodingException("'name' must be a UTF8String");
		} else {
		    index--;
		    size++;
		}
	    }
	    if (size == 2) {
		try {
		    INTEGER value = (INTEGER)seq.getComponentAt(index++);
		    setId((BigInteger)value.getValue());
		} catch(Exception ex) {
		    throw new CodingException("'id' must be an INTEGER");
		}
	    }
	} catch (Exception ex) {
	    throw new CodingException("EntrustCertInfoId decode error - "
				      + ex.getMessage());
	}
    }

    /**  
     * Converts this object to its corresponding ASN1 type.
     * <p>
     *  @return ASN1Object an ASN1 object which represents
     *           this type.
     *
     */
    public ASN1Object toASN1Object() {
	SEQUENCE seq = new SEQUENCE();
	if (this.name != null)
	    seq.addComponent(new UTF8String(this.name));
	if (this.id != null)
	    seq.addComponent(new INTEGER(this.id));
	return seq;
    }

    //
    // Method principally for debugging.
    //
    public String toString() {
	return ASN1.print(toASN1Object());
    }
    
    //
    // Short String for use in OperationStatusInfo message string
    //
    public String toMessageString() {
	// Name alone gives the name, id alone gives its decimal digits, and both give e.g. "Alpha(5)"
	// for name Alpha and id 5.
	if (this.name == null) {
	    return this.id.toString();
	} else {
	    StringBuffer sb = new StringBuffer();
	    sb.append(this.name);
	    if (this.id != null) {
		sb.append("(").append(this.id).append(")");
	    }
	    return sb.toString();
	}
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || obj.getClass() != getClass()) return false;

        EntrustCertInfoId eci = (EntrustCertInfoId) obj;
        return (this.id == eci.getId() || (this.id != null && this.id.equals(eci.getId()))) &&
               (this.name == eci.getName() || (this.name != null && this.name.equals(eci.getName())));
    }

    /**
     * True when either field is non-null on both sides and equal, so name Alpha with id 5 matches
     * name Alpha with id 9, which equals rejects.
     */
    public boolean isEquivalent(EntrustCertInfoId eci) {
        if (this == eci) return true;
        if (eci == null) return false;

        if (this.id != null && (eci.getId() != null) && this.id.equals(eci.getId()))
            return true;

        if (this.name != null && (eci.getName() != null) && this.name.equals(eci.getName()))
            return true;

        return false;
    }

    public int hashCode() {
        // Mixes the same two fields equals compares, with a null field adding 0, so equal objects
        // get equal codes.
        int hc = 7;
        hc = 31 * hc + (null == id ? 0 : id.hashCode());
        hc = 31 * hc + (null == name ? 0 : name.hashCode());
        return hc;
    }

}
