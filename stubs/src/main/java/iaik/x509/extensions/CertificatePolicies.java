// Stand-in for the third-party X.509 library: CertificatePolicies extension (RFC 5280 4.2.1.4).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.PolicyInformation;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.util.Arrays;

public class CertificatePolicies extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.32", "CertificatePolicies");

  private PolicyInformation[] policyInformation = new PolicyInformation[0];

  public CertificatePolicies() { }

  public CertificatePolicies(PolicyInformation[] policyInformation) {
    this.policyInformation = policyInformation.clone();
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object extensionValue) throws X509ExtensionException {
    try {
      PolicyInformation[] infos = new PolicyInformation[extensionValue.countComponents()];
      for (int i = 0; i < infos.length; i++) {
        infos[i] = new PolicyInformation(extensionValue.getComponentAt(i));
      }
      policyInformation = infos;
    } catch (CodingException | RuntimeException e) {
      throw new X509ExtensionException("Invalid CertificatePolicies: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    for (PolicyInformation info : policyInformation) {
      seq.addComponent(info.toASN1Object());
    }
    return seq;
  }

  public PolicyInformation[] getPolicyInformation() {
    return policyInformation.clone();
  }

  public int hashCode() {
    return oid.hashCode() + policyInformation.length;
  }

  public String toString() {
    return "CertificatePolicies: " + Arrays.toString(policyInformation);
  }
}
