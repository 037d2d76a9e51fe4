package com.solrator.toolkit.archive;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ASN.1 GraphicString (tag 25) holding ASCII text.
 */
public class GraphicString extends ASN1Object {
    /**
     * Registered under tag 25 in the static block below. ArchiveInputStream creates an instance
     * only to run that registration.
     */
    public static final ASN asnGraphicString;
    String text;

    public Object getValue() {
        return text;
    }

    public void setValue(Object value) {
        this.text = (String) value;
    }


    // ----------------------------------------------------------------------
    //    constructors
    // ----------------------------------------------------------------------

    /**
     * Creates a GraphicString from a JAVA String.
     *
     * @param text The text to store.
     */
    public GraphicString(String text) {
        this();

        this.text = text;
    }


    /**
     * Creates an empty GraphicString.
     */
    public GraphicString() {
        // The default text is empty.
        this.asnType = asnGraphicString;
        this.text = "";
    }


    // ----------------------------------------------------------------------
    //    implementation of abstract methods of ASN1Object
    // ----------------------------------------------------------------------

    /**
     * ASN.1 encode this object into a stream.
     *
     * @param os The output stream to encode this object into.
     * @throws java.io.IOException Thrown when encoding fails.
     */
    protected void encode(OutputStream os)
      throws java.io.IOException {

        // Only the ASCII content octets are written here.
        os.write(iaik.utils.Util.toASCIIBytes(text));
    }


    /**
     * ASN.1 decode a value.
     *
     * @param length The length of the content
     * @param is     The input stream to decode the value from.
     * @throws java.io.IOException Thrown when decoding fails, or data is invalid.
     */
    protected void decode(int length, InputStream is)
      throws java.io.IOException {

        // Negative lengths are rejected before any allocation.
        if (length < 0) {
            throw new IOException("Bad GraphicString: length=" + length);
        }
        byte[] buf;
        try
        {
            buf = new byte[length];
        }
        catch (OutOfMemoryError e)
        {
            // An allocation failure for a huge declared length is reported as a decoding
            // IOException instead of an Error.
            throw new IOException("Fail to decode GraphicString. Out of memory: length=" + length);
        }
        Util.fillArray(buf, is);

        this.text = iaik.utils.Util.toASCIIString(buf);
    }


    /**
     * Returns a readable representation of this object.
     */
    public String toString() {
        StringBuffer output = new StringBuffer(super.toString());
        output.append("\"");
        output.append(text);
        output.append("\"");
        return output.toString();
    }

    static {

        // register this default type with the ASN.1 type registry.
        asnGraphicString = new ASN(25, "GraphicString");

        try {
            // A failed registration is ignored, and the class still loads.
            ASN.register(asnGraphicString, Class.forName("com.solrator.toolkit.archive.GraphicString"));
        } catch (Exception e) {
        }
    }
}
