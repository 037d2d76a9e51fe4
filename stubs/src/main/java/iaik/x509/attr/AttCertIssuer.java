// Stand-in for the third-party X.509 library: the issuer field of an attribute certificate
// (RFC 5755), either the old V1Form or the V2Form.
package iaik.x509.attr;

public abstract class AttCertIssuer {

  AttCertIssuer() { }

  /** 1 for V1Form, 2 for V2Form. */
  public abstract int getVForm();
}
