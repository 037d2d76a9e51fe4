/*
 * Writes a PEM-style block: the header and a line separator at construction, the Base64 body
 * through the superclass, then on the first flush the padded tail, a separator, the footer and a
 * separator.
 */
package iaik.utils;

import java.io.IOException;
import java.io.OutputStream;

public class PemOutputStream extends Base64OutputStream {
   byte[] lineSeparator;
   String footer;
   boolean flushed = false;

   public PemOutputStream(OutputStream out, String header, String footer) throws IOException {
      super(out);
      this.lineSeparator = System.getProperty("line.separator", "\n").getBytes();
      out.write(header.getBytes());
      out.write(this.lineSeparator);
      this.footer = footer;
   }

   @Override
   public void flush() throws IOException {
      // Later flushes do nothing, so the footer appears only once.
      if (!this.flushed) {
         this.flushed = true;
         super.flush();
         this.out.write(this.lineSeparator);
         this.out.write(this.footer.getBytes());
         this.out.write(this.lineSeparator);
         this.out.flush();
      }
   }
}
