package com.solrator.toolkit.credentials;

/**
 * {@code TokenWriter} is used to write credentials to a PKCS#11 device.
 */

public final class TokenWriter extends CredentialWriter {
    /**
     * The default protection algorithm which will be used for the Entrust Profile. This algorithm uses SHA1 to generate the
     * key and CAST5 to encrypt the Entrust Profile.
     */

    public static final String DEFAULT_PROTECTION_ALGORITHM = "pbeWithSHA1AndCAST5-CBC";
    /**
     * Passed to HashCountValidator together with the requested count. The no-arg and two-arg
     * constructors request 0.
     */
    public static final int DEFAULT_HASH_COUNT = 2;
    public static final int MINIMUM_HASH_COUNT = 2;
    TokenWriterImpl delegate;

    /**
     * Constructs a TokenWriter without an Entrust Profile path, user name or protection algorithm.
     */

    public TokenWriter()

    { this(null, null, null, 0); }

    /**
     * Creates a TokenWriter using the supplied Entrust Profile path and Entrust Profile User name.
     *
     * @param entrustPath See setPrimaryCredentials()
     * @param entrustUser See setPrimaryCredentials()
     */

    public TokenWriter(String entrustPath, String entrustUser) {
        this(entrustPath, entrustUser, null, 0);
    }

    /**
     * Creates a TokenWriter with the given Entrust Profile path, user name, protection algorithm and hash count.
     *
     * @param entrustPath         See setPrimaryCredentials()
     * @param entrustUser         See setPrimaryCredentials()
     * @param protectionAlgorithm The protection algorithm for the Entrust Profile.
     * @param hashCount           The hash count used if a PBE algorithm is used.
     */

    protected TokenWriter(String entrustPath, String entrustUser, String protectionAlgorithm, int hashCount)

    {

        // Validated before the delegate is created, so a rejected count leaves writerImpl unset.
        HashCountValidator.validate(hashCount, DEFAULT_HASH_COUNT);

        // entrustPath, entrustUser and protectionAlgorithm are not checked here. The shorter
        // constructors pass null for all three.
        delegate = new TokenWriterImpl(entrustPath, entrustUser, protectionAlgorithm, hashCount);
        writerImpl = delegate;
    }

    /**
     * Constructs a TokenWriter with the given Entrust Profile path, user name and hash count.
     *
     * @param entrustPath See setPrimaryCredentials()
     * @param entrustUser See setPrimaryCredentials()
     * @param hashCount   The hash count used if a PBE algorithm is used.
     */

    public TokenWriter(String entrustPath, String entrustUser, int hashCount)

    {

        HashCountValidator.validate(hashCount, DEFAULT_HASH_COUNT);

        // This overload takes no protection algorithm.
        delegate = new TokenWriterImpl(entrustPath, entrustUser, hashCount);
        writerImpl = delegate;
    }

    public String getType() {
        return "TokenWriter";
    }

    /**
     * Called to indicate if the auxiliary profile should be created.
     */

    public void createAuxProfile(boolean newState)

    { delegate.setCreateAuxProfile(newState); }

    /**
     * Used to control whether the key history is used.
     *
     * @param useHistory
     */
    public void useKeyHistory(boolean useHistory) {
        delegate.setUseKeyHistory(useHistory);
    }

    /**
     * Controls the storage of intermediate CA certificates on the token.
     */

    public void storeIntermediateCACertsOnToken(boolean onToken)

    { delegate.setStoreIntermediateCACertsOnToken(onToken); }


    /**
     * Enables or disables KCN handling on a global level.
     *
     * @param enable Set to true if KCN feature is to be used.
     */
    public static void setEnableKCN(boolean enable) {
        // A static, process-wide setting. It affects every writer and is also read by
        // TokenPrivateKey.delete.
        TokenWriterImpl.setEnableKCN(enable);
    }

    public void storeAllUserCertsOnToken(boolean onToken) {
       delegate.setStoreAllUserCertsOnToken(onToken);
    }

    void setBooleanOption(final Boolean onToken) {
        delegate.setBooleanOption(onToken);
    }
}
