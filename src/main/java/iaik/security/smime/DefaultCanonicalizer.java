package iaik.security.smime;

import iaik.utils.LineInputStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * this is a default implementation of the Canonicalizer interface.
 * 
 */

public class DefaultCanonicalizer implements Canonicalizer {

  DefaultCanonicalizer() {
  }

  public OutputStream canonicalizeOutputStream(OutputStream o, String mime, String encoding) {

    // binary content is passed through unchanged
    if (encoding != null) {
      // This is a substring match: any encoding containing "binary" skips canonicalization.
      if ((encoding.indexOf("binary")) != -1) {
        return o;
      }
    }

    // Every other encoding, including null, is wrapped in CrlfOutputStream.
    return new CrlfOutputStream(o);
  }

  public InputStream canonicalizeInputStream(LineInputStream i, String mime) {
    return new CanonicalizingInputStream(i, mime);
  }
}
