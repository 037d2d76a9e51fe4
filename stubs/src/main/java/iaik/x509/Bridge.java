// Part of the stand-in for the third-party X.509 library (not a class of that library): moves
// ASN.1 values between this code base's iaik.asn1 objects and BouncyCastle's parsers, which do
// the structure parsing of certificates, CRLs and extension values.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

public final class Bridge {

  private Bridge() { }

  /** The iaik value as a BouncyCastle primitive. */
  public static ASN1Primitive toBC(ASN1Object obj) throws X509ExtensionException {
    try {
      return ASN1Primitive.fromByteArray(DerCoder.encode(obj));
    } catch (IOException | RuntimeException e) {
      throw new X509ExtensionException("Cannot encode: " + e.getMessage());
    }
  }

  /** The BouncyCastle value as an iaik object. */
  public static ASN1Object fromBC(ASN1Encodable obj) throws X509ExtensionException {
    try {
      return DerCoder.decode(obj.toASN1Primitive().getEncoded("DER"));
    } catch (IOException | CodingException e) {
      throw new X509ExtensionException("Cannot decode: " + e.getMessage());
    }
  }

  public static ObjectID oid(ASN1ObjectIdentifier id) {
    return ObjectID.getObjectID(id.getId());
  }

  public static ASN1ObjectIdentifier oid(ObjectID id) {
    return new ASN1ObjectIdentifier(id.getID());
  }

  /** Parses a BouncyCastle structure from DER, as an extension value error on failure. */
  public static <T> T parse(ASN1Object value, java.util.function.Function<Object, T> getInstance)
      throws X509ExtensionException {
    try {
      return getInstance.apply(toBC(value));
    } catch (IllegalArgumentException | ClassCastException e) {
      throw new X509ExtensionException("Invalid extension value: " + e.getMessage());
    }
  }
}
