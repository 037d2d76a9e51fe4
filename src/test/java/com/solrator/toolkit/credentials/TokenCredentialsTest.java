package com.solrator.toolkit.credentials;

import static org.junit.jupiter.api.Assertions.*;

import com.solrator.toolkit.User;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.pkcs11.SoftHsm;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs: initialise a PKCS#11 token with a user's credentials, log in from it, sign on it. */
class TokenCredentialsTest {

    static final String PWD = "Token-Pass-1";

    @TempDir
    Path dir;

    /** A user logged in from a PKCS#12 file with a signing and an encryption key. */
    static User importedUser(NativeTestPki pki) throws Exception {
        KeyPair sign = NativeTestPki.rsa();
        KeyPair enc = NativeTestPki.rsa();
        KeyStore ks = KeyStore.getInstance("PKCS12", new org.bouncycastle.jce.provider.BouncyCastleProvider());
        ks.load(null, null);
        ks.setKeyEntry("sign", sign.getPrivate(), PWD.toCharArray(), new Certificate[] {
            pki.user("CN=Alice,O=Test", sign.getPublic(), KeyUsage.digitalSignature), pki.caCert });
        ks.setKeyEntry("enc", enc.getPrivate(), PWD.toCharArray(), new Certificate[] {
            pki.user("CN=Alice,O=Test", enc.getPublic(), KeyUsage.keyEncipherment), pki.caCert });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, PWD.toCharArray());
        User user = new User();
        user.login(new PKCS12Reader(new ByteArrayInputStream(out.toByteArray())), new SecureStringBuffer(PWD));
        return user;
    }

    @Test
    void initialisedTokenLogsTheUserInAndSignsOnIt() throws Exception {
        NativeTestPki pki = new NativeTestPki();
        PKCS11LibraryConnection connection = new PKCS11LibraryConnection(SoftHsm.module());
        JNIPKCS11 p11 = connection.getJNIPKCS11();
        long free = -1;
        for (long slot : p11.getSlotList(true).getSlotIDs())
            if (!p11.getTokenInfo(slot).isFlagSet(com.solrator.toolkit.pkcs11.TokenInfo.CKF_TOKEN_INITIALIZED)) free = slot;

        User imported = importedUser(pki);
        imported.setCredentialWriter(new TokenInitializer(free, connection, new SecureStringBuffer(SoftHsm.SO_PIN),
                "alice-token", dir.toString(), "alice"));
        Certificate verification = imported.getVerificationCertificate();
        imported.logout();

        User user = new User();
        user.login(new TokenReader(connection, SoftHsm.slotOf(p11, "alice-token")), new SecureStringBuffer(PWD));
        assertArrayEquals(verification.getEncoded(), user.getVerificationCertificate().getEncoded());
        assertArrayEquals(pki.caCert.getEncoded(), user.getCaCertificate().getEncoded());
        TokenRSAPrivateKey key = (TokenRSAPrivateKey) CredentialAccess.getSigningKey(user.getCredentialReader());
        long session = p11.getTemporarySession(key.getSlotID());
        p11.signInit(session, 0x40L /* CKM_SHA256_RSA_PKCS */, key.getObjectHandle());
        byte[] signature = p11.sign(session, new byte[] {1, 2, 3});
        p11.releaseTemporarySession(key.getSlotID(), session);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(verification.getPublicKey());
        verifier.update(new byte[] {1, 2, 3});
        assertTrue(verifier.verify(signature));

        // a TokenWriter keeps the identity on the token: a password change sets the token's PIN
        user.setCredentialWriter(new TokenWriter());
        user.changePassword(new SecureStringBuffer(PWD), new SecureStringBuffer("Token-Pass-2"));
        user.logout();
        User again = new User();
        again.login(new TokenReader(connection, SoftHsm.slotOf(p11, "alice-token")), new SecureStringBuffer("Token-Pass-2"));
        assertArrayEquals(verification.getEncoded(), again.getVerificationCertificate().getEncoded());
        again.logout();

        assertThrows(com.solrator.toolkit.exceptions.UserBadPasswordException.class, () -> new User().login(
                new TokenReader(connection, SoftHsm.slotOf(p11, "alice-token")), new SecureStringBuffer(PWD)));
        connection.closeConnection();
    }
}
