// Stand-in for the third-party XML-signature library: the hints of one X509Data element
// (certificates, CRLs, X509SKI, X509IssuerSerial, X509SubjectName), in order.
package iaik.ixsil.keyinfo.x509;

import iaik.ixsil.util.Utils;

import java.util.Vector;

public class X509Data {

  protected Vector hints_ = new Vector();

  /** Inserts the hint at the index (the hint count appends); null for a bad index. */
  public Object insertHintAt(Object hint, int index) {
    Utils.checkArgForNull(hint, "hint");
    if (index < 0 || index > hints_.size()) {
      return null;
    }
    hints_.insertElementAt(hint, index);
    return hint;
  }

  public Object getHintAt(int index) {
    return index < 0 || index >= hints_.size() ? null : hints_.elementAt(index);
  }

  public int getHintNumber() {
    return hints_.size();
  }
}
