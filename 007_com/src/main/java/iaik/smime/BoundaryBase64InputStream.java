/*
 * Decodes Base64 from a stream wrapped in a 100-byte buffer while watching for a MIME boundary
 * line starting with '-'. Once available() or notify() consumes such a line, boundaryFound is set
 * and available() just reports the underlying stream's count.
 */
package iaik.smime;

import iaik.utils.Base64InputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BoundaryBase64InputStream extends Base64InputStream {
	
    StringBuffer boundaryLine;

    String boundary;

    boolean boundaryFound;

    public int available() throws IOException {
    	if (!boundaryFound) {
    		int i = 0;
    		// The mark lets the else branch rewind, so skipped line breaks and a non-dash byte
    		// stay unread.
    		in.mark(80);
    		do {
    			i = in.read();
    		} while (i == '\n' || i == '\r');
    		
    		// A leading dash marks the boundary line, which is read through LF or end of stream;
    		// only bytes after it count as available.
    		if (i == '-') {
    			do {
    				i = in.read();
    			} while (i != 0xa && i != -1);
    			
    			i = in.available();
    			
    			in.mark(-1);
    			
    			this.boundaryFound = true;
    			
    			return i;
    		} else {
    			in.reset();
    		}
    	}
    	
    	return in.available();
    }

    public int read(byte[] aBuffer, int anOffset, int aCount)
            throws IOException {
        return super.read(aBuffer, anOffset, aCount);
    }

    public int read() throws IOException {
        int i = super.read();
        return i;
    }

    /**
     * Rebuilds boundaryLine from the first '-' in aBuffer, then appends underlying bytes through
     * the first CR or LF, or end of stream.
     */
    protected void notify(byte[] aBuffer) throws IOException {
        boundaryLine.setLength(0);
        boolean first = true;
        for (int i = 0; i < aBuffer.length; i++) {
            int b = (aBuffer[i] & 0xFF);
            if (first) {
            	if (b == '-') {
            		boundaryLine.append((char) b);
            		first = false;
            	}
            } else {
            	boundaryLine.append((char) b);
            }
        }

        int i;
        do {
            i = in.read();
            if (i != -1) boundaryLine.append((char) i);
        } while (i != '\n' && i != '\r' && i != -1);
        
        this.boundaryFound = true;
    }

    public BoundaryBase64InputStream(InputStream anInputStream, String aBoundary) throws IOException {
        super(new BufferedInputStream(anInputStream, 100), true);
        decoding['-'] = -3;
        this.boundaryLine = new StringBuffer();
        this.boundaryFound = false;
        this.boundary = "--" + MimeUtils.removeTrailingSpaces(aBoundary);
    }
}
