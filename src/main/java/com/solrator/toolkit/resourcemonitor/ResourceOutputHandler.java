package com.solrator.toolkit.resourcemonitor;

import com.solrator.toolkit.exceptions.ResourceEventException;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;

/**
 * The ResourceEventHandler that sends the Resource Messages to a 
 * PrintWriter or OutputStream
 */
public class ResourceOutputHandler implements ResourceEventHandler
{
    private PrintWriter writer;
   
    /**
     * Outputs the message of the ResourceEvent, prefixed with the
     * current date.
     */
    public void handleEvent(ResourceEvent e) throws ResourceEventException
    {
        try
        {
            // PrintWriter reports I/O errors through checkError rather than throwing, so this
            // catch sees only unchecked exceptions.
            writer.println( new Date() + ": " + e.getMessage() );
        }catch(Exception ex){
            throw new ResourceEventException("Exception thrown when outputing message: "+ex.getMessage(), ex);
        }
    }

    public ResourceOutputHandler(PrintWriter out){
        writer = out;
    }
    
    public ResourceOutputHandler(OutputStream out){
        // Autoflush is on, so each println reaches the stream at once.
        writer = new PrintWriter(out,true);
    }
}
