package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.util.ArrayList;

/**
 * This class is used to remember the digests of previous passwords used by a User.
 */
final class PasswordHistory {
	/**
	 * Seconds since the Unix epoch, cast to int. It is reset on every recorded password and
	 * whenever a non-positive limit clears the history.
	 */
	private int timestamp;
	private ArrayList digests;
	private ExtendedHasher hasher = new ExtendedHasher();

	/**
	 * Starts a password history using a pre-existing password.
	 * @param password the password to be remembered in the history, or null
	 */
	PasswordHistory(SecureStringBuffer password) {
		digests = new ArrayList();

		// A null password starts an empty history stamped with the current time.
		if(password == null) {
			// no password, so just set the time stamp
			timestamp = (int)(System.currentTimeMillis() / 1000L);
		}
		else {
			// calculate the digest of the current password
			addPassword(password);
		}
	}

	/**
	 * Recreates a password history from its encoding, produced by {@link #encode()}.
	 * @param encoding the DER encoded password history
	 * @throws CodingException if the encoding is bad
	 */
	PasswordHistory(byte[] encoding) throws CodingException {
		decode(DerCoder.decode(encoding));
	}

	/**
	 * Adds a password to the history without any limit on the history size.
	 * @param password the password to add
	 */
	void addPassword(SecureStringBuffer password) {
		if(password == null) {
			throw new IllegalArgumentException("'password' cannot be null");
		}
		recordDigest(password);
	}

	/**
	 * Adds a password to the history, removing the oldest digests if necessary to satisfy the given limit.
	 * @param password the password to add
	 * @param limit the maximum number of digests to track
	 */
	void addPasswordWithLimit(SecureStringBuffer password, int limit) {
		if(password == null) {
			throw new IllegalArgumentException("'password' cannot be null");
		}
		if(limit < 1) {
			// the password history is going to be 0 or less
			// so just clear the history
			digests.clear();
			// Clearing also resets the timestamp, so it reads as if a password change happened
			// now.
			timestamp = (int)(System.currentTimeMillis() / 1000L);
		}
		else {
			// limit is 1 or greater, check the current size
			// and remove elements if the limit would be exceeded
			int current = digests.size();
			// Index 0 holds the oldest digest. For example, with limit 3 and 5 stored, 3 are
			// removed, leaving 2, and the new digest brings the count to 3.
			if((current + 1) > limit) {
				// we would exceed the history limit, remove the needed entries
				int over = (current + 1) - limit;
				for(int i = 0; i < over; i++) {
					digests.remove(0);
				}
			}

			// record the new "last password" digest
			recordDigest(password);
		}
	}

	/**
	 * Returns the last time at which a password was changed for the User being tracked in this history.
	 * @return the time in seconds from the UNIX epoch
	 */
	int getTimestamp() {
		return timestamp;
	}

	/**
	 * Returns all currently tracked digests.
	 * @return an array of password digests
	 */
	byte[][] getDigests() {
		return (byte[][])digests.toArray(new byte[digests.size()][]);
	}

	/**
	 * Returns the number of digests currently tracked.
	 * @return the number of digests
	 */
	int getDigestCount() {
		return digests.size();
	}

	/**
	 * Returns the DER encoded history.
	 * @return a series of bytes representing the history
	 */
	byte[] encode() {
		return DerCoder.encode(toASN1Object());
	}

	/**
	 * The timestamp is updated before hashing, so it changes even if hashing throws. In that case
	 * no digest is added.
	 */
	private void recordDigest(SecureStringBuffer password) {
		timestamp = (int)(System.currentTimeMillis() / 1000L);
		byte[] digest;
		byte[] temp = null;
		try {
			temp = password.toUTF8ByteArray();
			hasher.setInput(temp);
			digest = hasher.getOutput(20, 2);
		}
		finally {
			// The UTF-8 copy of the password is wiped even when hashing fails.
			SecureUtils.wipe(temp);
			temp = null;
			// The shared hasher is wiped so it keeps no password-derived state between calls.
			hasher.wipe();
		}

		digests.add(digest);
	}

	private void decode(ASN1Object obj) throws CodingException {
		if(obj == null) {
			throw new IllegalArgumentException("'obj' cannot be null");
		}

		try {
			SEQUENCE seq;
			try {
				seq = (SEQUENCE)obj;
			}
			catch(Exception e) {
				throw new CodingException("must be a SEQUENCE");
			}
			int numComponents = seq.countComponents();
			if(numComponents < 1) {
				throw new CodingException("not enough components");
			}
			if(numComponents > 2) {
				throw new CodingException("too many components");
			}

			try {
				INTEGER i = (INTEGER)seq.getComponentAt(0);
				BigInteger bi = (BigInteger)i.getValue();
				// intValue keeps only the low 32 bits, so an out-of-range INTEGER wraps and is not
				// rejected.
				timestamp = bi.intValue();
			}
			catch(Exception e) {
				throw new CodingException("'timestamp' must be an INTEGER");
			}

			SEQUENCE seq2;
			try {
				seq2 = (SEQUENCE)seq.getComponentAt(1);
			}
			catch(Exception e) {
				throw new CodingException("'digests' must be a SEQUENCE");
			}
			int numComponents2 = seq2.countComponents();
			// Decoding replaces the digest list entirely.
			digests = new ArrayList(numComponents2);
			try {
				for(int i = 0; i < numComponents2; i++) {
					OCTET_STRING os = (OCTET_STRING)seq2.getComponentAt(i);
					digests.add((byte[])os.getValue());
				}
			}
			catch(Exception e) {
				throw new CodingException("'digests' components must be an OCTET_STRINGs");
			}
		}
		catch(CodingException e) {
			// Every CodingException raised above gets this common prefix once. The
			// IllegalArgumentException for a null object is not wrapped.
			throw new CodingException("PasswordHistory decode error - " + e.getMessage());
		}
	}

	/**
	 * Layout is SEQUENCE { INTEGER timestamp, SEQUENCE OF OCTET STRING digests }, oldest digest
	 * first. decode reads the same order.
	 */
	private ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(new INTEGER(timestamp));

		SEQUENCE seq2 = new SEQUENCE();
		for(int i = 0; i < digests.size(); i++) {
			byte[] digest = (byte[])digests.get(i);
			seq2.addComponent(new OCTET_STRING(digest));
		}
		seq.addComponent(seq2);

		return seq;
	}

}
