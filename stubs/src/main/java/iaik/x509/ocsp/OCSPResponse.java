// Stand-in for the third-party X.509 library: an OCSP response (RFC 6960) of the basic type,
// read and checked with BouncyCastle's OCSP classes: status, signature, nonce and the single
// response for a certificate.
package iaik.x509.ocsp;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

public class OCSPResponse {

  public static final int successful = 0;
  public static final int malformedRequest = 1;
  public static final int internalError = 2;
  public static final int tryLater = 3;
  public static final int sigRequired = 5;
  public static final int unauthorized = 6;

  /** Certificate states of a single response. */
  public static final int GOOD = 0;
  public static final int REVOKED = 1;
  public static final int UNKNOWN = 2;

  private final OCSPResp response;
  private final BasicOCSPResp basic;

  public OCSPResponse(byte[] encoding) throws IOException, UnknownResponseException {
    response = new OCSPResp(encoding);
    if (response.getStatus() != successful) {
      basic = null;
      return;
    }
    Object body;
    try {
      body = response.getResponseObject();
    } catch (OCSPException e) {
      throw new IOException("Invalid OCSP response: " + e.getMessage(), e);
    }
    if (!(body instanceof BasicOCSPResp)) {
      throw new UnknownResponseException(response.toASN1Structure().getResponseBytes()
          .getResponseType().getId());
    }
    basic = (BasicOCSPResp) body;
  }

  public int getResponseStatus() {
    return response.getStatus();
  }

  public byte[] getEncoded() throws IOException {
    return response.getEncoded();
  }

  private BasicOCSPResp basic() {
    if (basic == null) {
      throw new IllegalStateException("OCSP response status " + getResponseStatus() + " carries no response");
    }
    return basic;
  }

  public Date getProducedAt() {
    return basic().getProducedAt();
  }

  /** The nonce of the response, or null. */
  public byte[] getNonce() {
    Extension ext = basic().getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
    return ext == null ? null : ASN1OctetString.getInstance(ext.getParsedValue()).getOctets();
  }

  /** The certificates the responder sent along (its signer first, as a rule). */
  public iaik.x509.X509Certificate[] getCertificates() throws CertificateException {
    List<iaik.x509.X509Certificate> certs = new ArrayList<>();
    for (X509CertificateHolder h : basic().getCerts()) {
      try {
        certs.add(new iaik.x509.X509Certificate(h.getEncoded()));
      } catch (IOException e) {
        throw new CertificateException(e.getMessage(), e);
      }
    }
    return certs.toArray(new iaik.x509.X509Certificate[0]);
  }

  /** Whether the response is signed with the key. */
  public boolean verify(PublicKey key) {
    try {
      return basic().isSignatureValid(new JcaContentVerifierProviderBuilder().build(key));
    } catch (OCSPException | OperatorCreationException e) {
      return false;
    }
  }

  private SingleResp single(X509Certificate cert, X509Certificate issuer) throws OCSPException {
    for (SingleResp r : basic().getResponses()) {
      if (r.getCertID().equals(OCSPRequest.certID(cert, issuer,
          r.getCertID().toASN1Primitive().getHashAlgorithm()))) {
        return r;
      }
    }
    return null;
  }

  /** GOOD, REVOKED or UNKNOWN for the certificate; -1 if the response does not name it. */
  public int getCertStatus(X509Certificate cert, X509Certificate issuer) throws OCSPException {
    SingleResp r = single(cert, issuer);
    if (r == null) {
      return -1;
    }
    Object s = r.getCertStatus();
    return s == null ? GOOD : s instanceof RevokedStatus ? REVOKED : s instanceof UnknownStatus ? UNKNOWN : -1;
  }

  /** The revocation time of the certificate, or null if it is not revoked. */
  public Date getRevocationTime(X509Certificate cert, X509Certificate issuer) throws OCSPException {
    SingleResp r = single(cert, issuer);
    return r != null && r.getCertStatus() instanceof RevokedStatus
        ? ((RevokedStatus) r.getCertStatus()).getRevocationTime() : null;
  }

  /** The revocation reason code of the certificate, or -1. */
  public int getRevocationReason(X509Certificate cert, X509Certificate issuer) throws OCSPException {
    SingleResp r = single(cert, issuer);
    if (r != null && r.getCertStatus() instanceof RevokedStatus
        && ((RevokedStatus) r.getCertStatus()).hasRevocationReason()) {
      return ((RevokedStatus) r.getCertStatus()).getRevocationReason();
    }
    return -1;
  }

  /** thisUpdate of the single response for the certificate, or null. */
  public Date getThisUpdate(X509Certificate cert, X509Certificate issuer) throws OCSPException {
    SingleResp r = single(cert, issuer);
    return r == null ? null : r.getThisUpdate();
  }

  /** nextUpdate of the single response for the certificate, or null. */
  public Date getNextUpdate(X509Certificate cert, X509Certificate issuer) throws OCSPException {
    SingleResp r = single(cert, issuer);
    return r == null ? null : r.getNextUpdate();
  }
}
