package com.solrator.toolkit.credentials;

import com.solrator.toolkit.CertificateSet;

import java.io.OutputStream;

/**
 * Writer class for exporting PKCS12 files.
 * 
 */
public class PKCS12Writer extends CredentialWriter {
    /**
     * Include only the user's signing key.
     */
    public static final int SIGNING_KEY = 0;

    /**
     * Include only the user's decryption key.
     */
    public static final int DECRYPTION_KEY = 1;

    /**
     * Include the user's signing key and decryption key.
     */
    public static final int SIGNING_AND_DECRYPTION_KEYS = 2;

    /**
     * Include all of the user's latest keys.
     */
    public static final int ALL_LATEST_KEYS = 3;

    /**
     * Include all keys in the digital identity.
     */
    public static final int ALL_KEYS = 4;

    /**
     * This is kept as a PKCS12Exporter so the setters below can reach its own options. It is the
     * same object that writer holds.
     */
    private PKCS12Exporter exporter;

    /**
     * Constructs a PKCS12Writer.
     * 
     * @param outputStream
     *            stream to write the PKCS12 data to
     * @param keyExportMode
     *            specifies which keys to include in the exported PKCS12 file
     * @param pbeMode
     *            specifies the PBE mode to use for encrypting the file
     */
    public PKCS12Writer(OutputStream outputStream, int keyExportMode, int pbeMode) {
        // Only modes 0 through 4 (SIGNING_KEY to ALL_KEYS) are accepted. For example, 5 or -1
        // throws before any exporter exists.
        if (!(keyExportMode < SIGNING_KEY || keyExportMode > ALL_KEYS)) {
            exporter = new PKCS12Exporter(outputStream, keyExportMode, pbeMode);
        }
        else {
            try {
                throw new IllegalArgumentException("Invalid key export mode specified.");
            }
            catch (IllegalArgumentException e) {
                throw e;
            }
        }

        // The base class writes through writer. Both constructors point it at the exporter that
        // the setters configure.
        writer = exporter;
    }

    /**
     * Constructs a PKCS12Writer. Defaults to ALL_LATEST_KEYS as the
     * keyExportMode value. See other constructor to specify other
     * keyExportModes.
     * 
     * @param outputStream
     *            stream to write the PKCS12 data to
     * @param pbeMode
     *            specifies the PBE mode to use for encrypting the file
     */
    public PKCS12Writer(OutputStream outputStream, int pbeMode) {
        // The mode is fixed to ALL_LATEST_KEYS, so no range check is needed.
        exporter = new PKCS12Exporter(outputStream, ALL_LATEST_KEYS, pbeMode);
        writer = exporter;
    }

    public String getType() {
        return "PKCS12Writer";
    }

    /**
     * Sets the list of certificates to be exported.
     * 
     * @param certificateSet
     *            the set of certificates to be exported
     */
    public void setCertificatesToExport(CertificateSet certificateSet) {
        // A null certificateSet throws NullPointerException here.
        exporter.setCertificates(certificateSet.getCertificates());
    }

    /**
     * Sets whether or not EC keys are to be exported using the legacy format.
     * 
     * @param useLegacyEcKeyFormat
     *            <code>true</code> if EC keys are to be exported using the
     *            legacy format, <code>false</code> if the legacy format is not
     *            to be used
     */
    public void setUseLegacyEcKeyFormat(boolean useLegacyEcKeyFormat) {
        exporter.setUseLegacyEcKeyFormat(useLegacyEcKeyFormat);
    }

    /**
     * Enables/disables the exporting of CA certificates.
     * 
     * @param exportCaCertificates
     *            <code>true</code> if CA certificates are to be exported, <code>false</code> otherwise
     */
    public void setExportCaCertificates(boolean exportCaCertificates) {
        exporter.setExportCaCertificates(exportCaCertificates);
    }

    /**
     * Sets the friendly name and whether friendly names are to be encoded.
     * 
     * @param friendlyName
     *            the friendly name
     * @param encodeFriendlyNames
     *            whether or not friendly names are to be encoded
     */
    public void setFriendlyName(String friendlyName, boolean encodeFriendlyNames) {
        exporter.setFriendlyName(friendlyName);
        // The name and the encoding flag are stored separately. The name is set even when encoding
        // is disabled.
        exporter.setFriendlyNameEnabled(encodeFriendlyNames);
    }

}
