package com.solrator.toolkit.credentials;

import com.solrator.toolkit.CertificateSet;

import java.io.OutputStream;

/**
*  A target for credentials.
*  Specifies a key export mode and a key protection algorithm.
*/

public class PKCS12Writer extends CredentialWriter {
    // IDs of the supported key export modes.
    /**
    *  Export signing key.
    */
    public static final int SIGNING_KEY = 0;

    /**
    *  Export encryption key.
    */
    public static final int DECRYPTION_KEY = 1;

    /**
    *  Export signing key and decryption key.
    */
    public static final int SIGNING_AND_DECRYPTION_KEYS = 2;

    /**
    *  Export all keys.
    */
    static final int ALL_KEYS_MODE = 3;

    /**
    *  Create a PKCS#12 output target.
    *
    *  @param  outputStream  A PKCS#12 <code>OutputStream</code>
    *  @param  keyExportMode The desired key export mode
    *  @param  protectionAlgorithm The identifier of the PKCS#12 protection algorithm to be used for
                               private key protection during transport.
    */
    public PKCS12Writer(OutputStream outputStream, int keyExportMode, int protectionAlgorithm)
    {
        // Only modes 0 to 2 are accepted here. ALL_KEYS_MODE (3) is package-private and can be
        // reached only through the two-argument constructor.
        if (keyExportMode <0 || keyExportMode >2) {
            throw new IllegalArgumentException("Invalid key export mode specified.");
        }

        credentialSink = new PKCS12Exporter(outputStream, keyExportMode, protectionAlgorithm);
    }

    /**
    *  Create a PKCS#12 output target. This version will create an output target
    *  capable of exporting both the signing and decryption key of a user.
    *
    *  @param  outputStream  A PKCS#12 <code>OutputStream</code>
    *  @param  protectionAlgorithm The identifier of the PKCS#12 protection algorithm to be used for
                               private key protection during transport.
    */
    public PKCS12Writer(OutputStream outputStream, int protectionAlgorithm)
    {
        credentialSink = new PKCS12Exporter(outputStream, ALL_KEYS_MODE, protectionAlgorithm);
    }

    /**
    *  Returns the name of this class.
    *
    *  @return this class's simple name.
    */

    public String getType()
    {
        return "PKCS12Writer";
    }

    /**
    *  Set an optional certificate set for archiving.
    *
    *  @param  certificates  A certificate set
    */
    public void setCertificatesToExport(CertificateSet certificates)
    {
        // This cast holds because both constructors install a PKCS12Exporter as the sink.
        PKCS12Exporter exporter = (PKCS12Exporter) credentialSink;

        // The certificate set must not be null, because getCertificates is called on it directly.
        exporter.setCertificatesToExport(certificates.getCertificates());
    }
}
