// Stand-in for the third-party X.509 library: HoldInstructionCode CRL entry extension.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class HoldInstructionCode extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.23", "HoldInstructionCode");

  private ObjectID holdInstructionCode;

  public HoldInstructionCode() { }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object extensionValue) throws X509ExtensionException {
    if (!(extensionValue instanceof ObjectID)) {
      throw new X509ExtensionException("HoldInstructionCode must be an OBJECT IDENTIFIER");
    }
    holdInstructionCode = (ObjectID) extensionValue;
  }

  public ASN1Object toASN1Object() {
    return holdInstructionCode;
  }

  public ObjectID getHoldInstructionCode() {
    return holdInstructionCode;
  }

  public int hashCode() {
    return oid.hashCode();
  }

  public String toString() {
    return "HoldInstructionCode: " + holdInstructionCode;
  }
}
