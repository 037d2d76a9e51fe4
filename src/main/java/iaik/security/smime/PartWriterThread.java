package iaik.security.smime;

import java.io.OutputStream;

import javax.mail.Part;

/**
 * This class represents the writing part to produce a data stream.
 *
 */
class PartWriterThread extends Thread {

  Part part;
  OutputStream output;
  Exception exception;

  /**
   * Create a new thread which writes the given part to the given output stream.
   *
   * @param part the part to write.
   * @param output the output stream the part is written to.
   */
  public PartWriterThread(Part part, OutputStream output) {
    super("MessagePipe");
    this.part = part;
    this.output = output;
  }

  /**
   * Write the part and close the output stream.
   */
  public void run() {
    try {
      this.part.writeTo(this.output);
    }
    catch (Exception ex) {
      this.exception = ex;
    }
    finally {
      try {
        this.output.flush();
        this.output.close();
      }
      catch (Exception ex1) {

      }
    }
  }

  /**
   * Get the exception.
   */
  public Exception getException() {
    return this.exception;
  }

}
