/*
 * Maps a compression AlgorithmID to an InputStreamCompressEngine and offers a one-shot helper that
 * runs a whole byte array through that engine. Only the ZLIB-COMPRESS identifier is recognised,
 * and any other algorithm causes NoSuchAlgorithmException. The engine mode passed by callers
 * selects the direction, with the CMS classes passing 1 after decoding.
 */
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

/**
 * Provider of BLOB compression functions. It is capable of compression/decompression
 * according to the ZLIB-COMPRESS algorithm.
 */
public class CompressionProvider extends AlgorithmID {

  /**
   * The identifier that getInputStreamCompressEngine compares against.
   */
  public static iaik.asn1.structures.AlgorithmID zlib_compress =
    new iaik.asn1.structures.AlgorithmID("1.2.840.113549.1.9.16.3.8",
    "ZLIB-COMPRESS", "ZLIB-COMPRESS");

  public CompressionProvider() {
  }

  public byte[] compress(AlgorithmID compressionAlgorithm, byte[] data,
                         int inputStreamEngineMode)
    throws NoSuchAlgorithmException, IOException {
    byte[] result = null;
    if (data != null) {
      // Uses a fixed block size of 1024 and drains the engine output into memory; null input
      // returns null without checking the algorithm.
      InputStreamCompressEngine compressEngine =
        getInputStreamCompressEngine(compressionAlgorithm,
        new ByteArrayInputStream(data), inputStreamEngineMode, 1024);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      Utils.copyStream(compressEngine.getInputStream(), bos, null);
      result = bos.toByteArray();
    }
    return result;
  }

  public InputStreamCompressEngine getInputStreamCompressEngine(
      AlgorithmID compressionAlgorithm,
      InputStream in,
      int inputStreamEngineMode,
      int blockSize)
      throws NoSuchAlgorithmException {
    // Matching relies on AlgorithmID.equals against the ZLIB-COMPRESS identifier.
    if (compressionAlgorithm.equals(zlib_compress)) {
      return new ZLIBCompressionInputStream(in,inputStreamEngineMode, blockSize);
    } else {
      throw new NoSuchAlgorithmException("Algorithm "
        + compressionAlgorithm.getAlgorithm().getName() + " not available!");
    }
  }
}
