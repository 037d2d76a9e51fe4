// Stand-in for the third-party X.509 library: SubjectKeyIdentifier extension (RFC 5280 4.2.1.2);
// from a public key it is the SHA-1 hash of the subjectPublicKey bits (method 1 of the RFC).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.x509.Bridge;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class SubjectKeyIdentifier extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.14", "SubjectKeyIdentifier");

  private byte[] keyIdentifier;

  public SubjectKeyIdentifier() { }

  public SubjectKeyIdentifier(byte[] keyIdentifier) {
    this.keyIdentifier = keyIdentifier;
  }

  /** The SHA-1 hash of the BIT STRING subjectPublicKey of the key's X.509 encoding. */
  public SubjectKeyIdentifier(PublicKey publicKey) throws NoSuchAlgorithmException {
    byte[] bits = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()).getPublicKeyData().getBytes();
    keyIdentifier = MessageDigest.getInstance("SHA-1").digest(bits);
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object extensionValue) throws X509ExtensionException {
    keyIdentifier = Bridge.parse(extensionValue, ASN1OctetString::getInstance).getOctets();
  }

  public ASN1Object toASN1Object() {
    return new OCTET_STRING(keyIdentifier);
  }

  public byte[] get() {
    return keyIdentifier;
  }

  public int hashCode() {
    return Arrays.hashCode(keyIdentifier);
  }

  public String toString() {
    return "SubjectKeyIdentifier: " + (keyIdentifier == null ? "" : org.bouncycastle.util.encoders.Hex.toHexString(keyIdentifier));
  }
}
