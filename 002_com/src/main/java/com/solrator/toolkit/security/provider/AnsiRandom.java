/*
 * Provides a SecureRandom engine backed by one AnsiRandomEngine that every instance shares: the
 * first constructor creates it, and seeding, output and seed generation each lock on it and call
 * its static methods.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.fips.SecurityEngine;

import iaik.security.random.RandomException;
import iaik.security.random.SecRandom;

public class AnsiRandom extends SecRandom {
	private static AnsiRandomEngine generator = null;
	
	public AnsiRandom() throws RandomException {
		super();
		// m_sync is inherited from SecRandom; holding it stops two first constructors from each
		// creating an engine.
		synchronized (m_sync) {
			if (generator == null) {
				generator = new AnsiRandomEngine(this);
			}
			Entrust.checkLicense();
		}
	}

	@Override
	protected void engineSetSeed(byte[] seed) {
		synchronized (generator) {
			AnsiRandomEngine.setSeed(generator, seed);
		}
	}

	@Override
	protected void engineNextBytes(byte[] bytes) {
		synchronized (generator) {
			SecurityEngine.assertCryptoOperationsAllowed();
			AnsiRandomEngine.nextBytes(generator, bytes);
		}
	}

	protected byte[] engineGenerateSeed(int numBytes) {
		synchronized (generator) {
			SecurityEngine.assertCryptoOperationsAllowed();
			return AnsiRandomEngine.generateSeed(generator, numBytes);
		}
	}
}
