// Stand-in for the third-party X.509 library: NameConstraints extension (RFC 5280 4.2.1.10);
// an absent subtree list reads as null.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralSubtree;
import iaik.x509.Bridge;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import org.bouncycastle.asn1.ASN1Encodable;

public class NameConstraints extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.30", "NameConstraints");

  private ASN1Object value;
  private GeneralSubtree[] permittedSubtrees;
  private GeneralSubtree[] excludedSubtrees;

  public NameConstraints() { }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object extensionValue) throws X509ExtensionException {
    org.bouncycastle.asn1.x509.NameConstraints bc =
        Bridge.parse(extensionValue, org.bouncycastle.asn1.x509.NameConstraints::getInstance);
    permittedSubtrees = subtrees(bc.getPermittedSubtrees());
    excludedSubtrees = subtrees(bc.getExcludedSubtrees());
    value = extensionValue;
  }

  private static GeneralSubtree[] subtrees(org.bouncycastle.asn1.x509.GeneralSubtree[] bc)
      throws X509ExtensionException {
    if (bc == null) {
      return null;
    }
    GeneralSubtree[] s = new GeneralSubtree[bc.length];
    try {
      for (int i = 0; i < bc.length; i++) {
        s[i] = new GeneralSubtree(Bridge.fromBC((ASN1Encodable) bc[i]));
      }
    } catch (CodingException e) {
      throw new X509ExtensionException("Invalid GeneralSubtree: " + e.getMessage());
    }
    return s;
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    if (value == null) {
      throw new X509ExtensionException("NameConstraints not initialised");
    }
    return value;
  }

  public GeneralSubtree[] getPermittedSubtrees() {
    return permittedSubtrees;
  }

  public GeneralSubtree[] getExcludedSubtrees() {
    return excludedSubtrees;
  }

  public int hashCode() {
    return oid.hashCode();
  }

  public String toString() {
    return "NameConstraints: permitted " + (permittedSubtrees == null ? 0 : permittedSubtrees.length)
        + ", excluded " + (excludedSubtrees == null ? 0 : excludedSubtrees.length);
  }
}
