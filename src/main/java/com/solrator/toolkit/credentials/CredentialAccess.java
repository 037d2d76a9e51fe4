package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

/**
 * [INTERNAL USE ONLY] How a {@link User} reaches the engine behind its credential reader and
 * writer: login, logout, password change, writing, and the keys and certificates read.
 */
public final class CredentialAccess {

    private CredentialAccess() {
    }

    /**
     * Reads the credential for the user; a reader whose stored password was renewed (unattended
     * login) writes it back.
     */
    public static void login(User user, CredentialReader reader, SecureStringBuffer password)
            throws UserFatalException, UserBadPasswordException, CertificateException {
        AbstractCredentialReader engine = reader.getVerifier();
        engine.login(user, password);
        try {
            engine.saveUpdatedPassword();
        } catch (java.io.FileNotFoundException e) {
            throw new UserFatalException("The unattended login file cannot be updated", e);
        }
    }

    /**
     * Writes a credential new to the logged-in user (an import) through the user's credential
     * writer, if set.
     */
    public static void writeNewCredential(User user, CredentialReader reader) throws UserFatalException {
        if (reader.getVerifier().isNewCredential() && user.getCredentialWriter() != null) {
            write(reader, user.getCredentialWriter());
        }
    }

    public static void logout(CredentialReader reader) {
        AbstractCredentialReader engine = reader.getVerifier();
        engine.close();
        engine.clear();
    }

    public static void changePassword(User user, CredentialReader reader, SecureStringBuffer newPassword)
            throws UserBadPasswordException, CertificateException {
        reader.getVerifier().changePassword(user, newPassword);
    }

    /**
     * Hands the credential to the writer and writes it.
     */
    public static void write(CredentialReader reader, CredentialWriter writer) throws UserFatalException {
        ProfileWriter w = writer.getWriter();
        w.setCredential(reader.getVerifier());
        w.write(reader.getVerifier().getStatus().getSigningEntry(), null, false);
    }

    /**
     * Hands the credential to the writer and tells it the old and the new password, before it
     * writes the credential under the new one (a token writer changes the token's PIN).
     */
    public static void setPasswords(CredentialReader reader, CredentialWriter writer, SecureStringBuffer oldPassword,
            SecureStringBuffer newPassword) throws UserFatalException, UserBadPasswordException {
        writer.getWriter().setCredential(reader.getVerifier());
        writer.getWriter().setPasswords(oldPassword, newPassword);
    }

    private static CredentialState state(CredentialReader reader) {
        return reader.getVerifier().getStatus();
    }

    public static PrivateKey getSigningKey(CredentialReader reader) {
        KeyEntry e = state(reader).getSigningEntry();
        return e == null ? null : e.getKey();
    }

    public static X509Certificate getVerificationCertificate(CredentialReader reader) {
        KeyEntry e = state(reader).getSigningEntry();
        return e == null ? null : e.getCertificate();
    }

    public static X509Certificate getEncryptionCertificate(CredentialReader reader) {
        KeyEntry e = state(reader).getDecryptionEntry();
        return e == null ? null : e.getCertificate();
    }

    /**
     * The private key whose certificate has the issuer and serial number, or null.
     */
    public static PrivateKey getPrivateKey(CredentialReader reader, Name issuer, BigInteger serialNumber) {
        KeyEntry e = state(reader).findKeyEntry(issuer, serialNumber);
        return e == null ? null : e.getKey();
    }

    public static X509Certificate getCertificate(CredentialReader reader, Name issuer, BigInteger serialNumber) {
        KeyEntry e = state(reader).findKeyEntry(issuer, serialNumber);
        return e == null ? null : e.getCertificate();
    }

    /** The user's certificates, in the order their keys were read. */
    public static List<X509Certificate> getCertificates(CredentialReader reader) {
        List<X509Certificate> certificates = new ArrayList<X509Certificate>();
        for (KeyEntry e : state(reader).getKeyEntries()) {
            if (e.getCertificate() != null) {
                certificates.add(e.getCertificate());
            }
        }
        return certificates;
    }

    public static X509Certificate getCaCertificate(CredentialReader reader) {
        return state(reader).getCaCertificate();
    }

    public static X509Certificate getRootCaCertificate(CredentialReader reader) {
        return state(reader).getRootCaCertificate();
    }

    public static List<X509Certificate> getIntermediateCaCertificates(CredentialReader reader) {
        return state(reader).getIntermediateCaCertificates();
    }

    public static Name getUserDN(CredentialReader reader) {
        return state(reader).getX500Name();
    }

    public static String getOption(CredentialReader reader, String name) {
        return state(reader).getOptions().getOption(name);
    }

    /**
     * Updates the user's signing (or encryption) key pair with the CA; the writer, if any,
     * writes the credential with the new key.
     */
    public static boolean updateKeys(User user, CredentialReader reader, CredentialWriter writer, boolean signing)
            throws UserNotLoggedInException, UserFatalException {
        return CmpTransactionEngine.updateUserKeys(user, reader.getVerifier(), writer, signing);
    }

    /** Whether the certificate is due for a key update. */
    public static boolean keyUpdateRequired(X509Certificate certificate) {
        return CmpTransactionEngine.keyUpdateRequired(certificate);
    }
}
