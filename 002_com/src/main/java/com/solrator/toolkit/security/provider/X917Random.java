/*
 * SecureRandom whose instances all share one static X917Engine, which the first constructor to run
 * creates and hands that first instance. Seeding, byte generation and seed generation each lock on
 * the shared engine, so calls from different instances run one at a time, and each checks
 * SecurityEngine inside the lock.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.fips.SecurityEngine;

import iaik.security.random.RandomException;
import iaik.security.random.SecRandom;

public class X917Random extends SecRandom {

    private static X917Engine engine;

    /**
     * Default constructor. Creates the shared engine if none exists yet.
     */
    public X917Random() throws RandomException {

	synchronized(m_sync) {

	    if(engine == null)
		engine = new X917Engine(this); }
    }

    /**
     * Constructor accepting an initial seed.
     */
    X917Random(byte seed[]) throws RandomException {

	synchronized(m_sync) {

	    // The seed is applied only when this call creates the engine; otherwise it is not used and
	    // seeded is left as it was.
	    if(engine == null) {

		engine = new X917Engine(this, seed);

		seeded = true; }
	}
    }

    protected void engineSetSeed(byte[] seed) {

	synchronized(engine) {

	    SecurityEngine.assertCryptoOperationsAllowed();
	    engine.setSeed(seed); }
    }

    protected void engineNextBytes(byte[] bytes) {

	synchronized(engine) {

	    SecurityEngine.assertCryptoOperationsAllowed();
	    engine.nextBytes(bytes); }
    }

    protected byte[] engineGenerateSeed(int numBytes) {

	byte[] seed = null;

	synchronized(engine) {

	    SecurityEngine.assertCryptoOperationsAllowed();
	    seed = engine.generateSeed(numBytes); }

	return seed;
    }
}
