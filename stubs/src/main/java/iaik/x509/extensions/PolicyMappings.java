// Stand-in for the third-party X.509 library: PolicyMappings extension (RFC 5280 4.2.1.5).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.PolicyMapping;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class PolicyMappings extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.33", "PolicyMappings");

  private PolicyMapping[] mappings = new PolicyMapping[0];

  public PolicyMappings() { }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object extensionValue) throws X509ExtensionException {
    try {
      PolicyMapping[] m = new PolicyMapping[extensionValue.countComponents()];
      for (int i = 0; i < m.length; i++) {
        m[i] = new PolicyMapping(extensionValue.getComponentAt(i));
      }
      mappings = m;
    } catch (CodingException | RuntimeException e) {
      throw new X509ExtensionException("Invalid PolicyMappings: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    for (PolicyMapping m : mappings) {
      SEQUENCE s = new SEQUENCE();
      s.addComponent(m.getIssuerDomainPolicy());
      s.addComponent(m.getSubjectDomainPolicy());
      seq.addComponent(s);
    }
    return seq;
  }

  public PolicyMapping[] getMappings() {
    return mappings.clone();
  }

  public int hashCode() {
    return oid.hashCode() + mappings.length;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder("PolicyMappings:");
    for (PolicyMapping m : mappings) {
      sb.append(' ').append(m.getIssuerDomainPolicy().getID()).append("->").append(m.getSubjectDomainPolicy().getID());
    }
    return sb.toString();
  }
}
