// Stand-in for the third-party utility library: told when a stream reaches its end.
package iaik.utils;

import java.io.IOException;

public interface EOFListener {
  void notifyEOF() throws IOException;
}
