/*
 * Sets up one CA, a signing identity and an encryption identity for the whole class, and packs
 * them into a password-protected PKCS#12 byte array. Each test starts from those bytes, mostly
 * through profile(), which imports them into a fresh profile file in the per-test temp directory.
 * The tests then read that profile back, or a copy written through another CredentialWriter, and
 * check the certificates and keys they recover against the minted originals. The minted values are
 * static and set once before any test, so tests read them and never change them.
 */
package com.solrator.toolkit.credentials;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrator.toolkit.KeyAndCertificateSource;
import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.keystore.CertStore;
import com.solrator.toolkit.keystore.KSIniFileCreator;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A user is imported from a PKCS#12 file minted here, written to a profile, logged in from the
 * file and from a stream, changes the password, is exported to PKCS#12 and seen as a key store.
 */
class CredentialsTest {

    /**
     * One string protects the minted file and its MAC, the profiles written from it, and the files
     * that bcPkcs12 builds.
     */
    static final String PWD = "Passw0rd!";
    /**
     * Set once by mint() and only read afterwards. Tests compare recovered certificates with these
     * by their DER encodings.
     */
    static X509Certificate ca, signCert, encCert;
    static KeyPair signKeys, encKeys;
    /**
     * Tests never consume these bytes directly; each wraps them in a new ByteArrayInputStream, so
     * the same file can be imported any number of times.
     */
    static byte[] p12;

    /**
     * JUnit gives each test its own directory, which is why profile names such as erin.epf can be
     * reused across tests without clashing.
     */
    @TempDir
    Path dir;

    /**
     * Runs once before all tests because RSA key generation is slow. Every other test depends on
     * the fields it fills.
     */
    @BeforeAll
    static void mint() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // All three pairs are 2048-bit RSA, and the decrypt check in the first test relies on them
        // being RSA.
        g.initialize(2048);
        KeyPair caKeys = g.generateKeyPair();
        signKeys = g.generateKeyPair();
        encKeys = g.generateKeyPair();
        // The CA is self-signed: subject, issuer and signing key are all its own. Serials run 1, 2
        // and 3, and the first test looks up the decryption key by issuer and serial 3, which is
        // encCert's serial.
        ca = cert("CN=Test CA", caKeys, "CN=Test CA", caKeys, 1, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign), true);
        signCert = cert("CN=Alice", signKeys, "CN=Test CA", caKeys, 2, new KeyUsage(KeyUsage.digitalSignature), false);
        encCert = cert("CN=Alice", encKeys, "CN=Test CA", caKeys, 3, new KeyUsage(KeyUsage.keyEncipherment), false);
        // Minted with BouncyCastle's PKCS#12 builder (PBES2 AES-256, as the JDK writes them).
        OutputEncryptor enc = new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC)
                .setProvider(new BouncyCastleProvider()).build(PWD.toCharArray());
        // Each certificate goes into its own password-encrypted bag, in the order signing,
        // encryption, CA.
        PKCS12PfxPduBuilder pfx = new PKCS12PfxPduBuilder();
        for (X509Certificate c : new X509Certificate[] {signCert, encCert, ca}) {
            pfx.addEncryptedData(enc, new JcaPKCS12SafeBagBuilder(c).build());
        }
        // The private keys go in as shrouded key bags, encrypted with the same encryptor, inside
        // plain data content.
        for (KeyPair k : new KeyPair[] {signKeys, encKeys}) {
            pfx.addData(new JcaPKCS12SafeBagBuilder(k.getPrivate(), enc).build());
        }
        // The MAC over the whole PDU is computed with the same password, so a reader given another
        // password fails the integrity check.
        p12 = pfx.build(new BcPKCS12MacCalculatorBuilder(), PWD.toCharArray()).getEncoded();
    }

    /**
     * Builds a v3 certificate signed by issuerKeys with SHA256withRSA. The subject key and the
     * signer differ except for the self-signed CA.
     */
    static X509Certificate cert(String subject, KeyPair keys, String issuer, KeyPair issuerKeys, int serial, KeyUsage ku,
            boolean isCa) throws Exception {
        // Validity starts one minute in the past so the certificate is valid at once even if
        // clocks differ slightly, and ends 86400000 ms (24 hours) later.
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial),
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L),
                new X500Name(subject), keys.getPublic());
        // Both key usage and basic constraints are marked critical, so a reader that cannot handle
        // them must reject the certificate.
        b.addExtension(Extension.keyUsage, true, ku);
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
        // Every certificate also gets a non-critical extension under this fixed identifier,
        // holding the boolean TRUE.
        b.addExtension(new ASN1ObjectIdentifier("2.16.840.1.114027.30.1"), false, ASN1Boolean.TRUE);
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
    }

    static SecureStringBuffer pwd(String s) {
        return new SecureStringBuffer(s);
    }

    /** Imports the PKCS#12 file and writes the user's profile; returns its path. */
    String profile(String name) throws Exception {
        // The writer is set before login, so importing the PKCS#12 data through PKCS12Reader also
        // writes the profile to path. Logging out afterwards leaves only the file behind.
        String path = dir.resolve(name).toString();
        User user = new User();
        user.setCredentialWriter(new FilenameProfileWriter(path, "pbeWithSHA256AndAES-CBC", 0));
        user.login(new PKCS12Reader(new ByteArrayInputStream(p12)), pwd(PWD));
        user.logout();
        return path;
    }

    @Test
    void profileWrittenAfterImportLogsInFromFileAndStream() throws Exception {
        String path = profile("alice.epf");
        // The same profile is read twice, once by file name and once as an open stream, and both
        // must give identical credentials.
        for (CredentialReader reader : new CredentialReader[] {new FilenameProfileReader(path),
                new StreamProfileReader(new FileInputStream(path))}) {
            User user = new User();
            user.login(reader, pwd(PWD));
            assertArrayEquals(signCert.getEncoded(), user.getVerificationCertificate().getEncoded());
            assertArrayEquals(encCert.getEncoded(), user.getEncryptionCertificate().getEncoded());
            assertArrayEquals(ca.getEncoded(), user.getCaCertificate().getEncoded());
            // Encrypts with the JDK under encCert's public key and decrypts with the toolkit's
            // provider. The key is fetched by issuer name and serial 3, so a byte that survives
            // the round trip shows the right private key was found.
            Cipher e = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
            e.init(Cipher.ENCRYPT_MODE, encCert.getPublicKey());
            Cipher d = Cipher.getInstance("RSA/ECB/PKCS1Padding", "Entrust");
            d.init(Cipher.DECRYPT_MODE, user.getUserPrivateKey((Name) user.getEncryptionCertificate().getIssuerDN(), BigInteger.valueOf(3)));
            assertArrayEquals(new byte[] {4}, d.doFinal(e.doFinal(new byte[] {4})));
            // The signing key comes from KeyAndCertificateSource, not from User directly. The
            // signature is checked with the JDK's default provider against signCert.
            KeyAndCertificateSource source = new KeyAndCertificateSource(user);
            Signature s = Signature.getInstance("SHA256withRSA", "Entrust");
            s.initSign((PrivateKey) source.getSigningKey());
            s.update(new byte[] {1, 2, 3});
            byte[] sig = s.sign();
            Signature v = Signature.getInstance("SHA256withRSA");
            v.initVerify(signCert.getPublicKey());
            v.update(new byte[] {1, 2, 3});
            assertTrue(v.verify(sig));
            user.logout();
        }
    }

    @Test
    void aesGcmProfileLogsInAndItsSigningKeySigns() throws Exception {
        String path = dir.resolve("grace.epf").toString();
        User user = new User();
        // Same import as profile(), but the profile uses the AES-GCM scheme with 5000 as the last
        // argument. Reading it back shows that this scheme round-trips too.
        user.setCredentialWriter(new FilenameProfileWriter(path, "pbeWithSHA256AndAES-GCM", 5000));
        user.login(new PKCS12Reader(new ByteArrayInputStream(p12)), pwd(PWD));
        user.logout();
        User back = new User();
        back.login(new FilenameProfileReader(path), pwd(PWD));
        Signature s = Signature.getInstance("SHA256withRSA", "Entrust");
        s.initSign((PrivateKey) new KeyAndCertificateSource(back).getSigningKey());
        s.update(new byte[] {1, 2, 3});
        Signature v = Signature.getInstance("SHA256withRSA");
        v.initVerify(back.getVerificationCertificate().getPublicKey());
        v.update(new byte[] {1, 2, 3});
        assertTrue(v.verify(s.sign()));
    }

    @Test
    void wrongPasswordAndTamperedProfileAreRefused() throws Exception {
        String path = profile("bob.epf");
        // A wrong password must be reported as a bad password, not as a fatal error.
        assertThrows(UserBadPasswordException.class, () -> new User().login(new FilenameProfileReader(path), pwd("wrong")));
        String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        // "Private Key1=" is 13 characters, so adding 20 lands on the seventh character of that
        // value. Flipping it to 'A', or to 'B' if it already is 'A', changes exactly one
        // character.
        int i = text.indexOf("Private Key1=") + 20;
        char c = text.charAt(i) == 'A' ? 'B' : 'A';
        Files.write(new File(path).toPath(), (text.substring(0, i) + c + text.substring(i + 1)).getBytes(StandardCharsets.UTF_8));
        // With the correct password, the altered key data must give UserFatalException. Tampering
        // is therefore reported differently from a bad password.
        assertThrows(UserFatalException.class, () -> new User().login(new FilenameProfileReader(path), pwd(PWD)));
    }

    @Test
    void passwordChangeRewritesTheProfile() throws Exception {
        String path = profile("carol.epf");
        User user = new User();
        user.login(new FilenameProfileReader(path), pwd(PWD));
        // A login from a profile does not keep a writer, so one pointing at the same path is set
        // before the change, letting changePassword rewrite the file.
        user.setCredentialWriter(new FilenameProfileWriter(path));
        // A wrong old password must be refused. The successful change below shows the profile was
        // still usable with PWD after that.
        assertThrows(UserBadPasswordException.class, () -> user.changePassword(pwd("wrong"), pwd("N3w-Passw0rd")));
        user.changePassword(pwd(PWD), pwd("N3w-Passw0rd"));
        user.logout();
        // After the change, the old password must fail on the rewritten file.
        assertThrows(UserBadPasswordException.class, () -> new User().login(new FilenameProfileReader(path), pwd(PWD)));
        User again = new User();
        again.login(new FilenameProfileReader(path), pwd("N3w-Passw0rd"));
        assertArrayEquals(encCert.getEncoded(), again.getEncryptionCertificate().getEncoded());
    }

    @Test
    void exportToPkcs12IsReadByTheJdkAndBack() throws Exception {
        User user = new User();
        String path = profile("dave.epf");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The writer is set before a login from a profile, not from a PKCS#12 file.
        user.setCredentialWriter(new PKCS12Writer(out, PKCS12Writer.SIGNING_AND_DECRYPTION_KEYS, 2000));
        user.login(new FilenameProfileReader(path), pwd(PWD));
        // Such a login writes nothing through the writer. Only the password change below produces
        // the export, under the new password.
        assertEquals(0, out.size());
        user.changePassword(pwd(PWD), pwd("Exp0rt-Passw0rd"));
        KeyStore jdk = KeyStore.getInstance("PKCS12");
        jdk.load(new ByteArrayInputStream(out.toByteArray()), "Exp0rt-Passw0rd".toCharArray());
        int keys = 0;
        // Counts only key entries, so certificate-only entries are not included in the count.
        for (String alias : Collections.list(jdk.aliases())) {
            keys += jdk.isKeyEntry(alias) ? 1 : 0;
        }
        // Both the signing key and the decryption key were exported, as
        // SIGNING_AND_DECRYPTION_KEYS asks.
        assertEquals(2, keys);
        User back = new User();
        back.login(new PKCS12Reader(new ByteArrayInputStream(out.toByteArray())), pwd("Exp0rt-Passw0rd"));
        assertArrayEquals(signCert.getEncoded(), back.getVerificationCertificate().getEncoded());
        // The exported chain holds just the one CA certificate.
        assertEquals(1, back.getCaCertificateChain().length);
    }

    @Test
    void exportToPkcs12NamesTheKeyWithTheFriendlyName() throws Exception {
        User user = new User();
        String path = profile("erin.epf");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the signing key is exported, and setFriendlyName gives it the name "erin".
        PKCS12Writer writer = new PKCS12Writer(out, PKCS12Writer.SIGNING_KEY, 2000);
        writer.setFriendlyName("erin", true);
        user.setCredentialWriter(writer);
        user.login(new FilenameProfileReader(path), pwd(PWD));
        user.changePassword(pwd(PWD), pwd("Exp0rt-Passw0rd"));
        KeyStore jdk = KeyStore.getInstance("PKCS12");
        jdk.load(new ByteArrayInputStream(out.toByteArray()), "Exp0rt-Passw0rd".toCharArray());
        // The exported file must contain exactly one entry, whose JDK alias is the friendly name.
        assertEquals(Collections.singletonList("erin"), Collections.list(jdk.aliases()));
    }

    @Test
    void keyStoreViewFromAKeyStoreIniFile() throws Exception {
        String ini = dir.resolve("ks.ini").toString();
        String friends = dir.resolve("friends.p12").toString();
        // A separate PKCS#12 certificate store holding the CA certificate under the alias
        // "friend". It is written to disk so that the ini file can refer to it.
        CertStore store = new CertStore(friends, pwd(PWD), true);
        store.addCertificate(new iaik.x509.X509Certificate(ca.getEncoded()), "friend");
        store.store();
        // The ini file ties the profile to the extra certificate store, and the whole file is
        // protected with PWD.
        KSIniFileCreator creator = new KSIniFileCreator(profile("erin.epf"));
        creator.addReadCertificateStore(friends, pwd(PWD));
        creator.store(ini, pwd(PWD));
        // Reading the stored ini file back gives a hash count of 10000, although the test never
        // sets one.
        assertEquals(10000, new KSIniFileCreator(ini, pwd(PWD)).getHashCount());
        // Loading the ini file as a key store exposes the profile's keys and certificates, and the
        // store's certificates under their own aliases.
        KeyStore ks = KeyStore.getInstance("Entrust");
        ks.load(new FileInputStream(ini), PWD.toCharArray());
        assertTrue(ks.isKeyEntry(EntrustKeyStore.SIGNING_KEY));
        assertTrue(ks.isKeyEntry(EntrustKeyStore.DECRYPTION_KEY));
        assertEquals(encCert, ks.getCertificate(EntrustKeyStore.ENCRYPTION_CERTIFICATE));
        assertEquals(ca, ks.getCertificate("friend"));
        // Six entries in total, including the keys, the encryption certificate and "friend"
        // checked above.
        assertEquals(6, ks.size());
    }

    /** A PKCS#12 file as BouncyCastle's key store writes it (keys under PKCS#12 3DES, as OpenSSL's legacy files). */
    static byte[] bcPkcs12(PrivateKey key, Certificate... chain) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
        // Loading with a null stream creates an empty store. The key and the file share PWD, as
        // PKCS12Reader expects.
        ks.load(null, null);
        ks.setKeyEntry("key", key, PWD.toCharArray(), chain);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, PWD.toCharArray());
        return out.toByteArray();
    }

    @Test
    void ecPkcs12WithThePublicKeyInItsPrivateKeyIsImported() throws Exception {
        // Uses an EC P-256 key while the CA stays RSA, so import must accept a signing key that is
        // not RSA.
        NativeTestPki pki = new NativeTestPki();
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair ec = g.generateKeyPair();
        iaik.x509.X509Certificate cert = pki.user("CN=Eve,O=Test", ec.getPublic(), KeyUsage.digitalSignature);
        User user = new User();
        // The chain is the user certificate followed by the CA, as written by bcPkcs12.
        user.login(new PKCS12Reader(new ByteArrayInputStream(bcPkcs12(ec.getPrivate(), cert, pki.caCert))), pwd(PWD));
        assertEquals(cert, user.getVerificationCertificate());
    }

    @Test
    void importWritesThroughAPkcs12WriterSetBeforeTheLogin() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        User user = new User();
        // Unlike the profile export above, importing from a PKCS#12 file writes through a writer
        // set before the login, under the password of that login.
        user.setCredentialWriter(new PKCS12Writer(out, PKCS12Writer.SIGNING_AND_DECRYPTION_KEYS, 2000));
        user.login(new PKCS12Reader(new ByteArrayInputStream(p12)), pwd(PWD));
        User back = new User();
        back.login(new PKCS12Reader(new ByteArrayInputStream(out.toByteArray())), pwd(PWD));
        assertArrayEquals(encCert.getEncoded(), back.getEncryptionCertificate().getEncoded());
    }

    @Test
    void jdkPkcs12KeyStoreReadsALegacyFileBesideTheProviders() throws Exception {
        KeyStore jdk = KeyStore.getInstance("PKCS12");
        // The JDK's own PKCS#12 store must read the file written by the other provider and return
        // an equal private key.
        jdk.load(new ByteArrayInputStream(bcPkcs12(signKeys.getPrivate(), signCert, ca)), PWD.toCharArray());
        assertEquals(signKeys.getPrivate(), jdk.getKey("key", PWD.toCharArray()));
        // PBES2 whose PBKDF2 parameters name no PRF (the default, HMAC-SHA1)
        jdk.load(new ByteArrayInputStream(p12), PWD.toCharArray());
        assertEquals(1, jdk.size());
    }

    @Test
    void boundPasswordLogsInUnattended() throws Exception {
        // Only the profile file from this call is used below; the stream built here carries the
        // bound password.
        String path = profile("frank.epf");
        ByteArrayOutputStream ual = new ByteArrayOutputStream();
        // Binds the password from the PKCS#12 import into a separate stream.
        new UALCreator(new PKCS12Reader(new ByteArrayInputStream(p12)), pwd(PWD)).bind(ual);
        User user = new User();
        // The login gets a null password; the reader takes what it needs from the profile stream
        // and the bound stream.
        user.login(new UALCredentialReader(new FileInputStream(path), new ByteArrayInputStream(ual.toByteArray())), null);
        assertArrayEquals(signCert.getEncoded(), user.getVerificationCertificate().getEncoded());
    }
}
