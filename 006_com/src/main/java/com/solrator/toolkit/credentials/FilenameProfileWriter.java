package com.solrator.toolkit.credentials;

import java.io.File;

/**
 * Writes Entrust credentials to a named file.
 *
 * The default protection algorithm is CAST128-CBC.
 * The default hash-count is 10000.
 *
 * @see FilenameProfileReader
 * @see CredentialWriter
 * @see CredentialReader
 */
public final class FilenameProfileWriter extends CredentialWriter
{
    /**
     * Constant for the default protection algorithm: "pbeWithSHA1AndCAST5-CBC"
     */
    public final static String DEFAULT_PROTECTION_ALGORITHM
                    = EntrustProfileProtectionAlgorithms.CAST128_CBC_AND_SHA1;

    /**
     * Constant representing default hash-count: 10000
     */
    public final static int    DEFAULT_HASH_COUNT = 10000;

    /**
     * Constant representing minimum hash-count: 5000
     */
    public final static int    MINIMUM_HASH_COUNT = 5000;

    /**
     * Constructor where the input is a filename without protection algorithm
     * or hash-count.
     * If the filename already exists, then it must be a writable, normal file.
     *
     * @param filename The filename for the output credentials file; cannot be null.
     * @throws IllegalArgumentException If output 'filename' fails validation.
     */
    public FilenameProfileWriter(final String filename)
    {
        // A null algorithm and a hash count of 0 are passed on unchanged to the full constructor's
        // validation.
        this(filename, null, 0);
    }

    /**
     * Constructor where the input is a filename and protection-method.
     * It allows the protection algorithm to be set to a value other than the default.
     * If the filename already exists, then it must be a writable, normal file.
     *
     * @param filename The filename for the output credentials file; cannot be null.
     * @param algorithm The algorithm used to protect the data in the file.
     * @param hashCount The number of hash iterations used to protect the data in the file,
     *                  checked against MINIMUM_HASH_COUNT.
     * @throws IllegalArgumentException If output 'filename' fails validation,
     *                                  or if 'algorithm' is not a supported protection algorithm.
     */
    public FilenameProfileWriter(final String filename,
                                 final String algorithm,
                                 final int hashCount)
    {
        super();

        if (filename == null)
        {
            throw new IllegalArgumentException("'fileName' cannot be null");
        }

        final File f = new File(filename);
        // Only an existing path is checked. A path that does not exist passes, and its directory
        // is not examined here.
        if (f.exists()) //check that filename is a writable, normal file
        {
            if (!f.isFile())
            {
                throw new IllegalArgumentException(
                    "'"+filename+"' does not represent a normal file");
            }

            // The writability test runs only when doCheckWritePermission returns true.
            if (iaik.utils.Util.doCheckWritePermission() && !f.canWrite())
            {
                throw new IllegalArgumentException(
                    "'"+filename+"' represents a file that cannot be written to");
            }
        }

        // The algorithm is validated before the hash count. An unsupported name throws
        // IllegalArgumentException, and null gives key length 0.
        final int keyLength = EntrustProfileProtectionAlgorithms.keyLengthFor(algorithm);

        // The hash count is checked against MINIMUM_HASH_COUNT, which is 5000.
        KeyLengthValidator.validateHashCount(hashCount, MINIMUM_HASH_COUNT);

        // A null algorithm reaches ProfileWriterImpl as is, together with key length 0.
        destination = new ProfileWriterImpl(filename, algorithm, keyLength, hashCount);
    }

    /**
     * Return "FilenameProfileWriter".
     */
    public String getType()
    {
        return "FilenameProfileWriter";
    }
}
