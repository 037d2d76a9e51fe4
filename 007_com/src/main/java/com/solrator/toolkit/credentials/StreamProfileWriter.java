package com.solrator.toolkit.credentials;

import java.io.OutputStream;

/**
 * Writes a profile to an output stream.
 */
public final class StreamProfileWriter extends CredentialWriter
{
    public static final int MINIMUM_HASH_COUNT = 5000;
    public static final int DEFAULT_HASH_COUNT = 10000;
    public static final String DEFAULT_PROTECTION_ALGORITHM = "pbeWithSHA1AndCAST5-CBC";

    public String getType() {
        return "StreamProfileWriter";
    }

    /**
     * Creates a writer for the given stream.
     *
     * @param outputStream Profile is written to this stream.
     * @param protectionAlgorithm the protection algorithm name; may be null.
     * @param hashCount           the number of hash iterations; checked against MINIMUM_HASH_COUNT.
     *
     * @exception IllegalArgumentException Invalid argument specified.
     *
     */
    public StreamProfileWriter(OutputStream outputStream, String protectionAlgorithm, int hashCount) {
        if (outputStream == null) {
            throw new IllegalArgumentException("'outputStream' cannot be null");
        }

        // The algorithm is resolved and the hash count checked before the sink is created, so bad
        // arguments leave no sink behind.
        int protectionID = EntrustProfileProtectionAlgorithms.getAlgorithmId(protectionAlgorithm);
        APFFile.checkHashCount(hashCount, MINIMUM_HASH_COUNT);
        this.store = new StreamProfileSink(outputStream, protectionAlgorithm, protectionID, hashCount);
    }

    /**
     * Creates a writer for the given stream with no protection algorithm and a hash count of zero.
     *
     * @param outputStream This stream is written to.
     *
     * @exception IllegalArgumentException Invalid argument specified.
     *
     */
    public StreamProfileWriter(OutputStream outputStream) {
        // Passes a null algorithm and a hash count of 0 through the same lookup and hash-count
        // check as the full constructor.
        this(outputStream, null, 0);
    }

}
