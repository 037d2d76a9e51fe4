/*
 * Builds a single key manager for an SSL context from a key store. An Entrust key store, or any
 * store whose type is "Entrust", is wrapped in a JSSEX509KeyManager; any other store, including
 * null, is handed to the first other installed provider whose KeyManagerFactory can use it.
 * engineInit must run before engineGetKeyManagers, which only returns the key manager that
 * engineInit stored.
 */
package com.solrator.toolkit.x509.jsse;

import com.solrator.toolkit.credentials.EntrustKeyStore;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;

/**
 * The JSSEX509KeyManagerFactory is the Entrust implementation of the
 * javax.net.ssl.KeyManagerFactorySpi class.<BR>
 *
 *
 *
 */
public class JSSEX509KeyManagerFactory extends KeyManagerFactorySpi {
    /**
     * Set by engineInit and returned as the only element of engineGetKeyManagers; until engineInit
     * succeeds it stays null, so the returned array holds one null entry.
     */
    private KeyManager keyManager = null;

    /**
     * Static, so every factory instance writes to the same trace log.
     */
    static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.jsse.JSSEX509KeyManagerFactory", "JSSEX509KeyManagerFactory");

    protected void engineInit(KeyStore keyStore, char[] chars) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // The null check comes first so a null store skips getType and drops to the provider
        // search.
        if (keyStore != null && (keyStore instanceof EntrustKeyStore || keyStore.getType().equalsIgnoreCase("Entrust"))) {
            if (traceLog.isFinestTraceEnabled())
                traceLog.trace("JSSEX509KeyManagerFactory invoked with an Entrust keystore. KeyStore Type: " + keyStore.getType() + ", KeyStore Provider Name: " + keyStore.getProvider().getName(), TraceLevel.FINEST);
            // The password is passed on so the wrapped key manager can reach the private keys in
            // the store.
            keyManager = new JSSEX509KeyManager(keyStore, chars);
        } else {
            // Providers come back in preference order, so the search below picks the most
            // preferred eligible provider.
            Provider[] provs = Security.getProviders();
            String algorithm = getAlgorithm();

            if (traceLog.isFinerTraceEnabled()) {
                if (keyStore != null) {
                    traceLog.trace("JSSEX509KeyManagerFactory invoked with a non-Entrust keystore. Keystore Type: " + keyStore.getType() + ", Keystore Provider Name: " + keyStore.getProvider().getName() + ", Algorithm: " + algorithm, TraceLevel.FINER);
                }
                traceLog.trace("Determining the first non-Entrust provider which supports the " + "KeyManagerFactory " + "service for algorithm " + algorithm, TraceLevel.FINER);
            }

            // For example, with providers A, Entrust_JSSE and B, where A lacks the service and B
            // has it, Entrust_JSSE is skipped by name and B's first key manager is kept.
            for (int i = 0; i < provs.length; i++) {
                if (!provs[i].getName().equalsIgnoreCase("Entrust_JSSE")) {
                    // Other providers that map the algorithm to this same factory (the JCA
                    // provider does) are skipped too, or the search would come back here.
                    if (provs[i].getService("KeyManagerFactory", algorithm) != null
                            && !provs[i].getService("KeyManagerFactory", algorithm).getClassName().equals(getClass().getName())) {
                        if (traceLog.isFinerTraceEnabled())
                            traceLog.trace("Provider " + i + " " + provs[i].getName() + " supports the " + "KeyManagerFactory " + "service for algorithm " + algorithm, TraceLevel.FINER);
                        try {
                            KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm, provs[i].getName());
                            // Exceptions from init propagate and end the search; no later provider
                            // is tried.
                            kmf.init(keyStore, chars);
                            if (kmf.getKeyManagers().length > 0) {
                                // Only the first key manager is kept, because engineGetKeyManagers
                                // returns exactly one.
                                keyManager = kmf.getKeyManagers()[0];
                                return;
                            } else
                                traceLog.trace("KeyManagerFactory for provider " + kmf.getProvider().getName() + " does not have any key managers for algorithm " + algorithm + ", but is a registered provider for this algorithm.");
                        } catch (NoSuchProviderException e) {
                            // Wrapped because engineInit cannot declare NoSuchProviderException.
                            throw new KeyStoreException(e);
                        }
                    } else {
                        if (traceLog.isFinerTraceEnabled())
                            traceLog.trace("Provider " + i + " " + provs[i].getName() + " does not support the " + "KeyManagerFactory " + "service for algorithm " + algorithm, TraceLevel.FINER);
                    }
                }
            }
            // Reached when no eligible provider supports the algorithm or when each one that does
            // returns no key managers.
            throw new NoSuchAlgorithmException("Algorithm not supported: " + algorithm);
        }
    }

    protected KeyManager[] engineGetKeyManagers() {
        return new KeyManager[]{this.keyManager};
    }

    protected void engineInit(ManagerFactoryParameters managerFactoryParameters) throws InvalidAlgorithmParameterException {
        throw new RuntimeException("Not implemented.");
    }

    /**
     * Returns the algorithm used to look up a KeyManagerFactory, which is the
     * default algorithm given by
     * <code>KeyManagerFactory.getDefaultAlgorithm()</code>.
     *
     * @return the default KeyManagerFactory algorithm name.
     */
    protected String getAlgorithm() {
        // Being protected, this method can be overridden by a subclass to choose the algorithm
        // that the provider search looks for.
        try {
            if (traceLog.isFineTraceEnabled())
                traceLog.trace("JSSEX509KeyManagerFactory algorithm not specified. KeyManagerFactory default algorithm will be used: " + KeyManagerFactory.getDefaultAlgorithm(), TraceLevel.FINE);
        } catch (RuntimeException e) {
            throw e;
        }
        return KeyManagerFactory.getDefaultAlgorithm();
    }
}
