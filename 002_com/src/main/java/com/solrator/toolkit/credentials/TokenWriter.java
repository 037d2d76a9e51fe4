package com.solrator.toolkit.credentials;

/**
 * A CredentialWriter that writes credentials to a token.
 */
public final class TokenWriter extends CredentialWriter
{
    /**
     * The default profile protection algorithm.
     */
    public static final String DEFAULT_PROTECTION_ALGORITHM = "pbeWithSHA1AndCAST5-CBC";

    /**
     * The default hash count.
     */
    public static final int DEFAULT_HASH_COUNT = 2;

    /**
     * The minimum hash count.
     */
    public static final int MINIMUM_HASH_COUNT = 2;

    /**
     * Package-visible and the same object as writer, so the option setters configure the engine
     * that performs the writes.
     */
    TokenWriteEngine delegate;

    /**
     * Constructs the object with default values.
     */
    public TokenWriter()
    {
        // Unlike TokenInitializer, this class accepts a null path and user name; nothing here
        // checks them.
        this(null, null, null, 0);
    } // TokenWriter.

    /**
     * Constructs a TokenWriter.
     * 
     * @param entrustPath
     *            The Entrust path
     * @param userName
     *            The user name for the profile component.
     */
    public TokenWriter(String entrustPath, String userName)
    {
        this(entrustPath, userName, null, 0);
    } // TokenWriter.

    /**
     * Constructs a TokenWriter.
     * 
     * @param entrustPath
     *            The Entrust path
     * @param userName
     *            The user name for the profile component.
     * @param protectionAlgorithm
     *            The algorithm used to protect the profile. Use null to specify
     *            the default.
     * @param hashCount
     *            The hash count. Use 0 to specify the default.
     */
    public TokenWriter(String entrustPath, String userName, String protectionAlgorithm,
            int hashCount)
    {
        int keyLength = EntrustProfileProtectionAlgorithms.keyLengthOf(protectionAlgorithm);

        // The minimum and the default are both 2. 0 is documented as selecting the default.
        HashCountChecker.checkHashCount(hashCount, MINIMUM_HASH_COUNT);

        this.delegate = new TokenWriteEngine(entrustPath, userName, protectionAlgorithm,
                keyLength, hashCount);

        // writer must be the same object as delegate, or the option setters would configure an
        // engine that is never used for writing.
        this.writer = this.delegate;
    } // TokenWriter.

    @Override
    public String
            getType()
    {
        return "TokenWriter";
    } // getType.

    public void createAuxProfile(boolean enable)
    {
        this.delegate.setCreateAuxProfile(enable);
    } // createAuxProfile.

    public void useKeyHistory(boolean enable)
    {
        this.delegate.setUseKeyHistory(enable);
    } // useKeyHistory.

    public void storeIntermediateCACertsOnToken(boolean enable)
    {
        this.delegate.setStoreIntermediateCACerts(enable);
    } // storeIntermediateCACertsOnToken.

} // TokenWriter.

// class TokenWriter.
