// Stand-in for the third-party S/MIME library (older package): a PKCS#10 certificate request as
// MIME content (application/pkcs10).
package iaik.security.smime;

import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs10.CertificateRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class PKCS10Content {
  private CertificateRequest request;

  public PKCS10Content(CertificateRequest request) {
    this.request = request;
  }

  public PKCS10Content(DataSource ds) throws IOException {
    try (InputStream is = ds.getInputStream()) {
      request = new CertificateRequest(is);
    } catch (PKCSParsingException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  public CertificateRequest getCertRequest() {
    return request;
  }

  public void writeTo(OutputStream out) throws IOException {
    request.writeTo(out);
  }
}
