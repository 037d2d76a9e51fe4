package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserKeyManagementException;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.FileNotFoundException;
import java.security.cert.CertificateException;

/**
 * The engine behind a public credential reader: it reads a credential store for a user with a
 * password into a {@link CredentialState}, which the user's getters and the credential writers
 * then use. A login runs {@link #prepare}, then {@link #read}; an engine either overrides read,
 * or loads in {@link #loadWithPassword} and finishes in {@link #finishLoad}.
 */
abstract class AbstractCredentialReader {

    User user;
    CredentialState state;

    /** Where the profile came from, for engines that read profile files. */
    String parentPath;
    String profileName;

    /** The password a profile without a password history starts its history with. */
    SecureStringBuffer defaultPasswordHistory;

    abstract CredentialReaderType getType();

    void login(User user, SecureStringBuffer password)
            throws UserFatalException, CertificateException, UserBadPasswordException {
        prepare(user, password);
        read(user, password);
    }

    void prepare(User user, SecureStringBuffer password) throws UserBadPasswordException, CertificateException {
        this.user = user;
        this.defaultPasswordHistory = password;
    }

    void read(User user, SecureStringBuffer password)
            throws CertificateException, UserFatalException, UserBadPasswordException {
        loadWithPassword(user, password);
        try {
            finishLoad();
        } catch (UserKeyManagementException e) {
            throw new UserFatalException(e.getMessage(), e);
        }
        completeRead(password);
    }

    void loadWithPassword(User user, SecureStringBuffer password) throws UserFatalException, UserBadPasswordException {
        throw new UserFatalException("The credential reader '" + getType() + "' cannot load a credential");
    }

    void finishLoad() throws UserKeyManagementException {
    }

    /**
     * Keeps a copy of the password the credential was opened with; a credential without a
     * password history starts one with it.
     */
    void completeRead(SecureStringBuffer password) {
        state.setPassword(new SecureStringBuffer(password));
        if (state.getPasswordHistory() == null) {
            state.setPasswordHistory(new PasswordHistory(password));
        }
    }

    void checkPasswordRules(User user, SecureStringBuffer password) throws UserBadPasswordException, CertificateException {
    }

    void checkPasswordRules(SecureStringBuffer password) throws UserFatalException, UserBadPasswordException {
        try {
            checkPasswordRules(user, password);
        } catch (CertificateException e) {
            throw new UserFatalException("The password rules cannot be checked", e);
        }
    }

    /**
     * Checks the password against the one the credential was opened with.
     */
    void checkPassword(User user, SecureStringBuffer password) throws UserBadPasswordException, CertificateException {
        SecureStringBuffer current = getPassword();
        if (current == null || password == null || !current.equals(password)) {
            throw new UserBadPasswordException("Incorrect Password!");
        }
    }

    /**
     * Takes a new password: it must meet the password rules, and it is added to the password
     * history.
     */
    void changePassword(User user, SecureStringBuffer password) throws UserBadPasswordException, CertificateException {
        checkPasswordRules(user, password);
        PasswordHistory history = state.getPasswordHistory();
        if (history != null) {
            history.recordPassword(password);
        }
        storePassword(password);
    }

    void verifyManageable() throws UserKeyManagementException {
    }

    void checkKeys() throws UserKeyManagementException {
    }

    void saveUpdatedPassword() throws UserFatalException, FileNotFoundException {
    }

    User getUser() {
        return user;
    }

    CredentialState getStatus() {
        return state;
    }

    CredentialState getUserState() {
        return state;
    }

    SecureStringBuffer getPassword() {
        return state == null ? null : state.getPassword();
    }

    void storePassword(SecureStringBuffer password) {
        SecureStringBuffer old = state.getPassword();
        state.setPassword(new SecureStringBuffer(password));
        if (old != null) {
            old.wipe();
        }
    }

    /**
     * Whether the credential read is new to the user (an import), so that the login writes it;
     * engines that create or recover a credential write it themselves.
     */
    boolean isNewCredential() {
        return false;
    }

    boolean isUalReader() {
        return false;
    }

    AbstractCredentialReader getWrapped() {
        return this;
    }

    /** The engine that read the credential (for a wrapping engine, the wrapped one). */
    AbstractCredentialReader getSource() {
        return getWrapped();
    }

    CredentialReaderType getReaderType() {
        return getType();
    }

    /** Where the policy of the credential comes from: its user. */
    User getPolicy() {
        return user;
    }

    void close() {
    }

    /**
     * Forgets the credential: the password is wiped and the keys dropped.
     */
    void clear() {
        if (state != null) {
            state.clear();
        }
        state = null;
        user = null;
    }
}
