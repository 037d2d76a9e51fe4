// Stand-in for the third-party utility library: reads lines, keeping each line's bytes and delimiter.
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class LineInputStream extends FilterInputStream {
  private static final byte[] CRLF = {13, 10}, LF = {10}, CR = {13}, NONE = {};
  private byte[] buffer = NONE;
  private byte[] delimiter = NONE;

  public LineInputStream(InputStream in) {
    super(new PushbackInputStream(in, 1));
  }

  /** The next line without its delimiter (CR LF, LF or CR), or null at the end of the stream. */
  public String readLine() throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    int c;
    delimiter = NONE;
    while ((c = in.read()) != -1) {
      if (c == 10) {
        delimiter = LF;
        break;
      }
      if (c == 13) {
        int d = in.read();
        if (d == 10) {
          delimiter = CRLF;
        } else {
          delimiter = CR;
          if (d != -1) {
            ((PushbackInputStream) in).unread(d);
          }
        }
        break;
      }
      b.write(c);
    }
    buffer = b.toByteArray();
    if (c == -1 && buffer.length == 0) {
      return null;
    }
    return new String(buffer, Util.ISO8859_1);
  }

  /** The bytes of the last line read. */
  public byte[] getBuffer() { return buffer; }

  /** The delimiter that ended the last line read (empty at the end of the stream). */
  public byte[] getLineDelimiter() { return delimiter; }
}
