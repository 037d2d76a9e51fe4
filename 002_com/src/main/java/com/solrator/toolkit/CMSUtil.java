package com.solrator.toolkit;

import com.solrator.toolkit.cms.NotARecipientException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;

import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyIdentifier;
import iaik.cms.RecipientInfo;

import java.security.PrivateKey;

/**
 * Utility for ease-of-use with CMS functionalities.
 */
public final class CMSUtil {
	/**
	 * Holds only static methods, so no instances are made.
	 */
	private CMSUtil() { }

	/**
	 * Finds a decryption key, if there is one available, for the user that matches the
	 * given (encrypted) key information.  The first matching key will be returned.
	 * @param user the user for whom decryption-key is sought.
	 * @param rinfos the recipient information from the decrypted message.
	 * @return an array of containing the decryption key (a <code>PrivateKey</code>) and
	 * 		an <code>Integer</code> which is item <em>i</em> in the given recipient information.
	 * @throws IllegalArgumentException if <code>user</code> is <code>null</code>.
	 * @throws NotARecipientException if the given user cannot decrypt the message
	 * 		based on the given recipient information.
	 * @throws UserNotLoggedInException if the user is not logged in and the decryption key
	 * 		for the user is on a soft-token.
	 */
	public static Object[] getRecipientDecryptionKey(User user, RecipientInfo[] rinfos)
			throws NotARecipientException , UserNotLoggedInException  {
		if (user == null) throw new IllegalArgumentException("A user is required");
		int numRecipients;
		// Both a null array and an empty one are reported as NotARecipientException, not
		// IllegalArgumentException. numRecipients is assigned only when rinfos is non-null.
		if (rinfos == null || (numRecipients = rinfos.length) < 1)
			throw new NotARecipientException("There are no recipients; no recipient information");

		RecipientInfo rinfo;
		KeyIdentifier keyid;
		Integer iter = null;
		PrivateKey encKey = null;
		// The first entry that yields a key wins. Entries that are null, not key transport, or not
		// identified by issuer and serial number are skipped without error.
		for (int i = 0; i < numRecipients; i++) {
			rinfo = rinfos[i];
			// recipient info type 0: key transport
			if (rinfo != null && rinfo.getRecipientInfoType() == 0) {
				// key transport has only 1 key id
				keyid = rinfo.getRecipientIdentifiers()[0];
				// key id type 0: issuer and serial number
				if (keyid.getKeyIdType() == 0) {
					IssuerAndSerialNumber key = null;
					try {
						key = (IssuerAndSerialNumber) keyid;
					}
					catch (ClassCastException ex) {
						continue;	// should never happen
					}
					// A UserNotLoggedInException from this call propagates and ends the whole
					// search at this entry. Later entries are not tried.
					encKey = user.getUserPrivateKey(key.getIssuer(), key.getSerialNumber());
					// The index lets the caller pick out the matching RecipientInfo. It is boxed
					// because the result is an Object array.
					if (encKey != null) return new Object[] { encKey, new Integer(i) };
				}
			}
		}

		// Also reached when every entry was skipped, so no key lookup was ever made.
		throw new NotARecipientException("The user '" + user.getUserDN() + "' is not a recipeint");
	}

	/**
	 * Finds a decryption key, if there is one available, in the given key and certificate
	 * source that matches the given (encrypted) key information.  The first matching key
	 * will be returned.
	 * @param kmgr a source for keys.
	 * @param rinfos the recipient information from the decrypted message.
	 * @return an array of containing the decryption key (a <code>PrivateKey</code>) and
	 * 		an <code>Integer</code> which is item <em>i</em> in the given recipient information.
	 * @throws IllegalArgumentException if <code>kmgr</code> is <code>null</code>.
	 * @throws NotARecipientException if the given source holds no key to decrypt the message
	 * 		based on the given recipient information.
	 */
	public static Object[] getRecipientDecryptionKey(KeyAndCertificateSource kmgr, RecipientInfo[] rinfos)
			throws NotARecipientException  {
		if (kmgr == null) throw new IllegalArgumentException("A key and certificate source is required");
		int numRecipients;
		if (rinfos == null || (numRecipients = rinfos.length) < 1)
			throw new NotARecipientException("There are no recipients; no recipient information");

		RecipientInfo rinfo;
		KeyIdentifier keyid;
		Integer iter = null;
		PrivateKey encKey = null;
		for (int i = 0; i < numRecipients; i++) {
			rinfo = rinfos[i];
			// recipient info type 0: key transport
			if (rinfo != null && rinfo.getRecipientInfoType() == 0) {
				// key transport has only 1 key id
				keyid = rinfo.getRecipientIdentifiers()[0];
				// key id type 0: issuer and serial number
				if (keyid.getKeyIdType() == 0) {
					IssuerAndSerialNumber key = null;
					try {
						key = (IssuerAndSerialNumber) keyid;
					}
					catch (ClassCastException ex) {
						continue;	// should never happen
					}
					// A null from the source means it has no key for this issuer and serial, and
					// the loop moves on to the next entry.
					encKey = kmgr.getDecryptionKey(key.getIssuer(), key.getSerialNumber());
					if (encKey != null) return new Object[] { encKey, new Integer(i) };
				}
			}
		}

		// Unlike the User overload, this message does not name whose key was sought.
		throw new NotARecipientException("Not a recipient");
	}
}
