// Stand-in for the third-party CMS library: the global debug switch the CMS classes read.
package iaik;

public final class DebugCMS {
  private static boolean debugMode = Boolean.getBoolean("iaik.debug.cms");

  private DebugCMS() { }

  public static boolean getDebugMode() {
    return debugMode;
  }

}
