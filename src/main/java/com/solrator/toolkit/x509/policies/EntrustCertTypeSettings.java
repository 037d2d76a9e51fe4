package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertDefnInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertTypeInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertTypePolicy;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.IniFile;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;

import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Settings for one certificate type taken from the main policy certificate: its identifier, one
 * EntrustCertDefnSettings per certificate-definition, the optional policy certificate DN and
 * decoded policy certificate, and a freshness flag set while loading.
 */
public class EntrustCertTypeSettings {
	private static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.policies.EntrustCertTypeSettings", "EntrustCertTypeSettings");

	private EntrustCertInfoId certtype;
	private List certdefns;
	private Name policycertdn;
	private EntrustPolicyCertificate policyCertificate;
	private boolean fresh;

	/**
	 *  Initialize this object during the initialization of the user settings.
	 *  @param user  the user whose client settings hold the main policy certificate
	 *  @param certTypeId  the identifier of the user's certificate type
	 *  @param checkAltCert  selects the check mode used by the certificate source when
	 *      loading the certificate-definition policy certificates
	 */
	public EntrustCertTypeSettings(User user, BigInteger certTypeId, boolean checkAltCert) throws CertificateException {
		this(user, new EntrustCertInfoId(certTypeId), checkAltCert);
	}

	/**
	 *  Initialize this object during the initialization of the user settings.
	 *  @param user  the user whose client settings hold the main policy certificate
	 *  @param certTypeName  the name of the user's certificate type
	 *  @param checkAltCert  selects the check mode used by the certificate source when
	 *      loading the certificate-definition policy certificates
	 */
	public EntrustCertTypeSettings(User user, String certTypeName, boolean checkAltCert) throws CertificateException {
		this(user, new EntrustCertInfoId(certTypeName), checkAltCert);
	}

	/**
	 * Every failure here reaches the caller as a CertificateException. The certificate-definition
	 * policy certificates are written into the decoded EntrustCertDefnInfo objects before
	 * initialize runs, so the settings built there see the loaded certificates.
	 */
	private EntrustCertTypeSettings(User user, EntrustCertInfoId certTypeId, boolean checkAltCert) throws CertificateException {
		ClientSettings clientSettings = user.getClientSettings();
		PolicyCertificateSource source = new PolicyCertificateSource(user);

/*
The main policy certificate holds an attribute containing an object of type EntrustCertTypePolicy.
Thus, the array of EntrustCertTypeInfo objects must be retrieved from its parent object.
	Each EntrustCertTypeInfo object contains an array of EntrustCertDefnInfo objects.
	Each EntrustCertDefnInfo object may reference a certificate-definition policy certificate DN,
        which is optional.
 */
		EntrustCertTypePolicy entrustCertTypePolicy;
		// The inner CodingException is caught again by the outer handler, so a decode error
		// carries both message prefixes.
		try {
			// Get the certificate-type policy attribute from the client settings
			Attribute attr = clientSettings.getAttribute(EntrustCertTypePolicy.oid.getID());
			if (attr == null)
				throw new CodingException("The 'entrustCertTypePolicy' attribute in the main policy certificate is required, but does not exist");
			
			ASN1Object[] values = attr.getValue();
			if (values == null || values.length < 1)
				throw new CodingException("The 'entrustCertTypePolicy' attribute in the main policy certificate must have at least one value");
			
			try {
				entrustCertTypePolicy = new EntrustCertTypePolicy(values[0]);
			}
			catch(CodingException exc) {
				// Repackage DER decode errors
				throw new CodingException("The 'entrustCertTypePolicy' attribute in the main policy certificate is not formatted correctly: " + exc.getMessage());
			}
		}
		catch(Exception exc) {
			// Repackage all exceptions as a CertificateException
			throw new CertificateException("Unable determine the user's certificate-definitions: " + exc.getMessage());
		}

		// Find the settings for the user's certificate type (or its replacement) within the array of
		//	certificate-type settings.
		EntrustCertTypeInfo certTypePolicy = null;
		EntrustCertTypeInfo[] entrustCertTypePolicies = entrustCertTypePolicy.getCertTypePolicy();
		// The first entry equivalent to the requested type wins. A replacement is followed only
		// one step: if the replacement is itself obsoleted, it is still used as found.
		for(int length=entrustCertTypePolicies.length, i=0; i < length; i++) {
			// Test the certificate type specified by the user
			if (certTypeId.isEquivalent(entrustCertTypePolicies[i].getCerttype())) {
				// Found the user's certificate type
				certTypePolicy = entrustCertTypePolicies[i];
				// Check for an obsoleted certificate type (i.e. one that has been replaced)
				if (certTypePolicy.getReplacement() == null)
					break;

				// The certificate type specified by the user has been replaced with a newer one.
				if (traceLog.isBasicTraceEnabled())
					traceLog.trace("Certificate type " + certTypePolicy.getCerttype().getName() + " has been replaced with " + certTypePolicy.getReplacement().getName());
				EntrustCertTypeInfo replacementCertTypePolicy = null;
				// Exact search - distinguishes between a 0 valued identifier and none
				BigInteger replacementCertTypeId = (certTypePolicy.getReplacement()).getId();
				// The replacement is matched by id alone, so a replacement given only by name
				// never matches and ends in the exception below.
				if (replacementCertTypeId != null) {
					// Find the user's replacement certificate type within the array of certificate types.
					for(int j=0; j < length; j++) {
						// Skipping i keeps an entry from being taken as its own replacement.
						if (i != j && replacementCertTypeId.equals(entrustCertTypePolicies[j].getCerttype().getId())) {
							// Found the replacement certificate
							replacementCertTypePolicy = entrustCertTypePolicies[j];
							break; // from for
						}
					}
				}
				// This is thrown outside both try blocks, so it reaches the caller without being
				// repackaged.
				if (replacementCertTypePolicy == null)
					throw new CertificateException("Certificate type " + certTypePolicy.getCerttype().getName() + " obsoleted and replaced by " + certTypePolicy.getReplacement().getName() + ", but replaced certificate type does not exist");

				certTypePolicy = replacementCertTypePolicy;
				break; // from for
			} // if (certTypeId is equivalent)
		} // for each EntrustCertTypeInfo object found in the main policy cert

/*
		Now that the settings for the user's particular certificate type have been determined, ensure
		  that any specified certificate-definition policy certificates have been loaded and verified.
*/
		// Select the check mode passed on to the certificate source
		int checkCertType = 0;
		// Only modes 0 and 2 are ever passed to the source from here.
		if (checkAltCert)
			checkCertType = 2;
		// Check each certificate-definition policy certificate ...
        fresh = true;
		try {
			// A single certificate-definition certificate from source type 1 is enough to mark the
			// whole object as not fresh.
			boolean alternate = false;
			// Fail if user's certificate type wasn't found amongst the requested certificate type settings
			if (certTypePolicy == null)
				throw new CertificateException("User's certificate type  '" + certTypeId.toMessageString() + "' was not found in the main policy certificate");
				
			EntrustCertDefnInfo[] certDefnInfos = certTypePolicy.getCertdefns();
			for(int length=certDefnInfos.length,i=0; i < length; i++) {
				EntrustCertDefnInfo certDefnPolicy = certDefnInfos[i];
				String certdefnName = certDefnPolicy.getCertdefn().getName();
				Name policyCertificateDN = certDefnPolicy.getPolicycertdn();

				// Nothing to check if the certificate type contains NULL references to its certificate-definitions
				//	(i.e. contains optional 'entrustCertDefnPolicy' attributes)
				if (policyCertificateDN == null)
					continue; // Go process the next certificate-definition reference

				// Fetch and verify the certificate-definition policy certificate
				PolicyCertificate policyCert = loadCertdefnPolicyCertificate(source, policyCertificateDN, certdefnName, clientSettings, checkCertType);
				// A source type of 1 means the settings are not considered fresh
				if (source.getSourceType() == 1) {
					alternate = true;
				}
				// This writes into the decoded policy object that certTypePolicy belongs to;
				// initialize reads it back through getCertdefns, so this must happen first.
				certDefnPolicy.setPolicycert(policyCert.toASN1Object());
			} // for (each EntrustCertDefnInfo)
			if (alternate) {
				// fresh was set true above, so here it can only go from true to false.
				this.fresh = false;
			}
			
			// Initialize this object with the (possibly updated) certificate type
			initialize(certTypePolicy);
		}
		catch(Exception exc) {
			// Repackage all exceptions as a CertificateException
			throw new CertificateException("Unable to initialize the user's certificate-definition policy certificates: " + exc.toString());
		}
	}
	/**
	 * Builds settings from already decoded data: nothing is fetched or verified, and fresh is
	 * always true.
	 */
	public EntrustCertTypeSettings(EntrustCertTypeInfo certTypePolicy) throws CodingException
	{
        fresh = true;
		initialize(certTypePolicy);
	}

	public EntrustCertInfoId getCerttype() { return certtype; }
	/**
     *  Returns a <code>EntrustCertDefnSettings</code> object for the specified 
     *  <code>EntrustCertInfoId</code> object
     *  
     *  @return The user's EntrustCertDefnSettings object or null if one couldn't be found
	 */
	public EntrustCertDefnSettings getCertdefn(EntrustCertInfoId certdefnId) {
		if (certdefnId == null)
			return null;

		// A null id searches by name alone, a null name by id alone; with both null the name
		// search returns null. Only when both parts are set must the whole identifier be equal.
		BigInteger id = certdefnId.getId();
		String name = certdefnId.getName();
		if (id == null)
			return getCertdefn(name);
		if (name == null)
			return getCertdefn(id);

		// both id and name are non-null - compare the EntrustCertInfoId fields.
		Iterator iter = certdefns.iterator();
		while (iter.hasNext()) {
			EntrustCertDefnSettings certdefn = (EntrustCertDefnSettings)iter.next();
			if (certdefn != null && certdefnId.equals(certdefn.getCertdefn()))
				return certdefn;
		}
		return null;
	}
	/**
	 *  Returns a <code>EntrustCertDefnSettings</code> object for the specified certificate-definition 
	 *  name
	 *  
	 *  @return The user's EntrustCertDefnSettings object or null if one couldn't be found
	 */
	public EntrustCertDefnSettings getCertdefn(String certdefnName) {
		if (certdefnName == null)
			return null;
		Iterator iter = certdefns.iterator();
		while (iter.hasNext()) {
			EntrustCertDefnSettings certdefn = (EntrustCertDefnSettings)iter.next();
			if (certdefn != null && certdefnName.equals(certdefn.getCertdefn().getName()))
				return certdefn;
		}
		return null;
	}
	/**
	 *  Returns a <code>EntrustCertDefnSettings</code> object for the specified certificate-definition 
	 *  identifier
	 *  
	 *  @return The user's EntrustCertDefnSettings object or null if one couldn't be found
	 */
	public EntrustCertDefnSettings getCertdefn(BigInteger certdefnId) {
		if (certdefnId == null)
			return null;
		Iterator iter = certdefns.iterator();
		while (iter.hasNext()) {
			EntrustCertDefnSettings certdefn = (EntrustCertDefnSettings)iter.next();
			if (certdefn != null && certdefnId.equals(certdefn.getCertdefn().getId()))
				return certdefn;
		}
		return null;
	}
	/**
	 *  Returns an <code>Iterator</code> for the user's set of <code>EntrustCertDefnSettings</code> 
	 *  objects
	 *  
	 *  @return An Iterator object used to access the user's set of EntrustCertDefnSettings objects.
	 *      The EntrustCertDefnSettings objects are instances of the <code>EntrustCertDefnSettings</code>
	 *      class.
	 */
	public Iterator getCertdefns() { 
		// Callers cannot change the list through this; the iterator's remove throws
		// UnsupportedOperationException.
		return Collections.unmodifiableCollection(certdefns).iterator(); 
	}
    /*
     * Returns the count of certificate definitions used for the cert type
     * @return count of cert definitions
     */
    public int countCertdefns() {
        return this.certdefns.size();
    }
	public Name getPolicycertdn() { return policycertdn; }
    /**
     *  Returns a <code>Attribute</code> object selected by <i>oid</i> object
     *  (passed in) which is one of the attributes of the <code>EntrustCertTypeSettings</code>
     *  object.
     *  
     *  @return A <code>Attribute</code> object asscociated with 
     *		<code>EntrustCertTypeSettings</code> object, or null if there is no policy certificate
     */
    public Attribute getAttribute(ObjectID oid) {

        if (this.policyCertificate == null)
			return null;

        return this.policyCertificate.getAttribute(oid);
    } // End of getAttribute method for ObjectID object
    /**
     * Returns whether the certificate-definition policy certificates loaded
     * for this object are considered fresh.
     * @return false if any certificate-definition policy certificate was not
     * considered fresh by the certificate source.
     */
    public boolean isFresh() {
        return fresh;
    }
    /**
     * Updates user's cached entry in the certdefn names section of the cached 
     * policy certificate. 
     * @param user the user whose cached policy certificate is updated
     */
    public void updateUserPolicyCertCache(User user) {
        String name;
        IniFile section = user.getPolicyCertificate();
        // An empty section is attached to the user even when no certificate-definition has a
        // policy certificate to store.
        if (section == null) {
            section = new IniFile();
            user.setPolicyCertificate(section);
        }
		Iterator iter = certdefns.iterator();
		while (iter.hasNext()) {
			EntrustCertDefnSettings certdefn = (EntrustCertDefnSettings)iter.next();
			PolicyCertificate certdefnPolicyCertificate = certdefn.getPolicyCertificate();
			// Only certificate-definitions whose policy certificate was loaded are stored, each
			// under its certificate-definition name.
			if (certdefnPolicyCertificate != null) {
                name = certdefn.getCertdefn().getName();
                PolicyCertificateSource.storePolicyCertificate(certdefnPolicyCertificate, name, section);
			}
		}
    }
	/**
	 *  Helper method to initialize this object, once user's certificate settings have been determined
	 *      and all certificate-definition policy certificates have been obtained.
	 */
	private void initialize(EntrustCertTypeInfo certType) throws CodingException
	{
		// Extract and store the certificate-type certificate data
		certtype = certType.getCerttype();
		policycertdn = certType.getPolicycertdn();

		EntrustCertDefnInfo[] certdefnPolicies = certType.getCertdefns();
		ASN1Object policycert = certType.getPolicycert();
		
		// Prepare the array of certificate-definition settings
		int length = certdefnPolicies.length;
		// The list is replaced before validation, so a failure below leaves it holding only the
		// entries added so far.
		certdefns = new ArrayList(length);
		try {
			// Sanity check - ensure that the certificate type contains both name and id components
			if (certtype.getId() == null || certtype.getName() == null)
				throw new CodingException("The certificate-type identifier must have both the 'name' and 'id' components set; found '" + certtype.toMessageString() + "'");

			// Create certificate-definition settings for each requested certificate-definition
			//	Make sure each specified certificate-definition has both name and id components
			//  set, to make evaluation of the 'certdefn' name easier as well as guaranteeing that
			//	each reference in the 'certDefnPolicies' array identifies a specific entry in the
			//  'certdefns' array.
			for(int i=0; i < length; i++) {
				// Create the certificate-definition object
				EntrustCertInfoId certdefn = certdefnPolicies[i].getCertdefn();
				// The settings object is built before the name/id check, but it is added to the
				// list only once the check passes.
				EntrustCertDefnSettings certdefnSettings = new EntrustCertDefnSettings(certdefnPolicies[i]);

				// Sanity check - ensure that the certificate-definition contains both name and id components
				BigInteger certdefnId = certdefn.getId();
				String certdefnName = certdefn.getName();
				// Requiring both parts lets the String and BigInteger lookups match every entry in
				// the list.
				if (certdefnId == null || certdefnName == null)
					throw new CodingException("Each certificate-definition identifier must have both the 'name' and 'id' components set; found '" + certdefn.toMessageString() + "'");

				// Add the certificate-definition object to the array of certificate-definitions
				certdefns.add(certdefnSettings);
			} // for (each requested certificate-definition)
		}
		catch(CodingException exc) {
			// Note the data being processed and signal the error
			throw new CodingException("Error decoding certificate-type certificate-definition information for '" + certtype.toMessageString() + "' - " + exc.getMessage());
		}

		// Extract and load the certificate-type policy certificate, if present.
		if (policycert == null) {
			// With no policy certificate, getAttribute returns null for every oid.
			policyCertificate = null;
			return;
		}
		try {
			// The ASN.1 value is DER-encoded again so EntrustPolicyCertificate can parse it; any
			// failure becomes a CodingException that keeps only the message.
			policyCertificate = new EntrustPolicyCertificate(DerCoder.encode(policycert));
		}
		catch(Exception exc) {
			throw new CodingException(exc.getMessage());
		}
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (certtype != null)
			sb.append("certtype = " + certtype.toMessageString() + "\n");
		sb.append("certdefns - Certificate Definiton Information\n");
		Iterator defns = certdefns.iterator();
		while (defns.hasNext()) {
			EntrustCertDefnSettings certdefn = (EntrustCertDefnSettings)defns.next();
			sb.append("  " + certdefn.getCertdefn().toMessageString() + "\n");
		}
		if (policycertdn != null)
			sb.append("policycertdn = " + policycertdn + "\n");
		sb.append("policycert - Actual Policy Values\n");
		return sb.toString();
	}

	/**
	 *  Load a specific certificate-definition certificate from the certificate source and verify that it is valid.
	 */
	private PolicyCertificate loadCertdefnPolicyCertificate(PolicyCertificateSource source, Name certdefnDN, String certdefnName, ClientSettings clientSettings, int checkCertType) throws CertificateException {
		PolicyCertificate policyCertificate;

		try {
			// Fetch the certificate-definition certificate specified by 'certdefnDN'
			source.setCheckType(checkCertType);
			policyCertificate = source.getPolicyCertificate(certdefnDN, certdefnName);
		}
		catch(Exception exc) {
			// Repackage exceptions with useful information
			throw new CertificateException("Failed to get the '" + certdefnDN + "' certificate-definition policy certificate from the certificate source: " + exc.getMessage());
		}
		
		try {
			// The certificate's owner must match the DN found in the main policy certificate
			if (! policyCertificate.getOwnerDN().equals(certdefnDN))
				throw new CertificateException("Owner name in a certificate-definition policy certificate does not match the appropiate certificate-definition policy DN found in the main policy certificate");
				
			// Verify the certificate against the client settings
			if (! clientSettings.isPolicyCertificateValid(policyCertificate))
				throw new CertificateException("The certificate-definition policy certificate '" + certdefnDN + "' is not valid");
		}
		catch(Exception exc) {
			throw exc;
		}

		return policyCertificate;
	} // private loadCertdefnPolicyCertificate method

} // End of EntrustCertTypeSettings class
