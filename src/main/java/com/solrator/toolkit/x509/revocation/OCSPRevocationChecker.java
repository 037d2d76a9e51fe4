/*
 * Builds one OCSP request per certificate, sends it with retries, and accepts the certificate only
 * after a series of checks on the answer. The two-argument check runs the steps in a fixed order:
 * find the issuer, pick the responder URL, build the request from the certificate and issuer,
 * optionally add a nonce and sign, send, then test the response status, nonce, signer, certificate
 * status and next-update date. The other check overloads all end in that method. The
 * configuration, signing container and validation info are fixed at construction, and one
 * SecureRandom serves every nonce.
 */
package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.KeyAndCertContainer;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.RevocationException;
import com.solrator.toolkit.exceptions.UnknownURLProtocolException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.revocation.ocsp.net.OCSPProtocolHandler;
import com.solrator.toolkit.x509.revocation.ocsp.net.OCSPProtocolHandlerFactory;

import iaik.asn1.CodingException;
import iaik.x509.RevokedCertificate;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.UnknownResponseException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CRLException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.GeneralName;

/**
 * Asks one OCSP responder (RFC 6960) for the status of a certificate, as one OCSPConfiguration
 * describes it: the responder's URL (or, with AIA checking, the OCSP location named in the
 * certificate), timeouts and retries, a nonce, and the responder certificates trusted to sign.
 * A response may also be signed by the certificate's issuer or by a responder the issuer
 * delegated to (an issued certificate with the OCSPSigning key purpose).
 * A good status returns, a revoked one throws RevocationException, anything else (unknown
 * status, no answer, a response that cannot be trusted) throws CertificationException.
 */
public class OCSPRevocationChecker implements RevocationChecker {

    /**
     * Authority Information Access extension OID, read only when no responder URL is configured
     * and AIA checking is on.
     */
    private static final String AIA_OID = "1.3.6.1.5.5.7.1.1";
    /**
     * Access method OID marking an AIA entry as an OCSP responder location; other entries, such as
     * CA issuer locations, are ignored.
     */
    private static final String OCSP_ACCESS_METHOD = "1.3.6.1.5.5.7.48.1";

    private final OCSPConfiguration configuration;
    private final KeyAndCertContainer signingKeyAndCert;
    private final ValidationInfo validationInfo;
    private final SecureRandom random = new SecureRandom();

    public OCSPRevocationChecker(OCSPConfiguration configuration, KeyAndCertContainer signingKeyAndCert,
        ValidationInfo validationInfo) {
        // Only the configuration is required. A null signing container fails only when signing is
        // configured, and a null validationInfo limits the issuer search to the supplied chain.
        if (configuration == null) {
            throw new IllegalArgumentException("An OCSP configuration is required");
        }
        this.configuration = configuration;
        this.signingKeyAndCert = signingKeyAndCert;
        this.validationInfo = validationInfo;
    }

    public void check(X509Certificate[] certChain) throws CertificationException {
        if (certChain == null) {
            return;
        }
        // Walks from the last entry to index 0; the first exception stops the walk, so entries
        // nearer index 0 go unchecked.
        for (int i = certChain.length - 1; i >= 0; i--) {
            check(certChain[i], certChain);
        }
    }

    /**
     * The index is ignored; the result is the same as the two-argument check.
     */
    public void check(X509Certificate cert, X509Certificate[] certChain, int index) throws CertificationException {
        check(cert, certChain);
    }

    public void check(X509Certificate cert) throws CertificationException {
        // Without a chain, the issuer can only come from the certificate store.
        check(cert, null);
    }

    public void check(X509Certificate cert, X509Certificate[] certChain) throws CertificationException {
        // The issuer is found first because the request identifies the certificate by issuer and
        // serial, and the issuer's key is also a candidate signer of the response.
        X509Certificate issuer = findIssuer(cert, certChain);
        // The responder URL is resolved before any request is built, so a missing location fails
        // without network use.
        URL location = responderLocation(cert);
        OCSPRequest request = new OCSPRequest();
        byte[] nonce = null;
        try {
            request.addCertificate(cert, issuer, configuration.getCertIDHashAlgorithm().getAlgorithm());
        } catch (Exception e) {
            throw new CertificationException("Cannot build the OCSP request: " + e.getMessage(), e);
        }
        // Sixteen random bytes per request, stored so the response can be compared against them.
        if (configuration.getUseNonce()) {
            nonce = new byte[16];
            random.nextBytes(nonce);
            request.setNonce(nonce);
        }
        if (configuration.getSignRequest()) {
            sign(request);
        }
        OCSPResponse response = send(location, request);
        // Any status other than successful is reported as a failure, not as revoked, so a caller
        // with several responders can try the next one.
        if (response.getResponseStatus() != OCSPResponse.successful) {
            throw new CertificationException("The OCSP responder at " + location
                + " answered with status " + response.getResponseStatus());
        }
        // Only a mismatching nonce rejects. If the responder omits the nonce, the response is
        // still accepted; for example, a request with a nonce and a response with none passes this
        // test.
        if (nonce != null && response.getNonce() != null && !Arrays.equals(nonce, response.getNonce())) {
            throw new CertificationException("The OCSP response does not carry the nonce of the request");
        }
        // The signer is verified before the status is read, so a revoked status from an untrusted
        // signer surfaces as a CertificationException, not a RevocationException.
        verifyResponder(response, issuer);
        int status;
        Date nextUpdate;
        try {
            status = response.getCertStatus(cert, issuer);
            nextUpdate = response.getNextUpdate(cert, issuer);
            // The revoked result carries the serial number, revocation time and reason, so the
            // caller gets the details along with the exception.
            if (status == OCSPResponse.REVOKED) {
                RevokedCertificate entry = new RevokedCertificate(cert.getSerialNumber(),
                    response.getRevocationTime(cert, issuer), response.getRevocationReason(cert, issuer));
                throw new RevocationException("The OCSP responder at " + location
                    + " reports the certificate revoked", cert, entry);
            }
        } catch (org.bouncycastle.cert.ocsp.OCSPException | CRLException e) {
            throw new CertificationException("Cannot read the OCSP response: " + e.getMessage(), e);
        }
        // Unknown, and any status other than good or revoked, both become plain failures; the
        // second message covers a response that holds no entry for this certificate.
        if (status != OCSPResponse.GOOD) {
            throw new CertificationException(status == OCSPResponse.UNKNOWN
                ? "The OCSP responder does not know the certificate"
                : "The OCSP response does not name the certificate");
        }
        // A response with no next-update date is accepted with no freshness limit. A good response
        // whose next update was a minute ago is rejected.
        if (nextUpdate != null && nextUpdate.before(new Date())) {
            throw new CertificationException("The OCSP response is out of date (next update " + nextUpdate + ")");
        }
        LOG.trace("OCSPRevocationChecker: the certificate with serial number " + cert.getSerialNumber()
            + " is good according to " + location, TraceLevel.FINE);
    }

    /**
     * Signs the request with the signing key of the container, naming its verification
     * certificate as the requestor if so configured and including the certificates configured
     * (the verification certificate, it and the CA chain, or none).
     */
    private void sign(OCSPRequest request) throws CertificationException {
        if (signingKeyAndCert == null) {
            throw new CertificationException("Signed OCSP requests need a signing key and certificate");
        }
        try {
            X509Certificate signer = signingKeyAndCert.getVerificationCertificate();
            X509Certificate[] certs = new X509Certificate[] {signer};
            // INCLUDE_NONE sends no certificates. INCLUDE_ALL_CERTS with a CA chain of two sends
            // three: signer, then both chain entries. Any other setting, or INCLUDE_ALL_CERTS with
            // no chain, sends only the signer.
            if (configuration.getIncludeVerificationChain() == OCSPConfiguration.INCLUDE_NONE) {
                certs = new X509Certificate[0];
            } else if (configuration.getIncludeVerificationChain() == OCSPConfiguration.INCLUDE_ALL_CERTS
                && signingKeyAndCert.getCaCertificateChain() != null) {
                X509Certificate[] chain = signingKeyAndCert.getCaCertificateChain();
                certs = new X509Certificate[chain.length + 1];
                certs[0] = signer;
                System.arraycopy(chain, 0, certs, 1, chain.length);
            }
            // The requestor name is the signer's subject only when configured; otherwise null is
            // passed and the request names no requestor.
            request.sign(configuration.getSigningAlgorithm().getJCAAlgName(), signingKeyAndCert.getSigningKey(), certs,
                configuration.getIncludeRequestorName() ? signer.getSubjectX500Principal() : null);
        } catch (UserNotLoggedInException | GeneralSecurityException e) {
            throw new CertificationException("Cannot sign the OCSP request: " + e.getMessage(), e);
        }
    }

    /** The issuer: the certificate before it in the chain, or one of the certificate store. */
    private X509Certificate findIssuer(X509Certificate cert, X509Certificate[] certChain)
        throws CertificationException {
        if (certChain != null) {
            for (int i = 0; i < certChain.length; i++) {
                // Any chain position is searched, in array order, and the first issuer found wins.
                // The reference test keeps a self-issued certificate from being taken as its own
                // issuer, which sends such a certificate on to the store.
                if (certChain[i] != cert && X509Certificate.isIssuer(certChain[i], cert)) {
                    return certChain[i];
                }
            }
        }
        if (validationInfo != null && validationInfo.getCertificateStore() != null) {
            // The store is searched by the issuer DN, and each candidate must also pass isIssuer;
            // the first that passes is used.
            CertificateSet candidates = validationInfo.getCertificateStore().findCerts(cert.getIssuerDN());
            if (candidates != null) {
                for (Enumeration e = candidates.elements(); e.hasMoreElements(); ) {
                    X509Certificate c = (X509Certificate) e.nextElement();
                    if (X509Certificate.isIssuer(c, cert)) {
                        return c;
                    }
                }
            }
        }
        throw new CertificationException("The issuer of the certificate is not known; no OCSP request can be made");
    }

    /** The configured URL, else (with AIA checking) the OCSP location of the certificate. */
    private URL responderLocation(X509Certificate cert) throws CertificationException {
        // A configured URL takes precedence even when AIA checking is enabled.
        if (configuration.getURLLocation() != null) {
            return configuration.getURLLocation();
        }
        if (configuration.getAIAChecking()) {
            // The extension value comes wrapped in an OCTET STRING, so it is unwrapped before the
            // AIA structure is parsed.
            byte[] aia = cert.getExtensionValue(AIA_OID);
            if (aia != null) {
                AccessDescription[] ads = AuthorityInformationAccess.getInstance(
                    ASN1OctetString.getInstance(aia).getOctets()).getAccessDescriptions();
                for (int i = 0; i < ads.length; i++) {
                    GeneralName n = ads[i].getAccessLocation();
                    // An entry counts only if it has the OCSP access method and a URI location.
                    // The first one that forms a valid URL is returned, and malformed URLs are
                    // traced and skipped.
                    if (ads[i].getAccessMethod().getId().equals(OCSP_ACCESS_METHOD)
                        && n.getTagNo() == GeneralName.uniformResourceIdentifier) {
                        try {
                            return new URL(n.getName().toString());
                        } catch (MalformedURLException e) {
                            LOG.trace("OCSPRevocationChecker: bad AIA location " + n.getName(), TraceLevel.FINE);
                        }
                    }
                }
            }
        }
        throw new CertificationException("No OCSP responder location is configured or named in the certificate");
    }

    private OCSPResponse send(URL location, OCSPRequest request) throws CertificationException {
        OCSPProtocolHandler handler;
        try {
            // The handler is chosen by the URL; an unsupported protocol becomes a
            // CertificationException.
            handler = OCSPProtocolHandlerFactory.getOCSPProtocolHandler(location);
        } catch (UnknownURLProtocolException e) {
            throw new CertificationException(e.getMessage(), e);
        }
        handler.setConnectTimeout(configuration.getConnectTimeout());
        handler.setReadTimeout(configuration.getReadTimeout());
        Exception last = null;
        // Runs retries plus one attempts, and at least one. Retries of 2 gives three sends, and a
        // negative count gives one.
        for (int attempt = 0; attempt <= Math.max(0, configuration.getRetries()); attempt++) {
            try {
                int code = handler.sendRequest(request);
                // A non-success code, or a success code with no parsed response, counts as a
                // failed attempt and the loop tries again.
                if (code == handler.getSuccessCode() && handler.getOCSPResponse() != null) {
                    return handler.getOCSPResponse();
                }
                last = new IOException("HTTP status " + code);
            } catch (IOException | UnknownResponseException | CodingException e) {
                last = e;
            } catch (InterruptedException e) {
                // The interrupt flag is restored and retrying stops at once, so the thread's
                // interruption is not swallowed.
                Thread.currentThread().interrupt();
                last = e;
                break;
            }
        }
        // The last failure's message and the exception itself are attached to the reported error.
        throw new CertificationException("No response from the OCSP responder at " + location
            + (last == null ? "" : ": " + last.getMessage()), last);
    }

    /**
     * The response must be signed by a configured responder certificate, by the issuer, or by a
     * certificate the issuer issued for OCSP signing.
     */
    private void verifyResponder(OCSPResponse response, X509Certificate issuer) throws CertificationException {
        // Signers are tried in order: configured responder certificates, then the issuer's own
        // key, then delegated responders sent in the response.
        X509Certificate[] trusted = configuration.getResponderCertificates();
        if (trusted != null) {
            for (int i = 0; i < trusted.length; i++) {
                if (response.verify(trusted[i].getPublicKey())) {
                    return;
                }
            }
        }
        if (response.verify(issuer.getPublicKey())) {
            return;
        }
        X509Certificate[] sent;
        try {
            sent = response.getCertificates();
        } catch (GeneralSecurityException e) {
            throw new CertificationException("Cannot read the OCSP responder's certificates", e);
        }
        // A delegated responder must be issued by the issuer, carry the OCSP signing key purpose
        // and have signed this response. Its validity is checked only after all three pass. An
        // expired one throws at once, without trying the remaining certificates.
        for (int i = 0; i < sent.length; i++) {
            if (X509Certificate.isIssuer(issuer, sent[i]) && isOcspSigner(sent[i])
                && response.verify(sent[i].getPublicKey())) {
                try {
                    sent[i].checkValidity();
                    return;
                } catch (GeneralSecurityException e) {
                    throw new CertificationException("The OCSP responder's certificate is not valid now", e);
                }
            }
        }
        throw new CertificationException("The OCSP response is not signed by a trusted responder");
    }

    private static boolean isOcspSigner(X509Certificate cert) {
        try {
            // A certificate with no extended key usage, or one whose extension cannot be read, is
            // not treated as an OCSP signer.
            ExtendedKeyUsage eku = (ExtendedKeyUsage) cert.getExtension(ExtendedKeyUsage.oid);
            return eku != null && Arrays.asList(eku.getKeyPurposeIDs()).contains(ExtendedKeyUsage.ocspSigning);
        } catch (X509ExtensionInitException e) {
            return false;
        }
    }
}
