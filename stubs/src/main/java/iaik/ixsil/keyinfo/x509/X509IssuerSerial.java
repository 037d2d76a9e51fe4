// Stand-in for the third-party XML-signature library: an X509IssuerSerial hint.
package iaik.ixsil.keyinfo.x509;

import iaik.ixsil.util.Utils;

import java.math.BigInteger;
import java.security.Principal;

import javax.security.auth.x500.X500Principal;

public class X509IssuerSerial {

  protected X500Principal issuer_;
  protected BigInteger serialNumber_;

  /** @throws IllegalArgumentException when the name is no RFC 2253 name */
  public X509IssuerSerial(String issuerName, BigInteger serialNumber) {
    Utils.checkArgForNull(serialNumber, "serialNumber");
    issuer_ = new X500Principal(issuerName);
    serialNumber_ = serialNumber;
  }

  public Principal getIssuerName() {
    return issuer_;
  }

  public String getIssuerNameString() {
    return issuer_.getName();
  }

  public BigInteger getSerialNumber() {
    return serialNumber_;
  }
}
