// Stand-in for the third-party utility library: block compare/copy/xor and byte-int conversion.
package iaik.utils;

import java.security.MessageDigest;

public final class CryptoUtils {
  private CryptoUtils() { }

  /** Constant-time comparison. */
  public static boolean equalsBlock(byte[] a, byte[] b) {
    if (a == null || b == null) {
      return a == b;
    }
    return MessageDigest.isEqual(a, b);
  }

  public static boolean equalsBlock(byte[] a, int aOff, byte[] b, int bOff, int len) {
    int diff = 0;
    for (int i = 0; i < len; i++) {
      diff |= a[aOff + i] ^ b[bOff + i];
    }
    return diff == 0;
  }

  public static void copyBlock(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
    System.arraycopy(src, srcOff, dst, dstOff, len);
  }

  /** out = a xor b (over the length of out). */
  public static void xorBlock(byte[] a, byte[] b, byte[] out) {
    for (int i = 0; i < out.length; i++) {
      out[i] = (byte) (a[i] ^ b[i]);
    }
  }

  /** Big-endian bytes to ints. */
  public static void squashBytesToInts(byte[] in, int inOff, int[] out, int outOff, int intLen) {
    for (int i = 0; i < intLen; i++) {
      int p = inOff + 4 * i;
      out[outOff + i] = (in[p] & 0xff) << 24 | (in[p + 1] & 0xff) << 16 | (in[p + 2] & 0xff) << 8 | in[p + 3] & 0xff;
    }
  }

  public static void squashBytesToIntsLE(byte[] in, int inOff, int[] out, int outOff, int intLen) {
    for (int i = 0; i < intLen; i++) {
      int p = inOff + 4 * i;
      out[outOff + i] = (in[p + 3] & 0xff) << 24 | (in[p + 2] & 0xff) << 16 | (in[p + 1] & 0xff) << 8 | in[p] & 0xff;
    }
  }

  /** Ints to big-endian bytes. */
  public static void spreadIntsToBytes(int[] in, int inOff, byte[] out, int outOff, int intLen) {
    for (int i = 0; i < intLen; i++) {
      int v = in[inOff + i], p = outOff + 4 * i;
      out[p] = (byte) (v >>> 24);
      out[p + 1] = (byte) (v >>> 16);
      out[p + 2] = (byte) (v >>> 8);
      out[p + 3] = (byte) v;
    }
  }

  public static void spreadIntsToBytesLE(int[] in, int inOff, byte[] out, int outOff, int intLen) {
    for (int i = 0; i < intLen; i++) {
      int v = in[inOff + i], p = outOff + 4 * i;
      out[p] = (byte) v;
      out[p + 1] = (byte) (v >>> 8);
      out[p + 2] = (byte) (v >>> 16);
      out[p + 3] = (byte) (v >>> 24);
    }
  }
}
