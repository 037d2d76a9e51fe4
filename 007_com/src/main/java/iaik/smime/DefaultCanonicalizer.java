package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The default content canonicalizer.
 */
public
class DefaultCanonicalizer
implements Canonicalizer
{
  /**
   * Obtain a filter stream reading the lines of an input stream and applying canonicalization
   * reading through the original stream's content.
   *
   * @param in the input stream to filter.
   * @return the filtering stream.
   */
  public InputStream canonicalizeInputStream(LineInputStream in,String tsp) {
    return new LineCanonicalInputStream(in,tsp);
  }

  /**
   * Obtain a filter stream for applying canonicalization writing through the
   * original stream's content. Binary content is not canonicalized.
   *
   * @param out the output stream to filter.
   * @return the filtering stream.
   */
  public OutputStream canonicalizeOutputStream(OutputStream out,String charset,String contentTransferEncoding) {

    OutputStream result=null;
    // A null encoding is canonicalized. The substring test is case-sensitive, so only encodings
    // containing lowercase "binary" are skipped; "BINARY" is still canonicalized.
    if(contentTransferEncoding==null || contentTransferEncoding.indexOf("binary")==-1) {
      result=new CanonicalOutputStream(out);
    } else {
      result=out;
    }
    return result;
  }

  /**
   * Package-private, so only code in iaik.smime creates instances.
   */
  DefaultCanonicalizer() {}

}
