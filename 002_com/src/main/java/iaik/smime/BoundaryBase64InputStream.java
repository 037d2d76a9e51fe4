package iaik.smime;

import iaik.utils.Base64InputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
   A class to decode base 64 data until the end of data or the
   next mime boundary.
*/
public class BoundaryBase64InputStream extends Base64InputStream {

  
  StringBuffer boundaryBuffer;
  
  String boundary;

  boolean boundaryFound;
  
  /**
     Creates a new BoundaryBase64InputStream filtering the given
     InputStream.
     @param in the InputStream where the data is read from
     @param boundary the MIME boundary
  */
  public BoundaryBase64InputStream(InputStream in, String boundary) throws IOException {
    super(new BufferedInputStream(in, 100), true);
    // Character code 45 is '-'. It gets its own table value (-3) instead of decoding as data, so a
    // hyphen that can start a MIME boundary is set apart from the base64 stream.
    decoding[45] = -3;
    boundaryBuffer = new StringBuffer();
    boundaryFound = false;
    // MIME delimiter lines are the boundary with "--" in front. Trailing spaces are stripped so a
    // padded boundary parameter still matches.
    this.boundary = "--" + MimeHeaderUtils.removeTrailingSpaces(boundary);
  }

  /**
   * Collects the buffered bytes from the first '-' onward, then reads the rest of that line from
   * the stream, stopping at CR, LF or end of data. After this the boundary counts as found.
   */
  protected void notify(byte[] notifyBuffer) throws IOException {
    boundaryBuffer.setLength(0);
    boolean firstChar = true;
    
    for (int i = 0; i < notifyBuffer.length; i++) {
      int c = notifyBuffer[i] & 0xFF;
      if (firstChar) {
        if (c == '-') {
          firstChar = false;
          boundaryBuffer.append((char)c);
        }
      }
      else {
        boundaryBuffer.append((char)c);
      }      
    }
    int discard;
    do {
      discard = in.read();
      if (discard != -1) boundaryBuffer.append((char)discard);
    }
    while (discard != '\n' && discard != '\r' && discard != -1);
    boundaryFound = true;    
  }
  
  public int read() throws IOException {
    return super.read();
  }

  public int read(byte[] b, int off, int len) throws IOException {
    return super.read(b, off, len);
  }

  public int available() throws IOException {
    if (!boundaryFound) {
      // Uses the mark support of the BufferedInputStream from the constructor. If the peeked line
      // is not a boundary, reset() restores every byte read here.
      in.mark(80);
      int d;
      do {
        d = in.read();
      }
      while (d == '\n' || d == '\r');
      // A '-' after any number of line breaks is taken as a boundary line. It is consumed, so the
      // bytes reported are those after it.
      if (d == '-') {
        
        while ((d = in.read()) != '\n' && d != -1) {
          // skip the rest of the boundary line
        }
        boundaryFound = true;
        int av = in.available();
        in.mark(-1);
        return av;
      }
      else {
        in.reset();
      }
    }
    return in.available();
  }
}
