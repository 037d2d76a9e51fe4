// Stand-in for the third-party S/MIME library: ESS SigningCertificate ::= SEQUENCE { certs SEQUENCE
// OF ESSCertID, policies SEQUENCE OF PolicyInformation OPTIONAL } (RFC 2634).
package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.PolicyInformation;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

public class SigningCertificate {
  protected ESSCertID[] certIDs;
  protected PolicyInformation[] policies;

  protected SigningCertificate() { }

  public SigningCertificate(ESSCertID[] certIDs) {
    this.certIDs = certIDs;
  }

  /** ESSCertIDs (SHA-1) of the certificates, the first with its issuer and serial number; only the first if onlySignerCert. */
  public SigningCertificate(Certificate[] certs, boolean onlySignerCert)
      throws NoSuchAlgorithmException, CertificateException {
    int n = onlySignerCert ? Math.min(1, certs.length) : certs.length;
    certIDs = new ESSCertID[n];
    for (int i = 0; i < n; i++) {
      certIDs[i] = new ESSCertID(certs[i], i == 0);
    }
  }

  public SigningCertificate(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  protected ESSCertID newCertID(ASN1Object obj) throws CodingException {
    return new ESSCertID(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    ASN1Object certs = obj.getComponentAt(0);
    certIDs = new ESSCertID[certs.countComponents()];
    for (int i = 0; i < certIDs.length; i++) {
      certIDs[i] = newCertID(certs.getComponentAt(i));
    }
    if (obj.countComponents() > 1) {
      ASN1Object p = obj.getComponentAt(1);
      policies = new PolicyInformation[p.countComponents()];
      for (int i = 0; i < policies.length; i++) {
        policies[i] = new PolicyInformation(p.getComponentAt(i));
      }
    }
  }

  public ESSCertID[] getESSCertIDs() {
    return certIDs;
  }

  public void setPolicies(PolicyInformation[] policies) {
    this.policies = policies;
  }

  /** Whether the first ESSCertID (the signer's) identifies the certificate. */
  public boolean isSignerCertificate(Certificate cert) throws NoSuchAlgorithmException {
    return certIDs != null && certIDs.length > 0 && certIDs[0].identifiesCert(cert);
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    SEQUENCE certs = new SEQUENCE();
    for (ESSCertID id : certIDs) {
      certs.addComponent(id.toASN1Object());
    }
    seq.addComponent(certs);
    if (policies != null && policies.length > 0) {
      SEQUENCE p = new SEQUENCE();
      for (PolicyInformation pi : policies) {
        p.addComponent(pi.toASN1Object());
      }
      seq.addComponent(p);
    }
    return seq;
  }
}
