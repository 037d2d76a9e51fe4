/*
 * Reads and writes the key sections of a credential store kept in a ConfigFile: the encryption key
 * history under "Private Keys" with names under "Certificate History", general keys under "Keys",
 * and intermediate CA certificates. Each section numbers its entries from 1 and records a count
 * entry. The "Keys" and intermediate sections are bound to a MAC stored under "Password Token";
 * readers recompute and compare it before parsing, and writers recompute it after writing every
 * entry. Readers append CredentialEntry objects to a list the caller supplies, and writers export
 * each private key to a byte buffer that is wiped once written.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.SecureUtils;

import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

import java.security.KeyException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

final class CredentialStoreIo {
    static void readPrivateKeys(final ConfigFile configFile, final List<CredentialEntry> entries, final String previousAlgorithmString, final X509Certificate encryptionCert) throws UserFatalException {
        // At least one encryption key is required here, so both a negative count and zero are
        // rejected.
        final int keyCount = configFile.readInt("Private Keys", "KeyCount", true);
        if (keyCount < 0) {
            throw new UserFatalException("The entry 'KeyCount' in section 'Private Keys' contains a negative integer");
        }
        if (keyCount == 0) {
            throw new UserFatalException("The entry 'KeyCount' in section 'Private Keys' contains a value of '0'; at least one decryption private key is required");
        }
        String previousAlgorithmString2 = null;
        int encLevel = 0;
        // With no encryption certificate the name stays null, algID.equals(null) is false, and
        // every entry that is not skipped is marked historical.
        if (encryptionCert != null) {
            previousAlgorithmString2 = CredentialEntry.getCertificateName(encryptionCert);
        }
        for (int i = 1; i <= keyCount; ++i) {
            final String algID = configFile.readString("Certificate History", "Name" + i, true);
            CredentialEntry entry;
            KeyAttributes attribs;
            // The entry whose name matches the current encryption certificate gets that
            // certificate and its key usage and is marked current; other names get only the
            // identifier and are marked historical.
            if (algID.equals(previousAlgorithmString2)) {
                final KeyUsage x509KU = CredentialEntry.getKeyUsage(encryptionCert, null);
                final EntrustPrivateKey privKey = configFile.readPrivateKey("Private Keys", "Key" + i, x509KU);
                entry = new CredentialEntry(privKey, encryptionCert);
                attribs = entry.getAttributes();
                attribs.setHistorical(Boolean.FALSE);
            }
            else {
                // Entries named like previousAlgorithmString are skipped without consuming an
                // index.
                if (algID.equals(previousAlgorithmString)) {
                    continue;
                }
                final EntrustPrivateKey privKey = configFile.readPrivateKey("Private Keys", "Key" + i, (KeyUsage)null);
                entry = new CredentialEntry(privKey, algID);
                attribs = entry.getAttributes();
                attribs.setHistorical(Boolean.TRUE);
            }
            attribs.setKeyType("Encryption");
            // encLevel counts only added entries, so the indices stay contiguous: with a count of
            // 3 where Name2 is skipped, Key1 gets index 0 and Key3 gets index 1.
            attribs.setKeyIndex(new Integer(encLevel++));
            entries.add(entry);
        }
    }

    static void readKeys(final ConfigFile configFile, final List<CredentialEntry> entries) throws UserFatalException {
        // The MAC is checked before any entry is parsed, so a changed section is rejected without
        // reading any keys.
        final byte[] keysData = configFile.computeSectionMac("Keys");
        final String storedMac = configFile.getString("Password Token", "Keys MAC");
        if (!CryptoUtils.isEqual(keysData, Util.toByteArray(storedMac))) {
            throw new UserFatalException("The 'Keys' section has been tampered");
        }
        // Unlike the private key section, a count of zero is accepted here and adds nothing.
        final int keyCount = configFile.readInt("Keys", "KeyCount", true);
        if (keyCount < 0) {
            throw new UserFatalException("The entry 'KeyCount' in section 'Keys' contains a negative integer");
        }
        for (int i = 1; i <= keyCount; ++i) {
            final X509Certificate cert = configFile.readCertificate("Keys", "Certificate" + i, false);
            String algId = null;
            // The identifier is read only when there is no certificate, so an entry with a
            // certificate ends up with a null algId.
            if (cert == null) {
                algId = configFile.readIdentifier("Keys", "Key Identifier" + i, false);
            }
            if (cert == null && algId == null) {
                throw new UserFatalException("The entries 'Certificate" + i + "' and 'Key Identifier" + i + "' in section 'Keys' are both missing; at least one must be be present");
            }
            final byte[] otherData = configFile.readBytes("Keys", "Other Data" + i, true);
            KeyAttributes attribs = null;
            try {
                // Other Data is required and is parsed as an ASCII string; a parse failure is
                // reported with the entry number.
                attribs = new KeyAttributes(Util.toASCIIString(otherData));
            }
            catch (ParseException e) {
                throw new UserFatalException("The 'Other Data" + i + "' entry in section 'Keys' does not contain properly formatted Other Data", e);
            }
            // The key usage passed when loading the key comes from both the certificate, which may
            // be null, and the parsed attributes.
            final KeyUsage x509KU = CredentialEntry.getKeyUsage(cert, attribs);
            final EntrustPrivateKey privKey = configFile.readPrivateKey("Keys", "Private Key" + i, x509KU);
            entries.add(new CredentialEntry(privKey, algId, cert, attribs));
        }
    }

    static List<X509Certificate> readIntermediateCerts(final ConfigFile configFile) throws UserFatalException {
        final String storedMac = configFile.getString("Password Token", "Intermediate CA Certificates MAC", null);
        // A missing MAC means the section is treated as absent and null is returned; a present
        // section with a count of 0 returns an empty list instead.
        if (storedMac == null) {
            return null;
        }
        final byte[] certsData = configFile.computeSectionMac("Intermediate CA Certificates");
        if (!CryptoUtils.isEqual(certsData, Util.toByteArray(storedMac))) {
            throw new UserFatalException("The 'Intermediate CA Certificates' section has been tampered");
        }
        final int certCount = configFile.readInt("Intermediate CA Certificates", "CertificateCount", true);
        if (certCount < 0) {
            throw new UserFatalException("The entry 'CertificateCount' in section 'Intermediate CA Certificates' contains a negative integer");
        }
        final List<X509Certificate> certs = new ArrayList<X509Certificate>(certCount);
        for (int i = 1; i <= certCount; ++i) {
            certs.add(configFile.readCertificate("Intermediate CA Certificates", "Certificate" + i, true));
        }
        return certs;
    }

    static CredentialEntry writePrivateKeys(final ConfigFile configFile, final List<CredentialEntry> entries) throws UserFatalException {
        // Only entries with key type "Encryption" are written, numbered consecutively in list
        // order; the last such entry is returned, or null if there is none.
        CredentialEntry encryptionEntry = null;
        int keyCount = 0;
        for (final CredentialEntry entry : entries) {
            if ("Encryption".equals(entry.getAttributes().getKeyType())) {
                ++keyCount;
                encryptionEntry = entry;
                byte[] privKey = null;
                try {
                    privKey = CredentialHandler.exportKeyBytes(entry.getPrivateKey());
                    configFile.writeKeyBytes("Private Keys", "Key" + keyCount, privKey);
                }
                catch (KeyException e) {
                    throw new UserFatalException("Unable to write keys to the Entrust Digital Identity store", e);
                }
                finally {
                    // The exported key bytes are wiped whether or not the write succeeded.
                    SecureUtils.wipe(privKey);
                    privKey = null;
                }
                configFile.writeString("Certificate History", "Name" + keyCount, entry.getIdentifier());
            }
        }
        // The count is written after the loop because only then is the number of encryption
        // entries known.
        configFile.putInt("Private Keys", "KeyCount", keyCount);
        return encryptionEntry;
    }

    /**
     * Every entry is written whatever its key type, with the identifier always present, the
     * certificate only when set, and the attributes encoded as Other Data.
     */
    static void writeKeys(final ConfigFile configFile, final List<CredentialEntry> entries) throws UserFatalException {
        final int keyCount = entries.size();
        configFile.putInt("Keys", "KeyCount", keyCount);
        for (int i = 1; i <= keyCount; ++i) {
            final CredentialEntry entry = entries.get(i - 1);
            byte[] privKey = null;
            try {
                privKey = CredentialHandler.exportKeyBytes(entry.getPrivateKey());
                configFile.writeKeyBytes("Keys", "Private Key" + i, privKey);
            }
            catch (KeyException e) {
                throw new UserFatalException("Unable to write keys to the Entrust Digital Identity store", e);
            }
            finally {
                SecureUtils.wipe(privKey);
                privKey = null;
            }
            configFile.writeIdentifier("Keys", "Key Identifier" + i, entry.getIdentifier());
            final X509Certificate cert = entry.getCertificate();
            if (cert != null) {
                configFile.writeCertificate("Keys", "Certificate" + i, cert);
            }
            configFile.writeBytes("Keys", "Other Data" + i, entry.getAttributes().encode());
        }
        // The MAC is computed after all entries are in place so that it covers them, and is stored
        // as a hex-style string that readKeys turns back into bytes.
        final byte[] keysData = configFile.computeSectionMac("Keys");
        configFile.putString("Password Token", "Keys MAC", Util.toString(keysData, ""));
    }

    static void writeIntermediateCerts(final ConfigFile configFile, final List<X509Certificate> intermCerts) throws UserFatalException {
        // A null or empty list writes neither the section nor its MAC, so a later
        // readIntermediateCerts returns null.
        if (intermCerts == null) {
            return;
        }
        final int certCount = intermCerts.size();
        if (certCount == 0) {
            return;
        }
        configFile.putInt("Intermediate CA Certificates", "CertificateCount", certCount);
        for (int i = 1; i <= certCount; ++i) {
            configFile.writeCertificate("Intermediate CA Certificates", "Certificate" + i, intermCerts.get(i - 1));
        }
        final byte[] intermCertsData = configFile.computeSectionMac("Intermediate CA Certificates");
        configFile.putString("Password Token", "Intermediate CA Certificates MAC", Util.toString(intermCertsData, ""));
    }
}
