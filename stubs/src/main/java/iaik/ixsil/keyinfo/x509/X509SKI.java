// Stand-in for the third-party XML-signature library: an X509SKI hint (subject key identifier).
package iaik.ixsil.keyinfo.x509;

import iaik.ixsil.util.Utils;

public class X509SKI {

  protected byte[] ski_;

  public X509SKI(byte[] ski) {
    Utils.checkArgForNull(ski, "ski");
    ski_ = ski.clone();
  }

  public byte[] getSKIValue() {
    return ski_.clone();
  }
}
