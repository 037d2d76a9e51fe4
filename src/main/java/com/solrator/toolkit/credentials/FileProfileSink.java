/*
 * Writes an EPF profile to a file path by opening a FileOutputStream on that path and passing it
 * to the inherited stream-writing code. Each constructor records the path and hash count and, when
 * the file name contains ".epf" in any letter case, also derives the directory and base name. The
 * second constructor also sets the protection algorithm. On write, file permissions are applied
 * only to a file that did not exist beforehand, and only when setFileAccessLevel chose a level
 * other than the system default.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.FilePermissions;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class FileProfileSink extends StreamProfileWriter2
  {
  FileProfileSink(String path_, int iterations_)
    {
    File pf=new File(path_);
    String file_name=pf.getName();
    String lc_filename=file_name.toLowerCase();

    // The search runs on the lower-cased name so any letter case matches; for "/ids/Alice.EPF" the
    // directory becomes "/ids" and the base name "Alice". Without a match, both keep their
    // inherited values.
    int ext_loc=lc_filename.lastIndexOf(".epf");

    if(ext_loc>=0)
      {
      this.directory=pf.getParent();
      this.baseName=file_name.substring(0,ext_loc);
  	  }

    this.filePath=path_;
    this.hashCount=iterations_;
    this.permissions=new FilePermissions();
    }
    
  FileProfileSink(String path_, String proetectionAlgorithm_, int iterations_)
    {
    File pf=new File(path_);
    String file_name=pf.getName();
    String lc_filename=file_name.toLowerCase();

    int ext_loc=lc_filename.lastIndexOf(".epf");

    if(ext_loc>=0)
      {
      this.directory=pf.getParent();
      this.baseName=file_name.substring(0,ext_loc); }

    this.filePath=path_;
    this.hashCount=iterations_;
    this.permissions=new FilePermissions();

    // This also derives the protection id and the digest algorithm from the algorithm name.
    setProfileProtection(proetectionAlgorithm_);
    }

  @Override
void write(KeyEntry identity_, EntrustCertTypeSettings cert_type_settings_, boolean log_audit_)
    throws UserFatalException
    {
    try
      {
      File file=new File(this.filePath);
      // Existence must be checked before the stream is opened, because opening it creates the file
      // and every file would then look pre-existing.
      boolean file_exists=file.exists();

      // An existing file is truncated here, and writeProfile closes this stream when it finishes.
      this.output = new FileOutputStream(file);

      if(!file_exists)
        {
        if(!this.permissions.isSystemDefaultLevel())
          this.permissions.setFilePermissions(file);
    	  }

      writeProfile(identity_, cert_type_settings_);
      }

    catch (IOException e)
      { throw new UserFatalException("An error occured while writing the Entrust profile format Digital Identity to a file(EPF)", e); } }


  /**
   * To affect a newly created file, this must be called before write.
   */
  boolean setFileAccessLevel(FilePermissions.FILE_ACCESS level_, boolean reset_)
    throws UserFatalException
    {
    return this.permissions.setAccessLevel(level_, reset_);
    }

  @Override
WriterType getWriterType()
    {
    return WriterType.FILENAME_PROFILE_WRITER;
    }

  private String filePath;
  private FilePermissions permissions;
  }
