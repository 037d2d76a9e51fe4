/*
 * Holds the extensions of one handshake message in order, and reads and writes them on handshake
 * streams. Parsing reads a 16-bit total length. It then repeatedly reads a 16-bit type and a body
 * with a 16-bit length prefix, and builds each Extension with parseLength true, so the first body
 * byte counts as an inner length. Writing joins each Extension's own encoding and puts a 16-bit
 * length in front. Lookups by type scan the list and return the first match.
 */
package iaik.security.ssl;

import com.solrator.toolkit.util.ByteArray;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

class Extensions {

    /**
     * Insertion order is kept and is the order used by toBytes and describe; several entries may
     * share a type.
     */
    private Vector extensions = new Vector();
        
    Extensions() {
    }

    Extensions(final HandshakeInput input) throws IOException {
        parseExtensions(input);
    }

    int getCount() {
        return extensions.size();
    }

    void addExtension(final Extension e) {
        extensions.add(e);
    }

    boolean hasExtension(final int ext) {
        Extension e = null;
        for (Iterator i = extensions.iterator(); i.hasNext(); ) {
            e = (Extension)(i.next());
            if (e.getType() == ext) return true;
        }
        return false;
    }

    Extension getExtension(final int ext) {
        Extension e = null;
        for (Iterator i = extensions.iterator(); i.hasNext(); ) {
            e = (Extension)(i.next());
            if (e.getType() == ext) return e;
        }
        return null;
    }

    /**
     * Returns the live vector, so changes the caller makes alter this object.
     */
    Vector getExtensions() {
        return extensions;
    }

    /**
     * The given vector is used directly, not copied.
     */
    void setExtensions(final Vector exts) {
        extensions = exts;
    }

    void parseExtensions(final HandshakeInput input) throws IOException {
        int l, t, allExt;
        allExt = input.readUint16();
        int byteCount = allExt;
        // byteCount is what remains of the declared block; each entry uses 2 type bytes, 2 length
        // bytes and its body. Example: allExt 7, type, then a 3-byte body: 7-2-(3+2)=0, so the
        // loop ends.
        while (byteCount > 0) {
            // Each entry needs at least 4 bytes for type and length, and the block may not exceed
            // what the stream reports as available.
            if (byteCount > input.available() || byteCount < 4) {
                throw new SSLException("Invalid extension length");
            }
            t = 0;
            l = 0;
            t = input.readUint16();
            byteCount -=2;
            byte[] data = input.readOpaque16();
            l = data.length;
            // Repeats the Extension constructor's inner-length check, so a bad prefix raises
            // SSLException here rather than IllegalArgumentException.
            if (l > 0 && (data[0] < 0 || data[0] > l - 1)) {
                throw new SSLException("Invalid extension length");
            }
            // the data is preceded by a two byte length field
            byteCount -= (l+2);
            extensions.addElement(new Extension((char)t, data, true));
        }
    }

    void writeExtensions(final HandshakeOutput output) throws IOException {
        // An empty list writes nothing, not even a zero length field.
        if (extensions.size() > 0) {
            output.writeOpaque16(toBytes());
        }
    }

    String describe(final String indent) {
        StringBuffer sb = new StringBuffer(getCount() * 40);
        Extension ext;
        for (Iterator i = extensions.iterator(); i.hasNext(); ) {
            ext = (Extension)(i.next());
            sb.append(indent);
            sb.append(ext.typeName());
            sb.append('\n');
        }
        return sb.toString();
    }
    
    /**
     * Joins the entry encodings without the outer 16-bit length.
     */
    byte[] toBytes() {
        ByteArray array = new ByteArray();
        Extension ext;
        for (Iterator i = extensions.iterator(); i.hasNext(); ) {
            ext = (Extension)(i.next());
            array.append(ext.toBytes());
        }
        return array.getArray();
    }
}
