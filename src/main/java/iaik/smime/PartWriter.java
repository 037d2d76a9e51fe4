/*
 * Runs on its own thread to write a MIME body part to an output stream. Any exception is stored
 * for getException, which returns null after a clean run.
 */
package iaik.smime;

import java.io.OutputStream;

import javax.mail.internet.MimeBodyPart;

class PartWriter extends Thread
{
  MimeBodyPart bodyPart;
  OutputStream output;
  
  Exception exception;
  
  public PartWriter(MimeBodyPart bodyPart, 
                                    OutputStream output)
  {
    super( "Writer" );
    this.bodyPart = bodyPart;
    this.output = output;
  } 
  
  
  public void run()
  {
    try
    {
      bodyPart.writeTo( output );
      // The stream is closed only after a successful write. If the write throws, the stream is
      // left open and the exception is stored.
      output.close();
    }
    catch( Exception ex )
    {
      exception = ex;
    }    
  }
  
  
  public Exception getException()
  {
    return exception;
  }
    
}
