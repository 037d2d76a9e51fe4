/*
 * Builds small certificate hierarchies in memory with BouncyCastle and checks what
 * CertVerifier.validate returns or throws for each. A test mints a self-signed root through cert()
 * and puts every issuing CA into the graph returned by CertificateGraph.Graph(), where the
 * verifier can find it. Only the root is passed to the CertVerifier constructor, as the anchor.
 * The graph keeps what was added across calls, so certificates from earlier tests stay in it.
 * cert(), keyPair() and name() are package-visible, so the LDAPS and revocation tests mint their
 * certificates the same way and draw serials from the same SERIAL counter.
 */
package com.solrator.toolkit.x509;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solrator.toolkit.Trustmanager;
import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.exceptions.ExtensionException;
import com.solrator.toolkit.exceptions.LifespanException;
import com.solrator.toolkit.x509.certstore.CertificateGraph;
import com.solrator.toolkit.x509.policies.ClientSettings;

import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.GeneralSubtree;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.NameConstraints;
import org.bouncycastle.asn1.x509.PolicyConstraints;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

/** Chain validation through CertVerifier with a test PKI minted by BouncyCastle. */
class CertVerifierTest {

    /**
     * Milliseconds in one day; every validity window below is NOW plus or minus whole days.
     */
    private static final long DAY = 86400000L;
    /**
     * Captured once when the class loads, so all certificates of a run share one reference time.
     */
    private static final long NOW = System.currentTimeMillis();
    /**
     * Incremented before each use, so the first serial issued is 1001 and no serial repeats within
     * the JVM, across all three test classes.
     */
    private static final AtomicLong SERIAL = new AtomicLong(1000);

    /**
     * A fresh 256-bit EC key pair per call; cert() signs with SHA256withECDSA, so every signer key
     * must be EC.
     */
    private static KeyPair keys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        return g.generateKeyPair();
    }

    /** The DN in the RDN order of its RFC 2253 string read backwards, as directories expect. */
    static X500Name name(String dn) {
        return X500Name.getInstance(new X500Principal(dn).getEncoded());
    }

    /**
     * Package-visible access to keys() for the other test classes.
     */
    static KeyPair keyPair() throws Exception {
        return keys();
    }

    /**
     * Mints a v3 certificate and returns it as an IAIK X509Certificate by re-parsing its DER
     * encoding. signer and issuerKey are independent: the authority key identifier is taken from
     * issuerKey, the signature from signer. This lets a test name a real issuer but sign with an
     * unrelated key. from and to are epoch milliseconds for notBefore and notAfter.
     */
    static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey signer,
        PublicKey issuerKey, boolean ca, long from, long to, Extension... extra) throws Exception {
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name(issuer),
            BigInteger.valueOf(SERIAL.incrementAndGet()), new Date(from), new Date(to), name(subject), key);
        JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
        // Basic constraints and key usage are both critical. A CA gets keyCertSign and cRLSign,
        // while an end entity gets only digitalSignature, so it carries neither the CA flag nor
        // keyCertSign.
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        b.addExtension(Extension.keyUsage, true,
            new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign : KeyUsage.digitalSignature));
        b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(key));
        b.addExtension(Extension.authorityKeyIdentifier, false, u.createAuthorityKeyIdentifier(issuerKey));
        // Extra extensions, such as name constraints, policies or alternative names, are added
        // after the four fixed ones.
        for (Extension e : extra) {
            b.addExtension(e);
        }
        return new X509Certificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)).getEncoded());
    }

    @Test
    void validatesAChainUpToTheRootAndRefusesBrokenOnes() throws Exception {
        // other is an unrelated key, used below to forge a signature and to key a certificate
        // issued under the leaf.
        KeyPair rk = keys(), ik = keys(), lk = keys(), other = keys();
        X509Certificate root = cert("CN=Root,O=CV", rk.getPublic(), "CN=Root,O=CV", rk.getPrivate(), rk.getPublic(), true, NOW - DAY, NOW + DAY);
        X509Certificate inter = cert("CN=Inter,O=CV", ik.getPublic(), "CN=Root,O=CV", rk.getPrivate(), rk.getPublic(), true, NOW - DAY, NOW + DAY);
        X509Certificate leaf = cert("CN=Leaf,O=CV", lk.getPublic(), "CN=Inter,O=CV", ik.getPrivate(), ik.getPublic(), false, NOW - DAY, NOW + DAY);
        // Only the intermediate and the leaf go into the graph; the root reaches the verifier as
        // its anchor. The leaf is added too because the last case below names it as an issuer.
        CertificateGraph.Graph().addCertificate(inter);
        CertificateGraph.Graph().addCertificate(leaf);
        CertVerifier verifier = new CertVerifier(root, null, null);

        // The chain comes back anchored first: index 0 is the root, 1 the intermediate and 2 the
        // leaf.
        X509Certificate[] chain = verifier.validate(leaf);
        assertEquals(3, chain.length);
        assertEquals(root, chain[0]);
        assertEquals(leaf, chain[2]);

        // Valid from three days before NOW to one day before it, so it has expired while every
        // other property still holds.
        assertThrows(LifespanException.class, () -> verifier.validate(cert("CN=Old,O=CV", lk.getPublic(),
            "CN=Inter,O=CV", ik.getPrivate(), ik.getPublic(), false, NOW - 3 * DAY, NOW - DAY)));
        // right issuer name, wrong key
        assertThrows(CertificationRootException.class, () -> verifier.validate(cert("CN=Forged,O=CV",
            lk.getPublic(), "CN=Inter,O=CV", other.getPrivate(), ik.getPublic(), false, NOW - DAY, NOW + DAY)));
        // issued by an end-entity certificate
        assertThrows(ExtensionException.class, () -> verifier.validate(cert("CN=Sub,O=CV", other.getPublic(),
            "CN=Leaf,O=CV", lk.getPrivate(), lk.getPublic(), false, NOW - DAY, NOW + DAY)));
    }

    @Test
    void enforcesTheNameConstraintsOfAnIssuer() throws Exception {
        KeyPair rk = keys(), nk = keys(), lk = keys();
        X509Certificate root = cert("CN=NCRoot,O=CV", rk.getPublic(), "CN=NCRoot,O=CV", rk.getPrivate(), rk.getPublic(), true, NOW - DAY, NOW + DAY);
        // The intermediate permits only DNS names within example.com and excludes nothing.
        X509Certificate ca = cert("CN=NC,O=CV", nk.getPublic(), "CN=NCRoot,O=CV", rk.getPrivate(), rk.getPublic(), true, NOW - DAY, NOW + DAY,
            new Extension(Extension.nameConstraints, true, new NameConstraints(new GeneralSubtree[] {
                new GeneralSubtree(new GeneralName(GeneralName.dNSName, "example.com"))}, null).getEncoded()));
        CertificateGraph.Graph().addCertificate(ca);
        CertVerifier verifier = new CertVerifier(root, null, null);

        assertEquals(3, verifier.validate(leafWithDns("www.example.com", ca, nk, lk)).length);
        assertThrows(ExtensionException.class, () -> verifier.validate(leafWithDns("www.other.org", ca, nk, lk)));
    }

    @Test
    void refusesAChainWhosePolicyTreeEmptiesAtTheLeafWhenAPolicyIsRequired() throws Exception {
        KeyPair rk = keys(), ik = keys(), lk = keys();
        X509Certificate root = cert("CN=PolRoot,O=CV", rk.getPublic(), "CN=PolRoot,O=CV", rk.getPrivate(), rk.getPublic(), true, NOW - DAY, NOW + DAY);
        // The CA asserts only 2.5.29.32.0, while the client accepts only 1.2.3.4.2, so the outcome
        // turns on the policy the leaf asserts.
        X509Certificate ca = cert("CN=Pol,O=CV", ik.getPublic(), "CN=PolRoot,O=CV", rk.getPrivate(), rk.getPublic(), true, NOW - DAY, NOW + DAY,
            policies("2.5.29.32.0"));
        CertificateGraph.Graph().addCertificate(ca);
        ClientSettings settings = new ClientSettings();
        // set(0, …) replaces the first entry of the settings' acceptable policy list rather than
        // appending one.
        settings.getAcceptablePolicyOids().set(0, new ObjectID("1.2.3.4.2"));
        settings.getBusinessControlFlags().setValue(new byte[] {(byte) 0x80}); // require an explicit policy
        CertVerifier verifier = new CertVerifier(root, null, settings);

        // The leaf asserting the accepted OID yields three certificates. One asserting 1.2.3.4.1,
        // or no policy at all, leaves nothing acceptable at the leaf and must be refused, since an
        // explicit policy is required.
        assertEquals(3, verifier.validate(cert("CN=P2,O=CV", lk.getPublic(), "CN=Pol,O=CV", ik.getPrivate(), ik.getPublic(), false,
            NOW - DAY, NOW + DAY, policies("1.2.3.4.2"))).length);
        assertThrows(ExtensionException.class, () -> verifier.validate(cert("CN=P1,O=CV", lk.getPublic(), "CN=Pol,O=CV",
            ik.getPrivate(), ik.getPublic(), false, NOW - DAY, NOW + DAY, policies("1.2.3.4.1"))));
        assertThrows(ExtensionException.class, () -> verifier.validate(cert("CN=NoPolicy,O=CV", lk.getPublic(), "CN=Pol,O=CV",
            ik.getPrivate(), ik.getPublic(), false, NOW - DAY, NOW + DAY)));
    }

    @Test
    void keepsARequiredExplicitPolicyThatALaterIssuerWouldRelax() throws Exception {
        KeyPair rk = keys(), ik = keys(), lk = keys();
        X509Certificate root = cert("CN=PcRoot,O=CV", rk.getPublic(), "CN=PcRoot,O=CV", rk.getPrivate(), rk.getPublic(), true, NOW - DAY, NOW + DAY);
        // The CA's policy constraints would demand an explicit policy only after three more
        // certificates. With just the leaf below the CA, that count is never reached, so only the
        // client's own flag can refuse the Pc1 leaf.
        X509Certificate ca = cert("CN=Pc,O=CV", ik.getPublic(), "CN=PcRoot,O=CV", rk.getPrivate(), rk.getPublic(), true, NOW - DAY, NOW + DAY,
            policies("2.5.29.32.0"), new Extension(Extension.policyConstraints, true,
                new PolicyConstraints(BigInteger.valueOf(3), BigInteger.valueOf(3)).getEncoded()));
        CertificateGraph.Graph().addCertificate(ca);
        ClientSettings settings = new ClientSettings();
        settings.getAcceptablePolicyOids().set(0, new ObjectID("1.2.3.4.2"));
        settings.getBusinessControlFlags().setValue(new byte[] {(byte) 0x80}); // require an explicit policy
        CertVerifier verifier = new CertVerifier(root, null, settings);

        // The accepting case shows the CA's constraint does not break a valid chain; the Pc1 case
        // shows the client requirement still applies despite the CA's looser count.
        assertEquals(3, verifier.validate(cert("CN=Pc2,O=CV", lk.getPublic(), "CN=Pc,O=CV", ik.getPrivate(), ik.getPublic(), false,
            NOW - DAY, NOW + DAY, policies("1.2.3.4.2"))).length);
        assertThrows(ExtensionException.class, () -> verifier.validate(cert("CN=Pc1,O=CV", lk.getPublic(), "CN=Pc,O=CV",
            ik.getPrivate(), ik.getPublic(), false, NOW - DAY, NOW + DAY, policies("1.2.3.4.1"))));
    }

    @Test
    void keepsARequiredExplicitPolicyWhenAnIssuerOnlyInhibitsPolicyMapping() throws Exception {
        KeyPair rk = keys(), ik = keys(), lk = keys();
        X509Certificate root = cert("CN=PmRoot,O=CV", rk.getPublic(), "CN=PmRoot,O=CV", rk.getPrivate(), rk.getPublic(), true, NOW - DAY, NOW + DAY);
        // The CA's constraint sets only inhibitPolicyMapping and leaves requireExplicitPolicy
        // null. The required explicit policy must still reject the leaf asserting 1.2.3.4.1.
        CertificateGraph.Graph().addCertificate(cert("CN=Pm,O=CV", ik.getPublic(), "CN=PmRoot,O=CV", rk.getPrivate(), rk.getPublic(), true,
            NOW - DAY, NOW + DAY, policies("2.5.29.32.0"), new Extension(Extension.policyConstraints, true,
                new PolicyConstraints(null, BigInteger.valueOf(3)).getEncoded())));
        ClientSettings settings = new ClientSettings();
        settings.getAcceptablePolicyOids().set(0, new ObjectID("1.2.3.4.2"));
        settings.getBusinessControlFlags().setValue(new byte[] {(byte) 0x80}); // require an explicit policy

        assertThrows(ExtensionException.class, () -> new CertVerifier(root, null, settings).validate(cert("CN=Pm1,O=CV",
            lk.getPublic(), "CN=Pm,O=CV", ik.getPrivate(), ik.getPublic(), false, NOW - DAY, NOW + DAY, policies("1.2.3.4.1"))));
    }

    @Test
    void keepsTheNarrowerPermittedSubtreeWhenALowerCaPermitsABroaderOne() throws Exception {
        KeyPair rk = keys(), ak = keys(), bk = keys(), lk = keys();
        X509Certificate root = cert("CN=NIRoot,O=CV", rk.getPublic(), "CN=NIRoot,O=CV", rk.getPrivate(), rk.getPublic(), true, NOW - DAY, NOW + DAY);
        // The path is root, then NIA permitting a.example.com, then NIB permitting the broader
        // example.com.
        CertificateGraph.Graph().addCertificate(cert("CN=NIA,O=CV", ak.getPublic(), "CN=NIRoot,O=CV", rk.getPrivate(), rk.getPublic(), true,
            NOW - DAY, NOW + DAY, permits("a.example.com")));
        CertificateGraph.Graph().addCertificate(cert("CN=NIB,O=CV", bk.getPublic(), "CN=NIA,O=CV", ak.getPrivate(), ak.getPublic(), true,
            NOW - DAY, NOW + DAY, permits("example.com")));

        assertEquals(4, new CertVerifier(root, null, null).validate(cert("CN=www.a.example.com,O=CV", lk.getPublic(), "CN=NIB,O=CV",
            bk.getPrivate(), bk.getPublic(), false, NOW - DAY, NOW + DAY, new Extension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.dNSName, "www.a.example.com")).getEncoded()))).length);
    }

    @Test
    void trustManagerFindsACertificateByKeyIdentifierPastOnesWithoutOne() throws Exception {
        KeyPair k = keys();
        // wanted is self-signed and, being made by cert(), carries a subject key identifier.
        X509Certificate wanted = cert("CN=SKI,O=CV", k.getPublic(), "CN=SKI,O=CV", k.getPrivate(), k.getPublic(), true, NOW - DAY, NOW + DAY);
        CertificateGraph.Graph().addCertificate(wanted);
        // certificates without a key identifier are added until one stands ahead of it in the graph
        do {
            // These are built straight from the builder, so they have no extensions and hence no
            // key identifier. The condition walks getCertificates() up to wanted and loops while
            // every earlier entry has extension 2.5.29.14. Being a do-while, the loop adds at
            // least one certificate, even when the prefix before wanted is empty.
            CertificateGraph.Graph().addCertificate(new X509Certificate(new JcaX509v3CertificateBuilder(name("CN=SKI,O=CV"),
                BigInteger.valueOf(SERIAL.incrementAndGet()), new Date(NOW - DAY), new Date(NOW + DAY), name("CN=NoSKI,O=CV"),
                k.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").build(k.getPrivate())).getEncoded()));
        } while (Arrays.stream(CertificateGraph.Graph().getCertificates()).takeWhile(c -> !c.equals(wanted))
            .allMatch(c -> c.getExtensionValue("2.5.29.14") != null));

        // The lookup key is the raw identifier bytes of wanted. The assertion holds only if
        // getCertificate reaches wanted past the earlier certificates that lack the extension.
        byte[] ski = ((SubjectKeyIdentifier) wanted.getExtension(SubjectKeyIdentifier.oid)).get();
        assertEquals(wanted, new Trustmanager().getCertificate(ski));
    }

    /**
     * Critical name constraints that permit one DNS subtree and exclude none.
     */
    private static Extension permits(String dns) throws Exception {
        return new Extension(Extension.nameConstraints, true, new NameConstraints(new GeneralSubtree[] {
            new GeneralSubtree(new GeneralName(GeneralName.dNSName, dns))}, null).getEncoded());
    }

    /**
     * Non-critical certificate policies naming a single policy OID, with no qualifiers.
     */
    private static Extension policies(String oid) throws Exception {
        return new Extension(Extension.certificatePolicies, false,
            new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(oid))).getEncoded());
    }

    /**
     * An end entity issued under CN=NC,O=CV whose DNS subject alternative name is dns; its subject
     * CN repeats the same name.
     */
    private static X509Certificate leafWithDns(String dns, X509Certificate ca, KeyPair caKeys, KeyPair keys) throws Exception {
        return cert("CN=" + dns + ",O=CV", keys.getPublic(), "CN=NC,O=CV", caKeys.getPrivate(), caKeys.getPublic(), false,
            NOW - DAY, NOW + DAY, new Extension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.dNSName, dns)).getEncoded()));
    }
}
