package iaik.cms;

import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * This class implements the InputStreamCompressEngine for
 * ZLIB compressed content. Compression is done by a
 * {@code DeflateInputStream}, decompression by a
 * {@code java.util.zip.InflaterInputStream}.
 *
 */
public class ZLIBCompressionInputStream implements InputStreamCompressEngine
{
  /**
   * Holds the currently active inputStream.
   */
  private InputStream wrappedStream;

  /**
   * Accesses the internal zlib inputStream
   *
   * @return the current ZLIB inputStream
   */
  public InputStream getInputStream () {
    return wrappedStream;
  }

  /**
   * Creates the compressing or decompressing stream for the given input.
   *
   * @param input InputStream, where the data is read from
   *
   * @param mode 0 (COMPRESS): if compression should be done,
   * or 1 (DECOMPRESS): if decompression should be done
   *
   * @param bufferSize the size of the input buffer, or 0, if the default size should be used.
   */
  public ZLIBCompressionInputStream (InputStream input, int mode, int bufferSize)
  {
    // A null input leaves wrappedStream null and skips the mode check. bufferSize <= 0 selects the
    // default buffer, since InflaterInputStream rejects a size of 0 or less.
    if (input != null)
      if (mode == 0)
        if (bufferSize > 0) {
          final Deflater deflater = new Deflater();
          // the Deflater given here is not ended by DeflateInputStream.close
          wrappedStream = new DeflateInputStream (input, deflater, bufferSize) {
            public void close () throws java.io.IOException {
              try { super.close(); } finally { deflater.end(); }
            }
          };
        } else
          wrappedStream = new DeflateInputStream (input);
      else if (mode == 1)
        if (bufferSize > 0) {
          final Inflater inflater = new Inflater();
          // the Inflater given here is not ended by InflaterInputStream.close
          wrappedStream = new InflaterInputStream (input, inflater, bufferSize) {
            public void close () throws java.io.IOException {
              try { super.close(); } finally { inflater.end(); }
            }
          };
        } else
          wrappedStream = new InflaterInputStream (input);
      else
        throw new IllegalArgumentException ("Invalid compression mode (" +
                                            mode +
                                            "). Expected 0 (" +
                                            "COMPRESS) or 1 (" +
                                            "DECOMPRESS)!");
  }
}
