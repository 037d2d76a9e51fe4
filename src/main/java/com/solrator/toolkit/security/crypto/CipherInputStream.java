package com.solrator.toolkit.security.crypto;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.NullCipher;

/**
 * A CipherInputStream is composed of an InputStream and a Cipher. The read()
 * methods of the lowest InputStream is called, and the data read is ciphered,
 * using the Cipher. The read() method of CipherInputStream then returns the
 * ciphered data.
 */
public class CipherInputStream extends FilterInputStream {

  /** the (initialized) cipher */
  private Cipher cipher;

  /** a buffer holding first the bytes read from the inner stream */
  private byte[] buffer;

  /** the (fill) of the buffer */
  private int bufferFill;

  /** a cache of the ciphered bytes in the buffer */
  private byte[] output;

  /** the number of available bytes in output */
  private int available = 0;

  /** the current position inside the output array */
  private int outputPos = 0;

  /** true iff the end of the stream has been reached */
  private boolean endOfStream = false;

  /**
   * Create a CipherInputStream from a InputStream with a default buffer size of
   * 1024.
   * 
   * @param in the reader to create a CipherInputStream from
   * @param cipher the (initialized) Cipher object to use for en/decrypting
   *          bytes.
   */
  public CipherInputStream(InputStream in, Cipher cipher) {
    this(in, cipher, 1024);
  }

  /**
   * Create a CipherInputStream from a InputStream with a user-defined buffer
   * size. The size is rounded down to a multiple of the cipher's block size,
   * but is at least one block.
   * 
   * @param in the reader to create a CipherInputStream from
   * @param cipher the (initialized) Cipher object to use for en/decrypting
   *          bytes.
   * @param size the buffer's size
   */
  public CipherInputStream(InputStream in, Cipher cipher, int size) {
    super(in);
    this.cipher = cipher;
    int bufferArraySize;
    // A size below one block becomes exactly one block, e.g. size 5 with an 8-byte block gives 8.
    if (size < cipher.getBlockSize()) {
      bufferArraySize = cipher.getBlockSize();
    } else {
      // Rounds down to a whole number of cipher blocks, e.g. size 1000 with a 16-byte block gives
      // 1000 - 8 = 992.
      bufferArraySize = cipher.getBlockSize() == 0 ? size : size - (size % cipher.getBlockSize());
    }
    buffer = new byte[bufferArraySize];
  }

  /**
   * Create a CipherInputStream from an InputStream that uses a <em>null</em>
   * cipher, e.g. the provided bytes are unchanged.
   * 
   * @param in the InputStream to create this CipherInputStream from
   */
  protected CipherInputStream(InputStream in) {
    this(in, new NullCipher(), 1024);
  }

  /**
   * Read <code>len< code> bytes from the internal buffer and store them in b
   * at offset off.
   *
   * WARNING: this method may block (potentially forever) if the underlying
   * InputStream blocks and does not provide any more data.
   *
   * @param b the byte array to fill
   * @param off the offset in that array to start storing bytes
   * @param len the number of bytes to store
   *
   * @return the number of bytes filled in (&lt;=len)
   *
   * @exception java.io.IOException if an I/O error occurs
   */
  public int read(byte[] b, int off, int len) throws IOException {
    // The whole request can be served from the bytes already ciphered and cached in output.
    if (available >= len) {
      System.arraycopy(output, outputPos, b, off, len);
      available -= len;
      outputPos += len;
      return len;
    }

    // first copy any bytes in output that are still there
    int filled = 0;
    // Hand out the cached bytes before reading more, so the output order is preserved.
    if (available > 0) {
      System.arraycopy(output, outputPos, b, off + filled, available);
      len -= available;
      filled += available;
      available = 0;
    }

    // get a new set of bytes
    while (fillBuffer() != -1) {
      if (available >= len) {
        // we got more bytes than we need
        System.arraycopy(output, outputPos, b, off + filled, len);
        available -= len;
        outputPos += len;
        return filled + len;
      } else if (available > 0) {
        // we got less bytes than we need
        System.arraycopy(output, outputPos, b, off + filled, available);
        len -= available;
        filled += available;
        available = 0;
      }
      /*
       * else { we got 0 bytes, just retry again :
       * the underlying stream will probably block (or raise an EOFException). }
       */
    }

    // reached the end of the stream (fillBuffer() returned -1)
    return (filled == 0 ? -1 : filled);
  }

  /**
   * Read enough bytes to fill in the array <code>b</code>. WARNING: this
   * method may block (potentionally forever) if the underlying InputStream
   * blocks and does not provide any more data.
   *
   * @param b the array to be filled in bytes
   *
   * @return the number of bytes read, or -1 at the end of the stream
   *
   * @exception java.io.IOException if an I/O error occurs
   */
  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  /**
   * Read one byte from the ciphered stream. WARNING: the current implementation
   * will (probably) block until the next byte is available, e.g. there is a
   * "read-ahead" property.
   *
   * @return the byte read or -1 if no bytes are available
   *
   * @exception java.io.IOException if an I/O error occurs
   */
  public int read() throws IOException {
    // check whether there are still bytes in output
    while (true) {
      if (available > 0) {
        available--;
        // Masking to 0..255 keeps a 0xFF byte from looking like the -1 end-of-stream value.
        return ((int) output[outputPos++] & 0xFF);
      }
      if (fillBuffer() == -1) {
        return -1;
      }
    }
  }

  /**
   * Skip over and discard <code>n< code> bytes from this stream by reading
   * them. WARNING: this method may block (potentionally forever) if the
   * underlying InputStream blocks and does not provide any more data.
   *
   * @param n the number of bytes to skip
   * @return the number of bytes really skipped, 0 at the end of the stream
   */
  public long skip(long n) throws IOException {
    // The bytes are skipped by reading them into a scratch array, one buffer-sized chunk at a
    // time. At the end of the stream this returns the bytes skipped so far.
    long skipped = 0;
    byte[] scratch = new byte[(int) Math.min(Math.max(n, 0), buffer.length)];
    while (skipped < n) {
      int r = read(scratch, 0, (int) Math.min(n - skipped, scratch.length));
      if (r == -1) {
        break;
      }
      skipped += r;
    }
    return skipped;
  }

  /**
   * Return the number of bytes immediately available for reading. Note that the
   * returned number can be bigger than the number of bytes read from the
   * underlying stream.
   *
   * @return the number of bytes available
   */
  public int available() throws IOException {
    // Counts only the ciphered bytes cached in output, not what the underlying stream could
    // supply.
    return available;
  }

  /**
   * Include any coded bytes from the lowest stream in
   * <CODE>buffer[bufferFill..]</CODE> and pass these to <CODE>update()</CODE>,
   * then update <CODE>output</CODE> accordingly. Returns the number of bytes
   * now available in <CODE>output</CODE>, -1 if the end of the underlying
   * stream was already detected.
   * <P>
   * WARNING: the current implementation retries to read <code>maxTries</code>
   * times to read some bytes from the underlying stream (because the underlying
   * stream may return 0 if bytes are not (yet) available). If all those tries
   * return 0 (what may as well mean that the underlying stream is blocking),
   * then it throws an EOFException !
   * 
   * @exception java.io.EOFException
   */
  private int fillBuffer() throws IOException {
    // After doFinal has run once, later calls return -1 without touching the cipher again.
    if (endOfStream) {
      return -1;
    }

    int maxTries = 10;
    int tries = 0;

    int read;
    // Zero-length reads are retried up to 10 times, then EOFException is thrown. A read that
    // blocks keeps this call blocked.
    while ((read = in.read(buffer, bufferFill, buffer.length - bufferFill)) == 0) {
      tries++;
      if (tries >= maxTries) {
        throw new java.io.EOFException("No data available from InputStream!");
      }
    }
    // End of input adds nothing to bufferFill; the flag routes this call to doFinal.
    if (read == -1) {
      // endOfStream detected
      read = 0;
      endOfStream = true;
    }
    bufferFill += read;
    try {
      if (endOfStream) {
        // this will raise an exception when padding is not ok
        output = cipher.doFinal();
      } else {
        output = cipher.update(buffer, 0, bufferFill);
        // Everything up to bufferFill was handed to the cipher, so the next read fills the buffer
        // from its start.
        bufferFill = 0;
      }
    } catch (GeneralSecurityException e) {
      // Cipher failures are reported as IOException to fit the stream contract.
      throw new IOException("en/decryption error: " + e.toString());
    }
    // output may be null or empty, which makes available 0.
    available = (output == null) ? 0 : output.length;
    outputPos = 0;

    return available;
  }

}
