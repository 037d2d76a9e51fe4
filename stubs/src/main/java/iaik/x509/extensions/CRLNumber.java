// Stand-in for the third-party X.509 library: CRLNumber CRL extension (RFC 5280 5.2.3).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;

public class CRLNumber extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.20", "CRLNumber");

  private BigInteger number;

  public CRLNumber() { }

  public CRLNumber(BigInteger number) {
    this.number = number;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object extensionValue) throws X509ExtensionException {
    if (!(extensionValue instanceof INTEGER)) {
      throw new X509ExtensionException("CRLNumber must be an INTEGER");
    }
    number = (BigInteger) extensionValue.getValue();
  }

  public ASN1Object toASN1Object() {
    return new INTEGER(number);
  }

  public BigInteger getCRLNumber() {
    return number;
  }

  public int hashCode() {
    return number == null ? 0 : number.hashCode();
  }

  public String toString() {
    return "CRLNumber: " + number;
  }
}
