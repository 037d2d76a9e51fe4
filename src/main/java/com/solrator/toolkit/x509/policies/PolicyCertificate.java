/*
 * Base for policy certificates: subclasses fill the attributes map while parsing. The typed
 * readers here take the first value of the attribute stored under an ObjectID, and fall back to a
 * caller default when the attribute is absent and, for most readers, when the value has the wrong
 * type. The structural getters return null here; EntrustPolicyCertificate overrides them with
 * parsed values, and getAuthorityKeyIdentifier works through whichever getExtensions is in effect.
 * The ObjectID constants name attributes under two arcs whose prefixes are also kept as strings.
 */
package com.solrator.toolkit.x509.policies;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.X509Extensions;
import iaik.x509.extensions.AuthorityKeyIdentifier;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
* The PolicyCertificate abstract class is the abstract class from which all
* Policy Certificates are derived.
*
*/
public abstract class PolicyCertificate implements ASN1Type  {

    /**
     * Maps ObjectID to Attribute; it is null until a subclass assigns it, and until then
     * getAttribute and getAttributes throw NullPointerException.
     */
    Map attributes;

    /**
     * The ObjectID constants below spell out their full strings instead of building them from
     * these prefixes; only entrustExtOidPrefix53 is built from one.
     */
    static final String entrustPolicyOidPrefix = "1.2.840.113533.7.68";

    static final String entrustExtOidPrefix = "1.2.840.113533.7.77";

    static final ObjectID entrustPolicyOid1 = new ObjectID("1.2.840.113533.7.68.1");

    static final ObjectID entrustPolicyOid2 = new ObjectID("1.2.840.113533.7.68.2");

    static final ObjectID entrustPolicyOid3 = new ObjectID("1.2.840.113533.7.68.3");
    static final ObjectID entrustPolicyOid4 = new ObjectID("1.2.840.113533.7.68.4");
    static final ObjectID entrustPolicyOid5 = new ObjectID("1.2.840.113533.7.68.5");
    static final ObjectID entrustPolicyOid6 = new ObjectID("1.2.840.113533.7.68.6");
    static final ObjectID entrustPolicyOid7 = new ObjectID("1.2.840.113533.7.68.7");
    static final ObjectID entrustPolicyOid8 = new ObjectID("1.2.840.113533.7.68.8");
    static final ObjectID entrustPolicyOid9 = new ObjectID("1.2.840.113533.7.68.9");
    static final ObjectID entrustPolicyOid10 = new ObjectID("1.2.840.113533.7.68.10");
    static final ObjectID entrustPolicyOid11 = new ObjectID("1.2.840.113533.7.68.11");
    static final ObjectID entrustPolicyOid12 = new ObjectID("1.2.840.113533.7.68.12");
    static final ObjectID entrustPolicyOid13 = new ObjectID("1.2.840.113533.7.68.13");
    static final ObjectID entrustPolicyOid14 = new ObjectID("1.2.840.113533.7.68.14");
    static final ObjectID entrustPolicyOid15 = new ObjectID("1.2.840.113533.7.68.15");

    /**
     * Attribute whose first value holds the rule sequences that getPasswordRules indexes for
     * levels other than -1.
     */
    static final ObjectID entrustPolicyOid16 = new ObjectID("1.2.840.113533.7.68.16");
    
    /**
     * Attribute read by getPolicyInfoAttribute and getPolicyInfo.
     */
    static final ObjectID entrustPolicyOid0 = new ObjectID("1.2.840.113533.7.68.0");

    static final ObjectID entrustPolicyOid17 = new ObjectID("1.2.840.113533.7.68.17");

    static final ObjectID entrustPolicyOid18 = new ObjectID("1.2.840.113533.7.68.18");

    static final ObjectID entrustPolicyOid19 = new ObjectID("1.2.840.113533.7.68.19");

    /**
     * Evaluates to "1.2.840.113533.7.77.53", the arc under which entrustExtOid53_1 sits.
     */
    static final String entrustExtOidPrefix53 = (entrustExtOidPrefix + ".53");

    static final ObjectID entrustPolicyOid20 = new ObjectID("1.2.840.113533.7.68.20");
    static final ObjectID entrustPolicyOid21 = new ObjectID("1.2.840.113533.7.68.21");
    static final ObjectID entrustPolicyOid22 = new ObjectID("1.2.840.113533.7.68.22");
    static final ObjectID entrustPolicyOid23 = new ObjectID("1.2.840.113533.7.68.23");
    static final ObjectID entrustPolicyOid24 = new ObjectID("1.2.840.113533.7.68.24");
    static final ObjectID entrustPolicyOid25 = new ObjectID("1.2.840.113533.7.68.25");

    static final ObjectID entrustPolicyOid26 = new ObjectID("1.2.840.113533.7.68.26");

    static final ObjectID entrustPolicyOid27 = new ObjectID("1.2.840.113533.7.68.27");

    static final ObjectID entrustPolicyOid28 = new ObjectID("1.2.840.113533.7.68.28");

    static final ObjectID entrustPolicyOid29 = new ObjectID("1.2.840.113533.7.68.29");

    static final ObjectID entrustPolicyOid30 = new ObjectID("1.2.840.113533.7.68.30");

    /**
     * Attribute whose values getAttributeValues returns; entrustExtOid1 below is the one
     * getPasswordRules reads for level -1.
     */
    static final ObjectID entrustExtOid0 = new ObjectID("1.2.840.113533.7.77.0");
    static final ObjectID entrustExtOid1 = new ObjectID("1.2.840.113533.7.77.1");
    /**
     * Unlike its neighbours, this OID is not under entrustExtOidPrefix: its last arc, 772, sits
     * directly below 1.2.840.113533.7.
     */
    static final ObjectID entrustExtOid772 = new ObjectID("1.2.840.113533.7.772");
    static final ObjectID entrustExtOid4 = new ObjectID("1.2.840.113533.7.77.4");
    static final ObjectID entrustExtOid6 = new ObjectID("1.2.840.113533.7.77.6");
    static final ObjectID entrustExtOid7 = new ObjectID("1.2.840.113533.7.77.7");
    static final ObjectID entrustExtOid8 = new ObjectID("1.2.840.113533.7.77.8");
    static final ObjectID entrustExtOid9 = new ObjectID("1.2.840.113533.7.77.9");
    static final ObjectID entrustExtOid10 = new ObjectID("1.2.840.113533.7.77.10");
    static final ObjectID entrustExtOid11 = new ObjectID("1.2.840.113533.7.77.11");
    static final ObjectID entrustExtOid12 = new ObjectID("1.2.840.113533.7.77.12");
    static final ObjectID entrustExtOid13 = new ObjectID("1.2.840.113533.7.77.13");
    static final ObjectID entrustExtOid14 = new ObjectID("1.2.840.113533.7.77.14");
    static final ObjectID entrustExtOid16 = new ObjectID("1.2.840.113533.7.77.16");
    static final ObjectID entrustExtOid17 = new ObjectID("1.2.840.113533.7.77.17");
    static final ObjectID entrustExtOid18 = new ObjectID("1.2.840.113533.7.77.18");
    static final ObjectID entrustExtOid19 = new ObjectID("1.2.840.113533.7.77.19");
    static final ObjectID entrustExtOid20 = new ObjectID("1.2.840.113533.7.77.20");
    static final ObjectID entrustExtOid21 = new ObjectID("1.2.840.113533.7.77.21");
    static final ObjectID entrustExtOid22 = new ObjectID("1.2.840.113533.7.77.22");
    static final ObjectID entrustExtOid23 = new ObjectID("1.2.840.113533.7.77.23");
    static final ObjectID entrustExtOid24 = new ObjectID("1.2.840.113533.7.77.24");
    static final ObjectID entrustExtOid33 = new ObjectID("1.2.840.113533.7.77.33");
    static final ObjectID entrustExtOid38 = new ObjectID("1.2.840.113533.7.77.38");
    static final ObjectID entrustExtOid49 = new ObjectID("1.2.840.113533.7.77.49");
    static final ObjectID entrustExtOid50 = new ObjectID("1.2.840.113533.7.77.50");
    static final ObjectID entrustExtOid52 = new ObjectID("1.2.840.113533.7.77.52");
    static final ObjectID entrustExtOid55 = new ObjectID("1.2.840.113533.7.77.55");
    static final ObjectID entrustExtOid53_1 = new ObjectID("1.2.840.113533.7.77.53.1");
    static final ObjectID entrustExtOid63 = new ObjectID("1.2.840.113533.7.77.63");
    static final ObjectID entrustExtOid64 = new ObjectID("1.2.840.113533.7.77.64");
    static final ObjectID entrustExtOid65 = new ObjectID("1.2.840.113533.7.77.65");
    static final ObjectID entrustExtOid66 = new ObjectID("1.2.840.113533.7.77.66");

    static final ObjectID entrustExtOid3 = new ObjectID("1.2.840.113533.7.77.3");
    static final ObjectID entrustExtOid5 = new ObjectID("1.2.840.113533.7.77.5");
    static final ObjectID entrustExtOid15 = new ObjectID("1.2.840.113533.7.77.15");

    /**
     * Returns every value of the entrustExtOid0 attribute, or null when that attribute is absent.
     */
    ASN1Object[] getAttributeValues() throws CodingException {
        Attribute a = getAttribute(PolicyCertificate.entrustExtOid0);
        if(a != null)
            return a.getValue();
        else
            return null;
    }

    /**
     * entrustCertTypeName is what EntrustPolicyCertificate.getTypeName returns.
     */
    static final String entrustCertTypeName = "entrustPolicyCertificate";
    static final String attributeCertTypeName = "attributeCertificate";
    
    /**
     * Null here; EntrustPolicyCertificate returns entrustCertTypeName.
     */
    String getTypeName() {
        return null;
    }
    
    /**
     * Null here; EntrustPolicyCertificate returns the encoding of the whole certificate.
     */
    byte[] getEncoded() {
        return null;
    }

    /**
     * Level -1 reads the first value of the entrustExtOid1 attribute. Any other level selects an
     * element of the SEQUENCE held as the first value of entrustPolicyOid16: levels 1 and 2 pick
     * elements 1 and 2, and every other level, such as 0, 3 or -2, picks element 0. Returns null
     * when the chosen attribute is absent.
     */
    SEQUENCE getPasswordRules(int level) throws CodingException {
        SEQUENCE pwdRules = null;
        if(level == -1) {
	    Attribute attrib = getAttribute(PolicyCertificate.entrustExtOid1);
	    if(attrib != null)
		pwdRules = (SEQUENCE)attrib.getValue()[0];
        }
        else {
	    int i = 0;
	    if(level == 1)
		i = 1;
	    else if(level == 2)
		i = 2;
	    Attribute attrib = getAttribute(PolicyCertificate.entrustPolicyOid16);
	    if(attrib != null) {
		ASN1Object values[] = attrib.getValue();
		SEQUENCE ruleSeq = (SEQUENCE)values[0];
		// The chosen index must exist: level 2 against a two-element sequence fails here because 2
		// <= 2.
		if(ruleSeq.countComponents() <= i)
		    throw new CodingException("Badly encoded password rules");
		pwdRules = (SEQUENCE)((SEQUENCE)values[0]).getComponentAt(i);
	    }
        }
        return pwdRules;
    }

    /**
     * The policy info is component 1 of the first value of the entrustPolicyOid0 attribute; when
     * that attribute is absent, an empty SEQUENCE is returned instead of null.
     */
    SEQUENCE getPolicyInfo() throws CodingException {
        SEQUENCE pInfo = null;
        Attribute attrib = getPolicyInfoAttribute();
        if(attrib != null) {
	    ASN1Object values[] = attrib.getValue();
	    ASN1Object enPolicy = values[0];
	    pInfo = (SEQUENCE)enPolicy.getComponentAt(1);
        }
        else
	    pInfo = new SEQUENCE();
        return pInfo;
    }

    Attribute getPolicyInfoAttribute() throws CodingException {
        return getAttribute(PolicyCertificate.entrustPolicyOid0);
    }

    /**
     * Unlike the readers below, a first value that is not a UTF8String, or an empty value array,
     * throws instead of returning dflt.
     */
    String getStringAttribute(ObjectID oid, String dflt) {
        Attribute attrib = getAttribute(oid);
        if(attrib == null)
	    return dflt;
        ASN1Object values[] = attrib.getValue();
        UTF8String str = (UTF8String)values[0];
        return str.getValue().toString();
    }

    /**
     * An absent attribute, or any exception while reading the first value as a BOOLEAN, yields
     * dflt; the outer catch only rethrows, so a failure in getAttribute itself propagates.
     */
    boolean getBooleanAttribute(ObjectID oid, boolean dflt) {
        try {
	    Attribute attrib = getAttribute(oid);
	    if(attrib == null)
	        return dflt;
	    try {
	        BOOLEAN val = (BOOLEAN)attrib.getValue()[0];
	        return ((Boolean)val.getValue()).booleanValue();
	    }
	    catch(Exception ee) {
	        return dflt;
	    }
        }
        catch(Exception e) {
        throw e;}
    }

    int getIntAttribute(ObjectID oid, int dflt) {
        try {
	    Attribute attrib = getAttribute(oid);
	    if(attrib == null)
	        return dflt;
	    try {
	        // A non-INTEGER first value or an empty value array is caught below and yields dflt.
	        INTEGER val = (INTEGER)attrib.getValue()[0];
	        BigInteger bi = (BigInteger)val.getValue();
	        // intValue keeps only the low 32 bits, so 4294967301 (2^32 + 5) comes back as 5 rather
	        // than dflt.
	        return bi.intValue();
	    }
	    catch(Exception ee) {
	        return dflt;
	    }
        }
        catch(Exception e) {
        throw e;}
    }

    /**
     * Returns the first value as a SEQUENCE, or dflt when the attribute is absent or the value is
     * some other type.
     */
    SEQUENCE getSequenceAttribute(ObjectID oid, SEQUENCE dflt) {
        try {
	    Attribute attrib = getAttribute(oid);
	    if(attrib == null)
	        return dflt;
	    try {
	        return (SEQUENCE)attrib.getValue()[0];
	    }
	    catch(Exception ee) {
	        return dflt;
	    }
	    }
        catch(Exception e) {
        throw e;}
    }

    /**
     * dflt is returned for an absent attribute, a null value, an empty byte array or any exception
     * while reading; the innermost rethrow is caught by the middle catch, so it also ends in dflt.
     */
    BIT_STRING getBitStringAttribute(ObjectID oid, BIT_STRING dflt) {
        try {
            Attribute attrib = getAttribute(oid);
	    if(attrib == null)
	        return dflt;
	    try {
	        BIT_STRING val = (BIT_STRING)attrib.getValue()[0];
	        try {
	            if(val == null || ((byte[])val.getValue()).length == 0)
	                return dflt;
	            else
	                return val;
	        }
	        catch(Exception ees) {
	            throw ees;
	        }
            }
            catch(Exception ee) {
	        return dflt;
	    }
        }
        catch(Exception e) {
        throw e;}
    }

    /**
    * Returns a Attribute for the specified OID. If an attribute with the specified OID is not present <code>null</code> is returned.
    * 
    * @param oid        An ObjectID
    * 
    * @return           Attribute with the given OID or <code>null</code>
    */            
    public Attribute getAttribute(ObjectID oid) {
        // Lookup depends on ObjectID equality with the keys the subclass stored.
        return (Attribute)attributes.get(oid);
    }

    /**
     * The collection is the map's values view, so later changes to the map show through it.
     */
    Collection getAttributes() {
        return attributes.values();
    }

    /**
     * Return the name of the issuer of this policy certificate.
     * @return The issuers distinguished name
     */
    Name getIssuerDN() {
        // Null here; EntrustPolicyCertificate overrides this and the other structural getters
        // below with values read during parsing.
        return null;
    }

    /**
     * Return the name of the owner of this policy certificate.
     * @return The owners distinguished name
     */
    Name getOwnerDN() {
        return null;
    }

    /**
     * Get the date at which this policy certificate begins to be valid.
     *
     * @return The <code>Date</code> object representing the UTC time when the
     *         certificate becomes valid.
     */
    Date getNotBefore() {
        return null;
    }

    /**
     * Get the timestamp at which this policy certificate expires.
     *
     * @return The <code>Date</code> object representing the UTC time when the
     *         certificate is no longer valid.
     *
     */
    Date getNotAfter() {
        return null;
    }

    /**
     * Get the extensions found in this policy certificate
     *
     * @return The X509Extensions object.
     */
    X509Extensions getExtensions() {
        return null;
    }

    /**
     * Get the authorityKeyIdentifier extension found in this policy
     * certificate
     *
     * @return The AuthorityKeyIdentifier object contained in the extensions
     * for this policy certificate.
     */
    AuthorityKeyIdentifier getAuthorityKeyIdentifier() {
        // Returns null when there are no extensions, the extension is missing or not an
        // AuthorityKeyIdentifier, or it fails to initialise; other exceptions pass through the
        // rethrowing outer catch. With the base getExtensions this always returns null.
        try {
	    X509Extensions ext = getExtensions();
	    if(ext == null)
	        return null;
	    try {
	        V3Extension v3ext = ext.getExtension(AuthorityKeyIdentifier.oid);
	        if(v3ext == null || !(v3ext instanceof AuthorityKeyIdentifier))
	            return null;
	        else
	            return (AuthorityKeyIdentifier)v3ext;
	    }
	    catch(X509ExtensionInitException e) {
	        return null;
	    }
        }
        catch(Exception e) {
        throw e;}
    }

    /**
     * Get the DER-encoded value of the tbsAttributeCertificate ASN.1 object
     * in this certificate.
     *
     * @return The DER-encoded tbsAttributeCertificate
     */
    byte[] getSigned() {
        // Null here; EntrustPolicyCertificate returns the encoded to-be-signed part.
        return null;
    }

    /**
     * Get the AlgorithmID of the signing algorithm used by the
     * Issuer of this Policy certificate.
     * @return The AlgorithmID of the Issuer signing algorithm.
     */
    AlgorithmID getSignatureAlgorithm() {
        return null;
    }

    /**
     * Get the signature value found in this policy certificate.
     * @return The DER-encoded signature.
     */
    byte[] getSignature() {
        // Null here; EntrustPolicyCertificate returns the parsed signature bytes.
        return null;
    }
}
