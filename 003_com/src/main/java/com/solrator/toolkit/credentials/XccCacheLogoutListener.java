package com.solrator.toolkit.credentials;

import com.solrator.toolkit.x509.certstore.ArchiveCertCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Entry point for performing any operation that needs to execute sometime
 * <strong>after</strong> a logout request for a <code>DigitalIdentity</code>.
 */
class XccCacheLogoutListener implements LogoutListener {

    final DigitalIdentity identity;

    private ArchiveCertCache certCache;

    XccCacheLogoutListener(DigitalIdentity identity, ArchiveCertCache certCache) {
        this.identity = identity;
        this.certCache = certCache;
    }

    /** Called after a particular identity is logged out. This method will perform
     * the writing to file of the cross certification chain for the user associated with
     * the profile.
     */
    public void logout() {

        // Cannot write an xcc file if the credential file name
        // is unknown or if no credential writer has been set.
        if (this.identity.profileName == null || this.identity.user.getCredentialWriter() == null)
            return;

        // Else there are no cross certificates to spool to persistent storage.
        if (this.certCache == null || !this.identity.user.getClientSettings().isXCertCacheEnabled())
            return;

        // The file sits in the profile directory as the profile name plus ".xcc"; for example
        // profile "user1" gives "user1.xcc".
        File xccFile = new File( this.identity.profileDirectory, this.identity.profileName + ".xcc" );

        FileOutputStream fos = null;
        try {
            // Opening the stream truncates any existing file, so each logout replaces the previous
            // contents.
            fos = new FileOutputStream(xccFile);
            // This runs before write, so the write sees the cache as this call leaves it.
            this.certCache.addMemoryCache();
            this.certCache.write(fos, ArchiveCertCache.CROSS_CERT_ONLY);
            fos.close();
        } catch(Exception ex) {
            // Any failure is reported under XCC_WRITE_FAILED and not rethrown, so logout itself
            // does not fail at this step.
            identity.errorReporter.report(
                    "XCC_WRITE_FAILED",
                    "An error occurred while writing the user's .xcc file '" +
                            xccFile + "': " + ex.toString());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
