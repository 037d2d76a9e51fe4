// Stand-in for the third-party SSL library: an ordered list of cipher suites.
package iaik.security.ssl;

import java.util.ArrayList;
import java.util.List;

public class CipherSuiteList {

  private final List<CipherSuite> suites = new ArrayList<CipherSuite>();

  public CipherSuiteList(CipherSuite[] suites) {
    for (int i = 0; i < suites.length; i++) {
      this.suites.add(suites[i]);
    }
  }

  /** The JDK names of the suites, in order. */
  public String[] getNames() {
    return CipherSuite.names(suites.toArray(new CipherSuite[suites.size()]));
  }
}
