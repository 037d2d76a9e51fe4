package com.solrator.toolkit.credentials;

import java.io.File;

/**
 * This class provide methods that allows for writing an Entrust profile
 * to a file.
 * 
 */
public final class FilenameProfileWriter extends CredentialWriter
{
    /**
     * The default algorithm.
     */
    public static final String DEFAULT_PROTECTION_ALGORITHM = "pbeWithSHA1AndCAST5-CBC";
    
    /**
     * The default hash count.
     */
    public static final int DEFAULT_HASH_COUNT = 10000;
    
    /**
     * The minimum possible hash count.
     */
    public static final int MINIMUM_HASH_COUNT = 5000;

    /**
     * Creates a new {@code FilenameProfileWriter} which uses the default protection 
     * algorithm ({@value #DEFAULT_PROTECTION_ALGORITHM})
     * and hash count ({@value #DEFAULT_HASH_COUNT}) to protect the
     * credentials stored in the given file.
     * <p>If the file denoted by {@code fileName} exists, it must be 'writable'.
     * </p>
     * 
     * @param fileName the name of the file that this credential writer will use
     * 
     * @throws IllegalArgumentException if {@code fileName} is {@code null}
     * @throws IllegalArgumentException if a file denoted by {@code fileName}
     * exists but is not a normal file or can't be written to
     */
    public FilenameProfileWriter(String fileName)
    {
        // Null and 0 stand for the defaults described above; all checks of the full constructor
        // still run.
        this(fileName, null, 0);
    }
    
    /**
     * Creates a new {@code FilenameProfileWriter} which uses the given protection 
     * algorithm and hash count to protect the credentials stored in the given file.
     * <p>If the file denoted by {@code fileName} exists, it must be 'writable'.
     * </p>
     * 
     * @param fileName the name of the file that this credential writer will use
     * @param protectionAlgorithmName the protection algorithm.  If null, the 
     * default value is used.
     * @param hashCount the number of hash iterations employed whenever a 
     * symmetric encryption key is derived
     * 
     * @throws IllegalArgumentException if {@code fileName} is {@code null}
     * @throws IllegalArgumentException if a file denoted by {@code fileName}
     * exists but is not a normal file or can't be written to
     */
    public FilenameProfileWriter(String fileName, String protectionAlgorithmName, int hashCount)
    {
        if (fileName == null) {
            throw new IllegalArgumentException("'fileName' cannot be null");
        }
        
        File f = new File(fileName);
        // Only an existing path is checked. A nonexistent one passes, and the writability of its
        // directory is not checked here.
        if (f.exists()) {
            if (f.isFile() == false) {
                throw new IllegalArgumentException("'" + fileName + "' does not represent a normal file");
            }
            if (f.canWrite() == false) {
                throw new IllegalArgumentException("'" + fileName + "' represents a file that cannot be written to");
            }
        }
        // Resolved before the hash count check, so a bad algorithm name is reported first. Both
        // the name and the resolved id go to the store.
        int pbeAlgoID = EntrustProfileProtectionAlgorithms.getAlgorithmId(protectionAlgorithmName);
        
        // The hash count is checked against MINIMUM_HASH_COUNT (5000).
        HashCountValidator.checkHashCount(hashCount, MINIMUM_HASH_COUNT);
        
        // The store is created only after every check has passed, so a rejected argument leaves no
        // delegate.
        this.delegate = new FilenameProfileStore(fileName, protectionAlgorithmName, pbeAlgoID, hashCount);
    }

    /**
     * Returns the type of this credential writer: {@code FilenameProfileWriter}.
     * 
     * @return the type of this credential writer: {@code FilenameProfileWriter}.
     */
    public String getType()
    {   return "FilenameProfileWriter";
    }
    
}
