/*
 * Holds importedUser, shared with the keychain and single-login tests, which imports a fresh
 * two-key PKCS#12 identity through whatever writer it is given. The main test writes that identity
 * onto a SoftHSM token, logs in from the token, and checks signing, raw and PSS signatures,
 * decryption, and token-made DESede and imported AES keys, all through the toolkit's provider. It
 * then changes the password through a TokenWriter and checks that only the new PIN opens the
 * token. One library connection is shared by every step and closed at the end.
 */
package com.solrator.toolkit.credentials;

import static org.junit.jupiter.api.Assertions.*;

import com.solrator.toolkit.User;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.pkcs11.SoftHsm;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs: initialise a PKCS#11 token with a user's credentials, log in from it, sign on it. */
class TokenCredentialsTest {

    /**
     * Protects the PKCS#12 file built by importedUser and becomes the PIN of the token the user is
     * written to; the single-login test also hands it to the agent.
     */
    static final String PWD = "Token-Pass-1";

    @TempDir
    Path dir;

    /** A user logged in from a PKCS#12 file with a signing and an encryption key, written by the writer. */
    static User importedUser(NativeTestPki pki, CredentialWriter writer) throws Exception {
        // New signing and encryption keys on each call. Both certificates share the subject Alice
        // and the chain's CA.
        KeyPair sign = NativeTestPki.rsa();
        KeyPair enc = NativeTestPki.rsa();
        KeyStore ks = KeyStore.getInstance("PKCS12", new org.bouncycastle.jce.provider.BouncyCastleProvider());
        ks.load(null, null);
        // Two key entries, each with the chain user certificate then CA. Key and file share PWD,
        // which is also the login password below.
        ks.setKeyEntry("sign", sign.getPrivate(), PWD.toCharArray(), new Certificate[] {
            pki.user("CN=Alice,O=Test", sign.getPublic(), KeyUsage.digitalSignature), pki.caCert });
        ks.setKeyEntry("enc", enc.getPrivate(), PWD.toCharArray(), new Certificate[] {
            pki.user("CN=Alice,O=Test", enc.getPublic(), KeyUsage.keyEncipherment), pki.caCert });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, PWD.toCharArray());
        User user = new User();
        // The writer must be set before login, so the import writes the credentials through it.
        user.setCredentialWriter(writer);
        user.login(new PKCS12Reader(new ByteArrayInputStream(out.toByteArray())), new SecureStringBuffer(PWD));
        // The user is still logged in; callers log out once they have read what they need.
        return user;
    }

    @Test
    void initialisedTokenLogsTheUserInAndSignsOnIt() throws Exception {
        NativeTestPki pki = new NativeTestPki();
        PKCS11LibraryConnection connection = new PKCS11LibraryConnection(SoftHsm.module());
        JNIPKCS11 p11 = connection.getJNIPKCS11();
        long free = -1;
        // Keeps the last uninitialised slot, the one the initializer turns into alice-token.
        for (long slot : p11.getSlotList(true).getSlotIDs())
            if (!p11.getTokenInfo(slot).isFlagSet(com.solrator.toolkit.pkcs11.TokenInfo.CKF_TOKEN_INITIALIZED)) free = slot;

        User imported = importedUser(pki, new TokenInitializer(free, connection, new SecureStringBuffer(SoftHsm.SO_PIN),
                "alice-token", dir.toString(), "alice"));
        Certificate verification = imported.getVerificationCertificate();
        imported.logout();

        User user = new User();
        // The token is found again by its label, so the slot id found earlier is not needed.
        user.login(new TokenReader(connection, SoftHsm.slotOf(p11, "alice-token")), new SecureStringBuffer(PWD));
        assertArrayEquals(verification.getEncoded(), user.getVerificationCertificate().getEncoded());
        assertArrayEquals(pki.caCert.getEncoded(), user.getCaCertificate().getEncoded());
        // the token keys sign and decrypt through the provider
        Signature signer = Signature.getInstance("SHA256withRSA", "Entrust");
        signer.initSign(CredentialAccess.getSigningKey(user.getCredentialReader()));
        signer.update(new byte[] {1, 2, 3});
        Signature verifier = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        verifier.initVerify(verification.getPublicKey());
        verifier.update(new byte[] {1, 2, 3});
        assertTrue(verifier.verify(signer.sign()));
        // NONEwithRSA pads the three bytes as given without wrapping them in a digest. Decrypting
        // that signature with the public key under PKCS#1 padding in SunJCE gives back exactly {1,
        // 2, 3}.
        Signature raw = Signature.getInstance("NONEwithRSA", "Entrust");
        raw.initSign(CredentialAccess.getSigningKey(user.getCredentialReader()));
        raw.update(new byte[] {1, 2, 3});
        Cipher opener = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        opener.init(Cipher.DECRYPT_MODE, verification.getPublicKey());
        assertArrayEquals(new byte[] {1, 2, 3}, opener.doFinal(raw.sign()));
        // The PSS parameters must be set before initSign. The same Signature object is then reused
        // for verification after initVerify.
        Signature pss = Signature.getInstance("RSAPSS", "Entrust");
        pss.setParameter(new com.solrator.toolkit.security.crypto.rsa.RsaPssParameterSpec());
        pss.initSign(CredentialAccess.getSigningKey(user.getCredentialReader()));
        pss.update(new byte[] {1, 2, 3});
        byte[] pssSignature = pss.sign();
        pss.initVerify(verification.getPublicKey());
        pss.update(new byte[] {1, 2, 3});
        assertTrue(pss.verify(pssSignature));
        Cipher encrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        encrypt.init(Cipher.ENCRYPT_MODE, user.getEncryptionCertificate().getPublicKey());
        Cipher decrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding", "Entrust");
        decrypt.init(Cipher.DECRYPT_MODE, user.getDecryptionKey());
        assertArrayEquals(new byte[] {4, 5, 6}, decrypt.doFinal(encrypt.doFinal(new byte[] {4, 5, 6})));

        // a DESede key made on the token encrypts through the provider
        long session = p11.getTemporarySession(SoftHsm.slotOf(p11, "alice-token"));
        // A DESede key created on the token is wrapped as a provider key. It keeps the session and
        // the slot it lives in.
        TokenSymmetricKey des3 = new TokenSymmetricKey(connection, session, p11.create3DESKey(session),
                SoftHsm.slotOf(p11, "alice-token"));
        Cipher tokenCipher = Cipher.getInstance("DESede/CBC/PKCS5Padding", "Entrust");
        tokenCipher.init(Cipher.ENCRYPT_MODE, des3, new IvParameterSpec(new byte[8]));
        byte[] encrypted = tokenCipher.doFinal(new byte[] {7, 8, 9});
        Cipher soft = Cipher.getInstance("DESede/CBC/PKCS5Padding", "SunJCE");
        // Reads the token key's value out so SunJCE can decrypt with it using the same all-zero
        // 8-byte IV.
        soft.init(Cipher.DECRYPT_MODE, new SecretKeySpec(p11.get3DESKeySecure(session, des3.getObjectHandle()).getEncoded(),
                "DESede"), new IvParameterSpec(new byte[8]));
        assertArrayEquals(new byte[] {7, 8, 9}, soft.doFinal(encrypted));
        // Re-init resets the cipher. Split input, 3 bytes through update and 5 through doFinal,
        // gives 8 bytes of plaintext. With PKCS5 padding that is two 8-byte blocks, and SunJCE
        // must recover the bytes joined in order.
        tokenCipher.init(Cipher.ENCRYPT_MODE, des3, new IvParameterSpec(new byte[8]));
        tokenCipher.update(new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, soft.doFinal(tokenCipher.doFinal(new byte[] {4, 5, 6, 7, 8})));
        // an AES key put on the token by softhsm2-util encrypts through the provider
        byte[] aes = "0123456789abcdef".getBytes();
        // softhsm2-util runs as a child process and puts a 16-byte AES key on alice-token with
        // label "aes". The zero exit status is asserted before the key is looked up.
        assertEquals(0, new ProcessBuilder("softhsm2-util", "--import", Files.write(dir.resolve("aes.key"), aes).toString(), "--aes",
                "--token", "alice-token", "--label", "aes", "--id", "0a", "--pin", PWD).inheritIO().start().waitFor());
        long aesHandle = 0;
        // Scans every object on the session for the label. If none matches, the handle stays 0.
        for (long h : p11.getAllObjectHandles(session))
            if ("aes".equals(p11.getLabel(session, h))) aesHandle = h;
        tokenCipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "Entrust");
        tokenCipher.init(Cipher.ENCRYPT_MODE, new TokenSymmetricKey(connection, session, aesHandle, SoftHsm.slotOf(p11, "alice-token")),
                new IvParameterSpec(new byte[16]));
        soft = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
        // The key bytes written to the file are the same ones SunJCE decrypts with, under the same
        // all-zero 16-byte IV.
        soft.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aes, "AES"), new IvParameterSpec(new byte[16]));
        assertArrayEquals(new byte[] {7, 8, 9}, soft.doFinal(tokenCipher.doFinal(new byte[] {7, 8, 9})));

        // a TokenWriter keeps the identity on the token: a password change sets the token's PIN
        user.setCredentialWriter(new TokenWriter());
        user.changePassword(new SecureStringBuffer(PWD), new SecureStringBuffer("Token-Pass-2"));
        user.logout();
        User again = new User();
        again.login(new TokenReader(connection, SoftHsm.slotOf(p11, "alice-token")), new SecureStringBuffer("Token-Pass-2"));
        assertArrayEquals(verification.getEncoded(), again.getVerificationCertificate().getEncoded());
        again.logout();

        // After the change, the old PIN must be refused as a bad password, not as a fatal error.
        assertThrows(com.solrator.toolkit.exceptions.UserBadPasswordException.class, () -> new User().login(
                new TokenReader(connection, SoftHsm.slotOf(p11, "alice-token")), new SecureStringBuffer(PWD)));
        connection.closeConnection();
    }
}
