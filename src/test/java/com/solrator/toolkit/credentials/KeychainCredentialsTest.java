/*
 * Each test points the native keychain layer at its own temp directory through a system property,
 * then initialises it, so keychain contents do not carry over between tests. Identities reach the
 * keychain either by importing a user through KeychainCredentialWriter or by putting a key and
 * certificate in directly. They come back either as certificates grouped by hand or through
 * KeychainIdentities.findIdentities. Logins go through KeychainCredentialReader, and the keys it
 * yields are used with the toolkit's provider or directly with JniKeychain.
 */
package com.solrator.toolkit.credentials;

import static org.junit.jupiter.api.Assertions.*;

import com.solrator.toolkit.User;
import com.solrator.toolkit.keychain.JniKeychain;
import com.solrator.toolkit.keychain.KeychainKey;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.x509.X509Certificate;

import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x509.KeyUsage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs: a user's identity written to the keychain (stand-in) and read back from it; the keychain's
 * identities found and grouped, and a keychain user's RSA keys used through the provider.
 */
class KeychainCredentialsTest {

    @TempDir
    Path dir;

    @Test
    void identityWrittenToTheKeychainLogsTheUserIn() throws Exception {
        // Must be set before initializeKeychain, which is called next, so that the keychain's
        // files go to this test's directory.
        System.setProperty("native.standin.dir", dir.toString());
        JniKeychain.initializeKeychain();
        // The writer is set before the import, so the signing and encryption certificates with
        // their keys land in the keychain under the name "dave".
        User imported = TokenCredentialsTest.importedUser(new NativeTestPki(), new KeychainCredentialWriter("dave"));
        X509Certificate verification = imported.getVerificationCertificate();
        imported.logout();

        // Exactly the two certificates written above: the keychain starts empty for this test.
        X509Certificate[] mine = JniKeychain.getMyCertificates();
        assertEquals(2, mine.length);
        KeychainIdentity identity = null;
        // Builds one identity by hand: the first certificate creates it and the second is added to
        // it, each with the chain the keychain builds for it.
        for (X509Certificate cert : mine) {
            KeychainCertificateAndKeyInfo info = new KeychainCertificateAndKeyInfo(cert, JniKeychain.buildCertificateChain(cert));
            if (identity == null) {
                identity = new KeychainIdentity(info);
            } else {
                identity.addCertificateAndKeyInfo(info);
            }
        }
        assertFalse(identity.isUnverifiedIdentity());

        User user = new User();
        user.login(new KeychainCredentialReader(identity), new SecureStringBuffer("unused"));
        assertArrayEquals(verification.getEncoded(), user.getVerificationCertificate().getEncoded());
        // The reader's signing key is a keychain key, not a software key. Its signature is made
        // below by JniKeychain directly.
        KeychainPrivateKey key = (KeychainPrivateKey) CredentialAccess.getSigningKey(user.getCredentialReader());
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(new byte[] {4, 5, 6});
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(verification.getPublicKey());
        verifier.update(new byte[] {4, 5, 6});
        // createSignature gets a SHA-256 digest that was already computed, yet the JDK checks it
        // as an ordinary SHA256withRSA signature over the raw bytes. The round trip therefore
        // shows the digest is signed in the form that SHA256withRSA verification expects.
        assertTrue(verifier.verify(JniKeychain.createSignature(key, digest)));
        user.logout();
    }

    @Test
    void keychainIdentitiesAreFoundAndTheirRsaKeysSignAndDecryptThroughTheProvider() throws Exception {
        System.setProperty("native.standin.dir", dir.toString());
        JniKeychain.initializeKeychain();
        NativeTestPki pki = new NativeTestPki();
        // Alice's identity goes in through the writer.
        TokenCredentialsTest.importedUser(pki, new KeychainCredentialWriter("alice")).logout();
        KeyPair bob = NativeTestPki.rsa();
        // Bob's key and certificate go in directly, with no chain, and the returned handle is
        // closed at once.
        KeychainKey.importPrivateKeyAndCert(bob.getPrivate(), "bob", pki.user("CN=Bob,O=Test", bob.getPublic(),
                KeyUsage.digitalSignature), null, false, "RSA", null).close();

        // Alice's two certificates form one identity, Bob's certificate another
        KeychainIdentities identities = KeychainIdentities.findIdentities(new KeychainSearchFilter(new KeychainCertFilter[0]));
        assertEquals(2, identities.size());
        KeychainIdentity alice = null;
        for (KeychainIdentity identity : identities) {
            // Alice's signing and encryption certificates share one identity, and Bob's single
            // certificate makes the other. The loop also keeps Alice's identity for the login.
            assertEquals(identity.getName().contains("Alice") ? 2 : 1, identity.getCertificateAndKeyInfo().size());
            alice = identity.getName().contains("Alice") ? identity : alice;
        }

        User user = new User();
        user.login(new KeychainCredentialReader(alice), new SecureStringBuffer("unused"));
        byte[] data = {7, 8, 9};
        // Signing goes through the toolkit's provider and verification through the JDK, so the
        // keychain signature must be standard PKCS#1.
        Signature signer = Signature.getInstance("SHA256withRSA", "Entrust");
        signer.initSign(user.getSigningKey());
        signer.update(data);
        Signature verifier = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        verifier.initVerify(user.getVerificationCertificate().getPublicKey());
        verifier.update(data);
        assertTrue(verifier.verify(signer.sign()));
        Cipher encrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        encrypt.init(Cipher.ENCRYPT_MODE, user.getEncryptionCertificate().getPublicKey());
        Cipher decrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding", "Entrust");
        decrypt.init(Cipher.DECRYPT_MODE, user.getDecryptionKey());
        assertArrayEquals(data, decrypt.doFinal(encrypt.doFinal(data)));

        // a signature the keychain does not make, and a certificate whose key the keychain lacks, are refused
        assertThrows(InvalidKeyException.class, () -> Signature.getInstance("MD5withRSA", "Entrust").initSign(user.getSigningKey()));
        Signature orphan = Signature.getInstance("SHA256withRSA", "Entrust");
        // The CA certificate was only ever part of a chain, so the keychain holds no key for it.
        // Starting to sign still succeeds, and the failure comes at sign().
        orphan.initSign(KeychainPrivateKey.getInstance(pki.caCert));
        orphan.update(data);
        assertThrows(SignatureException.class, orphan::sign);
        user.logout();
    }

    @Test
    void aKeychainContainerIdWithANonNumericFieldFallsBackToTheSubjectName() throws Exception {
        System.setProperty("native.standin.dir", dir.toString());
        JniKeychain.initializeKeychain();
        NativeTestPki pki = new NativeTestPki();
        // Each container id has a non-numeric field in a place where a number is read, 'x'. Both
        // must fall back instead of failing.
        for (String containerId : new String[] {"4|x|2|3|carol", "1|20|x|carol"}) {
            X509Certificate cert = pki.user("CN=Carol,O=Test", NativeTestPki.rsa().getPublic(), KeyUsage.digitalSignature);
            KeychainCertProperties properties = new KeychainCertProperties(cert);
            // Writing the properties stores the container id against the certificate, where the
            // next line reads it back.
            properties.setKeychainContainerName(containerId);
            properties.write();
            // No chain is given, only the certificate.
            ContainerName name = new KeychainCertificateAndKeyInfo(cert, null).getContainerName();
            assertTrue(name instanceof FallbackContainerName);
            // The fallback name matches on the certificate's subject DN string.
            assertTrue(name.matches(cert.getSubjectDN().toString()));
        }
    }
}
