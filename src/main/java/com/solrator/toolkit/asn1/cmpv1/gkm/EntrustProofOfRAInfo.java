package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.asn1.cmpv1.PKIBody;
import com.solrator.toolkit.asn1.cmpv1.PKIHeader;
import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class represents the ProofOfRAInfo data structure.
 *
 * <p><b>ASN.1 Definition:</b></p>
 *
 * <pre>
 * ProofOfRAInfo ::= SEQUENCE {
 *   raName GeneralName,
 *   raKid OCTET STRING,
 *   hashAlg AlgorithmID,
 *   headerHash OCTET STRING,
 *   bodyHash OCTET STRING
 * }
 * </pre>
 *
 */
public class EntrustProofOfRAInfo implements ASN1Type {
	/**
	 * Default constructor.
	 *
	 *<p>This constructor is used for constructing a new EntrustProofOfRAInfo.</p>
	 *
	 * @param cert The RA certificate to use signing this message.
	 *        It must contain the id-ce-subjectKeyIdentifier
	 *        extension.
	 * @exception IllegalArgumentException If 'cert' is null.
	 */
	public EntrustProofOfRAInfo(final X509Certificate cert, final AlgorithmID hashAlg, final PKIHeader header, final PKIBody body) throws NoSuchAlgorithmException {
		// check params
		if (cert == null) {
			// All four arguments are checked before any field is set, so a null fails fast and no
			// digest is computed.
			throw new IllegalArgumentException("The RA verification certificate is required (cannot be null)");
		}
		if (hashAlg == null) {
			throw new IllegalArgumentException("The hash algorithm is required (cannot be null)");
		}
		if (header == null) {
			throw new IllegalArgumentException("The PKIHeader is required (cannot be null)");
		}
		if (body == null) {
			throw new IllegalArgumentException("The PKIBody is required (cannot be null)");
		}

		// set the raName
		this.raName = new GeneralName(GeneralName.directoryName, cert.getSubjectDN());
		// The name is encoded once here so that a subject DN that cannot be written fails now as
		// IllegalArgumentException, not later inside toASN1Object as a RuntimeException.
		try {
			this.raName.toASN1Object();
		}
		catch (Exception e) {
			throw new IllegalArgumentException("The RA name extracted from the RA verification certificate is not valid: " + e.getMessage());
		}

		// get the ID
		try {
			// A certificate without the extension gives null here and is rejected below. A
			// malformed extension throws inside this try and gets its own message.
			final SubjectKeyIdentifier skid = (SubjectKeyIdentifier)cert.getExtension(SubjectKeyIdentifier.oid);
			if (skid != null) {
				this.raKid = skid.get();
			}
		}
		catch (Exception e) {
			throw new IllegalArgumentException("The RA verification certificate must contain a properly formatted SubjectKeyIdentifier extension: " + e.toString());
		}
		// raKid is only ever set from the extension above, so null here means the certificate
		// carries no SubjectKeyIdentifier.
		if (this.raKid == null) {
			throw new IllegalArgumentException("The RA verification certificate must contain a SubjectKeyIdentifier extension");
		}

		// One digest instance serves both hashes. MessageDigest.digest resets the instance after
		// each call, so the body hash does not include the header bytes.
		final MessageDigest md = hashAlg.getMessageDigestInstance();
		this.hashAlg = hashAlg;
		// The hashes cover the DER encodings, so a verifier must hash the same DER bytes of the
		// header and body to compare them.
		this.headerHash = md.digest(DerCoder.encode(header.toASN1Object()));
		this.bodyHash = md.digest(DerCoder.encode(body.toASN1Object()));
	}

    /**
     * Constructor accepting an Encoded EntrustProofOfRAInfo
     *
     * @param obj The Encoded EntrustProofOfRAInfo.
     * @exception CodingException when the EntrustProofOfRAInfo could not be decoded.
     */
    public EntrustProofOfRAInfo(final ASN1Object obj) throws CodingException {
		this.decode(obj);
    }


    /**
     * Acessor method for raName.
     *
     * @return the RA's Entrust name.
     */
    public GeneralName getRaName() {
        return this.raName;
    }

    /**
     * Accessor method for raKid.
     *
     * @return the SubjectKeyIdentifier embedded in the RA's Certificate.
     */
    public byte[] getRaKid() {
        return this.raKid;
    }

    /**
     * Accessor method for hashAlg.
     *
     * @return the message digest algorithm.
     */
    public AlgorithmID getHashAlg() {
        return this.hashAlg;
    }

    /**
     * Acessor method for headerHash.
     *
     * @return hash of the PKIHeader.
     */
    public byte[] getHeaderHash() {
        return this.headerHash;
    }

    /**
     * Acessor method for bodyHash.
     *
     * @return hash of the PkiBody.
     */
    public byte[] getBodyHash() {
        return this.bodyHash;
    }

    /**
     * Decode the passed in Encoded EntrustProofOfRAInfo data structure.
     *
     * @param obj The Encoded object to decode.
     * @exception IllegalArgumentException If obj is null.
     * @exception CodingException If obj is not an Encoded EntrustProofOfRAInfo
     * or contains invalid elements.
     */
    public void decode(final ASN1Object obj) throws CodingException {
        if (obj == null) {
            throw new IllegalArgumentException("'obj' cannot be null");
        }
        // The outer catch wraps every inner CodingException again. Messages read
        // "EntrustProofOfRAInfo decode error - " followed by the field detail.
        try {
            SEQUENCE seq;
            try {
                seq = (SEQUENCE)obj;
            }
            catch (Exception e) { throw new CodingException("EntrustProofOfRAInfo must be a SEQUENCE"); }
            int numComps = seq.countComponents();
            // All five fields are mandatory and none is optional, so exactly five components are
            // accepted.
            if (numComps < 5) { throw new CodingException("not enough components"); }
            if (numComps > 5) { throw new CodingException("too many components"); }
            int i = 0;
            try {
                this.raName = new GeneralName(seq.getComponentAt(i++));
                // A decoded name is test-encoded so an unwritable name is rejected here rather
                // than during toASN1Object.
                this.raName.toASN1Object();
            }
            catch (Exception e) { throw new CodingException("'raName': " + e.getMessage()); }
            try {
                this.raKid = (byte[])((OCTET_STRING)seq.getComponentAt(i++)).getValue();
            }
            catch (Exception e) {
                throw new CodingException("'raKID' must be an OCTET_STRING");
            }
            try {
                this.hashAlg = new AlgorithmID(seq.getComponentAt(i++));
            }
            catch (Exception e) { throw new CodingException("'hashAlg': " + e.getMessage()); }
            try {
                this.headerHash = (byte[])((OCTET_STRING)seq.getComponentAt(i++)).getValue();
            }
            catch (Exception e) {
                throw new CodingException("'headerHash' must be an OCTET_STRING");
            }
            try {
                this.bodyHash = (byte[])((OCTET_STRING)seq.getComponentAt(i++)).getValue();
            }
            catch (Exception e) {
                throw new CodingException("'bodyHash' must be an OCTET_STRING");
            }
        }
        catch (Exception e) {
            throw new CodingException("EntrustProofOfRAInfo decode error - " + e.getMessage());
        }
    } // decode

    /**
     * Encode this EntrustProofOfRAInfo into an Encoded EntrustProofOfRAInfo.
     *
     * @return A newly allocated Encoded EntrustProofOfRAInfo.
     */
    public ASN1Object toASN1Object() {
        final SEQUENCE seq = new SEQUENCE();
        try {
            // Both constructors and decode test-encode raName before keeping it. The failure is
            // raised unchecked because toASN1Object declares no exceptions.
            seq.addComponent(this.raName.toASN1Object());
        }
        catch (Exception e) {
            throw new RuntimeException("Logic Error: Invalid RA name");
        }
        seq.addComponent(new OCTET_STRING(this.raKid));
        seq.addComponent(this.hashAlg.toASN1Object());
        seq.addComponent(new OCTET_STRING(this.headerHash));
        // Component order must match the order decode reads: raName, raKid, hashAlg, headerHash,
        // bodyHash.
        seq.addComponent(new OCTET_STRING(this.bodyHash));
        return seq;
    } // toASN1Object

    /**
     * Returns a printable representation of the ProofOfRAInfo data structure.
     *
     * @return The printable representation.
     */
    public String toString() {
        return ASN1.print(this.toASN1Object());
    } // toString

    /**
     * The RA's Entrust name.
     */
	private GeneralName raName;

	/**
	 * The RA's SKID from their signing certificate.
	 */
	private byte[] raKid;

	/**
	 * The algorithm that was used to create the header and body hashes.
	 */
	private AlgorithmID hashAlg;

	/**
	 * The header hash.
	 */
	private byte[] headerHash;

	/**
	 * The body hash.
	 */
	private byte[] bodyHash;
} // class
