package com.solrator.toolkit.security.crypto.random;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;

/**
 *
 * Writes to a temporary file, looking for relative entropy in the time taken to perform the write operations
 */
class FileTimingEntropyCollector extends TimingEntropyCollector {
    private FileOutputStream fileOutput;
    File tempFile;

    FileTimingEntropyCollector(int targetEntropy, ByteArrayOutputStream output, long timeoutMillis) {
        super(targetEntropy, output, timeoutMillis);

        boolean abort = false;

        // Open temporary file for output:
        try {
            // The temporary file is opened inside doPrivileged. Any Throwable leaves fileOutput
            // null.
            this.fileOutput = (FileOutputStream) AccessController.doPrivileged(new TempFileOpener(this));
        }
        catch (Throwable exception) {
            abort = true;
        }

        if (abort) {
            // With fileOutput null, nextSample returns 0 at once. A 1 ms timeout ends run after a
            // single pass.
            this.timeoutMillis = 1;     // don't try anything at all
        }
    }

// javadoc inherited
    @Override
    long nextSample() {
        if (this.fileOutput == null) {
            return 0L;
        }

        int outerLoopCount = 0;
        long startTime = System.nanoTime();
        long endTime;

        do {
            // The write/flush may finish before the clock value changes,
            // so we repeat it until the time moves.

            try {
                this.fileOutput.write(outerLoopCount);
                this.fileOutput.flush();
            }
            catch (Throwable exception) {

            }
            endTime = System.nanoTime();
            outerLoopCount++;

        } while (startTime == endTime);

        // return a value which is a composite of the number of times the write/flush is required and
        // the amount of time required to perform them.
        return ((endTime - startTime) ^ ((long) outerLoopCount << 32));
    }

// javadoc inherited
    @Override
    void cleanup() {
        // The file is closed and deleted only when the stream was opened.
        if (this.fileOutput != null) {
            try {
                this.fileOutput.close();
            }
            catch (IOException exception) {
            }

            if (this.tempFile != null) {
                this.tempFile.delete();
            }
        }
    }
}
