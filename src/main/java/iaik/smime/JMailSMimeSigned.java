package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SMimeSigned extended for mail clients. When written, an attached body part
 * that has not been written yet is written before the signed data.
 */
public class JMailSMimeSigned extends SMimeSigned {

  /**
   * When set, this part is written ahead of the signed data, unless it has already been written.
   */
  SMimeBodyPart bodyPart;

  public JMailSMimeSigned(InputStream in, int exceptionBehavior) {
    super(in, exceptionBehavior);
  }

  /**
   * Creates a new JMailSMimeSigned with content read from the given input stream.
   *
   * @param in                the InputStream to fill the signed content from.
   * @param digestAlgorithms  the message digest algorithms to be used to compute message
   *                          digests on the content data before signing.
   * @throws IOException      if the reading of content data fails.
   */
  public JMailSMimeSigned(InputStream in, AlgorithmID[] digestAlgorithms) throws IOException {
    super(in, digestAlgorithms);
  }

  public JMailSMimeSigned(InputStream in) throws IOException {
    super(in);
  }

  /**
   * Returns the ASN.1 encoding of this object.
   *
   * @return  the ASN.1 encoding of this object.
   * @exception CMSException if an internal error occurs during creation of the ASN.1
   *                         encoding.
   */
  public byte[] toByteArray() throws CMSException {
    // Goes through writeTo, so a pending body part is included in the returned bytes.
    try {
      ByteArrayOutputStream outStream = new ByteArrayOutputStream();
      writeTo(outStream);

      return outStream.toByteArray();
    } catch (Exception ex) {
      throw new CMSException(ex.getMessage());
    }
  }

  /**
   * Encodes and writes this object to the provided output stream.
   *
   * @param out            the OutputStream to write this object to.
   * @exception IOException If an I/O error has occurred.
   */
  public void writeTo(OutputStream out) throws IOException {
    writeTo(out, 2048);
  }

  /**
   * Encodes and writes this object to the provided output stream.
   *
   * @param out            the OutputStream to write this object to.
   * @param blockSize      the block size to use.
   * @exception IOException If an I/O error has occurred.
   */
  public void writeTo(OutputStream out, int blockSize) throws IOException {
    this.blockSize_ = blockSize;
    try {
      // first write headers and content
      if (bodyPart != null && !bodyPart.written) {
        bodyPart.writeTo(out);
      }

      super.writeTo(out, blockSize);
      // Counter event 12 fires only after a successful write.
      SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_SIGNING);
    } catch (Exception e) {
      // Every failure is reported as an IOException carrying the text of the cause.
      throw new IOException(e.toString());
    }
  }
}
