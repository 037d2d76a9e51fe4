// Stand-in for the third-party X.509 library: ExtendedKeyUsage extension (RFC 5280 4.2.1.12).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.util.Arrays;

public class ExtendedKeyUsage extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.37", "ExtendedKeyUsage");

  private static final String KP = "1.3.6.1.5.5.7.3.";
  public static final ObjectID anyExtendedKeyUsage = new ObjectID("2.5.29.37.0", "anyExtendedKeyUsage");
  public static final ObjectID serverAuth = new ObjectID(KP + "1", "serverAuth");
  public static final ObjectID clientAuth = new ObjectID(KP + "2", "clientAuth");
  public static final ObjectID codeSigning = new ObjectID(KP + "3", "codeSigning");
  public static final ObjectID emailProtection = new ObjectID(KP + "4", "emailProtection");
  public static final ObjectID timeStamping = new ObjectID(KP + "8", "timeStamping");
  public static final ObjectID ocspSigning = new ObjectID(KP + "9", "OCSPSigning");

  private ObjectID[] keyPurposeIDs = new ObjectID[0];

  public ExtendedKeyUsage() { }

  public ExtendedKeyUsage(ObjectID[] keyPurposeIDs) {
    this.keyPurposeIDs = keyPurposeIDs.clone();
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object extensionValue) throws X509ExtensionException {
    try {
      ObjectID[] ids = new ObjectID[extensionValue.countComponents()];
      for (int i = 0; i < ids.length; i++) {
        ids[i] = (ObjectID) extensionValue.getComponentAt(i);
      }
      keyPurposeIDs = ids;
    } catch (CodingException | ClassCastException e) {
      throw new X509ExtensionException("Invalid ExtendedKeyUsage: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    for (ObjectID id : keyPurposeIDs) {
      seq.addComponent(id);
    }
    return seq;
  }

  public ObjectID[] getKeyPurposeIDs() {
    return keyPurposeIDs.clone();
  }

  public void addKeyPurposeID(ObjectID id) {
    keyPurposeIDs = Arrays.copyOf(keyPurposeIDs, keyPurposeIDs.length + 1);
    keyPurposeIDs[keyPurposeIDs.length - 1] = id;
  }

  public int hashCode() {
    return Arrays.hashCode(keyPurposeIDs);
  }

  public String toString() {
    return "ExtendedKeyUsage: " + Arrays.toString(keyPurposeIDs);
  }
}
