package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * A CredentialWriter that writes credentials to a token in a given slot.
 */
public final class TokenInitializer extends CredentialWriter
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
     * Kept with its concrete type so the option setters can call engine methods. It is the same
     * object as writer.
     */
    private TokenInitializationEngine delegate;

    /**
     * Constructs the object
     * 
     * @param tokenSlotID
     *            The tokens slot ID that is to be written to
     * @param pkcs11LibraryConnection
     *            The PKCS#11 library connection
     * @param entrustIniFullPathFileName
     *            The Entrust path
     * @param entrustProfileUserName
     *            The Entrust user
     */
    public TokenInitializer(long tokenSlotID,
            PKCS11LibraryConnection pkcs11LibraryConnection,
            String entrustIniFullPathFileName, String entrustProfileUserName)
    {
        // Both PINs are null, and the algorithm and hash count are null and 0 to request the
        // defaults. The cast picks the PIN overload; the label overload would reject the null.
        this(tokenSlotID, pkcs11LibraryConnection, null, (SecureStringBuffer) null, entrustIniFullPathFileName,
                entrustProfileUserName, null, 0);
    } // TokenInitializer.

    /**
     * Constructs the object
     * 
     * @param tokenSlotID
     *            The tokens slot ID that is to be written to
     * @param pkcs11LibraryConnection
     *            The PKCS#11 library connection
     * @param entrustIniFullPathFileName
     *            The Entrust path
     * @param entrustProfileUserName
     *            The Entrust user
     * @param protectionAlgorithm
     *            The algorithm used to protect the profile. Use null to specify
     *            the default.
     * @param hashCount
     *            The hash count. Use 0 to specify the default.
     */
    public TokenInitializer(long tokenSlotID,
            PKCS11LibraryConnection pkcs11LibraryConnection,
            String entrustIniFullPathFileName, String entrustProfileUserName,
            String protectionAlgorithm, int hashCount)
    {
        // The cast sends this to the PIN constructor, which accepts null PINs. The label
        // constructor would throw on a null label.
        this(tokenSlotID, pkcs11LibraryConnection, null, (SecureStringBuffer) null,
                entrustIniFullPathFileName, entrustProfileUserName, protectionAlgorithm, hashCount);
    } // TokenInitializer.

    /**
     * Constructs the object
     * 
     * @param tokenSlotID
     *            The tokens slot ID that is to be written to
     * @param pkcs11LibraryConnection
     *            The PKCS#11 library connection
     * @param commonActiveSecurityObjectsPIN
     *            The security officer PIN
     * @param initialUserPIN
     *            The user PIN
     * @param entrustIniFullPathFileName
     *            The Entrust path
     * @param entrustProfileUserName
     *            The Entrust user
     */
    public TokenInitializer(long tokenSlotID,
            PKCS11LibraryConnection pkcs11LibraryConnection,
            SecureStringBuffer commonActiveSecurityObjectsPIN,
            SecureStringBuffer initialUserPIN, String entrustIniFullPathFileName,
            String entrustProfileUserName)
    {
        // PINs may be null on this path; only the connection, ini path and user name are checked.
        this(tokenSlotID, pkcs11LibraryConnection, commonActiveSecurityObjectsPIN, initialUserPIN, entrustIniFullPathFileName,
                entrustProfileUserName, null, 0);
    } // TokenInitializer.

    /**
     * Constructs the object
     * 
     * @param tokenSlotID
     *            The tokens slot ID that is to be written to
     * @param pkcs11LibraryConnection
     *            The PKCS#11 library connection
     * @param commonActiveSecurityObjectsPIN
     *            The security officer PIN
     * @param initialUserPIN
     *            The user PIN
     * @param entrustIniFullPathFileName
     *            The Entrust path
     * @param entrustProfileUserName
     *            The Entrust user
     * @param protectionAlgorithm
     *            The algorithm used to protect the profile. Use null to specify
     *            the default.
     * @param hashCount
     *            The hash count. Use 0 to specify the default.
     */
    public TokenInitializer(long tokenSlotID,
            PKCS11LibraryConnection pkcs11LibraryConnection,
            SecureStringBuffer commonActiveSecurityObjectsPIN,
            SecureStringBuffer initialUserPIN, String entrustIniFullPathFileName,
            String entrustProfileUserName, String protectionAlgorithm,
            int hashCount)
    {
        // The null checks run before the algorithm and hash count are looked at, so a missing
        // argument is reported first.
        if (pkcs11LibraryConnection == null)
        {
            throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
        } // if
        if (entrustIniFullPathFileName == null)
        {
            throw new IllegalArgumentException("'entrustPath' cannot be null");
        } // if
        if (entrustProfileUserName == null)
        {
            throw new IllegalArgumentException("'entrustUser' cannot be null");
        } // if

        if (protectionAlgorithm == null)
        {
            protectionAlgorithm = DEFAULT_PROTECTION_ALGORITHM;
        } // if
        if (hashCount == 0)
        {
            hashCount = DEFAULT_HASH_COUNT;
        } // if

        // The key length comes from the protection algorithm and is passed to the engine with it.
        int keyLength = EntrustProfileProtectionAlgorithms.keyLengthOf(protectionAlgorithm);

        // Here the minimum is 2, the same as the default and far below the stream writer's 5000. 0
        // is documented as selecting the default.
        HashCountChecker.checkHashCount(hashCount, MINIMUM_HASH_COUNT);

        this.delegate = new TokenInitializationEngine(tokenSlotID,
                pkcs11LibraryConnection, commonActiveSecurityObjectsPIN,
                initialUserPIN, entrustIniFullPathFileName, entrustProfileUserName,
                protectionAlgorithm, keyLength, hashCount);

        // writer and delegate must stay the same object, because writes go through writer while
        // the setters configure delegate.
        this.writer = this.delegate;
    } // TokenInitializer.

    /**
     * Constructs the object
     * 
     * @param tokenSlotID
     *            The tokens slot ID that is to be written to
     * @param pkcs11LibraryConnection
     *            The PKCS#11 library connection
     * @param commonActiveSecurityObjectsPIN
     *            The security officer PIN
     * @param userTokenLabel
     *            The token label
     * @param entrustIniFullPathFileName
     *            The Entrust path
     * @param entrustProfileUserName
     *            The Entrust user
     */
    public TokenInitializer(long tokenSlotID,
            PKCS11LibraryConnection pkcs11LibraryConnection,
            SecureStringBuffer commonActiveSecurityObjectsPIN, String userTokenLabel,
            String entrustIniFullPathFileName, String entrustProfileUserName)
    {
        // Unlike the PIN constructors, this path rejects a null label and a null security officer
        // PIN.
        this(tokenSlotID, pkcs11LibraryConnection, commonActiveSecurityObjectsPIN, userTokenLabel,
                entrustIniFullPathFileName, entrustProfileUserName, null, 0);
    } // TokenInitializer.

    /**
     * Constructs the object
     * 
     * @param tokenSlotID
     *            The tokens slot ID that is to be written to
     * @param pkcs11LibraryConnection
     *            The PKCS#11 library connection
     * @param commonActiveSecurityObjectsPIN
     *            The security officer PIN
     * @param userTokenLabel
     *            The token label
     * @param entrustIniFullPathFileName
     *            The Entrust path
     * @param entrustProfileUserName
     *            The Entrust user
     * @param protectionAlgorithm
     *            The algorithm used to protect the profile. Use null to specify
     *            the default.
     * @param hashCount
     *            The hash count. Use 0 to specify the default.
     */
    public TokenInitializer(long tokenSlotID,
            PKCS11LibraryConnection pkcs11LibraryConnection,
            SecureStringBuffer commonActiveSecurityObjectsPIN, String userTokenLabel,
            String entrustIniFullPathFileName, String entrustProfileUserName,
            String protectionAlgorithm, int hashCount)
    {
        if (pkcs11LibraryConnection == null)
        {
            throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
        } // if
        // The label path requires the security officer PIN, which the PIN constructor leaves
        // optional.
        if (commonActiveSecurityObjectsPIN == null)
        {
            throw new IllegalArgumentException("'soPin' cannot be null");
        } // if
        if (userTokenLabel == null)
        {
            throw new IllegalArgumentException("'label' cannot be null");
        } // if
        if (entrustIniFullPathFileName == null)
        {
            throw new IllegalArgumentException("'entrustPath' cannot be null");
        } // if
        if (entrustProfileUserName == null)
        {
            throw new IllegalArgumentException("'entrustUser' cannot be null");
        } // if

        if (protectionAlgorithm == null)
        {
            protectionAlgorithm = DEFAULT_PROTECTION_ALGORITHM;
        } // if
        if (hashCount == 0)
        {
            hashCount = DEFAULT_HASH_COUNT;
        } // if

        int keyLength = EntrustProfileProtectionAlgorithms.keyLengthOf(protectionAlgorithm);

        HashCountChecker.checkHashCount(hashCount, MINIMUM_HASH_COUNT);

        this.delegate = new TokenInitializationEngine(tokenSlotID,
                pkcs11LibraryConnection, commonActiveSecurityObjectsPIN,
                userTokenLabel, entrustIniFullPathFileName, entrustProfileUserName,
                protectionAlgorithm, keyLength, hashCount);

        this.writer = this.delegate;
    } // TokenInitializer.

    @Override
    public String getType()
    {
        return "TokenInitializer";
    } // getType.

    /**
     * Forwards to the engine that writer also refers to, so the option affects writes made through
     * this initializer.
     */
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

    public void setDeletionMechanism(final TokenDeletionMechanism mechanism)
    {
        this.delegate.setDeletionMechanism(mechanism);
    } // setDeletionMechanism.

    /**
     * Package-private, so only code in this package can change whether the default profile is
     * stored.
     */
    void setStoreDefaultProfile(boolean enable)
    {
        this.delegate.setStoreDefaultProfile(enable);
    } // setStoreDefaultProfile.

} // TokenInitializer.

// class TokenInitializer.
