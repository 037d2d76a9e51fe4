package iaik.smime;

import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import jakarta.mail.Part;

/**
 * <p>
 * This interface must be implemented by any S/MIME content that provides
 * access to its MIME headers.
 * </p>
 */
public interface SMimeContentType {
    /**
     * Interface fields are implicitly static and final, so every implementer shares this one trace
     * log.
     */
    public final static TraceLog LOG = TraceLogFactory.getInstance().
            getTraceLogInstance("iaik.smime.SMimeContentType",
            "SMimeContentType");

	/**
	 * Set the headers that have been parsed for the part to this S/MIME
	 * content.
	 * 
	 * @param headers
	 *            the part whose headers are to be set.
	 */
	public void setHeaders(Part headers);

	/**
	 * Get the S/MIME type as a String.
	 * 
	 * @return The S/MIME type as String.
	 */
	public String getSMimeType();

	/**
	 * Get the Content-Type of the S/MIME content as a string.
	 * 
	 * @return The content type as a String.
	 */
	public String getContentType();
}
