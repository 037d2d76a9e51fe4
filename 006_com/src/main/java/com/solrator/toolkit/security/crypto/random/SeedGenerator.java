/*
 * Builds seed bytes in two stages. On the first generateSeed call, collectEntropy hashes several
 * kinds of data into the shared SHA-512 pool: system and runtime details, security-manager and
 * provider data, output from platform SecureRandom sources and random devices, a reflectively
 * looked-up generator's output, and padding. That digest seeds a FIPS186_2usingSHA1 instance,
 * which is kept for later calls. Every call then hashes 512 bytes of that PRNG's output, time and
 * free-memory snapshots, and any caller seed into a fresh SHA-512 digest, and returns that digest.
 */
package com.solrator.toolkit.security.crypto.random;

import com.solrator.toolkit.security.crypto.digest.SHA512;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.util.Version;

import java.beans.Beans;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.PrivilegedActionException;
import java.security.Provider;
import java.security.Security;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Gathers seed material from system information and entropy sources.
 */

final class SeedGenerator
{
    /**
     * Generate a seed.
     * 
     * @param seed an optional value that will be added into the digest seed
     * @return the seed.
     */
    static byte[] generateSeed(byte[] seed)
    {
	{
		if(Version.JAVA_14_API_AVAILABLE) { }
		// The prng is built once, under the pool lock, so the slow entropy collection runs only on
		// the first call and concurrent first callers wait for it.
		synchronized (digestPool) 
		{
			if (prng == null) {
				prng = new FIPS186_2usingSHA1(collectEntropy(), true);
			}
		}
    	SecurityEngine.assertCryptoOperationsAllowed();
	    MessageDigest digest = new SHA512();
	    // time and memory snapshot
	    addTimeSnapshot(digest);
	    // This requires prng to exist, which the block above ensures.
	    addPrngOutput(digest);
	    addTimeSnapshot(digest);
	    // A caller-supplied seed is hashed and then wiped by addBytes, so the caller's array is
	    // wiped when this returns.
	    if(seed != null) { 
	    	addBytes(digest, seed);
    	    addTimeSnapshot(digest);
	    }
	    return digest.digest();
    }
    }

    /**
     * Generate a seed.
     * 
     * @return the seed.
     */
    static byte[] generateSeed()
    {
    	return generateSeed((byte[])null);
    }

    // Collects the initial entropy used to seed the internal PRNG
    private static byte[] collectEntropy()
    {
	// totalBits sums per-source estimates, with 10 bits credited for the first time snapshot. The
	// two platform SecureRandom sources add material but no estimate, because their return values
	// are discarded.
	int totalBits = 0;
        addTimeSnapshot(digestPool);
	totalBits += 10; // frame of reference, for providing entropy estimates
        addSystemInfo();
        addTimeSnapshot(digestPool);
	collectFrom(new SecureRandomEntropySource("SHA1PRNG", "SUN"), 1000);
        addTimeSnapshot(digestPool);
	collectFrom(new SecureRandomEntropySource("IBMSecureRandom", "IBMJCE"), 1000);
        addTimeSnapshot(digestPool);
	totalBits += collectDevRandom();
        addTimeSnapshot(digestPool);
	totalBits += collectGeneratorBits();
        addTimeSnapshot(digestPool);
	// The fixed personalization bytes go in after all sources and before the padding decision.
	digestPool.update(personalization);
	// pad up to 640 estimated bits
	int unused = 640 - totalBits;
    	// Worked example: if the random devices report 0 bits and the generator returns 64 bytes
    	// (capped at 80 bits), totalBits is 10 + 0 + 80 = 90, so 550 bits of padding are
    	// requested. At 640 or more, no padding is added.
    	if(unused > 0)
	{
	    byte[] pad = new PaddingGenerator().generate(unused);
	    addBytes(digestPool, pad);
            addTimeSnapshot(digestPool);
	}
	// Digesting also resets the pool, so its contents feed only this one seed.
	return digestPool.digest();
    }

    //  Looks up a generator method and mixes its output into the pool;
    //  the entropy estimate is capped at 80 bits.
    private static int collectGeneratorBits()
    {
	// Worked example: a 64-byte result gives 64 * 4 = 256 bits, which the cap cuts to 80. Any
	// lookup or invocation failure mixes in the exception text and reports 0 bits.
	int entropy = 0;
	Method generatorMethod = null;
	Object seedBytes = null;

	try
	{
	    generatorMethod = (Method) AccessController.doPrivileged( new GeneratorMethodLookup() );
        }
        catch(Throwable ignore)
        {
            addString(digestPool, ignore.toString());
            return entropy;
        }

    	try
    	{
            // A null target invokes the looked-up method as a static method, with sampleSize (64)
            // as its only argument.
            seedBytes = generatorMethod.invoke(null, sampleSize);
        }
        catch(Throwable ignore)
        {
            addString(digestPool, ignore.toString());
            return entropy;
        }
	addBytes(digestPool, (byte[])seedBytes);
	entropy = ((byte[])seedBytes).length * 4;
	if (entropy > 80) return 80;
        return entropy;
    }

    private static void addPrngOutput(MessageDigest digest)
    {
	// The buffer is wiped by addBytes once it has been hashed.
	byte[] output = new byte[512];
	prng.engineNextBytes(output);
	addBytes(digest, output);
    }

    private static void addTimeSnapshot(MessageDigest digest)
    {
	    // Yielding first lets other threads run, so the clock and free-memory values are read at a
	    // less predictable moment.
	    Thread.yield();
        addLong(digest, System.currentTimeMillis());
        addLong(digest, Runtime.getRuntime().freeMemory());
    }

    private static void addSystemInfo()
    {
	    // System properties are read in a privileged block; addMap hashes their count before the
	    // entries.
	    Properties systemProperties = (Properties)AccessController.doPrivileged(new SystemPropertiesAction());
	    addMap(digestPool, systemProperties);
	    Runtime runtime = Runtime.getRuntime();
	    addLong(digestPool, runtime.totalMemory());
	    addLong(digestPool, runtime.maxMemory());
	    addInt(digestPool, runtime. availableProcessors());
	    SecurityManager securityManager = System.getSecurityManager();
		// Each check's outcome depends on the active policy. A denied check contributes its
		// exception text; a granted one contributes nothing.
		if(securityManager != null) {
			try {
				securityManager.checkAwtEventQueueAccess();
			} catch(Exception ignore) {
				addString(digestPool, ignore.toString());
			}
			try {
				securityManager.checkCreateClassLoader();
			} catch(Exception ignore) {
				addString(digestPool, ignore.toString());
			}
			try {
				securityManager.checkPrintJobAccess();
			} catch(Exception ignore) {
				addString(digestPool, ignore.toString());
			}
			try {
				securityManager.checkPropertiesAccess();
			} catch(Exception ignore) {
				addString(digestPool, ignore.toString());
			}
			try {
				securityManager.checkSetFactory();;
			} catch(Exception ignore) {
				addString(digestPool, ignore.toString());
			}
			try {
				securityManager.checkSystemClipboardAccess();
			} catch(Exception ignore) {
				addString(digestPool, ignore.toString());
			}
		}
		InetAddress localhost = null;
		try {
		    // If the local host lookup fails, only the exception text is mixed in, and the address
		    // and name are skipped.
		    localhost = (InetAddress) AccessController.doPrivileged(new LocalHostLookup());
		}
		catch(PrivilegedActionException ignore) {
		    addString(digestPool, ignore.toString());
		}
		if(localhost != null)
	   	{
	   		addBytes(digestPool, localhost.getAddress());
	   		addString(digestPool, localhost.getHostName());
	   	}
	    // Locale and formatter objects are hashed by their toString text through addObject.
	    addObject(digestPool, Locale.getDefault());
	    addObject(digestPool, NumberFormat.getCurrencyInstance());
	    addObject(digestPool, NumberFormat.getNumberInstance());
	    addObject(digestPool, NumberFormat.getPercentInstance());
	    addObject(digestPool, DateFormat.getDateInstance());
	    addObject(digestPool, DateFormat.getDateTimeInstance());
	    addObject(digestPool, DateFormat.getTimeInstance());
	    addBoolean(digestPool, Beans.isGuiAvailable());
	    	// Add all installed Providers because they are considered sources of randomness.
		    Provider[] providers = Security.getProviders();
		    // Each non-null provider contributes its name, version and the text of its entry set;
		    // a null or empty array adds nothing.
		    if(providers != null) {
		    	int numProviders = providers.length;
		    	if(numProviders > 0) {
		    	  	for(int i=0; i<numProviders; i++) {
			        	Provider providerEntry = providers[i];
			    		if(providerEntry != null) {
			    			addString(digestPool, providerEntry.getName());
			    			addString(digestPool, String.valueOf(providerEntry.getVersion()));
					    	addObject(digestPool, providerEntry.entrySet());
			     		}
			    	}
		    	}
		    }
    }

    //  Runs the source in a thread for at most the given timeout, then feeds
    //  what it gathered into the pool and returns its entropy estimate.
    private static int collectFrom(EntropySource eSource, int timeout)
    {
	// join waits at most timeout milliseconds. If the source is still running, its thread keeps
	// going, and feedDigest hashes only what has been buffered so far, under the buffer lock.
	Thread hThread = new Thread(eSource);
	hThread.start();
	try
	{
	    hThread.join(timeout);
        }
        catch(Exception ignore)
        {
            addString(digestPool, ignore.toString());
        }
	return eSource.feedDigest(digestPool);
    }

    private static int collectDevRandom()
    {
	// Only the /dev/random estimate is returned; /dev/urandom output is hashed but credited with
	// zero bits.
	int entropy = collectFrom(new DeviceEntropySource("/dev/random"), devRandomTimeout);
	collectFrom(new DeviceEntropySource("/dev/urandom"), urandomTimeout);
	return entropy;
    }

    /**
     * Hashes the array and then wipes it, so callers must not reuse an array after passing it
     * here.
     */
    static void addBytes(MessageDigest digest, byte[] byteArray)
    {
	    digest.update(byteArray);
	    SecureUtils.wipe(byteArray);
	    byteArray = null;
    }

    /**
     * Each char is fed as two bytes, high byte first; for example 'A' (0x0041) gives 0x00 then
     * 0x41. The char array is wiped afterwards.
     */
    private static void addChars(MessageDigest digest, char[] charArray)
    {
		if(charArray == null)
	    	return;
		for(int count=0; count<charArray.length; count++)
	    {
			digest.update((byte)(charArray[count]>>>8));
			digest.update((byte)(charArray[count]));
	    }
		SecureUtils.wipe(charArray);
		charArray = null;
    }

    
    /**
     * Feeds eight bytes, high byte first: 0x0102030405060708 gives 01, 02, and so on up to 08.
     */
    private static void addLong(MessageDigest digest, long value)
    {
		digest.update((byte)(value>>>56));
		digest.update((byte)(value>>>48));
		digest.update((byte)(value>>>40));
		digest.update((byte)(value>>>32));
	 	digest.update((byte)(value>>>24));
		digest.update((byte)(value>>>16));
		digest.update((byte)(value>>>8));
		digest.update((byte)(value));
		value = 0L;
    }

    /**
     * Same big-endian order over four bytes; for example 0x01020304 gives 01, 02, 03, 04.
     */
    private static void addInt(MessageDigest digest, int value)
    {
		digest.update((byte)(value>>>24));
		digest.update((byte)(value>>>16));
		digest.update((byte)(value>>>8));
		digest.update((byte)(value));
		value = 0;
    }

    /**
     * Feeds one byte: 1 for true, 0 for false.
     */
    private static void addBoolean(MessageDigest digest, boolean value)
    {
    	if(value)
    		digest.update(oneByte);
    	else
    		digest.update(zeroByte);
    		value = false;
    }

    
    /**
     * Null is skipped; otherwise the text goes through addChars as a new char array, which is then
     * wiped.
     */
    private static void addString(MessageDigest digest, String value)
    {
		if(value == null)
	    	return;
			char[] c = value.toCharArray();
	    	addChars(digest, c);
	    	c = null;
    }

    /**
     * Objects are hashed by their toString text through addString.
     */
    static void addObject(MessageDigest digest, Object object)
    {
    	if(object == null)
    		return; // must not break from doing the snapshot
    	addString(digest, object.toString());
    	object = null;
    }

	/**
	 * The entry count is hashed first, then each key and value as strings. A key or value that is
	 * not a String falls to the catch, which hashes its text and the exception text instead. When
	 * the key fails, that entry's value is skipped.
	 */
	private static void addMap(MessageDigest digest, Map map) {
    	if (map == null) {
			return; // must not break from doing the snapshot
    	}
    	addInt(digest, map.size());
    	Iterator entrys = map.entrySet().iterator();
    	while(entrys.hasNext()) {
    		Object entry = entrys.next();
    		if (entry == null) {
				continue;
    		}
    		try {
    		Map.Entry e = (Map.Entry)entry;
        	entry = e.getKey();
        	addString(digest, (String)entry);
        	entry = e.getValue();
        	addString(digest, (String)entry);
    		} catch(ClassCastException cce) {
    		    // entry holds the element whose cast failed
    		    addString(digest, entry.toString());
    		    addString(digest, cce.toString());
    		}
    	}
    }
    

    private SeedGenerator() {}

    private static final byte zeroByte = 0;
    private static final byte oneByte = 1;

    private static final int initialCapacity = 64;
    private static final int seedSize = 64;
    private static final int devRandomTimeout = 1000;
    private static final int bufferCapacity = 64;
    private static final int urandomTimeout = 1000;

    private static final Integer sampleSize = new Integer(64);

    private static final int totalBits = 640;

    //  Personalization string mixed into the seed pool
    private static final byte[] personalization =
	{-24, 4, 31, 111, 56, 116, -120, 108, 111, 83, 25, 74, -78, 60, -125, -89, -110, 66, 51, -52};

    /**
     * Shared SHA-512 pool fed by collectEntropy and its helpers; it is also the lock that guards
     * prng creation.
     */
    private static final MessageDigest digestPool = new SHA512();

    /**
     * Created on the first generateSeed call and reused by every later call.
     */
    private static FIPS186_2usingSHA1 prng = null;
}
