/*
 * Setup calls (the setters and setCredential) feed the inherited writer fields, and write then
 * does the whole job in one pass. It binds the library connection, sets up the PINs and the user
 * login, and may destroy old objects. It then fills the salt, the secret and the profile maps, and
 * hands a TokenEntryReader to writeTokenObjects. Whatever happens, the finally block releases any
 * context, calls reset and closes the session. The written flag makes the instance single-use:
 * after one successful write, both setCredential and write refuse.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.utils.Util;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The engine behind TokenInitializer: puts a Digital Identity, whatever store it was read from,
 * onto a PKCS#11 token once. With a security officer PIN the token is initialised first (labelled
 * with the label given, or the user's name) and its user PIN set: the PIN given, or the identity's
 * password; without one, the token's user logs in and the deletion mechanism clears what an
 * earlier identity left. The identity is then written as a new one (profile version 4).
 */
final class TokenInitializerImpl extends InternalTokenWriter {

    private final PKCS11LibraryConnection connection;
    /**
     * When non-null, write reinitialises the token with this PIN first; when null, the token is
     * used as it stands.
     */
    private final SecureStringBuffer soPin;
    /**
     * Null in the label constructor, where write falls back to the credential's password as the
     * user PIN.
     */
    private final SecureStringBuffer userPin;
    /**
     * Null in the user-PIN constructor, where initToken labels the token with baseName instead.
     */
    private final String tokenLabel;
    private TokenDeletionMechanism deletionMechanism = TokenDeletionMechanism.NONE;
    private boolean finalizeToken;
    /**
     * Set only after a successful write; a failed write leaves it false, so the guards in
     * setCredential and write do not trip.
     */
    private boolean written;

    TokenInitializerImpl(long slotId, PKCS11LibraryConnection connection, SecureStringBuffer soPin,
                         SecureStringBuffer userPin, String path, String user, String protection, int hashCount) {
        super(path, user, protection, hashCount);
        this.slotId = slotId;
        this.connection = connection;
        this.soPin = soPin;
        this.userPin = userPin;
        this.tokenLabel = null;
    }

    TokenInitializerImpl(long slotId, PKCS11LibraryConnection connection, SecureStringBuffer soPin,
                         String label, String path, String user, String protection, int hashCount) {
        super(path, user, protection, hashCount);
        this.slotId = slotId;
        this.connection = connection;
        this.soPin = soPin;
        this.userPin = null;
        this.tokenLabel = label;
    }

    void setAuxProfile(boolean enabled) {
        setAuxProfEnabled(enabled);
    }

    void setKeyHistory(boolean keep) {
        setKeepSuperseded(keep);
    }

    void setIntermediateCACerts(boolean include) {
        setIncludeIntermediate(include);
    }

    void setDeletionMechanism(TokenDeletionMechanism mechanism) {
        // A null mechanism is stored as NONE, so deleteEarlierObjects can compare without a null
        // check.
        deletionMechanism = mechanism == null ? TokenDeletionMechanism.NONE : mechanism;
    }

    /** Whether the token is logged out once the identity is on it. */
    void setFinalize(boolean finalizeToken) {
        this.finalizeToken = finalizeToken;
    }

    @Override
    void setCredential(AbstractCredentialReader c) throws UserFatalException {
        if (written) {
            throw new UserFatalException("The token has been initialised; a TokenWriter updates the Digital Identity on it");
        }
        // Only the reader's source is kept; write later takes the password, status and key entries
        // from it.
        credential = c.getSource();
    }

    @Override
    void write(KeyEntry keyIdSlot, EntrustCertTypeSettings certSettings, boolean linkOldEncryptionKeys)
            throws UserFatalException {
        if (written) {
            throw new UserFatalException("The token has been initialised; a TokenWriter updates the Digital Identity on it");
        }
        // The inherited connection fields are bound here rather than in a constructor; every token
        // call below goes through jnip11.
        p11LibConnection = connection;
        jnip11 = connection.getJNIPKCS11();
        // An explicit user PIN wins; otherwise the credential's password becomes the PIN, and with
        // a security officer PIN it is also what initPin sets.
        SecureStringBuffer pin = userPin != null ? userPin : credential.getPassword();
        TokenEntryReader context = null;
        try {
            if (soPin != null) {
                // PKCS#11 initialises a token only while no session is open on it, so this comes
                // before openSession.
                jnip11.initToken(slotId, soPin.toString(), tokenLabel != null ? tokenLabel : baseName);
                session = jnip11.openSession(slotId, true);
                // initPin needs a security officer login on a read-write session; the officer is
                // logged out again so the user can log in next.
                TokenEntryReader.authenticate(jnip11, session, slotId, false, JNIPKCS11.CKU_SO, soPin);
                jnip11.initPin(session, pin.toString());
                jnip11.logout(session);
            } else {
                session = jnip11.openSession(slotId, true);
            }
            // The flag is read only for the user login; the officer login above always passes
            // false.
            boolean protectedAuthPath = jnip11.getTokenInfo(slotId).isFlagSet(256L); // CKF_PROTECTED_AUTHENTICATION_PATH
            TokenEntryReader.authenticate(jnip11, session, slotId, protectedAuthPath, JNIPKCS11.CKU_USER, pin);
            sessionHandle = session;
            // Deletion runs after the user login, so it works in the authenticated session.
            deleteEarlierObjects();

            SecureRandom random = Entrust.getDefaultSecureRandomInstance();
            // A fresh random salt and auxiliary secret are drawn on each initialisation, sized by
            // the inherited lengths.
            salt = new byte[saltLength];
            random.nextBytes(salt);
            auxProtSecret = new byte[auxSecretLength];
            random.nextBytes(auxProtSecret);
            // Kept as 1 or 0; a value of 1 later makes the code write the auxiliary profile file.
            auxProfileFlag = auxProfEnabled ? 1 : 0;
            // A non-null override replaces publicUserCerts; null keeps whatever value it already
            // held.
            if (publicUserCertsOverride != null) {
                publicUserCerts = publicUserCertsOverride.booleanValue();
            }
            // Defaults apply only when unset; a hash count of 0 counts as unset.
            if (macAlgorithm == null) {
                setProfileProtection(TokenInitializer.DEFAULT_PROTECTION_ALGORITHM);
            }
            if (hashCount == 0) {
                hashCount = TokenInitializer.DEFAULT_HASH_COUNT;
            }
            // Version 4 is written whatever the source store was, and the same value goes into the
            // password token map.
            profileVersion = 4;
            apfKeyInfo = new ArrayList();
            protectedValues = new HashMap();
            // The password history is carried over as Base64 ASCII text.
            protectedValues.put("pwHistory",
                    Util.toASCIIString(Util.Base64Encode(credential.getStatus().getPasswordHistory().encode(), false)));
            passwordTokenValues = new HashMap();
            // These entries take their final values, after the defaults above have been applied.
            passwordTokenValues.put("Protection", new Integer(protection));
            passwordTokenValues.put("Profile Version", new Integer(profileVersion));
            passwordTokenValues.put("MAC Algorithm", macAlgorithm);
            passwordTokenValues.put("HashCount", new Integer(hashCount));

            context = new TokenEntryReader();
            context.setKeyInfo(credential.getStatus().getKeyEntries(), apfKeyInfo, keyIdSlot);
            context.setConnection(p11LibConnection, jnip11, slotId, session, sessionHandle);
            // The auxiliary secret reaches the context only when user or CA certificates are to be
            // public.
            if (publicUserCerts || publicCACerts) {
                context.setAuxProtSecret(auxProtSecret);
            }
            // Only failures in the writes themselves roll back what was created so far; checked
            // and runtime failures alike are rolled back and rethrown.
            try {
                writeTokenObjects(context);
                if (auxProfileFlag == 1) {
                    writeApfFile();
                }
            } catch (UserFatalException e) {
                context.rollback();
                throw e;
            } catch (RuntimeException e) {
                context.rollback();
                throw e;
            }
            written = true;
        } catch (UserFatalException e) {
            // Any UserFatalException, from the PIN steps or from the writes, is wrapped under one
            // message; runtime exceptions pass through unwrapped.
            throw new UserFatalException("An error occured while initializing a PKCS#11 device with an Entrust Digital Identity", e);
        } finally {
            if (context != null) {
                context.release();
            }
            reset();
            try {
                // Logout happens only when finalising was asked for; errors in logout or close are
                // swallowed so they never replace an exception already thrown.
                if (finalizeToken) {
                    jnip11.logout(session);
                }
                jnip11.closeSession(session);
            } catch (Exception e) {
                // best effort
            }
            // Zeroing the handle keeps a closed session from being reused.
            session = 0;
        }
    }

    /** Clears what an earlier identity left on a token that is not initialised anew. */
    private void deleteEarlierObjects() throws UserFatalException {
        if (TokenDeletionMechanism.NONE.equals(deletionMechanism)) {
            return;
        }
        long[] handles = jnip11.getAllObjectHandles(session);
        for (int i = 0; i < handles.length; i++) {
            // ALL_OBJECTS destroys every handle; any other mechanism destroys only objects whose
            // label matches an identity label.
            if (TokenDeletionMechanism.ALL_OBJECTS.equals(deletionMechanism) || isIdentityObject(handles[i])) {
                jnip11.destroyObject(session, handles[i]);
            }
        }
    }

    /**
     * Matches on label alone: fixed names, a fixed prefix, the -MAC and -HASH-SHA256 suffixes, and
     * names ending in Certificates, so "CA Certificates" matches. The key and certificate labels
     * derived for this identity also match, while an unlabelled object is kept.
     */
    private boolean isIdentityObject(long handle) throws UserFatalException {
        String label = jnip11.getLabel(session, handle);
        return label != null && (label.startsWith("Entrust ") || label.endsWith("-MAC") || label.endsWith("-HASH-SHA256")
                || label.equals("Protected") || label.equals("Options") || label.equals("Password Token")
                || label.equals("AuxProtSecret") || label.equals("HasAuxProf") || label.equals("Certificate History")
                || label.equals(getKeyLabel("Verification")) || label.equals(getKeyLabel("Encryption"))
                || label.equals(getKeyLabel(null)) || label.equals(getCertificateLabel("Verification"))
                || label.equals(getCertificateLabel("Encryption")) || label.equals(getCertificateLabel(null))
                || label.endsWith("Certificates") || label.equals("ROOT CA") || label.equals("User Certificate History"));
    }
}
