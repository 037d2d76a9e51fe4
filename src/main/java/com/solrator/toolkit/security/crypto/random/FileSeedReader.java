/*
 * Reads up to the first 64 bytes of a file as seed material, opening the file inside a privileged
 * action; a failure to open, read or close the file is added as seed text rather than thrown.
 */
package com.solrator.toolkit.security.crypto.random;

import java.io.File;
import java.io.FileInputStream;
import java.security.AccessController;

/**
 * Pick up supplied seed data from a file.
 */
class FileSeedReader extends SeedAccumulator {
    private String path;

    FileSeedReader(String path) {
        this.path = path;
    }

// javadoc inherited
    public void run() {
        FileInputStream input;
        try {
            File file = new File(path);
            input = ((FileInputStream) AccessController.doPrivileged(new SeedFileOpener(this, file)));
        }
        catch (Exception e) {
            addSeedText(e.toString());
            return;    // Can't get hold of the data, so bail out
        }
        if (input == null)       // Nothing to read
            return;

        int i = 0;
        byte fileBytes[] = new byte[64];

        try {
            // Loops because one read may return fewer bytes than asked for; it stops at 64 bytes
            // or at end of file.
            while (input.available() != -1 && i < 64) {
                int count = input.read(fileBytes, i, 64 - i);
                if (count < 0)
                    break;      // end of file
                i += count;
            }
        }
        catch (Exception exception) {
            addSeedText(exception.toString());
        }
        finally {
            // Runs even after a read error, so bytes read before it are still added; the second
            // argument is four times the byte count, so 16 bytes gives 64.
            if (i != 0)
                addSeed(fileBytes, i * 4);

            try {
                input.close();
            }
            catch (Exception exception1) {
                addSeedText(exception1.toString());
            }
        }
    }
}
