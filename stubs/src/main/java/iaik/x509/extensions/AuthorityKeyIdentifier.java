// Stand-in for the third-party X.509 library: AuthorityKeyIdentifier extension (RFC 5280 4.2.1.1).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.Bridge;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;
import java.util.Arrays;

public class AuthorityKeyIdentifier extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.35", "AuthorityKeyIdentifier");

  private byte[] keyIdentifier;
  private GeneralNames authorityCertIssuer;
  private BigInteger authorityCertSerialNumber;

  public AuthorityKeyIdentifier() { }

  public AuthorityKeyIdentifier(byte[] keyIdentifier) {
    this.keyIdentifier = keyIdentifier;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object extensionValue) throws X509ExtensionException {
    org.bouncycastle.asn1.x509.AuthorityKeyIdentifier bc =
        Bridge.parse(extensionValue, org.bouncycastle.asn1.x509.AuthorityKeyIdentifier::getInstance);
    keyIdentifier = bc.getKeyIdentifier();
    authorityCertSerialNumber = bc.getAuthorityCertSerialNumber();
    authorityCertIssuer = null;
    if (bc.getAuthorityCertIssuer() != null) {
      try {
        authorityCertIssuer = new GeneralNames(Bridge.fromBC(bc.getAuthorityCertIssuer()));
      } catch (CodingException e) {
        throw new X509ExtensionException("Invalid authorityCertIssuer: " + e.getMessage());
      }
    }
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    org.bouncycastle.asn1.x509.GeneralNames issuer = null;
    if (authorityCertIssuer != null) {
      try {
        issuer = org.bouncycastle.asn1.x509.GeneralNames.getInstance(
            Bridge.toBC(authorityCertIssuer.toASN1Object()));
      } catch (CodingException e) {
        throw new X509ExtensionException(e.getMessage());
      }
    }
    return Bridge.fromBC(new org.bouncycastle.asn1.x509.AuthorityKeyIdentifier(
        keyIdentifier, issuer, authorityCertSerialNumber));
  }

  public byte[] getKeyIdentifier() {
    return keyIdentifier;
  }

  public void setKeyIdentifier(byte[] keyIdentifier) {
    this.keyIdentifier = keyIdentifier;
  }

  public GeneralNames getAuthorityCertIssuer() {
    return authorityCertIssuer;
  }

  public void setAuthorityCertIssuer(GeneralNames issuer) {
    authorityCertIssuer = issuer;
  }

  public BigInteger getAuthorityCertSerialNumber() {
    return authorityCertSerialNumber;
  }

  public void setAuthorityCertSerialNumber(BigInteger serial) {
    authorityCertSerialNumber = serial;
  }

  public int hashCode() {
    return Arrays.hashCode(keyIdentifier);
  }

  public String toString() {
    return "AuthorityKeyIdentifier: "
        + (keyIdentifier == null ? "" : org.bouncycastle.util.encoders.Hex.toHexString(keyIdentifier))
        + (authorityCertSerialNumber == null ? "" : ", serial " + authorityCertSerialNumber);
  }
}
