/*
 * Runnable whose run builds a FIPS186_2usingSHA1 and discards it, so its construction work happens
 * on whichever thread runs the task.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.crypto.random.FIPS186_2usingSHA1;

class RandomWarmupTask implements Runnable {

    final Initializer initializer;
    
    RandomWarmupTask(Initializer initializer) {

        this.initializer = initializer; }

    public void run() { new FIPS186_2usingSHA1(); }
}
