// Stand-in host (test sources only): a CA speaking PKIX-CMP over the TCP framing of the toolkit's
// ManagerTransport (a 4-byte big-endian length, a 1-byte flag, the DER message; answers carry flag
// 5, and a client's pkiconf is answered with an empty 'negPollRep' frame, flag 3). BouncyCastle
// parses the requests and issues the certificates. Requests of users that know their reference
// number and authorization code are checked by password-based MAC (computed by the toolkit's own
// PKIXCMPUtils, the algorithm being the toolkit's), those of initialized users by signature. It
// answers genm (client information and the CA protocol encryption certificate; with certificate
// types also the certificate type policy, role, event and state of the user and the proof-of-RA
// capability), ir, cr, krr and kur (a request verified by an RA carries the RA's signed proof of RA,
// checked against the header and body; a krr answer names the type and definition of each returned
// certificate in its header), confirmations and certConf; every failure is answered
// with an error message. An unprotected genm is an event server status poll (heartbeat): answered
// unprotected with the information types asked for. Loopback only;
// host and port come from the settings servers.ca.host (default 127.0.0.1) and servers.ca.port
// (default 0: any free port).
package servers;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCapabilities;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertDefnInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertDefnList;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertPolicy;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertType;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertTypeAndDefn;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertTypeInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventIdentifier;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustNewCertDefn;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustProofOfRA;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustProofOfRAInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustRoleId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustState;
import com.solrator.toolkit.asn1.crmf.CertId;
import com.solrator.toolkit.credentials.PKIXCMPUtils;

import iaik.asn1.ASN1Type;
import iaik.asn1.DerCoder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CertOrEncCert;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.CertifiedKeyPair;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.GenMsgContent;
import org.bouncycastle.asn1.cmp.GenRepContent;
import org.bouncycastle.asn1.cmp.InfoTypeAndValue;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIConfirmContent;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIHeader;
import org.bouncycastle.asn1.cmp.PKIHeaderBuilder;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cmp.ProtectedPart;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;
import org.bouncycastle.asn1.crmf.CertTemplate;
import org.bouncycastle.asn1.crmf.EncryptedValue;
import org.bouncycastle.asn1.crmf.POPOSigningKey;
import org.bouncycastle.asn1.crmf.POPOSigningKeyInput;
import org.bouncycastle.asn1.crmf.ProofOfPossession;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class CmpAuthority implements AutoCloseable {

    /** Password-based MAC (the toolkit's passwordBasedMac identifier). */
    static final ASN1ObjectIdentifier PBM = new ASN1ObjectIdentifier("1.2.840.113533.7.66.13");
    static final ASN1ObjectIdentifier CLIENT_INFO = new ASN1ObjectIdentifier("1.2.840.113533.7.78.0");
    static final ASN1ObjectIdentifier CA_PROT_ENC_CERT = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.4.1");
    static final ASN1ObjectIdentifier PROTOCOL_ENCR_KEY = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.5.1.6");
    static final ASN1ObjectIdentifier PKI_ARCHIVE_OPTIONS = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.5.1.4");

    /** A user the CA knows: a name, the secrets of the pending request, issued certificates and backed-up keys. */
    public static final class Account {
        final X500Name name;
        String referenceNumber;
        String authorizationCode;
        boolean recovery;
        final List<X509Certificate> certificates = new ArrayList<>();
        final List<KeyPair> backedUp = new ArrayList<>();

        Account(X500Name name) {
            this.name = name;
        }

        public List<X509Certificate> getCertificates() {
            return certificates;
        }
    }

    private final ServerSocket server;
    private final Thread acceptor;
    private final SecureRandom random = new SecureRandom();
    private final KeyPair caKey;
    private final X509Certificate caCert;
    private final KeyPair protocolKey;
    private final X509Certificate protocolCert;
    private final Map<String, Account> accounts = new HashMap<>();
    private BigInteger serial = BigInteger.valueOf(100);
    private volatile boolean keyBackup;
    private volatile String signingKeyType = "RSA-2048";
    private volatile String encryptionKeyType = "RSA-2048";
    private volatile long validityMillis = 365L * 24 * 3600 * 1000;
    private volatile boolean certificateTypes;
    private final java.util.concurrent.atomic.AtomicInteger openSessions = new java.util.concurrent.atomic.AtomicInteger();

    /** A CA named by the distinguished name, with a self-signed certificate. */
    public CmpAuthority(String caName) throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048, random);
        caKey = rsa.generateKeyPair();
        protocolKey = rsa.generateKeyPair();
        X500Name ca = name(caName);
        JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(ca, BigInteger.ONE, new Date(System.currentTimeMillis() - 3600_000L),
            new Date(System.currentTimeMillis() + 10 * validityMillis), ca, caKey.getPublic());
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
        b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(caKey.getPublic()));
        caCert = sign(b);
        X509v3CertificateBuilder p = new JcaX509v3CertificateBuilder(caCert, BigInteger.TWO, caCert.getNotBefore(), caCert.getNotAfter(), ca, protocolKey.getPublic());
        p.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyEncipherment));
        p.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(caCert));
        protocolCert = sign(p);
        server = new ServerSocket(Integer.getInteger("servers.ca.port", 0), 50, InetAddress.getByName(System.getProperty("servers.ca.host", "127.0.0.1")));
        acceptor = new Thread(this::accept, "cmp-ca");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** A distinguished name in RFC 2253 order (the first RDN of the string is the last one encoded). */
    private static X500Name name(String dn) {
        return X500Name.getInstance(new javax.security.auth.x500.X500Principal(dn).getEncoded());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public X509Certificate getCaCertificate() {
        return caCert;
    }

    /**
     * A certificate for a server: the subject, its key, key usage digitalSignature and
     * keyEncipherment, the extended key usages given.
     */
    public synchronized X509Certificate issueServerCertificate(String dn, PublicKey key, String... extendedKeyUsages) throws Exception {
        serial = serial.add(BigInteger.ONE);
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(caCert, serial, new Date(System.currentTimeMillis() - 60_000L),
            new Date(System.currentTimeMillis() + validityMillis), name(dn), key);
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        org.bouncycastle.asn1.x509.KeyPurposeId[] purposes = new org.bouncycastle.asn1.x509.KeyPurposeId[extendedKeyUsages.length];
        for (int i = 0; i < purposes.length; i++) {
            purposes[i] = org.bouncycastle.asn1.x509.KeyPurposeId.getInstance(new ASN1ObjectIdentifier(extendedKeyUsages[i]));
        }
        b.addExtension(Extension.extendedKeyUsage, false, new org.bouncycastle.asn1.x509.ExtendedKeyUsage(purposes));
        b.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(caCert));
        return sign(b);
    }

    /** How many client connections are open. */
    public int getOpenSessions() {
        return openSessions.get();
    }

    /** Whether the CA generates and backs up the users' encryption keys. */
    public void setKeyBackup(boolean keyBackup) {
        this.keyBackup = keyBackup;
    }

    /**
     * Whether the general message answers name the users' certificate type ('ent_default' with
     * the 'Verification' and 'Encryption' definitions), role, event and state, and the proof-of-RA
     * capability.
     */
    public void setCertificateTypes(boolean certificateTypes) {
        this.certificateTypes = certificateTypes;
    }

    /** How long the certificates issued from now on are valid. */
    public void setValidity(long millis) {
        validityMillis = millis;
    }

    /** Registers a new user that may enrol with the reference number and (normalized) authorization code. */
    public synchronized Account addUser(String referenceNumber, String authorizationCode, String dn) {
        Account a = new Account(name(dn));
        a.referenceNumber = referenceNumber;
        a.authorizationCode = authorizationCode;
        accounts.put(referenceNumber, a);
        return a;
    }

    /** The user registered with the reference number, or null. */
    public synchronized Account getAccount(String referenceNumber) {
        return accounts.get(referenceNumber);
    }

    /** Sets a known user up for key recovery with a new reference number and authorization code. */
    public synchronized void recoverUser(Account a, String referenceNumber, String authorizationCode) {
        accounts.values().remove(a);
        a.referenceNumber = referenceNumber;
        a.authorizationCode = authorizationCode;
        a.recovery = true;
        accounts.put(referenceNumber, a);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "cmp-ca-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Per connection: the state of the transaction in progress. */
    private final class Session {
        Account account;
        byte[] macSecret;
        byte[] confirmationSecret;
        PublicKey signer;
        boolean raVerified;
    }

    private void serve(Socket s) {
        Session session = new Session();
        openSessions.incrementAndGet();
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                int length;
                try {
                    length = in.readInt();
                } catch (EOFException e) {
                    return;
                }
                int flag = in.readUnsignedByte();
                byte[] der = new byte[length - 1];
                in.readFully(der);
                PKIMessage request = PKIMessage.getInstance(der);
                if (request.getBody().getType() == PKIBody.TYPE_CONFIRM) {
                    // a client's pkiconf (flag 5 continues the session): checked, answered with negPollRep
                    try {
                        verify(request, session, true);
                        out.write(new byte[] {0, 0, 0, 2, 3, 0});
                    } catch (Exception e) {
                        frame(out, error(request, session, "Confirmation refused: " + e.getMessage()));
                    }
                    out.flush();
                    continue;
                }
                PKIMessage response;
                try {
                    response = handle(request, session);
                } catch (Exception e) {
                    response = error(request, session, e.getMessage());
                }
                if (response != null) {
                    frame(out, response);
                }
            }
        } catch (Exception e) {
            // connection dropped or unreadable
        } finally {
            openSessions.decrementAndGet();
        }
    }

    private static void frame(OutputStream out, PKIMessage message) throws IOException {
        byte[] der = message.getEncoded(ASN1Encoding.DER);
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        int size = der.length + 1;
        f.write(new byte[] {(byte) (size >>> 24), (byte) (size >>> 16), (byte) (size >>> 8), (byte) size, 5});
        f.write(der);
        out.write(f.toByteArray());
        out.flush();
    }

    private PKIMessage handle(PKIMessage request, Session session) throws Exception {
        int type = request.getBody().getType();
        if (type == PKIBody.TYPE_ERROR) {
            return null;
        }
        if (type == PKIBody.TYPE_GEN_MSG && request.getProtection() == null) {
            return heartbeat(request);
        }
        verify(request, session, false);
        switch (type) {
            case PKIBody.TYPE_GEN_MSG:
                return respond(request, session, new PKIBody(PKIBody.TYPE_GEN_REP, generalResponse((GenMsgContent) request.getBody().getContent(), session)), null);
            case PKIBody.TYPE_INIT_REQ:
            case PKIBody.TYPE_CERT_REQ:
            case PKIBody.TYPE_KEY_UPDATE_REQ:
                if (type == PKIBody.TYPE_INIT_REQ && (session.account.recovery || !session.account.certificates.isEmpty())) {
                    throw new IllegalStateException("The user is not in the 'added' state");
                }
                return certify(request, session, type + 1);
            case PKIBody.TYPE_KEY_RECOVERY_REQ:
                if (!session.account.recovery) {
                    throw new IllegalStateException("The user is not in the 'keyrecover' state");
                }
                return recover(request, session);
            case PKIBody.TYPE_CERT_CONFIRM:
                return respond(request, session, new PKIBody(PKIBody.TYPE_CONFIRM, new PKIConfirmContent()), null);
            default:
                throw new IllegalArgumentException("Unsupported message type " + type);
        }
    }

    /**
     * Checks the protection: a password-based MAC keyed with the authorization code of the account
     * the sender KID names (or, for a confirmation, with the key that encrypted a certificate), or a
     * signature by the key of a certificate the CA issued (found by subject key identifier).
     */
    private void verify(PKIMessage request, Session session, boolean confirmation) throws Exception {
        PKIHeader header = request.getHeader();
        AlgorithmIdentifier alg = header.getProtectionAlg();
        if (alg == null || request.getProtection() == null) {
            throw new SecurityException("The message is not protected");
        }
        byte[] protectedPart = new ProtectedPart(header, request.getBody()).getEncoded(ASN1Encoding.DER);
        byte[] protection = request.getProtection().getBytes();
        if (PBM.equals(alg.getAlgorithm())) {
            if (session.account == null) {
                String kid = header.getSenderKID() == null ? null : new String(header.getSenderKID().getOctets(), "US-ASCII");
                synchronized (this) {
                    session.account = accounts.get(kid);
                }
                if (session.account == null) {
                    throw new SecurityException("Unknown reference number");
                }
                session.macSecret = session.account.authorizationCode.getBytes("US-ASCII");
            }
            if (confirmation && session.confirmationSecret != null && Arrays.equals(protection, mac(protectedPart, session.confirmationSecret, alg))) {
                return;
            }
            if (!Arrays.equals(protection, mac(protectedPart, session.macSecret, alg))) {
                throw new SecurityException("The authorization code is not valid for reference number '"
                    + session.account.referenceNumber + "'");
            }
        } else {
            if (session.signer == null) {
                byte[] kid = header.getSenderKID() == null ? null : header.getSenderKID().getOctets();
                synchronized (this) {
                    for (Account a : accounts.values()) {
                        for (X509Certificate c : a.certificates) {
                            if (Arrays.equals(kid, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(c.getPublicKey()).getKeyIdentifier())) {
                                session.account = a;
                                session.signer = c.getPublicKey();
                            }
                        }
                    }
                }
                if (session.signer == null) {
                    throw new SecurityException("The signer of the message is unknown");
                }
            }
            Signature sig = Signature.getInstance(alg.getAlgorithm().getId());
            sig.initVerify(session.signer);
            sig.update(protectedPart);
            if (!sig.verify(protection)) {
                throw new SecurityException("The signature of the message does not verify");
            }
        }
    }

    private static byte[] mac(byte[] data, byte[] secret, AlgorithmIdentifier alg) throws Exception {
        return PKIXCMPUtils.createPasswordBasedMac(data, secret.clone(),
            new com.solrator.toolkit.asn1.structures.AlgorithmID(iaik.asn1.DerCoder.decode(alg.getEncoded())));
    }

    /** The client information (policy) and the CA protocol encryption certificate; other requested values are left out. */
    private GenRepContent generalResponse(GenMsgContent request, Session session) throws Exception {
        List<InfoTypeAndValue> answer = new ArrayList<>();
        Map<String, ASN1Type> typed = new HashMap<>();
        if (certificateTypes) {
            EntrustCertTypeInfo type = new EntrustCertTypeInfo(new EntrustCertInfoId("ent_default", BigInteger.ONE), new EntrustCertDefnInfo[] {
                new EntrustCertDefnInfo(new EntrustCertInfoId("Verification", BigInteger.ONE)), new EntrustCertDefnInfo(new EntrustCertInfoId("Encryption", BigInteger.TWO))});
            EntrustEventInfo event = new EntrustEventInfo(BigInteger.ONE, BigInteger.ONE);
            event.setState(session.account.recovery ? EntrustState.keyrecover : session.account.certificates.isEmpty() ? EntrustState.added : EntrustState.activated);
            typed.put(EntrustCertPolicy.oid.getID(), new EntrustCertPolicy(type));
            typed.put(EntrustCertType.oid.getID(), new EntrustCertType(type.getCerttype()));
            typed.put(EntrustRoleId.oid.getID(), new EntrustRoleId(BigInteger.ONE));
            typed.put(EntrustEventIdentifier.oid.getID(), new EntrustEventIdentifier(BigInteger.ONE));
            typed.put(EntrustEventInfo.oid.getID(), event);
            typed.put(EntrustCapabilities.oid.getID(), new EntrustCapabilities(Boolean.TRUE));
        }
        for (InfoTypeAndValue itv : request.toInfoTypeAndValueArray()) {
            ASN1Type value = typed.get(itv.getInfoType().getId());
            if (CLIENT_INFO.equals(itv.getInfoType())) {
                String policy = "[Policy]\nentrustSignKeyType=" + signingKeyType + "\nentrustEncKeyType=" + encryptionKeyType
                    + "\nentrustUserEncAlgm=" + encryptionKeyType + "\nKeyBackup=" + keyBackup + "\n";
                answer.add(new InfoTypeAndValue(CLIENT_INFO, new DEROctetString(policy.getBytes("UTF-8"))));
            } else if (CA_PROT_ENC_CERT.equals(itv.getInfoType())) {
                answer.add(new InfoTypeAndValue(CA_PROT_ENC_CERT, CMPCertificate.getInstance(protocolCert.getEncoded())));
            } else if (value != null) {
                answer.add(new InfoTypeAndValue(itv.getInfoType(), ASN1Primitive.fromByteArray(DerCoder.encode(value.toASN1Object()))));
            } else {
                answer.add(new InfoTypeAndValue(itv.getInfoType()));
            }
        }
        return new GenRepContent(answer.toArray(new InfoTypeAndValue[0]));
    }

    /** The answer to a status poll: a genp naming the information types asked for, unprotected. */
    private PKIMessage heartbeat(PKIMessage request) {
        List<InfoTypeAndValue> answer = new ArrayList<>();
        for (InfoTypeAndValue itv : ((GenMsgContent) request.getBody().getContent()).toInfoTypeAndValueArray()) {
            answer.add(new InfoTypeAndValue(itv.getInfoType()));
        }
        PKIHeader h = request.getHeader();
        PKIHeaderBuilder b = new PKIHeaderBuilder(h.getPvno().intValueExact(), new GeneralName(X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded())), h.getSender());
        b.setMessageTime(new org.bouncycastle.asn1.ASN1GeneralizedTime(new Date()));
        b.setRecipNonce(h.getSenderNonce());
        return new PKIMessage(b.build(), new PKIBody(PKIBody.TYPE_GEN_REP, new GenRepContent(answer.toArray(new InfoTypeAndValue[0]))));
    }

    /** ir and kur: one certificate for each request. */
    private PKIMessage certify(PKIMessage request, Session session, int replyType) throws Exception {
        CertReqMsg[] requests = CertReqMessages.getInstance(request.getBody().getContent()).toCertReqMsgArray();
        PublicKey protocol = protocolKey(request);
        session.raVerified = checkProofOfRa(request);
        CertResponse[] responses = new CertResponse[requests.length];
        for (int i = 0; i < requests.length; i++) {
            responses[i] = new CertResponse(requests[i].getCertReq().getCertReqId(), granted(), issue(requests[i], session, protocol, true), null);
        }
        CertRepMessage rep = new CertRepMessage(new CMPCertificate[] {CMPCertificate.getInstance(caCert.getEncoded())}, responses);
        return respond(request, session, new PKIBody(replyType, rep), null);
    }

    /**
     * krr: a new verification certificate for the signing request, and the encryption key history:
     * the backed-up key pairs (with their private keys encrypted for the protocol key), or, without
     * key backup, a certificate for the client's new encryption key. The header's certificate
     * definition list names each returned certificate's type and definition: the backed-up keys
     * are 'Encryption' keys, the others those their requests name.
     */
    private PKIMessage recover(PKIMessage request, Session session) throws Exception {
        CertReqMsg[] requests = CertReqMessages.getInstance(request.getBody().getContent()).toCertReqMsgArray();
        PublicKey protocol = protocolKey(request);
        session.raVerified = checkProofOfRa(request);
        CMPCertificate newSigCert = null;
        ASN1EncodableVector history = new ASN1EncodableVector();
        EntrustCertDefnList defns = new EntrustCertDefnList(new EntrustNewCertDefn[0]);
        EntrustCertTypeAndDefn encryption = new EntrustCertTypeAndDefn(new EntrustCertInfoId("Encryption", BigInteger.TWO));
        encryption.setCertTypeId(new EntrustCertInfoId("ent_default", BigInteger.ONE));
        for (KeyPair kp : session.account.backedUp) {
            X509Certificate c = find(session.account, kp.getPublic());
            history.add(new CertifiedKeyPair(new CertOrEncCert(CMPCertificate.getInstance(c.getEncoded())), encrypt(kp.getPrivate().getEncoded(), protocol, null), null));
            defns.addReturnedCertInfo(returned(CMPCertificate.getInstance(c.getEncoded()), null, encryption));
        }
        for (CertReqMsg r : requests) {
            CertifiedKeyPair issued = issue(r, session, protocol, false);
            defns.addReturnedCertInfo(returned(issued.getCertOrEncCert().getCertificate(), r, null));
            if (r.getPop() != null) {
                newSigCert = issued.getCertOrEncCert().getCertificate();
            } else {
                history.add(issued);
            }
        }
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(granted());
        if (newSigCert != null) {
            v.add(new DERTaggedObject(true, 0, newSigCert));
        }
        v.add(new DERTaggedObject(true, 1, new DERSequence(CMPCertificate.getInstance(caCert.getEncoded()))));
        if (history.size() > 0) {
            v.add(new DERTaggedObject(true, 2, new DERSequence(history)));
        }
        session.account.recovery = false;
        return respond(request, session, new PKIBody(PKIBody.TYPE_KEY_RECOVERY_REP, new DERSequence(v)),
            new InfoTypeAndValue(new ASN1ObjectIdentifier(EntrustCertDefnList.oid.getID()), ASN1Primitive.fromByteArray(DerCoder.encode(defns.toASN1Object()))));
    }

    /** A returned certificate with the type and definition its request names (in a control), else the ones given. */
    private static EntrustNewCertDefn returned(CMPCertificate c, CertReqMsg r, EntrustCertTypeAndDefn typeAndDefn) throws Exception {
        EntrustNewCertDefn d = new EntrustNewCertDefn(new CertId(new iaik.x509.X509Certificate(c.getEncoded())));
        d.setTypeAndDefn(typeAndDefn);
        if (r != null && r.getCertReq().getControls() != null) {
            for (AttributeTypeAndValue a : r.getCertReq().getControls().toAttributeTypeAndValueArray()) {
                if (EntrustCertTypeAndDefn.oid.getID().equals(a.getType().getId())) {
                    d.setTypeAndDefn(new EntrustCertTypeAndDefn(DerCoder.decode(a.getValue().toASN1Primitive().getEncoded())));
                }
            }
        }
        return d;
    }

    private static X509Certificate find(Account a, PublicKey key) {
        for (X509Certificate c : a.certificates) {
            if (c.getPublicKey().equals(key)) {
                return c;
            }
        }
        throw new IllegalStateException("No certificate for a backed-up key");
    }

    /**
     * One certificate: a signing key's proof of possession must verify; an encryption key the
     * client generated gets its certificate encrypted for that key (initialization and update);
     * a request without a key gets a key pair the CA generates and backs up.
     */
    private CertifiedKeyPair issue(CertReqMsg r, Session session, PublicKey protocol, boolean encryptForClientKey) throws Exception {
        CertTemplate t = r.getCertReq().getCertTemplate();
        ProofOfPossession pop = r.getPop();
        SubjectPublicKeyInfo spki = t.getPublicKey();
        PublicKey key;
        PrivateKey generated = null;
        if (spki == null) {
            if (protocol == null) {
                throw new IllegalArgumentException("A protocol encryption key is required for a key the CA generates");
            }
            KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
            rsa.initialize(2048, random);
            KeyPair kp = rsa.generateKeyPair();
            key = kp.getPublic();
            generated = kp.getPrivate();
            session.account.backedUp.add(kp);
        } else {
            key = java.security.KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.X509EncodedKeySpec(spki.getEncoded()));
            if (pop != null && pop.getType() == ProofOfPossession.TYPE_RA_VERIFIED) {
                if (!session.raVerified) {
                    throw new SecurityException("An RA-verified request needs the RA's proof of RA");
                }
            } else if (pop != null) {
                checkPop(pop, spki, key, session);
            }
        }
        int usage = pop != null ? KeyUsage.digitalSignature | KeyUsage.nonRepudiation : KeyUsage.keyEncipherment | KeyUsage.dataEncipherment;
        Extensions requested = t.getExtensions();
        if (requested != null && requested.getExtension(Extension.keyUsage) != null) {
            usage = KeyUsage.getInstance(requested.getExtension(Extension.keyUsage).getParsedValue()).getBytes()[0] & 0xff;
        }
        X509Certificate cert = issueCertificate(session.account.name, key, usage);
        synchronized (this) {
            session.account.certificates.add(cert);
        }
        CMPCertificate c = CMPCertificate.getInstance(cert.getEncoded());
        if (generated != null) {
            return new CertifiedKeyPair(new CertOrEncCert(c), encrypt(generated.getEncoded(), protocol, null), null);
        }
        if (pop == null && encryptForClientKey) {
            byte[][] secret = new byte[1][];
            CertifiedKeyPair kp = new CertifiedKeyPair(new CertOrEncCert(encrypt(cert.getEncoded(), key, secret)));
            session.confirmationSecret = secret[0];
            return kp;
        }
        return new CertifiedKeyPair(new CertOrEncCert(c));
    }

    /** A signature with the new key over the POPOSigningKeyInput, whose public key MAC (or sender) names the requester. */
    private void checkPop(ProofOfPossession pop, SubjectPublicKeyInfo spki, PublicKey key, Session session) throws Exception {
        if (pop.getType() != ProofOfPossession.TYPE_SIGNING_KEY) {
            throw new SecurityException("A signature proof of possession is required for a signing key");
        }
        POPOSigningKey sk = POPOSigningKey.getInstance(pop.getObject());
        POPOSigningKeyInput input = sk.getPoposkInput();
        if (input == null) {
            throw new SecurityException("The proof of possession must carry its signed input");
        }
        if (input.getPublicKeyMAC() != null) {
            byte[] expected = mac(spki.getEncoded(ASN1Encoding.DER), session.macSecret,
                input.getPublicKeyMAC().getAlgId());
            if (!Arrays.equals(expected, input.getPublicKeyMAC().getValue().getBytes())) {
                throw new SecurityException("The proof of possession MAC does not verify");
            }
        }
        Signature sig = Signature.getInstance(sk.getAlgorithmIdentifier().getAlgorithm().getId());
        sig.initVerify(key);
        sig.update(input.getEncoded(ASN1Encoding.DER));
        if (!sig.verify(sk.getSignature().getBytes())) {
            throw new SecurityException("The proof of possession signature does not verify");
        }
    }

    /**
     * Whether the header carries a proof of RA: signed by the key of a certificate the CA issued
     * (named by its key identifier) over the hashes of the body and of the header without the proof.
     */
    private boolean checkProofOfRa(PKIMessage request) throws Exception {
        ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(EntrustProofOfRA.oid.getID());
        ASN1Sequence header = ASN1Sequence.getInstance(request.getHeader());
        ASN1EncodableVector rest = new ASN1EncodableVector();
        ASN1EncodableVector others = new ASN1EncodableVector();
        ASN1Sequence proof = null;
        for (ASN1Encodable e : header) {
            if (e instanceof ASN1TaggedObject && ((ASN1TaggedObject) e).getTagNo() == 8) {
                for (ASN1Encodable i : ASN1Sequence.getInstance((ASN1TaggedObject) e, true)) {
                    if (oid.equals(InfoTypeAndValue.getInstance(i).getInfoType())) {
                        proof = ASN1Sequence.getInstance(InfoTypeAndValue.getInstance(i).getInfoValue());
                    } else {
                        others.add(i);
                    }
                }
                if (others.size() > 0) {
                    rest.add(new DERTaggedObject(true, 8, new DERSequence(others)));
                }
            } else {
                rest.add(e);
            }
        }
        if (proof == null) {
            return false;
        }
        byte[] signed = proof.getObjectAt(0).toASN1Primitive().getEncoded(ASN1Encoding.DER);
        EntrustProofOfRAInfo info = new EntrustProofOfRAInfo(DerCoder.decode(signed));
        PublicKey ra = null;
        synchronized (this) {
            for (Account a : accounts.values()) {
                for (X509Certificate c : a.certificates) {
                    if (Arrays.equals(info.getRaKid(), new JcaX509ExtensionUtils().createSubjectKeyIdentifier(c.getPublicKey()).getKeyIdentifier())) {
                        ra = c.getPublicKey();
                    }
                }
            }
        }
        if (ra == null) {
            throw new SecurityException("The RA of the proof of RA is unknown");
        }
        Signature sig = Signature.getInstance(AlgorithmIdentifier.getInstance(proof.getObjectAt(1)).getAlgorithm().getId());
        sig.initVerify(ra);
        sig.update(signed);
        MessageDigest md = MessageDigest.getInstance(info.getHashAlg().getAlgorithm().getID());
        if (!sig.verify(org.bouncycastle.asn1.ASN1BitString.getInstance(proof.getObjectAt(2)).getBytes())
            || !Arrays.equals(info.getHeaderHash(), md.digest(new DERSequence(rest).getEncoded(ASN1Encoding.DER)))
            || !Arrays.equals(info.getBodyHash(), md.digest(request.getBody().getEncoded(ASN1Encoding.DER)))) {
            throw new SecurityException("The proof of RA does not verify");
        }
        return true;
    }

    private synchronized X509Certificate issueCertificate(X500Name subject, PublicKey key, int usage) throws Exception {
        serial = serial.add(BigInteger.ONE);
        JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(caCert, serial, new Date(System.currentTimeMillis() - 60_000L),
            new Date(System.currentTimeMillis() + validityMillis), subject, key);
        b.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
        b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(key));
        b.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(caCert));
        return sign(b);
    }

    private X509Certificate sign(X509v3CertificateBuilder b) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())));
    }

    /**
     * An EncryptedValue: the value encrypted with a fresh AES-256-CBC key, the key encrypted
     * (RSA PKCS#1 v1.5) for the recipient; the AES key is handed back when asked for.
     */
    private EncryptedValue encrypt(byte[] value, PublicKey recipient, byte[][] keyOut) throws Exception {
        KeyGenerator aes = KeyGenerator.getInstance("AES");
        aes.init(256, random);
        SecretKey k = aes.generateKey();
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(iv));
        byte[] enc = c.doFinal(value);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, recipient);
        if (keyOut != null) {
            keyOut[0] = k.getEncoded();
        }
        return new EncryptedValue(null, new AlgorithmIdentifier(NISTObjectIdentifiers.id_aes256_CBC, new DEROctetString(iv)),
            new DERBitString(rsa.doFinal(k.getEncoded())), null, null, new DERBitString(enc));
    }

    /** The protocol encryption key of a request: in the header's general information or a request control. */
    private static PublicKey protocolKey(PKIMessage request) throws Exception {
        SubjectPublicKeyInfo spki = null;
        if (request.getHeader().getGeneralInfo() != null) {
            for (InfoTypeAndValue itv : request.getHeader().getGeneralInfo()) {
                if (PROTOCOL_ENCR_KEY.equals(itv.getInfoType())) {
                    spki = SubjectPublicKeyInfo.getInstance(itv.getInfoValue());
                }
            }
        }
        for (CertReqMsg r : CertReqMessages.getInstance(request.getBody().getContent()).toCertReqMsgArray()) {
            if (r.getCertReq().getControls() != null) {
                for (AttributeTypeAndValue a : r.getCertReq().getControls().toAttributeTypeAndValueArray()) {
                    if (PROTOCOL_ENCR_KEY.equals(a.getType())) {
                        spki = SubjectPublicKeyInfo.getInstance(a.getValue());
                    }
                }
            }
        }
        return spki == null ? null : java.security.KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.X509EncodedKeySpec(spki.getEncoded()));
    }

    private static PKIStatusInfo granted() {
        return new PKIStatusInfo(PKIStatus.granted);
    }

    private PKIMessage error(PKIMessage request, Session session, String reason) throws Exception {
        ErrorMsgContent content = new ErrorMsgContent(new PKIStatusInfo(PKIStatus.rejection, new PKIFreeText(reason),
            new PKIFailureInfo(PKIFailureInfo.badRequest)), new ASN1Integer(-1), new PKIFreeText(reason));
        PKIHeader h = request.getHeader();
        PKIHeaderBuilder b = new PKIHeaderBuilder(h.getPvno().intValueExact(), new GeneralName(X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded())), h.getSender());
        b.setMessageTime(new org.bouncycastle.asn1.ASN1GeneralizedTime(new Date()));
        b.setTransactionID(h.getTransactionID());
        b.setRecipNonce(h.getSenderNonce());
        return new PKIMessage(b.build(), new PKIBody(PKIBody.TYPE_ERROR, content));
    }

    /**
     * An answer to the request: same version and transaction, the request's nonce echoed, the
     * general information given (if any); a MAC with the request's parameters when the request had
     * one, else the CA's signature (with its certificate among the extra certificates).
     */
    private PKIMessage respond(PKIMessage request, Session session, PKIBody body, InfoTypeAndValue generalInfo) throws Exception {
        PKIHeader h = request.getHeader();
        GeneralName recipient = session.signer == null && session.account != null ? new GeneralName(session.account.name) : h.getSender();
        PKIHeaderBuilder b = new PKIHeaderBuilder(h.getPvno().intValueExact(), new GeneralName(X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded())), recipient);
        b.setMessageTime(new org.bouncycastle.asn1.ASN1GeneralizedTime(new Date()));
        b.setTransactionID(h.getTransactionID());
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        b.setSenderNonce(nonce);
        b.setRecipNonce(h.getSenderNonce());
        if (generalInfo != null) {
            b.setGeneralInfo(generalInfo);
        }
        boolean mac = PBM.equals(h.getProtectionAlg().getAlgorithm());
        if (mac) {
            b.setProtectionAlg(h.getProtectionAlg());
        } else {
            b.setProtectionAlg(new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption));
            b.setSenderKID(new JcaX509ExtensionUtils().createSubjectKeyIdentifier(caKey.getPublic()).getKeyIdentifier());
        }
        PKIHeader header = b.build();
        byte[] protectedPart = new ProtectedPart(header, body).getEncoded(ASN1Encoding.DER);
        if (mac) {
            return new PKIMessage(header, body, new DERBitString(mac(protectedPart, session.macSecret, h.getProtectionAlg())));
        }
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(caKey.getPrivate());
        sig.update(protectedPart);
        return new PKIMessage(header, body, new DERBitString(sig.sign()), new CMPCertificate[] {CMPCertificate.getInstance(caCert.getEncoded())});
    }
}
