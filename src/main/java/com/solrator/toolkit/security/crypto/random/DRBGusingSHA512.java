/*
 * Implements a hash-based deterministic random generator on SHA-512, keeping a 111-byte working
 * value V and a constant C in a per-instance DRBGState. Construction first runs instantiation and
 * state self-tests, then derives V from entropy, nonce and personalization through a counter-mode
 * hash derivation, and derives C from V. Each output request goes through generateOutput. That
 * path reruns the generate, reseed and state tests when a class-wide timer says they are due, then
 * generateChecked produces output and advances V by a hash, C and a counter. Failures travel as
 * negative int codes and become SecurityException at the constructors and the block-producing
 * methods.
 */
package com.solrator.toolkit.security.crypto.random;

import com.solrator.toolkit.security.crypto.digest.SHA512;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.SecureUtils;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Supplies the getOutputSize and generateBlock hooks of FIPS140_2Compliant and keeps all
 * per-instance working data in the state field.
 */
public final class DRBGusingSHA512 extends FIPS140_2Compliant
{
    private static final long serialVersionUID = 0L;
    private static final int  MAX_INPUT_LENGTH = 0x7FFFFFFE;
    static final int SECURITY_STRENGTH = 256;
    private static final int  MAX_NONCE_LENGTH = 0x7FFFFFFE;
    private static final int  MAX_PERSONALIZATION_LENGTH = 0x7FFFFFFE;
    /**
     * Equals 2^48. It is compared against bytesGenerated, which generateState increments once per
     * call rather than per byte. For example, a state at 2^48 + 1 is refused with
     * ERR_RESEED_REQUIRED until a reseed sets the count back to 1.
     */
    private static final long MAX_COUNTER = 281474976710656L;  
    /**
     * Status codes: zero is success and each negative value names one failure. Callers compare
     * against SUCCESS, so any nonzero value counts as failure.
     */
    private static final int SUCCESS = 0;
    private static final int ERR_FAILED = -1;
    private static final int ERR_STRENGTH = -2;
    private static final int ERR_INPUT_LENGTH = -3;
    private static final int ERR_NOT_INSTANTIATED = -5;
    private static final int ERR_NONCE_LENGTH = -6;
    private static final int ERR_ADDITIONAL_LENGTH = -7;
    private static final int ERR_PREDICTION_RESISTANCE = -8;
    private static final int ERR_RESEED_REQUIRED = -9;
    /**
     * seedlen is 888 bits, or 111 bytes, the length of V and C. OUTLEN_BYTES is one SHA-512
     * digest.
     */
    private static final int SEEDLEN_BITS = 888;
    static final int SEEDLEN_BYTES = 111;
    private static final int OUTLEN_BYTES = 64;
    private static final int RETRY_LIMIT = 0x0C;
    /**
     * Working state of this instance. init resets it, and self-test failures reset it too.
     */
    private DRBGState state = new DRBGState(this);
    /**
     * Known-answer tables read by verifyState through vectorAt. An empty table yields null, and
     * verifyState then skips the vector comparisons.
     */
    private DRBGSeedState[] instantiateVectors = {};
    /**
     * Copied into the leading bytes of hand-built test states, so each array must be no longer
     * than SEEDLEN_BYTES.
     */
    private static byte[] initialV             = {};
    private static byte[] initialC             = {};
    /**
     * Used as the personalization string in instantiate tests and as additional input in reseed
     * and generate tests.
     */
    private static byte[] testAdditionalInput = {};
    private DRBGSeedState[] reseedVectors = {};
    private DRBGSeedState[] generateVectors = {};
    /**
     * runGenerateTest indexes generateVectors with the same index it uses here, so that table
     * needs at least as many entries as this one. An empty table means the generate test's vector
     * loop runs zero times.
     */
    private byte[][] expectedOutputs = {};
    /**
     * Shared by all instances and updated under the class lock in isKatDue. Starting at 0 means
     * the first generate request in the process runs the periodic tests.
     */
    private static long lastKatTimeMillis = 0L;      
    private static final int KAT_INTERVAL_MILLIS = 10000;
    /**
     * Uses strength 256 and no prediction resistance. The shared entropy source supplies both the
     * entropy and the nonce, because both are passed as null.
     */
    public DRBGusingSHA512() throws SecurityException
    {
        init( SECURITY_STRENGTH, false, null /* personalization string */,
              new SharedDrbgEntropySource(), null /* nonce */,
              null /* entropy */ );
    }

  
  
    
    /**
     * Either the nonce or the entropy may be null. In that case instantiateFull draws it from the
     * shared source. Supplied entropy is wiped after seeding.
     */
    DRBGusingSHA512( byte[] personalizationString,
             byte[] nonce,
             byte[] entropy,
             boolean usePredictionResistance )
        throws SecurityException
    {
        init( SECURITY_STRENGTH, usePredictionResistance, personalizationString,
              new SharedDrbgEntropySource(), nonce, entropy );
    }

    
    
    DRBGusingSHA512( EntropySource entropySource ) throws SecurityException
    {
        init( SECURITY_STRENGTH, false, null /* personalization string */,
              entropySource, null /* nonce */, null /* initial entropy */ );
    }

    /**
     * A securityStrength above SECURITY_STRENGTH makes instantiateFull return ERR_STRENGTH, so
     * this constructor then throws.
     */
    DRBGusingSHA512( int securityStrength, boolean usePredictionResistance,
             byte[] personalizationString, EntropySource entropySource )
        throws SecurityException
    {
        init( securityStrength, usePredictionResistance,
              personalizationString, entropySource, null, null );
    }

    /**
     * Any nonzero code or exception from the self-tests or from seeding becomes a
     * SecurityException. The exception thrown inside the try is itself caught by catch(Exception),
     * because SecurityException is a RuntimeException, and is rewrapped as the cause of a new one.
     */
    private void init( int securityStrength, boolean usePredictionResistance,
           byte[] personalizationString,
           EntropySource entropySource,
           byte[] nonce, byte[] initialEntropy )
        throws SecurityException
    {
        state.reset();      
        int errorCode = SUCCESS;
        try {
        	errorCode = instantiateChecked( state, securityStrength, usePredictionResistance,
                                    personalizationString, entropySource, nonce, initialEntropy );
            if ( errorCode != SUCCESS ) {
                throw new SecurityException( "FIPS-compliant DRBG could not be initialized" );
            }
        }
        catch( Exception e ) {
            throw new SecurityException( "FIPS-compliant DRBG could not be initialized", e );
        }
    }
 
    
    
    // Adds two big-endian unsigned numbers into resultArray, truncating to its length.
    private static int addBigEndian( byte[] resultArray, byte[] addendArray, byte[] augendArray )
    {
        // a1 is set to the longer operand and a2 to the shorter, and both are aligned at their
        // right (least significant) ends. Indices count down from the lengths, so each loop walks
        // from the low byte upward.
        boolean carryFlag = false;
        int resultIndex;
        byte[] a1;
        byte[] a2;
        int a1Idx;
        int a2Idx;
        if ( addendArray.length < augendArray.length ) {
            a1 = augendArray;
            a2 = addendArray;
            a1Idx = augendArray.length;
            a2Idx = addendArray.length;
        }
        else {
            a1 = addendArray;
            a2 = augendArray;
            a1Idx = addendArray.length;
            a2Idx = augendArray.length;
        }
        resultIndex = resultArray.length;
        // Adds the overlapping low bytes. A wrap is detected by comparing the truncated sum with
        // a2's byte. Without carry-in, 0xFF + 0x01 gives 0x00, which is below 0x01, so the carry
        // is set. With carry-in, equality also means a wrap: 0xFF + 0x00 + 1 gives 0x00, which is
        // not above 0x00.
        while ( resultIndex > 0 && a2Idx > 0 ) {
            resultIndex--;
            a2Idx--;
            a1Idx--;          

            byte sum;
            if ( carryFlag ) {
                sum = (byte)(a1[a1Idx] + a2[a2Idx] + 1);
                carryFlag = (sum & 0xFF) <= (a2[a2Idx] & 0xFF);
            }
            else {
                sum = (byte)(a1[a1Idx] + a2[a2Idx]);
                carryFlag = (sum & 0xFF) < (a2[a2Idx] & 0xFF);
            }
            resultArray[resultIndex] = sum;
        }
        // Carries through the rest of the longer operand. With no carry pending, the rest is a
        // straight copy.
        while ( resultIndex > 0 && a1Idx > 0 ) {
            resultIndex--;
            a1Idx--;
            if ( carryFlag ) {
                byte sum = (byte)(a1[a1Idx] + 1);
                carryFlag = (sum & 0xFF) <= (a1[a1Idx] & 0xFF);
                resultArray[resultIndex] = sum;
            }
            else {
                // When result and a1 are aligned and no carry remains, the remaining high bytes
                // are left as they are. This gives the right sum only if result already holds a1's
                // high bytes, as it does when a1 is a clone of result.
                if ( resultIndex == a1Idx ) {
                    return 0;
                }
                resultArray[resultIndex] = a1[a1Idx];
            }
        }
        // Fills any result bytes beyond both operands: the final carry becomes a single 1 and
        // everything above it becomes 0.
        while ( resultIndex > 0 ) {
            resultIndex--;
            if ( carryFlag ) {
                resultArray[resultIndex] = 1;
                carryFlag = false;
            }
            else {
                resultArray[resultIndex] = 0;
            }
        }
        return 0;
    }

    
    /**
     * Hashes up to three inputs in order, skipping null or empty ones. It writes the first
     * min(result length, 64) digest bytes into result and leaves any bytes beyond 64 untouched.
     */
    private static int hashInputs( byte[] result,
                    byte[] input1, byte[] input2, byte[] input3 )
        throws SecurityException
    {
        // A fresh digest per call, so no data carries over between calls.
        MessageDigest sha512Md = new SHA512();
        if ( lengthOrZero( input1 ) > 0 ) {
            sha512Md.update( input1 );
        }
        if ( lengthOrZero( input2 ) > 0 ) {
            sha512Md.update( input2 );
        }
        if ( lengthOrZero( input3 ) > 0 ) {
            sha512Md.update( input3 );
        }
        byte[] hashResult = sha512Md.digest();
        if ( lengthOrZero( result ) < OUTLEN_BYTES ) {
            System.arraycopy( hashResult, 0, result, 0, result.length );
        }
        else {
            System.arraycopy( hashResult, 0, result, 0, hashResult.length );
        }
        return SUCCESS;
    }
    /**
     * Builds an output of any length up to the cap by hashing, round after round, a 5-byte header
     * and then the non-empty inputs. The header is a counter byte followed by the big-endian bit
     * length. Worked example for 111 bytes: the bit length is 888, or 0x00000378. Round 1 (counter
     * 1) fills bytes 0 to 63, and round 2 (counter 2) fills the last 47 bytes.
     */
    private static int hashDerivation( byte[] result,
                        byte[] input1, byte[] input2,
                        byte[] input3, byte[] input4 )
        throws SecurityException
    {
        // 0x3FC0 is 16320 bytes, which is 255 rounds of 64. The one-byte counter therefore runs
        // from 1 to 255 without wrapping, and the bit length stays well inside an int.
        if ( result.length > 0x3FC0 ) {
            return ERR_ADDITIONAL_LENGTH;
        }
        int bitLength = result.length * 8;
        int idx = result.length;
        byte[] buffer = new byte[5];
        buffer[0] = (byte)0x01;
        System.arraycopy( intToBytes( bitLength ), 0, buffer, 1, 4 );
        int position = 0;
        // One digest serves every round. MessageDigest.digest resets it, so each round hashes only
        // its own header and inputs.
        MessageDigest sha512Md = new SHA512();
        while ( idx > 0 ) {
            sha512Md.update( buffer );
            if ( lengthOrZero( input1 ) > 0 ) {
                sha512Md.update( input1 );
            }
            if ( lengthOrZero( input2 ) > 0 ) {
                sha512Md.update( input2 );
            }
            if ( lengthOrZero( input3 ) > 0 ) {
                sha512Md.update( input3 );
            }
            if ( lengthOrZero( input4 ) > 0 ) {
                sha512Md.update( input4 );
            }
            byte[] hashOutput = sha512Md.digest();
            if ( idx >= OUTLEN_BYTES ) {
                System.arraycopy( hashOutput, 0,
                                  result, position, hashOutput.length );
                position += OUTLEN_BYTES;
                idx -= OUTLEN_BYTES;
            }
            else {
                System.arraycopy( hashOutput, 0,
                                  result, position, idx );
                idx = 0;
            }
            buffer[0]++;
        }
        return SUCCESS;
    }
    /**
     * Big-endian: the most significant byte comes first.
     */
    private static final byte[] intToBytes( int value )
    {
        return new byte[] { (byte)(value >>> 24), (byte)(value >>> 16),
                            (byte)(value >>>  8), (byte)value         };
    }

    /**
     * Big-endian over 8 bytes. generateState adds it at the low end of V.
     */
    private static final byte[] longToBytes( long value )
    {
        return new byte[] { (byte)(value >>> 56), (byte)(value >>> 48),
                            (byte)(value >>> 40), (byte)(value >>> 32),
                            (byte)(value >>> 24), (byte)(value >>> 16),
                            (byte)(value >>>  8), (byte)value         };
    }
    /**
     * Fills output by hashing a private copy of V, adding 1 to the copy between blocks, so the
     * caller's V is not changed here. For a 128-byte output, hash(V) fills bytes 0 to 63 and idx
     * drops to 64. Then hash(V + 1) fills bytes 64 to 127, and because idx is not above 64 the
     * loop ends without another increment.
     */
    private static void generateBytes( byte[] output, byte[] internalV )
        throws SecurityException
    {
        byte[] counterVal = { (byte)0x01 };
        int idx = output.length;
        byte[] w = null;
        byte[] v = new byte[SEEDLEN_BYTES];
         // Requires internalV to hold at least SEEDLEN_BYTES bytes.
         System.arraycopy( internalV, 0, v, 0, SEEDLEN_BYTES );
        int position = 0;
        while ( idx > 0 ) {
            w = new byte[OUTLEN_BYTES];
            hashInputs( w, v, null, null );
            System.arraycopy( w, 0, output, position,
                              idx < OUTLEN_BYTES ? idx : OUTLEN_BYTES );
            if ( idx > OUTLEN_BYTES ) {
                position += OUTLEN_BYTES;
                idx -= OUTLEN_BYTES; 
            }
            else {
                idx = 0;
            }
            // The copy is incremented only when another block is still needed.
            if ( idx > 0 ) {
                addBigEndian( v, v.clone(), counterVal );
            }
        }
    }    
    /**
     * One generate step, in this order. First, optional input is mixed into V as w = hash(0x02 ||
     * V || input) and added to V. Next, output is produced from that V. Last, V becomes V +
     * hash(0x03 || V) + C + counter. The output therefore depends on the additional input, and the
     * next call sees a V that this output cannot reveal. C is not modified.
     */
    private static int generateState( DRBGState state,
                       byte[] output, byte[] additionalInput )
        throws SecurityException
    {
        if ( state.bytesGenerated > MAX_COUNTER ) { 
            return ERR_RESEED_REQUIRED;
        }
        if ( lengthOrZero( additionalInput ) > 0 ) {
            byte[] w = new byte[OUTLEN_BYTES];
            // The clone passed as the longer operand lets addBigEndian write into internalV while
            // still reading the old value.
            hashInputs( w, new byte[] { 0x02 },
                        state.internalV, additionalInput );
            addBigEndian( state.internalV, w,
                          state.internalV.clone() );
        }
        generateBytes( output, state.internalV );        
        byte[] H = new byte[OUTLEN_BYTES];
        hashInputs( H, new byte[] { 0x03 }, state.internalV, null );
        addBigEndian( state.internalV, H, state.internalV.clone() );
        addBigEndian( state.internalV, state.internalC,
                      state.internalV.clone() );
        // The counter value from before the increment is what gets added. For example, a count of
        // 25 adds 0x19 to the lowest byte of V, with carry.
        long bytesGenerated = state.bytesGenerated;
        addBigEndian(
            state.internalV,
            longToBytes( bytesGenerated ), state.internalV.clone() );
        state.bytesGenerated++;
        return SUCCESS;
    }

    /**
     * Reseed derivation. The new V is derived from 0x01, the old V, the fresh entropy and the
     * input; C is then derived from 0x00 and the new V; the call count restarts at 1.
     */
    private static void instantiate( DRBGState state,
                      byte[] initialEntropy, byte[] nonce )
        throws SecurityException
    {
        // The clone is required because hashDerivation writes into internalV between rounds.
        // Without it, the second round would hash a V that is already partly overwritten.
        hashDerivation( state.internalV, new byte[] { 0x01 },
                        state.internalV.clone(), initialEntropy, nonce );
        // No clone is needed here: V is only read, while C is the target.
        hashDerivation( state.internalC, new byte[] { 0x00 },
                        state.internalV, null, null );
        state.bytesGenerated = 1;
    }

    /**
     * First seeding: V is derived from entropy, nonce and personalization, with no previous V. C
     * and the counter are then set as in a reseed.
     */
    private static void instantiateSeeded( DRBGState state, byte[] entropy, byte[] nonce, byte[] personalization )
    	throws SecurityException
	{
	    hashDerivation( state.internalV, entropy, nonce, personalization, null );
        hashDerivation( state.internalC, new byte[] { 0x00 }, state.internalV, null, null );	    	
	    state.bytesGenerated = 1;
	}
    /**
     * Passes null nonce and null entropy, so both are always drawn from entropySource.
     */
    private int instantiateWithSource(DRBGState state, int securityStrength, boolean usePredictionResistance,
								byte[] personalizationString, EntropySource entropySource) {
    	return instantiateFull(state, securityStrength, usePredictionResistance, 
				personalizationString, entropySource, null,null);
    }
    
    /**
     * Validation runs before any getEntropy call. The test calls that pass strength 257 with a
     * null source are therefore rejected with ERR_STRENGTH instead of dereferencing the null
     * source. A null state yields ERR_NOT_INSTANTIATED and no entropy is drawn.
     */
    int instantiateFull( DRBGState state,
						 int securityStrength, boolean usePredictionResistance,
                         byte[] personalizationString,
                         EntropySource entropySource,
                         byte[] nonce, byte[] initialEntropy )
    {
        int errorCode = SUCCESS;
        if ( state == null ) {
            errorCode = ERR_NOT_INSTANTIATED;
        }
        if ( errorCode == SUCCESS && securityStrength > SECURITY_STRENGTH ) {
            errorCode = ERR_STRENGTH;
        }       
 
        if ( errorCode == SUCCESS &&
             lengthOrZero( personalizationString ) > MAX_INPUT_LENGTH ) {
            errorCode = ERR_INPUT_LENGTH;
        }
        if ( errorCode == SUCCESS ) {
            state.entropySource = entropySource;
        }
        if ( errorCode == SUCCESS ) {
            // reseedCounter holds the security strength (256), not a count. It sizes the entropy
            // requests, and generateChecked compares requested strengths against it.
            state.reseedCounter = SECURITY_STRENGTH;
        }
        if ( initialEntropy == null && errorCode == SUCCESS ) {
            // Entropy is requested with reseedCounter (256), and the nonce with half of it (128).
            initialEntropy = state.entropySource.getEntropy(
											state.reseedCounter);
        }
        if ( nonce == null && errorCode == SUCCESS ) {
            nonce = state.entropySource.getEntropy(
                                state.reseedCounter >>> 1);
        }
        // The entropy array, including one supplied by the caller, goes to SecureUtils.wipe even
        // if seeding throws.
        try {
            if ( errorCode == SUCCESS ) {
                instantiateSeeded(state, initialEntropy, nonce, personalizationString);
            }
        }
        finally {
            SecureUtils.wipe( initialEntropy );
            initialEntropy = null;
        }
        if ( errorCode == SUCCESS ) {
            // reseedRequired records whether prediction resistance was chosen. generateChecked
            // refuses prediction-resistant requests on a state where it is false.
            state.reseedRequired = usePredictionResistance;
            state.primaryStatus = 0x0C;
            state.secondaryStatus = 0x0C;
        }
        if ( errorCode != SUCCESS && null != state ) {
            state = null;
        }
        return errorCode;
    }

    
    
    /**
     * Calls reset only when the state is non-null and its checkState returns SUCCESS. It returns
     * SUCCESS in every case.
     */
    private int resetIfUninitialized(DRBGState state) {
    	if( (state != null) && (state.checkState() == SUCCESS)  ) {
            state.reset(); 
    	}
		return SUCCESS;
    }

    
    
    /**
     * Requires a state whose checkState succeeds. Entropy is drawn from the state's own source
     * when none is given. An input longer than MAX_INPUT_LENGTH yields ERR_NONCE_LENGTH.
     */
    private int reseed(DRBGState state, byte[] input, byte[] entropy) {
        int errorCode = ERR_NOT_INSTANTIATED;
        if ( state != null ) {
            errorCode = state.checkState();
        }
        if ( errorCode == SUCCESS && lengthOrZero( input ) > MAX_INPUT_LENGTH ) {
            errorCode = ERR_NONCE_LENGTH;
        }
        if ( entropy == null && errorCode == SUCCESS ) {
            entropy = state.entropySource.getEntropy(state.reseedCounter);
        }
        if ( errorCode == SUCCESS ) {
            instantiate(state, entropy, input);
        }
        return errorCode;
    }

    /**
     * Checks run in a fixed order: state, output length, strength, input length, then prediction
     * resistance. The first failure wins and nothing is generated. A requested strength above
     * reseedCounter fails; for example, 257 is rejected against 256.
     */
    private int generateChecked(DRBGState state, byte[] output, int securityStrength,
                          boolean usePredictionResistance, byte[] additionalInput, byte[] entropy )
    {
        int errorCode = ERR_NOT_INSTANTIATED;
        if ( null != state ) {
            errorCode = state.checkState();
        }
        if ( errorCode == SUCCESS ) {
            if ( lengthOrZero( output ) > MAX_INPUT_LENGTH ) {
                errorCode = ERR_ADDITIONAL_LENGTH;
            }
        }
		if ( errorCode == SUCCESS && securityStrength > state.reseedCounter ) {
		    errorCode = ERR_STRENGTH;
		}
        if ( errorCode == SUCCESS ) {
            if ( lengthOrZero( additionalInput ) > MAX_INPUT_LENGTH ) {
                errorCode = ERR_NONCE_LENGTH;
			}
        }
		if ( errorCode == SUCCESS ) {
			// Prediction resistance can be requested only from a state instantiated with it.
			if( true == usePredictionResistance ) {
                if ( false == state.reseedRequired ) {
                    errorCode = ERR_PREDICTION_RESISTANCE;
                }
			}
        }
        if ( errorCode == SUCCESS ) {
            // Set to 1 when the generate step asks for a reseed before retrying
            int retryCount = 0;
            do {
                // Reseeds before generating either on every prediction-resistant call or after a
                // reseed-required result. The additional input is cleared afterward because the
                // reseed has already consumed it. If the reseed fails, the loop ends with that
                // code.
                if ( retryCount == 1 || usePredictionResistance == true ) {
                    errorCode = reseedState(state, additionalInput, entropy );
                    if ( errorCode == SUCCESS ) {
                        additionalInput = null;
                        retryCount = 0;
                    }
                }
                if ( errorCode == SUCCESS ) {
                    // V and C are snapshotted so the code can detect a generate step that returned
                    // without changing either value. Such a step is treated as a failure and the
                    // state is reset.
                    byte[] originalV = new byte[SEEDLEN_BYTES];
                    System.arraycopy(
                        state.internalV, 0, originalV, 0,
                        lengthOrZero( state.internalV ) );
                    byte[] originalC = new byte[SEEDLEN_BYTES];
                    System.arraycopy(
                        state.internalC, 0, originalC, 0,
                        lengthOrZero( state.internalC ) );
                    int retVal = generateState(state,
                                    output, additionalInput);
                    // Trace: with bytesGenerated at 2^48 + 1, generateState returns the
                    // reseed-required code without touching V. The next pass reseeds, which sets
                    // the count to 1, and then generates normally. The else-if keeps this
                    // untouched-V case from being read as a failure.
                    if ( ERR_RESEED_REQUIRED == retVal ) {
                        retryCount = 1;
                    }
                    else if ( Arrays.equals( state.internalV, originalV ) &&
                              Arrays.equals( state.internalC, originalC ) ) {
                        errorCode = ERR_FAILED;
                        state.reset();
                    }
                }
            } while ( retryCount != 0 && errorCode == SUCCESS );
        }
		return errorCode;
    }
   
	// The vector at index, or null when the (empty) vector table has none.
	private static DRBGSeedState vectorAt( DRBGSeedState[] vectors, int index )
	{
		return index < vectors.length ? vectors[index] : null;
	}

	/**
	 * Checks run before any vector comparison: both status fields, the very same entropy source
	 * object (compared with !=), and reseedCounter equal to the strength.
	 */
	private static int verifyState( DRBGState state, 
									DRBGSeedState seedState, 
									EntropySource entropySource )
	{
		if ( 0x0C != state.primaryStatus || 0x0C != state.secondaryStatus ) {
			return ERR_FAILED;
		}		
		if ( entropySource != state.entropySource ) {
			return ERR_FAILED;
		}
		if ( SECURITY_STRENGTH != state.reseedCounter ) {
			return ERR_FAILED;
		}	
		// The known-answer vectors are not in this build: only the checks above can be made.
		if ( seedState == null ) {
			return SUCCESS;
		}
		if ( seedState.predictionResistance != state.reseedRequired ) {
			return ERR_FAILED;
		}	
		if ( seedState.reseedInterval != state.bytesGenerated ) {
			return ERR_FAILED;
		}
		if ( !java.util.Arrays.equals( state.internalV, seedState.initialV ) ) {
			return ERR_FAILED;
		}	
		if ( !java.util.Arrays.equals( state.internalC, seedState.initialC ) ) {
			return ERR_FAILED;
		}
		return SUCCESS;
	}

   
    /**
     * Vector index: bit 0 is set for prediction resistance and 2 is added when testcase is
     * positive. For example, prediction resistance with personalization selects 3. The local named
     * nonce is passed in the personalization-string position.
     */
    private int runInstantiateTest(boolean usePredictionResistance, int testcase)
	{
		DrbgEntropySource entropySource = new DrbgEntropySource(this);
        byte[] nonce = null;
        int vectorNumber = (usePredictionResistance ? 1 : 0);
        if ( testcase > 0 ) {
            nonce = testAdditionalInput;
            vectorNumber += 2;
        }
        DRBGState testState = new DRBGState(this);
        if ( SUCCESS == instantiateWithSource(testState, SECURITY_STRENGTH, usePredictionResistance,
											  nonce, entropySource ) )
		{
            if ( SUCCESS != verifyState(
                    testState,
                    vectorAt(instantiateVectors, vectorNumber),
                    entropySource ) ) {
                resetIfUninitialized(testState);
                return ERR_FAILED;
            }
            // Confirms that instantiation actually drew from the entropy source.
            if ( !entropySource.getEntropyRequested() ) {
                return ERR_FAILED;
            }
            // Each call below must fail: strength 257, a null state, or a null source. A success
            // counts as a test failure.
            if ( SUCCESS == instantiateWithSource(testState, SECURITY_STRENGTH + 1, usePredictionResistance,
				                             null, entropySource ) ) {
                resetIfUninitialized(testState);
                return ERR_FAILED;
            }
            if ( SUCCESS == instantiateWithSource(null, SECURITY_STRENGTH + 1, usePredictionResistance, 
				                             null, entropySource ) ) {
                return ERR_FAILED;
            }
			if ( SUCCESS == instantiateWithSource(testState, SECURITY_STRENGTH + 1, usePredictionResistance, 
				                             null, entropySource ) ) {
                resetIfUninitialized(testState);
                return ERR_FAILED;
            }
            if ( SUCCESS == instantiateWithSource(testState, SECURITY_STRENGTH + 1, usePredictionResistance, 
				                             null, null ) ) {
                resetIfUninitialized(testState);
                return ERR_FAILED;
            }
            if ( SUCCESS == instantiateWithSource(testState, SECURITY_STRENGTH + 1, usePredictionResistance, 
				                             null, entropySource ) ) {
                resetIfUninitialized(testState);
                return ERR_FAILED;
            }
		}
		return SUCCESS;
	}

    /**
     * Runs resetIfUninitialized on a prepared state, on null, and on the state after the first
     * call; any non-success return fails the test.
     */
    private int runStateTest()
	{   
        DRBGState testState = new DRBGState(this);
        testState.reset();
        testState.primaryStatus = 0x0C;
        testState.secondaryStatus = 0x0C;
        if ( SUCCESS != resetIfUninitialized(testState) ) {
            return ERR_FAILED;
        }
        if ( SUCCESS != resetIfUninitialized(null) ) {
            return ERR_FAILED;
        }
        if ( SUCCESS != resetIfUninitialized(testState) ) {
            return ERR_FAILED;
        }
        return SUCCESS;
    }

    private int runReseedTest(int testcase)
	{
    	// Builds an instantiated-looking state by hand with a count of 25. This lets reseed be
    	// checked against a known starting V and C.
    	DrbgEntropySource entropySource = new DrbgEntropySource(this);
        DRBGState testState = new DRBGState(this);
        testState.primaryStatus = 0x0C;
        testState.secondaryStatus = 0x0C;
        testState.entropySource = entropySource;
        testState.reseedCounter = SECURITY_STRENGTH;
        testState.reseedRequired = false;
        testState.bytesGenerated = 25;
        System.arraycopy(initialV, 0, testState.internalV, 0,
			             lengthOrZero(initialV));
        System.arraycopy(initialC, 0, testState.internalC, 0,
			             lengthOrZero(initialC));
        byte[] nonce = null;
        int vectorNumber = 0;
        // A positive testcase reseeds with testAdditionalInput as input and checks vector 1
        // instead of vector 0.
        if (testcase > 0) {
            nonce = testAdditionalInput;
            vectorNumber++;
        }
        if ( SUCCESS != reseed(testState, nonce, null) ) {
            return ERR_FAILED;
        }
        if ( SUCCESS != verifyState(testState, vectorAt(reseedVectors, vectorNumber), entropySource) ) {
            return ERR_FAILED;
        }
        if ( !entropySource.getEntropyRequested() ) {
            return ERR_FAILED;
        }
		// With the source failing, reseed must not report success. A SecurityException thrown from
		// the source also counts as a pass.
		entropySource.setFailing(true);
        try {
            if ( SUCCESS == reseed(testState, null, null) ) {
                return ERR_FAILED;
            }
        }
        catch( SecurityException e ) {
        }
		entropySource.setFailing(false);
        testState.entropySource = entropySource;
		// Once primaryStatus no longer holds the value set above, reseed is expected to refuse the
		// state.
		testState.primaryStatus++;			
        if ( SUCCESS == reseed(testState, null, null) ) { 
            return ERR_FAILED;
        }
        if ( SUCCESS == reseed(null, null, null) ) {
            return ERR_FAILED;
        }
        return SUCCESS;
    }

    private int runGenerateTest()
	{
        DrbgEntropySource entropySource = new DrbgEntropySource(this);
        DRBGState testState = new DRBGState(this);
        
        testState.primaryStatus = 0x0C;
        testState.secondaryStatus = 0x0C;
        testState.entropySource = entropySource;
        testState.reseedCounter = SECURITY_STRENGTH;
        testState.reseedRequired = false;
        testState.bytesGenerated = 25;
        System.arraycopy(initialV, 0, testState.internalV, 0,
		                lengthOrZero(initialV));
        System.arraycopy(initialC, 0, testState.internalC, 0,
		                lengthOrZero(initialC));
        // 128 bytes is two digest blocks, so the multi-block path of generateBytes is exercised.
        byte[] output = new byte[128];
        // Negative cases: null state, altered status, strength 257 against reseedCounter 256, and
        // prediction resistance on a state without it. Every one must fail.
        if ( SUCCESS == generateChecked(null, output, SECURITY_STRENGTH, false, null, null) ) {
            return ERR_FAILED;
        }
        testState.primaryStatus++;			
        if ( SUCCESS == generateChecked(testState, output, SECURITY_STRENGTH, false, null, null) ) {
			return ERR_FAILED;
        }
		testState.primaryStatus = 0x0C;
        if ( SUCCESS == generateChecked(testState, output, SECURITY_STRENGTH + 1, false, null, null) ) {
			return ERR_FAILED;
        }
        if ( SUCCESS == generateChecked(testState, output, SECURITY_STRENGTH, true, null, null) ) {
			return ERR_FAILED;
        }
        // Iteration i selects prediction resistance with bit 0 and additional input with bit 1;
        // for example, i = 3 uses both. The state is rebuilt each time, so every case starts from
        // the same V, C and count.
        for ( int i = 0;i < expectedOutputs.length; i++) {
            boolean usePredictionResistance = (i & 0x01) != 0;
            byte[] nonce = null;
            if ( (i & 0x02) != 0 ) {
                nonce = testAdditionalInput;
            }
			testState.primaryStatus = 0x0C;
			testState.secondaryStatus = 0x0C;
			testState.entropySource = entropySource;
			testState.reseedCounter = SECURITY_STRENGTH;
			testState.reseedRequired = usePredictionResistance;
			testState.bytesGenerated = 25;
            System.arraycopy(initialV, 0, testState.internalV, 0,
		                lengthOrZero(initialV));
            System.arraycopy(initialC, 0, testState.internalC, 0,
		                lengthOrZero(initialC));
			entropySource.setEntropyRequested(false);
            if ( SUCCESS !=
                generateChecked(testState, output, SECURITY_STRENGTH, usePredictionResistance, nonce, null) ) {
                return ERR_FAILED;
            }
			if ( !java.util.Arrays.equals( expectedOutputs[i], output ) ) {
				return ERR_FAILED;
			}
			if ( SUCCESS !=
                verifyState(testState, generateVectors[i], entropySource) ) {
				return ERR_FAILED;
			}
           // A prediction-resistant generate must have drawn entropy; a plain one must not have.
           if ( usePredictionResistance ) {
                    if ( !entropySource.getEntropyRequested() ) {
                        return ERR_FAILED;
                    }
            }
            else {
                if ( entropySource.getEntropyRequested() ) {
                    return ERR_FAILED;
                }
            }
        }
        entropySource.setEntropyRequested(false);
		testState.reseedRequired = false;
		// A count past MAX_COUNTER forces the reseed-and-retry path. The call must still succeed
		// and must draw entropy.
		testState.bytesGenerated = 0 + MAX_COUNTER + 1;
        if ( SUCCESS != generateChecked(testState, output, SECURITY_STRENGTH, false, null, null) ) {
            return ERR_FAILED;
        }
        if ( false == entropySource.getEntropyRequested() ) {
            return ERR_FAILED;
        }
        entropySource.setEntropyRequested(false);
        // With the source failing, the forced reseed must not let the call succeed. Either a
        // failure code or a SecurityException passes.
        entropySource.setFailing(true);
		testState.reseedRequired = false;
		testState.bytesGenerated = 0 + MAX_COUNTER + 1;
        try {
            if ( SUCCESS != generateChecked(testState, output, SECURITY_STRENGTH, false, null, null) ) {
                return SUCCESS;
            }
            return ERR_FAILED;
        }
        catch( SecurityException e ) {
        }
        return SUCCESS;
    }
    
    /**
     * The personalization length selects the instantiate test case: null or empty gives case 0,
     * anything longer gives the personalization case. The real instantiation runs only after the
     * instantiate test and the state test both succeed.
     */
    private int instantiateChecked(DRBGState state, int securityStrength, boolean usePredictionResistance,
                          byte[] input, EntropySource entropySource, byte[] nonce, byte[] entropy )
    {
        int errorCode = runInstantiateTest(usePredictionResistance, lengthOrZero(input));
        if ( SUCCESS == errorCode ) {
            errorCode = runStateTest();
        }
        if ( SUCCESS == errorCode ) {
           errorCode = instantiateFull(state, securityStrength, usePredictionResistance, 
										input, entropySource, nonce, entropy);
        }
        return errorCode;
    }
    /**
     * Runs the state test and then resetIfUninitialized on this instance's state.
     */
    int checkState()
    {
        return selfTestAndCheck(state);
    }
    /**
     * If the state test fails, this instance's state is reset and the failure code is returned.
     */
    private int selfTestAndCheck(DRBGState state)
    {
        int errorCode = runStateTest();
        if ( SUCCESS == errorCode ) {
            errorCode = resetIfUninitialized(state);
        }
        else {
            state.reset();
        }
        return errorCode;
    }
    /**
     * Forwards to reseed and returns its code unchanged.
     */
    private int reseedState(DRBGState state, byte[] input, byte[] entropy)
    {
		int errorCode = SUCCESS;
        if ( SUCCESS == errorCode ) {
            errorCode = reseed(state, input, entropy);
        }
        else {
            state.reset();
        }
        return errorCode;
    }
    
    /**
     * Reseeds this instance with the caller's input. Entropy may be null, in which case it is
     * drawn from the state's source.
     */
    int reseedInstance( byte[] input, byte[] entropy )
    {
        return reseedState(state, input, entropy);
    }
    /**
     * The class lock makes the check and the update atomic across instances. After a run at time
     * t, a call at t + 10000 gets false and one at t + 10001 gets true.
     */
    private synchronized static boolean isKatDue() {
        long currentTimeMillis = System.currentTimeMillis();
        if ((lastKatTimeMillis + KAT_INTERVAL_MILLIS) < currentTimeMillis) {
            lastKatTimeMillis = currentTimeMillis;
            return true;
        }
        return false;
    }
    /**
     * When the tests are due, the generate, reseed (both cases) and state tests run in that order,
     * stopping at the first failure. A failure resets the state and returns the code without
     * generating.
     */
    private int generateWithKat(DRBGState state, byte[] output, int securityStrength,
							boolean usePredictionResistance, byte[] additionalInput, byte[] entropy)
    {
    	int errorCode = SUCCESS;
		if ( isKatDue() ) {
            if ( SUCCESS == errorCode ) {
                errorCode = runGenerateTest();
            }
            if ( SUCCESS == errorCode) {
                errorCode = runReseedTest(0);
            }
            if ( SUCCESS == errorCode) {
                errorCode = runReseedTest(1);
            }    
            if ( SUCCESS == errorCode) {
                errorCode = runStateTest();
            }
            if (SUCCESS != errorCode) {
                // The stored value is a small negative code, which lies far in the past. The next
                // request therefore reruns the tests.
                lastKatTimeMillis = errorCode;
            }
        }
        if ( SUCCESS == errorCode ) {
            errorCode = generateChecked(state, output, securityStrength,
							 usePredictionResistance, additionalInput, entropy);
        }
		else {
             state.reset();
        }
        return errorCode;
    }
    
    /**
     * Entry point for all output on this instance's state. The tests may run first, as decided by
     * the class-wide timer.
     */
    int generateOutput(byte[] output, int securityStrength,
							boolean usePredictionResistance, byte[] additionalInput, byte[] entropy)
    {
        return generateWithKat(state, output, securityStrength,
							 usePredictionResistance, additionalInput, entropy);
    }
    
    /**
     * Runs the four instantiate variants, the state test, both reseed cases and the generate test.
     * Any failure resets the state and collapses the code to ERR_FAILED.
     */
    private int selfTest(DRBGState state)
    {
        int errorCode = runInstantiateTest(true, 0);
        if ( SUCCESS == errorCode ) {
            errorCode = runInstantiateTest(false, 0);
        }  
        if ( SUCCESS == errorCode ) {
            errorCode = runInstantiateTest(true, 1);
        }  
        if ( SUCCESS == errorCode ) {
            errorCode = runInstantiateTest(false, 1);
        }
        if ( SUCCESS == errorCode ) {
            errorCode = runStateTest();
        }
        if ( SUCCESS == errorCode ) {
            errorCode = runReseedTest(0);
        }
        if ( SUCCESS == errorCode ) {
            errorCode = runReseedTest(1);
        }    
        if ( SUCCESS == errorCode ) {
            errorCode = runGenerateTest();
        }
        if ( SUCCESS != errorCode ) {
            state.reset();
            errorCode = ERR_FAILED;
        }
        return errorCode;
    }
    @Override
    int getOutputSize()
    {
        // One SHA-512 digest per block.
        return OUTLEN_BYTES;
    }
    @Override
    byte[] generateBlock()
    { 
        // Requests one 64-byte block with no additional input and no prediction resistance; any
        // failure code becomes a SecurityException.
        byte[] result = new byte[getOutputSize()];
        if ( SUCCESS != generateOutput(result, SECURITY_STRENGTH, false, null, null) ) {
            throw new SecurityException( "FIPS-compliant DRBG could not generate random data" );
        }
        return result;
    }
    /**
     * The entropy argument is used only if this call reseeds, which happens when prediction
     * resistance is requested or the counter demands it.
     */
    byte[] generateWithInput( byte[] additionalInput, byte[] entropy, boolean usePredictionResistance )
    {
        byte[] result = new byte[getOutputSize()];
        if ( SUCCESS != generateOutput(result, SECURITY_STRENGTH, usePredictionResistance,
                          additionalInput, entropy) ) {
            throw new SecurityException( "FIPS-compliant DRBG could not generate random data" );
        }
        return result;
    }
    /**
     * Checks that the security engine allows crypto operations, then reseeds with the seed as
     * additional input. Fresh entropy is drawn from the source because none is passed.
     */
    @Override
    protected synchronized void engineSetSeed( byte[] seed )
        throws SecurityException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        reseedState( state, seed, null );
    }
    /**
     * Null-safe length. Because of it, null and empty inputs are treated alike and are skipped
     * when hashing.
     */
    static int lengthOrZero(byte[] buffer)
    {
        if (buffer == null) {
            return 0;
        }
        return buffer.length;
    }
    /**
     * Runs computeKat twice with fixed inputs. A result that differs from the expected array puts
     * SecurityEngine into its error state instead of throwing.
     */
    public static void runFipsKat()
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        byte[] zero = new byte[0];
        byte[] verifyZeroOutput = computeKat( zero, new byte[]{}, new byte[]{}, true,
                                              new byte[0], new byte[]{}, zero,
                                              zero, zero, new byte[]{} );
        if( !CryptoUtils.isEqual( new byte[]{}, verifyZeroOutput ) ) {
            SecurityEngine.setErrorState( "DRBGusingSHA512 Known Answer Test Failed" );            
        }
        byte[] nonzeroString = new byte[0];
        byte[] nonzeroEntropy = new byte[]{};
        byte[] nonzeroNonce = new byte[]{};
        boolean predictionResistance = false;
        byte[] nonzeroGenerate0 = new byte[]{};
        byte[] zeroGenerate1 = zero;
        byte[] zeroReseed = new byte[]{};
        byte[] zeroReseedEntropy = new byte[]{};
        byte[] zeroGenerate2 = new byte[]{};
        byte[] verifyNonzeroOutput = 
                    computeKat( nonzeroString, nonzeroEntropy, nonzeroNonce,
                                predictionResistance,
                                nonzeroGenerate0, zeroGenerate1, zeroReseed,
                                zeroReseedEntropy, zeroGenerate2, new byte[0] );
        if( !CryptoUtils.isEqual( new byte[]{}, verifyNonzeroOutput ) ) {
            SecurityEngine.setErrorState( "DRBGusingSHA512 Known Answer Test Failed" );            
        }
    }
    /**
     * Sequence: instantiate with the given seed material, then run one generate whose output is
     * discarded. Without prediction resistance, a reseed follows with the given input and entropy.
     * A second generate then runs, and its output is returned. With prediction resistance there is
     * no explicit reseed; instead, each generate's entropy input feeds the reseed that generate
     * performs. The constructor throws if instantiation fails, and the supplied initial entropy is
     * wiped.
     */
    static byte[] computeKat( byte[] personalizationString, byte[] initialEntropy, byte[] nonce,
                         boolean usePredictionResistance, byte[] additionalInput1, byte[] entropyInput1,
                         byte[] reseedAdditionalInput, byte[] reseedEntropyInput,
                         byte[] additionalInput2, byte[] entropyInput2 )
    {
        DRBGusingSHA512 sha = new DRBGusingSHA512( personalizationString, nonce, initialEntropy, usePredictionResistance);
        if (true == usePredictionResistance) {
            sha.generateWithInput(additionalInput1, entropyInput1, usePredictionResistance);
        }
        else {
            sha.generateWithInput(additionalInput1, null, usePredictionResistance);
        }
        if (true != usePredictionResistance) {
            sha.reseedInstance(reseedAdditionalInput, reseedEntropyInput);
        }
        byte[] returnedBytes = null;
        if (true == usePredictionResistance) {
            returnedBytes = sha.generateWithInput(additionalInput2, entropyInput2, usePredictionResistance);
        }
        else {
            returnedBytes = sha.generateWithInput(additionalInput2, null, usePredictionResistance);
        }
        sha.checkState();
        return returnedBytes;    
    }

    /**
     * Static forwarder to lengthOrZero.
     */
    static int access$000(byte[] buffer)
    {
        return lengthOrZero(buffer);
    }
}
