package com.solrator.toolkit.security.crypto.random;

/**
 * One bin of the timing-sample histogram: a sample value and how often it was seen.
 */
final class SampleCount {
    long value;
    long count;
}
