/*
 * Extends MimeBodyPart so that, in pass-through mode, the part is written in canonical form, and
 * when a JMailSMimeSigned is attached, the digest is computed over exactly the bytes written and
 * stored on that signed content. The written flag lets JMailSMimeSigned.writeTo skip writing the
 * part a second time. Multipart content must be an SMimeMultipart.
 */
package iaik.smime;

import iaik.DebugCMS;
import iaik.utils.InternalErrorException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

public class SMimeBodyPart extends MimeBodyPart {

  // Debugging
  private static boolean debug = false;

  static {
    debug &= DebugCMS.getDebugMode();
  }

  /**
   * When set, writeTo computes the digest with its digest algorithm and stores the result back on
   * it.
   */
  JMailSMimeSigned signedContent = null;
  /**
   * True by default; when false, writeTo falls back to the plain MimeBodyPart output with no
   * canonicalization or digest.
   */
  boolean passThrough = true;
  /**
   * Set at the start of writeTo, before anything is written, so it stays true even if the write
   * fails.
   */
  boolean written = false;

  public SMimeBodyPart() {
  }

  public SMimeBodyPart(InternetHeaders headers, byte[] content) throws MessagingException {
    super(headers, content);
  }

  public SMimeBodyPart(DataHandler dh, JMailSMimeSigned signedContent) {
    this.signedContent = signedContent;
    // Assigns the inherited dh field directly rather than through setDataHandler.
    this.dh = dh;
  }

  public void writeTo(OutputStream out) throws IOException, MessagingException {
    written = true;

    if (!passThrough)
      super.writeTo(out);

    else {
      String ctype = getContentType();
      if (ctype != null && ctype.startsWith("multipart")) {
        Object content = dh.getContent();
        if (content instanceof MimeMultipart) {
          if (!(content instanceof SMimeMultipart)) {
            throw new MessagingException("Please use SMimeMultipart instead of MimeMultipart!");
          }
          // Only signed parts have their body parts checked first.
          if (signedContent != null)
            ((SMimeMultipart)content).verifyBodyParts();
        }
      }
      try {
        if (signedContent == null) {
          String encoding = getEncoding();
          super.writeTo(SMimeParameters.getCanonicalizer().canonicalizeOutputStream(
              new BufferedOutputStream(out), ctype, encoding));
        }
        else {
          MessageDigest messageDigest = signedContent.digestAlgorithm.getMessageDigestInstance();
          // Multipart bytes are digested as written, without the canonicalizer used for leaf
          // content.
          if (ctype != null && ctype.startsWith("multipart")) {
            super.writeTo(new DigestOutputStream(
                new BufferedOutputStream(out), messageDigest));
          }
          else {
            String encoding = getEncoding();
            super.writeTo(
              SMimeParameters.getCanonicalizer().canonicalizeOutputStream(
                new DigestOutputStream(new BufferedOutputStream(out), messageDigest), ctype, encoding));
          }
          // Read only after super.writeTo has pushed every byte through the DigestOutputStream, so
          // the digest covers the full part.
          byte[] digest = messageDigest.digest();
          signedContent.setMessageDigest(signedContent.digestAlgorithm, digest);
        }
      } catch (GeneralSecurityException ex) {
        throw new InternalErrorException(ex);
      }
    }
  }
}
