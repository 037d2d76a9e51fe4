/*
 * Writer for single-login mode that never writes a store: canWrite returns false and setCredential
 * always throws, so it can never be attached to a reader. Its one effect is setPasswords, which
 * hands the password change to the session.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserCancelledException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

final class SingleLoginWriter
        extends ProfileWriter {

    /**
     * Session that performs the password change in setPasswords.
     */
    private JNIELI session;

    public SingleLoginWriter(JNIELI session) {
        this.session = session;
    }

    @Override
    WriterType getWriterType() {
        return WriterType.CUSTOM_WRITER;
    }

    @Override
    void write(KeyEntry signingEntry, EntrustCertTypeSettings certTypeSettings, boolean logAuditEvent) {

    }

    @Override
    boolean canWrite() {
        return false;
    }

    @Override
    void setCredential(AbstractCredentialReader credentialReader)
            throws UserFatalException {
        throw new UserFatalException("Cannot write a Digital Identity store in single login mode.");
    }

    @Override
    void setPasswords(SecureStringBuffer external, SecureStringBuffer internal)
            throws UserFatalException {
        try {
            // The session runs the change itself; a cancellation becomes a UserFatalException that
            // does not keep the original exception.
            session.changePassword();
        }
        catch (UserCancelledException e) {
            throw new UserFatalException("User cancelled the password change!");
        }
    }
}
