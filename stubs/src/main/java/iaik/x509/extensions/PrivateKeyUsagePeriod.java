// Stand-in for the third-party X.509 library: PrivateKeyUsagePeriod extension (RFC 3280 4.2.1.4).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.Bridge;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

public class PrivateKeyUsagePeriod extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.16", "PrivateKeyUsagePeriod");

  private Date notBefore;
  private Date notAfter;

  public PrivateKeyUsagePeriod() { }

  public PrivateKeyUsagePeriod(Date notBefore, Date notAfter) {
    this.notBefore = notBefore;
    this.notAfter = notAfter;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object extensionValue) throws X509ExtensionException {
    org.bouncycastle.asn1.x509.PrivateKeyUsagePeriod bc =
        Bridge.parse(extensionValue, org.bouncycastle.asn1.x509.PrivateKeyUsagePeriod::getInstance);
    try {
      notBefore = bc.getNotBefore() == null ? null : bc.getNotBefore().getDate();
      notAfter = bc.getNotAfter() == null ? null : bc.getNotAfter().getDate();
    } catch (ParseException e) {
      throw new X509ExtensionException("Invalid PrivateKeyUsagePeriod: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    ASN1EncodableVector v = new ASN1EncodableVector();
    if (notBefore != null) {
      v.add(new DERTaggedObject(false, 0, new DERGeneralizedTime(notBefore)));
    }
    if (notAfter != null) {
      v.add(new DERTaggedObject(false, 1, new DERGeneralizedTime(notAfter)));
    }
    return Bridge.fromBC(new DERSequence(v));
  }

  public Date getNotBefore() {
    return notBefore;
  }

  public Date getNotAfter() {
    return notAfter;
  }

  public int hashCode() {
    return oid.hashCode();
  }

  public String toString() {
    return "PrivateKeyUsagePeriod: " + notBefore + " - " + notAfter;
  }
}
