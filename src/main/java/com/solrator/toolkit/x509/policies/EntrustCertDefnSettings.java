/*
 * Turns the decoded certificate-definition info of a certificate definition into typed settings
 * for lifetime, publishing, extension exclusion, CMP, key generation and update. The constructor
 * calls loadSettings, which stores the identifier and policy DN and then takes one of three paths.
 * With a policy certificate it applies baseline defaults and overwrites each one whose attribute
 * is present. Without one, a definition named Encryption or Verification gets a fixed default set,
 * and any other name is rejected. Getters and toString only read the fields that this single load
 * fills, and no method changes them afterwards.
 */
package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertDefnInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.Name;

import java.math.BigInteger;
import java.util.Date;

/** Entrust Certificate Definition settings. */
public class EntrustCertDefnSettings {

	/**
	 * Identifier of the definition; its name picks the built-in default set when there is no
	 * policy certificate, and its message string is put into every load error.
	 */
	private EntrustCertInfoId certDefn;
	private Name policyCertDn;
	/**
	 * Stays null when a built-in default set was used instead of a policy certificate, which makes
	 * getAttribute and getEncodedCertDefnPolicyCert return null.
	 */
	private EntrustPolicyCertificate policyCertificate;
	
	// Certificate Lifetime Settings
	private Integer lifetime; // cd_lifetime
	/**
	 * The boxed Integers in this group stay null unless an attribute or a default set assigns
	 * them, and toString then leaves out their lines.
	 */
	private Integer lifetimeDays; // cd_lifetimeDays
	private Integer privKeyUsage; // cd_privkeyusage
	private boolean ignoreUserLife; // cd_ignore_userlife
	
	// Certificate Publishing Settings
	private String publishPolicy; // cd_publish_policy
	private boolean publishRevoked; // cd_publish_revoked
	private boolean publishExpired; // cd_publish_expired
	private String publishDN; // cd_publish_dn
	private boolean publishKeyUpd; // cd_publish_keyupd
	
	// Certificate Extensions Settings
	private Boolean excPrivKeyUsage; // cd_exc_privkeyusage
	/**
	 * The boxed Boolean exclusion flags keep null as a third state meaning not set: applyDefaults
	 * leaves them null, the two built-in sets make them FALSE, and toString prints only the
	 * non-null ones.
	 */
	private Boolean excBasicConst; // cd_exc_basicconst
	private Boolean excCDP; // cd_exc_cdp
	private Boolean excEntVersInfo; // cd_exc_entversinfo
	private Boolean excSubjKeyId; // cd_exc_subjkeyid
	/**
	 * Primitive flags, unlike the boxed ones above, so a decoded Boolean is unboxed into them and
	 * they can never be null.
	 */
	private boolean excSubjAltName; // cd_exc_subjaltname
	private boolean excCertPol; // cd_exc_certpol

	// CMP Settings
	private boolean cmpOverride; // cd_cmp_override
	/**
	 * Boxed like the exclusion flags: null under applyDefaults, FALSE under both built-in sets.
	 */
	private Boolean cmpUnknown; // cd_cmp_unknown
	private boolean cmpEnforce; // cd_cmp_enforce
	private boolean cmpLatestSign; // cd_cmp_latest_sign
	private boolean cmpSignCmp; // cd_cmp_sign_cmp
	private boolean cmpPublish; // cd_cmp_publish

	// Key Generation Settings
	private String keyType; // cd_key_type
	private boolean keyBackup; // cd_key_backup
	private boolean keyClientGen; // cd_key_clientgen
	private String keyUsage; // cd_key_usage
	private String keyCSP; // cd_key_csp
	private boolean keyCSPProtect; // cd_key_csp_protect
	private boolean keyCSPExport; // cd_key_csp_export
	/**
	 * None of the three default methods assigns this flag, so it only takes a value other than
	 * false from its attribute.
	 */
	private boolean keyCSPForSCLO; // cd_key_csp_SCLO
	private String pivContainer; // cd_piv_container

	// Certificate Update Settings
	private int updPercent; // cd_upd_percent
	private boolean updDateEnabled; // cd_upd_date_enabled
	/**
	 * A single decoded time; toString prints it only when non-null, which is the case on the parse
	 * path only when the attribute is present.
	 */
	private Date updDate; // cd_upd_date

	/**
	 * Compared with equalsIgnoreCase against the definition name, so a definition named
	 * "ENCRYPTION" also gets the encryption defaults.
	 */
	private final static String encryptionLabel = "Encryption";
	private final static String verificationLabel = "Verification";

	/**
	 * Set only on the policy-certificate path, where it becomes "reject" when the attribute is
	 * absent; after a built-in default set it stays null.
	 */
	public String m_sanHandling;

	/**
	 * The whole object is filled here, so a decoding error surfaces as a CodingException from
	 * construction and leaves no instance behind.
	 */
	public EntrustCertDefnSettings(EntrustCertDefnInfo entrustCertDefnInfo) throws CodingException {
		loadSettings(entrustCertDefnInfo);
	}
	
	public EntrustCertInfoId getCertdefn() {
		return certDefn;
	}

	public Name getPolicycertdn() {
		return policyCertDn;
	}
	
	/**
	 * Package-private, and returns the EntrustPolicyCertificate field through the
	 * PolicyCertificate type.
	 */
	PolicyCertificate getPolicyCertificate() {
		return policyCertificate;
	}

	/** Returns the policy certificate attribute with the specified OID, or null if there is no policy certificate. */
	public Attribute getAttribute(ObjectID oid) {
		return (policyCertificate == null) ? null : policyCertificate.getAttribute(oid);
	}

	public Integer getLifetime() {
		return lifetime;
	}

	public Integer getLifetimeDays() {
		return lifetimeDays;
	}

	public Integer getPrivKeyUsage() {
		return privKeyUsage;
	}

	public boolean isIgnoreUserLife() {
		return ignoreUserLife;
	}

	public String getPublishPolicy() {
		return publishPolicy;
	}

	public boolean isPublishRevoked() {
		return publishRevoked;
	}

	public boolean isPublishExpired() {
		return publishExpired;
	}

	public String getPublishDN() {
		return publishDN;
	}

	public boolean isPublishKeyUpd() {
		return publishKeyUpd;
	}

	public Boolean getExcPrivKeyUsage() {
		return excPrivKeyUsage;
	}

	public Boolean getExcBasicConst() {
		return excBasicConst;
	}

	public Boolean getExcCDP() {
		return excCDP;
	}

	public Boolean getExcEntVersInfo() {
		return excEntVersInfo;
	}

	public Boolean getExcSubjKeyId() {
		return excSubjKeyId;
	}

	public boolean isExcCertPol() {
		return excCertPol;
	}

	public boolean isExcSubjAltName() {
		return excSubjAltName;
	}

	public boolean isCMPOverride() {
		return cmpOverride;
	}

	public Boolean getCMPUnknown() {
		return cmpUnknown;
	}

	public boolean isCMPEnforce() {
		return cmpEnforce;
	}

	public boolean isCMPLatestSign() {
		return cmpLatestSign;
	}

	public boolean isCMPSignCMP() {
		return cmpSignCmp;
	}

	public boolean isCMPPublish() {
		return cmpPublish;
	}

	public String getKeyType() {
		return keyType;
	}

	public boolean isKeyBackup() {
		return keyBackup;
	}

	public boolean isKeyClientGen() {
		return keyClientGen;
	}

	public String getKeyUsage() {
		return keyUsage;
	}

	public String getKeyCSP() {
		return keyCSP;
	}

	public boolean isKeyCSPProtect() {
		return keyCSPProtect;
	}

	public boolean isKeyCSPForSCLO() {
		return keyCSPForSCLO;
	}

	public boolean isKeyCSPExport() {
		return keyCSPExport;
	}

	public String getPivContainer() {
		return pivContainer;
	}

	public int getUpdPercent() {
		return updPercent;
	}

	public boolean isUpdDateEnabled() {
		return updDateEnabled;
	}

	public Date getUpdDate() {
		return updDate;
	}

	public String toString() {
		// Builds a multi-line dump labelled with the attribute short names, one group heading at a
		// time, in the same order as the field declarations.
		StringBuffer output = new StringBuffer();
		
		// certDefn is dereferenced with no check, so this relies on loadSettings having stored a
		// non-null identifier.
		if (certDefn.getName() != null)
			output.append("certdefn.name = " + certDefn.getName() + "\n");
		if (certDefn.getId() != null)		
			output.append("certdefn.id = " + certDefn.getId() + "\n");
		if (policyCertDn != null) 
			output.append("policycertdn = " + policyCertDn +"\n");
		
		output.append("policycert - Actual Policy Values\n");
		output.append("  Certificate Lifetime Settings\n");
		// Boxed values are printed only when set, while primitives and Strings are always printed,
		// so a null String shows up as the text "null".
		if (lifetime!=null)
			output.append("    cd_lifetime:         " + lifetime +"\n");
		if (lifetimeDays!=null)
			output.append("    cd_lifetimeDays:     " + lifetimeDays +"\n");
		if (privKeyUsage!=null)
			output.append("    cd_privkeyusage:     " + privKeyUsage +"\n");
		// A primitive, so it is always printed; on the default paths it is false.
		output.append("    cd_ignore_userlife:  " + ignoreUserLife +"\n");
		output.append("  certificate publishing settings\n");
		output.append("    cd_publish_policy:   " + publishPolicy +"\n");
		output.append("    cd_publish_revoked:  " + publishRevoked +"\n");
		output.append("    cd_publish_expired:  " + publishExpired +"\n");
		output.append("    cd_publish_dn:       " + publishDN +"\n");
		output.append("    cd_publish_keyupd:   " + publishKeyUpd +"\n");
		output.append("  Certificate Extension Exclusion Settings\n");
		if (excPrivKeyUsage!=null)
			output.append("    cd_exc_privkeyusage:  " + excPrivKeyUsage +"\n");
		if (excBasicConst!=null)
			output.append("    cd_exc_basicconst:    " + excBasicConst +"\n");
		if (excCDP!=null)
			output.append("    cd_exc_cdp:           " + excCDP +"\n");
		if (excEntVersInfo!=null)
			output.append("    cd_exc_entversinfo:   " + excEntVersInfo +"\n");
		if (excSubjKeyId!=null)
			output.append("    cd_exc_subjkeyid:     " + excSubjKeyId +"\n");
		output.append("    cd_exc_subjaltname:   " + excSubjAltName +"\n");
		output.append("    cd_exc_certpol:       " + excCertPol +"\n");				
		output.append("  CMP Control Settings\n");
		output.append("    cd_cmp_override:     " + cmpOverride +"\n");
		if (cmpUnknown!=null)
			output.append("    cd_cmp_unknown:      " + cmpUnknown +"\n");				
		output.append("    cd_cmp_enforce:      " + cmpEnforce +"\n");
		output.append("    cd_cmp_latest_sign:  " + cmpLatestSign +"\n");
		output.append("    cd_cmp_sign_cmp:     " + cmpSignCmp +"\n");
		output.append("    cd_cmp_publish:      " + cmpPublish +"\n");
		output.append("  Key Generation Settings\n");
		if (keyType != null)
			output.append("    cd_key_type:         " + keyType +"\n");
		output.append("    cd_key_backup:       " + keyBackup +"\n");
		output.append("    cd_key_clientgen:    " + keyClientGen +"\n");
		// Always printed; on every load path keyUsage starts from a default, so it is null only if
		// an attribute decoded to null.
		output.append("    cd_key_usage:        " + keyUsage +"\n");
		if (keyCSP != null)	
			output.append("    cd_key_csp:          " + keyCSP +"\n");
		output.append("    cd_key_csp_protect:  " + keyCSPProtect +"\n");
		output.append("    cd_key_csp_export:   " + keyCSPExport +"\n");
		output.append("    cd_key_csp_SCLO:     " + keyCSPForSCLO +"\n");
		// Always printed, so "None" from the defaults still shows up.
		output.append("    cd_piv_container:    " + pivContainer +"\n");
		output.append("  Certificate Update Settings\n");
		// Always printed, including the 0 from the built-in sets and the 50 baseline.
		output.append("    cd_upd_percent:       " + updPercent +"\n");
		output.append("    cd_upd_date_enabled:  " + updDateEnabled +"\n");
		if (updDate != null)
			output.append("    cd_upd_date:          " + updDate +"\n");
		
    	return output.toString();		
	}

	/** Returns the encoded policy certificate of the certificate definition, or null if there is none. */
	public byte[] getEncodedCertDefnPolicyCert() {
		return (policyCertificate == null) ? null : policyCertificate.getEncoded();
	}

	/**
	 * The order of steps matters: identifier and DN first, then the choice of path, then
	 * applyDefaults, then attribute overrides. Reading keyUsage before the publishing attributes
	 * lets their fallbacks depend on it.
	 */
	private void loadSettings(EntrustCertDefnInfo entrustCertDefn) throws CodingException {

		certDefn = entrustCertDefn.getCertdefn();
		policyCertDn = entrustCertDefn.getPolicycertdn();
		ASN1Object policycert = entrustCertDefn.getPolicycert();

		// A present policy certificate takes priority, so a definition named Encryption that
		// carries one is parsed like any other and gets none of the encryption defaults.
		if (policycert != null )
			try {
				policyCertificate = new EntrustPolicyCertificate(policycert);
			}
			catch (Exception ex) {
				// Only the message is kept; this exception is thrown before the outer try, so it
				// does not get the definition-name prefix that attribute errors get.
				throw new CodingException(ex.getMessage());
			}
		else if (encryptionLabel.equalsIgnoreCase(certDefn.getName())) {
			// The early return skips applyDefaults and all attribute parsing, so the built-in set
			// alone defines every field it assigns.
			applyEncryptionDefaults();
			return;
		} else if (verificationLabel.equalsIgnoreCase(certDefn.getName())) {
			applyVerificationDefaults();
			return;
		} else
			throw new CodingException("Certificate-definition policy '" + certDefn.toMessageString() + "' must have a policy certificate set");
			
		// Baseline values go in first, so any attribute absent from the policy certificate keeps
		// its applyDefaults value.
		applyDefaults();

		// Every inner catch turns any exception into a CodingException naming one attribute, and
		// the outer catch below adds the definition name in front of that message.
		try {
		
			// Look for Certificate Lifetime Settings
			Attribute aLifetime = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.lifetime);
			// Each block follows the same pattern: take the first value of the attribute, cast it
			// to the expected ASN.1 type, and unwrap it. An empty value array or a value of
			// another type throws, and the catch reports it as a CodingException; any further
			// values are ignored.
			try {
				// BigInteger.intValue keeps only the low 32 bits, so a decoded 4294967301 (2^32 +
				// 5) would be stored as 5.
				if (aLifetime != null)
					lifetime = new Integer(((BigInteger)((INTEGER)aLifetime.getValue()[0]).getValue()).intValue());
			} 
			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnLifetime' must contain a single INTEGER attribute");
			}

			Attribute aLifetimeDays = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.lifetimeDays);
			try {
				if (aLifetimeDays != null)
					lifetimeDays = new Integer(((BigInteger)((INTEGER)aLifetimeDays.getValue()[0]).getValue()).intValue());
			} 
			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnLifetimeDays' must contain a single INTEGER attribute");
			}

			Attribute aPrivKeyUsage = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.privateKeyUsage);
			try {
				if (aPrivKeyUsage != null)
					privKeyUsage = new Integer(((BigInteger)((INTEGER)aPrivKeyUsage.getValue()[0]).getValue()).intValue());
			} 
			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnPrivateKeyUsage' must contain a single INTEGER attribute");
			}

			Attribute aIgnoreUserLife = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.ignorePerUserLifetime);
			try {
				// The decoded Boolean is unboxed into the primitive flag, so an absent attribute
				// leaves the baseline false.
				if (aIgnoreUserLife != null)
					ignoreUserLife = ((Boolean)((BOOLEAN)aIgnoreUserLife.getValue()[0]).getValue()).booleanValue();
			} 
			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnIgnorePerUserLifetime' must contain a single BOOLEAN attribute");
			}

			// Look for keyUsagePolicy Settings
			Attribute aKeyUsagePolicy = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.keyUsagePolicy);
			// Parsed before the publishing settings because the publishPolicy and publishKeyUpd
			// fallbacks below are computed from keyUsage.
			try {
				if (aKeyUsagePolicy != null )
					keyUsage = (String)((UTF8String)aKeyUsagePolicy.getValue()[0]).getValue();
			} 
			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnKeyUsagePolicy' must contain a single UTF8String attribute");
			}

			//	Look for  Certificate Publishing Settings
			Attribute aPublishPolicy = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.publishPolicy);
			// With no publishPolicy attribute the value follows keyUsage, and the comparison
			// ignores case: an attribute keyUsage of "Encryption" gives "latest", while the
			// baseline "both" gives "none".
			if (aPublishPolicy != null) {
				try {
					publishPolicy = (String)((UTF8String)aPublishPolicy.getValue()[0]).getValue();
				} 
				catch (Exception ex) {
					throw new CodingException("'entrustCertDefnPublishPolicy' must contain a single UTF8String attribute");
				}
			}
			else if (keyUsage.equalsIgnoreCase("encryption"))
				publishPolicy = "latest";
			else
				publishPolicy = "none"; // default for non-encryption key usage

			// Look for SANhandling Settings
			Attribute aSANhandling = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.sanHandling);

			// Absent means "reject"; a present value is taken as-is with no check against a set of
			// allowed strings.
			try {
				if (aSANhandling == null)//default
					m_sanHandling = "reject";
				else
					m_sanHandling = (String)((UTF8String)aSANhandling.getValue()[0]).getValue();
			}

			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnCMPSANHandling' must contain a single UTF8String attribute");
			}


			Attribute aPublishRevoked = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.publishRevoked);
			try {
				// Overrides the baseline true; absent leaves revoked certificates published under
				// applyDefaults.
				if (aPublishRevoked != null)
					publishRevoked = ((Boolean)((BOOLEAN)aPublishRevoked.getValue()[0]).getValue()).booleanValue();
			} 
			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnPublishRevoked' must contain a single BOOLEAN attribute");
			}

			Attribute aPublishExpired = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.publishExpired);
			try {
				if (aPublishExpired != null)
					publishExpired = ((Boolean)((BOOLEAN)aPublishExpired.getValue()[0]).getValue()).booleanValue();
			} 
			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnPublishExpired' must contain a single BOOLEAN attribute");
			}

			Attribute aPublishDN = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.publishDN);
			// Absent leaves the baseline "current".
			try {
				if (aPublishDN != null)
					publishDN = (String)((UTF8String)aPublishDN.getValue()[0]).getValue();
			} 
			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnPublishDN' must contain a single UTF8String attribute");
			}

			Attribute aPublishKeyUpd = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.publishAtKeyUpdate);
			// Like publishPolicy, the fallback depends on keyUsage: true only when keyUsage equals
			// "encryption" ignoring case, so the baseline "both" gives false.
			if (aPublishKeyUpd != null) {
				try {
					publishKeyUpd = ((Boolean)((BOOLEAN)aPublishKeyUpd.getValue()[0]).getValue()).booleanValue();
				}
				catch (Exception ex) {
					throw new CodingException("'entrustCertDefnPublishAtKeyUpdate' must contain a single BOOLEAN attribute");
				}
			}
			else
				publishKeyUpd = keyUsage.equalsIgnoreCase("encryption") ? true : false;// default for non-encryption key usage is false

			// Look for Certificate Extensions Settings
			Attribute aExcPrivKeyUsage = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.excludePrivateKeyUsage);
			// Stored as the boxed Boolean without unboxing, so an absent attribute keeps the null
			// that applyDefaults set.
			try {
				if (aExcPrivKeyUsage != null)
					excPrivKeyUsage = (Boolean)((BOOLEAN)aExcPrivKeyUsage.getValue()[0]).getValue();
			} 
			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnExcludePrivateKeyUsage' must contain a single BOOLEAN attribute");
			}

			Attribute aExcBasicConst = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.excludeBasicConstraints);
			try {

				if (aExcBasicConst != null)
					excBasicConst = (Boolean)((BOOLEAN)aExcBasicConst.getValue()[0]).getValue();
			} 
			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnExcludeBasicConstraints' must contain a single BOOLEAN attribute");
			}

			Attribute aExcCDP = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.excludeCDP);
			try {
				if (aExcCDP != null)
					excCDP = (Boolean)((BOOLEAN)aExcCDP.getValue()[0]).getValue();
			}
			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnExcludeCDP' must contain a single BOOLEAN attribute");
			}

			Attribute aExcEntVersInfo = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.excludeEntrustVersInfo);
			try {
				if (aExcEntVersInfo != null)
					excEntVersInfo = (Boolean)((BOOLEAN)aExcEntVersInfo.getValue()[0]).getValue();
			}
			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnExcludeEntrustVersInfo' must contain a single BOOLEAN attribute");
			}

			Attribute aExcSubjKeyId = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.excludeSubjectKeyId);
			try {
				if (aExcSubjKeyId != null)
					excSubjKeyId = (Boolean)((BOOLEAN)aExcSubjKeyId.getValue()[0]).getValue();
			} 
			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnExcludeSubjectKeyId' must contain a single BOOLEAN attribute");
			}

			Attribute aExcSubjAltName = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.excludeSubjectAltName);
			try {
				// This assignment unboxes into a primitive field, unlike the boxed exclusion flags
				// above.
				if (aExcSubjAltName != null)
					excSubjAltName = (Boolean)((BOOLEAN)aExcSubjAltName.getValue()[0]).getValue();
			} 
			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnExcludeSubjectAltName' must contain a single BOOLEAN attribute");
			}

			Attribute aExcCertPol = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.excludeCertPolicy);
			try {
				if (aExcCertPol != null)
					excCertPol = (Boolean)((BOOLEAN)aExcCertPol.getValue()[0]).getValue();
			}
			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnExcludeCertPolicy' must contain a single BOOLEAN attribute");
			}

			// CMP Settings
			Attribute aCMPOverride = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.allowCMPOverride);
			// The CMP flags other than cmpUnknown are primitives, so present values are unboxed
			// and absent ones keep the baseline (override true, latest signing true, the rest
			// false).
			try {
				if (aCMPOverride != null)
					cmpOverride = (Boolean)((BOOLEAN)aCMPOverride.getValue()[0]).getValue();
			}
			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnAllowCMPOverride' must contain a single BOOLEAN attribute");
			}

			Attribute aCMPunknown = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.allowUnknownExtensions);
			// Kept boxed, so without the attribute it stays null on this path and toString omits
			// it.
			try {
				if (aCMPunknown != null)
					cmpUnknown = (Boolean)((BOOLEAN)aCMPunknown.getValue()[0]).getValue();
			}
			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnAllowUnknownExtensions' must contain a single BOOLEAN attribute");
			}

			Attribute aCMPEnforce = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.enforceClientPolicy);
			try {
				if (aCMPEnforce != null)
					cmpEnforce = (Boolean)((BOOLEAN)aCMPEnforce.getValue()[0]).getValue();
			}
			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnEnforceClientPolicy' must contain a single BOOLEAN attribute");
			}

			Attribute aCMPLatestSign = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.latestCMPSigning);
			try {
				if (aCMPLatestSign != null)
					cmpLatestSign = (Boolean)((BOOLEAN)aCMPLatestSign.getValue()[0]).getValue();
			}
			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnLatestCMPSigning' must contain a single BOOLEAN attribute");
			}

			Attribute aCMPSignCMP = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.useCMPSigning);
			try {
				if (aCMPSignCMP != null)
					cmpSignCmp = (Boolean)((BOOLEAN)aCMPSignCMP.getValue()[0]).getValue();
			}
			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnUseCMPSigning' must contain a single BOOLEAN attribute");
			}

			Attribute aCMPPublish = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.allowCMPPublish);
			try {
				if (aCMPPublish != null)
					cmpPublish = (Boolean)((BOOLEAN)aCMPPublish.getValue()[0]).getValue();
			}
			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnAllowCMPPublish' must contain a single BOOLEAN attribute");
			}

			// Key Generation Settings
			Attribute aKeyType = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.keyType);
			try {
				// Absent leaves null, and toString then omits the key-type line.
				if (aKeyType != null)
					keyType = (String)((UTF8String)aKeyType.getValue()[0]).getValue();
			}
			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnKeyType' must contain a single UTF8String attribute");
			}

			Attribute aKeyBackup = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.keyBackup);
			try {
				if (aKeyBackup != null)
					keyBackup = (Boolean)((BOOLEAN)aKeyBackup.getValue()[0]).getValue();
			}
			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnKeyBackup' must contain a single BOOLEAN attribute");
			}

			Attribute aKeyClientGen = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.keyClientGenerated);
			try {
				if (aKeyClientGen != null)
					keyClientGen = (Boolean)((BOOLEAN)aKeyClientGen.getValue()[0]).getValue();
			}
			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnKeyClientGenerated' must contain a single BOOLEAN attribute");
			}

			Attribute aKeyCSP = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.keyCSP);
			try {
				// Absent leaves null on this path, whereas the built-in sets use an empty string,
				// which toString does print.
				if (aKeyCSP != null)
					keyCSP = (String)((UTF8String)aKeyCSP.getValue()[0]).getValue();
			}
			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnKeyCSP' must contain a single UTF8String attribute");
			}

			Attribute aKeyCSPProtect = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.keyCSPProtect);
			try {
				if (aKeyCSPProtect != null)

					keyCSPProtect = (Boolean)((BOOLEAN)aKeyCSPProtect.getValue()[0]).getValue();
			}
			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnKeyCSPProtect' must contain a single BOOLEAN attribute");
			}

			Attribute aKeyCSPExport = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.keyCSPExport);
			try {
				if (aKeyCSPExport != null)
					keyCSPExport = (Boolean)((BOOLEAN)aKeyCSPExport.getValue()[0]).getValue();
			}
			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnKeyCSPExport' must contain a single BOOLEAN attribute");
			}

			Attribute aKeyCSPForSCLO = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.keyCSPForSCLO);
			try {
				if (aKeyCSPForSCLO != null)
					keyCSPForSCLO = (Boolean)((BOOLEAN)aKeyCSPForSCLO.getValue()[0]).getValue();
			}
			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnKeyCSPForSCLO' must contain a single BOOLEAN attribute");
			}

			Attribute aPivContainer = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.pivContainer);
			try {
				if (aPivContainer != null)
					pivContainer = (String)((UTF8String)aPivContainer.getValue()[0]).getValue();
			}
			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnPivContainer' must contain a single UTF8String attribute");
			}

			// Certificate Update Settings
			Attribute aUpdPercent = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.updatePercent);
			// Narrowed with intValue like the lifetime values; absent keeps the baseline 50.
			try {
				if (aUpdPercent != null)
					updPercent = ((BigInteger)((INTEGER)aUpdPercent.getValue()[0]).getValue()).intValue();
			}
			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnUpdatePercent' must contain a single INTEGER attribute");
			}

			Attribute aUpdDateEnabled = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.enableUpdateDate);
			try {
				if (aUpdDateEnabled != null)
					updDateEnabled = (Boolean)((BOOLEAN)aUpdDateEnabled.getValue()[0]).getValue();
			}
			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnEnableUpdateDate' must contain a single BOOLEAN attribute");
			}

			Attribute aUpdDate = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.updateDate);
			try {
				// ChoiceOfTime wraps the first value and converts it to a Date; anything it cannot
				// take is reported as not being a UTCTime.
				if (aUpdDate != null)				
					updDate = new ChoiceOfTime(aUpdDate.getValue()[0]).getDate();
			}
			catch (Exception ex) {
				throw new CodingException("'entrustCertDefnUpdateDate' must contain a single UTCTime attribute");
			}

		}
		catch (CodingException ex) {
			// This message names the definition and carries the message naming the attribute that failed.
			throw new CodingException("Error decoding certificate-definition policy certificate attribute for '" + certDefn.toMessageString() + "' - " + ex.getMessage());
		}
	}

	/**
	 * Baseline for the policy-certificate path only; it sets the boxed fields to null to mean not
	 * set and gives every other field the value used when its attribute is absent.
	 */
	private void applyDefaults() {
		// Certificate Lifetime Settings
		lifetime = null;
		lifetimeDays = null;
		privKeyUsage = null;
		ignoreUserLife = false;		

		// Certificate Publishing Settings
		publishPolicy = "none";
		// Revoked and expired certificates are published by default on this path, unlike the
		// verification set.
		publishRevoked = true;
		publishExpired = true;
		publishDN = "current";
		publishKeyUpd = false;
			
		// Certificate Extensions Settings
		excPrivKeyUsage = null;
		excBasicConst = null;
		excCDP = null;
		excEntVersInfo = null;
		excSubjKeyId = null;
		excSubjAltName = false;
		excCertPol = false;

		// CMP Settings
		cmpOverride = true;
		// Left null so that toString omits the line unless the attribute supplies a value.
		cmpUnknown = null;
		cmpEnforce = false;
		cmpLatestSign = true;
		cmpSignCmp = false;
		cmpPublish = false;

		// Key Generation Settings
		keyType = null;
		keyBackup = false;
		keyClientGen = true;
		// The value "both" matches neither publishing fallback, which is why a parsed definition
		// without a keyUsage attribute gets publishPolicy "none" and publishKeyUpd false.
		keyUsage = "both";
		keyCSP = null;
		keyCSPProtect = true;
		keyCSPExport = false;
		pivContainer = "None";
	
		// Certificate Update Settings
		updPercent = 50;
		// Update-by-date is off by default, and updDate stays null until the attribute sets it.
		updDateEnabled = false;
		updDate = null;
	}

	/**
	 * Complete settings for a definition named Encryption with no policy certificate.
	 * policyCertificate stays null and m_sanHandling is left unset.
	 */
	private void applyEncryptionDefaults() {
		lifetime = new Integer(36);		
		lifetimeDays = null;
		privKeyUsage = new Integer(70);
		ignoreUserLife = false;

		// Certificate Publishing Settings
		publishPolicy = "latest";
		publishRevoked = true;
		publishExpired = true;
		publishDN = "match";
		// The publishing choices here match what the parse-path fallbacks give for keyUsage
		// "encryption": "latest" and true.
		publishKeyUpd = true;	
			
		// Certificate Extensions Settings
		excPrivKeyUsage = Boolean.FALSE;
		excBasicConst = Boolean.FALSE;
		excCDP = Boolean.FALSE;
		excEntVersInfo = Boolean.FALSE;
		excSubjKeyId = Boolean.FALSE;
		excSubjAltName = false;
		excCertPol = false;

		// CMP Settings
		cmpOverride = true;
		cmpUnknown = Boolean.FALSE;
		cmpEnforce = false;
		cmpLatestSign = true;
		cmpSignCmp = false;
		cmpPublish = false;

		// Key Generation Settings
		keyType = null;
		// Key backup is on and client key generation is off, the reverse of the verification set.
		keyBackup = true;
		keyClientGen = false;
		keyUsage = "encryption";
		// An empty string rather than null, so toString prints the key CSP line with an empty
		// value.
		keyCSP = "";
		keyCSPProtect = true;
		keyCSPExport = false;
		pivContainer = "None";

		
		// Certificate Update Settings
		updPercent = 0;
		// Update-by-date is disabled even though updDate gets a fixed value on the next line.
		updDateEnabled = false;
		// A fixed instant from a literal millisecond count, the same in both built-in sets.
		updDate = new Date(946684800000l);
	}

	/**
	 * Complete settings for a definition named Verification with no policy certificate. It shares
	 * lifetime, exclusions and update settings with the encryption set and differs in publishing,
	 * key handling and CMP signing.
	 */
	private void applyVerificationDefaults() {
		lifetime = new Integer(36);		
		lifetimeDays = null;
		privKeyUsage = new Integer(70);
		ignoreUserLife = false;

		// Certificate Publishing Settings
		publishPolicy = "none";
		// Nothing is published here: revoked, expired and key-update publishing are all off, and
		// publishPolicy is "none".
		publishRevoked = false;
		publishExpired = false;
		publishDN = "match";
		publishKeyUpd = false;

		
		// Certificate Extensions Settings
		excPrivKeyUsage = Boolean.FALSE;
		excBasicConst = Boolean.FALSE;
		excCDP = Boolean.FALSE;
		excEntVersInfo = Boolean.FALSE;
		excSubjKeyId = Boolean.FALSE;
		excSubjAltName = false;
		excCertPol = false;

		// CMP Settings
		cmpOverride = true;
		cmpUnknown = Boolean.FALSE;
		cmpEnforce = false;
		cmpLatestSign = true;
		// The only CMP flag that differs from the encryption set: CMP signing is turned on.
		cmpSignCmp = true;
		cmpPublish = false;

		// Key Generation Settings
		keyType = null;
		keyBackup = false;
		// Keys are generated by the client and not backed up, with keyUsage fixed to
		// "verification".
		keyClientGen = true;
		keyUsage = "verification";
		keyCSP = "";
		keyCSPProtect = true;
		keyCSPExport = false;
		pivContainer = "None";
		
		// Certificate Update Settings
		updPercent = 0;
		updDateEnabled = false;
		// Same fixed update date as the encryption set, again with update-by-date disabled.
		updDate = new Date(946684800000l);
	}

}
