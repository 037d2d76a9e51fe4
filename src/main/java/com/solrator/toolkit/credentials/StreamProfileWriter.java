package com.solrator.toolkit.credentials;

import java.io.OutputStream;

/**
 * <p>Used to write a Password-Protected Entrust Credential (Entrust Profile) directly to an output stream.</p>
 * 
 * @see CredentialWriter
 * 
 */
public final class StreamProfileWriter extends CredentialWriter {
    public static final String DEFAULT_PROTECTION_ALGORITHM = "pbeWithSHA1AndCAST5-CBC";
    public static final int DEFAULT_HASH_COUNT = 10000;
    public static final int MINIMUM_HASH_COUNT = 5000;
    
    /**
     * Constructs a StreamProfileWriter using the default hash count.
     */
    public StreamProfileWriter(OutputStream outputStream) {
        // Count 0 is replaced by DEFAULT_HASH_COUNT (10000) in the four-argument constructor.
        this(outputStream, 0, null, null);
    }

    /**
     * Constructs a StreamProfileWriter 
     * 
     * @param outputStream - the outputStream to write the credential data to
     * @param protectionAlgorithm - the algorithm to use when password-protecting the credential data, may be null 
     * @param macIterationCount - the hash count
     */
    protected StreamProfileWriter(OutputStream outputStream, String protectionAlgorithm, int macIterationCount) {
        // Unlike the public constructors, this path does not map 0 to the default. checkHashCount
        // sees the count as given.
        this(outputStream, protectionAlgorithm, macIterationCount, null, null);
    }
    
    /**
     * Constructs a StreamProfileWriter with a hash count.
     * 
     * @param outputStream 
     * @param macIterationCount - the hash count (0 selects the default)
     */
    public StreamProfileWriter(OutputStream outputStream, int macIterationCount) {
        // Count 0 selects 10000. Any other value must pass checkHashCount against 5000.
        this(outputStream,macIterationCount, null, null);
    }

    /**
     * Constructs a StreamProfileWriter
     * 
     * @param outputStream the OutputStream to write credential data to
     * @param protectionAlgorithm - the algorithm to use when password-protecting the credential data, may be null
     * @param macIterationCount - the hash count
     * @param digestAlgorithm - passed to the underlying profile writer
     * @param secureRandom - passed to the underlying profile writer
     * 
     * @throws IllegalArgumentException if the OutputStream is null 
     */
    protected StreamProfileWriter(OutputStream outputStream, String protectionAlgorithm, int macIterationCount, String digestAlgorithm, String secureRandom) {

        if (outputStream == null) {
            throw new IllegalArgumentException("'outputStream' cannot be null");
        }

        try {
            // The algorithm and count are checked before the underlying writer is created, so
            // invalid input leaves writer unset.
            EntrustProfileProtectionAlgorithms.getProtectionId(protectionAlgorithm);
            ApfFile.checkHashCount(macIterationCount, MINIMUM_HASH_COUNT);
            
            // A null algorithm selects the underlying writer's constructor that takes none.
            if (protectionAlgorithm == null) {
                this.writer = new StreamProfileWriter2(outputStream, macIterationCount, digestAlgorithm, secureRandom);
            } else {
                this.writer = new StreamProfileWriter2(outputStream, protectionAlgorithm, macIterationCount, digestAlgorithm, secureRandom);
            }
        } catch(IllegalArgumentException iae) {
            throw iae;
        }
    }
    
    /**
     * Constructs a StreamProfileWriter
     * 
     * @param outputStream the OutputStream to write credential data to
     * @param macIterationCount - the hash count (0 selects the default)
     * @param protectionAlgorithm - passed to the underlying profile writer
     * @param otherParams - passed to the underlying profile writer
     * 
     * @throws IllegalArgumentException if the OutputStream is null 
     */
    public StreamProfileWriter(OutputStream outputStream, int macIterationCount, String protectionAlgorithm, String otherParams) {
        
        if (outputStream == null) {
            throw new IllegalArgumentException("'outputStream' cannot be null");
        }
        
        // Only 0 means default. Any other value, negative included, goes straight to
        // checkHashCount; for example 4000 is checked against the minimum of 5000.
        if (macIterationCount == 0) {
            macIterationCount = DEFAULT_HASH_COUNT;
        }
        
        ApfFile.checkHashCount(macIterationCount, MINIMUM_HASH_COUNT);
        // protectionAlgorithm and otherParams are passed on without the
        // EntrustProfileProtectionAlgorithms.validate step that the protected constructor applies.
        this.writer = new StreamProfileWriter2(outputStream, macIterationCount, protectionAlgorithm, otherParams);
    }
    
    /**
     * Provides a means to determine the type of this credential writer at runtime
     */
    @Override
    public String getType() {
        return "StreamProfileWriter";
    }
    
}
