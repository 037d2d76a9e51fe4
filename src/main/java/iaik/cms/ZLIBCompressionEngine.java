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
class ZLIBCompressionEngine implements InputStreamCompressEngine
{
  /**
   * Holds the currently active inputStream.
   */
  private InputStream stream;

  /**
   * Accesses the internal zlib inputStream
   *
   * @return the current ZLIB inputStream
   */
  public InputStream getInputStream () {
    return stream;
  }

  /**
   * Creates the compressing or decompressing stream for the given input.
   *
   * @param is InputStream, where the data is read from
   *
   * @param mode 0 (COMPRESS): if compression should be done,
   * or 1 (DECOMPRESS): if decompression should be done
   *
   * @param bufferSize the size of the input buffer, or 0, if the default size should be used.
   */
  public ZLIBCompressionEngine (InputStream is, int mode, int bufferSize)
  {
    // A null stream leaves stream null, and the mode is then not checked.
    if (is != null)
      if (mode == 0) {
        // bufferSize is passed through even when 0; DeflateInputStream substitutes 2048 for any
        // size <= 0.
        stream = new DeflateInputStream (is, new Deflater(), bufferSize);
      } else if (mode == 1) {
        // InflaterInputStream rejects sizes <= 0, so its default-size constructor is used for
        // those.
        if (bufferSize <= 0) {
          stream = new InflaterInputStream (is);
        } else {
          stream = new InflaterInputStream (is, new Inflater(), bufferSize);
        }
      } else {
        throw new IllegalArgumentException ("Invalid compression mode (" +
                                            mode + "). Expected " +
                                            "0 (COMPRESS) or " +
                                            "1" +
                                            " (DECOMPRESS)!");
      }
  }
}
