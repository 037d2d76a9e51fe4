package iaik.smime;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;

/**
 * An object of this class consists of the headers that are currently set
 * for a entity object, in particular the Content-Transfer-Encoding header.
 */
class TransferHeaders {
	/**
	 * The MIME headers of the MIME part itself.
	 */
	private InternetHeaders headers;


	/**
	 * Set the headers of this object using the provided headers.
	 * @return Return true if the headers were replaced or cleared.
	 */
	boolean setHeadersFrom(Header[] headers) {
		// A non-empty array always counts as a change, even if the values are equal. A null or
		// empty array clears the headers and returns false only if they were already null.
		boolean changed = false;

		if (headers != null && headers.length > 0) {
			this.headers = new InternetHeaders();
	
			for (int i = 0; i < headers.length; i++) {
				this.headers.addHeader(headers[i].getName(), headers[i].getValue());
			}
			
			changed = true;
		}
		else if (this.headers != null) {
			// set headers to null
				changed = true;
				this.headers = null;
		}

		return changed;
	}

	void setHeaders(InternetHeaders headers) {
		this.headers = headers;
	}

	
	/**
	 * Set the content transfer encoding for the mime part.
	 * @return Return true if a header field changes.
	 */
	boolean setTransferEncoding(String encoding) {
		boolean changed = false;

		if (headers != null) {
			String[] hValues = headers.getHeader("Content-Transfer-Encoding");
			if (hValues == null) {
				if (encoding != null) {
					headers.setHeader("Content-Transfer-Encoding", encoding);
					changed = true;
				}
			}
			else if (hValues.length == 1) {
				if (encoding != null) {
					if (!encoding.equalsIgnoreCase(hValues[0])) {
						changed = true;
					}
					headers.setHeader("Content-Transfer-Encoding",
							encoding);
				}
				else {
					headers.removeHeader("Content-Transfer-Encoding");
					changed = true;
				}
			}
			else {
				// Several values are always collapsed into one, or removed, and counted as a
				// change.
				changed = true;
				if (encoding != null) {
					headers.setHeader("Content-Transfer-Encoding",
							encoding);
				}
				else {
					headers.removeHeader("Content-Transfer-Encoding");
				}
			}
		}
		else if (encoding != null) {
			headers = new InternetHeaders();
			headers.setHeader("Content-Transfer-Encoding", encoding);
			changed = true;
		}

		return changed;
	}
	
	
	/**
	 * Get the headers that have been set.
	 */
	InternetHeaders getHeaders() {
		return headers;
	}
}
