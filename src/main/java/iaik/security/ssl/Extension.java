/*
 * Models one handshake extension as a 16-bit type code plus a body. The body is stored without its
 * one-byte inner length prefix, and that length is kept separately as a byte. A constructor either
 * strips the prefix from received bytes or takes the body as given. toBytes rebuilds the wire
 * form: type, a 16-bit length, the prefix byte, then the body. typeName maps known codes to labels
 * used by Extensions.describe.
 */
package iaik.security.ssl;

class Extension {

    static final char SERVER_NAME = 0;
    static final char MAX_FRAGMENT_LENGTH = 1;
    static final char CLIENT_CERTIFICATE_URL = 2;
    static final char TRUSTED_CA_KEYS = 3;
    static final char TRUNCATED_HMAC = 4;
    static final char STATUS_REQUEST = 5;
    static final char USER_MAPPING = 6;
    static final char CLIENT_AUTHZ = 7;
    static final char SERVER_AUTHZ = 8;
    static final char CERT_TYPE = 9;
    static final char ELLIPTIC_CURVES = 10;
    static final char EC_POINT_FORMATS = 11;
    static final char SRP = 12;
    static final char SIGNATURE_ALGORITHMS = 13;
    // SRTP use extension
    static final char USE_SRTP = 14;
    // SessionTicket TLS Extension
    static final char SESSION_TICKET = 35;
    /**
     * char is an unsigned 16-bit type, so the full range of two-byte type codes fits.
     */
    static final char RENEGOTIATION_INFO = 65281;
    
    private char type;
    private byte[] data;
    /**
     * Body length held as a signed byte; it stays 0 when no body is present.
     */
    private byte length = 0;

    Extension(final char type, final byte[] data, final boolean parseLength) {
        this.type = type;
            // With an empty array, data stays null and length 0.
            if (data.length > 0) {
                if (parseLength) {
                    // The first byte gives the body length and must fit in the remaining bytes.
                    // Example: {2,a,b,c} gives length 2 and data {a,b}; c is dropped.
                    length = data[0];
                    if (length < 0 || length > data.length - 1) {
                        throw new IllegalArgumentException("Invalid extension length");
                    }
                    this.data = new byte[length];
                    for (int i = 0; i < length; i++) {
                        this.data[i] = data[i+1];
                    }
                } else {
                    // Kept by reference, not copied.
                    this.data = data;
                    length = (byte)data.length;
                }
            } else {
                length = 0;
            }
    }

    /**
     * data stays null; toBytes copies nothing because length is 0.
     */
    Extension(final char type) {
        this.type = type;
        length = 0;
    }

    int getType() {
        return type;
    }

    void setType(final char type) {
        this.type = type;
    }

    byte[] getData() {
        return data;
    }

    int getLength() {
        return length;
    }

    void setData(final byte[] data) {
        this.data = data;
        // Length follows the new array, narrowed to a byte.
        length = (byte) data.length;
    }

    byte[] toBytes() {
        // Example: type 5 with a 2-byte body gives 7 bytes: 00 05 00 03 02 followed by the body.
        byte[] bytes = new byte[5 + length];
        bytes[0] = (byte) (type >> 8); 
        bytes[1] = (byte) type;
        // The 16-bit length covers the prefix byte plus the body.
        bytes[2] = (byte) ((1+length) >> 8);
        bytes[3] = (byte) (1+length);
        bytes[4] = length;
        if (length > 0) {
            // Copies data.length bytes, which equals length when set by a constructor or setData.
            for (int i = 0; i < data.length; i++) {
                bytes[i+5] = data[i];
            }
        }
        return bytes;
    }
    
    String typeName() {
        switch (type) {
            case SERVER_NAME: return "server name";
            case MAX_FRAGMENT_LENGTH: return "max fragment length";
            case CLIENT_CERTIFICATE_URL: return "client certificate url";
            case TRUSTED_CA_KEYS: return "trusted ca keys";
            case TRUNCATED_HMAC: return "truncated hmac";
            case STATUS_REQUEST: return "status request";
            case USER_MAPPING: return "user mapping";
            case CLIENT_AUTHZ: return "client authz";
            case SERVER_AUTHZ: return "server authz";
            case CERT_TYPE: return "cert type";
            case ELLIPTIC_CURVES: return "elliptic curves";
            case EC_POINT_FORMATS: return "ec point formats";
            case SRP: return "srp";
            case SIGNATURE_ALGORITHMS: return "signature algorithms";
            case USE_SRTP: return "use srtp";
            case RENEGOTIATION_INFO: return "renegotiation info";
            case SESSION_TICKET: return "SessionTicket";
            // Unlisted codes show as their decimal value.
            default: return "(unknown: " + (int)type + ")";
        }
    }


}
