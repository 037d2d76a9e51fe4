/*
 * Reads and writes the key and CA-certificate sections of an ApfFile credential store, with each
 * reader matching a writer that uses the same section and entry names. Entries are numbered from 1
 * and sit beside a count entry. The 'Keys' and 'Intermediate CA Certificates' sections are guarded
 * by a digest kept in the 'Password Token' section: writers store it after filling the section,
 * and readers compare it before parsing anything. Private key bytes unscrambled for writing are
 * wiped once written.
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

final class CredentialStoreSections {

    static void readPrivateKeys(ApfFile apf, List<KeyEntry> keyEntries, String userDefaultDecryptionKeyId,
                                X509Certificate enrollmentCertificate) throws UserFatalException {
        // KeyCount is a required entry, and any value below 1 aborts, because at least one
        // decryption key must be present.
        int keyCount = apf.readInt("Private Keys", "KeyCount", true);
        if (keyCount < 0) {
            throw new UserFatalException("The entry 'KeyCount' in section 'Private Keys' contains a negative integer");
        }
        if (keyCount == 0) {
            throw new UserFatalException("The entry 'KeyCount' in section 'Private Keys' contains a value of '0'; at least one decryption private key is required");
        }
        int index = 0;
        String enrolleeRequestKeyIdentifier = null;
        // Without an enrollment certificate the identifier stays null, so the equals test in the
        // loop never matches and no key is treated as the enrollment key.
        if (enrollmentCertificate != null) {
            enrolleeRequestKeyIdentifier = KeyEntry.computeKeyIdentifier(enrollmentCertificate);
        }
        KeyUsage keyUsage;
        EntrustPrivateKey key;
        KeyEntry nextKeyEntry;
        CertDefinitionInfo certDefinition;
        for (int i = 1; i <= keyCount; i++) {
            // Key i is paired with the name stored under the same number i in 'Certificate
            // History'.
            String nextEntryId = apf.readName("Certificate History", "Name" + i, true);
            // key belonging to the enrollment certificate
            if (nextEntryId.equals(enrolleeRequestKeyIdentifier)) {
                // Usage comes from the enrollment certificate alone, and the entry is marked as
                // not archived.
                keyUsage = KeyEntry.keyUsageFor(enrollmentCertificate, null);
                key = apf.readPrivateKey("Private Keys", "Key" + i, keyUsage);
                nextKeyEntry = new KeyEntry(key, enrollmentCertificate);
                certDefinition = nextKeyEntry.getCertDefinition();
                certDefinition.setArchived(Boolean.FALSE);
            } else if (nextEntryId.equals(userDefaultDecryptionKeyId)) {
                // user's default decryption key is skipped
                continue;
            } else { // any other key in the history is archived
                // Other history keys have no certificate here, so no key usage is passed and the
                // entry is identified by its name only.
                key = apf.readPrivateKey("Private Keys", "Key" + i, (KeyUsage) null);
                nextKeyEntry = new KeyEntry(key, nextEntryId);
                certDefinition = nextKeyEntry.getCertDefinition();
                certDefinition.setArchived(Boolean.TRUE);
            }
            certDefinition.setUsage("Encryption");
            // index counts only the entries added, so a skipped key leaves no gap: with KeyCount 3
            // and Name2 equal to the default decryption key id, Key1 gets index 0 and Key3 gets
            // index 1.
            certDefinition.setIndex(new Integer(index++));
            keyEntries.add(nextKeyEntry);
        }
    }

    static void readKeys(ApfFile apf, List<KeyEntry> allKeyEntries) throws UserFatalException {
        String toMd = apf.getString("Password Token", "Keys MAC");
        byte sectionMd[] = apf.digestSection("Keys");
        // The stored digest is compared before any entry is parsed, so an altered section fails
        // instead of being read.
        if (!CryptoUtils.isEqual(sectionMd, Util.toByteArray(toMd))) {
            throw new UserFatalException("The 'Keys' section has been tampered");
        }
        int keyCount = apf.readInt("Keys", "KeyCount", true);
        if (keyCount < 0) {
            throw new UserFatalException("The entry 'KeyCount' in section 'Keys' contains a negative integer");
        }
        for (int i = 1; i <= keyCount; i++) {
            // The certificate is optional, and the Key Identifier entry is read only when it is
            // absent; one of the two must exist.
            X509Certificate certificate = apf.readCertificate("Keys", "Certificate" + i, false);
            String alias = null;
            if (certificate == null) {
                alias = apf.readString("Keys", "Key Identifier" + i, false);
                if (alias == null) {
                    throw new UserFatalException("The entries 'Certificate" + i + "' and 'Key Identifier" + i + "' in section 'Keys' are both missing; at least one must be be present");
                }
            }
            byte[] otherData = apf.readBytes("Keys", "Other Data" + i, true);
            CertDefinitionInfo certDefinition = null;
            try {
                // Other Data holds ASCII text that is parsed into the certificate definition, and
                // a parse failure becomes a fatal error naming the entry.
                certDefinition = new CertDefinitionInfo(Util.toASCIIString(otherData));
            } catch (ParseException exception) {
                throw new UserFatalException("The 'Other Data" + i + "' entry in section 'Keys' does not contain properly formatted Other Data", exception);
            }
            // Key usage is derived from the certificate, which may be null, together with the
            // definition, before the private key is decoded.
            KeyUsage keyUsage = KeyEntry.keyUsageFor(certificate, certDefinition);
            EntrustPrivateKey key = apf.readPrivateKey("Keys", "Private Key" + i, keyUsage);
            allKeyEntries.add(new KeyEntry(key, alias, certificate, certDefinition));
        }
    }

    static List<X509Certificate> readIntermediateCACertificates(ApfFile apf) throws UserFatalException {
        List<X509Certificate> intermediateCACertificates = null;
        String stringMd = apf.getString("Password Token", "Intermediate CA Certificates MAC", null);
        byte sectionMd[] = null;
        // A missing digest entry means the section was never written, so null is returned rather
        // than an empty list.
        if (stringMd == null) {
            return null;
        }
        sectionMd = apf.digestSection("Intermediate CA Certificates");
        if (!CryptoUtils.isEqual(sectionMd, Util.toByteArray(stringMd))) {
            throw new UserFatalException("The 'Intermediate CA Certificates' section has been tampered");
        }
        int certificateCount = apf.readInt("Intermediate CA Certificates", "CertificateCount", true);
        if (certificateCount < 0) {
            throw new UserFatalException("The entry 'CertificateCount' in section 'Intermediate CA Certificates' contains a negative integer");
        }
        // A count of zero gives an empty list, and every listed certificate entry is required.
        intermediateCACertificates = new ArrayList<X509Certificate>(certificateCount);
        for (int i = 1; i <= certificateCount; i++) {
            intermediateCACertificates.add(apf.readCertificate("Intermediate CA Certificates", "Certificate" + i, true));
        }
        return intermediateCACertificates;
    }

    static KeyEntry writePrivateKeys(ApfFile apf, List<KeyEntry> keyEntries) throws UserFatalException {
        KeyEntry userDecryptorEntry = null;
        int i = 0;

        for (KeyEntry keyEntry : keyEntries) {
            // Only 'Encryption' entries are written, renumbered from 1: for the entries [signing,
            // encryption A, encryption B], A becomes Key1, B becomes Key2 and KeyCount is 2.
            if ("Encryption".equals(keyEntry.getCertDefinition().getUsage())) {
                i++;
                // The returned entry is the last encryption entry written, or null if none
                // matched.
                userDecryptorEntry = keyEntry;
                byte[] derEncodedKeyWithParams = null;
                try {
                    // The finally block wipes the unscrambled bytes whether the write succeeds or
                    // throws.
                    derEncodedKeyWithParams = ProfileWriter.unscrambleKey(keyEntry.getKey());
                    apf.writePrivateKey("Private Keys", "Key" + i, derEncodedKeyWithParams);
                } catch (KeyException e) {
                    throw new UserFatalException("Unable to write keys to the Entrust Digital Identity store", e);
                } finally {
                    // key no longer needed
                    SecureUtils.wipe(derEncodedKeyWithParams);
                    derEncodedKeyWithParams = null;
                }
                // The name is written under the same number so that readPrivateKeys can pair it
                // with its key.
                apf.writeName("Certificate History", "Name" + i, keyEntry.getKeyIdentifier());
            }
        }

        // KeyCount is written after the loop because only then is the number of encryption entries
        // known.
        apf.putInt("Private Keys", "KeyCount", i);

        return userDecryptorEntry;
    }

    static void writeKeys(ApfFile apf, List<KeyEntry> keyEntries) throws UserFatalException {
        int nKeys = keyEntries.size(), i;

        // Unlike writePrivateKeys, every entry is written, so KeyCount is simply the list size.
        apf.putInt("Keys", "KeyCount", nKeys);

        for (i = 1; i <= nKeys; i++) {
            KeyEntry keyEntry = keyEntries.get(i - 1);
            byte[] derEncodedKeyWithParams = null;

            try {
                derEncodedKeyWithParams = ProfileWriter.unscrambleKey(keyEntry.getKey());
                apf.writePrivateKey("Keys", "Private Key" + i, derEncodedKeyWithParams);
            } catch (KeyException e) {
                throw new UserFatalException("Unable to write keys to the Entrust Digital Identity store", e);
            } finally {
                // key no longer needed
                SecureUtils.wipe(derEncodedKeyWithParams);
                derEncodedKeyWithParams = null;
            }

            // The identifier is always written, although readKeys reads it only when no
            // certificate entry exists.
            apf.writeString("Keys", "Key Identifier" + i, keyEntry.getKeyIdentifier());

            X509Certificate certificate = keyEntry.getCertificate();
            if (certificate != null) {
                apf.writeCertificate("Keys", "Certificate" + i, certificate);
            }
            apf.writeBytes("Keys", "Other Data" + i, keyEntry.getCertDefinition().encode());
        }

        // The digest is computed after every entry is written, so it covers the final section
        // contents that readKeys checks.
        apf.putString("Password Token", "Keys MAC", Util.toString(apf.digestSection("Keys"), ""));
    }

    static void writeIntermediateCACertificates(ApfFile apf, List<X509Certificate> intermediateCACertificates) throws UserFatalException {
        if (intermediateCACertificates == null) {
            return;
        }
        
        int certificateCount = intermediateCACertificates.size();
        
        // A null or empty list writes nothing, not even CertificateCount or the digest, so
        // readIntermediateCACertificates later returns null.
        if (certificateCount == 0) {
            return;
        }
        
        apf.putInt("Intermediate CA Certificates", "CertificateCount", certificateCount);

        for (int i = 1; i <= certificateCount; i++) {
            apf.writeCertificate("Intermediate CA Certificates", "Certificate" + i, intermediateCACertificates.get(i - 1));
        }

        // The digest is stored last so that it covers all certificate entries.
        apf.putString("Password Token", "Intermediate CA Certificates MAC", Util.toString(apf.digestSection("Intermediate CA Certificates"), ""));
    }

}
