/*
 * Keeps one user's certificate-and-key entries in an ordered list, along with current and pending
 * encryption and verification certificates, extra certificates, profile state and password data.
 * The lookups for the encryption entry, the verification entry and the subject name scan the list
 * and cache their answer in fields. addEntry clears those caches and promotes any pending
 * certificates to current. loadFrom fills an identity from a certificate-protocol client response.
 * mergeFrom folds a later response into an existing identity, deciding for each entry whether it
 * supersedes an earlier entry with the same serial number and identifier or name.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.KeyException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/*
 * DigitalIdentity holds a user's collection of certificate and private-key
 * entries, together with the associated certificates, the profile state and
 * the password data.
 * <p>
 * The most suitable entry for encryption, the most suitable entry for
 * signature-verification and the subject name are looked up on first access
 * and cached until an entry is added.
 * <p>
 * DigitalIdentity is mutable and not thread safe.
 */
class DigitalIdentity
{
    /**
     * The certificate and private-key entries of this identity.
     */
    private List entries;
    /**
     * The current encryption certificate.
     */
    private X509Certificate encryptionCertificate;
    /**
     * The encryption certificate that replaces the current one when the next
     * entry is added.
     */
    private X509Certificate pendingEncryptionCertificate;
    /**
     * The current verification certificate.
     */
    private X509Certificate verificationCertificate;
    /**
     * The verification certificate that replaces the current one when the
     * next entry is added.
     */
    private X509Certificate pendingVerificationCertificate;
    /**
     * Additional certificates held by this identity.
     */
    private List certificates;
    /**
     * The password data of this identity.
     */
    private PasswordHistory secret;
    /**
     * The profile state of this identity.
     */
    private ProfileOptions state;
    
    /**
     * Cached result of getEncryptionEntry, reset by addEntry; while it is null, each call rescans
     * the list.
     */
    private CertKeyEntry encryptionEntry;

    /**
     * Cached result of getVerificationEntry, reset by addEntry; while it is null, each call
     * rescans the list.
     */
    private CertKeyEntry verificationEntry;

    /**
     * Cached result of getSubjectName, reset by addEntry.
     */
    private Name subjectName;

    /**
     * Returned directly by getSerialNumber when non-null; addEntry resets it, and copyFrom and the
     * copy constructor take it from the source.
     */
    private BigInteger serialNumber;

    
	/**
     * Returns true iff this digital identity is usable
     * 
     * @return true iff this digital identity is usable
     */
    boolean isUsable()
    {
        // Only the deleted flag of the profile state decides usability; the entries are not
        // consulted.
        if(state.isDeleted())
            return false;
        return true;
    }
	/**
	 * Among entries that have both a certificate and an attribute serial number, picks the one
	 * whose certificate notBefore is latest but already past, and returns the attribute serial
	 * number rather than the certificate's own. Example: notBefore values of one day ago and seven
	 * days ago give the first one's serial; an entry valid from tomorrow is skipped. Returns null
	 * when no entry qualifies.
	 */
	BigInteger getSerialNumber() 
	{
		if(serialNumber!=null)
		return serialNumber;
	//find the serial number of the most recent certificate that is already valid
	long notBefore = 0;
	BigInteger latestSerialNumber = null;
	for (Iterator iteration = entries.iterator(); iteration.hasNext();) {
		CertKeyEntry entry = (CertKeyEntry) iteration.next();
		X509Certificate certificate = entry.getCertificate();
		if(certificate==null)
			continue;
		BigInteger bigInteger = entry.getAttributes().getSerialNumber();
		if(bigInteger==null)
			continue;
		long time = certificate.getNotBefore().getTime();
		// A notBefore equal to the current millisecond also counts as not yet valid.
		if(time>= System.currentTimeMillis())
			continue;
		// The strict comparison keeps the earlier entry in list order when two notBefore times
		// tie.
		if(time>notBefore){
			notBefore = time;
			latestSerialNumber = bigInteger;
		}
	}
	return latestSerialNumber;
	}
    /**
     * Scans every entry with a certificate, regardless of activity or validity period, and keeps
     * the subject DN of the one with the latest notBefore. If no entry has a certificate, the
     * field stays null and the scan repeats on each call.
     */
    Name getSubjectName() 
    {
    	if(subjectName!=null)
    		return subjectName;
    	
    	//find the subject name from the most recent certificate
    	long notBefore = 0;
    	for (Iterator iteration = entries.iterator(); iteration.hasNext();) {
			CertKeyEntry entry = (CertKeyEntry) iteration.next();
			X509Certificate certificate = entry.getCertificate();
			if(certificate==null)
				continue;
			long time = certificate.getNotBefore().getTime();
			if(time>notBefore){
				notBefore = time;
				// The cast throws ClassCastException if the subject DN object is not a Name.
				subjectName = (Name) certificate.getSubjectDN();
			}
		}
    	
    	return subjectName;
    }
    
    /**
     * Walks the entries from last to first and skips inactive ones, so within each category the
     * most recently added entry wins. Example: entries [A usage 8, B usage 4, C no usage, D usage
     * 4] give D, because D is reached first among the bit-4 entries, which outrank the bit-8 entry
     * A and the usage-less entry C.
     */
    CertKeyEntry getEncryptionEntry() 
    {
    	if(encryptionEntry!=null)
    		return encryptionEntry;

    	CertKeyEntry firstDataCertKeyEntry=null, firstCertKeyEntry = null, firstLooseCertKeyEntry= null;
    	
    	// an entry named "Encryption" wins; otherwise usage bit 4 is preferred
    	// over usage bit 8, then entries without usage
    	for (ListIterator iteration = entries.listIterator(entries.size()); iteration.hasPrevious();) 
    	{
    		CertKeyEntry entry = (CertKeyEntry) iteration.previous();
        	KeyAttributes2 keyAttributes = entry.getAttributes();
    		if(keyAttributes.isInactive())
    			continue;
    		// A name match returns at once, even if a lower-category candidate was already kept.
    		if("Encryption".equals(keyAttributes.getName()))
    		{
    			return encryptionEntry = entry;
    		}
    		Integer keyUsage = keyAttributes.getUsage();
    		if(keyUsage==null)
    		{
    			if(firstLooseCertKeyEntry==null)
    				firstLooseCertKeyEntry = entry;
    			continue;
    		}
    		// Bit 4 is tested before bit 8, so an entry with usage 12 counts only as a bit-4
    		// candidate.
    		if((keyUsage & 4)!=0)
    		{
    			if(firstDataCertKeyEntry==null)
    				firstDataCertKeyEntry = entry;
    			continue;
    		}
    		// An entry whose usage has neither bit set, for example usage 1, is never chosen here.
    		if((keyUsage & 8) != 0)
    		{
    			if(firstCertKeyEntry==null)
    				firstCertKeyEntry = entry;
    		}
    	}
    	// The fallback order is bit 4, then bit 8, then no usage; the result, null included, is
    	// stored in the cache.
    	if(firstDataCertKeyEntry!=null)
    		return encryptionEntry = firstDataCertKeyEntry;
    	if(firstCertKeyEntry!=null)
    		return encryptionEntry = firstCertKeyEntry;
    	if(firstLooseCertKeyEntry!=null)
    		return encryptionEntry = firstLooseCertKeyEntry;
    	return encryptionEntry = null;
    }
	

    /**
     * Uses the same reverse scan, inactivity skip and caching as getEncryptionEntry, but with the
     * name Verification and usage bits 1 then 2.
     */
    CertKeyEntry getVerificationEntry() 
    {
    	if(verificationEntry!=null)
    		return verificationEntry;
    	CertKeyEntry firstDataCertKeyEntry=null, firstCertKeyEntry = null, firstLooseCertKeyEntry= null;
    	
    	// an entry named "Verification" wins; otherwise usage bit 1 is preferred
    	// over usage bit 2, then entries without usage
    	for (ListIterator iteration = entries.listIterator(entries.size()); iteration.hasPrevious();) 
    	{
    		CertKeyEntry entry = (CertKeyEntry) iteration.previous();
        	KeyAttributes2 keyAttributes = entry.getAttributes();
    		if(keyAttributes.isInactive())
    			continue;
    		if("Verification".equals(keyAttributes.getName()))
    		{
    			return verificationEntry = entry;
    		}
    		Integer keyUsage = keyAttributes.getUsage();
    		if(keyUsage==null)
    		{
    			if(firstLooseCertKeyEntry==null)
    				firstLooseCertKeyEntry = entry;
    			continue;
    		}
    		// Usage 3 counts as a bit-1 candidate; usage 4 or 8 alone makes an entry ineligible
    		// here.
    		if((keyUsage & 1)!=0)
    		{
    			if(firstDataCertKeyEntry==null)
    				firstDataCertKeyEntry = entry;
    			continue;
    		}
    		if((keyUsage & 2) != 0)
    		{
    			if(firstCertKeyEntry==null)
    				firstCertKeyEntry = entry;
    		}
    	}
    	if(firstDataCertKeyEntry!=null)
    		return verificationEntry = firstDataCertKeyEntry;
    	if(firstCertKeyEntry!=null)
    		return verificationEntry = firstCertKeyEntry;
    	if(firstLooseCertKeyEntry!=null)
    		return verificationEntry = firstLooseCertKeyEntry;
    	return verificationEntry = null;
    }
    
    /**
     * Returns the user profile state for this digital identity.
     * 
     * @return the user profile state for this digital identity
     */
    ProfileOptions getState()
    {
        return state;
    }
    PasswordHistory getSecret()
    {
    	return secret;
    }
    List getCertificates() 
    {
        return certificates;
    }
    
    /**
     * Gives the pending certificate when one is set, which is the one the next addEntry makes
     * current; otherwise the current one, possibly null.
     */
    X509Certificate getLatestVerificationCertificate() 
    {
        if(pendingVerificationCertificate!=null)
            return pendingVerificationCertificate;
        return verificationCertificate;
    }
    X509Certificate getVerificationCertificate()
    {
    	return verificationCertificate;
    }
    /**
     * Same rule as the verification variant: pending first, then current.
     */
    X509Certificate getLatestEncryptionCertificate() 
    {
        if(pendingEncryptionCertificate!=null)
            return pendingEncryptionCertificate;
        return encryptionCertificate;
    }
    X509Certificate getEncryptionCertificate()
    {
    	return encryptionCertificate;
    }
    /**
     * Builds a new list, in list order, of entries whose usage is unset or has bit 4 or bit 8 set;
     * inactive entries are kept. Example: usages null, 1 and 12 keep the first and third.
     */
    List getKeyEntries()
    {
		List results = new LinkedList();
		for(Iterator iterator = entries.iterator();iterator.hasNext();)
		{
			CertKeyEntry keyEntry = (CertKeyEntry)iterator.next();
			Integer keyUsage = keyEntry.getAttributes().getUsage();
			if(keyUsage==null)
				results.add(keyEntry);
			else
			if((keyUsage & 4)!=0)
				results.add(keyEntry);
			else
			if((keyUsage & 8)!=0)
				results.add(keyEntry);
		}
    	return results;
    }
    /**
     * Matches by alias first, then rejects the match only when its usage is set and has neither
     * bit 4 nor bit 8 (0xc is 4|8); an entry with no usage passes.
     */
    CertKeyEntry findInUseEntry(Name subjectDN, BigInteger serialNumber)
    {
        CertKeyEntry certKeyEntry = findEntry(subjectDN, serialNumber);
        if(certKeyEntry==null) {
            return null;
        }
        Integer usage = certKeyEntry.getAttributes().getUsage();
        if(usage != null && (usage & 0xc) == 0) {
            return null;
        }
        return certKeyEntry;
    }
    /**
     * Returns the internal list itself, so additions made through it do not reset the cached
     * lookups that addEntry resets.
     */
    List getEntries()
    {
    	return entries;
    }
    /**
     * Returns a new list of the entries not marked inactive, in list order.
     */
    List getActiveEntries()
    {
		List results = new LinkedList();
		for(Iterator iterator = entries.iterator();iterator.hasNext();)
		{
			CertKeyEntry keyEntry = (CertKeyEntry)iterator.next();
			if(!keyEntry.getAttributes().isInactive())
				results.add(keyEntry);
		}
    	return results;
    }
    /**
     * Builds the alias with CertKeyEntry.computeAlias and compares it case-insensitively,
     * returning the first match in list order, or null for a null argument or no match.
     */
    CertKeyEntry findEntry(Name subjectDN, BigInteger serialNumber) 
    {
        if(subjectDN == null || serialNumber == null) {
            return null;
        }
        String alias = CertKeyEntry.computeAlias(subjectDN, serialNumber);
        for(Iterator it = entries.iterator(); it.hasNext();) {
            CertKeyEntry certKeyEntry = (CertKeyEntry)it.next();
            if(alias.equalsIgnoreCase(certKeyEntry.getAlias())) {
                return certKeyEntry;
            }
        }
        return null;
    }
    /**
     * Compares the certificate's own serial number, not the attribute serial number used by
     * getSerialNumber; entries without a certificate are skipped.
     */
    CertKeyEntry findEntryBySerial(BigInteger serialNumber)
    {
        if(serialNumber == null) {
            return null;
        }
        for(Iterator it = entries.iterator(); it.hasNext();) {
            CertKeyEntry certKeyEntry = (CertKeyEntry)it.next();
            X509Certificate certificate = certKeyEntry.getCertificate();
            if(certificate != null && certificate.getSerialNumber().equals(serialNumber)) {
                return certKeyEntry;
            }
        }
        return null;
    }
    /**
     * Assigns references rather than copying, so the entry and certificate lists, the state and
     * the secret become the same objects in both identities, and later changes through either show
     * in both. A null argument leaves this identity unchanged.
     */
    void copyFrom(DigitalIdentity data)
    {
        if(data == null) {
            return;
        }
        encryptionCertificate = data.encryptionCertificate;
        serialNumber = data.serialNumber;
        encryptionEntry = data.encryptionEntry;
        verificationEntry = data.verificationEntry;
        subjectName = data.subjectName;
        certificates = data.certificates;
        entries = data.entries;
        pendingEncryptionCertificate = data.pendingEncryptionCertificate;
        pendingVerificationCertificate = data.pendingVerificationCertificate;
        state = data.state;
        secret = data.secret;
        verificationCertificate = data.verificationCertificate;
    }
    /**
     * Each entry is cleared before it is removed through the iterator; removing through the
     * iterator avoids a ConcurrentModificationException.
     */
    void clearEntries() 
    {
    	for(Iterator iterator = entries.iterator();iterator.hasNext();)
    	{
    		CertKeyEntry entry = (CertKeyEntry)iterator.next();
    		if(entry!=null)
    			entry.clear();
    		iterator.remove();
    	}
    }
    /**
     * Sets the cached decrypted user profile state information.
     * 
     * @param data the user profile state
     */
    void setState(ProfileOptions data)
    {
        this.state = data;
    }
    void setSecret(PasswordHistory data) 
    {
        this.secret = data;
    }
    /**
	 * @param certificates The certificates to set.
	 */
    void setCertificates(List certificates) 
    {
        this.certificates = certificates;
    }
    void setPendingVerificationCertificate(X509Certificate pendingVerificationCertificate)
    {
    	this.pendingVerificationCertificate = pendingVerificationCertificate;
    }
    void setVerificationCertificate(X509Certificate certificate)
    {
    	this.verificationCertificate = certificate;
    }
    void setPendingEncryptionCertificate(X509Certificate pendingEncryptionCertificate)
    {
    	this.pendingEncryptionCertificate = pendingEncryptionCertificate;
    }
    void setEncryptionCertificate(X509Certificate certificate)
    {
    	this.encryptionCertificate = certificate;
    }
    /**
     * Ignores null, creates the list on first use, and skips a certificate already present by
     * equals.
     */
    void addCertificate(X509Certificate certificate) 
    {
    	if(certificate==null)
    		return;
    	if(certificates==null){
    		certificates = new LinkedList();
    		certificates.add(certificate);
    	}else
    	if(!certificates.contains(certificate))
    		certificates.add(certificate);
    }
    /**
     * Adding an entry invalidates all four cached values, so the next getter rescans and includes
     * the new entry. Pending certificates become current here. No duplicate check is made.
     */
    void addEntry(CertKeyEntry certKeyEntry) 
    {

		entries.add(certKeyEntry);
		encryptionEntry = null;
		verificationEntry = null;
		subjectName = null;
		serialNumber = null;
		if(pendingEncryptionCertificate != null) {
		    encryptionCertificate = pendingEncryptionCertificate;
		    pendingEncryptionCertificate = null;
		}
		if(pendingVerificationCertificate != null) {
		    verificationCertificate = pendingVerificationCertificate;
		    pendingVerificationCertificate = null;
		}
    }
    /**
     * Returns the first active entry whose attribute serial number equals the given one and whose
     * identifier or name matches the certInfoId; inactive matches are passed over.
     */
    CertKeyEntry findEntryByIdentifier(BigInteger serialNumber, EntrustCertInfoId certInfoId)
	{
		for(Iterator iterator = entries.iterator();iterator.hasNext();)
		{
			CertKeyEntry entry = (CertKeyEntry)iterator.next();
			KeyAttributes2 keyAttributes = entry.getAttributes();
			if(!keyAttributes.getSerialNumber().equals(serialNumber))
				continue;
			if((keyAttributes.getIdentifier().equals(certInfoId.getId())
			|| keyAttributes.getName().equals(certInfoId.getName()))
			&& !keyAttributes.isInactive())
				return entry;
		}
		return null;
	}
	
	/**
	 * For each response entry not already held (by equals), looks for an active earlier entry with
	 * the same serial number and identifier or name. If one is found and its certificate is
	 * missing or does not start after the new one, the new entry is kept; otherwise the new entry
	 * is dropped. An entry with no earlier match starts at version 0. Kept entries are protected
	 * and added, then any CA certificates replace the current ones and extra certificates are
	 * added.
	 */
	void mergeFrom(PkixCmpClient pkixCmpClient) 
		throws KeyException
	{
		for(Iterator iterator = pkixCmpClient.getRequestList().iterator();iterator.hasNext();)
		{
			CertKeyEntry certKeyEntry = (CertKeyEntry) iterator.next();
			if(entries.indexOf(certKeyEntry)!=-1)
				continue;
			KeyAttributes2 keyAttributes = certKeyEntry.getAttributes();
			CertKeyEntry previousEntry = findEntryByIdentifier(keyAttributes.getSerialNumber(),keyAttributes.getCertInfoId());
			if(previousEntry!=null)
			{
				X509Certificate previousCertificate = previousEntry.getCertificate();
				// Example: an earlier notBefore at day 10 and a new one at day 20 keep the new
				// entry; equal times also keep it; reversed, the new entry is discarded.
				if(previousCertificate==null
				|| !previousCertificate.getNotBefore().after(certKeyEntry.getCertificate().getNotBefore()) )
				{
					KeyAttributes2 previousKeyAttributes = previousEntry.getAttributes();
					previousKeyAttributes.setActive(Boolean.TRUE);
					keyAttributes.setActive(Boolean.FALSE);
					Integer version = previousKeyAttributes.getVersion();
					// Example: an earlier version of 2 makes the new entry version 3; if the
					// earlier version is null, the new entry's version is left unchanged.
					if(version!=null)
						keyAttributes.setVersion(new Integer(version.intValue()+1));
					
				}
				else
					certKeyEntry = null;
			}else
			{
				keyAttributes.setActive(Boolean.FALSE);
				keyAttributes.setVersion(new Integer(0));
				
			}
			if(certKeyEntry!=null)
			{
				try
				{ 
					certKeyEntry.protect();
				}catch(KeyException keyException)
				{
					// Only the message is carried over, not the cause. Entries added on earlier
					// iterations stay in the list.
					throw new KeyException("Unable to protect user keys by converting them to Entrust private-keys: "+keyException.getMessage());
				}
				addEntry(certKeyEntry);
			}
		}
		
		// Unlike loadFrom, the CA certificates replace the current ones without a notBefore
		// comparison.
		X509Certificate cert = pkixCmpClient.getCaCert();
		if(cert != null)
			encryptionCertificate = cert;
		cert = pkixCmpClient.getSecondCaCert();
		if(cert!= null)
			verificationCertificate = cert;
		List extraCerts = pkixCmpClient.getExtraCerts();
		if(extraCerts!=null)
		{
			for (Iterator iterator = extraCerts.iterator(); iterator.hasNext();) 
			{
				X509Certificate extraCert = (X509Certificate) iterator.next();
				addCertificate(extraCert);
			}
		}

	}
	/**
	 * Protects and adds every response entry in order, remembering the first whose certInfoId is
	 * named Encryption. CA certificates replace the current ones only when they start no earlier.
	 * Extra certificates are merged without duplicates, and then the profile state applies the
	 * response. A protect failure stops the loop, with earlier entries already added.
	 */
	void loadFrom(PkixCmpClient response) 
		throws KeyException 
	{

		List certKeyEntries = response.getRequestList();
		int length = certKeyEntries.size();
		EntrustCertInfoId masterKeyCertInfoId = null;
		for(int index = 0;index < length; index++)
		{
			CertKeyEntry certKeyEntry = (CertKeyEntry) certKeyEntries.get(index);
			try
			{ 
				certKeyEntry.protect();
			}catch(KeyException keyException)
			{
				throw new KeyException("Unable to protect user keys by converting them to Entrust private-keys: "+keyException.getMessage());
			}
			addEntry(certKeyEntry);
			if(masterKeyCertInfoId==null)
			{
				KeyAttributes2 keyAttributes = certKeyEntry.getAttributes();
				EntrustCertInfoId certInfoId = keyAttributes.getCertInfoId();
				if(certInfoId != null && "Encryption".equals(certInfoId.getName()))
					masterKeyCertInfoId = certInfoId; 	
			}
		}
		X509Certificate cert = response.getCaCert();
		//check that the ca-cert is up to date
		if(cert != null)
		{
			// Example: a response certificate with the same notBefore as the current one replaces
			// it, since "not before" includes equal; one starting earlier is ignored.
			if(encryptionCertificate == null || !cert.getNotBefore().before(encryptionCertificate.getNotBefore())) {
				encryptionCertificate = cert;
			}
		}
		cert = response.getSecondCaCert();
		//check that the second-cert is up to date
		if(cert!= null)
		{
			if(verificationCertificate==null || !cert.getNotBefore().before(verificationCertificate.getNotBefore()))
				verificationCertificate = cert;
		}
		List extraCerts = response.getExtraCerts();
		if(extraCerts!=null)
		{
			for (Iterator iterator = extraCerts.iterator(); iterator.hasNext();) 
			{
				X509Certificate extraCert = (X509Certificate) iterator.next();
				addCertificate(extraCert);
			}
		}
        //Here need to alter profile if PKIMessage 6 and contained MasterKeyCertInfo.
        state.applyTransaction(response);
        // applyTransaction runs for every response; only the dirty marking depends on an
        // Encryption certInfoId together with protocol version 6.
        if(masterKeyCertInfoId != null && response.getProtocolVersion() == 6)
        	state.markDirty();

	}
	/**
	 * Starts with an empty list of capacity 20 and fresh profile state; secret and certificates
	 * stay null until set.
	 */
	DigitalIdentity(){
        entries = new ArrayList(20);
        state = new ProfileOptions();
	}
    
    DigitalIdentity(PkixCmpClient pkixCmpClient, SecureStringBuffer password) 
    	throws KeyException 
    {
    	// The password constructor chains to the no-argument one, so the entry list and the state
    	// that loadFrom relies on already exist.
    	this(password);
    	loadFrom(pkixCmpClient);
     }
    
    DigitalIdentity(SecureStringBuffer password){
        this();
        secret = new PasswordHistory(password);
    }
    /**
     * Each entry is built with CertKeyEntry's copy constructor and the state with ProfileOptions',
     * while the password data is shared. The cached encryption entry, verification entry and
     * subject name start null and are recomputed from the copied entries rather than pointing at
     * the source's entries.
     */
    DigitalIdentity(DigitalIdentity data)
    {
        if(data == null) {
            throw new IllegalArgumentException("'data' cannot be null");
        }
        this.entries = new ArrayList(data.entries.size());
        for(Iterator it = data.entries.iterator(); it.hasNext();) {
            this.entries.add(new CertKeyEntry((CertKeyEntry)it.next()));
        }
        this.encryptionCertificate = data.encryptionCertificate;
        this.pendingEncryptionCertificate = data.pendingEncryptionCertificate;
        this.verificationCertificate = data.verificationCertificate;
        this.pendingVerificationCertificate = data.pendingVerificationCertificate;
        // A null certificate list stays null rather than becoming empty; the new list holds the
        // same certificate objects.
        if(data.certificates != null) {
            this.certificates = new ArrayList(data.certificates.size());
            for(Iterator it = data.certificates.iterator(); it.hasNext();) {
                this.certificates.add(it.next());
            }
        }
        this.secret = data.secret;
        this.state = new ProfileOptions(data.state);
        this.serialNumber = data.serialNumber;
    }
}
