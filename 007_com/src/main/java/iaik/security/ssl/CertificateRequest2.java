/*
 * Models an SSL/TLS certificate request handshake message, which holds the accepted certificate
 * type bytes and the acceptable certificate authority names. The reading constructor parses via
 * readFrom, turning each encoded name into a Principal through the SecurityProvider. The array
 * constructor keeps the given arrays, and writeTo asks the same provider to encode each Principal
 * back. describe logs both lists.
 */
package iaik.security.ssl;

import java.io.IOException;
import java.security.Principal;
import java.util.Vector;

/**
 * This class implements the Handshake Protocol Certificate Request message.
 */
class CertificateRequest2 extends HandshakeMessage {
    
    private byte[] certTypes;
    private Principal[] principals;
    
    void describe(SSLTransport sslTrans) {
        String tmp = "Accepted certificate types: ";
        int j;
        for (j = 0; j < certTypes.length; j++) {
            if (j != 0)
                tmp = tmp + ", ";
            tmp = tmp + Utils.certTypeToString(certTypes[j]);
        }
        sslTrans.debug(tmp);
        sslTrans.debug("Accepted certificate authorities:");
        j = principals.length;
        if (j != 0) {
            for (int i = 0; i < j; i++)
                sslTrans.debug("  " + principals[i]);

        } else {
            sslTrans.debug("  (empty list)");
        }
    }

    void readFrom(SSLRecordWriter in) throws IOException {
        // The 24-bit body length is read and discarded, because each field carries its own length
        // prefix.
        in.readInt24();
        certTypes = in.readByteVector8();
        int position = 0;
        Vector temp = new Vector();
        int length = in.readShort();
        while (position < length) {
            byte[] bytes = in.readByteVector16();
            // Adds 2 for each name's 16-bit length prefix, so the loop ends once the declared list
            // length is consumed.
            position += (bytes.length + 2);
            try {
                Principal principal = SecurityProvider.getSecurityProvider()
                        .getPrincipal(bytes);
                // Names the provider maps to null are skipped, not reported.
                if (principal != null) {
                    temp.addElement(principal);
                }
            } catch (Throwable cause) {
                throw new SSLException(
                        "SecurityProvider error parsing principal: " + cause.toString());
            }
        }

        principals = new Principal[temp.size()];
        temp.copyInto(principals);
    }

    void writeTo(HandshakeWriter out) throws IOException {
        out.writeByte(13);

        int n = principals.length;
        byte[][] tmp = new byte[n][];
        int length = 0;
        boolean failed = false;

        // encode all principals
        for (int i = 0; i < n; i++) {
            tmp[i] = SecurityProvider.getSecurityProvider()
                    .getEncodedPrincipal(principals[i]);
            if (tmp[i] == null) {
                failed = true;
                break;
            }
            length += tmp[i].length;
            length += 2; // for the 2 bytes length header
        }

        // If any name cannot be encoded, the whole list is dropped instead of sending a partial
        // one.
        if (failed) {
            // don't send the principals, just send an empty vector.
            n = 0;
            tmp = new byte[0][];
            length = 0;
        }

        // prepare lengths:
        out.writeInt24(length + 2 + 1 + certTypes.length);
        out.writeByteVector8(certTypes);

        out.writeShort(length);
        for (int i = 0; i < n; i++)
            out.writeByteVector16(tmp[i]);
    }

    Principal[] getPrincipals() {
        return principals;
    }

    byte[] getCertTypes() {
        return certTypes;
    }

    CertificateRequest2(SSLRecordWriter in) throws IOException {
        super(13);   
          readFrom(in);
    }

    CertificateRequest2(byte[] certTypes, Principal[] principals) {
        super(13);  
        this.certTypes = certTypes;
        this.principals = principals;
    }
    
}
