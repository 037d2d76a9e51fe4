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
import java.util.List;

/**
 * This class contains a timestamped history of password digests.
 */
final class PasswordHistory
{
    /**
     * Seconds since the epoch, truncated to an int, taken when the history was created, last
     * recorded or cleared.
     */
    private int timestamp;
    private List<byte[]> digests;
    
    private ExtendedHasher hasher = new ExtendedHasher();

    /**
     * Initializes the password history with the given password.
     */
    PasswordHistory(SecureStringBuffer password)
    {
        this.digests = new ArrayList<byte[]>();
        if (password == null)
        {
            // With no password the history starts empty, but the timestamp is still set to now.
            this.timestamp = (int)(System.currentTimeMillis() / 1000);
        }
        else
        {
            recordPassword(password);
        }
    }

    /**
     * Creates a password history from its DER encoding.
     * 
     * @param ba
     *            The DER encoded byte array.
     */
    PasswordHistory(byte[] ba) throws CodingException
    {
        // decodeFrom sets both fields, including the digest list, so nothing else needs
        // initialising here.
        decodeFrom(DerCoder.decode(ba));
    }

    /**
     * Records the given password into the history.
     */
    void recordPassword(SecureStringBuffer password)
    {
    	if (password == null) {
    		throw new IllegalArgumentException("'password' cannot be null");
    	}
    	addDigest(password);
    }

    /**
     * Records the given password into the history ensuring that the history has a limited maximum size.
     * 
     * @param password
     *            The password to record.
     * @param maxPasswords
     *            The maximum number of digests kept; below 1 the history is cleared.
     */
    void recordPasswordLimited(SecureStringBuffer password, int maxPasswords)
    {
    	if (password == null) {
    		throw new IllegalArgumentException("'password' cannot be null");
    	}
    	
    	// Below 1 the new password is not recorded at all: the history is emptied and only the
    	// timestamp is refreshed.
    	if (maxPasswords < 1) {
    		this.digests.clear();
    		this.timestamp = (int)(System.currentTimeMillis() / 1000);
    		return;
    	}

        // Digests list is trimmed to maxPasswords - 1 because the password being added will take the last entry.
        trimDigests(maxPasswords - 1);
        addDigest(password);    	
    }
    
    /**
     * Returns the timestamp of the last modified password.
     */
    int getTimestamp()
    {
        return this.timestamp;
    }

    /**
     * Return the value of all digests.
     */
    byte[][] getDigests()
    {
        // The outer array is new, but its elements are the stored digest arrays themselves, so
        // writing into them changes the history.
        return this.digests.toArray(new byte[this.digests.size()][]);
    }

    /**
     * Returns the number of digests in the list.
     */
    int getDigestCount()
    {
        return this.digests.size();
    }

    /**
     * DER encodes the SEQUENCE and returns it as a byte array.
     * 
     * @return A byte array for the encoded object.
     */
    byte[] encode()
    {
        return DerCoder.encode(toAsn1());
    }

    /**
     * Trims the digest list to the capacity size by removing the oldest entries. If the list contains less entries than
     * the limit, the list is unaffected.
     */
    void trimDigests(int capacity)
    {
        // Capacity must not be negative: then amount exceeds the list size and remove(0) runs past
        // the end and throws.
        if (this.digests.size() > capacity)
        {
        	// Oldest entries sit at the front, e.g. 5 digests with capacity 2 gives amount 3, and
        	// the three oldest are removed.
        	int amount = this.digests.size() - capacity;
        	for (int i = 0; i < amount; i++) {
        		this.digests.remove(0);
        	}
        }
    }

    private void addDigest(SecureStringBuffer password)
    {
        // The timestamp is set before hashing, so it changes even if hashing then fails.
        this.timestamp = (int)(System.currentTimeMillis() / 1000);
        byte[] passwordBytes = null;
        try
        {
        	passwordBytes = password.toUTF8ByteArray();
        	hasher.setInput(passwordBytes);
        	byte[] digest = hasher.getOutput(20, 2);
            this.digests.add(digest);
        }
        finally
        {
            // Runs on success and failure alike so neither the UTF-8 copy of the password nor the
            // hasher state outlives this call.
            SecureUtils.wipe(passwordBytes);
            passwordBytes = null;
            hasher.wipe();
        }
    }

    /**
     * Decodes the given object.
     */
    private void decodeFrom(ASN1Object obj) throws CodingException
    {
    	//
    	// Argument Check
    	//
    	if (obj == null) {
    		// This check is outside the try below, so a null argument is not reported as a
    		// CodingException.
    		throw new IllegalArgumentException("'obj' cannot be null");
    	}
    	
    	try
    	{
            //
    		// Get SEQUENCE from ASN1Object
    		//
            SEQUENCE sequence = null;
            try 
            {
            	// A non-SEQUENCE fails the cast and is reported as a CodingException instead of a
            	// ClassCastException.
            	sequence = (SEQUENCE)obj;
            }
            catch (Exception e)
            {
            	throw new CodingException("must be a SEQUENCE");
            }
    		// Only one or two top-level components are accepted.
    		int components = sequence.countComponents();
    		if (components < 1) {
    			throw new CodingException("not enough components");
    		}
    		if (components > 2) {
    			throw new CodingException("too many components");
    		}
    		
    		//
    		// Get Timestamp
    		//
    		try
    		{
    			BigInteger timestampValue = 
    				(BigInteger) ((INTEGER) sequence.getComponentAt(0)).getValue();
    			// intValue keeps only the low 32 bits, so an INTEGER too large for an int wraps
    			// without an error.
    			timestamp = timestampValue.intValue();		
    		}
    		catch (Exception e)
    		{
    			throw new CodingException("'timestamp' must be an INTEGER");
    		}
    		
    		//
    		// Get Digests
    		//
    		SEQUENCE digestsSequence = null;
    		try
    		{
    			digestsSequence = (SEQUENCE)sequence.getComponentAt(1);
    		}
    		catch (Exception e)
    		{
    			throw new CodingException("'digests' must be a SEQUENCE");
    		}
    		
    		// fill list of digests
    		components = digestsSequence.countComponents();
    		digests = new ArrayList<byte[]>(components);
    		try
    		{
    			for(int i = 0; i < components; i++) 
    			{
    				OCTET_STRING digestOctetString = 
    					(OCTET_STRING)digestsSequence.getComponentAt(i);
    				byte[] digestValue = (byte[])digestOctetString.getValue();
    				digests.add(digestValue);
    			}
    		}
    		catch (Exception e)
    		{
    			throw new CodingException("'digests' components must be an OCTET_STRINGs");
    		}
    	}
    	catch(CodingException ce) 
    	{
    		// Every CodingException from the steps above gets this prefix exactly once.
    		throw new CodingException(
    				"PasswordHistory decode error - "+ce.getMessage());
    	}
    }

    /**
     * Returns this object as the top-level ASN.1 object.
     * 
     * @return The ASN.1 representation of this object.
     */
    private ASN1Object toAsn1()
    {
        // Layout is SEQUENCE { INTEGER timestamp, SEQUENCE OF OCTET STRING }, digests oldest
        // first; decodeFrom reads the same layout back.
        SEQUENCE top = new SEQUENCE();

        // put the timestamp first
        top.addComponent(new INTEGER(this.timestamp));

        // fill list of digests
        SEQUENCE list = new SEQUENCE();
        for (int i = 0; i < this.digests.size(); i++)
        {
        	list.addComponent(new OCTET_STRING(
        			this.digests.get(i)));
        }
        top.addComponent(list);

        return top;
    }
}
