/*
 * Secure-random provider whose instances all share one static AnsiRandomEngine. The first
 * constructor creates it and binds it to that first instance. Every seeding and output call locks
 * the shared engine, so requests from all instances run one at a time. Output and seed generation
 * also assert that crypto operations are allowed.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.fips.SecurityEngine;

import iaik.security.random.RandomException;
import iaik.security.random.SecRandom;

public class AnsiRandom extends SecRandom {

	/**
	 * Static, so it is shared by every instance and created only once, under the inherited m_sync
	 * lock.
	 */
	private static AnsiRandomEngine randomEngine = null;
	public AnsiRandom() throws RandomException {
		super();

        synchronized ( m_sync ) {
			if (randomEngine == null) {
                randomEngine = new AnsiRandomEngine(this);
			}
			Entrust.ensureInitialized();
		}
	}

	 protected void engineSetSeed (byte[] seed) {

		synchronized ( randomEngine ) {
			randomEngine.engineSetSeed(seed);
		}

    }


	protected void engineNextBytes(byte[] ba) {

		synchronized ( randomEngine ) {

            SecurityEngine.assertCryptoOperationsAllowed();

			randomEngine.engineNextBytes( ba );
		}

	}

	protected byte[] engineGenerateSeed(int number) {

		synchronized ( randomEngine ) {

            SecurityEngine.assertCryptoOperationsAllowed();

			return( randomEngine.engineGenerateSeed( number ) );
		}

	}



}
