// Stand-in for the third-party X.509 library: Netscape certificate type extension
// (a BIT STRING; bit 0, SSL client, is the mask 0x80).
package iaik.x509.extensions.netscape;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.Bridge;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import org.bouncycastle.asn1.ASN1BitString;

public class NetscapeCertType extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.16.840.1.113730.1.1", "NetscapeCertType");

  public static final int SSL_CLIENT = 0x80;
  public static final int SSL_SERVER = 0x40;
  public static final int S_MIME = 0x20;
  public static final int OBJECT_SIGNING = 0x10;
  public static final int SSL_CA = 0x04;
  public static final int S_MIME_CA = 0x02;
  public static final int OBJECT_SIGNING_CA = 0x01;

  private int certType;

  public NetscapeCertType() { }

  public NetscapeCertType(int certType) {
    this.certType = certType;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object extensionValue) throws X509ExtensionException {
    byte[] b = Bridge.parse(extensionValue, ASN1BitString::getInstance).getBytes();
    certType = b.length == 0 ? 0 : b[0] & 0xff;
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    return Bridge.fromBC(new org.bouncycastle.asn1.misc.NetscapeCertType(certType));
  }

  public int getCertType() {
    return certType;
  }

  public int hashCode() {
    return certType;
  }
}
