package com.solrator.toolkit.credentials;

import com.solrator.toolkit.CertificateSet;

import java.io.OutputStream;

/**
 * Exports credentials in PKCS#12 form through a PKCS12Encoder, which also serves as the inherited
 * writer, so the setters below configure what gets written.
 */
public class PKCS12Writer extends CredentialWriter {
	
	/**
	 * Specifies that only the end user's signing private key should be exported
	 */
	public static final int SIGNING_KEY = 0;
	
	/**
	 * Specifies that only the end user's decryption private key should be exported
	 */
	public static final int DECRYPTION_KEY = 1;
	
	/**
	 * Specifies that both the end user's signing and decryption private keys should be exported
	 */
	public static final int SIGNING_AND_DECRYPTION_KEYS = 2;
	
	/**
	 * Specifies that the end user's latest private keys should be exported
	 */
	public static final int ALL_LATEST_KEYS = 3;
	
	/**
	 * Specifies that all of the end user's private keys should be exported
	 */
	public static final int ALL_KEYS = 4;
	
	private PKCS12Encoder exporter;


	public PKCS12Writer(OutputStream out, int exportMode, int macIterations) {
		
		try {
			// Accepts exactly SIGNING_KEY (0) through ALL_KEYS (4). Any other value throws before
			// an encoder exists, so neither exporter nor writer is set.
			if (0 <= exportMode && exportMode <= 4) {
				exporter = new PKCS12Encoder(out, exportMode, macIterations);
				writer = exporter;
			} else {
				throw new IllegalArgumentException("Invalid key export mode specified.");
			}
		} catch(IllegalArgumentException e) {
			throw e;
		}
	}
	
	public PKCS12Writer(OutputStream out, int macIterations) {
		
		// Export mode defaults to ALL_LATEST_KEYS (3).
		exporter = new PKCS12Encoder(out, PKCS12Writer.ALL_LATEST_KEYS, macIterations);
		writer = exporter;		
	}

	/**
	 * Provides a means to determine the type of this credential writer at runtime
	 */
	@Override
	public String getType() {
		return "PKCS12Writer";
	}

	/**
	 * Sets which certificates' credentials to export
	 */
	public void setCertificatesToExport(CertificateSet certSet) {
		// certSet must not be null. Only its certificates are handed on, not the set.
		this.exporter.setCertificates(certSet.getCertificates());
	}
	
	public void setUseLegacyEcKeyFormat(boolean useLegacyEcKeyFormat)
	{
		this.exporter.setLegacyEcKeyFormat(useLegacyEcKeyFormat);
	}
	
	/**
	 * Indicates whether to export the CA certificates
	 */
	public void setExportCaCertificates(boolean exportCaCertificates)
	{
		this.exporter.setExportCaCertificates(exportCaCertificates);
	}
	
	/**
	 * @param name - the Friendly Name to associate with the PKCS#12 exported data
	 * @param toEscape - whether to escape the BMPString Friendly Name
	 */
	public void setFriendlyName(String name, boolean toEscape){
		// The name and the flag are passed on as two separate settings.
		this.exporter.setFriendlyName(name);
		this.exporter.setFriendlyNameEnabled(toEscape);
	}
	
}
