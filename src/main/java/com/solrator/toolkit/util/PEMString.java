package com.solrator.toolkit.util;

/**
 * A Base64 (PEM body) string kept on one line: the line breaks that Base64 encoding puts in are
 * taken out, so the value can stand in an INI entry, a section name or a URL query.
 */
public class PEMString {

    private final String pem;

    public PEMString(String base64) {
        StringBuilder sb = new StringBuilder(base64.length());
        for (int i = 0; i < base64.length(); i++) {
            char c = base64.charAt(i);
            if (c != '\r' && c != '\n') {
                sb.append(c);
            }
        }
        pem = sb.toString();
    }

    public String getPemString() {
        return pem;
    }

    public String toString() {
        return pem;
    }
}
