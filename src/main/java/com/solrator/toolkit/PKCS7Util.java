package com.solrator.toolkit;

import com.solrator.toolkit.exceptions.NotARecipientException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;

import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.RecipientInfo;

import java.security.PrivateKey;

/**
 * <p>API utilities for various entrust general API methods.</p>
 */
public final class PKCS7Util {

    /**
     * Only static helpers here, so no instances are created.
     */
    private PKCS7Util() {
    }

    /**
     * <p>Returns the decryption infomation for a given user.</p>
     *
     * @param user the user to get the certificate and private key of
     * @param recipients PKCS#7 recipient info objects to match against the users
     *        cert.
     * @return An array of params for the decryption call; in this order: a 
     *	[0] PrivateKey and 
     *	[1] an Integer; the later being the index of the RecipientInfo object
     *        in the array in which a match was found.
     * @exception NotARecipientException if there are no recipients or if the
     *            user isn't a recipient
     * @exception UserNotLoggedInException if the user isn't logged in
     */
    public static Object[] getRecipientDecryptionKey(User user, RecipientInfo recipients[]) throws NotARecipientException, UserNotLoggedInException {
        // A missing user is a caller error, reported apart from the not-a-recipient case.
        if(user == null) {
            throw new IllegalArgumentException("A user is required");
        }

        PrivateKey decryptionKey;
        IssuerAndSerialNumber ias;
        int numRecipients = 0;

        // An empty array and a null array are both reported as not a recipient. After this check,
        // numRecipients holds the number of recipients.
        if(recipients == null || (numRecipients = recipients.length) < 1) {
            throw new NotARecipientException("There are no recipients; no recipient information");
        }

        decryptionKey = null;
        ias = null;
        for(int recipientIndex = 0; recipientIndex < numRecipients; recipientIndex++) {
            RecipientInfo recipient = recipients[recipientIndex];
            // Null entries and entries without an issuer and serial number are skipped. The first
            // entry whose key the user holds wins, so array order decides which index is returned.
            if(recipient != null && (ias = recipient.getIssuerAndSerialNumber()) != null && (decryptionKey = user.getUserPrivateKey(ias.getIssuer(), ias.getSerialNumber())) != null) {
                // The index is returned with the key so the caller can decrypt with the
                // RecipientInfo that matched.
                return new Object[] {
                    decryptionKey, new Integer(recipientIndex)
                };
            }
        }

        throw new NotARecipientException("The user '" + user.getUserDN() + "' is not a recipeint");
    }

     /**
      * <p>Returns the decryption infomation for a given user.</p>
      *
      * @param kacs a <code>KeyAndCertificateSource</code> containing the private 
      *        key being searched for
      * @param recipients PKCS#7 recipient info objects to match against the kacs
      * @return An array of params for the decryption call; in this order: a 
      *	[0] PrivateKey and 
      *	[1] an Integer; the later being the index of the RecipientInfo object
      *        in the array in which a match was found.
      * @exception NotARecipientException if there are no recipients or if the
      *            user isn't a recipient
      */
     public static Object[] getRecipientDecryptionKey(KeyAndCertificateSource kacs, RecipientInfo recipients[]) throws NotARecipientException {

	if(kacs == null) {
	    throw new IllegalArgumentException("A key and certificate source is required");
	}

	PrivateKey decryptionKey;
	IssuerAndSerialNumber ias;
	int numRecipients = 0;

	if(recipients == null || (numRecipients = recipients.length) < 1) {
	    throw new NotARecipientException("There are no recipients; no recipient information");
	}

	decryptionKey = null;
	ias = null;
	for(int recipientIndex = 0; recipientIndex < numRecipients; recipientIndex++) {
	    RecipientInfo recipient = recipients[recipientIndex];
	    // Same first-match rule as the User overload, with the key looked up in the key and
	    // certificate source.
	    if(recipient != null && (ias = recipient.getIssuerAndSerialNumber()) != null && (decryptionKey = kacs.getDecryptionKey(ias.getIssuer(), ias.getSerialNumber())) != null) {
		return new Object[] {
		    decryptionKey, 
                    new Integer(recipientIndex)
		};
	    }
	}

	// No DN is given, since a key and certificate source has no user name here.
	throw new NotARecipientException("Not a recipient");
    }

}
