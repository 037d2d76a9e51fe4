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

/**
 * CredentialSet is a container of credential entries and other related
 * data.
 */
class CredentialSet
{
    /**
     * Entries stay in insertion order. getVerificationEntry and getEncryptionEntry scan from the
     * end, so later additions count as newer. Replaced entries stay in the list; only lookups that
     * check the replaced flag skip them.
     */
    private List                 entries;                      // List<CredentialEntry>
    private X509Certificate      signCertificate;
    /**
     * Pending certificates come before the current ones in getEffective*Certificate. While
     * preferNewest is set, addEntry moves them into the current fields.
     */
    private X509Certificate      pendingSignCertificate;
    private X509Certificate      encryptCertificate;
    private X509Certificate      pendingEncryptCertificate;
    private List                 extraCertificates;            // List<X509Certificate>
    private PasswordHistory      secret;
    private PolicySettings       policy;
    /**
     * These four fields cache lookup results and are reset to null by addEntry whenever the entry
     * list grows.
     */
    private CredentialEntry      encryptionEntry;
    private CredentialEntry      verificationEntry;
    private Name                 subjectName;
    private BigInteger           serialNumber;
    private boolean              preferNewest = true;


    CredentialSet()
    {
        super();

        // The capacity of 20 is only a sizing hint; the list grows past it.
        entries = new ArrayList(20);
        policy = new PolicySettings();
    }


    CredentialSet(SecureStringBuffer password)
    {
        this();
        secret = new PasswordHistory(password);
    }


    CredentialSet(ImportSource source, SecureStringBuffer password)
        throws KeyException
    {
        this(password);
        importSource(source);
    }


    /**
     * Entries and policy are duplicated, so changing this set's entries never touches the list in
     * data. Certificates, secret and serial number are shared references. The cached
     * encryption/verification entries and subject name are left null and get recomputed from the
     * copied entries.
     */
    CredentialSet(CredentialSet data)
    {
        super();

        if (data == null)
            throw new IllegalArgumentException("'data' cannot be null");

        entries = new ArrayList(data.entries.size());
        for (Iterator iter = data.entries.iterator(); iter.hasNext();)
            entries.add(new CredentialEntry((CredentialEntry)iter.next()));

        signCertificate = data.signCertificate;
        pendingSignCertificate = data.pendingSignCertificate;
        encryptCertificate = data.encryptCertificate;
        pendingEncryptCertificate = data.pendingEncryptCertificate;

        // The copy of the extra certificates is a new list holding the same certificate objects.
        // It stays null when data has none.
        if (data.extraCertificates != null)
        {
            extraCertificates = new ArrayList(data.extraCertificates.size());
            for (Iterator iter = data.extraCertificates.iterator(); iter.hasNext();)
                extraCertificates.add(iter.next());
        }

        secret = data.secret;
        policy = new PolicySettings(data.policy);
        serialNumber = data.serialNumber;
        preferNewest = data.preferNewest;
    }


    /**
     * Imports the given raw entries to the credential set.  An existing
     * entry that matches an imported entry is marked as "replaced".
     * If the preferNewest flag is set, then the certificates found in
     * the import source will only be used by the credential set if
     * they are not older than those in the credential set, and adding
     * an entry promotes any pending certificates.  If the preferNewest
     * flag is not set, then the certificates in the import source will
     * always be used by the credential set.
     * The first encryption entry encountered (if any) in the list is
     * used as the reference when deciding whether the effective policy
     * for the set needs to be updated.
     * @param source the list of raw entries in which the entries to be
     * imported into the credential set are found (cannot be
     * <code>null</code>)
     * @see #setPreferNewest(boolean)
     * @throws KeyException if a problem occurs converting the user's
     * keys to Entrust private-keys
     */
    void importSource(ImportSource source)
        throws KeyException
    {
        CredentialEntry     newEntry;
        EntrustCertInfoId   refEncInfoId = null;

        // Null raw entries are skipped. A conversion failure is rethrown as a new KeyException
        // that carries only the original message.
        for (Iterator iter = source.getRawEntries().iterator(); iter.hasNext();)
        {
            RawEntry rawEntry = (RawEntry)iter.next();
            if (rawEntry == null)
                continue;

            EntryAttributes newAttrs = null;
            EntryAttributes oldAttrs;
            newEntry = null;

            try
            {
                newEntry = new CredentialEntry(rawEntry);
            } catch (KeyException e)
            {
                throw new KeyException("Unable to protect user keys by converting them to Entrust private-keys: "
                    + e.getMessage());
            }

            newAttrs = newEntry.getAttributes();
            EntrustCertInfoId newEntrustCertInfoId = newAttrs.getCertInfoId();

            // check for a similar current entry
            for (Iterator iter2 = entries.iterator(); iter2.hasNext();)
            {
                CredentialEntry oldEntry = (CredentialEntry)iter2.next();
                oldAttrs = oldEntry.getAttributes();

                if ((!oldAttrs.isReplaced())    // old one is "replaced", just ignore it
                    && newEntrustCertInfoId != null
                    && newEntrustCertInfoId.equals(oldAttrs.getCertInfoId()))
                {    // same entry exists
                    oldAttrs.setReplaced(Boolean.TRUE);    // it's replaced
                    Integer seq = oldAttrs.getSequence();
                    if (seq != null)
                        newAttrs.setSequence(new Integer(seq.intValue() + 1));
                    break;
                }
            }

            // With preferNewest set, addEntry promotes pending certificates here, before the
            // certificate updates below. Those updates may then overwrite the promoted ones.
            addEntry(newEntry);

            // Only the first entry named "Encryption" is remembered. It is used only to decide
            // whether makeEffective runs.
            if (refEncInfoId == null)
            {
                if (newEntrustCertInfoId != null
                    && "Encryption".equals(newEntrustCertInfoId.getName()))
                    refEncInfoId = newEntrustCertInfoId;
            }
        }

        // An imported certificate wins when its notBefore is not earlier than the current one's.
        // Equal start times therefore go to the imported certificate.
        if (preferNewest)
        {
            // update current certs (use the most recent one)
            X509Certificate newCert = source.getSignCertificate();
            if (newCert != null
                && (signCertificate == null || !newCert.getNotBefore().before(signCertificate.getNotBefore())))
            {
                signCertificate = newCert;
            }
            newCert = source.getEncryptCertificate();
            if (newCert != null
                && (encryptCertificate == null || !newCert.getNotBefore().before(encryptCertificate.getNotBefore())))
            {
                encryptCertificate = newCert;
            }
        }
        else
        {
            // update current certs (less conservative)
            X509Certificate newCert = source.getSignCertificate();
            if (newCert != null)
                signCertificate = newCert;
            newCert = source.getEncryptCertificate();
            if (newCert != null)
                encryptCertificate = newCert;
        }

        // update extra certificates
        List extras = source.getExtraCertificates();
        // addExtraCertificate ignores nulls and duplicates, so repeated imports do not grow the
        // list.
        if (extras != null)
            for (Iterator iter = extras.iterator(); iter.hasNext();)
                addExtraCertificate((X509Certificate)iter.next());

        // The policy is updated on every import, but it is made effective only when an
        // "Encryption" entry was imported and the source type is 6.
        policy.updateFrom(source);

        // if needed, update the effective policy
        if (refEncInfoId != null && source.getType() == 6)
            policy.makeEffective();
    }


    /**
     * Merges the given raw entries with those already contained in the
     * credential set.  Entries that are already in the set are left
     * unchanged.  A new entry that matches an existing entry is only
     * added if its certificate is not older than the existing one, in
     * which case the existing entry is marked as "replaced".  The
     * certificates in the import source are always used by the
     * credential set.
     * @param source the list of raw entries in which the entries to be
     * merged in the credential set are found (cannot be
     * <code>null</code>)
     * @see #setPreferNewest(boolean)
     * @throws KeyException if a problem occurs converting the user's
     * keys to Entrust private-keys
     */
    void mergeSource(ImportSource source)
        throws KeyException
    {
        CredentialEntry newEntry = null;

        for (Iterator iter = source.getRawEntries().iterator(); iter.hasNext();)
        {
            RawEntry rawEntry = (RawEntry)iter.next();
            if (rawEntry == null)
                continue;

            EntryAttributes newAttrs = null;

            newEntry = null;
            try
            {
                newEntry = new CredentialEntry(rawEntry);
            } catch (KeyException e)
            {
                throw new KeyException("Unable to protect user keys by converting them to Entrust private-keys: "
                    + e.getMessage());
            }

            // An entry equal to one already in the set is dropped, and no attributes change.
            if (!entries.contains(newEntry))
            {
                CredentialEntry sameEntry;

                newAttrs = newEntry.getAttributes();
                BigInteger newSerial = newAttrs.getSerialNumber();
                EntrustCertInfoId newEntrustCertInfoId = newAttrs.getCertInfoId();

                // check for a similar entry
                sameEntry = findEntry(newSerial,
                                      newEntrustCertInfoId);
                if (sameEntry != null)
                {
                    // a similar entry already exists
                    EntryAttributes oldAttrs;
                    X509Certificate oldCert = sameEntry.getCertificate();
                    // The existing entry is kept only when its certificate starts strictly later.
                    // On a tie, the new entry replaces it.
                    if (oldCert != null
                             && oldCert.getNotBefore().after(newEntry.getCertificate().getNotBefore()))
                    {
                        // the existing certificate is more recent than the new one
                        newEntry = null;
                    }
                    else
                    {
                        // the new certificate is not older than the existing one
                        oldAttrs = sameEntry.getAttributes();
                        oldAttrs.setReplaced(Boolean.TRUE);    // it's "replaced"
                        newAttrs.setReplaced(Boolean.FALSE);    // not "replaced"
                        Integer seq = oldAttrs.getSequence();
                        if (seq != null)
                            newAttrs.setSequence(new Integer(seq.intValue() + 1));
                    }
                }
                else
                {
                    // A new entry with no match starts its sequence at 0, whereas importSource
                    // leaves an unmatched sequence alone.
                    newAttrs.setReplaced(Boolean.FALSE);  // not "replaced"
                    newAttrs.setSequence(new Integer(0));
                }
                if (newEntry != null)
                    addEntry(newEntry);
            }
        }

        // update current certs
        X509Certificate newCert = source.getSignCertificate();
        if (newCert != null)
            signCertificate = newCert;
        newCert = source.getEncryptCertificate();
        if (newCert != null)
            encryptCertificate = newCert;

        // update extra certificates
        List extras = source.getExtraCertificates();
        if (extras != null)
            for (Iterator iter = extras.iterator(); iter.hasNext();)
                addExtraCertificate((X509Certificate)iter.next());

        // the policy is left unchanged
    }


    /**
     * Returns the first non-replaced entry whose attribute serial equals serialNumber and whose
     * info id or info name matches. Returns null if either argument is null. Entries without
     * attributes are skipped.
     */
    CredentialEntry findEntry(BigInteger serialNumber,
                              EntrustCertInfoId entrustCertInfoId)
    {
        if (serialNumber == null || entrustCertInfoId == null)
            return null;

        for (Iterator iter = entries.iterator(); iter.hasNext();)
        {
            CredentialEntry tmpEntry = (CredentialEntry)iter.next();
            EntryAttributes tmpAttrs = tmpEntry.getAttributes();

            if (tmpAttrs == null)
                continue;

            BigInteger tmpSerial = tmpAttrs.getSerialNumber();
            if (tmpSerial != null
                && serialNumber.equals(tmpSerial)
                && (!tmpAttrs.isReplaced())
                && ((entrustCertInfoId.getId() != null
                         && entrustCertInfoId.getId().equals(tmpAttrs.getInfoId()))
                             || (entrustCertInfoId.getName() != null
                                     && entrustCertInfoId.getName().equals(tmpAttrs.getInfoName()))))
                return tmpEntry;
        }

        return null;
    }


    /**
     * Every path that changes the entry list must clear these caches, or the cached getters return
     * stale entries.
     */
    void addEntry(CredentialEntry entry)
    {
        entries.add(entry);

        // clear cached entries
        encryptionEntry = null;
        verificationEntry = null;
        subjectName = null;
        serialNumber = null;

        if (preferNewest)
        {
            // promote pending certificates
            if (pendingSignCertificate != null)
            {
                signCertificate = pendingSignCertificate;
                pendingSignCertificate = null;
            }
            if (pendingEncryptCertificate != null)
            {
                encryptCertificate = pendingEncryptCertificate;
                pendingEncryptCertificate = null;
            }
        }
    }


    void setSignCertificate(X509Certificate cert)
    {
        signCertificate = cert;
    }


    void setPendingSignCertificate(X509Certificate cert)
    {
        pendingSignCertificate = cert;
    }


    void setEncryptCertificate(X509Certificate cert)
    {
        encryptCertificate = cert;
    }


    void setPendingEncryptCertificate(X509Certificate cert)
    {
        pendingEncryptCertificate = cert;
    }


    void setExtraCertificates(List certificates)
    {
        // List<X509Certificate>
        extraCertificates = certificates;
    }


    /**
     * Null is ignored and the list is created lazily. A certificate equal to one already held is
     * not added again. A list given to setExtraCertificates is modified in place.
     */
    void addExtraCertificate(X509Certificate cert)
    {
        if (cert == null)
            return;
        else if (extraCertificates == null)
        {
            extraCertificates = new LinkedList();
            extraCertificates.add(cert);
        }
        else if (!extraCertificates.contains(cert))
            extraCertificates.add(cert);
    }


    void setSecret(PasswordHistory password)
    {
        secret = password;
    }


    void setPolicy(PolicySettings policy)
    {
        this.policy = policy;
    }


    /**
     * Each entry is released and then removed through the iterator. The same list object ends up
     * empty, which holders of getEntries also see.
     */
    void releaseEntries()
    {
        for (Iterator iter = entries.iterator(); iter.hasNext();)
        {
            CredentialEntry ent = (CredentialEntry)iter.next();
            if (ent != null)
                ent.release();
            iter.remove();
        }
    }


    /**
     * Unlike the copy constructor, this shares every field by reference, including the entry list,
     * policy and cached lookups. A null argument changes nothing.
     */
    void copyFrom(CredentialSet cs)
    {
        if (cs == null)
            return;
        this.signCertificate = cs.signCertificate;
        this.serialNumber = cs.serialNumber;
        this.encryptionEntry = cs.encryptionEntry;
        this.verificationEntry = cs.verificationEntry;
        this.subjectName = cs.subjectName;
        this.extraCertificates = cs.extraCertificates;
        this.entries = cs.entries;
        this.pendingSignCertificate = cs.pendingSignCertificate;
        this.pendingEncryptCertificate = cs.pendingEncryptCertificate;
        this.policy = cs.policy;
        this.secret = cs.secret;
        
        this.encryptCertificate = cs.encryptCertificate;
        this.preferNewest = cs.preferNewest;
    }
    
    /**
     * This method returns an entry that contains the given
     * certificate.  The user can then use the returned entry to
     * obtain the private key that corresponds to the given
     * certificate.
     * @param cert the certificate that is associated with the desired
     * entry
     * @return the credential entry in the user's identity that
     * contains the given certificate, returns <code>null</code> if an
     * entry cannot be found or <code>cert</code> is <code>null</code>
     */
    CredentialEntry findEntryByCertificate(X509Certificate cert)
    {
        if (cert == null)
            return null;

        for (Iterator iter = entries.iterator(); iter.hasNext();)
        {
            CredentialEntry tmpEntry = (CredentialEntry)iter.next();
            X509Certificate tmpCert = tmpEntry.getCertificate();
            // equals is called on the given certificate, so entries without a certificate never
            // match.
            if (cert.equals(tmpCert))
                return tmpEntry;
        }

        return null;
    }


    /**
     * This method returns an entry that contains a certificate with
     * the given serial number.  The user can then use the returned
     * entry to obtain the private key that corresponds to the
     * certificate.
     * @param serial the serial number of the desired certificate
     * @return the credential entry in the user's identity that
     * contains a certificate with the given serial number, returns
     * <code>null</code> if an entry cannot be found or
     * <code>serial</code> is <code>null</code>
     */
    CredentialEntry findEntryBySerial(BigInteger serial)
    {
        if (serial == null)
            return null;

        for (Iterator iter = entries.iterator(); iter.hasNext();)
        {
            CredentialEntry tmpEntry = (CredentialEntry)iter.next();
            X509Certificate tmpCert = tmpEntry.getCertificate();
            // This matches the certificate's own serial, not the attribute serial, and may return
            // a replaced entry.
            if (tmpCert != null
                && tmpCert.getSerialNumber().equals(serial))
                return tmpEntry;
        }

        return null;
    }


    /**
     * Searches through the credential entries in this container, and
     * returns the entry whose certificate matches the given subject
     * name and serial number.  If <code>null</code> is returned, then
     * there is no credential entry in the container that matches the
     * inputs.
     * @param subjectName the desired subject name
     * @param serial the desired serial number
     * @return the credential entry whose certificate matches the given
     * subject name and serial number, returns <code>null</code> if an
     * entry cannot be found or either input is <code>null</code>
     */
    CredentialEntry findEntryByName(Name subjectName,
                                    BigInteger serial)
    {
        if (subjectName == null || serial == null)
            return null;

        String key = CredentialEntry.makeKey(subjectName, serial);

        for (Iterator iter = entries.iterator(); iter.hasNext();)
        {
            CredentialEntry tmpEntry = (CredentialEntry)iter.next();
            // Keys are compared ignoring case. Replaced entries are not excluded.
            if (key.equalsIgnoreCase(tmpEntry.getKey()))
                return tmpEntry;
        }

        return null;
    }


    List getEnabledEntries()
    {
        Iterator iter = entries.iterator();
        // A new list is built on each call, so callers may change it freely.
        List result = new LinkedList();    // List<CredentialEntry>
        CredentialEntry tmpEntry;

        while (iter.hasNext())
        {
            tmpEntry = (CredentialEntry)iter.next();
            if (!tmpEntry.getAttributes().isReplaced())
                result.add(tmpEntry);
        }

        return result;
    }


    List getEntries()
    {
        // This is the live list; adding through it bypasses addEntry and leaves the caches
        // unchanged.
        return entries;
    }


    CredentialEntry findUsableEntry(Name subjectName,
                                    BigInteger serial)
    {
        CredentialEntry entry = findEntryByName(subjectName,
                                                serial);

        if (entry == null)
            return null;

        Integer usageFlags = entry.getAttributes().getUsageFlags();
        // 0x0C is 4|8, the two flags treated as encryption flags in getMarkedEntries. Flags
        // without either bit make the entry unusable, and null flags count as usable.
        if (usageFlags != null
            && (usageFlags.intValue() & 0x0C) == 0)
            return null;

        return entry;
    }


    List getMarkedEntries()
    {
        Iterator iter = entries.iterator();
        List result = new LinkedList();    // List<CredentialEntry>
        CredentialEntry tmpEntry;

        int usageFlags;
        while (iter.hasNext())
        {
            tmpEntry = (CredentialEntry)iter.next();

            Integer flags = tmpEntry.getAttributes().getUsageFlags();
            if (flags == null)
            {
                // no usage flags, add entry
                result.add(tmpEntry);
            }
            else
            {
                // non-null flags, add entry only if one of the encryption flags is present
                usageFlags = flags.intValue();
                if ((usageFlags & 4) != 0 ||
                    (usageFlags & 8) != 0)
                    result.add(tmpEntry);
            }
        }

        return result;
    }


    X509Certificate getSignCertificate()
    {
        return signCertificate;
    }


    X509Certificate getEffectiveSignCertificate()
    {
        if (pendingSignCertificate != null)
            return pendingSignCertificate;
        return signCertificate;
    }


    X509Certificate getEncryptCertificate()
    {
        return encryptCertificate;
    }


    X509Certificate getEffectiveEncryptCertificate()
    {
        if (pendingEncryptCertificate != null)
            return pendingEncryptCertificate;
        return encryptCertificate;
    }


    List getExtraCertificates()
    {
        return extraCertificates;    // List<X509Certificate>
    }


    PasswordHistory getSecret()
    {
        return secret;
    }


    PolicySettings getPolicy()
    {
        return policy;
    }


    CredentialEntry getVerificationEntry()
    {
        if (verificationEntry != null)
            return verificationEntry;

        // search for verification flag, newest entries first
        CredentialEntry firstVerifEntry = null;
        CredentialEntry firstRefEntry = null;
        CredentialEntry firstEntry = null;

        // Priority is: an entry named "Verification" ends the scan at once, then flag 1, then flag
        // 2, then an entry with null flags. Within each tier the newest entry wins. An entry with
        // both flags 1 and 2 counts as flag 1. Entries with flags but neither bit are never
        // chosen.
        for (ListIterator iter = entries.listIterator(entries.size());
             iter.hasPrevious();)
        {
            CredentialEntry curEntry = (CredentialEntry)iter.previous();
            if (curEntry.getAttributes().isReplaced())
                continue;

            if ("Verification".equals(curEntry.getAttributes().getInfoName()))
            {
                verificationEntry = curEntry;
                return verificationEntry;
            }

            Integer flags = curEntry.getAttributes().getUsageFlags();
            if (flags == null)
            {
                if (firstEntry == null)
                    firstEntry = curEntry;
            }
            else
            {
                int flagsValue = flags.intValue();
                if ((flagsValue & 1) != 0)
                {
                    if (firstRefEntry == null)
                        firstRefEntry = curEntry;
                }
                else if ((flagsValue & 2) != 0)
                {
                    if (firstVerifEntry == null)
                        firstVerifEntry = curEntry;
                }
            }
        }

        if (firstRefEntry != null)
            verificationEntry = firstRefEntry;
        else if (firstVerifEntry != null)
            verificationEntry = firstVerifEntry;
        else if (firstEntry != null)
            verificationEntry = firstEntry;
        else
            verificationEntry = null;

        // A null result leaves the cache empty, so the scan repeats on the next call.
        return verificationEntry;
    }


    CredentialEntry getEncryptionEntry()
    {
        if (encryptionEntry != null)
            return encryptionEntry;

        // search for encryption flag, newest entries first
        CredentialEntry firstEncryEntry = null;
        CredentialEntry firstRefEntry = null;
        CredentialEntry firstEntry = null;

        // Same ranking as getVerificationEntry, using the name "Encryption" and flags 4 then 8.
        for (ListIterator iter = entries.listIterator(entries.size());
             iter.hasPrevious();)
        {
            CredentialEntry curEntry = (CredentialEntry)iter.previous();
            if (curEntry.getAttributes().isReplaced())
                continue;

            if ("Encryption".equals(curEntry.getAttributes().getInfoName()))
            {
                encryptionEntry = curEntry;
                return encryptionEntry;
            }

            Integer flags = curEntry.getAttributes().getUsageFlags();
            if (flags == null)
            {
                if (firstEntry == null)
                    firstEntry = curEntry;
            }
            else
            {
                int flagsValue = flags.intValue();
                if ((flagsValue & 4) != 0)
                {
                    if (firstRefEntry == null)
                        firstRefEntry = curEntry;
                }
                else if ((flagsValue & 8) != 0)
                {
                    if (firstEncryEntry == null)
                        firstEncryEntry = curEntry;
                }
            }
        }

        if (firstRefEntry != null)
            encryptionEntry = firstRefEntry;
        else if (firstEncryEntry != null)
            encryptionEntry = firstEncryEntry;
        else if (firstEntry != null)
            encryptionEntry = firstEntry;
        else
            encryptionEntry = null;

        return encryptionEntry;
    }


    Name getSubjectName()
    {
        if (subjectName != null)
            return subjectName;

        X509Certificate tmpCert;
        // Replaced entries are included. The strict > keeps the earliest-listed certificate on a
        // tie. Certificates with notBefore at or before time 0 are never picked.
        long maxDate = 0;

        for (Iterator iter = entries.iterator(); iter.hasNext();)
        {
            tmpCert = ((CredentialEntry)iter.next()).getCertificate();
            if (tmpCert != null)
            {
                long newTime = tmpCert.getNotBefore().getTime();
                if (newTime > maxDate)
                {
                    // The cast relies on the IAIK certificate returning its subject DN as a Name.
                    subjectName = (Name)tmpCert.getSubjectDN();
                    maxDate = newTime;
                }
            }
        }

        return subjectName;
    }


    BigInteger getSerialNumber()
    {
        if (serialNumber != null)
            return serialNumber;

        X509Certificate tmpCert;
        BigInteger entrySerial;
        BigInteger result = null;
        long maxDate = 0;

        // the serial of the newest entry whose certificate is already valid
        for (Iterator iter = entries.iterator(); iter.hasNext();)
        {
            CredentialEntry currEnt = (CredentialEntry)iter.next();
            tmpCert = currEnt.getCertificate();
            if (tmpCert == null)
                continue;

            entrySerial = currEnt.getAttributes().getSerialNumber();
            if (entrySerial == null)
                continue;

            long time = tmpCert.getNotBefore().getTime();
            // Only certificates whose notBefore is already past are considered, and the newest of
            // them wins. Replaced entries are included, and the serial comes from the attributes,
            // not the certificate.
            if ((time < System.currentTimeMillis()) && (time > maxDate))
            {
                maxDate = time;
                result = entrySerial;
            }
        }

        // The result is not stored in serialNumber, so the scan runs on each call while that field
        // is null.
        return result;
    }


    boolean canUsePolicy()
    {
        if (policy.isDisabled())
            return false;
        else
            return true;
    }


    void setPreferNewest(boolean flag)
    {
        this.preferNewest = flag;
    }
}
