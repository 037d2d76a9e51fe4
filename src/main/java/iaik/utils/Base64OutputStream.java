/*
 * Encodes bytes written to it into Base64 text. Input is collected in a 1024-byte buffer, and each
 * complete group of three bytes is split by the sextet helpers into four 6-bit indexes into
 * encodingTable. writeEncoded emits those four characters with optional line breaks. Up to two
 * bytes that do not fill a group stay at the start of the buffer between writes, counted by
 * pending. flush encodes that tail with padding and starts a fresh group, so flushing mid-stream
 * ends the current group.
 */
package iaik.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64OutputStream extends FilterOutputStream {
   private static final int bufferSize = 1024;
   private byte[] singleByte = new byte[1];
   private byte[] buffer;
   private int chunkLength;
   /**
    * Number of leftover bytes (0 to 2) held at the start of buffer between calls; inside encode it
    * is reused as the read position.
    */
   private int pending;
   private int linePosition;
   private boolean lineBreaks;
   private int crlfCount;
   static final byte[] encodingTable = new byte[]{65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43, 47, 61};

   public Base64OutputStream(OutputStream output) {
      this(output, true);
   }

   public Base64OutputStream(OutputStream output, boolean lineBreaks) {
      super(output);
      buffer = new byte[bufferSize];
      chunkLength = -1;
      pending = 0;
      linePosition = 0;
      this.lineBreaks = lineBreaks;
   }

   private final int firstSextet(byte[] bytes, int offset) {
      return (bytes[offset] & 252) >> 2;
   }

   private final int secondSextet(byte[] bytes, int offset) {
      // Example: for bytes 0x4D 0x61, the low two bits of the first (01) and the high four bits of
      // the second (0110) give 010110 = 22.
      return (bytes[offset] & 3) << 4 | (bytes[offset + 1] & 240) >>> 4;
   }

   private final int thirdSextet(byte[] bytes, int offset) {
      return (bytes[offset + 1] & 15) << 2 | (bytes[offset + 2] & 192) >>> 6;
   }

   private static final int fourthSextet(byte[] bytes, int offset) {
      return bytes[offset + 2] & 63;
   }

   @Override
   public synchronized void write(int b) throws IOException {
      singleByte[0] = (byte)b;
      this.encode(singleByte, 0, 1);
   }

   @Override
   public synchronized void write(byte[] bytes, int offset, int length) throws IOException {
      this.encode(bytes, offset, length);
   }

   @Override
   public synchronized void flush() throws IOException {
      switch(pending) {
      case 1:
         // With one leftover byte only two characters carry data; secondSextet reads buffer[1],
         // which encode zeroed, so its low bits are zero, and the fixed value 61 fills the last
         // two positions.
         this.writeEncoded(encodingTable[this.firstSextet(buffer, 0)], encodingTable[this.secondSextet(buffer, 0)], 61, 61);
         break;
      case 2:
         this.writeEncoded(encodingTable[this.firstSextet(buffer, 0)], encodingTable[this.secondSextet(buffer, 0)], encodingTable[this.thirdSextet(buffer, 0)], 61);
      }

      // Clearing pending means a later write begins a new three-byte group rather than continuing
      // the padded one.
      pending = 0;
      out.flush();
   }

   void encode(byte[] plainTextBuffer, int offset, int length) throws IOException {
      int bufferOffset;
      // The loop step turns the leftover count, chunkLength - pending, into the new pending.
      for(; length > 0; pending = chunkLength - pending) {
         // Example: with pending 2 and a 5-byte write, chunkLength = min(1022, 5) = 5, the bytes
         // land at buffer[2..6] and chunkLength becomes 7; triples at 0 and 3 are encoded and one
         // byte is left.
         chunkLength = Math.min(bufferSize - pending, length);
         System.arraycopy(plainTextBuffer, offset, buffer, pending, chunkLength);
         length -= chunkLength;
         offset += chunkLength;
         chunkLength += pending;

         for(pending = 0; pending + 3 <= chunkLength; pending += 3) {
            this.writeEncoded(encodingTable[this.firstSextet(buffer, pending)], encodingTable[this.secondSextet(buffer, pending)], encodingTable[this.thirdSextet(buffer, pending)], encodingTable[fourthSextet(buffer, pending)]);
         }

         // keep the leftover bytes (fewer than 3) at the start of the buffer
         for(bufferOffset = 0; bufferOffset < 3; ++bufferOffset) {
            // Positions past the leftover count are set to zero so the sextet helpers in flush
            // read zeros, not stale data.
            buffer[bufferOffset] = (byte)(bufferOffset < chunkLength - pending ? buffer[pending + bufferOffset] : 0);
         }
      }

   }

   // writes four encoded characters, inserting a line break after every 64 characters
   private void writeEncoded(int firstChar, int secondChar, int thirdChar, int fourthChar) throws IOException {
      switch(linePosition) {
      case 61:
         out.write(firstChar);
         out.write(secondChar);
         out.write(thirdChar);
         this.writeLineBreak();
         out.write(fourthChar);
         linePosition = 1;
         break;
      case 62:
         out.write(firstChar);
         out.write(secondChar);
         this.writeLineBreak();
         out.write(thirdChar);
         out.write(fourthChar);
         linePosition = 2;
         break;
      case 63:
         out.write(firstChar);
         this.writeLineBreak();
         out.write(secondChar);
         out.write(thirdChar);
         out.write(fourthChar);
         linePosition = 3;
         break;
      // After sixteen groups linePosition reaches 64, so the next group writes the break first and
      // no break follows the final group.
      case 64:
         this.writeLineBreak();
         out.write(firstChar);
         out.write(secondChar);
         out.write(thirdChar);
         out.write(fourthChar);
         linePosition = 4;
         break;
      default:
         out.write(firstChar);
         out.write(secondChar);
         out.write(thirdChar);
         out.write(fourthChar);
         linePosition += 4;
      }

   }

   private void writeLineBreak() throws IOException {
      // When line breaks are off, linePosition still advances but nothing is written.
      if (lineBreaks) {
         out.write(13);
         out.write(10);
         crlfCount += 2;
      }

   }

   /**
    * Total bytes of line breaks written so far, two per break, and zero when lineBreaks is false.
    */
   public int countCRLFBytesWritten() {
      return crlfCount;
   }
}
