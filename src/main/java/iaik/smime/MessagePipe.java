/*
 * Runs on its own thread to write a mail part to an output stream, then always flushes and closes
 * that stream. A write failure is kept for getException instead of being thrown.
 */
package iaik.smime;

import java.io.OutputStream;

import javax.mail.Part;

class MessagePipe extends Thread
{
  Part part;
  OutputStream output;
  
  Exception exception;
  
  private static final boolean debug = false;
  
  
  public MessagePipe(Part part, 
                                    OutputStream output)
  {
    super( "MessagePipe" );
    this.part = part;
    this.output = output;
  } 
  
  
  public void run()
  {
    try
    {
      part.writeTo( output );
    }
    catch( Exception ex )
    {
      exception = ex;
    }
    finally
    {
      // Closing even after a failed write ends the stream for whoever reads it. Errors from flush
      // or close are dropped so they never replace a recorded write failure.
      try
      {
        output.flush();
        output.close();
      }
      catch( Exception ex2 ) {} // ignore
    }
  }
  
  
  public Exception getException()
  {
    return exception;
  }
    
}
