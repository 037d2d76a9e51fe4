package com.solrator.toolkit.credentials;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * FilenameProfileReader is the class which implements the
 *"file based" Toolkit Ready Profile reader.<br>
 *This reads EPF's only.
 */
final class ProfileFileReader extends StreamProfileReader2

{

   /**
    * Constructor for FilenameProfileReader reads from a profile contained<br>
    * on a file..
    *
    * @param fileName the filename of the profile
    * @exception FileNotFoundException thrown if file can not be found
    */
   ProfileFileReader(String fileName) throws FileNotFoundException {

      // extract profile name and set parent path
      File file = new File(fileName);
      String shortName = file.getName();
      // Matched in lower case, so ".EPF" is also found. A name without ".epf" leaves parentPath
      // and profileName unset.
      int n = shortName.toLowerCase().lastIndexOf(".epf");
      try {
         if (n >= 0) {
            parentPath = file.getParent();
            profileName = shortName.substring(0, n);
         }
      } catch (Exception ex) {
         throw ex;
      }
      FileInputStream fsProfile = new FileInputStream(fileName);
      try {
         this.epfReader = new ApfFile(fsProfile);
      } finally {
         // close file input stream since we are done parsing the file
         // contents
         try {
            // Whether or not ApfFile parsed the stream, the file is closed here. A failure
            // while closing is ignored.
            fsProfile.close();
         } catch (Exception ex) {
            // Ignore
         }
      }
   }

   /**
    * Return the profile reader type.
    */
   @Override
   CredentialReaderType getType() {
      return CredentialReaderType.FILENAME_PROFILE_READER;
   }
}
