/*
 * Builds a throwaway RSA test PKI with BouncyCastle and hands each certificate to the toolkit as
 * an iaik X509Certificate. Each instance makes its own root key pair and a self-signed root, and
 * cert() issues leaf certificates that the root key signs. source() fills a
 * KeyAndCertificateSource directly with separate signing and encryption keys and a verifier built
 * on this instance's root. user() packs keys of the same kind into an in-memory PKCS#12 store and
 * logs a User in from it.
 */
package com.solrator.toolkit;

import com.solrator.toolkit.credentials.PKCS12Reader;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.CertVerifier;

import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** A test PKI minted with BouncyCastle: a root CA, signing, encryption and time-stamping certificates. */
public final class CmsPki {
    /**
     * Seeded from the clock and incremented once per certificate; the counter is static, so
     * serials stay distinct across all CmsPki instances in one JVM run.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());
    public final KeyPair rootKeys = keys();
    /**
     * Field order matters here: cert() reads rootKeys, so rootKeys must be set first. With ca set
     * to true, the root is self-signed, and its keyUsage argument of 0 is replaced by the
     * certificate-signing and CRL-signing bits.
     */
    public final X509Certificate root = cert("CN=CMS Root,O=Test", rootKeys, true, 0, null);

    /**
     * Each call makes a fresh 2048-bit RSA pair; checked JCA exceptions are rethrown unchecked so
     * that field initialisers can call this method.
     */
    public static KeyPair keys() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A certificate for the keys, issued by the root (self-signed if ca). */
    public X509Certificate cert(String dn, KeyPair k, boolean ca, int keyUsage, KeyPurposeId purpose) {
        try {
            long now = System.currentTimeMillis();
            // A CA certificate names itself as issuer; any other certificate names the root's DN,
            // to match the root key chosen below as signer.
            X500Name issuer = new X500Name(ca ? dn : "CN=CMS Root,O=Test");
            // Validity runs from one hour before now (3,600,000 ms) to one day after (86,400,000
            // ms), so small clock differences between issuing and checking do not make a
            // certificate invalid.
            JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(SERIAL.incrementAndGet()),
                new Date(now - 3600000L), new Date(now + 86400000L), new X500Name(dn), k.getPublic());
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
            b.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign : keyUsage));
            if (purpose != null) {
                b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(purpose));
            }
            PrivateKey signer = ca ? k.getPrivate() : rootKeys.getPrivate();
            return new X509Certificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)).getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A key and certificate source with its own signing and encryption keys, trusting the root. */
    public KeyAndCertificateSource source(String cn) throws Exception {
        KeyPair s = keys(), e = keys();
        X509Certificate sc = cert("CN=" + cn + " Signing,O=Test", s, false, KeyUsage.digitalSignature | KeyUsage.nonRepudiation, null);
        X509Certificate ec = cert("CN=" + cn + " Encryption,O=Test", e, false, KeyUsage.keyEncipherment, null);
        KeyAndCertificateSource kacs = new KeyAndCertificateSource(verifier());
        kacs.setSigningInfo(s.getPrivate(), sc);
        kacs.setEncryptionCertificate(ec);
        // The encryption certificate serves two roles: others encrypt to this source with it, and,
        // paired with its private key, it finds the key for decrypting.
        kacs.addDecryptionKeyInfo(e.getPrivate(), ec);
        kacs.setCaChain(new X509Certificate[] {root});
        return kacs;
    }

    /** A user logged in from a PKCS#12 file with its own signing and encryption keys. */
    public User user(String cn) throws Exception {
        return user(cn, keys());
    }

    /** A user as above whose signing key pair is the one given. */
    public User user(String cn, KeyPair s) throws Exception {
        KeyPair e = keys();
        KeyStore ks = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
        // Loading with null creates an empty keystore; this must happen before any entry can be
        // set.
        ks.load(null, null);
        // Both entries hold a chain of leaf then root and share the subject DN and the password
        // that is used to store the keystore and to log in.
        ks.setKeyEntry("sign", s.getPrivate(), "pw".toCharArray(), new Certificate[] {cert("CN=" + cn + ",O=Test", s, false, KeyUsage.digitalSignature, null), root});
        ks.setKeyEntry("enc", e.getPrivate(), "pw".toCharArray(), new Certificate[] {cert("CN=" + cn + ",O=Test", e, false, KeyUsage.keyEncipherment, null), root});
        ByteArrayOutputStream p12 = new ByteArrayOutputStream();
        ks.store(p12, "pw".toCharArray());
        User user = new User();
        user.login(new PKCS12Reader(new ByteArrayInputStream(p12.toByteArray())), new SecureStringBuffer("pw"));
        return user;
    }

    public CertVerifier verifier() throws Exception {
        return new CertVerifier(root, null, null);
    }
}
