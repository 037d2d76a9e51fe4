package com.solrator.toolkit;

import java.util.Observable;

/**
 * Counts PKCS#7 transactions: each signing (1), verification (2), encryption (3) and
 * decryption (4) is announced to the observers with its transaction code.
 */
public class PKCS7Counter extends Observable {

    /** Transaction code for PKCS#7 signing. */
    protected final static int PKCS7_SIGNING = 1;

    /** Transaction code for PKCS#7 verification. */
    protected final static int PKCS7_VERIFICATION = 2;

    /** Transaction code for PKCS#7 encryption. */
    protected final static int PKCS7_ENCRYPTION = 3;

    /** Transaction code for PKCS#7 decryption. */
    protected final static int PKCS7_DECRYPTION = 4;

    /** Singleton; observers register with this instance. */
    private static PKCS7Counter instance = null;

    protected PKCS7Counter() {
    }

    /**
     * Returns the one instance to observe.
     *
     * @return the observable counter
     */
    public static synchronized PKCS7Counter getInstance() {
        if (instance == null) {
            instance = new PKCS7Counter();
        }
        return instance;
    }

    /**
     * Announces a transaction to the observers.
     *
     * @param which the transaction code
     */
    protected synchronized void trigger(int which) {
        super.setChanged();
        super.notifyObservers(Integer.valueOf(which));
    }
}
