/*
 * Rewrites the bytes passed through it so that line breaks reach the wrapped stream as CR LF: a
 * bare LF gets a CR before it, a bare CR gets an LF after it, and an existing CR LF goes out once.
 * The fields lastByte and skipLF carry state between calls, so a CR that ends one write and an LF
 * that starts the next are not doubled.
 */
package iaik.smime;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class CrlfOutputStream extends FilterOutputStream
{
    /**
     * The last byte as passed on; after a CR it holds 10, because the LF has already been
     * supplied.
     */
    private int lastByte;
    /**
     * True just after a CR was expanded to CR LF, so that the very next LF is swallowed.
     */
    private boolean skipLF = false;

    CrlfOutputStream(OutputStream out) {
        super(out);
    }

    public void write(int b) throws IOException {
        if (b == 10) {
            if (skipLF) {
                skipLF = false;
            }
            else {
                if (lastByte != 13) {
                    out.write(13);
                    out.write(b);
                    lastByte = b;
                }
            }
        }
        else {
            skipLF = false;
            out.write(b);
            if(b == 13) {
                out.write(10);
                skipLF = true;
                lastByte = 10;
            }
            else {
                lastByte = b;
            }
        }
    }

    public void write(byte b[], int off, int len) throws IOException {
        int start = 0;
        byte cAct;
        for (int i = 0; i < len; i++) {
            cAct = b[off+i];
            if (cAct == 10) { // LF
                // An LF opening this chunk right after a CR that ended the previous chunk was
                // already written; start++ leaves it out of the copy.
                if (i == 0 && lastByte == 10 && skipLF ) {
                    start++;
                    skipLF = false;
                }
                else {
                    skipLF = false;
                    if (i > 0) {
                        lastByte = b[off+i - 1];
                    }
                    if (lastByte != 13) {
                        // Example "a\nb": writes "a", then CR, and sets start to 1 so the LF
                        // leaves with the next copy, giving "a\r\nb".
                        out.write(b, off+start, i-start);
                        out.write(13); // Write CR
                        start = i;
                    }
                }
            }
            else if (cAct == 13) { // CR
                int skip = 0;
                skipLF = false;
                out.write(b, off+start, i-start);
                out.write(13); // Write CR
                lastByte = 10;
                // For "a\rb" an LF is written now, and i-- with skip=1 rescans 'b' past the CR;
                // for "a\r\nb" the LF stays at start and is copied later.
                if (++i < len) { // There are more bytes
                    if (b[off+i] != 10) { // next isn't LF
                        out.write(10); // Write LF
                        i--; // and continue with the next byte
                        skip = 1;
                    }
                }
                else { // this is the last byte
                    out.write(10);
                    skipLF = true;
                }
                start = i + skip;
            }
            else {
                skipLF = false;
            }
        }
        out.write(b, off+start, len-start);
        if (!skipLF && len > 0) {
            lastByte = b[off+len - 1];
        }
    }
}
