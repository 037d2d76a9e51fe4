package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

/**
 * CAPI writer configuration class.
 */
public class CapiCredentialWriter extends CredentialWriter {

        /**
         * Uses the CapiCredentials trace name and category, so output from this writer appears
         * under that logger.
         */
        static final TraceLog trace = TraceLogFactory.getInstance()
                        .getTraceLogInstance(
                                        "com.solrator.toolkit.credentials.CapiCredentials",
                                        "CapiCredentials");

        /**
         * Default constructor; uses the CSP Preferences and the default CSP
         * configuration.
         */
        public CapiCredentialWriter() {
                // Same settings as this(true, null). CSP Preferences are used with the default CSP
                // configuration.
                delegate = new CapiWriterSettings(true, null, true);
        }

        /**
         * Constructor - Uses default CSP configuration
         *
         * @param useCspPrefs
         *                specifies if the CSPs in the CSP Preferences are to be
         *                used by default
         */
        public CapiCredentialWriter(final boolean useCspPrefs) {
                // A null configuration makes the settings fall back to the default CSP
                // configuration.
                this(useCspPrefs, null);
        }

        /**
         * Constructor
         *
         * @param useCspPrefs
         *                specifies if the CSPs in the CSP Preferences are to be
         *                used by default
         * @param cspConfiguration
         *                specifies the CSPs to be used by default
         */
        public CapiCredentialWriter(final boolean useCspPrefs,
                        final CapiCSPConfig cspConfiguration) {
                // Every constructor installs a CapiWriterSettings. The casts in the accessors
                // below depend on that, because delegate is package-visible and could be replaced.
                delegate = new CapiWriterSettings(useCspPrefs, cspConfiguration, true);
        }

        /**
         * Return the type of the credential writer
         */
        @Override
        public String getType() {
                // A fixed identifier for this writer type.
                return "CapiCredentialWriter";
        }

        /**
         * Erases an identity.
         *
         * @exception CapiException
         *                if an exception occurs during the erase process
         */
        public static void eraseIdentity(final CapiIdentity identity)
                        throws CapiException {
                // Static, so erasing needs no writer instance or settings.
                CapiWriterSettings.erase(identity);
        }

        /**
         * Returns true if CA certificates should be written
         */
        public boolean getWriteCACertificates() {
                // Set through the settings object only. This class offers no setter for it.
                return ((CapiWriterSettings) delegate).isWriteCACertificates();
        }

        /**
         * Returns true if certificates should be written to certificate store
         */
        public boolean isWriteToCertStoreEnabled() {
                // Reflects the value last given to setWriteToCertStoreEnabled on these settings.
                return ((CapiWriterSettings) delegate).isWriteToCertStoreEnabled();
        }

        /**
         * If this is set to true, certificates will be written to the
         * certificate store.
         *
         * @param enable
         *                true if you want certificates written to certificate store
         */
        public void setWriteToCertStoreEnabled(final boolean enable) {
                ((CapiWriterSettings) delegate).setWriteToCertStoreEnabled(enable);
        }

        /**
         * If this is set to true, secure private key import is forced.
         *
         * @param enable
         *                true if you want secure key import forced
         */
        public void setForceSecureKeyImport(final boolean enable) {
                ((CapiWriterSettings) delegate).setForceSecureKeyImport(enable);
        }

        /**
         * returns true if secure private key import is forced.
         *
         * @return true if secure key import is forced
         */
        public boolean getForceSecureKeyImport() {
                // Reflects the value last given to setForceSecureKeyImport.
                return ((CapiWriterSettings) delegate).getForceSecureKeyImport();
        }

        /**
         * If this is set to true, silent deletion is used for overwriting
         * smart card/token containers.
         *
         * @param enable
         *                true if you want silent deletion enabled
         */
        public void setSilentDeleteEnabled(final boolean enable) {
                ((CapiWriterSettings) delegate).setSilentDeleteEnabled(enable);
        }

        /**
         * returns true if silent deletion is being used for overwriting containers
         *
         * @return true if silent deletion is enabled
         */
        public boolean isSilentDeleteEnabled() {
                // Reflects the value last given to setSilentDeleteEnabled.
                return ((CapiWriterSettings) delegate).isSilentDeleteEnabled();
        }

        /**
         * If this is set to true, identities that can't be matched up to a key or
         * certificate will be deleted.
         *
         * @param enable
         *                true if you want unmatched keys and certificates deleted
         */
        public void setDeleteUnusedKeysAndCerts(final boolean enable) {
                ((CapiWriterSettings) delegate).setDeleteUnusedKeysAndCerts(enable);
        }

        /**
         * returns true if unmatched keys and certificates will be deleted.
         *
         * @return true if unmatched keys and certificates should be deleted
         */
        public boolean isDeleteUnusedKeysAndCertsEnabled() {
                // Reflects the value last given to setDeleteUnusedKeysAndCerts.
                return ((CapiWriterSettings) delegate).isDeleteUnusedKeysAndCertsEnabled();
        }

}
