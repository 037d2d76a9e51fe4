package com.solrator.toolkit.pkcs11;

/**
 * The PKCS#11 types (CKA_KEY_TYPE) of symmetric keys held in cryptographic hardware, with the JCE
 * name of their cipher and, for fixed-length keys, their length in bytes.
 */
public enum SymmetricKeyType
{
    GENERIC_SECRET(0x10, "GenericSecret", 0),
    RC4(0x12, "RC4", 0),
    DES(0x13, "DES", 8),
    DES2(0x14, "DESede", 16),
    DES3(0x15, "DESede", 24),
    AES(0x1f, "AES", 0);

    private final int code;
    private final String algorithm;
    private final int defaultLength;

    SymmetricKeyType(int code, String algorithm, int defaultLength)
    {
        this.code = code;
        this.algorithm = algorithm;
        this.defaultLength = defaultLength;
    }

    /**
     * Returns the type of the PKCS#11 key type code.
     *
     * @throws IllegalArgumentException if the code is not a symmetric key type known here
     */
    public static SymmetricKeyType getInstance(int code)
    {
        for (SymmetricKeyType type : values())
        {
            if (type.code == code)
                return type;
        }
        throw new IllegalArgumentException("Unsupported PKCS#11 symmetric key type 0x" + Integer.toHexString(code));
    }

    /** Returns the JCE name of the cipher for keys of this type. */
    public String getAlgorithm()
    {
        return algorithm;
    }

    /** Whether keys of this type vary in length, which the token reports in CKA_VALUE_LEN. */
    public boolean hasValueLenAttribute()
    {
        return defaultLength == 0;
    }

    /** Returns the length in bytes of keys of this fixed-length type. */
    public int getDefaultLength()
    {
        return defaultLength;
    }
}
