/*
 * Writes one credential to a profile file at a given path through the inherited writeStore. The
 * constructor keeps the full path and, when the file name ends in ".epf" in any letter case, also
 * records the parent directory and the base name as the profile name.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class EpfProfileWriter extends StreamProfileWriter {
    private String filePath;

    EpfProfileWriter(String filePath, int count) {
        File file = new File(filePath);
        String fileName = file.getName();
        int idx = fileName.toLowerCase().lastIndexOf(".epf");
        // For "keys/user.EPF" the directory becomes "keys" and the profile name "user"; a path
        // without the suffix leaves both unset.
        if (idx >= 0 && fileName.toLowerCase().endsWith(".epf")) {
            this.directory = file.getParent();
            this.profileName = fileName.substring(0, idx);
        }
        this.filePath = filePath;
        this.hashCount = count;
    }

    @Override
    void addKeyEntry(CredentialEntry entry, EntrustCertTypeSettings options, boolean standaloneKey) throws UserFatalException {
        try {
            // Each call opens a new stream on the full path, replacing any existing file content.
            this.output = new FileOutputStream(this.filePath);
        }
        catch (IOException e) {
            throw new UserFatalException("An error occured while writing the Entrust profile format Digital Identity to a file(EPF)", e);
        }
        this.writeStore(entry, options);
    }

    @Override
    CredentialWriterType getType() {
        return CredentialWriterType.FILENAME_PROFILE_WRITER;
    }
}
