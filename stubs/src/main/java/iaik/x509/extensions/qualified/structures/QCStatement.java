// Stand-in for the third-party X.509 library: one QCStatement (RFC 3739), statement id and
// optional statement info.
package iaik.x509.extensions.qualified.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

public class QCStatement {

  private final ObjectID statementID;
  private final ASN1Object statementInfo;

  public QCStatement(ASN1Object obj) throws CodingException {
    if (obj.countComponents() < 1 || !(obj.getComponentAt(0) instanceof ObjectID)) {
      throw new CodingException("QCStatement must start with its statementId");
    }
    statementID = (ObjectID) obj.getComponentAt(0);
    statementInfo = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
  }

  public ObjectID getStatementID() {
    return statementID;
  }

  public ASN1Object getStatementInfo() {
    return statementInfo;
  }
}
