/*
 * Converts every bare LF, bare CR and CRLF written through it into CRLF on the wrapped stream.
 * Both write methods share lastByte and skipNextLf, so a CR that ends one write and an LF that
 * starts the next still yield a single CRLF.
 */
package iaik.security.smime;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream which writes all line breaks as CRLF.
 */
class CrlfOutputStream extends FilterOutputStream {

  /**
   * Last byte emitted downstream; after a CR it holds LF, because the CR is completed with an LF
   * at once.
   */
  private int lastByte;

  /**
   * Set right after CR+LF is emitted for a CR, so an LF arriving next is dropped instead of
   * doubled.
   */
  private boolean skipNextLf = false;

  CrlfOutputStream(OutputStream out) {
    super(out);
  }

  public void write(int b)
      throws IOException {
    if (b == '\n') {
      if (this.skipNextLf) {
        this.skipNextLf = false;
      }
      else {
        if (this.lastByte != '\r') {

          this.out.write('\r');
          this.out.write(b);
          this.lastByte = b;
        }
      }
    }
    else {
      this.skipNextLf = false;
      this.out.write(b);
      if (b == '\r') {
        this.out.write('\n');
        this.skipNextLf = true;
        this.lastByte = '\n';
      }
      else {
        this.lastByte = b;
      }
    }
  }

  /**
   * Copies runs of ordinary bytes in bulk, with readPos marking the first byte not yet written.
   * Example "a\nb": at the LF, "a" and a CR are written and readPos stays on the LF, so the final
   * write sends "\nb".
   */
  public void write(byte[] buffer, int offset, int len)
      throws IOException {
    int readPos = 0;

    for (int i = 0; i < len; i++) {
      int b = buffer[offset + i];
      if (b == '\n') {
        if ((i == 0) &&
            (this.lastByte == '\n') &&
            (this.skipNextLf)) {
          readPos++;
          this.skipNextLf = false;
        }
        else {
          this.skipNextLf = false;

          if (i > 0) {
            this.lastByte = buffer[offset + i - 1];
          }

          if (this.lastByte != '\r') {
            this.out.write(buffer, offset + readPos, i - readPos);
            this.out.write('\r');

            // don't output LF here, it is written with the next chunk
            readPos = i;
          }
        }
      }
      else if (b == '\r') {

        boolean offsetError = false;
        this.skipNextLf = false;

        this.out.write(buffer, offset + readPos, i - readPos);
        this.out.write('\r');

        this.lastByte = '\n';

        i++;
        if (i < len) {
          if (buffer[offset + i] != '\n') {
            this.out.write('\n');
            i--;
            offsetError = true;
          }
        }
        else {
          // A CR that ends the buffer is completed here, and skipNextLf drops an LF that opens the
          // next write.
          this.out.write('\n');
          this.skipNextLf = true;
        }

        if (offsetError) {
          readPos = i + 1;
        }
        else {
          readPos = i;
        }
      }
      else {
        this.skipNextLf = false;
      }
    }

    this.out.write(buffer, offset + readPos, len - readPos);
    if (!this.skipNextLf && len > 0) {
      this.lastByte = buffer[offset + len - 1];
    }
  }

}
