package com.solrator.toolkit.credentials;

import com.solrator.toolkit.CertificateSet;

import java.io.OutputStream;

/**
 * A <code>PKCS12Writer</code> can be used to save X.509 certificates and private keys in a PKCS #12 / PFX file.
 */
public class PKCS12Writer extends CredentialWriter
{
    /** Only the main signing key from the identity is exported */
    public static final int SIGNING_KEY                   = 0;

    /** Only the main decryption key from the identity is exported */
    public static final int DECRYPTION_KEY               = 1;

    /** The signing key and the decryption key are exported */
    public static final int SIGNING_AND_DECRYPTION_KEYS = 2;

    /** The latest signing key, and the decryption key associated with the most-recent encryption certificate are exported  */
    public static final int ALL_LATEST_KEYS                = 3;

    /** All currently known keys are exported, which includes decryption keys for previous encryption certificates */
    public static final int ALL_KEYS                       = 4;

    private PKCS12Writer2 exporter;

    /**
     * Constructs a <code>PKCS12Writer</code> that writes to the given output stream
     *
     * @param out the output stream to write to.
     */
    public PKCS12Writer(OutputStream out, int keyExportMode, int hashCount)
    {
        // Accepted modes are the five constants, 0 (SIGNING_KEY) to 4 (ALL_KEYS); a new mode
        // constant outside this range is rejected here.
        if (keyExportMode < SIGNING_KEY || keyExportMode > ALL_KEYS)
            throw new IllegalArgumentException("Invalid key export mode specified.");

        this.exporter = new PKCS12Writer2(out, keyExportMode, hashCount);
        // Both fields hold the same PKCS12Writer2, so the setters below configure the same object
        // that is stored as delegate.
        this.delegate = exporter;
    }

    /**
     * Constructs a PKCS12Writer that writes to the given output stream, using the {@link #ALL_LATEST_KEYS} export mode.
     *
     * @param out the output stream to write to.
     */
    public PKCS12Writer(OutputStream out, int hashCount)
    {
        // No range check is needed because the mode is always ALL_LATEST_KEYS (3).
        this.exporter = new PKCS12Writer2(out, ALL_LATEST_KEYS, hashCount);
        this.delegate = exporter;
    }

    @Override
    public String getType()
    {
        return "PKCS12Writer";
    }

    /**
     * Sets the certificates (including the private key) to export.
     *
     * @param certSet the set of certificates to export.
     */
    public void setCertificatesToExport(CertificateSet certSet)
    {
        // certSet must not be null; only its certificate list is passed to the exporter.
        exporter.setCertificates(certSet.getCertificates());
    }

    public void setUseLegacyEcKeyFormat(boolean bLegacy)
    {
        // The flag is passed unchanged as the exporter's format setting.
        exporter.setEntrustFormat( bLegacy );
    }

    /**
     * Sets a flag to indicate if a CA certificate chain from the digital identity should be exported
     */
    public void setExportCaCertificates( boolean exportCAs )
    {
        exporter.setIncludeCaChain( exportCAs );
    }
}
