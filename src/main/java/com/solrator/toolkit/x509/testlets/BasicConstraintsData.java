package com.solrator.toolkit.x509.testlets;

import iaik.x509.X509Certificate;
import iaik.x509.extensions.BasicConstraints;

/**
 * A convenience class to encapsulate some common data.
 *
 * <b>Note</b>. For internal toolkit use only.
 */
final class BasicConstraintsData extends TestletData {
    private int maxPathLength;

    BasicConstraintsData(X509Certificate[] chain) {
        super(BasicConstraints.oid);
        // Starts one above the chain length, e.g. 4 for three certificates, so no chain reaches it
        // until restricted.
        this.maxPathLength = chain.length + 1;
    }

    int getMaxPathLength() {
        return this.maxPathLength;
    }

    void restrictMaxPathLength(int pathLength) {
        // Only lowers the limit; negative values and values not below the current one are ignored.
        if (pathLength < 0 || pathLength >= this.maxPathLength) {
            return;
        }
        this.maxPathLength = pathLength;
    }
}
