package iaik.smime;

import javax.mail.internet.MimeBodyPart;

import java.io.OutputStream;

/**
 * Thread that writes a body part to a stream and closes the stream afterwards.
 */
class BodyWriter extends Thread {
  /** Body to be written */
  MimeBodyPart part;

  /** Stream to write into */
  OutputStream stream;

  /** Exception from writing body */
  Exception exception;

  public BodyWriter(MimeBodyPart part, OutputStream stream) {
    super("Writer");
    this.part = part;
    this.stream = stream;
  }

  /**
   * The stream is closed only after a successful write. On failure it stays open and the exception
   * is kept for getException.
   */
  public void run() {
    try {
      part.writeTo(stream);
      stream.close();
    } catch (Exception e) {
      exception = e;
    }
  }

  public Exception getException() {
    return exception;
  }

}
