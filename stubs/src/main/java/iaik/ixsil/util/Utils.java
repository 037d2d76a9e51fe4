// Stand-in for the third-party XML-signature library: argument checks, stream, Base64 and string
// helpers, and the secure-processing switch for JAXP factories.
package iaik.ixsil.util;

import iaik.ixsil.exceptions.IXSILIllegalArgumentException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;

public final class Utils {

  private Utils() {
  }

  /** Throws an unchecked IXSILIllegalArgument.01 naming the argument when it is null. */
  public static void checkArgForNull(java.lang.Object arg, String name) {
    if (arg == null) {
      throw new IXSILIllegalArgumentException("IXSILIllegalArgument.01", new java.lang.Object[] {name});
    }
  }

  /** Throws an unchecked IXSILIllegalArgument.02 naming the argument when the condition holds. */
  public static void checkArgForCondition(String name, boolean illegal) {
    if (illegal) {
      throw new IXSILIllegalArgumentException("IXSILIllegalArgument.02", new java.lang.Object[] {name});
    }
  }

  /** Reads the stream to its end. */
  public static byte[] readFromInputStream(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0; ) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  /** Base64 encoding in lines of 76 characters. */
  public static byte[] base64Encode(byte[] data) {
    return Base64.getMimeEncoder(76, new byte[] {'\n'}).encode(data);
  }

  /** Base64 decoding; white space between the characters is ignored. */
  public static byte[] base64Decode(byte[] data) {
    return Base64.getMimeDecoder().decode(data);
  }

  /** Replaces every occurrence of search in text. */
  public static String searchReplace(String text, String search, String replace) {
    return text.replace(search, replace);
  }

  /** Turns on JAXP secure processing: no extension functions, limits on entity expansion. */
  public static void setSecureProcessing(TransformerFactory factory) {
    try {
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    } catch (Exception e) {
      // a factory without the feature stays as it is; the XSLT probe then reports the state
    }
  }

  /** Turns on JAXP secure processing for a document builder factory. */
  public static void setSecureProcessing(DocumentBuilderFactory factory) {
    try {
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    } catch (Exception e) {
      // the factory does not know the feature
    }
  }
}
