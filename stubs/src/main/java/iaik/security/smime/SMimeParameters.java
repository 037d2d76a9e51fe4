// Stand-in for the third-party S/MIME library (older package): the content types it writes and the
// canonicalizer in use.
package iaik.security.smime;

public final class SMimeParameters {
  /** Subtype of application/... for enveloped content. */
  public static final String SUB_TYPE = "x-pkcs7-mime";
  /** Subtype of application/... for opaque signed content. */
  public static final String pkcs7MimeSubtype = "x-pkcs7-mime";
  /** Content type of the signature part of a clear-signed message. */
  public static final String signatureContentType = "application/x-pkcs7-signature";

  private static Canonicalizer canonicalizer;

  private SMimeParameters() { }

  public static synchronized Canonicalizer getCanonicalizer() {
    if (canonicalizer == null) {
      canonicalizer = new DefaultCanonicalizer();
    }
    return canonicalizer;
  }

}
