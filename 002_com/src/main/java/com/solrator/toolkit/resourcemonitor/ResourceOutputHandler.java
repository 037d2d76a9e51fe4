package com.solrator.toolkit.resourcemonitor;

import com.solrator.toolkit.exceptions.ResourceEventException;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;

/**
Implements the ResourceEventHandler and is responsible to handle events by
outputting them to a PrintWriter (System.out).  ResourceEvent's are handled
by printing out details about the event to the PrintWriter or OutputStream provided.

*/

public class ResourceOutputHandler implements ResourceEventHandler {

   private PrintWriter writer;
   
   
   /** The ResourceOutputHandler prints out the current date and the String retrieved
       from the event (getMessage()).
       
       @throws ResourceEventException Thrown if there is a problem outputing the event message */
   public void handleEvent(ResourceEvent event) throws ResourceEventException {
       
       try {
           // PrintWriter does not throw on I/O errors, so this catch sees runtime exceptions, such
           // as a null event. They are wrapped so callers handle a single checked type.
           writer.println(new Date() + ": " + event.getMessage());
       }
       catch (Exception e) {
           throw new ResourceEventException("Exception thrown when outputing message: " + e.getMessage(), e);
       }
   }
   
   public ResourceOutputHandler(PrintWriter writer) {
       this.writer = writer;
   }
   
   public ResourceOutputHandler(OutputStream stream) {
       // Auto-flush is on, so each println is pushed to the stream right away.
       this.writer = new PrintWriter(stream, true);
   }
}
