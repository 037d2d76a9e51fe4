package iaik.smime;

import iaik.utils.Base64InputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base64 input stream that stops at a MIME boundary line.
 *
 * 
 */
public class BoundaryBase64InputStream extends Base64InputStream
{
	
	StringBuffer boundaryLine;
	boolean boundaryReached;
	
	String boundary;


  /**
   * Create a BoundaryBase64InputStream from an InputStream using Base64 coding.
   *
   * @param in the Base64 input stream.
   * @param boundary the MIME boundary, without the leading "--".
   */
	public BoundaryBase64InputStream(InputStream in, String boundary) throws IOException
	{
	  // The 100-byte buffer gives the underlying stream mark/reset support, which available()
	  // needs for its look-ahead.
	  super(new BufferedInputStream(in, 100), true);
	  
	  decoding['-'] = (byte)-3;  // mark minus as (skippable) filler character
	  
	  this.boundaryLine = new StringBuffer();
	  this.boundaryReached = false;
	  // Stored with the "--" prefix that boundary lines carry. For example, "abc  " becomes
	  // "--abc".
	  this.boundary = "--" + MimeUtils.removeTrailingSpaces(boundary);
	}

  /**
   * Collects the boundary line and marks the boundary as reached.
   *
   * @param buffer the bytes containing the line.
   */
  protected void notify (byte[] buffer) throws IOException
  {
    // build a String of the line
  	boundaryLine.setLength(0);
    
    // check for boundary start
    boolean checkStart = true;
    int c;
    
    for (int i = 0; i < buffer.length; i++)
    {
      // Masking maps bytes 0x80 to 0xFF to 128 to 255 rather than to negative values before the
      // char cast.
      c = buffer[i] & 0xFF;
      
      if (checkStart)
      {
      	// skip everything before the first '-'
        if (c == '-')
        {
          boundaryLine.append((char) c);
          checkStart = false;
        }
      }
      else
      {
        boundaryLine.append((char) c);
      }
    } //for
    
    // need to read rest of line
    do
    {
      c = in.read();
      if (c != -1) boundaryLine.append((char) c);
    } 
    while (c != '\n' && c != '\r' && c != -1);
    
    // mark boundary
    this.boundaryReached = true;

  } //notify

	public int read() throws IOException
	{
		// delegates to Base64InputStream
		return super.read();
	}
	
	
	public int read(byte[] buf, int offset, int length) throws IOException
	{
		// delegates to Base64InputStream
		return super.read(buf, offset, length);
	}
	
  public int available() throws IOException
  {
    int c;

    // Peeks ahead of the decoder. The mark (limit 80) lets the stream be rewound below when no
    // boundary is found.
    if (!this.boundaryReached)
    {
      // make sure a mark is set
      in.mark(80);
      
      // skip crlf characters
      do
      {
        c = in.read();
      }
      while (c == '\n' || c == '\r');
      
      // A line starting with '-' after any blank lines ends the data. It is consumed and not
      // reset, so reading stops after it.
      if (c== '-')  // either start of boundary or start of signature
      {
        // skip the rest of the line
        while ((c = in.read()) != '\n' && c != -1)
        {}

        //return available bytes before the boundary
        int available = in.available();
        
        // reset mark
        in.mark(-1);
        
        // mark boundary
        this.boundaryReached = true;
        
        return available;
      } //if
    } //if
     
    // The peeked byte was not '-', so the stream is rewound and the skipped line breaks and that
    // byte are decoded normally.
    if (!this.boundaryReached)
    {
      // reset stream to get ready to read
      in.reset();
    } //if
      
      // some characters left of current signer info
      return in.available();
  } //available

}
