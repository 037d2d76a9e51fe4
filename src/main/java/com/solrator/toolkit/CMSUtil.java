/*
 * Finds, among CMS recipient infos, the first entry whose recipient the caller holds a private key
 * for, taking keys from either a User or a KeyAndCertificateSource. Both variants walk the array
 * from index 0 upward and consider only key transport entries identified by issuer and serial
 * number. They return the key together with the entry's index so the caller can set up decryption
 * for that entry.
 */
package com.solrator.toolkit;

import com.solrator.toolkit.cms.NotARecipientException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;

import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyIdentifier;
import iaik.cms.RecipientInfo;

import java.security.PrivateKey;

public final class CMSUtil {

    private CMSUtil() {} // no default constructor for this class


    /**
     * Returns a two-element array with the PrivateKey at position 0 and the matching entry's
     * index, as an Integer, at position 1. A null or empty array, or no entry with a key, ends in
     * NotARecipientException. A UserNotLoggedInException from the user lookup is not caught and
     * stops the scan.
     */
    public static Object[] getRecipientDecryptionKey(User user, RecipientInfo[] cmsInfos)
    throws NotARecipientException,
    UserNotLoggedInException
    {
        if(user == null)
            throw new IllegalArgumentException("A user is required");

        int numRecipients;
        if(cmsInfos == null || (numRecipients = cmsInfos.length) < 1)
            throw new NotARecipientException("There are no recipients; no recipient information");

        KeyIdentifier kid;
        IssuerAndSerialNumber isn = null;
        RecipientInfo recInfo;
        PrivateKey privKey;
        for(int idx = 0; idx < numRecipients; idx++) {
            // only recipient info type 0 with an issuer-and-serial-number identifier (type 0) is handled
            if((recInfo = cmsInfos[idx]) == null || recInfo.getRecipientInfoType() != RecipientInfo.KEY_TRANSPORT_RECIPIENT_INFO)
                continue;
            // Only the first recipient identifier of each entry is examined.
            kid = recInfo.getRecipientIdentifiers()[0];
            if(kid.getKeyIdType() != 0)
                continue;
            // A type 0 identifier that is not an IssuerAndSerialNumber instance is skipped rather
            // than failing the whole search.
            try {
                isn = (IssuerAndSerialNumber)kid;
            } catch(ClassCastException e) {
                continue;
            }
            if((privKey = user.getUserPrivateKey(isn.getIssuer(), isn.getSerialNumber())) != null)
                return new Object[] {privKey, new Integer(idx)};
        }

        throw new NotARecipientException("The user '" + user.getUserDN() + "' is not a recipeint");
    }


    /**
     * Runs the same scan as the User variant, but the key source handles login failures itself, so
     * NotARecipientException is the only checked failure here. With matching keys for entries 0
     * and 2, index 0 is returned.
     */
    public static Object[] getRecipientDecryptionKey(KeyAndCertificateSource kacs, RecipientInfo[] cmsInfos)
    throws NotARecipientException
    {
        if(kacs == null)
            throw new IllegalArgumentException("A key and certificate source is required");

        int numRecipients;
        if(cmsInfos == null || (numRecipients = cmsInfos.length) < 1)
            throw new NotARecipientException("There are no recipients; no recipient information");

        KeyIdentifier kid;
        IssuerAndSerialNumber isn = null;
        RecipientInfo recInfo;
        PrivateKey privKey;
        for(int idx = 0; idx < numRecipients; idx++) {
            // only recipient info type 0 with an issuer-and-serial-number identifier (type 0) is handled
            if((recInfo = cmsInfos[idx]) == null || recInfo.getRecipientInfoType() != RecipientInfo.KEY_TRANSPORT_RECIPIENT_INFO)
                continue;
            kid = recInfo.getRecipientIdentifiers()[0];
            if(kid.getKeyIdType() != 0)
                continue;
            try {
                isn = (IssuerAndSerialNumber)kid;
            } catch(ClassCastException e) {
                continue;
            }
            if((privKey = kacs.getDecryptionKey(isn.getIssuer(), isn.getSerialNumber())) != null)
                return new Object[] {privKey, new Integer(idx)};
        }

        throw new NotARecipientException("Not a recipient");
    }
}
