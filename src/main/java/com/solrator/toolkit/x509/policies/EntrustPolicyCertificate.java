/*
 * Parses an encoded policy certificate whose outer sequence holds a to-be-signed part, a signature
 * algorithm and a signature bit string. Both constructors and decode wrap the input in an ASN1
 * object and run parseCertificate. That method reads the to-be-signed part by position into the
 * fields the getters return, and puts each attribute into the attributes map inherited from
 * PolicyCertificate, where that class's typed readers look them up. getEncoded and getSigned
 * encode the definite-length structures built during parsing. Fields the input does not supply
 * stay null, and their getters return null.
 */
package com.solrator.toolkit.x509.policies;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public final class EntrustPolicyCertificate extends PolicyCertificate {
    
    /**
     * Outer certificate structure; parseCertificate replaces the wrapper built from the input with
     * one rebuilt from the definite-length object, and toASN1Object and getEncoded use that one.
     */
    private ASN1 certAsn1;
    private ASN1 tbsAsn1 = null;
    /**
     * Signature algorithm from the outer sequence; no getter here returns it, since
     * getSignatureAlgorithm returns the copy from the to-be-signed part.
     */
    private AlgorithmID outerSignatureAlgorithm = null;
    private byte sigBytes[] = null;
    /**
     * Holds the encoded version number plus one once parsed; stays 1 if parsing never ran.
     */
    private int version = 1;
    private Name ownerName = null;
    private Name issuerName = null;
    private AlgorithmID sigAlg = null;
    private BigInteger serialNumber = null;
    private ChoiceOfTime notBefore = null;
    private ChoiceOfTime notAfter = null;
    private BIT_STRING issuerUID = null;
    private X509Extensions extensions = null;
    /**
     * Cleared only when parseCertificate reaches its end without an exception.
     */
    private boolean unparsed = true;

    public EntrustPolicyCertificate(byte container[])
        throws CertificateException {
        // A null array is rejected before any decoding is tried.
        if(container == null)
            throw new CertificateException("No AttributeCertificate provided");
        try {
            certAsn1 = new ASN1(container);
            if(certAsn1 != null)
                parseCertificate();
        }
        catch(CodingException e) {
            // Errors from the ASN1 constructor surface as CertificateException carrying only the
            // original message; parse errors already arrive as CertificateException.
            throw new CertificateException(e.getMessage());
        }
    }
    
    public EntrustPolicyCertificate(ASN1Object asn)
        throws CodingException {
        // Unlike decode, which throws CodingException for null, this constructor throws
        // IllegalArgumentException.
        if(asn == null)
            throw new IllegalArgumentException("'obj' cannot be null");
        decode(asn);
    }

    @Override
    public byte[] getEncoded() {
        return encodeCertificate();
    }

    @Override
    String getTypeName() {
        return PolicyCertificate.entrustCertTypeName;
    }

    /**
     * Decodes a EntrustPolicyCertificate from a ASN.1 obj
     *
     * @param obj the ASN.1 obj
     * @exception CodingException on decoding errors
     */
    @Override
    public void decode(ASN1Object obj)
        throws CodingException {
        if(obj == null)
            throw new CodingException("Certificate is null.");
        // Calling decode on an existing object overwrites each field that parseCertificate
        // assigns, but fields the new input does not supply, such as the issuer unique ID or
        // extensions, keep their earlier values.
        certAsn1 = new ASN1(obj);
        try {
            if(certAsn1 != null)
                parseCertificate();
        }
        catch(Exception e) {
            // Any failure, including CertificateException and runtime cast errors from an
            // unexpected structure, is rethrown as CodingException built from the exception's
            // toString, so the original type name stays in the message.
            throw new CodingException(e.toString());
        }

    }
    
    private void parseCertificate()
        throws CertificateException {
        try {
            ASN1Object asn1 = certAsn1.toASN1Object();

            // Remove indefinite length encoding
            asn1.setIndefiniteRecursive(false);
            // Rewrapping after the flag change means later toByteArray calls on certAsn1, and on
            // the tbs wrapper taken from it, encode with definite lengths.
            certAsn1 = new ASN1(asn1);
            // The outer sequence is read by position: 0 is the to-be-signed part, 1 the signature
            // algorithm, 2 the signature bit string; another type at any position fails with a
            // cast error.
            tbsAsn1 = new ASN1(certAsn1.getComponentAt(0));
            outerSignatureAlgorithm = new AlgorithmID(certAsn1.getComponentAt(1));
            sigBytes = (byte[])((BIT_STRING)certAsn1.getComponentAt(2)).getValue();
            // The to-be-signed part is read by position as version, owner, issuer, signature
            // algorithm, serial number, validity and attributes, plus up to two optional trailing
            // elements; the version is stored one higher than encoded, so an INTEGER 1 gives
            // version 2.
            version = ((BigInteger)((INTEGER)tbsAsn1.getComponentAt(0)).getValue()).intValue() + 1;
            parseOwnerName((SEQUENCE) tbsAsn1.getComponentAt(1));
            parseIssuerName((SEQUENCE) tbsAsn1.getComponentAt(2));
            sigAlg = new AlgorithmID(tbsAsn1.getComponentAt(3));
            serialNumber = (BigInteger)tbsAsn1.getComponentAt(4).getValue();
            // Validity is a two-element sequence: element 0 is the start time and element 1 the
            // end time.
            ASN1 validPeriod = new ASN1(tbsAsn1.getComponentAt(5));
            notBefore = new ChoiceOfTime(validPeriod.getComponentAt(0));
            notAfter = new ChoiceOfTime(validPeriod.getComponentAt(1));
            ASN1 attribSeq = new ASN1(tbsAsn1.getComponentAt(6));
            int count = attribSeq.countComponents();
            // Initial capacity is one and a half times the attribute count by integer division,
            // e.g. 4 attributes give 6 and 3 give 4.
            attributes = new HashMap(count + count / 2);
            for(int i = 0; i < count; i++) {
                ASN1Object attribItem = attribSeq.getComponentAt(i);
                // Each attribute is a sequence of an ObjectID and a SET whose elements become the
                // Attribute's values in encoded order.
                ObjectID oid = (ObjectID)attribItem.getComponentAt(0);
                SET vSet = (SET)attribItem.getComponentAt(1);
                ASN1Object values[] = new ASN1Object[vSet.countComponents()];
                for(int j = 0; j < vSet.countComponents(); j++)
                    values[j] = vSet.getComponentAt(j);
                Attribute attrib = new Attribute(oid, values);
                // Two attributes with the same ObjectID leave only the later one in the map.
                attributes.put(oid, attrib);
            }
            // With eight elements, the last one is the issuer unique ID if it is a BIT STRING or
            // the extensions if it is a SEQUENCE; any other type is ignored.
            if(tbsAsn1.countComponents() == 8) {
                ASN1Object ext = tbsAsn1.getComponentAt(7);
                if(ext.getAsnType() == ASN.BIT_STRING)
                    issuerUID = (BIT_STRING)ext;
                if(ext.getAsnType() == ASN.SEQUENCE)
                    extensions = new X509Extensions(ext);
            }
            // With nine elements, position 7 may supply the issuer unique ID and position 8 the
            // extensions; counts other than 8 or 9 read neither.
            if(tbsAsn1.countComponents() == 9) {
                ASN1Object uid = tbsAsn1.getComponentAt(7);
                if(uid.getAsnType() == ASN.BIT_STRING)
                    issuerUID = (BIT_STRING)uid;
                ASN1Object ext = tbsAsn1.getComponentAt(8);
                if(ext.getAsnType() == ASN.SEQUENCE)
                    extensions = new X509Extensions(ext);
            }

        }
        catch(CodingException e) {
            // Coding and extension errors both become CertificateException with the original
            // message; runtime cast errors are not caught here.
            throw new CertificateException(e.getMessage());
        }
        catch(X509ExtensionException e) {
            throw new CertificateException(e.getMessage());
        }

        // Reached only when every step above succeeded.
        unparsed = false;
    }

    /**
     * Reads the owner from the first component, which must be context-specific. Tag 1 holds a
     * GeneralNames whose first entry, if it is a directory name, becomes ownerName. Tag 0 holds a
     * sequence of names and an INTEGER, and tag 2 is accepted; neither sets ownerName. Any other
     * tag, or a first component that is not context-specific, throws CertificateException.
     */
    private void parseOwnerName(SEQUENCE name)
        throws CodingException, CertificateException {

        // An empty owner name SEQUENCE has nothing to parse.
        if(name.countComponents() == 0)
            return;

        ASN1Object child = name.getComponentAt(0);
        GeneralNames genericNames = null;

        //Check for cert and serial number nested in this object
        if(child.isA(ASN.CON_SPEC)) {
            if(child.getAsnType().getTag() == 0) {
                SEQUENCE certAndSN = (SEQUENCE)child.getValue();
                ASN1Object derCertName = certAndSN.getComponentAt(0);
                genericNames = new GeneralNames(derCertName);

                INTEGER trustedSN = (INTEGER)certAndSN.getComponentAt(1);
            }
            else if(child.getAsnType().getTag() == 1) {
                SEQUENCE derNames = (SEQUENCE)child.getValue();
                genericNames = new GeneralNames(derNames);
                if(genericNames != null) {
                    // Only the first GeneralName is examined; later names are ignored even if one
                    // of them is a directory name.
                    GeneralName directoryName =
                        (GeneralName)genericNames.getNames().nextElement();

                    if(directoryName.getType() == GeneralName.directoryName) {
                        this.ownerName = (Name)directoryName.getName();
                    }
                }
            }
            else if(child.getAsnType().getTag() != 2) {
                throw new CertificateException("Owner name invalid");
            }
        }
        else {
            throw new CertificateException("Owner name is improperly formatted");
        }
    }

    /**
     * Unlike parseOwnerName, there is no empty check; a context-specific first component must
     * carry tag 0, while any other first component is parsed directly as GeneralNames.
     */
    private void parseIssuerName(SEQUENCE name)
        throws CodingException, CertificateException {

        ASN1Object child = name.getComponentAt(0);
        GeneralNames genericNames = null;

        //Check for cert and serial number nested in this object
        if(child.isA(ASN.CON_SPEC)) {
            // Tag 0 wraps a sequence of names followed by an INTEGER; only the names feed the
            // directory-name check below.
            if(child.getAsnType().getTag() == 0) {

                SEQUENCE certAndSN = (SEQUENCE)child.getValue();
                ASN1Object derCertName = certAndSN.getComponentAt(0);
                genericNames = new GeneralNames(derCertName);

                INTEGER trustedSN = (INTEGER)certAndSN.getComponentAt(1);
            }
            else {
                throw new CertificateException("Issuer name invalid");
            }
        }
        else {
            ASN1Object derNames = name.getComponentAt(0);
            genericNames = new GeneralNames(derNames);
        }

        // As for the owner, only the first name is checked, and issuerName stays null unless it is
        // a directory name.
        if(genericNames != null) {
            GeneralName directoryName =
                (GeneralName)genericNames.getNames().nextElement();

            if(directoryName.getType() == GeneralName.directoryName) {
                this.issuerName = (Name)directoryName.getName();
            }
        }
    }

    /**
     * Return the name of the issuer of this certificate
     *
     * @return The issuer DN
     */
    @Override
    public Name getIssuerDN() {
        // Null when the issuer's first name is not a directory name.
        return issuerName;
    }

    /**
     * Return the name of the owner of this certificate
     *
     * @return The owner DN
     */
    @Override
    public Name getOwnerDN() {
        // Set only by the tag 1 owner form, so null for the other accepted forms and for an empty
        // owner sequence.
        return ownerName;
    }

    /**
     * Get the date at which this policy certificate begins to be valid.
     *
     * @return The <code>Date</code> object representing the UTC time when the
     *         certificate becomes valid.
     *
     */
    @Override
    public Date getNotBefore() {
        if(notBefore == null)
            return null;
        else
            return notBefore.getDate();
    }

    /**
     * Get the date at which this policy certificate expires.
     *
     * @return The <code>Date</code> object representing the UTC time when the
     *         certificate is no longer valid.
     *
     */
    @Override
    public Date getNotAfter() {
        if(notAfter == null)
            return null;
        else
            return notAfter.getDate();
    }

    /**
     * Get the extensions found in this policy certificate
     *
     * @return The X509Extensions object.
     */
    @Override
    public X509Extensions getExtensions() {
        // Null when neither the eight- nor the nine-element form supplied a SEQUENCE.
        if(extensions == null)
            return null;
        else
            return extensions;
    }

    @Override
    public ASN1Object toASN1Object() {
        // After parsing, this is the definite-length structure, not necessarily the input's
        // original encoding.
        return certAsn1.toASN1Object();
    }

    /**
     * Get a string representation of the contents of this attribute
     * certificate.
     *
     * @return A string representation of this object
     */
    @Override
    public String toString() {
        // Each field that is present gets one line; the extensions are appended as their own text
        // with no newline added.
        StringBuffer ret = new StringBuffer();

        ret.append("Version: " + version + "\n");

        if(serialNumber != null)
            ret.append("Serial number: " + serialNumber + "\n");

        if(sigAlg != null)
            ret.append("Signature algorithm: " + sigAlg + "\n");

        if(ownerName != null)
            ret.append("Owner: " + ownerName + "\n");

        if(issuerName != null)
            ret.append("Issuer: " + issuerName + "\n");

        if(notBefore != null)
            ret.append("Valid not before: " + notBefore + "\n");
        if(notAfter != null)
            ret.append("      not after:  " + notAfter + "\n");
        
        if(issuerUID != null)
            ret.append("Issuer Unique ID: " + issuerUID + "\n");
        
        if(extensions != null)
            ret.append(extensions);

        if(attributes != null) {
            ret.append("Attributes: " + attributes.size() + "\n");
            int i = 0;
            // Attribute lines list only ObjectIDs, numbered from 0 in HashMap iteration order,
            // which need not match the encoded order.
            for(Iterator iter = attributes.keySet().iterator(); iter.hasNext();) {
                ObjectID oid = (ObjectID)iter.next();
                ret.append("Attribute " + i++ + ": " + oid.toString() + "\n");
            }
        }
        
        return ret.toString();
    }
    
    private byte[] encodeCertificate() {
        // Encodes the whole certificate from the stored structure, so the output uses definite
        // lengths.
        return certAsn1.toByteArray();
    }

    private byte[] encodeTbsCertificate() {
        return tbsAsn1.toByteArray();
    }

    /**
     * Get the DER-encoded value of the tbsCertificate ASN.1 object for this
     * policy certificate.  This is the ASN.1 object which was signed by the
     * issuer of this policy certificate.
     *
     * @return The DER-encoded tbsCertificate.
     */
    @Override
    public byte[] getSigned() {
        return encodeTbsCertificate();
    }

    /**
     * Get the AlgorithmID of the signing algorithm used by the Issuer of this
     * Policy Certificate.
     * @return The AlgorithmID of the Issuer signing algorithm.
     */
    @Override
    public AlgorithmID getSignatureAlgorithm() {
        return sigAlg;
    }

    /**
     * Get the signature value found in this policy certificate.
     * @return The DER-encoded signature.
     */
    @Override
    public byte[] getSignature() {
        // Returns the parsed BIT STRING value bytes themselves, the same array on each call.
        return sigBytes;
    }

}
