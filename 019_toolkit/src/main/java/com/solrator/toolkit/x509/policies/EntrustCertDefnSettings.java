/*
 * Flattens a certificate-definition policy, taken from an EntrustCertDefnInfo, into typed fields
 * that callers read through getters. The constructor runs load. If the definition has no policy
 * certificate and is named Encryption or Verification, load copies a fixed default set. Otherwise
 * it resets to generic defaults and then overwrites each field from the matching attribute of the
 * wrapped PolicyCertificate. On that policy-certificate path, boxed Integer and Boolean fields
 * stay null when their attribute is absent, and toString prints them only when set. Decoding
 * failures surface as CodingException, and no method changes the fields after construction, though
 * m_sanHandling is public.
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

/**
 * A convenient wrapper for EntrustCertDefnInfo structures
 *
 */

public class EntrustCertDefnSettings{

   /**
    * Matched case-insensitively against the certdefn name in load, so "encryption" or "ENCRYPTION"
    * also selects the built-in encryption defaults when no policy certificate is present.
    */
   private static final String ENCRYPTION = "Encryption";
   /**
    * Same case-insensitive match as ENCRYPTION, selecting applyVerificationDefaults instead.
    */
   private static final String VERIFICATION = "Verification";

   /**
    * Identifier of the definition copied from the input; load's error messages and toString
    * dereference it without a null check.
    */
   private EntrustCertInfoId certdefn;
   private Name policycertdn;
   /**
    * Set only when the input carries a policy certificate; it stays null on the Encryption and
    * Verification default path, and getAttribute and getEncodedCertDefnPolicyCert then return
    * null.
    */
   private PolicyCertificate policyCertificate;

   // The actual policy values
   private Integer lifetime;
   /**
    * Boxed so that null can mean the lifetime or private-key-usage attribute was absent;
    * resetDefaults clears both to null, while the two built-in default sets use 36 and 70.
    */
   private Integer privKeyUsage;
   /**
    * Primitive, so an absent attribute leaves the false written by resetDefaults rather than null.
    */
   private boolean ignoreUserLife;
   /**
    * Text value such as "none" or "latest"; when its attribute is absent the value depends on
    * keyUsage, which is why load reads keyUsage first.
    */
   private String  publishPolicy;
   /**
    * resetDefaults sets this and publishExpired to true, so both stay on unless an attribute turns
    * them off; the verification defaults turn both off.
    */
   private boolean publishRevoked;
   private boolean publishExpired;
   private String  publishDN;
   private boolean publishKeyUpd;
   /**
    * These boxed exclusion flags, like cmpUnknown, use null for an absent attribute in the
    * policy-certificate path; toString skips them when null, unlike the primitive booleans, which
    * always print.
    */
   private Boolean excPrivKeyUsage;
   private Boolean excBasicConst;
   private Boolean excCdp;
   private Boolean excEntVersInfo;
   private Boolean excSubjKeyId;
   private boolean excSubjAltName;
   private boolean excCertPol;
   private boolean cmpOverride;
   private Boolean cmpUnknown;
   private boolean cmpEnforce;
   private boolean cmpLatestSign;
   private boolean cmpSignCmp;
   private boolean cmpPublish;
   /**
    * Stays null unless an attribute sets it; both built-in default sets also leave it null.
    */
   private String  keyType;
   private boolean keyBackup;
   private boolean keyClientGen;
   /**
    * Defaults to "both" in resetDefaults; load compares it case-insensitively with "encryption" to
    * pick fallbacks for publishPolicy and publishKeyUpd.
    */
   private String  keyUsage;
   /**
    * null after resetDefaults but non-null under both built-in default sets, so toString lists it
    * only in the latter case or when an attribute set it.
    */
   private String  keyCSP;
   private boolean keyCSPProtect;
   private boolean keyCSPExport;
   /**
    * Neither resetDefaults nor the two built-in default methods assign this, so it keeps Java's
    * initial false unless its attribute is present.
    */
   private boolean keyCSPForSCLO;
   private String pivContainer;
   /**
    * 50 after resetDefaults and 0 under both built-in default sets.
    */
   private int updPercent;
   private boolean updDateEnabled;
   /**
    * null after resetDefaults, so toString omits it unless an updateDate attribute is present; the
    * built-in defaults set a fixed instant.
    */
   private Date updDate;
   /**
    * Public and writable by callers; load sets it to "reject" when its attribute is absent, but
    * only on the policy-certificate path, so it stays null under the Encryption and Verification
    * defaults.
    */
   public String m_sanHandling;

   // ************************************************************************************

   public EntrustCertDefnSettings (EntrustCertDefnInfo rootCertDefn)
      throws CodingException
   {
      // A failed load propagates out of the constructor, so no instance exists whose policy
      // decoding stopped part way.
      load(rootCertDefn);
   }

   /**
    * Returns the certdefn.
    */
   public EntrustCertInfoId getCertdefn () {
      return certdefn;
   }

   /**
    * Returns the policycertdn.
    */
   public Name getPolicycertdn () {
      return policycertdn;
   }

   /**
    * Package-private access to the same object as policyCertificate, typed as the base PolicyCert;
    * null when the built-in defaults were applied.
    */
   PolicyCert getPolicyCert() {
       return policyCertificate;
   }

   public Attribute getAttribute(ObjectID oID) {
       // No policy certificate means the settings came from the Encryption or Verification
       // defaults, which have no attributes to look up.
       if (policyCertificate == null){
           return null;
       }
       // Delegates to the wrapped certificate, so callers can read attributes that this class does
       // not map to a field.
       return policyCertificate.getAttribute(oID);
   }

   /**
    * Returns the value of the lifetime policy setting.
    */
   public Integer getLifetime () {
      // null means the policy certificate had no lifetime attribute; both built-in default sets
      // give 36.
      return lifetime;
   }

   /**
    * Returns the private key usage policyv setting
    */
   public Integer getPrivKeyUsage () {
      return privKeyUsage;
   }

   /**
    * Returns the ignorePerUserLifetime policy setting.
    */
   public boolean isIgnoreUserLife () {
      return ignoreUserLife;
   }

   /**
    * Returns the policy publish policy setting, such as "none" or "latest".
    */
   public String getPublishPolicy () {
      return publishPolicy;
   }

   /**
    * Returns revoked certificate publishing setting
    */
   public boolean isPublishRevoked () {
      return publishRevoked;
   }

   /**
    * Returns expired certificate publication setting
    */
   public boolean isPublishExpired () {
      return publishExpired;
   }

   /**
    * Returns DN publishing setting, such as "current" or "match".
    */
   public String getPublishDN () {
      return publishDN;
   }

   /**
    * Returns key update publishing policy setting.
    */
   public boolean isPublishKeyUpd () {
      return publishKeyUpd;
   }

   /**
    * Returns exclude privatekeyUsage policy setting.
    */
   public Boolean getExcPrivKeyUsage () {
      // Tri-state: null for an absent attribute, otherwise the BOOLEAN's value; both built-in
      // default sets give false.
      return excPrivKeyUsage;
   }

   /**
    * Returns exclude basic const policy setting.
    */
   public Boolean getExcBasicConst () {
      return excBasicConst;
   }

   /**
    * Returns exclude CDP policy setting.
    */
   public Boolean getExcCDP () {
      return excCdp;
   }

   /**
    * Returns exclude EntrustVersInfo policy setting.
    */
   public Boolean getExcEntVersInfo () {
      return excEntVersInfo;
   }

   /**
    * Returns exclude subject key policy setting.
    */
   public Boolean getExcSubjKeyId () {
      return excSubjKeyId;
   }

   /**
    * Returns exclude cert policy setting.
    */
   public boolean isExcCertPol () {
      return excCertPol;
   }

   /**
    * Returns exclude subject alt name policy setting.
    */
   public boolean isExcSubjAltName () {
      return excSubjAltName;
   }

   /**
    * Returns cmp override policy setting.
    */
   public boolean isCMPOverride () {
      return cmpOverride;
   }

   /**
    * Returns cmp allow unknown extension policy setting.
    */
   public Boolean getCMPUnknown () {
      // null when a policy certificate lacks the allowUnknownExtensions attribute; false under
      // both built-in default sets.
      return cmpUnknown;
   }
   /**
    * Returns CMP client enforced policy setting.
    */
   public boolean isCMPEnforce () {
      return cmpEnforce;
   }

   /**
    * Returns CMP latest signing policy setting.
    */
   public boolean isCMPLatestSign () {
      return cmpLatestSign;
   }

   /** Returns  CMP signing policy setting */
   public boolean isCMPSignCMP () {
      return cmpSignCmp;
   }

   /**  Returns CMP publish policy setting. */
   public boolean isCMPPublish () {
      return cmpPublish;
   }

   /**   Returns key type policy setting */
   public String getKeyType () {
      return keyType;
   }

   /**    Returns key backup policy setting */
   public boolean isKeyBackup () {
      return keyBackup;
   }

   /** Returns client generated key policy setting */
   public boolean isKeyClientGen () {
      return keyClientGen;
   }

   /**   Returns key usage policy setting */
   public String getKeyUsage () {
      return keyUsage;
   }

   /**  Returns  key CSP name policy setting */
   public String getKeyCSP () {
      return keyCSP;
   }

   /** Returns key CSP protect policy setting */
   public boolean isKeyCSPProtect () {
      return keyCSPProtect;
   }

   /** Returns SCLO support the policy setting */
   public boolean isKeyCSPForSCLO () {
      return keyCSPForSCLO;
   }

   /** Returns key CSP export policy setting */
   public boolean isKeyCSPExport () {
      return keyCSPExport;
   }



   /** Returns PIV container policy setting. */
   public String getPivContainer () {
      return pivContainer;
   }

   /** Returns update percent life event.*/
   public int getUpdPercent () {
      return updPercent;
   }

   /** Returns update date life event */
   public boolean isUpdDateEnabled () {
      return updDateEnabled;
   }

   /**  Returns update date*/
   public Date getUpdDate () {
      return updDate;
   }

   // ************************************************************************************

   /**
    * dumps the content of this object as a string.
    */
   public String toString() {
      // Builds one line per setting under section headings. Boxed settings and a few strings print
      // only when non-null, while primitives and the remaining strings always print.
      StringBuffer sb = new StringBuffer( );

      // Relies on load having set certdefn from the input before any call to toString.
      if(certdefn.getName() != null)
             sb.append("certdefn.name = " + certdefn.getName() + "\n");

      if(certdefn.getId() != null)
             sb.append("certdefn.id = " + certdefn.getId() + "\n");

      if(policycertdn != null)
             sb.append("policycertdn = " + policycertdn + "\n");

      sb.append("policycert - Actual Policy Values" + "\n");

      sb.append("  Certificate Lifetime Settings" + "\n");
      if(lifetime != null)
             sb.append("    cd_lifetime:         " + lifetime + "\n");

      if(privKeyUsage != null)
             sb.append("    cd_privkeyusage:     " + privKeyUsage + "\n");

      sb.append("    cd_ignore_userlife:  " + ignoreUserLife + "\n");

      sb.append("  certificate publishing settings" + "\n");
      sb.append("    cd_publish_policy:   " + publishPolicy + "\n");
      sb.append("    cd_publish_revoked:  " + publishRevoked + "\n");
      sb.append("    cd_publish_expired:  " + publishExpired + "\n");
      sb.append("    cd_publish_dn:       " + publishDN + "\n");
      sb.append("    cd_publish_keyupd:   " + publishKeyUpd + "\n");

      sb.append("  Certificate Extension Exclusion Settings" + "\n");
      if(excPrivKeyUsage != null)
         sb.append("    cd_exc_privkeyusage:  " + excPrivKeyUsage + "\n");
      if(excBasicConst != null)
         sb.append("    cd_exc_basicconst:    " + excBasicConst + "\n");
      if(excCdp != null)
         sb.append("    cd_exc_cdp:           " + excCdp + "\n");
      if(excEntVersInfo != null)
         sb.append("    cd_exc_entversinfo:   " + excEntVersInfo + "\n");
      if(excSubjKeyId != null)
         sb.append("    cd_exc_subjkeyid:     " + excSubjKeyId + "\n");
      sb.append("    cd_exc_subjaltname:   " + excSubjAltName + "\n");
      sb.append("    cd_exc_certpol:       " + excCertPol + "\n");

      sb.append("  CMP Control Settings" + "\n");
      sb.append("    cd_cmp_override:     " + cmpOverride + "\n");
      if(cmpUnknown != null)
         sb.append("    cd_cmp_unknown:      " + cmpUnknown + "\n");
      sb.append("    cd_cmp_enforce:      " + cmpEnforce + "\n");
      sb.append("    cd_cmp_latest_sign:  " + cmpLatestSign + "\n");
      sb.append("    cd_cmp_sign_cmp:     " + cmpSignCmp + "\n");
      sb.append("    cd_cmp_publish:      " + cmpPublish + "\n");

      sb.append("  Key Generation Settings" + "\n");
      if(keyType != null)
                 sb.append("    cd_key_type:         " + keyType + "\n");
      sb.append("    cd_key_backup:       " + keyBackup + "\n");
      sb.append("    cd_key_clientgen:    " + keyClientGen + "\n");
      sb.append("    cd_key_usage:        " + keyUsage + "\n");
      if(keyCSP != null)
                 sb.append("    cd_key_csp:          " + keyCSP + "\n");
      sb.append("    cd_key_csp_protect:  " + keyCSPProtect + "\n");
      sb.append("    cd_key_csp_export:   " + keyCSPExport + "\n");
      sb.append("    cd_key_csp_SCLO:     " + keyCSPForSCLO + "\n");
      sb.append("    cd_piv_container:    " + pivContainer + "\n");

      sb.append("  Certificate Update Settings" + "\n");
      sb.append("    cd_upd_percent:       " + updPercent + "\n");
      sb.append("    cd_upd_date_enabled:  " + updDateEnabled + "\n");
      // Only the built-in defaults or an updateDate attribute leave updDate non-null.
      if(updDate != null)
		  sb.append("    cd_upd_date:          " + updDate + "\n");
      return sb.toString();

	}

    /**
    * Returns the encoded policy certificate, or null if there is none.
    */
   public byte[] getEncodedCertDefnPolicyCert() {
       // Delegates to the wrapped certificate; null on the built-in default path.
       return policyCertificate==null ? null: policyCertificate.getEncoded();
   }

   // ************************************************************************************

   /**
    * load this object from an EntrustCertDefnInfo
    */
   private void load(EntrustCertDefnInfo rootCertDefn)
      throws CodingException
   {
      // These reads happen before the branch, so certdefn and policycertdn are set on every path,
      // including the one that throws for a missing policy certificate.
      certdefn = rootCertDefn.getCertdefn();
      policycertdn = rootCertDefn.getPolicycertdn();
      ASN1Object pc = rootCertDefn.getPolicycert();
	  /*
	   * Without a policy certificate only the certificate-definition policies
	   * "Encryption" and "Verification" are accepted; they get default values.
       */
	   if (pc != null) {
	     try {
	         // Any failure while wrapping the ASN.1 object is rethrown as CodingException carrying
	         // only the original message, so the cause's type and stack trace are not kept.
	         this.policyCertificate = new PolicyCertificate(pc);
	      } catch (Exception t) {
	         throw new CodingException(t.getMessage());
	      }
      } else {
    	  try {
			// Case-insensitive match on the definition name. Each branch returns right after its
			// defaults, skipping resetDefaults and all attribute parsing, so policyCertificate
			// stays null. For example, a name of "verification" reaches applyVerificationDefaults.
			if (ENCRYPTION.equalsIgnoreCase(certdefn.getName())) {
		    	   applyEncryptionDefaults();
		      	  return;
		    	} else if (VERIFICATION.equalsIgnoreCase(certdefn.getName())) {
		    	   applyVerificationDefaults();
		    	   return;
		    	}
			} catch (Exception t) {
				// Rethrows whatever the name checks or default methods raised, unchanged.
				throw t;
			}
		    	  // Reached only when there is no policy certificate and the name matched neither
		    	  // built-in policy.
		    	  throw new CodingException("Certificate-definition policy '" + certdefn.toMessageString()
		                    + "' must have a policy certificate set");
      }

      // Runs only on the policy-certificate path and must come before parsing: each absent
      // attribute keeps the value set here, and keyUsage must already be "both" before the publish
      // fallbacks test it.
      resetDefaults();
      // Build the EntrustCertDefn

      try {
         // validate and stuff entrustCertDefnLifetime attribute
         Attribute a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.lifetime);
         // Only the first value of the attribute is read. A first value of another type, or no
         // value at all, raises an exception that becomes a CodingException with this message. The
         // same pattern repeats for every attribute below.
         try {
            if ( a != null )
               lifetime = new Integer(((BigInteger)((INTEGER)a.getValue()[0]).getValue()).intValue());

         } catch( Exception t ) {
            throw new CodingException("'entrustCertDefnLifetime' must contain a single INTEGER attribute");
         }

         // validate and stuff entrustCertDefnPrivateKeyUsage attribute
         a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.privateKeyUsage);
         try {
            if ( a != null )
               privKeyUsage = new Integer(((BigInteger)((INTEGER)a.getValue()[0]).getValue()).intValue());

         } catch( Exception t ) {
            throw new CodingException("'entrustCertDefnPrivateKeyUsage' must contain a single INTEGER attribute");
         }

         // validate and stuff entrustCertDefnIgnorePerUserLifetime attribute
         a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.ignorePerUserLifetime);
         try {
            if ( a != null )
               ignoreUserLife =  ((Boolean)((BOOLEAN)a.getValue()[0]).getValue()).booleanValue();

         } catch( Exception t ) {
            throw new CodingException("'entrustCertDefnIgnorePerUserLifetime' must contain a single BOOLEAN attribute");
         }


         // load the keyUsage value, we'll need it later
         a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.keyUsagePolicy);
         // Read before publishPolicy and publishAtKeyUpdate because their fallback values depend
         // on it.
         try {
            if ( a != null )
               keyUsage =  (String)((UTF8String)a.getValue()[0]).getValue();

         } catch( Exception t ) {
            throw new CodingException("'entrustCertDefnKeyUsagePolicy' must contain a single UTF8String attribute");
         }


         //
         // validate and stuff entrustCertDefnPublishPolicy attribute
         //
         a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.publishPolicy);

         // The test ignores letter case, so "Encryption" also yields "latest"; the reset value
         // "both" yields "none".
         if ( a == null ) {
            // if we have an encryption key usage, then we must have "latest" publish policy
            if ( keyUsage.equalsIgnoreCase("encryption"))
               publishPolicy = "latest";
            else
               publishPolicy = "none";
         }
         else {
            try {
               publishPolicy = (String)((UTF8String)a.getValue()[0]).getValue();
            } catch( Exception t ) {
               throw new CodingException("'entrustCertDefnPublishPolicy' must contain a single UTF8String attribute");
            }
         }

         //Get SAN Handling policy
         a= policyCertificate.getAttribute(ObjectID.EntrustCertDefn.sanHandling);
         try
         {
        	 // An absent SAN-handling attribute falls back to "reject"; resetDefaults has no entry
        	 // for this field, so the fallback lives here.
        	 if(a==null)
        		 m_sanHandling="reject";
        	 else
        		 m_sanHandling =(String)((UTF8String)a.getValue()[0]).getValue();
         }
         catch (Exception t)
         {
        	 throw new CodingException("'entrustCertDefnCMPSANHandling' must contain a single UTF8String attribute");
         }


         //
         // validate and stuff entrustCertDefnPublishRevoked attribute
         //
         a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.publishRevoked);
         try {
            if ( a != null )
               publishRevoked = ((Boolean)((BOOLEAN)a.getValue()[0]).getValue()).booleanValue();
         } catch( Exception t ) {
            throw new CodingException("'entrustCertDefnPublishRevoked' must contain a single BOOLEAN attribute");
         }

         //
         // validate and stuff entrustCertDefnPublishExpired attribute
         //
         a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.publishExpired);
         try {
            if ( a != null )
               publishExpired =  ((Boolean)((BOOLEAN)a.getValue()[0]).getValue()).booleanValue();
         } catch( Exception t ) {
            throw new CodingException("'entrustCertDefnPublishExpired' must contain a single BOOLEAN attribute");
         }

         //
         // validate and stuff entrustCertDefnPublishDN attribute
         //
         a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.publishDN);
         try {
            if ( a != null )
               publishDN = (String)((UTF8String)a.getValue()[0]).getValue();
         } catch( Exception t ) {
            throw new CodingException("'entrustCertDefnPublishDN' must contain a single UTF8String attribute");
         }

         //
         // validate and stuff entrustCertDefnPublishAtKeyUpdate attribute
         //
         a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.publishAtKeyUpdate);
         // Same keyUsage test as the publish policy: with keyUsage "Encryption" and no attribute
         // the result is true, and with "both" it is false.
         if ( a == null ) {
            // if we have an encryption key usage, then we must publish on key update
            if ( keyUsage.equalsIgnoreCase("encryption"))
               publishKeyUpd = true;
            else
               publishKeyUpd = false;
         }
         else {
            try {
               publishKeyUpd = ((Boolean)((BOOLEAN)a.getValue()[0]).getValue()).booleanValue();
            } catch( Exception t ) {
               throw new CodingException("'entrustCertDefnPublishAtKeyUpdate' must contain a single BOOLEAN attribute");
            }
         }

         //
         // validate and stuff entrustCertDefnExcludePrivateKeyUsage attribute
         //
         a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.excludePrivateKeyUsage);
         // Kept boxed, so an absent attribute leaves the null set by resetDefaults; the next four
         // exclusion flags and allowUnknownExtensions work the same way.
         try {
            if ( a != null )
               excPrivKeyUsage = (Boolean)((BOOLEAN)a.getValue()[0]).getValue();
         } catch( Exception t ) {
            throw new CodingException("'entrustCertDefnExcludePrivateKeyUsage' must contain a single BOOLEAN attribute");
         }

         //
         // validate and stuff entrustCertDefnExcludeBasicConstraints attribute
         //
         a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.excludeBasicConstraints);
         try {
            if ( a != null )
               excBasicConst = (Boolean)((BOOLEAN)a.getValue()[0]).getValue();
         } catch( Exception t ) {
            throw new CodingException("'entrustCertDefnExcludeBasicConstraints' must contain a single BOOLEAN attribute");
         }

         //
         // validate and stuff entrustCertDefnExcludeCDP attribute
         //
         a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.excludeCDP);
         try {
            if ( a != null )
               excCdp = (Boolean)((BOOLEAN)a.getValue()[0]).getValue();
         } catch( Exception t ) {
            throw new CodingException("'entrustCertDefnExcludeCDP' must contain a single BOOLEAN attribute");
         }

         //
         // validate and stuff entrustCertDefnExcludeEntrustVersInfo attribute
         //
         a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.excludeEntrustVersInfo);
         try {
            if ( a != null )
               excEntVersInfo = (Boolean)((BOOLEAN)a.getValue()[0]).getValue();
         } catch( Exception t ) {
            throw new CodingException("'entrustCertDefnExcludeEntrustVersInfo' must contain a single BOOLEAN attribute");
         }

         //
         // validate and stuff entrustCertDefnExcludeSubjectKeyId attribute
         //
         a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.excludeSubjectKeyId);
         try {
            if ( a != null )
               excSubjKeyId = (Boolean)((BOOLEAN)a.getValue()[0]).getValue();
         } catch( Exception t ) {
            throw new CodingException("'entrustCertDefnExcludeSubjectKeyId' must contain a single BOOLEAN attribute");
         }

         //
         // validate and stuff entrustCertDefnExcludeSubjectAltName attribute
         //
         a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.excludeSubjectAltName);
         // Unboxed into a primitive, so an absent attribute leaves false instead of null; the
         // certificate-policy flag below is handled the same way.
         try {
            if ( a != null )
               excSubjAltName = ((Boolean)((BOOLEAN)a.getValue()[0]).getValue()).booleanValue();
         } catch( Exception t ) {
            throw new CodingException("'entrustCertDefnExcludeSubjectAltName' must contain a single BOOLEAN attribute");
         }

         //
         // validate and stuff entrustCertDefnExcludeCertPolicy attribute
         //
         a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.excludeCertPolicy);
         try {
            if ( a != null )
               excCertPol = ((Boolean)((BOOLEAN)a.getValue()[0]).getValue()).booleanValue();
         } catch( Exception t ) {
            throw new CodingException("'entrustCertDefnExcludeCertPolicy' must contain a single BOOLEAN attribute");
         }

         //
         // Validate and stuff entrustCertDefnAllowCMPOverride attribute
         //
         a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.allowCMPOverride);
         // resetDefaults leaves this true, so only an explicit FALSE attribute disables the
         // override; latestCMPSigning also starts true.
         try {
            if ( a != null )
               cmpOverride =  ((Boolean)((BOOLEAN)a.getValue()[0]).getValue()).booleanValue();
         } catch( Exception t ) {
            throw new CodingException("'entrustCertDefnAllowCMPOverride' must contain a single BOOLEAN attribute");
         }
         //
         // validate and stuff entrustCertDefnAllowUnknownExtensions attribute
         //
         a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.allowUnknownExtensions);
         try {
            if ( a != null )
               cmpUnknown = (Boolean)((BOOLEAN)a.getValue()[0]).getValue();
         } catch( Exception t ) {
            throw new CodingException("'entrustCertDefnAllowUnknownExtensions' must contain a single BOOLEAN attribute");
         }
         //
         // Validate and stuff entrustCertDefnEnforceClientPolicy attribute
         //
         a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.enforceClientPolicy);
         try {
            if ( a != null )
               cmpEnforce =((Boolean)((BOOLEAN)a.getValue()[0]).getValue()).booleanValue();
         } catch( Exception t ) {
            throw new CodingException("'entrustCertDefnEnforceClientPolicy' must contain a single BOOLEAN attribute");
         }
        //
        // validate and stuff entrustCertDefnLatestCMPSigning attribute
        //
        a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.latestCMPSigning);
        try {
            if ( a != null )
                cmpLatestSign = ((Boolean)((BOOLEAN)a.getValue()[0]).getValue()).booleanValue();
        } catch( Exception t ) {
            throw new CodingException("'entrustCertDefnLatestCMPSigning' must contain a single BOOLEAN attribute");
        }

        //
        // validate and stuff entrustCertDefnUseCMPSigning attribute
        //
        a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.useCMPSigning);
        try {
            if ( a != null )
                cmpSignCmp =  ((Boolean)((BOOLEAN)a.getValue()[0]).getValue()).booleanValue();
        } catch( Exception t ) {
            throw new CodingException("'entrustCertDefnUseCMPSigning' must contain a single BOOLEAN attribute");
        }

        //
        // validate and stuff entrustCertDefnAllowCMPPublish attribute
        //
        a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.allowCMPPublish);
        try {
            if ( a != null )
                cmpPublish =  ((Boolean)((BOOLEAN)a.getValue()[0]).getValue()).booleanValue();
        } catch( Exception t ) {
            throw new CodingException("'entrustCertDefnAllowCMPPublish' must contain a single BOOLEAN attribute");
        }

        //
        // validate and stuff entrustCertDefnKeyType attribute
        //
        a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.keyType);
        try {
            if ( a != null )
                keyType =  (String)((UTF8String)a.getValue()[0]).getValue();
        } catch( Exception t ) {
            throw new CodingException("'entrustCertDefnKeyType' must contain a single UTF8String attribute");
        }

        //
        // validate and stuff entrustCertDefnKeyBackup attribute
        //
        a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.keyBackup);
        try {
            if ( a != null )
                keyBackup =  ((Boolean)((BOOLEAN)a.getValue()[0]).getValue()).booleanValue();
        } catch( Exception t ) {
            throw new CodingException("'entrustCertDefnKeyBackup' must contain a single BOOLEAN attribute");
        }

        //
        // validate and stuff entrustCertDefnKeyClientGenerated attribute
        //
        a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.keyClientGenerated);
        // Its reset value is true, like keyCSPProtect, so client generation stays on unless the
        // attribute says otherwise.
        try {
            if ( a != null )
                keyClientGen =  ((Boolean)((BOOLEAN)a.getValue()[0]).getValue()).booleanValue();
        } catch( Exception t ) {
            throw new CodingException("'entrustCertDefnKeyClientGenerated' must contain a single BOOLEAN attribute");
        }


        //
        // validate and stuff entrustCertDefnKeyCSP attribute
        //
        a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.keyCSP);
        try {
            if ( a != null )
                keyCSP =  (String)((UTF8String)a.getValue()[0]).getValue();
        } catch( Exception t ) {
            throw new CodingException("'entrustCertDefnKeyCSP' must contain a single UTF8String attribute");
        }

        //
        // validate and stuff entrustCertDefnKeyCSPProtect attribute
        //
        a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.keyCSPProtect);
        try {
            if ( a != null )
                keyCSPProtect =  ((Boolean)((BOOLEAN)a.getValue()[0]).getValue()).booleanValue();
        } catch( Exception t ) {
            throw new CodingException("'entrustCertDefnKeyCSPProtect' must contain a single BOOLEAN attribute");
        }

        //
        // validate and stuff entrustCertDefnKeyCSPExport attribute
        //
        a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.keyCSPExport);
        try {
            if ( a != null )
                keyCSPExport =  ((Boolean)((BOOLEAN)a.getValue()[0]).getValue()).booleanValue();
        } catch( Exception t ) {
            throw new CodingException("'entrustCertDefnKeyCSPExport' must contain a single BOOLEAN attribute");
        }

        //
        // validate and stuff entrustCertDefnKeyCSPForSCLO attribute
        //
        a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.keyCSPForSCLO);
        try {
            if ( a != null )
                keyCSPForSCLO =  ((Boolean)((BOOLEAN)a.getValue()[0]).getValue()).booleanValue();
        } catch( Exception t ) {
            throw new CodingException("'entrustCertDefnKeyCSPForSCLO' must contain a single BOOLEAN attribute");
        }

        //
        // validate and stuff entrustCertDefnPivContainer attribute
        //
        a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.pivContainer);
        try {
            if ( a != null )
                pivContainer =  (String)((UTF8String)a.getValue()[0]).getValue();
        } catch( Exception t ) {
            throw new CodingException("'entrustCertDefnPivContainer' must contain a single UTF8String attribute");
        }

        //
        // validate and stuff entrustCertDefnUpdatePercent attribute
        //
        a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.updatePercent);
        // Narrowed with BigInteger.intValue, which keeps only the low 32 bits; for example, an
        // INTEGER of 2^32 + 5 yields 5. The lifetime and private-key-usage values are narrowed the
        // same way.
        try {
            if ( a != null )
                updPercent = ((BigInteger)((INTEGER)a.getValue()[0]).getValue()).intValue();
        } catch( Exception t ) {
            throw new CodingException("'entrustCertDefnUpdatePercent' must contain a single INTEGER attribute");
        }

        //
        // validate and stuff entrustCertDefnEnableUpdateDate attribute
        //
        a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.enableUpdateDate);
        try {
            if ( a != null )
                updDateEnabled =  ((Boolean)((BOOLEAN)a.getValue()[0]).getValue()).booleanValue();
        } catch( Exception t ) {
            throw new CodingException("'entrustCertDefnEnableUpdateDate' must contain a single BOOLEAN attribute");
        }

        //
        // validate and stuff entrustCertDefnUpdateDate attribute
        //
        a = policyCertificate.getAttribute(ObjectID.EntrustCertDefn.updateDate);
        try {
            if ( a != null ){
                // The first value is handed to ChoiceOfTime, which converts the ASN.1 time to a
                // Date; any failure in either step is reported with this attribute's message.
                ChoiceOfTime inDate = new ChoiceOfTime(a.getValue()[0]);
                updDate = inDate.getDate();
            }
        } catch( Exception t ) {
            throw new CodingException("'entrustCertDefnUpdateDate' must contain a single UTCTime attribute");
        }
      }
      // detailed decoding errors are wrapped with the name of the policy
      catch ( CodingException ex ) {
         // Prefixes the inner message with the definition's name, giving for example "... for
         // '<name>' -  'entrustCertDefnKeyType' must contain a single UTF8String attribute", so
         // each decoding error names its policy.
         throw new CodingException("Error decoding certificate-definition policy certificate attribute for '" + certdefn.toMessageString()
                                   + "' -  " + ex.getMessage() );
      }
      catch( Throwable t ) {
         // Anything other than CodingException, such as an unchecked exception from a step outside
         // the inner try blocks, passes through without the policy-name prefix.
         throw t;
      }
   }

   /**
    * Baseline for the policy-certificate path: boxed settings become null, meaning not configured,
    * and the rest take fixed values such as updPercent 50 and keyUsage "both". It leaves
    * keyCSPForSCLO and m_sanHandling untouched; load sets the latter afterwards.
    */
   private void resetDefaults() {
      lifetime = null;
      privKeyUsage = null;
      ignoreUserLife = false;
      // load always replaces this, either from the attribute or by the keyUsage test, so this
      // value is never the final one.
      publishPolicy = "none";
      publishRevoked = true;
      publishExpired = true;
      publishDN = "current";
      // Likewise always replaced later in load by the attribute or the keyUsage test.
      publishKeyUpd = false;
      excPrivKeyUsage = null;
      excBasicConst= null;
      excCdp = null;
      excEntVersInfo = null;
      excSubjKeyId = null;
      excSubjAltName = false;
      excCertPol = false;
      cmpOverride = true;
      cmpUnknown = null;
      cmpEnforce = false;
      cmpLatestSign = true;
      cmpSignCmp = false;
      cmpPublish = false;
      keyType = null;
      keyBackup = false;
      keyClientGen = true;
      // Must be set before the keyUsage attribute is read; if that attribute is absent, "both"
      // makes the publish fallbacks "none" and false.
      keyUsage = "both";
      keyCSP = null;
      keyCSPProtect = true;
      keyCSPExport = false;
      pivContainer = "None";
      updPercent = 50;
      updDateEnabled = false;
      updDate = null;
   }

   /**
    * Fixed settings for an Encryption definition without a policy certificate: every boxed field
    * gets a value, key backup is on and client generation is off, and certificates publish as
    * "latest", including at key update. keyCSPForSCLO and m_sanHandling are not assigned.
    */
   private void applyEncryptionDefaults() {
      lifetime = new Integer(36);
      privKeyUsage = new Integer(70);
      ignoreUserLife = false;
      publishPolicy = "latest";
      publishRevoked = true;
      publishExpired = true;
      publishDN = "match";
      publishKeyUpd = true;
      // Autoboxed to non-null values, so toString prints each of these flags, unlike after
      // resetDefaults.
      excPrivKeyUsage = false;
      excBasicConst = false;
      excCdp = false;
      excEntVersInfo = false;
      excSubjKeyId = false;
      excSubjAltName = false;
      excCertPol = false;
      cmpOverride = true;
      cmpUnknown = false;
      cmpEnforce = false;
      cmpLatestSign = true;
      cmpSignCmp = false;
      cmpPublish = false;
      keyType = null;
      keyBackup = true;
      keyClientGen = false;
      keyUsage = "encryption";
      keyCSP = "";
      keyCSPProtect = true;
      keyCSPExport = false;
      pivContainer = "None";
      // 0 here versus 50 from resetDefaults.
      updPercent = 0;
      updDateEnabled = false;
      // Casting 10957 to long first keeps every multiplication in long. The product,
      // 946,684,800,000 ms, would overflow int, whose maximum is 2,147,483,647.
      updDate = new Date( (long)10957 * 24 * 60 * 60 * 1000); // Jan 1,2000
   }

   /**
    * Same as applyEncryptionDefaults except that nothing is published (policy "none", with
    * revoked, expired and key-update publishing off), CMP signing is on, keys are client-generated
    * without backup, and keyUsage is "verification".
    */
   private void applyVerificationDefaults(){
      lifetime = new Integer(36);
      privKeyUsage = new Integer(70);
      ignoreUserLife = false;
      publishPolicy = "none";
      publishRevoked = false;
      publishExpired = false;
      publishDN = "match";
      publishKeyUpd = false;
      excPrivKeyUsage = false;
      excBasicConst = false;
      excCdp = false;
      excEntVersInfo = false;
      excSubjKeyId = false;
      excSubjAltName = false;
      excCertPol = false;
      cmpOverride = true;
      cmpUnknown = false;
      cmpEnforce = false;
      cmpLatestSign = true;
      cmpSignCmp = true;
      cmpPublish = false;
      keyType = null;
      keyBackup = false;
      keyClientGen = true;
      keyUsage = "verification";
      keyCSP = "";
      keyCSPProtect = true;
      keyCSPExport = false;
      pivContainer = "None";
      updPercent = 0;
      updDateEnabled = false;
      // Same fixed instant as the encryption defaults, computed in long for the same overflow
      // reason.
      updDate = new Date( (long)10957 * 24 * 60 * 60 * 1000); // Jan 1,2000
   }
}
