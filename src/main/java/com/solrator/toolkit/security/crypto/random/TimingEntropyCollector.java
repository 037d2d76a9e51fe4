package com.solrator.toolkit.security.crypto.random;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Classes extending this one can collect "entropy" from the system.
 *
 * <p>This exploits the fact that scheduling events, and the entire peripheral
 * device interaction that occurs while the subclass is executing, has a certain
 * amount of unpredictable, perhaps even truly random, behaviour.
 *
 * <p>This is meant to run as a separate thread, and on a busy system the rate at which this thread
 * gathers samples will reflect the OS scheduler, but on a fast system it will
 * exploit timer events, interrupt storms, etc.
 *
 * <p>The outcome of a subclass is dependent on the specific system on which it
 * is run.
 */
abstract class TimingEntropyCollector implements Runnable {
    /**
     * Starts with 128 slots and doubles when full. Every sample is kept for the final output.
     */
    private long[] samples = new long[128];
    /**
     * Holds one SampleCount per distinct sample value seen.
     */
    private List histogram = new LinkedList();
    private int sampleCount;
    private long maxCount;
    private double entropyEstimate;
    private int targetEntropy;
    private ByteArrayOutputStream output;

    long timeoutMillis;

    /**
     * Constructs a new object, without actually invoking the thread.
     *
     * @param targetEntropy amount of entropy to collect before declaring victory.
     * @param output bytes collected when this thread has collected enough.
     * @param timeoutMillis maximum time to run, or 0 = unlimited.
     */
    TimingEntropyCollector(int targetEntropy, ByteArrayOutputStream output, long timeoutMillis) {
        this.targetEntropy = targetEntropy;
        this.output = output;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Invoked by the main loop.
     *
     * The value returned is any number that depends on the timing behaviour of the subclass.
     */
    abstract long nextSample();

    /**
     * Called on completion of the sampling
     */
    void cleanup() {
    }

    /**
     * Truncates toward zero, e.g. an estimate of 7.9 reports 7.
     */
    int getEntropyEstimate() {
        return (int) entropyEstimate;
    }

// javadoc inherited
    public void run() {
        double targetEntropyBits = this.targetEntropy;

        // Ignored when timeoutMillis is 0; the loop then stops only on the entropy target.
        long endTimeMillis = System.currentTimeMillis() + this.timeoutMillis;

        do {
            long sample = nextSample();

            // Record the sample, doubling the array if needed:
            if (sampleCount >= samples.length) {
                long[] oldSamples = samples;
                samples = new long[oldSamples.length*2];
                System.arraycopy(oldSamples, 0, samples, 0, oldSamples.length);
                Arrays.fill(oldSamples, 0);     // erase old info from heap
            }
            samples[sampleCount] = sample;
            this.sampleCount++;

            // Add the value to the sorted histogram and track the most frequent value:
            ListIterator li = histogram.listIterator();
            boolean found = false;
            SampleCount entry = null;
            while (li.hasNext()) {
                entry = (SampleCount) li.next();
                // Stops at the first entry whose value is not below the sample. Only an exact
                // match is counted; otherwise a new entry is added at the iterator position.
                if (entry.value >= sample) {
                    if (entry.value == sample) {
                        entry.count++;
                        found = true;
                    } else {
                        li.previous();
                    }
                    break;
                }
            }
            if (!found) {
                entry = new SampleCount();
                entry.count = 1;
                entry.value = sample;
                li.add(entry);
            }

            // Counts only grow, so maxCount never decreases.
            if (entry.count > this.maxCount) {
                this.maxCount = entry.count;
            }

            // Per-sample min-entropy from (maxCount/sampleCount) = 2^-h:
            //
            // h = -log10(maxCount/sampleCount)/log10 2
            //
            // The estimate is h scaled by sampleCount/128.

            this.entropyEstimate = sampleCount * (-Math.log10((double) this.maxCount / sampleCount) / (Math.log10(2) * 128));

            // Stop once we hit the entropy estimate we are looking for, or we have timed out:
        } while (entropyEstimate < targetEntropyBits && (timeoutMillis == 0 || endTimeMillis > System.currentTimeMillis()));

        // Dump the samples we collected:
        for (int i = 0; i < this.sampleCount; i++) {
            long sample = samples[i];

            // Each sample is written big-endian as 8 bytes, so the output grows by 8 × sampleCount
            // bytes.
            output.write((byte) (sample >>> 56));
            output.write((byte) (sample >>> 48));
            output.write((byte) (sample >>> 40));
            output.write((byte) (sample >>> 32));
            output.write((byte) (sample >>> 24));
            output.write((byte) (sample >>> 16));
            output.write((byte) (sample >>> 8));
            output.write((byte) sample);
        }

        // Runs only when the loop and dump finish normally. An exception from nextSample skips it.
        cleanup();      // housekeeping
    }
}
