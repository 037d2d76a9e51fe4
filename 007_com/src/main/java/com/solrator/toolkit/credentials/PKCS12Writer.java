/*
 * Wraps a PKCS12ExportSink around an output stream as this writer's store, together with an export
 * mode and an encryption id. setCertificatesToExport then passes certificates to that sink.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.CertificateSet;

import java.io.OutputStream;

 /**
 * A PKCS#12 stored credentials class that is used to export the keys for the given
 * user.
 */
public
class PKCS12Writer extends CredentialWriter
{
    // Export mode used when none is specified
    static final int DEFAULT_EXPORT_MODE = 3;

    /**
     * Valid modes for the three-argument constructor run from SIGNING_KEY (0) to this value, so 2
     * is accepted and 3 throws.
     */
    public static final int SIGNING_AND_DECRYPTION_KEYS = 2;
    public static final int DECRYPTION_KEY = 1;
    public static final int SIGNING_KEY = 0;

    public String getType() {
        return "PKCS12Writer";
    }

    /**
     * The cast holds because both constructors store a PKCS12ExportSink. A null certificateSet
     * throws NullPointerException.
     */
    public void setCertificatesToExport (CertificateSet certificateSet) {
        ((PKCS12ExportSink)this.store).setCertificates(certificateSet.getCertificates());
    }

    /**
     * Hands DEFAULT_EXPORT_MODE to the sink as it is. The range check applies only to the
     * three-argument form.
     */
    public PKCS12Writer(OutputStream outputStream, int encryptionId) {
        super();
        this.store = new PKCS12ExportSink(outputStream, DEFAULT_EXPORT_MODE, encryptionId);
    }

    public PKCS12Writer(OutputStream outputStream, int exportMode, int encryptionId) {
        super();
        if (exportMode < SIGNING_KEY || exportMode > SIGNING_AND_DECRYPTION_KEYS) {
             throw new IllegalArgumentException("Invalid key export mode specified.");
        }
        this.store = new PKCS12ExportSink(outputStream, exportMode, encryptionId);
    }


}
