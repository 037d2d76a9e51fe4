/*
 * File-backed data source taking a File or a path string; constructors and getInputStream pass
 * straight through to FileDataSource.
 */
package iaik.smime;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.activation.FileDataSource;

public class TextFileDataSource extends FileDataSource {

   public TextFileDataSource(File file) {
      super(file);
   }

   public TextFileDataSource(String str) {
      super(str);
   }

   public InputStream getInputStream() throws IOException {

      return super.getInputStream();
   }
}
