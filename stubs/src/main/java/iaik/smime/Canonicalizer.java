// Stand-in for the third-party S/MIME library: brings MIME content into canonical form (CRLF line
// ends) for signing, and limits the signed part of a multipart/signed message when verifying.
package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.InputStream;
import java.io.OutputStream;

public interface Canonicalizer {
  OutputStream canonicalizeOutputStream(OutputStream out, String contentType, String contentTransferEncoding);

  InputStream canonicalizeInputStream(LineInputStream in, String boundary);
}
