package iaik.smime;

import iaik.utils.Base64InputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base64 decoder over a multipart body that recognises the boundary line ending the encoded data.
 */
public class BoundaryBase64InputStream extends Base64InputStream
{

  /**
   * Create a <tt>BoundaryBase64InputStream</tt>.
   *
   * @param in the InputStream from which the data should be read.
   * @param boundary          the multipart boundary
   * @throws IOException on data read errors.
   */
  public BoundaryBase64InputStream (InputStream in, String boundary) throws IOException
  {
    // The buffer must cover the 80-byte mark used in available(), so the stream can be reset after
    // peeking.
    super(new BufferedInputStream(in, 100), true);
    // Gives '-' its own marker value in the decoding table, distinct from Base64 digits.
    decoding[(byte) '-'] = -3;
    this.boundaryRead     = false;
    this.boundary         = "--" + SMimeStringUtil.removeTrailingSpaces(boundary);
    this.lineBuffer       = new StringBuffer();
  }

  /**
   * Stores the given line bytes starting at the first dash, reads the rest of the
   * line from the underlying stream and marks the boundary as read.
   *
   * @param signatureLineBytes the line read as byte array.
   * @throws IOException on data read errors.
   */
  @Override
  protected void notify (byte[] signatureLineBytes) throws IOException
  {
    this.lineBuffer.setLength(0);
    boolean dash = true;

    for (int i = 0; i < signatureLineBytes.length; i++)
    {
      int c = signatureLineBytes[i] & 0xFF;

      if (dash && c == (byte) '-')
      {
        this.lineBuffer.append((char) c);
        dash = false;
      }
      else if (!dash)
      {
        this.lineBuffer.append((char) c);
      }
    } // for i

    while (true)
    {
      int r = this.in.read();
      if (r != -1) this.lineBuffer.append((char) r);
      switch (r)
      {
        case -1:
        case '\n':
        case '\r':
          this.boundaryRead = true;
          return;
      }
    }
  }
  @Override
  public int read() throws IOException
  {
    return super.read();
  }
  @Override
  public int read (byte[] b, int offset, int len) throws IOException
  {
    return super.read(b, offset, len);
  }


  /**
   * Recognize if nested multipart structure is encountered
   */
  @Override
  public int available() throws IOException
  {
    // Peeks past blank lines. On a dash, it consumes that whole line and reports the bytes after
    // it. Otherwise it resets so no data is lost.
    if (!this.boundaryRead)
    {
      in.mark(80);
      while (true)
      {
        switch (in.read())
        {
          case '\r':
          case '\n':
            continue;

          case '-': // boundary found
            int available = 0;
            int r;

            while ((r = in.read()) != '\n' && r != -1)
              ;

            available = in.available();
            in.mark(-1);
            this.boundaryRead = true;
            return(available);

          default: // no boundary, rewind
            in.reset();
        } // switch
        break;
      }
    }
    return in.available();
  } // available()

  ////////////////////////////////////////////////////////////////////////////
  // data fields
  ////////////////////////////////////////////////////////////////////////////

  /** Holds the boundary String for comparison */
  String boundary;

  /** Helper variable that stated if the boundary is already read */
  boolean boundaryRead;

  /** Stores the boundary line that was read */
  StringBuffer lineBuffer;
}
