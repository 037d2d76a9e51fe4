package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.FilterInputStream;
import java.io.IOException;

/**
 * Delivers a body part until the line equal to "--" + boundary, or end of stream. Lines are
 * rejoined with CRLF, but inside binary content each line's own delimiter is kept.
 */
class BoundaryInputStream extends FilterInputStream {

 private String boundary;
 private String nestedBoundary;
 private boolean done;
 private boolean first = true;
 private boolean atLineStart = true;
 private boolean binaryEncoding = false;
 private byte[] buffer = new byte[1024];
 private int readPos,
             count;
 private static final byte[] CRLF = {(byte)0x0d, (byte)0x0a};
 private byte[] lineDelimiter = CRLF;

 /*************************************************************************
  *
  * Constructor
  *
  ************************************************************************/
 public BoundaryInputStream(LineInputStream in, String boundary) {
   super(in);
   // E.g. boundary "abc" ends the part at the line "--abc".
   this.boundary = "--" + boundary;
 }

 /*************************************************************************
  *
  * Append bytes to the buffer
  *
  ************************************************************************/
 private void appendToBuffer(byte[] data) {

   // Store only the parts we want to remember
   if (this.count == 0)
     readPos = 0;

   // Do we need to make the buffer bigger ?
   if ((readPos + this.count + data.length) > buffer.length) {
     // Grows to twice the old size plus the new data, e.g. 1024 and 100 give 2248.
     byte[] nbuffer = new byte[(buffer.length + data.length) << 1];
     System.arraycopy(buffer, readPos, nbuffer, readPos, this.count);
     buffer = nbuffer;
   }

   System.arraycopy(data, 0, buffer, readPos+this.count, data.length);
   this.count += data.length;
 }  // appendToBuffer

 /*************************************************************************
  * reads one byte from this stream
  * @return          the byte read, or -1 at the end of the part
  ************************************************************************/
 public int read() throws IOException {
   byte[] b = new byte[1];
   int n;
   while ((n = read(b, 0, 1)) == 0)
     ;
   return (n == -1) ? -1 : (b[0] & 0xff);
 }  // read

 /*************************************************************************
  * reads bytes from the underlying input stream and returns them in buff
  * @param buff      the buffer into which the data are read
  * @param offset    the start offset of the data
  * @param maxbytes  the maximal number of bytes to read
  * @return          the number of read bytes
  ************************************************************************/
 public int read(byte[] buff, int offset, int maxbytes) throws IOException {

   String line;

   // One line is read per refill, only once the buffer is empty.
   if (count <= 0) {
     if (done)
       return -1;

     line = ((LineInputStream)in).readLine();

     // done stays set, so every later read returns -1.
     if ((line == null) || line.equals(boundary)) {
       // EOF or Boundary - reset the state
       done         = true;
       binaryEncoding = false;
       atLineStart  = true;
       return -1;
     }

     if ((this.nestedBoundary != null) && (!binaryEncoding) && line.startsWith(nestedBoundary))
       atLineStart = true;

     String lowerLine = line.toLowerCase();

     if (lowerLine.indexOf("boundary=") != -1)
       this.nestedBoundary = extractBoundary(line);
     else if (lowerLine.indexOf("content-transfer-encoding") != -1) {
       if (lowerLine.indexOf("binary") != -1)
         binaryEncoding = true;
       else {
         binaryEncoding = false;
         atLineStart = true;
        }
     }

     // The delimiter goes before each line except the first, so the one before the boundary line
     // is never emitted.
     if (!first)
       appendToBuffer(lineDelimiter);

     first = false;

     appendToBuffer(((LineInputStream)in).getBuffer());

     if (atLineStart)
       // we start the line - so it is always CRLF
       lineDelimiter = CRLF;
     else
       // keep the real line delimiter of the line read
       lineDelimiter = ((LineInputStream)in).getLineDelimiter();

     // A binary body starts after its header block. Its original delimiters are kept until a
     // nested boundary or encoding header.
     if (binaryEncoding && (line.length() == 0)) {
       binaryEncoding = false;
       atLineStart = false;
     }

   }

   int bytesToRead = (count > maxbytes) ? maxbytes : count;
   System.arraycopy(buffer, readPos, buff, offset, bytesToRead);
   count   -= bytesToRead;
   readPos += bytesToRead;

   return bytesToRead;
 }  // read

 /*************************************************************************
  * extracts boundary value from given line
  * @param line      the line to check
  * @return          the boundary value
  ************************************************************************/
 private String extractBoundary(String line) {

   String result;

   // 9 is the length of "boundary="; boundary="xyz" gives "--xyz".
   result = line.substring(line.toLowerCase().indexOf("boundary=") + 9).trim();

   if (result.startsWith("\"") && result.endsWith("\"")) {
     result = result.substring(1, result.length() - 1);
   }
   return "--" + result;
 }  // extractBoundary

}  // class BoundaryInputStream
