// Stand-in host (test sources only): a time-stamp authority (RFC 3161 over HTTP POST). It answers
// application/timestamp-query with application/timestamp-reply; BouncyCastle checks the request and
// builds the signed token (SHA-256 signer, ESS signing-certificate attribute, the nonce echoed, the
// certificate included when asked for). Loopback only; host and port come from the settings
// servers.tsa.host (default 127.0.0.1) and servers.tsa.port (default 0: any free port).
package servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public final class TimeStampAuthority implements AutoCloseable {
    /** The TSA policy stamped into every token. */
    public static final String POLICY = "1.3.6.1.4.1.4146.2.2";

    private final HttpServer server;
    private final TimeStampResponseGenerator generator;
    private final AtomicLong serial = new AtomicLong(1);

    /** A TSA that signs with the given certificate (extended key usage timeStamping) and key. */
    public TimeStampAuthority(X509Certificate cert, PrivateKey key) throws Exception {
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
            new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key, cert),
            new JcaDigestCalculatorProviderBuilder().build().get(
                new org.bouncycastle.asn1.x509.AlgorithmIdentifier(TSPAlgorithms.SHA1)),
            new ASN1ObjectIdentifier(POLICY));
        tokens.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
        generator = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
        server = HttpServer.create(new InetSocketAddress(System.getProperty("servers.tsa.host", "127.0.0.1"),
            Integer.getInteger("servers.tsa.port", 0)), 0);
        server.createContext("/", exchange -> {
            byte[] answer;
            int status = 200;
            if (!"application/timestamp-query".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
                status = 415;
                answer = new byte[0];
            } else {
                try (InputStream in = exchange.getRequestBody()) {
                    answer = respond(in.readAllBytes());
                } catch (Exception e) {
                    status = 400;
                    answer = new byte[0];
                }
            }
            exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    private byte[] respond(byte[] query) throws Exception {
        TimeStampRequest request = new TimeStampRequest(query);
        TimeStampResponse response = generator.generate(request, BigInteger.valueOf(serial.getAndIncrement()), new Date());
        return response.getEncoded();
    }

    /** The URL the TSA answers on. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/tsa";
    }

    public void close() {
        server.stop(0);
    }
}
