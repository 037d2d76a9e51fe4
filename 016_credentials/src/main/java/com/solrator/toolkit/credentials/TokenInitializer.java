/*
 * Prepares a PKCS#11 slot and writes a profile to it through a TokenInitializerImpl. Short
 * constructors chain to fuller ones. The full ones check the required arguments and pass the hash
 * count to HashCountValidator with DEFAULT_HASH_COUNT. Each then creates one implementation,
 * stored both as delegate and as the inherited writerImpl, so inherited writer operations and the
 * option setters here share that object. The argument type picks the user setup: an optional
 * default user PIN (SecureStringBuffer) or a required default user label (String).
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * {@code TokenInitializer} allows users to initialize a smart card or PKCS#11 device and write an Entrust Profile to it.
 * Users of this class should read the class description for CredentialWriter, which has information about how to use
 * commit, close, confirm, and destroy.
 */

public final class TokenInitializer extends CredentialWriter {
    /**
     * The default protection algorithm which will be used for the Entrust Profile. This algorithm uses SHA1 to generate the
     * key and CAST5 to encrypt the Entrust Profile.
     */

    public static final String DEFAULT_PROTECTION_ALGORITHM = "pbeWithSHA1AndCAST5-CBC";
    /**
     * Given to HashCountValidator.validate as the default. The shorter constructors pass a hash
     * count of 0 and leave its handling to that validator.
     */
    public static final int DEFAULT_HASH_COUNT = 2;
    public static final int MINIMUM_HASH_COUNT = 2;
    /**
     * Concrete-typed reference to the same object as writerImpl. It is needed for setters that
     * exist only on TokenInitializerImpl.
     */
    private TokenInitializerImpl delegate;

    public TokenInitializer(long slotID, PKCS11LibraryConnection pkcs11LibraryConnection, String entrustPath,
                            String entrustUser)

    {
        // A bare null in the fourth position would be ambiguous between the SecureStringBuffer and
        // String overloads. The cast selects the PIN-based constructor, here with both soPin and
        // the default user PIN null.
        this(slotID, pkcs11LibraryConnection, null, (SecureStringBuffer) null, entrustPath, entrustUser, (String) null, 0);
    }

    public TokenInitializer(long slotID, PKCS11LibraryConnection pkcs11LibraryConnection, String entrustPath,
                            String entrustUser, String protectionAlgorithm,
                            int hashCount)

    {
        // Same null PIN pair as above, but the caller's algorithm and hash count go on to be
        // checked in the eight-argument PIN constructor.
        this(slotID, pkcs11LibraryConnection, null, (SecureStringBuffer) null, entrustPath, entrustUser, protectionAlgorithm,
                hashCount);
    }

    public TokenInitializer(long slotID, PKCS11LibraryConnection pkcs11LibraryConnection, SecureStringBuffer soPin,
                            SecureStringBuffer defaultUserPin, String entrustPath, String entrustUser)

    {
        // The algorithm is null and the hash count 0, so the eight-argument PIN constructor runs
        // its algorithm check on null.
        this(slotID, pkcs11LibraryConnection, soPin, defaultUserPin, entrustPath, entrustUser, (String) null, 0);
    }

    /**
     * The PIN variant checks only the connection, path and user. soPin and defaultUserPin may both
     * be null, and no algorithm check takes place.
     */
    public TokenInitializer(long slotID, PKCS11LibraryConnection pkcs11LibraryConnection, SecureStringBuffer soPin,
                            SecureStringBuffer defaultUserPin, String entrustPath, String entrustUser,
                            int hashCount) {
        if (pkcs11LibraryConnection == null) {
            throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
        } else if (entrustPath == null) {
            throw new IllegalArgumentException("'entrustPath' cannot be null");
        } else if (entrustUser == null) {
            throw new IllegalArgumentException("'entrustUser' cannot be null");
        }

        // Validation comes before the implementation is created, so a rejected count leaves
        // delegate and writerImpl unset along with the whole object.
        HashCountValidator.validate(hashCount, DEFAULT_HASH_COUNT);

        delegate = new TokenInitializerImpl(slotID, pkcs11LibraryConnection, soPin, defaultUserPin, entrustPath, entrustUser, hashCount);
        writerImpl = delegate;
    }

    public TokenInitializer(long slotID, PKCS11LibraryConnection pkcs11LibraryConnection, SecureStringBuffer soPin,
                            SecureStringBuffer defaultUserPin, String entrustPath, String entrustUser,
                            String protectionAlgorithm, int hashCount) {
        if (pkcs11LibraryConnection == null) {
            throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
        } else if (entrustPath == null) {
            throw new IllegalArgumentException("'entrustPath' cannot be null");
        } else if (entrustUser == null) {
            throw new IllegalArgumentException("'entrustUser' cannot be null");
        }

        // The algorithm check runs before the hash count check. When both are given and both are
        // rejected, the algorithm's outcome is seen first.
        EntrustProfileProtectionAlgorithms.checkAlgorithm(protectionAlgorithm);

        HashCountValidator.validate(hashCount, DEFAULT_HASH_COUNT);

        delegate = new TokenInitializerImpl(slotID, pkcs11LibraryConnection, soPin, defaultUserPin, entrustPath, entrustUser, hashCount);
        writerImpl = delegate;
    }

    /**
     * The String type of defaultUserLabel routes this chain to the label-based eight-argument
     * constructor.
     */
    public TokenInitializer(long slotID, PKCS11LibraryConnection pkcs11LibraryConnection, SecureStringBuffer soPin,
                            String defaultUserLabel, String entrustPath, String entrustUser)

    {
        this(slotID, pkcs11LibraryConnection, soPin, defaultUserLabel, entrustPath, entrustUser, (String) null, 0);
    }

    /**
     * The label variant additionally requires soPin and the label. A null label is reported under
     * the name 'label', not 'defaultUserLabel'.
     */
    public TokenInitializer(long slotID, PKCS11LibraryConnection pkcs11LibraryConnection, SecureStringBuffer soPin,
                            String defaultUserLabel, String entrustPath, String entrustUser, int hashCount) {
        if (pkcs11LibraryConnection == null) {
            throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
        } else if (soPin == null) {
            throw new IllegalArgumentException("'soPin' cannot be null");
        } else if (defaultUserLabel == null) {
            throw new IllegalArgumentException("'label' cannot be null");
        } else if (entrustPath == null) {
            throw new IllegalArgumentException("'entrustPath' cannot be null");
        } else if (entrustUser == null) {
            throw new IllegalArgumentException("'entrustUser' cannot be null");
        }

        HashCountValidator.validate(hashCount, DEFAULT_HASH_COUNT);

        delegate = new TokenInitializerImpl(slotID, pkcs11LibraryConnection, soPin, defaultUserLabel, entrustPath, entrustUser, hashCount);
        writerImpl = delegate;
    }

    public TokenInitializer(long slotID, PKCS11LibraryConnection pkcs11LibraryConnection, SecureStringBuffer soPin,
                            String defaultUserLabel, String entrustPath, String entrustUser,
                            String protectionAlgorithm, int hashCount) {
        if (pkcs11LibraryConnection == null) {
            throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
        } else if (soPin == null) {
            throw new IllegalArgumentException("'soPin' cannot be null");
        } else if (defaultUserLabel == null) {
            throw new IllegalArgumentException("'label' cannot be null");
        } else if (entrustPath == null) {
            throw new IllegalArgumentException("'entrustPath' cannot be null");
        } else if (entrustUser == null) {
            throw new IllegalArgumentException("'entrustUser' cannot be null");
        }

        EntrustProfileProtectionAlgorithms.checkAlgorithm(protectionAlgorithm);

        HashCountValidator.validate(hashCount, DEFAULT_HASH_COUNT);

        delegate = new TokenInitializerImpl(slotID, pkcs11LibraryConnection, soPin, defaultUserLabel, entrustPath, entrustUser, hashCount);
        writerImpl = delegate;
    }

    /**
     * Fixed name identifying this writer kind; it does not depend on the constructor used.
     */
    public String getType() {
        return "TokenInitializer";
    }

    /**
     * Option setters here and below only record a choice on the delegate. Their effect comes when
     * the inherited writer operations run.
     */
    public void createAuxProfile(boolean create)

    { delegate.setCreateAuxProfile(create); }

    public void useKeyHistory(boolean use) {
        delegate.setUseKeyHistory(use);
    }

    public void storeIntermediateCACertsOnToken(boolean intermediateCACertsOnToken)

    { delegate.setStoreIntermediateCACertsOnToken(intermediateCACertsOnToken); }

    public void setDeletionMechanism(final TokenDeletionMechanism deletionMechanism) {
        delegate.setDeletionMechanism(deletionMechanism);
    }

    void setFlag(boolean flag)

    { delegate.setFlag(flag); }
}
