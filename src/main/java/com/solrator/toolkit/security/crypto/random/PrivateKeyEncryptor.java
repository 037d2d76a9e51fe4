package com.solrator.toolkit.security.crypto.random;

import java.io.ByteArrayOutputStream;

/**
 * Timing entropy from the CPU: each sample is the time taken by a short run of arithmetic, whose
 * jitter (caches, interrupts, scheduling) is the entropy.
 */
class PrivateKeyEncryptor extends TimingEntropyCollector {

    private long work = 0x9E3779B97F4A7C15L;

    PrivateKeyEncryptor(int targetEntropy, ByteArrayOutputStream output, long timeoutMillis) {
        super(targetEntropy, output, timeoutMillis);
    }

    @Override
    long nextSample() {
        long start = System.nanoTime();
        long end;
        int loops = 0;
        do {
            for (int i = 0; i < 64; i++) {
                work = (work * 6364136223846793005L + 1442695040888963407L) ^ (work >>> 29);
            }
            loops++;
            end = System.nanoTime();
        } while (end == start);
        return (end - start) ^ ((long) loops << 32) ^ (work & 0xFF);
    }
}
