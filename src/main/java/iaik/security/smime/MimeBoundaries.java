package iaik.security.smime;

import iaik.utils.LineInputStream;

import java.io.IOException;

/**
 * Internal class which simplifies the parsing of mime structures. It ignores
 * trailing whitespaces at boundary strings.
 *
 */

class MimeBoundaries {

  private static boolean initialized = false;

  /**
   * Just break out, if we reached the next boundary.
   *
   * @param input the line input stream.
   * @param boundary the String object holding the boundary keyword.
   */
  public static void skipToNextBoundary(LineInputStream input, String boundary)
      throws IOException {

    boundary = new StringBuffer().append("--").append(removeTrailingSpaces(boundary)).toString();

    String line;
    do {
      line = removeTrailingSpaces(input.readLine());
    } while (line != null && !line.equals(boundary));
  }

  /**
   * Remove trailing spaces and tabs.
   */
  public static String removeTrailingSpaces(String s) {
    if (s == null) {
      return null;
    }
    char ch;
    while (true) {
      int l = s.length();
      if (l == 0) {
        return s;
      }
      ch = s.charAt(l - 1);
      if ((ch == ' ') ||
          (ch == '\t')) {
        s = s.substring(0, l - 1);
      }
      else {
        return s;
      }
    }
  }
}
