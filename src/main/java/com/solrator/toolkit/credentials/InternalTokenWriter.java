/*
 * Writes or updates a digital identity as PKCS#11 token objects: user and path strings, protection
 * settings, options, password token, auxiliary secret, CA and user certificates and private keys.
 * When the auxiliary profile flag is 1, it also writes a companion .apf file into the profile
 * directory. write drives the flow through loadAndWrite, which copies the connection, slot and key
 * lists from the source credential and opens a session through createWriteContext. It then takes
 * writeTokenObjects for a new identity from a non-token source, or updateTokenObjects otherwise.
 * Objects to drop are relabelled "DELETE THIS", and write destroys every object with that label,
 * then closes the shared session and zeroes it. setCredential must run first, because later
 * methods cast the stored credential to PKCS11Credential.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * InternalTokenWriter is a ProfileWriter which writes and updates Digital Identities on a PKCS#11 device.
 */
class InternalTokenWriter
        extends ProfileWriter {

    private static final TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.credentials.ar", "InternalTokenWriter");

    /**
     * Byte length of the auxiliary protection secret; loadAndWrite fills a new array of this size
     * from the secure random source when no secret exists yet.
     */
    static final int auxSecretLength = 16;
    static final int saltLength = 8;

    static final String keyContainerNamePrefix = "Entrust KCN-";

    // PKCS#11 library connection and JNI interface
    PKCS11LibraryConnection p11LibConnection;
    /**
     * Connection fields are copied from the credential in getKeyGenerator and loadAndWrite, so
     * they hold nothing useful until one of those has run.
     */
    JNIPKCS11 jnip11;

    /**
     * Slot and the credential's own session handle are only passed through to the TokenEntryReader
     * context; token calls made by this class use the session field below.
     */
    long slotId;
    long sessionHandle;

    /**
     * This writer's session, where 0 means none is open; createWriteContext opens one only at 0,
     * and write and the failure path of loadAndWrite close it and set it back to 0.
     */
    long session;

    /**
     * The salt is generated only for a new identity; auxProtSecret comes from a token reader, from
     * the secure random source, or stays null, and reset wipes it.
     */
    byte[] salt, auxProtSecret;
    /**
     * Key/value maps that formatEntries turns into the "Protected" and "Password Token" string
     * objects; loadAndWrite sets both before either write path runs.
     */
    Map protectedValues, passwordTokenValues;

    // This section includes settings that are required to re-write the APF file
    int auxProfileFlag;
    /**
     * PBE scheme name, kept paired with the numeric protection id by setProfileProtection; null
     * means loadAndWrite takes it from the reader or the client policy.
     */
    String macAlgorithm;
    /**
     * A hashCount of 0 means unset; loadAndWrite falls back to the reader's value and then to 2.
     */
    int protection, hashCount;

    /**
     * The source reader stored by setCredential, which is c.getSource() rather than the wrapper
     * passed in.
     */
    AbstractCredentialReader credential;
    /**
     * Key entry list obtained from the credential; updateTokenObjects appends newly imported keys
     * to it and writeApfFile writes it out.
     */
    List apfKeyInfo;
    /**
     * User certificates are written with the private flag set to !publicUserCerts; when true, the
     * context also gets the auxiliary secret and relabelled history certificates get fresh MAC and
     * hash objects.
     */
    boolean publicUserCerts;
    /**
     * null keeps the credential's public-certificate setting; any non-null value replaces it in
     * loadAndWrite.
     */
    Boolean publicUserCertsOverride = null;
    boolean publicCACerts, auxProfEnabled;
    
    /**
     * Both constructors set defaults: superseded keys kept, intermediate CA certificates and user
     * certificate history not written.
     */
    private boolean keepSuperseded;
    private boolean includeIntermediate;
    private boolean userCertHistory;
    /**
     * Versions above 3 add per-key info objects on the token and extra key and intermediate
     * sections in the .apf file.
     */
    int profileVersion;
    /**
     * Created lazily on first need by loadAndWrite and then reused by later writes on this
     * instance.
     */
    private SecureRandom secureRandom;
    /**
     * Static, so setEnableKCN switches key container names on or off for every instance at once.
     */
    private static boolean enableKCN = false;

    // Bit flags for the token operations performed on a key during an update
    public static final int writeOrUpdateKeyAndData = 1;
    /**
     * Each flag is a distinct power of two, so the flags combine with | and flagSet tests them
     * independently; for example, a current key gets 1|4 = 5.
     */
    public static final int deleteKeyAndData = 2;
    public static final int writeorUpdateCertificate = 4;
    public static final int deleteCertificate = 8;

    /**
     * Leaves macAlgorithm null, so loadAndWrite takes the protection scheme from the reader or
     * from policy; a hashCount of 0 defers that choice the same way.
     */
    InternalTokenWriter(String path, String baseName, int hashCount) {
        setPath(path);
        this.baseName = baseName;
        this.hashCount = hashCount;
        auxProfEnabled = true;
        keepSuperseded = true;
        includeIntermediate = false;
        userCertHistory = false;
    }

    /**
     * Same defaults as the other constructor, but fixes the protection scheme now; loadAndWrite
     * keeps a non-null macAlgorithm instead of reading one.
     */
    InternalTokenWriter(String path, String baseName, String profileProtection, int hashCount) {
        setPath(path);
        this.baseName = baseName;
        this.hashCount = hashCount;
        auxProfEnabled = true;
        keepSuperseded = true;
        includeIntermediate = false;
        userCertHistory = false;
        setProfileProtection(profileProtection);
    }

    /**
     * Changes the token PINs on a separate session of its own, leaving the shared session field
     * untouched, and closes that session in finally.
     */
    @Override
    void setPasswords(SecureStringBuffer user, SecureStringBuffer supervisor) throws UserFatalException, UserBadPasswordException {
        PKCS11Credential cred = (PKCS11Credential)credential;
        long session = 0;
        JNIPKCS11 jnip11 = cred.getJNIP11();
        long slotId = cred.getSlotId();
        try {
            session = jnip11.openSession(slotId, true);
            // On a token whose flag says PINs are entered on the device's own path, null PINs are
            // passed so the device collects them itself.
            if (jnip11.getTokenInfo(slotId).isFlagSet(256L)) {  // CKF_PROTECTED_AUTHENTICATION_PATH
                jnip11.setPin(session, null, null);
            } else {
                jnip11.setPin(session, user.toString(), supervisor.toString());
            }
        } catch (UserFatalException uf) {
            // A token error whose message contains CKR_PIN_INCORRECT becomes
            // UserBadPasswordException so the caller can prompt again; any other failure is
            // wrapped as fatal.
            if (uf.getMessage().indexOf("CKR_PIN_INCORRECT") != -1) {
                throw new UserBadPasswordException("Incorrect Password!");
            }
            throw new UserFatalException("Unable to change the Normal User's PIN on the token", uf);
        } finally {
            // Close errors are swallowed so they cannot replace the PIN outcome; session is still
            // 0 if openSession failed.
            try{jnip11.closeSession(session);} catch (Exception e) {}
        }
    }

    @Override
    boolean canWrite() {
        return true;
    }

    /**
     * Accepts a token reader unchanged, because loadAndWrite can take the path and name from it
     * later. The other listed reader kinds must have baseName and directory set first, since no
     * values stored on a token can be fallen back on. Any other reader kind is rejected.
     */
    @Override
    void setCredential(AbstractCredentialReader c) throws UserFatalException {
        AbstractCredentialReader cred = c.getSource();
        switch (cred.getType()) {
            case TOKEN_READER:
                break;

            case TOKEN_CREDENTIAL_CREATOR:
            case TOKEN_CREDENTIAL_RECOVERER:
            case TOKEN_CREDENTIAL_CREATOR_OR_RECOVERER:
            case FILENAME_PROFILE_READER:
            case STREAM_PROFILE_READER:
            case PKCS12_READER:
                if ((baseName == null) || (directory == null)) {
                    throw new UserFatalException("The values 'Entrust User' and 'Entrust Path' are required by the TokenWriter when a Digital Identity is being created/recovered");
                }
                break;

            default:
                throw new UserFatalException("Invalid credential-reader credential-writer combination; a TokenWriter cannot be used to write a Digital Identity that was read using the credential-reader");
        }
        credential = cred;
    }

    /**
     * Ignores keyType. It loads the connection fields and apfKeyInfo, then returns a context with
     * no key slot; this may open the shared session, which stays open for a later write.
     */
    @Override
    KeyGenerationUtil getKeyGenerator(String keyType) throws UserFatalException {
        PKCS11Credential cred = (PKCS11Credential)credential;
        p11LibConnection = cred.getP11LibConn();
        jnip11 = cred.getJNIP11();
        slotId = cred.getSlotId();
        sessionHandle = cred.getSessionHandle();
        apfKeyInfo = cred.getAPFKeyInfo();
        return createWriteContext(null);
    }

    /**
     * Runs loadAndWrite, then the .apf file when the flag is 1. Afterwards, on success or on any
     * throwable, it destroys private keys and certificates labelled "DELETE THIS". Certificates
     * are queried under both private-flag values so that relabelled ones are found whichever way
     * they were stored.
     */
    @Override
    void write(KeyEntry keyIdSlot, EntrustCertTypeSettings certSettings, boolean linkOldEncryptionKeys) throws UserFatalException {
        try {
            loadAndWrite(keyIdSlot);
            if (auxProfileFlag == 1) {
                writeApfFile();
            }
        } catch (Throwable t) {
            //error case
            try {
                // Failure cleanup is best effort: any error is swallowed so the original throwable
                // is rethrown unchanged, including one from writeApfFile after the token update
                // succeeded.
                long[] existingKeys = jnip11.getPrivateKeyHandles(session, "DELETE THIS");
                for (int i = 0, length = existingKeys.length; i < length; i++) {
                    jnip11.destroyObject(session, existingKeys[i]);
                }
                long[] existingCerts = jnip11.getCertificateHandles(session, publicUserCerts, "DELETE THIS");
                for (int i = 0, length = existingCerts.length; i < length; i++) {
                    jnip11.destroyObject(session, existingCerts[i]);
                }
                existingCerts = jnip11.getCertificateHandles(session, !publicUserCerts, "DELETE THIS");
                for (int i = 0, length = existingCerts.length; i < length; i++) {
                    jnip11.destroyObject(session, existingCerts[i]);
                }
            } catch (Exception e2) {
                //eat exceptions, do best effort
            } finally {
                try {
                    jnip11.closeSession(session);
                } catch (Exception e3) {
                }
                // Zeroing the field makes the next createWriteContext open a new session instead
                // of reusing a closed handle.
                session = 0;
            }
            throw t;
        }

        //success case
        try {
            // Same purge as the failure path, run after a successful update so entries relabelled
            // for deletion by updateTokenObjects leave the token.
            long[] existingKeys = jnip11.getPrivateKeyHandles(session, "DELETE THIS");
            for (int i = 0, length = existingKeys.length; i < length; i++) {
                jnip11.destroyObject(session, existingKeys[i]);
            }
            long[] existingCerts = jnip11.getCertificateHandles(session, publicUserCerts, "DELETE THIS");
            for (int i = 0, length = existingCerts.length; i < length; i++) {
                jnip11.destroyObject(session, existingCerts[i]);
            }
            existingCerts = jnip11.getCertificateHandles(session, !publicUserCerts, "DELETE THIS");
            for (int i = 0, length = existingCerts.length; i < length; i++) {
                jnip11.destroyObject(session, existingCerts[i]);
            }
        } catch (Exception e2) {
            //eat exceptions, do best effort
        } finally {
            try {
                jnip11.closeSession(session);
            } catch (Exception e3) {
            }
            session = 0;
        }
    }

    @Override
    WriterType getWriterType() {
        return WriterType.TOKEN_WRITER;
    }

    /**
     * Wipes the secret bytes before dropping the reference; the next loadAndWrite then reads or
     * generates a new one.
     */
    @Override
    void reset() {
        if (auxProtSecret != null) {
            SecureUtils.wipe(auxProtSecret);
            auxProtSecret = null;
        }
    }

    final void setAuxProfEnabled(boolean auxProfEnabled1) {
        auxProfEnabled = auxProfEnabled1;
    }

    final void setKeepSuperseded(boolean keepSuperseded1) {
        keepSuperseded = keepSuperseded1;
    }
    
    /**
     * Traces the new value at basic level so the active setting shows up in logs.
     */
    protected static final void setEnableKCN(boolean enable) {
        log.trace("Key Container Name (KCN) functionality enabled: " + enable, TraceLevel.BASIC);
        enableKCN = enable;
    }
    
    protected static final boolean getEnableKCN() {
        return enableKCN;
    }

    final void setIncludeIntermediate(boolean includeIntermediate1) {
        includeIntermediate = includeIntermediate1;
    }

    final void setUserCertHistory(boolean userCertHistory1) {
        userCertHistory = userCertHistory1;
    }

    /**
     * Builds a context over the credential's key entries, apfKeyInfo and the optional key slot. It
     * opens a session only when the field is 0, so getKeyGenerator and loadAndWrite share one
     * session until write closes it. The catch rethrows the same exception.
     */
    private TokenEntryReader createWriteContext(KeyEntry keyIdSlot) throws UserFatalException {
        TokenEntryReader context = new TokenEntryReader();
        context.setKeyInfo(credential.getStatus().getKeyEntries(), apfKeyInfo, keyIdSlot);
        try {
            if (session == 0) {
                session = jnip11.openSession(slotId, true);
            }
        } catch (UserFatalException uf) {
            throw uf;
        }
        context.setConnection(p11LibConnection, jnip11, slotId, session, sessionHandle);
        return context;
    }

    /**
     * null stays null so setCredential can reject a missing path and loadAndWrite can fill it from
     * the reader; otherwise a relative path such as "profiles" resolves against the working
     * directory.
     */
    private void setPath(String dir) {
        if (dir != null) {
            directory = new File(dir).getAbsolutePath();
        } else {
            directory = null;
        }
    }

    /**
     * Copies connection state and settings from the credential, fills any unset protection, hash
     * count, path and name, and prepares the maps and the auxiliary secret. It then picks update
     * or full write. On any failure it wipes the secret, rolls back a new write, closes the
     * session and wraps the error.
     */
    void loadAndWrite(KeyEntry keyIdSlot) throws UserFatalException {
        PKCS11Credential cred = (PKCS11Credential)credential;
        p11LibConnection = cred.getP11LibConn();
        jnip11 = cred.getJNIP11();
        slotId = cred.getSlotId();
        sessionHandle = cred.getSessionHandle();
        publicUserCerts = cred.isPublicUserCerts();
        // For example, a credential with public user certificates combined with an override of
        // Boolean.FALSE writes user certificates as private objects.
        if (publicUserCertsOverride != null) {
            publicUserCerts = publicUserCertsOverride;
        }
        publicCACerts = cred.isPublicCACerts();
        apfKeyInfo = cred.getAPFKeyInfo();
        profileVersion = cred.getEntrustProfileVersion();

        TokenEntryReader context = null;
        int passwordTokenResult = 0;
        // true for every source that is not a token reader, not only PKCS#12 files.
        boolean p12 = !(credential instanceof InternalTokenReader);
        try {
            context = createWriteContext(keyIdSlot);
            if (!p12) {
                InternalTokenReader pkcs11Cred = (InternalTokenReader)credential;
                // A token source supplies its secret, protected entries and password token values.
                // auxProfEnabled forces the flag to 1 and creates a 16-byte secret only when the
                // reader had none.
                this.auxProtSecret = pkcs11Cred.getAuthSecret();
                protectedValues = pkcs11Cred.getProtectedEntries();
                this.passwordTokenValues = pkcs11Cred.getTokenEntries();
                auxProfileFlag = pkcs11Cred.getAuxProfileFlag();
                if (auxProfEnabled) {
                    auxProfileFlag = 1;
                    if (this.auxProtSecret == null) {
                        if (secureRandom == null) {
                            secureRandom = Entrust.getDefaultSecureRandomInstance();
                        }
                        this.auxProtSecret = new byte[auxSecretLength];
                        secureRandom.nextBytes(this.auxProtSecret);
                    }
                }

                // The reader's scheme and protection id are used only when no scheme was fixed by
                // the constructor; if the reader has none either, a default scheme is set.
                if (this.macAlgorithm == null) {
                    this.macAlgorithm = pkcs11Cred.getMacAlgorithm();
                    protection = pkcs11Cred.getProtectionType();
                    if (this.macAlgorithm == null) {
                        setProfileProtection("pbeWithSHA1AndCAST5-CBC");
                    }
                }
                // Example: constructor count 0 and reader count 0 give 2; reader count 5 gives 5.
                if (this.hashCount == 0) {
                    this.hashCount = pkcs11Cred.getHashCount();
                    if (this.hashCount == 0) {
                        this.hashCount = 2;
                    }
                }
                if (directory == null) {
                    setPath(pkcs11Cred.parentPath);
                }
                if (baseName == null) {
                    baseName = pkcs11Cred.profileName;
                }
            } else {
                // 1 when the token has no "Password Token" object, meaning no identity there yet,
                // which selects writeTokenObjects and rollback on failure; 0 selects an update.
                passwordTokenResult = (context.findObject(true, "Password Token", false) == null) ? 1 : 0;

                if (macAlgorithm == null) {
                    // With no scheme set, the protection scheme comes from the user's client
                    // profile protection policy, converted to a PBE algorithm name.
                    String scheme = ProfileWriter.toPbeAlgorithm(credential.getUser().getClientSettings().getProfileProtectionPolicy());
                    setProfileProtection(scheme);
                }
                if (hashCount == 0) {
                    hashCount = 2;
                }
                protectedValues = new HashMap();
                // The encoded password history is Base64 text stored under pwHistory in the
                // protected entries.
                String iv = Util.toASCIIString(Util.Base64Encode(credential.getStatus().getPasswordHistory().encode(), false));
                protectedValues.put("pwHistory", iv);
                passwordTokenValues = new HashMap();
                // These four settings later appear as key=value lines in the "Password Token"
                // object and mirror what writeApfFile puts in the .apf file.
                passwordTokenValues.put("Protection", new Integer(protection));
                passwordTokenValues.put("Profile Version", new Integer(profileVersion));
                passwordTokenValues.put("MAC Algorithm", new String(macAlgorithm));
                passwordTokenValues.put("HashCount", new Integer(hashCount));
                auxProfileFlag = 1;
                if (!auxProfEnabled) {
                    auxProfileFlag = 0;
                }

                // A new salt and auxiliary secret are generated only for a new identity; when a
                // password token already exists they stay as they were.
                if (passwordTokenResult != 0) {
                    if (secureRandom == null) {
                        secureRandom = Entrust.getDefaultSecureRandomInstance();
                    }
                    salt = new byte[8];
                    secureRandom.nextBytes(salt);
                    auxProtSecret = new byte[auxSecretLength];
                    secureRandom.nextBytes(auxProtSecret);
                }
            }

            // The secret reaches the context only when some certificates are public, which is when
            // MACs are computed for them.
            if (publicUserCerts || publicCACerts) {
                context.setAuxProtSecret(auxProtSecret);
            }

            // Token sources always update, and non-token sources update when a password token
            // already exists; only the new-identity case writes everything from scratch.
            if (!p12 || (passwordTokenResult == 0)) {
                updateTokenObjects(context, keyIdSlot);
            } else {
                writeTokenObjects(context);
            }
        } catch (Exception e) {
            reset();
            //
            // error case
            //
            if (p12 && (passwordTokenResult != 0) && (context != null)) {
                // Rollback applies only to the new-identity write, where every object on the token
                // came from this call.
                context.rollback();
            }
            try {
                jnip11.closeSession(session);
            } catch (Exception e4) {
            } finally {
                session = 0;
            }
            throw new UserFatalException("An error occured while writing to an Entrust Digital Identity on a PKCS#11 device", e);
        } finally {
            // The context is released on every outcome, but the session stays open on success so
            // write can purge marked objects with it.
            if (context != null) {
                context.release();
                context = null;
            }
        }
    }

    /**
     * Writes a complete new identity in a fixed order: profile strings, protection settings,
     * options, password token, auxiliary secret and flag, CA certificates, then keys and
     * certificates from the last entry to the first. It relies on loadAndWrite having set the
     * salt, secret and maps first.
     */
    void writeTokenObjects(TokenEntryReader context) throws UserFatalException {
        //
        // write Entrust User string
        //
        jnip11.setStringObject(session, false, "Entrust User", baseName);
        //
        // write Entrust salt
        //
        jnip11.setByteArrayObject(session, false, "Entrust Salt", Util.Base64Encode(salt, false));
        //
        // write Entrust Path
        //
        try {
            // The canonical form resolves "." and ".." segments and links, so the stored path is
            // stable; a failure to resolve aborts the write.
            directory = new File(directory).getCanonicalPath();
        } catch (Exception e) {
            throw new UserFatalException("Unable to convert the 'Entrust Path' into canonical format", e);
        }

        jnip11.setStringObject(session, false, "Entrust Path", directory);
        //
        // write Profile Protection Settings
        //
        String temp = formatEntries(protectedValues);
        jnip11.setStringObject(session, true, "Protected", temp);
        //
        // Set options based on updated behaviour policies
        //
        CredentialState credState = credential.getStatus();
        // generate a unique id for key container names if none is set yet
        if (enableKCN) {
            // The unique id is generated once per identity and kept in options, so key container
            // names derived from it stay the same on later updates.
            if (credState.getOptions().getOption("UniqueId") == null) {
                String uniId = ContainerNameUtil.generateUniqueId();
                credState.getOptions().setOption("UniqueId", uniId);
                if (log.isFinestTraceEnabled()) {
                    log.trace("Generated uniqueId for a new digital identity " + credState.getX500Name() + ": " +uniId);
                }
            }
        }

        // Serialized after any UniqueId was added, so the new id is persisted with the other
        // options.
        String optionsStr = formatEntries(credState.getOptions().asMap());

        jnip11.setStringObject(session, true, "Options", optionsStr);

        temp = formatEntries(passwordTokenValues);
        jnip11.setStringObject(session, true, "Password Token", temp);
        jnip11.setByteArrayObject(session, true, "AuxProtSecret", auxProtSecret);
        jnip11.setStringObject(session, true, "HasAuxProf", Integer.toString(auxProfileFlag));
        //
        // write CA Certificates
        //
        String label = "CA Certificates";
        // The CA certificate is always written; the root certificate only when present; both are
        // private when publicCACerts is false.
        X509Certificate caCert = credState.getCaCertificate();
        context.writeCertificate(caCert, !publicCACerts, label, null, true);

        X509Certificate rootcacert = credState.getRootCaCertificate();
        label = "ROOT CA";
        if (rootcacert != null) {
            context.writeCertificate(rootcacert, !publicCACerts, label, null, true);
        }

        //
        //write Intermediate CA Certificates
        //
        List intermediateCACertList = credState.getIntermediateCaCertificates();
        // Intermediate CA certificates are written only when includeIntermediate is set, each
        // tagged with its computed key identifier.
        if (includeIntermediate && intermediateCACertList != null) {
            label = "Intermediate CA Certificates";
            for (Iterator it = intermediateCACertList.iterator(); it.hasNext();) {
                X509Certificate intermediateCACert = (X509Certificate)it.next();
                String string = KeyEntry.computeKeyIdentifier(intermediateCACert);
                label = "Intermediate CA Certificates";
                context.writeCertificate(intermediateCACert, !publicCACerts, label, string, false);
            }
        }

        //
        // write EE Key list
        //
        List keyList = credState.getKeyEntries();
        // Walks the key list backwards from its end.
        ListIterator li = keyList.listIterator(keyList.size());
        boolean protectKeyTransfer = credential.getUser().getClientSettings().getProtectKeyTransfer();
        while (li.hasPrevious()) {
            KeyEntry cred = (KeyEntry)li.previous();
            CertDefinitionInfo certStorageInfo = cred.getCertDefinition();
            String keyID = cred.getKeyIdentifier();
            String keyUsage = certStorageInfo.getKeyUsage();
            // A current key already on the token only gets its label set; a ConfinedPrivateKey is
            // imported and the entry switched to the resulting token key; any other key type is a
            // RuntimeException.
            if (!certStorageInfo.isSuperseded()) //current
            {
                try {
                    context.setKeyLabel((TokenPrivateKey)cred.getKey(), getKeyLabel(keyUsage), keyID);
                } catch (ClassCastException cc) {
                    try {
                        TokenPrivateKey tokPriv = null;
                        tokPriv =
                                context.importKey((ConfinedPrivateKey)cred.getKey(), getKeyLabel(keyUsage), keyID, certStorageInfo.getKeySettings(), protectKeyTransfer, true);
                        cred.setPrivateKey(tokPriv);
                    } catch (ClassCastException cc2) {
                        throw new RuntimeException("Logic Error: When writing an Entrust Digital Identity to a token, the user's current keys must be either TokenPrivateKeys or ConfinedPrivateKeys: " +
                                                   cc2.toString());
                    }
                }
                String certLabel = getCertificateLabel(keyUsage);
                // Only Verification and Encryption certificates are passed with writeToToken true.
                boolean writeToToken = "Verification".equals(keyUsage) || "Encryption".equals(keyUsage);
                X509Certificate cert = cred.getCertificate();
                context.writeCertificate(cert, !publicUserCerts, certLabel, keyID, writeToToken);
                if ("Encryption".equals(keyUsage)) {
                    // The Encryption key's identifier is recorded in the "Certificate History"
                    // object.
                    jnip11.setStringObject(session, true, "Certificate History", keyID);
                }
                // Per-key info objects are written only for profile version 4 and above.
                if (profileVersion > 3) {
                    context.writeKeyInfo(certStorageInfo, keyID);
                }
                
                // Each current key gets a container-name string object labelled with the prefix
                // plus its key identifier.
                if (enableKCN) {
                    String keyContainerName = ContainerNameUtil.generateKeyContainerName(credState, certStorageInfo);
                    if (log.isFinestTraceEnabled()) {
                        log.trace("Generated Key Container Name for (non-superseded) identity. keyId: " +keyID + ", DN: " + credState.getX500Name() + ", ContainerName: " + keyContainerName);
                    }
                    jnip11.setStringObject(session, false, keyContainerNamePrefix + cred.getKeyIdentifier(), keyContainerName);
                }
            } else { //history
                // Superseded keys are copied only when keepSuperseded is set and must be
                // ConfinedPrivateKeys; a failed import is swallowed, so that history key is
                // skipped without aborting the write.
                if (keepSuperseded) {
                    ConfinedPrivateKey confinedKey = null;
                    try {
                        confinedKey = (ConfinedPrivateKey)cred.getKey();
                        try {
                            TokenPrivateKey tokPriv = context.importKey(confinedKey, getKeyLabel(keyUsage), keyID, certStorageInfo.getKeySettings(), protectKeyTransfer, false);
                            cred.setPrivateKey(tokPriv);
                            try {
                                // The history certificate and its container name are written only
                                // with userCertHistory set; a failure there is swallowed and the
                                // imported key is kept.
                                if (userCertHistory) {
                                    X509Certificate cert = cred.getCertificate();
                                    label = "User Certificate History";
                                    if (cert != null) {
                                        cert = cred.getCertificate();
                                        context.writeCertificate(cert, !publicUserCerts, label, keyID, false);
                                        if (enableKCN) {
                                            String keyContainerName = ContainerNameUtil.generateKeyContainerName(credState, certStorageInfo);
                                            if (log.isFinestTraceEnabled()) {
                                                log.trace("Generated Key Container Name for (superseded) identity. keyId: " +keyID + ", DN: " + credState.getX500Name() + ", ContainerName: " + keyContainerName);
                                            }
                                            jnip11.setStringObject(session, false, keyContainerNamePrefix + cred.getKeyIdentifier(), keyContainerName);
                                        }
                                    }
                                }
                            } catch (UserFatalException uf) {
                                //eat this
                            }
                            try {
                                if (profileVersion > 3) {
                                    context.writeKeyInfo(certStorageInfo, keyID);
                                }
                            } catch (UserFatalException uf) {
                                // If the key info cannot be written, the imported token key is
                                // destroyed and the entry reverts to the confined key, so the
                                // entry does not point at a half-written key.
                                try {
                                    jnip11.destroyObject(session, tokPriv.getObjectHandle());
                                    cred.setPrivateKey(confinedKey);
                                } catch (UserFatalException uf1) {
                                    //eat this
                                }
                            }
                        } catch (UserFatalException uf) {
                            //eat this
                        }
                    } catch (ClassCastException cc) {
                        throw new RuntimeException("Logic Error: When writing an Entrust Digital Identity to a token, the user's history keys must be ConfinedPrivateKeys: " + cc.toString());
                    }
                }
            }
        }

    }

    /**
     * Brings an existing token identity up to date. Strings are rewritten where set and the
     * password history refreshed. Options are stored with a unique id reused from the token when
     * present. CA certificates are updated. Each key's add, relabel or delete is then applied
     * through the flags from computeOperations. Entries whose key is marked for deletion are
     * removed from the credential's key list.
     */
    private void updateTokenObjects(TokenEntryReader context, KeyEntry keyIdSlot) throws UserFatalException {
        //
        // write Entrust User string
        //
        if (baseName != null) {
            // The user and path strings are rewritten only when known, leaving the existing token
            // values otherwise.
            context.writeString(baseName, false, "Entrust User");
        }
        //
        // write Entrust Path
        //
        if (directory != null) {
            try {
                directory = new File(directory).getCanonicalPath();
            } catch (Exception e) {
                throw new UserFatalException("Unable to convert the 'Entrust Path' into canonical format", e);
            }
            context.writeString(directory, false, "Entrust Path");
        }
        //
        // write Profile Protection Settings
        //
        CredentialState credState = credential.getStatus();

        // The password history is re-encoded on every update, so the stored pwHistory reflects the
        // current credential state.
        String iv = Util.toASCIIString(Util.Base64Encode(credential.getStatus().getPasswordHistory().encode(), false));
        protectedValues.put("pwHistory", iv);

        String temp = formatEntries(protectedValues);
        context.writeString(temp, true, "Protected");

        // reuse the unique id stored on the token, or generate one if none is set yet
        if (enableKCN) {
            // The unique id is looked up on the token before a new one is generated, so container
            // names of keys already there keep matching.
            if (credState.getOptions().getOption("UniqueId") == null) {
                String uniId = context.readUniqueId();
                if (uniId == null) {
                    uniId = ContainerNameUtil.generateUniqueId();
                    if (log.isBasicTraceEnabled()) {
                        log.trace("Generated new uniqueId during an update for the digital identity " + credState.getX500Name() + ": " + uniId, TraceLevel.BASIC);
                    }
                } else {
                    if (log.isFinestTraceEnabled()) {
                        log.trace("Using existing uniqueId during an update for the digital identity " + credState.getX500Name() + ": " + uniId);
                    }
                }
                credState.getOptions().setOption("UniqueId", uniId);
            }
        }

        //
        // Set options based on updated behaviour policies
        //
        String optionsStr = formatEntries(credState.getOptions().asMap());
        context.writeString(optionsStr, true, "Options");

        temp = formatEntries(passwordTokenValues);
        context.writeString(temp, true, "Password Token");
        // The AuxProtSecret object is created only when none exists; an existing one is left as it
        // is.
        if ((auxProfileFlag == 1) || (auxProtSecret != null)) {
            long authsecObject = jnip11.getByteArrayHandle(session, true, "AuxProtSecret");
            if (authsecObject == 0) {
                jnip11.setByteArrayObject(session, true, "AuxProtSecret", auxProtSecret);
            }
        }
        context.writeString(Integer.toString(auxProfileFlag), true, "HasAuxProf");
        //
        // write CA Certificates
        //
        String label = "CA Certificates";
        X509Certificate caCert = credState.getCaCertificate();
        // The CA and root certificates go through updateCertificate, not writeCertificate as in
        // the new-identity path.
        context.updateCertificate(caCert, !publicCACerts, label, null, true);

        X509Certificate rootcacert = credState.getRootCaCertificate();
        label = "ROOT CA";
        if (rootcacert != null) {
            context.updateCertificate(rootcacert, !publicCACerts, label, null, true);
        }

        //
        //write Intermediate CA Certificates
        //
        List intermediateCACertList = credState.getIntermediateCaCertificates();
        if (includeIntermediate && intermediateCACertList != null) {
            label = "Intermediate CA Certificates";
            for (Iterator it = intermediateCACertList.iterator(); it.hasNext();) {
                X509Certificate intermediateCACert = (X509Certificate)it.next();
                String string = KeyEntry.computeKeyIdentifier(intermediateCACert);
                label = "Intermediate CA Certificates";
                // An intermediate certificate is added only when no certificate with that label
                // and key identifier is found; existing ones are left untouched.
                if (context.findCertificate(!publicCACerts, label, string, false, false) == null) {
                    context.writeCertificate(intermediateCACert, !publicCACerts, label, string, false);
                }
            }
        }

        //
        // write full EE Key list
        //
        List keyList = credState.getKeyEntries();
        log.trace("The number of Keys in the list: " + keyList.size());
        boolean protectKeyTransfer = credential.getUser().getClientSettings().getProtectKeyTransfer();
        // A backward ListIterator lets li.remove() drop the current entry without disturbing the
        // remaining walk.
        ListIterator li = keyList.listIterator(keyList.size());
        int iterationCount = 0;
        while (li.hasPrevious()) {
            log.trace("Going through iteration: " + (iterationCount++), TraceLevel.FINEST);
            TokenPrivateKey tokKey = null;
            ConfinedPrivateKey confKey = null;
            KeyEntry cred = (KeyEntry)li.previous();
            CertDefinitionInfo certStorageInfo = cred.getCertDefinition();
            String keyID = cred.getKeyIdentifier();
            log.trace("The Key Identifier is the following: " + keyID, TraceLevel.FINEST);
            String keyUsage = certStorageInfo.getKeyUsage();
            // The key is looked up on the token by its ASCII key identifier; any lookup failure is
            // treated as not present.
            try {
                // check whether this key already exists on the token
                tokKey = context.findPrivateKey(Util.toASCIIBytes(keyID));
                log.trace("Found exisitng private key with keyID: " + keyID);
            } catch (Exception ue) {
                log.trace("The existing key does not exist on the token", TraceLevel.FINEST);
            }

            // A key not on the token must be a TokenPrivateKey or a ConfinedPrivateKey held by the
            // entry; anything else is a RuntimeException.
            if (tokKey == null) {
                try {
                    tokKey = (TokenPrivateKey)cred.getKey();
                } catch (ClassCastException cc) {
                    try {
                        confKey = (ConfinedPrivateKey)cred.getKey();
                    } catch (ClassCastException cc2) {
                        throw new RuntimeException("Logic Error: When writing an Entrust Digital Identity to a token, the user's current keys must be either TokenPrivateKeys or ConfinedPrivateKeys: " +
                                                   cc2.toString());
                    }
                }
            }
            boolean trusted = TokenEntryReader.isTrusted(certStorageInfo);
            boolean supercededCert = certStorageInfo.isSuperseded();
            // Example: a current key gives 5 (write key, write cert); a kept untrusted superseded
            // key gives 9 without userCertHistory, dropping its certificate.
            int operations = computeOperations(supercededCert, trusted, keepSuperseded, userCertHistory);

            if (log.isFinestTraceEnabled()) {
                log.trace("Bitwise token Operations to Perform: " + operations + describeOperations(operations), TraceLevel.FINEST);
            }

            boolean deleteKey = false;
            if (isWriteKey(operations)) {
                log.trace("Entering WriteOurUpdateKeyandData", TraceLevel.FINEST);
                if (confKey != null) {
                    // A confined key is new to the token: it is recorded in apfKeyInfo, the
                    // nearest earlier entry with the same usage is marked superseded, and then the
                    // key is imported.
                    apfKeyInfo.add(new KeyEntry(cred));

                    // flag the nearest earlier key with the same key usage
                    ListIterator apfKeys = apfKeyInfo.listIterator(apfKeyInfo.size() - 1);
                    // The search starts before the just-added entry, so the new key never marks
                    // itself, and it stops at the first match; a null usage matches nothing.
                    while (apfKeys.hasPrevious()) {
                        KeyEntry existingCreds = (KeyEntry)apfKeys.previous();
                        CertDefinitionInfo existingCertDef = existingCreds.getCertDefinition();
                        if ((keyUsage != null) && keyUsage.equals(existingCertDef.getKeyUsage())) {
                            existingCertDef.setSuperseded(Boolean.TRUE);
                            break;
                        }
                    }

                    tokKey = context.importKey(confKey, getKeyLabel(keyUsage), keyID, certStorageInfo.getKeySettings(), protectKeyTransfer, true);
                    cred.setPrivateKey(tokKey);
                    if (profileVersion > 3) {
                        context.writeKeyInfo(certStorageInfo, keyID);
                    }
                } else {
                    // A key already on the token is relabelled only when no certificate with its
                    // identifier exists yet.
                    long existingCert = jnip11.getCertificateHandle(session, !publicUserCerts, null, Util.toASCIIBytes(keyID));
                    if (existingCert == 0) {
                        log.trace("No exisitng certificate for this key found, updating label and keyId: [label " + getKeyLabel(keyUsage) + "][" + keyID + "]", TraceLevel.FINEST);
                        context.setKeyLabel(tokKey, getKeyLabel(keyUsage), keyID);
                    }
                }
            }
            if (isDeleteKey(operations)) {
                log.trace("Entering deleteKeyAndData", TraceLevel.FINEST);
                // The key is relabelled "DELETE THIS" for write's purge unless it is the entry in
                // keyIdSlot. deleteKey is still set, so the entry leaves the list after the
                // remaining operations.
                if (tokKey != null) {
                    if (!cred.equals(keyIdSlot)) {
                        jnip11.setNewLabel(session, tokKey.getObjectHandle(), "DELETE THIS");
                    }
                    if (profileVersion > 3) {
                        context.deleteKeyInfo(keyID);
                    }
                    deleteKey = true;
                }
            }
            if (isWriteCertificate(operations)) {
                log.trace("Entering writeorUpdateCertificate", TraceLevel.FINEST);
                boolean writeToToken = "Verification".equals(keyUsage) || "Encryption".equals(keyUsage);

                // When no certificate with this identifier exists, one is written. A superseded
                // one gets the history label and writeToToken false. An Encryption certificate
                // replaces the single "Certificate History" object with its key identifier.
                long existingCert = jnip11.getCertificateHandle(session, !publicUserCerts, null, Util.toASCIIBytes(keyID));
                if (existingCert == 0) {
                    label = getCertificateLabel(keyUsage);
                    if (certStorageInfo.isSuperseded()) {
                        label = "User Certificate History";
                        writeToToken = false;
                    }
                    X509Certificate cert = cred.getCertificate();
                    context.writeCertificate(cert, !publicUserCerts, label, keyID, writeToToken);
                    //
                    // for an Encryption Cert, replace the Certificate History keyId
                    //
                    if ("Encryption".equals(keyUsage)) {
                        long historyHandle = jnip11.getStringHandle(session, true, "Certificate History");
                        if (historyHandle != 0) {
                            jnip11.destroyObject(session, historyHandle);
                        }
                        jnip11.setStringObject(session, true, "Certificate History", keyID);
                    }
                    if (profileVersion > 3) {
                        context.writeKeyInfo(certStorageInfo, keyID);
                    }
                } else {
                    // An existing superseded certificate not yet carrying the history label is
                    // relabelled. For public certificates, the MAC and hash objects named after
                    // the old label are destroyed and recreated, named from the new values.
                    if (certStorageInfo.isSuperseded()) {
                        label = jnip11.getLabel(session, existingCert);
                        log.trace("Certificate is superceded and has label: " + label, TraceLevel.FINEST);
                        if (!("User Certificate History".equals(label))) {
                            jnip11.setNewLabel(session, existingCert, "User Certificate History");
                            if (publicUserCerts) {
                                long mac = jnip11.getByteArrayHandle(session, true, label + "-MAC");
                                long hash = jnip11.getByteArrayHandle(session, true, label + "-HASH-SHA256");
                                if (mac != 0) {
                                    jnip11.destroyObject(session, mac);
                                }
                                if (hash != 0) {
                                    jnip11.destroyObject(session, hash);
                                }
                                byte[] cert = jnip11.getCertificate(session, existingCert);
                                cert = context.computeMac(cert);
                                log.trace("Updating Mac protection on Certificate", TraceLevel.FINEST);
                                jnip11.setByteArrayObject(session, true, Util.toString(cert, "") + "-MAC", "Entrust", cert);
                                log.trace("Updated Mac protection: " + Util.toString(cert, "") + "-MAC", TraceLevel.FINEST);
                                try {
                                    // The SHA-256 digest is taken over the certificate bytes read
                                    // back from the token.
                                    MessageDigest mDigest = MessageDigest.getInstance("SHA-256");
                                    cert = jnip11.getCertificate(session, existingCert);
                                    cert = mDigest.digest(cert);
                                    log.trace("Updating Hash protection on Certificate", TraceLevel.FINEST);
                                    jnip11.setByteArrayObject(session, true, Util.toString(cert, "") + "-HASH-SHA256", "Entrust", cert);
                                    log.trace("Updated Hash protection: " + Util.toString(cert, "") + "-HASH-SHA256", TraceLevel.FINEST);
                                } catch (UserFatalException | NoSuchAlgorithmException e) {
                                    throw new UserFatalException("Unable to calculate a SHA-256 Hash for the certificate", e);
                                }
                            }
                        }
                        if (profileVersion > 3){
                            context.updateKeyInfo(certStorageInfo, keyID);
                        }
                    } else {
                        // An existing current certificate only has its key's label refreshed.
                        context.setKeyLabel(tokKey, getKeyLabel(keyUsage), keyID);
                    }
                }
                
                // The container name is rewritten whenever a certificate is written or updated, so
                // it follows the current credential state.
                if (enableKCN) {
                    String keyContainerName = ContainerNameUtil.generateKeyContainerName(credState, certStorageInfo);
                    if (log.isFinestTraceEnabled()) {
                        log.trace("Generated Key Container Name during an update. keyId: " +keyID + ", DN: " + credState.getX500Name() + ", ContainerName: " + keyContainerName);
                    }

                    context.writeString(keyContainerName, false, keyContainerNamePrefix + keyID);
                }
            }
            if (isDeleteCertificate(operations)) {
                // The certificate is relabelled for write's purge and its container-name object is
                // deleted. Key info is updated afterwards only for untrusted entries.
                long existingCert = jnip11.getCertificateHandle(session, !publicUserCerts, null, Util.toASCIIBytes(keyID));
                if (existingCert != 0) {
                    boolean writeToToken = "Verification".equals(keyUsage) || "Encryption".equals(keyUsage);
                    jnip11.setNewLabel(session, existingCert, "DELETE THIS");
                    // Deleting key container, if feature enabled
                    if (enableKCN) {
                        context.deleteString(keyContainerNamePrefix + keyID, false);
                        if (log.isFinestTraceEnabled()) {
                            log.trace("Deleted key container name: " + keyID);
                        }
                    }
                }
                if (profileVersion > 3){
                    
                    if (!trusted){
                        context.updateKeyInfo(certStorageInfo, keyID);
                    }
                }
            }
            // The entry is removed only after all of its operations ran, because they still read
            // it.
            if (deleteKey) {
                li.remove();
            }
        }
    }

    /**
     * Each predicate tests one bit with flagSet; for example, operations 9 makes
     * isDeleteCertificate and isWriteKey true.
     */
    boolean isDeleteCertificate(int operations) {
        return flagSet(deleteCertificate, operations);
    }

    boolean isWriteCertificate(int operations) {
        return flagSet(writeorUpdateCertificate, operations);
    }

    boolean isDeleteKey(int operations) {
        return flagSet(deleteKeyAndData, operations);
    }

    boolean isWriteKey(int operations) {
        return flagSet(writeOrUpdateKeyAndData, operations);
    }

    /**
     * Example: 5 gives " [ UpdateCert  UpdateKey ]"; 0 gives " []".
     */
    String describeOperations(int operations) {
        StringBuilder sb = new StringBuilder();
        sb.append(" [");
        if (isDeleteCertificate(operations)) {
            sb.append(" DeleteCert ");
        }
        if (isWriteCertificate(operations)) {
            sb.append(" UpdateCert ");
        }
        if (isDeleteKey(operations)) {
            sb.append(" DeleteKey ");
        }
        if (isWriteKey(operations)) {
            sb.append(" UpdateKey ");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * All bits of flag must be present: flag 4 with operations 5 gives 4 & 5 = 4, true; with
     * operations 3 gives 0, false.
     */
    boolean flagSet(int flag, int operations) {
        return (flag & operations) == flag;
    }

    /**
     * Determines the token operations to perform for a key.
     *
     * @param supercededCert         True if the certificate is superceded, false otherwise
     * @param trusted                True if the certificate is trusted, false otherwise
     * @param keepSuperceded         True if the configuration options specify that super-ceded certs should be out on the token, false otherwise
     * @param upWriteKeyAndData      True if the certificate of a kept superseded key should be written, false if it should be deleted
     * @return bit mask of writeOrUpdateKeyAndData, deleteKeyAndData, writeorUpdateCertificate and deleteCertificate
     */
    int computeOperations(boolean supercededCert, boolean trusted, boolean keepSuperceded, boolean upWriteKeyAndData) {

        // Cases traced: current key gives 1|4 = 5. A superseded, untrusted key with superseded
        // keys kept gives 1|4 = 5 when the last argument is true and 1|8 = 9 otherwise. Any other
        // superseded key returns 8|2 = 10 directly.
        int result = 0;

        if (!supercededCert) {
            // current key: write key and certificate
            result = writeOrUpdateKeyAndData | writeorUpdateCertificate;
        } else {
            if (!trusted && keepSuperceded) {
                // keep the superseded key; write or delete its certificate
                if (keepSuperceded) {
                    result = writeOrUpdateKeyAndData;
                    if (upWriteKeyAndData) {
                        result = result | writeorUpdateCertificate;
                    } else {
                        result = result | deleteCertificate;
                    }
                }
            } else {
                // superseded and trusted, or superseded keys are not kept
                return (deleteCertificate | deleteKeyAndData);
            }
        }

        return result;
    }

    /**
     * Stored for the next loadAndWrite; passing null restores the credential's own setting.
     */
    void setPublicUserCertsOverride(Boolean puc) {
        publicUserCertsOverride = puc;
    }

    /**
     * Each entry becomes a key=value line ending in a newline, such as {HashCount=2} giving
     * "HashCount=2\n". Line order follows the map's iteration order, and an empty map gives "".
     */
    private String formatEntries(Map userHistory) {
        Map.Entry ent;
        StringBuffer values = new StringBuffer();
        Set set = userHistory.entrySet();

        for (Iterator m = set.iterator(); m.hasNext();) {
            ent = (Map.Entry)m.next();
            values.append(ent.getKey());
            values.append('=');
            values.append(ent.getValue());
            values.append('\n');
        }
        return values.toString();
    }

    /**
     * Usage to key label: Verification gives "Signing Key", Encryption gives "Private Keys", and
     * anything else, null included, gives "Keys".
     */
    static String getKeyLabel(String keyUsage) {
        if ("Verification".equals(keyUsage)) {
            return "Signing Key";
        } else if ("Encryption".equals(keyUsage)) {
            return "Private Keys";
        } else {
            return "Keys";
        }
    }

    /**
     * The same usage mapping for certificate labels, with "Certificates" as the fallback.
     */
    static String getCertificateLabel(String keyUsage) {
        if ("Verification".equals(keyUsage)) {
            return "Signing Certificate";
        } else if ("Encryption".equals(keyUsage)) {
            return "User Certificate";
        } else {
            return "Certificates";
        }
    }

    /**
     * Builds the .apf content from the protection settings and the auxiliary secret. It adds the
     * same four password token settings as the token object, plus the private key list. Versions
     * above 3 also get key and intermediate CA sections. Any failure is wrapped as fatal, and the
     * file object is wiped in every case.
     */
    void writeApfFile() throws UserFatalException {
        ApfFile apf = new ApfFile();
        try {
            //write Profile Protection Settings
            //
            apf.setProtection(macAlgorithm, protection, hashCount);
            //
            //write AuxProtSecret
            //write HasAuxProf
            //

            apf.setPassword(auxProtSecret, "");
            apf.putInt("Password Token", "Protection", protection);
            CredentialState credState = credential.getStatus();
            apf.putInt("Password Token", "Profile Version", profileVersion);
            apf.putString("Password Token", "MAC Algorithm", macAlgorithm);
            apf.putInt("Password Token", "HashCount", hashCount);
            apf.putString("Password Token", "Token", apf.createToken(16));
            CredentialStoreSections.writePrivateKeys(apf, apfKeyInfo);
            if (profileVersion > 3) {
                CredentialStoreSections.writeKeys(apf, apfKeyInfo);
                CredentialStoreSections.writeIntermediateCACertificates(apf, credState.getIntermediateCaCertificates());
            }

            // Example: directory /data/profiles and baseName user1 write /data/profiles/user1.apf,
            // replacing any existing file.
            OutputStream output = new FileOutputStream(new File(directory, baseName + ".apf"));
            try {
                apf.writeStream(output);
            } finally {
                try {
                    output.close();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            throw new UserFatalException("An error occured while writing to an Entrust Digital Identity in APF format", e);
        } finally {
            apf.wipe();
            apf = null;
        }

    }

    /**
     * Keeps the scheme name and its numeric protection id in step; both feed the password token
     * values and the .apf protection settings.
     */
    void setProfileProtection(String scheme) {
        protection = EntrustProfileProtectionAlgorithms.getProtectionId(scheme);
        macAlgorithm = scheme;
    }

}
