package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserCancelledException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * Writer for single login mode. It never writes a store, rejects every credential reader and
 * reports itself as not writable. Only password change is passed to the session.
 */
final class SingleLoginWriter
        extends BaseCredentialWriter {

    private JNIELI session;

    public SingleLoginWriter() {

    }

    @Override
    int getStoreType() {
        return 5;
    }

    @Override
    void writeStore(CredentialEntry signingEntry) {

    }

    @Override
    boolean isWritable() {
        return false;
    }

    @Override
    void setCredentialReader(BaseCredentialReader credentialReader)
            throws UserFatalException {
        throw new UserFatalException("Cannot write a Digital Identity store in single login mode.");
    }

    @Override
    void changePassword(SecureStringBuffer external, SecureStringBuffer internal)
            throws UserFatalException {
        try {
            session.changePassword();
        }
        catch (UserCancelledException e) {
            throw new UserFatalException("User cancelled the password change!");
        }
    }
}
