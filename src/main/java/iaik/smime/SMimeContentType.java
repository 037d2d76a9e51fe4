package iaik.smime;

import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import javax.mail.Part;

public interface SMimeContentType {

  /**
   * The trace log for the SMimeContentType classes.
   */
  public final static TraceLog LOG = TraceLogFactory.getInstance().getTraceLogInstance("iaik.smime.SMimeContentType", "SMimeContentType");

    /**
   * Get the content type of this S/MIME object as a String.
   * 
   * @return String value of the content type.
   */
  public String getContentType();

  /**
   * Get the S/MIME type of this S/MIME object as a String.
   * 
   * @return String value for the S/MIME type.
   */
  public String getSMimeType();
  
  /**
   * Set the headers for sending a verification of a document.
   * 
   * @param part The message part for which to set the headers.
   */
  public void setHeaders(Part part);
}
