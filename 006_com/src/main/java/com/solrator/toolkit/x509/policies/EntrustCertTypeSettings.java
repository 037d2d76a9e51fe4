package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertDefnInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertTypeInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertTypePolicy;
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
 * This class describes the certificate-type policy information located in the
 * local client's main settings certificate. This information is derived
 * by compiling and simplifying the information found in the main policy
 * certificate's attributes. It offers an easy way to access and use
 * the client's specific policy information.
 * <p>
 * Among other tasks, this class is responsible during construction for the
 * fetching of user's certificate-definition policy certificates from a
 * certificate source if applicable.
 */

public class EntrustCertTypeSettings {

    /**
     * Private storage variable for the certificate-type identifier.
     */

    private EntrustCertInfoId certType;

    /**
     * Private storage variable for the list of certificate definition
     * information.
     */

    private List certDefns;

    /**
     * Private storage variable for the CA certificate's DN. This is
     * the value of the 'policycertdn' attribute in the
     * 'entrustCertTypePolicy' found in the main policy certificate.
     */

    private Name policyCertDn;

    /**
     * Private storage variable for the set of certificate-type specific
     * policy attributes. These attributes originate from the
     * actual policy values found in the 'policycert' component
     * of the 'EntrustCertTypeInfo' structure. That structure derives
     * from the 'EntrustCertTypePolicy' found in the main policy
     * certificate.
     */

    private PolicyAttributes attributes;

    /**
     * Private storage variable for a freshness flag. Its value gets set
     * in the constructor.
     */

    private boolean fresh;

    /**
     * Public constructor. This version is responsible for assember the
     * certificate-type information from the contents of the
     * main policy certificate. It uses the main settings certificate
     * attached to the supplied user object to build and verify the
     * certificate-type settings. It is responsible for fetching all
     * certificate-definition policy certificates required to initialize
     * a user for the specified certificate-definition.
     *
     * @param user A valid and possibly fully-initialized user object.
     *    It <b>must</b> contain the client's main settings.
     * @param certTypeId The numeric identifier of the certificate-type
     *    used to generate certificates for this client.
     * @param reKeyingIsActive Indicates whether re-keying is currently
     *    active or not. This determines the delay-level used during
     *    client certificate-definition policy certificate fetches.
     * @exception CertificateException Thrown if the certificate-type settings
     *    could not be derived from the policy certificate or if there was
     *    a problem by the fetching service to obtain any missing
     *    certificate-definition policy certificate.
     */

    public EntrustCertTypeSettings(User user, BigInteger certTypeId,
                boolean reKeyingIsActive)
                throws CertificateException {
        
        // Extract the user's client settings object.
        
        ClientSettings cs = user.getClientSettings();

        // Declare a certificate policy source for the user to allow
        // fetching of certificate-definition policy certificates.
        
        CertificateSource source = new CertificateSource(user);

        // Extract the 'entrustCertTypePolicyAttribute' from the user's
        // main policy certificate.

        EntrustCertTypePolicy entrustCertTypePolicy = null;
        
        // Every failure in this block, including the CodingExceptions thrown here, is rewrapped as
        // a CertificateException that carries only the inner message.
        try {
            Attribute ccpa = cs.getAttribute(EntrustCertTypePolicy.oid.getID());

            if (ccpa == null) {
                throw new CodingException("The 'entrustCertTypePolicy' attribute "
                    +"in the main policy certificate is required, but does not exist");
            }

            // Only the first attribute value is decoded; any further values are ignored.
            ASN1Object[] attrValues = ccpa.getValue();

            if (attrValues == null || attrValues.length < 1) {
                throw new CodingException("The 'entrustCertTypePolicy' attribute "
                    +"in the main policy certificate must have at least one "
                    +"value");
            }
            
            try {
                entrustCertTypePolicy = new EntrustCertTypePolicy(attrValues[0]);
            } catch (CodingException ce) {
                throw new CodingException("The 'entrustCertTypePolicy' attribute "
                    +"in the main policy certificate is not formatted "
                    +"correctly: "+ce.getMessage());
            }
            
        } catch (Exception e) {
            throw new CertificateException("Unable determine the user's "
                +"certificate-definitions: "+e.getMessage());
        }

        // Extract the EntrustCertTypeInfo-structure which corresponds to the
        // claimed certificate-type.
        
        EntrustCertTypeInfo ctinfo = null;
        // The first entry whose certtype id equals certTypeId wins, and the name is not compared.
        // If nothing matches, ctinfo stays null. The resulting error is raised inside the next
        // try, so it gets that block's prefix.
        EntrustCertTypeInfo[] tpolicies = entrustCertTypePolicy.getCertTypePolicy();
        
        for (int i = 0, l = tpolicies.length; i < l; i++) {
            if (certTypeId.equals(tpolicies[i].getCerttype().getId())) {
                ctinfo = tpolicies[i];
                break;
            }
        }

        // Configure the delay-level as well as the object's freshness level.
        
        int delayLevel = 0;

        if (reKeyingIsActive) {
            delayLevel = 2;
        }

        // fresh starts true and is only ever cleared in the loop below, never set back.
        fresh = true;

        
        // Attempt to extract and initialize all the certificate-definition
        // policy certificates that are required to populate any
        // certificate-definition settings found in this certificate-type.
        
        try {

            if (ctinfo == null) {
                throw new CertificateException("User's certificate-type "
                    +"definition identifier '"+certTypeId+"' was not found "
                    +"in the main policy certificate");
            }
        
            EntrustCertDefnInfo[] definfos = ctinfo.getCertdefns();

            // Definitions with no policycertdn are left untouched. Each one with a DN is fetched
            // and checked, then its policy certificate is written back into the structure. This
            // must happen before initialize(ctinfo) so the settings objects built there see it.
            // One failed fetch aborts the whole constructor.
            for (int i = 0, l = definfos.length; i < l; i++) {
                String defaultAlias = definfos[i].getCertdefn().getName();
                Name policycertdn = definfos[i].getPolicycertdn();
            
                if (policycertdn == null) {

                    continue;

                } else {
                    PolicyCertificate policyCert =
                        fetchPolicyCertificate(source,policycertdn,defaultAlias,cs,delayLevel);

                    // Checked after each fetch, so a single definition served from source type 1
                    // marks the whole object as not fresh.
                    if (source.getSourceType() == 1) {
                        fresh = false;
                    }

                    // Finally, update the organization-definition robjet to
                    // include the policy certificate.

                    definfos[i].setPolicycert (policyCert.toASN1Object());
                }
            }

            // Complete the initialization of this certificate-type context.
            
            initialize(ctinfo);
            
        } catch (Exception e) {

            // e.toString() keeps the exception class name, unlike the message-only wrapping above.
            throw new CertificateException("Unable to initialize the user's "
                +"certificate-definition policy certificates: "+e.toString());
        } 
    }

    /**
     * Public constructor. This method assembles a settings object from a loaded
     * policy certificate.
     *
     * @param info A populated <code>EntrustCertTypeInfo</code> structure.
     * @exception CodingException Thrown if any part of the passed structure
     *    is improperly formatted.
     */

    public EntrustCertTypeSettings(EntrustCertTypeInfo info) throws CodingException {
        // This path performs no fetch, so the object is always fresh.
        fresh = true;
        initialize(info);
    }


    /**
     * Getter method for the <code>certtype</code> element of this object.
     */

    public EntrustCertInfoId getCerttype () {
        return certType;
    }


    /**
     * Getter method for a certificate-definition identifier in this object.
     * This fully-qualified version searches based on BOTH the 'name' and 'id'
     * components of the identifier.
     *
     * @param certdefn The certificate-definition identifierl used to specify
     *    this certificate when it was issued.
     * @return A <code>EntrustCertDefnSettings</code> object corresponding to the
     *    specified identifier if that certificate-definition is supported
     *    by this object - <code>null</code> otherwise.
     */

    public EntrustCertDefnSettings getCertdefn(EntrustCertInfoId certdefn) {
        // A null identifier matches nothing. If only one component is set, the lookup falls back
        // to that component alone. With both set, the match uses EntrustCertInfoId.equals, and the
        // first match is returned.
        if (certdefn == null) {
            return null;
        }

        BigInteger id = certdefn.getId();
        String name = certdefn.getName();

        if (id == null) {
            return getCertdefn(name);
        }

        if (name == null) {
            return getCertdefn(id);
        }

        Iterator iter = certDefns.iterator();
        Object defn;
        
        while (iter.hasNext()) {
            defn = iter.next();

            if (defn == null) {
                continue;
            }

            if (certdefn.equals(((EntrustCertDefnSettings)defn).getCertdefn())) {
                return (EntrustCertDefnSettings)defn;
            }
        }

        return null;
    }


    /**
     * Getter method for a certificate-definition identifier in this object.
     * This version searches based on only the 'name' component of the
     * identifier.
     *
     * @param certdefnName The certificate-definition identifier name
     *    component of the 'certdefn' to search for. This corresponds to
     *    the identifier used to specify this certificate when it was issued.
     * @return A <code>EntrustCertDefnSettings</code> object corresponding to the
     *    specified identifier if that certificate-definition is supported
     *    by this object - <code>null</code> otherwise.
     */

    public EntrustCertDefnSettings getCertdefn(String certdefnName) {
        if (certdefnName == null) {
            return null;
        }

        Iterator iter = certDefns.iterator();
        Object defn;

        while (iter.hasNext()) {
            defn = iter.next();
            
            if (defn == null) {
                continue;
            }
            
            // The name comparison is exact and case-sensitive. The first match in list order wins.
            if (certdefnName.equals (((EntrustCertDefnSettings)defn).getCertdefn().getName())) {
                return (EntrustCertDefnSettings)defn;
            }
        }

        return null;
    }


    /**
     * Getter method for a certificate-definition identifier in this object.
     * This version searches based on only the 'id' component of the
     * identifier.
     *
     * @param certdefnId The certificate-definition identifier id
     *    component of the 'certdefn' to search for. The assumed magnitude
     *    is an unsigned integer. This corresponds to the identifier used
     *    to specify this certificate when it was issued.
     * @return A <code>EntrustCertDefnSettings</code> object corresponding to the
     *    specified identifier if that certificate-definition is supported
     *    by this object - <code>null</code> otherwise.
     */

    public EntrustCertDefnSettings getCertdefn(BigInteger certdefnId) {
        if (certdefnId == null) {
            return null;
        }

        Iterator iter = certDefns.iterator();
        Object defn;
        
        while (iter.hasNext()) {
            defn = iter.next();

            if (defn == null) {
                continue;
            }

            // BigInteger.equals compares numeric value, so any instance holding the same id
            // matches.
            if (certdefnId.equals (((EntrustCertDefnSettings)defn).getCertdefn().getId())) {
                return (EntrustCertDefnSettings)defn;
            }
        }

        return null;
    }


    /**
     * Getter method for an iterator over the list of certificate-definition
     * settings. The iterator return instances of the
     * <code>EntrustCertDefnSettings</code> class.
     */

    public Iterator getCertdefns () {

        // This is a read-only view: remove() on the iterator throws UnsupportedOperationException.
        return Collections.unmodifiableCollection(certDefns).iterator();
    }


    /**
     * Getter method for the number of certificate-definitions defined
     * by the certificate-type.
     *
     * @return A non-negative number indicating the number of certificate-
     *    definition mappings contained by this object.
     */

    public int countCertdefns() {

        return certDefns.size();
    }


    /**
     * Getter method for the policycertdn
     */

    public Name getPolicycertdn () {
        return policyCertDn;
    }


    /**
     * Getter method for a single policy attribute of this certificate-type.
     * Given an object identifier, this method will search the set of
     * attributes for one whose attribute type matches.
     *
     * @param oid An object identifier to try to match.
     * @return An <code>Attribute</code> object containing the value(s) to
     *    the specified attribute if that attribute is indeed present.
     *    For the returned object the 'iaik.asn1.structure' package
     *    is used.
     */

    public Attribute getAttribute(ObjectID oid) {
        if (attributes == null) {
            return null;
        }
        return attributes.getAttribute(oid);
    }


    /**
     * Indicator method which reports the freshness flag of this
     * certificate-type object.
     *
     * @return The freshness flag set during construction.
     */
    
    public boolean isFresh() {
        return fresh;
    }


    /**
     * This method loads all the certificate-definition policy certificates
     * contained in this object into the specified user's cache.
     *
     * @param user A user object containing a re-usable 'properties'-format
     *    cache into which the organization-definition certificates will be
     *    added. A new cache is attached to the user if none exists.
     */

    public void updateUserPolicyCertCache(User user) {

        // A user without a cache gets a new empty one attached before anything is stored.
        IniFile cache = user.getPolicyCertificate();
        if (cache == null) {
            cache = new IniFile();
            user.setPolicyCertificate(cache);
        }

        Iterator iter = certDefns.iterator();
        EntrustCertDefnSettings element;

        while (iter.hasNext()) {
            // The cast assumes no null entries. initialize only ever adds newly constructed
            // objects, so none are null.
            element = (EntrustCertDefnSettings) iter.next();

            PolicyCertificate pc = element.getPolicyCertificate();

            if (pc != null) {
                // Each policy certificate is stored under its definition name. Definitions without
                // one are skipped.
                CertificateSource.storeInCache (pc, element.getCertdefn().getName(), cache);
            }
        }
    }


    /**
     * This method extracts and initializes the private certificate-type
     * instance variables from the 'EntrustCertTypeInfo' passed in. It is
     * meant to be called by the various constructors of this class.
     *
     * @param info A populated <code>EntrustCertTypeInfo</code> structure.
     *    It is assumed that the contructor or its caller has implicitly
     *    ensured the validity of the certificate from which the
     *    <code>info</code> object was derived.
     * @exception CodingException Thrown if any part of the passed structure
     *    is improperly formatted.
     */

    private void initialize(EntrustCertTypeInfo info) throws CodingException {

        // Break up the passed EntrustCertTypeInfo struct and verify
        // the fields.

        certType = info.getCerttype();
        // The fields are assigned before validation; a later exception propagates out of the
        // constructor.
        policyCertDn = info.getPolicycertdn();
        EntrustCertDefnInfo[] definfos = info.getCertdefns();
        ASN1Object policycert = info.getPolicycert();

        // Wrap each certificate-definition structure into a settings
        // object that offers easy access to the information.

        int certdefnsSize = definfos.length;
        
        // The list is replaced, not appended to, so calling this again discards earlier
        // definitions.
        certDefns = new ArrayList(certdefnsSize);

        try {

            // The certificate type must carry both name and id. The check sits inside the try, so
            // its message gets the decoding-error prefix.
            if (certType.getId() == null || certType.getName() == null) {
                throw new CodingException("The certificate-type identifier must have both "
                    +"the 'name' and 'id' components set; found '"+certType.toMessageString()
                    +"'");
            }

            // Add certificate-definition information from EVERY single
            // certificate-definition element found in this certificate-type.
            
            for (int i = 0; i < certdefnsSize; i++) {

                EntrustCertInfoId iid = definfos[i].getCertdefn();
                
                // The settings object is built before the id/name check. A definition missing
                // either component aborts the whole load, not just that entry.
                EntrustCertDefnSettings cds = new EntrustCertDefnSettings (definfos[i]);

                BigInteger id = iid.getId();
                String name = iid.getName();

                if (id == null || name == null) {
                    throw new CodingException("Each certificate-definition identifier must "
                        +"have both the 'name' and 'id' components set; found '"
                        +iid.toMessageString()+"'");
                }
                
                certDefns.add (cds);
            }
        } catch (CodingException e) {

            throw new CodingException("Error decoding certificate-type "
                +"certificate-definition information for '"+certType.toMessageString()
                +"' - "+e.getMessage());
        }

        // Process the 'policycert'.

        if (policycert == null) {
            // With no policycert, getAttribute returns null for every identifier.
            attributes = null;
        } else {
            try {

                // The ASN.1 policy value is DER-encoded and reparsed. Any failure becomes a
                // CodingException carrying only the original message.
                attributes = new PolicyAttributes (DerCoder.encode(policycert));
                
            } catch (Exception e) {
                
                throw new CodingException(e.getMessage());
            }
        }
    }

    public String toString () {

        StringBuffer dest = new StringBuffer();

        if (certType != null) {
            dest.append("certtype = "+certType.toMessageString()+"\n");
        }

        dest.append("certdefns - Certificate Definiton Information\n");

        Iterator iter = certDefns.iterator();

        while (iter.hasNext()) {
            dest.append("  "+
                ((EntrustCertDefnSettings)iter.next()).getCertdefn().
                toMessageString()+"\n");
        }
        
        if (policyCertDn != null) {
            dest.append("policycertdn = "+policyCertDn+"\n");
        }

        dest.append("policycert - Actual Policy Values\n");
        
        return dest.toString();
    }


    /**
     * This utility method is responsible for fetching and validating one
     * of the certificate-definition CA policy certificates required to
     * complete the initialization of the certificate-type context.
     *
     * @param source A certificate source which may be used to acquire the
     *    requested certificate.
     * @param policyCertDn The DN of the CA's policy certificate.
     * @param defaultAlias An alias passed to the certificate source
     *    along with the DN.
     * @param cs A user's client settings object against which
     *    the fetched certificate's validity will be checked.
     * @param delayLevel The delay-level that is allowable during
     *    the certificate fetch.
     * @exception CertificateException Thrown if the CA certificate could
     *    not be located or if it could not be validated.
     */

    private PolicyCertificate fetchPolicyCertificate(CertificateSource source,
                Name policyCertDn, String defaultAlias, ClientSettings cs,
                int delayLevel) throws CertificateException {

        PolicyCertificate policyCert = null;
        
        try {

            // The delay level is set on the shared source before every fetch, not once.
            source.setDelayLevel (delayLevel);
            policyCert = source.getPolicyCertificate (policyCertDn,
                defaultAlias);
            
        } catch (Exception e) {

            throw new CertificateException("Failed to get the '"+policyCertDn
                +"' certificate-definition policy certificate from the "
                +"certificate source: "+e.getMessage());
        }

        // Ensure that the owner name matches the 'policycertdn'
        // found in the main policy certificate.

        if ( ! policyCert.getOwner().equals(policyCertDn) ) {
            // The fetched certificate must be owned by exactly the DN named in the main policy
            // certificate. A certificate returned for another owner is rejected even if fetched by
            // alias.
            throw new CertificateException("Owner name in a certificate-definition policy "
                +"certificate does not match the appropiate certificate-definition policy "
                +"DN found in the main policy certificate");
        }

        // Validate the certificate-definition policy certificate against
        // the client settings.

        if ( ! cs.isValid(policyCert)) {
            // Validity is judged against the client settings supplied by the caller.
            throw new CertificateException("The certificate-definition policy "
                +"certificate '"+policyCertDn+"' is not valid");
        }
        
        return policyCert;
    }
}
