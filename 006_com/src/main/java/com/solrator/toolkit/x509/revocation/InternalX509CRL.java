package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.RevocationException;
import com.solrator.toolkit.tracing.TraceLog;

import iaik.x509.RevokedCertificate;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.CRLNumber;
import iaik.x509.extensions.DeltaCRLIndicator;
import iaik.x509.extensions.FreshestCRL;
import iaik.x509.extensions.IssuingDistributionPoint;
import iaik.x509.extensions.ReasonCode;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.util.Arrays;

/**
 * An extension of the class <code>iaik.x509.X509CRL</code> that performs additional
 * functions.
 */
final class InternalX509CRL extends X509CRL {

	/**
	 * Logging instance
	 */
	static final TraceLog log = RevocationStore.LOG;
	
    /**
     * Represents a non-existent reason code, -1 to avoid conflict
     * with the reason code values, which are not negative
     */
    private static int NO_REASON = -1;
	
	/**
	 * Flag that indicates whether the authority key ID has been read
	 */
	private boolean authorityKeyIdRead;
	
	/**
	 * Flag that indicates whether the CRL Number has been read
	 */
	private boolean crlNumberRead;
	
	/**
	 * Flag that indicates whether the delta CRL Indicator has been read
	 */
	private boolean deltaRead;
	
	/**
	 * Flag that indicates whether the issuing distribution point has been read
	 */
	private boolean issuingPointRead;
	
	/**
	 * Flag that indicates whether the freshest CRL information has been read
	 */
	private boolean freshestRead;
	
	/**
	 * Flag that indicates whether the UID has been computed
	 */
	private boolean uidComputed;
	
	/**
	 * The Authority Key Id
	 */
	private AuthorityKeyIdentifier authorityKeyId;
	
	/**
	 * The CRL Number
	 */
	private CRLNumber crlNumber;
	
	/**
	 * The Delta CRL Indicator
	 */
	private DeltaCRLIndicator deltaIndicator;
	
	/**
	 * The Issuing Distribution Point
	 */
	private IssuingDistributionPoint issuingDistributionPoint;

    /**
     * The CRL Freshest information (if any)
     */
	private FreshestCRL freshestCrl;

	/**
	 * The computed UID of the CRL (SHA-1 hash of the CRL's signature value)
	 */
	private byte[] uid;

	/**
	 * The X509 certificate of the CRL's issuer (may be null)
	 */
	private X509Certificate issuerCertificate;
	
	/**
	 * The associated CRL (may be null)
	 */
	private InternalX509CRL baseCrl;

    /**
     * Output a message @ a trace level
     * @param message the message to log
     */
    void traceMessage(final String message)
	{
		log.trace("InternalX509CRL: " + message);
	}

    /**
     * Output a message together with an exception.
     */
    void traceException(final String message, final Throwable t)
	{
    	log.trace("InternalX509CRL: " + message, t);
	}

    /**
	 * Constructor
	 */
	InternalX509CRL(final byte[] bytes) throws CRLException {
		super(bytes);
	}

	/**
	 * Constructor
	 */
	InternalX509CRL(final X509CRL aCrl) {
		super(aCrl);
	}
	
	/**
	 * @return hashCode
	 */
	public int hashCode() {
		// Built from the first four bytes of the SHA-1 uid, big-endian, e.g. 0x12 0x34 0x56 0x78
		// gives 0x12345678. Sign extension of byte 0 is shifted out. The result is consistent with
		// equals, which compares the whole uid.
		final byte[] uidBytes = this.getUid();
		return (((int) uidBytes[0] << 24)
		| ((int) uidBytes[1] & 0xff) << 16
		| ((int) uidBytes[2] & 0xff) << 8
		| ((int) uidBytes[3] & 0xff));
	}


	/**
	 * Determine equality between two instances of this type.
	 * Implementation detail: compares the CRL UIDs.
	 */
	public boolean equals(final Object anOther) {
		// Apart from identity, two instances are equal when their signature hashes match,
		// whichever constructor built them.
		boolean result = (this == anOther);
		if (!result && anOther instanceof InternalX509CRL) {
			result = Arrays.equals(getUid(), ((InternalX509CRL) anOther).getUid());
		}
		return result;
	}
    
	/**
	 * Get the Authority Key Id from the CRL extension
	 * 
	 * @return AuthorityKeyIdentifier (may be null if not present or
	 * improperly formatted 
	 */
	AuthorityKeyIdentifier getAuthorityKeyIdentifier() {
		// The read flag is set even when parsing fails, so a malformed extension is parsed and
		// logged once and null is returned afterwards. The other extension getters follow the same
		// rule.
		if(!authorityKeyIdRead) {
			// The type argument can be improperly ASN1 encoded, in that case
			// go without the value
			try {
				this.authorityKeyId = (AuthorityKeyIdentifier)this.getExtension(AuthorityKeyIdentifier.oid);
			} catch (Exception ex) {
				if(log.isFinerTraceEnabled()) {
					this.traceException("The CRL contains an improperly formatted AuthorityKeyIdentifier extension; continuing without this information", ex);
				}
			}
			authorityKeyIdRead = true;
		}
		return authorityKeyId;
	}
	
	/**
	 * Get the CRL Number from the CRL extension
	 * 
	 * @return CRLNumber (may be null if not present or improperly
	 * formatted 
	 */
	CRLNumber getCRLNumber() {
		if(!crlNumberRead) {
			// The type argument can be improperly ASN1 encoded, in that case
			// go without the value
			try {
				this.crlNumber = (CRLNumber)this.getExtension(CRLNumber.oid);
			} catch (Exception ex) {
				if(log.isFinerTraceEnabled()) {
					this.traceException("The CRL contains an improperly formatted CRLNumber extension; continuing without this information", ex);
				}
			}
			crlNumberRead = true;
		}
		return crlNumber;
	}
	
	/**
	 * Get the Delta CRL Indicator from the CRL extension
	 * 
	 * @return DeltaCRLIndicator (may be null if not present or
	 * improperly formatted 
	 */
	DeltaCRLIndicator getDeltaCRLIndicator() {
		if(!deltaRead) {
			// The type argument can be improperly ASN1 encoded, in that case
			// go without the value
			try {
				this.deltaIndicator = (DeltaCRLIndicator)this.getExtension(DeltaCRLIndicator.oid);
			} catch (Exception ex) {
				if(log.isFinerTraceEnabled()) {
					this.traceException("The CRL contains an improperly formatted DeltaCRLIndicator extension; continuing without this information", ex);
				}
			}
			deltaRead = true;
		}
		return deltaIndicator;
	}
	
	/**
	 * Get the Issuing Distribution Point from the CRL extension
	 * 
	 * @return IssuingDistributionPoint (may be null if not present or
	 * improperly formatted 
	 */
	IssuingDistributionPoint getIssuingDistributionPoint() {
		if(!issuingPointRead) {
			// The type argument can be improperly ASN1 encoded, in that case
			// go without the value
			try {
				this.issuingDistributionPoint = (IssuingDistributionPoint)this.getExtension(IssuingDistributionPoint.oid);
			} catch (Exception ex) {
				if(log.isFinerTraceEnabled()) {
					this.traceException("The CRL contains an improperly formatted IssuingDistributionPoint extension; continuing without this information", ex);
				}	
			}
			issuingPointRead = true;
		}
		return issuingDistributionPoint;
	}
	
	/**
	 * Get the FreshestCRL pointer
	 * 
	 * @return FreshestCRL (may be null if not present or
	 * improperly formatted) 
	 */
	FreshestCRL getFreshestCRL() {
		if (!this.freshestRead) {
			try {
				this.freshestCrl = (FreshestCRL) this.getExtension(FreshestCRL.oid);
			} catch (Exception ex) {
				if(log.isFinerTraceEnabled()) {
					this.traceException("The CRL contains an improperly formatted FreshestCRL extension; continuing without this information", ex);
				}
			}
			this.freshestRead = true;
		}
		return this.freshestCrl;
	}
	
	
	/**
	 * Store the X509Certificate object specified by the caller as the
	 * X509 certificate for the issuer of this CRL.
	 * 
	 * @param anIssuerCert
	 */
	void setIssuerCertificate(final X509Certificate anIssuerCert) {
		// Store the certificate instance
		this.issuerCertificate = anIssuerCert;
	}
	
	
	/**
	 * Get the X509Certificate object that represents the issuer of this
	 * CRL instance.  May return <code>null</code> when that certificate
	 * has not been set.
	 */
	X509Certificate getIssuerCertificate() {
		return this.issuerCertificate;
	}

	
	/**
	 * Set the CRL associated with this CRL.
	 * @param aBase the associated CRL.
	 */
	void setBaseCrl(final InternalX509CRL aBase) {
		this.baseCrl = aBase;
	}
	
	
	/**
	 * @return the CRL that is associated with
	 * an instance of this type, may be null
	 */
	InternalX509CRL getBaseCrl() {
		return this.baseCrl;
	}
	
	
	/**
	 * Return the CRL number of the associated CRL if there is one, otherwise
	 * the CRL number of this CRL
	 */
	CRLNumber getEffectiveCRLNumber() {
		// With an associated CRL, its number is reported instead, and that number may be null.
		if(this.baseCrl != null) {
			return this.baseCrl.getCRLNumber();
		}
		else {
			return this.getCRLNumber();
		}
	}
	
	
	/**
	 * <p>This method checks the supplied certificate is not listed in this CRL.  If
	 * there is a CRL associated with this CRL, then that CRL is checked
	 * first for the status of the certificate.</p>
	 *
	 * @param cert an instance of the certificate to check
	 *
	 * @exception RevocationException if the certificate has been revoked.
	 *
	 */
	void checkRevoked(final X509Certificate cert) throws RevocationException {

		// The sentinel is -1 because real reason codes are never negative.
		int reasonCode = NO_REASON;
		RevokedCertificate revoked = null;
		
		// Check the associated CRL first
		if(baseCrl != null) {
			// The associated CRL is checked first, and a hit there means this CRL is not
			// consulted.
			revoked = baseCrl.containsCertificate(cert);
			if(revoked != null) {
				ReasonCode reason = (ReasonCode)revoked.getReasonCode();
				if(reason != null) {
					reasonCode = reason.getReasonCode();
				} else {
					// An entry without a reason code still counts as revoked, recorded as 0.
					reasonCode = 0; // unspecified
				}
			}
		}
		
		// Check this CRL if the certificate hasn't been matched 
		if(reasonCode == NO_REASON) {
			revoked = this.containsCertificate(cert);
			if(revoked != null) {
				ReasonCode reason = (ReasonCode)revoked.getReasonCode();
				if(reason != null) {
					reasonCode = reason.getReasonCode();
				} else {
					reasonCode = 0; // unspecified
				}
			}
		}

		// What happened? Either we have the revocation status for the certificate or we don't ...
		if(reasonCode != 8) { // 8: removeFromCRL
			if(reasonCode == NO_REASON) {
				//  The certificate wasn't found in either CRL - continue
			} else {
				if(log.isBasicTraceEnabled()) {
					traceMessage("The certificate HAS been revoked");
				}
				// Carries the entry that matched, from whichever CRL found it.
				throw new RevocationException((X509Certificate)cert, revoked);
			}
		}
		else {
			//  The entry was removed from the CRL, so return to continue processing
		}
		
		
	}
	
	
	/**
	 * Describes the CRL using human readable text, specifically the CRL Number
	 * and CRL Issuer.
	 */
	String describe() {

		String description;
		CRLNumber number = this.getCRLNumber();
		if(number == null) {
			description = "issuer DN '" + getIssuerDN() + "', CRL number not included";
		}
		else {
			description = "issuer DN '" + getIssuerDN() + "', CRL number '" + number.getCRLNumber() + "'";
		 	
		}
		return description;	
	}
	

	
	/**
	 * Get the UID for this CRL.  The UID is computed as a SHA-1 hash of the signature.
	 */
	private byte[] getUid() {
		// Computed once and cached, so later calls reuse the stored hash.
		if(!uidComputed) {
			AlgorithmID algId = null;
			try {
				// algId is assigned before the digest lookup so the message in the catch can use
				// it.
				algId = AlgorithmID.MessageDigestAlgs.id_sha1;
				MessageDigest digest = (MessageDigest)algId.getMessageDigestInstance();
				uid = digest.digest(this.getSignature());			
			}
			catch(NoSuchAlgorithmException ex) {
				// A missing SHA-1 provider becomes an unchecked exception, so hashCode and equals
				// can throw it too.
				throw new SecurityException("Calculation of a CRL UID requires a JCA/JCE cryptographic service provider (CSP) be installed that supports the '" + algId.getJCAAlgName() + "' message digest algorithm: " + ex.toString());
			}
			uidComputed = true;
		}
		return uid;
	}
}
