// Stand-in for the third-party X.509 library: base of every certificate, CRL and CRL-entry
// extension (RFC 5280 Extension). Own code written from the callers of this code base.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

public abstract class V3Extension {

  protected boolean critical;

  protected V3Extension() { }

  /** The extension's identifier (extnID). */
  public abstract ObjectID getObjectID();

  /** Reads the extension value (the DER contents of extnValue). */
  public abstract void init(ASN1Object extensionValue) throws X509ExtensionException;

  /** The extension value as ASN.1 (what goes into extnValue). */
  public abstract ASN1Object toASN1Object() throws X509ExtensionException;

  public abstract int hashCode();

  public boolean isCritical() {
    return critical;
  }

  public void setCritical(boolean critical) {
    this.critical = critical;
  }

  public boolean equals(Object other) {
    if (!(other instanceof V3Extension)) {
      return false;
    }
    V3Extension ext = (V3Extension) other;
    try {
      return getObjectID().equals(ext.getObjectID()) && critical == ext.critical
          && toASN1Object().equals(ext.toASN1Object());
    } catch (X509ExtensionException e) {
      return false;
    }
  }

  public String toString() {
    return getObjectID().getName() + (critical ? " (critical)" : "");
  }
}
