package com.solrator.toolkit.credentials;

import java.io.OutputStream;

/**
 * A CredentialWriter that writes profiles to an output stream.
 */
public final class StreamProfileWriter extends CredentialWriter
{
    /**
     * The default profile protection algorithm.
     */
    public static final String DEFAULT_PROTECTION_ALGORITHM = "pbeWithSHA1AndCAST5-CBC";

    /**
     * The default hash count.
     */
    public static final int DEFAULT_HASH_COUNT = 10000;

    /**
     * The minimum hash count.
     */
    public static final int MINIMUM_HASH_COUNT = 5000;

    /**
     * Constructs a StreamProfileWriter.
     * 
     * @param os
     *            The output stream to write to.
     */
    public StreamProfileWriter(OutputStream os)
    {
        // A null algorithm and a hash count of 0 request the defaults, as documented on the
        // three-argument constructor.
        this(os, null, 0);
    } // StreamProfileWriter.

    /**
     * Constructs a StreamProfileWriter.
     * 
     * @param os
     *            The output stream to write to.
     * @param protectionAlgorithm
     *            The algorithm used to protect the profile. Use null to specify
     *            the default.
     * @param hashCount
     *            The hash count. Use 0 to specify the default.
     */
    public StreamProfileWriter(OutputStream os,
            String protectionAlgorithm, int hashCount)
    {
        if (os == null)
        {
            throw new IllegalArgumentException("'outputStream' cannot be null");
        } // if

        // The key length is looked up from the algorithm name and handed to the writer together
        // with it.
        int keyLength = EntrustProfileProtectionAlgorithms.keyLengthOf(protectionAlgorithm);

        // Counts are checked against MINIMUM_HASH_COUNT (5000). 0 is documented as selecting
        // DEFAULT_HASH_COUNT (10000).
        HashCountChecker.checkHashCount(hashCount, MINIMUM_HASH_COUNT);

        this.writer = new StreamProfileWriter2(os, protectionAlgorithm,
                keyLength, hashCount);
    } // StreamProfileWriter.

    @Override
    public String getType()
    {
        return "StreamProfileWriter";
    } // getType.

} // StreamProfileWriter.

// class StreamProfileWriter.
