package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.InputStream;
import java.io.OutputStream;

public class DefaultCanonicalizer implements Canonicalizer
{

	DefaultCanonicalizer()
	{
	}

	/**
	 * Wraps the stream so that line endings are written as CRLF, unless the
	 * content transfer encoding is binary.
	 */
	public OutputStream canonicalizeOutputStream(OutputStream encodedStream, String contentType, String contentTransferEncoding)
	{
		// binary transfer encoding is passed through unchanged
		OutputStream corretedEncodedStream = encodedStream;
		
		// A null encoding gets CRLF conversion. The test is a case-sensitive substring match, so
		// "7bit" is converted and "binary" passes through unchanged.
		if (contentTransferEncoding == null || contentTransferEncoding.indexOf("binary") == -1)
		{
			// Lines in the content stream which are separated by a 'LF' are converted to <CR><LF>
			corretedEncodedStream = new CrlfOutputStream(encodedStream);
		}
		return corretedEncodedStream;
	}
	
	public InputStream canonicalizeInputStream(LineInputStream crlfStream, String boundary)
	{
		// On input, only reading is limited to the boundary. No line endings are converted.
		return new BoundaryInputStream(crlfStream, boundary);
	}
}
