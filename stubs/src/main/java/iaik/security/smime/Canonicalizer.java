// Stand-in for the third-party S/MIME library (older package): brings MIME content into canonical
// form for signing, and limits the signed part of a multipart/signed message when verifying.
package iaik.security.smime;

import iaik.utils.LineInputStream;

import java.io.InputStream;
import java.io.OutputStream;

public interface Canonicalizer {
  OutputStream canonicalizeOutputStream(OutputStream out, String contentType, String contentTransferEncoding);

  InputStream canonicalizeInputStream(LineInputStream in, String boundary);
}
