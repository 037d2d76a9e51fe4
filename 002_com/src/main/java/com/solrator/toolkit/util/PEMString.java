package com.solrator.toolkit.util;

/**
 * Base64 text as one line: the line breaks that Base64 encoders insert are removed, so the text
 * can be kept as an ini value or sent as a request parameter; Base64 decoding reads it back.
 */
public class PEMString {

    private final String pemString;

    public PEMString(String base64) {
        StringBuffer sb = new StringBuffer(base64.length());
        for (int i = 0; i < base64.length(); i++) {
            char c = base64.charAt(i);
            if (c != '\r' && c != '\n') {
                sb.append(c);
            }
        }
        pemString = sb.toString();
    }

    /** The Base64 text without line breaks. */
    public String getPemString() {
        return pemString;
    }

    public String toString() {
        return pemString;
    }
}
