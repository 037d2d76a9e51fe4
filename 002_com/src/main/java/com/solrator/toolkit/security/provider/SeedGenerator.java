/*
 * Produces 80-byte seeds by hashing JVM memory counters, the clock and a bulk random block with
 * ExtendedHasher. The first getStrongSeed call, guarded by a double-checked lock on the static
 * seeded flag, measures clock-tick timing jitter through getTimingSeed and hashes it into an
 * X917Random held in the static metaRandom. From then on every seed takes its bulk block from
 * metaRandom instead. getTimingSeed alternates sampleTimingJitter and collectEntropy, which scores
 * the samples with accumulateEntropy until one aggregation level reaches the target. The timing
 * tables belong to each instance, while metaRandom and the seeding flag are shared by all
 * instances.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.ExtendedHasher;

import java.security.SecureRandom;

public final class SeedGenerator extends iaik.security.random.SeedGenerator {

    /**
     * Entrust.checkLicense runs before any seed can be requested from this instance.
     */
    public SeedGenerator() {

	Entrust.checkLicense();
    }

    public byte[] getSeed() {

        SecurityEngine.assertCryptoOperationsAllowed();
        return getStrongSeed(null);
    }
    
    public int[] getStatus() {

        SecurityEngine.assertCryptoOperationsAllowed();
        return new int[] {160, 160};
    }
    
    
    /**
     * Always returns 80 bytes of ExtendedHasher output, with extraInput appended last to the
     * hashed material.
     */
    public byte[] getStrongSeed(byte[] extraInput) {
        
        SecurityEngine.assertCryptoOperationsAllowed();
        // Double-checked: seeded is volatile and is written only after metaRandom, so a thread
        // that sees true also sees the new X917Random.
        if(!seeded) {
            synchronized(seedLock) {
                if(!seeded) {
                    ByteArray buffer = new ByteArray();
                    buffer.append(getMemorySeed());
                    buffer.append(getCurrentTimeSeed());
                    buffer.append(getMemorySeed());
                    // Only this one-time seeding uses the slow timing-jitter source; later seeds
                    // take 640 bytes from metaRandom at this position.
                    buffer.append(getTimingSeed(640));
                    buffer.append(getMemorySeed());
                    buffer.append(extraInput);
                    ExtendedHasher hasher = new ExtendedHasher();
                    hasher.setInput(buffer.getArray());
                    byte[] output = hasher.getOutput(80, 1);
                    // These bytes seed metaRandom only; this first caller gets a seed drawn from it.
                    metaRandom = new X917Random(output);
                    seeded = true;
                    return getStrongSeed(extraInput);
                }
            }
        } 
        // Normal path after seeding, also reached by a thread that waited on seedLock while
        // another thread did the seeding.
        ByteArray buffer = new ByteArray();
        buffer.append(getMemorySeed());
        buffer.append(getCurrentTimeSeed());
        buffer.append(getMemorySeed());
        buffer.append(getMetaSeed(640));
        buffer.append(getMemorySeed());
        buffer.append(extraInput);
        ExtendedHasher hasher = new ExtendedHasher();
        hasher.setInput(buffer.getArray());
        return hasher.getOutput(80, 1);
    }
        
        
    public byte[] getMemorySeed() {
        
        SecurityEngine.assertCryptoOperationsAllowed();
        // Yielding first lets other threads run, so the free-memory figure read next can differ
        // between calls. Both counters are appended in their ByteArray long form.
        Thread.yield();
        Runtime runtime = Runtime.getRuntime();
        ByteArray buffer = new ByteArray(runtime.freeMemory());
        buffer.append(new ByteArray(runtime.totalMemory()));
        return buffer.getArray();
    }
    
    /**
     * Returns an array of nBits bytes filled by metaRandom. metaRandom must already exist, and
     * getStrongSeed creates it before it first reaches this call.
     */
    public byte[] getMetaSeed(int nBits) {
        
        SecurityEngine.assertCryptoOperationsAllowed();
        byte[] buffer = new byte[nBits];
        metaRandom.nextBytes(buffer);
        return buffer;
    }
    
    public byte[] getCurrentTimeSeed() {
        
        SecurityEngine.assertCryptoOperationsAllowed();
        long milliseconds = System.currentTimeMillis();
        return new ByteArray(milliseconds).getArray();
    }
        
        

    // Devises a seed based on timing jitter:
    public synchronized byte[] getTimingSeed(int bits) {

	SecurityEngine.assertCryptoOperationsAllowed();

        // Synchronized because it resets and refills this instance's timing tables; v_sum holds
        // one running score per aggregation level.
        long v_sum[] = new long[sourceCount];
        long v_sample[] = new long[1+historySize];
        long v_milliseconds[] = new long[1+historySize];
        
        StringBuffer buffer = new StringBuffer();

	// Only counts and sums are cleared. Old table slots need no clearing because accumulateEntropy
	// reads only slots below the count and writes a slot before counting it.
	for(int i = 0; i < sourceCount; i++) {
            
	    v_timingCountA[i] = 0L;
            v_timingCountB[i] = 0L;
            v_intervalCount[i] = 0L;
            v_intervalSumA[i] = 0L;
            v_intervalSumB[i] = 0L;
            v_sum[i] = 0L;
	}

	// Number of bits of output to estimate:
	int stopFine = bits * bitsPerSample;
	
	// Each round takes 17 jitter samples and appends every tick length and loop count to the text
	// buffer. The rounds stop once collectEntropy reports that some level's score reached
	// stopFine.
	do {

	    // Sample some jitter:
            sampleTimingJitter(v_sample, v_milliseconds);
            
            for(int i = 0; i < 1+historySize; i++) {
                
                buffer.append(Long.toString(v_milliseconds[i]));
                buffer.append(Long.toString(v_sample[i]));
            }
            
	} while(!collectEntropy(v_sum, stopFine, v_sample, v_milliseconds));

        ExtendedHasher hasher = new ExtendedHasher();
        hasher.setInput(buffer.toString().getBytes());
        // Example: bits 640 gives stopFine 6400 and a length of (640 + 7) / 8 = 80 bytes; bits 0
        // would give 0, so at least one byte is returned.
        int length = (stopFine / bitsPerSample + 7)/ 8;
        if(length == 0) length = 1;
        return hasher.getOutput(length, 1);
    }

    // Samples the timing jitter:
    private void sampleTimingJitter(long v_sample[], long v_milliseconds[]) {
	
	// Takes (historySize+1) samples, each the loop count until the clock ticks:
        for(int i = 0; i <= historySize; i++ ) {
            
	    // After the first sample, v_timer is read just after the previous sample's tick, so each
	    // later sample spans about one full tick. v_looper counts how many clock reads fit in it.
	    long v_looper = 0L;
            long v_timer = System.currentTimeMillis();
            long v_endTime;
            
            do {

		v_looper++;
		v_endTime = System.currentTimeMillis();
		
	    } while(v_timer == v_endTime);

	    v_sample[i] = v_looper;
	    v_milliseconds[i] = v_endTime-v_timer;
	}
    }

    /**
     * Scores one sample pair at level i_level using move-to-front tables. The loop shifts entries
     * down until it meets the sample's value, the value ends at index 0, and heightA is where it
     * was found, or the count if it was new. weights[heightA] is added to that level's sum, so
     * recent repeats score little: index 0 or 1 scores 0, index 2 scores 10, and a new value in a
     * full 16-slot table scores 40. Tick lengths in table B are scored the same way.
     */
    private boolean accumulateEntropy(
        int    i_level, long v_sum[], long v_stop,
        long   v_sample, long v_milliseconds,
        long   v_tableA[], long v_countA[], 
        long   v_tableB[], long v_countB[]) {

	// The number of samples has evolved;
	// Update the heap and evaluate priority:
	long carry = v_sample;
	int heightA;
	
	for(heightA = 0; heightA < v_countA[i_level]; heightA++) {

	    if(v_sample == v_tableA[heightA])
		break;

	    long swap = v_tableA[heightA];
	    v_tableA[heightA] = carry;
	    carry = swap;	    
	}

	// Promote the previous maximum down:
	if(heightA < tableSize) {
	    
	    // carry refills the slot the value vacated, or extends the list by one when the value was
	    // new. With a full table heightA is 16, so this is skipped and the oldest entry drops out.
	    v_tableA[heightA] = carry;
	    if(heightA == v_countA[i_level])
		v_countA[i_level]++;
	}
        
	// Now: depth represents priority:
	v_sum[i_level] += weights[heightA];

	carry = v_milliseconds;
	int heightB; 
	
	for(heightB = 0; heightB < v_countB[i_level]; heightB++) {
	    
	    if(v_milliseconds == v_tableB[heightB])
		break;

	    long swap = v_tableB[heightB];
	    v_tableB[heightB] = carry;
	    carry = swap;	    
	}

	// Promote the previous maximum down:
	if(heightB < tableSize) {
	    
	    v_tableB[heightB] = carry;
	    if(heightB == v_countB[i_level])
		v_countB[i_level]++;
	}
	
	v_sum[i_level] += weights[heightB];
	
	// The stop test uses this level's sum alone, not a total over all levels.
	if(v_sum[i_level] >= v_stop)
	    return true;
	
	return false;
    }
    
    /**
     * Feeds samples 1 to 16 of the batch and skips index 0, whose tick began at an arbitrary
     * moment. Each raw sample is scored at level 0 and added to level 1's sums. When a level from
     * 1 up holds minSamples entries, its sums are pushed as one entry into the next level (except
     * from the top level, 4), scored and reset. So level 1 is scored every 4 raw samples, level 2
     * every 16, level 3 every 64 and level 4 every 256. The method returns at the first level to
     * reach v_stop, leaving the rest of the batch unscored.
     */
    private boolean collectEntropy(
       long v_sum[], long v_stop,
       long v_sample[], long v_milliseconds[]) {

        boolean b_continue = true;
        
	// Level 0 takes every sample;
	// higher levels aggregate minSamples points of the level below:
	for(int i = 1; i <= historySize; i++) {
            
	    if(accumulateEntropy(0, v_sum, v_stop, 
		 v_sample[i], v_milliseconds[i],
		 v_timingTableA[0], v_timingCountA,
                 v_timingTableB[0], v_timingCountB))
		return true;
            
	    b_continue = true;

	    v_intervalSumA[1] += v_sample[i];
            v_intervalSumB[1] += v_milliseconds[i];
	    
	    v_intervalCount[1]++;

	    // Process the point to the higher levels:
            for(int j = 1; j < sourceCount && b_continue; j++) {
                
                // Interpolation level:
	      
                if(v_intervalCount[j] < minSamples) {
		    
                    // Not yet enough:
		    b_continue = false;		    
		} else {
		    
		    // If not the highest level,
		    // promote the points to the upper level:

                    if(j < sourceCount-1) {
                        
                        v_intervalSumA[j+1] += v_intervalSumA[j];
                        v_intervalSumB[j+1] += v_intervalSumB[j];
                        v_intervalCount[j+1]++;
		    }
		    
		    if(accumulateEntropy(j, v_sum, v_stop, 
			 v_intervalSumA[j],
                         v_intervalSumB[j],
			 v_timingTableA[j], v_timingCountA,
                         v_timingTableB[j], v_timingCountB))
			return true;
		    
		    v_intervalCount[j] = 0L;
                    v_intervalSumA[j] = 0L;
                    v_intervalSumB[j] = 0L;
		}
	    }
        }

        return false;
    }

    // Tables:
    private long v_timingTableA[][] = new long[sourceCount][tableSize];
    /**
     * Per level, the A tables hold recent loop counts and the B tables recent tick lengths, 16
     * slots each, with their fill counts in the matching count arrays.
     */
    private long v_timingCountA[] = new long[sourceCount];
    private long v_timingTableB[][] = new long[sourceCount][tableSize];
    private long v_timingCountB[] = new long[sourceCount];
     
    // Timing sample aggregation:
    private long v_intervalCount[] = new long[sourceCount];
    /**
     * Per-level running sums of loop counts and tick lengths awaiting aggregation; v_intervalCount
     * holds how many entries each sum contains.
     */
    private long v_intervalSumA[] = new long[sourceCount];
    private long v_intervalSumB[] = new long[sourceCount];
     
    // History of samples
    private static int historySize = 16;

    // Size of timing table 
    private static int tableSize = 16;
    
    // Number of sources
    private static int sourceCount = 5;

    // Minimum samples for aggregation
    private static int minSamples = 4;
    
    /**
     * Estimate units per requested output bit: getTimingSeed multiplies by it for the stop target
     * and divides by it for the output length.
     */
    private static int bitsPerSample = 10;
    
    /**
     * Scores indexed by move-to-front position 0 to 16; a larger position means the value was seen
     * less recently or not at all.
     */
    private static long weights[] = { 0L, 0L, 10L, 16L, 20L, 23L, 26L, 28L, 30L, 32L, 33L, 35L, 36L, 37L, 38L, 39L, 40L, 41L };
	
    /**
     * Shared by all instances, and null until the first getStrongSeed call creates it.
     */
    private static SecureRandom metaRandom = null;
    private static volatile boolean seeded = false;
    /**
     * Guards the one-time creation of metaRandom.
     */
    private static Object seedLock = new Object();

}
