// Stand-in host (test sources only): an OCSP responder (RFC 6960 over HTTP POST) for the
// certificates of one CA. It answers from the revocation states it is told (good unless revoked;
// unknown for serial numbers it was never told about), signs with the CA's or a delegated
// responder's key and echoes the request nonce; BouncyCastle builds the responses. A signed
// request must verify with the first certificate it carries (else: unauthorized); when told to,
// it answers unsigned requests with sigRequired. Loopback only;
// host and port come from the settings servers.ocsp.host (default 127.0.0.1) and
// servers.ocsp.port (default 0: any free port).
package servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public final class OcspResponder implements AutoCloseable {

    private final HttpServer server;
    private final X509Certificate signerCert;
    private final PrivateKey signerKey;
    private final Map<BigInteger, Object> states = new ConcurrentHashMap<>();
    private static final Object GOOD = new Object();
    private volatile boolean signedRequestsRequired;
    private volatile String certIDHashAlgorithm;

    /** A responder that signs with the given certificate and key (the CA's or a delegated one). */
    public OcspResponder(X509Certificate signerCert, PrivateKey signerKey) throws IOException {
        this.signerCert = signerCert;
        this.signerKey = signerKey;
        server = HttpServer.create(new InetSocketAddress(System.getProperty("servers.ocsp.host", "127.0.0.1"),
            Integer.getInteger("servers.ocsp.port", 0)), 0);
        server.createContext("/", exchange -> {
            byte[] answer;
            try (InputStream in = exchange.getRequestBody()) {
                answer = respond(in.readAllBytes());
            } catch (Exception e) {
                try {
                    answer = error(OCSPRespBuilder.MALFORMED_REQUEST);
                } catch (Exception e2) {
                    throw new IOException(e2);
                }
            }
            exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
            exchange.close();
        });
        server.start();
    }

    public void good(BigInteger serial) {
        states.put(serial, GOOD);
    }

    public void revoked(BigInteger serial, Date when, int reason) {
        states.put(serial, new RevokedStatus(when, reason));
    }

    /** From now on, unsigned requests are answered with sigRequired. */
    public void requireSignedRequests() {
        signedRequestsRequired = true;
    }

    /** The hash algorithm (OID) of the last certificate identifier asked about, or null. */
    public String certIDHashAlgorithm() {
        return certIDHashAlgorithm;
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    private byte[] respond(byte[] request) throws Exception {
        OCSPReq req = new OCSPReq(request);
        if (req.isSigned()) {
            X509CertificateHolder[] certs = req.getCerts();
            if (certs.length == 0 || !req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(certs[0]))) {
                return error(OCSPRespBuilder.UNAUTHORIZED);
            }
        } else if (signedRequestsRequired) {
            return error(OCSPRespBuilder.SIG_REQUIRED);
        }
        X509CertificateHolder signer = new JcaX509CertificateHolder(signerCert);
        BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(signer.getSubject()));
        for (Req r : req.getRequestList()) {
            certIDHashAlgorithm = r.getCertID().getHashAlgOID().getId();
            Object s = states.get(r.getCertID().getSerialNumber());
            CertificateStatus status = s == null ? new UnknownStatus() : s == GOOD ? CertificateStatus.GOOD : (CertificateStatus) s;
            b.addResponse(r.getCertID(), status, new Date(), new Date(System.currentTimeMillis() + 3600000L), null);
        }
        Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) {
            b.setResponseExtensions(new Extensions(nonce));
        }
        String alg = signerCert.getPublicKey().getAlgorithm().startsWith("EC") ? "SHA256withECDSA" : "SHA256withRSA";
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, b.build(
            new JcaContentSignerBuilder(alg).build(signerKey), new X509CertificateHolder[] {signer}, new Date()))
            .getEncoded();
    }

    private static byte[] error(int status) throws Exception {
        return new OCSPRespBuilder().build(status, null).getEncoded();
    }

    public void close() {
        server.stop(0);
    }
}
