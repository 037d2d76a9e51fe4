package com.solrator.toolkit.util;

import java.math.BigInteger;

/**
 * This class provides a handy set of utility methods for byte arrays,
 * big integers and DES key parity.
 */
public final class CryptoUtils {

  /**
   * Not instantiable; all members are static.
   */
  private CryptoUtils() {
  }

/**
 * Copies bytes between arrays. Short copies are done element by element,
 * longer ones through System.arraycopy(...).
 *
 * @param src  the source array.
 * @param src_pos  starting position in the source array.
 * @param dst  the destination array.
 * @param dst_pos starting position in the destination array.
 * @param len  the number of array elements to be copied.
 */
public static void arraycopy (byte []src, int src_pos,
  byte []dst, int dst_pos, int len) {
  // Lengths above 10 go to System.arraycopy and lengths 1 to 10 are copied by hand, so a zero or
  // negative length copies nothing and throws nothing.
  if (len > 10) {
    System.arraycopy(src, src_pos, dst, dst_pos, len);
  } else if (len == 1) {
    dst[dst_pos] = src[src_pos];
  } else if (len == 2) {
    dst[dst_pos] = src[src_pos];
    dst[dst_pos + 1] = src[src_pos + 1];
  } else if (len == 3) {
    dst[dst_pos] = src[src_pos];
    dst[dst_pos + 1] = src[src_pos + 1];
    dst[dst_pos + 2] = src[src_pos + 2];
  } else if (len == 4) {
    dst[dst_pos] = src[src_pos];
    dst[dst_pos + 1] = src[src_pos + 1];
    dst[dst_pos + 2] = src[src_pos + 2];
    dst[dst_pos + 3] = src[src_pos + 3];
  } else if (len == 5) {
    dst[dst_pos] = src[src_pos];
    dst[dst_pos + 1] = src[src_pos + 1];
    dst[dst_pos + 2] = src[src_pos + 2];
    dst[dst_pos + 3] = src[src_pos + 3];
    dst[dst_pos + 4] = src[src_pos + 4];
  } else if (len == 6) {
    dst[dst_pos] = src[src_pos];
    dst[dst_pos + 1] = src[src_pos + 1];
    dst[dst_pos + 2] = src[src_pos + 2];
    dst[dst_pos + 3] = src[src_pos + 3];
    dst[dst_pos + 4] = src[src_pos + 4];
    dst[dst_pos + 5] = src[src_pos + 5];
  } else if (len == 7) {
    dst[dst_pos] = src[src_pos];
    dst[dst_pos + 1] = src[src_pos + 1];
    dst[dst_pos + 2] = src[src_pos + 2];
    dst[dst_pos + 3] = src[src_pos + 3];
    dst[dst_pos + 4] = src[src_pos + 4];
    dst[dst_pos + 5] = src[src_pos + 5];
    dst[dst_pos + 6] = src[src_pos + 6];
  } else if (len == 8) {
    dst[dst_pos] = src[src_pos];
    dst[dst_pos + 1] = src[src_pos + 1];
    dst[dst_pos + 2] = src[src_pos + 2];
    dst[dst_pos + 3] = src[src_pos + 3];
    dst[dst_pos + 4] = src[src_pos + 4];
    dst[dst_pos + 5] = src[src_pos + 5];
    dst[dst_pos + 6] = src[src_pos + 6];
    dst[dst_pos + 7] = src[src_pos + 7];
  } else if (len == 9) {
    dst[dst_pos] = src[src_pos];
    dst[dst_pos + 1] = src[src_pos + 1];
    dst[dst_pos + 2] = src[src_pos + 2];
    dst[dst_pos + 3] = src[src_pos + 3];
    dst[dst_pos + 4] = src[src_pos + 4];
    dst[dst_pos + 5] = src[src_pos + 5];
    dst[dst_pos + 6] = src[src_pos + 6];
    dst[dst_pos + 7] = src[src_pos + 7];
    dst[dst_pos + 8] = src[src_pos + 8];
  } else if (len == 10) {
    dst[dst_pos] = src[src_pos];
    dst[dst_pos + 1] = src[src_pos + 1];
    dst[dst_pos + 2] = src[src_pos + 2];
    dst[dst_pos + 3] = src[src_pos + 3];
    dst[dst_pos + 4] = src[src_pos + 4];
    dst[dst_pos + 5] = src[src_pos + 5];
    dst[dst_pos + 6] = src[src_pos + 6];
    dst[dst_pos + 7] = src[src_pos + 7];
    dst[dst_pos + 8] = src[src_pos + 8];
    dst[dst_pos + 9] = src[src_pos + 9];
  }
}

  /**
   * Get the magnitude of <CODE>bi</CODE> as unsigned bytes, without a
   * leading zero byte; a zero value yields a single zero byte.
   */
  public static byte[] getMagnitude (BigInteger bi) {
    int size;

    switch (bi.signum()) {
      case -1:
        // Negative values are negated, so only the magnitude is returned and the sign is lost.
        bi = bi.negate();
        break;
      case 0:

        return new byte[] {
          0x00
        };
    }

    byte[] tmp;
    byte[] ret;

    tmp = bi.toByteArray();
    size = tmp.length;

    // toByteArray adds a leading zero byte when the top bit of the magnitude is set. For example,
    // 128 gives {0x00, 0x80}, and stripping the zero leaves {0x80}.
    if (tmp[0] == 0x00) {
      ret = new byte[--size];
      arraycopy(tmp, 1, ret, 0, size);
      // The padded copy holds the same value, so it is wiped before it is released.
      SecureUtils.wipe(tmp);
      tmp = null;
    } else {
      ret = tmp;
    }

    return ret;
  }

  /**
   * Get the magnitude size (number of bytes required to represent)
   * <CODE>bi</CODE>.
   */
  public static int getMagnitudeSize (BigInteger bi) {
    switch (bi.signum()) {
      case -1:
        bi = bi.negate();
        break;
      case 0:

        return 1;
    }

    // Rounds the bit length up to whole bytes. For example, 255 has 8 bits and needs 1 byte, while
    // 256 has 9 bits and needs 2.
    return (bi.bitLength() + 7) >>> 3;
  }

  /**
   * Number of one bits in each 4-bit value from 0 to 15.
   */
  private static int [] nibbleBitCounts = {
    0, 1, 1, 2, 1, 2, 2, 3,
    1, 2, 2, 3, 2, 3, 3, 4
  };

  /**
   * Count the bits set in <CODE>i</CODE>.
   */
  public static int countOneBits (byte i) {
    int ret = 0;

    ret += nibbleBitCounts[(i & 0x0f)];
    // Masking after the shift drops sign-extension bits, so negative bytes count correctly; for
    // example, (byte)0x80 gives 1.
    ret += nibbleBitCounts[((i >> 4) & 0x0f)];

    return ret;
  }

  /**
   * Set the odd parity bits in the DES key at <CODE>tk</CODE>.
   */
  public static void setDESKeyParity (byte tk[], int off) {
    int l;

    // Exactly 8 bytes starting at off are changed, so the array must hold at least off + 8 bytes.
    for (int i = 0; i < 8; i++) {
      // l is 1 when the byte already has an odd number of one bits.
      l = countOneBits(tk[off + i]) & 0x01;

      // Flipping the low bit changes the count by one and makes it odd; the upper seven bits are
      // kept.
      if (l == 0x00) {
        if ((tk[off + i] & 0x01) == 0x01) {
          tk[off + i] &= 0xfe;
        } else {
          tk[off + i] |= 0x01;
        }
      }
    }
  }

  /**
   * Set the odd parity bits in the Triple-DES key at <CODE>tk</CODE>.
   */
  public static void setTripleDESKeyParity (byte tk[], int off) {
    // Treats the key as three 8-byte DES keys at off, off + 8 and off + 16, so it needs 24 bytes.
    setDESKeyParity(tk, off);
    setDESKeyParity(tk, off + 8);
    setDESKeyParity(tk, off + 16);
  }

  /**
   * Determine if <CODE>bi</CODE> is odd or not.
   */
  public static boolean isOdd (BigInteger bi) {
    return bi.and(BigInteger.ONE).equals(BigInteger.ONE);
  }

  /**
   * Determine if <CODE>a</CODE> is equal to <CODE>b</CODE> or not.
   */
  public static boolean isEqual (byte[] a, byte[]b) {
    int sum = 0;

    if ((a == null) && (b == null)) {

      return true;
    }

    if ((a == null) || (b == null)) {

      return false;
    }

    if (a.length != b.length) {

      return false;
    }

    for (int i = 0; i < a.length; i++) {
      // Every byte is compared with no early exit, so the time taken depends on the length, not on
      // where the first difference lies.
      sum |= (a[i] ^ b[i]);
    }

    return (sum == 0x00);
  }

  /**
   * Determine if <CODE>a</CODE> is data-wise equal to <CODE>b</CODE> or not.
   */
  public static boolean isEqual (byte[] a, int A, byte[] b, int B, int l) {
    int sum = 0;

    // Negative offsets or a negative length throw first; a zero length counts as equal even when
    // an array is null.
    if ((l < 0) || (A < 0) || (B < 0)) {
      throw new ArrayIndexOutOfBoundsException();
    } else if (l == 0) {

      return true;
    }

    if ((a == null) || (b == null)) {

      return false;
    }

    // Ranges are not checked up front; running past either array throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < l; i++) {
      sum |= (a[i + A] ^ b[i + B]);
    }

    return (sum == 0x00);
  }
}
