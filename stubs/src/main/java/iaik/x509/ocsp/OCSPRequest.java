// Stand-in for the third-party X.509 library: an OCSP request (RFC 6960) for one or more
// certificates, with an optional nonce and signature; built and encoded with BouncyCastle's OCSP classes.
package iaik.x509.ocsp;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class OCSPRequest {

  private final List<CertificateID> ids = new ArrayList<>();
  private byte[] nonce;
  private ContentSigner signer;
  private X509CertificateHolder[] signerCerts;
  private X500Principal requestor;

  public OCSPRequest() { }

  /**
   * The identifier (hashes of the issuer name and key by the hash algorithm given, serial number)
   * of a certificate.
   */
  static CertificateID certID(X509Certificate cert, X509Certificate issuer, AlgorithmIdentifier hashAlgorithm)
      throws OCSPException {
    try {
      DigestCalculatorProvider digests = new BcDigestCalculatorProvider();
      return new CertificateID(digests.get(hashAlgorithm),
          new X509CertificateHolder(issuer.getEncoded()), cert.getSerialNumber());
    } catch (OperatorCreationException | CertificateEncodingException | IOException e) {
      throw new OCSPException("Cannot build the certificate ID: " + e.getMessage(), e);
    }
  }

  /** Asks for the status of the certificate issued by issuer, identified by the hash algorithm given. */
  public void addCertificate(X509Certificate cert, X509Certificate issuer, ObjectID hashAlgorithm)
      throws OCSPException {
    ids.add(certID(cert, issuer,
        new AlgorithmIdentifier(new ASN1ObjectIdentifier(hashAlgorithm.getID()), DERNull.INSTANCE)));
  }

  public void setNonce(byte[] nonce) {
    this.nonce = nonce;
  }

  public byte[] getNonce() {
    return nonce;
  }

  /**
   * Signs the request when it is encoded: with the key, by the (JCA) algorithm given, carrying the
   * certificates given and naming the requestor (when not null).
   */
  public void sign(String signatureAlgorithm, PrivateKey key, X509Certificate[] certs,
      X500Principal requestorName) throws GeneralSecurityException {
    try {
      signer = new JcaContentSignerBuilder(signatureAlgorithm).build(key);
      signerCerts = new X509CertificateHolder[certs.length];
      for (int i = 0; i < certs.length; i++) {
        signerCerts[i] = new X509CertificateHolder(certs[i].getEncoded());
      }
    } catch (OperatorCreationException | IOException e) {
      throw new GeneralSecurityException("Cannot sign the OCSP request: " + e.getMessage(), e);
    }
    requestor = requestorName;
  }

  public byte[] getEncoded() throws IOException {
    OCSPReqBuilder b = new OCSPReqBuilder();
    for (CertificateID id : ids) {
      b.addRequest(id);
    }
    if (nonce != null) {
      b.setRequestExtensions(new Extensions(new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce,
          false, new DEROctetString(nonce).getEncoded())));
    }
    if (requestor != null) {
      b.setRequestorName(X500Name.getInstance(requestor.getEncoded()));
    }
    try {
      return (signer == null ? b.build() : b.build(signer, signerCerts)).getEncoded();
    } catch (OCSPException e) {
      throw new IOException(e.getMessage(), e);
    }
  }
}
