/*
 * Mints a self-signed RSA CA per instance and user certificates signed by it, returned as iaik
 * certificates, for tests that feed native stores and tokens. The field initializers run in order:
 * name, key pair, then CA certificate, which needs both, so moving caCert above the others would
 * leave it issuing with nulls. Both rsa() and issue() wrap any checked exception in
 * IllegalStateException, so field initializers and callers need no throws clause.
 */
package com.solrator.toolkit.credentials;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** A CA and its user certificates, minted with BouncyCastle, for the native-credential tests. */
final class NativeTestPki {

    /**
     * Counts instances across the JVM, so each new PKI gets a distinct CA name.
     */
    private static int count;

    /** Each PKI has a CA of its own name. */
    final String CA = "CN=Native Test CA " + (++count) + ",O=Test";
    /**
     * Generated while the object is built, so every instance has its own CA key.
     */
    final KeyPair caKeys = rsa();
    /**
     * Issue is given -1 as keyUsage, which selects the CA branch, and serial 1.
     */
    final iaik.x509.X509Certificate caCert = issue(CA, caKeys.getPublic(), CA, caKeys.getPrivate(), -1, 1);

    /**
     * A fresh 2048-bit RSA pair on every call; tests use it for both CA and user keys.
     */
    static KeyPair rsa() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A certificate of this CA for the subject, with the key usage bits given (KeyUsage constants). */
    iaik.x509.X509Certificate user(String subject, PublicKey key, int keyUsage) {
        // The serial is System.nanoTime(), so certificates issued one after another by the same CA
        // get different serials.
        return issue(subject, key, CA, caKeys.getPrivate(), keyUsage, System.nanoTime());
    }

    private iaik.x509.X509Certificate issue(String subject, PublicKey key, String issuer, PrivateKey signer,
                                                   int keyUsage, long serial) {
        try {
            long now = System.currentTimeMillis();
            JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial),
                    new Date(now - 60000), new Date(now + 86400000L), new X500Name(subject), key);
            // A negative keyUsage marks a CA certificate: critical basic constraints with CA set,
            // plus keyCertSign and cRLSign. User certificates get only the critical key usage
            // given, with no basic constraints.
            if (keyUsage < 0) {
                b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
                b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
            } else {
                b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
            }
            byte[] der = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)).getEncoded();
            // Re-parses the DER encoding, so the iaik certificate holds exactly the bytes that
            // were signed.
            return new iaik.x509.X509Certificate(der);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
