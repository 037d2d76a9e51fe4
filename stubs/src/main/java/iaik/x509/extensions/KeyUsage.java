// Stand-in for the third-party X.509 library: KeyUsage extension (RFC 5280 4.2.1.3). Bit i of the
// BIT STRING is the mask 1 << i (digitalSignature = 1 ... decipherOnly = 256).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.Bridge;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.DERBitString;

public class KeyUsage extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.15", "KeyUsage");

  public static final int digitalSignature = 1;
  public static final int nonRepudiation = 2;
  public static final int keyEncipherment = 4;
  public static final int dataEncipherment = 8;
  public static final int keyAgreement = 16;
  public static final int keyCertSign = 32;
  public static final int cRLSign = 64;
  public static final int encipherOnly = 128;
  public static final int decipherOnly = 256;

  private int usage;

  public KeyUsage() { }

  public KeyUsage(int usage) {
    this.usage = usage;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object extensionValue) throws X509ExtensionException {
    ASN1BitString bits = Bridge.parse(extensionValue, ASN1BitString::getInstance);
    byte[] b = bits.getBytes();
    usage = 0;
    for (int i = 0; i < 9 && i < b.length * 8 - bits.getPadBits(); i++) {
      if ((b[i / 8] & (0x80 >> (i % 8))) != 0) {
        usage |= 1 << i;
      }
    }
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    int last = 31 - Integer.numberOfLeadingZeros(usage);
    byte[] b = new byte[last < 0 ? 0 : last / 8 + 1];
    for (int i = 0; i <= last; i++) {
      if ((usage & (1 << i)) != 0) {
        b[i / 8] |= 0x80 >> (i % 8);
      }
    }
    return Bridge.fromBC(new DERBitString(b, b.length == 0 ? 0 : 7 - last % 8));
  }

  /** The usage mask. */
  public int get() {
    return usage;
  }

  public boolean isSet(int mask) {
    return (usage & mask) == mask;
  }

  /** One entry per defined bit (digitalSignature ... decipherOnly). */
  public boolean[] getBooleanArray() {
    boolean[] a = new boolean[9];
    for (int i = 0; i < a.length; i++) {
      a[i] = (usage & (1 << i)) != 0;
    }
    return a;
  }

  public int hashCode() {
    return usage;
  }

  public String toString() {
    return "KeyUsage: " + Integer.toBinaryString(usage);
  }
}
