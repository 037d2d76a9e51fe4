package iaik.security.smime;

import iaik.utils.LineInputStream;

import java.io.FilterInputStream;
import java.io.IOException;

/**
 * Internal class which simplifies the parsing of mime structures.
 *
 */

class CanonicalizingInputStream extends FilterInputStream {

  private String delimiter;
  private String boundary;
  private boolean eof;

  private boolean firstRead = true;
  private boolean lineBreakNeeded = true;
  private boolean binaryPart = false;

  private byte[] buffer = new byte[1024];
  private int bufferPos;
  private int bufferCount;

  private final static byte[] CRLF = {0x0D, 0x0A};

  private byte[] pendingEol = CRLF;

  /**
   * Create a new stream which reads the input up to the given boundary.
   *
   * @param in input, e.g. LineInputStream
   * @param boundary the string which specifies the boundary keyword.
   */
  public CanonicalizingInputStream(LineInputStream in, String boundary) {
    super(in);
    this.delimiter = new StringBuffer().append("--").append(boundary).toString();
  }

  private void appendToBuffer(byte[] data) {
    if (bufferCount == 0) {
      bufferPos = 0;
    }
    int length = data.length;
    if (bufferPos + bufferCount + length > buffer.length) {
      byte[] oldBuf = buffer;
      byte[] newBuf = new byte[(oldBuf.length + length) * 2];
      System.arraycopy(oldBuf, bufferPos, newBuf, bufferPos, bufferCount);
      buffer = newBuf;
    }

    int destPos = bufferPos + bufferCount;
    System.arraycopy(data, 0, buffer, destPos, length);
    bufferCount += length;
  }

  /**
   * Reads the MIME input and fills the internal buffer with a complete MIME line.
   * This includes the reading of leading, signer and trailing blocks.
   */
  public int read(byte[] buf, int offset, int length)
      throws IOException {

    int count;

    if (bufferCount <= 0) {
      if (eof) {
        return -1;
      }

      // fill up internal buffer if empty:
      String line = ((LineInputStream)this.in).readLine();

      if ((line == null) ||
          line.equals(delimiter)) { // reached last boundary of this part
        eof = true;
        binaryPart = false;
        lineBreakNeeded = true;
        return -1;
      }

      // see, if we have a leading, signer or trailing block:
      if ((boundary != null) &&
          (!binaryPart)) {
        if (line.startsWith(boundary)) { // reached new boundary
          lineBreakNeeded = true;
        }
      }

      String lowerLine = line.toLowerCase();
      if (lowerLine.indexOf("boundary=") != -1) {
        boundary = parseBoundary(line);
      }
      else if (lowerLine.indexOf("content-transfer-encoding") != -1) {
        if (lowerLine.indexOf("binary") != -1) {
          binaryPart = true;
        }
        else {
          binaryPart = false;
          lineBreakNeeded = true;
        }
      }
      if (!firstRead) {
        appendToBuffer(pendingEol);
      }
      firstRead = false;

      appendToBuffer(((LineInputStream)this.in).getBuffer());

      if (lineBreakNeeded) {
        pendingEol = CRLF;
      }
      else {
        pendingEol = ((LineInputStream)this.in).getLineDelimiter();
      }
      if (binaryPart && line.length() == 0) {
        binaryPart = false;
        lineBreakNeeded = false;
      }
    }

    count = (bufferCount > length) ? length : bufferCount;

    System.arraycopy(buffer, bufferPos, buf, offset, count);
    bufferCount -= count;
    bufferPos += count;

    return count;
  }

  private String parseBoundary(String line) {
    int pos = line.toLowerCase().indexOf("boundary=") + 9;
    line = line.substring(pos).trim();
    if ((line.startsWith("\"")) && (line.endsWith("\""))) {
      return new StringBuffer().append("--").append(line.substring(1, line.length() - 1)).toString();
    }
    return new StringBuffer().append("--").append(line).toString();
  }

}
