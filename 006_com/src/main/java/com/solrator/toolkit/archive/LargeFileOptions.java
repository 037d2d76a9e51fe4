package com.solrator.toolkit.archive;

import iaik.utils.Util;

import java.io.File;

/**
 * This object gets used by the archive creator to force it to create temp files for the intermediate
 * storage rather than using byte arrays. As well, it is used to set the memory high water mark.
 */
public class LargeFileOptions {

    private int memorySizeMB;
    private int storageFileSizeMB;
    private File storageDirectory;
    private String storageFilePrefix;
    private String storageFileSuffix;


    /**
     * Constructor which sets all the options to their default values.
     */
    public LargeFileOptions() {
        // The default keeps up to 16 MB in memory. A value of 0 spills to temporary files from the
        // start.
        memorySizeMB = 16; // if we set this to 0, we will use a temp storage file the entire time.
        // Each temporary file holds up to 1024 MB before another is started.
        storageFileSizeMB = 1024;

        // Null means the JRE default temporary directory.
        storageDirectory = null;
        // These defaults are assigned directly, so they bypass the setters' checks and must
        // satisfy the same rules.
        storageFilePrefix = "EntArchive"; // must be non-null and at least three characters long

        // A null suffix is allowed; the setter does not check it.
        storageFileSuffix = null;
    }

    /**
     * Sets all of the options to the specified values.
     *
     * @param memorySizeMB          The size (in Mb) that is allowed to be stored in memory before spilling
     *                              over into temporary files. If you set this value to 0, the entire storage will be via
     *                              temporary files. Negative values will be interpreted as 0.
     * @param storageFileSizeMB     The size (in Mb) of each temporary file. If it exceeds this size, a
     *                              new temporary file will be made, a minimum value of 1Mb is required. If passed <= 0, an
     *                              IllegalArgurmentException will be thrown
     * @param storageDirectory      The directory to write the temporary storage of this object too. If this is null,
     *                              it will write to the default temporary directory (which is set by the JRE).
     * @param storageFilePrefix     The string prefix used to identify temporary storage files. Must be set, if passed
     *                              as null or shorter than three characters, an IllegalArgumentException will be thrown.
     * @param storageFileSuffix     The suffix used to identify temporary storage files.
     */
    public LargeFileOptions(int memorySizeMB, int storageFileSizeMB,
                            File storageDirectory, String storageFilePrefix, String storageFileSuffix) {
        // Going through the setters applies the same checks as later calls. The first invalid
        // argument throws.
        setMemorySizeMB(memorySizeMB);
        setStorageFileSizeMB(storageFileSizeMB);
        setStorageDirectory(storageDirectory);

        setStorageFilePrefix(storageFilePrefix);
        setStorageFileSuffix(storageFileSuffix);
    }


    /**
     * @return The maximum amount of memory to use for intermediate storage
     */
    public int getMemorySizeMB() {
        return memorySizeMB;
    }

    /**
     * Sets the maximum amount of memory to use for intermediate storage during the archive generation
     *
     * @param memorySizeMB The size (in Mb) that is allowed to be stored in memory before spilling
     *                     over into temporary files. If you set this value to 0, the entire storage will be via
     *                     temporary files. Negative values will be interpreted as 0. Values above 2047 cause an
     *                     IllegalArgumentException.
     */
    public void setMemorySizeMB(int memorySizeMB) {
        // 2047 MB is 2146435072 bytes, which still fits in an int. 2048 MB would be 2^31 and would
        // not.
        if (memorySizeMB > 2047) {
            throw new IllegalArgumentException("Memory storage size is too large; maximum addressable memory size exceeded");
        }

        // Negative values are clamped to 0 instead of rejected.
        if (memorySizeMB < 0) {
            memorySizeMB = 0;
        }

        this.memorySizeMB = memorySizeMB;
    }

    /**
     * @return The size of each temporary storage file that is used
     */
    public int getStorageFileSizeMB() {
        return storageFileSizeMB;
    }

    /**
     * Specify the size of the storage files
     *
     * @param storageFileSizeMB The size (in Mb) of each temporary file. If it exceeds this size, a
     *                          new temporary file will be made, a minimum value of 1Mb is required. If passed <= 0, an
     *                          IllegalArgurmentException will be thrown
     */
    public void setStorageFileSizeMB(int storageFileSizeMB) {
        // Zero and negative sizes are rejected.
        if (storageFileSizeMB < 1) {
            throw new IllegalArgumentException("The size limit of the temporary storage files must be at least 1MB");
        }

        this.storageFileSizeMB = storageFileSizeMB;
    }


    /**
     * @return The directory where temporary files will be written during the generation of the final ac-protected
     *         file.
     */
    public File getStorageDirectory() {
        return storageDirectory;
    }

    /**
     * Specifies where to store temporary files created during the archive generation
     *
     * @param directory The directory to write the temporary storage of this object too. If this is null,
     *                  it will write to the default temporary directory (which is set by the JRE).
     */
    public void setStorageDirectory(File directory) {
        // Null is accepted without any check.
        if (directory != null) {
            // as long as it is not null, it must represent an existing object on disk which you can read and write to.
            if (directory.isDirectory() == false) {
                throw new IllegalArgumentException("The directory where temporary storage files will be written  '" + directory.getAbsolutePath() + "' must represent a directory that exists on the system");
            }
            // Read and write access is checked only when Util.doCheckWritePermission() returns
            // true.
            if(Util.doCheckWritePermission() && (!(directory.canRead() && directory.canWrite()))) {
                throw new IllegalArgumentException("The directory where temporary storage files will be written  '" + directory.getAbsolutePath() + "' must permit read and write operations");
            }
        }

        storageDirectory = directory;
    }


    /**
     * @return The prefix string used to identify temporary storage files
     */
    public String getStorageFilePrefix() {
        return storageFilePrefix;
    }

    /**
     * Specifies a prefix to be used for writing temporary files.
     *
     * @param prefixString The string prefix used to identify temporary storage files. Must be non-null and at
     *                     least three characters long.
     */
    public void setStorageFilePrefix(String prefixString) {
        if (prefixString == null) {
            throw new IllegalArgumentException("The storage file prefix cannot be null");
        }

        // Prefixes shorter than three characters are rejected.
        if (prefixString.length() < 3) {
            throw new IllegalArgumentException("The storage file prefix must be at least three characters long");
        }

        storageFilePrefix = prefixString;
    }


    public String getStorageFileSuffix() {
        return storageFileSuffix;
    }

    public void setStorageFileSuffix(String suffixString) {
        // Any value, including null, is accepted.
        storageFileSuffix = suffixString;
    }
}
