/*
 * Builds an in-memory PKI: an RSA CA, a rogue self-signed CA, a CRL served over HTTP that revokes
 * serial 99, and users logged in from generated PKCS#12 files. It then runs TLS connections
 * between JDK and IAIK peers whose key and trust managers come from the toolkit's provider. serve
 * listens on a daemon thread for one connection, requires a client certificate and echoes the
 * client's line plus the client's principal name, so a successful exchange as Alice returns ALICE.
 * mint must run first: cert reads keys and http, and user reads ca and caKeys.
 */
package com.solrator.toolkit.x509.jsse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrator.toolkit.CmsPki;
import com.solrator.toolkit.User;
import com.solrator.toolkit.credentials.EntrustKeyStore;
import com.solrator.toolkit.credentials.PKCS12Reader;
import com.solrator.toolkit.ssl.EntrustChainVerifier;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.directory.JNDIDirectory;
import com.solrator.toolkit.x509.jsse.provider.EntrustJSSEProvider;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import iaik.security.jsse.provider.IAIKJSSEProvider;

import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import servers.HttpFileServer;

/**
 * TLS between the JDK's TLS peers on this machine, with the trust and key managers of the
 * toolkit's JSSE provider built from logged-in users, through the SSL client API with the
 * toolkit's chain verifier, and through the older com.sun.net.ssl factories.
 */
class TlsTest {

    /**
     * The TLS listener binds here and clients connect here; when it is not localhost, cert adds it
     * as a second subject alternative name.
     */
    static final String HOST = System.getProperty("servers.tls.host", "localhost");
    static final String PWD = "Passw0rd!";
    /**
     * Shared base for every validity window and for the CRL's dates.
     */
    static final long NOW = System.currentTimeMillis();
    /**
     * Serial the CRL lists as revoked; the revoked-server case issues a certificate with this same
     * serial.
     */
    static final BigInteger REVOKED = BigInteger.valueOf(99);
    /**
     * The toolkit's provider comes before the JDK's and serves the TLS ciphers; its AES-GCM makes
     * its own nonce when encrypting, which TLS cannot use, so the peers agree on a CBC suite.
     */
    static final String[] SUITES = {"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256"};

    static HttpFileServer http;
    /**
     * caKeys signs what the CA issues; keys is the one pair whose public key every end-entity
     * certificate and the rogue CA carry.
     */
    static KeyPair caKeys, keys;
    static X509Certificate ca, rogueCa, serverCert;
    /**
     * SunJSSE server context reused by several tests, with the JDK's key manager and the toolkit's
     * trust manager.
     */
    static SSLContext server;
    static User alice;
    /** What the server answers Alice. */
    static String ALICE;

    @BeforeAll
    static void mint() throws Exception {
        // Both must be registered before any getInstance call below names ENTRUST_JSSE or
        // IAIK_JSSE.
        Security.addProvider(new EntrustJSSEProvider());
        Security.addProvider(new IAIKJSSEProvider());
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        caKeys = g.generateKeyPair();
        keys = g.generateKeyPair();
        http = new HttpFileServer();
        // Serial 1; cert gives it caKeys' public key because isCa is true and subject equals
        // issuer.
        ca = cert("CN=TLS CA,O=TLS", "CN=TLS CA,O=TLS", caKeys, 1, true);
        // Self-signed with keys under another name, so chains ending here never reach ca.
        rogueCa = cert("CN=Rogue CA,O=TLS", "CN=Rogue CA,O=TLS", keys, 2, true);
        // Issued under the CA's name, valid from a minute before NOW to an hour after, and signed
        // by caKeys so it verifies against ca.
        X509v2CRLBuilder crl = new X509v2CRLBuilder(new X500Name("CN=TLS CA,O=TLS"), new Date(NOW - 60000));
        crl.setNextUpdate(new Date(NOW + 3600000));
        crl.addCRLEntry(REVOKED, new Date(NOW - 30000), CRLReason.keyCompromise);
        // Published at /ca.crl, the URL each end-entity certificate's distribution point names.
        http.put("/ca.crl", crl.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())).getEncoded());
        // Serial 10 for Alice's signing certificate; user adds one, so 11 for her encryption one.
        alice = user("CN=Alice,O=TLS", 10);
        // Built from the verification certificate's subject so it matches the peer name the server
        // prints after "hello".
        ALICE = "hello " + alice.getVerificationCertificate().getSubjectX500Principal().getName();
        // Serial 20; it carries keys' public key, matching the private key stored with it below.
        serverCert = cert("CN=Server,O=TLS", "CN=TLS CA,O=TLS", caKeys, 20, false);
        // the JDK's TLS peer: its own key manager, the toolkit's trust manager over a plain key store
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading with nulls creates an empty in-memory store.
        ks.load(null, null);
        // Chain is server certificate then CA; the entry password must match the one given to
        // kmf.init.
        ks.setKeyEntry("server", keys.getPrivate(), PWD.toCharArray(), new Certificate[] {serverCert, ca});
        ks.setCertificateEntry("ca", ca);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, PWD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "ENTRUST_JSSE");
        tmf.init(ks);
        server = SSLContext.getInstance("TLS", "SunJSSE");
        server.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    }

    @AfterAll
    static void stop() {
        http.close();
    }

    /**
     * Issues a certificate valid from a minute before NOW for 86400000 ms (one day). The public
     * key is the signer's only for a self-signed CA; any other certificate gets keys' public key
     * whoever signs it. End-entity certificates also get subject alternative names and a CRL
     * distribution point pointing at http's /ca.crl.
     */
    static X509Certificate cert(String subject, String issuer, KeyPair signer, long serial, boolean isCa) throws Exception {
        PublicKey key = isCa && subject.equals(issuer) ? signer.getPublic() : keys.getPublic();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial),
            new Date(NOW - 60000), new Date(NOW + 86400000L), new X500Name(subject), key);
        // Both critical; CAs get keyCertSign and cRLSign, end entities digitalSignature and
        // keyEncipherment, the latter used by RSA key exchange.
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(isCa ? KeyUsage.keyCertSign | KeyUsage.cRLSign
            : KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        if (!isCa) {
            GeneralName dns = new GeneralName(GeneralName.dNSName, "localhost");
            // Always DNS localhost; a HOST such as "tlshost" adds a second DNS name, while one
            // made only of digits, dots and colons is added as an iPAddress name.
            b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(HOST.equals("localhost") ? new GeneralName[] {dns}
                : new GeneralName[] {dns, new GeneralName(HOST.matches("[0-9.:]+") ? GeneralName.iPAddress : GeneralName.dNSName, HOST)}));
            // Non-critical, so the certificate stays usable where distribution points are not
            // read.
            b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {new DistributionPoint(
                new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, http.url("/ca.crl")))),
                null, null)}));
        }
        return new JcaX509CertificateConverter().getCertificate(
            b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate())));
    }

    /** A user with signing and encryption certificates from the CA, logged in from a PKCS#12 file. */
    static User user(String dn, long serial) throws Exception {
        KeyStore p12 = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
        p12.load(null, null);
        // Both entries hold keys' private key with certificates that differ only in serial (serial
        // and serial + 1), each chained to ca.
        p12.setKeyEntry("sign", keys.getPrivate(), PWD.toCharArray(), new Certificate[] {cert(dn, "CN=TLS CA,O=TLS", caKeys, serial, false), ca});
        p12.setKeyEntry("enc", keys.getPrivate(), PWD.toCharArray(), new Certificate[] {cert(dn, "CN=TLS CA,O=TLS", caKeys, serial + 1, false), ca});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p12.store(out, PWD.toCharArray());
        User user = new User();
        user.login(new PKCS12Reader(new ByteArrayInputStream(out.toByteArray())), new SecureStringBuffer(PWD));
        return user;
    }

    static KeyStore keyStore(User user) throws Exception {
        // A user-backed store; factoriesTakeOtherKeyStoresAndParameters shows that a store which
        // is no user's goes on to another provider instead.
        KeyStore ks = new EntrustKeyStore(user, false);
        ks.load(null, null);
        return ks;
    }

    /**
     * A TLS context with the managers the toolkit's JSSE provider makes for the user; the JSSE
     * provider's TLS uses the user's keys through the toolkit's provider.
     */
    static SSLContext context(User user) throws Exception {
        // Trust comes from the user's own store through the toolkit's PKIX factory.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "ENTRUST_JSSE");
        tmf.init(keyStore(user));
        return context(user, tmf.getTrustManagers());
    }

    static SSLContext context(User user, TrustManager[] trust) throws Exception {
        // Key manager over the user's store with a null password.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "ENTRUST_JSSE");
        kmf.init(keyStore(user), null);
        // The context is IAIK_JSSE's, so its handshake uses the toolkit's managers.
        SSLContext c = SSLContext.getInstance("TLS", "IAIK_JSSE");
        c.init(kmf.getKeyManagers(), trust, null);
        return c;
    }

    /** Serves one connection, asking for the client's certificate: answers a line with it and the client's name. */
    static SSLServerSocket serve(SSLContext context) throws IOException {
        // Port 0 picks a free port; backlog 1 since only one connection is accepted.
        SSLServerSocket listener = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName(HOST));
        // Need, not want: a client without a certificate fails the handshake, and getPeerPrincipal
        // below has a name to report.
        listener.setNeedClientAuth(true);
        // Accepting on another thread lets the caller connect on its own thread; the caller owns
        // the returned listener and must close it.
        Thread t = new Thread(() -> {
            try (SSLSocket s = (SSLSocket) listener.accept()) {
                String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                // println with autoflush sends the reply at once; a failed handshake throws here
                // or in readLine and the thread just ends.
                new PrintWriter(s.getOutputStream(), true).println(line + " " + s.getSession().getPeerPrincipal().getName());
            } catch (IOException e) {
                // the client refused the server
            }
        });
        // Daemon, so a connection that never comes cannot keep the JVM running.
        t.setDaemon(true);
        t.start();
        return listener;
    }

    /**
     * Sends "hello" and returns the one reply line, closing the socket in every case. The explicit
     * handshake makes TLS failures surface here as exceptions rather than during the write.
     */
    static String exchange(Socket s) throws IOException {
        try (Socket socket = s) {
            if (socket instanceof SSLSocket) {
                ((SSLSocket) socket).startHandshake();
            }
            new PrintWriter(socket.getOutputStream(), true).println("hello");
            return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        }
    }

    /** Connects to the server as the named host, with the endpoint identification given. */
    static String exchange(SSLSocketFactory f, SSLServerSocket server, String name, String identification) throws IOException {
        // Closing the listener in every case frees the port even when the handshake fails.
        try (SSLServerSocket listener = server) {
            // Layering over a plain socket lets the TLS peer name differ from the address: name
            // feeds SNI and hostname checks while the connection goes to HOST; true closes the
            // plain socket with the TLS one.
            SSLSocket s = (SSLSocket) f.createSocket(new Socket(InetAddress.getByName(HOST), listener.getLocalPort()), name,
                listener.getLocalPort(), true);
            SSLParameters p = s.getSSLParameters();
            p.setCipherSuites(SUITES);
            // null turns hostname checking off; "HTTPS" compares name against the server
            // certificate's names.
            p.setEndpointIdentificationAlgorithm(identification);
            s.setSSLParameters(p);
            return exchange(s);
        }
    }

    @Test
    void usersAuthenticateEachOtherThroughTheProvidersManagers() throws Exception {
        // Each side checks the other's chain to ca, and the server's reply ends with Alice's name.
        assertEquals(ALICE, exchange(context(alice).getSocketFactory(), serve(server), HOST, "HTTPS"));
        // the server's key and trust managers from another logged-in user's credentials
        assertEquals(ALICE, exchange(context(alice).getSocketFactory(), serve(context(user("CN=Bob,O=TLS", 50))), HOST, "HTTPS"));
        // hostname checking on: the server's certificate does not name this host
        assertThrows(SSLException.class, () -> exchange(context(alice).getSocketFactory(), serve(server), "wrong.invalid", "HTTPS"));
    }

    @Test
    void refusesAnUntrustedOrRevokedServer() throws Exception {
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("o=TLS");
        cfg.setSchema(null);
        // Only the base entry is added, so the directory holds no certificates or CRLs.
        String ldapHost = System.getProperty("servers.ldap.host", "127.0.0.1");
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName(ldapHost), 0, null));
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(cfg);
        ldap.add(new Entry("o=TLS", new Attribute("objectClass", "organization")));
        ldap.startListening();
        try {
            // trust in the CA of a plain key store, revocation as the directory and distribution points tell
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("ca", ca);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "ENTRUST_JSSE");
            tmf.init(new JSSEEntrustManagerFactoryParameters(trust, new JNDIDirectory(ldapHost, ldap.getListenPort()), null));
            SSLContext client = context(alice, tmf.getTrustManagers());
            // No hostname check, so only chain building and revocation are under test here.
            assertEquals(ALICE, exchange(client.getSocketFactory(), serve(server), HOST, null));
            // First chain: the good server's name and key but issued by the rogue CA, so it cannot
            // chain to ca. Second: issued by the real CA with serial 99, which the CRL lists as
            // revoked since 30000 ms before NOW.
            Certificate[][] chains = {{cert("CN=Server,O=TLS", "CN=Rogue CA,O=TLS", keys, 30, false), rogueCa},
                {cert("CN=Revoked,O=TLS", "CN=TLS CA,O=TLS", caKeys, REVOKED.longValue(), false), ca}};
            for (Certificate[] chain : chains) {
                // A fresh SunJSSE server per bad chain; keys' private key matches either chain
                // because each end-entity certificate carries keys' public key.
                SSLContext c = SSLContext.getInstance("TLS", "SunJSSE");
                c.init(new KeyManager[] {new JSSEX509KeyManager(chain, keys.getPrivate())},
                    new TrustManager[] {new JSSEX509TrustManager(new X509Certificate[] {ca}, null)}, null);
                // The client's trust store holds only ca and it checks revocation, so both
                // handshakes fail.
                assertThrows(SSLException.class, () -> exchange(client.getSocketFactory(), serve(c), HOST, null));
            }
        } finally {
            // In finally so a failed assertion still frees the directory's port.
            ldap.shutDown(true);
        }
    }

    @Test
    void checksTheServerNameForHttpsAndLdapsOnly() throws Exception {
        // Built straight from Alice; given a socket, checkServerTrusted reads the endpoint
        // algorithm and SNI name from that socket's parameters.
        JSSEX509TrustManager tm = new JSSEX509TrustManager(alice);
        X509Certificate[] chain = {serverCert, ca};
        // Never connected: only its SSLParameters are used.
        SSLSocket socket = (SSLSocket) context(alice).getSocketFactory().createSocket();
        // (a null algorithm first: setting it to null afterwards keeps the earlier one)
        String[][] cases = {{null, "wrong.invalid", "ok"}, {"HTTPS", "localhost", "ok"}, {"LDAPS", "localhost", "ok"},
            {"HTTPS", "wrong.invalid", "refused"}, {"LDAPS", "wrong.invalid", "refused"}, {"FTP", "localhost", "refused"}};
        for (String[] c : cases) {
            SSLParameters p = socket.getSSLParameters();
            p.setEndpointIdentificationAlgorithm(c[0]);
            p.setServerNames(Collections.singletonList(new SNIHostName(c[1])));
            socket.setSSLParameters(p);
            if (c[2].equals("ok")) {
                tm.checkServerTrusted(chain, "RSA", socket);
            } else {
                assertThrows(CertificateException.class, () -> tm.checkServerTrusted(chain, "RSA", socket), c[0] + " " + c[1]);
            }
        }
        // A plain socket carries no SSL parameters, and the check refuses it.
        assertThrows(CertificateException.class, () -> tm.checkServerTrusted(chain, "RSA", new Socket()));
    }

    @Test
    void sslClientApiConnectsThroughTheToolkitsChainVerifier() throws Exception {
        SSLClientContext api = new SSLClientContext();
        api.setEnabledCipherSuites(CipherSuite.CS_RSA);
        // Server certificate checked by the toolkit's verifier for Alice, including the server
        // name.
        api.setChainVerifier(new EntrustChainVerifier(alice));
        api.getChainVerifier().setCheckServerName(true);
        // Alice's verification certificate and signing key answer the server's required client
        // authentication.
        api.addClientCredentials(new X509Certificate[] {alice.getVerificationCertificate(), ca}, alice.getSigningKey());
        try (SSLServerSocket listener = serve(server)) {
            assertEquals(ALICE, exchange(Utils.proxyConnect(HOST, listener.getLocalPort(), api, new Hashtable())));
        }
        // Anchored on the rogue CA, this verifier cannot accept the server's chain to ca, so
        // connecting must throw.
        api.setChainVerifier(new EntrustChainVerifier(new CertVerifier(new iaik.x509.X509Certificate(rogueCa.getEncoded()), null, null),
            new iaik.x509.X509Certificate(rogueCa.getEncoded())));
        try (SSLServerSocket listener = serve(server)) {
            assertThrows(IOException.class, () -> Utils.proxyConnect(HOST, listener.getLocalPort(), api, new Hashtable()));
        }
    }

    @Test
    void olderFactoriesHandOutWorkingManagers() throws Exception {
        com.sun.net.ssl.KeyManagerFactory kmf = com.sun.net.ssl.KeyManagerFactory.getInstance("SunX509", "ENTRUST_JSSE");
        kmf.init(keyStore(alice), null);
        // The factory's managers must implement the com.sun.net.ssl interfaces for these casts to
        // succeed.
        com.sun.net.ssl.X509KeyManager km = (com.sun.net.ssl.X509KeyManager) kmf.getKeyManagers()[0];
        // With no issuers given, the chosen alias's chain must start with Alice's verification
        // certificate.
        assertEquals(alice.getVerificationCertificate(), km.getCertificateChain(km.chooseClientAlias("RSA", null))[0]);
        com.sun.net.ssl.TrustManagerFactory tmf = com.sun.net.ssl.TrustManagerFactory.getInstance("PKIX", "ENTRUST_JSSE");
        tmf.init(keyStore(alice));
        com.sun.net.ssl.X509TrustManager tm = (com.sun.net.ssl.X509TrustManager) tmf.getTrustManagers()[0];
        // A chain ending in ca is trusted; the rogue CA alone is not.
        assertTrue(tm.isServerTrusted(new X509Certificate[] {serverCert, ca}));
        assertFalse(tm.isServerTrusted(new X509Certificate[] {rogueCa}));
        com.sun.net.ssl.SSLContext c = com.sun.net.ssl.SSLContext.getInstance("TLS", "IAIK_JSSE");
        c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Managers from the older factories still complete a real exchange with the JDK server.
        assertEquals(ALICE, exchange(c.getSocketFactory(), serve(server), HOST, null));
        assertThrows(NoSuchProviderException.class, () -> com.sun.net.ssl.TrustManagerFactory.getInstance("PKIX", "None"));
        assertThrows(NoSuchAlgorithmException.class, () -> com.sun.net.ssl.SSLContext.getInstance("None"));
    }

    @Test
    void factoriesTakeOtherKeyStoresAndParameters() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("ca", ca);
        trust.setKeyEntry("key", keys.getPrivate(), PWD.toCharArray(), new Certificate[] {serverCert, ca});
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509", "ENTRUST_JSSE");
        // Parameters with all-null members and a null key store are both refused.
        assertThrows(InvalidAlgorithmParameterException.class, () -> tmf.init(new JSSEEntrustManagerFactoryParameters(null, null, null)));
        assertThrows(KeyStoreException.class, () -> tmf.init((KeyStore) null));
        // a key store that is no user's goes to the next provider's factory
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("IbmX509", "ENTRUST_JSSE");
        kmf.init(trust, PWD.toCharArray());
        assertEquals(serverCert, ((javax.net.ssl.X509KeyManager) kmf.getKeyManagers()[0]).getCertificateChain("key")[0]);
        // the user's key manager forgets the keys when the user logs out
        User bob = user("CN=Bob,O=TLS", 40);
        JSSEX509KeyManager km = new JSSEX509KeyManager(bob);
        assertEquals(bob.getVerificationCertificate(), km.getCertificateChain(km.chooseClientAlias(new String[] {"RSA"}, null, null))[0]);
        bob.logout();
        // After logout the manager returns null instead of a key.
        assertNull(km.getPrivateKey("RSA"));
    }

    @Test
    void aUsersDecryptionKeyServesTheRsaKeyExchange() throws Exception {
        // a user with her own signing and decryption keys serves RSA key exchange with the latter
        CmsPki pki = new CmsPki();
        // The users here keep separate signing and decryption keys, unlike this class's users,
        // whose entries share keys.
        User dave = pki.user("Dave");
        try (SSLServerSocket listener = serve(context(pki.user("Carol")))) {
            SSLSocket s = (SSLSocket) context(dave).getSocketFactory().createSocket(HOST, listener.getLocalPort());
            // With plain RSA key exchange the server decrypts the premaster secret with its
            // certificate's key, so Carol's decryption key must serve.
            s.setEnabledCipherSuites(new String[] {"TLS_RSA_WITH_AES_128_CBC_SHA256"});
            // The reply carries Dave's name, taken from the certificate his client presented.
            assertEquals("hello " + dave.getVerificationCertificate().getSubjectX500Principal().getName(), exchange(s));
        }
    }
}
