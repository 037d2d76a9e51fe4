/*
 * Exports credentials as PKCS#12 through a PKCS12Exporter installed as the inherited writer. The
 * export mode and the EC key format flag are fixed at construction, and the setters cast the
 * writer to PKCS12Exporter, which both constructors install.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.CertificateSet;

import java.io.OutputStream;

public class PKCS12Writer
  extends CredentialWriter {

  public static final int SIGNING_KEY = 0;

  public static final int DECRYPTION_KEY = 1;

  public static final int SIGNING_AND_DECRYPTION_KEYS = 2;

  /**
   * Package-private, so only the two-argument constructor reaches it; the public constructor
   * rejects any mode outside 0 to 2.
   */
  static final int EXPORT_ALL_MODE = 3;
  
  public PKCS12Writer(OutputStream out, int exportMode, int entrustKeyFormat) {
    if (exportMode < 0 || exportMode > 2) {
      throw new IllegalArgumentException("Invalid key export mode specified.");
    }
    
    writer = new PKCS12Exporter(out, exportMode, entrustKeyFormat);
  }

  public PKCS12Writer(OutputStream out, int entrustKeyFormat) {
    writer = new PKCS12Exporter(out, EXPORT_ALL_MODE, entrustKeyFormat);
  }

  public String getType() {
    return "PKCS12Writer";
  }
  
  /**
   * certificateSet must be non-null; only its certificates are passed on as the export filter.
   */
  public void setCertificatesToExport(CertificateSet certificateSet) {
    ((PKCS12Exporter)writer).setCertificateFilter(certificateSet.getCertificates());
  }
  
  public void setUseLegacyEcKeyFormat(boolean useLegacy) {
    ((PKCS12Exporter)writer).setEntrustKeyFormat(useLegacy);
  }
}
