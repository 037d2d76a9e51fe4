/*
 * Holds process-wide static S/MIME settings: the content-type names in their current or legacy x-
 * form, and the canonicalizer in use. A per-thread map lets a thread override the global
 * canonicalizer between registerCanonicalizer and deregisterCanonicalizer, and getCanonicalizer
 * prefers that entry. getSMimeContent uses the current type name to pick S/MIME content out of a
 * DataHandler.
 */
package iaik.smime;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;

import javax.activation.DataHandler;



public class SMimeParameters {

  static boolean newContentTypes = true;

  static String pkcs7MimeType = "pkcs7-mime";

  static String pkcs7SignatureType = "application/pkcs7-signature";

  static String pkcs10Type = "pkcs10";

  static Canonicalizer canonicalizer = new DefaultCanonicalizer();

  private static final Map threadCanonicalizers = new Hashtable();
  
  SMimeParameters() {}

  /**
   * Switches all three type names together. For example, false gives "x-pkcs7-mime",
   * "application/x-pkcs7-signature" and "x-pkcs10".
   */
  public static void useNewContentTypes(boolean newCT) {
    newContentTypes = newCT;
    if (newCT) {
      pkcs7MimeType = "pkcs7-mime";
      pkcs7SignatureType = "application/pkcs7-signature";
      pkcs10Type = "pkcs10";
    } else {
      pkcs7MimeType = "x-pkcs7-mime";
      pkcs7SignatureType = "application/x-pkcs7-signature";
      pkcs10Type = "x-pkcs10";
    }
  }


  public static boolean getNewContentTypes() {
    return newContentTypes;
  }


  public static void setCanonicalizer(Canonicalizer canonicalizer) {
    if (canonicalizer != null)
      SMimeParameters.canonicalizer = canonicalizer;
  }


  /**
   * Keyed by the calling Thread object, so deregisterCanonicalizer must be called from the same
   * thread. A null argument leaves any existing entry in place.
   */
  public static void registerCanonicalizer(Canonicalizer canonicalizer) {
    if (canonicalizer == null)
      return;
    threadCanonicalizers.put(Thread.currentThread(), canonicalizer);
  }


  public static void deregisterCanonicalizer() {
    threadCanonicalizers.remove(Thread.currentThread());
  }


  static SMimeContentType getSMimeContent(DataHandler dataHandler) {
    SMimeContentType smimeContent = null;

    if (dataHandler != null) {
      String contentType = dataHandler.getContentType().toLowerCase();
      // Substring match on the lowercased type. With new types, "application/x-pkcs7-mime" also
      // matches because it contains "pkcs7-mime", while legacy names match only the x- form.
      if (contentType.indexOf(SMimeParameters.pkcs7MimeType) != -1 ||
        contentType.indexOf("multipart/signed") != -1) {
        Object databodyObject = null;
        try {
          // Any Throwable from getContent is swallowed, leaving the result null.
          databodyObject = dataHandler.getContent();
          if (databodyObject instanceof SMimeContentType) {
            smimeContent = (SMimeContentType)databodyObject;
          }
        } catch (Throwable ex) {

        } finally {
          // release a stream returned as content
          if (databodyObject != null && databodyObject instanceof InputStream) {
            try {
              ((InputStream)databodyObject).close();
            } catch (IOException ex2) {
            }
          }
        }
      }
    }
    return smimeContent;
  }


  static Canonicalizer getCanonicalizer() {
    Object c = threadCanonicalizers.get(Thread.currentThread());
    if (c == null) {
      return canonicalizer;
    }
    return (Canonicalizer) c;
  }


}
