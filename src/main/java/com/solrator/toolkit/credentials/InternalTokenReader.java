/*
 * Logs a user in to a PKCS#11 token and builds the user's credential state from what it holds.
 * login opens a session, authenticates with the password and reads the profile entries, the
 * signing and encryption keys with their certificates, and the CA chain. It then loads an optional
 * APF backup file named by token entries, checks its MAC with the auxiliary secret and merges the
 * backup's key entries with the token's. Values found while reading (session, entries, auxiliary
 * flag and secret, MAC parameters, public-certificate flags) stay in fields for the getters used
 * elsewhere in the package. On a fatal error the session is released and closed and sensitive
 * fields are cleared; on a wrong password only the session is closed.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserKeyManagementException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Reads the part of the token containing the user profile.
 */
final class InternalTokenReader extends AbstractCredentialReader implements PKCS11Credential {

    /**
     * Used only for the finest-level message written when the signing key cannot be found by its
     * key identifier.
     */
    private static final TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance( "com.solrator.toolkit.credentials.ah", "InternalTokenReader" );

    private PKCS11LibraryConnection libConnection;
    private JNIPKCS11 jniP11;
    /**
     * Set by readTokenCredentials; after a successful login it is handed to the logout listener,
     * which keeps the session open beyond this method.
     */
    private long sessionHandle;
    private long slotId;

    // information read from the token
    private Map protectedEntries;
    /**
     * Name/value pairs parsed from the 'Password Token' entry; after a successful read it always
     * holds an integer 'Profile Version'.
     */
    private Map tokenEntries;

    /**
     * Always 0 or 1: a missing entry or any stored value other than 1 becomes 0; 1 makes the
     * secret, path and user name entries required and enables the APF backup lookup.
     */
    private int auxProfileFlag;
    /**
     * Secret from 'AuxProtSecret'; it switches the reader to the readable area for certificates
     * and is the password that unlocks the APF file. clear() wipes and nulls it.
     */
    private byte[] authSecret;
    /**
     * Protection and MAC parameters come from the APF 'Password Token' section; they keep their
     * default values when no APF file is loaded.
     */
    private int protectionType;
    private String macAlgorithm;
    private int hashCount;

    /**
     * True once user certificates had to be read from the readable area with the secret because
     * the earlier reads found none.
     */
    private boolean publicUserCerts;
    /**
     * True once the CA certificate was missing from the first read, so the root and intermediate
     * reads use the readable area too.
     */
    private boolean publicCACerts;

    // key information read from the APF backup file
    private List apfKeyInfo;

    /**
     * Set by markUpdated; its value at the end of login is copied into the logout listener.
     */
    private boolean updated;
    /**
     * Integer value of 'Profile Version' from the token's 'Password Token' entry.
     */
    private int entrustProfileVersion;

    /**
     * Constructor (package scope).
     */
    InternalTokenReader( PKCS11LibraryConnection libConn, long slotId ) {
        // No session is opened here; that happens in login.
        this.libConnection = libConn;
        this.slotId = slotId;
    }

    /**
     * Nothing to prepare for a token; all reading happens in login.
     */
    @Override
    void prepare( User user, SecureStringBuffer pw ) {
    }

    /**
     * Load user's credentials. This method will populate the <code>User</code>
     * object.
     * 
     * @param user The User object that this credential store instance will be
     *            attached to.
     * @param passwd The store's protection password.
     * @exception UserFatalException indicates an error reading the credential
     *                stores.
     * @exception UserBadPasswordException indicates that the password provided
     *                was incorrect.
     */
    @Override
    void login( User user, SecureStringBuffer passwd ) throws UserFatalException, UserBadPasswordException {

        // A fresh state is needed before reading, because password history, options and CA
        // certificates are stored into it as they are read.
        this.user = user;
        this.state = new CredentialState();

        try {
            // Order matters: loadApfFile relies on auxProfileFlag, authSecret, parentPath and
            // profileName set while reading the token, and syncCredentials needs both key lists.
            List keys = readTokenCredentials( user, passwd );

            loadApfFile();

            syncCredentials( keys );
        } catch( UserFatalException ufe ) {
            // release the session
            try {
                // A fatal error can come after authentication, so the session is released before
                // it is closed; each step ignores its own failure so that clear() and the rethrow
                // still run.
                TokenEntryReader.releaseSession( jniP11, this.sessionHandle, slotId );
            } catch( Exception e ) {
                // ignore; we are in the process of cleaning up
            }
            try {
                this.jniP11.closeSession( this.sessionHandle );
            } catch( Exception e ) {
                // ignore; we are in the process of cleaning up
            }
            this.clear();
            throw ufe;
        } catch( UserBadPasswordException ubpe ) {
            // On a wrong password clear() is not called; only the session is closed.
            try {
                this.jniP11.closeSession( this.sessionHandle );
            } catch( Exception e ) {
                // ignore; we are in the process of cleaning up
            }
            throw ubpe;
        }

        // Reached only on success; the listener gets the slot and session so the session can be
        // handled at logout, with updated passed as its current value.
        user.addLogoutListener( new SessionLogoutListener( libConnection, slotId, sessionHandle, updated ) );
    }

    @Override
    void clear() {
        super.clear();

        // Wiped before nulling so the secret bytes do not linger; getAuthSecret returns null
        // afterwards.
        SecureUtils.wipe( authSecret );
        authSecret = null;

        if( apfKeyInfo != null ) {
            // Each APF key entry is cleared and removed, leaving the list empty rather than null.
            for( Iterator it = apfKeyInfo.iterator(); it.hasNext(); ) {
                KeyEntry ke = (KeyEntry) it.next();
                if( ke != null ) {
                    ke.clear();
                }
                it.remove();
            }
        }

    }

    @Override
    CredentialReaderType getType() {
        return CredentialReaderType.TOKEN_READER;
    }

    @Override
    public PKCS11LibraryConnection getP11LibConn() {
        return libConnection;
    }

    @Override
    public JNIPKCS11 getJNIP11() {
        return jniP11;
    }

    @Override
    public long getSessionHandle() {
        return sessionHandle;
    }

    @Override
    public long getSlotId() {
        return slotId;
    }

    Map getProtectedEntries() {
        return protectedEntries;
    }

    Map getTokenEntries() {
        return tokenEntries;
    }

    int getAuxProfileFlag() {
        return auxProfileFlag;
    }

    /**
     * Returns the field's own array; clear() wipes it, so callers should not keep it past clear().
     */
    byte[] getAuthSecret() {
        return authSecret;
    }

    int getProtectionType() {
        return protectionType;
    }

    String getMacAlgorithm() {
        return macAlgorithm;
    }

    int getHashCount() {
        return hashCount;
    }

    @Override
    public boolean isPublicUserCerts() {
        return publicUserCerts;
    }

    @Override
    public boolean isPublicCACerts() {
        return publicCACerts;
    }

    @Override
    public List getAPFKeyInfo() {
        // After login this holds the APF key entries, or is empty when no backup file was used.
        return apfKeyInfo;
    }

    @Override
    public int getEntrustProfileVersion() {
        return entrustProfileVersion;
    }

    void markUpdated() {
        // Only sets the flag; the logout listener sees it only if this is called before login
        // ends.
        updated = true;
    }

    /**
     * Log-in to the token and read all the profile information that is there.
     * 
     * @param user the <code>User</code> object that this credential reader is
     *            working for.
     * @param passwd the password.
     * @return the list of certificates and keys from the credential store.
     * @exception UserFatalException indicates an unexpected error processing the
     *                credential store.
     * @exception UserBadPasswordException indicates that the password provided
     *                was incorrect.
     */
    private List readTokenCredentials( User user, SecureStringBuffer passwd ) throws UserFatalException, UserBadPasswordException {
        // Filled in read order: signing key, then encryption keys, then, for version 4 and up, the
        // general keys.
        List keys = new ArrayList();
        TokenEntryReader reader = new TokenEntryReader();

        try {
            // open a session to the token
            jniP11 = libConnection.getJNIPKCS11();

            sessionHandle = jniP11.openSession( slotId, false );
            // 256 = CKF_PROTECTED_AUTHENTICATION_PATH
            boolean protectedAuthPath = jniP11.getTokenInfo( slotId ).isFlagSet( 256L );

            // authenticate the user to the token
            TokenEntryReader.authenticate( jniP11, sessionHandle, slotId, protectedAuthPath, 1, passwd );

            // init the TokenEntryReader for this session
            reader.init( libConnection, jniP11, slotId, sessionHandle );

            // Stored only after authenticate succeeded, so getPassword below gives the accepted
            // password.
            storePassword( passwd );

            // read password token (must have at least one entry - Profile Version)
            String spec = reader.readEntry( true, "Password Token", true );
            // The last argument of readEntry marks the entry as required, so a missing 'Password
            // Token' stops the login.
            tokenEntries = parseEntries( spec, "Password Token" );

            int version;
            String entry;

            try {
                entry = (String) tokenEntries.get( "Profile Version" );
                if( entry == null ) {
                    throw new UserFatalException( "The required entry 'Profile Version' in token entry 'Password Token' is missing" );
                }
            } catch( Exception e1 ) {
                throw e1;
            }

            try {
                // For example '4' gives 4; a value such as '4a' becomes a fatal error.
                version = Integer.parseInt( entry );
            } catch( Exception e ) {
                throw new UserFatalException( "The required entry 'Profile Version' in token entry 'Password Token' does not represent an integer" );
            }

            entrustProfileVersion = version;

            boolean legacyVersion;

            try {
                // True for version 4 and above, where the 'Protected' entry is required.
                legacyVersion = version > 3;
            } catch( Exception e1 ) {
                throw e1;
            }

            // read protected entry (optional for versions < 4)
            spec = reader.readEntry( true, "Protected", legacyVersion );
            // A missing optional entry gives an empty map so the lookups below still work.
            protectedEntries = spec == null ? new HashMap() : parseEntries( spec, "Protected" );

            try {
                entry = (String) protectedEntries.get( "pwHistory" );
                if( entry == null ) {
                    // Without a stored history, a new one is started from the password just
                    // stored.
                    state.setPasswordHistory( new PasswordHistory( getPassword() ) );
                } else {
                    try {
                        // The stored history is Base64 text; any decode or parse failure is fatal.
                        byte[] decoded = Util.Base64Decode( Util.toASCIIBytes( entry ) );
                        state.setPasswordHistory( new PasswordHistory( decoded ) );
                    } catch( Exception e ) {
                        throw new UserFatalException( "The required entry 'pwHistory' in token entry 'Protected' does not contain a properly formatted Password History", e );
                    }
                }
            } catch( Exception e1 ) {
                throw e1;
            }

            // read options
            spec = reader.readEntry( true, "Options", false );
            try {
                // Missing or empty options are only reported as a status, not treated as an error.
                if( spec == null || spec.length() == 0 ) {
                    this.user.getStatus().reportStatus( "OPTIONS_NOT_AVAILABLE", "The 'Options' entry in the Entrust token-based profile is missing or empty" );
                } else {
                    // copy options
                    Map options = parseEntries( spec, "Options" );
                    Options myOptions = state.getOptions();
                    // Each parsed option is copied into the state's options under the same name.
                    for( Iterator it = options.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry entry1 = (Map.Entry) it.next();
                        myOptions.setOption( (String) entry1.getKey(), (String) entry1.getValue() );
                    }
                }
            } catch( Exception e1 ) {
                throw e1;
            }

            // read the auxiliary profile flag; the authentication secret and the
            // APF location are required only if it is set to 1
            Integer flag = reader.readInteger( true, "HasAuxProf", false );

            try {
                if( flag == null ) {
                    auxProfileFlag = 0;
                } else {
                    auxProfileFlag = flag.intValue();
                    if( auxProfileFlag != 1 ) {
                        auxProfileFlag = 0;
                    }
                }
            } catch( Exception e1 ) {
                throw e1;
            }

            boolean el;

            try {
                el = auxProfileFlag == 1;
            } catch( Exception e1 ) {
                throw e1;
            }

            // Required only when the flag is 1; otherwise it may stay null.
            authSecret = reader.readBytes( true, "AuxProtSecret", el );

            try {
                el = auxProfileFlag == 1;
            } catch( Exception e1 ) {
                throw e1;
            }

            // parentPath and profileName are later joined into the APF file path.
            parentPath = reader.readEntry( false, "Entrust Path", el );

            try {
                el = auxProfileFlag == 1;
            } catch( Exception e1 ) {
                throw e1;
            }

            profileName = reader.readEntry( false, "Entrust User", el );

            // Reset so that only the fallback reads below can set it.
            publicUserCerts = false;

            // read the signing certificate
            try {
                // The first read of the signing certificate is required only below version 4 with
                // no secret; with a secret the readable area is tried next instead.
                el = authSecret == null && version < 4;
            } catch( Exception e1 ) {
                throw e1;
            }

            X509Certificate cert = reader.readCertificate( true, "Signing Certificate", null, true, el );

            boolean hasCert;

            try {
                hasCert = cert != null;
            } catch( Exception e1 ) {
                throw e1;
            }

            // Fallback: with no certificate found and a secret present, the reader is
            // re-initialised with the secret and reads again; a hit there sets publicUserCerts.
            if( !hasCert && authSecret != null ) {
                // read the certificate from the readable area using the Secret key
                reader.initWithSecret( authSecret );
                el = version < 4;

                cert = reader.readCertificate( false, "Signing Certificate", null, true, el );

                hasCert |= cert != null;
                publicUserCerts = hasCert;
            }

            CertDefinitionInfo certDefinitionInfo;

            if( cert != null ) {
                KeyEntry ke;
                TokenPrivateKey key;
                // The key is first looked up by the identifier computed from the certificate, sent
                // as ASCII bytes; a failed lookup falls back to the 'Signing Key' label.
                String keyId = KeyEntry.computeKeyIdentifier( cert );
                try {
                    key = reader.findKeyById( Util.toASCIIBytes( keyId ) );
                } catch( UserFatalException e2 ) {
                    if( log.isFinestTraceEnabled() ) {
                        log.trace( "Look up of Signing Key by KeyId returned UserFatalException. Look up by 'Signing Key' label instead. KeyId of cert: " + keyId );
                    }
                    // locate the private key by label
                    key = reader.findKeyByLabel( "Signing Key" );
                }
                ke = new KeyEntry( key, cert );
                // Below version 4 the definition is built locally as a disabled 'Verification'
                // entry; from version 4 on it is read from the token by key identifier.
                if( version < 4 ) {
                    // legacy profile
                    certDefinitionInfo = ke.getCertDefinition();
                    certDefinitionInfo.setUsage( "Verification" );
                    certDefinitionInfo.setEnabled( Boolean.FALSE );
                } else {
                    certDefinitionInfo = reader.readCertDefinitionInfo( ke.getKeyIdentifier() );
                    ke.setCertDefinitionInfo( certDefinitionInfo );
                }
                keys.add( ke );
            }

            // If user certificates already came from the readable area, this read goes there as
            // well.
            el = !publicUserCerts;

            cert = reader.readCertificate( el, "User Certificate", null, true, version < 4 );

            hasCert |= cert != null;

            // hasCert counts every user certificate found so far, the signing one included, so
            // this fallback runs only when none was found yet.
            if( !hasCert && authSecret != null ) {
                cert = reader.readCertificate( false, "User Certificate", null, true, false );

                hasCert |= cert != null;
                publicUserCerts = hasCert;
            }

            if( cert != null ) {
                String privKeyLbl;
                Boolean enabled;

                // read the value of 'Certificate History'
                privKeyLbl = reader.readEntry( true, "Certificate History", true );

                // private keys for encryption certs
                TokenPrivateKey[] privKeysValues = reader.listKeys( "Private Keys", true );

                for( int i = 0; i < privKeysValues.length; i++ ) {
                    TokenPrivateKey tpk = privKeysValues[i];

                    String tpkLabel = reader.readKeyLabel( "Private Keys", tpk.getObjectHandle() );

                    KeyEntry ke;
                    enabled = Boolean.TRUE;

                    try {
                        // Labels compare ignoring case; the first matching key gets the
                        // certificate and a disabled flag, then privKeyLbl is nulled so no later
                        // key can match; every other key gets an entry by label alone, enabled.
                        if( privKeyLbl == null || !privKeyLbl.equalsIgnoreCase( tpkLabel ) ) {
                            ke = new KeyEntry( privKeysValues[i], tpkLabel );
                            enabled = Boolean.TRUE;
                        } else {
                            ke = new KeyEntry( tpk, cert );
                            enabled = Boolean.FALSE;
                            privKeyLbl = null;
                        }
                    } catch( Exception e1 ) {
                        throw e1;
                    }

                    // The enabled flag is applied only to profiles below version 4; newer ones
                    // take the definition stored on the token.
                    if( version < 4 ) {
                        // legacy profile
                        certDefinitionInfo = ke.getCertDefinition();
                        certDefinitionInfo.setUsage( "Encryption" );
                        certDefinitionInfo.setEnabled( enabled );
                    } else {
                        certDefinitionInfo = reader.readCertDefinitionInfo( ke.getKeyIdentifier() );
                        ke.setCertDefinitionInfo( certDefinitionInfo );
                    }
                    keys.add( ke );

                }
            }

            // profile version 4 and up
            if( version > 3 ) {

                // The general 'Keys' list may be null, in which case no entries are added.
                TokenPrivateKey[] privKeys = reader.listKeys( "Keys", false );
                if( privKeys != null ) {

                    for( int i = 0; i < privKeys.length; i++ ) {
                        TokenPrivateKey tpk = privKeys[i];

                        String label = reader.readKeyLabel( "Keys", tpk.getObjectHandle() );
                        KeyEntry ke = new KeyEntry( tpk, label );

                        // get the certDefinitionFile if it exists and read it as well
                        certDefinitionInfo = reader.readCertDefinitionInfo( label );
                        boolean notPublished;
                        try {
                            ke.setCertDefinitionInfo( certDefinitionInfo );
                            notPublished = !certDefinitionInfo.isPublished();
                        } catch( Exception e1 ) {
                            throw e1;
                        }

                        try {
                            el = !publicUserCerts;
                        } catch( Exception e1 ) {
                            throw e1;
                        }

                        boolean required;
                        try {
                            // A certificate is required only for an unpublished key, and only if a
                            // user certificate was already found or there is no secret to fall
                            // back on; e.g. unpublished, none found, secret present gives false,
                            // so the readable area is tried next.
                            required = notPublished && (hasCert || authSecret == null);
                        } catch( Exception e1 ) {
                            throw e1;
                        }

                        cert = reader.readCertificate( el, "Certificates", label, false, required );

                        hasCert |= cert != null;
                        if( !hasCert && authSecret != null ) {
                            cert = reader.readCertificate( false, "Certificates", label, false, notPublished );

                            hasCert |= cert != null;
                            publicUserCerts = hasCert;
                        }
                        // The certificate may be null here; the entry is added either way.
                        ke.setEncryptionCertificate( cert );
                        keys.add( ke );
                    }
                }
            }

            try {
                publicCACerts = false;
                // The first CA read is required only when there is no secret to fall back on.
                el = authSecret == null;
            } catch( Exception e1 ) {
                throw e1;
            }
            X509Certificate caCert = reader.readCertificate( true, "CA Certificates", null, true, el );

            // If the CA certificate is missing, the reader switches to the secret unless the
            // user-certificate fallback already did, and the readable-area read is then required.
            if( caCert == null ) {
                if( !publicUserCerts ) {
                    // read the certificate from the readable area using the Secret key
                    reader.initWithSecret( authSecret );
                }
                publicCACerts = true;
                caCert = reader.readCertificate( false, "CA Certificates", null, true, true );
            }

            try {
                state.setCaCertificate( caCert );
                el = !publicCACerts;
            } catch( Exception e1 ) {
                throw e1;
            }

            // Root and intermediate certificates are optional and read from the same area the CA
            // certificate came from.
            X509Certificate rootCert = reader.readCertificate( el, "ROOT CA", null, true, false );

            try {
                state.setRootCertificate( rootCert );
                el = !publicCACerts;
            } catch( Exception e1 ) {
                throw e1;
            }

            // loadApfFile may later replace this list with the one from a version 4 backup.
            List intCerts = reader.readCertificateList( el, "Intermediate CA Certificates", false );
            state.setIntermediateCertificates( intCerts );

        } catch( Exception e ) {
            // Every exception leaves as one of the two declared types: a message containing
            // CKR_PIN_INCORRECT becomes a bad password, anything else, including the fatal errors
            // thrown above, is wrapped as fatal.
            String msg = e.getMessage();
            try {
                if( msg != null && msg.indexOf( "CKR_PIN_INCORRECT" ) != -1 ) {
                    throw new UserBadPasswordException( "Incorrect Password!" );
                }
                throw new UserFatalException( "An error occured while reading from an Entrust Digital Identity on a PKCS#11 device", e );
            } catch( Exception e1 ) {
                throw e1;
            }
        } finally {
            // The reader is closed on every path; the session itself stays open for login to use
            // or close.
            reader.close();
            reader = null;
        }

        return keys;
    }

    /**
     * Load the APF backup file if it exists.
     * 
     * @exception UserFatalException thrown if the file cannot be read.
     */
    private void loadApfFile() throws UserFatalException {

        // A new empty list is set before any early return, so syncCredentials can always iterate
        // it.
        apfKeyInfo = new ArrayList();

        // there is no APF backup without an auxiliary profile
        if( auxProfileFlag != 1 ) {
            return;
        }

        ApfFile apf = null;

        try {
            FileInputStream is;
            try {
                // For example parentPath '/p' and profileName 'user1' give '/p/user1.apf'; a
                // missing file ends loading with no keys and no error.
                File apfFile = new File( parentPath, profileName + ".apf" );
                is = new FileInputStream( apfFile );
            } catch( FileNotFoundException fnfe ) {
                // a missing backup file is not an error
                return;
            }

            // The stream is closed right after parsing, whether or not the parse succeeded.
            try {
                apf = new ApfFile( is );
            } finally {
                try {
                    is.close();
                } catch( Exception e ) {
                    // ignore; we are in the process of cleaning up
                }
            }

            // read the MAC parameters
            protectionType = apf.getInt( "Password Token", "Protection", true );
            // The MAC parameters stay in the fields even if the check below fails.
            macAlgorithm = apf.getString( "Password Token", "MAC Algorithm", true );
            hashCount = apf.getInt( "Password Token", "HashCount", true );

            // check that the profile version is supported
            int profileVersion = apf.getInt( "Password Token", "Profile Version", true );
            String token = apf.getString( "Password Token", "Token" );
            // The expected byte count is half the character count, e.g. 40 characters give 20; an
            // empty token gives 0.
            int tokenByteCount = token.length() > 0 ? (token.length() >> 1) : 0;
            // Only versions 3 and 4 are accepted; other values fail here.
            if( profileVersion != 3 && profileVersion != 4 ) {
                throw new UserFatalException( "Unsupported 'Profile Version'; supported - 3 or 4, found - " + profileVersion );
            }

            try {
                apf.setProtection( macAlgorithm, protectionType, hashCount );
                // The token's auxiliary secret serves as the password that unlocks the file.
                apf.unlockWithPassword( authSecret, "" );
                // The recomputed token must equal the stored string exactly, otherwise the file is
                // rejected.
                if( !token.equals( apf.computeToken( tokenByteCount ) ) ) {
                    throw new UserFatalException( "The MAC does not verify" );
                }
            } catch( UserFatalException ue ) {
                throw new UserFatalException( "The is an error in the 'Password Token' section", ue );
            }

            // reset protection type to the one found in the file
            protectionType = apf.getProtectionType();

            // Both calls append the file's key entries to apfKeyInfo; the section layout read
            // depends on the file's version.
            if( profileVersion < 4 ) {
                CredentialStoreSections.readPrivateKeys( apf, apfKeyInfo, null, null );
            } else {
                CredentialStoreSections.readKeys( apf, apfKeyInfo );
            }

            // for version 4 profiles, read the intermediate CA certificates
            // unless a default key is already set
            if( profileVersion > 3 && state.getSigningEntry() == null ) {
                // For version 4 files these certificates replace the intermediate list read from
                // the token.
                List certs = CredentialStoreSections.readIntermediateCACertificates( apf );

                state.setIntermediateCertificates( certs );
            }

        } catch( Exception e ) {
            // Any failure, including the MAC check, is wrapped once more as a fatal APF error.
            throw new UserFatalException( "An error occured while reading from an Entrust Digital Identity in APF format", e );
        } finally {
            // The file is closed on every path once it has been constructed.
            if( apf != null ) {
                apf.close();
            }
            apf = null;
        }

        return;
    }

    /**
     * Synchronize (and copy, if needed) the lists of keys/certs read from the APF
     * file and the one read from the token.
     * 
     * @param keys the list of keys from the token.
     */
    private void syncCredentials( List keys ) {

        // APF entries come first: indexOf uses KeyEntry equality to find a matching token entry; a
        // match adds the token's entry, taking the APF alias as its label if it has none, and
        // removes it from keys so it is not added twice; no match adds the APF entry itself.
        for( Iterator tit = apfKeyInfo.iterator(); tit.hasNext(); ) {
            KeyEntry tke = (KeyEntry) tit.next();

            int idx = keys.indexOf( tke );
            if( idx == -1 ) {
                state.addKeyEntry( tke );
            } else {
                KeyEntry existingEntry = (KeyEntry) keys.get( idx );
                keys.remove( idx );

                if( existingEntry.getAlias() == null ) {
                    existingEntry.setLabel( tke.getAlias() );
                }

                state.addKeyEntry( existingEntry );
            }
        }

        // Token entries left without an APF match are added afterwards, in read order.
        for( Iterator it = keys.iterator(); it.hasNext(); ) {
            KeyEntry ke = (KeyEntry) it.next();

            state.addKeyEntry( ke );
        }

    }

    /**
     * Parse the contents of a token entry made of lines of the form
     * <code>&lt;entry-name&gt;=&lt;value&gt;</code>.
     * 
     * @param entry the entry to parse.
     * @param entryName the name of the entry(used in the error message).
     * @return the entries and values in a map.
     * @exception UserFatalException thrown if a line has no '=' delimiter.
     */
    private Map parseEntries( String entry, String entryName ) throws UserFatalException {
        // Splits on newlines only; the tokenizer skips empty lines, so they produce no entries.
        StringTokenizer parser = new StringTokenizer( entry, "\n" );
        Map fileKeys = new HashMap();
        while( parser.hasMoreElements() ) {
            // get the key-value pair
            String kvpair = parser.nextToken();
            if( kvpair == null || kvpair.length() == 0 ) {
                continue;
            }

            // locate the delimiter
            int idx = kvpair.indexOf( '=' );

            try {
                // One line without '=' fails the whole entry.
                if( idx == -1 ) {
                    throw new UserFatalException( "The token entry '" + entryName + "' must contain a string of entry-value pairs " + "(<entry-name>=<value>\n<entry-name>=<value>)" );
                }
            } catch( UserFatalException e1 ) {
                throw e1;
            }

            // get the key and the value
            String key = kvpair.substring( 0, idx );
            // The split is at the first '=', so 'a=b=c' gives key 'a' and value 'b=c'; keys and
            // values are not trimmed, and a repeated key keeps the last value.
            String value = kvpair.substring( idx + 1 );
            fileKeys.put( key, value );
        }
        return fileKeys;
    }

    /**
     * This method is not implemented in this class.
     */
    @Override
    void checkKeys() throws UserKeyManagementException {
        // do nothing
    }

}
