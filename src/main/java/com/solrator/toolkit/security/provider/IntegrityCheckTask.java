package com.solrator.toolkit.security.provider;

/**
 * Runs the toolkit's self-integrity check on a background thread started by the Initializer.
 */
class IntegrityCheckTask implements Runnable {

    final Initializer initializer;

    IntegrityCheckTask(Initializer initializer) {
        this.initializer = initializer;
    }

    public void run() {
        Initializer.checkToolkitIntegrity();
    }
}
