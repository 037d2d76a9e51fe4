/*
 * Copies a read credential into the Windows CryptoAPI. setCredential must run before write, which
 * reads the credential's state. write then adds the CA certificates when enabled and walks the key
 * entries, importing each current one and, if configured, deleting archived ones. Each import
 * creates or reopens a key container and imports the PKCS#8 key; when the certificate store is
 * enabled, it also binds the certificate to that container through its key provider info in the
 * personal store. The static eraseIdentity reuses the same removal path for the entries of a
 * CapiIdentity.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.JniInitializer;
import com.solrator.toolkit.capi.CertContext;
import com.solrator.toolkit.capi.CertPropertyId;
import com.solrator.toolkit.capi.CertStore;
import com.solrator.toolkit.capi.CertStoreAddDisposition;
import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.KeySpec;
import com.solrator.toolkit.capi.ProviderType;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Iterator;

/**
 * The engine behind CapiCredentialWriter: puts the keys of a Digital Identity into CryptoAPI key
 * containers (named by the version 1 container name format: usage, index and the identity's
 * unique id) and their certificates, bound to the containers by their key provider info, into
 * the "MY" store; the CA certificates go to the "CA" and "ROOT" stores. Superseded (archived)
 * keys are taken out of CryptoAPI when so configured. Passwords are not CryptoAPI's to change.
 */
final class CapiWriterImpl extends ProfileWriter {

    /**
     * CryptoAPI flags: create a new key container, delete a container, and mark an imported key
     * exportable.
     */
    private static final int CRYPT_NEWKEYSET = 0x8;
    private static final int CRYPT_DELETEKEYSET = 0x10;
    private static final int CRYPT_EXPORTABLE = 0x1;

    private final boolean writeCACertificates;
    private final CapiCSPConfig cspConfig;
    /**
     * When false, keys still go into containers but no certificate is written to the personal
     * store.
     */
    private boolean writeToCertStore;
    private boolean forceSecureKeyImport;
    private boolean silentDelete;
    private boolean deleteUnusedKeysAndCerts;
    /**
     * The engine that read the credential, set by setCredential; write dereferences it, so
     * setCredential must come first.
     */
    private AbstractCredentialReader credential;

    CapiWriterImpl(boolean writeCACertificates, CapiCSPConfig cspConfig, boolean writeToCertStore) {
        this.writeCACertificates = writeCACertificates;
        this.cspConfig = cspConfig;
        this.writeToCertStore = writeToCertStore;
    }

    boolean getWriteCACertificates() {
        return writeCACertificates;
    }

    boolean isWriteToCertStoreEnabled() {
        return writeToCertStore;
    }

    void setWriteToCertStoreEnabled(boolean enabled) {
        writeToCertStore = enabled;
    }

    void setForceSecureKeyImport(boolean force) {
        forceSecureKeyImport = force;
    }

    boolean getForceSecureKeyImport() {
        return forceSecureKeyImport;
    }

    void setSilentDeleteEnabled(boolean silent) {
        silentDelete = silent;
    }

    boolean isSilentDeleteEnabled() {
        return silentDelete;
    }

    void setDeleteUnusedKeysAndCerts(boolean delete) {
        deleteUnusedKeysAndCerts = delete;
    }

    boolean isDeleteUnusedKeysAndCertsEnabled() {
        return deleteUnusedKeysAndCerts;
    }

    CapiCSPConfig getCSPConfig() {
        return cspConfig;
    }

    @Override
    void setPasswords(SecureStringBuffer oldPassword, SecureStringBuffer newPassword) throws UserFatalException {
        // Always fails, so callers get a fatal error rather than a silent no-op.
        throw new UserFatalException("Change password is not supported with a CAPI credential writer.");
    }

    @Override
    boolean canWrite() {
        return JniInitializer.isCapiInitialized();
    }

    @Override
    void setCredential(AbstractCredentialReader reader) {
        // getSource unwraps a wrapping engine, so write sees the state of the engine that read the
        // keys.
        credential = reader.getSource();
    }

    @Override
    WriterType getWriterType() {
        return WriterType.CAPI_WRITER;
    }

    @Override
    void write(KeyEntry signingEntry, EntrustCertTypeSettings certTypeSettings, boolean logAuditEvent)
            throws UserFatalException {
        CredentialState state = credential.getStatus();
        try {
            // CA certificates go in first, whatever the key entries hold; a null CA or root
            // certificate is skipped.
            if (writeCACertificates) {
                addCACertificate(state.getCaCertificate());
                addCACertificate(state.getRootCaCertificate());
            }
            String uniqueId = uniqueId(state);
            // Counts only imported entries: with entries archived, current, current, the two
            // current ones get containers 0 and 1; archived entries and those lacking a
            // certificate or key use no index.
            int index = 0;
            for (Iterator i = state.getKeyEntries().iterator(); i.hasNext();) {
                KeyEntry entry = (KeyEntry) i.next();
                // Boolean.TRUE.equals treats a null archived flag as not archived.
                if (Boolean.TRUE.equals(entry.getCertDefinition().getArchived())) {
                    if (deleteUnusedKeysAndCerts) {
                        // Passing null makes removal use the key provider info stored on the
                        // certificate in the personal store.
                        removeKeyAndCertificate(entry.getCertificate(), null);
                    }
                } else if (entry.getCertificate() != null && entry.getKey() != null) {
                    addKeyAndCertificate(entry, uniqueId, index++);
                }
            }
        } catch (CapiException e) {
            throw new UserFatalException("CAPI Export failed due to a problem in CAPI", e);
        } catch (UserFatalException e) {
            // Rethrown unchanged; without this clause the generic catch below would rewrap it as a
            // bad-key error.
            throw e;
        } catch (Exception e) {
            throw new UserFatalException("CAPI Export failed due to a bad key", e);
        }
    }

    /** The MD5 of the subject of the identity, in hex: the last part of its container names. */
    private static String uniqueId(CredentialState state) throws Exception {
        Name subject = state.getX500Name();
        // MD5 of the ASCII comparable subject; with no subject the empty input is hashed, so all
        // such identities share one id and thus the same container names.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(
                Util.toASCIIBytes(subject == null ? "" : subject.getComparableString()));
        return Util.toString(md5, "");
    }

    /** A self-signed certificate goes to the ROOT store, any other to the CA store. */
    private static void addCACertificate(X509Certificate cert) throws CapiException {
        if (cert == null) {
            return;
        }
        // Self-signed certificates go to the trusted root store, all others to the intermediate
        // store.
        CertStore store = CertStore.openSystemStore(null, cert.isSelfSigned() ? CertStore.TRUSTED_ROOT : CertStore.INTERMEDIATE);
        CertContext context = CertContext.createCertificateContext(cert);
        try {
            // USE_EXISTING keeps a certificate already in the store instead of replacing it.
            store.addCertificateContextToStore(context, CertStoreAddDisposition.CERT_STORE_ADD_USE_EXISTING);
        } finally {
            // Context and store are closed even if the add fails.
            context.close();
            store.close();
        }
    }

    private void addKeyAndCertificate(KeyEntry entry, String uniqueId, int index) throws Exception {
        X509Certificate cert = entry.getCertificate();
        // A key marked for both signing and decryption is imported as a key exchange key under the
        // "encryption" name; only pure signing keys take the signature slot.
        boolean signing = entry.isSigning() && !entry.isDecryption();
        KeySpec keySpec = signing ? KeySpec.AT_SIGNATURE : KeySpec.AT_KEYEXCHANGE;
        // The same subject, usage and index always yield the same container name, so writing again
        // targets the same containers.
        String containerName = CapiContainerNameV1.encode("1", signing ? "verification" : "encryption", index, uniqueId);
        // Null when no config is given; the name of the provider actually used is read back after
        // the import.
        String providerName = cspConfig == null ? null : cspConfig.getCSPName();
        ProviderType providerType = ProviderType.PROV_RSA_AES;

        byte[] encoded = unscrambleKey(entry.getKey());
        CryptProvider provider;
        try {
            // First tries to create the container; if it already exists (NTE_EXISTS) it is opened
            // instead, and any other error propagates.
            provider = CryptProvider.getInstance(containerName, providerName, providerType, CRYPT_NEWKEYSET);
        } catch (CapiException e) {
            if (e.getSystemError() != com.solrator.toolkit.capi.Error.NTE_EXISTS) {
                throw e;
            }
            provider = CryptProvider.getInstance(containerName, providerName, providerType, 0);
        }
        try {
            // The key is rebuilt from the unscrambled PKCS#8 bytes with a KeyFactory for the entry
            // key's own algorithm.
            PrivateKey key = KeyFactory.getInstance(entry.getKey().getAlgorithm()).generatePrivate(new PKCS8EncodedKeySpec(encoded));
            // The returned key handle is closed at once; the key stays in the container.
            CryptKey.importPrivateKey(provider, key, keySpec, CRYPT_EXPORTABLE, forceSecureKeyImport).getCryptKey().close();
            // The provider's reported name replaces the configured or null one, so the key
            // provider info names the CSP that holds the key.
            providerName = provider.getProviderInfo().getProviderName();
        } finally {
            // The plain key bytes are wiped and the provider released even when the import fails.
            SecureUtils.wipe(encoded);
            provider.close();
        }
        // In this mode keys exist in CryptoAPI without certificates in the personal store.
        if (!writeToCertStore) {
            return;
        }
        CertStore store = CertStore.openSystemStore(null, CertStore.PERSONAL);
        CertContext context = CertContext.createCertificateContext(cert);
        try {
            // Records the container, provider, type and key spec just used;
            // removeKeyAndCertificate reads this same property to find the container later.
            context.setCertificateProperty(CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID,
                    new CryptKeyProvInfo(containerName, providerName, providerType, 0, keySpec));
            context.setCertificateProperty(CertPropertyId.CERT_FRIENDLY_NAME_PROP_ID, friendlyName(cert, signing));
            // REPLACE_EXISTING overwrites a prior copy so the new binding and friendly name take
            // effect.
            store.addCertificateContextToStore(context, CertStoreAddDisposition.CERT_STORE_ADD_REPLACE_EXISTING);
        } finally {
            context.close();
            store.close();
        }
    }

    private static String friendlyName(X509Certificate cert, boolean signing) {
        Name subject = (Name) cert.getSubjectDN();
        String[] cn = subject.getRDNs(ObjectID.commonName);
        // Uses the last common name, else the whole subject; e.g. a common name "Test User" on a
        // signing key gives "Test User Verification certificate".
        String name = cn.length > 0 ? cn[cn.length - 1] : subject.toString();
        return name + (signing ? " Verification" : " Encryption") + " certificate";
    }

    /** Deletes the certificate from "MY" and the key container its key provider info names. */
    private static void removeKeyAndCertificate(X509Certificate cert, CryptKeyProvInfo keyProvInfo) throws CapiException {
        if (cert == null) {
            return;
        }
        CertStore store = CertStore.openSystemStore(null, CertStore.PERSONAL);
        CertContext context = CertContext.createCertificateContext(cert);
        try {
            // A certificate not found in the store is left alone, and its container is then not
            // deleted either, even when key provider info was passed in.
            CertContext existing = store.findCertificateInStore(context);
            if (existing != null) {
                // Provider info given by the caller takes precedence over the one stored on the
                // certificate.
                CryptKeyProvInfo info = keyProvInfo != null ? keyProvInfo
                        : (CryptKeyProvInfo) existing.getCertificateProperty(CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID);
                if (info != null) {
                    try {
                        // Acquiring with the delete flag removes the container; the returned value
                        // is not kept.
                        CryptProvider.getInstance(info.getContainerName(), info.getProviderName(), info.getProviderType(),
                                CRYPT_DELETEKEYSET);
                    } catch (CapiException e) {
                        // the container is gone already
                        if (e.getSystemError() != com.solrator.toolkit.capi.Error.NTE_BAD_KEYSET) {
                            throw e;
                        }
                    }
                }
                // The certificate is deleted only after container deletion succeeded or found the
                // container already gone.
                existing.deleteCertificateFromStore();
            }
        } finally {
            context.close();
            store.close();
        }
    }

    /** Removes the keys and certificates of the identity from CryptoAPI. */
    static void eraseIdentity(CapiIdentity identity) throws CapiException {
        // Each certificate is removed with its own key provider info; a CapiException stops the
        // loop, leaving the later entries in place.
        for (Iterator i = identity.getCertificateAndKeyInfo().iterator(); i.hasNext();) {
            CapiCertificateAndKeyInfo info = (CapiCertificateAndKeyInfo) i.next();
            removeKeyAndCertificate(info.getCertificate(), info.getKeyProvInfo());
        }
    }
}
