/*
 * Decodes an ASN.1 policy certificate whose to-be-signed part holds a version, an owner, an
 * issuer, an algorithm, a serial number, a validity pair, a list of attributes and, optionally, an
 * issuer unique ID and extensions. Both constructors and decode() hand the input to parse().
 * parse() splits the outer sequence into the TBS part, an algorithm and the signature bits, then
 * fills the fields from fixed positions in the TBS part. parseOwner() and parseIssuer() turn the
 * tagged name choices into Name values. The getters only read what parse() stored, so any item the
 * input lacks comes back as null.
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
import java.util.Set;

/**
 * PolicyBase implementation that keeps both the decoded tree and the separate fields read from it,
 * so it can re-encode itself and also answer field queries.
 */
final class EntrustPolicyCertificate extends PolicyBase {

    /**
     * parse() replaces this with a tree rebuilt with definite lengths, so encode() and
     * toASN1Object() work from that rebuilt tree and not from the input as given.
     */
    private ASN1 root; // the root of parsed tree

    /**
     * Becomes false once parse() finishes without error.
     */
    private boolean parsePending = true;

    // components of the outer sequence

    private ASN1 tbsCertificate = null;

    /**
     * Read from the second component of the outer sequence; getSignatureAlgorithm() returns the
     * TBS copy in signatureAlgorithm instead.
     */
    private AlgorithmID outerSignatureAlgorithm = null;

    /**
     * Raw bytes of the outer BIT_STRING, the third outer component.
     */
    private byte[] signatureValue = null;

    // components of the tbsCertificate sequence

    private int version = 1;

    /**
     * Set only when the owner choice is tagged [1] and its first GeneralName is a directory name;
     * tags [0] and [2] and an empty owner sequence leave it null.
     */
    private Name owner = null;

    /**
     * Set from the first GeneralName of the issuer field when that name is a directory name,
     * otherwise left null.
     */
    private Name issuer = null;

    /**
     * Taken from TBS component 3.
     */
    private AlgorithmID signatureAlgorithm = null;

    private BigInteger serialNumber = null;

    /**
     * Together with notAfter, read from the two-element sequence at TBS component 5.
     */
    private ChoiceOfTime notBefore = null;

    private ChoiceOfTime notAfter = null;

    /**
     * Present only when the TBS part has 8 or 9 components and component 7 is a BIT_STRING.
     */
    private BIT_STRING issuerUniqueId = null;

    /**
     * Taken from component 7 of an 8-component TBS part or from component 8 of a 9-component one,
     * and only when that component is a SEQUENCE.
     */
    private X509Extensions extensions = null;

    /**
     * Constructs a policy certificate from a byte array which should represent
     * a valid ASN1 encoded certificate.
     *
     * @param encoded
     *            the ASN1 encoding of the certificate.
     * @exception CertificateException
     *                if the encoded certificate is invalid.
     */
    EntrustPolicyCertificate(byte[] encoded) throws CertificateException
    {
        // A null array is rejected before any decoding is attempted.
        if (encoded == null) {
            throw new CertificateException("No AttributeCertificate provided");
        }
        try {
            try {
                root = new ASN1(encoded);
                if (root != null) {
                    parse();
                }
            } catch (CertificateException e) {
                throw e;
            }
        } catch (CodingException e) {
            // A decoding failure in the ASN1 constructor is rewrapped as CertificateException, and
            // only its message is kept.
            throw new CertificateException(e.getMessage());
        }
    }

    /**
     * Creates a new instance which decodes the given ASN1Object.
     *
     * @param obj
     *            the Object to be decoded.
     * @exception CodingException
     *                if the given object cannot be decoded properly.
     */
    EntrustPolicyCertificate(ASN1Object obj) throws CodingException {
        // Unlike the byte-array constructor, a null here raises an unchecked
        // IllegalArgumentException instead of a checked exception.
        if (obj == null) {
            throw new IllegalArgumentException("'obj' cannot be null");
        }
        decode(obj);
    }

    @Override
    byte[] getEncoded() {
        return encode();
    }

    @Override
    String getPolicyName() {
        return "entrustPolicyCertificate";
    }

    /**
     * Decodes the given ASN1Object.
     *
     * @param obj
     *            the Object to be decoded.
     * @exception CodingException
     *                if the given object cannot be decoded properly.
     */
    public void decode(ASN1Object obj) throws CodingException {
        try {
            if (obj == null) {
                throw new CodingException("Certificate is null.");
            }
        } catch (Exception e) {
            throw e;
        }
        root = new ASN1(obj);
        try {
            if (root != null) {
                parse();
            }
        } catch (Exception e) {
            // Any exception from parse(), CertificateException included, becomes a CodingException
            // whose message is that exception's toString(), so the message also names the original
            // exception class.
            throw new CodingException(e.toString());
        }
    }

    /**
     * Parses the outer sequence and the tbs sub-sequence into the fields.
     */
    private void parse() throws CertificateException {
        try {
            // the outer sequence
            ASN1Object obj1 = root.toASN1Object();
            // Turning off indefinite-length encoding for the whole tree before rebuilding root
            // means later toByteArray() calls on root and tbsCertificate produce definite-length
            // output, even when the input used indefinite lengths.
            obj1.setIndefiniteRecursive(false);
            root = new ASN1(obj1);
            // The outer sequence is read by position: 0 is the TBS part, 1 the algorithm and 2 the
            // signature bits. A wrong type at any position fails a cast with a ClassCastException,
            // which this method does not convert.
            tbsCertificate = new ASN1(root.getComponentAt(0));
            outerSignatureAlgorithm = new AlgorithmID(
                    (ASN1Object) root.getComponentAt(1));
            final BIT_STRING sig = (BIT_STRING) root.getComponentAt(2);
            signatureValue = (byte[]) sig.getValue();

            // the tbs sub-sequence
            final BigInteger big = (BigInteger) ((INTEGER) tbsCertificate
                    .getComponentAt(0)).getValue();
            // The encoded value counts from zero, so an encoded 1 becomes version 2.
            version = big.intValue() + 1; // translate from "ASN.1" to "x509
            // naming"

            parseOwner((SEQUENCE) tbsCertificate.getComponentAt(1));
            parseIssuer((SEQUENCE) tbsCertificate.getComponentAt(2));

            signatureAlgorithm = new AlgorithmID(
                    (ASN1Object) tbsCertificate.getComponentAt(3));
            serialNumber = (BigInteger) tbsCertificate.getComponentAt(4)
                    .getValue();

            // The first component is the not-before time and the second the not-after time.
            final ASN1 validity = new ASN1(tbsCertificate.getComponentAt(5));
            notBefore = new ChoiceOfTime(validity.getComponentAt(0));
            notAfter = new ChoiceOfTime(validity.getComponentAt(1));

            // Component 6 is a sequence of attributes, and each attribute is a pair of an OID and
            // a SET of values.
            final ASN1 attr = new ASN1(tbsCertificate.getComponentAt(6));
            final int nAttributes = attr.countComponents();

            // Replaces any previous attribute map. The capacity is 1.5 times the count: for
            // example, 4 attributes request capacity 6, which leaves room under the default load
            // factor so filling the map does not trigger a resize.
            attributes = new HashMap<>(
                    nAttributes + nAttributes / 2);
            for (int i = 0; i < nAttributes; i++) {
                final ASN1Object o = attr.getComponentAt(i);
                final ObjectID id = (ObjectID) o.getComponentAt(0);
                final SET s = (SET) o.getComponentAt(1);
                ASN1Object[] so = new ASN1Object[s.countComponents()];
                try {
                    for (int j = 0; j < s.countComponents(); j++) {
                        so[j] = s.getComponentAt(j);
                    }
                } catch (CodingException ce) {
                    throw ce;
                }
                // A repeated OID overwrites the earlier entry, so only the last attribute of each
                // type is kept.
                attributes.put(id, new Attribute(id, so));
            }

            // With exactly 8 components, the single trailing item is told apart by its type: a
            // BIT_STRING becomes the issuer unique ID, a SEQUENCE becomes the extensions, and
            // anything else is ignored. Any count other than 8 or 9 leaves both fields null.
            if (tbsCertificate.countComponents() == 8) {
                ASN1Object o1 = tbsCertificate.getComponentAt(7);
                try {
                    if (o1.getAsnType() == ASN.BIT_STRING) {
                        issuerUniqueId = (BIT_STRING) o1;
                    }
                } catch (CodingException ce) {
                    throw ce;
                }
                try {
                    if (o1.getAsnType() == ASN.SEQUENCE) {
                        extensions = new X509Extensions(o1);
                    }
                } catch (CodingException ce) {
                    throw ce;
                }
            }

            // With 9 components, the 8th is the issuerUniqueId and the 9th the extensions.
            if (tbsCertificate.countComponents() == 9) {
                // If component 7 is not a BIT_STRING it is skipped without error, but component 8
                // is still checked for extensions.
                if (tbsCertificate.getComponentAt(7).getAsnType() == ASN.BIT_STRING) {
                    issuerUniqueId = (BIT_STRING) tbsCertificate.getComponentAt(7);
                }
                ASN1Object o1 = tbsCertificate.getComponentAt(8);
                try {
                    if (o1.getAsnType() == ASN.SEQUENCE) {
                        extensions = new X509Extensions(o1);
                    }
                } catch (CodingException ce) {
                    throw ce;
                }
            }
        } catch (CodingException e) {
            // Both library exceptions are turned into CertificateException, and only their
            // messages are kept.
            throw new CertificateException(e.getMessage());
        } catch (X509ExtensionException e) {
            throw new CertificateException(e.getMessage());
        }
        // Reached only when every step above succeeded.
        parsePending = false;
        return;
    }

    /**
     * Reads the first component of the owner sequence, which must be context-specific, and lets
     * its tag pick the form. Tag [0] is decoded as GeneralNames followed by an INTEGER, which
     * checks its structure but stores nothing. Tag [1] sets owner from the first name when that
     * name is a directory name. Tag [2] returns and leaves owner null. Any other tag, or an
     * untagged component, throws CertificateException.
     */
    private void parseOwner(SEQUENCE seq) throws CodingException,
            CertificateException {
        try {
            // An empty owner sequence is accepted and leaves owner null.
            if (seq.countComponents() == 0) {
                return;
            }
        } catch (CodingException e) {
            throw e;
        }

        ASN1Object obj = seq.getComponentAt(0);
        ObjectID oid = null;

        try {
            if (obj.isA(ASN.CON_SPEC)) {
                try {
                    if (obj.getAsnType().getTag() == 0) { // IssuerAndSerialNumber
                        final SEQUENCE seq2 = (SEQUENCE) obj.getValue();
                        final ASN1Object obj1 = seq2.getComponentAt(0);
                        final GeneralNames n = new GeneralNames(obj1);

                        final INTEGER i = (INTEGER) seq2.getComponentAt(1);
                    } else if (obj.getAsnType().getTag() == 1) { // BaseCertificateID
                        SEQUENCE nameSequence = (SEQUENCE) obj.getValue();

                        GeneralNames n = new GeneralNames(nameSequence);
                        if (n != null) {
                            // Only the first name is examined; any further names in the list are
                            // ignored.
                            final GeneralName gn = (GeneralName) n.getNames()
                                    .nextElement();
                            try {
                                if (gn.getType() == GeneralName.directoryName) {
                                    owner = (Name) gn.getName();
                                }
                            } catch (CodingException ce) {
                                throw ce;
                            }
                        }
                    } else {
                        try {
                            if (obj.getAsnType().getTag() == 2) {
                                // entityName
                                // nop. fall through this case entirely.
                                return;
                            } else {
                                throw new CertificateException(
                                        "Owner name invalid");
                            }
                        } catch (CodingException ce) {
                            throw ce;
                        }
                    }
                } catch (CodingException ce) {
                    throw ce;
                }
            } else {
                throw new CertificateException(
                        "Owner name is improperly formatted");
            }
        } catch (CodingException ce) {
            throw ce;
        }
    }

    /**
     * Accepts either a context-specific [0] component, whose inner sequence starts with
     * GeneralNames followed by an INTEGER, or an untagged component parsed directly as
     * GeneralNames. Other tags throw CertificateException. In both accepted cases, issuer is set
     * from the first name only when that name is a directory name.
     */
    private void parseIssuer(SEQUENCE seq) throws CodingException,
            CertificateException {
        ASN1Object obj = seq.getComponentAt(0);
        GeneralNames n;

        ObjectID oid = null;

        try {
            if (obj.isA(ASN.CON_SPEC)) {
                try {
                    if (obj.getAsnType().getTag() == 0) {
                        SEQUENCE seq2 = (SEQUENCE) obj.getValue();

                        ASN1Object obj1 = seq2.getComponentAt(0);
                        n = new GeneralNames(obj1);

                        INTEGER i = (INTEGER) seq2.getComponentAt(1);
                    } else {
                        throw new CertificateException("Issuer name invalid");
                    }
                } catch (CodingException ce) {
                    throw ce;
                }
            } else {
                ASN1Object obj1 = seq.getComponentAt(0);
                n = new GeneralNames(obj1);
            }

            if (n != null) {
                final GeneralName gn = (GeneralName) n.getNames().nextElement();
                try {
                    if (gn.getType() == GeneralName.directoryName) {
                        issuer = (Name) gn.getName();
                    }
                } catch (CodingException ce) {
                    throw ce;
                }
            }
        } catch (CodingException ce) {
            throw ce;
        }
    }

    @Override
    Name getIssuer() {
        Name n = issuer;
        return n;
    }

    @Override
    Name getOwner() {
        return owner;
    }

    /**
     * Returns null when no validity was parsed; otherwise the stored ChoiceOfTime is converted to
     * a Date on each call.
     */
    @Override
    Date getNotBefore() {
        try {
            if (notBefore == null) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        return notBefore.getDate();
    }

    @Override
    Date getNotAfter() {
        try {
            if (notAfter == null) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        return notAfter.getDate();
    }

    @Override
    X509Extensions getExtensions() {
        // Returns null when the TBS part had no extensions SEQUENCE in the positions parse()
        // checks.
        try {
            if (extensions == null) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        return extensions;
    }

    /**
     * Returns the ASN1Object corresponding to the root object of this
     * certificate.
     *
     * @return the root object of this certificate.
     */
    @Override
    public ASN1Object toASN1Object() {
        // Built from the definite-length tree that parse() rebuilt, not from the caller's original
        // object.
        return root.toASN1Object();
    }

    /**************************************************************************************************
     * Returns a string representation of this certificate, listing its
     * fields, extensions and attribute types.
     *
     * @return this certificate to string.
     */
    @Override
    public String toString() {
        // The version line always appears; every other line is added only when its field is set.
        StringBuffer buf = new StringBuffer();
        try {
            buf.append("Version: " + version + "\n");
            if (serialNumber != null) {
                buf.append("Serial number: " + serialNumber + "\n");
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }

        try {
            if (signatureAlgorithm != null) {
                buf.append("Signature algorithm: " + signatureAlgorithm + "\n");
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }

        try {
            if (owner != null) {
                buf.append("Owner: " + owner + "\n");
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }

        try {
            if (issuer != null) {
                buf.append("Issuer: " + issuer + "\n");
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }

        try {
            if (notBefore != null) {
                buf.append("Valid not before: " + notBefore + "\n");
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }

        try {
            if (notAfter != null) {
                buf.append("      not after:  " + notAfter + "\n");
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }

        try {
            if (issuerUniqueId != null) {
                buf.append("Issuer Unique ID: " + issuerUniqueId + "\n");
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }

        try {
            if (extensions != null) {
                // The extensions are appended through their own toString(), with no label or
                // newline added here.
                buf.append(extensions);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }

        if (attributes != null) {
            buf.append("Attributes: " + attributes.size() + "\n");
            int i = 0;
            // The numbering follows HashMap iteration order, so an index need not match the
            // attribute's position in the encoding.
            for (ObjectID id : (Set<ObjectID>) attributes.keySet()) {
                buf.append("Attribute " + i + ": " + id.toString() + "\n");
                i++;
            }
        }
        return buf.toString();
    }


    /**
     * @return encoded certificate
     */
    private byte[] encode() {
        // Re-encodes the rebuilt root, so the bytes can differ from the input when the input used
        // indefinite lengths.
        return this.root.toByteArray();
    }

    /**
     * @return encoded tbsCert
     */
    private byte[] encodeTbs() {
        // Encodes only the TBS part, taken from the same rebuilt tree as encode().
        return this.tbsCertificate.toByteArray();
    }

    @Override
    byte[] getTbsEncoded() {
        return encodeTbs();
    }

    @Override
    AlgorithmID getSignatureAlgorithm() {
        // Returns the algorithm from TBS component 3, not outerSignatureAlgorithm.
        return signatureAlgorithm;
    }

    @Override
    byte[] getSignatureValue() {
        // Returns the stored array itself, so changes a caller makes to it are seen by this
        // object.
        return signatureValue;
    }
}
