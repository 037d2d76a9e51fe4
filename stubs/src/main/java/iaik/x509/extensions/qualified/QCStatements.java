// Stand-in for the third-party X.509 library: QCStatements extension (RFC 3739 3.2.6).
package iaik.x509.extensions.qualified;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.qualified.structures.QCStatement;

public class QCStatements extends V3Extension {

  public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.3", "QCStatements");

  private ASN1Object value;
  private QCStatement[] statements = new QCStatement[0];

  public QCStatements() { }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object extensionValue) throws X509ExtensionException {
    try {
      QCStatement[] s = new QCStatement[extensionValue.countComponents()];
      for (int i = 0; i < s.length; i++) {
        s[i] = new QCStatement(extensionValue.getComponentAt(i));
      }
      statements = s;
    } catch (CodingException | RuntimeException e) {
      throw new X509ExtensionException("Invalid QCStatements: " + e.getMessage());
    }
    value = extensionValue;
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    if (value == null) {
      throw new X509ExtensionException("QCStatements not initialised");
    }
    return value;
  }

  public QCStatement[] getQCStatements() {
    return statements.clone();
  }

  public int hashCode() {
    return oid.hashCode();
  }
}
