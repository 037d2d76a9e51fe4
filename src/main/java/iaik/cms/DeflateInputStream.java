package iaik.cms;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;

/**
 * An input stream that compresses the data read from the underlying stream
 * with a {@code java.util.zip.Deflater}.
 *
 */
class DeflateInputStream extends FilterInputStream {

  /**
   * buffer to hold one byte
   */
  private byte[] singleByte = new byte[1];

  /**
   * buffer to hold the input data
   */
  private byte[] inputBuffer;

  /**
   * hold the deflater
   */
  private Deflater deflater;

  /**
   * true if the deflater was created by this stream and has to be ended on close
   */
  private boolean ownDeflater;

  /**
   * internal final value for default size, if not given from out
   */
  private static final int BUFFER_SIZE = 2048;

  /**
   * Skips compressed output bytes by reading and discarding them in chunks of up to 2048. The
   * result is below n only when the end is reached; n <= 0 returns 0.
   */
  public long skip (long n) throws IOException {
    long skipped = 0;
    byte[] skipBuffer = new byte[BUFFER_SIZE];
    while (skipped < n) {
      long numBytes = n - skipped;
      int chunk = BUFFER_SIZE;
      if (numBytes < BUFFER_SIZE) {
        chunk = (int) numBytes;
      }
      int len = read (skipBuffer, 0, chunk);
      if (len == -1) {
        break;
      }
      skipped += len;
    }
    return skipped;
  }

  /**
   * -1 signals the end of the underlying stream. A zero-length read gives the deflater no input.
   */
  private int fillInput () throws IOException {
    int len = in.read (this.inputBuffer, 0, this.inputBuffer.length);

    if (len > 0) {
      this.deflater.setInput (this.inputBuffer, 0, len);
    }
    return len;
  }

  /**
   * deflate may return 0 while it still needs input, so the loop keeps feeding it. At the end of
   * the source, finish() flushes the remaining output, and -1 is returned only once the deflater
   * is finished.
   */
  public int read (byte[] buf, int off, int len) throws IOException {
    if (len > 0) {
      int bytesRead = 0;

      do {
        if (this.deflater.finished()) {
          bytesRead = -1;
          break;
        }
        if (this.deflater.needsInput()) {
          if (fillInput() == -1) {
            if (this.deflater.finished()) {
              bytesRead = -1;
              break;
            } else {
              this.deflater.finish();
            }
          }
        }
        bytesRead = this.deflater.deflate (buf, off, len);
      } while (bytesRead == 0);

      return bytesRead;
    } else {
      // A request for zero bytes returns 0 without touching the deflater or the source.
      return 0;
    }
  }

  /**
   * Reads one byte of compressed data from this stream.
   *
   * @return one byte or -1 if end-of-stream is reached.
   * @exception IOException if an I/O error occurs.
   */
  public int read() throws IOException {
    int size = this.read (singleByte, 0, 1);
    // Masking gives 0..255, so a compressed byte 0xFF is not mistaken for the -1 end marker.
    if (size != -1)
      size = singleByte[0] & 0xff;

    return size;
  }

  /**
   * Creates a new compressing input stream with a given deflater and a
   * specific buffer size.
   *
   * @param wrappedInputStream input stream to read the uncompressed data from
   * @param engine the deflater to be used
   * @param size the size of the input buffer, or 0 for the default size.
   */
  public DeflateInputStream (InputStream wrappedInputStream, Deflater engine, int size) {
    super (wrappedInputStream);
    this.deflater = engine;
    // set the right size of buffer
    if (size > 0) {
      // A size of 0 or less falls back to BUFFER_SIZE (2048).
      this.inputBuffer = new byte[size];
    } else {
      this.inputBuffer = new byte[BUFFER_SIZE];
    }
  }

  /**
   * Creates a new compressing input stream with a given deflater.
   * The default buffer size is used.
   *
   * @param in the InputStream to read the uncompressed data from.
   * @param engine the deflater to be used
   */
  public DeflateInputStream (InputStream in, Deflater engine) {
    this (in, engine, BUFFER_SIZE);
  }

  /**
   * Creates a new compressing input stream with default deflater and buffer size.
   *
   * @param in the InputStream to read the uncompressed data from.
   */
  public DeflateInputStream (InputStream in) {
    // init with default
    this (in, new Deflater());
    this.ownDeflater = true;
  }

  /**
   * Closes this stream and the underlying stream, and releases an internally created deflater.
   *
   * @exception IOException if an I/O error occurs.
   */
  public void close() throws IOException {
    try {
      super.close();
    } finally {
      if (this.ownDeflater) {
        this.deflater.end();
      }
    }
  }
}
