package com.solrator.toolkit.capi;

/**
 * Type-safe representation of the possible key specifiers.
 */
public final class KeySpec extends CapiConstants {
    
    public static final KeySpec AT_KEYEXCHANGE = new KeySpec(1);
    public static final KeySpec AT_SIGNATURE = new KeySpec(2);
    
    static KeySpec getInstance(int keySpecLong) {
        // Only the two known specifiers map to instances. Any other value throws
        // IllegalArgumentException, unlike Error.intToError, which creates new instances.
        if ( keySpecLong == AT_KEYEXCHANGE.a() ) {
            return AT_KEYEXCHANGE;
        }
        
        if ( keySpecLong == AT_SIGNATURE.a() ) {
            return AT_SIGNATURE;
        }
        
        throw new IllegalArgumentException("" 
            + "Unsupported key specifier; found: " + keySpecLong + ", "
            + "supported: [AT_KEYEXCHANGE (" + AT_KEYEXCHANGE.a() + "), AT_SIGNATURE (" + AT_SIGNATURE.a() + ")]"
        );
    }
    
    /**
     * Constructor for <code>KeySpec</code>
     * @param code the key specifier value which this instance represents
     */
    KeySpec(int code) {
        super(code);
    }
}
