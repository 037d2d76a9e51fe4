/*
 * Holds a profile's bytes, name, path and online and roaming flags along with secret byte arrays.
 * Each secret getter returns a fresh copy XORed with a random 16-byte key that belongs to the
 * instance.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.Entrust;

final class ELIInformation {

    private boolean m_isRoaming;
    private boolean m_offline;

    private byte[] m_profileBytes;
    private String m_profileName;
    private String m_profilePath;

    private byte[] m_userKey;
    private byte[] m_password;

    private byte[] m_passKeyParams;
    private byte[] m_passKey;

    /**
     * The constructor fills this once from the default secure random source, and every secret
     * getter XORs against this same key.
     */
    private byte[] m_obfuscationKey = new byte[16];

    /**
     * Builds a new array in which each byte is the secret byte XORed with the key byte at the same
     * index. For example, 0x5A ^ 0x0F gives 0x55, and XORing again with one key restores the
     * input.
     */
    private byte[] deobfuscate(byte[] in_pbtSecret, byte[] in_pbtKey) {
        int iSecretLength = in_pbtSecret.length;
        byte[] pbtRet = new byte[iSecretLength];

        for(int i=0; i<iSecretLength; i++) {
            pbtRet[i] = (byte) (in_pbtSecret[i] ^ in_pbtKey[i]);
        }
           return pbtRet;
    }

    byte[] getProfile() { return m_profileBytes; }

    boolean isRoaming() { return m_isRoaming; }

    boolean isOnline() { return !m_offline; }

    /**
     * A profile counts as a token exactly when no pass key is held.
     */
    boolean isProfileToken() { return !isProfileEPF(); }

    boolean isProfileEPF() { return m_passKey != null; }

    String getProfileName() { return m_profileName; }

    byte[] getPassword() {
        return deobfuscate(m_password, m_obfuscationKey);
    }

    String getProfilePath() {
        return m_profilePath;
    }

    byte[] getUserKey() {
        return deobfuscate(m_userKey, m_obfuscationKey);
    }

    byte[] getPassKeyParams() {
        return deobfuscate(m_passKeyParams, m_obfuscationKey);
    }

    byte[] getPassKey() {
        return deobfuscate(m_passKey, m_obfuscationKey);
    }


    ELIInformation() throws UserFatalException {

        try {
            // Any failure of the random source is rethrown as UserFatalException, so no instance
            // exists without its key.
            Entrust.getDefaultSecureRandomInstance().nextBytes(m_obfuscationKey);
        } catch (Exception e) {
            throw new UserFatalException("Unable to initialize ELI", e);
        }

    }
}
