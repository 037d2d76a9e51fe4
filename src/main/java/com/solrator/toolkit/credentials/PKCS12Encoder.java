/*
 * Exports the logged-in user's private keys and certificates as a password-encrypted PKCS#12 file
 * on an output stream. setCredential checks the source reader's type and keeps it; the optional
 * setters (certificate filter, EC key format, CA export, friendly name) shape what is exported.
 * write then checks login, client policy and the per-certificate export-permission extension, and
 * picks keys by exportMode or by the filter. It fills key bags and certificate bags linked by
 * local key IDs, encrypts them with the reader's password and writes them. writeAllowed turns
 * false only after a successful write, after which setCredential and write both refuse.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.crypto.ec.EcPrivateKey;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.extensions.PKCS12ExportPermission;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.security.dsa.DSAPrivateKey;
import iaik.security.rsa.RSAPrivateKey;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

import java.io.OutputStream;
import java.security.KeyException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class PKCS12Encoder extends ProfileWriter {

    /**
     * Replaced by the constructor. Mode 0 exports the signing key, 1 the decryption key and 2
     * both; modes 3 and 4 export a collected list, and mode 3 skips archived entries.
     */
    private int exportMode = -1;
    private boolean writeAllowed = false;
    /**
     * Must be at least the policy's PKCS12 export minimum; it is passed to the PKCS12 object as
     * its iteration setting.
     */
    private int hashCount = 2000;
    OutputStream output = null;
    private AbstractCredentialReader credentialReader;
    /**
     * When non-null, selection comes from this array instead of the mode, even in modes 0 to 2.
     */
    private X509Certificate[] certificateFilter;
    /**
     * Chooses which PKCS#8 format string EC keys get in toExportableKey.
     */
    private boolean entrustKeyFormat;
    private boolean exportCaCertificates = true;
    /**
     * Null means each key gets its own description; otherwise this name replaces every key's name.
     */
    private String friendlyName;
    private boolean friendlyNameEnabled = true;

    PKCS12Encoder(OutputStream output,
                 int exportMode,
                 int hashCount) {
        this.output = output;
        this.hashCount = hashCount;
        this.writeAllowed = true;
        this.exportMode = exportMode;
    }

    @Override
    boolean canWrite() {
        return writeAllowed;
    }

    @Override
    WriterType getWriterType() {
        return WriterType.PKCS12_WRITER;
    }

    @Override
    void setCredential(AbstractCredentialReader credentialReader)
            throws UserFatalException {
        // The source of the given reader is validated and kept, not the reader itself.
        AbstractCredentialReader ancestorReader = credentialReader.getSource();
        CredentialReaderType readerType = ancestorReader.getReaderType();

        // Only stream, filename and single-login profile readers, PKCS#12 readers and roaming
        // readers are accepted.
        if ((readerType != CredentialReaderType.STREAM_PROFILE_READER) &&
            (readerType != CredentialReaderType.FILENAME_PROFILE_READER) &&
            (readerType != CredentialReaderType.SINGLE_LOGIN_READER_EPF) &&
            (readerType != CredentialReaderType.PKCS12_READER) &&
            (readerType != CredentialReaderType.ROAMING_READER)) {
            throw new UserFatalException("Invalid credential reader/credential writer combination; a PKCS12Writer "
                    + "cannot be used to write a Digital Identity store that was read using a "
                    + ancestorReader.getClass().getName());
        }

        if (!canWrite()) {
            throw new UserFatalException(
                    "A Digital Identity store has already been written, multiple writes with the same PKCS12Writer object");
        }

        this.credentialReader = ancestorReader;
    }

    @Override
    void setPasswords(SecureStringBuffer external, SecureStringBuffer internal)
            throws UserFatalException {

    }

    @Override
    void write(KeyEntry signingEntry, EntrustCertTypeSettings certTypeSettings, boolean logAuditEvent)
            throws UserFatalException {
        try {
            if (!canWrite()) {
                throw new UserFatalException("Unable to write since the PKCS#12 writer has already performed "
                        + "a write operation; PKCS#12 writers are only capable of performing a single write operation");
            }

            if (credentialReader == null) {
                throw new UserFatalException("Credential reader not found; this credential writer "
                        + "can only be used to perform write operations in conjunction with a logged-in User "
                        + "object");
            }

            User user = credentialReader.getUser();
            if (user == null) {
                throw new UserFatalException("User not found; this credential writer "
                        + "can only be used to perform write operations in conjunction with a logged-in User "
                        + "object");
            }
            if (!user.isLoggedIn()) {
                throw new UserFatalException("User not logged-in; this credential writer "
                        + "can only be used to perform write operations in conjunction with a logged-in User "
                        + "object");
            }

            // the client settings of the credential reader's User decide whether export is allowed
            ClientSettings settings = user.getClientSettings();
            if (settings == null) {
                throw new UserFatalException("Client policy settings not found; this credential writer "
                        + "can only be used to perform write operations in conjunction with a logged-in User "
                        + "object");
            }

            // A PKCS#12 source skips the export permit flag and the per-certificate permission
            // checks; the hash-count minimum below still applies.
            if (credentialReader.getReaderType() != CredentialReaderType.PKCS12_READER) {
                if (!user.getClientSettings().getPermitP12Export()) {
                    throw new UserFatalException("Client policy settings do not permit PKCS#12 export");
                }

                // check existance of PKCS12ExportPermission
                if ((exportMode == 1) ||
                    (exportMode == 2)) {
                    if (!isExportPermitted(user.getEncryptionCertificate())) {
                        throw new UserFatalException(
                                "PKCS#12 export of encryption certificate is not permitted "
                                        + "(the 'PKCS12ExportPermission - 2.16.840.1.114027.30.1' is not "
                                        + "contained in this certificate)");
                    }
                }

                // check existance of PKCS12ExportPermission
                if ((exportMode == 0) ||
                    (exportMode == 2)) {
                    if (!isExportPermitted(user.getVerificationCertificate())) {
                        throw new UserFatalException("PKCS#12 export of verification certificate is not permitted "
                                + "(the 'PKCS12ExportPermission - 2.16.840.1.114027.30.1' is not "
                                + "contained in this certificate)");
                    }
                }
            }

            // Example: hashCount 2000 against a policy minimum of 5000 throws here, before any key
            // is read.
            if (hashCount < settings.getPKCS12ExportMinimumHashCount()) {
                throw new UserFatalException("Hash count is lower than the minimum permitted value; minimum: "
                        + settings.getPKCS12ExportMinimumHashCount() + ", found: " + hashCount);
            }

            // retrieve the CA certificates to export from User object
            X509Certificate[] caCerts = exportCaCertificates ? user.getCaCertificateChain() : new X509Certificate[0];

            CredentialState credentialSet = credentialReader.getUserState();

            PrivateKey dcryptKey = null;
            PrivateKey signKey = null;
            // A missing decryption or signing entry is an error only in the modes that export that
            // key; otherwise that key stays null.
            KeyEntry entry = credentialSet.getDecryptionEntry();
            if (entry != null) {
                dcryptKey = toExportableKey(entry.getPrivateKey());
            }
            else {
                if ((exportMode == 1) ||
                    (exportMode == 2)) {
                    throw new UserFatalException("Attempting to export User's decryption key, "
                            + "but User has no decryption key");
                }
            }

            entry = credentialSet.getSigningEntry();
            if (entry != null) {
                signKey = toExportableKey(entry.getPrivateKey());
            }
            else {
                if ((exportMode == 0) ||
                    (exportMode == 2)) {
                    throw new UserFatalException("Attempting to export User's signing key, "
                            + "but User has no signing key");
                }
            }

            KeyBag[] privateKeys = null;
            CertificateBag[] certificates = null;
            int entryCount = 0;
            X509Certificate userEncrCert = user.getEncryptionCertificate();
            X509Certificate userSignCert = user.getVerificationCertificate();

            // A certificate filter takes precedence over modes 0 to 2. An empty selection throws
            // rather than writing a file with no keys.
            if ((exportMode == 3) || (exportMode == 4)
                    || (certificateFilter != null)) {
                List certList = collectExportableCertificates();
                if (certList.size() == 0) {
                    throw new UserFatalException("There are no keys that can be exported");
                }

                // There is one key bag per certificate, plus certificate slots for the CA chain,
                // which is filled in after the loop.
                privateKeys = new KeyBag[certList.size()];
                certificates = new CertificateBag[certList.size() + caCerts.length];
                Iterator certs = certList.iterator();
                while (certs.hasNext()) {
                    X509Certificate userCert = (X509Certificate) certs.next();

                    // find the entry which this certificate is associated with
                    KeyEntry certEntry = credentialSet.findEntryByName(
                            (Name) userCert.getIssuerDN(), userCert.getSerialNumber());
                    PrivateKey key = toExportableKey(certEntry.getPrivateKey());
                    // The serial number's bytes become the shared local key ID that ties a key bag
                    // to its certificate bag; serial 256 gives {0x01, 0x00}.
                    byte[] keyID = userCert.getSerialNumber().toByteArray();
                    privateKeys[entryCount] = new KeyBag(key);
                    privateKeys[entryCount].setLocalKeyID(keyID);
                    privateKeys[entryCount].setFriendlyName(friendlyName != null ? friendlyName : getKeyDescription(userCert));
                    certificates[entryCount] = new CertificateBag(userCert);
                    certificates[entryCount].setLocalKeyID(keyID);
                    ++entryCount;
                }
            }
            else if (exportMode == 1) {
                certificates = new CertificateBag[caCerts.length + 1];
                privateKeys = new KeyBag[1];
                privateKeys[0] = new KeyBag(dcryptKey);
                privateKeys[0].setFriendlyName(userEncrCert.getSubjectDN().toString() + " Decryption Key");
                byte[] keyID = userEncrCert.getSerialNumber().toByteArray();
                privateKeys[0].setLocalKeyID(keyID);
                entryCount = 1;
                certificates[0] = new CertificateBag(userEncrCert);
                certificates[0].setLocalKeyID(keyID);
            }
            else if (exportMode == 0) {
                certificates = new CertificateBag[caCerts.length + 1];
                privateKeys = new KeyBag[1];
                privateKeys[0] = new KeyBag(signKey);
                privateKeys[0].setFriendlyName(userSignCert.getSubjectDN().toString() + " Signing Key");
                byte[] keyID = userSignCert.getSerialNumber().toByteArray();
                privateKeys[0].setLocalKeyID(keyID);
                entryCount = 1;
                certificates[0] = new CertificateBag(userSignCert);
                certificates[0].setLocalKeyID(keyID);
            }
            else if (exportMode == 2) {
                // When both roles use one key, it is exported once, under the signing certificate,
                // with a combined name.
                if (dcryptKey.equals(signKey)) {
                    privateKeys = new KeyBag[1];
                    privateKeys[0] = new KeyBag(signKey);
                    certificates = new CertificateBag[caCerts.length + 1];
                    privateKeys[0].setFriendlyName(
                            userSignCert.getSubjectDN().toString() + " Signing and Decryption Key");
                    byte[] keyID = userSignCert.getSerialNumber().toByteArray();
                    privateKeys[0].setLocalKeyID(keyID);
                    entryCount = 1;
                    certificates[0] = new CertificateBag(userSignCert);
                    certificates[0].setLocalKeyID(keyID);
                }
                else {
                    // Two keys give two leading certificate slots; with 3 CA certificates the
                    // array has length 5 and the CA certificates go to indices 2 to 4.
                    privateKeys = new KeyBag[2];
                    certificates = new CertificateBag[caCerts.length + 2];
                    privateKeys[0] = new KeyBag(signKey);
                    privateKeys[0].setFriendlyName(userSignCert.getSubjectDN().toString() + " Signing Key");
                    byte[] keyID = userSignCert.getSerialNumber().toByteArray();
                    privateKeys[0].setLocalKeyID(keyID);
                    privateKeys[1] = new KeyBag(dcryptKey);
                    privateKeys[1].setFriendlyName(userEncrCert.getSubjectDN().toString() + " Decryption Key");
                    byte[] keyID2 = userEncrCert.getSerialNumber().toByteArray();
                    privateKeys[1].setLocalKeyID(keyID2);
                    entryCount = 2;
                    certificates[0] = new CertificateBag(userSignCert);
                    certificates[0].setLocalKeyID(keyID);
                    certificates[1] = new CertificateBag(userEncrCert);
                    certificates[1].setLocalKeyID(keyID2);
                }
            }
            else {
                throw new RuntimeException("Invalid mode.");
            }

            // CA certificates start at index entryCount, right after the user certificates.
            for (int i = 0; i < caCerts.length && exportCaCertificates; i++) {
                certificates[i + entryCount] = new CertificateBag(caCerts[i]);
            }
            // A set friendly name overrides every name assigned above.
            for (int i = 0; i < privateKeys.length && friendlyName != null; i++) {
                privateKeys[i].setFriendlyName(friendlyName);
            }
            // Runs last, so a disabled friendly name removes even one given through
            // setFriendlyName.
            for (int i = 0; i < privateKeys.length && !friendlyNameEnabled; i++) {
                privateKeys[i].setFriendlyName(null);
            }

            PKCS12 pkcs12 = new PKCS12(privateKeys, certificates, hashCount);
            // The password characters are wiped in finally, even if encryption fails.
            char[] passwd = credentialReader.getPassword().toCharArray();
            try {
                pkcs12.encrypt(passwd);
            }
            finally {
                SecureUtils.wipe(passwd);
            }
            pkcs12.writeTo(output);
            // Cleared only after writeTo returns, so a failed attempt leaves the writer usable for
            // another try.
            writeAllowed = false;
        }
        catch (Exception e) {
            // Every failure, including the UserFatalExceptions thrown above and the invalid-mode
            // error, is rewrapped with this generic message and its cause.
            throw new UserFatalException("Could not write PKCS12 data", e);
        }
    }

    void setCertificates(X509Certificate[] certs) {
        // A non-null array switches write to filter selection; null elements in it are skipped.
        certificateFilter = certs;
    }

    void setLegacyEcKeyFormat(boolean useEntrustKeyFormat) {
        // True selects the legacy PKCS#8 variant for EC keys; RSA and DSA keys are not affected.
        entrustKeyFormat = useEntrustKeyFormat;
    }

    /**
     * Whether the CA certificates of the user go into the file (they do unless told otherwise).
     */
    void setExportCaCertificates(boolean exportCaCertificates) {
        this.exportCaCertificates = exportCaCertificates;
    }

    /**
     * A friendly name that replaces the descriptions of the exported keys.
     */
    void setFriendlyName(String friendlyName) {
        // Overrides the names set per key, but a false value passed to setFriendlyNameEnabled
        // still clears it.
        this.friendlyName = friendlyName;
    }

    /**
     * Whether the key bags carry friendly names at all.
     */
    void setFriendlyNameEnabled(boolean friendlyNameEnabled) {
        this.friendlyNameEnabled = friendlyNameEnabled;
    }

    //-------- PRIVATE HELPER METHODS
    /*
     * Collects the exportable certificates of the reader's user
     */
    private List collectExportableCertificates()
            throws UserFatalException {
        // Both paths keep only certificates whose export-permission extension allows export; write
        // treats an empty result as an error.
        List tmpList = new ArrayList();
        CredentialState credentialSet = credentialReader.getUserState();

        if (certificateFilter == null) {
            List entries = credentialSet.getEntries();
            Iterator iter = entries.iterator();
            while (iter.hasNext()) {
                KeyEntry credEntry = (KeyEntry) iter.next();
                // In mode 3 only entries whose archived flag is Boolean.TRUE are skipped; a null
                // flag counts as not archived.
                if (exportMode == 3 && Boolean.TRUE.equals(credEntry.getCertDefinition().getArchived())) {
                    continue;
                }
                X509Certificate tmpCert = credEntry.getCertificate();
                if ((tmpCert != null)
                        && PKCS12Encoder.isExportPermitted(tmpCert)) {
                    tmpList.add(tmpCert);
                }
            }
        }
        else {
            // Filtered certificates must also belong to an entry of the store, which write relies
            // on when it looks up their private keys.
            for (int i = 0; i < certificateFilter.length; i++) {
                if ((certificateFilter[i] != null) &&
                    PKCS12Encoder.isExportPermitted(certificateFilter[i])) {
                    // only certificates that belong to an entry of the store are exported
                    if (credentialSet.findEntryByName(
                            (Name) certificateFilter[i].getIssuerDN(),
                            certificateFilter[i].getSerialNumber()) != null) {
                        tmpList.add(certificateFilter[i]);
                    }
                }
            }
        }
        return tmpList;
    }

    /*
     * Generates a description for a given certificate.
     */
    private String getKeyDescription(X509Certificate cert) {
        KeyUsage keyUsage = cert.getKeyUsageExtension();
        StringBuffer description = new StringBuffer(cert.getSubjectDN().toString());

        // Both keyEncipherment and digitalSignature set, or no key usage extension at all, gives "
        // Signing and Decryption Key". Example: keyEncipherment alone gives " Decryption Key", and
        // nonRepudiation alone gives " Non-repudiation Key".
        if ((keyUsage != null)
                && !((keyUsage.isSet(KeyUsage.keyEncipherment)) &&
                     (keyUsage.isSet(KeyUsage.digitalSignature)))) {
            if ((keyUsage.isSet(KeyUsage.keyEncipherment))
                    || (keyUsage.isSet(KeyUsage.keyAgreement))) {
                description.append(" Decryption Key");
            }
            else if (keyUsage.isSet(KeyUsage.digitalSignature)) {
                description.append(" Signing Key");
            }
            else if (keyUsage.isSet(KeyUsage.nonRepudiation)) {
                description.append(" Non-repudiation Key");
            }
            else {
                description.append(" Private Key");
            }
        }
        else {
            description.append(" Signing and Decryption Key");
        }
        return description.toString();
    }

    /*
     * For PKCS12 export, its possible to have finer access control such
     * that a PKCS12-export is permitted only of the verficiation
     * certificate, not of the encryption certificate
     */
    private static boolean isExportPermitted(X509Certificate cert) {
        // a missing certificate imposes no restriction
        if (cert == null) {
            // A null certificate imposes no restriction, so a missing certificate never blocks an
            // export check.
            return true;
        }

        try {
            final PKCS12ExportPermission ext =
                    (PKCS12ExportPermission) cert.getExtension(PKCS12ExportPermission.oid);
            // An absent extension denies export, and so does any error while reading it.
            return (ext == null) ? false : ext.exportPermitted();
        }
        catch (Exception e) {
            return false;
        }
    }

    // converts an Entrust key into a key object that can be placed in a PKCS#12 store
    private final PrivateKey toExportableKey(PrivateKey key)
            throws KeyException {
        byte[] encKey = null;
        try {
            // Keys of any other class are placed in the bag unchanged.
            if (!(key instanceof EntrustPrivateKey)) {
                return key;
            }

            encKey = unscrambleKey((EntrustPrivateKey) key);

            PrivateKey result = null;

            // RSA and DSA are matched by exact name; EC and ECDSA are matched ignoring case.
            if (key.getAlgorithm().equals("RSA")) {
                result = new RSAPrivateKey(encKey);
            }
            else if (key.getAlgorithm().equals("DSA")) {
                result = new DSAPrivateKey(encKey);
            }
            else if ("EC".equalsIgnoreCase(key.getAlgorithm()) 
                    || "ECDSA".equalsIgnoreCase(key.getAlgorithm())) {
                EcPrivateKey ecKey = new EcPrivateKey(encKey);
                // The EC key is returned straight away, with its format set from the flag given to
                // setLegacyEcKeyFormat.
                if (entrustKeyFormat) {
                    ecKey.setFormat("PKCS#8-Entrust");
                }
                else {
                    ecKey.setFormat("PKCS#8");
                }
                return ecKey;
            }
            else {
                throw new KeyException("Invalid private key type!");
            }

            return result;
        }
        catch (Exception e) {
            // Any failure, including the unsupported-type error above, becomes a KeyException that
            // keeps only the message, not the cause.
            throw new KeyException("Could not parse key: " + e.getMessage());
        }
        finally {
            // The unscrambled key bytes are wiped in finally on every path.
            SecureUtils.wipe(encKey);
        }

    }

}
