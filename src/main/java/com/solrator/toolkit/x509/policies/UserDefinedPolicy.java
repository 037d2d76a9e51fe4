package com.solrator.toolkit.x509.policies;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

/**
 * Attributes are held in a map keyed by their type OID, so each type appears at most once.
 */
class UserDefinedPolicy extends PolicyCertificate {
    UserDefinedPolicy() {
        this.attributes = new HashMap<ObjectID, Attribute>();
    }

    /**
     * This builds a new map from the other policy's attributes. When types repeat, the last one
     * wins.
     */
    UserDefinedPolicy(PolicyCertificate policy) {
        this.attributes = new HashMap<ObjectID, Attribute>();
        for (Attribute a : (Collection<Attribute>) policy.getAttributes()) {
            attributes.put(a.getType(), a);
        }
    }

    /**
     * Does nothing; a user defined policy is not decoded from ASN.1.
     * 
     * @param obj
     *            ignored.
     */
    public void decode(ASN1Object obj) {
    }

    /**
     * A user defined policy has no ASN.1 form.
     * 
     * @return always null.
     */
    @Override
    public ASN1Object toASN1Object() {
        return null;
    }

    /**
     * Returns a string representation of this user defined policy.
     * 
     * @return this user defined policy to string.
     */
    @Override
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("User Defined Policy:\n");
        b.append("Attributes: " + attributes.size() + "\n");
        int i = 0;
        for (ObjectID o : (Set<ObjectID>) attributes.keySet()) {
            b.append("Attribute " + i + ": " + o + "\n");
            i++;
        }
        return b.toString();
    }

    /**
     * This replaces any attribute already stored under the same type.
     */
    void addAttribute(Attribute a) {
        attributes.put(a.getType(), a);
    }
}
