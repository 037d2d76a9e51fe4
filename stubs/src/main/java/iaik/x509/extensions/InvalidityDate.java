// Stand-in for the third-party X.509 library: InvalidityDate CRL entry extension (RFC 5280 5.3.2).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.Bridge;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.DERGeneralizedTime;

public class InvalidityDate extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.24", "InvalidityDate");

  private Date invalidityDate;

  public InvalidityDate() { }

  public InvalidityDate(Date date) {
    invalidityDate = date;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object extensionValue) throws X509ExtensionException {
    try {
      invalidityDate = Bridge.parse(extensionValue, ASN1GeneralizedTime::getInstance).getDate();
    } catch (ParseException e) {
      throw new X509ExtensionException("Invalid InvalidityDate: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    return Bridge.fromBC(new DERGeneralizedTime(invalidityDate));
  }

  public Date getInvalidityDate() {
    return invalidityDate;
  }

  public int hashCode() {
    return invalidityDate == null ? 0 : invalidityDate.hashCode();
  }

  public String toString() {
    return "InvalidityDate: " + invalidityDate;
  }
}
