/*
 * Reads and writes a password-protected profile held in an INI file. A profile is loaded from a
 * stream or started empty. Its protection is then set: setProtection for a new profile,
 * configureProtection for values read from a file. Next the keys are unlocked from a password and
 * salt, or given directly, before any MAC or protected entry is used. Plain entries pass straight
 * to the INI file, while byte, certificate and private-key entries go through crypt for encryption
 * and entryMac for integrity, both bound to the section and entry name. The derived keys sit in
 * fields shared by every protected call until wipe or close clears them.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.SecureUtils;

import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The profile file (EPF): an INI file whose 'Password Token' section holds the salt, the password
 * token, the protection algorithm, the hash count and a CRC over them. From the password and the
 * salt, the hash count iterations of an extended hash give a MAC key, a cipher key and an IV.
 * Entries written as bytes, keys or certificates are encrypted with the cipher of the protection
 * algorithm and carry a MAC over section, name and cipher text, so a changed entry is detected;
 * plain entries (options, names) are covered by section MACs kept in the 'Password Token' section.
 */
final class ApfFile {

    /**
     * Name of the JCA provider every Mac and Cipher in this class is requested from; if it is not
     * installed those calls fail with a GeneralSecurityException.
     */
    private static final String ENTRUST = "Entrust";
    /**
     * Length of the entry MAC kept after the cipher text; the full HMAC is cut to this many bytes,
     * so a stored value shorter than this cannot be valid.
     */
    private static final int ENTRY_MAC_LENGTH = 16;

    /**
     * Holds every entry, plain or protected; close sets it to null, after which any entry access
     * fails.
     */
    private IniFile ini;

    /**
     * Set by configureProtection; picks the cipher transformation, the key and IV lengths, and the
     * GCM handling in crypt.
     */
    private String protectionAlgorithm;
    private int protectionType;
    /**
     * Iteration count for the extended hash; configureProtection accepts only values of 1 or more.
     */
    private int hashCount;
    /**
     * Either "SHA-256" or "SHA-1" as set here; it also selects HmacSHA256 or HmacSHA1 in mac.
     */
    private String digestAlgorithm;

    /**
     * Filled by unlockWithPassword or unlockWithProtectionKeys; null while the profile is locked,
     * which mac and crypt reject.
     */
    private byte[] macKey;
    private byte[] cipherKey;
    /**
     * Base IV, never used directly: crypt derives each entry's own IV from it.
     */
    private byte[] ivBuffer;

    /**
     * An empty profile, to be written.
     */
    ApfFile() {
        ini = new IniFile();
    }

    /**
     * A profile read from the stream; the stream is read to its end but not closed.
     */
    ApfFile(InputStream in) {
        ini = new IniFile(in);
    }

    // ---- protection

    /**
     * Checks a hash count given for a new profile: 0 stands for the default, any other count must
     * reach the minimum.
     */
    static void checkHashCount(int hashCount, int minimum) {
        // Example: with minimum 1000, counts of 0 and 1000 pass and 999 throws; negative counts
        // fail against any positive minimum.
        if (hashCount != 0 && hashCount < minimum) {
            throw new IllegalArgumentException("'hashCount' must be at least " + minimum + "; found = " + hashCount);
        }
    }

    /**
     * Sets the protection of a profile to be written; AES protection hashes with SHA-256, the
     * others with SHA-1.
     */
    void setProtection(String protectionAlgorithm, int protectionType, int hashCount) throws UserFatalException {
        // Only names with the AES prefix get SHA-256, e.g. "pbeWithSHA256AndAES-CBC"; any other
        // name, known or not, goes on with SHA-1 and is checked in configureProtection.
        configureProtection(protectionAlgorithm, protectionType, hashCount,
                protectionAlgorithm.startsWith("pbeWithSHA256AndAES-") ? "SHA-256" : "SHA-1");
    }

    /**
     * Sets the protection read from a profile's 'Password Token' section.
     */
    void configureProtection(String protectionAlgorithm, int protectionType, int hashCount, String digestAlgorithm)
            throws UserFatalException {
        // The id lookup also validates the name: an unknown name throws IllegalArgumentException,
        // reported as a fatal profile error.
        try {
            this.protectionType = EntrustProfileProtectionAlgorithms.getProtectionId(protectionAlgorithm);
        } catch (IllegalArgumentException e) {
            throw new UserFatalException("The 'MAC Algorithm' entry names an unknown algorithm: " + protectionAlgorithm, e);
        }
        // Rejects zero and negative counts read from a profile, unlike checkHashCount, where 0
        // stands for the default.
        if (hashCount < 1) {
            throw new UserFatalException("The 'HashCount' entry must be positive; found = " + hashCount);
        }
        // The name, count and digest are stored only once both checks have passed.
        this.protectionAlgorithm = protectionAlgorithm;
        this.hashCount = hashCount;
        this.digestAlgorithm = digestAlgorithm;
    }

    int getProtectionType() {
        return protectionType;
    }

    /**
     * Derives the MAC key, cipher key and IV from the password and the salt.
     */
    void unlockWithPassword(byte[] password, String salt) throws UserFatalException {
        // Declared outside the try so the finally block can wipe the password-and-salt input, the
        // raw derived bytes and the hasher on success and failure alike.
        byte[] input = null;
        byte[] output = null;
        ExtendedHasher hasher = null;
        try {
            // The protection must be set first: this digest and both lengths below come from
            // configureProtection, and an unset algorithm fails.
            hasher = new ExtendedHasher(digestAlgorithm);
            input = ExtendedHasher.concatenate(password, Util.toASCIIBytes(salt));
            hasher.setInput(input);
            int keyLength = cipherKeyLength();
            int ivLength = ivLength();
            // One output long enough for all three values; for AES-CBC that is 32 + 32 + 16 = 80
            // bytes, for AES-GCM 32 + 32 + 12 = 76.
            output = hasher.getOutput(32 + keyLength + ivLength, hashCount);
            // Old keys are wiped only after derivation succeeded, so a failing call leaves the
            // previous keys in place.
            wipeKeys();
            macKey = new byte[32];
            cipherKey = new byte[keyLength];
            ivBuffer = new byte[ivLength];
            // Layout: bytes 0-31 are the MAC key, the next keyLength bytes the cipher key, the
            // rest the IV; in the AES-CBC example, bytes 32-63 and 64-79.
            System.arraycopy(output, 0, macKey, 0, 32);
            System.arraycopy(output, 32, cipherKey, 0, keyLength);
            System.arraycopy(output, 32 + keyLength, ivBuffer, 0, ivLength);
        } catch (GeneralSecurityException e) {
            throw new UserFatalException("The profile protection keys cannot be derived", e);
        } finally {
            SecureUtils.wipe(input);
            SecureUtils.wipe(output);
            if (hasher != null) {
                hasher.wipe();
            }
        }
    }

    void setPassword(byte[] password, String salt) throws UserFatalException {
        unlockWithPassword(password, salt);
    }

    /**
     * Takes the protection keys as given instead of deriving them from a password.
     */
    void unlockWithProtectionKeys(byte[] hmacKey, byte[] cipherKey, byte[] ivBuffer) throws GeneralSecurityException {
        // The MAC key may have any non-empty length, but the cipher key and IV must match the
        // configured algorithm exactly, so the protection has to be set before this call.
        if (hmacKey == null || hmacKey.length == 0 || cipherKey == null || cipherKey.length != cipherKeyLength()
                || ivBuffer == null || ivBuffer.length != ivLength()) {
            throw new GeneralSecurityException("The protection keys do not fit the protection algorithm " + protectionAlgorithm);
        }
        // The earlier keys are wiped before being replaced, and clones are kept so the caller may
        // wipe its own arrays afterwards.
        wipeKeys();
        this.macKey = hmacKey.clone();
        this.cipherKey = cipherKey.clone();
        this.ivBuffer = ivBuffer.clone();
    }

    /**
     * The password token: the first tokenLength bytes of a MAC over the salt, as hex.
     */
    String computeToken(int tokenLength) throws UserFatalException {
        // The salt comes from the SaltValue entry of 'Password Token' (empty when absent), so it
        // must be stored there and the keys unlocked before the token is computed.
        byte[] mac = mac(Util.toASCIIBytes("Password Token:" + getString("Password Token", "SaltValue", "")));
        // Capped at the MAC length, 20 bytes with HmacSHA1 and 32 with HmacSHA256; e.g.
        // tokenLength 8 gives 8 bytes, written as 16 hex digits.
        byte[] token = new byte[Math.min(tokenLength, mac.length)];
        System.arraycopy(mac, 0, token, 0, token.length);
        return Util.toString(token, "");
    }

    String createToken(int tokenLength) throws UserFatalException {
        return computeToken(tokenLength);
    }

    /**
     * The CRC of the 'Password Token' values, as four hex digits.
     */
    static String computeTokenCrc(String salt, String token, int protection, int version, String macAlgorithm,
            int hashCount) {
        // The six values are joined with '|' and hashed as UTF-8, so changing any one of them, or
        // their order, changes the CRC.
        CRC32 crc = new CRC32();
        crc.update(Util.toUTF8Bytes(salt + "|" + token + "|" + protection + "|" + version + "|" + macAlgorithm + "|"
                + hashCount));
        // Keeps only the low 16 bits of the CRC32; e.g. a low half of 0x0ABC becomes "abc",
        // uppercased to "ABC".
        String s = Integer.toHexString((int) (crc.getValue() & 0xFFFF)).toUpperCase();
        // Left-pads with zeros to four digits, turning "ABC" into "0ABC".
        while (s.length() < 4) {
            s = '0' + s;
        }
        return s;
    }

    static String computeCrc(String salt, String token, int protection, int version, String macAlgorithm,
            int hashCount) {
        return computeTokenCrc(salt, token, protection, version, macAlgorithm, hashCount);
    }

    /**
     * A MAC over the entries of the section, in order.
     */
    byte[] digestSection(String section) throws UserFatalException {
        // The section name and each stored line are each followed by a newline, so renaming the
        // section or reordering, adding or dropping a line all change the MAC.
        StringBuffer sb = new StringBuffer(section).append('\n');
        for (Iterator i = ini.getSection(section).iterator(); i.hasNext();) {
            sb.append((String) i.next()).append('\n');
        }
        return mac(Util.toUTF8Bytes(sb.toString()));
    }

    byte[] getSectionBytes(String section) throws UserFatalException {
        return digestSection(section);
    }

    byte[] computeSectionMac(String section) throws UserFatalException {
        return digestSection(section);
    }

    // ---- plain entries

    String getString(String section, String key, boolean required) throws UserFatalException {
        // With required false, a missing entry yields null instead of an error.
        String value = ini.getString(section, key, null);
        if (value == null && required) {
            throw new UserFatalException("The entry '" + key + "' in section '" + section + "' is missing");
        }
        return value;
    }

    String getString(String section, String key) throws UserFatalException {
        return getString(section, key, true);
    }

    String getString(String section, String key, String defaultValue) {
        return ini.getString(section, key, defaultValue);
    }

    String readString(String section, String key, boolean required) throws UserFatalException {
        return getString(section, key, required);
    }

    String readName(String section, String key, boolean required) throws UserFatalException {
        return getString(section, key, required);
    }

    int getInt(String section, String key, boolean required) throws UserFatalException {
        String value = getString(section, key, required);
        // A missing optional entry reads as 0, the same as a stored 0.
        if (value == null) {
            return 0;
        }
        try {
            // Surrounding spaces are trimmed; any other non-digit text is a fatal error.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new UserFatalException("The entry '" + key + "' in section '" + section + "' is not an integer", e);
        }
    }

    int readInt(String section, String key, boolean required) throws UserFatalException {
        return getInt(section, key, required);
    }

    Vector getSection(String section) {
        return ini.getSection(section);
    }

    void putString(String section, String key, String value) {
        ini.putString(section, key, value);
    }

    void writeString(String section, String key, String value) {
        putString(section, key, value);
    }

    void writeName(String section, String key, String value) {
        putString(section, key, value);
    }

    void putInt(String section, String key, int value) {
        ini.putInt(section, key, value);
    }

    // ---- protected entries

    byte[] getBytes(String section, String key, boolean required) throws UserFatalException {
        String value = getString(section, key, required);
        if (value == null) {
            return null;
        }
        byte[] stored;
        try {
            // The stored form is Base64 of the cipher text followed by its truncated MAC.
            stored = Util.Base64Decode(Util.toASCIIBytes(value));
        } catch (Exception e) {
            throw new UserFatalException("The entry '" + key + "' in section '" + section + "' is not Base64 encoded", e);
        }
        // A value too short to hold a MAC cannot have been written by putBytes.
        if (stored.length < ENTRY_MAC_LENGTH) {
            throw new UserFatalException("The entry '" + key + "' in section '" + section + "' has been tampered");
        }
        byte[] cipherText = new byte[stored.length - ENTRY_MAC_LENGTH];
        byte[] storedMac = new byte[ENTRY_MAC_LENGTH];
        System.arraycopy(stored, 0, cipherText, 0, cipherText.length);
        System.arraycopy(stored, cipherText.length, storedMac, 0, ENTRY_MAC_LENGTH);
        // The MAC is checked before any decryption and covers section and key, so an entry copied
        // under another name or section fails here too.
        if (!CryptoUtils.isEqual(storedMac, entryMac(section, key, cipherText))) {
            throw new UserFatalException("The entry '" + key + "' in section '" + section + "' has been tampered");
        }
        try {
            // With AES-GCM the cipher text still starts with its 12-byte IV; crypt splits it off.
            return crypt(Cipher.DECRYPT_MODE, section, key, cipherText);
        } catch (GeneralSecurityException e) {
            throw new UserFatalException("The entry '" + key + "' in section '" + section + "' cannot be decrypted", e);
        }
    }

    byte[] readBytes(String section, String key, boolean required) throws UserFatalException {
        return getBytes(section, key, required);
    }

    void putBytes(String section, String key, byte[] value) throws UserFatalException {
        byte[] cipherText;
        try {
            cipherText = crypt(Cipher.ENCRYPT_MODE, section, key, value);
        } catch (GeneralSecurityException e) {
            throw new UserFatalException("The entry '" + key + "' in section '" + section + "' cannot be encrypted", e);
        }
        // The MAC covers the whole cipher text, including any GCM IV prefix, and is appended after
        // it, which is the layout getBytes expects.
        byte[] stored = ExtendedHasher.concatenate(cipherText, entryMac(section, key, cipherText));
        putString(section, key, Util.toASCIIString(Util.Base64Encode(stored, false)));
    }

    void writeBytes(String section, String key, byte[] value) throws UserFatalException {
        putBytes(section, key, value);
    }

    void writePrivateKey(String section, String key, byte[] encodedKey) throws UserFatalException {
        putBytes(section, key, encodedKey);
    }

    X509Certificate getCertificate(String section, String key, boolean required) throws UserFatalException {
        byte[] encoded = getBytes(section, key, required);
        if (encoded == null) {
            return null;
        }
        try {
            return new X509Certificate(encoded);
        } catch (Exception e) {
            throw new UserFatalException("The entry '" + key + "' in section '" + section
                    + "' does not contain a properly formatted X.509 Certificate", e);
        }
    }

    X509Certificate readCertificate(String section, String key, boolean required) throws UserFatalException {
        return getCertificate(section, key, required);
    }

    void putCertificate(String section, String key, X509Certificate certificate) throws UserFatalException {
        putBytes(section, key, certificate.toByteArray());
    }

    void writeCertificate(String section, String key, X509Certificate certificate) throws UserFatalException {
        putCertificate(section, key, certificate);
    }

    /**
     * Reads a PKCS#8 private key bound to the key usage; the decrypted encoding is wiped.
     */
    EntrustPrivateKey getPrivateKey(String section, String key, KeyUsage keyUsage) throws UserFatalException {
        // Always required: a missing key entry is a fatal error, never null.
        byte[] encoded = getBytes(section, key, true);
        try {
            return (EntrustPrivateKey) ConfinedPrivateKey.getExportableInstance(encoded, keyUsage);
        } catch (GeneralSecurityException e) {
            throw new UserFatalException("The entry '" + key + "' in section '" + section
                    + "' does not contain a properly formatted private key", e);
        } finally {
            // Wiped in finally, so the decrypted key bytes are cleared whether parsing succeeds or
            // fails.
            SecureUtils.wipe(encoded);
        }
    }

    EntrustPrivateKey readPrivateKey(String section, String key, KeyUsage keyUsage) throws UserFatalException {
        return getPrivateKey(section, key, keyUsage);
    }

    // ---- file

    void writeStream(OutputStream out) {
        ini.writeStream(out);
    }

    void wipe() {
        wipeKeys();
    }

    void close() {
        wipeKeys();
        // After close the profile cannot be read or written again; wipe instead keeps the entries
        // and only locks the profile.
        ini = null;
    }

    // ---- internals

    private void wipeKeys() {
        SecureUtils.wipe(macKey);
        SecureUtils.wipe(cipherKey);
        SecureUtils.wipe(ivBuffer);
        macKey = null;
        cipherKey = null;
        ivBuffer = null;
    }

    private byte[] mac(byte[] data) throws UserFatalException {
        // Locked means neither unlock method has run, or wipe or close has since cleared the keys.
        if (macKey == null) {
            throw new UserFatalException("The profile is locked; no password was given");
        }
        try {
            // The digest fixes the HMAC and so the MAC length: 32 bytes for SHA-256, 20 for SHA-1.
            Mac mac = Mac.getInstance("SHA-256".equals(digestAlgorithm) ? "HmacSHA256" : "HmacSHA1", ENTRUST);
            mac.init(new SecretKeySpec(macKey, mac.getAlgorithm()));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new UserFatalException("The profile MAC cannot be computed", e);
        }
    }

    private byte[] entryMac(String section, String key, byte[] cipherText) throws UserFatalException {
        byte[] mac = mac(ExtendedHasher.concatenate(Util.toUTF8Bytes(section + "\n" + key + "\n"), cipherText));
        // Both HMACs are longer than 16 bytes, so the truncation always has enough input.
        byte[] truncated = new byte[ENTRY_MAC_LENGTH];
        System.arraycopy(mac, 0, truncated, 0, ENTRY_MAC_LENGTH);
        return truncated;
    }

    /**
     * Each entry has its own IV, a MAC over the derived IV and the entry's name, so no two entries
     * of one profile share one. AES-GCM draws its own IV when encrypting: that IV heads the entry.
     */
    private byte[] crypt(int mode, String section, String key, byte[] data)
            throws GeneralSecurityException, UserFatalException {
        if (cipherKey == null) {
            throw new UserFatalException("The profile is locked; no password was given");
        }
        // Example: for AES-CBC the entry IV is the first 16 bytes of the HMAC over the base IV and
        // "section\nkey"; the HMAC's 20 or 32 bytes cover every IV length used here.
        byte[] entryIv = new byte[ivBuffer.length];
        System.arraycopy(mac(ExtendedHasher.concatenate(ivBuffer, Util.toUTF8Bytes(section + "\n" + key))), 0,
                entryIv, 0, entryIv.length);
        Cipher cipher = Cipher.getInstance(transformation(), ENTRUST);
        // The key algorithm is the transformation's first part, e.g. "DESede" from
        // "DESede/CBC/PKCS5Padding".
        SecretKeySpec k = new SecretKeySpec(cipherKey, transformation().substring(0, transformation().indexOf('/')));
        if (protectionAlgorithm.endsWith("GCM")) {
            if (mode == Cipher.DECRYPT_MODE) {
                // Decryption takes the IV from the first 12 bytes of the stored data, decrypts
                // only the rest, and checks a 128-bit tag.
                cipher.init(mode, k, new GCMParameterSpec(128, data, 0, entryIv.length));
                return cipher.doFinal(data, entryIv.length, data.length - entryIv.length);
            }
            // Every GCM encryption draws a fresh random IV over the derived one, so rewriting an
            // entry never reuses an IV with the same key.
            new SecureRandom().nextBytes(entryIv);
            cipher.init(mode, k, new GCMParameterSpec(128, entryIv));
            // The IV is put before the cipher text and tag, the layout the decrypt branch reads
            // back.
            return ExtendedHasher.concatenate(cipher.getIV(), cipher.doFinal(data));
        } else {
            // CBC ciphers use the derived per-entry IV in both directions, so an entry decrypts
            // with the IV it was written with.
            cipher.init(mode, k, new IvParameterSpec(entryIv));
        }
        return cipher.doFinal(data);
    }

    private String transformation() {
        if (protectionAlgorithm.equals(EntrustProfileProtectionAlgorithms.DES_CBC_AND_SHA1)) {
            return "DES/CBC/PKCS5Padding";
        } else if (protectionAlgorithm.equals(EntrustProfileProtectionAlgorithms.DES_EDE3_CBC_AND_SHA1)) {
            return "DESede/CBC/PKCS5Padding";
        } else if (protectionAlgorithm.equals(EntrustProfileProtectionAlgorithms.IDEA_CBC_AND_SHA1)) {
            return "IDEA/CBC/PKCS5Padding";
        } else if (protectionAlgorithm.equals("pbeWithSHA256AndAES-CBC")) {
            return "AES/CBC/PKCS5Padding";
        } else if (protectionAlgorithm.equals("pbeWithSHA256AndAES-GCM")) {
            return "AES/GCM/NoPadding";
        }
        // Any name not matched above, including others that configureProtection accepted, falls
        // back to CAST128.
        return "CAST128/CBC/PKCS5Padding";
    }

    private int cipherKeyLength() {
        // Both AES variants use 32-byte keys.
        if (protectionAlgorithm.startsWith("pbeWithSHA256AndAES-")) {
            return 32;
        }
        // The table gives bits; e.g. a 128-bit length yields a 16-byte key.
        return EntrustProfileProtectionAlgorithms.keyLengthOf(protectionAlgorithm) / 8;
    }

    private int ivLength() {
        if (protectionAlgorithm.equals("pbeWithSHA256AndAES-GCM")) {
            return 12;
        }
        // GCM uses a 12-byte IV, AES-CBC a 16-byte one, the other ciphers 8 bytes.
        return protectionAlgorithm.startsWith("pbeWithSHA256AndAES-") ? 16 : 8;
    }
}
