// Stand-in for the third-party X.509 library: a present extension failed to initialise from its
// encoding; carries the extension's identifier and criticality.
package iaik.x509;

import iaik.asn1.ObjectID;

public class X509ExtensionInitException extends X509ExtensionException {

  private static final long serialVersionUID = 1L;

  private final ObjectID oid;
  private final boolean critical;

  public X509ExtensionInitException(ObjectID oid, boolean critical, String message) {
    super(message);
    this.oid = oid;
    this.critical = critical;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public boolean isCritical() {
    return critical;
  }
}
