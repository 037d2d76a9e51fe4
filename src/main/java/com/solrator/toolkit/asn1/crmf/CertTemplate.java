/*
 * Models a CRMF certificate template, in which every certificate field is optional and each field
 * present is stored as a context-specific tagged component, [0] to [9], inside one SEQUENCE.
 * Setters fill the fields, and some validate their input first. decode clears every field,
 * dispatches each component on its tag number and routes the value through the same setters, so
 * the setter checks apply to decoded data too. toASN1Object writes the fields present in tag
 * order, using implicit tags for all but issuer and subject, which are explicitly tagged. Absence
 * is marked by null, by a version of -1 or by an empty extension set.
 */
package com.solrator.toolkit.asn1.crmf;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;
import iaik.x509.PublicKeyInfo;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.X509Extensions;

import java.math.BigInteger;
import java.security.PublicKey;

public class CertTemplate implements ASN1Type {

    /**
     * Values stored in the version field; each number is one less than the version it names, so
     * version_v3 is 2.
     */
    public final static int version_v1 = 0;
    public final static int version_v2 = 1;
    public final static int version_v3 = 2;

    /**
     * Context-specific tag numbers of the template fields. decode switches on them and
     * toASN1Object writes them, so both must change together.
     */
    private final static byte versionTag      = 0;
    private final static byte serialNumberTag = 1;
    private final static byte signingAlgTag   = 2;
    private final static byte issuerTag       = 3;
    private final static byte validityTag     = 4;
    private final static byte subjectTag      = 5;
    private final static byte publicKeyTag    = 6;
    private final static byte issuerUIDTag    = 7;
    private final static byte subjectUIDTag   = 8;
    private final static byte extensionsTag   = 9;

    /**
     * -1 marks an absent version; any other value, including values outside the three constants,
     * is encoded.
     */
    private int version;

    private BigInteger serialNumber;

    private AlgorithmID signingAlg;

    private Name issuer;

    private OptionalValidity validity;

    private Name subject;

    private PublicKey publicKey;

    private String issuerUID;

    private String subjectUID;

    /**
     * Never null after construction or decode, because setExtensions maps null to an empty set;
     * toASN1Object relies on this when it calls countExtensions.
     */
    private X509Extensions extensions;

    // ===================================================================
    // Constructors.
    // ===================================================================

    public CertTemplate()
    {
        // Starts with every field absent; the empty extension set lets addExtension be called
        // straight away.
        version = -1;
        extensions = new X509Extensions();
    }

    public CertTemplate(ASN1Object object)
        throws CodingException
    {
        decode(object);
    }

    // ===================================================================
    // Setter methods.
    // ===================================================================

    public void setVersion(int version)
    {
        this.version = version;
    }

    public void setSerialNumber(BigInteger serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    public void setSigningAlg(AlgorithmID signingAlg)
    {
        this.signingAlg = signingAlg;
    }

    public void setIssuer(Name issuer)
    {
        this.issuer = issuer;
    }

    public void setValidity(OptionalValidity validity)
    {
        this.validity = validity;
    }

    public void setSubject(Name subject)
    {
        this.subject = subject;
    }

    /**
     * Checks that the key's encoded form parses as DER, because toASN1Object re-decodes it the
     * same way to embed it. A null key also fails here, in the getEncoded call, so this setter
     * cannot clear the field.
     */
    public void setPublicKey(PublicKey publicKey)
    {
        try {
            DerCoder.decode(publicKey.getEncoded());
        } catch (Exception e) {
            throw new IllegalArgumentException(
                "CertTemplate - invalid 'publicKey': " + e.getMessage());
        }

        this.publicKey = publicKey;
    }

    public void setIssuerUID(String issuerUID)
    {
        // Only the characters '0' and '1' are allowed, because the string becomes a BIT_STRING on
        // encode; an empty string passes.
        if (!isBinaryString(issuerUID))
            throw new IllegalArgumentException(
                "CertTemplate - 'issuerUID' must be a binary string");

        this.issuerUID = issuerUID;
    }

    public void setSubjectUID(String subjectUID)
    {
        if (!isBinaryString(subjectUID))
            throw new IllegalArgumentException(
                "CertTemplate - 'subjectUID' must be a binary string");

        this.subjectUID = subjectUID;
    }

    public void setExtensions(X509Extensions extensions)
    {
        // Null resets the field to an empty set instead of storing null, which keeps the field
        // non-null.
        if (extensions == null) {
            this.extensions = new X509Extensions();
        } else {
            try {
                // The trial encoding rejects extensions that cannot be encoded now, rather than
                // letting toASN1Object drop them silently later.
                extensions.toASN1Object();
            } catch (Exception e) {
                throw new IllegalArgumentException(
                    "CertTemplate - " +
                    "invalid 'extensions': " + e.getMessage());
            }

            this.extensions = extensions;
        }
    }

    public void addExtension(V3Extension extension)
        throws X509ExtensionException
    {
        // Remembers any extension already stored under this OID so that it can be restored if the
        // new one cannot be encoded.
        ObjectID oid = extension.getObjectID();
        V3Extension previous = extensions.getExtension(oid);
        // Added before the check because the trial encoding runs over the whole set.
        extensions.addExtension(extension);
        try {
            extensions.toASN1Object();
        } catch (Exception e) {
            // Rollback: the failing extension is removed and the earlier extension with the same
            // OID, if any, is put back, leaving the set as it was before the call.
            extensions.removeExtension(oid);
            if (previous != null)
                extensions.addExtension(previous);
            throw new IllegalArgumentException(
                "CertTemplate - " +
                "invalid 'extension': " + e.getMessage());
        }
    }

    // ===================================================================
    // Getter methods.
    // ===================================================================

    public int getVersion()
    {
        return version;
    }

    public BigInteger getSerialNumber()
    {
        return serialNumber;
    }

    public AlgorithmID getSigningAlg()
    {
        return signingAlg;
    }

    public Name getIssuer()
    {
        return issuer;
    }

    public OptionalValidity getValidity()
    {
        return validity;
    }

    public Name getSubject()
    {
        return subject;
    }

    public PublicKey getPublicKey()
    {
        return publicKey;
    }

    public String getIssuerUID()
    {
        return issuerUID;
    }

    public String getSubjectUID()
    {
        return subjectUID;
    }

    public X509Extensions getExtensions()
    {
        return extensions;
    }

    /**
     * Looks the extension up by OID in the set; X509ExtensionInitException from that lookup is
     * passed on to the caller.
     */
    public V3Extension getExtension(ObjectID id)
        throws X509ExtensionInitException
    {
        return extensions.getExtension(id);
    }

    // ===================================================================
    // Decoding.
    // ===================================================================

    public void decode(ASN1Object object)
        throws CodingException
    {
        // All fields are reset first, so components missing from the input leave their fields
        // absent instead of holding earlier values.
        version = -1;
        serialNumber = null;
        signingAlg = null;
        issuer = null;
        validity = null;
        subject = null;
        publicKey = null;
        issuerUID = null;
        subjectUID = null;
        extensions = new X509Extensions();

        try {
            // Check, that the DER-object is a SEQUENCE.
            // -----------------------------------------
            SEQUENCE sequence;
            try {
                sequence = (SEQUENCE)object;
            } catch (Exception e) {
                throw new CodingException("must be a SEQUENCE");
            }

            int nrOfComponents = sequence.countComponents();
            if (nrOfComponents < 0)
              throw new CodingException("not enough components");

            // Only ten tags exist, so a template with more than ten components cannot consist of
            // distinct fields.
            if (nrOfComponents > 10)
              throw new CodingException("too many components");

            // decode the optional components
            // ------------------------------
            CON_SPEC optional;
            // Components may arrive in any order, because each is handled by its tag; a repeated
            // tag overwrites the field set by the earlier component.
            for (int i=0; i<nrOfComponents; i++) {
                try {
                    optional = (CON_SPEC)sequence.getComponentAt(i);
                } catch (Exception e) {
                    throw new CodingException("optional components must be " +
                                              "CON_SPECs");
                }

                switch (optional.getAsnType().getTag()) {

                    case versionTag:
                        try {
                            // Implicit tagging hides the universal type, so the CON_SPEC must be
                            // told to read its content as an INTEGER before getValue is used.
                            optional.forceImplicitlyTagged(ASN.INTEGER);
                            setVersion(
                                ((BigInteger)((INTEGER)optional.getValue()).getValue()).intValue());
                        } catch (Exception e) {
                            throw new CodingException(
                                "'version' must be an INTEGER");
                        }
                        break;

                    case serialNumberTag:
                        try {
                            optional.forceImplicitlyTagged(ASN.INTEGER);
                            setSerialNumber(
                                (BigInteger)((INTEGER)optional.getValue()).getValue());
                        } catch (Exception e) {
                            throw new CodingException(
                                "'serialNumber' must be an INTEGER");
                        }
                        break;

                    case signingAlgTag:
                        try {
                            optional.forceImplicitlyTagged(ASN.SEQUENCE);
                            setSigningAlg(new AlgorithmID(
                                (ASN1Object)optional.getValue()));
                        } catch (Exception e) {
                            throw new CodingException(
                                "'signingAlg': " + e.getMessage());
                        }
                        break;

                    case issuerTag:
                        try {
                            // No forceImplicitlyTagged call here: issuer is explicitly tagged, so
                            // the tagged value already is the inner Name encoding, matching the
                            // explicit CON_SPEC built in toASN1Object.
                            setIssuer(new Name((ASN1Object)optional.getValue()));
                        } catch (Exception e) {
                            throw new CodingException(
                                "'issuer': " + e.getMessage());
                        }
                        break;

                    case validityTag:
                        try {
                            // The implicitly tagged content is read as a SEQUENCE and handed to
                            // OptionalValidity to parse.
                            optional.forceImplicitlyTagged(ASN.SEQUENCE);
                            setValidity(new OptionalValidity(
                                (ASN1Object)optional.getValue()));
                        } catch (Exception e) {
                            throw new CodingException(
                                "'validity': " + e.getMessage());
                        }
                        break;

                    case subjectTag:
                        try {
                            setSubject(new Name((ASN1Object)optional.getValue()));
                        } catch (Exception e) {
                            throw new CodingException(
                                "'subject': " + e.getMessage());
                        }
                        break;

                    case publicKeyTag:
                        try {
                            optional.forceImplicitlyTagged(ASN.SEQUENCE);
                            // The library turns the implicitly tagged SubjectPublicKeyInfo
                            // SEQUENCE into a PublicKey, which then passes through setPublicKey's
                            // DER check.
                            setPublicKey(PublicKeyInfo.getPublicKey(
                                             (ASN1Object)optional.getValue()));
                        } catch (Exception e) {
                            throw new CodingException(
                                "'publicKey': " + e.getMessage());
                        }
                        break;

                    case issuerUIDTag:
                        try {
                            optional.forceImplicitlyTagged(ASN.BIT_STRING);
                            // getBinaryString yields the bits as '0' and '1' characters, the form
                            // that setIssuerUID requires.
                            setIssuerUID(((BIT_STRING)optional.getValue()).
                                                                getBinaryString());
                        } catch (Exception e) {
                            throw new CodingException(
                                "'issuerUID' must be a BIT_STRING");
                        }
                        break;

                    case subjectUIDTag:
                        try {
                            optional.forceImplicitlyTagged(ASN.BIT_STRING);
                            setSubjectUID(((BIT_STRING)optional.getValue()).
                                                                getBinaryString());
                        } catch (Exception e) {
                            throw new CodingException(
                                "'subjectUID' must be a BIT_STRING");
                        }
                        break;

                    case extensionsTag:
                        try {
                            optional.forceImplicitlyTagged(ASN.SEQUENCE);
                            // The decoded extensions go through setExtensions, which trial-encodes
                            // them again.
                            setExtensions(new X509Extensions(
                                              (ASN1Object)optional.getValue()));
                        } catch (Exception e) {
                            throw new CodingException(
                                "'extensions': " + e.getMessage());
                        }
                        break;

                    default:
                        // An unknown tag number, such as [10], aborts the whole decode.
                        throw new CodingException(
                            "invalid component tag '" + optional.getAsnType().
                                                            getTag() + "'");
                }
            }

        } catch (CodingException e) {
            // Only CodingException is caught here. Each case already wraps its own failures,
            // including IllegalArgumentExceptions from the setters, into a CodingException, so
            // messages read "CertTemplate decode failed - 'issuer': ...".
            throw new CodingException(
                "CertTemplate decode failed - " + e.getMessage());
        }
    }

    // ===================================================================
    // Encoding.
    // ===================================================================

    public ASN1Object toASN1Object()
    {
        SEQUENCE sequence = new SEQUENCE();

        // Fields are written in ascending tag order. The boolean true marks implicit tagging,
        // which decode undoes with forceImplicitlyTagged.
        if (version != -1)
            sequence.addComponent(new CON_SPEC(
                versionTag, new INTEGER(version), true));

        if (serialNumber != null)
            sequence.addComponent(new CON_SPEC(
                serialNumberTag, new INTEGER(serialNumber), true));

        if (signingAlg != null)
            sequence.addComponent(new CON_SPEC(
                signingAlgTag, signingAlg.toASN1Object(), true));

        // No implicit flag here: issuer and subject are explicitly tagged, so the full Name
        // encoding sits inside the [3] or [5] tag.
        if (issuer != null)
            sequence.addComponent(new CON_SPEC(
                issuerTag, issuer.toASN1Object()));

        if (validity != null)
            sequence.addComponent(new CON_SPEC(
                validityTag, validity.toASN1Object(), true));

        if (subject != null)
            sequence.addComponent(new CON_SPEC(
                subjectTag, subject.toASN1Object()));

        // The key is re-decoded from its encoding to get an ASN1Object; if that fails, the
        // component is left out without any error.
        if (publicKey != null)
            try {
                sequence.addComponent(new CON_SPEC(
                    publicKeyTag, DerCoder.decode(publicKey.getEncoded()), true));
            } catch (Exception e) {}

        if (issuerUID != null)
            sequence.addComponent(new CON_SPEC(
                issuerUIDTag, new BIT_STRING(issuerUID), true));

        if (subjectUID != null)
            sequence.addComponent(new CON_SPEC(
                subjectUIDTag, new BIT_STRING(subjectUID), true));

        // An empty extension set is omitted entirely, and an encoding failure likewise drops the
        // component without an error.
        if (extensions.countExtensions() != 0)
            try {
                sequence.addComponent(new CON_SPEC(
                    extensionsTag, extensions.toASN1Object(), true));
            } catch (Exception e) {}

        return sequence;
    }

    // ===================================================================
    // Miscelleneous.
    // ===================================================================

    public String toString()
    {
        // Exceptions raised while encoding or printing are returned as text rather than thrown.
        try {
            return ASN1.print(toASN1Object());
        } catch (Exception e) {
            return "CertTemplate - conversion error:" + e.getMessage();
        }
    }

    private boolean isBinaryString(String str)
    {
        // Returns true for an empty string. For example, "0110" passes, and "01a" fails at its
        // third character.
        for (int i=0; i<str.length(); i++)
            if (str.charAt(i) != '0' &&
                str.charAt(i) != '1')
                return false;

        return true;
    }
}
