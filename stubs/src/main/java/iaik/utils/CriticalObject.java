// Stand-in for the third-party utility library: zeroises secret data.
package iaik.utils;

import java.util.Arrays;

public final class CriticalObject {
  private CriticalObject() { }

  public static void destroy(byte[] data) {
    if (data != null) {
      Arrays.fill(data, (byte) 0);
    }
  }

  public static void destroy(int[] data) {
    if (data != null) {
      Arrays.fill(data, 0);
    }
  }
}
