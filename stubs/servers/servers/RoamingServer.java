// Stand-in host (test sources only): a roaming-credential server speaking the protocol the
// toolkit's roaming client implements. Messages have a 12-byte header (magic 75 11, version,
// operation, message type, body length). Login (operation 1) runs over plain TCP: the client
// sends its SPEKE public value (a power of the seed its roaming ID and password hash to), the
// server answers with its own, and both derive a session key (SHA-1 counter KDF over the shared
// secret); the login response (result, a key wrapped under a salt-derived CAST5 key, the
// requested files encrypted with that key) travels encrypted with the session key, and so does
// the client's confirmation. Updates (operation 4: register, replace the stored files, renew the
// SPEKE seed), deregistration (2) and administrative updates (5) run over TLS with client
// certificates from the users' CA; the server keeps the files it is given. Loopback only; host and
// ports come from the settings servers.roaming.host (default 127.0.0.1), servers.roaming.port and
// servers.roaming.sslPort (default 0: any free port).
package servers;

import com.solrator.toolkit.roaming.speke.SPEKEParameterSpec;
import com.solrator.toolkit.util.ExtendedHasher;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.ASN1BMPString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1UTF8String;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public final class RoamingServer implements AutoCloseable {

    static final byte[] MAGIC = {117, 17};
    /** The version the server announces: the encrypted protocol. */
    static final byte[] VERSION = {1, 0};
    static final ASN1ObjectIdentifier AES128_CBC = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.1.2");
    static final ASN1ObjectIdentifier CAST5_MAC = new ASN1ObjectIdentifier("1.2.840.113533.7.66.11");

    /** A roaming user: the SPEKE seed, the files by type, the name of the certificate that registered it. */
    public static final class Account {
        byte[] seed;
        final Map<String, byte[]> files = new LinkedHashMap<>();
        String subject;

        public byte[] getFile(String type) {
            return files.get(type);
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final ServerSocket plain;
    private final SSLServerSocket tls;
    private final Map<String, Account> accounts = new HashMap<>();
    private volatile int failedLogins;

    /**
     * A server with the TLS key and certificate chain given (the certificate must carry the
     * roaming server key purpose), accepting client certificates issued by the CA.
     */
    public RoamingServer(PrivateKey key, X509Certificate[] chain, X509Certificate ca) throws Exception {
        InetAddress host = InetAddress.getByName(System.getProperty("servers.roaming.host", "127.0.0.1"));
        plain = new ServerSocket(Integer.getInteger("servers.roaming.port", 0), 50, host);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("server", key, new char[0], chain);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, new char[0]);
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("ca", ca);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(ts);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), random);
        tls = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(Integer.getInteger("servers.roaming.sslPort", 0), 50, host);
        tls.setNeedClientAuth(true);
        // a TLS 1.2 suite whose cipher the JDK provides: the toolkit's provider, ahead of the JDK's
        // in the test JVM, draws its own GCM nonces when encrypting (no TLS peer can follow them),
        // and signs a client's CertificateVerify with PKCS#1 (it offers no RSASSA-PSS)
        tls.setEnabledCipherSuites(new String[] {"TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256"});
        start(plain, false);
        start(tls, true);
    }

    public int getPort() {
        return plain.getLocalPort();
    }

    public int getSslPort() {
        return tls.getLocalPort();
    }

    /** The registered user, or null. */
    public synchronized Account getAccount(String userId) {
        return accounts.get(userId.toLowerCase());
    }

    @Override
    public void close() throws IOException {
        plain.close();
        tls.close();
    }

    private void start(ServerSocket server, boolean secure) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread session = new Thread(() -> serve(s, secure), "roaming-session");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "roaming-server");
        t.setDaemon(true);
        t.start();
    }

    /** One message: operation, type and body. */
    private static final class Message {
        int operation;
        int type;
        byte[] body;
    }

    private static Message read(DataInputStream in) throws IOException {
        byte[] header = new byte[12];
        in.readFully(header);
        if (header[0] != MAGIC[0] || header[1] != MAGIC[1]) {
            throw new IOException("Bad magic number");
        }
        Message m = new Message();
        m.operation = ((header[4] & 0xff) << 8) | (header[5] & 0xff);
        m.type = ((header[6] & 0xff) << 8) | (header[7] & 0xff);
        int length = ((header[8] & 0xff) << 24) | ((header[9] & 0xff) << 16) | ((header[10] & 0xff) << 8) | (header[11] & 0xff);
        m.body = new byte[length];
        in.readFully(m.body);
        return m;
    }

    private static void write(OutputStream out, int operation, int type, byte[] body) throws IOException {
        byte[] header = {MAGIC[0], MAGIC[1], VERSION[0], VERSION[1], (byte) (operation >> 8), (byte) operation, (byte) (type >> 8), (byte) type,
            (byte) (body.length >>> 24), (byte) (body.length >>> 16), (byte) (body.length >>> 8), (byte) body.length};
        out.write(header);
        out.write(body);
        out.flush();
    }

    private void serve(Socket s, boolean secure) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String subject = secure ? ((SSLSocket) socket).getSession().getPeerPrincipal().getName() : null;
            while (true) {
                Message m;
                try {
                    m = read(in);
                } catch (EOFException e) {
                    return;
                }
                if (!secure && m.operation == 1 && m.type == 3) {
                    login(m, in, out);
                    return;
                } else if (m.operation == 3 && m.type == 7) {
                    write(out, 3, 8, result(0, 0, ""));
                } else if (secure && m.operation == 4 && m.type == 9) {
                    write(out, 4, 10, update(ASN1Sequence.getInstance(m.body), subject, null));
                } else if (secure && m.operation == 5 && m.type == 11) {
                    ASN1Sequence seq = ASN1Sequence.getInstance(m.body);
                    String other = ASN1UTF8String.getInstance(seq.getObjectAt(0)).getString();
                    write(out, 5, 12, update(ASN1Sequence.getInstance(seq.getObjectAt(1)), subject, other));
                } else if (secure && m.operation == 2 && m.type == 5) {
                    write(out, 2, 6, deregister(ASN1BMPString.getInstance(ASN1Primitive.fromByteArray(m.body)).getString(), subject));
                } else {
                    return;
                }
            }
        } catch (Exception e) {
            // connection dropped or message unreadable
        }
    }

    /** RoamResult ::= SEQUENCE { ENUMERATED resultCode, INTEGER errorCode, BMPString resultString } */
    private static byte[] result(int code, int error, String text) throws IOException {
        return resultObject(code, error, text).toASN1Primitive().getEncoded(ASN1Encoding.DER);
    }

    private static ASN1Encodable resultObject(int code, int error, String text) {
        return new DERSequence(new ASN1Encodable[] {new ASN1Enumerated(code), new ASN1Integer(error), new DERBMPString(text)});
    }

    private void login(Message request, DataInputStream in, OutputStream out) throws Exception {
        ASN1Sequence info = ASN1Sequence.getInstance(request.body);
        AlgorithmIdentifier channelAlg = AlgorithmIdentifier.getInstance(info.getObjectAt(0));
        String userId = ASN1BMPString.getInstance(info.getObjectAt(1)).getString();
        byte[] loginSecret = ASN1OctetString.getInstance(info.getObjectAt(2)).getOctets();
        ASN1Set wanted = ASN1Set.getInstance(info.getObjectAt(3));
        Account a = getAccount(userId);
        if (a == null) {
            write(out, 1, 4, new DERSequence(new ASN1Encodable[] {resultObject(1, -10176, "No roaming information for " + userId),
                new DEROctetString(new byte[0]), new DERSequence()}).getEncoded(ASN1Encoding.DER));
            return;
        }
        // SPEKE: the seed is the user's token; both sides raise the other's value to their exponent
        BigInteger p = new SPEKEParameterSpec(BigInteger.ONE).getP();
        BigInteger seed = new BigInteger(1, a.seed);
        BigInteger r;
        do {
            r = new BigInteger(200, random);
        } while (r.bitLength() != 200);
        write(out, 1, 2, fixed(seed.modPow(r, p), 128));
        BigInteger client = new BigInteger(1, Arrays.copyOfRange(loginSecret, 1, loginSecret.length));
        byte[] shared = fixed(client.modPow(r, p), 128);
        if (!AES128_CBC.equals(channelAlg.getAlgorithm())) {
            throw new IOException("Unsupported channel algorithm " + channelAlg.getAlgorithm());
        }
        byte[] channelKey = kdf(shared, 128);
        byte[] channelIv = ASN1OctetString.getInstance(channelAlg.getParameters()).getOctets();

        // the files, encrypted with a fresh file key, which travels wrapped under a salt-derived CAST5 key
        byte[] fileKey = new byte[16];
        random.nextBytes(fileKey);
        byte[] fileIv = new byte[16];
        random.nextBytes(fileIv);
        byte[] salt = new byte[20];
        random.nextBytes(salt);
        ExtendedHasher hasher = new ExtendedHasher();
        hasher.setInput(salt);
        byte[] wrapKey = hasher.getOutput(16, 2000);
        byte[] wrapIv = hasher.getOutput(8, 2000);
        Cipher cast = Cipher.getInstance("CAST5/CBC/PKCS5Padding", new org.bouncycastle.jce.provider.BouncyCastleProvider());
        cast.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(wrapKey, "CAST5"), new IvParameterSpec(wrapIv));
        ASN1EncodableVector keyInfo = new ASN1EncodableVector();
        keyInfo.add(new AlgorithmIdentifier(AES128_CBC, new DEROctetString(fileIv)));
        keyInfo.add(new DEROctetString(cast.doFinal(fileKey)));
        keyInfo.add(new DEROctetString(salt));
        keyInfo.add(new AlgorithmIdentifier(CAST5_MAC, new DERSequence(new ASN1Encodable[] {new DEROctetString(new byte[8]), new ASN1Integer(128)})));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        ASN1EncodableVector files = new ASN1EncodableVector();
        synchronized (this) {
            for (ASN1Encodable type : wanted) {
                byte[] content = a.files.get(type.toString());
                if (content != null) {
                    aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(fileKey, "AES"), new IvParameterSpec(fileIv));
                    files.add(new DERSequence(new ASN1Encodable[] {type, new ASN1Enumerated(0), new DEROctetString(aes.doFinal(content))}));
                }
            }
        }
        byte[] response = new DERSequence(new ASN1Encodable[] {resultObject(0, 0, ""), new DEROctetString(new DERSequence(keyInfo).getEncoded(ASN1Encoding.DER)),
            new DERSequence(files), new DEROctetString(userId.getBytes("UTF-8"))}).getEncoded(ASN1Encoding.DER);
        Cipher channel = Cipher.getInstance("AES/CBC/PKCS5Padding");
        channel.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(channelKey, "AES"), new IvParameterSpec(channelIv));
        write(out, 1, 4, channel.doFinal(response));
        // the client's confirmation: its roaming ID, encrypted under the session key
        Message confirmation = read(in);
        channel.init(Cipher.DECRYPT_MODE, new SecretKeySpec(channelKey, "AES"), new IvParameterSpec(channelIv));
        if (!Arrays.equals(userId.getBytes(), channel.doFinal(confirmation.body))) {
            failedLogins++;
        }
    }

    /** The key a session derives: SHA-1 over the secret and a 4-byte counter from 1, block after block. */
    private static byte[] kdf(byte[] secret, int bits) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        byte[] out = new byte[(bits + 7) / 8];
        int done = 0;
        for (int counter = 1; done < out.length; counter++) {
            sha1.update(secret);
            sha1.update(new byte[] {(byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter});
            byte[] block = sha1.digest();
            int n = Math.min(block.length, out.length - done);
            System.arraycopy(block, 0, out, done, n);
            done += n;
        }
        return out;
    }

    /** A number as exactly the given count of big-endian bytes. */
    private static byte[] fixed(BigInteger value, int length) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[length];
        int n = Math.min(raw.length, length);
        System.arraycopy(raw, raw.length - n, out, length - n, n);
        return out;
    }

    /**
     * CombinedUpdateRegReq ::= SEQUENCE { userId BMPString OPTIONAL, sharedSecret OCTET STRING
     * OPTIONAL, fileEncKeyType AlgorithmIdentifier, files SEQUENCE OF EntrustFileDesc }. A user ID
     * registers (or names) the user; without one, the user is the one registered by the client
     * certificate (or, for an administrator, the one named).
     */
    private synchronized byte[] update(ASN1Sequence request, String subject, String other) throws IOException {
        int i = 0;
        String userId = other;
        if (request.getObjectAt(i) instanceof ASN1BMPString) {
            userId = ASN1BMPString.getInstance(request.getObjectAt(i++)).getString();
        }
        byte[] seed = null;
        if (request.getObjectAt(i) instanceof ASN1OctetString) {
            seed = ASN1OctetString.getInstance(request.getObjectAt(i++)).getOctets();
        }
        i++; // the file encryption key type
        ASN1Sequence files = ASN1Sequence.getInstance(request.getObjectAt(i));
        Account a = null;
        if (userId != null) {
            a = accounts.get(userId.toLowerCase());
            if (a == null && other == null) {
                a = new Account();
                a.subject = subject;
                accounts.put(userId.toLowerCase(), a);
            }
        } else {
            for (Account candidate : accounts.values()) {
                if (subject.equals(candidate.subject)) {
                    a = candidate;
                }
            }
        }
        if (a == null) {
            return result(1, -1652, "The user is not registered");
        }
        if (other == null && !subject.equals(a.subject)) {
            return result(4, -1, "The user ID does not correspond to the certificate's name");
        }
        if (seed != null) {
            a.seed = seed;
        }
        for (ASN1Encodable f : files) {
            ASN1Sequence desc = ASN1Sequence.getInstance(f);
            String type = desc.getObjectAt(0).toString();
            if (ASN1Enumerated.getInstance(desc.getObjectAt(1)).intValueExact() == 1) {
                a.files.remove(type);
            } else {
                a.files.put(type, ASN1OctetString.getInstance(desc.getObjectAt(2)).getOctets());
            }
        }
        return result(0, 0, "");
    }

    private synchronized byte[] deregister(String userId, String subject) throws IOException {
        Account a = accounts.get(userId.toLowerCase());
        if (a == null) {
            return result(1, -1652, "The user is not registered");
        }
        if (!subject.equals(a.subject)) {
            return result(4, -1, "The user ID does not correspond to the certificate's name");
        }
        accounts.remove(userId.toLowerCase());
        return result(0, 0, "");
    }
}
