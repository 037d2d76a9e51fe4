package com.solrator.toolkit.security.crypto.mac;

import com.solrator.toolkit.security.spec.CAST128MacParameterSpec;
import com.solrator.toolkit.security.spec.MacParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.NoSuchPaddingException;

/**
 * This <code>CAST128Mac</code> class implements a NON-NIST/FIPS Approved
 * MAC algorithm that uses the <code>CAST128</code> symmetric cipher to create
 * MAC values.  Use of this MAC algorithm should be restricted for use in
 * legacy systems -- usage of MAC algorithms based on message digests or HMAC
 * should be chosen for use in new systems.
 * 
 **/
public class CAST128Mac extends SymmetricCipherMac {

    /**
     * Only the cipher name is set here; MAC length handling is overridden below.
     */
    public CAST128Mac() throws NoSuchAlgorithmException, NoSuchPaddingException {
        super("CAST128");
    }

    /*
     * Provides support for a supplied <code>AlgorithmParameterSpec</code> 
     * , this <code>MacSpi</code> class supports either a 
     * <code>MacParameterSpec</code> or a 
     * <code>CAST128MacParameterSpec</code>.
     */
    @Override
    final void setParameterSpec(AlgorithmParameterSpec aps) throws InvalidAlgorithmParameterException {
        // MacParameterSpec is tried first, then CAST128MacParameterSpec. Any other type ends in
        // InvalidAlgorithmParameterException.
        try {
            MacParameterSpec p = (MacParameterSpec)aps;
            setMacLength(p.getLength());
        }
        catch (ClassCastException e) {
            try {
                CAST128MacParameterSpec p = (CAST128MacParameterSpec)aps;
                // The two spec types expose the length through different getters, but both values
                // go to the same setMacLength.
                setMacLength(p.getMacLength());
            }
            catch (ClassCastException e2) {
                throw new InvalidAlgorithmParameterException("Only MacParameterSpec and CAST128MacParameterSpec are supported");
            }
        }
    }
}
