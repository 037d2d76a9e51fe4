package com.solrator.toolkit.credentials;

/**
 * Supported protection algorithms for Entrust credential files.
 */
public class EntrustProfileProtectionAlgorithms
{
    /**
     * Encrypt the file using PBEWithSHA1AndCAST5-CBC.
     */
    public final static String CAST128_CBC_AND_SHA1 = "pbeWithSHA1AndCAST5-CBC";

    /**
     * Encrypt the file using PBEWithSHA1AndDES-CBC.
     */
    public final static String DES_CBC_AND_SHA1 = "pbeWithSHA1AndDES-CBC";

    /**
     * Encrypt the file using PBEWithSHA1AndDES-EDE3-CBC
     * (a key length of 192 bits, including the DES parity bits).
     */
    public final static String DES_EDE3_CBC_AND_SHA1 = "pbeWithSHA1AndDES-EDE3-CBC";

    /**
     * Encrypt the file using PBEWithSHA1AndIDEA-CBC.
     */
    public final static String IDEA_CBC_AND_SHA1 = "pbeWithSHA1AndIDEA-CBC";

    /**
     * Return the bitlength of the keys for the given protection/encryption algorithm.
     * Also validates that the algorithm is a recognized algorithm,
     * throwing an IllegalArgumentException if not.
     * @param algorithm May be null.
     */
    //Called by FilenameProfileWriter
    static int keyLengthFor(final String algorithm)
    {
        // A null algorithm is not an error here. It yields key length 0 and passes validation.
        if (algorithm == null) {
            return 0;
        }

        if (algorithm.equals(CAST128_CBC_AND_SHA1)) {
            return 128;
        }
        if (algorithm.equals(DES_CBC_AND_SHA1)) {
            // The DES lengths count parity bits: 64 for single DES and 192 for triple DES.
            return 64;
        }
        if (algorithm.equals(DES_EDE3_CBC_AND_SHA1)) {
            return 192;
        }
        if (algorithm.equals(IDEA_CBC_AND_SHA1)) {
            return 128;
        }

        // Matching is exact and case-sensitive, so any other spelling is rejected.
        throw new IllegalArgumentException("'protectionAlgorithm' is not a supported algorithm: "
            +"found = '"+algorithm+"'; supported "
            +"'"+CAST128_CBC_AND_SHA1+"', "
            +"'"+DES_CBC_AND_SHA1+"', "
            +"'"+DES_EDE3_CBC_AND_SHA1+"', "
            +"'"+IDEA_CBC_AND_SHA1);
    }

    /**
     * The private constructor prevents instances; the class holds only constants and a static
     * helper.
     */
    private EntrustProfileProtectionAlgorithms() {
        // static
    }
}
