// Stand-in for the third-party CMS library: a (de)compressing view of an input stream.
package iaik.cms;

import java.io.InputStream;

public interface InputStreamCompressEngine {
  InputStream getInputStream();
}
