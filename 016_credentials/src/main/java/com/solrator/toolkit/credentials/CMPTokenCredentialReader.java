/*
 * Validates the constructor arguments, then builds one CMPTokenReaderImpl and stores it in the CMP
 * reader slot, the general reader slot and the local delegate. Parent-class read operations and
 * the token setters here therefore all act on the same object. The two constructors differ in how
 * the token user is given: a user password or a label.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

public abstract class CMPTokenCredentialReader extends CMPCredentialReader {
    /**
     * Typed as the concrete implementation so the token-only setters can be called without a cast.
     * It is the same instance as cmpReaderImpl and readerImpl.
     */
    private CMPTokenReaderImpl delegate;

    /**
     * Password variant: soPin and userPassword are not checked and may reach the implementation as
     * null.
     */
    CMPTokenCredentialReader(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode, long slotID, PKCS11LibraryConnection pkcs11LibraryConnection, SecureStringBuffer soPin, SecureStringBuffer userPassword, IdentityMode mode) {
        if (referenceNumber == null) {
            throw new IllegalArgumentException("'referenceNumber' cannot be null");
        }
        if (authorizationCode == null) {
            throw new IllegalArgumentException("'authorizationCode' cannot be null");
        } else if (pkcs11LibraryConnection == null) {
            throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
        }

        // The chained assignment gives delegate and cmpReaderImpl the same new instance. The next
        // line points readerImpl at it too, so none of the three can drift apart.
        cmpReaderImpl = delegate = new CMPTokenReaderImpl(referenceNumber, authorizationCode, pkcs11LibraryConnection, slotID, soPin, userPassword, mode);
        readerImpl = delegate;
    }

    /**
     * Label variant: unlike the password constructor, soPin and label are also required here, with
     * soPin checked first.
     */
    CMPTokenCredentialReader(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode, long slotID, PKCS11LibraryConnection pkcs11LibraryConnection, SecureStringBuffer soPin, String label, IdentityMode mode) {
        if (referenceNumber == null) {
            throw new IllegalArgumentException("'referenceNumber' cannot be null");
        }
        if (authorizationCode == null) {
            throw new IllegalArgumentException("'authorizationCode' cannot be null");
        } else if (pkcs11LibraryConnection == null) {
            throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
        } else if (soPin == null) {
            throw new IllegalArgumentException("'soPin' cannot be null");
        } else if (label == null) {
            throw new IllegalArgumentException("'label' cannot be null");
        }

        // Same construction as the password variant, but the String label selects the label-based
        // implementation constructor.
        cmpReaderImpl = delegate = new CMPTokenReaderImpl(referenceNumber, authorizationCode, pkcs11LibraryConnection, slotID, soPin, label, mode);
        readerImpl = delegate;
    }

    /**
     * Configures the deletion behavior of the token for this CredentialReader.
     *
     * @param deletionMechanism Used to specify the deletion behavior.
     * @see CredentialReader#setDeletionMechanism(TokenDeletionMechanism)
     */
    public final void setDeletionMechanism(TokenDeletionMechanism deletionMechanism) {
        // Has an effect only on the shared delegate, so it must be called before the parent's read
        // operations that use it.
        delegate.setDeletionMechanism(deletionMechanism);
    }

    /**
     * Configures whether the CA certs will be made public or not.
     */
    final void configurePublicCACerts(boolean flag) {
        delegate.setPublicCACerts(flag);
    }

    /**
     * Configures whether the user certs will be made public or not.
     */
    final void configurePublicUserCerts(boolean flag) {
        delegate.setPublicUserCerts(flag);
    }
}
