// Stand-in for the third-party utility library: tells its listeners once when the stream ends.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class NotifyEOFInputStream extends FilterInputStream {
  private final List<EOFListener> listeners = new ArrayList<>();
  private boolean notified;

  public NotifyEOFInputStream(InputStream in) {
    super(in);
  }

  public void addEOFListener(EOFListener l) {
    listeners.add(l);
  }

  private int atEnd(int n) throws IOException {
    if (n < 0 && !notified) {
      notified = true;
      for (EOFListener l : listeners) {
        l.notifyEOF();
      }
    }
    return n;
  }

  public int read() throws IOException {
    return atEnd(in.read());
  }

  public int read(byte[] b, int off, int len) throws IOException {
    return atEnd(in.read(b, off, len));
  }
}
