// Stand-in for the third-party XML-signature library: an X509SubjectName hint.
package iaik.ixsil.keyinfo.x509;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

public class X509SubjectName {

  protected X500Principal subject_;

  /** @throws IllegalArgumentException when the name is no RFC 2253 name */
  public X509SubjectName(String subjectName) {
    subject_ = new X500Principal(subjectName);
  }

  public Principal getSubjectName() {
    return subject_;
  }

  public String getSubjectNameString() {
    return subject_.getName();
  }
}
