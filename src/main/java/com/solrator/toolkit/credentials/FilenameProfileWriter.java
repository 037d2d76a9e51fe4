package com.solrator.toolkit.credentials;

import java.io.File;

/**
 * Writes a profile to the named file. An existing file must be a normal, writable file.
 */
public final class FilenameProfileWriter extends CredentialWriter
{
    public static final int MINIMUM_HASH_COUNT = 5000;
    public static final int DEFAULT_HASH_COUNT = 10000;
    public static final String DEFAULT_PROTECTION_ALGORITHM = "pbeWithSHA1AndCAST5-CBC";

    public String getType() {
        return "FilenameProfileWriter";
    }

    /**
     * Creates a writer for the named profile file.
     *
     * @param fileName name of profile
     * @param protectionAlgorithm the protection algorithm name; may be null.
     * @param hashCount           the number of hash iterations; checked against MINIMUM_HASH_COUNT.
     *
     * @exception IllegalArgumentException Invalid argument specified.
     *
     */
    public FilenameProfileWriter(String fileName, String protectionAlgorithm, int hashCount) {
        if (fileName == null) {
            throw new IllegalArgumentException("'fileName' cannot be null");
        }

        File file = new File(fileName);
        // A file that does not exist yet is accepted; only an existing path must be a normal,
        // writable file.
        if (file.exists()) {
            if (!file.isFile()) {
                throw new IllegalArgumentException("'" + fileName + "' does not represent a normal file");
            }
            if (!file.canWrite()) {
                throw new IllegalArgumentException("'" + fileName + "' represents a file that cannot be written to");
            }
        }

        // The algorithm is resolved and the hash count checked before the sink is created, so bad
        // arguments leave no sink behind.
        EntrustProfileProtectionAlgorithms.getProtectionId(protectionAlgorithm);
        ApfFile.checkHashCount(hashCount, MINIMUM_HASH_COUNT);
        this.writer = (protectionAlgorithm == null) ? new FileProfileSink(fileName, hashCount)
                : new FileProfileSink(fileName, protectionAlgorithm, hashCount);
    }

    /**
     * Creates a writer for the named profile file with no protection algorithm and a hash count of zero.
     *
     * @param fileName name of profile
     *
     * @exception IllegalArgumentException Invalid argument specified.
     *
     */
    public FilenameProfileWriter(String fileName) {
        // Passes a null algorithm and a hash count of 0 through the same lookup and hash-count
        // check as the full constructor.
        this(fileName, null, 0);
    }

}
