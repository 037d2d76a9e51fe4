// Stand-in for the third-party utility library: Base64-decoding input stream.
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Base64InputStream extends FilterInputStream {
  private static final byte[] TABLE = new byte[256];

  static {
    java.util.Arrays.fill(TABLE, (byte) -1);
    String digits = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    for (int i = 0; i < 64; i++) {
      TABLE[digits.charAt(i)] = (byte) i;
    }
    for (char c : " \t\r\n\f".toCharArray()) {
      TABLE[c] = -2;
    }
  }

  /** Per input byte: 0..63 a digit, -1 invalid, -2 white space, -3 filler (skipped, see notify). */
  protected byte[] decoding = TABLE.clone();
  private final boolean notifyOnFiller;
  private final ByteArrayOutputStream line = new ByteArrayOutputStream();
  private final byte[] out = new byte[3];
  private int outPos, outLen;
  private boolean eof;

  public Base64InputStream(InputStream in) {
    this(in, false);
  }

  /** With notifyOnFiller, a filler byte ends the data: notify gets the bytes of its line so far. */
  public Base64InputStream(InputStream in, boolean notifyOnFiller) {
    super(in);
    this.notifyOnFiller = notifyOnFiller;
  }

  protected void notify(byte[] lineBytes) throws IOException { }

  public int read() throws IOException {
    if (outPos == outLen && !fill()) {
      return -1;
    }
    return out[outPos++] & 0xff;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int n = 0;
    while (n < len) {
      int c = read();
      if (c < 0) {
        break;
      }
      b[off + n++] = (byte) c;
    }
    return n == 0 && len > 0 ? -1 : n;
  }

  public int available() throws IOException {
    return outLen - outPos;
  }

  public boolean markSupported() { return false; }

  private boolean fill() throws IOException {
    int[] q = new int[4];
    int n = 0, pad = 0;
    while (!eof && n < 4) {
      int c = in.read();
      if (c < 0) {
        eof = true;
        break;
      }
      if (c == '\n' || c == '\r') {
        line.reset();
      } else {
        line.write(c);
      }
      int v = c == '=' ? -4 : decoding[c];
      if (v >= 0 && pad == 0) {
        q[n++] = v;
      } else if (v == -4 && n >= 2) {
        pad++;
        q[n++] = 0;
      } else if (v == -3 && notifyOnFiller) {
        notify(line.toByteArray());
        eof = true;
      } else if (v != -2 && v != -3) {
        throw new IOException("Invalid Base64 data at '" + (char) c + "'");
      }
    }
    if (n - pad < 2) {
      eof = true;
      return false;
    }
    int bits = q[0] << 18 | q[1] << 12 | q[2] << 6 | q[3];
    out[0] = (byte) (bits >> 16);
    out[1] = (byte) (bits >> 8);
    out[2] = (byte) bits;
    outLen = n - pad - 1;
    outPos = 0;
    if (pad > 0) {
      eof = true;
    }
    return true;
  }
}
