/*
 * Translates between the numeric protocol version codes used by the SSLContext and the protocol
 * name strings used by the JSSE API. Two static maps are filled once with the same three pairs in
 * opposite directions, so any change must be made to both. getAllowedProtocols reads the context's
 * codes through versionNames, and setAllowedProtocols writes codes looked up in versionCodes.
 */
package iaik.security.jsse.net;

import iaik.security.ssl.SSLContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class ProtocolVersions {

  static final Map versionNames;

  static final Map versionCodes;

  static {
    // initialize versionNames (from version code to version name) and 
    // versionCodes (from version name to version code) 
    versionNames = new HashMap();
    versionCodes = new HashMap();

    versionNames.put(new Integer(2), "SSLv2");
    versionNames.put(new Integer(768), "SSLv3");
    versionNames.put(new Integer(769), "TLSv1");

    versionCodes.put("SSLv2", new Integer(2));
    versionCodes.put("SSLv3", new Integer(768));
    versionCodes.put("TLSv1", new Integer(769));
  }

  private ProtocolVersions() {
  }

  static String[] getProtocolNames() {
    // Names come out in HashMap key order, which is unspecified, so callers must not rely on any
    // ordering.
    return (String[]) versionCodes.keySet().toArray(new String[0]);
  }

  /*
   * @param context should not be null
   * @return an array of protocol names, never null
   */
  static String[] getAllowedProtocols(SSLContext context) {
    // A set collapses duplicate codes, so the returned array has no repeats and its order is
    // unspecified.
    Set allowedProtocols = new HashSet();
    int[] allowedVersions = context.getAllowedProtocolVersions();
    String protocolName;
    for (int i = 0; i < allowedVersions.length; i++) {
      protocolName = (String) versionNames.get(new Integer(allowedVersions[i]));
      // Any code the context allows but versionNames lacks aborts the whole call rather than being
      // skipped.
      if (protocolName == null)
        throw new RuntimeException("Logic Error: Unsupported protocol version '" + allowedVersions[i] + "'");
      allowedProtocols.add(protocolName);
    }
    return (String[]) allowedProtocols.toArray(new String[0]);
  }

  static void setAllowedProtocols(String[] protocolNames, SSLContext context) {
    // Null names are skipped and duplicate names collapse to one code. An unknown name throws
    // before the context is touched, so the previous setting stays in place. An empty or all-null
    // array passes an empty int array to the context.
    Set allowedProtocols = new HashSet();
    Integer protocolVersion;
    for (int i = 0; i < protocolNames.length; i++) {
      if (protocolNames[i] == null)
        continue;
      protocolVersion = (Integer) versionCodes.get(protocolNames[i]);
      if (protocolVersion == null)
        throw new IllegalArgumentException("Unsupported protocol '" + protocolNames[i] + "'");
      allowedProtocols.add(protocolVersion);
    }
    Integer[] protocolVersions = (Integer[]) allowedProtocols.toArray(new Integer[0]);
    int[] verToSet = new int[protocolVersions.length];
    for (int i = 0, n = verToSet.length; i < n; i++) {
      verToSet[i] = protocolVersions[i].intValue();
    }
    context.setAllowedProtocolVersions(verToSet);
  }

}
